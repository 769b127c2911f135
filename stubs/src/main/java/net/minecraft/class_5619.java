// Stand-in for Minecraft's EntityRendererFactories (class_5619): the renderer factory registered for each
// entity type (Fabric's EntityRendererRegistry registers through method_32173). Minecraft's mobs
// (class_1299.MOBS) each get a plain renderer: a box of the type's size, drawn with its model layer; but
// those that Minecraft draws with a biped model (zombies, skeletons, piglins and their kin, the enderman)
// or an illager model (pillager, vindicator, evoker, illusioner) get that model and its render state.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class class_5619 {
    private static final Map<class_1299<?>, class_5617<?>> RENDERER_FACTORIES = new HashMap<>();

    static {
        for (class_1299<class_1299.PlainMob> type : class_1299.MOBS) {
            method_32173(type, switch (class_7923.field_41177.method_10221(type).method_12832()) {
                case "zombie", "husk", "drowned", "giant", "zombie_villager", "piglin", "piglin_brute", "zombified_piglin" ->
                        context -> new ModelRenderer<>(context, new class_572<>(biped()), class_10034::new);
                case "skeleton", "stray", "wither_skeleton", "bogged", "parched" ->
                        context -> new ModelRenderer<>(context, new class_572<>(biped()), class_10066::new);
                case "enderman" -> context -> new ModelRenderer<>(context, new class_572<>(biped()), class_10016::new);
                case "pillager", "vindicator", "illusioner" ->
                        context -> new ModelRenderer<>(context, new class_575<>(illager()), class_10035::new);
                case "evoker" -> context -> new ModelRenderer<>(context, new class_575<>(illager()), class_10021::new);
                default -> context -> new PlainRenderer(context, type.method_18386());
            });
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

    private static class_630 biped() {
        return class_5607.method_32110(class_572.method_32011(class_5605.field_27715, 0.0F), 64, 64).method_32109();
    }

    /** An illager's head, body, folded arms, arms and legs, on the model's feet as the biped's. */
    private static class_630 illager() {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        root.method_32117("head", class_5606.method_32108().method_32097(-4.0F, -10.0F, -4.0F, 8.0F, 10.0F, 8.0F), class_5603.field_27701);
        root.method_32117("body", class_5606.method_32108().method_32097(-4.0F, 0.0F, -3.0F, 8.0F, 12.0F, 6.0F), class_5603.field_27701);
        root.method_32117("arms", class_5606.method_32108().method_32097(-4.0F, 2.0F, -2.0F, 8.0F, 4.0F, 4.0F), class_5603.method_32090(0.0F, 3.0F, -1.0F));
        root.method_32117("right_arm", class_5606.method_32108().method_32097(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F), class_5603.method_32090(-5.0F, 2.0F, 0.0F));
        root.method_32117("left_arm", class_5606.method_32108().method_32097(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F), class_5603.method_32090(5.0F, 2.0F, 0.0F));
        root.method_32117("right_leg", class_5606.method_32108().method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), class_5603.method_32090(-2.0F, 12.0F, 0.0F));
        root.method_32117("left_leg", class_5606.method_32108().method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), class_5603.method_32090(2.0F, 12.0F, 0.0F));
        return class_5607.method_32110(data, 64, 64).method_32109();
    }

    // A mob drawn with Minecraft's model class for its type, extracting that type's render state.
    private static final class ModelRenderer<S extends class_10042> extends class_922<class_1299.PlainMob, S, class_583<S>> {
        private final Supplier<S> newState;

        ModelRenderer(class_5617.class_5618 context, class_583<S> model, Supplier<S> newState) {
            super(context, model, 0.5F);
            this.newState = newState;
        }

        @Override
        public S method_55269() {
            return newState.get();
        }

        @Override
        public class_2960 method_3885(S state) {
            return PlainRenderer.TEXTURE;
        }

        @Override
        protected class_1921 method_24302(S state, boolean showBody, boolean translucent, boolean showOutline) {
            return class_12249.method_75969(method_3885(state), true);
        }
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
