// Stand-in for Minecraft's ParrotEntityRenderState (class_10051): a plain holder of the values a renderer extracts for one frame.
package net.minecraft;

public class class_10051 extends class_10042 {
    public class_584.class_585 field_53512 = class_584.class_585.field_3465;
}
