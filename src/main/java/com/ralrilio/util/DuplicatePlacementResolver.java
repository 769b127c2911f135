/*
 * Decides whether, and where, a duplicate may be placed near a candidate point. resolve reads an
 * Options record and may first snap the point down onto the highest collision top under the entity
 * footprint. It then filters by blocked and allowed block ids, checked against the support blocks
 * the snap found, or otherwise against the cells just below the feet. Last, it rejects overlapping
 * blocks, or collects plant-like ones for clearing when clearPlants is set. A null return means
 * the spot is rejected, and a Result carries the final position, its block position and the blocks
 * to clear. The split, parse and normalize helpers turn user text into the id sets that Options
 * takes.
 */
package com.ralrilio.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

public final class DuplicatePlacementResolver {
    /**
     * Tolerance for comparing shape tops, and for shrinking upper bounds before flooring. It stops
     * a box that ends exactly on a cell boundary from reaching into the next cell; for example, a
     * max of 3.0 floors 2.9999999 to cell 2.
     */
    private static final double EPSILON = 1.0E-7;

    private DuplicatePlacementResolver() {
    }

    public record Options(boolean groundSnap, boolean rejectInsideBlocks, boolean clearPlants, Set<class_2960> blockedBlocks, Set<class_2960> allowedBlocks) {
        public static final Options NONE = new Options(false, false, false, Set.of(), Set.of());

        /**
         * Null or empty sets become Set.of(), and other sets are copied with Set.copyOf, so both
         * fields are unmodifiable and never null. A set containing a null element makes Set.copyOf
         * throw.
         */
        public Options {
            blockedBlocks = blockedBlocks == null || blockedBlocks.isEmpty() ? Set.of() : Set.copyOf(blockedBlocks);
            allowedBlocks = allowedBlocks == null || allowedBlocks.isEmpty() ? Set.of() : Set.copyOf(allowedBlocks);
        }

        /**
         * When this is false, resolve returns the candidate unchanged without reading the world.
         */
        public boolean isActive() {
            return groundSnap || rejectInsideBlocks || clearPlants || !blockedBlocks.isEmpty() || !allowedBlocks.isEmpty();
        }
    }

    public record Result(class_243 position, class_2338 blockPos, Set<class_2338> clearBlocks) {
        /**
         * Same normalization as in Options, so callers can read clearBlocks without a null check.
         */
        public Result {
            clearBlocks = clearBlocks == null || clearBlocks.isEmpty() ? Set.of() : Set.copyOf(clearBlocks);
        }
    }

    /**
     * y is the chosen top height, and supportBlocks holds every footprint cell whose top ties with
     * it within EPSILON.
     */
    private record GroundSnap(double y, Set<class_2338> supportBlocks) {
    }

    /**
     * Splits on runs of commas and whitespace, so "a, b  c" gives [a, b, c]. The empty piece that
     * split produces before a leading separator is dropped by the isEmpty check.
     */
    public static List<String> splitBlockedBlockIds(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        String[] parts = text.split("[,\\s]+");
        List<String> out = new ArrayList<>(parts.length);
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out;
    }

    /**
     * Ids that fail normalization are skipped silently, and duplicates collapse. The result is an
     * unmodifiable view, or Set.of() when nothing is valid.
     */
    public static Set<class_2960> parseBlockedBlockIds(List<String> rawIds) {
        if (rawIds == null || rawIds.isEmpty()) {
            return Set.of();
        }
        Set<class_2960> ids = new HashSet<>();
        for (String raw : rawIds) {
            class_2960 id = normalizeBlockId(raw);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids.isEmpty() ? Set.of() : Collections.unmodifiableSet(ids);
    }

    /**
     * Input is trimmed and lower-cased, so " Stone " becomes minecraft:stone, while "mod:block"
     * splits at the first colon into namespace mod and path block. Any exception from method_60655
     * turns into a null return.
     */
    public static class_2960 normalizeBlockId(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        // Tags ("#...") are not supported.
        if (value.isEmpty() || value.startsWith("#")) {
            return null;
        }
        try {
            int colon = value.indexOf(':');
            if (colon >= 0) {
                return class_2960.method_60655(value.substring(0, colon), value.substring(colon + 1));
            }
            return class_2960.method_60655("minecraft", value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null when world or candidate is null, when snapping finds no surface, or when any
     * enabled filter rejects the spot. Width and height are clamped to at least 0.1 before any
     * scan.
     */
    public static Result resolve(class_1937 world, class_243 candidate, float width, float height, Options options, boolean blockNpc) {
        if (world == null || candidate == null) {
            return null;
        }
        Options resolvedOptions = options != null ? options : Options.NONE;
        if (!resolvedOptions.isActive()) {
            return new Result(candidate, class_2338.method_49637(candidate.field_1352, candidate.field_1351, candidate.field_1350), Set.of());
        }

        float entityWidth = Math.max(0.1f, width);
        float entityHeight = Math.max(0.1f, height);
        class_243 position = candidate;
        Set<class_2338> supportBlocks = Set.of();
        // Every add to this set below is guarded by clearPlants, so the immutable empty set is
        // never written to.
        Set<class_2338> clearBlocks = resolvedOptions.clearPlants() ? new HashSet<>() : Set.of();

        // Snapping keeps the candidate's field_1352 and field_1350 and replaces field_1351 with
        // the found top. It also records the tying support cells for the id filters below.
        if (resolvedOptions.groundSnap()) {
            GroundSnap snap = snapDown(world, candidate, entityWidth);
            if (snap == null) {
                return null;
            }
            position = new class_243(candidate.field_1352, snap.y(), candidate.field_1350);
            supportBlocks = snap.supportBlocks();
        }

        // The blocked-id check runs before the allowed-id check, and both run on the snapped
        // position. An empty supportBlocks set, when snapping is off, makes them scan the cells
        // just below the feet instead.
        if (!resolvedOptions.blockedBlocks().isEmpty()
                && isBlockedSupportOrOccupied(world, position, entityWidth, entityHeight, resolvedOptions.blockedBlocks(), supportBlocks, blockNpc)) {
            return null;
        }
        if (!resolvedOptions.allowedBlocks().isEmpty()
                && !hasAllowedSupport(world, position, entityWidth, resolvedOptions.allowedBlocks(), supportBlocks)) {
            return null;
        }

        class_2338 blockPos = class_2338.method_49637(position.field_1352, position.field_1351, position.field_1350);
        if (resolvedOptions.clearPlants()) {
            // With blockNpc, only the cell at blockPos is considered. Otherwise every cell the
            // entity box touches is searched for clearable plants.
            if (blockNpc) {
                class_2680 targetState = world.method_8320(blockPos);
                if (isClearablePlant(world, blockPos, targetState)) {
                    clearBlocks.add(blockPos);
                }
            } else {
                clearBlocks.addAll(clearablePlantsInBox(world, entityBox(position, entityWidth, entityHeight)));
            }
        }

        if (resolvedOptions.rejectInsideBlocks()) {
            // With blockNpc, any state whose method_26215 is false rejects the spot, unless
            // clearPlants is set and the state is a clearable plant, which is then queued for
            // clearing.
            if (blockNpc) {
                class_2680 targetState = world.method_8320(blockPos);
                if (!targetState.method_26215() && (!resolvedOptions.clearPlants() || !isClearablePlant(world, blockPos, targetState))) {
                    return null;
                }
                if (resolvedOptions.clearPlants() && isClearablePlant(world, blockPos, targetState)) {
                    clearBlocks.add(blockPos);
                }
            } else {
                // Without blockNpc, only cells whose collision shape overlaps the entity box
                // count, and clearable plants among them are collected rather than rejecting.
                CollisionScan collision = scanCollision(world, entityBox(position, entityWidth, entityHeight), resolvedOptions.clearPlants());
                if (collision.blocked()) {
                    return null;
                }
                if (resolvedOptions.clearPlants()) {
                    clearBlocks.addAll(collision.clearBlocks());
                }
            }
        }

        return new Result(position, blockPos, clearBlocks);
    }

    /**
     * A state qualifies only if method_26215 is false and its method_26227 result reports
     * method_15769. Its registry path must then contain one of the listed words, or equal
     * leaf_litter or nether_wart exactly. For example, oak_sapling passes the name test, and so
     * does grass_block through the substring match, but both then also need method_45474 to return
     * true. Only paths containing "bush" skip that last test.
     */
    public static boolean isClearablePlant(class_1937 world, class_2338 pos, class_2680 state) {
        if (world == null || pos == null || state == null || state.method_26215()) {
            return false;
        }
        if (!state.method_26227().method_15769()) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        if (id == null) {
            return false;
        }
        String path = id.method_12832();
        boolean plantLike = path.contains("grass")
                || path.contains("fern")
                || path.contains("bush")
                || path.contains("flower")
                || path.contains("sapling")
                || path.contains("roots")
                || path.contains("sprouts")
                || path.contains("petal")
                || path.contains("vine")
                || path.contains("mushroom")
                || path.equals("leaf_litter")
                || path.equals("nether_wart");
        return plantLike && (state.method_45474() || path.contains("bush"));
    }

    // Scans downward from the candidate for the highest collision top under the footprint.
    private static GroundSnap snapDown(class_1937 world, class_243 candidate, float width) {
        double halfW = Math.max(0.1f, width) / 2.0;
        double minX = candidate.field_1352 - halfW;
        double maxX = candidate.field_1352 + halfW;
        double minZ = candidate.field_1350 - halfW;
        double maxZ = candidate.field_1350 + halfW;
        // Footprint cells come from the floor of the lower bound and the floor of the upper bound
        // minus EPSILON. For example, a center of 0.5 with width 0.6 spans 0.2 to 0.8 and so
        // covers only cell 0.
        int minBX = class_3532.method_15357(minX);
        int maxBX = class_3532.method_15357(maxX - EPSILON);
        int minBZ = class_3532.method_15357(minZ);
        int maxBZ = class_3532.method_15357(maxZ - EPSILON);
        int searchStartY = class_3532.method_15357(candidate.field_1351);
        int minWorldY = world.method_31607();
        class_2338.class_2339 probe = new class_2338.class_2339();
        // Rows are scanned from the candidate's own cell downward, and the first row holding any
        // qualifying top is returned, without looking at lower rows.
        for (int by = searchStartY; by >= minWorldY; by--) {
            double bestTop = Double.NaN;
            Set<class_2338> supports = new HashSet<>();
            for (int bx = minBX; bx <= maxBX; bx++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    probe.method_10103(bx, by, bz);
                    class_2680 state = world.method_8320(probe);
                    class_265 shape = state.method_26220(world, probe);
                    if (shape.method_1110()) {
                        continue;
                    }
                    double localTop = shape.method_1105(class_2350.class_2351.field_11052);
                    double topY = (double)by + localTop;
                    // Tops above the candidate are skipped, so the point never moves up. A full
                    // block in the candidate's own cell, whose top is higher, is ignored in favour
                    // of what lies beneath.
                    if (topY > candidate.field_1351 + EPSILON) {
                        continue;
                    }
                    // Within a row, a strictly higher top resets the support set. A top within
                    // EPSILON of the best is added as a further support.
                    if (Double.isNaN(bestTop) || topY > bestTop + EPSILON) {
                        bestTop = topY;
                        supports.clear();
                        supports.add(probe.method_10062());
                    } else if (Math.abs(topY - bestTop) <= EPSILON) {
                        supports.add(probe.method_10062());
                    }
                }
            }
            if (!Double.isNaN(bestTop)) {
                return new GroundSnap(bestTop, supports.isEmpty() ? Set.of() : Set.copyOf(supports));
            }
        }
        // No collision surface was found between the candidate and world.method_31607, so resolve
        // rejects the spot.
        return null;
    }

    /**
     * Checks the support first. Snapped supports are tested directly, and without them the cells
     * at position minus EPSILON are tested, so a position at exactly 64.0 tests row 63. Then
     * occupancy is tested: only the position's cell for blockNpc, otherwise the whole entity box.
     */
    private static boolean isBlockedSupportOrOccupied(class_1937 world, class_243 position, float width, float height, Set<class_2960> blockedBlocks, Set<class_2338> supportBlocks, boolean blockNpc) {
        if (supportBlocks != null && !supportBlocks.isEmpty()) {
            for (class_2338 support : supportBlocks) {
                if (isBlocked(world.method_8320(support), blockedBlocks)) {
                    return true;
                }
            }
        } else {
            double halfW = Math.max(0.1f, width) / 2.0;
            if (hasBlockedBlockAtFootLevel(world, position.field_1352 - halfW, position.field_1352 + halfW,
                    position.field_1350 - halfW, position.field_1350 + halfW, position.field_1351 - EPSILON, blockedBlocks)) {
                return true;
            }
        }

        if (blockNpc) {
            return isBlocked(world.method_8320(class_2338.method_49637(position.field_1352, position.field_1351, position.field_1350)), blockedBlocks);
        }
        return hasBlockedBlockInBox(world, entityBox(position, width, height), blockedBlocks);
    }

    /**
     * Tests one row of cells under the footprint, using the same floor and EPSILON rule as
     * snapDown.
     */
    private static boolean hasBlockedBlockAtFootLevel(class_1937 world, double minX, double maxX, double minZ, double maxZ, double y, Set<class_2960> blockedBlocks) {
        int minBX = class_3532.method_15357(minX);
        int maxBX = class_3532.method_15357(maxX - EPSILON);
        int minBZ = class_3532.method_15357(minZ);
        int maxBZ = class_3532.method_15357(maxZ - EPSILON);
        int by = class_3532.method_15357(y);
        class_2338.class_2339 probe = new class_2338.class_2339();
        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int bz = minBZ; bz <= maxBZ; bz++) {
                probe.method_10103(bx, by, bz);
                if (isBlocked(world.method_8320(probe), blockedBlocks)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests every cell the box touches, by id alone, whatever its collision shape.
     */
    private static boolean hasBlockedBlockInBox(class_1937 world, class_238 box, Set<class_2960> blockedBlocks) {
        int minBX = class_3532.method_15357(box.field_1323);
        int maxBX = class_3532.method_15357(box.field_1320 - EPSILON);
        int minBY = class_3532.method_15357(box.field_1322);
        int maxBY = class_3532.method_15357(box.field_1325 - EPSILON);
        int minBZ = class_3532.method_15357(box.field_1321);
        int maxBZ = class_3532.method_15357(box.field_1324 - EPSILON);
        class_2338.class_2339 probe = new class_2338.class_2339();
        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int by = minBY; by <= maxBY; by++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    probe.method_10103(bx, by, bz);
                    if (isBlocked(world.method_8320(probe), blockedBlocks)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An empty allowed set always passes. With supports, one listed support is enough. Without
     * them, one listed cell in the row just below the feet is enough.
     */
    private static boolean hasAllowedSupport(class_1937 world, class_243 position, float width, Set<class_2960> allowedBlocks, Set<class_2338> supportBlocks) {
        if (allowedBlocks == null || allowedBlocks.isEmpty()) {
            return true;
        }
        if (supportBlocks != null && !supportBlocks.isEmpty()) {
            for (class_2338 support : supportBlocks) {
                if (isListed(world.method_8320(support), allowedBlocks)) {
                    return true;
                }
            }
            return false;
        }

        double halfW = Math.max(0.1f, width) / 2.0;
        return hasListedBlockAtFootLevel(world, position.field_1352 - halfW, position.field_1352 + halfW,
                position.field_1350 - halfW, position.field_1350 + halfW, position.field_1351 - EPSILON, allowedBlocks);
    }

    private static boolean hasListedBlockAtFootLevel(class_1937 world, double minX, double maxX, double minZ, double maxZ, double y, Set<class_2960> listedBlocks) {
        int minBX = class_3532.method_15357(minX);
        int maxBX = class_3532.method_15357(maxX - EPSILON);
        int minBZ = class_3532.method_15357(minZ);
        int maxBZ = class_3532.method_15357(maxZ - EPSILON);
        int by = class_3532.method_15357(y);
        class_2338.class_2339 probe = new class_2338.class_2339();
        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int bz = minBZ; bz <= maxBZ; bz++) {
                probe.method_10103(bx, by, bz);
                if (isListed(world.method_8320(probe), listedBlocks)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The shared BLOCKED and CLEAR constants avoid allocating for the common outcomes.
     */
    private record CollisionScan(boolean blocked, Set<class_2338> clearBlocks) {
        private static final CollisionScan BLOCKED = new CollisionScan(true, Set.of());
        private static final CollisionScan CLEAR = new CollisionScan(false, Set.of());
    }

    /**
     * The first overlapping shape that is not a clearable plant returns BLOCKED at once, and any
     * plants already collected are dropped.
     */
    private static CollisionScan scanCollision(class_1937 world, class_238 box, boolean clearPlants) {
        int minBX = class_3532.method_15357(box.field_1323);
        int maxBX = class_3532.method_15357(box.field_1320 - EPSILON);
        int minBY = class_3532.method_15357(box.field_1322);
        int maxBY = class_3532.method_15357(box.field_1325 - EPSILON);
        int minBZ = class_3532.method_15357(box.field_1321);
        int maxBZ = class_3532.method_15357(box.field_1324 - EPSILON);
        class_2338.class_2339 probe = new class_2338.class_2339();
        Set<class_2338> clearBlocks = clearPlants ? new HashSet<>() : Set.of();

        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int by = minBY; by <= maxBY; by++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    probe.method_10103(bx, by, bz);
                    class_2680 state = world.method_8320(probe);
                    class_265 shape = state.method_26220(world, probe);
                    if (shape.method_1110()) {
                        continue;
                    }
                    // Skip shapes whose bounds do not overlap the entity box.
                    class_238 shapeBox = shape.method_1107().method_989(bx, by, bz);
                    // Overlap uses the shape's overall bounds from method_1107, moved to the cell,
                    // with strict comparisons, so touching faces do not count. A block whose top
                    // equals the box's bottom, such as the floor the entity stands on, is not a
                    // collision.
                    if (shapeBox.field_1320 <= box.field_1323 || shapeBox.field_1323 >= box.field_1320
                            || shapeBox.field_1324 <= box.field_1321 || shapeBox.field_1321 >= box.field_1324
                            || shapeBox.field_1325 <= box.field_1322 || shapeBox.field_1322 >= box.field_1325
                            || shapeBox.field_1322 >= box.field_1325) {
                        continue;
                    }
                    if (clearPlants && isClearablePlant(world, probe, state)) {
                        clearBlocks.add(probe.method_10062());
                    } else {
                        return CollisionScan.BLOCKED;
                    }
                }
            }
        }
        return clearBlocks.isEmpty() ? CollisionScan.CLEAR : new CollisionScan(false, Set.copyOf(clearBlocks));
    }

    /**
     * Collects clearable plants in every touched cell regardless of collision shape, so plants
     * without one are still found.
     */
    private static Set<class_2338> clearablePlantsInBox(class_1937 world, class_238 box) {
        int minBX = class_3532.method_15357(box.field_1323);
        int maxBX = class_3532.method_15357(box.field_1320 - EPSILON);
        int minBY = class_3532.method_15357(box.field_1322);
        int maxBY = class_3532.method_15357(box.field_1325 - EPSILON);
        int minBZ = class_3532.method_15357(box.field_1321);
        int maxBZ = class_3532.method_15357(box.field_1324 - EPSILON);
        Set<class_2338> clearBlocks = new HashSet<>();
        class_2338.class_2339 probe = new class_2338.class_2339();
        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int by = minBY; by <= maxBY; by++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    probe.method_10103(bx, by, bz);
                    class_2680 state = world.method_8320(probe);
                    if (isClearablePlant(world, probe, state)) {
                        clearBlocks.add(probe.method_10062());
                    }
                }
            }
        }
        return clearBlocks.isEmpty() ? Set.of() : Set.copyOf(clearBlocks);
    }

    /**
     * The footprint is centred on field_1352 and field_1350, and the box rises from field_1351 by
     * the height. For example, width 0.6 and height 1.8 at (10.5, 64, 3.5) give the box from
     * (10.2, 64, 3.2) to (10.8, 65.8, 3.8).
     */
    private static class_238 entityBox(class_243 position, float width, float height) {
        double halfW = Math.max(0.1f, width) / 2.0;
        return new class_238(
                position.field_1352 - halfW,
                position.field_1351,
                position.field_1350 - halfW,
                position.field_1352 + halfW,
                position.field_1351 + Math.max(0.1f, height),
                position.field_1350 + halfW
        );
    }

    private static boolean isBlocked(class_2680 state, Set<class_2960> blockedBlocks) {
        return isListed(state, blockedBlocks);
    }

    /**
     * A null state, a null set or an empty set is never listed. Otherwise the block's registry id
     * from class_7923.field_41175 must be in the set.
     */
    private static boolean isListed(class_2680 state, Set<class_2960> listedBlocks) {
        return state != null
                && listedBlocks != null
                && !listedBlocks.isEmpty()
                && listedBlocks.contains(class_7923.field_41175.method_10221(state.method_26204()));
    }
}
