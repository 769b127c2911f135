/*
 * Client-side setup for the NPC studio: one initializer registers renderers, model layers, a
 * resource-reload hook, client commands, HUD drawers, network receivers and the input callbacks
 * for the wand, rotator, delete, deactivator and camera tools. Most handlers only route work to
 * static state holders such as RalriLioEditorState, CameraManager and CustomModelDebug, so the
 * selection, camera and debug flags they change are shared with the editor screens and renderers.
 * Network receivers read the payload where they run and defer the work through client.execute.
 * Five instance fields carry per-tick state between ticks: edge detection for ESC and the
 * delete-mode toggle, the delete-warning counter and whether the editor noclip request has been
 * sent. Disconnect clears those fields along with every editor, camera and history holder.
 */
package com.ralrilio;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.ralrilio.client.CameraControlHandler;
import com.ralrilio.client.CameraEntityRenderer;
import com.ralrilio.client.CameraGuideOverlay;
import com.ralrilio.client.CameraListOverlay;
import com.ralrilio.client.CameraManager;
import com.ralrilio.client.CameraWorldOverlayRenderer;
import com.ralrilio.client.FrozenBlockPreviewClientState;
import com.ralrilio.client.FrozenNpcBlockEntityRenderer;
import com.ralrilio.client.FrozenNpcIndexClientState;
import com.ralrilio.client.RalriLioCameraToolState;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioDeactivatorState;
import com.ralrilio.client.RalriLioDeleteToolState;
import com.ralrilio.client.RalriLioKeybinds;
import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.client.WorldTabSettingsStore;
import com.ralrilio.client.batch.BatchScreenshotHud;
import com.ralrilio.client.batch.BatchScreenshotRunner;
import com.ralrilio.client.custom.BedrockDebugConfig;
import com.ralrilio.client.custom.CustomItemLiveReloader;
import com.ralrilio.client.custom.CustomItemManager;
import com.ralrilio.client.custom.CustomModelDebug;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.importer.ImportedAnimationRegistry;
import com.ralrilio.client.custommodel.CustomModelDebugHud;
import com.ralrilio.client.editor.BatchScreenshotScreen;
import com.ralrilio.client.editor.DuplicateGhostRenderer;
import com.ralrilio.client.editor.DuplicatePreviewHost;
import com.ralrilio.client.editor.EnvironmentOverrideState;
import com.ralrilio.client.editor.NpcClipboard;
import com.ralrilio.client.editor.RalriLioDuplicateController;
import com.ralrilio.client.editor.RalriLioEditorHighlighter;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.RalriLioGizmoController;
import com.ralrilio.client.editor.RalriLioGizmoRenderer;
import com.ralrilio.client.editor.RalriLioSelectionManager;
import com.ralrilio.client.editor.OrbitController;
import com.ralrilio.client.editor.ScenePresetGhostRenderer;
import com.ralrilio.client.editor.history.EditorHistoryClient;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.frozen.ArmorAtlasManager;
import com.ralrilio.client.frozen.AtlasDebug;
import com.ralrilio.client.frozen.BakingSpikeRenderer;
import com.ralrilio.client.frozen.FrozenNpcBakedModel;
import com.ralrilio.client.frozen.FrozenNpcModelLoadingPlugin;
import com.ralrilio.client.frozen.FrozenNpcRenderManager;
import com.ralrilio.client.frozen.ItemSpriteAtlasManager;
import com.ralrilio.client.frozen.SkinAtlasManager;
import com.ralrilio.client.model.RiggedPlayerEntityModel;
import com.ralrilio.client.preset.NpcPresetConfirmScreen;
import com.ralrilio.client.preset.NpcPresetSaveScreen;
import com.ralrilio.client.settings.RalriLioConfig;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.CameraState;
import com.ralrilio.data.CapeData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.CameraEntity;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.gamerule.GameruleJoinDecisionState;
import com.ralrilio.mixin.EntityAccessor;
import com.ralrilio.network.CameraSyncPayload;
import com.ralrilio.network.DeleteNpcPayload;
import com.ralrilio.network.EditOperationPayload;
import com.ralrilio.network.EditorHistoryApplyResultPayload;
import com.ralrilio.network.EditorHistoryRecordedPayload;
import com.ralrilio.network.EditorNoclipPayload;
import com.ralrilio.network.FrozenBlockPreviewSyncPayload;
import com.ralrilio.network.FrozenBlocksMovedPayload;
import com.ralrilio.network.FrozenNpcIndexSyncPayload;
import com.ralrilio.network.MultiEditOperationPayload;
import com.ralrilio.network.OpenEditorPayload;
import com.ralrilio.network.PresetPayload;
import com.ralrilio.network.RotatorLookPayload;
import com.ralrilio.network.SetCapePayload;
import com.ralrilio.network.SpawnCameraPayload;
import com.ralrilio.network.SpawnNpcPayload;
import com.ralrilio.network.ToolResultPayload;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_10725;
import net.minecraft.class_11515;
import net.minecraft.class_11677;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_3959;
import net.minecraft.class_3966;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5601;
import net.minecraft.class_5605;
import net.minecraft.class_5616;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_7472;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Client-side entrypoint for the NPC studio renderer and editor UI.
 */
public class RalriLioClient implements ClientModInitializer {
    /**
     * Counts consecutive ticks with the delete tool in either hand; registerDeleteToolWarning
     * resets it to 0 as soon as neither hand holds the tool and shows the warning on every 20th
     * tick.
     */
    private int deleteWarningTickCounter = 0;
    /**
     * ESC state seen on the previous tick while no screen was open, so handleEscClearSelection
     * clears the selection once per press rather than on every tick the key stays held.
     */
    private boolean escWasDown = false;
    /**
     * True once EditorNoclipPayload(true) has been sent for the currently open editor and not yet
     * answered by a payload with false; stops updateEditorNoClip from sending on every tick.
     */
    private boolean editorNoClipSent = false;
    /**
     * Holds the last value isNoClip returned for field_1724, refreshed on every tick that
     * updateEditorNoClip reaches the end; cleared on disconnect and whenever field_1724 is null.
     */
    private boolean editorNoClipApplied = false;
    /**
     * Shared by the delete-tool attack callbacks and the delete-tool tick handler: whichever
     * handles a press first sets it, so one press of the key toggles the delete mode only once
     * even if both see it.
     */
    private boolean deleteToggleWasDown = false;

    /**
     * Runs the registrations in a fixed order: renderers and model layers first, then the
     * frozen-NPC model plugin and reload listener, editor overlays and controllers, custom items,
     * input callbacks, network receivers, commands and HUDs. The custom model, custom item and
     * animation reloads and the theme colours are applied last, after every listener is in place.
     */
    @Override
    public void onInitializeClient() {
        // Both NPC entity types share the same renderer constructor; only the camera entity gets
        // its own renderer.
        EntityRendererRegistry.register(RalriLioMod.PLAYER_NPC_ENTITY_TYPE, RalriLioRenderer::new);
        EntityRendererRegistry.register(RalriLioMod.MOB_NPC_ENTITY_TYPE, RalriLioRenderer::new);
        EntityRendererRegistry.register(RalriLioMod.CAMERA_ENTITY_TYPE, CameraEntityRenderer::new);
        // Registers the wide and the slim rigged player layers with their armor layers; the final
        // flag is passed through to every model-data factory the helper calls.
        registerRiggedPlayerModelLayers(RiggedPlayerEntityModel.WIDE_LAYER, RiggedPlayerEntityModel.WIDE_ARMOR_LAYERS, false);
        registerRiggedPlayerModelLayers(RiggedPlayerEntityModel.SLIM_LAYER, RiggedPlayerEntityModel.SLIM_ARMOR_LAYERS, true);
        // Binds FrozenNpcBlockEntityRenderer::new to the frozen NPC block entity type through
        // class_5616.method_32144.
        class_5616.method_32144(RalriLioMod.FROZEN_NPC_BLOCK_ENTITY_TYPE, FrozenNpcBlockEntityRenderer::new);
        RalriLioEditorHighlighter.register();
        CameraWorldOverlayRenderer.register();
        CustomModelDebugHud.register();

        DuplicateGhostRenderer.register();

        BakingSpikeRenderer.register();
        FrozenNpcRenderManager.register();
        // Hooks the frozen NPC model loading plugin into the model loading stage before any
        // resources load.
        ModelLoadingPlugin.register(new FrozenNpcModelLoadingPlugin());
        // Adds a reload listener for class_3264.field_14188 resources; on each reload,
        // method_14491 calls FrozenNpcBakedModel.onResourceReload, so the frozen NPC bake state is
        // rebuilt whenever the resources are reloaded.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        // The listener's id is ralrilio:frozen_npc_atlas_reload; the registration
                        // keys the listener by it.
                        return class_2960.method_60655("ralrilio", "frozen_npc_atlas_reload");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        FrozenNpcBakedModel.onResourceReload();
                    }
                });
        // Puts the frozen NPC block into the class_11515.field_60925 render layer rather than
        // leaving it at the default layer.
        BlockRenderLayerMap.putBlock(RalriLioMod.FROZEN_NPC_BLOCK, class_11515.field_60925);

        ScenePresetGhostRenderer.register();
        RalriLioGizmoRenderer.register();
        RalriLioGizmoController.register();
        RalriLioDuplicateController.register();
        OrbitController.register();

        // Registers the creative-tab hook before CustomItemLiveReloader, so the tab's entry
        // builder and the live reloader both use CustomItemManager.
        registerCustomItemCreativeTabEntries();
        CustomItemLiveReloader.register();

        // Input handlers for selection come first: editor tick work and ESC clearing, wand clicks
        // on NPCs, and wand clicks on frozen blocks.
        registerEditorSelectionInput();
        registerWandSelectionInput();
        registerWandBlockSelectionInput();

        // Network receivers and tool input handlers are registered together here; each register
        // method adds its own listeners and returns without doing any work on its own.
        registerOpenEditorPacket();
        registerToolResultPacket();
        registerSpawnModelSelectInput();
        registerRotatorToolInput();
        registerDeleteToolInput();
        registerPresetPayloadPacket();
        registerFrozenBlocksMovedPacket();
        registerCameraSyncPacket();
        registerFrozenSyncPackets();
        registerEditorHistoryPackets();
        registerDeleteToolWarning();
        registerDeactivatorToolInput();
        registerCameraToolInput();
        registerDisconnectHandler();
        registerWorldTabSettingsPersistence();
        registerGameruleConsentChoice();
        // Three separate command callbacks: the main studio and debug commands, the atlas debug
        // command and the atlas benchmark command; each runs against the same dispatcher when
        // client commands are built.
        ClientCommandRegistrationCallback.EVENT.register(this::registerClientCommands);
        ClientCommandRegistrationCallback.EVENT.register(this::registerAtlasDebugCommands);
        ClientCommandRegistrationCallback.EVENT.register(this::registerAtlasBenchmarkCommand);
        // The Bedrock status line and the atlas debug overlay each get their own HUD callback.
        registerBedrockDebugHud();
        registerAtlasDebugHud();
        // Loads custom models and items once at startup; the animation registry reads from the
        // same root path that CustomModelManager resolves, so both look at one folder.
        CustomModelManager.reload(class_310.method_1551());
        CustomItemManager.reload(class_310.method_1551());
        ImportedAnimationRegistry.reload(CustomModelManager.resolveRootPath(class_310.method_1551()));
        // Reads the three editor theme colours from the config, each key paired with its own
        // default value, and hands them to EditorColors in accent, primary, secondary order.
        RalriLioConfig cfg = RalriLioConfig.get();
        EditorColors.applyTheme(
                cfg.getThemeColor("accent", 0xFF3DB2FF),
                cfg.getThemeColor("selectionPrimary", 0xFF33F2FF),
                cfg.getThemeColor("selectionSecondary", 0xFF1A73FF)
        );
    }

    /**
     * The armor layers are head, chest, legs and feet; legs use the thinner 0.5 dilation, as the
     * rigged armor models built from them expect.
     */
    private static void registerRiggedPlayerModelLayers(class_5601 layer, class_11677<class_5601> armorLayers, boolean slim) {
        class_5605 armor = new class_5605(1.0F);
        // The base body layer uses class_5605.field_27715 rather than the 1.0 armor dilation built
        // above.
        EntityModelLayerRegistry.registerModelLayer(layer, () -> RiggedPlayerEntityModel.createTexturedModelData(class_5605.field_27715, slim));
        EntityModelLayerRegistry.registerModelLayer(armorLayers.comp_4542(), () -> RiggedPlayerEntityModel.createArmorHeadTexturedModelData(armor, slim));
        EntityModelLayerRegistry.registerModelLayer(armorLayers.comp_4543(), () -> RiggedPlayerEntityModel.createArmorChestTexturedModelData(armor, slim));
        EntityModelLayerRegistry.registerModelLayer(armorLayers.comp_4544(), () -> RiggedPlayerEntityModel.createArmorLegsTexturedModelData(new class_5605(0.5F), slim));
        EntityModelLayerRegistry.registerModelLayer(armorLayers.comp_4545(), () -> RiggedPlayerEntityModel.createArmorFeetTexturedModelData(armor, slim));
    }

    /**
     * Adds custom items to the studio's creative tab. The entries hook reloads CustomItemManager
     * every time it runs, so items added to the custom_items folder show up whenever the tab's
     * entries are rebuilt, without a separate reload command.
     */
    private void registerCustomItemCreativeTabEntries() {
        // The tab key is built from registry key class_7924.field_44688 and the mod's item group
        // id, which must match the id the tab was registered under for the event to fire.
        class_5321<class_1761> groupKey = class_5321.method_29179(class_7924.field_44688,
                RalriLioMod.RALRILIO_ITEM_GROUP_ID);
        ItemGroupEvents.modifyEntriesEvent(groupKey).register(entries -> {
            class_310 client = class_310.method_1551();
            CustomItemManager.reload(client);
            for (String id : CustomItemManager.listItemIds()) {
                class_1799 stack = CustomItemManager.createStack(id);
                // Skips any stack for which method_7960 is true, such as one createStack returns
                // for an id it cannot build, so empty stacks never reach the tab.
                if (!stack.method_7960()) {
                    entries.method_45420(stack);
                }
            }
        });
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> debugCommand(String name) {
        // Debug commands are registered but never available to any source.
        return ClientCommandManager.literal(name)
                .requires(source -> false);
    }

    /**
     * Builds the main command tree. Commands made with ClientCommandManager.literal are usable;
     * those made with debugCommand exist in the tree but can never run. Forwarding commands
     * rebuild the server command text from their parsed arguments and send it through
     * forwardServerCommand, while the rest act on client state directly.
     */
    private void registerClientCommands(
            CommandDispatcher<FabricClientCommandSource> dispatcher,
            class_7157 registryAccess
    ) {
        // Opens the editor on the nearest NPC within 64 blocks of field_1724's position.
        dispatcher.register(ClientCommandManager.literal("ralrilio_editor_open_nearest")
                .executes(context -> openNearestEditor(context.getSource())));

        // Both arguments are single words: type is one of npc, part, bone or equip, and id is a
        // UUID or "nearest" for npc, otherwise passed through unchanged.
        dispatcher.register(ClientCommandManager.literal("ralrilio_editor_select")
                .then(ClientCommandManager.argument("type", StringArgumentType.word())
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .executes(context -> selectInEditor(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "type"),
                                        StringArgumentType.getString(context, "id")
                                )))));

        // Reports the current crosshair target; unreachable because of debugCommand.
        dispatcher.register(debugCommand("ralrilio_debug_raycast")
                .executes(context -> debugRaycast(context.getSource())));

        // Clears only the NPC selection, through clearNpcSelection.
        dispatcher.register(ClientCommandManager.literal("ralrilio_select_clear")
                .executes(context -> clearSelection(context.getSource())));

        // Each of these toggles follows one pattern: with no argument the flag flips, and with a
        // state word the handler decides the new value from that word.
        dispatcher.register(debugCommand("ralrilio_select_debug")
                .executes(context -> toggleSelectionDebug(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleSelectionDebug(context.getSource(), StringArgumentType.getString(context, "state")))));

        dispatcher.register(debugCommand("ralrilio_outline_debug")
                .executes(context -> toggleOutlineDebug(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleOutlineDebug(context.getSource(), StringArgumentType.getString(context, "state")))));

        dispatcher.register(debugCommand("ralrilio_outliner_debug")
                .executes(context -> toggleOutlinerDebug(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleOutlinerDebug(context.getSource(), StringArgumentType.getString(context, "state")))));

        // The history debug overlay uses the plain literal, so unlike the surrounding debug
        // toggles it can actually be run.
        dispatcher.register(ClientCommandManager.literal("ralrilio_history_debug")
                .executes(context -> toggleHistoryDebugOverlay(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleHistoryDebugOverlay(context.getSource(), StringArgumentType.getString(context, "state")))));

        dispatcher.register(debugCommand("ralrilio_mob_bone_debug")
                .executes(context -> toggleMobBoneDebug(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleMobBoneDebug(context.getSource(), StringArgumentType.getString(context, "state")))));

        dispatcher.register(debugCommand("ralrilio_custom_model_debug")
                .executes(context -> toggleCustomModelDebug(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleCustomModelDebug(context.getSource(), StringArgumentType.getString(context, "state")))));

        dispatcher.register(debugCommand("ralrilio_custom_model_kind")
                .then(ClientCommandManager.argument("kind", StringArgumentType.word())
                        .executes(context -> setCustomModelKind(context.getSource(), StringArgumentType.getString(context, "kind")))));

        dispatcher.register(debugCommand("ralrilio_custom_model_overlay")
                .executes(context -> toggleCustomModelOverlay(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleCustomModelOverlay(context.getSource(), StringArgumentType.getString(context, "state")))));

        dispatcher.register(debugCommand("ralrilio_custom_transform_debug")
                .executes(context -> toggleCustomTransformDebug(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleCustomTransformDebug(context.getSource(), StringArgumentType.getString(context, "state")))));

        dispatcher.register(debugCommand("ralrilio_custom_transform_no_rotation")
                .executes(context -> toggleCustomTransformNoRotation(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleCustomTransformNoRotation(context.getSource(), StringArgumentType.getString(context, "state")))));

        dispatcher.register(debugCommand("ralrilio_custom_transform_no_cube_rotation")
                .executes(context -> toggleCustomTransformNoCubeRotation(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleCustomTransformNoCubeRotation(context.getSource(), StringArgumentType.getString(context, "state")))));
        dispatcher.register(debugCommand("ralrilio_custom_transform_identity_node")
                .executes(context -> toggleCustomTransformIdentityNode(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleCustomTransformIdentityNode(context.getSource(), StringArgumentType.getString(context, "state")))));

        // Accepts only XYZ or ZYX (any case, trimmed); anything else is refused by
        // setCustomTransformRotationOrder.
        dispatcher.register(debugCommand("ralrilio_custom_transform_rot_order")
                .then(ClientCommandManager.argument("order", StringArgumentType.word())
                        .executes(context -> setCustomTransformRotationOrder(context.getSource(), StringArgumentType.getString(context, "order")))));

        // With no argument the limit is -1; Brigadier rejects any integer outside -1 to 8 before
        // the handler runs.
        dispatcher.register(debugCommand("ralrilio_custom_model_depth")
                .executes(context -> setCustomModelDepth(context.getSource(), -1))
                .then(ClientCommandManager.argument("limit", IntegerArgumentType.integer(-1, 8))
                        .executes(context -> setCustomModelDepth(context.getSource(), IntegerArgumentType.getInteger(context, "limit")))));
        // Sends absolute identity edits for every bone of the primary NPC's custom model;
        // unreachable because of debugCommand.
        dispatcher.register(debugCommand("ralrilio_custom_reset_bones")
            .executes(context -> resetCustomBonePoses(context.getSource())));
        // Flat aliases for the customitem reload, list and folder actions, calling the same
        // handlers as the ralrilio customitem subtree below.
        dispatcher.register(ClientCommandManager.literal("ralrilio_customitem_reload")
                .executes(context -> reloadCustomItems(context.getSource())));
        dispatcher.register(ClientCommandManager.literal("ralrilio_customitem_list")
                .executes(context -> listCustomItems(context.getSource())));
        dispatcher.register(ClientCommandManager.literal("ralrilio_customitem_folder")
                .executes(context -> openCustomItemsFolder(context.getSource())));
        // greedyString takes the rest of the input including spaces, so "a b" is forwarded as
        // "ralrilio_customitem_main a b".
        dispatcher.register(ClientCommandManager.literal("ralrilio_customitem_main")
                .then(ClientCommandManager.argument("id", StringArgumentType.greedyString())
                        .executes(context -> forwardServerCommand(
                                context.getSource(),
                                "ralrilio_customitem_main " + StringArgumentType.getString(context, "id")))));
        dispatcher.register(ClientCommandManager.literal("ralrilio_customitem_off")
                .then(ClientCommandManager.argument("id", StringArgumentType.greedyString())
                        .executes(context -> forwardServerCommand(
                                context.getSource(),
                                "ralrilio_customitem_off " + StringArgumentType.getString(context, "id")))));

        // Debug commands that send a fixed gizmo translation, toggle the bake spike, flip the
        // per-bone render test or switch the frozen bake route.
        dispatcher.register(debugCommand("ralrilio_test_gizmo_translate")
                .executes(context -> sendTestTranslate(context.getSource())));

        dispatcher.register(debugCommand("ralrilio_bakespike")
            .executes(context -> toggleBakeSpike(context.getSource())));

        dispatcher.register(debugCommand("ralrilio_perbone_test")
            .executes(context -> togglePerBoneTest(context.getSource())));

        dispatcher.register(debugCommand("ralrilio_use_bakes")
            .executes(context -> toggleUseBakes(context.getSource())));
        // The ralrilio root: only cloak runs on the client; spawn, hold, customitem main/off,
        // unhold, armor and elytra rebuild their text and forward it to the server. The elytra
        // percent is limited to 0 to 100 and appended with Java's float formatting, so an input of
        // 50 is sent as "ralrilio elytra 50.0".
        dispatcher.register(ClientCommandManager.literal("ralrilio")
                .then(ClientCommandManager.literal("spawn")
                        .then(ClientCommandManager.argument("entity_id", StringArgumentType.greedyString())
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio spawn " + StringArgumentType.getString(context, "entity_id")))))
                .then(ClientCommandManager.literal("cloak")
                        .then(ClientCommandManager.literal("add")
                                .executes(context -> applyNearestCloak(context.getSource(), CloakAction.ADD)))
                        .then(ClientCommandManager.literal("remove")
                                .executes(context -> applyNearestCloak(context.getSource(), CloakAction.REMOVE)))
                        .then(ClientCommandManager.literal("toggle")
                                .executes(context -> applyNearestCloak(context.getSource(), CloakAction.TOGGLE))))
                .then(ClientCommandManager.literal("hold")
                        .then(ClientCommandManager.literal("main")
                                .then(ClientCommandManager.argument("item", StringArgumentType.greedyString())
                                        .executes(context -> forwardServerCommand(
                                                context.getSource(),
                                                "ralrilio hold main " + StringArgumentType.getString(context, "item")))))
                        .then(ClientCommandManager.literal("off")
                                .then(ClientCommandManager.argument("item", StringArgumentType.greedyString())
                                        .executes(context -> forwardServerCommand(
                                                context.getSource(),
                                                "ralrilio hold off " + StringArgumentType.getString(context, "item"))))))
                .then(ClientCommandManager.literal("customitem")
                        .then(ClientCommandManager.literal("reload")
                                .executes(context -> reloadCustomItems(context.getSource())))
                        .then(ClientCommandManager.literal("list")
                            .executes(context -> listCustomItems(context.getSource())))
                        .then(ClientCommandManager.literal("folder")
                            .executes(context -> openCustomItemsFolder(context.getSource())))
                        .then(ClientCommandManager.literal("main")
                        .then(ClientCommandManager.argument("id", StringArgumentType.greedyString())
                            .executes(context -> forwardServerCommand(
                                context.getSource(),
                                "ralrilio customitem main " + StringArgumentType.getString(context, "id")))))
                        .then(ClientCommandManager.literal("off")
                        .then(ClientCommandManager.argument("id", StringArgumentType.greedyString())
                            .executes(context -> forwardServerCommand(
                                context.getSource(),
                                "ralrilio customitem off " + StringArgumentType.getString(context, "id"))))))
                .then(ClientCommandManager.literal("unhold")
                        .then(ClientCommandManager.literal("main")
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio unhold main")))
                        .then(ClientCommandManager.literal("off")
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio unhold off"))))
                .then(ClientCommandManager.literal("armor")
                        .then(ClientCommandManager.literal("helmet")
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio armor helmet")))
                        .then(ClientCommandManager.literal("chestplate")
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio armor chestplate")))
                        .then(ClientCommandManager.literal("leggings")
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio armor leggings")))
                        .then(ClientCommandManager.literal("boots")
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio armor boots")))
                        .then(ClientCommandManager.literal("full")
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio armor full")))
                        .then(ClientCommandManager.literal("clear")
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio armor clear"))))
                .then(ClientCommandManager.literal("elytra")
                        .executes(context -> forwardServerCommand(
                                context.getSource(),
                                "ralrilio elytra"))
                        .then(ClientCommandManager.argument("percent", FloatArgumentType.floatArg(0.0f, 100.0f))
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio elytra " + FloatArgumentType.getFloat(context, "percent"))))
                        .then(ClientCommandManager.literal("clear")
                                .executes(context -> forwardServerCommand(
                                        context.getSource(),
                                        "ralrilio elytra clear")))));

        // Bedrock debug commands
        dispatcher.register(debugCommand("ralrilio_bedrock_test_offset")
                .executes(context -> toggleBedrockTestOffset(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleBedrockTestOffset(context.getSource(), StringArgumentType.getString(context, "state")))));

        // Without an argument the anchor mode cycles; with one it is parsed by parseBedrockOption.
        // Either way the reply is the full Bedrock status line.
        dispatcher.register(debugCommand("ralrilio_bedrock_anchor")
                .executes(context -> cycleBedrockAnchor(context.getSource()))
                .then(ClientCommandManager.argument("mode", StringArgumentType.word())
                        .executes(context -> setBedrockAnchor(context.getSource(), StringArgumentType.getString(context, "mode")))));

        // Same pattern for the Bedrock rotation order: cycle with no argument, set from an enum
        // name otherwise.
        dispatcher.register(debugCommand("ralrilio_bedrock_rotorder")
                .executes(context -> cycleBedrockRotOrder(context.getSource()))
                .then(ClientCommandManager.argument("order", StringArgumentType.word())
                        .executes(context -> setBedrockRotOrder(context.getSource(), StringArgumentType.getString(context, "order")))));

        // Per-bone rotation order overrides: set stores one for a bone, clear removes one bone's
        // entry, clearall empties them and list prints them.
        dispatcher.register(debugCommand("ralrilio_bedrock_pose_rotorder")
            .then(ClientCommandManager.literal("set")
                .then(ClientCommandManager.argument("bone", StringArgumentType.word())
                    .then(ClientCommandManager.argument("order", StringArgumentType.word())
                        .executes(context -> setBedrockPoseRotOrder(context.getSource(),
                            StringArgumentType.getString(context, "bone"),
                            StringArgumentType.getString(context, "order"))))))
            .then(ClientCommandManager.literal("clear")
                .then(ClientCommandManager.argument("bone", StringArgumentType.word())
                    .executes(context -> clearBedrockPoseRotOrder(context.getSource(),
                        StringArgumentType.getString(context, "bone")))))
            .then(ClientCommandManager.literal("clearall")
                .executes(context -> clearAllBedrockPoseRotOrders(context.getSource())))
            .then(ClientCommandManager.literal("list")
                .executes(context -> listBedrockPoseRotOrders(context.getSource()))));

        // Axis transform: cycle with no argument, or set from an enum name.
        dispatcher.register(debugCommand("ralrilio_bedrock_axis")
                .executes(context -> cycleBedrockAxis(context.getSource()))
                .then(ClientCommandManager.argument("transform", StringArgumentType.word())
                        .executes(context -> setBedrockAxis(context.getSource(), StringArgumentType.getString(context, "transform")))));

        // The Bedrock HUD switch controls whether registerBedrockDebugHud draws the status line.
        dispatcher.register(debugCommand("ralrilio_bedrock_hud")
                .executes(context -> toggleBedrockHud(context.getSource(), null))
                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                        .executes(context -> toggleBedrockHud(context.getSource(), StringArgumentType.getString(context, "state")))));

        // Prints BedrockDebugConfig's status message to chat.
        dispatcher.register(debugCommand("ralrilio_bedrock_status")
                .executes(context -> showBedrockStatus(context.getSource())));
    }

    /**
     * Registered with the plain literal, so usable. "bug" writes a log marker with an optional
     * free-text note; any other single word goes to toggleAtlasDebug as an on/off state.
     */
    private void registerAtlasDebugCommands(
            CommandDispatcher<FabricClientCommandSource> dispatcher,
            class_7157 registryAccess
        ) {
        dispatcher.register(ClientCommandManager.literal("ralrilio_atlas_debug")
            .executes(context -> toggleAtlasDebug(context.getSource(), null))
            .then(ClientCommandManager.literal("bug")
                .executes(context -> markAtlasBug(context.getSource(), null))
                .then(ClientCommandManager.argument("note", StringArgumentType.greedyString())
                    .executes(context -> markAtlasBug(context.getSource(), StringArgumentType.getString(context, "note")))))
            .then(ClientCommandManager.argument("state", StringArgumentType.word())
                .executes(context -> toggleAtlasDebug(context.getSource(), StringArgumentType.getString(context, "state")))));
        }

    /**
     * Sanity benchmark for the multi-page atlas system.
     * Reports atlas size vs GL_MAX_TEXTURE_SIZE, reserved sprite registration, manager
     * slot usage, and a spot-check of vanilla item sprite UVs in the items atlas.
     */
    private void registerAtlasBenchmarkCommand(
            CommandDispatcher<FabricClientCommandSource> dispatcher,
            class_7157 registryAccess) {
        // Has no arguments; permission is checked inside runAtlasBenchmark rather than in the
        // command tree.
        dispatcher.register(ClientCommandManager.literal("ralrilio_atlas_benchmark")
                .executes(context -> runAtlasBenchmark(context.getSource())));
    }

        /**
         * A missing state flips the current AtlasDebug flag; a word parseToggleState does not
         * recognise is refused with the usage message and returns 0 instead of toggling.
         */
        private int toggleAtlasDebug(FabricClientCommandSource source, String state) {
        Boolean parsed = parseToggleState(state);
        if (state != null && parsed == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Use /ralrilio_atlas_debug, /ralrilio_atlas_debug on/off, or /ralrilio_atlas_debug bug."));
            return 0;
        }

        // The new value is derived from isEnabled only, and both the overlay and the logging flag
        // are set to it, so they always end up matching after this command.
        boolean enabled = parsed == null ? !AtlasDebug.isEnabled() : parsed;
        AtlasDebug.setOverlayEnabled(enabled);
        AtlasDebug.setEnabled(enabled);
        source.sendFeedback(class_2561.method_43470("[NPC studio] Atlas debug " + (enabled ? "enabled" : "disabled") + " (logging + overlay)."));
        return 1;
        }

        /**
         * The marker text comes from buildAtlasBugMarker, with the optional note and whatever
         * client position, world and screen details are available.
         */
        private int markAtlasBug(FabricClientCommandSource source, String note) {
        AtlasDebug.markBug(buildAtlasBugMarker(source.getClient(), note));
        source.sendFeedback(class_2561.method_43470("[NPC studio] Atlas bug marker written to the log."));
        return 1;
        }

        /**
         * Runs seven checks in order and writes them all into one report. Any failing check sets
         * overallPass to false and the run never resets it, so a single failure gives FAIL. The
         * full report goes to the log in one entry and chat gets a short summary; the command
         * returns 1 once the report is built, whatever the verdict.
         */
        private int runAtlasBenchmark(FabricClientCommandSource source) {
            class_310 client = source.getClient();
            // Without a client or field_1724 there is nothing to inspect, so the command fails
            // with 0 before reading any GL state.
            if (client == null || client.field_1724 == null) {
                source.sendError(class_2561.method_43470("[NPC studio] Client world not ready."));
                return 0;
            }
            // Allowed when method_1542 is true or when field_7477 of field_1724's method_31549()
            // is true; the error text names these as singleplayer or creative mode.
            boolean opEquivalent = client.method_1542()
                    || client.field_1724.method_31549().field_7477;
            if (!opEquivalent) {
                source.sendError(class_2561.method_43470("[NPC studio] /ralrilio_atlas_benchmark requires creative mode or singleplayer (op-equivalent)."));
                return 0;
            }

            StringBuilder report = new StringBuilder();
            boolean overallPass = true;
            report.append("=== NPC studio Atlas Benchmark ===\n");

            // 1. GL_MAX_TEXTURE_SIZE
            int glMax = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
            report.append("GL_MAX_TEXTURE_SIZE: ").append(glMax).append('\n');

            // 2. Block atlas dimensions vs limit
            class_1059 atlas = client.method_72703() != null
                    ? client.method_72703().method_73025(class_10725.field_56382)
                    : null;
            // -1 marks dimensions that could not be read; the headroom section and the chat
            // summary both check for a positive width before using them.
            int atlasW = -1;
            int atlasH = -1;
            int mips = -1;
            // A missing atlas or GPU texture is reported in the text and counted as a failure
            // rather than aborting the run.
            if (atlas == null) {
                report.append("Block atlas: <not loaded>\n");
                overallPass = false;
            } else {
                // Sizes and mip count are read from level 0 of the atlas's GPU texture.
                GpuTexture gpu = atlas.method_68004();
                if (gpu == null) {
                    report.append("Block atlas: <no GPU texture>\n");
                    overallPass = false;
                } else {
                    atlasW = gpu.getWidth(0);
                    atlasH = gpu.getHeight(0);
                    mips = gpu.getMipLevels();
                    report.append(String.format(Locale.ROOT,
                            "Block atlas: %dx%d (mip levels: %d)\n", atlasW, atlasH, mips));
                    // The larger side is compared to the GL limit: with a limit of 16384, a 4096
                    // atlas gives 4.0x (good), an 8192 atlas gives 2.0x (still good, the cutoff is
                    // 2.0) and a 16384 atlas trips the warning because the test is at-or-above.
                    int largest = Math.max(atlasW, atlasH);
                    if (largest >= glMax) {
                        report.append("  WARNING: atlas at or above GL_MAX_TEXTURE_SIZE — sprites may be dropped.\n");
                        overallPass = false;
                    } else {
                        double margin = (double) glMax / largest;
                        report.append(String.format(Locale.ROOT,
                                "  Margin: %.1fx headroom (%s)\n",
                                margin, margin >= 2.0 ? "good" : "tight"));
                    }
                }
            }

            // 3. Reserved sprites in block atlas (12 expected)
            report.append("\nReserved sprites (expected 12):\n");
            // Counts the reserved sprites that pass, for the "n / 12" chat line.
            int reservedFound = 0;
            if (atlas != null) {
                // Twelve ids: slots 0 to 3 from each of the skin, armor and item sprite managers,
                // checked in that order.
                List<class_2960> reserved = new ArrayList<>(12);
                for (int i = 0; i < 4; i++) reserved.add(SkinAtlasManager.spriteId(i));
                for (int i = 0; i < 4; i++) reserved.add(ArmorAtlasManager.spriteId(i));
                for (int i = 0; i < 4; i++) reserved.add(ItemSpriteAtlasManager.spriteId(i));
                for (class_2960 id : reserved) {
                    class_1058 sprite = atlas.method_4608(id);
                    // A sprite passes only if the atlas returns it, its method_45851 contents
                    // exist, the contents carry the requested id, and both reported dimensions are
                    // at least 512.
                    boolean ok = sprite != null
                            && sprite.method_45851() != null
                            && id.equals(sprite.method_45851().method_45816())
                            && sprite.method_45851().method_45807() >= 512
                            && sprite.method_45851().method_45815() >= 512;
                    if (ok) {
                        reservedFound++;
                        report.append(String.format(Locale.ROOT, "  %-32s OK  %dx%d\n",
                                id.toString(),
                                sprite.method_45851().method_45807(),
                                sprite.method_45851().method_45815()));
                    } else {
                        // Failing sprites are listed as MISSING/WRONG without saying which
                        // condition failed.
                        report.append(String.format(Locale.ROOT, "  %-32s MISSING/WRONG\n",
                                id.toString()));
                        overallPass = false;
                    }
                }
            }

            // 4. Items atlas spot-check
            class_1059 itemsAtlas = client.method_72703() != null
                    ? client.method_72703().method_73025(class_10725.field_64477)
                    : null;
            // Filled only when the items atlas and its GPU texture exist; otherwise the
            // items-atlas size line is left out of the report.
            int itemsAtlasW = -1;
            int itemsAtlasH = -1;
            if (itemsAtlas != null) {
                GpuTexture itemsGpu = itemsAtlas.method_68004();
                if (itemsGpu != null) {
                    itemsAtlasW = itemsGpu.getWidth(0);
                    itemsAtlasH = itemsGpu.getHeight(0);
                    report.append(String.format(Locale.ROOT,
                            "\nItems atlas (Atlases.ITEMS): %dx%d\n", itemsAtlasW, itemsAtlasH));
                }
            }
            // When the items atlas is null only the spot-check header is written and badItems
            // stays 0.
            int badItems = 0;
            report.append(String.format(Locale.ROOT,
                    "\nVanilla item spot-check in items atlas (%d sampled):\n",
                    ATLAS_BENCHMARK_VANILLA_ITEMS.length));
            if (itemsAtlas != null) {
                // Each sampled name is looked up in the items atlas under the minecraft namespace,
                // for example minecraft:item/bow.
                for (String name : ATLAS_BENCHMARK_VANILLA_ITEMS) {
                    class_2960 id = class_2960.method_60655("minecraft", name);
                    class_1058 sprite = itemsAtlas.method_4608(id);
                    String status;
                    // A sprite whose contents carry a different id from the requested one counts
                    // as MISSING like an absent sprite.
                    if (sprite == null || sprite.method_45851() == null
                            || !id.equals(sprite.method_45851().method_45816())) {
                        status = "MISSING";
                        badItems++;
                        overallPass = false;
                    } else {
                        float u0 = sprite.method_4594();
                        float u1 = sprite.method_4577();
                        float v0 = sprite.method_4593();
                        float v1 = sprite.method_4575();
                        // Adding the four UVs makes the NaN test catch a NaN in any of them; the
                        // rest rejects zero or inverted spans and anything outside 0 to 1, so u0
                        // 0.25 with u1 0.25 is BAD_UV.
                        if (Float.isNaN(u0 + u1 + v0 + v1)
                                || u1 <= u0 || v1 <= v0
                                || u0 < 0f || u1 > 1f || v0 < 0f || v1 > 1f) {
                            status = "BAD_UV";
                            badItems++;
                            overallPass = false;
                        } else {
                            status = "OK";
                        }
                    }
                    report.append(String.format(Locale.ROOT, "  %-34s %s\n",
                            "minecraft:" + name, status));
                }
                report.append(String.format(Locale.ROOT,
                        "Issues: %d / %d\n", badItems, ATLAS_BENCHMARK_VANILLA_ITEMS.length));
            }

            // 5. Headroom analysis: project how many reserve pages fit at this GL_MAX
            if (atlasW > 0 && atlasH > 0 && glMax > 0) {
                // Only runs with readable atlas dimensions and a positive GL limit; areas are
                // computed in long so a 16384 by 16384 atlas does not overflow int.
                long atlasArea = (long) atlasW * atlasH;
                // 3 * 1024 * 1024 is 3,145,728 pixels, the same as 12 sprites of 512 by 512 (12 *
                // 262,144).
                long currentReserveArea = 3L * 1024 * 1024;    // 12 reserved sprites × 512×512
                // Estimated content is what remains of the atlas after the reserves, clamped at 0
                // for an atlas smaller than the reserve total.
                long estimatedContentArea = Math.max(0L, atlasArea - currentReserveArea);
                // The area of a square texture at the GL limit, printed for comparison only; the
                // per-candidate test below compares side lengths, not areas.
                long maxAllowedArea = (long) glMax * (long) glMax;

                report.append("\nHeadroom analysis (per-rig safe-ceiling estimate):\n");
                report.append(String.format(Locale.ROOT,
                        "  Current reserves: %d px (%.1f%% of atlas area)\n",
                        currentReserveArea, 100.0 * currentReserveArea / atlasArea));
                report.append(String.format(Locale.ROOT,
                        "  Estimated vanilla content area: %d px\n", estimatedContentArea));
                report.append(String.format(Locale.ROOT,
                        "  GL_MAX_TEXTURE_SIZE area: %d px (atlas can grow to %dx%d)\n",
                        maxAllowedArea, glMax, glMax));

                // Walk PAGE_COUNT candidates and estimate atlas size each would require.
                // Rough model: atlas side ≈ sqrt(safety * (content + reserve))
                int safeCeiling = 0;
                // For a 4096 by 4096 atlas, content is 13,631,488 px. Candidate 1 adds 786,432 px,
                // times 1.10 gives 15,859,712, whose square root rounds up to 3983 and then to
                // side 4096. Candidate 4 adds 3,145,728 px, giving 18,454,937, a root of 4296 and
                // side 8192.
                for (int candidate : new int[] { 1, 2, 4, 8, 16, 32, 64 }) {
                    long candidateReserveArea = (long) candidate * 3 * 512L * 512L;
                    // The 1.10 factor adds 10 percent on top of content plus reserve; the cast to
                    // long drops the fraction.
                    long neededArea = (long) ((estimatedContentArea + candidateReserveArea) * 1.10);
                    // The side is rounded up to a power of two by nextPow2 before comparing with
                    // the GL limit.
                    int neededDim = nextPow2((int) Math.ceil(Math.sqrt(neededArea)));
                    boolean fits = neededDim <= glMax;
                    report.append(String.format(Locale.ROOT,
                            "  PAGE_COUNT=%-3d → reserve %.1f MP, projected atlas %dx%d : %s\n",
                            candidate, candidateReserveArea / 1_000_000.0,
                            neededDim, neededDim, fits ? "SAFE" : "UNSAFE"));
                    // The projected side never shrinks as the candidate grows, so the last
                    // candidate that fits is the largest one; safeCeiling stays 0 if even 1 does
                    // not fit.
                    if (fits) {
                        safeCeiling = candidate;
                    }
                }
                report.append(String.format(Locale.ROOT,
                        "  Estimated safe PAGE_COUNT ceiling on this rig: %d per category\n",
                        safeCeiling));
                report.append("  (Estimates assume current resource pack; HD packs reduce the ceiling.)\n");
            }

            // 6. Manager slot usage
            report.append("\nAtlas manager state:\n");
            // Each manager's capacity is printed as the fixed 4 * 64 = 256, not read from the
            // manager.
            report.append(String.format(Locale.ROOT, "  Skin:   %d / %d used, %d pending, gen %d\n",
                    SkinAtlasManager.slotsUsed(), 4 * 64,
                    SkinAtlasManager.pendingUploadCount(), SkinAtlasManager.generation()));
            report.append(String.format(Locale.ROOT, "  Armor:  %d / %d used, %d pending, gen %d\n",
                    ArmorAtlasManager.slotsUsed(), 4 * 64,
                    ArmorAtlasManager.pendingUploadCount(), ArmorAtlasManager.generation()));
            report.append(String.format(Locale.ROOT, "  Item:   %d / %d used, %d pending, gen %d\n",
                    ItemSpriteAtlasManager.slotsUsed(), 4 * 64,
                    ItemSpriteAtlasManager.pendingUploadCount(), ItemSpriteAtlasManager.generation()));

            // 7. Pass/Fail verdict
            report.append("\nVERDICT: ").append(overallPass ? "PASS" : "FAIL").append('\n');
            // The verdict text is chosen only from overallPass.
            if (overallPass) {
                report.append("Atlas is healthy: reserved sprites stitched correctly, vanilla items have valid UVs,\n");
                report.append("atlas size within GL_MAX_TEXTURE_SIZE. The PAGE_COUNT=4 fix is working on this rig.\n");
            } else {
                report.append("One or more checks failed. Capture this log and the resource pack in use, then\n");
                report.append("escalate. Most likely next step: tier-2 fix (drop armor + item atlas managers).\n");
            }
            report.append("=== End benchmark ===");

            // Single multi-line log entry so the dump is contiguous.
            RalriLioMod.LOGGER.info("[AtlasBenchmark]\n{}", report);

            // Concise chat summary; the full report lives in the log.
            source.sendFeedback(class_2561.method_43470("[NPC studio] Atlas benchmark complete — full report in log."));
            // The chat atlas line shows "<missing>" when the block atlas width was never read.
            source.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                    "  Atlas: %s (GL_MAX_TEXTURE_SIZE %d)",
                    atlasW > 0 ? (atlasW + "x" + atlasH) : "<missing>", glMax)));
            // reservedFound counts only sprites that passed every condition.
            source.sendFeedback(class_2561.method_43470("  Reserved sprites: " + reservedFound + " / 12"));
            // Items ok is the sample size minus badItems, so with no items atlas it shows 22 / 22.
            source.sendFeedback(class_2561.method_43470("  Vanilla items: "
                    + (ATLAS_BENCHMARK_VANILLA_ITEMS.length - badItems) + " / "
                    + ATLAS_BENCHMARK_VANILLA_ITEMS.length + " ok"));
            // A failing verdict goes through sendError, a passing one through sendFeedback.
            if (overallPass) {
                source.sendFeedback(class_2561.method_43470("  VERDICT: PASS — fix is working on this rig."));
            } else {
                source.sendError(class_2561.method_43470("  VERDICT: FAIL — see log for which checks failed."));
            }
            return 1;
        }

    /**
     * Twenty-two vanilla item sprite paths; the minecraft namespace is added at lookup, and the
     * array length is both the sample size in the report and the denominator in chat.
     */
    private static final String[] ATLAS_BENCHMARK_VANILLA_ITEMS = {
            "item/iron_sword",
            "item/diamond_sword",
            "item/diamond_axe",
            "item/iron_pickaxe",
            "item/bow",
            "item/arrow",
            "item/apple",
            "item/bread",
            "item/cooked_beef",
            "item/iron_helmet",
            "item/iron_chestplate",
            "item/iron_leggings",
            "item/iron_boots",
            "item/stick",
            "item/string",
            "item/redstone",
            "item/coal",
            "item/iron_ingot",
            "item/gold_ingot",
            "item/diamond",
            "item/emerald",
            "item/feather",
    };

    /**
     * Rounds up to a power of two by smearing the highest set bit of n - 1 into all lower bits and
     * adding 1: 1500 gives 1499, which becomes 2047, then 2048; 1024 stays 1024 because 1023 is
     * already all ones. Anything at or below 1 gives 1; above 2^30 the sum wraps to
     * Integer.MIN_VALUE.
     */
    private static int nextPow2(int n) {
        if (n <= 1) return 1;
        int v = n - 1;
        v |= v >>> 1;
        v |= v >>> 2;
        v |= v >>> 4;
        v |= v >>> 8;
        v |= v >>> 16;
        return v + 1;
    }

    /**
     * Builds one line for the log marker: note first, then each part only when its source exists.
     * A blank or missing note becomes "user reported atlas bug", for example "note=user reported
     * atlas bug playerPos=12.00,64.00,-3.50 world=... screen=...".
     */
    private static String buildAtlasBugMarker(class_310 client, String note) {
        StringBuilder detail = new StringBuilder("note=");
        if (note != null && !note.isBlank()) {
            detail.append(note.trim());
        } else {
            detail.append("user reported atlas bug");
        }

        // Position comes from field_1724's method_23317, method_23318 and method_23321, each
        // formatted to two decimals.
        if (client != null && client.field_1724 != null) {
            detail.append(" playerPos=")
                .append(formatMarkerCoord(client.field_1724.method_23317())).append(',')
                .append(formatMarkerCoord(client.field_1724.method_23318())).append(',')
                .append(formatMarkerCoord(client.field_1724.method_23321()));
        }
        // The world part is method_29177 of field_1687's method_27983 value, and the screen part
        // is the simple class name of field_1755.
        if (client != null && client.field_1687 != null) {
            detail.append(" world=").append(client.field_1687.method_27983().method_29177());
        }
        if (client != null && client.field_1755 != null) {
            detail.append(" screen=").append(client.field_1755.getClass().getSimpleName());
        }
        return detail.toString();
        }

        /**
         * Locale.ROOT keeps a dot as the decimal mark, so the marker reads the same on every
         * system locale.
         */
        private static String formatMarkerCoord(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
        }

    /**
     * Returns true or false for the recognised words and null for null, blank or any other word;
     * callers that treat null as "toggle" therefore also toggle on unrecognised words unless they
     * check for that themselves.
     */
    private static Boolean parseToggleState(String state) {
        if (state == null || state.isBlank()) {
            return null;
        }

        // Lower-casing with Locale.ROOT makes "ON" and "Enabled" match whatever the system locale
        // is.
        return switch (state.toLowerCase(Locale.ROOT)) {
            case "on", "true", "enable", "enabled", "1", "yes" -> true;
            case "off", "false", "disable", "disabled", "0", "no" -> false;
            default -> null;
        };
    }

    /**
     * An unrecognised word, like no word, falls into the toggle branch; the reply reads the flag
     * back from BedrockDebugConfig after the change.
     */
    private int toggleBedrockTestOffset(FabricClientCommandSource source, String state) {
        Boolean parsed = parseToggleState(state);
        if (parsed == null) {
            BedrockDebugConfig.toggleTestOffset();
        } else {
            BedrockDebugConfig.setTestOffsetEnabled(parsed);
        }
        source.sendFeedback(class_2561.method_43470("[NPC studio] Bedrock test offset " + (BedrockDebugConfig.isTestOffsetEnabled() ? "enabled" : "disabled")));
        return 1;
    }

    /**
     * Returns showBedrockStatus's value, so the command result is 1 and the reply is the full
     * status.
     */
    private int cycleBedrockAnchor(FabricClientCommandSource source) {
        BedrockDebugConfig.toggleAnchorMode();
        return showBedrockStatus(source);
    }

    /**
     * An unknown mode is echoed in the error and returns 0 without changing the config.
     */
    private int setBedrockAnchor(FabricClientCommandSource source, String mode) {
        BedrockDebugConfig.AnchorMode parsed = parseBedrockOption(BedrockDebugConfig.AnchorMode.class, mode);
        if (parsed == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Unknown anchor mode: " + mode));
            return 0;
        }
        BedrockDebugConfig.setAnchorMode(parsed);
        return showBedrockStatus(source);
    }

    private int cycleBedrockRotOrder(FabricClientCommandSource source) {
        BedrockDebugConfig.toggleRotationOrder();
        return showBedrockStatus(source);
    }

    /**
     * Same pattern for the global Bedrock rotation order: parse, refuse unknown names, then show
     * the status.
     */
    private int setBedrockRotOrder(FabricClientCommandSource source, String order) {
        BedrockDebugConfig.RotationOrder parsed = parseBedrockOption(BedrockDebugConfig.RotationOrder.class, order);
        if (parsed == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Unknown rotation order: " + order));
            return 0;
        }
        BedrockDebugConfig.setRotationOrder(parsed);
        return showBedrockStatus(source);
    }

    /**
     * Stores a rotation order override for one bone name in CustomModelDebug; the bone name is not
     * checked against any model here.
     */
    private int setBedrockPoseRotOrder(FabricClientCommandSource source, String bone, String order) {
        BedrockDebugConfig.RotationOrder parsed = parseBedrockOption(BedrockDebugConfig.RotationOrder.class, order);
        if (parsed == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Unknown rotation order: " + order));
            return 0;
        }
        CustomModelDebug.setBedrockPoseRotationOrderOverride(bone, parsed);
        source.sendFeedback(class_2561.method_43470("[NPC studio] Bedrock pose rotation order for " + bone + " set to " + parsed));
        return 1;
    }

    /**
     * Returns 0 when the bone had no override, as reported by
     * clearBedrockPoseRotationOrderOverride.
     */
    private int clearBedrockPoseRotOrder(FabricClientCommandSource source, String bone) {
        if (!CustomModelDebug.clearBedrockPoseRotationOrderOverride(bone)) {
            source.sendError(class_2561.method_43470("[NPC studio] No pose rotation order set for " + bone));
            return 0;
        }
        source.sendFeedback(class_2561.method_43470("[NPC studio] Cleared pose rotation order for " + bone));
        return 1;
    }

    private int clearAllBedrockPoseRotOrders(FabricClientCommandSource source) {
        CustomModelDebug.clearBedrockPoseRotationOrderOverrides();
        source.sendFeedback(class_2561.method_43470("[NPC studio] Cleared all pose rotation orders"));
        return 1;
    }

    /**
     * An empty map gives one "none set" line; otherwise one chat line per bone in the map's own
     * iteration order.
     */
    private int listBedrockPoseRotOrders(FabricClientCommandSource source) {
        Map<String, BedrockDebugConfig.RotationOrder> overrides = CustomModelDebug.getBedrockPoseRotationOrderOverrides();
        if (overrides.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("[NPC studio] No pose rotation orders set"));
            return 1;
        }
        overrides.forEach((bone, order) -> source.sendFeedback(class_2561.method_43470("  " + bone + ": " + order)));
        return 1;
    }

    private int cycleBedrockAxis(FabricClientCommandSource source) {
        BedrockDebugConfig.cycleAxisTransform();
        return showBedrockStatus(source);
    }

    /**
     * Same pattern for the axis transform enum.
     */
    private int setBedrockAxis(FabricClientCommandSource source, String transform) {
        BedrockDebugConfig.AxisTransform parsed = parseBedrockOption(BedrockDebugConfig.AxisTransform.class, transform);
        if (parsed == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Unknown axis transform: " + transform));
            return 0;
        }
        BedrockDebugConfig.setAxisTransform(parsed);
        return showBedrockStatus(source);
    }

    /**
     * Same toggle rule as the test offset: a recognised word sets the HUD flag, anything else
     * flips it.
     */
    private int toggleBedrockHud(FabricClientCommandSource source, String state) {
        Boolean parsed = parseToggleState(state);
        if (parsed == null) {
            BedrockDebugConfig.toggleHud();
        } else {
            BedrockDebugConfig.setHudEnabled(parsed);
        }
        source.sendFeedback(class_2561.method_43470("[NPC studio] Bedrock HUD " + (BedrockDebugConfig.isHudEnabled() ? "enabled" : "disabled")));
        return 1;
    }

    private int showBedrockStatus(FabricClientCommandSource source) {
        source.sendFeedback(class_2561.method_43470("[NPC studio] " + BedrockDebugConfig.getStatusMessage()));
        return 1;
    }

    /**
     * Matches the constant name ignoring case, so "zyx" gives ZYX; null for an unknown name.
     */
    private static <E extends Enum<E>> E parseBedrockOption(Class<E> type, String name) {
        // The name is trimmed before the case-insensitive match and null is matched as an empty
        // string, which no enum constant has, so null gives null.
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return value;
            }
        }
        return null;
    }

    /**
     * Forces a full reload, then reports the number of ids CustomItemManager now lists.
     */
    private int reloadCustomItems(FabricClientCommandSource source) {
        CustomItemManager.reload(source.getClient());
        int count = CustomItemManager.listItemIds().size();
        source.sendFeedback(class_2561.method_43470("[NPC studio] Reloaded " + count + " custom item(s)."));
        return 1;
    }

    /**
     * Uses ensureLoaded instead of reload, so listing does not re-read the folder when items are
     * already loaded.
     */
    private int listCustomItems(FabricClientCommandSource source) {
        CustomItemManager.ensureLoaded(source.getClient());
        List<String> ids = CustomItemManager.listItemIds();
        if (ids.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("[NPC studio] No custom items found. Put .bbmodel or .geo.json item folders in custom_items."));
            return 1;
        }
        source.sendFeedback(class_2561.method_43470("[NPC studio] Custom items: " + String.join(", ", ids)));
        return 1;
    }

    /**
     * Resolves the custom_items folder, creates it if missing and opens it with the desktop API
     * when supported, otherwise with an OS command. Any exception from those steps is logged and
     * the OS command is tried as a fallback before giving up with the path in the error.
     */
    private int openCustomItemsFolder(FabricClientCommandSource source) {
        Path root = CustomItemManager.resolveRootPath(source.getClient());
        if (root == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Failed to resolve custom_items folder."));
            return 0;
        }
        try {
            // Creating the directories first means a fresh setup still opens an empty folder
            // instead of failing on a missing path.
            Files.createDirectories(root);
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(root.toFile());
            } else if (!openFolderWithCommand(root)) {
                source.sendError(class_2561.method_43470("[NPC studio] Failed to open custom_items folder."));
                return 0;
            }
            source.sendFeedback(class_2561.method_43470("[NPC studio] Opened " + root.toAbsolutePath()));
            return 1;
        } catch (Exception ex) {
            // The exception path also covers a desktop open that throws, so a failed Desktop call
            // still gets one try with the OS command.
            RalriLioMod.LOGGER.warn("Failed to open custom items folder {}", root, ex);
            if (openFolderWithCommand(root)) {
                source.sendFeedback(class_2561.method_43470("[NPC studio] Opened " + root.toAbsolutePath()));
                return 1;
            }
            source.sendError(class_2561.method_43470("[NPC studio] Failed to open custom_items folder. Path: " + root.toAbsolutePath()));
            return 0;
        }
    }

    /**
     * Picks the opener from os.name: a name containing "win" uses explorer.exe, one containing
     * "mac" uses open, anything else uses xdg-open. "Windows 10" therefore matches the first
     * branch, and an unset property falls through to xdg-open.
     */
    private static boolean openFolderWithCommand(Path target) {
        if (target == null) {
            return false;
        }
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<String> command;
        if (osName.contains("win")) {
            command = List.of("explorer.exe", target.toAbsolutePath().toString());
        } else if (osName.contains("mac")) {
            command = List.of("open", target.toAbsolutePath().toString());
        } else {
            command = List.of("xdg-open", target.toAbsolutePath().toString());
        }

        try {
            // The process is started without waiting for it, so true means it launched, not that a
            // folder window appeared.
            new ProcessBuilder(command).start();
            return true;
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to open custom items folder with command {}", command, ex);
            return false;
        }
    }

    /**
     * Searches the client world for the nearest NPC within 64 blocks of field_1724's coordinates
     * and opens the editor on that entity.
     */
    private int openNearestEditor(FabricClientCommandSource source) {
        class_310 client = source.getClient();
        if (client.field_1724 == null || client.field_1687 == null) {
            source.sendError(class_2561.method_43470("Client world not ready."));
            return 0;
        }

        class_243 pos = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
        RalriLioEntity npc = RalriLioClientUtil.findNearestNpc(client.field_1687, pos, 64.0);
        if (npc == null) {
            source.sendError(class_2561.method_43470("No NPC studio found within 64 blocks."));
            return 0;
        }

        RalriLioEditorState.openEditorFor(npc);
        source.sendFeedback(class_2561.method_43470("Opened editor for NPC studio " + npc.method_5667()));
        return 1;
    }

    /**
     * Parses the type first; NPC ids go through resolveNpcId and the NPC-specific setter, every
     * other type stores the raw id string with setSelection.
     */
    private int selectInEditor(FabricClientCommandSource source, String type, String id) {
        RalriLioSelectionManager.SelectionType selectionType = parseSelectionType(type);
        if (selectionType == null) {
            source.sendError(class_2561.method_43470("Unknown selection type: " + type));
            return 0;
        }

        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        // NPC selection needs a UUID, so "nearest" or a malformed id is resolved or refused here
        // before the selection changes.
        if (selectionType == RalriLioSelectionManager.SelectionType.NPC) {
            UUID npcId = resolveNpcId(source.getClient(), id);
            if (npcId == null) {
                source.sendError(class_2561.method_43470("Unable to resolve NPC id: " + id));
                return 0;
            }
            selection.setNpcSelection(npcId);
            source.sendFeedback(class_2561.method_43470("Selected NPC " + npcId));
            return 1;
        }

        // For part, bone and equip the id is not checked against anything before being stored.
        selection.setSelection(selectionType, id);
        source.sendFeedback(class_2561.method_43470("Selected " + selectionType.name().toLowerCase(Locale.ROOT) + " " + id));
        return 1;
    }

    /**
     * Clears only the NPC part of the selection and always returns 1, even when nothing was
     * selected.
     */
    private int clearSelection(FabricClientCommandSource source) {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        selection.clearNpcSelection();
        source.sendFeedback(class_2561.method_43470("[NPC studio] Selection cleared"));
        return 1;
    }

    /**
     * Only "on" or "true" (any case) enable; any other word, including "yes", disables; no word
     * flips the current value.
     */
    private int toggleSelectionDebug(FabricClientCommandSource source, String state) {
        boolean enabled = RalriLioEditorState.isSelectionDebugEnabled();
        if (state == null || state.isBlank()) {
            enabled = !enabled;
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
        }

        String label = enabled ? "enabled" : "disabled";
        RalriLioEditorState.setSelectionDebugEnabled(enabled);
        source.sendFeedback(class_2561.method_43470("[NPC studio] Selection debug " + label));
        return 1;
    }

    /**
     * Same on/true rule as the selection debug toggle, applied to the outline debug flag.
     */
    private int toggleOutlineDebug(FabricClientCommandSource source, String state) {
        boolean enabled = RalriLioEditorState.isOutlineDebugEnabled();
        if (state == null || state.isBlank()) {
            enabled = !enabled;
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
        }

        String label = enabled ? "enabled" : "disabled";
        RalriLioEditorState.setOutlineDebugEnabled(enabled);
        source.sendFeedback(class_2561.method_43470("[NPC studio] Outline debug " + label));
        return 1;
    }

    /**
     * Same on/true rule; when the result is enabled the outliner tree is printed to chat right
     * away.
     */
    private int toggleOutlinerDebug(FabricClientCommandSource source, String state) {
        boolean enabled = RalriLioEditorState.isOutlinerDebugEnabled();
        if (state == null || state.isBlank()) {
            enabled = !enabled;
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
        }

        String label = enabled ? "enabled" : "disabled";
        RalriLioEditorState.setOutlinerDebugEnabled(enabled);
        source.sendFeedback(class_2561.method_43470("[NPC studio] Outliner debug " + label));
        if (enabled) {
            printOutlinerDebug(source);
        }
        return 1;
    }

    /**
     * With no word the state's own toggle method supplies the new value; otherwise only "on" or
     * "true" enable.
     */
    private int toggleHistoryDebugOverlay(FabricClientCommandSource source, String state) {
        boolean enabled = RalriLioEditorState.isHistoryDebugOverlayEnabled();
        if (state == null || state.isBlank()) {
            enabled = RalriLioEditorState.toggleHistoryDebugOverlay();
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
            RalriLioEditorState.setHistoryDebugOverlayEnabled(enabled);
        }

        source.sendFeedback(class_2561.method_43470("[NPC studio] History debug overlay " + (enabled ? "enabled" : "disabled")));
        return 1;
    }

    /**
     * "force" always enables and marks the reply with "(force)"; any enable also calls
     * triggerMobBoneDebugForce.
     */
    private int toggleMobBoneDebug(FabricClientCommandSource source, String state) {
        boolean enabled = RalriLioEditorState.isMobBoneDebugEnabled();
        boolean force = false;
        if (state == null || state.isBlank()) {
            enabled = !enabled;
        } else if ("force".equalsIgnoreCase(state)) {
            enabled = true;
            force = true;
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
        }

        String label = enabled ? "enabled" : "disabled";
        RalriLioEditorState.setMobBoneDebugEnabled(enabled);
        if (enabled) {
            RalriLioEditorState.triggerMobBoneDebugForce();
        }
        if (force) {
            RalriLioEditorState.triggerMobBoneDebugForce();
        }
        source.sendFeedback(class_2561.method_43470("[NPC studio] Mob bone debug " + label + (force ? " (force)" : "")));
        return 1;
    }

    /**
     * These custom model toggles take the new value from CustomModelDebug's toggle method when no
     * word is given, and use the on/true rule otherwise.
     */
    private int toggleCustomModelDebug(FabricClientCommandSource source, String state) {
        boolean enabled = CustomModelDebug.isEnabled();
        if (state == null || state.isBlank()) {
            enabled = CustomModelDebug.toggle();
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
            CustomModelDebug.setEnabled(enabled);
        }

        String label = enabled ? "enabled" : "disabled";
        source.sendFeedback(class_2561.method_43470("[NPC studio] Custom model debug " + label));
        return 1;
    }

    private int toggleCustomModelOverlay(FabricClientCommandSource source, String state) {
        boolean enabled = CustomModelDebug.isOverlayEnabled();
        if (state == null || state.isBlank()) {
            enabled = CustomModelDebug.toggleOverlayEnabled();
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
            CustomModelDebug.setOverlayEnabled(enabled);
        }

        String label = enabled ? "enabled" : "disabled";
        source.sendFeedback(class_2561.method_43470("[NPC studio] Custom model overlay " + label));
        return 1;
    }

    private int toggleCustomTransformDebug(FabricClientCommandSource source, String state) {
        boolean enabled = CustomModelDebug.isTransformDebugEnabled();
        if (state == null || state.isBlank()) {
            enabled = CustomModelDebug.toggleTransformDebug();
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
            CustomModelDebug.setTransformDebugEnabled(enabled);
        }

        String label = enabled ? "enabled" : "disabled";
        source.sendFeedback(class_2561.method_43470("[NPC studio] Custom transform debug " + label));
        return 1;
    }

    /**
     * Here "enabled" means rotation is turned off for custom transforms, so the reply reads
     * "rotation disabled enabled" when rotation is off.
     */
    private int toggleCustomTransformNoRotation(FabricClientCommandSource source, String state) {
        boolean enabled = CustomModelDebug.isRotationDisabled();
        if (state == null || state.isBlank()) {
            enabled = CustomModelDebug.toggleRotationDisabled();
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
            CustomModelDebug.setRotationDisabled(enabled);
        }

        String label = enabled ? "enabled" : "disabled";
        source.sendFeedback(class_2561.method_43470("[NPC studio] Custom model rotation disabled " + label));
        return 1;
    }

    /**
     * Same pattern for the flag that drops Blockbench cube rotation.
     */
    private int toggleCustomTransformNoCubeRotation(FabricClientCommandSource source, String state) {
        boolean enabled = CustomModelDebug.isBlockbenchNoCubeRotation();
        if (state == null || state.isBlank()) {
            enabled = CustomModelDebug.toggleBlockbenchNoCubeRotation();
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
            CustomModelDebug.setBlockbenchNoCubeRotation(enabled);
        }

        String label = enabled ? "enabled" : "disabled";
        source.sendFeedback(class_2561.method_43470("[NPC studio] Custom cube rotation disabled " + label));
        return 1;
    }

    /**
     * Same pattern for the flag that gives Blockbench cubes an identity node transform.
     */
    private int toggleCustomTransformIdentityNode(FabricClientCommandSource source, String state) {
        boolean enabled = CustomModelDebug.isBlockbenchIdentityNodeForCubes();
        if (state == null || state.isBlank()) {
            enabled = CustomModelDebug.toggleBlockbenchIdentityNodeForCubes();
        } else {
            enabled = "on".equalsIgnoreCase(state) || "true".equalsIgnoreCase(state);
            CustomModelDebug.setBlockbenchIdentityNodeForCubes(enabled);
        }

        String label = enabled ? "enabled" : "disabled";
        source.sendFeedback(class_2561.method_43470("[NPC studio] Custom cube identity node transform " + label));
        return 1;
    }

    /**
     * The order is trimmed and upper-cased first, so " zyx " selects ZYX; the error shows the
     * normalised value.
     */
    private int setCustomTransformRotationOrder(FabricClientCommandSource source, String order) {
        String value = order != null ? order.trim().toUpperCase(Locale.ROOT) : "";
        CustomModelDebug.RotationOrder rotationOrder = switch (value) {
            case "XYZ" -> CustomModelDebug.RotationOrder.XYZ;
            case "ZYX" -> CustomModelDebug.RotationOrder.ZYX;
            default -> null;
        };
        if (rotationOrder == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Unknown rotation order: " + value));
            return 0;
        }
        CustomModelDebug.setBlockbenchRotationOrder(rotationOrder);
        source.sendFeedback(class_2561.method_43470("[NPC studio] Custom transform rotation order set to " + rotationOrder));
        return 1;
    }

    /**
     * Several spellings map to FORCE_BLOCKBENCH, for example "java" and "non-bedrock"; any unknown
     * word is refused before anything changes.
     */
    private int setCustomModelKind(FabricClientCommandSource source, String kind) {
        String value = kind != null ? kind.trim().toLowerCase(Locale.ROOT) : "";
        CustomModelDebug.ModelKindOverride override = switch (value) {
            case "auto" -> CustomModelDebug.ModelKindOverride.AUTO;
            case "bedrock" -> CustomModelDebug.ModelKindOverride.FORCE_BEDROCK;
            case "blockbench", "nonbedrock", "non-bedrock", "java" -> CustomModelDebug.ModelKindOverride.FORCE_BLOCKBENCH;
            default -> null;
        };
        if (override == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Unknown custom model kind: " + value));
            return 0;
        }
        // After the override is set, the models and the imported animations are reloaded from the
        // same root path that onInitializeClient uses at startup.
        CustomModelDebug.setModelKindOverride(override);
        CustomModelManager.reload(source.getClient());
        ImportedAnimationRegistry.reload(CustomModelManager.resolveRootPath(source.getClient()));
        source.sendFeedback(class_2561.method_43470("[NPC studio] Custom model kind override set to " + override.name()));
        return 1;
    }

    /**
     * No range check here; the command's integer argument already limits it to -1 to 8.
     */
    private int setCustomModelDepth(FabricClientCommandSource source, int limit) {
        CustomModelDebug.setDepthLimit(limit);
        source.sendFeedback(class_2561.method_43470("[NPC studio] Custom model depth limit set to " + limit));
        return 1;
    }

    /**
     * Resets the custom-model bones of every selected NPC. The bone list comes from the primary
     * NPC's model, which must be within 256 blocks and use a model of type "custom"; every bone id
     * of that model is then sent as an absolute edit to all selected NPCs.
     */
    private int resetCustomBonePoses(FabricClientCommandSource source) {
        class_310 client = source.getClient();
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Client world not ready."));
            return 0;
        }

        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        // A null selection manager is treated as an empty selection.
        List<UUID> targets = selection != null ? selection.getSelectedNpcIds() : List.of();
        if (targets == null || targets.isEmpty()) {
            source.sendError(class_2561.method_43470("[NPC studio] No NPCs selected."));
            return 0;
        }

        // The primary id can be null even with a non-empty selection; that case is reported the
        // same as an NPC out of range.
        UUID primaryId = selection.getSelectedNpcId();
        RalriLioEntity primaryNpc = primaryId != null
            ? RalriLioClientUtil.findNpcByUuid(
                client.field_1687,
                primaryId,
                new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321()),
                256.0)
            : null;
        if (primaryNpc == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Primary NPC not found in range."));
            return 0;
        }

        RalriLioData data = primaryNpc.getData();
        // Type "custom" is matched ignoring case; any other model type or missing data ends the
        // command with 0.
        if (data == null || data.model() == null || !"custom".equalsIgnoreCase(data.model().type())) {
            source.sendError(class_2561.method_43470("[NPC studio] Primary NPC is not using a custom model."));
            return 0;
        }

        String modelId = data.model().entityId();
        CustomModelDefinition model = CustomModelManager.getModel(modelId).orElse(null);
        if (model == null) {
            source.sendError(class_2561.method_43470("[NPC studio] Custom model not loaded: " + modelId));
            return 0;
        }

        // Copies the bone ids so the loop does not iterate the model's own collection.
        List<String> boneIds = new ArrayList<>(model.getBoneIds());
        if (boneIds.isEmpty()) {
            source.sendError(class_2561.method_43470("[NPC studio] Custom model has no bones."));
            return 0;
        }

        // One MultiEditOperationPayload per bone, each carrying the full target list with zero
        // translation and rotation values and a final 1.0, 1.0, 1.0 triple; a model with 20 bones
        // sends 20 packets.
        for (String boneId : boneIds) {
            ClientPlayNetworking.send(new MultiEditOperationPayload(
                    targets,
                    EDIT_TARGET_BONE,
                    boneId,
                    EDIT_MODE_SET_ABSOLUTE,
                    EDIT_AXIS_NONE,
                    0.0, 0.0, 0.0,
                    0.0, 0.0, 0.0,
                    0.0, 0.0, 0.0,
                    1.0, 1.0, 1.0));
        }

        source.sendFeedback(class_2561.method_43470("[NPC studio] Reset custom bones for " + targets.size() + " NPC(s)."));
        return 1;
    }

    /**
     * Byte codes for the bone target, the absolute-set mode and no axis, used in
     * resetCustomBonePoses's payloads.
     */
    private static final byte EDIT_TARGET_BONE = 2;
    private static final byte EDIT_MODE_SET_ABSOLUTE = 3;
    private static final byte EDIT_AXIS_NONE = 0;

    /**
     * Prints the pose outliner lines that the open RalriLioEditorScreen builds; with any other
     * screen, or with no lines, it reports why instead.
     */
    private void printOutlinerDebug(FabricClientCommandSource source) {
        class_310 client = source.getClient();
        if (client == null || !(client.field_1755 instanceof RalriLioEditorScreen screen)) {
            source.sendFeedback(class_2561.method_43470("[NPC studio] Outliner debug: editor not open."));
            return;
        }

        List<String> lines = screen.buildPoseOutlinerDebugLines();
        if (lines == null || lines.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("[NPC studio] Outliner debug: no tree available."));
            return;
        }

        for (String line : lines) {
            source.sendFeedback(class_2561.method_43470(line));
        }
    }

    /**
     * Reports the kind of field_1765: for a class_3966 hit the entity's registry id from
     * class_7923.field_41177 and its method_5628 id, otherwise the name of method_17783's value.
     */
    private int debugRaycast(FabricClientCommandSource source) {
        class_310 client = source.getClient();
        class_239 hit = client.field_1765;
        if (hit == null) {
            source.sendFeedback(class_2561.method_43470("Crosshair target: null"));
            return 1;
        }

        if (hit instanceof class_3966 entityHit) {
            String entityType = class_7923.field_41177
                    .method_10221(entityHit.method_17782().method_5864())
                    .toString();
            source.sendFeedback(class_2561.method_43470("Crosshair target: ENTITY " + entityType + " id=" + entityHit.method_17782().method_5628()));
            return 1;
        }

        source.sendFeedback(class_2561.method_43470("Crosshair target: " + hit.method_17783().name()));
        return 1;
    }

    /**
     * BakingSpikeRenderer.toggle returns the new state, which picks the reply text.
     */
    private int toggleBakeSpike(FabricClientCommandSource source) {
        boolean nowActive = BakingSpikeRenderer.toggle();
        source.sendFeedback(class_2561.method_43470("[NPC studio] Bake spike "
                + (nowActive ? "ON — replay should appear 3 blocks east of nearest NPC" : "OFF")));
        return 1;
    }

    private int togglePerBoneTest(FabricClientCommandSource source) {
        // Flips the static test flag on RalriLioRenderer directly, so the change affects every NPC
        // drawn from then on.
        RalriLioRenderer.PER_BONE_RENDER_TEST = !RalriLioRenderer.PER_BONE_RENDER_TEST;
        boolean now = RalriLioRenderer.PER_BONE_RENDER_TEST;
        source.sendFeedback(class_2561.method_43470("[NPC studio] Per-bone player render "
                + (now ? "ON — verify NPCs render identically" : "OFF — vanilla model.render path")));
        return 1;
    }

    /**
     * FrozenNpcRenderManager.toggleUseBakes returns the new route state used for the reply.
     */
    private int toggleUseBakes(FabricClientCommandSource source) {
        boolean now = FrozenNpcRenderManager.toggleUseBakes();
        source.sendFeedback(class_2561.method_43470("[NPC studio] Frozen NPC bake-route "
                + (now ? "ON — frozen NPCs render via cached bake (camera-delta replay)"
                      : "OFF — frozen NPCs use live renderer")));
        return 1;
    }

    /**
     * Requires a primary NPC in the editor selection within 128 blocks, then sends one
     * EditOperationPayload for its method_5628 id with 0.1 as the first value and a final 1.0,
     * 1.0, 1.0 triple.
     */
    private int sendTestTranslate(FabricClientCommandSource source) {
        class_310 client = source.getClient();
        if (client.field_1724 == null || client.field_1687 == null) {
            source.sendError(class_2561.method_43470("Client world not ready."));
            return 0;
        }

        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        UUID primaryId = selection.getSelectedNpcId();
        if (primaryId == null) {
            source.sendError(class_2561.method_43470("No primary NPC selected in the editor."));
            return 0;
        }

        class_243 pos = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
        RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, primaryId, pos, 128.0);
        if (npc == null) {
            source.sendError(class_2561.method_43470("Primary NPC not found in client world."));
            return 0;
        }

        ClientPlayNetworking.send(new EditOperationPayload(npc.method_5628(), (byte) 0, "", (byte) 0, (byte) -1,
            0.1, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0, false));
        source.sendFeedback(class_2561.method_43470("Sent gizmo translate test (+0.10 X blocks) to " + npc.method_5667()));
        return 1;
    }

    /**
     * Finds the nearest NPC within 30 blocks, builds a new RalriLioData whose cape differs only in
     * the enabled flag and texture, sends the change to the server, then applies it locally.
     */
    private int applyNearestCloak(FabricClientCommandSource source, CloakAction action) {
        class_310 client = source.getClient();
        if (client.field_1724 == null || client.field_1687 == null) {
            source.sendError(class_2561.method_43470("Client world not ready."));
            return 0;
        }

        class_243 pos = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
        RalriLioEntity npc = RalriLioClientUtil.findNearestNpc(client.field_1687, pos, 30.0);
        if (npc == null) {
            source.sendError(class_2561.method_43470("No NPC studio found within 30 blocks."));
            return 0;
        }

        // Missing data, appearance or cape falls back to the matching DEFAULT, so an NPC without
        // cape data still gets a full cape record.
        RalriLioData data = npc.getData() != null ? npc.getData() : RalriLioData.DEFAULT;
        AppearanceData appearance = data.appearance() != null ? data.appearance() : AppearanceData.DEFAULT;
        CapeData cape = appearance.cape() != null ? appearance.cape() : CapeData.DEFAULT;

        // ADD always enables, REMOVE always disables and TOGGLE flips the cape's current flag.
        boolean enabled = switch (action) {
            case ADD -> true;
            case REMOVE -> false;
            case TOGGLE -> !cape.enabled();
        };
        // A blank texture falls back to the default; ADD then replaces any texture with the
        // default as well, so only REMOVE and TOGGLE keep a custom texture.
        String texture = cape.texture();
        if (texture == null || texture.isBlank()) {
            texture = CapeData.DEFAULT.texture();
        }
        if (action == CloakAction.ADD) {
            texture = CapeData.DEFAULT.texture();
        }

        // Only the enabled flag and texture change. Every other cape field and all other
        // RalriLioData fields are copied from the current values.
        CapeData updatedCape = new CapeData(
                cape.source(),
                cape.mojangOwner(),
                cape.file(),
                cape.url(),
                cape.hash(),
                enabled,
                texture
        );
        AppearanceData updatedAppearance = new AppearanceData(appearance.skin(), updatedCape);
        RalriLioData updatedData = new RalriLioData(
                data.dataVersion(),
                data.transform(),
                data.model(),
                updatedAppearance,
                data.pose(),
                data.equipment(),
                data.animationStates(),
                data.visualModifiers()
        );

        // The payload is sent only when method_1562 returns a handler; without one only the local
        // copy changes.
        if (client.method_1562() != null) {
            ClientPlayNetworking.send(new SetCapePayload(
                    List.of(npc.method_5667()),
                    enabled,
                    texture
            ));
        }
        // Setting the data locally right after sending shows the change on this client without
        // waiting for a sync from the server.
        npc.setData(updatedData);
        String label = formatNpcLabel(npc);
        String message = enabled
                ? "Applied cloak to NPC " + label
                : "Removed cloak from NPC " + label;
        source.sendFeedback(class_2561.method_43470(message));
        return 1;
    }

    /**
     * Wraps the command text in a class_7472 and hands it to the connection from
     * method_1562().method_48296() with a null second argument; returns 0 when method_1562 is
     * null.
     */
    private int forwardServerCommand(FabricClientCommandSource source, String command) {
        class_310 client = source.getClient();
        if (client.method_1562() == null) {
            source.sendError(class_2561.method_43470("Client network handler not ready."));
            return 0;
        }

        client.method_1562().method_48296().method_10752(
            new class_7472(command), null);
        return 1;
    }

    private record ScreenRect(double minX, double minY, double maxX, double maxY) {
        double centerX() {
            return (minX + maxX) * 0.5;
        }

        double centerY() {
            return (minY + maxY) * 0.5;
        }

        double distanceSq(double x, double y) {
            double dx = x < minX ? minX - x : (x > maxX ? x - maxX : 0.0);
            double dy = y < minY ? minY - y : (y > maxY ? y - maxY : 0.0);
            return dx * dx + dy * dy;
        }

        boolean intersects(double x1, double y1, double x2, double y2) {
            return maxX >= x1 && minX <= x2 && maxY >= y1 && minY <= y2;
        }
    }

    /**
     * Picks how applyNearestCloak sets the cape flag.
     */
    private enum CloakAction {
        ADD,
        REMOVE,
        TOGGLE
    }

    /**
     * Draws BedrockDebugConfig's status string at (10, 10) with colour 0xFFFFFF on every HUD frame
     * while the HUD flag is on and field_1724 exists.
     */
    private void registerBedrockDebugHud() {
        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
            if (!BedrockDebugConfig.isHudEnabled()) return;

            class_310 client = class_310.method_1551();
            if (client == null || client.field_1724 == null) return;

            String status = BedrockDebugConfig.getStatusMessage();
            // Draw in top-left corner
            int x = 10;
            int y = 10;
            int color = 0xFFFFFF;

            drawContext.method_25303(client.field_1772, status, x, y, color);
        });
    }

        /**
         * Registered unconditionally; AtlasDebug.render is called on every HUD frame, whatever the
         * debug flags are.
         */
        private void registerAtlasDebugHud() {
        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
            AtlasDebug.render(drawContext);
        });
        }

    /**
     * Turns an id argument into a UUID: "nearest" (any case) looks up the nearest NPC within 64
     * blocks, anything else must parse as a UUID. Blank input, an unready world, no NPC in range
     * or a malformed string all give null.
     */
    private UUID resolveNpcId(class_310 client, String id) {
        if (id == null || id.isBlank()) {
            return null;
        }

        if ("nearest".equalsIgnoreCase(id)) {
            if (client.field_1724 == null || client.field_1687 == null) {
                return null;
            }
            class_243 pos = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
            RalriLioEntity npc = RalriLioClientUtil.findNearestNpc(client.field_1687, pos, 64.0);
            return npc != null ? npc.method_5667() : null;
        }

        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Maps npc, part, bone and equip (any case) to selection types; any other word gives null and
     * the command reports it.
     */
    private RalriLioSelectionManager.SelectionType parseSelectionType(String type) {
        if (type == null) {
            return null;
        }

        return switch (type.toLowerCase(Locale.ROOT)) {
            case "npc" -> RalriLioSelectionManager.SelectionType.NPC;
            case "part" -> RalriLioSelectionManager.SelectionType.PART;
            case "bone" -> RalriLioSelectionManager.SelectionType.BONE;
            case "equip" -> RalriLioSelectionManager.SelectionType.EQUIPMENT;
            default -> null;
        };
    }

    /**
     * Every end of tick: the editor state ticks, the noclip request follows the open screen, and
     * ESC may clear the selection. Pruning runs only while RalriLioEditorScreen is open and both
     * field_1724 and field_1687 exist.
     */
    private void registerEditorSelectionInput() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            RalriLioEditorState.tick(client);
            updateEditorNoClip(client);
            handleEscClearSelection(client);
            if (!(client.field_1755 instanceof RalriLioEditorScreen)) {
                return;
            }

            if (client.field_1724 == null || client.field_1687 == null) {
                return;
            }

            pruneMissingSelection(client);
        });
    }

    /**
     * Keeps the server noclip request and the local noclip flag in step with whether
     * RalriLioEditorScreen is open.
     */
    private void updateEditorNoClip(class_310 client) {
        boolean editorOpen = client != null && client.field_1755 instanceof RalriLioEditorScreen;
        if (client == null || client.field_1724 == null) {
            editorNoClipSent = false;
            editorNoClipApplied = false;
            return;
        }

        // If method_1562 is null the sent flag stays false, so the true payload is retried on each
        // later tick until a handler exists.
        if (editorOpen && !editorNoClipSent) {
            if (client.method_1562() != null) {
                ClientPlayNetworking.send(new EditorNoclipPayload(true));
                editorNoClipSent = true;
            }
        } else if (!editorOpen && editorNoClipSent) {
            if (client.method_1562() != null) {
                ClientPlayNetworking.send(new EditorNoclipPayload(false));
            }
            editorNoClipSent = false;
        }

        // The local flag is written on every tick, so noclip is turned back off on the first tick
        // after the editor closes.
        setClientNoClip(client.field_1724, editorOpen);
        editorNoClipApplied = isNoClip(client.field_1724);
    }

    /**
     * Only entities that implement EntityAccessor are touched; when disabling, entities for which
     * method_7325 is true are skipped.
     */
    private void setClientNoClip(class_1297 entity, boolean enabled) {
        if (entity instanceof EntityAccessor accessor) {
            // Spectators keep their own noClip state when the editor closes.
            if (enabled) {
                accessor.ralrilio$setNoClip(true);
            } else if (!entity.method_7325()) {
                accessor.ralrilio$setNoClip(false);
            }
        }
    }

    /**
     * method_7325 counts as noclip on its own; otherwise the flag is read through EntityAccessor,
     * and any other entity reports false.
     */
    private boolean isNoClip(class_1297 entity) {
        if (entity == null) {
            return false;
        }
        if (entity.method_7325()) {
            return true;
        }
        if (entity instanceof EntityAccessor accessor) {
            return accessor.ralrilio$getNoClip();
        }
        return false;
    }

    /**
     * Any open screen resets escWasDown and stops here, so ESC only clears the selection while no
     * screen is open.
     */
    private void handleEscClearSelection(class_310 client) {
        if (client == null) {
            return;
        }
        if (client.field_1755 instanceof RalriLioEditorScreen) {
            escWasDown = false;
            return;
        }
        if (client.field_1755 != null) {
            escWasDown = false;
            return;
        }

        // Reads the raw key state from the window given by method_22683 instead of a key binding,
        // so rebinding keys does not change this behaviour.
        boolean escDown = class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_ESCAPE);
        if (!escDown) {
            escWasDown = false;
            return;
        }

        // Clearing happens only on the tick the key goes down; holding ESC leaves escWasDown true
        // and the selection alone until release.
        if (!escWasDown) {
            RalriLioEditorState.getSelection().clearNpcSelection();
        }
        escWasDown = true;
    }

    /**
     * Collects the UUIDs of NPCs inside a 512-block cube centred on the camera position and tells
     * the selection to drop ids not among them; an NPC 300 blocks away on any one axis counts as
     * missing.
     */
    private void pruneMissingSelection(class_310 client) {
        class_638 world = client.field_1687;
        if (world == null) {
            return;
        }

        // The centre is method_71156 of field_1773's method_19418 value, not field_1724's
        // position, so moving the camera changes what is kept.
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        class_238 search = new class_238(
                cameraPos.field_1352 - 256.0,
                cameraPos.field_1351 - 256.0,
                cameraPos.field_1350 - 256.0,
                cameraPos.field_1352 + 256.0,
                cameraPos.field_1351 + 256.0,
                cameraPos.field_1350 + 256.0
        );
        // The predicate accepts every RalriLioEntity in the box.
        List<RalriLioEntity> npcs = world.method_8390(RalriLioEntity.class, search, entity -> true);
        Set<UUID> loaded = new HashSet<>();
        for (RalriLioEntity npc : npcs) {
            loaded.add(npc.method_5667());
        }

        RalriLioEditorState.getSelection().pruneMissing(loaded);
    }

    /**
     * Attacking an NPC with the wand selects it: with shift held the NPC is added to or removed
     * from the selection, without shift it replaces the selection.
     */
    private void registerWandSelectionInput() {
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (!(entity instanceof RalriLioEntity npc)) {
                return class_1269.field_5811;
            }

            // Checks the item in the hand that fired the event, so the wand works from either
            // hand.
            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_WAND) {
                return class_1269.field_5811;
            }

            class_310 client = class_310.method_1551();
            // Either shift key turns the click into a membership toggle.
            boolean toggle = class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT)
                    || class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT);

            RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
            UUID npcId = npc.method_5667();
            if (toggle) {
                if (selection.containsNpc(npcId)) {
                    selection.removeNpc(npcId);
                } else {
                    selection.addNpc(npcId);
                }
            } else {
                selection.setNpcSelection(npcId);
            }

            return class_1269.field_5812;
        });
    }

    /**
     * Wand clicks on frozen NPC blocks: an attack selects the block only, a use selects it and
     * also opens the editor.
     */
    private void registerWandBlockSelectionInput() {
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            RalriLioMod.LOGGER.debug("[FrozenSelect] AttackBlock fired at {} hand={} item={}", pos, hand, player.method_5998(hand).method_7909());

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_WAND) {
                return class_1269.field_5811;
            }

            // A position whose block entity is not a FrozenNpcBlockEntity returns field_5811
            // without changing the selection.
            if (!(world.method_8321(pos) instanceof FrozenNpcBlockEntity)) {
                RalriLioMod.LOGGER.debug("[FrozenSelect] Not a frozen block at {}", pos);
                return class_1269.field_5811;
            }

            RalriLioMod.LOGGER.debug("[FrozenSelect] Selecting frozen block at {}", pos);
            selectFrozenBlock(pos, false);
            return class_1269.field_5812;
        });

        // Same checks as the attack handler, with the position taken from the hit result's
        // method_17777.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            RalriLioMod.LOGGER.debug("[FrozenSelect] UseBlock fired at {} hand={} item={}", hitResult.method_17777(), hand, player.method_5998(hand).method_7909());

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_WAND) {
                return class_1269.field_5811;
            }

            class_2338 pos = hitResult.method_17777();
            if (!(world.method_8321(pos) instanceof FrozenNpcBlockEntity)) {
                RalriLioMod.LOGGER.debug("[FrozenSelect] Not a frozen block at {}", pos);
                return class_1269.field_5811;
            }

            RalriLioMod.LOGGER.debug("[FrozenSelect] Selecting frozen block at {}", pos);
            selectFrozenBlock(pos, true);
            return class_1269.field_5812;
        });
    }

    /**
     * Shift toggles the block in the selection; without shift the block becomes the whole
     * frozen-block selection. The editor opens only when asked and when RalriLioEditorScreen is
     * not already the current screen.
     */
    private void selectFrozenBlock(class_2338 pos, boolean openEditor) {
        class_310 client = class_310.method_1551();
        boolean toggle = class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT);

        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (toggle) {
            selection.toggleFrozenBlock(pos);
        } else {
            selection.setFrozenBlockSelection(pos);
        }

        if (openEditor && !(client.field_1755 instanceof RalriLioEditorScreen)) {
            RalriLioEditorState.openEditorForFrozenBlock(pos);
        }
    }

    /**
     * The server asks the client to open the editor for an NPC UUID; the request is ignored unless
     * that NPC is found within 128 blocks of field_1724.
     */
    private void registerOpenEditorPacket() {
        ClientPlayNetworking.registerGlobalReceiver(OpenEditorPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            UUID npcId = payload.npcId();
            // The lookup and the screen change run later on the client thread; only the UUID is
            // read from the payload here.
            client.execute(() -> {
                if (client.field_1687 == null || client.field_1724 == null) {
                    return;
                }

                class_243 pos = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
                RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, npcId, pos, 128.0);
                if (npc == null) {
                    return;
                }

                RalriLioEditorState.openEditorFor(npcId);
            });
        });
    }

    /**
     * On disconnect, closes the editor and resets every editor, camera, history, deactivator,
     * environment, gizmo and batch holder, plus this class's noclip fields, so nothing carries
     * over to the next server.
     */
    private void registerDisconnectHandler() {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            client.execute(() -> {
                // The editor is closed first through closeImmediately, before the state it reads
                // is reset.
                if (client.field_1755 instanceof RalriLioEditorScreen editorScreen) {
                    editorScreen.closeImmediately();
                }
                WorldTabSettingsStore.deactivate();
                RalriLioEditorState.resetOnDisconnect();
                RalriLioCameraToolState.resetOnDisconnect();
                CameraManager.reset();
                CameraControlHandler.reset();
                RalriLioEditorHighlighter.resetOnDisconnect();
                OrbitController.resetOnDisconnect();
                NpcClipboard.resetOnDisconnect();
                EditorHistoryClient.clear();
                RalriLioDeactivatorState.resetOnDisconnect();
                EnvironmentOverrideState.resetOnDisconnect();
                RalriLioRenderer.clearOutlineDebugState();
                RalriLioGizmoController.resetOnDisconnect();
                BatchScreenshotRunner.get().resetOnDisconnect();
                editorNoClipSent = false;
                editorNoClipApplied = false;
            });
        });
    }

    /**
     * World tab settings are activated on join, on the client thread, and ticked at the end of
     * every client tick.
     */
    private void registerWorldTabSettingsPersistence() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            client.execute(() -> WorldTabSettingsStore.activate(client));
        });

        ClientTickEvents.END_CLIENT_TICK.register(WorldTabSettingsStore::tick);
    }

    /**
     * Takes the gamerule warning's choice once the integrated server has started with the world:
     * Apply sets the world rules and writes the applied marker, Skip writes the prompted marker,
     * so the world opens without the warning from then on. No choice changes nothing.
     */
    private void registerGameruleConsentChoice() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // A NONE choice returns before any rule change or marker write.
            GameruleJoinDecisionState.Choice choice = GameruleJoinDecisionState.consume();
            if (choice == GameruleJoinDecisionState.Choice.NONE) {
                return;
            }
            if (choice == GameruleJoinDecisionState.Choice.APPLY) {
                WorldTabSettingsStore.applyWorldRules(server);
            }
            // APPLY writes the applied marker and every other remaining choice writes the prompt
            // marker, so the two choices leave different files.
            String marker = choice == GameruleJoinDecisionState.Choice.APPLY
                    ? GameruleJoinDecisionState.APPLIED_MARKER_FILE_NAME
                    : GameruleJoinDecisionState.PROMPT_MARKER_FILE_NAME;
            try {
                // The marker is an empty file in the directory given by method_27050 for
                // class_5218.field_24188; a write failure is only logged and does not undo any
                // rules already applied.
                Files.writeString(server.method_27050(class_5218.field_24188).resolve(marker), "");
            } catch (IOException e) {
                RalriLioMod.LOGGER.warn("Failed to record the gamerule choice {}", marker, e);
            }
        });
    }

    /**
     * Handles the server's list of NPCs created by the duplicate tool: suppresses the duplicate
     * preview, then, if a selection was waiting, selects the new NPCs, optionally keeping the old
     * selection.
     */
    private void registerToolResultPacket() {
        ClientPlayNetworking.registerGlobalReceiver(ToolResultPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            List<UUID> created = payload.createdIds();
            client.execute(() -> {
                // A null or empty list only notes a debug event, leaving the preview and any
                // pending selection untouched.
                if (created == null || created.isEmpty()) {
                    EditorHistoryClient.noteDebugEvent("Duplicate tool result: no created NPCs");
                    return;
                }

                EditorHistoryClient.noteDebugEvent("Duplicate tool result: created " + created.size() + " NPCs");
                // The preview is suppressed both in RalriLioEditorState and on the current screen
                // when it is a DuplicatePreviewHost.
                RalriLioEditorState.suppressDuplicatePreview();
                if (client.field_1755 instanceof DuplicatePreviewHost previewHost) {
                    previewHost.suppressDuplicatePreview();
                }
                // The pending selection is consumed, so a second result for the same duplicate
                // finds none and leaves the selection alone.
                RalriLioEditorState.PendingDuplicateSelection pending = RalriLioEditorState.consumePendingDuplicateSelection();
                if (pending == null) {
                    EditorHistoryClient.noteDebugEvent("Duplicate tool result: created " + created.size() + ", no pending selection");
                    return;
                }

                RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
                // Keep mode merges the old and new ids in insertion order without duplicates: old
                // [A, B] plus created [C, D] gives [A, B, C, D].
                if (pending.keepSelection()) {
                    LinkedHashSet<UUID> combined = new LinkedHashSet<>();
                    if (pending.originalSelection() != null) {
                        combined.addAll(pending.originalSelection());
                    }
                    combined.addAll(created);

                    UUID primary = pending.primary();
                    // When the primary itself was duplicated, the first created id becomes the
                    // primary; with primary B and created [C, D], C becomes primary.
                    if (pending.primaryDuplicated() && !created.isEmpty()) {
                        primary = created.get(0);
                    }

                    selection.setNpcSelection(new ArrayList<>(combined), primary);
                } else {
                    // Without keep mode only the created NPCs stay selected, with the first as
                    // primary.
                    selection.setNpcSelection(created, created.get(0));
                }
            });
        });
    }

    /**
     * Preset payloads go straight to NpcPresetSaveScreen with the client; this receiver does not
     * wrap the call in client.execute.
     */
    private void registerPresetPayloadPacket() {
        ClientPlayNetworking.registerGlobalReceiver(PresetPayload.ID, (payload, context) -> {
            NpcPresetSaveScreen.handlePayload(context.client(), payload);
        });
    }

    /**
     * A camera sync replaces the whole client camera list, then lets CameraControlHandler adopt
     * the synced viewed camera if it is idle.
     */
    private void registerCameraSyncPacket() {
        ClientPlayNetworking.registerGlobalReceiver(CameraSyncPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> {
                CameraManager.replaceCameras(payload.cameras());
                CameraControlHandler.adoptSyncedViewedCameraIfIdle();
            });
        });
    }

    /** The server's frozen NPC index and frozen block previews replace the client's copies. */
    private void registerFrozenSyncPackets() {
        // Each sync replaces the whole client copy on the client thread, so entries missing from
        // the payload are dropped.
        ClientPlayNetworking.registerGlobalReceiver(FrozenNpcIndexSyncPayload.ID, (payload, context) -> {
            context.client().execute(() -> FrozenNpcIndexClientState.replaceAll(payload.positions()));
        });
        ClientPlayNetworking.registerGlobalReceiver(FrozenBlockPreviewSyncPayload.ID, (payload, context) -> {
            context.client().execute(() -> FrozenBlockPreviewClientState.replaceAll(payload.entries()));
        });
    }

    /**
     * Recorded actions are added to the client history and apply results are handed to
     * EditorHistoryClient, both on the client thread.
     */
    private void registerEditorHistoryPackets() {
        ClientPlayNetworking.registerGlobalReceiver(EditorHistoryRecordedPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> EditorHistoryClient.recordServerAction(payload));
        });
        ClientPlayNetworking.registerGlobalReceiver(EditorHistoryApplyResultPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> EditorHistoryClient.handleApplyResult(payload));
        });
    }

    /**
     * Moves the client's frozen-block selection and outline state along with frozen blocks the server reports as moved.
     *
     * <p>{@link FrozenBlocksMovedPayload#oldPositions()} and {@link FrozenBlocksMovedPayload#newPositions()} are parallel
     * lists (index {@code i} of old pairs with index {@code i} of new), so each old position maps to its new position
     * one-to-one.
     */
    private void registerFrozenBlocksMovedPacket() {
        ClientPlayNetworking.registerGlobalReceiver(FrozenBlocksMovedPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            List<class_2338> oldList = payload.oldPositions();
            List<class_2338> newList = payload.newPositions();
            client.execute(() -> {
                if (oldList == null || newList == null) {
                    return;
                }
                // Only the first n pairs are used, where n is the shorter list's size, so extra
                // entries in the longer list are ignored.
                int n = Math.min(oldList.size(), newList.size());
                if (n == 0) {
                    return;
                }

                // Build the old -> new mapping. LinkedHashMap keeps a stable, deterministic iteration order.
                Map<class_2338, class_2338> moves = new LinkedHashMap<>();
                // Pairs with a null side or with equal positions are skipped; a list of only such
                // pairs leaves moves empty and nothing changes.
                for (int i = 0; i < n; i++) {
                    class_2338 from = oldList.get(i);
                    class_2338 to = newList.get(i);
                    if (from != null && to != null && !from.equals(to)) {
                        moves.put(from, to);
                    }
                }
                if (moves.isEmpty()) {
                    return;
                }

                RalriLioSelectionManager selection = RalriLioEditorState.getSelection();

                // Work out where the current primary ends up.
                class_2338 oldPrimary = selection.getSelectedFrozenBlockPos();
                // A primary that did not move keeps its position through getOrDefault.
                class_2338 newPrimary = oldPrimary != null ? moves.getOrDefault(oldPrimary, oldPrimary) : null;

                // Move the per-position outline snapshots to the new positions.
                RalriLioEditorHighlighter.migrateFrozenOutlineSnapshots(moves);

                // Move the selected blocks without clearing the selection, so multi-selections survive.
                // Removes first, then re-adds, so a block sliding into another selected block's old slot is not dropped.
                Set<class_2338> toRemove = new LinkedHashSet<>();
                Set<class_2338> toAdd = new LinkedHashSet<>();
                // Only moved blocks that are currently selected are carried over. With P and Q
                // selected and P moving to Q while Q moves to R, removing P and Q before adding Q
                // and R leaves {Q, R}, where pair-by-pair updates would leave only {R}.
                for (Map.Entry<class_2338, class_2338> e : moves.entrySet()) {
                    if (selection.containsFrozenBlock(e.getKey())) {
                        toRemove.add(e.getKey());
                        toAdd.add(e.getValue());
                    }
                }
                for (class_2338 pos : toRemove) {
                    selection.removeFrozenBlock(pos);
                }
                for (class_2338 pos : toAdd) {
                    selection.addFrozenBlock(pos);
                }

                // Re-add the moved primary if it is still selected.
                if (newPrimary != null && selection.containsFrozenBlock(newPrimary)) {
                    selection.addFrozenBlock(newPrimary);
                }
            });
        });
    }

    /**
     * Using the wand on a block asks the server to spawn an NPC; using it in the air opens the
     * editor on the NPC the wand is aimed at, or an empty editor on a miss.
     */
    private void registerSpawnModelSelectInput() {
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_WAND) {
                return class_1269.field_5811;
            }

            class_310 client = class_310.method_1551();
            class_243 hitPos = hitResult.method_17784();
            // The spawn point is the centre of the clicked block in method_10263 and method_10260
            // with the exact hit height: block (10, 64, -3) hit at height 65.0 gives (10.5, 65.0,
            // -2.5).
            class_243 spawnPos = new class_243(
                    hitResult.method_17777().method_10263() + 0.5,
                    hitPos.field_1351,
                    hitResult.method_17777().method_10260() + 0.5
            );
            float yaw = player.method_36454();
            // With shift held the yaw snaps to the nearest multiple of 90 before it is sent.
            if (isShiftDown(client)) {
                yaw = snapYawToRightAngle(yaw);
            }
            ClientPlayNetworking.send(new SpawnNpcPayload(spawnPos.field_1352, spawnPos.field_1351, spawnPos.field_1350, yaw));
            return class_1269.field_5812;
        });

        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_WAND) {
                return class_1269.field_5811;
            }

            class_310 client = class_310.method_1551();
            // The wand's reach decides what it is aimed at: an NPC opens the editor on it, and the
            // empty editor opens only for a miss. Other targets are left to the block and entity
            // handlers.
            class_239 target = wandTarget(client);
            // An NPC hit through wandTarget's reach, which can be longer than field_1765's, opens
            // the editor on that NPC after clearing camera focus.
            if (target instanceof class_3966 entityHit && entityHit.method_17782() instanceof RalriLioEntity npc) {
                clearCameraFocusBeforeWandEditorOpen();
                RalriLioEditorState.openEditorFor(npc);
                return class_1269.field_5812;
            }
            // Any hit that is not of type field_1333 returns field_5811, leaving blocks and other
            // entities to the other callbacks.
            if (target == null || target.method_17783() != class_239.class_240.field_1333) {
                return class_1269.field_5811;
            }

            clearCameraFocusBeforeWandEditorOpen();
            RalriLioEditorState.openEditorEmpty();
            return class_1269.field_5812;
        });
    }

    /**
     * What the wand is aimed at: Minecraft's crosshair target at the Vanilla reach; otherwise the
     * nearer of the block and the entity that a ray of the configured reach (Infinite: the longest
     * ray) from the player's eyes along its look meets, or a miss.
     */
    private static class_239 wandTarget(class_310 client) {
        RalriLioConfig config = RalriLioConfig.get();
        class_746 player = client.field_1724;
        if (config.isWandReachVanilla() || player == null || client.field_1687 == null) {
            return client.field_1765;
        }
        // With the infinite setting the ray length comes from
        // RalriLioConfig.infiniteWandReachRaycastBlocks; otherwise it is the configured number of
        // blocks.
        double reach = config.isWandReachInfinite() ? RalriLioConfig.infiniteWandReachRaycastBlocks() : config.getWandReachBlocks();
        class_243 eyes = player.method_33571();
        // The look vector from method_5828(1.0f) is scaled to the reach length, and the ray's end
        // point is eyes plus that vector.
        class_243 ray = player.method_5828(1.0f).method_1021(reach);
        class_239 block = client.field_1687.method_17742(new class_3959(eyes, eyes.method_1019(ray),
                class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player));
        // A block miss makes the entity search use the full squared reach; a block hit limits it
        // to the squared distance to that hit, so an entity behind the block is not returned.
        double blockDistanceSq = block.method_17783() == class_239.class_240.field_1333 ? reach * reach : block.method_17784().method_1025(eyes);
        // Entity candidates exclude the player itself, entities for which method_7325 is true and
        // those for which method_5863 is false; the search box is the player's box swept along the
        // ray and grown by 1.0.
        class_3966 entity = class_1675.method_18075(player, eyes, eyes.method_1019(ray), player.method_5829().method_18804(ray).method_1014(1.0),
                candidate -> candidate != player && !candidate.method_7325() && candidate.method_5863(), blockDistanceSq);
        // A found entity wins; otherwise the block result is returned, whether hit or miss.
        return entity != null ? entity : block;
    }

    /**
     * Pending camera history is committed first, then the viewed camera and pending editor return
     * are cleared and the control handler is reset, before the editor opens from the wand.
     */
    private static void clearCameraFocusBeforeWandEditorOpen() {
        CameraControlHandler.commitPendingHistory();
        CameraManager.setViewedCameraId(null);
        CameraManager.clearPendingEditorReturn();
        CameraControlHandler.reset();
    }

    /**
     * True when either shift key is down in the window given by method_22683; false for a null
     * client.
     */
    private static boolean isShiftDown(class_310 client) {
        return client != null
                && (class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT));
    }

    /**
     * Snaps whatever angle method_15393 returns to a multiple of 90 using Math.round: 47 gives 90,
     * 134.9 gives 90, 135 gives 180, and -135 gives -90 because Math.round rounds halves up.
     */
    private static float snapYawToRightAngle(float yaw) {
        return Math.round(class_3532.method_15393(yaw) / 90.0f) * 90.0f;
    }

    /**
     * Rotator clicks on an NPC send a look target; clicks in the air with a crosshair target of
     * type field_1333 send a clear request.
     */
    private void registerRotatorToolInput() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_ROTATOR) {
                return class_1269.field_5811;
            }

            if (!(entity instanceof RalriLioEntity npc)) {
                return class_1269.field_5811;
            }

            class_310 client = class_310.method_1551();
            // Either control key picks MODE_TOGGLE, otherwise MODE_REPLACE.
            boolean ctrl = class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_LEFT_CONTROL)
                    || class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_RIGHT_CONTROL);
            byte mode = ctrl ? RotatorLookPayload.MODE_TOGGLE : RotatorLookPayload.MODE_REPLACE;
            ClientPlayNetworking.send(new RotatorLookPayload(mode, npc.method_5667()));
            return class_1269.field_5812;
        });

        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_ROTATOR) {
                return class_1269.field_5811;
            }

            class_310 client = class_310.method_1551();
            // Only a crosshair target of type field_1333 sends the clear; any other target returns
            // field_5811.
            if (client.field_1765 == null || client.field_1765.method_17783() != class_239.class_240.field_1333) {
                return class_1269.field_5811;
            }

            ClientPlayNetworking.send(new RotatorLookPayload(RotatorLookPayload.MODE_CLEAR, RotatorLookPayload.EMPTY_TARGET));
            return class_1269.field_5812;
        });
    }

    /**
     * The delete tool: using it on an NPC deletes it right away in swift mode or asks for
     * confirmation otherwise; attacking an entity or a block, or pressing key binding field_1886
     * while aimed at nothing, switches between the two modes.
     */
    private void registerDeleteToolInput() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_DELETE) {
                return class_1269.field_5811;
            }

            if (!(entity instanceof RalriLioEntity npc)) {
                return class_1269.field_5811;
            }

            class_310 client = class_310.method_1551();
            // The mode is read at click time, so a mode toggle takes effect on the next use.
            if (RalriLioDeleteToolState.isSwiftMode()) {
                ClientPlayNetworking.send(new DeleteNpcPayload(List.of(npc.method_5667())));
            } else {
                openDeleteConfirmScreen(client, List.of(npc.method_5667()));
            }
            return class_1269.field_5812;
        });

        // Attacking any entity with the delete tool, an NPC or not, toggles the mode and never
        // deletes.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }
            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_DELETE) {
                return class_1269.field_5811;
            }

            class_310 client = class_310.method_1551();
            // The flag is set before toggling so the tick handler, seeing the same press, does not
            // toggle a second time.
            deleteToggleWasDown = true;
            toggleDeleteToolMode(client);
            return class_1269.field_5812;
        });

        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_DELETE) {
                return class_1269.field_5811;
            }

            class_310 client = class_310.method_1551();
            deleteToggleWasDown = true;
            toggleDeleteToolMode(client);
            return class_1269.field_5812;
        });

        // Toggles the mode for a press of key binding field_1886 that the attack callbacks do not
        // see. It only acts with the delete tool in hand field_5808, no screen open and a
        // crosshair target of type field_1333, and only on the first tick of each press.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) {
                deleteToggleWasDown = false;
                return;
            }

            if (client.field_1755 != null) {
                deleteToggleWasDown = false;
                return;
            }

            // Only hand field_5808 is checked here, although the warning handler also looks at
            // hand field_5810.
            boolean holdingDeleteTool = client.field_1724.method_5998(class_1268.field_5808).method_7909() == RalriLioMod.NPC_DELETE;

            if (!holdingDeleteTool) {
                deleteToggleWasDown = false;
                return;
            }

            // Releasing the key clears the flag, which arms the next press.
            boolean down = client.field_1690.field_1886.method_1434();
            if (!down) {
                deleteToggleWasDown = false;
                return;
            }

            if (deleteToggleWasDown) {
                return;
            }

            class_239 hit = client.field_1765;
            // A target of any other type is marked as handled without toggling, leaving those
            // presses to the attack callbacks, which set the same flag.
            if (hit != null && hit.method_17783() != class_239.class_240.field_1333) {
                deleteToggleWasDown = true;
                return;
            }

            deleteToggleWasDown = true;
            toggleDeleteToolMode(client);
        });
    }

    /**
     * Flips the mode and records an undo step: undo restores the mode from before the flip and
     * redo sets the new one. From confirm mode the flip gives swift; undo sets confirm and redo
     * sets swift again.
     */
    private void toggleDeleteToolMode(class_310 client) {
        boolean before = RalriLioDeleteToolState.isSwiftMode();
        boolean swiftMode = RalriLioDeleteToolState.toggleMode();
        EditorHistoryClient.recordLocalGlobal(
                "Toggle delete tool",
                () -> setDeleteToolMode(client, before),
                () -> setDeleteToolMode(client, swiftMode)
        );
        String modeLabel = deleteToolModeLabel(swiftMode);
        sendActionbar(client, "[NPC studio] Delete tool mode: " + modeLabel);
    }

    /**
     * Used by both the undo and redo actions, so each of them also shows the mode message.
     */
    private void setDeleteToolMode(class_310 client, boolean swiftMode) {
        RalriLioDeleteToolState.setSwiftMode(swiftMode);
        sendActionbar(client, "[NPC studio] Delete tool mode: " + deleteToolModeLabel(swiftMode));
    }

    private static String deleteToolModeLabel(boolean swiftMode) {
        return swiftMode ? "swift" : "confirm";
    }

    /**
     * Opens NpcPresetConfirmScreen over the current screen, with one detail line per target;
     * delete is sent only if the user confirms. A null or empty target list opens nothing.
     */
    private void openDeleteConfirmScreen(class_310 client, List<UUID> targets) {
        if (client == null || targets == null || targets.isEmpty()) {
            return;
        }

        int count = targets.size();
        // One target reads "Delete this NPC?", more read for example "Delete 3 NPCs?".
        String label = count == 1
            ? "Delete this NPC?"
            : "Delete " + count + " NPCs?";

        List<String> detailLines = buildDeleteTargetLabels(client, targets);
        client.method_1507(new NpcPresetConfirmScreen(
                client.field_1755,
                class_2561.method_43470(label),
                class_2561.method_43470("Delete"),
                class_2561.method_43470("Cancel"),
                confirmed -> {
                    if (confirmed) {
                        ClientPlayNetworking.send(new DeleteNpcPayload(targets));
                    }
                },
                detailLines
        ));
    }

    /**
     * Without field_1724 the position stays null, and every label then falls back to the short
     * UUID form.
     */
    private List<String> buildDeleteTargetLabels(class_310 client, List<UUID> targets) {
        if (targets == null || targets.isEmpty()) {
            return List.of();
        }

        List<String> labels = new ArrayList<>();
        class_243 pos = null;
        if (client != null && client.field_1724 != null) {
            pos = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
        }

        for (UUID id : targets) {
            labels.add(formatDeleteTargetLabel(client, id, pos));
        }
        return labels;
    }

    /**
     * Looks up the NPC within 128 blocks to show its effective name, for example "Guard
     * (1a2b3c4d)"; without a name the result is "NPC 1a2b3c4d", and a null id gives "NPC ?".
     */
    private String formatDeleteTargetLabel(class_310 client, UUID id, class_243 pos) {
        if (id == null) {
            return "NPC ?";
        }

        RalriLioEntity npc = null;
        if (client != null && client.field_1687 != null && pos != null) {
            npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, pos, 128.0);
        }

        String name = npc != null ? NametagDefaults.getEffectiveName(npc) : null;
        if (name != null && !name.isBlank()) {
            return name + " (" + shortUuid(id) + ")";
        }
        return "NPC " + shortUuid(id);
    }

    /**
     * The deactivator: using it on an NPC deactivates that NPC; using it on a block, or in the air
     * with a crosshair target of type field_1333, clears every deactivation.
     */
    private void registerDeactivatorToolInput() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_DEACTIVATOR) {
                return class_1269.field_5811;
            }

            if (!(entity instanceof RalriLioEntity npc)) {
                return class_1269.field_5811;
            }

            RalriLioDeactivatorState.deactivate(npc);
            return class_1269.field_5812;
        });

        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_DEACTIVATOR) {
                return class_1269.field_5811;
            }

            RalriLioDeactivatorState.clearAll();
            return class_1269.field_5812;
        });

        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_DEACTIVATOR) {
                return class_1269.field_5811;
            }

            class_310 client = class_310.method_1551();
            if (client.field_1765 == null || client.field_1765.method_17783() != class_239.class_240.field_1333) {
                return class_1269.field_5811;
            }

            RalriLioDeactivatorState.clearAll();
            return class_1269.field_5812;
        });

        // RalriLioDeactivatorState gets field_1687 on every tick, including ticks where it is
        // null.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            RalriLioDeactivatorState.updateWorld(client.field_1687);
        });
    }

    /**
     * Repeats the permanent-deletion warning while the delete tool is held in either hand.
     */
    private void registerDeleteToolWarning() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) {
                return;
            }

            boolean holdingDeleteTool = client.field_1724.method_5998(class_1268.field_5808).method_7909() == RalriLioMod.NPC_DELETE
                    || client.field_1724.method_5998(class_1268.field_5810).method_7909() == RalriLioMod.NPC_DELETE;
            if (!holdingDeleteTool) {
                deleteWarningTickCounter = 0;
                return;
            }

            // The warning appears on ticks 20, 40, 60 and so on of holding; switching away resets
            // the count, so the next hold waits another 20 ticks.
            deleteWarningTickCounter++;
            if (deleteWarningTickCounter % 20 != 0) {
                return;
            }

            sendActionbar(client, "[NPC studio] DANGER: Deleting an NPC is permanent.");
        });
    }

    /**
     * Sets up the camera tool: key bindings, per-tick state updates, HUD overlays, the batch
     * screenshot hotkeys, wand clicks on camera entities, and camera spawning with the camera
     * item.
     */
    private void registerCameraToolInput() {
        RalriLioCameraToolState.registerKeybinds();
        RalriLioKeybinds.register();

        // Update camera tool state every tick
        ClientTickEvents.END_CLIENT_TICK.register(RalriLioCameraToolState::tick);

        // Update camera manager
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // CameraManager ticks after the camera tool state and before the control handler, in
            // registration order.
            CameraManager.tick();
        });

        // Tick the camera control handler
        ClientTickEvents.END_CLIENT_TICK.register(
                CameraControlHandler::tick
        );
        // CameraControlHandler also gets a per-frame call from the HUD callback, in addition to
        // its tick.
        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
            CameraControlHandler.onFrame(class_310.method_1551());
        });

        // Render HUD overlays
        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
            // Overlays are drawn in this order each frame, so later entries, ending with the
            // editor's closing overlay, are drawn over earlier ones; the batch runner's frame hook
            // runs before any of them.
            RalriLioEditorHighlighter.renderDelayedWorldOverlay();
            BatchScreenshotRunner.get().onHudFrame();
            RalriLioCameraToolState.renderHudOverlay(drawContext);
            CameraGuideOverlay.render(drawContext);
            CameraListOverlay.render(drawContext);
            BatchScreenshotHud.render(drawContext);
            RalriLioEditorScreen.renderClosingOverlay(drawContext);
        });

        // Drains both batch key bindings every tick, then ticks the runner once.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            BatchScreenshotRunner runner = BatchScreenshotRunner.get();
            // Presses that arrive while a batch is running or while a screen is open are passed
            // over without opening the menu.
            while (RalriLioKeybinds.batchOpen != null && RalriLioKeybinds.batchOpen.method_1436()) {
                // Only open the menu when not already capturing and no Screen is competing for input
                // (e.g. chat, inventory, the studio editor). Keeps the hotkey from fighting the editor UI.
                if (runner.isRunning()) continue;
                if (client.field_1755 != null) continue;
                openBatchScreenshotScreenFromHotkey(client);
            }
            // The cancel key stops a running batch; the runner ends it once no capture is in flight.
            while (RalriLioKeybinds.batchCancel != null && RalriLioKeybinds.batchCancel.method_1436()) {
                // Each cancel press only requests an abort; the runner decides when to stop.
                runner.requestAbort();
            }
            runner.tick();
        });

        // Using the wand on a camera entity opens the editor on its camera category with that
        // camera selected; any other item returns field_5811.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (!(entity instanceof CameraEntity cam)) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() == RalriLioMod.NPC_WAND) {
                // Sync from entity to CameraManager before opening editor
                CameraManager.upsertCamera(CameraState.fromEntity(cam, cam.method_5628()));
                // The entity's state is stored in CameraManager and selected before the screen
                // opens, so the editor finds the camera already there.
                CameraManager.setSelectedCameraId(cam.method_5667());
                RalriLioEditorScreen.setNextInitialCategoryByIndex(RalriLioEditorScreen.CAMERA_CATEGORY_INDEX);
                // The editor opens with a null parent screen.
                class_310.method_1551().method_1507(new RalriLioEditorScreen(null));
                return class_1269.field_5812;
            }

            return class_1269.field_5811;
        });

        // The camera item spawns a camera whether it is used on a block or in the air; both paths
        // call spawnCameraAtPlayer.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_CAMERA) {
                return class_1269.field_5811;
            }

            spawnCameraAtPlayer(player);
            return class_1269.field_5812;
        });

        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (player == null || world == null || !world.method_8608()) {
                return class_1269.field_5811;
            }

            if (player.method_5998(hand).method_7909() != RalriLioMod.NPC_CAMERA) {
                return class_1269.field_5811;
            }

            spawnCameraAtPlayer(player);
            return class_1269.field_5812;
        });
    }

    /**
     * Passes the viewed camera id only while a camera is being viewed; otherwise the screen gets
     * null.
     */
    private static void openBatchScreenshotScreenFromHotkey(class_310 client) {
        if (client == null) {
            return;
        }
        UUID viewedCameraId = CameraManager.isViewingCamera() ? CameraManager.getViewedCameraId() : null;
        client.method_1507(new BatchScreenshotScreen(null, viewedCameraId, true));
    }

    /**
     * Records the pending selection locally and sends the spawn request with the same position,
     * angles and DEFAULT_FOV, so both carry identical values.
     */
    private static void spawnCameraAtPlayer(class_1657 player) {
        double x = player.method_23317();
        // The height comes from method_23320, not the method_23318 used for positions elsewhere in
        // this class.
        double y = player.method_23320();
        double z = player.method_23321();
        float yaw = player.method_36454();
        float pitch = player.method_36455();
        CameraManager.markPendingCreatedCameraSelection(x, y, z, yaw, pitch, CameraState.DEFAULT_FOV);
        ClientPlayNetworking.send(new SpawnCameraPayload(x, y, z, yaw, pitch, CameraState.DEFAULT_FOV));
    }

    /**
     * Shortens a UUID to its first 8 characters, for example "123e4567" from
     * "123e4567-e89b-12d3-a456-426614174000"; null gives "?".
     */
    private static String shortUuid(UUID uuid) {
        if (uuid == null) {
            return "?";
        }
        String value = uuid.toString();
        return value.length() > 8 ? value.substring(0, 8) : value;
    }

    /**
     * Gives "Name (1a2b3c4d)" when the NPC has a non-blank effective name and only the 8-character
     * id otherwise, without the "NPC " prefix used by delete labels.
     */
    private String formatNpcLabel(RalriLioEntity npc) {
        if (npc == null) {
            return "?";
        }
        String name = NametagDefaults.getEffectiveName(npc);
        String id = shortUuid(npc.method_5667());
        if (name != null && !name.isBlank()) {
            return name + " (" + id + ")";
        }
        return id;
    }

    /**
     * Sends through RalriLioMod.sendStudioMessage with true as the last argument; without
     * field_1724 the message is dropped.
     */
    private void sendActionbar(class_310 client, String message) {
        if (client.field_1724 != null) {
            RalriLioMod.sendStudioMessage(client.field_1724, message, true);
        }
    }

    private record HoverPick(RalriLioEntity entity, double distancePx, double screenX, double screenY, int candidateCount) {}
}
