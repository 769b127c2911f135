// Stand-in for Minecraft's CamelEntityRenderState (class_10007): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10007 extends class_10042 {
    public final class_7094 field_53292 = new class_7094();
    public final class_7094 field_53293 = new class_7094();
    public final class_7094 field_53294 = new class_7094();
    public final class_7094 field_53295 = new class_7094();
    public final class_7094 field_53296 = new class_7094();
}
