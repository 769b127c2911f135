// Stand-in for Minecraft's CopperGolemEntityRenderState (class_11679): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_11679 extends class_10426 {
    public final class_7094 field_61815 = new class_7094();
    public final class_7094 field_61816 = new class_7094();
    public final class_7094 field_61817 = new class_7094();
    public final class_7094 field_61818 = new class_7094();
    public final class_7094 field_61819 = new class_7094();
}
