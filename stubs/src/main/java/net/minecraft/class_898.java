// Stand-in for Minecraft's EntityRenderDispatcher (class_898): finds the renderer of an entity by its type.
// Renderers are built on first use from the factories registered with class_5619, with this dispatcher's
// context. Light is inert: every entity is lit fully.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_898 {
    private final class_5617.class_5618 context;
    private final Map<class_1299<?>, class_897<?, ?>> renderers = new HashMap<>();

    public class_898(class_5599 entityModels) {
        this.context = new class_5617.class_5618(this, entityModels, new class_10197(), new class_11786());
    }

    /** The renderer for the entity's type; null when no factory is registered for it. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T, ?> method_3953(T entity) {
        class_1299<?> type = entity.method_5864();
        class_897<?, ?> renderer = renderers.get(type);
        if (renderer == null) {
            class_5617<?> factory = class_5619.get(type);
            if (factory == null) {
                return null;
            }
            renderer = factory.create(context);
            renderers.put(type, renderer);
        }
        return (class_897<? super T, ?>) renderer;
    }

    /** render(state, camera, x, y, z, matrices, queue): draws an entity's state; drawing is inert here. */
    public void method_72976(class_10017 state, class_12075 cameraState, double x, double y, double z, class_4587 matrices,
                             class_11659 queue) {
    }

    /** shouldRender: whether the entity is drawn this frame; only entities with a renderer are. */
    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double x, double y, double z) {
        return method_3953(entity) != null;
    }

    public <E extends class_1297> int method_23839(E entity, float tickDelta) {
        return 15728880;
    }
}
