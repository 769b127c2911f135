// Stand-in for Minecraft's BlockModelRenderer (class_778): emits a block model's quads into a vertex
// consumer. Drawing is inert in the stand-in host.
package net.minecraft;

public class class_778 {
    /** render (entry, consumer, model, red, green, blue, light, overlay) */
    public static void method_3367(class_4587.class_4665 entry, class_4588 consumer, class_1087 model,
                                   float red, float green, float blue, int light, int overlay) {
    }
}
