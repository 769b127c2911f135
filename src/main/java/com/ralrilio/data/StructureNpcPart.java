/*
 * Holds one NPC piece placed at a fractional offset, together with its block data, and converts it
 * to and from a compound under the four key constants. The compact constructor swaps a null block
 * data for BlockNpcData.DEFAULT, so every instance, including those from fromNbt, has block data,
 * and toNbt can call blockData.toNbt without a null check.
 */
package com.ralrilio.data;

import net.minecraft.class_2487;
import net.minecraft.class_7225;

public record StructureNpcPart(double offsetX,
                               double offsetY,
                               double offsetZ,
                               BlockNpcData blockData) {

    public static final String OFFSET_X_KEY = "offset_x";
    public static final String OFFSET_Y_KEY = "offset_y";
    public static final String OFFSET_Z_KEY = "offset_z";
    public static final String BLOCK_DATA_KEY = "block_data";

    public StructureNpcPart {
        blockData = blockData != null ? blockData : BlockNpcData.DEFAULT;
    }

    /**
     * A null compound, or one rejected by the second check, gives a part at offset zero with
     * default block data. Otherwise each offset is read with 0.0 as its fallback, and the nested
     * block entry plus the registries go to BlockNpcData.fromNbt.
     */
    public static StructureNpcPart fromNbt(class_2487 compound,
                                           class_7225.class_7874 registries) {
        if (compound == null || compound.method_33133()) {
            return new StructureNpcPart(0.0, 0.0, 0.0, BlockNpcData.DEFAULT);
        }

        double offsetX = compound.method_68563(OFFSET_X_KEY, 0.0);
        double offsetY = compound.method_68563(OFFSET_Y_KEY, 0.0);
        double offsetZ = compound.method_68563(OFFSET_Z_KEY, 0.0);
        BlockNpcData blockData = BlockNpcData.fromNbt(compound.method_68568(BLOCK_DATA_KEY), registries);

        return new StructureNpcPart(offsetX, offsetY, offsetZ, blockData);
    }

    public class_2487 toNbt(class_7225.class_7874 registries) {
        class_2487 compound = new class_2487();
        compound.method_10549(OFFSET_X_KEY, offsetX);
        compound.method_10549(OFFSET_Y_KEY, offsetY);
        compound.method_10549(OFFSET_Z_KEY, offsetZ);
        compound.method_10566(BLOCK_DATA_KEY, blockData.toNbt(registries));
        return compound;
    }
}
