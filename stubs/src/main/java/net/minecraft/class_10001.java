// Stand-in for Minecraft's BatEntityRenderState (class_10001): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10001 extends class_10042 {
    public boolean field_53265;
    public final class_7094 field_53266 = new class_7094();
    public final class_7094 field_53267 = new class_7094();
}
