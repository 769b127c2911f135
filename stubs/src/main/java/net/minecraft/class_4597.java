// Stand-in for Minecraft's VertexConsumerProvider (class_4597): hands out the vertex consumer for a
// render layer. The immediate provider draws nothing here: its consumers take vertices and drop them.
package net.minecraft;

import java.util.Map;

@FunctionalInterface
public interface class_4597 {
    class_4588 method_73477(class_1921 layer);

    static class_4598 method_22991(class_9799 allocator) {
        return new class_4598(allocator, new java.util.LinkedHashMap<>());
    }

    static class_4598 method_22992(Map<class_1921, class_9799> layerBuffers, class_9799 fallbackBuffer) {
        return new class_4598(fallbackBuffer, layerBuffers);
    }

    // Stand-in for VertexConsumerProvider.Immediate (class_4597$class_4598): batches vertices per
    // layer and draws them on draw(); with no GPU, getBuffer gives an inert consumer and draw is a no-op.
    class class_4598 implements class_4597 {
        protected final class_9799 allocator;
        protected final Map<class_1921, class_9799> layerBuffers;

        protected class_4598(class_9799 allocator, Map<class_1921, class_9799> layerBuffers) {
            this.allocator = allocator;
            this.layerBuffers = layerBuffers;
        }

        @Override
        public class_4588 method_73477(class_1921 layer) {
            return InertVertexConsumer.INSTANCE;
        }

        public void method_22993() {
        }

        /** draw (layer) */
        public void method_22994(class_1921 layer) {
        }
    }
}

// Takes every vertex attribute and keeps none.
final class InertVertexConsumer implements class_4588 {
    static final InertVertexConsumer INSTANCE = new InertVertexConsumer();

    private InertVertexConsumer() {
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public class_4588 method_39415(int argb) {
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        return this;
    }

    @Override
    public class_4588 method_75298(float width) {
        return this;
    }
}
