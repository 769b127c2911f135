// Stand-in for Minecraft's BlockEntityRenderDispatcher (class_824): finds a block entity's renderer,
// extracts its render state and submits it. No block entity renderers are loaded in the stand-in
// host, so no block entity has one (and nothing is drawn).
package net.minecraft;

public class class_824 {
    /** get: the renderer of this block entity, or null when it has none. */
    public <E extends class_2586> class_827<E, ?> method_3550(E blockEntity) {
        return null;
    }

    /** getRenderState (1.21.9+): null when the block entity has no renderer. */
    public <E extends class_2586> class_11954 method_74348(E blockEntity, float tickDelta, class_11683.class_11792 crumblingOverlay) {
        class_827<E, ?> renderer = method_3550(blockEntity);
        return renderer == null ? null : renderer.method_74335();
    }

    /** render: submits the state's drawing (inert). */
    public <S extends class_11954> void method_3555(S renderState, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
    }
}
