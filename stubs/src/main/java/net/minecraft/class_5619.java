// Stand-in for Minecraft's EntityRendererFactories (class_5619): the renderer factory registered for each
// entity type (Fabric's EntityRendererRegistry registers through method_32173).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_5619 {
    private static final Map<class_1299<?>, class_5617<?>> RENDERER_FACTORIES = new HashMap<>();

    private class_5619() {
    }

    public static <T extends class_1297> void method_32173(class_1299<? extends T> type, class_5617<T> factory) {
        RENDERER_FACTORIES.put(type, factory);
    }

    static class_5617<?> get(class_1299<?> type) {
        return RENDERER_FACTORIES.get(type);
    }
}
