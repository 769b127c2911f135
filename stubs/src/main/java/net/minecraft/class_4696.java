// Stand-in for Minecraft's RenderLayers (class_4696): which chunk render layer each block draws in;
// blocks not registered (Fabric's BlockRenderLayerMap registers them) draw solid.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_4696 {
    public static final Map<class_2248, class_11515> field_21469 = new ConcurrentHashMap<>();

    private static final Map<class_11515, class_1921> MOVING_LAYERS = new ConcurrentHashMap<>();

    /** getMovingBlockLayer: the entity-side layer matching the block's chunk layer. */
    public static class_1921 method_29359(class_2680 state) {
        return MOVING_LAYERS.computeIfAbsent(method_23679(state),
                chunkLayer -> class_1921.method_75940("moving_block_" + chunkLayer, class_12247.method_75927(null).method_75938()));
    }

    public static class_11515 method_23679(class_2680 state) {
        return field_21469.getOrDefault(state.method_26204(), class_11515.field_60923);
    }
}
