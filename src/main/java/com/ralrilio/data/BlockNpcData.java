/*
 * Holds a block state, optional block-entity NBT and a BlockNpcSpecialData value, and converts
 * them to and from an NBT compound. The compact constructor replaces null fields with defaults and
 * copies any non-empty NBT, so every instance has a non-null state and special data, and either
 * null or its own copy of the NBT. fromNbt and toNbt share the three key constants. Both fall back
 * to plain NBT ops when no registry lookup is given.
 */
package com.ralrilio.data;

import com.mojang.serialization.DynamicOps;

import net.minecraft.class_2246;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

public record BlockNpcData(class_2680 blockState, class_2487 blockEntityNbt,
                           BlockNpcSpecialData specialData) {
    public static final String BLOCK_STATE_KEY = "block_state";
    public static final String BLOCK_ENTITY_KEY = "block_entity";
    public static final String SPECIAL_DATA_KEY = "special_data";
    /**
     * Fallback result for a null or empty tag, and its state is also the fallback when a saved
     * state fails to decode.
     */
    public static final BlockNpcData DEFAULT = new BlockNpcData(class_2246.field_10340.method_9564(), null);

    public BlockNpcData(class_2680 blockState, class_2487 blockEntityNbt) {
        this(blockState, blockEntityNbt, BlockNpcSpecialData.DEFAULT);
    }

    public BlockNpcData {
        blockState = blockState == null ? class_2246.field_10340.method_9564() : blockState;
        // An empty compound is stored as null, so empty and missing NBT compare equal and toNbt
        // writes no block_entity key. A non-empty compound is copied, so later edits to the
        // caller's tag do not reach this record.
        blockEntityNbt = blockEntityNbt == null || blockEntityNbt.method_33133() ? null : blockEntityNbt.method_10553();
        specialData = specialData == null ? BlockNpcSpecialData.DEFAULT : specialData;
    }

    public static BlockNpcData fromNbt(class_2487 tag, class_7225.class_7874 registries) {
        if (tag == null || tag.method_33133()) {
            return DEFAULT;
        }

        class_2680 state = DEFAULT.blockState();
        class_2487 stateTag = tag.method_68568(BLOCK_STATE_KEY);
        if (!stateTag.method_33133()) {
            // With registries, the NBT ops are wrapped in registry-aware ops so the codec can
            // resolve registry entries; without them, plain NBT ops are used.
            DynamicOps<class_2520> ops = registries == null ? class_2509.field_11560 : registries.method_57093(class_2509.field_11560);
            // A state tag that fails to decode falls back to the default state instead of failing
            // the whole load.
            state = class_2680.field_24734.parse(ops, stateTag).result().orElse(DEFAULT.blockState());
        }

        class_2487 blockEntityNbt = tag.method_10545(BLOCK_ENTITY_KEY)
                ? tag.method_68568(BLOCK_ENTITY_KEY).method_10553()
                : null;
        BlockNpcSpecialData data = tag.method_10545(SPECIAL_DATA_KEY)
                ? BlockNpcSpecialData.fromNbt(tag.method_68568(SPECIAL_DATA_KEY))
                : BlockNpcSpecialData.DEFAULT;
        return new BlockNpcData(state, blockEntityNbt, data);
    }

    public class_2487 toNbt(class_7225.class_7874 registries) {
        class_2487 tag = new class_2487();
        DynamicOps<class_2520> ops = registries == null ? class_2509.field_11560 : registries.method_57093(class_2509.field_11560);
        class_2680.field_24734.encodeStart(ops, this.blockState)
                .result()
                .ifPresent(encoded -> {
                    if (encoded instanceof class_2487 stateTag) {
                        tag.method_10566(BLOCK_STATE_KEY, stateTag);
                    }
                });
        if (this.blockEntityNbt != null && !this.blockEntityNbt.method_33133()) {
            tag.method_10566(BLOCK_ENTITY_KEY, this.blockEntityNbt.method_10553());
        }
        // Special data equal to DEFAULT, or whose own tag comes out empty, is left out to keep the
        // tag small; fromNbt reads a missing key back as DEFAULT.
        if (this.specialData != null && !BlockNpcSpecialData.DEFAULT.equals(this.specialData)) {
            class_2487 specialTag = this.specialData.toNbt();
            if (!specialTag.method_33133()) {
                tag.method_10566(SPECIAL_DATA_KEY, specialTag);
            }
        }
        return tag;
    }

    /**
     * Returns a copy, so callers can edit the NBT without changing this record.
     */
    public class_2487 copyBlockEntityNbt() {
        return this.blockEntityNbt == null ? null : this.blockEntityNbt.method_10553();
    }
}
