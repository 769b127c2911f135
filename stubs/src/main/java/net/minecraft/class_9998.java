// Stand-in for Minecraft's ArmorStandEntityRenderState (class_9998): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_9998 extends class_10034 {
    public float field_53245;
    public float field_53246;
    public boolean field_53249;
}
