// Stand-in for Minecraft's IronGolemEntityRenderState (class_10037): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10037 extends class_10042 {
    public float field_53430;
    public int field_53431;
}
