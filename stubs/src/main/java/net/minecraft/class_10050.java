// Stand-in for Minecraft's PandaEntityRenderState (class_10050): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10050 extends class_10042 {
    public boolean field_53505;
    public float field_53506;
    public float field_53507;
    public float field_53508;
    public float field_53509;
}
