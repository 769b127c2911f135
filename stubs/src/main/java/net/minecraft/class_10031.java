// Stand-in for Minecraft's GuardianEntityRenderState (class_10031): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10031 extends class_10042 {
    public class_243 field_53393;
    public class_243 field_53394;
    public class_243 field_53395;
    public float field_53396;
    public float field_53397;
}
