// Stand-in for Minecraft's WardenEntityRenderState (class_10081): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10081 extends class_10042 {
    public final class_7094 field_53609 = new class_7094();
    public final class_7094 field_53610 = new class_7094();
    public final class_7094 field_53611 = new class_7094();
    public final class_7094 field_53612 = new class_7094();
    public final class_7094 field_53613 = new class_7094();
    public final class_7094 field_53614 = new class_7094();
}
