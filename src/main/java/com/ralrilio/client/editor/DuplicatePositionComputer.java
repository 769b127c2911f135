/*
 * Produces positions offset from a base position for duplicating along a line, on a grid or in
 * circular layers, and can drop results that land in the base's block. The line and grid methods
 * build new lists that leave out the base position itself. Circle layouts are delegated to
 * CircleDuplicateLayout; the single-layer overload passes one layer with a zero layer offset.
 */
package com.ralrilio.client.editor;

import com.ralrilio.util.CircleDuplicateLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_243;

/**
 * Computes duplicate positions for line, square, and circle modes.
 */
public final class DuplicatePositionComputer {

    private DuplicatePositionComputer() {
    }

    public static List<class_243> computeLinePositions(class_243 basePos, int count, double spacing,
            double dirX, double dirY, double dirZ) {
        List<class_243> positions = new ArrayList<>();
        // Starts at 1 so the base is skipped: count 3, spacing 2 and direction (1, 0, 0) give x
        // offsets 2, 4 and 6; a count of 0 or less gives an empty list.
        for (int i = 1; i <= count; i++) {
            double s = spacing * i;
            positions.add(basePos.method_1031(dirX * s, dirY * s, dirZ * s));
        }
        return positions;
    }

    public static List<class_243> computeSquarePositions(class_243 basePos, int countX, int countZ,
            double dx, double dy, double dz) {
        List<class_243> positions = new ArrayList<>();
        // With at most one row along Z, countX copies step along (dx, dy, dz). Otherwise a countX
        // by countZ grid is built where the X and Y offsets follow ix and the Z offset follows iz,
        // skipping cell (0, 0), so 2 by 3 gives 5 positions.
        if (countZ <= 1) {
            for (int i = 1; i <= countX; i++) {
                positions.add(basePos.method_1031(dx * i, dy * i, dz * i));
            }
        } else {
            for (int ix = 0; ix < countX; ix++) {
                for (int iz = 0; iz < countZ; iz++) {
                    if (ix == 0 && iz == 0) {
                        continue;
                    }
                    positions.add(basePos.method_1031(dx * ix, dy * ix, dz * iz));
                }
            }
        }
        return positions;
    }

    public static List<class_243> computeCirclePositions(class_243 basePos, int count, double radius) {
        return computeCirclePositions(basePos, count, radius, 1, 0.0);
    }

    public static List<class_243> computeCirclePositions(class_243 basePos, int count, double radius,
            int layerCount, double layerOffset) {
        return CircleDuplicateLayout.buildPositions(basePos, count, radius, layerCount, layerOffset);
    }

    public static List<class_243> filterBlockOverlaps(List<class_243> positions, class_243 basePos) {
        // Positions whose block coordinates equal the base's block are dropped; the rest keep
        // their order.
        class_2338 baseBlock = class_2338.method_49637(basePos.field_1352, basePos.field_1351, basePos.field_1350);
        List<class_243> filtered = new ArrayList<>();
        for (class_243 pos : positions) {
            class_2338 posBlock = class_2338.method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
            if (!posBlock.equals(baseBlock)) {
                filtered.add(pos);
            }
        }
        return filtered;
    }
}
