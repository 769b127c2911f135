/*
 * Describes an NPC built from a list of parts plus three integer sizes. The constructor copies the
 * list and raises negative sizes to zero. localBounds builds a box from the part offsets, giving
 * each part a one-block cell. fromNbt and toNbt convert the list to an NBT list of part compounds
 * and hand the registry lookup on to StructureNpcPart.
 */
package com.ralrilio.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_7225;

public record StructureNpcData(
        List<StructureNpcPart> parts,
        int sizeX,
        int sizeY,
        int sizeZ
) {

    public static final String PARTS_KEY = "parts";
    public static final String SIZE_X_KEY = "size_x";
    public static final String SIZE_Y_KEY = "size_y";
    public static final String SIZE_Z_KEY = "size_z";

    public static final StructureNpcData DEFAULT = new StructureNpcData(List.of(), 0, 0, 0);

    public StructureNpcData {
        // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list do not
        // show here; it throws NullPointerException if an element is null.
        parts = parts != null ? List.copyOf(parts) : List.of();
        sizeX = Math.max(0, sizeX);
        sizeY = Math.max(0, sizeY);
        sizeZ = Math.max(0, sizeZ);
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    public int partCount() {
        return parts.size();
    }

    /**
     * With no parts, the result is a 1x1x1 box centred on x and z with its floor at y 0. Otherwise
     * each part spans offset ±0.5 on x and z and offset to offset+1 on y: parts at (0,0,0) and
     * (2,1,0) give (-0.5,0,-0.5) to (2.5,2,0.5).
     */
    public class_238 localBounds() {
        if (parts.isEmpty()) {
            return new class_238(-0.5D, 0.0D, -0.5D, 0.5D, 1.0D, 0.5D);
        }

        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        for (StructureNpcPart part : parts) {
            if (part == null) {
                continue;
            }
            double x = part.offsetX();
            double y = part.offsetY();
            double z = part.offsetZ();

            minX = Math.min(minX, x - 0.5D);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z - 0.5D);

            maxX = Math.max(maxX, x + 0.5D);
            maxY = Math.max(maxY, y + 1.0D);
            maxZ = Math.max(maxZ, z + 0.5D);
        }

        // Catches the case where every part was skipped, leaving the infinite starting values, and
        // the case where an offset is NaN or infinite; the default unit box is returned instead.
        if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)) {
            return new class_238(-0.5D, 0.0D, -0.5D, 0.5D, 1.0D, 0.5D);
        }

        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Entries in the parts list that give no compound are skipped, and missing size keys read as
     * 0.
     */
    public static StructureNpcData fromNbt(class_2487 compound, class_7225.class_7874 registries) {
        if (compound == null || compound.method_33133()) {
            return DEFAULT;
        }

        class_2499 list = compound.method_68569(PARTS_KEY);
        List<StructureNpcPart> parts = new ArrayList<>(list.size());
        for (int index = 0; index < list.size(); index++) {
            class_2487 partNbt = list.method_10602(index).orElse(null);
            if (partNbt == null) {
                continue;
            }
            parts.add(StructureNpcPart.fromNbt(partNbt, registries));
        }

        int sizeX = compound.method_68083(SIZE_X_KEY, 0);
        int sizeY = compound.method_68083(SIZE_Y_KEY, 0);
        int sizeZ = compound.method_68083(SIZE_Z_KEY, 0);
        return new StructureNpcData(parts, sizeX, sizeY, sizeZ);
    }

    /**
     * The size keys are written even when zero, and each part gets the registry lookup for its own
     * serializer.
     */
    public class_2487 toNbt(class_7225.class_7874 registries) {
        class_2487 compound = new class_2487();
        class_2499 list = new class_2499();
        for (StructureNpcPart part : parts) {
            if (part == null) {
                continue;
            }
            list.add(part.toNbt(registries));
        }

        compound.method_10566(PARTS_KEY, list);
        compound.method_10569(SIZE_X_KEY, sizeX);
        compound.method_10569(SIZE_Y_KEY, sizeY);
        compound.method_10569(SIZE_Z_KEY, sizeZ);
        return compound;
    }
}
