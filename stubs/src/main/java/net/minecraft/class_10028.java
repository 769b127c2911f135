// Stand-in for Minecraft's FrogEntityRenderState (class_10028): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10028 extends class_10042 {
    public final class_7094 field_53380 = new class_7094();
    public final class_7094 field_53381 = new class_7094();
    public final class_7094 field_53382 = new class_7094();
    public final class_7094 field_53383 = new class_7094();
}
