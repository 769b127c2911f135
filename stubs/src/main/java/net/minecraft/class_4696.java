// Stand-in for Minecraft's RenderLayers (class_4696): which chunk render layer each block draws in;
// blocks not registered (Fabric's BlockRenderLayerMap registers them) draw solid.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_4696 {
    public static final Map<class_2248, class_11515> field_21469 = new ConcurrentHashMap<>();

    public static class_11515 method_23679(class_2680 state) {
        return field_21469.getOrDefault(state.method_26204(), class_11515.field_60923);
    }
}
