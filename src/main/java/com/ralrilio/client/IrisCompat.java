package com.ralrilio.client;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.ImmediateState;
import net.minecraft.class_1297;
import net.minecraft.class_7923;

/**
 * Tells Iris which entity is being rendered, and restores its previous
 * rendering state afterwards. Does nothing when Iris is not loaded.
 */
public final class IrisCompat {

    /**
     * Read once, when the class loads.
     */
    private static final boolean IRIS_LOADED =
            FabricLoader.getInstance().isModLoaded("iris");

    private IrisCompat() {}

    public static boolean beginEntity(class_1297 entity) {
        return beginEntity(entity, false);
    }

    /**
     * Returns true only when Iris state was captured. The saved values live in single static
     * fields, so begin/end calls must not nest, since a nested begin overwrites the outer saved
     * state.
     */
    public static boolean beginEntity(class_1297 entity, boolean suppressExternalShaderEffects) {
        if (!IRIS_LOADED || entity == null || suppressExternalShaderEffects) {
            return false;
        }
        IrisHolder.begin(entity);
        return true;
    }

    public static void endEntity() {
        if (!IRIS_LOADED) return;
        IrisHolder.end();
    }

    // Holder keeps the Iris classes out of this class's static init so the
    // !IRIS_LOADED path never resolves them (and never ClassNotFound).
    private static final class IrisHolder {
        static boolean prevIsRenderingBEs;
        static int prevBlockEntityId;
        static int prevEntityId;

        static void begin(class_1297 e) {
            CapturedRenderingState state = CapturedRenderingState.INSTANCE;
            // Remember the current state so end() can restore it.
            prevIsRenderingBEs = ImmediateState.isRenderingBEs;
            prevBlockEntityId = state.getCurrentRenderedBlockEntity();
            prevEntityId = state.getCurrentRenderedEntity();

            int rawId = class_7923.field_41177.method_10206(e.method_5864());
            // Mark this as entity rendering, identified by the entity type's raw id.
            ImmediateState.isRenderingBEs = false;
            // The block entity id stays 0 while the entity is marked, and end() puts the saved one
            // back.
            state.setCurrentBlockEntity(0);
            state.setCurrentEntity(rawId);
        }

        /**
         * Restores the values in the reverse order that begin wrote them.
         */
        static void end() {
            CapturedRenderingState state = CapturedRenderingState.INSTANCE;
            state.setCurrentEntity(prevEntityId);
            state.setCurrentBlockEntity(prevBlockEntityId);
            ImmediateState.isRenderingBEs = prevIsRenderingBEs;
        }
    }
}
