// Stand-in for Minecraft's FoxEntityRenderState (class_10027): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10027 extends class_10042 {
    public float field_53371;
    public boolean field_53373;
    public boolean field_53374;
    public boolean field_53375;
    public boolean field_53376;
    public boolean field_53377;
}
