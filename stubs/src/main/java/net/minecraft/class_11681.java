// Stand-in for Minecraft's FallingBlockCommandRenderer (class_11681): replays falling-block commands. Blocks are not drawn here (no block models), so it draws nothing.
package net.minecraft;

public class class_11681 {
    public void method_72998(class_11788 queue, class_4597.class_4598 vertexConsumers, class_776 blockRenderManager,
                             class_4618 outlineVertexConsumers) {
    }
}
