// Stand-in for Minecraft's RavagerEntityRenderState (class_10060): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10060 extends class_10042 {
    public float field_53555;
    public float field_53556;
    public float field_53557;
}
