// Stand-in for Minecraft's ShulkerBoxBlockEntityRenderState (class_11970): a shulker box's facing, colour
// and lid opening for one frame.
package net.minecraft;

public class class_11970 extends class_11954 {
    public class_2350 field_62736 = class_2350.field_11036;
    public class_1767 field_62737;
    public float field_62738;
}
