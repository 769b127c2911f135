// Stand-in for Minecraft's GhastEntityRenderState (class_10029): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10029 extends class_10042 {
    public boolean field_53386;
}
