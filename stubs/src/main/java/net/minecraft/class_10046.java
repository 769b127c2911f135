// Stand-in for Minecraft's TntMinecartEntityRenderState (class_10046): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10046 extends class_10017 {
    public float field_53492 = -1.0F;
}
