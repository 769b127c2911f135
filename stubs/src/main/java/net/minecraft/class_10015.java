// Stand-in for Minecraft's EnderDragonEntityRenderState (class_10015): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10015 extends class_10017 {
    public float field_53313;
    public float field_53314;
    public boolean field_53315;
    public class_243 field_53316;
    public boolean field_53317;
    public boolean field_53318;
    public double field_53319;
    public float field_53320;
    public final class_9871 field_53321 = new class_9871();
}
