// Stand-in for Minecraft's PolarBearEntityRenderState (class_10057): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10057 extends class_10042 {
    public float field_53550;
}
