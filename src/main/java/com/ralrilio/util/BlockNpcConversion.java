/*
 * Turns the block at a position into a spawned RalriLioEntity whose "block" model carries that
 * block's state and block-entity NBT, and can clear the position afterwards. The canCreate methods
 * accept only a non-null state for which method_26215 is false and which is not the mod's frozen
 * NPC block; canPlayerCreateBlockNpc adds checks on the player. convertBlockToNpc reads the state
 * and NBT, has createBlockNpcEntity build the entity, spawns it, and only then removes the block.
 * createBlockNpcEntity splits any horizontal facing into a model yaw and a world yaw, stores the
 * state turned to a fixed direction, applies an auto name and centres the entity on the block.
 */
package com.ralrilio.util;

import com.ralrilio.NametagDefaults;
import com.ralrilio.RalriLioMod;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;

import net.minecraft.class_1922;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_7923;

public final class BlockNpcConversion {
    public static final String FROZEN_NPC_SINGULAR = "FrozenNPC";
    public static final String FROZEN_NPC_PLURAL = "FrozenNPCs";
    public static final String BLOCK_NPC_SINGULAR = "BlockNPC";
    public static final String BLOCK_NPC_PLURAL = "BlockNPCs";
    /**
     * Base angle for both yaws: a block with no horizontal facing gets model yaw 180 and world yaw
     * 0.
     */
    private static final float SPAWN_MODEL_YAW = 180.0f;
    /**
     * Direction written into the stored state's facing property, so the facing survives only as
     * yaw.
     */
    private static final class_2350 CANONICAL_HORIZONTAL_FACING = class_2350.field_11043;
    /**
     * The same modifiers as VisualModifiers.DEFAULT except that shadow rendering is off.
     */
    private static final VisualModifiers BLOCK_NPC_VISUAL_MODIFIERS = VisualModifiers.DEFAULT.withRenderShadow(false);

    private BlockNpcConversion() {
    }

    public static boolean isFrozenNpc(class_2586 blockEntity) {
        return blockEntity instanceof FrozenNpcBlockEntity;
    }

    public static boolean isFrozenNpcBlock(class_2680 state) {
        return state != null && state.method_26204() == RalriLioMod.FROZEN_NPC_BLOCK;
    }

    /**
     * Refusing the frozen NPC block keeps an already frozen NPC from being turned into a block NPC
     * of itself.
     */
    public static boolean canCreateBlockNpc(class_2680 state) {
        return state != null && !state.method_26215() && !isFrozenNpcBlock(state);
    }

    public static boolean canCreateBlockNpc(class_1922 world, class_2338 pos) {
        if (world == null || pos == null) {
            return false;
        }
        return canCreateBlockNpc(world.method_8320(pos));
    }

    /**
     * Any null argument gives false; otherwise method_7294 and method_36971 must both be true and
     * method_21701 must be false for the game mode read from field_13974.
     */
    public static boolean canPlayerCreateBlockNpc(class_3222 player, class_3218 world, class_2338 pos) {
        if (player == null || world == null || pos == null) {
            return false;
        }
        if (!player.method_7294() || !player.method_36971(world, pos)) {
            return false;
        }
        return !player.method_21701(world, pos, player.field_13974.method_14257());
    }

    public static RalriLioEntity convertBlockToNpc(class_3218 world, class_2338 pos, boolean removeBlock) {
        if (world == null || pos == null) {
            return null;
        }
        class_2680 blockState = world.method_8320(pos);
        if (!canCreateBlockNpc(blockState)) {
            return null;
        }
        class_2586 blockEntity = world.method_8321(pos);
        // The NBT is read before the world changes, so it still holds the block entity's contents;
        // it is null when the position has no block entity.
        class_2487 blockEntityNbt = blockEntity != null ? blockEntity.method_38244(world.method_30349()) : null;
        RalriLioEntity entity = createBlockNpcEntity(world, pos, blockState, blockEntityNbt);
        // If creation or spawning fails, null is returned before any removal, so the block stays
        // in place.
        if (entity == null || !world.method_8649(entity)) {
            return null;
        }
        // With removeBlock false, the block stays and the NPC is a copy beside it.
        if (removeBlock) {
            // The block entity is removed first so its contents are not dropped; flag 3 is passed
            // with the replacement state.
            world.method_8544(pos);
            world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
        }
        return entity;
    }

    /**
     * Returns an entity that has not been spawned, so the caller must add it to the world. It
     * returns null for null inputs, a state for which method_26215 is true, or a failed entity
     * creation.
     */
    public static RalriLioEntity createBlockNpcEntity(class_3218 world, class_2338 pos, class_2680 blockState, class_2487 blockEntityNbt) {
        if (world == null || pos == null || blockState == null || blockState.method_26215()) {
            return null;
        }
        class_2960 blockId = class_7923.field_41175.method_10221(blockState.method_26204());
        float modelYaw = resolveInitialModelYaw(blockState);
        // Ignoring the wrap done by method_15393, worldYaw equals the facing's method_10144 value.
        // For example, a value of 90 gives modelYaw 90 and worldYaw 90, and a value of 0 gives
        // modelYaw 180 and worldYaw 0.
        float worldYaw = class_3532.method_15393(SPAWN_MODEL_YAW - modelYaw);
        BlockNpcData blockData = new BlockNpcData(canonicalizeHorizontalFacing(blockState), blockEntityNbt);
        ModelData model = new ModelData("block", blockId.toString(), ModelData.DEFAULT_PLAYER_MODEL, "", blockData);
        TransformD transform = new TransformD(TransformD.DEFAULT.pos(), new Float3(0.0f, modelYaw, 0.0f), TransformD.DEFAULT.scale(), TransformD.DEFAULT.linkedScale());
        RalriLioData data = new RalriLioData(RalriLioData.DATA_VERSION, transform, model, AppearanceData.DEFAULT, PoseData.DEFAULT, EquipmentData.DEFAULT, AnimationStates.DEFAULT, BLOCK_NPC_VISUAL_MODIFIERS);
        RalriLioEntity entity = RalriLioMod.entityTypeFor(data).method_5883(world, class_3730.field_16462);
        if (entity == null) {
            RalriLioMod.LOGGER.warn("Failed to create BlockNPC entity for {} at {}", blockId, pos);
            return null;
        }
        // The name is applied after creation because it needs the entity's method_5667 value.
        RalriLioData named = NametagDefaults.applyAutoName(data, world, entity.method_5667(), false);
        entity.setData(named);
        // The entity is centred on the block's footprint at its bottom face: pos (10, 64, -3) puts
        // it at (10.5, 64, -2.5).
        entity.method_5808((double)pos.method_10263() + 0.5, (double)pos.method_10264(), (double)pos.method_10260() + 0.5, worldYaw, 0.0f);
        entity.method_36456(worldYaw);
        entity.method_36457(0.0f);
        return entity;
    }

    private static float resolveInitialModelYaw(class_2680 blockState) {
        class_2350 facing = resolveHorizontalFacing(blockState);
        if (facing == null) {
            return SPAWN_MODEL_YAW;
        }
        return class_3532.method_15393(SPAWN_MODEL_YAW - facing.method_10144());
    }

    /**
     * field_12481 is used as it is; field_12525 is used only when its axis passes method_10179.
     * Any other state yields null, which later gives model yaw 180.
     */
    private static class_2350 resolveHorizontalFacing(class_2680 blockState) {
        class_2350 facing;
        if (blockState == null) {
            return null;
        }
        if (blockState.method_28498(class_2741.field_12481)) {
            return blockState.method_11654(class_2741.field_12481);
        }
        if (blockState.method_28498(class_2741.field_12525) && (facing = blockState.method_11654(class_2741.field_12525)) != null && facing.method_10166().method_10179()) {
            return facing;
        }
        return null;
    }

    // The block's own facing is carried by the model yaw, so the stored state is turned to a fixed direction.
    private static class_2680 canonicalizeHorizontalFacing(class_2680 blockState) {
        class_2350 facing;
        if (blockState == null) {
            return null;
        }
        // These tests match resolveHorizontalFacing, so only a state that produced a yaw is
        // rotated; any other state comes back unchanged.
        if (blockState.method_28498(class_2741.field_12481)) {
            return blockState.method_11657(class_2741.field_12481, CANONICAL_HORIZONTAL_FACING);
        }
        if (blockState.method_28498(class_2741.field_12525) && (facing = blockState.method_11654(class_2741.field_12525)) != null && facing.method_10166().method_10179()) {
            return blockState.method_11657(class_2741.field_12525, CANONICAL_HORIZONTAL_FACING);
        }
        return blockState;
    }
}
