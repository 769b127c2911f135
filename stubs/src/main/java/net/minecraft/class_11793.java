// Stand-in for Minecraft's ModelPartCommandRenderer (class_11793): replays model-part commands; draws nothing here (no model parts are submitted).
package net.minecraft;

public class class_11793 {
    public void method_73543(class_11788 queue, class_4597.class_4598 vertexConsumers, class_4618 outlineVertexConsumers,
                             class_4597.class_4598 crumblingOverlayVertexConsumers) {
    }
}
