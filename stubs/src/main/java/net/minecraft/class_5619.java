// Stand-in for Minecraft's EntityRendererFactories (class_5619): the renderer factory registered for each
// entity type (Fabric's EntityRendererRegistry registers through method_32173). Minecraft's mobs
// (class_1299.MOBS) each get a plain renderer: a box of the type's size, drawn with its model layer.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_5619 {
    private static final Map<class_1299<?>, class_5617<?>> RENDERER_FACTORIES = new HashMap<>();

    static {
        for (class_1299<class_1299.PlainMob> type : class_1299.MOBS) {
            method_32173(type, context -> new PlainRenderer(context, type.method_18386()));
        }
    }

    private class_5619() {
    }

    public static <T extends class_1297> void method_32173(class_1299<? extends T> type, class_5617<T> factory) {
        RENDERER_FACTORIES.put(type, factory);
    }

    static class_5617<?> get(class_1299<?> type) {
        return RENDERER_FACTORIES.get(type);
    }

    private static final class PlainRenderer extends class_922<class_1299.PlainMob, class_10042, class_583<class_10042>> {
        private static final class_2960 TEXTURE = class_2960.method_60656("missingno");

        PlainRenderer(class_5617.class_5618 context, class_4048 size) {
            super(context, new class_583<>(box(size), texture -> class_12249.method_75969(texture, true)) {
            }, size.comp_2185() * 0.5F);
        }

        // The box stands on the model's feet (24 pixels below its origin, as Minecraft's models do).
        private static class_630 box(class_4048 size) {
            class_5609 data = new class_5609();
            float width = size.comp_2185() * 16.0F;
            float height = size.comp_2186() * 16.0F;
            data.method_32111().method_32117("body", class_5606.method_32108()
                    .method_32097(-width / 2.0F, -height, -width / 2.0F, width, height, width), class_5603.method_32090(0.0F, 24.0F, 0.0F));
            return class_5607.method_32110(data, 64, 64).method_32109();
        }

        @Override
        public class_10042 method_55269() {
            return new class_10042();
        }

        @Override
        public class_2960 method_3885(class_10042 state) {
            return TEXTURE;
        }
    }
}
