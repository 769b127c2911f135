// Stand-in for Minecraft's EndermanEntityRenderState (class_10016): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10016 extends class_10034 {
    public boolean field_53322;
    public class_2680 field_53323;
}
