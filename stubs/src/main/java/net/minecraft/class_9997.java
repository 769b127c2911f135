// Stand-in for Minecraft's ArmadilloEntityRenderState (class_9997): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_9997 extends class_10042 {
    public final class_7094 field_53242 = new class_7094();
    public final class_7094 field_53243 = new class_7094();
    public final class_7094 field_53244 = new class_7094();
}
