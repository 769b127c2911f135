/*
 * Builds ring-shaped offset patterns. Layer 0 places baseCount points evenly on a circle of
 * baseRadius, and each further layer sits layerOffset farther out with a point count scaled by its
 * radius. buildPositions applies those offsets to a base point. totalCount repeats the same
 * per-layer counting without building any points, and saturates at Long.MAX_VALUE. Both paths
 * share layerRadius, sanitizeLayerOffset and ringCountForLayer, so the counts always match the
 * generated offsets.
 */
package com.ralrilio.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;

public final class CircleDuplicateLayout {

    private CircleDuplicateLayout() {
    }

    /**
     * Offsets lie in the plane of the first and third components, with the middle component 0. For
     * example, baseCount 4, radius 2, layerCount 2 and offset 1 give 4 points at radius 2, then
     * round(4*3/2)=6 points at radius 3 rotated by PI/6, so 10 offsets in all. A non-positive
     * count or radius returns an empty list, and a layerCount below 1 still yields one layer.
     */
    public static List<class_243> buildOffsets(int baseCount, double baseRadius, int layerCount, double layerOffset) {
        List<class_243> offsets = new ArrayList<>();
        if (baseCount <= 0 || baseRadius <= 0.0) {
            return offsets;
        }

        int layers = Math.max(1, layerCount);
        double safeLayerOffset = sanitizeLayerOffset(layerOffset);
        for (int layer = 0; layer < layers; layer++) {
            double layerRadius = layerRadius(baseRadius, safeLayerOffset, layer);
            if (layerRadius <= 0.0) {
                continue;
            }
            int ringCount = ringCountForLayer(baseCount, baseRadius, layerRadius, layer);
            // Odd layers are rotated by half a step so neighbouring rings interleave.
            double phase = (layer & 1) == 1 ? Math.PI / ringCount : 0.0;
            for (int i = 0; i < ringCount; i++) {
                double angle = (Math.PI * 2.0 * i / ringCount) + phase;
                offsets.add(new class_243(
                        layerRadius * Math.cos(angle),
                        0.0,
                        layerRadius * Math.sin(angle)
                ));
            }
        }
        return offsets;
    }

    /**
     * Returns the offsets from buildOffsets in the same order, each combined with basePos through
     * method_1019.
     */
    public static List<class_243> buildPositions(class_243 basePos, int baseCount, double baseRadius, int layerCount, double layerOffset) {
        List<class_243> offsets = buildOffsets(baseCount, baseRadius, layerCount, layerOffset);
        List<class_243> positions = new ArrayList<>(offsets.size());
        for (class_243 offset : offsets) {
            positions.add(basePos.method_1019(offset));
        }
        return positions;
    }

    /**
     * Follows buildOffsets layer by layer, so the example of 4, 2, 2, 1 totals 10 here as well.
     * Sums use saturatingAdd, so huge layer counts stop at Long.MAX_VALUE instead of wrapping.
     */
    public static long totalCount(int baseCount, double baseRadius, int layerCount, double layerOffset) {
        if (baseCount <= 0 || baseRadius <= 0.0) {
            return 0L;
        }
        int layers = Math.max(1, layerCount);
        double safeLayerOffset = sanitizeLayerOffset(layerOffset);
        long total = 0L;
        for (int layer = 0; layer < layers; layer++) {
            double radius = layerRadius(baseRadius, safeLayerOffset, layer);
            if (radius <= 0.0) {
                continue;
            }
            total = saturatingAdd(total, ringCountForLayer(baseCount, baseRadius, radius, layer));
        }
        return total;
    }

    /**
     * Non-positive operands give 0. The division test detects overflow before multiplying; for
     * example, value Long.MAX_VALUE/2+1 with factor 2 returns Long.MAX_VALUE.
     */
    public static long saturatingMultiply(long value, int factor) {
        if (value <= 0 || factor <= 0) {
            return 0L;
        }
        if (value > Long.MAX_VALUE / factor) {
            return Long.MAX_VALUE;
        }
        return value * factor;
    }

    // Outer layers scale their count with the radius to keep roughly the base spacing.
    private static int ringCountForLayer(int baseCount, double baseRadius, double layerRadius, int layer) {
        // Layer 0 ignores the radius ratio and uses baseCount directly, with a minimum of 1.
        if (layer == 0) {
            return Math.max(1, baseCount);
        }
        double scaled = baseCount * (layerRadius / baseRadius);
        // A non-finite ratio, as with infinite radii, maps to Integer.MAX_VALUE. A rounded result
        // of 1 or less becomes 1, and anything above the int range is clamped.
        if (!Double.isFinite(scaled)) {
            return Integer.MAX_VALUE;
        }
        long rounded = Math.round(scaled);
        if (rounded <= 1L) {
            return 1;
        }
        return rounded > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rounded;
    }

    /**
     * Radii grow linearly, so layer n sits at baseRadius + n * layerOffset.
     */
    private static double layerRadius(double baseRadius, double layerOffset, int layer) {
        return baseRadius + layerOffset * layer;
    }

    /**
     * A negative offset becomes 0, so outer layers never shrink. A NaN or infinite offset also
     * becomes 0, which puts every layer on baseRadius.
     */
    private static double sanitizeLayerOffset(double layerOffset) {
        return Double.isFinite(layerOffset) ? Math.max(0.0, layerOffset) : 0.0;
    }

    /**
     * A non-positive value leaves the total unchanged. Otherwise the sum is clamped at
     * Long.MAX_VALUE.
     */
    private static long saturatingAdd(long total, int value) {
        if (value <= 0) {
            return total;
        }
        long add = value;
        return total > Long.MAX_VALUE - add ? Long.MAX_VALUE : total + add;
    }
}
