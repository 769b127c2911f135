/*
 * Recognises lightning-bolt models and turns a variant string or an NPC UUID into a stable seed
 * that drives a replayable, procedural bolt shape. resolveSeed picks the seed: an explicit token
 * first, then a UUID hash, then a fixed constant. forEachBranch replays the segment geometry for
 * that seed through a callback. boundsForSeed feeds that same callback into MutableBounds to get a
 * box around the whole shape. Because forEachBranch reseeds its random source from the seed alone,
 * the same seed always yields the same segments, so the bounds and any other consumer agree.
 */
package com.ralrilio.util;

import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_5819;

/**
 * Shared definition for the built-in {@code minecraft:lightning_bolt} NPC. The variant string can
 * carry an explicit seed token, so each placed bolt can have a different stable shape.
 */
public final class LightningNpcPatterns {
    public static final class_2960 LIGHTNING_BOLT_ID = class_2960.method_60656("lightning_bolt");

    /** Number of stacked segments and the height of each one. */
    public static final int SEGMENT_COUNT = 8;
    public static final float SEGMENT_HEIGHT = 16.0f;

    private static final String SEED_PREFIX = "lightning_seed:";
    private static final long FALLBACK_SEED = 7866515270162784043L;

    private LightningNpcPatterns() {}

    public static boolean isLightningModel(RalriLioData data) {
        return data != null && isLightningModel(data.model());
    }

    /**
     * Matches only models whose type is "entity" or "mob", in any case, and whose entity id is the
     * lightning bolt. A model of any other type with that id is rejected.
     */
    public static boolean isLightningModel(ModelData model) {
        return model != null
                && ("entity".equalsIgnoreCase(model.type()) || "mob".equalsIgnoreCase(model.type()))
                && isLightningModel(model.entityId());
    }

    public static boolean isLightningModel(class_2960 modelId) {
        return LIGHTNING_BOLT_ID.equals(modelId);
    }

    /**
     * A null string is passed on as a null id, which the id overload reports as not lightning.
     */
    public static boolean isLightningModel(String modelId) {
        class_2960 parsed = modelId != null ? class_2960.method_12829(modelId) : null;
        return isLightningModel(parsed);
    }

    /** Generates a new stored variant token with an explicit seed. */
    public static String randomVariant() {
        return variantForSeed(ThreadLocalRandom.current().nextLong());
    }

    /**
     * Builds the token that parseSeedToken reads back, e.g. seed 42 gives "lightning_seed:42".
     * Negative seeds keep their minus sign and still parse.
     */
    public static String variantForSeed(long seed) {
        return SEED_PREFIX + Long.toString(seed);
    }

    public static boolean hasSeed(String variant) {
        return parseSeedToken(variant) != null;
    }

    /** Returns the deterministic seed for an NPC. Without a seed token it is derived from the UUID. */
    public static long resolveSeed(String variant, UUID npcId) {
        Long parsed = parseSeedToken(variant);
        if (parsed != null) return parsed;
        if (npcId != null) {
            // The low half is rotated by 17 bits before the XOR, so equal bit positions of the two
            // halves don't simply cancel. mix then spreads the combined bits across the whole
            // long.
            long bits = npcId.getMostSignificantBits() ^ Long.rotateLeft(npcId.getLeastSignificantBits(), 17);
            return mix(bits);
        }
        return FALLBACK_SEED;
    }

    public static class_238 resolveBounds(String variant, UUID npcId) {
        return boundsForSeed(resolveSeed(variant, npcId));
    }

    /** Bounds for one lightning variant, including every procedural branch segment. */
    public static class_238 boundsForSeed(long seed) {
        MutableBounds bounds = new MutableBounds();
        forEachBranch(seed, (x, z, segment, previousX, previousZ, startWidth, endWidth) -> {
            // The callback's (x, z) sits at segment * 16 and the previous point one segment
            // higher, so segment 7 spans y 128 down to 112.
            float y = segment * SEGMENT_HEIGHT;
            float previousY = (segment + 1) * SEGMENT_HEIGHT;
            // Widths act as half-extents. Each end of the segment adds the four corners of a
            // square of that half-width, so the box covers the widest layer as well.
            bounds.include(x - endWidth, y, z - endWidth);
            bounds.include(x - endWidth, y, z + endWidth);
            bounds.include(x + endWidth, y, z - endWidth);
            bounds.include(x + endWidth, y, z + endWidth);
            bounds.include(previousX - startWidth, previousY, previousZ - startWidth);
            bounds.include(previousX - startWidth, previousY, previousZ + startWidth);
            bounds.include(previousX + startWidth, previousY, previousZ - startWidth);
            bounds.include(previousX + startWidth, previousY, previousZ + startWidth);
        });
        return bounds.toBox();
    }

    /**
     * Replays the branch shape for a seed and passes each segment's coordinates and widths to the
     * callback.
     */
    public static void forEachBranch(long seed, BranchConsumer consumer) {
        if (consumer == null) return;

        // The first pass walks from the top segment (index 7) down and stores each running offset
        // before adding the next random step. So branchXs[7] is 0, branchXs[i] holds the sum of
        // the first 7 - i steps, and endX/endZ end up as the sum of all eight.
        float[] branchXs = new float[SEGMENT_COUNT];
        float[] branchZs = new float[SEGMENT_COUNT];
        float branchX = 0.0f;
        float branchZ = 0.0f;
        class_5819 random = class_5819.method_43049(seed);
        for (int i = SEGMENT_COUNT - 1; i >= 0; i--) {
            branchXs[i] = branchX;
            branchZs[i] = branchZ;
            branchX += random.method_43048(11) - 5;
            branchZ += random.method_43048(11) - 5;
        }
        float endX = branchX;
        float endZ = branchZ;

        // All four layers replay identical geometry because the random source is reseeded from the
        // seed each time. Only the width grows, from 0.1 at layer 0 to 0.7 at layer 3.
        for (int layer = 0; layer < 4; layer++) {
            random = class_5819.method_43049(seed);
            for (int branch = 0; branch < 3; branch++) {
                // Branch 0 runs the full height, segments 7 to 0. Branch 1 covers segments 6 to 4
                // and branch 2 covers segments 5 to 3, each starting from the main bolt's stored
                // offset at its start index.
                int startIndex = SEGMENT_COUNT - 1;
                int endIndex = 0;
                if (branch > 0) {
                    startIndex = SEGMENT_COUNT - 1 - branch;
                    endIndex = startIndex - 2;
                }

                // Branch 0 starts at -endX and redraws the same steps as the first pass in the
                // same X-then-Z order. After its last segment, x and z therefore return to 0,
                // which puts the bottom of the main bolt at the origin.
                float x = branchXs[startIndex] - endX;
                float z = branchZs[startIndex] - endZ;
                for (int segment = startIndex; segment >= endIndex; segment--) {
                    float previousX = x;
                    float previousZ = z;
                    if (branch == 0) {
                        x += random.method_43048(11) - 5;
                        z += random.method_43048(11) - 5;
                    } else {
                        // Side branches use a wider step range than the main bolt and draw after
                        // it from the same sequence, so their shape depends on every value drawn
                        // before them.
                        x += random.method_43048(31) - 15;
                        z += random.method_43048(31) - 15;
                    }

                    float startWidth = 0.1f + layer * 0.2f;
                    float endWidth = 0.1f + layer * 0.2f;
                    if (branch == 0) {
                        // The main bolt tapers downward. At segment 7, startWidth is scaled by 1.7
                        // and endWidth by 1.6; at segment 0, endWidth is scaled by 0.9.
                        startWidth *= segment * 0.1f + 1.0f;
                        endWidth *= (segment - 1) * 0.1f + 1.0f;
                    }
                    consumer.accept(x, z, segment, previousX, previousZ, startWidth, endWidth);
                }
            }
        }
    }

    private static Long parseSeedToken(String variant) {
        // Variants are ';'-separated tokens, trimmed and matched case-insensitively, e.g. "foo;
        // LIGHTNING_SEED: 42" yields 42. A prefix with an empty value is skipped in favour of
        // later tokens, but a non-numeric value ends the search with null.
        if (variant == null || variant.isBlank()) return null;
        for (String raw : variant.split(";")) {
            if (raw == null) continue;
            String token = raw.trim().toLowerCase(Locale.ROOT);
            if (!token.startsWith(SEED_PREFIX)) continue;
            String value = token.substring(SEED_PREFIX.length()).trim();
            if (value.isEmpty()) continue;
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Alternates xor-shifts with multiplications so a change in one input bit tends to spread
     * across many bits of the result.
     */
    private static long mix(long value) {
        long mixed = value;
        mixed ^= mixed >>> 33;
        mixed *= 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        mixed *= 0xC4CEB9FE1A85EC53L;
        mixed ^= mixed >>> 33;
        return mixed;
    }

    /**
     * Each call describes one segment: its lower end (x, z) at the segment's height with endWidth,
     * and its upper end (previousX, previousZ) one segment higher with startWidth.
     */
    @FunctionalInterface
    public interface BranchConsumer {
        void accept(float x, float z, int segment, float previousX, float previousZ,
                float startWidth, float endWidth);
    }

    /**
     * The extremes start inverted at plus and minus infinity so the first include sets all six.
     * toBox falls back to a column 2 wide and 128 tall around the origin if any extreme is not
     * finite.
     */
    private static final class MutableBounds {
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;

        private void include(double x, double y, double z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        private class_238 toBox() {
            if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                    || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)) {
                return new class_238(-1.0, 0.0, -1.0, 1.0, SEGMENT_COUNT * SEGMENT_HEIGHT, 1.0);
            }
            return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }
}
