// Stand-in for Minecraft's HappyGhastEntityRenderState (class_11262): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_11262 extends class_10042 {
    public boolean field_59979;
}
