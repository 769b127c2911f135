// Stand-in for Minecraft's EvokerEntityRenderState (class_10021): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10021 extends class_10035 {
    public boolean field_53354;
}
