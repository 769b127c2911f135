// Stand-in for Minecraft's RabbitEntityRenderState (class_10059): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10059 extends class_10042 {
    public float field_53552;
}
