/*
 * Initialises the mod and carries most of its server-side logic. At startup it loads the bone
 * registries and registers entity types, the frozen NPC block, tools, an item group, network
 * payload types, server listeners and commands. After that it answers each client payload by
 * editing the NPCs, frozen NPC blocks and cameras of the sender's world. Most edits run through a
 * few helpers (editNpcs, forNpcs, editFrozen, editCamera, recordSpawned) that look targets up,
 * drop duplicates and missing ones, and wrap the change in an EditorHistoryServer record so it can
 * be undone. NPC data edits build a new RalriLioData through its with-methods and hand it to
 * setNpcData, which may respawn the entity as the other NPC type; freezing turns a live NPC into a
 * FrozenNpcBlock whose block entity keeps that data. Crowd operations queued in CrowdRegistryState
 * are replayed onto members as they load, and PENDING_STRUCTURE_CHUNKS is the one map the class
 * itself keeps between payloads.
 */
package com.ralrilio;

import com.ralrilio.bones.RiggedBoneRotationConstraints;
import com.ralrilio.client.editor.DuplicatePositionComputer;
import com.ralrilio.client.editor.complex.Variant;
import com.ralrilio.commands.CustomModelCommand;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.BlockNpcSpecialData;
import com.ralrilio.data.CameraRegistryState;
import com.ralrilio.data.CameraState;
import com.ralrilio.data.CapeData;
import com.ralrilio.data.Double3;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.SkinData;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.TransformF;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.network.PrimarySyncScope;
import com.ralrilio.util.BlockNpcConversion;
import com.ralrilio.util.DuplicatePlacementResolver;
import com.ralrilio.util.StructureNpcConversion;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2741;
import net.minecraft.class_7225;
import com.ralrilio.network.ApplyImportedAnimationFramePayload;
import com.ralrilio.network.ApplyPosePayload;
import com.ralrilio.network.ApplyPresetPayload;
import com.ralrilio.network.AttachFrozenBlockPayload;
import com.ralrilio.network.AttachNpcPayload;
import com.ralrilio.network.BatchPasteNpcPayload;
import com.ralrilio.network.BatchSpawnNpcPayload;
import com.ralrilio.network.BatchTickFreezePayload;
import com.ralrilio.network.CameraSyncPayload;
import com.ralrilio.network.ConvertBlockNpcPayload;
import com.ralrilio.network.ConvertStructureNpcPayload;
import com.ralrilio.network.DeleteCameraPayload;
import com.ralrilio.network.DeleteFrozenBlocksPayload;
import com.ralrilio.network.DeleteNpcPayload;
import com.ralrilio.network.DetachFrozenBlockPayload;
import com.ralrilio.network.DetachNpcPayload;
import com.ralrilio.network.DuplicateInPlacePayload;
import com.ralrilio.network.DuplicateInPlaceResultPayload;
import com.ralrilio.network.EditOperationPayload;
import com.ralrilio.network.EditorHistoryApplyPayload;
import com.ralrilio.network.EditorHistoryApplyResultPayload;
import com.ralrilio.network.EditorHistoryRecordedPayload;
import com.ralrilio.network.EditorNoclipPayload;
import com.ralrilio.network.FreezeNpcPayload;
import com.ralrilio.network.FrozenBlockPreviewSyncPayload;
import com.ralrilio.network.FrozenBlocksMovedPayload;
import com.ralrilio.network.FrozenNpcIndexSyncPayload;
import com.ralrilio.network.MoveFrozenBlockPayload;
import com.ralrilio.network.MoveFrozenBlocksDeltaPayload;
import com.ralrilio.network.MultiEditOperationPayload;
import com.ralrilio.network.OpenEditorPayload;
import com.ralrilio.network.PasteNpcPayload;
import com.ralrilio.network.PresetPayload;
import com.ralrilio.network.RequestPresetPayload;
import com.ralrilio.network.RotatorLookPayload;
import com.ralrilio.network.SetBlockNpcSpecialPayload;
import com.ralrilio.network.SetBoneParentPayload;
import com.ralrilio.network.SetBreathingPayload;
import com.ralrilio.network.SetCapePayload;
import com.ralrilio.network.SetCustomTextureFramePayload;
import com.ralrilio.network.SetEquipmentPayload;
import com.ralrilio.network.SetFrozenBlockPreviewPayload;
import com.ralrilio.network.SetFrozenBlockTagsPayload;
import com.ralrilio.network.SetHiddenPartsPayload;
import com.ralrilio.network.SetMobAnimationPhasePayload;
import com.ralrilio.network.SetModelPayload;
import com.ralrilio.network.SetNametagColorPayload;
import com.ralrilio.network.SetNametagDefaultPayload;
import com.ralrilio.network.SetNametagPayload;
import com.ralrilio.network.SetNametagVisibilityPayload;
import com.ralrilio.network.SetNpcGlowPayload;
import com.ralrilio.network.SetNpcTagsPayload;
import com.ralrilio.network.SetParticleNpcDataPayload;
import com.ralrilio.network.SetPlayerModelPayload;
import com.ralrilio.network.SetPositionPayload;
import com.ralrilio.network.SetRotationPayload;
import com.ralrilio.network.SetScalePayload;
import com.ralrilio.network.SetSittingPayload;
import com.ralrilio.network.SetSkinPayload;
import com.ralrilio.network.SetSneakingPayload;
import com.ralrilio.network.SetStructureModelPayload;
import com.ralrilio.network.SetVisualModifiersPayload;
import com.ralrilio.network.SpawnCameraPayload;
import com.ralrilio.network.SpawnNpcPayload;
import com.ralrilio.network.SpawnPresetPayload;
import com.ralrilio.network.SpawnScenePayload;
import com.ralrilio.network.SyncFrozenBlocksToEntityPayload;
import com.ralrilio.network.SyncTagToPrimaryPayload;
import com.ralrilio.network.TeleportCameraPayload;
import com.ralrilio.network.TeleportNpcPayload;
import com.ralrilio.network.TeleportNpcToPlayerPayload;
import com.ralrilio.network.ToggleCameraLockPayload;
import com.ralrilio.network.ToolComplexDuplicatePayload;
import com.ralrilio.network.ToolDuplicateMirrorPayload;
import com.ralrilio.network.ToolResultPayload;
import com.ralrilio.network.UpdateCameraPayload;
import com.ralrilio.network.UpdateFrozenBlockGravityPayload;
import com.ralrilio.network.UpdateFrozenBlockRotationPayload;
import com.ralrilio.network.UpdateFrozenBlockTransformPayload;

import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.custom.CustomItemStacks;
import com.ralrilio.data.CrowdMetadata;
import com.ralrilio.data.CrowdRegistryState;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.FrozenBlockPreviewState;
import com.ralrilio.data.FrozenNpcRegistryState;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.Float3;
import com.ralrilio.entity.CameraEntity;
import com.ralrilio.entity.FrozenNpcBlock;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.equipment.EquipmentSlotIds;
import com.ralrilio.history.EditorHistoryServer;
import com.ralrilio.item.BlockNpcItem;
import com.ralrilio.item.HammerItem;
import com.ralrilio.item.NpcStampItem;
import com.ralrilio.item.TeleporterItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1657;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_4970;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_11352;
import net.minecraft.class_8942;

import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's main entrypoint: the ids and registrations shared by client and server.
 */
public class RalriLioMod implements ModInitializer {
    /**
     * The namespace that id() puts in front of every path, so every registry key, channel id and
     * registered id in this class depends on it.
     */
    public static final String MOD_ID = "ralrilio";
    /**
     * Shared logger, named after MOD_ID; readNbt uses it to warn about payload text that does not
     * parse, and onInitialize uses it to report a finished start.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The id under which registerContent registers RALRILIO_ITEM_GROUP.
     */
    public static final class_2960 RALRILIO_ITEM_GROUP_ID = id("main");
    /** How far from the player the NPC commands look for the nearest NPC, in blocks. */
    private static final double NPC_COMMAND_RADIUS = 30.0;

    // Entity types. NPCs with a player model use PLAYER_NPC_ENTITY_TYPE, all others
    // MOB_NPC_ENTITY_TYPE (see entityTypeFor); both make a RalriLioEntity.
    public static final class_1299<RalriLioEntity> PLAYER_NPC_ENTITY_TYPE = npcEntityType("player_npc");
    /**
     * Built by the same npcEntityType helper as PLAYER_NPC_ENTITY_TYPE, so the two types differ
     * only in their id; entityTypeFor and isOwnNpcType tell them apart by reference.
     */
    public static final class_1299<RalriLioEntity> MOB_NPC_ENTITY_TYPE = npcEntityType("mob_npc");
    /**
     * The camera entity type, with a 0.5 by 0.5 box and a registry key on the path "camera", which
     * is the same path registerContent registers it under.
     */
    public static final class_1299<CameraEntity> CAMERA_ENTITY_TYPE = class_1299.class_1300
            .<CameraEntity>method_5903(CameraEntity::new, class_1311.field_17715)
            .method_17687(0.5F, 0.5F)
            .method_5905(class_5321.method_29179(class_7924.field_41266, id("camera")));

    // The block a frozen NPC leaves where it stood, and its block entity.
    public static final class_2248 FROZEN_NPC_BLOCK = new FrozenNpcBlock(class_4970.class_2251.method_9637()
            .method_63500(class_5321.method_29179(class_7924.field_41254, id("frozen_npc")))
            .method_22488());
    /**
     * Ties FrozenNpcBlockEntity to FROZEN_NPC_BLOCK alone; freezeNpc and placeFrozenNpc depend on
     * finding this block entity after setting that block, and they restore the covered block when
     * it is missing.
     */
    public static final class_2591<FrozenNpcBlockEntity> FROZEN_NPC_BLOCK_ENTITY_TYPE =
            new class_2591<>(FrozenNpcBlockEntity::new, Set.of(FROZEN_NPC_BLOCK));

    // The studio's tools. The client's use and attack handlers tell them apart by identity.
    public static final class_1792 NPC_WAND = toolItem("npc_wand");
    /**
     * NPC_WAND, NPC_DELETE, NPC_CAMERA, NPC_DEACTIVATOR and NPC_ROTATOR are plain items from
     * toolItem with no server behaviour of their own here, so only their identity matters.
     */
    public static final class_1792 NPC_DELETE = toolItem("npc_delete");
    public static final class_1792 NPC_CAMERA = toolItem("npc_camera");
    public static final class_1792 NPC_DEACTIVATOR = toolItem("npc_deactivator");
    public static final class_1792 NPC_ROTATOR = toolItem("npc_rotator");
    // The tools that act on the server when used (com.ralrilio.item).
    public static final class_1792 HAMMER = new HammerItem(toolSettings("hammer"));
    /**
     * Like HAMMER, TELEPORTER, NPC_STAMP and BLOCK_NPC are item subclasses built with
     * toolSettings, so they carry the same registry key and count setting as the plain tools.
     */
    public static final class_1792 TELEPORTER = new TeleporterItem(toolSettings("teleporter"));
    public static final class_1792 NPC_STAMP = new NpcStampItem(toolSettings("npc_stamp"));
    public static final class_1792 BLOCK_NPC = new BlockNpcItem(toolSettings("block_npc"));

    /**
     * Built when the class loads, before onInitialize runs; its icon is a stack of NPC_WAND and
     * its title the literal text "RalriLio".
     */
    public static final class_1761 RALRILIO_ITEM_GROUP = FabricItemGroup.builder()
            .method_47320(() -> new class_1799(NPC_WAND))
            .method_47321(class_2561.method_43470("RalriLio"))
            .method_47317((displayContext, entries) -> {
                // The creative tab lists the nine tools in this order, the five plain tools first.
                entries.method_45421(NPC_WAND);
                entries.method_45421(NPC_DELETE);
                entries.method_45421(NPC_CAMERA);
                entries.method_45421(NPC_DEACTIVATOR);
                entries.method_45421(NPC_ROTATOR);
                entries.method_45421(HAMMER);
                entries.method_45421(TELEPORTER);
                entries.method_45421(NPC_STAMP);
                entries.method_45421(BLOCK_NPC);
            })
            .method_47324();

    // Channel ids of the payloads in com.ralrilio.network.
    public static final class_2960 APPLY_IMPORTED_ANIMATION_FRAME_PACKET = id("apply_imported_animation_frame");
    /**
     * These ids are built through id() like every other key here.
     */
    public static final class_2960 APPLY_POSE_PACKET = id("apply_pose");
    public static final class_2960 APPLY_PRESET_PACKET = id("apply_preset");
    public static final class_2960 ATTACH_FROZEN_BLOCK_PACKET = id("attach_frozen_block");
    public static final class_2960 ATTACH_NPC_PACKET = id("attach_npc");
    public static final class_2960 BATCH_PASTE_NPC_PACKET = id("batch_paste_npc");
    public static final class_2960 BATCH_SPAWN_NPC_PACKET = id("batch_spawn_npc");
    public static final class_2960 BATCH_TICK_FREEZE_PACKET = id("batch_tick_freeze");
    public static final class_2960 CAMERA_SYNC_PACKET = id("camera_sync");
    public static final class_2960 CONVERT_BLOCK_NPC_PACKET = id("convert_block_npc");
    public static final class_2960 CONVERT_STRUCTURE_NPC_PACKET = id("convert_structure_npc");
    public static final class_2960 DELETE_CAMERA_PACKET = id("delete_camera");
    public static final class_2960 DELETE_FROZEN_BLOCKS_PACKET = id("delete_frozen_blocks");
    public static final class_2960 DELETE_NPC_PACKET = id("delete_npc");
    public static final class_2960 DETACH_FROZEN_BLOCK_PACKET = id("detach_frozen_block");
    public static final class_2960 DETACH_NPC_PACKET = id("detach_npc");
    public static final class_2960 DUPLICATE_IN_PLACE_PACKET = id("duplicate_in_place");
    /**
     * The answer to DUPLICATE_IN_PLACE_PACKET; duplicateInPlace sends it either with the copies'
     * ids or as a failure carrying the request id.
     */
    public static final class_2960 DUPLICATE_IN_PLACE_RESULT_PACKET = id("duplicate_in_place_result");
    public static final class_2960 EDIT_OPERATION_PACKET = id("edit_operation");
    public static final class_2960 EDITOR_HISTORY_APPLY_PACKET = id("editor_history_apply");
    /**
     * The answer to EDITOR_HISTORY_APPLY_PACKET, which EditorHistoryServer.apply handles.
     */
    public static final class_2960 EDITOR_HISTORY_APPLY_RESULT_PACKET = id("editor_history_apply_result");
    public static final class_2960 EDITOR_HISTORY_RECORDED_PACKET = id("editor_history_recorded");
    public static final class_2960 EDITOR_NOCLIP_PACKET = id("editor_noclip");
    public static final class_2960 FREEZE_NPC_PACKET = id("freeze_npc");
    public static final class_2960 FROZEN_BLOCK_PREVIEW_SYNC_PACKET = id("frozen_block_preview_sync");
    /**
     * Sent by moveFrozenBlocks to the mover alone, listing only the blocks that actually moved.
     */
    public static final class_2960 FROZEN_BLOCKS_MOVED_PACKET = id("frozen_blocks_moved");
    public static final class_2960 FROZEN_NPC_INDEX_SYNC_PACKET = id("frozen_npc_index_sync");
    public static final class_2960 MOVE_FROZEN_BLOCK_PACKET = id("move_frozen_block");
    public static final class_2960 MOVE_FROZEN_BLOCKS_DELTA_PACKET = id("move_frozen_blocks_delta");
    public static final class_2960 EDIT_OPERATION_MULTI_PACKET = id("edit_operation_multi");
    public static final class_2960 OPEN_EDITOR_PACKET = id("open_editor");
    public static final class_2960 PASTE_NPC_PACKET = id("paste_npc");
    /**
     * The answer to REQUEST_PRESET_PACKET: the NPC's data, or its riding group, as NBT text.
     */
    public static final class_2960 PRESET_PAYLOAD_PACKET = id("preset_payload");
    public static final class_2960 REQUEST_PRESET_PACKET = id("request_preset");
    public static final class_2960 ROTATOR_LOOK_PACKET = id("rotator_look");
    public static final class_2960 SET_BLOCK_NPC_SPECIAL_PACKET = id("set_block_npc_special");
    public static final class_2960 SET_BONE_PARENT_PACKET = id("set_bone_parent");
    public static final class_2960 SET_BREATHING_PACKET = id("set_breathing");
    public static final class_2960 SET_CAPE_PACKET = id("set_cape");
    public static final class_2960 SET_CUSTOM_TEXTURE_FRAME_PACKET = id("set_custom_texture_frame");
    public static final class_2960 SET_EQUIPMENT_PACKET = id("set_equipment");
    public static final class_2960 SET_FROZEN_BLOCK_PREVIEW_PACKET = id("set_frozen_block_preview");
    public static final class_2960 SET_FROZEN_BLOCK_TAGS_PACKET = id("set_frozen_block_tags");
    public static final class_2960 SET_HIDDEN_PARTS_PACKET = id("set_hidden_parts");
    public static final class_2960 SET_MOB_ANIMATION_PHASE_PACKET = id("set_mob_animation_phase");
    public static final class_2960 SET_MODEL_PACKET = id("set_model");
    public static final class_2960 SET_NAMETAG_COLOR_PACKET = id("set_nametag_color");
    public static final class_2960 SET_NAMETAG_DEFAULT_PACKET = id("set_nametag_default");
    public static final class_2960 SET_NAMETAG_PACKET = id("set_nametag");
    public static final class_2960 SET_NAMETAG_VISIBILITY_PACKET = id("set_nametag_visibility");
    public static final class_2960 SET_NPC_TAGS_PACKET = id("set_npc_tags");
    public static final class_2960 SET_PARTICLE_NPC_DATA_PACKET = id("set_particle_npc_data");
    public static final class_2960 SET_PLAYER_MODEL_PACKET = id("set_player_model");
    public static final class_2960 SET_POSITION_PACKET = id("set_position");
    public static final class_2960 SET_ROTATION_PACKET = id("set_rotation");
    public static final class_2960 SET_SCALE_PACKET = id("set_scale");
    public static final class_2960 SET_SITTING_PACKET = id("set_sitting");
    public static final class_2960 SET_SKIN_PACKET = id("set_skin");
    public static final class_2960 SET_SNEAKING_PACKET = id("set_sneaking");
    public static final class_2960 SET_STRUCTURE_MODEL_PACKET = id("set_structure_model");
    public static final class_2960 SET_VISUAL_MODIFIERS_PACKET = id("set_visual_modifiers");
    public static final class_2960 SPAWN_CAMERA_PACKET = id("spawn_camera");
    public static final class_2960 SPAWN_NPC_PACKET = id("spawn_npc");
    public static final class_2960 SPAWN_PRESET_PACKET = id("spawn_preset");
    public static final class_2960 SPAWN_SCENE_PACKET = id("spawn_scene");
    public static final class_2960 SYNC_FROZEN_TO_ENTITY_PACKET = id("sync_frozen_to_entity");
    public static final class_2960 SYNC_TAG_TO_PRIMARY_PACKET = id("sync_tag_to_primary");
    public static final class_2960 TELEPORT_CAMERA_PACKET = id("teleport_camera");
    public static final class_2960 TELEPORT_NPC_PACKET = id("teleport_npc");
    public static final class_2960 TELEPORT_NPC_TO_PLAYER_PACKET = id("teleport_npc_to_player");
    public static final class_2960 TOGGLE_CAMERA_LOCK_PACKET = id("toggle_camera_lock");
    public static final class_2960 TOOL_COMPLEX_DUPLICATE_PACKET = id("tool_complex_duplicate");
    public static final class_2960 TOOL_DUPLICATE_MIRROR_PACKET = id("tool_duplicate_mirror");
    /**
     * Sent by duplicateTool with the ids of the copies it recorded.
     */
    public static final class_2960 TOOL_RESULT_PACKET = id("tool_result");
    public static final class_2960 UPDATE_CAMERA_PACKET = id("update_camera");
    public static final class_2960 UPDATE_FROZEN_GRAVITY_PACKET = id("update_frozen_gravity");
    public static final class_2960 UPDATE_FROZEN_ROTATION_PACKET = id("update_frozen_rotation");
    public static final class_2960 UPDATE_FROZEN_TRANSFORM_PACKET = id("update_frozen_transform");

    /**
     * Builds an id in the MOD_ID namespace from a path; every entity, block, item, item group and
     * channel key of this class goes through it.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    /**
     * Builds one NPC entity type on a 0.6 by 1.8 box with the given registry path; both NPC types
     * come from here with RalriLioEntity::new, so they make the same entity class.
     */
    private static class_1299<RalriLioEntity> npcEntityType(String path) {
        return class_1299.class_1300.<RalriLioEntity>method_5903(RalriLioEntity::new, class_1311.field_17715)
                .method_17687(0.6F, 1.8F)
                .method_5905(class_5321.method_29179(class_7924.field_41266, id(path)));
    }

    /**
     * A plain item whose only settings are the ones toolSettings gives it.
     */
    private static class_1792 toolItem(String path) {
        return new class_1792(toolSettings(path));
    }

    /**
     * Item settings that carry the registry key for the path, which must match the id
     * registerContent uses for that item, and pass 1 to method_7889.
     */
    private static class_1792.class_1793 toolSettings(String path) {
        return new class_1792.class_1793()
                .method_63686(class_5321.method_29179(class_7924.field_41197, id(path)))
                .method_7889(1);
    }

    @Override
    public void onInitialize() {
        // The bone registries are read first: the player renderer and the editor look bones up in
        // them.
        BoneRegistryManager.loadRegistries();
        // Content registration comes before the receivers and commands that look up these entity
        // types, blocks and items.
        registerContent();
        // Payload types are registered before registerServerReceivers binds receivers to their
        // ids, because Fabric's networking needs a payload type to be known before a receiver is
        // registered for it.
        registerPayloadTypes();
        registerServerReceivers();
        registerServerEvents();
        registerCommands();
        // Logged once every registration step above has returned.
        LOGGER.info("RalriLio initialised");
    }

    /**
     * Registers the entity types (with the NPCs' default attributes), the frozen NPC block and its
     * block entity type, the tools and the item group, under the ids their keys were built with.
     */
    private static void registerContent() {
        // Each path here must equal the one its key was built with in npcEntityType, the block
        // settings, toolSettings or CAMERA_ENTITY_TYPE.
        class_2378.method_10230(class_7923.field_41177, id("player_npc"), PLAYER_NPC_ENTITY_TYPE);
        class_2378.method_10230(class_7923.field_41177, id("mob_npc"), MOB_NPC_ENTITY_TYPE);
        class_2378.method_10230(class_7923.field_41177, id("camera"), CAMERA_ENTITY_TYPE);
        // Both NPC types get the same attribute set from RalriLioEntity.createAttributes, so an
        // NPC that setNpcData respawns as the other type is built on the same attributes.
        FabricDefaultAttributeRegistry.register(PLAYER_NPC_ENTITY_TYPE, RalriLioEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(MOB_NPC_ENTITY_TYPE, RalriLioEntity.createAttributes());

        // Block and block entity type share the path "frozen_npc".
        class_2378.method_10230(class_7923.field_41175, id("frozen_npc"), FROZEN_NPC_BLOCK);
        class_2378.method_10230(class_7923.field_41181, id("frozen_npc"), FROZEN_NPC_BLOCK_ENTITY_TYPE);

        // The item ids follow the same paths toolSettings put into each item's key.
        class_2378.method_10230(class_7923.field_41178, id("npc_wand"), NPC_WAND);
        class_2378.method_10230(class_7923.field_41178, id("npc_delete"), NPC_DELETE);
        class_2378.method_10230(class_7923.field_41178, id("npc_camera"), NPC_CAMERA);
        class_2378.method_10230(class_7923.field_41178, id("npc_deactivator"), NPC_DEACTIVATOR);
        class_2378.method_10230(class_7923.field_41178, id("npc_rotator"), NPC_ROTATOR);
        class_2378.method_10230(class_7923.field_41178, id("hammer"), HAMMER);
        class_2378.method_10230(class_7923.field_41178, id("teleporter"), TELEPORTER);
        class_2378.method_10230(class_7923.field_41178, id("npc_stamp"), NPC_STAMP);
        class_2378.method_10230(class_7923.field_41178, id("block_npc"), BLOCK_NPC);

        // Registers the group built in the static field under RALRILIO_ITEM_GROUP_ID.
        class_2378.method_10230(class_7923.field_44687, RALRILIO_ITEM_GROUP_ID, RALRILIO_ITEM_GROUP);
    }

    /**
     * The server's listeners: each tick resends the hammer overlays that are due; a joining player
     * gets the hammer overlays, the frozen NPC index and the frozen block previews of its world; a
     * leaving player's undo history and unfinished structure conversion are dropped; an NPC that
     * loads catches up with the operations queued for its crowd.
     */
    private static void registerServerEvents() {
        // HammerItem.tick runs once at the end of every server tick, for the whole server.
        ServerTickEvents.END_SERVER_TICK.register(HammerItem::tick);
        // On join the player's own world data is sent, but the two sync methods below send to
        // every player of that world, so players already there get the same index and previews
        // again.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            HammerItem.syncLoadedOverlays(handler.field_14140);
            syncFrozenNpcIndex(handler.field_14140.method_51469());
            syncFrozenBlockPreviewState(handler.field_14140.method_51469());
        });
        // On leave, the player's undo history is cleared and the player's unfinished structure
        // conversions are dropped.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            EditorHistoryServer.clear(handler.field_14140.method_5667());
            // Keys in PENDING_STRUCTURE_CHUNKS start with the player's UUID and a slash, as
            // convertStructureNpc builds them, so this matches only that player's requests.
            PENDING_STRUCTURE_CHUNKS.keySet().removeIf(key -> key.startsWith(handler.field_14140.method_5667() + "/"));
        });
        // Every RalriLioEntity that loads catches up here on operations queued for its crowd while
        // it was unloaded; other entities are ignored.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof RalriLioEntity npc) {
                applyPendingCrowdOperations(npc);
            }
        });
    }

    /**
     * The server commands that the client's /ralrilio tree forwards: spawn puts an NPC with the
     * named entity's model at the player; hold, customitem and unhold fill or empty a hand, armor
     * and elytra the armor slots, of the NPC nearest the player within NPC_COMMAND_RADIUS blocks
     * (as the client's own NPC commands find it). Each change is recorded for undo.
     */
    private static void registerCommands() {
        // Registered through Fabric's callback, so the tree is added each time the server builds
        // its command dispatcher.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Greedy string arguments take the rest of the line, so an entity or item id may
            // contain spaces before trimming; every leaf except spawn ends in editNearestNpc
            // through dressNearestNpc, holdInHand, equipElytra or clearElytra.
            dispatcher.register(class_2170.method_9247("ralrilio")
                    .then(class_2170.method_9247("spawn")
                            .then(class_2170.method_9244("entity_id", StringArgumentType.greedyString())
                                    .executes(context -> spawnCommand(context.getSource(), StringArgumentType.getString(context, "entity_id")))))
                    .then(class_2170.method_9247("hold")
                            .then(handCommand("main", EquipmentSlotIds.MAINHAND, "item", RalriLioMod::itemStack))
                            .then(handCommand("off", EquipmentSlotIds.OFFHAND, "item", RalriLioMod::itemStack)))
                    .then(class_2170.method_9247("customitem")
                            .then(handCommand("main", EquipmentSlotIds.MAINHAND, "id", CustomItemStacks::create))
                            .then(handCommand("off", EquipmentSlotIds.OFFHAND, "id", CustomItemStacks::create)))
                    .then(class_2170.method_9247("unhold")
                            .then(class_2170.method_9247("main")
                                    .executes(context -> dressNearestNpc(context.getSource(), "Unhold main", Map.of(EquipmentSlotIds.MAINHAND, class_1799.field_8037))))
                            .then(class_2170.method_9247("off")
                                    .executes(context -> dressNearestNpc(context.getSource(), "Unhold off", Map.of(EquipmentSlotIds.OFFHAND, class_1799.field_8037)))))
                    .then(class_2170.method_9247("armor")
                            .then(armorCommand("helmet", EquipmentSlotIds.HEAD))
                            .then(armorCommand("chestplate", EquipmentSlotIds.CHEST))
                            .then(armorCommand("leggings", EquipmentSlotIds.LEGS))
                            .then(armorCommand("boots", EquipmentSlotIds.FEET))
                            .then(armorCommand("full", EquipmentSlotIds.HEAD, EquipmentSlotIds.CHEST, EquipmentSlotIds.LEGS, EquipmentSlotIds.FEET))
                            .then(class_2170.method_9247("clear")
                                    .executes(context -> dressNearestNpc(context.getSource(), "Armor clear", Map.of(
                                            EquipmentSlotIds.HEAD, class_1799.field_8037, EquipmentSlotIds.CHEST, class_1799.field_8037,
                                            EquipmentSlotIds.LEGS, class_1799.field_8037, EquipmentSlotIds.FEET, class_1799.field_8037)))))
                    .then(class_2170.method_9247("elytra")
                            .executes(context -> equipElytra(context.getSource(), null))
                            .then(class_2170.method_9247("clear")
                                    .executes(context -> clearElytra(context.getSource())))
                            .then(class_2170.method_9244("percent", FloatArgumentType.floatArg(0.0F, 100.0F))
                                    .executes(context -> equipElytra(context.getSource(), FloatArgumentType.getFloat(context, "percent")))))
                    .then(CustomModelCommand.createModelCommand()));
            // A second root that does the same as "ralrilio customitem main", but records the
            // label "Custom item main" where the tree version records "Hold main".
            dispatcher.register(class_2170.method_9247("ralrilio_customitem_main")
                    .then(class_2170.method_9244("id", StringArgumentType.greedyString())
                            .executes(context -> holdInHand(context.getSource(), EquipmentSlotIds.MAINHAND, "Custom item main",
                                    StringArgumentType.getString(context, "id"), CustomItemStacks::create))));
            // The off-hand counterpart of the root above, labelled "Custom item off".
            dispatcher.register(class_2170.method_9247("ralrilio_customitem_off")
                    .then(class_2170.method_9244("id", StringArgumentType.greedyString())
                            .executes(context -> holdInHand(context.getSource(), EquipmentSlotIds.OFFHAND, "Custom item off",
                                    StringArgumentType.getString(context, "id"), CustomItemStacks::create))));
        });
    }

    /** "main|off <argument>": the stack made from the argument goes into that hand. */
    private static LiteralArgumentBuilder<class_2168> handCommand(String hand, String slotId, String argument, Function<String, class_1799> stackFor) {
        // Used for both hold and customitem, so the label is always "Hold main" or "Hold off"
        // whichever stack factory is passed; the factory's empty result is what makes holdInHand
        // report an unknown item.
        return class_2170.method_9247(hand)
                .then(class_2170.method_9244(argument, StringArgumentType.greedyString())
                        .executes(context -> holdInHand(context.getSource(), slotId, "Hold " + hand,
                                StringArgumentType.getString(context, argument), stackFor)));
    }

    /** An iron armor piece in each of the slots. */
    private static LiteralArgumentBuilder<class_2168> armorCommand(String name, String... slotIds) {
        // Each armor subcommand builds its stacks at run time, one per slot id passed in.
        return class_2170.method_9247(name).executes(context -> {
            // A LinkedHashMap keeps the slots in the order given, so "full" writes HEAD, CHEST,
            // LEGS and then FEET.
            Map<String, class_1799> stacks = new LinkedHashMap<>();
            for (String slotId : slotIds) {
                // Chooses the item by slot id; FEET, and any other id, falls through to the
                // default item.
                stacks.put(slotId, new class_1799(switch (slotId) {
                    case EquipmentSlotIds.HEAD -> class_1802.field_8743;
                    case EquipmentSlotIds.CHEST -> class_1802.field_8523;
                    case EquipmentSlotIds.LEGS -> class_1802.field_8396;
                    default -> class_1802.field_8660;
                }));
            }
            // The label is "Armor " plus the subcommand name, for example "Armor full".
            return dressNearestNpc(context.getSource(), "Armor " + name, stacks);
        });
    }

    /** The registered item of that id, or the empty stack for an unknown id. */
    private static class_1799 itemStack(String itemId) {
        // The argument is trimmed before parsing; a string that does not parse gives a null id and
        // so the empty stack.
        class_2960 id = class_2960.method_12829(itemId.trim());
        // An id that parses but is not in the item registry also gives the empty stack, which
        // holdInHand then treats as an unknown item.
        return id != null && class_7923.field_41178.method_10250(id) ? new class_1799(class_7923.field_41178.method_63535(id)) : class_1799.field_8037;
    }

    /**
     * Returns 0 and sends an error for an unknown item, otherwise the result of dressing the
     * nearest NPC with that one slot.
     */
    private static int holdInHand(class_2168 source, String slotId, String label, String argument, Function<String, class_1799> stackFor) {
        class_1799 stack = stackFor.apply(argument);
        // The empty stack is the factory's signal for an id it could not resolve, so nothing is
        // recorded for it.
        if (stack.method_7960()) {
            source.method_9213(class_2561.method_43470("Unknown item: " + argument));
            return 0;
        }
        return dressNearestNpc(source, label, Map.of(slotId, stack));
    }

    /**
     * Puts the stacks into those equipment slots of the nearest NPC's data, each keeping its
     * slot's state, transform and part transforms.
     */
    private static int dressNearestNpc(class_2168 source, String label, Map<String, class_1799> stacks) {
        // The whole loop runs as one edit of one NPC, so a multi-slot command like "armor full" is
        // a single undo step.
        return editNearestNpc(source, label, npc -> {
            RalriLioData data = npc.getPersistentData();
            // An NPC without equipment data starts from EquipmentData.DEFAULT.
            EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
            for (Map.Entry<String, class_1799> entry : stacks.entrySet()) {
                EquipmentSlotData current = equipment.getSlot(entry.getKey());
                // equipment is reassigned on each pass, so every later slot is written onto the
                // result of the earlier ones.
                equipment = equipment.withSlot(entry.getKey(),
                        new EquipmentSlotData(entry.getValue(), current.stateIndex(), current.transform(), current.partTransforms()));
            }
            // Uses setData directly rather than setNpcData, so an equipment change never respawns
            // the NPC as another entity type.
            npc.setData(data.withEquipment(equipment));
        });
    }

    /** An elytra in the chest slot; with a percent, its wings open that far. */
    private static int equipElytra(class_2168 source, Float percent) {
        // The label shows the float as Java prints it, so a percent of 50 gives "Elytra 50.0%".
        return editNearestNpc(source, percent == null ? "Elytra" : "Elytra " + percent + "%", npc -> {
            RalriLioData data = npc.getPersistentData();
            EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
            // The chest slot's state index, transform and part transforms are kept; only its item
            // is replaced.
            EquipmentSlotData chest = equipment.chest();
            npc.setData(data.withEquipment(equipment.withSlot(EquipmentSlotIds.CHEST,
                    new EquipmentSlotData(new class_1799(class_1802.field_8833), chest.stateIndex(), chest.transform(), chest.partTransforms()))));
            // Without a percent the wing stage the NPC already had stays as it was.
            if (percent != null) {
                npc.setElytraStagePercent(percent);
            }
        });
    }

    /** Takes the elytra out of the chest slot; another chest item stays. */
    private static int clearElytra(class_2168 source) {
        // Even when the chest holds something else, the edit is still recorded and "Elytra clear"
        // is still reported.
        return editNearestNpc(source, "Elytra clear", npc -> {
            RalriLioData data = npc.getPersistentData();
            // Compares with the same item equipElytra puts in, so a chestplate or any other chest
            // item is left alone.
            if (data.equipment() != null && data.equipment().chest().item().method_7909() == class_1802.field_8833) {
                EquipmentSlotData chest = data.equipment().chest();
                npc.setData(data.withEquipment(data.equipment().withSlot(EquipmentSlotIds.CHEST,
                        new EquipmentSlotData(class_1799.field_8037, chest.stateIndex(), chest.transform(), chest.partTransforms()))));
            }
        });
    }

    /**
     * Finds the NPC nearest the command source, runs the edit as one recorded history entry,
     * reports the label and returns 1, or reports that none is near and returns 0.
     */
    private static int editNearestNpc(class_2168 source, String label, Consumer<RalriLioEntity> edit) {
        // The search runs in the source's world, from the source's position.
        RalriLioEntity npc = nearestNpc(source.method_9225(), source.method_9222());
        if (npc == null) {
            // The radius is cast to int for the message, so it reads "within 30 blocks".
            source.method_9213(class_2561.method_43470("No NPC studio found within " + (int) NPC_COMMAND_RADIUS + " blocks."));
            return 0;
        }
        // The edit runs inside the record call, which is given the NPC's UUID as its only target
        // and the source's player as the actor.
        EditorHistoryServer.recordNpcTargets(source.method_44023(), label, List.of(npc.method_5667()), () -> edit.accept(npc));
        // The label doubles as the success message.
        source.method_9226(() -> class_2561.method_43470(label), false);
        return 1;
    }

    /** The NPC nearest the position within NPC_COMMAND_RADIUS blocks; of two as near, the first found. */
    private static RalriLioEntity nearestNpc(class_3218 world, class_243 pos) {
        // Starts from Double.MAX_VALUE, so the first NPC in range always becomes the candidate.
        RalriLioEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Walks every entity of the world, so the cost grows with the world's entity count, not
        // with the radius.
        for (class_1297 entity : world.method_27909()) {
            // NPCs that are already removed are skipped, so a discarded NPC is never edited.
            if (entity instanceof RalriLioEntity npc && !npc.method_31481()) {
                double distance = npc.method_5707(pos);
                // The distance is compared with the radius squared, 900, so an NPC 29 blocks away
                // (841) qualifies and one 31 blocks away (961) does not; the strict "<" keeps the
                // first of two equally near NPCs.
                if (distance <= NPC_COMMAND_RADIUS * NPC_COMMAND_RADIUS && distance < nearestDistance) {
                    nearest = npc;
                    nearestDistance = distance;
                }
            }
        }
        return nearest;
    }

    /**
     * Spawns an NPC at the player with the model of that entity id (a player model for the player
     * ids), facing the player, as the spawn payload does. Recorded as a created NPC, so undo
     * removes it.
     */
    private static int spawnCommand(class_2168 source, String entityId) throws CommandSyntaxException {
        // This is the only call in the method that can throw the declared CommandSyntaxException.
        class_3222 player = source.method_9207();
        class_2960 id = class_2960.method_12829(entityId.trim());
        // An id that does not parse is reported and nothing is spawned or recorded.
        if (id == null) {
            source.method_9213(class_2561.method_43470("Invalid entity id: " + entityId));
            return 0;
        }
        // Player ids become a default-type model with the normalised player id; any other id
        // becomes an entity model with the id as written; both carry DEFAULT_PLAYER_MODEL.
        ModelData model = ModelData.isSupportedPlayerEntityId(id.toString())
                ? new ModelData(ModelData.DEFAULT_TYPE, ModelData.normalizePlayerEntityId(id.toString()), ModelData.DEFAULT_PLAYER_MODEL)
                : new ModelData(ModelData.ENTITY_TYPE, id.toString(), ModelData.DEFAULT_PLAYER_MODEL);
        // Starts from RalriLioData.DEFAULT with only the model replaced, then turns it to face the
        // player.
        RalriLioData data = facing(RalriLioData.DEFAULT.withModel(model), player.method_36454());
        // The NPC stands at the command source's position, not at the position the player is
        // looking at.
        class_243 pos = source.method_9222();
        // Passes frozen as false, so recordSpawned records a created NPC and returns its UUID.
        List<UUID> created = recordSpawned(player, "Spawn NPC", false, () -> {
            // A fresh reserved-name set and a null UUID, so the NPC gets an automatic name and a
            // new id.
            RalriLioEntity npc = spawnNpc(source.method_9225(), data, pos.field_1352, pos.field_1351, pos.field_1350, new HashSet<>(), null);
            return npc != null ? List.of(npc) : List.of();
        });
        // An empty list means spawnNpc returned null, so nothing was added to the world.
        if (created.isEmpty()) {
            source.method_9213(class_2561.method_43470("Failed to spawn NPC " + id));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Spawned NPC " + id), false);
        return 1;
    }

    /**
     * The entity type an NPC with this data should have: player models (ModelData.isPlayerNpc,
     * also for null data) use PLAYER_NPC_ENTITY_TYPE, every other model MOB_NPC_ENTITY_TYPE.
     */
    public static class_1299<RalriLioEntity> entityTypeFor(RalriLioData data) {
        // A missing model counts as a player model, so the player type is also the fallback.
        if (data == null || data.model() == null || data.model().isPlayerNpc()) {
            return PLAYER_NPC_ENTITY_TYPE;
        }
        return MOB_NPC_ENTITY_TYPE;
    }

    /**
     * Whether the type is one of this mod's own NPC types (not the camera).
     */
    public static boolean isOwnNpcType(class_1299<?> type) {
        // A reference check; the camera type and any other type give false, and so does null.
        return type != null && (type == PLAYER_NPC_ENTITY_TYPE || type == MOB_NPC_ENTITY_TYPE);
    }

    /**
     * Sends the player a message with the mod's "[RalriLio] " prefix, in chat or, when
     * actionBar is set, above the hotbar. A null player or message sends nothing.
     */
    public static void sendStudioMessage(class_1657 player, String message, boolean actionBar) {
        // A null message returns here before any text is built; a null player is checked in the
        // overload this calls.
        if (message == null) {
            return;
        }
        sendStudioMessage(player, class_2561.method_43470(message), actionBar);
    }

    /**
     * Sends the text after the "[RalriLio] " prefix; actionBar is passed straight to the player
     * call, and a null player or message sends nothing.
     */
    public static void sendStudioMessage(class_1657 player, class_2561 message, boolean actionBar) {
        if (player == null || message == null) {
            return;
        }
        // The message is appended to the prefix literal, so its own style stays on it.
        player.method_7353(class_2561.method_43470("[RalriLio] ").method_10852(message), actionBar);
    }

    /**
     * The same message in the given colour (0xRRGGBB) after the prefix.
     */
    public static void sendStudioMessage(class_1657 player, String message, int color, boolean actionBar) {
        // A null message sends nothing.
        if (message == null) {
            return;
        }
        // The colour is set on the message alone, so the prefix keeps its own style.
        sendStudioMessage(player, class_2561.method_43470(message).method_27694(style -> style.method_36139(color)), actionBar);
    }

    /**
     * A studio message naming what was done, the action in its colour and then its subject:
     * "[RalriLio] Created BlockNPC".
     */
    public static void sendStudioAction(class_1657 player, String action, int color, String subject, boolean actionBar) {
        // A null action sends nothing at all, even when a subject is given.
        if (action == null) {
            return;
        }
        // An empty root holds the coloured action as a child, so the subject appended next does
        // not take the action's colour.
        class_5250 text = class_2561.method_43470("").method_10852(class_2561.method_43470(action).method_27694(style -> style.method_36139(color)));
        // A null or blank subject leaves just the coloured action after the prefix.
        if (subject != null && !subject.isBlank()) {
            text.method_27693(" " + subject);
        }
        sendStudioMessage(player, text, actionBar);
    }

    /**
     * Sends the world's frozen NPC index (FrozenNpcRegistryState) to every player in it.
     */
    public static void syncFrozenNpcIndex(class_3218 world) {
        // A null world sends nothing.
        if (world == null) {
            return;
        }
        // One payload is built from the world's index and sent to each player of that world only;
        // players in other worlds are not told.
        FrozenNpcIndexSyncPayload payload = new FrozenNpcIndexSyncPayload(FrozenNpcRegistryState.get(world).positions());
        for (class_3222 player : world.method_18456()) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Sends the world's frozen block previews (FrozenBlockPreviewState) to every player in it: for
     * each anchor, the id of the block the preview shows and its height.
     */
    public static void syncFrozenBlockPreviewState(class_3218 world) {
        // A null world sends nothing.
        if (world == null) {
            return;
        }
        // One payload is built once and then sent to each player of this world.
        FrozenBlockPreviewSyncPayload payload = frozenBlockPreviewPayload(world);
        for (class_3222 player : world.method_18456()) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Lists every preview entry of the world as anchor, preview block id and height, in the order
     * FrozenBlockPreviewState gives them.
     */
    private static FrozenBlockPreviewSyncPayload frozenBlockPreviewPayload(class_3218 world) {
        List<FrozenBlockPreviewSyncPayload.Entry> entries = new ArrayList<>();
        for (FrozenBlockPreviewState.Entry entry : FrozenBlockPreviewState.get(world).entries()) {
            // The block is sent as its registry id text rather than as a state, so only the
            // block's default look reaches the client.
            entries.add(new FrozenBlockPreviewSyncPayload.Entry(entry.anchor(),
                    class_7923.field_41175.method_10221(entry.previewBlockState().method_26204()).toString(), entry.height()));
        }
        return new FrozenBlockPreviewSyncPayload(entries);
    }

    /**
     * Applies the crowd operations queued in the world at once, instead of at each member's next
     * tick: to its loaded NPCs, then to the frozen NPC blocks of its index, at most maxTargets in
     * all. The frozen NPC index is sent again when a frozen block changed.
     */
    public static void applyLoadedCrowdOperationsNow(class_3218 world, int maxTargets) {
        // A null world does nothing.
        if (world == null) {
            return;
        }
        // One counter covers NPCs and frozen blocks together; only RalriLioEntity instances and
        // loaded FrozenNpcBlockEntity blocks count, so cameras and other entities do not use up
        // the limit.
        int visited = 0;
        for (class_1297 entity : world.method_27909()) {
            // Reaching the limit during the entity pass returns at once, so no frozen block is
            // touched and no index is sent; with 60 NPCs, 80 frozen blocks and a limit of 100, all
            // 60 NPCs and 40 frozen blocks are handled, and a limit of 0 does nothing.
            if (visited >= maxTargets) {
                return;
            }
            if (entity instanceof RalriLioEntity npc) {
                visited++;
                // The NPC overload's result is not used; only frozen block changes decide whether
                // the index is sent.
                applyPendingCrowdOperations(npc);
            }
        }
        boolean frozenChanged = false;
        // Walks the positions of the frozen NPC index; a position whose block entity is not
        // loaded, or is not a frozen NPC block, is skipped without being counted.
        for (class_2338 pos : FrozenNpcRegistryState.get(world).positions()) {
            if (visited >= maxTargets) {
                break;
            }
            if (world.method_8321(pos) instanceof FrozenNpcBlockEntity frozen) {
                visited++;
                // The "|=" keeps the flag set once any frozen block has changed.
                frozenChanged |= applyPendingCrowdOperations(world, frozen);
            }
        }
        // The index is sent once after the loop, not once per block.
        if (frozenChanged) {
            syncFrozenNpcIndex(world);
        }
    }

    /**
     * A frozen NPC block entity loaded on the server: its position joins the world's frozen NPC
     * index and, when its NPC belongs to a crowd, that crowd's frozen members.
     */
    public static void registerLoadedFrozenNpcBlock(class_3218 world, class_2338 pos) {
        // Null arguments do nothing.
        if (world == null || pos == null) {
            return;
        }
        // The position joins the index even when no frozen NPC block entity is found there.
        FrozenNpcRegistryState.get(world).add(pos);
        if (world.method_8321(pos) instanceof FrozenNpcBlockEntity frozen) {
            // Crowd membership is read from the stored NPC data, so a frozen NPC keeps the crowd
            // it had as a live NPC.
            CrowdMetadata metadata = crowdMetadataOf(frozen.getNpcData());
            if (metadata.hasCrowd()) {
                CrowdRegistryState.get(world).registerFrozenMember(
                        metadata.crowdId(),
                        metadata.memberId() != null ? metadata.memberId() : frozen.getEffectiveNpcId(),
                        pos);
            }
        }
    }

    /**
     * Applies, on the server, the operations queued for the NPC's crowd after the revision the NPC
     * has seen (CrowdRegistryState.operationsAfter), in order: "rotate_y_delta" turns the model's
     * Y rotation by a degrees, "sync_from_primary" copies model, appearance, pose, equipment and
     * animation states from the primary NPC whose UUID is the payload, and "delete" discards the
     * NPC. The NPC then records the newest revision. Returns whether any operation was applied.
     */
    public static boolean applyPendingCrowdOperations(RalriLioEntity npc) {
        // Only an NPC that is still present in a class_3218 world is handled; for anything else,
        // false is returned.
        if (npc == null || !(npc.method_73183() instanceof class_3218 world) || npc.method_31481()) {
            return false;
        }
        // Reads getData here, whereas the edit handlers read getPersistentData.
        RalriLioData data = npc.getData();
        CrowdMetadata metadata = crowdMetadataOf(data);
        if (!metadata.hasCrowd()) {
            return false;
        }
        // The operations after the revision stored in the NPC's metadata, so an NPC that is
        // already up to date gets an empty list and returns false.
        List<CrowdRegistryState.PendingOperation> operations = CrowdRegistryState.get(world).operationsAfter(metadata);
        if (operations.isEmpty()) {
            return false;
        }
        // Operations are applied in list order onto the local data; rotations add up, so +30 and
        // then -10 turn the model by +20 in one stored change.
        for (CrowdRegistryState.PendingOperation operation : operations) {
            switch (operation.type()) {
                // A delete discards the NPC and stops at once; later operations and the revision
                // update are skipped because the NPC is gone.
                case CrowdRegistryState.OP_DELETE -> {
                    npc.method_31472();
                    return true;
                }
                // The operation's a value is the turn in degrees, narrowed to float.
                case CrowdRegistryState.OP_ROTATE_Y_DELTA -> data = rotatedY(data, (float) operation.a());
                // The NPC's own UUID is passed so that the primary never copies itself.
                case CrowdRegistryState.OP_SYNC_FROM_PRIMARY -> data = syncedFromPrimary(world, data, operation.payload(), npc.method_5667());
                // An unknown operation type changes nothing but still counts toward the revision
                // below.
                default -> {
                }
            }
        }
        // The revision comes from the last operation in the list, so even skipped unknown types
        // are marked as seen.
        long revision = operations.get(operations.size() - 1).revision();
        // Only the revision inside the crowd metadata read before the loop is changed; going
        // through setNpcData lets a synced model of the other kind respawn the NPC as the right
        // type.
        setNpcData(npc, data.withVisualModifiers(data.visualModifiers().withCrowdMetadata(metadata.withRevision(revision))));
        return true;
    }

    /**
     * The same for a frozen NPC block: "rotate_y_delta" turns its Y rotation, "sync_from_primary"
     * copies the primary's data into it, and "delete" puts back the block it replaced and drops it
     * from the frozen NPC index and its crowd. Returns whether any operation was applied.
     */
    public static boolean applyPendingCrowdOperations(class_1937 world, FrozenNpcBlockEntity frozen) {
        // Anything but a class_3218 world, a null block entity, or one for which method_11015
        // reports true is skipped with false.
        if (!(world instanceof class_3218 serverWorld) || frozen == null || frozen.method_11015()) {
            return false;
        }
        RalriLioData data = frozen.getNpcData();
        CrowdMetadata metadata = crowdMetadataOf(data);
        if (!metadata.hasCrowd()) {
            return false;
        }
        List<CrowdRegistryState.PendingOperation> operations = CrowdRegistryState.get(serverWorld).operationsAfter(metadata);
        if (operations.isEmpty()) {
            return false;
        }
        // The rotation is kept in the block entity's own Y rotation field, not in the data's
        // transform, unlike the live NPC path.
        class_2338 pos = frozen.method_11016();
        float yRotation = frozen.getYRotation();
        for (CrowdRegistryState.PendingOperation operation : operations) {
            switch (operation.type()) {
                case CrowdRegistryState.OP_DELETE -> {
                    // A delete restores the replaced block, drops the block from the index and its
                    // crowd, and stops; the index is not resent here.
                    removeFrozenNpc(serverWorld, pos, frozen, metadata);
                    return true;
                }
                // Rotations add onto the block's Y rotation; for example 90 plus 30 gives 120,
                // with no wrapping.
                case CrowdRegistryState.OP_ROTATE_Y_DELTA -> yRotation += (float) operation.a();
                // The effective NPC id stands in for the entity UUID, so a frozen primary does not
                // copy itself.
                case CrowdRegistryState.OP_SYNC_FROM_PRIMARY -> data = syncedFromPrimary(serverWorld, data, operation.payload(), frozen.getEffectiveNpcId());
                default -> {
                }
            }
        }
        // As for live NPCs, the last operation's revision is stored whatever its type.
        long revision = operations.get(operations.size() - 1).revision();
        frozen.setNpcData(data.withVisualModifiers(data.visualModifiers().withCrowdMetadata(metadata.withRevision(revision))));
        // The Y rotation is written back only when the loop changed it.
        if (yRotation != frozen.getYRotation()) {
            frozen.setYRotation(yRotation);
        }
        // Marks the block entity changed and reports the unchanged block state with flag 3, the
        // same steps updateFrozenBlock takes to get the new data to clients.
        frozen.method_5431();
        class_2680 state = serverWorld.method_8320(pos);
        serverWorld.method_8413(pos, state, state, 3);
        return true;
    }

    /**
     * The crowd metadata of the data, or CrowdMetadata.NONE when the data, its visual modifiers or
     * its metadata is null, so callers can call hasCrowd without null checks.
     */
    private static CrowdMetadata crowdMetadataOf(RalriLioData data) {
        if (data == null || data.visualModifiers() == null || data.visualModifiers().crowdMetadata() == null) {
            return CrowdMetadata.NONE;
        }
        return data.visualModifiers().crowdMetadata();
    }

    /**
     * Turns the model about the vertical axis: the Y angle grows by the delta and a rotation
     * quaternion, when the transform has one, is turned by the same angle.
     */
    private static RalriLioData rotatedY(RalriLioData data, float deltaDegrees) {
        TransformD transform = data.transform();
        // A null transform, a zero turn or a NaN or infinite turn leaves the data as it is.
        if (transform == null || deltaDegrees == 0.0F || !Float.isFinite(deltaDegrees)) {
            return data;
        }
        Float3 rot = transform.rot();
        // The Y turn quaternion multiplies the stored one from the left, so the turn is about the
        // vertical axis after the existing rotation; without a stored quaternion none is made.
        Quaternionf quat = transform.rotQuat() != null
                ? new Quaternionf().rotationY((float) Math.toRadians(deltaDegrees)).mul(transform.rotQuat())
                : null;
        // The Y angle is not wrapped here, so 170 plus 30 is stored as 200.
        return data.withTransform(new TransformD(transform.pos(), new Float3(rot.x(), rot.y() + deltaDegrees, rot.z()),
                transform.scale(), transform.linkedScale(), quat));
    }

    /**
     * Copies everything but the member's own transform and visual modifiers from the crowd's
     * primary NPC, a loaded RalriLioEntity whose UUID is the payload. Without it the data stays.
     */
    private static RalriLioData syncedFromPrimary(class_3218 world, RalriLioData data, String payload, UUID selfId) {
        UUID primaryId;
        try {
            // A null, blank or malformed payload gives no primary id, and the data comes back
            // unchanged.
            primaryId = payload != null && !payload.isBlank() ? UUID.fromString(payload.trim()) : null;
        } catch (IllegalArgumentException ignored) {
            primaryId = null;
        }
        // A member that is itself the primary keeps its data.
        if (primaryId == null || primaryId.equals(selfId)) {
            return data;
        }
        // The primary must be a loaded RalriLioEntity; the whole entity list is walked and the
        // first match is used.
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof RalriLioEntity primary && primaryId.equals(primary.method_5667())) {
                RalriLioData source = primary.getPersistentData();
                // The member's own transform and visual modifiers, including its crowd metadata,
                // are kept.
                return data.withModel(source.model())
                        .withAppearance(source.appearance())
                        .withPose(source.pose())
                        .withEquipment(source.equipment())
                        .withAnimationStates(source.animationStates());
            }
        }
        return data;
    }

    /**
     * Puts back the block the frozen NPC replaced (air when none) with its block entity data, and
     * drops the position from the frozen NPC index and from the crowd.
     */
    private static void removeFrozenNpc(class_3218 world, class_2338 pos, FrozenNpcBlockEntity frozen, CrowdMetadata metadata) {
        // A stored replaced state is used only when hasReplacedBlock says there is one; the air
        // default state fills in otherwise.
        class_2680 restoreState = frozen.hasReplacedBlock() ? frozen.getReplacedBlockState() : null;
        // Read before the block is set, while the frozen block entity still holds it.
        class_2487 restoreBlockEntityNbt = frozen.getReplacedBlockEntityNbt();
        world.method_8652(pos, restoreState != null ? restoreState : class_2246.field_10124.method_9564(), 3);
        // The saved data is loaded only when the restored block has a block entity to receive it.
        if (restoreBlockEntityNbt != null && world.method_8321(pos) instanceof class_2586 restored) {
            restored.method_58690(class_11352.method_71417(class_8942.field_60348, world.method_30349(), restoreBlockEntityNbt.method_10553()));
        }
        // The crowd and the index are both updated, but no index payload is sent; each caller
        // sends the index after its loop.
        CrowdRegistryState.get(world).removeFrozenMember(metadata.crowdId(), pos);
        FrozenNpcRegistryState.get(world).remove(pos);
    }

    /**
     * Payloads sent by the client go client-to-server; those that the client receives go
     * server-to-client.
     */
    private static void registerPayloadTypes() {
        // Every payload that registerServerReceivers listens for must be listed here as
        // client-to-server.
        PayloadTypeRegistry.playC2S().register(ApplyImportedAnimationFramePayload.ID, ApplyImportedAnimationFramePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ApplyPosePayload.ID, ApplyPosePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ApplyPresetPayload.ID, ApplyPresetPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AttachFrozenBlockPayload.ID, AttachFrozenBlockPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AttachNpcPayload.ID, AttachNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BatchPasteNpcPayload.ID, BatchPasteNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BatchSpawnNpcPayload.ID, BatchSpawnNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BatchTickFreezePayload.ID, BatchTickFreezePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ConvertBlockNpcPayload.ID, ConvertBlockNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ConvertStructureNpcPayload.ID, ConvertStructureNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DeleteCameraPayload.ID, DeleteCameraPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DeleteFrozenBlocksPayload.ID, DeleteFrozenBlocksPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DeleteNpcPayload.ID, DeleteNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DetachFrozenBlockPayload.ID, DetachFrozenBlockPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DetachNpcPayload.ID, DetachNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DuplicateInPlacePayload.ID, DuplicateInPlacePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditOperationPayload.ID, EditOperationPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditorHistoryApplyPayload.ID, EditorHistoryApplyPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(EditorNoclipPayload.ID, EditorNoclipPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(FreezeNpcPayload.ID, FreezeNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MoveFrozenBlockPayload.ID, MoveFrozenBlockPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MoveFrozenBlocksDeltaPayload.ID, MoveFrozenBlocksDeltaPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MultiEditOperationPayload.ID, MultiEditOperationPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PasteNpcPayload.ID, PasteNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestPresetPayload.ID, RequestPresetPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RotatorLookPayload.ID, RotatorLookPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetBlockNpcSpecialPayload.ID, SetBlockNpcSpecialPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetBoneParentPayload.ID, SetBoneParentPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetBreathingPayload.ID, SetBreathingPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetCapePayload.ID, SetCapePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetCustomTextureFramePayload.ID, SetCustomTextureFramePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetEquipmentPayload.ID, SetEquipmentPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetFrozenBlockPreviewPayload.ID, SetFrozenBlockPreviewPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetFrozenBlockTagsPayload.ID, SetFrozenBlockTagsPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetHiddenPartsPayload.ID, SetHiddenPartsPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetMobAnimationPhasePayload.ID, SetMobAnimationPhasePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetModelPayload.ID, SetModelPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetNametagColorPayload.ID, SetNametagColorPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetNametagDefaultPayload.ID, SetNametagDefaultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetNametagPayload.ID, SetNametagPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetNametagVisibilityPayload.ID, SetNametagVisibilityPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetNpcGlowPayload.ID, SetNpcGlowPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetNpcTagsPayload.ID, SetNpcTagsPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetParticleNpcDataPayload.ID, SetParticleNpcDataPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetPlayerModelPayload.ID, SetPlayerModelPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetPositionPayload.ID, SetPositionPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetRotationPayload.ID, SetRotationPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetScalePayload.ID, SetScalePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetSittingPayload.ID, SetSittingPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetSkinPayload.ID, SetSkinPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetSneakingPayload.ID, SetSneakingPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetStructureModelPayload.ID, SetStructureModelPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetVisualModifiersPayload.ID, SetVisualModifiersPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpawnCameraPayload.ID, SpawnCameraPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpawnNpcPayload.ID, SpawnNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpawnPresetPayload.ID, SpawnPresetPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpawnScenePayload.ID, SpawnScenePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SyncFrozenBlocksToEntityPayload.ID, SyncFrozenBlocksToEntityPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SyncTagToPrimaryPayload.ID, SyncTagToPrimaryPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TeleportCameraPayload.ID, TeleportCameraPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TeleportNpcPayload.ID, TeleportNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TeleportNpcToPlayerPayload.ID, TeleportNpcToPlayerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ToggleCameraLockPayload.ID, ToggleCameraLockPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ToolComplexDuplicatePayload.ID, ToolComplexDuplicatePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ToolDuplicateMirrorPayload.ID, ToolDuplicateMirrorPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UpdateCameraPayload.ID, UpdateCameraPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UpdateFrozenBlockGravityPayload.ID, UpdateFrozenBlockGravityPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UpdateFrozenBlockRotationPayload.ID, UpdateFrozenBlockRotationPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UpdateFrozenBlockTransformPayload.ID, UpdateFrozenBlockTransformPayload.CODEC);

        // These are the payloads the server sends: camera lists, history and duplicate answers,
        // frozen block state and presets.
        PayloadTypeRegistry.playS2C().register(CameraSyncPayload.ID, CameraSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DuplicateInPlaceResultPayload.ID, DuplicateInPlaceResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EditorHistoryApplyResultPayload.ID, EditorHistoryApplyResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EditorHistoryRecordedPayload.ID, EditorHistoryRecordedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FrozenBlockPreviewSyncPayload.ID, FrozenBlockPreviewSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FrozenBlocksMovedPayload.ID, FrozenBlocksMovedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FrozenNpcIndexSyncPayload.ID, FrozenNpcIndexSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenEditorPayload.ID, OpenEditorPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PresetPayload.ID, PresetPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ToolResultPayload.ID, ToolResultPayload.CODEC);
    }

    /**
     * The server's receiver of every client-to-server payload. Each acts on the NPCs, cameras and
     * frozen NPC blocks of the sender's world, through the entities' own setters, and is recorded
     * in EditorHistoryServer so that EditorHistoryApplyPayload undoes and redoes it. An id the
     * world does not hold changes nothing.
     */
    private static void registerServerReceivers() {
        // Imported animation frames can target live NPCs and frozen blocks in one payload.
        ServerPlayNetworking.registerGlobalReceiver(ApplyImportedAnimationFramePayload.ID, (payload, context) -> applyImportedAnimationFrame(context.player(), payload));
        // Recorded with dragEnd true, so each pose payload is its own history entry.
        ServerPlayNetworking.registerGlobalReceiver(ApplyPosePayload.ID, (payload, context) -> editNpcs(context.player(), "Pose", payload.targetNpcIds(), true, data -> {
            // Ids in POSE_PART_IDS edit a pose part; every other id is treated as a rigged bone.
            byte targetType = POSE_PART_IDS.contains(payload.partId()) ? TARGET_POSE_PART : TARGET_BONE;
            // A reset puts back the default transform; otherwise a delta turns by the payload's
            // rotation as EDIT_ROTATE, and an absolute payload keeps the current position and
            // scale and sets only the rotation.
            return withSubTransform(data, targetType, payload.partId(), current -> payload.resetPart() ? TransformF.DEFAULT
                    : subEdited(current, targetType, payload.partId(), payload.isDelta() ? EDIT_ROTATE : EDIT_ABSOLUTE, payload.rotX(), payload.rotY(), payload.rotZ(),
                            current.pos().x(), current.pos().y(), current.pos().z(), payload.rotX(), payload.rotY(), payload.rotZ(),
                            current.scale().x(), current.scale().y(), current.scale().z()));
        }));
        // Applies a preset to an NPC found by its entity id.
        ServerPlayNetworking.registerGlobalReceiver(ApplyPresetPayload.ID, (payload, context) -> applyPreset(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(AttachFrozenBlockPayload.ID, (payload, context) -> attachFrozenBlock(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(AttachNpcPayload.ID, (payload, context) -> attachNpc(context.player(), payload));
        // Unreadable NBT gives null data, which makes batchSpawn return without spawning or
        // recording.
        ServerPlayNetworking.registerGlobalReceiver(BatchPasteNpcPayload.ID, (payload, context) -> batchSpawn(context.player(), "Paste NPCs",
                payload.xs(), payload.ys(), payload.zs(), payload.yaw(), readNpcData(context.player().method_51469(), payload.nbt()), payload.frozen(), payload.crowdId(), payload.startIndex()));
        // Batch spawns start from RalriLioData.DEFAULT, not from any NPC's data.
        ServerPlayNetworking.registerGlobalReceiver(BatchSpawnNpcPayload.ID, (payload, context) -> batchSpawn(context.player(), "Spawn NPCs",
                payload.xs(), payload.ys(), payload.zs(), payload.yaw(), RalriLioData.DEFAULT, payload.frozen(), payload.crowdId(), payload.startIndex()));
        // Not recorded in history: the payload's frozen flag is passed straight to method_54675 on
        // the object reached from the player's server.
        ServerPlayNetworking.registerGlobalReceiver(BatchTickFreezePayload.ID, (payload, context) -> context.player().method_51469().method_8503().method_54833().method_54675(payload.frozen()));
        // Converts the listed blocks into block NPCs.
        ServerPlayNetworking.registerGlobalReceiver(ConvertBlockNpcPayload.ID, (payload, context) -> convertBlockNpcs(context.player(), payload.positions(), payload.removeBlocks()));
        // One chunk of a structure conversion; convertStructureNpc collects them.
        ServerPlayNetworking.registerGlobalReceiver(ConvertStructureNpcPayload.ID, (payload, context) -> convertStructureNpc(context.player(), payload));
        // The camera entity and its registry entry are removed inside the same recorded edit.
        ServerPlayNetworking.registerGlobalReceiver(DeleteCameraPayload.ID, (payload, context) -> editCamera(context.player(), "Delete camera", payload.cameraId(), payload.dragEnd(), (world, camera) -> {
            camera.method_31472();
            CameraRegistryState.get(world).delete(camera.method_5667());
        }));
        // Each listed frozen NPC puts back the block it replaced; the index is sent once after all
        // of them.
        ServerPlayNetworking.registerGlobalReceiver(DeleteFrozenBlocksPayload.ID, (payload, context) -> {
            editFrozen(context.player(), "Delete frozen NPCs", payload.positions(),
                    (world, frozen) -> removeFrozenNpc(world, frozen.method_11016(), frozen, crowdMetadataOf(frozen.getNpcData())));
            syncFrozenNpcIndex(context.player().method_51469());
        });
        // The NPCs are discarded inside the record, so undo can bring them back.
        ServerPlayNetworking.registerGlobalReceiver(DeleteNpcPayload.ID, (payload, context) -> forNpcs(context.player(), "Delete NPC", payload.targetNpcIds(), class_1297::method_31472));
        ServerPlayNetworking.registerGlobalReceiver(DetachFrozenBlockPayload.ID, (payload, context) -> detachFrozenBlock(context.player(), payload));
        // Calls method_5848 on the passenger, the same call attachNpc makes before mounting.
        ServerPlayNetworking.registerGlobalReceiver(DetachNpcPayload.ID, (payload, context) -> forNpcs(context.player(), "Detach NPC", List.of(payload.passengerId()), class_1297::method_5848));
        ServerPlayNetworking.registerGlobalReceiver(DuplicateInPlacePayload.ID, (payload, context) -> duplicateInPlace(context.player(), payload));
        // The NPC is found by payload.entityId() through method_8469 rather than by UUID, then
        // passed on by UUID to editTransform.
        ServerPlayNetworking.registerGlobalReceiver(EditOperationPayload.ID, (payload, context) -> {
            if (context.player().method_51469().method_8469(payload.entityId()) instanceof RalriLioEntity npc) {
                // The payload's own dragEnd decides whether this edit closes the current history
                // entry.
                editTransform(context.player(), List.of(npc.method_5667()), payload.targetType(), payload.targetId(), payload.mode(),
                        payload.a(), payload.b(), payload.c(), payload.posX(), payload.posY(), payload.posZ(),
                        payload.rotX(), payload.rotY(), payload.rotZ(), payload.scaleX(), payload.scaleY(), payload.scaleZ(), payload.dragEnd());
            }
        });
        // Undo and redo requests go straight to the history server.
        ServerPlayNetworking.registerGlobalReceiver(EditorHistoryApplyPayload.ID, (payload, context) -> EditorHistoryServer.apply(context.player(), payload));
        // Noclip is set on the player directly and is not recorded.
        ServerPlayNetworking.registerGlobalReceiver(EditorNoclipPayload.ID, (payload, context) -> context.player().field_5960 = payload.enabled());
        ServerPlayNetworking.registerGlobalReceiver(FreezeNpcPayload.ID, (payload, context) -> freezeNpcs(context.player(), payload.sourceIds()));
        // The delta is the requested world position minus where the frozen NPC shows now; a target
        // of (12.5, 64, 3.5) for an NPC showing at (10.5, 64, 3.5) moves it by (2, 0, 0).
        ServerPlayNetworking.registerGlobalReceiver(MoveFrozenBlockPayload.ID, (payload, context) -> moveFrozenBlocks(context.player(), List.of(payload.source()),
                new class_243(payload.worldX(), payload.worldY(), payload.worldZ()).method_1020(frozenVisualPos(context.player().method_51469(), payload.source()))));
        // One delta, taken from the primary source, moves every source, so the selection keeps its
        // spacing.
        ServerPlayNetworking.registerGlobalReceiver(MoveFrozenBlocksDeltaPayload.ID, (payload, context) -> moveFrozenBlocks(context.player(), payload.sources(),
                new class_243(payload.primaryTargetWorldX(), payload.primaryTargetWorldY(), payload.primaryTargetWorldZ()).method_1020(frozenVisualPos(context.player().method_51469(), payload.primarySource()))));
        // Multi-target edits always pass dragEnd as false.
        ServerPlayNetworking.registerGlobalReceiver(MultiEditOperationPayload.ID, (payload, context) -> editTransform(context.player(), payload.targetNpcIds(),
                payload.targetType(), payload.targetId(), payload.mode(), payload.a(), payload.b(), payload.c(), payload.posX(), payload.posY(), payload.posZ(),
                payload.rotX(), payload.rotY(), payload.rotZ(), payload.scaleX(), payload.scaleY(), payload.scaleZ(), false));
        // A single paste belongs to no crowd and starts at index 0.
        ServerPlayNetworking.registerGlobalReceiver(PasteNpcPayload.ID, (payload, context) -> batchSpawn(context.player(), "Paste NPC", List.of(payload.x()), List.of(payload.y()), List.of(payload.z()),
                payload.yaw(), readNpcData(context.player().method_51469(), payload.payload()), payload.frozen(), null, 0L));
        // Answers with a preset without changing anything or recording history.
        ServerPlayNetworking.registerGlobalReceiver(RequestPresetPayload.ID, (payload, context) -> {
            class_3218 world = context.player().method_51469();
            if (world.method_8469(payload.entityId()) instanceof RalriLioEntity npc) {
                // An NPC in a riding group is saved with its group, in the stamp's scene form.
                List<RalriLioEntity> group = NpcStampItem.collectNpcMountGroup(npc);
                // A lone NPC is saved as its own data NBT; an NPC in a riding group is saved as a
                // stamp scene of the whole group.
                class_2487 preset = group.size() <= 1 ? npc.getPersistentData().toNbt(world.method_30349())
                        : NpcStampItem.buildMountedStampScene(npc, group, world.method_30349());
                // The compound is sent as text; readNbt parses such text back when a preset is
                // applied or spawned.
                ServerPlayNetworking.send(context.player(), new PresetPayload(payload.entityId(), preset.toString()));
            }
        });
        // Sets whether NPCs look at the sender.
        ServerPlayNetworking.registerGlobalReceiver(RotatorLookPayload.ID, (payload, context) -> rotatorLook(context.player(), payload));
        // Block-effect edits follow the payload's drag state; non-block models stay unchanged.
        ServerPlayNetworking.registerGlobalReceiver(SetBlockNpcSpecialPayload.ID, (payload, context) -> editNpcs(context.player(), "Block effect", payload.targetNpcIds(), payload.dragEnd(),
                data -> withBlockSpecial(data, payload)));
        ServerPlayNetworking.registerGlobalReceiver(SetBoneParentPayload.ID, (payload, context) -> setBoneParent(context.player(), payload));
        // Toggling breathing keeps every other animation state.
        ServerPlayNetworking.registerGlobalReceiver(SetBreathingPayload.ID, (payload, context) -> editNpcs(context.player(), "Breathing", payload.targetNpcIds(), true,
                data -> data.withAnimationStates(data.animationStates().withBreathing(payload.breathing()))));
        // The cape keeps its source, owner, file, url and hash; only its enabled flag and texture
        // change.
        ServerPlayNetworking.registerGlobalReceiver(SetCapePayload.ID, (payload, context) -> editNpcs(context.player(), "Cape", payload.targetNpcIds(), true, data -> {
            CapeData cape = data.appearance().cape();
            // A null or blank texture falls back to the default cape texture.
            return data.withAppearance(new AppearanceData(data.appearance().skin(), new CapeData(cape.source(), cape.mojangOwner(), cape.file(), cape.url(), cape.hash(),
                    payload.enabled(), payload.texture() == null || payload.texture().isBlank() ? CapeData.DEFAULT.texture() : payload.texture())));
        }));
        // The texture frame follows the payload's drag state, so a slider drag is one entry.
        ServerPlayNetworking.registerGlobalReceiver(SetCustomTextureFramePayload.ID, (payload, context) -> editNpcs(context.player(), "Texture frame", payload.targetNpcIds(), payload.dragEnd(),
                data -> data.withAnimationStates(data.animationStates().withTextureAnimationFrame(payload.frame()))));
        // Replaces the item of one equipment slot, keeping that slot's transforms.
        ServerPlayNetworking.registerGlobalReceiver(SetEquipmentPayload.ID, (payload, context) -> editNpcs(context.player(), "Equipment", payload.targetNpcIds(), payload.dragEnd(), data -> {
            // The slot id is normalised first; a blank result leaves the data unchanged.
            String slotId = EquipmentSlotIds.normalize(payload.slotId());
            EquipmentSlotData current = data.equipment().getSlot(slotId);
            // A slot with no data yet starts from the default transform and no part transforms.
            TransformF transform = current != null ? current.transform() : TransformF.DEFAULT;
            Map<String, TransformF> parts = current != null ? current.partTransforms() : Map.of();
            return slotId.isBlank() ? data : data.withEquipment(data.equipment().withSlot(slotId,
                    new EquipmentSlotData(payload.item().method_7972(), payload.stateIndex(), transform, parts)));
        }));
        // Turns preview mode on or off for frozen NPCs.
        ServerPlayNetworking.registerGlobalReceiver(SetFrozenBlockPreviewPayload.ID, (payload, context) -> setFrozenBlockPreview(context.player(), payload));
        // Tag changes on frozen blocks replace the whole tag list.
        ServerPlayNetworking.registerGlobalReceiver(SetFrozenBlockTagsPayload.ID, (payload, context) -> editFrozen(context.player(), "Frozen NPC tags", payload.positions(),
                (world, frozen) -> frozen.setNpcData(withTags(frozen.getNpcData(), payload.tags()))));
        // Replaces the list of hidden parts.
        ServerPlayNetworking.registerGlobalReceiver(SetHiddenPartsPayload.ID, (payload, context) -> editNpcs(context.player(), "Hidden parts", payload.targetNpcIds(), true,
                data -> data.withVisualModifiers(data.visualModifiers().withHiddenParts(payload.hiddenParts()))));
        // Sets the mob animation phase in ticks, following the payload's drag state.
        ServerPlayNetworking.registerGlobalReceiver(SetMobAnimationPhasePayload.ID, (payload, context) -> editNpcs(context.player(), "Animation phase", payload.targetNpcIds(), payload.dragEnd(),
                data -> data.withAnimationStates(data.animationStates().withMobPhaseTicks(payload.phaseTicks()))));
        // Changing the model goes through setNpcData, so moving between player and non-player
        // models respawns the NPC as the other type.
        ServerPlayNetworking.registerGlobalReceiver(SetModelPayload.ID, (payload, context) -> editNpcs(context.player(), "Model", payload.targetNpcIds(), true, data -> {
            ModelData model = data.model();
            // A block model takes its block from the id, with stone for an unknown id, and no
            // block entity data; other model types keep the existing block data.
            BlockNpcData blockData = ModelData.BLOCK_TYPE.equals(payload.modelType()) ? new BlockNpcData(blockStateOf(payload.modelId()), null) : model.blockData();
            // The player model, structure and particle data are kept across a model change.
            return data.withModel(new ModelData(payload.modelType(), payload.modelId(), model.playerModel(), payload.modelVariant(), blockData, model.structureData(), model.particleData()));
        }));
        // Without a colour in the payload the nametag colour is cleared to null.
        ServerPlayNetworking.registerGlobalReceiver(SetNametagColorPayload.ID, (payload, context) -> editNpcs(context.player(), "Nametag color", payload.targetNpcIds(), true, data -> {
            VisualModifiers v = data.visualModifiers();
            // Text, visibility and the custom flag are kept.
            return withNametag(data, v.nametag(), payload.hasColor() ? Integer.valueOf(payload.color()) : null, v.nametagVisible(), v.nametagIsCustom());
        }));
        // Resetting clears the text and colour and marks the tag as not custom, while keeping its
        // visibility.
        ServerPlayNetworking.registerGlobalReceiver(SetNametagDefaultPayload.ID, (payload, context) -> editNpcs(context.player(), "Default nametag", payload.targetNpcIds(), true,
                data -> withNametag(data, "", null, data.visualModifiers().nametagVisible(), false)));
        // The text is trimmed, so "  Bob " is stored as "Bob"; the tag counts as custom only when
        // text remains, so "   " becomes an empty, non-custom tag.
        ServerPlayNetworking.registerGlobalReceiver(SetNametagPayload.ID, (payload, context) -> editNpcs(context.player(), "Nametag", payload.targetNpcIds(), true, data -> {
            String nametag = payload.nametag() != null ? payload.nametag().trim() : "";
            VisualModifiers v = data.visualModifiers();
            return withNametag(data, nametag, v.nametagColor(), v.nametagVisible(), !nametag.isEmpty());
        }));
        // Only visibility changes.
        ServerPlayNetworking.registerGlobalReceiver(SetNametagVisibilityPayload.ID, (payload, context) -> editNpcs(context.player(), "Nametag visibility", payload.targetNpcIds(), true, data -> {
            VisualModifiers v = data.visualModifiers();
            return withNametag(data, v.nametag(), v.nametagColor(), payload.visible(), v.nametagIsCustom());
        }));
        // Each update flag decides whether its value is taken from the payload or kept from the
        // NPC.
        ServerPlayNetworking.registerGlobalReceiver(SetNpcGlowPayload.ID, (payload, context) -> editNpcs(context.player(), "Glow", payload.targetNpcIds(), payload.dragEnd(), data -> {
            VisualModifiers v = data.visualModifiers();
            return data.withVisualModifiers(v.withGlow(payload.updateEnabled() ? payload.enabled() : v.glowing(), payload.updateColor() ? payload.color() : v.glowColor()));
        }));
        // The tag list is replaced as a whole.
        ServerPlayNetworking.registerGlobalReceiver(SetNpcTagsPayload.ID, (payload, context) -> editNpcs(context.player(), "Tags", payload.targetNpcIds(), true,
                data -> withTags(data, payload.tags())));
        // The payload applies itself onto the current particle data.
        ServerPlayNetworking.registerGlobalReceiver(SetParticleNpcDataPayload.ID, (payload, context) -> editNpcs(context.player(), "Particle NPC", payload.targetNpcIds(), payload.dragEnd(),
                data -> data.withModel(data.model().withParticleData(payload.applyTo(data.model().particleData())))));
        // A blank rig id keeps the model's entity id and changes only the player model.
        ServerPlayNetworking.registerGlobalReceiver(SetPlayerModelPayload.ID, (payload, context) -> editNpcs(context.player(), "Player model", payload.targetNpcIds(), true, data -> {
            ModelData model = data.model().withPlayerModel(ModelData.PlayerModel.fromId(payload.playerModel()));
            return data.withModel(payload.playerRigId() == null || payload.playerRigId().isBlank() ? model
                    : model.withEntityId(ModelData.normalizePlayerEntityId(payload.playerRigId())));
        }));
        // Position is not part of the data, so this handler records the NPCs itself and moves each
        // entity with applyEditorPosition.
        ServerPlayNetworking.registerGlobalReceiver(SetPositionPayload.ID, (payload, context) -> {
            List<RalriLioEntity> npcs = findNpcs(context.player().method_51469(), payload.targetNpcIds());
            EditorHistoryServer.recordNpcTargetsDragAware(context.player(), "Move", idsOf(npcs), payload.dragEnd(), () -> {
                for (RalriLioEntity npc : npcs) {
                    // A delta adds to the current position, so x 10 with dx 2 gives 12; otherwise
                    // dx, dy and dz are the new coordinates.
                    npc.applyEditorPosition(payload.isDelta() ? npc.method_23317() + payload.dx() : payload.dx(),
                            payload.isDelta() ? npc.method_23318() + payload.dy() : payload.dy(),
                            payload.isDelta() ? npc.method_23321() + payload.dz() : payload.dz());
                }
            });
        });
        // Delta angles add to the current ones and the result is wrapped; a yaw of 170 plus 20
        // gives 190, stored as -170.
        ServerPlayNetworking.registerGlobalReceiver(SetRotationPayload.ID, (payload, context) -> editNpcs(context.player(), "Rotate", payload.targetNpcIds(), payload.dragEnd(), data -> {
            TransformD t = data.transform();
            Float3 rot = payload.isDelta() ? new Float3(t.rot().x() + payload.pitch(), t.rot().y() + payload.yaw(), t.rot().z() + payload.roll())
                    : new Float3(payload.pitch(), payload.yaw(), payload.roll());
            return data.withTransform(new TransformD(t.pos(), wrapped(rot), t.scale(), t.linkedScale()));
        }));
        // Changes the linked scale only, leaving the per-axis scale alone.
        ServerPlayNetworking.registerGlobalReceiver(SetScalePayload.ID, (payload, context) -> editNpcs(context.player(), "Scale", payload.targetNpcIds(), payload.dragEnd(), data -> {
            TransformD t = data.transform();
            // Clamped to 0.1..100, so a linked scale of 1.0 plus a delta of 0.5 gives 1.5, and an
            // absolute 200 is stored as 100.
            float linked = class_3532.method_15363(payload.isDelta() ? t.linkedScale() + payload.scale() : payload.scale(), 0.1F, 100.0F);
            return data.withTransform(new TransformD(t.pos(), t.rot(), t.scale(), linked, t.rotQuat()));
        }));
        // Toggling sitting keeps every other animation state.
        ServerPlayNetworking.registerGlobalReceiver(SetSittingPayload.ID, (payload, context) -> editNpcs(context.player(), "Sitting", payload.targetNpcIds(), true,
                data -> data.withAnimationStates(data.animationStates().withSitting(payload.sitting()))));
        // The skin is replaced and the cape kept; a non-blank player model id also changes the
        // player model.
        ServerPlayNetworking.registerGlobalReceiver(SetSkinPayload.ID, (payload, context) -> editNpcs(context.player(), "Skin", payload.targetNpcIds(), true, data -> {
            RalriLioData skinned = data.withAppearance(new AppearanceData(new SkinData(payload.source(), payload.username(), payload.file(), payload.hash()), data.appearance().cape()));
            return payload.playerModel() == null || payload.playerModel().isBlank() ? skinned
                    : skinned.withModel(skinned.model().withPlayerModel(ModelData.PlayerModel.fromId(payload.playerModel())));
        }));
        // Toggling sneaking keeps every other animation state.
        ServerPlayNetworking.registerGlobalReceiver(SetSneakingPayload.ID, (payload, context) -> editNpcs(context.player(), "Sneaking", payload.targetNpcIds(), true,
                data -> data.withAnimationStates(data.animationStates().withSneaking(payload.sneaking()))));
        // The structure NBT is read with the world's registries.
        ServerPlayNetworking.registerGlobalReceiver(SetStructureModelPayload.ID, (payload, context) -> editNpcs(context.player(), "Structure model", payload.targetNpcIds(), true, data -> {
            StructureNpcData structure = StructureNpcData.fromNbt(payload.structureData(), context.player().method_51469().method_30349());
            ModelData model = data.model();
            // Only the type, id and structure data change; the rest of the model is kept.
            return data.withModel(new ModelData(ModelData.STRUCTURE_TYPE, payload.structureId(), model.playerModel(), model.entityVariant(), model.blockData(), structure, model.particleData()));
        }));
        // Flags come in groups: hit tint enabled and strength change together, as do invisibility
        // and alpha.
        ServerPlayNetworking.registerGlobalReceiver(SetVisualModifiersPayload.ID, (payload, context) -> editNpcs(context.player(), "Visual modifiers", payload.targetNpcIds(), payload.dragEnd(), data -> {
            VisualModifiers v = data.visualModifiers();
            // Nametag, glow, tags, hidden parts and crowd metadata are never changed by this
            // payload.
            VisualModifiers updated = new VisualModifiers(
                    payload.updateHitTint() ? payload.hitTintEnabled() : v.hitTintEnabled(),
                    payload.updateHitTint() ? payload.hitTintStrength() : v.hitTintStrength(),
                    payload.updateVisibility() ? payload.bodyInvisibleKeepGear() : v.bodyInvisibleKeepGear(),
                    payload.updateVisibility() ? payload.bodyAlpha() : v.bodyAlpha(),
                    payload.updateShadow() ? payload.renderShadow() : v.renderShadow(),
                    v.nametag(), v.nametagColor(), v.nametagVisible(), v.nametagIsCustom(), v.autoName(),
                    payload.updateGravity() ? payload.gravityEnabled() : v.gravityEnabled(),
                    payload.updateBurning() ? payload.burning() : v.burning(),
                    payload.updateBurnFrame() ? payload.burnFrame() : v.burnFrame(),
                    v.glowing(), v.glowColor(), v.tags(), v.hiddenParts(), v.crowdMetadata());
            return data.withVisualModifiers(updated);
        }));
        // Places a new camera and records it.
        ServerPlayNetworking.registerGlobalReceiver(SpawnCameraPayload.ID, (payload, context) -> spawnCamera(context.player(), payload));
        // A single spawn starts from RalriLioData.DEFAULT and may be frozen at once.
        ServerPlayNetworking.registerGlobalReceiver(SpawnNpcPayload.ID, (payload, context) -> batchSpawn(context.player(), "Spawn NPC", List.of(payload.x()), List.of(payload.y()), List.of(payload.z()),
                payload.yaw(), RalriLioData.DEFAULT, payload.frozen(), null, 0L));
        // A preset spawn is never frozen; unreadable preset text spawns nothing.
        ServerPlayNetworking.registerGlobalReceiver(SpawnPresetPayload.ID, (payload, context) -> batchSpawn(context.player(), "Spawn preset", List.of(payload.x()), List.of(payload.y()), List.of(payload.z()),
                payload.yaw(), readNpcData(context.player().method_51469(), payload.payload()), false, null, 0L));
        // Spawns a whole saved scene.
        ServerPlayNetworking.registerGlobalReceiver(SpawnScenePayload.ID, (payload, context) -> spawnScene(context.player(), payload));
        // The source must be a live NPC; the listed frozen blocks take the parts of its data that
        // the scope names.
        ServerPlayNetworking.registerGlobalReceiver(SyncFrozenBlocksToEntityPayload.ID, (payload, context) -> {
            RalriLioEntity source = findNpc(context.player().method_51469(), payload.sourceEntityId());
            if (source != null) {
                editFrozen(context.player(), "Sync to primary", payload.targets(),
                        (world, frozen) -> frozen.setNpcData(syncedFrom(frozen.getNpcData(), source.getPersistentData(), payload.scope())));
            }
        });
        // Syncs every NPC that carries the tag to the source NPC.
        ServerPlayNetworking.registerGlobalReceiver(SyncTagToPrimaryPayload.ID, (payload, context) -> syncTagToPrimary(context.player(), payload));
        // Reads the saved camera state rather than a loaded entity, and is not recorded.
        ServerPlayNetworking.registerGlobalReceiver(TeleportCameraPayload.ID, (payload, context) -> {
            CameraState camera = CameraRegistryState.get(context.player().method_51469()).get(payload.cameraId());
            if (camera != null) {
                context.player().method_5859(camera.x(), camera.y(), camera.z());
            }
        });
        // Moves the player to the NPC, not the NPC; not recorded.
        ServerPlayNetworking.registerGlobalReceiver(TeleportNpcPayload.ID, (payload, context) -> {
            RalriLioEntity npc = findNpc(context.player().method_51469(), payload.targetNpcId());
            if (npc != null) {
                context.player().method_5859(npc.method_23317(), npc.method_23318(), npc.method_23321());
            }
        });
        // Moves the NPC to the player's position and records it.
        ServerPlayNetworking.registerGlobalReceiver(TeleportNpcToPlayerPayload.ID, (payload, context) -> forNpcs(context.player(), "Teleport NPC", List.of(payload.targetNpcId()),
                npc -> npc.applyEditorPosition(context.player().method_23317(), context.player().method_23318(), context.player().method_23321())));
        // The camera entity and its registry entry are both updated inside the record.
        ServerPlayNetworking.registerGlobalReceiver(ToggleCameraLockPayload.ID, (payload, context) -> editCamera(context.player(), "Camera lock", payload.cameraId(), payload.dragEnd(), (world, camera) -> {
            camera.setLocked(payload.locked());
            CameraRegistryState.get(world).updateLocked(camera.method_5667(), payload.locked());
        }));
        // The complex tool always uses a formation and carries weighted variants; the noise array
        // holds min and max per axis in X, Y, Z order.
        ServerPlayNetworking.registerGlobalReceiver(ToolComplexDuplicatePayload.ID, (payload, context) -> duplicateTool(context.player(), payload.sourceIds(), payload.primaryId(),
                true, payload.countX(), payload.countZ(), payload.dx(), payload.dy(), payload.dz(),
                new double[] {payload.noiseMinX(), payload.noiseMaxX(), payload.noiseMinY(), payload.noiseMaxY(), payload.noiseMinZ(), payload.noiseMaxZ()},
                payload.faceTargetId(), payload.dupMode(), payload.spacing(), payload.radius(), payload.circleLayerCount(), payload.circleLayerOffset(),
                new DuplicatePlacementResolver.Options(payload.groundSnap(), payload.rejectInsideBlocks(), payload.clearPlants(),
                        DuplicatePlacementResolver.parseBlockedBlockIds(payload.blockedBlockIds()), DuplicatePlacementResolver.parseBlockedBlockIds(payload.allowedBlockIds())),
                payload.variants()));
        // Duplicate, mirror and freeze share one payload, told apart by its operation.
        ServerPlayNetworking.registerGlobalReceiver(ToolDuplicateMirrorPayload.ID, (payload, context) -> duplicateMirrorTool(context.player(), payload));
        // The registry pose is updated first and the state it returns is applied to the entity, so
        // both end up with the same values.
        ServerPlayNetworking.registerGlobalReceiver(UpdateCameraPayload.ID, (payload, context) -> {
            BiConsumer<class_3218, CameraEntity> update = (world, camera) -> {
                CameraState state = CameraRegistryState.get(world).updatePose(camera.method_5667(), payload.x(), payload.y(), payload.z(),
                        payload.yaw(), payload.pitch(), payload.roll(), payload.fov());
                if (state != null) {
                    state.applyTo(camera);
                }
            };
            // Only a recorded update goes through editCamera; an unrecorded one still resends the
            // camera list.
            if (payload.recordHistory()) {
                editCamera(context.player(), "Move camera", payload.cameraId(), payload.dragEnd(), update);
            } else {
                CameraEntity camera = findCamera(context.player().method_51469(), payload.cameraId());
                if (camera != null) {
                    update.accept(context.player().method_51469(), camera);
                    syncCameras(context.player().method_51469());
                }
            }
        });
        // Only the gravity flag changes; every other visual modifier is copied as it is.
        ServerPlayNetworking.registerGlobalReceiver(UpdateFrozenBlockGravityPayload.ID, (payload, context) -> editFrozen(context.player(), "Frozen NPC gravity", payload.positions(), (world, frozen) -> {
            VisualModifiers v = frozen.getNpcData().visualModifiers();
            frozen.setNpcData(frozen.getNpcData().withVisualModifiers(new VisualModifiers(v.hitTintEnabled(), v.hitTintStrength(), v.bodyInvisibleKeepGear(), v.bodyAlpha(),
                    v.renderShadow(), v.nametag(), v.nametagColor(), v.nametagVisible(), v.nametagIsCustom(), v.autoName(), payload.gravityEnabled(),
                    v.burning(), v.burnFrame(), v.glowing(), v.glowColor(), v.tags(), v.hiddenParts(), v.crowdMetadata())));
        }));
        // Sets the block's own Y rotation, not the rotation in its data.
        ServerPlayNetworking.registerGlobalReceiver(UpdateFrozenBlockRotationPayload.ID, (payload, context) -> editFrozen(context.player(), "Rotate frozen NPC", payload.positions(),
                (world, frozen) -> frozen.setYRotation(payload.yRotation())));
        // Sets the offset, the block's Y rotation and the data's rotation and scale in one step;
        // the data's position is kept.
        ServerPlayNetworking.registerGlobalReceiver(UpdateFrozenBlockTransformPayload.ID, (payload, context) -> editFrozen(context.player(), "Transform frozen NPC", payload.positions(), (world, frozen) -> {
            TransformD t = frozen.getNpcData().transform();
            frozen.setOffset(payload.offsetX(), payload.offsetY(), payload.offsetZ());
            // The Y value is written both to the block's rotation field and, wrapped, into the
            // data's transform.
            frozen.setYRotation(payload.rotY());
            frozen.setNpcData(frozen.getNpcData().withTransform(new TransformD(t.pos(), wrapped(new Float3(payload.rotX(), payload.rotY(), payload.rotZ())),
                    new Float3(payload.scaleX(), payload.scaleY(), payload.scaleZ()), payload.linkedScale())));
        }));
    }

    // EditOperationPayload, as the editor's gizmo sends it: target 0 is the whole model, 1 a pose
    // part, 2 a rigged bone, 3 an equipment slot; mode 0 moves by blocks, 1 turns by degrees, 2
    // scales each axis, 3 sets the absolute transform, 4 multiplies the linked scale by the mean
    // of a, b and c.
    private static final byte TARGET_GLOBAL = 0;
    /**
     * There is no constant for target 3: withSubTransform treats any target other than 1 and 2 as
     * an equipment slot.
     */
    private static final byte TARGET_POSE_PART = 1;
    private static final byte TARGET_BONE = 2;
    private static final byte EDIT_TRANSLATE = 0;
    private static final byte EDIT_ROTATE = 1;
    private static final byte EDIT_SCALE = 2;
    private static final byte EDIT_ABSOLUTE = 3;
    private static final byte EDIT_SCALE_LINKED = 4;
    /**
     * ApplyPosePayload uses this set to pick a pose part over a rigged bone; any id not listed is
     * treated as a bone.
     */
    private static final Set<String> POSE_PART_IDS = Set.of("head", "body", "arm_l", "arm_r", "leg_l", "leg_r");

    /** The NPC with this UUID in the world, or null. */
    private static RalriLioEntity findNpc(class_3218 world, UUID id) {
        // Only a RalriLioEntity counts, so a camera's or player's UUID gives null.
        return id != null && world.method_66347(id) instanceof RalriLioEntity npc ? npc : null;
    }

    /** The listed NPCs the world holds, each once, in list order; unknown ids are left out. */
    private static List<RalriLioEntity> findNpcs(class_3218 world, List<UUID> ids) {
        List<RalriLioEntity> npcs = new ArrayList<>();
        // A LinkedHashSet drops repeated ids but keeps first order, so [A, B, A] finds A then B; a
        // null list finds nothing.
        for (UUID id : ids != null ? new LinkedHashSet<>(ids) : Set.<UUID>of()) {
            RalriLioEntity npc = findNpc(world, id);
            if (npc != null) {
                npcs.add(npc);
            }
        }
        return npcs;
    }

    /**
     * The UUIDs of the entities, in list order.
     */
    private static List<UUID> idsOf(List<? extends class_1297> entities) {
        List<UUID> ids = new ArrayList<>(entities.size());
        for (class_1297 entity : entities) {
            ids.add(entity.method_5667());
        }
        return ids;
    }

    /** Runs the action on each listed NPC of the sender's world, as one history entry. */
    private static void forNpcs(class_3222 player, String label, List<UUID> ids, Consumer<RalriLioEntity> action) {
        // Nothing is recorded when none of the ids is found.
        List<RalriLioEntity> npcs = findNpcs(player.method_51469(), ids);
        if (!npcs.isEmpty()) {
            // The recorded targets are the found NPCs only, not every requested id.
            EditorHistoryServer.recordNpcTargets(player, label, idsOf(npcs), () -> npcs.forEach(action));
        }
    }

    /**
     * Gives each listed NPC of the sender's world the data edit makes of its own, as one history
     * entry per drag (dragEnd closes it).
     */
    private static void editNpcs(class_3222 player, String label, List<UUID> ids, boolean dragEnd, UnaryOperator<RalriLioData> edit) {
        // Nothing is recorded when none of the ids is found.
        List<RalriLioEntity> npcs = findNpcs(player.method_51469(), ids);
        if (!npcs.isEmpty()) {
            EditorHistoryServer.recordNpcTargetsDragAware(player, label, idsOf(npcs), dragEnd, () -> {
                for (RalriLioEntity npc : npcs) {
                    // Each NPC's own current data is edited, so a delta or a toggle applies
                    // relative to each NPC separately.
                    setNpcData(npc, edit.apply(npc.getPersistentData()));
                }
            });
        }
    }

    /** Sets the NPC's data; a model that needs the other NPC entity type respawns it as that type. */
    private static RalriLioEntity setNpcData(RalriLioEntity npc, RalriLioData data) {
        // The data is stored first, and the type respawnAs is asked for comes from that same new
        // data.
        npc.setData(data);
        RalriLioEntity respawned = npc.respawnAs(entityTypeFor(data));
        // When respawnAs returns null, the original entity is returned.
        return respawned != null ? respawned : npc;
    }

    /**
     * Wraps each axis on its own; (0, 190, -200) becomes (0, -170, 160).
     */
    private static Float3 wrapped(Float3 rot) {
        return new Float3(class_3532.method_15393(rot.x()), class_3532.method_15393(rot.y()), class_3532.method_15393(rot.z()));
    }

    /**
     * Applies one gizmo edit to the listed NPCs, to the model as a whole or to one sub-transform,
     * as one history entry per drag.
     */
    private static void editTransform(class_3222 player, List<UUID> ids, byte targetType, String targetId, byte mode,
            double a, double b, double c, double posX, double posY, double posZ, double rotX, double rotY, double rotZ,
            double scaleX, double scaleY, double scaleZ, boolean dragEnd) {
        List<RalriLioEntity> npcs = findNpcs(player.method_51469(), ids);
        if (npcs.isEmpty()) {
            return;
        }
        // With the NPC_IF_SINGLE scope the entry is scoped to an NPC when there is only one.
        EditorHistoryServer.recordDragAware(player, "Transform", EditorHistoryServer.ScopePreference.NPC_IF_SINGLE, dragEnd, () -> {
            for (RalriLioEntity npc : npcs) {
                RalriLioData data = npc.getPersistentData();
                // Target 0 edits the model transform; any other target goes through
                // withSubTransform and subEdited.
                setNpcData(npc, targetType == TARGET_GLOBAL
                        ? data.withTransform(globalEdited(data.transform(), mode, a, b, c, posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ))
                        : withSubTransform(data, targetType, targetId,
                                current -> subEdited(current, targetType, targetId, mode, a, b, c, posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ)));
            }
        });
    }

    /**
     * The model transform after one edit, by the rules of the editor's own prediction: moves are
     * in blocks (16 model units each), angles wrap to -180..180, and scales stay in 0.1..100.
     */
    private static TransformD globalEdited(TransformD t, byte mode, double a, double b, double c, double posX, double posY, double posZ,
            double rotX, double rotY, double rotZ, double scaleX, double scaleY, double scaleZ) {
        Double3 pos = t.pos();
        Float3 rot = t.rot();
        Float3 scale = t.scale();
        return switch (mode) {
            // Moves are in blocks and stored in model units, so a = 0.5 adds 8 to x; the rotation
            // quaternion is kept.
            case EDIT_TRANSLATE -> new TransformD(new Double3(pos.x() + a * 16.0, pos.y() + b * 16.0, pos.z() + c * 16.0), rot, scale, t.linkedScale(), t.rotQuat());
            // Rotation adds the deltas and wraps; this form is built without the stored
            // quaternion.
            case EDIT_ROTATE -> new TransformD(pos, wrapped(new Float3((float) (rot.x() + a), (float) (rot.y() + b), (float) (rot.z() + c))), scale, t.linkedScale());
            // Each axis is multiplied by its factor and clamped, so 2 times 0.5 gives 1, and 0.2
            // times 0.2 gives 0.04, stored as 0.1.
            case EDIT_SCALE -> new TransformD(pos, rot, new Float3(class_3532.method_15363((float) (scale.x() * a), 0.1F, 100.0F),
                    class_3532.method_15363((float) (scale.y() * b), 0.1F, 100.0F), class_3532.method_15363((float) (scale.z() * c), 0.1F, 100.0F)), t.linkedScale(), t.rotQuat());
            // The absolute position is taken as given, with no factor of 16, and the scale is not
            // clamped.
            case EDIT_ABSOLUTE -> new TransformD(new Double3(posX, posY, posZ), wrapped(new Float3((float) rotX, (float) rotY, (float) rotZ)),
                    new Float3((float) scaleX, (float) scaleY, (float) scaleZ), t.linkedScale());
            // The linked scale is multiplied by the mean of a, b and c: 2 with factors 1, 2 and 3
            // gives 2 times 2 = 4, then clamped to 0.1..100.
            case EDIT_SCALE_LINKED -> new TransformD(pos, rot, scale, class_3532.method_15363((float) (t.linkedScale() * (a + b + c) / 3.0), 0.1F, 100.0F), t.rotQuat());
            // An unknown mode leaves the transform unchanged.
            default -> t;
        };
    }

    /** A pose part's, bone's or equipment slot's transform after one edit, as the entity's prediction makes it. */
    private static TransformF subEdited(TransformF current, byte targetType, String targetId, byte mode, double a, double b, double c,
            double posX, double posY, double posZ, double rotX, double rotY, double rotZ, double scaleX, double scaleY, double scaleZ) {
        return switch (mode) {
            // Uses the entity's own delta code, so the server result matches what the client
            // predicted.
            case EDIT_TRANSLATE, EDIT_SCALE -> RalriLioEntity.applySubDelta(current, mode, a, b, c);
            // Rotated bones pass through the hinge constraint after the delta; pose parts and
            // equipment slots do not.
            case EDIT_ROTATE -> targetType == TARGET_BONE
                    ? RalriLioEntity.constrainBendHingeTransform(targetId, RalriLioEntity.applySubDelta(current, mode, a, b, c))
                    : RalriLioEntity.applySubDelta(current, mode, a, b, c);
            // A linked scale becomes a uniform scale by the mean factor; factors 1, 2 and 3 scale
            // each axis by 2.
            case EDIT_SCALE_LINKED -> RalriLioEntity.applySubDelta(current, EDIT_SCALE, (a + b + c) / 3.0, (a + b + c) / 3.0, (a + b + c) / 3.0);
            // Absolute rotations of bones go through the bone rotation constraints; other targets
            // are wrapped.
            case EDIT_ABSOLUTE -> new TransformF(new Float3((float) posX, (float) posY, (float) posZ),
                    targetType == TARGET_BONE ? RiggedBoneRotationConstraints.constrainBoneRotation(targetId, (float) rotX, (float) rotY, (float) rotZ)
                            : wrapped(new Float3((float) rotX, (float) rotY, (float) rotZ)),
                    new Float3((float) scaleX, (float) scaleY, (float) scaleZ));
            // An unknown mode leaves the transform unchanged.
            default -> current;
        };
    }

    /** The data with the pose part (1), rigged bone (2) or equipment slot (3) transform that edit makes of the current one. */
    private static RalriLioData withSubTransform(RalriLioData data, byte targetType, String targetId, UnaryOperator<TransformF> edit) {
        PoseData pose = data.pose();
        // A null target id leaves the data unchanged.
        if (targetId == null) {
            return data;
        }
        if (targetType == TARGET_POSE_PART) {
            // The edit is given the part's current local transform, and its result is written back
            // into the parts.
            return data.withPose(new PoseData(pose.unitsRotation(), pose.unitsPosition(),
                    RalriLioEntity.withPosePartLocal(pose.parts(), targetId, edit.apply(RalriLioEntity.getPosePartLocal(pose.parts(), targetId))),
                    pose.bones(), pose.parentOverrides()));
        }
        if (targetType == TARGET_BONE) {
            // Bones are copied into a mutable map; a bone with no entry starts from the default
            // transform.
            Map<String, TransformF> bones = new HashMap<>(pose.bones());
            bones.put(targetId, edit.apply(bones.getOrDefault(targetId, TransformF.DEFAULT)));
            // The result is stored with Map.copyOf.
            return data.withPose(new PoseData(pose.unitsRotation(), pose.unitsPosition(), pose.parts(), Map.copyOf(bones), pose.parentOverrides()));
        }
        // Every other target type is an equipment slot; a null result from the entity keeps the
        // data unchanged.
        EquipmentData equipment = RalriLioEntity.withEquipmentTransformLocal(data.equipment(), targetId,
                edit.apply(RalriLioEntity.getEquipmentTransformLocal(data.equipment(), targetId)));
        return equipment != null ? data.withEquipment(equipment) : data;
    }

    /**
     * Writes an imported animation frame's bone transforms and clip state onto live NPCs and
     * frozen blocks, each group as its own entry under the same label.
     */
    private static void applyImportedAnimationFrame(class_3222 player, ApplyImportedAnimationFramePayload payload) {
        UnaryOperator<RalriLioData> edit = data -> {
            PoseData pose = data.pose();
            Map<String, TransformF> bones = new HashMap<>(pose.bones());
            // The frame's bones overwrite the same bones and leave the rest, so {arm, leg} with a
            // frame of {arm} keeps leg and replaces arm.
            bones.putAll(payload.boneTransforms());
            return data.withPose(new PoseData(pose.unitsRotation(), pose.unitsPosition(), pose.parts(), Map.copyOf(bones), pose.parentOverrides()))
                    .withAnimationStates(data.animationStates().withImportedAnimation(payload.animationModelId(), payload.animationClipName(), payload.animationFrameSeconds()));
        };
        // Live NPCs and frozen blocks are recorded as two separate history entries.
        editNpcs(player, "Animation frame", payload.targetNpcIds(), payload.dragEnd(), edit);
        editFrozen(player, "Animation frame", payload.targetFrozenBlocks(), (world, frozen) -> frozen.setNpcData(edit.apply(frozen.getNpcData())));
    }

    /** The compound a payload carries as text NBT; null when it does not parse. */
    private static class_2487 readNbt(String text) {
        try {
            // Any exception while parsing, not only a syntax error, is logged and turned into
            // null.
            return class_2522.method_67315(text);
        } catch (Exception e) {
            LOGGER.warn("[NPC studio] Unreadable NBT in a payload: {}", e.getMessage());
            return null;
        }
    }

    /** The NPC data that a preset or paste payload carries as text NBT; null when it does not parse. */
    private static RalriLioData readNpcData(class_3218 world, String text) {
        class_2487 nbt = readNbt(text);
        // Null text NBT gives null data, which every caller treats as nothing to do.
        return nbt != null ? RalriLioData.fromNbt(nbt, world.method_30349()) : null;
    }

    /** Replaces the NPC's data with the preset's, keeping where it stands. */
    private static void applyPreset(class_3222 player, ApplyPresetPayload payload) {
        class_3218 world = player.method_51469();
        // The NPC is found by its entity id.
        if (world.method_8469(payload.entityId()) instanceof RalriLioEntity npc) {
            RalriLioData data = readNpcData(world, payload.payload());
            // An unreadable preset leaves the NPC alone and records nothing.
            if (data == null) {
                return;
            }
            // The whole data is replaced; the entity's position is not part of it, so it stays.
            forNpcs(player, "Apply preset", List.of(npc.method_5667()), target -> setNpcData(target, data));
        }
    }

    /**
     * Mounts one NPC on any entity of the world as one recorded entry, unless the vehicle already
     * rides on the passenger somewhere up its chain.
     */
    private static void attachNpc(class_3222 player, AttachNpcPayload payload) {
        class_3218 world = player.method_51469();
        RalriLioEntity passenger = findNpc(world, payload.passengerId());
        class_1297 vehicle = payload.vehicleId() != null ? world.method_66347(payload.vehicleId()) : null;
        // Walks from the vehicle up through what it rides; meeting the passenger means the mount
        // would make a loop. For example, when A rides B and the request puts B on A, the walk
        // goes from A to B, finds the passenger and returns.
        for (class_1297 up = vehicle; up != null; up = up.method_5854()) {
            if (up == passenger) {
                return;
            }
        }
        // The vehicle may be any entity, but the passenger must be an NPC.
        if (passenger != null && vehicle != null) {
            List<UUID> ids = new ArrayList<>(List.of(passenger.method_5667(), vehicle.method_5667()));
            EditorHistoryServer.recordNpcTargets(player, "Attach NPC", ids, () -> {
                // The passenger leaves its current vehicle first, then mounts the new one.
                passenger.method_5848();
                passenger.method_5873(vehicle, true, false);
            });
        }
    }

    /** The NPC faces the player who placed it: its world yaw is the player's yaw turned round. */
    private static RalriLioData facing(RalriLioData data, float playerYaw) {
        TransformD t = data.transform();
        // The model's Y angle is the player's yaw negated and wrapped; spawnNpc then uses 180
        // minus it as the world yaw, so a player at yaw 30 gives a model Y of -30 and an NPC world
        // yaw of 210, wrapped to -150, which points back at the player.
        return data.withTransform(new TransformD(t.pos(), new Float3(t.rot().x(), class_3532.method_15393(-playerYaw), t.rot().z()), t.scale(), t.linkedScale(), t.rotQuat()));
    }

    /**
     * Spawns an NPC with this data at x, y, z under a fresh automatic name (and the given UUID, if
     * any), with the world yaw its model's Y rotation gives (180 minus it). Returns null when it
     * cannot be added.
     */
    private static RalriLioEntity spawnNpc(class_3218 world, RalriLioData data, double x, double y, double z, Set<String> reservedNames, UUID id) {
        // Returns null, leaving the world untouched, when the type cannot make an entity.
        RalriLioEntity npc = entityTypeFor(data).method_5883(world, class_3730.field_16462);
        if (npc == null) {
            return null;
        }
        if (id != null) {
            // The UUID is set before the name is chosen, so the automatic name is based on the
            // final id.
            npc.method_5826(id);
        }
        // The reserved-name set is shared by every NPC of one batch, so names chosen earlier in
        // the batch are known when later ones are named.
        npc.setData(NametagDefaults.applyAutoName(data, world, npc.method_5667(), true, reservedNames));
        Float3 rot = data.transform().rot();
        // World yaw 180 minus the model Y angle, wrapped; pitch comes from the model's X angle.
        npc.method_5808(x, y, z, class_3532.method_15393(180.0F - rot.y()), rot.x());
        // The hitbox follows the transform before the NPC enters the world.
        npc.updateHitboxFromTransform();
        // When the world refuses the entity, null is returned.
        return world.method_8649(npc) ? npc : null;
    }

    /**
     * Spawns the data at each position (xs, ys and zs side by side), facing the player, as members
     * of the crowd when one is named and frozen into blocks when asked. Recorded as one entry.
     */
    private static void batchSpawn(class_3222 player, String label, List<Double> xs, List<Double> ys, List<Double> zs, float yaw,
            RalriLioData data, boolean frozen, UUID crowdId, long startIndex) {
        // Null data, for example from unreadable paste text, spawns and records nothing.
        class_3218 world = player.method_51469();
        if (data == null) {
            return;
        }
        // Only as many NPCs as the shortest list holds are spawned, so lists of 5, 5 and 3 give 3.
        int count = Math.min(xs.size(), Math.min(ys.size(), zs.size()));
        // The payload's yaw is used, not the player's current look.
        RalriLioData template = facing(data, yaw);
        recordSpawned(player, label, frozen, () -> {
            List<RalriLioEntity> spawned = new ArrayList<>();
            Set<String> reservedNames = new HashSet<>();
            for (int i = 0; i < count; i++) {
                RalriLioData member = template;
                // Each crowd member gets metadata for its index, startIndex + i, so a batch
                // starting at 10 fills indices 10, 11 and so on.
                if (crowdId != null) {
                    member = member.withVisualModifiers(member.visualModifiers().withCrowdMetadata(CrowdRegistryState.get(world).metadataFor(crowdId, startIndex + i, "")));
                }
                RalriLioEntity npc = spawnNpc(world, member, xs.get(i), ys.get(i), zs.get(i), reservedNames, null);
                if (npc != null) {
                    spawned.add(npc);
                    // Only live members are registered here; frozen ones join their crowd through
                    // registerLoadedFrozenNpcBlock when freezeNpc runs.
                    if (crowdId != null && !frozen) {
                        CrowdRegistryState.get(world).registerLiveMember(crowdId, npc.method_5667(), npc.method_23317(), npc.method_23318(), npc.method_23321());
                    }
                }
            }
            return spawned;
        });
    }

    /**
     * Runs the spawn and records what it made: the NPCs, or, when frozen, the frozen NPC blocks
     * they become. Returns the created NPCs' ids (none when frozen).
     */
    private static List<UUID> recordSpawned(class_3222 player, String label, boolean frozen, Supplier<List<RalriLioEntity>> spawn) {
        // Live NPCs are recorded as created NPCs, and their UUIDs are returned.
        if (!frozen) {
            return EditorHistoryServer.recordCreatedNpcTargets(player, label, () -> idsOf(spawn.get()));
        }
        class_3218 world = player.method_51469();
        List<class_2338> positions = new ArrayList<>();
        // Frozen spawns are made live first and frozen at once; an NPC that cannot be frozen
        // leaves no position in the record.
        for (RalriLioEntity npc : spawn.get()) {
            class_2338 pos = freezeNpc(world, npc);
            if (pos != null) {
                positions.add(pos);
            }
        }
        // The frozen path is recorded as created frozen blocks, not as created entities.
        EditorHistoryServer.recordCreatedFrozenTargets(player, label, world, positions);
        // The index is resent once, after every block has been placed.
        syncFrozenNpcIndex(world);
        return List.of();
    }

    /**
     * Turns a live NPC into a frozen NPC block where it stands: the block keeps its data, id, model
     * yaw and visual offset from the block's centre, the block it replaced and its NPC passengers,
     * and the NPC and its passengers leave the world. Returns null, changing nothing, where a
     * frozen NPC already stands.
     */
    private static class_2338 freezeNpc(class_3218 world, RalriLioEntity npc) {
        // The block that holds the NPC's position is the one that gets frozen.
        class_2338 pos = npc.method_24515();
        class_2680 replaced = world.method_8320(pos);
        // Only one frozen NPC can stand in a block, so an occupied block changes nothing.
        if (replaced.method_26204() instanceof FrozenNpcBlock) {
            return null;
        }
        class_2586 replacedEntity = world.method_8321(pos);
        // The covered block entity's data is saved before the block is overwritten.
        class_2487 replacedNbt = replacedEntity != null ? replacedEntity.method_38244(world.method_30349()) : null;
        world.method_8652(pos, FROZEN_NPC_BLOCK.method_9564(), 3);
        // When the new block holds no frozen block entity, the covered state goes back and nothing
        // is frozen.
        if (!(world.method_8321(pos) instanceof FrozenNpcBlockEntity frozen)) {
            world.method_8652(pos, replaced, 3);
            return null;
        }
        RalriLioData data = npc.getPersistentData();
        // The offset is the NPC's position minus the block's bottom centre plus the model offset:
        // an NPC at (10.7, 64, 3.2) in block (10, 64, 3) with a model x of 8 units gives (0.2 +
        // 0.5, 0, -0.3) = (0.7, 0, -0.3).
        class_243 offset = npc.method_73189().method_1031(-pos.method_10263() - 0.5, -pos.method_10264(), -pos.method_10260() - 0.5).method_1019(modelOffset(data));
        frozen.setNpcData(data);
        frozen.setNpcId(npc.method_5667());
        // The block's Y rotation starts from the model's Y angle.
        frozen.setYRotation(data.transform().rot().y());
        frozen.setOffset((float) offset.field_1352, (float) offset.field_1351, (float) offset.field_1350);
        // Air is stored as no replaced block, so removeFrozenNpc falls back to air.
        frozen.setReplacedBlockState(replaced.method_26215() ? null : replaced);
        frozen.setReplacedBlockEntityNbt(replacedNbt);
        // Passengers are captured before the NPC and its passengers are discarded below.
        frozen.setPassengers(frozenPassengers(npc));
        frozen.method_5431();
        // Joins the index, and the crowd when the data names one.
        registerLoadedFrozenNpcBlock(world, pos);
        // Discarded last, after every piece of its state has been copied into the block.
        discardWithPassengers(npc);
        return pos;
    }

    /** The model's own position offset, in blocks (16 model units each). */
    private static class_243 modelOffset(RalriLioData data) {
        // Model units divide by 16, so a model x of 8 is half a block.
        Double3 pos = data.transform().pos();
        return new class_243(pos.x() / 16.0, pos.y() / 16.0, pos.z() / 16.0);
    }

    /** The NPC passengers of an NPC as frozen passengers, with their offsets from it, nested. */
    private static List<FrozenNpcBlockEntity.FrozenPassenger> frozenPassengers(RalriLioEntity vehicle) {
        List<FrozenNpcBlockEntity.FrozenPassenger> passengers = new ArrayList<>();
        for (class_1297 entity : vehicle.method_5685()) {
            if (entity instanceof RalriLioEntity passenger) {
                // Each passenger's offset is measured from its own vehicle, and its own passengers
                // nest inside it through the recursive call.
                class_243 offset = passenger.method_73189().method_1020(vehicle.method_73189());
                RalriLioData data = passenger.getPersistentData();
                passengers.add(new FrozenNpcBlockEntity.FrozenPassenger(data, data.transform().rot().y(),
                        (float) offset.field_1352, (float) offset.field_1351, (float) offset.field_1350, frozenPassengers(passenger)));
            }
        }
        return passengers;
    }

    /**
     * Discards the entity after first discarding, depth first, its NPC passengers; passengers of
     * other kinds are not discarded.
     */
    private static void discardWithPassengers(class_1297 entity) {
        // Walks a copy of the passenger list, so the discards made during the loop do not touch
        // the list being walked.
        for (class_1297 passenger : List.copyOf(entity.method_5685())) {
            if (passenger instanceof RalriLioEntity) {
                discardWithPassengers(passenger);
            }
        }
        entity.method_31472();
    }

    /** Freezes the listed NPCs into frozen NPC blocks, recorded with the NPCs and the blocks. */
    private static void freezeNpcs(class_3222 player, List<UUID> ids) {
        class_3218 world = player.method_51469();
        List<RalriLioEntity> npcs = findNpcs(world, ids);
        if (npcs.isEmpty()) {
            return;
        }
        List<UUID> npcIds = new ArrayList<>();
        List<class_2338> positions = new ArrayList<>();
        for (RalriLioEntity npc : npcs) {
            // The record lists each NPC and its direct passengers, and the NPCs' block positions,
            // with the world's id.
            npcIds.add(npc.method_5667());
            npc.method_5685().forEach(passenger -> npcIds.add(passenger.method_5667()));
            positions.add(npc.method_24515());
        }
        EditorHistoryServer.recordCompactCrowdOperation(player, "Freeze NPC", npcIds, world.method_27983().method_29177(), positions, List.of(), List.of(), () -> {
            for (RalriLioEntity npc : npcs) {
                // freezeNpc's result is not checked, so an NPC standing where a frozen NPC already
                // is stays live.
                freezeNpc(world, npc);
            }
        });
        // The index is sent once, after all NPCs are frozen.
        syncFrozenNpcIndex(world);
    }

    /**
     * The frozen NPC block entity at the position, or null for a null position or any other block.
     */
    private static FrozenNpcBlockEntity findFrozen(class_3218 world, class_2338 pos) {
        return pos != null && world.method_8321(pos) instanceof FrozenNpcBlockEntity frozen ? frozen : null;
    }

    /**
     * Applies the edit to each listed frozen NPC block of the sender's world, as one history entry,
     * and sends the changed blocks to the world's players.
     */
    private static void editFrozen(class_3222 player, String label, List<class_2338> positions, BiConsumer<class_3218, FrozenNpcBlockEntity> edit) {
        class_3218 world = player.method_51469();
        List<class_2338> found = new ArrayList<>();
        // Duplicate positions are dropped in first order; a null list finds nothing.
        for (class_2338 pos : positions != null ? new LinkedHashSet<>(positions) : Set.<class_2338>of()) {
            if (findFrozen(world, pos) != null) {
                found.add(pos.method_10062());
            }
        }
        // Nothing is recorded when no listed block is a frozen NPC.
        if (found.isEmpty()) {
            return;
        }
        EditorHistoryServer.recordFrozenTargets(player, label, world, found, () -> {
            for (class_2338 pos : found) {
                // Each block is looked up again inside the record, so one that is gone by then is
                // skipped.
                FrozenNpcBlockEntity frozen = findFrozen(world, pos);
                if (frozen != null) {
                    edit.accept(world, frozen);
                    // Each changed block is sent on its own right after its edit.
                    updateFrozenBlock(world, pos);
                }
            }
        });
    }

    /** Marks a changed frozen NPC block and sends it to the clients. */
    private static void updateFrozenBlock(class_3218 world, class_2338 pos) {
        // Does nothing when the position no longer holds a frozen NPC.
        if (findFrozen(world, pos) instanceof FrozenNpcBlockEntity frozen) {
            frozen.method_5431();
            class_2680 state = world.method_8320(pos);
            // The same state is passed as old and new with flag 3, so clients get the changed
            // block entity data without a block change.
            world.method_8413(pos, state, state, 3);
        }
    }

    /** Where a frozen NPC shows: its block's bottom centre plus its offset. */
    private static class_243 frozenVisualPos(class_3218 world, class_2338 pos) {
        FrozenNpcBlockEntity frozen = findFrozen(world, pos);
        // A missing frozen NPC gives the zero vector; block (10, 64, 3) with offset (0.2, 0, -0.3)
        // gives (10.7, 64, 3.2).
        return frozen == null ? class_243.field_1353 : new class_243(pos.method_10263() + 0.5 + frozen.getOffsetX(),
                pos.method_10264() + frozen.getOffsetY(), pos.method_10260() + 0.5 + frozen.getOffsetZ());
    }

    /**
     * Moves the listed frozen NPCs by delta blocks: each lands in the block that holds its new
     * visual position, with the rest as its offset, covering that block and giving back the one it
     * covered. A move onto another frozen NPC is skipped. The sender hears which blocks moved.
     */
    private static void moveFrozenBlocks(class_3222 player, List<class_2338> sources, class_243 delta) {
        class_3218 world = player.method_51469();
        List<class_2338> from = new ArrayList<>();
        List<class_2338> to = new ArrayList<>();
        for (class_2338 source : sources != null ? new LinkedHashSet<>(sources) : Set.<class_2338>of()) {
            if (findFrozen(world, source) != null) {
                // The target block is the one holding the new visual position: (10.7, 64, 3.2)
                // moved by (2, 0, 0) lands in block (12, 64, 3).
                class_243 target = frozenVisualPos(world, source).method_1019(delta);
                from.add(source.method_10062());
                to.add(class_2338.method_49637(target.field_1352, target.field_1351, target.field_1350));
            }
        }
        if (from.isEmpty()) {
            return;
        }
        // Both source and target blocks are recorded, so undo restores what each covered.
        List<class_2338> touched = new ArrayList<>(from);
        touched.addAll(to);
        List<class_2338> movedFrom = new ArrayList<>();
        List<class_2338> movedTo = new ArrayList<>();
        EditorHistoryServer.recordFrozenTargets(player, "Move frozen NPC", world, touched, () -> {
            // All sources are removed before any is placed, so within one selection an NPC can
            // move into a block another source has just left.
            List<class_2487> saved = new ArrayList<>();
            List<class_243> targets = new ArrayList<>();
            for (class_2338 source : from) {
                FrozenNpcBlockEntity frozen = findFrozen(world, source);
                // Saved before removeFrozenNpc drops the block entity.
                saved.add(frozen.method_38244(world.method_30349()));
                targets.add(frozenVisualPos(world, source).method_1019(delta));
                // Removing restores the block each source had covered.
                removeFrozenNpc(world, source, frozen, crowdMetadataOf(frozen.getNpcData()));
            }
            for (int i = 0; i < from.size(); i++) {
                class_2338 target = to.get(i);
                // A target that still holds a frozen NPC after the removals is not free.
                boolean free = !(world.method_8320(target).method_26204() instanceof FrozenNpcBlock);
                // A blocked move puts the NPC back at its source with its old offset.
                class_2338 pos = free ? target : from.get(i);
                // Only moves that landed on their target are reported to the client.
                if (placeFrozenNpc(world, pos, saved.get(i), free ? targets.get(i) : null) && free) {
                    movedFrom.add(from.get(i));
                    movedTo.add(target);
                }
            }
        });
        // Sent after the record, whether or not any block moved.
        syncFrozenNpcIndex(world);
        ServerPlayNetworking.send(player, new FrozenBlocksMovedPayload(movedFrom, movedTo));
    }

    /**
     * Places a frozen NPC block with the saved block entity data at pos, remembering the block it
     * covers; with a visual position, the offset is set to reach it from the block.
     */
    private static boolean placeFrozenNpc(class_3218 world, class_2338 pos, class_2487 saved, class_243 visualPos) {
        class_2680 covered = world.method_8320(pos);
        class_2586 coveredEntity = world.method_8321(pos);
        // The covered block's entity data is saved before the frozen block overwrites it.
        class_2487 coveredNbt = coveredEntity != null ? coveredEntity.method_38244(world.method_30349()) : null;
        world.method_8652(pos, FROZEN_NPC_BLOCK.method_9564(), 3);
        // When no frozen block entity appears, the covered state goes back and false is returned.
        if (!(world.method_8321(pos) instanceof FrozenNpcBlockEntity frozen)) {
            world.method_8652(pos, covered, 3);
            return false;
        }
        // The saved data may hold the source's old replaced block; the two lines after it
        // overwrite that with what this position covers.
        frozen.method_58690(class_11352.method_71417(class_8942.field_60348, world.method_30349(), saved.method_10553()));
        frozen.setReplacedBlockState(covered.method_26215() ? null : covered);
        frozen.setReplacedBlockEntityNbt(coveredNbt);
        if (visualPos != null) {
            // The offset reaches the visual position from the block's bottom centre: visual (12.7,
            // 64, 3.2) at block (12, 64, 3) gives (0.2, 0, -0.3).
            frozen.setOffset((float) (visualPos.field_1352 - pos.method_10263() - 0.5), (float) (visualPos.field_1351 - pos.method_10264()),
                    (float) (visualPos.field_1350 - pos.method_10260() - 0.5));
        }
        // Index and crowd membership are taken from the loaded data.
        registerLoadedFrozenNpcBlock(world, pos);
        updateFrozenBlock(world, pos);
        return true;
    }

    /** The frozen NPC at passengerPos rides the one at vehiclePos, and its own block goes. */
    private static void attachFrozenBlock(class_3222 player, AttachFrozenBlockPayload payload) {
        class_3218 world = player.method_51469();
        FrozenNpcBlockEntity passenger = findFrozen(world, payload.passengerPos());
        FrozenNpcBlockEntity vehicle = findFrozen(world, payload.vehiclePos());
        // Both positions must hold frozen NPCs, and they must be different blocks.
        if (passenger == null || vehicle == null || passenger == vehicle) {
            return;
        }
        EditorHistoryServer.recordFrozenTargets(player, "Attach frozen NPC", world, List.of(payload.passengerPos(), payload.vehiclePos()), () -> {
            // The passenger's offset is the difference of the two visual positions, worked out
            // inside the record.
            class_243 offset = frozenVisualPos(world, payload.passengerPos()).method_1020(frozenVisualPos(world, payload.vehiclePos()));
            // The passenger keeps its own passengers, which nest under it.
            vehicle.addPassenger(new FrozenNpcBlockEntity.FrozenPassenger(passenger.getNpcData(), passenger.getYRotation(),
                    (float) offset.field_1352, (float) offset.field_1351, (float) offset.field_1350, passenger.getPassengers()));
            // The passenger's block goes, putting back what it covered.
            removeFrozenNpc(world, payload.passengerPos(), passenger, crowdMetadataOf(passenger.getNpcData()));
            updateFrozenBlock(world, payload.vehiclePos());
        });
        // The index is sent after the record, since a block has left it.
        syncFrozenNpcIndex(world);
    }

    /** The vehicle's passenger at the index gets its own frozen NPC block in the block above it. */
    private static void detachFrozenBlock(class_3222 player, DetachFrozenBlockPayload payload) {
        class_3218 world = player.method_51469();
        FrozenNpcBlockEntity vehicle = findFrozen(world, payload.vehiclePos());
        class_2338 above = payload.vehiclePos().method_10084();
        // The index must be in range and the block above must not already hold a frozen NPC.
        if (vehicle == null || payload.passengerIndex() < 0 || payload.passengerIndex() >= vehicle.getPassengers().size()
                || world.method_8320(above).method_26204() instanceof FrozenNpcBlock) {
            return;
        }
        FrozenNpcBlockEntity.FrozenPassenger passenger = vehicle.getPassengers().get(payload.passengerIndex());
        EditorHistoryServer.recordFrozenTargets(player, "Detach frozen NPC", world, List.of(payload.vehiclePos(), above), () -> {
            // The detached NPC keeps where it showed: the vehicle's visual position plus the
            // passenger's offset.
            class_243 visualPos = frozenVisualPos(world, payload.vehiclePos()).method_1031(passenger.offsetX(), passenger.offsetY(), passenger.offsetZ());
            vehicle.removePassenger(payload.passengerIndex());
            updateFrozenBlock(world, payload.vehiclePos());
            // Placed with empty block entity data, then given the passenger's data below.
            if (placeFrozenNpc(world, above, new class_2487(), visualPos) && findFrozen(world, above) instanceof FrozenNpcBlockEntity detached) {
                detached.setNpcData(passenger.npcData());
                detached.setYRotation(passenger.yRotation());
                detached.setPassengers(passenger.passengers());
                // Registered again now that the data is set, because placeFrozenNpc registered the
                // block before it had any crowd data.
                registerLoadedFrozenNpcBlock(world, above);
                updateFrozenBlock(world, above);
            }
        });
        // The index is sent after the record, since a block has joined it.
        syncFrozenNpcIndex(world);
    }

    /**
     * Turns preview mode on or off for the listed frozen NPCs. On, the NPC's block and the column
     * of height cells from it are kept in the world's FrozenBlockPreviewState and the cells above
     * the frozen NPC are filled with the preview block; off, the column and the frozen NPC come
     * back as they were.
     */
    private static void setFrozenBlockPreview(class_3222 player, SetFrozenBlockPreviewPayload payload) {
        class_3218 world = player.method_51469();
        FrozenBlockPreviewState previews = FrozenBlockPreviewState.get(world);
        // An unknown block id previews as stone.
        class_2680 previewState = blockStateOf(payload.blockId());
        // The requested height is clamped by FrozenNpcBlockEntity before use.
        int height = FrozenNpcBlockEntity.clampPreviewHeight(payload.height());
        List<class_2338> anchors = new ArrayList<>();
        List<class_2338> cells = new ArrayList<>();
        for (class_2338 anchor : new LinkedHashSet<>(payload.positions())) {
            FrozenBlockPreviewState.Entry entry = previews.get(anchor);
            // A position that holds neither a frozen NPC nor an existing preview is skipped.
            if (findFrozen(world, anchor) == null && entry == null) {
                continue;
            }
            anchors.add(anchor.method_10062());
            // The recorded cells cover the larger of the old and new heights, so undo restores
            // both columns: an old height of 5 and a new one of 3 record dy 0 to 4.
            for (int dy = 0; dy < Math.max(height, entry != null ? entry.height() : 0); dy++) {
                cells.add(anchor.method_10086(dy));
            }
        }
        if (anchors.isEmpty()) {
            return;
        }
        EditorHistoryServer.recordFrozenPreviewTargets(player, "Frozen NPC preview", world, cells, anchors, () -> {
            for (class_2338 anchor : anchors) {
                // Any preview already there is undone first, so each change starts from the
                // original column.
                FrozenBlockPreviewState.Entry entry = previews.remove(anchor);
                if (entry != null) {
                    restorePreviewColumn(world, entry);
                }
                // An anchor whose frozen NPC is gone stays restored and gets no new preview.
                FrozenNpcBlockEntity frozen = findFrozen(world, anchor);
                if (frozen == null) {
                    continue;
                }
                // Sets the block entity's preview flag, block and height for either direction.
                frozen.setPreviewState(payload.enabled(), previewState, height);
                updateFrozenBlock(world, anchor);
                // Turning off stops here, after the restore.
                if (!payload.enabled()) {
                    continue;
                }
                List<FrozenBlockPreviewState.CellSnapshot> column = new ArrayList<>();
                // The anchor itself is not in the column; a height of 4 saves and fills dy 1, 2
                // and 3.
                for (int dy = 1; dy < height; dy++) {
                    class_2338 cell = anchor.method_10086(dy);
                    class_2586 cellEntity = world.method_8321(cell);
                    column.add(new FrozenBlockPreviewState.CellSnapshot(cell, world.method_8320(cell),
                            cellEntity != null ? cellEntity.method_38244(world.method_30349()) : null));
                }
                // The entry keeps the anchor's state and the frozen NPC's data as they are after
                // setPreviewState, which restorePreviewColumn puts back.
                previews.put(new FrozenBlockPreviewState.Entry(anchor, world.method_8320(anchor), frozen.method_38244(world.method_30349()), previewState, height, column));
                // The cells are filled only after their originals have been saved above.
                for (int dy = 1; dy < height; dy++) {
                    world.method_8652(anchor.method_10086(dy), previewState, 3);
                }
            }
        });
        // Both the previews and the index are sent after the record.
        syncFrozenBlockPreviewState(world);
        syncFrozenNpcIndex(world);
    }

    /** Puts back the column under a preview and the frozen NPC at its anchor, preview mode off. */
    private static void restorePreviewColumn(class_3218 world, FrozenBlockPreviewState.Entry entry) {
        // Each saved cell gets its state and, when it had one, its block entity data back.
        for (FrozenBlockPreviewState.CellSnapshot cell : entry.cells()) {
            world.method_8652(cell.pos(), cell.state(), 3);
            if (cell.blockEntityNbt() != null && world.method_8321(cell.pos()) instanceof class_2586 restored) {
                restored.method_58690(class_11352.method_71417(class_8942.field_60348, world.method_30349(), cell.blockEntityNbt().method_10553()));
            }
        }
        // The anchor is restored after its column.
        world.method_8652(entry.anchor(), entry.frozenBlockState(), 3);
        if (world.method_8321(entry.anchor()) instanceof FrozenNpcBlockEntity frozen) {
            frozen.method_58690(class_11352.method_71417(class_8942.field_60348, world.method_30349(), entry.frozenBlockEntityNbt().method_10553()));
            // Preview mode is switched off on the restored block entity, and the block rejoins the
            // index and its crowd.
            frozen.setPreviewEnabled(false);
            registerLoadedFrozenNpcBlock(world, entry.anchor());
            updateFrozenBlock(world, entry.anchor());
        }
    }

    /** The default state of the block with this id; stone when there is none. */
    private static class_2680 blockStateOf(String blockId) {
        class_2960 id = blockId != null ? class_2960.method_12829(blockId.trim()) : null;
        // A null id, or one that does not parse, also gives stone.
        class_2248 block = id != null ? class_7923.field_41175.method_17966(id).orElse(class_2246.field_10340) : class_2246.field_10340;
        return block.method_9564();
    }

    /** Converts the blocks at the positions into block NPCs, each in its own NPC, recorded with the blocks. */
    private static void convertBlockNpcs(class_3222 player, List<class_2338> positions, boolean removeBlocks) {
        class_3218 world = player.method_51469();
        List<class_2338> allowed = new ArrayList<>();
        // Duplicates are dropped, and each position must pass both the block check and the player
        // check.
        for (class_2338 pos : new LinkedHashSet<>(positions)) {
            if (BlockNpcConversion.canCreateBlockNpc(world, pos) && BlockNpcConversion.canPlayerCreateBlockNpc(player, world, pos)) {
                allowed.add(pos);
            }
        }
        if (allowed.isEmpty()) {
            return;
        }
        // An array lets the recorded lambda count the successes.
        int[] created = new int[1];
        EditorHistoryServer.recordWithBlockTargets(player, "Block NPC", world, allowed, () -> {
            for (class_2338 pos : allowed) {
                // A null result from the conversion means that block made no NPC.
                if (BlockNpcConversion.convertBlockToNpc(world, pos, removeBlocks) != null) {
                    created[0]++;
                }
            }
        });
        // The singular word is used only for exactly 1; 0 and more use the plural.
        sendStudioAction(player, "Created", 0x63D68B, created[0] + " " + (created[0] == 1 ? BlockNpcConversion.BLOCK_NPC_SINGULAR : BlockNpcConversion.BLOCK_NPC_PLURAL), false);
    }

    /** Chunks of a structure conversion, by player and request, until all have come. */
    private static final Map<String, List<class_2338>[]> PENDING_STRUCTURE_CHUNKS = new HashMap<>();
    /** The most chunks a request has: the editor sends at most Integer.MAX_VALUE positions, 4096 a chunk. */
    private static final int MAX_STRUCTURE_CHUNKS = Integer.MAX_VALUE / 4096 + 1;

    /**
     * Collects the chunks of one request; once every chunk has come, the blocks become one
     * structure NPC, recorded with the blocks. The editor sends a request's chunks one after
     * another, so the player's unfinished request that a new one follows is dropped.
     */
    @SuppressWarnings("unchecked")
    private static void convertStructureNpc(class_3222 player, ConvertStructureNpcPayload payload) {
        // A chunk count above the cap is ignored.
        if (payload.chunkCount() > MAX_STRUCTURE_CHUNKS) {
            return;
        }
        // The key is the player's UUID, a slash and the request id, the same form the disconnect
        // handler matches.
        String prefix = player.method_5667() + "/";
        String key = prefix + payload.requestId();
        // Any other pending request of the same player is dropped when a new request id arrives.
        PENDING_STRUCTURE_CHUNKS.keySet().removeIf(other -> other.startsWith(prefix) && !other.equals(key));
        // The array size comes from the chunk count of whichever chunk arrives first for the key.
        List<class_2338>[] chunks = PENDING_STRUCTURE_CHUNKS.computeIfAbsent(key, ignored -> new List[payload.chunkCount()]);
        // A chunk index past the end of the array is ignored.
        if (payload.chunkIndex() >= chunks.length) {
            return;
        }
        // A repeated chunk index overwrites the chunk stored earlier.
        chunks[payload.chunkIndex()] = payload.positions();
        List<class_2338> positions = new ArrayList<>();
        // Any chunk still missing means the method waits for more payloads.
        for (List<class_2338> chunk : chunks) {
            if (chunk == null) {
                return;
            }
            positions.addAll(chunk);
        }
        // Removed before converting, so a failed conversion does not leave a stale entry.
        PENDING_STRUCTURE_CHUNKS.remove(key);
        class_3218 world = player.method_51469();
        RalriLioEntity[] created = new RalriLioEntity[1];
        // The blocks are recorded before the conversion removes any of them.
        EditorHistoryServer.recordWithBlockTargets(player, "Structure NPC", world, positions,
                () -> created[0] = StructureNpcConversion.convertBlocksToStructureNpc(player, world, positions, payload.removeBlocks()));
        if (created[0] != null) {
            sendStudioAction(player, "Created", 0x63D68B, StructureNpcConversion.STRUCTURE_NPC_SINGULAR, false);
        }
    }

    /** Sends every player of the world its full camera list. */
    private static void syncCameras(class_3218 world) {
        CameraRegistryState cameras = CameraRegistryState.get(world);
        // Loaded cameras are imported into the registry before the list is built.
        cameras.importLoadedCameras(world);
        CameraSyncPayload payload = new CameraSyncPayload(cameras.cameras());
        for (class_3222 player : world.method_18456()) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * The camera with that UUID in the world, or null for a null id or another kind of entity.
     */
    private static CameraEntity findCamera(class_3218 world, UUID id) {
        return id != null && world.method_66347(id) instanceof CameraEntity camera ? camera : null;
    }

    /** Applies the edit to the camera of the sender's world, as one history entry per drag, and syncs the cameras. */
    private static void editCamera(class_3222 player, String label, UUID cameraId, boolean dragEnd, BiConsumer<class_3218, CameraEntity> edit) {
        class_3218 world = player.method_51469();
        CameraEntity camera = findCamera(world, cameraId);
        if (camera != null) {
            // Camera edits use the GLOBAL scope, and the list is sent after the record.
            EditorHistoryServer.recordDragAware(player, label, EditorHistoryServer.ScopePreference.GLOBAL, dragEnd, () -> edit.accept(world, camera));
            syncCameras(world);
        }
    }

    /**
     * Spawns a camera at the payload's pose as one recorded entry, then sends every player of the
     * world the camera list.
     */
    private static void spawnCamera(class_3222 player, SpawnCameraPayload payload) {
        class_3218 world = player.method_51469();
        EditorHistoryServer.record(player, "Spawn camera", EditorHistoryServer.ScopePreference.GLOBAL, () -> {
            CameraEntity camera = CAMERA_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
            if (camera == null) {
                return;
            }
            // The entity's own yaw and pitch are set along with the camera fields below.
            camera.method_5808(payload.x(), payload.y(), payload.z(), payload.yaw(), payload.pitch());
            camera.setCameraYaw(payload.yaw());
            camera.setCameraPitch(payload.pitch());
            camera.setCameraFov(payload.fov());
            if (world.method_8649(camera)) {
                // Only a camera the world accepted is added to the registry.
                CameraRegistryState.get(world).addNew(camera);
            }
        });
        syncCameras(world);
    }

    /**
     * The rotator tool: clear stops every NPC of the world looking at the player, replace makes
     * the NPC the only one that does, and toggle turns it on or off for that NPC alone.
     */
    private static void rotatorLook(class_3222 player, RotatorLookPayload payload) {
        class_3218 world = player.method_51469();
        // Clear and replace first stop every NPC of the world that looks at this player; NPCs
        // looking at other players are left as they are.
        if (payload.mode() == RotatorLookPayload.MODE_CLEAR || payload.mode() == RotatorLookPayload.MODE_REPLACE) {
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof RalriLioEntity npc && player.method_5667().equals(npc.getLookAtPlayerTarget())) {
                    npc.setLookAtPlayer(false, null);
                }
            }
        }
        RalriLioEntity npc = findNpc(world, payload.targetNpcId());
        if (npc != null && payload.mode() != RotatorLookPayload.MODE_CLEAR) {
            // Replace always enables; toggle turns it off only for an NPC that already looks at
            // this player, and on otherwise.
            boolean enabled = payload.mode() != RotatorLookPayload.MODE_TOGGLE
                    || !(npc.isLookAtPlayerEnabled() && player.method_5667().equals(npc.getLookAtPlayerTarget()));
            npc.setLookAtPlayer(enabled, player.method_5667());
        }
    }

    /** Parents (or, with clear, unparents) the child bones and keeps the transforms the client worked out for them. */
    private static void setBoneParent(class_3222 player, SetBoneParentPayload payload) {
        List<RalriLioEntity> npcs = findNpcs(player.method_51469(), payload.targetNpcIds());
        if (npcs.isEmpty()) {
            return;
        }
        EditorHistoryServer.recordNpcTargets(player, "Bone parent", idsOf(npcs), () -> {
            for (RalriLioEntity npc : npcs) {
                RalriLioData data = npc.getPersistentData();
                PoseData pose = data.pose();
                for (String child : payload.childBoneIds()) {
                    // Every listed child bone gets the same parent, or all of them lose their
                    // override.
                    pose = payload.clear() ? pose.withoutParentOverride(child) : pose.withParentOverride(child, payload.parentBoneId());
                }
                data = data.withPose(pose);
                for (SetBoneParentPayload.PreservedTransform kept : payload.preservedTransforms()) {
                    // A preserved transform applies only to the NPC whose id it names.
                    if (npc.method_5667().equals(kept.targetNpcId())) {
                        // The payload's target type decides whether a pose part, a bone or a slot
                        // gets the kept transform.
                        data = withSubTransform(data, kept.targetType(), kept.childBoneId(), current -> new TransformF(
                                new Float3((float) kept.posX(), (float) kept.posY(), (float) kept.posZ()),
                                new Float3((float) kept.rotX(), (float) kept.rotY(), (float) kept.rotZ()),
                                new Float3((float) kept.scaleX(), (float) kept.scaleY(), (float) kept.scaleZ())));
                    }
                }
                // All of the NPC's changes are stored in one setNpcData call.
                setNpcData(npc, data);
            }
        });
    }

    /** The block NPC's special effect the operation names; other models stay as they are. */
    private static RalriLioData withBlockSpecial(RalriLioData data, SetBlockNpcSpecialPayload payload) {
        ModelData model = data.model();
        // Any model that is not a block leaves the data unchanged.
        if (!ModelData.BLOCK_TYPE.equals(model.type())) {
            return data;
        }
        BlockNpcData block = model.blockData();
        BlockNpcSpecialData special = block.specialData();
        class_2680 state = block.blockState();
        switch (payload.operation()) {
            case SetBlockNpcSpecialPayload.OP_CHEST_LID -> special = special.withChestLidAngleDegrees(payload.floatValue());
            case SetBlockNpcSpecialPayload.OP_TNT_FUSE -> special = special.withTntFuseTicks(payload.intValue());
            case SetBlockNpcSpecialPayload.OP_TNT_IGNITED -> special = special.withTntIgnited(payload.booleanValue());
            // Lit is set only on states that have that property, so a non-campfire block is
            // unchanged.
            case SetBlockNpcSpecialPayload.OP_CAMPFIRE_LIT -> state = state.method_28498(class_2741.field_12548) ? state.method_11657(class_2741.field_12548, payload.booleanValue()) : state;
            case SetBlockNpcSpecialPayload.OP_SHULKER_OPEN -> special = special.withShulkerOpenProgress(payload.floatValue());
            case SetBlockNpcSpecialPayload.OP_BEACON_ACTIVE -> special = special.withBeaconActive(payload.booleanValue());
            // Open is set only on states that have that property.
            case SetBlockNpcSpecialPayload.OP_BARREL_OPEN -> state = state.method_28498(class_2741.field_12537) ? state.method_11657(class_2741.field_12537, payload.booleanValue()) : state;
            case SetBlockNpcSpecialPayload.OP_TEXTURE_FRAME -> special = special.withTextureFrame(payload.intValue());
            case SetBlockNpcSpecialPayload.OP_PISTON_PROGRESS -> special = special.withPistonExtensionProgress(payload.floatValue());
            // An unknown operation leaves the data unchanged.
            default -> {
                return data;
            }
        }
        // The block entity data is kept; the state and special data may change.
        return data.withModel(model.withBlockData(new BlockNpcData(state, block.blockEntityNbt(), special)));
    }

    /** The data with this nametag text, colour, visibility and custom flag; the automatic name stays. */
    private static RalriLioData withNametag(RalriLioData data, String nametag, Integer color, boolean visible, boolean custom) {
        VisualModifiers v = data.visualModifiers();
        return data.withVisualModifiers(new VisualModifiers(v.hitTintEnabled(), v.hitTintStrength(), v.bodyInvisibleKeepGear(), v.bodyAlpha(),
                v.renderShadow(), nametag, color, visible, custom, v.autoName(), v.gravityEnabled(), v.burning(), v.burnFrame(),
                v.glowing(), v.glowColor(), v.tags(), v.hiddenParts(), v.crowdMetadata()));
    }

    /**
     * The data with the tag list replaced and every other visual modifier kept.
     */
    private static RalriLioData withTags(RalriLioData data, List<String> tags) {
        VisualModifiers v = data.visualModifiers();
        return data.withVisualModifiers(new VisualModifiers(v.hitTintEnabled(), v.hitTintStrength(), v.bodyInvisibleKeepGear(), v.bodyAlpha(),
                v.renderShadow(), v.nametag(), v.nametagColor(), v.nametagVisible(), v.nametagIsCustom(), v.autoName(), v.gravityEnabled(),
                v.burning(), v.burnFrame(), v.glowing(), v.glowColor(), tags, v.hiddenParts(), v.crowdMetadata()));
    }

    /**
     * The target's data with the primary's parts that the scope names: inventory the equipment,
     * animation the pose and animation states, rotation the model's rotation, skin the model and
     * appearance, and all of these for ALL (as a crowd's sync from its primary).
     */
    private static RalriLioData syncedFrom(RalriLioData target, RalriLioData primary, PrimarySyncScope scope) {
        return switch (scope) {
            case INVENTORY -> target.withEquipment(primary.equipment());
            case ANIMATION -> target.withPose(primary.pose()).withAnimationStates(primary.animationStates());
            // Rotation takes the primary's angles and quaternion and keeps the target's position,
            // scale and linked scale.
            case ROTATION -> target.withTransform(new TransformD(target.transform().pos(), primary.transform().rot(), target.transform().scale(),
                    target.transform().linkedScale(), primary.transform().rotQuat()));
            case SKIN -> target.withModel(primary.model()).withAppearance(primary.appearance());
            // ALL copies the same parts as a crowd's sync_from_primary does.
            case ALL -> target.withModel(primary.model()).withAppearance(primary.appearance()).withPose(primary.pose())
                    .withEquipment(primary.equipment()).withAnimationStates(primary.animationStates());
        };
    }

    /** Every other NPC and frozen NPC of the world carrying the tag takes the source NPC's parts that the scope names. */
    private static void syncTagToPrimary(class_3222 player, SyncTagToPrimaryPayload payload) {
        class_3218 world = player.method_51469();
        RalriLioEntity source = findNpc(world, payload.sourceEntityId());
        // The tag is trimmed; a blank tag, or a source that is not a live NPC, does nothing.
        String tag = payload.tag().trim();
        if (source == null || tag.isEmpty()) {
            return;
        }
        List<UUID> members = new ArrayList<>();
        for (class_1297 entity : world.method_27909()) {
            // The source NPC is excluded, and live NPCs are matched through getData.
            if (entity instanceof RalriLioEntity npc && npc != source && npc.getData().visualModifiers().tags().contains(tag)) {
                members.add(npc.method_5667());
            }
        }
        List<class_2338> frozenMembers = new ArrayList<>();
        // Frozen members are found through the world's frozen NPC index.
        for (class_2338 pos : FrozenNpcRegistryState.get(world).positions()) {
            FrozenNpcBlockEntity frozen = findFrozen(world, pos);
            if (frozen != null && frozen.getNpcData().visualModifiers().tags().contains(tag)) {
                frozenMembers.add(pos);
            }
        }
        // The primary's data is read once, so every member receives the same values.
        RalriLioData primary = source.getPersistentData();
        // Live and frozen members are recorded as two separate entries.
        editNpcs(player, "Sync to primary", members, true, data -> syncedFrom(data, primary, payload.scope()));
        editFrozen(player, "Sync to primary", frozenMembers, (w, frozen) -> frozen.setNpcData(syncedFrom(frozen.getNpcData(), primary, payload.scope())));
    }

    /** The data with its model position offset set to zero (its NPC stands there instead). */
    private static RalriLioData withoutModelOffset(RalriLioData data) {
        TransformD t = data.transform();
        // Rotation, scale and quaternion are kept.
        return data.withTransform(new TransformD(Double3.ZERO, t.rot(), t.scale(), t.linkedScale(), t.rotQuat()));
    }

    /** The scene's saved position of entry i (scene_positions), or null when it has none. */
    private static class_243 scenePosition(class_2487 scene, int i) {
        class_2499 positions = scene.method_68569("scene_positions");
        // A missing index or a non-compound entry gives null; missing coordinates read as 0.
        return i < positions.size() && positions.get(i) instanceof class_2487 pos
                ? new class_243(pos.method_68563("x", 0.0), pos.method_68563("y", 0.0), pos.method_68563("z", 0.0)) : null;
    }

    /**
     * Spawns a scene preset: its NPCs (entry i at the anchor plus its saved position less the
     * primary's, both with their model offsets), riding as its scene_attachments say, frozen where
     * an entry is a frozen_block, and its scene_cameras placed the same way. The primary NPC has
     * the payload's UUID; when an NPC with that UUID already stands in the world (a preset applied
     * in place), it is the primary and is not spawned again. Recorded as one entry.
     */
    private static void spawnScene(class_3222 player, SpawnScenePayload payload) {
        class_3218 world = player.method_51469();
        // Unreadable text gives a null scene, so no list is found and the scene spawns nothing.
        class_2487 scene = readNbt(payload.sceneData());
        class_2499 npcs = new class_2499();
        // The first of these keys that the scene has is the NPC list.
        for (String key : new String[] {"npcs", "entities", "members", "actors"}) {
            if (scene != null && scene.method_10545(key)) {
                npcs = scene.method_68569(key);
                break;
            }
        }
        if (npcs.isEmpty()) {
            return;
        }
        class_2499 idList = scene.method_68569("scene_entity_ids");
        List<String> sceneIds = new ArrayList<>();
        for (int i = 0; i < npcs.size(); i++) {
            String id = i < idList.size() && idList.get(i) instanceof class_2519 text ? text.comp_3831().trim() : "";
            // Blank or repeated scene ids are replaced by "e" and the index, so ["a", "", "a"]
            // becomes ["a", "e1", "e2"].
            sceneIds.add(id.isEmpty() || sceneIds.contains(id) ? "e" + i : id);
        }
        // The payload's scene id picks the primary; otherwise primary_index is clamped into range,
        // so 7 with three NPCs gives 2.
        int primaryIndex = sceneIds.contains(payload.primarySceneId()) ? sceneIds.indexOf(payload.primarySceneId())
                : class_3532.method_15340(scene.method_68083("primary_index", 0), 0, npcs.size() - 1);
        class_243 anchor = new class_243(payload.anchorX(), payload.anchorY(), payload.anchorZ());
        class_243 primarySaved = scenePosition(scene, primaryIndex);
        // Positions are measured from the primary's saved position plus its model offset, with the
        // anchor standing in when it has no saved position.
        class_243 primaryPos = (primarySaved != null ? primarySaved : anchor).method_1019(npcs.get(primaryIndex) instanceof class_2487 primaryNbt
                ? modelOffset(RalriLioData.fromNbt(primaryNbt, world.method_30349())) : class_243.field_1353);
        // An NPC that already has the primary's UUID is reused instead of a new spawn.
        RalriLioEntity existingPrimary = findNpc(world, payload.primaryNpcUuid());
        // The record is opened before any spawn and finished after the freezes below.
        EditorHistoryServer.DeferredRecord record = EditorHistoryServer.beginDeferred(player, "Spawn scene", EditorHistoryServer.ScopePreference.GLOBAL);
        Map<String, RalriLioEntity> spawned = new HashMap<>();
        List<RalriLioEntity> toFreeze = new ArrayList<>();
        Set<String> reservedNames = new HashSet<>();
        for (int i = 0; i < npcs.size(); i++) {
            if (!(npcs.get(i) instanceof class_2487 npcNbt)) {
                continue;
            }
            // Only the primary entry can reuse an existing NPC.
            RalriLioEntity npc = i == primaryIndex ? existingPrimary : null;
            if (npc == null) {
                RalriLioData data = RalriLioData.fromNbt(npcNbt, world.method_30349());
                class_243 saved = scenePosition(scene, i);
                // Entry i lands at anchor + (saved + model offset - primaryPos), so the primary
                // lands exactly at the anchor; an entry without a saved position also lands at the
                // anchor.
                class_243 pos = saved != null ? anchor.method_1019(saved.method_1019(modelOffset(data)).method_1020(primaryPos)) : anchor;
                // The model offset is zeroed because it is now part of the world position; the
                // primary takes the payload's UUID.
                npc = spawnNpc(world, withoutModelOffset(data), pos.field_1352, pos.field_1351, pos.field_1350, reservedNames,
                        i == primaryIndex ? payload.primaryNpcUuid() : null);
            }
            if (npc != null) {
                spawned.put(sceneIds.get(i), npc);
                // Frozen entries are frozen only after the riding links below are made.
                if (npcNbt.method_68566("frozen_block", false)) {
                    toFreeze.add(npc);
                }
            }
        }
        for (class_2520 element : scene.method_68569("scene_attachments")) {
            if (element instanceof class_2487 link && link.method_68566("enabled", true)) {
                RalriLioEntity passenger = spawned.get(link.method_68564("passenger_id", "").trim());
                RalriLioEntity vehicle = spawned.get(link.method_68564("vehicle_id", "").trim());
                // Self-links and a direct reverse of an existing ride are skipped.
                if (passenger != null && vehicle != null && passenger != vehicle && vehicle.method_5854() != passenger) {
                    passenger.method_5873(vehicle, true, false);
                }
            }
        }
        for (class_2520 element : scene.method_68569("scene_cameras")) {
            if (element instanceof class_2487 cameraNbt) {
                CameraEntity camera = CAMERA_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
                // Cameras are placed relative to primaryPos in the same way, with no model offset
                // of their own.
                class_243 pos = anchor.method_1019(new class_243(cameraNbt.method_68563("x", 0.0), cameraNbt.method_68563("y", 0.0), cameraNbt.method_68563("z", 0.0)).method_1020(primaryPos));
                if (camera != null) {
                    new CameraState(camera.method_5667(), 1, pos.field_1352, pos.field_1351, pos.field_1350, cameraNbt.method_66563("yaw", 0.0F),
                            cameraNbt.method_66563("pitch", 0.0F), cameraNbt.method_66563("roll", 0.0F), cameraNbt.method_66563("fov", CameraState.DEFAULT_FOV),
                            cameraNbt.method_68566("locked", false)).applyTo(camera);
                    // Only a camera the world accepted joins the registry.
                    if (world.method_8649(camera)) {
                        CameraRegistryState.get(world).addNew(camera);
                    }
                }
            }
        }
        // Freezing after the attachments lets the frozen blocks keep their passengers.
        toFreeze.forEach(npc -> freezeNpc(world, npc));
        EditorHistoryServer.finishDeferred(player, record);
        syncCameras(world);
        syncFrozenNpcIndex(world);
    }

    /**
     * Copies each source NPC by delta blocks, with its data and the riding links among the
     * sources; the copies come in source order, null where one could not be added.
     */
    private static List<RalriLioEntity> copyNpcs(class_3218 world, List<RalriLioEntity> sources, class_243 delta) {
        List<RalriLioEntity> copies = new ArrayList<>();
        Set<String> reservedNames = new HashSet<>();
        for (RalriLioEntity source : sources) {
            // Each copy stands at its source's position plus the delta; a zero delta copies in
            // place.
            class_243 pos = source.method_73189().method_1019(delta);
            copies.add(spawnNpc(world, source.getPersistentData(), pos.field_1352, pos.field_1351, pos.field_1350, reservedNames, null));
        }
        for (int i = 0; i < sources.size(); i++) {
            // Only a vehicle that is itself among the sources is linked; a vehicle outside the
            // selection gives -1.
            int vehicle = sources.indexOf(sources.get(i).method_5854());
            if (vehicle >= 0 && copies.get(i) != null && copies.get(vehicle) != null) {
                // A link is made only when both copies exist.
                copies.get(i).method_5873(copies.get(vehicle), true, false);
            }
        }
        return copies;
    }

    /**
     * Copies the sources where they stand and answers with the copies' ids in source order and the
     * primary's copy, or with a failure when a source is missing.
     */
    private static void duplicateInPlace(class_3222 player, DuplicateInPlacePayload payload) {
        class_3218 world = player.method_51469();
        // Repeated source ids are dropped, keeping first order.
        List<UUID> sourceIds = new ArrayList<>(new LinkedHashSet<>(payload.sourceIds()));
        List<RalriLioEntity> sources = findNpcs(world, sourceIds);
        int primary = sourceIds.indexOf(payload.primarySourceId());
        // Failure when nothing is found, when any listed source is missing, or when the primary is
        // not among the sources.
        if (sources.isEmpty() || sources.size() != sourceIds.size() || primary < 0) {
            ServerPlayNetworking.send(player, DuplicateInPlaceResultPayload.failure(payload.requestId()));
            return;
        }
        List<RalriLioEntity> copies = new ArrayList<>();
        EditorHistoryServer.recordCreatedNpcTargets(player, "Duplicate NPCs", () -> {
            copies.addAll(copyNpcs(world, sources, class_243.field_1353));
            // The record lists only the copies that were added.
            return idsOf(copies.stream().filter(Objects::nonNull).toList());
        });
        // When any copy could not be added, the answer is a failure.
        if (copies.contains(null)) {
            ServerPlayNetworking.send(player, DuplicateInPlaceResultPayload.failure(payload.requestId()));
            return;
        }
        // With every source found, copies follow the id order, so the primary's copy sits at the
        // primary's index.
        ServerPlayNetworking.send(player, new DuplicateInPlaceResultPayload(payload.requestId(), idsOf(copies), copies.get(primary).method_5667()));
    }

    /**
     * Runs the payload's operation: a duplicate without variants, a mirror of the selection about
     * the primary, or a freeze into blocks.
     */
    private static void duplicateMirrorTool(class_3222 player, ToolDuplicateMirrorPayload payload) {
        switch (payload.operation()) {
            // An empty variant list makes pickVariant return null, so the copies keep their data.
            case ToolDuplicateMirrorPayload.OP_DUPLICATE -> duplicateTool(player, payload.sourceIds(), payload.primaryId(), payload.useFormation(),
                    payload.countX(), payload.countZ(), payload.dx(), payload.dy(), payload.dz(),
                    new double[] {payload.noiseMinX(), payload.noiseMaxX(), payload.noiseMinY(), payload.noiseMaxY(), payload.noiseMinZ(), payload.noiseMaxZ()},
                    payload.faceTargetId(), payload.dupMode(), payload.spacing(), payload.radius(), payload.circleLayerCount(), payload.circleLayerOffset(),
                    new DuplicatePlacementResolver.Options(payload.groundSnap(), payload.rejectInsideBlocks(), payload.clearPlants(),
                            DuplicatePlacementResolver.parseBlockedBlockIds(payload.blockedBlockIds()), DuplicatePlacementResolver.parseBlockedBlockIds(payload.allowedBlockIds())),
                    new class_2499());
            case ToolDuplicateMirrorPayload.OP_MIRROR -> {
                class_3218 world = player.method_51469();
                RalriLioEntity primary = findNpc(world, payload.primaryId());
                List<RalriLioEntity> npcs = findNpcs(world, payload.sourceIds());
                // The mirror centre is the primary, else the first found source, else the player.
                class_243 center = (primary != null ? primary : npcs.isEmpty() ? player : npcs.get(0)).method_73189();
                boolean alongX = payload.axis() == ToolDuplicateMirrorPayload.AXIS_X;
                forNpcs(player, "Mirror NPCs", payload.sourceIds(), npc -> {
                    // Across X the new x is 2 times the centre minus x, so centre 10 and x 13 give
                    // 7; otherwise z is mirrored the same way.
                    npc.applyEditorPosition(alongX ? 2.0 * center.field_1352 - npc.method_23317() : npc.method_23317(), npc.method_23318(),
                            alongX ? npc.method_23321() : 2.0 * center.field_1350 - npc.method_23321());
                    if (payload.mirrorYaw()) {
                        RalriLioData data = npc.getPersistentData();
                        Float3 rot = data.transform().rot();
                        // The Y angle becomes its negation across X and 180 minus itself across Z:
                        // 30 gives -30 or 150.
                        setNpcData(npc, data.withTransform(new TransformD(data.transform().pos(),
                                wrapped(new Float3(rot.x(), alongX ? -rot.y() : 180.0F - rot.y(), rot.z())), data.transform().scale(), data.transform().linkedScale())));
                    }
                });
            }
            // Freeze goes through the same code as FreezeNpcPayload.
            case ToolDuplicateMirrorPayload.OP_FREEZE_AS_BLOCK -> freezeNpcs(player, payload.sourceIds());
            default -> {
            }
        }
    }

    /**
     * The duplicate tools: copies of the sources (the whole selection around the primary with a
     * formation, else each source on its own) at the layout's positions (a line, a grid or
     * rings), each moved by random noise within its ranges, kept only where the placement options
     * allow, facing the face target when there is one, and dressed as a variant chosen by weight
     * when variants are given. Recorded as one entry; the sender gets the copies' ids.
     */
    private static void duplicateTool(class_3222 player, List<UUID> sourceIds, UUID primaryId, boolean useFormation, int countX, int countZ,
            double dx, double dy, double dz, double[] noise, UUID faceTargetId, int dupMode, double spacing, double radius, int layers,
            double layerOffset, DuplicatePlacementResolver.Options options, class_2499 variants) {
        // The counts per axis are capped at MAX_COUNT_PER_AXIS before any position is made.
        class_3218 world = player.method_51469();
        List<RalriLioEntity> sources = findNpcs(world, sourceIds);
        RalriLioEntity primary = findNpc(world, primaryId);
        class_1297 faceTarget = faceTargetId != null ? world.method_66347(faceTargetId) : null;
        int xs = Math.min(countX, ToolDuplicateMirrorPayload.MAX_COUNT_PER_AXIS);
        int zs = Math.min(countZ, ToolDuplicateMirrorPayload.MAX_COUNT_PER_AXIS);
        List<List<RalriLioEntity>> groups = new ArrayList<>();
        // With a formation the whole selection is one group; otherwise each source is a group of
        // its own.
        if (useFormation && !sources.isEmpty()) {
            groups.add(sources);
        } else {
            sources.forEach(source -> groups.add(List.of(source)));
        }
        Random random = new Random();
        List<UUID> created = EditorHistoryServer.recordCreatedNpcTargets(player, "Duplicate NPCs", () -> {
            List<RalriLioEntity> copies = new ArrayList<>();
            for (List<RalriLioEntity> group : groups) {
                // A group's base is the primary when the group holds it, otherwise its first NPC.
                class_243 base = (group.contains(primary) ? primary : group.get(0)).method_73189();
                // Line and circle layouts use only countX; circle counts come with radius and
                // layers.
                List<class_243> positions = switch (dupMode) {
                    case ToolDuplicateMirrorPayload.MODE_LINE -> DuplicatePositionComputer.computeLinePositions(base, xs, spacing, dx, dy, dz);
                    case ToolDuplicateMirrorPayload.MODE_CIRCLE -> DuplicatePositionComputer.computeCirclePositions(base, xs, radius, layers, layerOffset);
                    default -> DuplicatePositionComputer.computeSquarePositions(base, xs, zs, dx, dy, dz);
                };
                for (class_243 position : positions) {
                    // Noise adds a uniform value in [min, max) to each axis; min -1 and max 1 move
                    // up to one block either way.
                    class_243 candidate = position.method_1031(noise[0] + random.nextDouble() * (noise[1] - noise[0]),
                            noise[2] + random.nextDouble() * (noise[3] - noise[2]), noise[4] + random.nextDouble() * (noise[5] - noise[4]));
                    RalriLioEntity anchor = group.contains(primary) ? primary : group.get(0);
                    // Placement uses the anchor's size, and is told whether the anchor's model is
                    // a block.
                    DuplicatePlacementResolver.Result placed = DuplicatePlacementResolver.resolve(world, candidate, anchor.method_17681(), anchor.method_17682(),
                            options, ModelData.BLOCK_TYPE.equals(anchor.getData().model().type()));
                    // A rejected position is skipped; nothing is spawned there.
                    if (placed == null) {
                        continue;
                    }
                    // Blocks the resolver asks to clear are set to air before the copies appear.
                    placed.clearBlocks().forEach(pos -> world.method_8652(pos, class_2246.field_10124.method_9564(), 3));
                    // One variant per position, shared by every copy of the group at that
                    // position.
                    UnaryOperator<RalriLioData> variant = pickVariant(world, variants, random);
                    // The whole group moves by the placed position minus the base, keeping its
                    // formation and riding links.
                    for (RalriLioEntity copy : copyNpcs(world, group, placed.position().method_1020(base))) {
                        if (copy == null) {
                            continue;
                        }
                        RalriLioData data = copy.getPersistentData();
                        if (variant != null) {
                            data = variant.apply(data);
                        }
                        if (faceTarget != null) {
                            // Yaw is atan2 of the z and x distances in degrees minus 90; a face
                            // target along +x gives -90, so the model Y becomes 180 - (-90) = 270,
                            // wrapped to -90.
                            float yaw = (float) (Math.toDegrees(Math.atan2(faceTarget.method_23321() - copy.method_23321(), faceTarget.method_23317() - copy.method_23317())) - 90.0);
                            data = data.withTransform(new TransformD(data.transform().pos(), new Float3(data.transform().rot().x(), class_3532.method_15393(180.0F - yaw),
                                    data.transform().rot().z()), data.transform().scale(), data.transform().linkedScale()));
                        }
                        // setNpcData may respawn the copy, so the returned entity is the one
                        // recorded.
                        copies.add(setNpcData(copy, data));
                    }
                }
            }
            return idsOf(copies);
        });
        // The sender gets the ids of every copy that was made.
        ServerPlayNetworking.send(player, new ToolResultPayload(created));
    }

    /**
     * A variant of the list chosen by weight, as the edit it makes: each slot it pins, or a random
     * entry of each slot it pools, replaces that part of the data, and its tags replace the NPC's
     * when it overrides them. Null when the list holds no variant.
     */
    private static UnaryOperator<RalriLioData> pickVariant(class_3218 world, class_2499 variants, Random random) {
        List<Variant> pool = new ArrayList<>();
        int total = 0;
        // Only compound elements count toward the pool and the total weight.
        for (class_2520 element : variants) {
            if (element instanceof class_2487 compound) {
                Variant variant = Variant.fromNbt(compound);
                pool.add(variant);
                total += variant.weight();
            }
        }
        if (pool.isEmpty()) {
            return null;
        }
        // A roll in [0, total) walks down the weights: with weights 3 and 1, rolls 0 to 2 pick the
        // first and 3 picks the second.
        int roll = random.nextInt(total);
        // The last variant is the default if the walk never goes below zero.
        Variant chosen = pool.get(pool.size() - 1);
        for (Variant variant : pool) {
            roll -= variant.weight();
            if (roll < 0) {
                chosen = variant;
                break;
            }
        }
        Map<Variant.Slot, class_2487> values = new HashMap<>();
        for (Variant.Slot slot : Variant.Slot.values()) {
            // A pinned slot uses its value; a non-empty pool picks one entry at random now, so
            // every copy of this position gets the same pick.
            if (chosen.slot(slot) instanceof Variant.SlotValue.Pinned pinned) {
                values.put(slot, pinned.value());
            } else if (chosen.slot(slot) instanceof Variant.SlotValue.Pool entries && !entries.entries().isEmpty()) {
                values.put(slot, entries.entries().get(random.nextInt(entries.entries().size())));
            }
        }
        // A final copy of the choice for the lambda.
        Variant picked = chosen;
        class_7225.class_7874 registries = world.method_30349();
        // Slots apply in a fixed order; skin and cloak each rebuild the appearance while keeping
        // the other part.
        return data -> {
            RalriLioData result = data;
            class_2487 value;
            if ((value = values.get(Variant.Slot.MODEL)) != null) {
                result = result.withModel(ModelData.fromNbt(value, registries));
            }
            if ((value = values.get(Variant.Slot.ARMOR)) != null) {
                result = result.withEquipment(EquipmentData.fromNbt(value, registries));
            }
            if ((value = values.get(Variant.Slot.SKIN)) != null) {
                result = result.withAppearance(new AppearanceData(SkinData.fromNbt(value), result.appearance().cape()));
            }
            if ((value = values.get(Variant.Slot.CLOAK)) != null) {
                result = result.withAppearance(new AppearanceData(result.appearance().skin(), CapeData.fromNbt(value)));
            }
            if ((value = values.get(Variant.Slot.POSE)) != null) {
                result = result.withPose(PoseData.fromNbt(value));
            }
            if ((value = values.get(Variant.Slot.ANIMATION)) != null) {
                result = result.withAnimationStates(AnimationStates.fromNbt(value));
            }
            if ((value = values.get(Variant.Slot.NAMETAG)) != null) {
                Variant.NametagEntry nametag = Variant.NametagEntry.fromNbt(value);
                // The nametag counts as custom only when its name is not blank.
                result = withNametag(result, nametag.name(), nametag.color(), nametag.visible(), !nametag.name().isBlank());
            }
            // Overriding tags replaces the NPC's whole tag list; otherwise the tags stay.
            return picked.tagsOverride() ? withTags(result, picked.tags()) : result;
        };
    }
}
