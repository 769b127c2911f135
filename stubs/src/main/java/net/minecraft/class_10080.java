// Stand-in for Minecraft's VillagerEntityRenderState (class_10080): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10080 extends class_10042 {
    public boolean field_53605;
}
