/*
 * Holds the immutable settings for a particle-based NPC: display mode and shape, frame and
 * animation, particle count, emission volume, motion, glow and a variant string. The compact
 * constructor repairs every field as the record is built, so each path that makes an instance
 * (fromNbt, the with* copies and DEFAULT) ends up with values inside the declared ranges. fromNbt
 * and toNbt use the same snake_case keys, and fromNbt passes DEFAULT's value as the fallback for
 * each key. Each with* method copies every other field and runs the constructor again, so a bad
 * value passed in is corrected rather than rejected.
 */
package com.ralrilio.data;

import java.util.Locale;

import net.minecraft.class_2487;
import net.minecraft.class_3532;

public record ParticleNpcData(Mode mode,
                              Form form,
                              int frame,
                              boolean animated,
                              float animationSpeed,
                              boolean staggeredFrames,
                              int count,
                              float width,
                              float height,
                              float depth,
                              float variation,
                              float flowSpeed,
                              float particleSize,
                              int seed,
                              float glowStrength,
                              String variant) {

    public static final String NBT_KEY = "particle_data";
    public static final int MAX_FRAME = 1024;
    public static final int MIN_COUNT = 1;
    public static final int MAX_COUNT = 256;
    public static final float MIN_DIMENSION = 0.1F;
    public static final float MAX_DIMENSION = 16.0F;
    public static final float MAX_VARIATION = 2.0F;
    public static final float MAX_FLOW_SPEED = 4.0F;
    public static final float MIN_PARTICLE_SIZE = 0.02F;
    public static final float MAX_PARTICLE_SIZE = 4.0F;
    /**
     * Also the fallback for a non-finite particleSize in the constructor, and the same value
     * DEFAULT uses for particleSize.
     */
    public static final float BASE_SPRITE_SIZE = 0.35F;
    public static final float MIN_ANIMATION_SPEED = 0.1F;
    public static final float MAX_ANIMATION_SPEED = 30.0F;
    public static final float MAX_GLOW_STRENGTH = 1.0F;
    public static final String DEFAULT_VARIANT = "default";
    /**
     * A longer variant is cut to this many characters by normalizeVariant, not rejected.
     */
    public static final int MAX_VARIANT_LENGTH = 128;

    /**
     * Built through the compact constructor like any other instance; every value already sits
     * inside its range, so sanitizing leaves it unchanged. fromNbt returns this shared instance
     * for a null or empty compound.
     */
    public static final ParticleNpcData DEFAULT = new ParticleNpcData(Mode.SPRITE,
            Form.AURA,
            0,
            false,
            8.0F,
            false,
            48,
            2.0F,
            2.0F,
            2.0F,
            0.18F,
            0.45F,
            0.35F,
            1,
                0.0F,
                DEFAULT_VARIANT);

    /**
     * Null enums fall back to SPRITE and AURA, int fields are clamped, and floats go through
     * sanitize, where a finite value is clamped and NaN or infinity takes a fixed fallback: width
     * 20 becomes 16, width NaN becomes 2. animated, staggeredFrames and seed are kept exactly as
     * given.
     */
    public ParticleNpcData {
        mode = mode != null ? mode : Mode.SPRITE;
        form = form != null ? form : Form.AURA;
        frame = sanitizeFrame(frame);
        animationSpeed = sanitize(animationSpeed, MIN_ANIMATION_SPEED, MAX_ANIMATION_SPEED, 8.0F);
        // Count is held to 1..256, so 0 becomes 1 and 1000 becomes 256.
        count = net.minecraft.class_3532.method_15340(count, MIN_COUNT, MAX_COUNT);
        width = sanitize(width, MIN_DIMENSION, MAX_DIMENSION, 2.0F);
        height = sanitize(height, MIN_DIMENSION, MAX_DIMENSION, 2.0F);
        depth = sanitize(depth, MIN_DIMENSION, MAX_DIMENSION, 2.0F);
        variation = sanitize(variation, 0.0F, MAX_VARIATION, 0.18F);
        flowSpeed = sanitize(flowSpeed, 0.0F, MAX_FLOW_SPEED, 0.45F);
        particleSize = sanitize(particleSize, MIN_PARTICLE_SIZE, MAX_PARTICLE_SIZE, BASE_SPRITE_SIZE);
        // A glow strength of 1.5 is cut to 1.0, and a negative one is raised to 0.
        glowStrength = sanitize(glowStrength, 0.0F, MAX_GLOW_STRENGTH, 0.0F);
        // Runs last and depends only on variant, so the order of the steps above does not matter.
        variant = normalizeVariant(variant);
    }

    /**
     * After the empty check, each key is read with DEFAULT's value as its fallback and the
     * constructor sanitizes again, so a stored count of 999 loads as 256. Mode and form strings go
     * through fromId, so an unknown id loads as SPRITE or AURA instead of failing.
     */
    public static ParticleNpcData fromNbt(class_2487 compound) {
        if (compound == null || compound.method_33133()) {
            return DEFAULT;
        }
        return new ParticleNpcData(Mode.fromId(RalriLioNbtHelper.getString(compound, "mode", DEFAULT.mode().id())),
                Form.fromId(RalriLioNbtHelper.getString(compound, "form", DEFAULT.form().id())),
                RalriLioNbtHelper.getInt(compound, "frame", DEFAULT.frame()),
                RalriLioNbtHelper.getBoolean(compound, "animated", DEFAULT.animated()),
                RalriLioNbtHelper.getFloat(compound, "animation_speed", DEFAULT.animationSpeed()),
                RalriLioNbtHelper.getBoolean(compound, "staggered_frames", DEFAULT.staggeredFrames()),
                RalriLioNbtHelper.getInt(compound, "count", DEFAULT.count()),
                RalriLioNbtHelper.getFloat(compound, "width", DEFAULT.width()),
                RalriLioNbtHelper.getFloat(compound, "height", DEFAULT.height()),
                RalriLioNbtHelper.getFloat(compound, "depth", DEFAULT.depth()),
                RalriLioNbtHelper.getFloat(compound, "variation", DEFAULT.variation()),
                RalriLioNbtHelper.getFloat(compound, "flow_speed", DEFAULT.flowSpeed()),
                RalriLioNbtHelper.getFloat(compound, "particle_size", DEFAULT.particleSize()),
                RalriLioNbtHelper.getInt(compound, "seed", DEFAULT.seed()),
                RalriLioNbtHelper.getFloat(compound, "glow_strength", DEFAULT.glowStrength()),
                RalriLioNbtHelper.getString(compound, "variant", DEFAULT.variant()));
    }

    /**
     * Writes every field under the same key fromNbt reads, storing the enums by id() rather than
     * by ordinal, so reordering the enum constants does not change what gets saved.
     */
    public class_2487 toNbt() {
        class_2487 compound = new class_2487();
        compound.method_10582("mode", mode.id());
        compound.method_10582("form", form.id());
        compound.method_10569("frame", frame);
        compound.method_10556("animated", animated);
        compound.method_10548("animation_speed", animationSpeed);
        compound.method_10556("staggered_frames", staggeredFrames);
        compound.method_10569("count", count);
        compound.method_10548("width", width);
        compound.method_10548("height", height);
        compound.method_10548("depth", depth);
        compound.method_10548("variation", variation);
        compound.method_10548("flow_speed", flowSpeed);
        compound.method_10548("particle_size", particleSize);
        compound.method_10569("seed", seed);
        compound.method_10548("glow_strength", glowStrength);
        compound.method_10582("variant", variant);
        return compound;
    }

    /**
     * Each with* method rebuilds the record with a single field replaced; because construction
     * sanitizes, withMode(null) gives SPRITE and withCount(0) gives count 1.
     */
    public ParticleNpcData withMode(Mode value) {
        return new ParticleNpcData(value, form, frame, animated, animationSpeed, staggeredFrames, count,
                width, height, depth, variation, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withForm(Form value) {
        return new ParticleNpcData(mode, value, frame, animated, animationSpeed, staggeredFrames, count,
                width, height, depth, variation, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withFrame(int value) {
        return new ParticleNpcData(mode, form, value, animated, animationSpeed, staggeredFrames, count,
                width, height, depth, variation, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withAnimated(boolean value) {
        return new ParticleNpcData(mode, form, frame, value, animationSpeed, staggeredFrames, count,
                width, height, depth, variation, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    /**
     * A non-finite speed becomes 8.0 instead of being clamped to either bound.
     */
    public ParticleNpcData withAnimationSpeed(float value) {
        return new ParticleNpcData(mode, form, frame, animated, value, staggeredFrames, count,
                width, height, depth, variation, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withStaggeredFrames(boolean value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, value, count,
                width, height, depth, variation, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withCount(int value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, staggeredFrames, value,
                width, height, depth, variation, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withWidth(float value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, staggeredFrames, count,
                value, height, depth, variation, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withHeight(float value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, staggeredFrames, count,
                width, value, depth, variation, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withDepth(float value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, staggeredFrames, count,
                width, height, value, variation, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withVariation(float value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, staggeredFrames, count,
                width, height, depth, value, flowSpeed, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withFlowSpeed(float value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, staggeredFrames, count,
                width, height, depth, variation, value, particleSize, seed, glowStrength, variant);
    }

    public ParticleNpcData withParticleSize(float value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, staggeredFrames, count,
                width, height, depth, variation, flowSpeed, value, seed, glowStrength, variant);
    }

    /**
     * Seed is never sanitized, so any int, negative ones included, is kept.
     */
    public ParticleNpcData withSeed(int value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, staggeredFrames, count,
                width, height, depth, variation, flowSpeed, particleSize, value, glowStrength, variant);
    }

    public ParticleNpcData withGlowStrength(float value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, staggeredFrames, count,
                width, height, depth, variation, flowSpeed, particleSize, seed, value, variant);
    }

    /**
     * The constructor trims and lowercases the new variant and cuts it to 128 characters; a null
     * or blank value becomes "default".
     */
    public ParticleNpcData withVariant(String value) {
        return new ParticleNpcData(mode, form, frame, animated, animationSpeed, staggeredFrames, count,
                width, height, depth, variation, flowSpeed, particleSize, seed, glowStrength, value);
    }

    /**
     * Public so that callers can apply the same 0..MAX_FRAME bound as the constructor: -5 becomes
     * 0 and 2000 becomes 1024.
     */
    public static int sanitizeFrame(int frame) {
        return net.minecraft.class_3532.method_15340(frame, 0, MAX_FRAME);
    }

    /**
     * Non-finite input takes the fallback instead of a bound, so +Infinity for width gives 2.0 and
     * not 16.0.
     */
    private static float sanitize(float value, float min, float max, float fallback) {
        return Float.isFinite(value) ? net.minecraft.class_3532.method_15363(value, min, max) : fallback;
    }

    /**
     * A null or whitespace-only value gives DEFAULT_VARIANT. Any other value is trimmed,
     * lowercased with Locale.ROOT so the result does not depend on the system locale, and then
     * truncated to 128 characters.
     */
    private static String normalizeVariant(String value) {
        if (value == null || value.isBlank()) {
            return DEFAULT_VARIANT;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.length() <= MAX_VARIANT_LENGTH ? normalized : normalized.substring(0, MAX_VARIANT_LENGTH);
    }

    /**
     * id is what toNbt writes and fromId matches; label is separate text that neither method
     * reads.
     */
    public enum Mode {
        SPRITE("sprite", "Sprite"),
        FORM("form", "Particle Form");

        private final String id;
        private final String label;

        Mode(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        /**
         * Steps through the constants in declaration order and wraps around, so FORM.next() is
         * SPRITE.
         */
        public Mode next() {
            return values()[(ordinal() + 1) % values().length];
        }

        /**
         * Matching happens after trimming and lowercasing, so " Form " gives FORM; a null, blank
         * or unknown id gives SPRITE.
         */
        public static Mode fromId(String value) {
            String normalized = value != null ? value.trim().toLowerCase(Locale.ROOT) : "";
            for (Mode candidate : values()) {
                if (candidate.id.equals(normalized)) {
                    return candidate;
                }
            }
            return SPRITE;
        }
    }

    /**
     * Uses the same id and label scheme as Mode, with AURA as the fallback.
     */
    public enum Form {
        AURA("aura", "Aura"),
        CLOUD("cloud", "Cloud"),
        VORTEX("vortex", "Vortex"),
        PLUME("plume", "Plume"),
        WISPS("wisps", "Wisps");

        private final String id;
        private final String label;

        Form(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        /**
         * Wraps around after the last constant, so WISPS.next() is AURA.
         */
        public Form next() {
            return values()[(ordinal() + 1) % values().length];
        }

        public static Form fromId(String value) {
            // A null id becomes an empty string, which matches no constant, so it falls through to
            // AURA.
            String normalized = value != null ? value.trim().toLowerCase(Locale.ROOT) : "";
            for (Form candidate : values()) {
                if (candidate.id.equals(normalized)) {
                    return candidate;
                }
            }
            return AURA;
        }
    }
}
