// Stand-in for Minecraft's OrderedRenderCommandQueueImpl (class_11661): one batching queue per
// order, kept sorted by order (Minecraft keeps them in a fastutil Int2ObjectAVLTreeMap, which is
// not on this class path; a TreeMap serves the same reads). Direct submissions go to order 0.
package net.minecraft;

import java.util.List;
import java.util.TreeMap;

public class class_11661 implements class_11659 {
    private final TreeMap<Integer, class_11788> batchingQueues = new TreeMap<>();

    @Override
    public class_11788 method_73529(int order) {
        return batchingQueues.computeIfAbsent(order, ignored -> new class_11788(this));
    }

    @Override
    public void method_73483(class_4587 matrices, class_1921 renderLayer, class_11659.class_11660 customRenderer) {
        method_73529(0).method_73483(matrices, renderLayer, customRenderer);
    }

    @Override
    public <S> void method_73489(class_3879 model, S state, class_4587 matrices, class_1921 renderLayer, int light,
                                 int overlay, int outlineColor, class_11683.class_11792 crumblingOverlay) {
        method_73529(0).method_73489(model, state, matrices, renderLayer, light, overlay, outlineColor, crumblingOverlay);
    }

    @Override
    public void method_73480(class_4587 matrices, class_811 displayContext, int light, int overlay, int outlineColors,
                             int[] tintLayers, List<class_777> quads, class_1921 renderLayer,
                             class_10444.class_10445 glintType) {
        method_73529(0).method_73480(matrices, displayContext, light, overlay, outlineColors, tintLayers, quads,
                renderLayer, glintType);
    }

    public TreeMap<Integer, class_11788> method_73532() {
        return batchingQueues;
    }

    public void method_72953() {
        for (class_11788 queue : batchingQueues.values()) {
            queue.method_73527();
        }
    }

    public void method_72954() {
        batchingQueues.values().removeIf(queue -> !queue.method_73526());
        for (class_11788 queue : batchingQueues.values()) {
            queue.method_73528();
        }
    }

    // Stand-in for OrderedRenderCommandQueueImpl.CustomCommand (class_11661$class_11664): custom
    // geometry with the matrix entry it was submitted under.
    public record class_11664(class_4587.class_4665 comp_4488, class_11659.class_11660 comp_4489) {
    }

    // Stand-in for OrderedRenderCommandQueueImpl.ItemCommand (class_11661$class_11668): an item's
    // quads with the matrix entry, lighting, tints, layer and glint it was submitted with.
    public record class_11668(class_4587.class_4665 comp_4498, class_811 displayContext, int light, int overlay,
                              int outlineColors, int[] tintLayers, List<class_777> quads, class_1921 comp_4641,
                              class_10444.class_10445 comp_4642) {
    }
}
