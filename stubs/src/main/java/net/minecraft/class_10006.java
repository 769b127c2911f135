// Stand-in for Minecraft's BreezeEntityRenderState (class_10006): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10006 extends class_10042 {
    public final class_7094 field_53284 = new class_7094();
    public final class_7094 field_53285 = new class_7094();
    public final class_7094 field_53286 = new class_7094();
    public final class_7094 field_53287 = new class_7094();
    public final class_7094 field_53288 = new class_7094();
    public final class_7094 field_54963 = new class_7094();
}
