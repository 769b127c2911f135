// Stand-in for Fabric API's BlockRenderLayerMap: assigns blocks to a chunk render layer (read back
// through RenderLayers, class_4696).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_11515;
import net.minecraft.class_2248;
import net.minecraft.class_4696;

public final class BlockRenderLayerMap {
    private BlockRenderLayerMap() {
    }

    public static void putBlock(class_2248 block, class_11515 layer) {
        class_4696.field_21469.put(block, layer);
    }
}
