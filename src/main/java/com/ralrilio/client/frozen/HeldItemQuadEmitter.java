/*
 * Forwards to HeldItemBakeCapture.emit, which writes the item's quads into the emitter, and
 * reduces its bake result to a single meshable flag.
 */
package com.ralrilio.client.frozen;

import net.fabricmc.fabric.api.renderer.v1.mesh.QuadEmitter;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_811;

import org.joml.Matrix4f;

/**
 * Emits a held item's baked quads into a Fabric mesh {@link QuadEmitter}, reporting whether the item was meshable.
 */
public final class HeldItemQuadEmitter {
    private HeldItemQuadEmitter() {
    }

    /**
     * Convenience overload that fixes the state index at 0 and the hand at class_1268.field_5808
     * before delegating.
     */
    public static boolean emit(QuadEmitter emitter, class_1799 stack, class_811 displayContext,
            Matrix4f handMatrix, int tint) {
        return emit(emitter, stack, displayContext, 0, class_1268.field_5808, handMatrix, tint);
    }

    public static boolean emit(QuadEmitter emitter, class_1799 stack, class_811 displayContext,
            int stateIndex, class_1268 hand, Matrix4f handMatrix, int tint) {
        HeldItemBakeResult result = HeldItemBakeCapture.emit(emitter, stack, displayContext, stateIndex, hand,
                handMatrix, tint);
        // Only the meshable flag reaches the caller; the rest of the result is dropped.
        return result.meshable();
    }
}
