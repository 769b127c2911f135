// Stand-in for Minecraft's AllayEntityRenderState (class_9996): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_9996 extends class_10426 {
    public boolean field_53237;
    public boolean field_53238;
    public float field_53239;
    public float field_53240;
}
