// Stand-in for Minecraft's SkyRenderState (class_12076, 1.21.11): the sky values extracted for one frame.
package net.minecraft;

public class class_12076 {
    /** the sun's angle, in radians */
    public float field_63091;
}
