// Stand-in for Minecraft's WolfEntityRenderState (class_10085): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10085 extends class_10042 {
    public boolean field_53625;
    public float field_53627;
    public float field_53628;
}
