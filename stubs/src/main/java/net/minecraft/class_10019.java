// Stand-in for Minecraft's LivingHorseEntityRenderState (class_10019): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10019 extends class_10042 {
    public boolean field_53348;
    public float field_53349;
    public float field_53350;
    public float field_53351;
}
