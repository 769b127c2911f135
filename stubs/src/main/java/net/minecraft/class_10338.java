// Stand-in for Minecraft's CreakingEntityRenderState (class_10338): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10338 extends class_10042 {
    public final class_7094 field_54862 = new class_7094();
    public final class_7094 field_54863 = new class_7094();
    public final class_7094 field_55163 = new class_7094();
}
