package com.ralrilio;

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
import com.ralrilio.data.CrowdMetadata;
import com.ralrilio.data.CrowdRegistryState;
import com.ralrilio.data.FrozenNpcRegistryState;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.Float3;
import com.ralrilio.entity.CameraEntity;
import com.ralrilio.entity.FrozenNpcBlock;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1657;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4970;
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
    public static final String MOD_ID = "ralrilio";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static final class_2960 RALRILIO_ITEM_GROUP_ID = id("main");

    // Entity types. NPCs with a player model use PLAYER_NPC_ENTITY_TYPE, all others
    // MOB_NPC_ENTITY_TYPE (see entityTypeFor); both make a RalriLioEntity.
    public static final class_1299<RalriLioEntity> PLAYER_NPC_ENTITY_TYPE = npcEntityType("player_npc");
    public static final class_1299<RalriLioEntity> MOB_NPC_ENTITY_TYPE = npcEntityType("mob_npc");
    public static final class_1299<CameraEntity> CAMERA_ENTITY_TYPE = class_1299.class_1300
            .<CameraEntity>method_5903(CameraEntity::new, class_1311.field_17715)
            .method_17687(0.5F, 0.5F)
            .method_5905(class_5321.method_29179(class_7924.field_41266, id("camera")));

    // The block a frozen NPC leaves where it stood, and its block entity.
    public static final class_2248 FROZEN_NPC_BLOCK = new FrozenNpcBlock(class_4970.class_2251.method_9637()
            .method_63500(class_5321.method_29179(class_7924.field_41254, id("frozen_npc")))
            .method_22488());
    public static final class_2591<FrozenNpcBlockEntity> FROZEN_NPC_BLOCK_ENTITY_TYPE =
            new class_2591<>(FrozenNpcBlockEntity::new, Set.of(FROZEN_NPC_BLOCK));

    // The studio's tools. The client's use and attack handlers tell them apart by identity.
    public static final class_1792 NPC_WAND = toolItem("npc_wand");
    public static final class_1792 NPC_DELETE = toolItem("npc_delete");
    public static final class_1792 NPC_CAMERA = toolItem("npc_camera");
    public static final class_1792 NPC_DEACTIVATOR = toolItem("npc_deactivator");
    public static final class_1792 NPC_ROTATOR = toolItem("npc_rotator");

    public static final class_1761 RALRILIO_ITEM_GROUP = FabricItemGroup.builder()
            .method_47320(() -> new class_1799(NPC_WAND))
            .method_47321(class_2561.method_43470("RalriLio"))
            .method_47317((displayContext, entries) -> {
                entries.method_45421(NPC_WAND);
                entries.method_45421(NPC_DELETE);
                entries.method_45421(NPC_CAMERA);
                entries.method_45421(NPC_DEACTIVATOR);
                entries.method_45421(NPC_ROTATOR);
            })
            .method_47324();

    // Channel ids of the payloads in com.ralrilio.network.
    public static final class_2960 APPLY_IMPORTED_ANIMATION_FRAME_PACKET = id("apply_imported_animation_frame");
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
    public static final class_2960 DUPLICATE_IN_PLACE_RESULT_PACKET = id("duplicate_in_place_result");
    public static final class_2960 EDIT_OPERATION_PACKET = id("edit_operation");
    public static final class_2960 EDITOR_HISTORY_APPLY_PACKET = id("editor_history_apply");
    public static final class_2960 EDITOR_HISTORY_APPLY_RESULT_PACKET = id("editor_history_apply_result");
    public static final class_2960 EDITOR_HISTORY_RECORDED_PACKET = id("editor_history_recorded");
    public static final class_2960 EDITOR_NOCLIP_PACKET = id("editor_noclip");
    public static final class_2960 FREEZE_NPC_PACKET = id("freeze_npc");
    public static final class_2960 FROZEN_BLOCK_PREVIEW_SYNC_PACKET = id("frozen_block_preview_sync");
    public static final class_2960 FROZEN_BLOCKS_MOVED_PACKET = id("frozen_blocks_moved");
    public static final class_2960 FROZEN_NPC_INDEX_SYNC_PACKET = id("frozen_npc_index_sync");
    public static final class_2960 MOVE_FROZEN_BLOCK_PACKET = id("move_frozen_block");
    public static final class_2960 MOVE_FROZEN_BLOCKS_DELTA_PACKET = id("move_frozen_blocks_delta");
    public static final class_2960 EDIT_OPERATION_MULTI_PACKET = id("edit_operation_multi");
    public static final class_2960 OPEN_EDITOR_PACKET = id("open_editor");
    public static final class_2960 PASTE_NPC_PACKET = id("paste_npc");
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
    public static final class_2960 TOOL_RESULT_PACKET = id("tool_result");
    public static final class_2960 UPDATE_CAMERA_PACKET = id("update_camera");
    public static final class_2960 UPDATE_FROZEN_GRAVITY_PACKET = id("update_frozen_gravity");
    public static final class_2960 UPDATE_FROZEN_ROTATION_PACKET = id("update_frozen_rotation");
    public static final class_2960 UPDATE_FROZEN_TRANSFORM_PACKET = id("update_frozen_transform");

    private static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    private static class_1299<RalriLioEntity> npcEntityType(String path) {
        return class_1299.class_1300.<RalriLioEntity>method_5903(RalriLioEntity::new, class_1311.field_17715)
                .method_17687(0.6F, 1.8F)
                .method_5905(class_5321.method_29179(class_7924.field_41266, id(path)));
    }

    private static class_1792 toolItem(String path) {
        return new class_1792(new class_1792.class_1793()
                .method_63686(class_5321.method_29179(class_7924.field_41197, id(path)))
                .method_7889(1));
    }

    @Override
    public void onInitialize() {
        // The bone registries are read first: the player renderer and the editor look bones up in
        // them.
        BoneRegistryManager.loadRegistries();
        registerContent();
        registerPayloadTypes();
        LOGGER.info("RalriLio initialised");
    }

    /**
     * Registers the entity types (with the NPCs' default attributes), the frozen NPC block and its
     * block entity type, the tools and the item group, under the ids their keys were built with.
     */
    private static void registerContent() {
        class_2378.method_10230(class_7923.field_41177, id("player_npc"), PLAYER_NPC_ENTITY_TYPE);
        class_2378.method_10230(class_7923.field_41177, id("mob_npc"), MOB_NPC_ENTITY_TYPE);
        class_2378.method_10230(class_7923.field_41177, id("camera"), CAMERA_ENTITY_TYPE);
        FabricDefaultAttributeRegistry.register(PLAYER_NPC_ENTITY_TYPE, RalriLioEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(MOB_NPC_ENTITY_TYPE, RalriLioEntity.createAttributes());

        class_2378.method_10230(class_7923.field_41175, id("frozen_npc"), FROZEN_NPC_BLOCK);
        class_2378.method_10230(class_7923.field_41181, id("frozen_npc"), FROZEN_NPC_BLOCK_ENTITY_TYPE);

        class_2378.method_10230(class_7923.field_41178, id("npc_wand"), NPC_WAND);
        class_2378.method_10230(class_7923.field_41178, id("npc_delete"), NPC_DELETE);
        class_2378.method_10230(class_7923.field_41178, id("npc_camera"), NPC_CAMERA);
        class_2378.method_10230(class_7923.field_41178, id("npc_deactivator"), NPC_DEACTIVATOR);
        class_2378.method_10230(class_7923.field_41178, id("npc_rotator"), NPC_ROTATOR);

        class_2378.method_10230(class_7923.field_44687, RALRILIO_ITEM_GROUP_ID, RALRILIO_ITEM_GROUP);
    }

    /**
     * The entity type an NPC with this data should have: player models (ModelData.isPlayerNpc,
     * also for null data) use PLAYER_NPC_ENTITY_TYPE, every other model MOB_NPC_ENTITY_TYPE.
     */
    public static class_1299<RalriLioEntity> entityTypeFor(RalriLioData data) {
        if (data == null || data.model() == null || data.model().isPlayerNpc()) {
            return PLAYER_NPC_ENTITY_TYPE;
        }
        return MOB_NPC_ENTITY_TYPE;
    }

    /**
     * Whether the type is one of this mod's own NPC types (not the camera).
     */
    public static boolean isOwnNpcType(class_1299<?> type) {
        return type != null && (type == PLAYER_NPC_ENTITY_TYPE || type == MOB_NPC_ENTITY_TYPE);
    }

    /**
     * Sends the player a message with the mod's "[RalriLio] " prefix, in chat or, when
     * actionBar is set, above the hotbar. A null player or message sends nothing.
     */
    public static void sendStudioMessage(class_1657 player, String message, boolean actionBar) {
        if (message == null) {
            return;
        }
        sendStudioMessage(player, class_2561.method_43470(message), actionBar);
    }

    public static void sendStudioMessage(class_1657 player, class_2561 message, boolean actionBar) {
        if (player == null || message == null) {
            return;
        }
        player.method_7353(class_2561.method_43470("[RalriLio] ").method_10852(message), actionBar);
    }

    /**
     * A frozen NPC block entity loaded on the server: its position joins the world's frozen NPC
     * index and, when its NPC belongs to a crowd, that crowd's frozen members.
     */
    public static void registerLoadedFrozenNpcBlock(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) {
            return;
        }
        FrozenNpcRegistryState.get(world).add(pos);
        if (world.method_8321(pos) instanceof FrozenNpcBlockEntity frozen) {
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
        if (npc == null || !(npc.method_73183() instanceof class_3218 world) || npc.method_31481()) {
            return false;
        }
        RalriLioData data = npc.getData();
        CrowdMetadata metadata = crowdMetadataOf(data);
        if (!metadata.hasCrowd()) {
            return false;
        }
        List<CrowdRegistryState.PendingOperation> operations = CrowdRegistryState.get(world).operationsAfter(metadata);
        if (operations.isEmpty()) {
            return false;
        }
        for (CrowdRegistryState.PendingOperation operation : operations) {
            switch (operation.type()) {
                case CrowdRegistryState.OP_DELETE -> {
                    npc.method_31472();
                    return true;
                }
                case CrowdRegistryState.OP_ROTATE_Y_DELTA -> data = rotatedY(data, (float) operation.a());
                case CrowdRegistryState.OP_SYNC_FROM_PRIMARY -> data = syncedFromPrimary(world, data, operation.payload(), npc.method_5667());
                default -> {
                }
            }
        }
        long revision = operations.get(operations.size() - 1).revision();
        npc.setData(data.withVisualModifiers(data.visualModifiers().withCrowdMetadata(metadata.withRevision(revision))));
        return true;
    }

    /**
     * The same for a frozen NPC block: "rotate_y_delta" turns its Y rotation, "sync_from_primary"
     * copies the primary's data into it, and "delete" puts back the block it replaced and drops it
     * from the frozen NPC index and its crowd. Returns whether any operation was applied.
     */
    public static boolean applyPendingCrowdOperations(class_1937 world, FrozenNpcBlockEntity frozen) {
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
        class_2338 pos = frozen.method_11016();
        float yRotation = frozen.getYRotation();
        for (CrowdRegistryState.PendingOperation operation : operations) {
            switch (operation.type()) {
                case CrowdRegistryState.OP_DELETE -> {
                    removeFrozenNpc(serverWorld, pos, frozen, metadata);
                    return true;
                }
                case CrowdRegistryState.OP_ROTATE_Y_DELTA -> yRotation += (float) operation.a();
                case CrowdRegistryState.OP_SYNC_FROM_PRIMARY -> data = syncedFromPrimary(serverWorld, data, operation.payload(), frozen.getEffectiveNpcId());
                default -> {
                }
            }
        }
        long revision = operations.get(operations.size() - 1).revision();
        frozen.setNpcData(data.withVisualModifiers(data.visualModifiers().withCrowdMetadata(metadata.withRevision(revision))));
        if (yRotation != frozen.getYRotation()) {
            frozen.setYRotation(yRotation);
        }
        frozen.method_5431();
        class_2680 state = serverWorld.method_8320(pos);
        serverWorld.method_8413(pos, state, state, 3);
        return true;
    }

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
        if (transform == null || deltaDegrees == 0.0F || !Float.isFinite(deltaDegrees)) {
            return data;
        }
        Float3 rot = transform.rot();
        Quaternionf quat = transform.rotQuat() != null
                ? new Quaternionf().rotationY((float) Math.toRadians(deltaDegrees)).mul(transform.rotQuat())
                : null;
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
            primaryId = payload != null && !payload.isBlank() ? UUID.fromString(payload.trim()) : null;
        } catch (IllegalArgumentException ignored) {
            primaryId = null;
        }
        if (primaryId == null || primaryId.equals(selfId)) {
            return data;
        }
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof RalriLioEntity primary && primaryId.equals(primary.method_5667())) {
                RalriLioData source = primary.getPersistentData();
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
        class_2680 restoreState = frozen.hasReplacedBlock() ? frozen.getReplacedBlockState() : null;
        class_2487 restoreBlockEntityNbt = frozen.getReplacedBlockEntityNbt();
        world.method_8652(pos, restoreState != null ? restoreState : class_2246.field_10124.method_9564(), 3);
        if (restoreBlockEntityNbt != null && world.method_8321(pos) instanceof class_2586 restored) {
            restored.method_58690(class_11352.method_71417(class_8942.field_60348, world.method_30349(), restoreBlockEntityNbt.method_10553()));
        }
        CrowdRegistryState.get(world).removeFrozenMember(metadata.crowdId(), pos);
        FrozenNpcRegistryState.get(world).remove(pos);
    }

    /**
     * Payloads sent by the client go client-to-server; those that the client receives go
     * server-to-client.
     */
    private static void registerPayloadTypes() {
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
}
