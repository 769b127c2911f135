// Stand-in for Minecraft's ModelCommandRenderer (class_11683): replays model commands. Models are
// not drawn here (their geometry is the model stand-ins' business), so it draws nothing.
package net.minecraft;

public class class_11683 {
    public void method_73001(class_11788 queue, class_4597.class_4598 vertexConsumers, class_4618 outlineVertexConsumers,
                             class_4597.class_4598 crumblingOverlayVertexConsumers) {
    }

    // Stand-in for ModelCommandRenderer.CrumblingOverlayCommand (class_11683$class_11792): the
    // camera-space matrix entry for a block-breaking overlay.
    public record class_11792(class_4587.class_4665 comp_4657) {
    }
}
