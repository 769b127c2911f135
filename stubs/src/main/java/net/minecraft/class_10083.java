// Stand-in for Minecraft's WitherEntityRenderState (class_10083): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10083 extends class_10042 {
    public final float[] field_53617 = new float[2];
    public final float[] field_53618 = new float[2];
}
