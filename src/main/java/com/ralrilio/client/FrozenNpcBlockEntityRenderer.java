/*
 * Renders a frozen NPC block entity in three steps. Extraction copies the block entity's data into
 * a FrozenNpcRenderState and reads it again only when the data version changes. Submission draws
 * an optional replaced-block underlay, then the NPC through a dummy entity passed to
 * RalriLioRenderer's extract and submit calls, then any passengers, recursively. When a baked
 * chunk mesh covers the body, the code runs a live pass only for what the mesh cannot cover: held
 * items that are not meshable, and the head, chest, glint, trim, cape or nametag overlays. Dummies
 * persist across frames in two maps, one keyed by block position and one by passenger path, and
 * one shared NPC render state is refilled before each submit.
 */
package com.ralrilio.client;

import com.ralrilio.RalriLioMod;
import com.ralrilio.api.tint.NpcTintContext;
import com.ralrilio.api.tint.NpcTintResolver;
import com.ralrilio.client.batch.IrisBridge;
import com.ralrilio.client.frozen.FrozenNpcBakedModel;
import com.ralrilio.client.frozen.FrozenNpcRenderManager;
import com.ralrilio.client.frozen.ItemBakeClassifier;
import com.ralrilio.data.Double3;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1087;
import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_12075;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3730;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_4696;
import net.minecraft.class_5614;
import net.minecraft.class_638;
import net.minecraft.class_778;
import net.minecraft.class_811;
import net.minecraft.class_827;
import net.minecraft.class_897;
import net.minecraft.class_9334;

import org.joml.Quaternionf;

/**
 * Block entity renderer for {@link FrozenNpcBlockEntity}.
 *
 * Uses a private dummy RalriLioEntity so the frozen model reflects the
 * block entity's yRotation and offset, not the embedded data's transform.
 * Delegates to the same RalriLioRenderer's extract/submit pipeline for the
 * full model with equipment, textures, etc.
 *
 * An optional replaced-block underlay is submitted as custom geometry before the NPC.
 */
public class FrozenNpcBlockEntityRenderer implements class_827<FrozenNpcBlockEntity, FrozenNpcBlockEntityRenderer.FrozenNpcRenderState> {

    /** Cached NPC renderer — resolved from the entity renderer registry. */
    private RalriLioRenderer npcRenderer;
    /**
     * One state object from the NPC renderer, shared by the held-item pass, the body or overlay
     * pass and every passenger. Each pass extracts into it just before it submits, so whatever the
     * previous pass left in it is overwritten.
     */
    private RalriLioRenderer.State npcRenderState;
    /** One dummy entity per block position — reused across frames. */
    private final Map<class_2338, RalriLioEntity> dummyEntities = new HashMap<>();
    /** Passenger dummy entities keyed by path-based composite key to handle duplicate UUIDs. */
    private final Map<String, RalriLioEntity> passengerDummyEntities = new HashMap<>();

    /**
     * The context is ignored. The NPC renderer is looked up lazily in resolveRenderer, because it
     * needs a loaded client level.
     */
    public FrozenNpcBlockEntityRenderer(class_5614.class_5615 context) {}

    /**
     * Builds a throwaway entity of MOB_NPC_ENTITY_TYPE only to ask the entity render dispatcher
     * which renderer handles it. The renderer and its render state are cached on success. Without
     * a level, or when the renderer is not a RalriLioRenderer, the method returns null and the
     * lookup is tried again on the next call.
     */
    private RalriLioRenderer resolveRenderer() {
        if (npcRenderer != null) return npcRenderer;
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        if (level == null) return null;
        RalriLioEntity temp = RalriLioMod.MOB_NPC_ENTITY_TYPE.method_5883(level, class_3730.field_16462);
        if (temp == null) return null;
        class_897<? super RalriLioEntity, ?> raw =
                mc.method_1561().method_3953(temp);
        if (raw instanceof RalriLioRenderer r) {
            npcRenderer = r;
            npcRenderState = r.method_55269();
            return npcRenderer;
        }
        return null;
    }

    /**
     * Returns (or creates) a persistent dummy entity for the given block position.
     * The dummy's data is updated each frame so changes are reflected immediately.
     */
    private RalriLioEntity getDummyEntity(class_2338 pos, RalriLioData data) {
        // A dummy is reused only while it belongs to the client's current level. After a level
        // change the stored dummy fails the check and a new one is made for this position.
        RalriLioEntity dummy = dummyEntities.get(pos);
        if (dummy == null || dummy.method_73183() != class_310.method_1551().field_1687) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) return null;
            // Before a dummy is added, those of another level or of a block that is gone or
            // unloaded are dropped, and then every passenger dummy, dismounted first; each is made
            // and mounted again when it is next drawn.
            if (dummyEntities.entrySet().removeIf(e -> e.getValue().method_73183() != mc.field_1687
                    || !(mc.field_1687.method_8321(e.getKey()) instanceof FrozenNpcBlockEntity))) {
                // Each passenger dummy is dismounted before the map is cleared, so no cleared
                // dummy stays attached to a vehicle dummy. The clear runs only when at least one
                // top-level dummy was swept.
                passengerDummyEntities.values().forEach(RalriLioEntity::method_5848);
                passengerDummyEntities.clear();
            }
            // The entity type is chosen from the data at creation time. A reused dummy keeps the
            // type it was created with.
            dummy = RalriLioMod.entityTypeFor(data).method_5883(mc.field_1687, class_3730.field_16462);
            if (dummy == null) return null;
            dummyEntities.put(pos, dummy);
        }
        // Update data each frame
        dummy.setData(data);
        // Set position and rotation from the block entity's data transform.
        dummy.method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        // The yaw comes from the data's transform, or 0 when it has none. The same value is passed
        // to all three rotation setters below. The visible rotation is set separately through the
        // render transform override in method_3569.
        float modelYaw = data.transform() != null ? data.transform().rot().y() : 0f;
        dummy.method_36456(modelYaw);
        dummy.method_5636(modelYaw);
        dummy.method_5847(modelYaw);
        return dummy;
    }

    @Override
    public FrozenNpcRenderState method_74335() {
        return new FrozenNpcRenderState();
    }

    @Override
    public void method_74331(FrozenNpcBlockEntity blockEntity, FrozenNpcRenderState state, float tickDelta,
                             class_243 cameraPos, class_11683.class_11792 crumblingOverlay) {
        // Fills the inherited base-state fields first. Among them is field_62676, which submission
        // later uses as the light value for both the underlay and the NPC.
        class_11954.method_74399(blockEntity, state, crumblingOverlay);

        // Checked on every extraction, even when the data is cached, so turning a shader pack on
        // or off switches chunkMeshable without any data change.
        boolean shadersActive = IrisBridge.isShaderPackInUse();

        // Cache data — only reassign when the BE's dataVersion changes.
        // state.cachedDataVersion starts at -1 so the first extraction always refreshes.
        long version = blockEntity.getDataVersion();
        // On a cache hit only chunkMeshable is recomputed, because shader use and skin-atlas
        // readiness can change while the data does not. Its inputs previewEnabled and npcData are
        // the values cached on the last refresh.
        if (version == state.cachedDataVersion) {
            state.chunkMeshable = !state.previewEnabled
                    && blockEntity.isChunkMeshable()
                    && !shadersActive
                    && FrozenNpcBakedModel.isSkinAtlasReady(state.npcData);
            return;
        }
        state.cachedDataVersion = version;

        state.previewEnabled = blockEntity.isPreviewEnabled();
        state.previewBlockState = blockEntity.getPreviewBlockState();
        state.previewHeight = blockEntity.getPreviewHeight();

        // Cache data fields from block entity (read once per data change, not every frame)
        state.npcData = blockEntity.getNpcData();
        // Baked chunk-mesh path only when shaders are off and the NPC's skin atlas is ready.
        state.chunkMeshable = !state.previewEnabled
                && blockEntity.isChunkMeshable()
                && !shadersActive
                && FrozenNpcBakedModel.isSkinAtlasReady(state.npcData);
        state.yRotation = blockEntity.getYRotation();
        state.offsetX = blockEntity.getOffsetX();
        state.offsetY = blockEntity.getOffsetY();
        state.offsetZ = blockEntity.getOffsetZ();
        state.blockEntityPos = blockEntity.method_11016();
        // The effective id is applied to the dummy at submit time and also feeds the shader-effect
        // decision below.
        state.npcId = blockEntity.getEffectiveNpcId();
        state.passengers = blockEntity.getPassengers(); // cache passenger data once per data change
        // Cache replaced-block underlay state; null skips underlay rendering.
        state.replacedBlockState = blockEntity.hasReplacedBlock() ? blockEntity.getReplacedBlockState() : null;
        // Computed once per data change rather than per frame, since it depends only on npcId and
        // npcData.
        state.suppressExternalShaderEffects = shouldSuppressExternalShaderEffects(
                state.npcId, state.npcData);
        if (state.replacedBlockState != null) {
            class_310 mc = class_310.method_1551();
            int tintRGB = mc.field_1687 != null
                    ? mc.method_1505().method_1697(state.replacedBlockState, mc.field_1687, blockEntity.method_11016(), 0)
                    : -1;
            // Unpacks a packed RGB tint into 0..1 floats. For example, 0x7FB238 gives R 127/255 ≈
            // 0.498, G 178/255 ≈ 0.698 and B 56/255 ≈ 0.220. The fallback -1 has all bits set, so
            // each channel becomes 255/255 = 1, which means no tint.
            state.replacedTintR = ((tintRGB >> 16) & 0xFF) / 255f;
            state.replacedTintG = ((tintRGB >> 8)  & 0xFF) / 255f;
            state.replacedTintB = (tintRGB         & 0xFF) / 255f;
        }
    }

    @Override
    public void method_3569(FrozenNpcRenderState state, class_4587 matrices,
                            class_11659 collector, class_12075 cameraRenderState) {
        // Preview mode draws nothing from this renderer, not even the underlay.
        if (state.previewEnabled) return;

        if (state.replacedBlockState != null && state.blockEntityPos != null) {
            class_310 mc = class_310.method_1551();
            class_1087 blockModel = mc.method_1541().method_3349(state.replacedBlockState);
            if (blockModel != null) {
                final float r = state.replacedTintR;
                final float g = state.replacedTintG;
                final float b = state.replacedTintB;
                final int light = state.field_62676;
                final int overlay = class_4608.field_21444;
                class_1921 layer = class_4696.method_29359(state.replacedBlockState);

                // The underlay goes into the collector as custom geometry, using the render layer
                // chosen for that block state, the tint cached during extraction and the block
                // entity's light. It is submitted before any NPC check, so a deactivated block or
                // default data still shows the underlay.
                collector.method_73483(matrices, layer,
                        (entry, vc) -> class_778.method_3367(entry, vc, blockModel, r, g, b, light, overlay));
            }
        }

        RalriLioData data = state.npcData;
        // Default or missing data means there is no NPC to draw. At this point only the underlay
        // has been submitted.
        if (data == null || data == RalriLioData.DEFAULT) return;

        // hasPassengers is computed before the deactivation return but is only used after it.
        boolean deactivated = RalriLioDeactivatorState.isBlockDeactivated(state.blockEntityPos);
        boolean hasPassengers = state.passengers != null && !state.passengers.isEmpty();

        if (deactivated) return;

        // Live hand and overlay passes apply only when the body is baked. When it is not, the full
        // pass at 265 already draws the whole model with its held items.
        boolean liveMainHand = state.chunkMeshable && needsLiveMainHand(data);
        boolean liveOffHand = state.chunkMeshable && needsLiveOffHand(data);
        boolean playerHeldItemPass = liveMainHand || liveOffHand;
        boolean playerOverlayPass = state.chunkMeshable && needsLivePlayerOverlayPass(data);
        // Fully baked case. For example, a chunk-meshable NPC with no passengers, no overlay need
        // and only meshable held items submits nothing here, because the chunk mesh shows it.
        if (state.chunkMeshable && !hasPassengers && !playerOverlayPass && !playerHeldItemPass) return;

        RalriLioRenderer renderer = resolveRenderer();
        if (renderer == null || npcRenderState == null) return;

        // The dummy comes back already placed at the block centre and carrying the authored data.
        // Every pass below swaps that data on the same dummy.
        RalriLioEntity dummyEntity = getDummyEntity(state.blockEntityPos, data);
        if (dummyEntity == null) return;
        if (state.npcId != null) {
            dummyEntity.method_5826(state.npcId);
        }
        TransformD baseTransform = data.transform();
        // Rotation is built in Y, then X, then Z order. The Y angle comes from the block entity's
        // yRotation rather than from the data's own Y rotation, while X and Z keep the data's
        // values.
        Quaternionf rotQuat = new Quaternionf()
                .rotateY((float) Math.toRadians(state.yRotation))
                .rotateX((float) Math.toRadians(baseTransform.rot().x()))
                .rotateZ((float) Math.toRadians(baseTransform.rot().z()));
        // Translation is zeroed because placement comes from the matrix stack: the block offset is
        // pushed onto it before each submit.
        TransformD renderTransform = new TransformD(
                Double3.ZERO, baseTransform.rot(), baseTransform.scale(), baseTransform.linkedScale())
                .withRotationQuaternion(rotQuat);
        dummyEntity.setRenderTransformOverride(renderTransform);
        // The partial tick is read from the client here, not taken from extraction. The same value
        // is used for every pass in this call.
        float tickDelta = class_310.method_1551().method_61966().method_60637(true);

        if (playerHeldItemPass) {
            // The held-item data keeps only the hands that need live rendering and clears the
            // other hand, so a meshable item is not drawn twice.
            RalriLioData liveHeldItemData = buildLiveHeldItemData(data, liveMainHand, liveOffHand);
            dummyEntity.setData(liveHeldItemData);
            dummyEntity.setRenderTransformOverride(renderTransform);
            renderer.method_62354(dummyEntity, npcRenderState, tickDelta);
            // The light is copied from the block entity state, and the freeze compensation is
            // zeroed on the shared state every time it is refilled, for each pass and each
            // passenger.
            npcRenderState.field_61820 = state.field_62676;
            npcRenderState.freezeCompensateX = 0;
            npcRenderState.freezeCompensateY = 0;
            npcRenderState.freezeCompensateZ = 0;

            matrices.method_22903();
            try {
                matrices.method_46416(state.offsetX, state.offsetY, state.offsetZ);
                // endEntity is called only when beginEntity reported that it started a context.
                // Both try/finally blocks keep the Iris context and the matrix push balanced even
                // if a submit throws.
                boolean irisEntityActive = IrisCompat.beginEntity(
                        dummyEntity, state.suppressExternalShaderEffects);
                try {
                    renderer.renderPlayerHeldItemsOnly(npcRenderState, matrices, collector, liveHeldItemData);
                } finally {
                    if (irisEntityActive) {
                        IrisCompat.endEntity();
                    }
                }
            } finally {
                matrices.method_22909();
            }
        }

        // Hybrid path: baked body + live overlay/passenger pass when the NPC needs it.
        if (!state.chunkMeshable || playerOverlayPass) {
            // If the body is not baked, the authored data is drawn in full. If it is baked, only
            // the stripped overlay data built by buildLivePlayerOverlayData is drawn.
            RalriLioData renderData = state.chunkMeshable ? buildLivePlayerOverlayData(data) : data;
            dummyEntity.setData(renderData);
            renderer.method_62354(dummyEntity, npcRenderState, tickDelta);
            npcRenderState.field_61820 = state.field_62676;
            npcRenderState.freezeCompensateX = 0;
            npcRenderState.freezeCompensateY = 0;
            npcRenderState.freezeCompensateZ = 0;

            matrices.method_22903();
            try {
                matrices.method_46416(state.offsetX, state.offsetY, state.offsetZ);
                // Per-entity Iris shader context.
                boolean irisEntityActive = IrisCompat.beginEntity(
                        dummyEntity, state.suppressExternalShaderEffects);
                try {
                    // Try the bake path first; fall back to the renderer's own submit.
                    boolean viaInstance = FrozenNpcRenderManager.useBakes()
                            && FrozenNpcRenderManager.tryRenderViaBake(
                                    state.blockEntityPos, state.cachedDataVersion, dummyEntity,
                                    renderer, matrices, collector, cameraRenderState);
                    if (!viaInstance) {
                        renderer.method_3936(npcRenderState, matrices, collector, cameraRenderState);
                    }
                } finally {
                    if (irisEntityActive) {
                        IrisCompat.endEntity();
                    }
                }
            } finally {
                matrices.method_22909();
            }

            // Overlay mutates the shared dummy's data. Restore the authored data BEFORE
            // any passengers are rendered so passenger placement sees the real model state.
            if (state.chunkMeshable && hasPassengers) {
                // When the body is not baked, renderData was the authored data itself, so only the
                // baked-with-overlay case needs this restore.
                dummyEntity.setData(data);
                dummyEntity.setRenderTransformOverride(renderTransform);
            }
        }

        // Render passengers recursively (cached in state.passengers).
        if (state.passengers != null && !state.passengers.isEmpty()) {
            // Top-level passengers start from an empty path, so their keys end in their list
            // index.
            renderPassengers(state.passengers, dummyEntity, state.blockEntityPos,
                    "", state, renderer, matrices, collector, cameraRenderState, data);
        }
    }

    /**
     * True when anything on the NPC cannot come from the baked mesh. That covers a head item
     * RalriLioRenderer flags for a live overlay, the specific chest item type compared here, glint
     * or trim on any of the four armor slots, an enabled cape, or a visible nametag. Missing
     * equipment is treated as EquipmentData.DEFAULT.
     */
    private static boolean needsLivePlayerOverlayPass(RalriLioData data) {
        if (data == null || data == RalriLioData.DEFAULT) return false;
        EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        if (needsLiveHeadSlot(equipment.head())) return true;
        EquipmentSlotData chest = equipment.chest();
        if (hasItem(chest) && chest.item().method_7909() == class_1802.field_8833) return true;
        if (hasArmorGlint(equipment)) return true;
        if (hasArmorTrim(equipment)) return true;
        if (data.appearance() != null && data.appearance().cape() != null && data.appearance().cape().enabled()) return true;
        var modifiers = data.visualModifiers();
        return modifiers != null && modifiers.nametagVisible();
    }

    private static RalriLioData buildLivePlayerOverlayData(RalriLioData data) {
        if (data == null) return RalriLioData.DEFAULT;
        var current = data.visualModifiers() != null ? data.visualModifiers() : VisualModifiers.DEFAULT;
        // Every modifier is copied except two positional flags, which are forced to true and false
        // for the overlay pass.
        var overlayModifiers = new VisualModifiers(
                current.hitTintEnabled(), current.hitTintStrength(), true, current.bodyAlpha(),
                false, current.nametag(), current.nametagColor(), current.nametagVisible(),
                current.nametagIsCustom(), current.autoName(), current.gravityEnabled(), current.burning(),
                current.burnFrame(), current.glowing(), current.glowColor(), current.tags(),
                current.hiddenParts(), current.crowdMetadata());

        EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        // A new map, so the clearSlot writes below do not touch the map held by the authored
        // data's equipment.
        Map<String, EquipmentSlotData> slots = new LinkedHashMap<>(equipment.slots());
        EquipmentSlotData head = equipment.head();
        // Each armor slot survives only if it needs a live draw; the head also survives for a live
        // head overlay and the chest for the item type checked above. Both hands are always
        // cleared, because held items belong to the held-item pass.
        if (!hasGlint(head) && !hasTrim(head) && !needsLiveHeadSlot(head)) clearSlot(slots, "head");
        EquipmentSlotData legs = equipment.legs();
        if (!hasGlint(legs) && !hasTrim(legs)) clearSlot(slots, "legs");
        EquipmentSlotData feet = equipment.feet();
        if (!hasGlint(feet) && !hasTrim(feet)) clearSlot(slots, "feet");
        EquipmentSlotData chest = equipment.chest();
        boolean chestElytra = hasItem(chest) && chest.item().method_7909() == class_1802.field_8833;
        if (!chestElytra && !hasGlint(chest) && !hasTrim(chest)) clearSlot(slots, "chest");
        clearSlot(slots, "mainhand");
        clearSlot(slots, "offhand");
        return new RalriLioData(
                data.dataVersion(), data.transform(), data.model(), data.appearance(),
                data.pose(), new EquipmentData(slots), data.animationStates(), overlayModifiers);
    }

    private static boolean needsLiveMainHand(RalriLioData data) {
        if (data == null || data == RalriLioData.DEFAULT) return false;
        EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        // The main hand is checked with its own display context and hand value, so the classifier
        // judges the item as it is held in that hand.
        return needsLiveHeldItem(equipment.mainhand(), class_811.field_4320, class_1268.field_5808);
    }

    private static boolean needsLiveOffHand(RalriLioData data) {
        if (data == null || data == RalriLioData.DEFAULT) return false;
        EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        return needsLiveHeldItem(equipment.offhand(), class_811.field_4323, class_1268.field_5810);
    }

    /**
     * An item needs a live draw when it is present and the classifier says it cannot be
     * chunk-meshed for this display context, state index and hand. A null slot counts as an empty
     * stack with state index 0.
     */
    private static boolean needsLiveHeldItem(EquipmentSlotData slot, class_811 displayContext, class_1268 hand) {
        class_1799 stack = slot != null ? slot.item() : class_1799.field_8037;
        int stateIndex = slot != null ? slot.stateIndex() : 0;
        return stack != null && !stack.method_7960()
                && !ItemBakeClassifier.isChunkMeshable(stack, displayContext, stateIndex, hand);
    }

    private static RalriLioData buildLiveHeldItemData(RalriLioData data, boolean liveMainHand, boolean liveOffHand) {
        if (data == null) return RalriLioData.DEFAULT;
        // When both hands are live, the authored data object itself is returned. Otherwise the
        // hand that is not live is cleared; for example, a live main hand only gives data with an
        // empty off hand.
        if (liveMainHand && liveOffHand) return data;
        EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        Map<String, EquipmentSlotData> slots = new LinkedHashMap<>(equipment.slots());
        if (!liveMainHand) clearSlot(slots, "mainhand");
        if (!liveOffHand) clearSlot(slots, "offhand");
        return new RalriLioData(
                data.dataVersion(), data.transform(), data.model(), data.appearance(),
                data.pose(), new EquipmentData(slots), data.animationStates(), data.visualModifiers());
    }

    /**
     * A null slot and a null stack both count as empty.
     */
    private static boolean hasItem(EquipmentSlotData slot) {
        class_1799 stack = slot != null ? slot.item() : class_1799.field_8037;
        return stack != null && !stack.method_7960();
    }

    private static boolean hasGlint(EquipmentSlotData slot) {
        class_1799 stack = slot != null ? slot.item() : class_1799.field_8037;
        return stack != null && !stack.method_7960() && stack.method_7958();
    }

    private static boolean hasTrim(EquipmentSlotData slot) {
        class_1799 stack = slot != null ? slot.item() : class_1799.field_8037;
        // Trim is detected as the presence of one data component on the stack.
        return stack != null && !stack.method_7960()
                && stack.method_58694(class_9334.field_49607) != null;
    }

    /**
     * The decision is passed on to RalriLioRenderer, so the head-slot rule is kept in a single
     * place.
     */
    private static boolean needsLiveHeadSlot(EquipmentSlotData slot) {
        class_1799 stack = slot != null ? slot.item() : class_1799.field_8037;
        return RalriLioRenderer.isHeadSlotLiveOverlayStack(stack);
    }

    private static boolean hasArmorGlint(EquipmentData equipment) {
        if (equipment == null) return false;
        return hasGlint(equipment.head()) || hasGlint(equipment.chest())
                || hasGlint(equipment.legs()) || hasGlint(equipment.feet());
    }

    private static boolean hasArmorTrim(EquipmentData equipment) {
        if (equipment == null) return false;
        return hasTrim(equipment.head()) || hasTrim(equipment.chest())
                || hasTrim(equipment.legs()) || hasTrim(equipment.feet());
    }

    /**
     * Empties a slot but keeps its state index and transform. For example, a missing "offhand"
     * entry becomes an empty stack with state index 0 and TransformF.DEFAULT, so the slot is
     * always present afterwards.
     */
    private static void clearSlot(Map<String, EquipmentSlotData> slots, String slotId) {
        EquipmentSlotData current = slots.get(slotId);
        TransformF transform = current != null && current.transform() != null
                ? current.transform() : TransformF.DEFAULT;
        slots.put(slotId, new EquipmentSlotData(class_1799.field_8037, current != null ? current.stateIndex() : 0, transform));
    }

    /**
     * Recursively renders passengers. Each passenger gets its own dummy, mounted on the
     * vehicle dummy, and is drawn at the vehicle's seat offset plus the block's offset.
     */
    private void renderPassengers(List<FrozenNpcBlockEntity.FrozenPassenger> passengers,
                                  RalriLioEntity vehicleDummy,
                                  class_2338 blockPos,
                                  String parentPath,
                                  FrozenNpcRenderState state,
                                  RalriLioRenderer renderer,
                                  class_4587 matrices,
                                  class_11659 collector,
                                  class_12075 cameraRenderState,
                                  RalriLioData vehicleData) {
        // All passengers share this partial tick and the one npcRenderState, each refilled in
        // turn.
        float tickDelta = class_310.method_1551().method_61966().method_60637(true);

        for (int pi = 0; pi < passengers.size(); pi++) {
            var passenger = passengers.get(pi);
            // Skipped passengers still use up their index, so the paths of their siblings stay
            // stable.
            if (passenger.npcData() == null || passenger.npcData() == RalriLioData.DEFAULT) continue;

            // Builds a path of indices. For example, for a block at (10, 64, -3), the second
            // passenger of the first passenger has path "0_1" and key "10,64,-3_0_1", distinct
            // from the same UUID elsewhere.
            String passengerPath = parentPath.isEmpty() ? String.valueOf(pi) : parentPath + "_" + pi;
            String key = blockPos.method_10263() + "," + blockPos.method_10264() + "," + blockPos.method_10260() + "_" + passengerPath;
            RalriLioEntity passengerDummy = getOrCreatePassengerDummy(key, blockPos, passenger.npcData());
            if (passengerDummy == null) continue;

            // Mount once, then position the passenger on the vehicle each frame.
            if (passengerDummy.method_5854() != vehicleDummy) {
                // Dismounts from any earlier vehicle before mounting on the current vehicle dummy,
                // since a new top-level dummy replaces the old vehicle.
                passengerDummy.method_5848();
                passengerDummy.method_5873(vehicleDummy, true, false);
            }
            // The seat position is applied first, then measured below as a difference from the
            // block centre. For example, a block at y 64 and a passenger placed at y 65.2 give offY
            // 1.2.
            vehicleDummy.method_24201(passengerDummy);

            // Seat offset relative to the block centre.
            double offX = passengerDummy.method_23317() - (blockPos.method_10263() + 0.5);
            // Y is measured from the block's bottom face because dummies stand at the block's y,
            // while X and Z are measured from the block centre.
            double offY = passengerDummy.method_23318() - blockPos.method_10264();
            double offZ = passengerDummy.method_23321() - (blockPos.method_10260() + 0.5);

            TransformD passengerBaseTransform = passenger.npcData().transform();
            Quaternionf passengerRotQuat = new Quaternionf()
                    .rotateY((float) Math.toRadians(passenger.yRotation()))
                    .rotateX((float) Math.toRadians(passengerBaseTransform.rot().x()))
                    .rotateZ((float) Math.toRadians(passengerBaseTransform.rot().z()));
            // Same construction as the top-level transform: the passenger's yRotation replaces the
            // data's Y angle, and translation is zeroed because the seat offset goes onto the
            // matrix stack.
            TransformD passengerRenderTransform = new TransformD(
                    Double3.ZERO, passengerBaseTransform.rot(),
                    passengerBaseTransform.scale(), passengerBaseTransform.linkedScale())
                    .withRotationQuaternion(passengerRotQuat);
            passengerDummy.setRenderTransformOverride(passengerRenderTransform);

            // Extraction overwrites whatever the vehicle or an earlier passenger left in the
            // shared state.
            renderer.method_62354(passengerDummy, npcRenderState, tickDelta);
            npcRenderState.field_61820 = state.field_62676;
            npcRenderState.freezeCompensateX = 0;
            npcRenderState.freezeCompensateY = 0;
            npcRenderState.freezeCompensateZ = 0;

            matrices.method_22903();
            try {
                // The seat offset is added to the block offset. Nested passengers also measure from
                // the block centre, so their vehicle's own seat offset is included.
                matrices.method_22904(state.offsetX + offX, state.offsetY + offY, state.offsetZ + offZ);
                boolean irisEntityActive = IrisCompat.beginEntity(
                        passengerDummy, shouldSuppressExternalShaderEffects(passengerDummy.method_5667(), passenger.npcData()));
                try {
                    // Passengers always go through the renderer's submit, never through the bake
                    // path or chunkMeshable.
                    renderer.method_3936(npcRenderState, matrices, collector, cameraRenderState);
                } finally {
                    if (irisEntityActive) {
                        IrisCompat.endEntity();
                    }
                }
            } finally {
                matrices.method_22909();
            }

            // Recursion depth follows the nesting of the passenger data. Each level passes its own
            // path, so the keys stay unique.
            if (!passenger.passengers().isEmpty()) {
                renderPassengers(passenger.passengers(), passengerDummy, blockPos,
                        passengerPath, state, renderer, matrices, collector,
                        cameraRenderState, passenger.npcData());
            }
        }
    }

    /**
     * Creates (or reuses) a persistent dummy entity for a passenger at a specific nesting level.
     * Keyed by (blockPos, nesting-path) so duplicate entity UUIDs at different levels or
     * different block positions each get their own dummy.
     */
    private RalriLioEntity getOrCreatePassengerDummy(String key, class_2338 pos,
                                                       RalriLioData data) {
        // Unlike getDummyEntity, this lookup does not compare the dummy's level. Passenger dummies
        // are dropped only by the sweep in getDummyEntity.
        RalriLioEntity dummy = passengerDummyEntities.get(key);
        if (dummy == null) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) return null;
            dummy = RalriLioMod.entityTypeFor(data).method_5883(mc.field_1687, class_3730.field_16462);
            if (dummy == null) return null;
            passengerDummyEntities.put(key, dummy);
        }
        dummy.setData(data);
        // Same position + orientation as top-level dummies.
        dummy.method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        float modelYaw = data.transform() != null ? data.transform().rot().y() : 0f;
        dummy.method_36456(modelYaw);
        dummy.method_5636(modelYaw);
        dummy.method_5847(modelYaw);
        return dummy;
    }

    public int method_33893() {
        // A fixed value returned for every block entity of this type.
        return 32768;
    }

    private static boolean shouldSuppressExternalShaderEffects(UUID npcId, RalriLioData data) {
        // A null id becomes a UUID built from two zero longs and null data becomes DEFAULT, so the
        // tint context never receives a null id or null data.
        RalriLioData snapshot = data != null ? data : RalriLioData.DEFAULT;
        UUID effectiveNpcId = npcId != null ? npcId : new UUID(0L, 0L);
        return NpcTintResolver.shouldSuppressExternalShaderNpcEffects(
                new NpcTintContext(effectiveNpcId, resolveTintModelEntityId(snapshot), null, snapshot));
    }

    /**
     * Falls back to the "player" id when there is no model, when the entity id is null or blank,
     * or when parsing it yields null.
     */
    private static class_2960 resolveTintModelEntityId(RalriLioData data) {
        if (data == null || data.model() == null) {
            return class_2960.method_60656("player");
        }
        String entityId = data.model().entityId();
        if (entityId == null || entityId.isBlank()) {
            return class_2960.method_60656("player");
        }
        class_2960 parsed = class_2960.method_12829(entityId);
        return parsed != null ? parsed : class_2960.method_60656("player");
    }

    /**
     * Written only by method_74331 and read by method_3569. Apart from chunkMeshable, every field
     * is refreshed only when the block entity's data version changes.
     */
    public static class FrozenNpcRenderState extends class_11954 {
        public RalriLioData npcData;
        public float yRotation;
        public float offsetX;
        public float offsetY;
        public float offsetZ;
        public boolean previewEnabled;
        public class_2680 previewBlockState;
        /**
         * Defaults to 2 until the first extraction reads the block entity's value.
         */
        public int previewHeight = 2;
        /** Position of the rendered block entity. */
        public class_2338 blockEntityPos;
        /** Persistent UUID applied to the dummy entity. */
        public UUID npcId;
        /** Cached passenger data from the block entity — updated only on data change. */
        public List<FrozenNpcBlockEntity.FrozenPassenger> passengers = List.of();
        /** BlockState rendered as an underlay. Null = nothing to render. */
        public class_2680 replacedBlockState;
        /**
         * Defaults to white, so the underlay is untinted until extraction computes a tint.
         */
        public float replacedTintR = 1f, replacedTintG = 1f, replacedTintB = 1f;
        /** The dataVersion the cached fields were read for. -1 means not yet read. */
        public long cachedDataVersion = -1;
        /**
         * Computed during extraction, and decides whether external shader effects are suppressed
         * for the top-level NPC's Iris context.
         */
        public boolean suppressExternalShaderEffects = false;
        /** True when the body is covered by the baked chunk mesh; skip immediate-mode work. */
        public boolean chunkMeshable = false;
    }
}
