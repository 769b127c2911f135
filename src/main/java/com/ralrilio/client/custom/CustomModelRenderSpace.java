package com.ralrilio.client.custom;

import net.minecraft.class_4587;

/**
 * The space a custom model's geometry is built in. Blockbench "modded_entity" models (local node
 * pivots) are parsed into Java entity model space (x mirrored, y flipped down from 24, see
 * CustomModelParser), so they need the same base transform Minecraft applies to living entity
 * models before they show upright at the entity's feet. Every other model is built in world
 * orientation and takes no base transform.
 */
public final class CustomModelRenderSpace {
    private CustomModelRenderSpace() {
    }

    public static boolean usesJavaEntityBaseTransform(CustomModelDefinition model) {
        return model != null
                && model.isBlockbench()
                && model.getNodePivotMode() == CustomModelDefinition.NodePivotMode.LOCAL;
    }

    /**
     * For a Java entity model: mirror x and y, then lower by 1.501 blocks, as Minecraft's living
     * entity renderer does. Any other model leaves matrices unchanged.
     */
    public static void applyJavaEntityBaseTransform(class_4587 matrices, CustomModelDefinition model) {
        if (matrices == null || !usesJavaEntityBaseTransform(model)) {
            return;
        }
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
    }
}
