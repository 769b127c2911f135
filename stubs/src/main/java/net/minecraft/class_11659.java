// Stand-in for Minecraft's OrderedRenderCommandQueue (class_11659): a render command queue that
// also hands out the batching queue for a given order.
package net.minecraft;

public interface class_11659 extends class_11785 {
    class_11785 method_73529(int order);

    // Stand-in for OrderedRenderCommandQueue.Custom (class_11659$class_11660): draws custom geometry
    // into the vertex consumer of the layer it was submitted with.
    @FunctionalInterface
    interface class_11660 {
        void render(class_4587.class_4665 matricesEntry, class_4588 vertexConsumer);
    }
}
