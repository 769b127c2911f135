/*
 * Adjusts a proposed NPC position vertically according to the editor's clipping and floating
 * flags, leaving X and Z untouched. The overloads fill in the current flags from
 * RalriLioEditorState and the size from the entity, and all of them end in constrainWithSize. That
 * method first lowers Y onto the highest collision top beneath the footprint when floating is off.
 * It then raises Y out of any overlapping collision shapes when clipping is off, reading blocks
 * from the client world in both steps.
 */
package com.ralrilio.client.editor;

import com.ralrilio.entity.RalriLioEntity;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * Applies the editor's clipping and floating rules to NPC positions.
 *
 * When floating is not allowed the position is snapped down onto the ground;
 * when clipping is not allowed it is pushed up out of colliding blocks.
 */
public final class EditorPositionConstraints {

    private EditorPositionConstraints() {
    }

    public static class_243 constrain(RalriLioEntity npc, double x, double y, double z) {
        return constrain(npc,
                x, y, z,
                RalriLioEditorState.isAllowClipping(),
                RalriLioEditorState.isAllowFloating());
    }

    public static class_243 constrain(RalriLioEntity npc,
                                      double x,
                                      double y,
                                      double z,
                                      boolean allowClipping,
                                      boolean allowFloating) {
        if (npc == null) {
            // Without an entity, a 0.6 by 1.8 box is assumed.
            return constrainWithSize(x, y, z, 0.6F, 1.8F, allowClipping, allowFloating);
        }

        return constrainWithSize(x, y, z,
                npc.method_17681(),
                npc.method_17682(),
                allowClipping,
                allowFloating);
    }

    public static class_243 constrainWithSize(double x,
                                              double y,
                                              double z,
                                              float width,
                                              float height) {
        return constrainWithSize(x, y, z,
                width,
                height,
                RalriLioEditorState.isAllowClipping(),
                RalriLioEditorState.isAllowFloating());
    }

    public static class_243 constrainWithSize(double x,
                                              double y,
                                              double z,
                                              float width,
                                              float height,
                                              boolean allowClipping,
                                              boolean allowFloating) {
        // Nothing is checked when both rules are relaxed, and without a loaded client world the
        // position is also returned unchanged.
        if (allowClipping && allowFloating) {
            return new class_243(x, y, z);
        }

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return new class_243(x, y, z);
        }

        class_1937 world = client.field_1687;

        // Sizes below 0.1 are raised to 0.1, so the footprint always has some extent.
        float entityWidth = Math.max(0.1F, width);
        float entityHeight = Math.max(0.1F, height);

        double halfW = entityWidth / 2.0;
        double minX = x - halfW;
        double maxX = x + halfW;
        double minZ = z - halfW;
        double maxZ = z + halfW;

        // Snapping runs first so the push-out starts from the ground position; with both rules
        // active, a block overlapping the snapped box can still lift it.
        if (!allowFloating) {
            y = snapToGround(world, minX, maxX, minZ, maxZ, y);
        }

        if (!allowClipping) {
            y = pushOutOfBlocks(world, minX, maxX, minZ, maxZ, y, entityHeight);
        }

        return new class_243(x, y, z);
    }

    private static double pushOutOfBlocks(class_1937 world,
                                          double minX,
                                          double maxX,
                                          double minZ,
                                          double maxZ,
                                          double y,
                                          float height) {
        // Each pass lifts Y to the highest collision top overlapping the box and then rechecks,
        // since the raised box may hit blocks above; after 32 passes the last Y is returned.
        // Example: feet at 64.2 inside a block whose top is 65.0 move to 65.0, and the next pass
        // finds no overlap because touching faces do not count.
        for (int attempt = 0; attempt < 32; attempt++) {
            class_238 box = new class_238(minX, y, minZ, maxX, y + height, maxZ);

            double highestTop = highestCollisionTopInBox(world, box);

            if (Double.isNaN(highestTop)) {
                return y;
            }

            // A top at or just below the feet means the box only rests on shapes under it, so it
            // is already clear.
            if (highestTop <= y + EPSILON) {
                return y;
            }

            y = highestTop;
        }

        return y;
    }

    private static final double EPSILON = 1.0e-6;

    private static double snapToGround(class_1937 world,
                                       double minX,
                                       double maxX,
                                       double minZ,
                                       double maxZ,
                                       double startY) {
        int minBX = class_3532.method_15357(minX);
        // Subtracting a tiny amount keeps an edge lying exactly on a block boundary from adding
        // the next column: maxX 1.0 maps to block 0, not 1.
        int maxBX = class_3532.method_15357(maxX - 1.0e-7);
        int minBZ = class_3532.method_15357(minZ);
        int maxBZ = class_3532.method_15357(maxZ - 1.0e-7);

        int searchStartY = class_3532.method_15357(startY);
        int minWorldY = world.method_31607();

        class_2338.class_2339 probe = new class_2338.class_2339();

        // Scans one block layer at a time, downward from the layer containing startY to one layer
        // below the world minimum, over every column the footprint covers.
        for (int by = searchStartY; by >= minWorldY - 1; by--) {
            double bestTop = Double.NaN;

            for (int bx = minBX; bx <= maxBX; bx++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    probe.method_10103(bx, by, bz);
                    class_2680 state = world.method_8320(probe);
                    class_265 shape = state.method_26220(world, probe);

                    if (shape.method_1110()) {
                        continue;
                    }

                    // The shape's maximum along field_11052, added to the layer index, gives the
                    // absolute surface height.
                    double localTop = shape.method_1105(class_2350.class_2351.field_11052);
                    double topY = by + localTop;

                    // Surfaces above the starting height are ignored, so a block around the feet
                    // does not raise the NPC here; EPSILON lets a surface exactly at startY count.
                    if (topY > startY + EPSILON) {
                        continue;
                    }

                    // Within one layer the highest qualifying top wins; the first layer that has
                    // one ends the search.
                    if (Double.isNaN(bestTop) || topY > bestTop) {
                        bestTop = topY;
                    }
                }
            }

            if (!Double.isNaN(bestTop)) {
                return bestTop;
            }
        }

        // When no surface is found down to the bottom of the world, the world's minimum height is
        // used.
        return minWorldY;
    }

    private static double highestCollisionTopInBox(class_1937 world, class_238 box) {
        int minBX = class_3532.method_15357(box.field_1323);
        int maxBX = class_3532.method_15357(box.field_1320 - 1.0e-7);
        int minBY = class_3532.method_15357(box.field_1322);
        int maxBY = class_3532.method_15357(box.field_1325 - 1.0e-7);
        int minBZ = class_3532.method_15357(box.field_1321);
        int maxBZ = class_3532.method_15357(box.field_1324 - 1.0e-7);

        class_2338.class_2339 probe = new class_2338.class_2339();

        double highestTop = Double.NaN;

        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int by = minBY; by <= maxBY; by++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    probe.method_10103(bx, by, bz);
                    class_2680 state = world.method_8320(probe);
                    class_265 shape = state.method_26220(world, probe);

                    if (shape.method_1110()) {
                        continue;
                    }

                    // Uses the bounding box of the shape moved to the block's position, so a shape
                    // with gaps counts as solid across its whole box.
                    class_238 shapeBox = shape.method_1107().method_989(bx, by, bz);

                    // Strict comparisons: a shape that only touches a face of the box is not
                    // overlapping, which lets pushOutOfBlocks stop once the box rests on top.
                    if (shapeBox.field_1320 <= box.field_1323) continue;
                    if (shapeBox.field_1323 >= box.field_1320) continue;
                    if (shapeBox.field_1324 <= box.field_1321) continue;
                    if (shapeBox.field_1321 >= box.field_1324) continue;
                    if (shapeBox.field_1325 <= box.field_1322) continue;
                    if (shapeBox.field_1322 >= box.field_1325) continue;

                    if (Double.isNaN(highestTop) || shapeBox.field_1325 > highestTop) {
                        highestTop = shapeBox.field_1325;
                    }
                }
            }
        }

        // NaN when no non-empty shape overlaps the box.
        return highestTop;
    }
}
