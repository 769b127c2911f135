package com.ralrilio.client.frozen;

import net.minecraft.class_4588;

/**
 * Thin {@link class_4588} that translates every
 * {@link #method_22912(float, float, float) position} by a fixed
 * offset before forwarding to a delegate. All other
 * inputs (color, UV, overlay, light, normal, line width) pass
 * through unchanged.
 */
public final class OffsetVertexConsumer implements class_4588 {

    private final class_4588 target;
    /**
     * Fixed at construction; every position gets the same shift.
     */
    private final float dx, dy, dz;

    public OffsetVertexConsumer(class_4588 target, float dx, float dy, float dz) {
        this.target = target;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        // Only positions move; normals are directions and a translation leaves them unchanged.
        // With an offset of (1, 0, -2), (0.5, 0.5, 0.5) becomes (1.5, 0.5, -1.5).
        target.method_22912(x + dx, y + dy, z + dz);
        // Returning this keeps chained calls on the wrapper, so later calls in the chain also pass
        // through it.
        return this;
    }

    @Override
    public class_4588 method_1336(int r, int g, int b, int a) {
        target.method_1336(r, g, b, a);
        return this;
    }

    @Override
    public class_4588 method_39415(int rgba) {
        target.method_39415(rgba);
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        target.method_22913(u, v);
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        target.method_60796(u, v);
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        target.method_22921(u, v);
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        target.method_22914(x, y, z);
        return this;
    }

    @Override
    public class_4588 method_75298(float w) {
        target.method_75298(w);
        return this;
    }
}
