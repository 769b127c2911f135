// Stand-in for Minecraft's BlockEntityRenderDispatcher (class_824): finds a block entity's renderer,
// extracts its render state and submits it. A type's renderer is built on first use from the factory
// registered for it (class_5616), with the client's entity models; vanilla block entities have none
// here. Drawing what is submitted is inert.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_824 {
    private final Map<class_2591<?>, class_827<?, ?>> renderers = new HashMap<>();
    private class_5599 entityModels;

    /** get: the renderer of this block entity, or null when it has none. */
    @SuppressWarnings("unchecked")
    public <E extends class_2586> class_827<E, ?> method_3550(E blockEntity) {
        return (class_827<E, ?>) renderer(blockEntity.method_11017());
    }

    /** getRenderState (1.21.9+): the renderer's state filled from the block entity; null when it has no renderer. */
    public <E extends class_2586> class_11954 method_74348(E blockEntity, float tickDelta, class_11683.class_11792 crumblingOverlay) {
        class_827<E, ?> renderer = method_3550(blockEntity);
        return renderer == null ? null : extract(renderer, blockEntity, tickDelta, crumblingOverlay);
    }

    private static <E extends class_2586, S extends class_11954> S extract(class_827<E, S> renderer, E blockEntity, float tickDelta,
            class_11683.class_11792 crumblingOverlay) {
        S state = renderer.method_74335();
        class_310 client = class_310.method_1551();
        renderer.method_74331(blockEntity, state, tickDelta, client.field_1773.method_19418().method_71156(), crumblingOverlay);
        return state;
    }

    /** render: submits the state's drawing through the renderer of its type. */
    @SuppressWarnings("unchecked")
    public <S extends class_11954> void method_3555(S renderState, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        class_827<?, S> renderer = (class_827<?, S>) renderer(renderState.field_62675);
        if (renderer != null) {
            renderer.method_3569(renderState, matrices, queue, cameraState);
        }
    }

    private class_827<?, ?> renderer(class_2591<?> type) {
        class_5614<?, ?> factory = class_5616.get(type);
        if (factory == null) {
            return null;
        }
        if (entityModels == null) {
            entityModels = new class_5599(class_5600.method_32073());
        }
        return renderers.computeIfAbsent(type, t -> factory.create(new class_5614.class_5615(entityModels)));
    }
}
