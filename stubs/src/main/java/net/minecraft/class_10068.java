// Stand-in for Minecraft's SnifferEntityRenderState (class_10068): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10068 extends class_10042 {
    public final class_7094 field_53577 = new class_7094();
    public final class_7094 field_53578 = new class_7094();
    public final class_7094 field_53579 = new class_7094();
    public final class_7094 field_53580 = new class_7094();
    public final class_7094 field_53581 = new class_7094();
}
