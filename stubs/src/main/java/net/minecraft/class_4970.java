// Stand-in for Minecraft's AbstractBlock (class_4970): a block's settings and the overridable
// behaviour its states ask it for (shapes, render type, light). Defaults are Minecraft's plain ones.
package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;

/**
 * Copies the settings' collidable flag at construction; the collision and opacity defaults read it
 * and the settings' opaque flag.
 */
public abstract class class_4970 {
    protected final class_2251 field_23155;
    protected final boolean field_23159;

    public class_4970(class_2251 settings) {
        this.field_23155 = settings;
        this.field_23159 = settings.collidable;
    }

    /** A codec that rebuilds the block from fresh settings, like Minecraft's (whose settings codec is a unit). */
    protected static <B extends class_2248> MapCodec<B> method_54094(Function<class_2251, B> blockFromSettings) {
        return MapCodec.unit(() -> blockFromSettings.apply(class_2251.method_9637()));
    }

    protected abstract MapCodec<? extends class_2248> method_53969();

    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1077();
    }

    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return field_23159 ? method_9530(state, world, pos, context) : class_259.method_1073();
    }

    protected class_265 method_9571(class_2680 state) {
        return class_259.method_1077();
    }

    protected boolean method_9522(class_2680 state, class_2680 stateFrom, class_2350 direction) {
        return false;
    }

    protected boolean method_9579(class_2680 state) {
        return !field_23155.opaque;
    }

    protected int method_9505(class_2680 state) {
        return state.method_26216() ? 15 : method_9579(state) ? 0 : 1;
    }

    protected float method_9575(class_2680 state, class_1922 world, class_2338 pos) {
        return state.method_26216() ? 0.2F : 1.0F;
    }

    // Stand-in for AbstractBlock.Settings (class_4970$class_2251): how a block is set up.
    public static class class_2251 {
        /**
         * The stub's settings hold only these five values; Minecraft's also carry hardness,
         * resistance, sounds, luminance and more.
         */
        class_5321<class_2248> registryKey;
        boolean collidable = true;
        boolean opaque = true;
        boolean air;
        boolean replaceable;

        private class_2251() {
        }

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public class_2251 method_63500(class_5321<class_2248> key) {
            this.registryKey = key;
            return this;
        }

        public class_2251 method_9634() {
            this.collidable = false;
            this.opaque = false;
            return this;
        }

        public class_2251 method_22488() {
            this.opaque = false;
            return this;
        }

        public class_2251 method_51371() {
            this.replaceable = true;
            return this;
        }

        public class_2251 method_26250() {
            this.air = true;
            return this;
        }
    }
}
