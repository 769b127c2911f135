// Stand-in for Minecraft's SkeletonEntityRenderState (class_10066): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10066 extends class_10034 {
    public boolean field_53572;
    public boolean field_55318;
}
