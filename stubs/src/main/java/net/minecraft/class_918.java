// Stand-in for Minecraft's ItemRenderer (class_918): the client creates one (getItemRenderer). Its static
// helpers draw an item's baked quads into a vertex consumer provider, each quad tinted by its tint
// index, with an optional glint pass.
package net.minecraft;

import java.util.List;

public class class_918 {
    public static class_4588 method_23181(class_4597 provider, class_1921 layer, boolean solid, boolean glint) {
        if (!glint) {
            return provider.method_73477(layer);
        }
        class_1921 glintLayer = solid ? class_12249.method_75995() : class_12249.method_75993();
        return new UnionVertexConsumer(provider.method_73477(glintLayer), provider.method_73477(layer));
    }

    /**
     * displayContext is never read in this stub, so the glint never depends on the view; Minecraft
     * uses it to scale the texture of the special glint in GUI and first-person views.
     */
    public static void method_62476(class_811 displayContext, class_4587 matrices, class_4597 provider, int light,
                                    int overlay, int[] tints, List<class_777> quads, class_1921 layer,
                                    class_10444.class_10445 glint) {
        class_4588 consumer = glint == class_10444.class_10445.field_55341
                ? provider.method_73477(layer)
                : method_23181(provider, layer, true, true);
        class_4587.class_4665 entry = matrices.method_23760();
        for (class_777 quad : quads) {
            int tintIndex = quad.comp_3722();
            int color = tints != null && tintIndex >= 0 && tintIndex < tints.length ? tints[tintIndex] : -1;
            consumer.method_22919(entry, quad, (color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F,
                    (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F, light, overlay);
        }
    }

    // Sends every vertex attribute to both consumers (Minecraft's VertexConsumers.union).
    private record UnionVertexConsumer(class_4588 first, class_4588 second) implements class_4588 {
        @Override
        public class_4588 method_22912(float x, float y, float z) {
            first.method_22912(x, y, z);
            second.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            first.method_1336(red, green, blue, alpha);
            second.method_1336(red, green, blue, alpha);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            first.method_39415(argb);
            second.method_39415(argb);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            first.method_22913(u, v);
            second.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            first.method_60796(u, v);
            second.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            first.method_22921(u, v);
            second.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            first.method_22914(x, y, z);
            second.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            first.method_75298(width);
            second.method_75298(width);
            return this;
        }

        @Override
        public void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
                                 float normalX, float normalY, float normalZ) {
            first.method_23919(x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ);
            second.method_23919(x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ);
        }

        @Override
        public void method_22919(class_4587.class_4665 entry, class_777 quad, float red, float green, float blue,
                                 float alpha, int light, int overlay) {
            first.method_22919(entry, quad, red, green, blue, alpha, light, overlay);
            second.method_22919(entry, quad, red, green, blue, alpha, light, overlay);
        }
    }
}
