/*
 * Wraps a vertex consumer so that every colour written through it is multiplied by one fixed tint,
 * while each other vertex call passes straight to the wrapped consumer. The constructor is
 * private, so wrap is the only way to build one, and it skips the wrapper when the tint could
 * change nothing.
 */
package com.ralrilio.client.render;

import com.ralrilio.api.tint.NpcTintResolver;

import net.minecraft.class_4588;

/**
 * Multiplies every vertex colour by an ARGB tint (NpcTintResolver.multiplyArgb, alpha included);
 * everything else passes through to the wrapped consumer unchanged.
 */
public final class TintingVertexConsumer implements class_4588 {
    /**
     * The consumer that receives every call, with colours already tinted.
     */
    private final class_4588 delegate;
    private final int tint;

    private TintingVertexConsumer(class_4588 delegate, int tint) {
        this.delegate = delegate;
        this.tint = tint;
    }

    /**
     * Opaque white (0xFFFFFFFF) changes nothing, so the consumer itself comes back; so does null.
     */
    public static class_4588 wrap(class_4588 delegate, int tint) {
        if (delegate == null || tint == 0xFFFFFFFF) {
            return delegate;
        }
        return new TintingVertexConsumer(delegate, tint);
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        this.delegate.method_22912(x, y, z);
        // Returns the wrapper, not the delegate's result, so that a chained colour call after this
        // one still goes through the tint.
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        // Packs the four channels into one ARGB int, masking each to 8 bits, and sends it through
        // method_39415 so both colour paths tint the same way; red 255, green 128, blue 0 and
        // alpha 255 pack to 0xFFFF8000.
        return this.method_39415(((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF));
    }

    @Override
    public class_4588 method_39415(int argb) {
        this.delegate.method_39415(NpcTintResolver.multiplyArgb(argb, this.tint));
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        this.delegate.method_22913(u, v);
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        this.delegate.method_60796(u, v);
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        this.delegate.method_22921(u, v);
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        this.delegate.method_22914(x, y, z);
        return this;
    }

    @Override
    public class_4588 method_75298(float width) {
        this.delegate.method_75298(width);
        return this;
    }
}
