package com.ralrilio.client;
import com.ralrilio.client.editor.EnvironmentOverrideState;
import com.ralrilio.client.model.RiggedPlayerEntityModel;
import com.ralrilio.compat.FlashbackCompat;
import com.ralrilio.data.Double3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.EntityRendererShadowAccessor;
import com.ralrilio.util.LightningNpcPatterns;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_11677;
import net.minecraft.class_11681;
import net.minecraft.class_11682;
import net.minecraft.class_11683;
import net.minecraft.class_11685;
import net.minecraft.class_11687;
import net.minecraft.class_11688;
import net.minecraft.class_11689;
import net.minecraft.class_11690;
import net.minecraft.class_11691;
import net.minecraft.class_11793;
import net.minecraft.class_11902;
import net.minecraft.class_11977;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_4618;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_563;
import net.minecraft.class_591;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_897;
import net.minecraft.class_970;
import net.minecraft.class_976;
import net.minecraft.class_9950;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {

    private record StructureRenderCache(List<StructureRenderEntry> entries) {
        private static final StructureRenderCache EMPTY = new StructureRenderCache(List.of());
    }

    private static final class CapeMotionState {
        private final class_11902 motion = new class_11902();
        private long lastTick = Long.MIN_VALUE;
        private class_243 lastRawPos = class_243.field_1353;
        private class_243 currentRawPos = class_243.field_1353;
        private float lastBodyYaw;
        private float bodyYaw;
    }

    private record ArmorRendererBundle(class_970 renderer, class_11677 modelData) {
    }

    private record ModelEntityCache(class_2960 entityTypeId, String entityVariant, class_1297 entity) {
    }

    private record OutlineLogState(String modelKey) {
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * There are 16 model units per block; a value of 16 is one block.
     */
    private static final float MODEL_UNIT = 1f / 16f;
    private static final int IMMEDIATE_ITEM_BUFFER_BYTES = 262144;
    private static final int IMMEDIATE_GLINT_BUFFER_BYTES = 65536;
    private static final class_2960 DEBUG_TEXTURE = class_2960.method_60655("minecraft", "textures/block/stone.png");
    private static final ThreadLocal<Integer> GUI_PREVIEW_RENDER_DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Boolean> PERSISTENT_GLOW_MASK_RENDERING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final class_2960 STEVE_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    private static final class_2960 ALEX_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/slim/alex.png");
    private static final class_2960 CLOAK_TEST_TEXTURE = class_2960.method_60655("ralrilio", "textures/entity/cloak_test.png");
    private static final class_2960 FIRE_0_TEXTURE = class_2960.method_60656("textures/block/fire_0.png");
    private static final class_2960 FIRE_1_TEXTURE = class_2960.method_60656("textures/block/fire_1.png");
    private static final class_2960 DIAMOND_ARMOR_TEXTURE =
        class_2960.method_60656("textures/entity/equipment/humanoid/diamond.png");
    private static final class_2960 DIAMOND_ARMOR_LEGS_TEXTURE =
        class_2960.method_60656("textures/entity/equipment/humanoid_leggings/diamond.png");
    private static final class_2960 DEFAULT_ELYTRA_TEXTURE =
        class_2960.method_60656("textures/entity/equipment/wings/elytra.png");
    private static final float EDITOR_SCHEMATIC_ALPHA = 0.5F;
    private static final int EDITOR_SCHEMATIC_HIT_OVERLAY = class_4608.method_23624(1.0F, true);
    private static final int STRUCTURE_MODEL_MASK_BOX_PART_THRESHOLD = 20_000;
    private static final int STRUCTURE_RENDER_CACHE_LIMIT = 16;
    private static final class_2350[] STRUCTURE_FACE_DIRECTIONS = class_2350.values();
    /**
     * This mask keeps the low 21 bits, values 0 to 2097151. Three such fields use 63 bits and fit
     * in one long.
     */
    private static final long STRUCTURE_GRID_COORD_MASK = (1L << 21) - 1L;
    private static final float GUARDIAN_TAIL_SPEED = 0.1f;
    private static final float GUARDIAN_SPIKE_SPEED = 0.15f;
    private static final float VANILLA_PLAYER_MODEL_SCALE = 0.9375f;
    private static final float PLAYER_LIVING_ANIM_AMPLITUDE = 0.12F;
    private static final double HORSE_REARING_RIDER_BACKWARD = 0.7D;
    private static final double HORSE_REARING_RIDER_UPWARD = 0.15D;
    private final static class_5601 PLAYER_SLIM_LAYER =
        new class_5601(class_2960.method_60656("player_slim"), "main");
    private static long lastRenderCheckMs = 0L;
    private static long lastBackLayerDebugMs = 0L;
    private static final long BACK_LAYER_DEBUG_INTERVAL_MS = 1000L;
    private static final long CUSTOM_RENDER_DEBUG_INTERVAL_MS = 1000L;
    private static final long SNEAK_DEBUG_INTERVAL_MS = 750L;

    // ----- Diagnostics -----
    // Debug logging flags; kept false so the console stays quiet.
    // PER_BONE_RENDER_TEST is a runtime toggle for per-bone body rendering.
    private static final boolean SNEAK_DEBUG_ENABLED = false;
    public static volatile boolean PER_BONE_RENDER_TEST = false;
    private static final boolean BOW_STAGE_DEBUG_ENABLED = false;
    private static final boolean RENDER_PATH_DEBUG_ENABLED = false;
    private static final boolean SCENE_MOB_DEBUG_ENABLED = false;
    private static final boolean ARMOR_MATRIX_DEBUG_ENABLED = false;
    private static final Set<String> SCENE_MOB_DEBUG_LOGGED = Collections.synchronizedSet(new HashSet<>());
    private static final Map<UUID, OutlineLogState> OUTLINE_LOG_STATES = new HashMap<>();
    private static final Map<UUID, String> MODEL_PATH_LOG_STATES = new HashMap<>();
    private static final Map<UUID, Long> CUSTOM_RENDER_DEBUG_MS = new HashMap<>();
    private static final Map<UUID, Long> SNEAK_DEBUG_MS = new HashMap<>();
    private static final Map<UUID, ClientAnimationPlaybackClock> COMMAND_PLAYBACK_CLOCKS = new HashMap<>();
    private static final Map<String, Long> ARMOR_MASK_FALLBACK_DEBUG_MS = new HashMap<>();

    private record ClientAnimationPlaybackClock(long token, long startMillis) {
    }

    private static boolean elytraWingFieldsResolved = false;
    private static Field elytraLeftWingField;
    private static Field elytraRightWingField;

    public enum AnimationBakeTargetType {
        POSE_PART,
        BONE
    }

    public record AnimationBakeTransform(AnimationBakeTargetType type, String id, TransformF delta) {
    }

    private static boolean armPoseMethodsResolved = false;
    private static Method positionRightArmMethod;
    private static Method positionLeftArmMethod;
    private static long heldItemUpdateNs = 0L;
    private static long heldItemRenderNs = 0L;
    private static int heldItemUpdateCount = 0;
    private static int heldItemRenderCount = 0;
    private static long lastHeldItemProfileMs = 0L;

    private Method itemRendererRenderMethod;
    private RenderDummyLivingEntity dummyEntity;
    private final class_591 playerModelWide;
    private final class_591 playerModelSlim;
    private final RiggedPlayerEntityModel riggedPlayerModelWide;
    private final RiggedPlayerEntityModel riggedPlayerModelSlim;
    private final class_9950 playerCapeModel;
    private final class_970 armorRendererWide;
    private final class_970 armorRendererSlim;
    private final class_970 riggedArmorRendererWide;
    private final class_970 riggedArmorRendererSlim;
    private final class_976<class_10055, class_591> headRendererWide;
    private final class_976<class_10055, class_591> headRendererSlim;
    private final class_976<class_10055, class_591> riggedHeadRendererWide;
    private final class_976<class_10055, class_591> riggedHeadRendererSlim;
    private final class_563 elytraModel;
    private final class_11677 armorModelDataWide;
    private final class_11677 armorModelDataSlim;
    private final class_11677 riggedArmorModelDataWide;
    private final class_11677 riggedArmorModelDataSlim;
    private final class_10444 mainHandItemState = new class_10444();
    private final class_10444 offHandItemState = new class_10444();
    private final class_11690 armorMaskShadowPiecesCommandRenderer = new class_11690();
    private final class_11683 armorMaskModelCommandRenderer = new class_11683();
    private final class_11793 armorMaskModelPartCommandRenderer = new class_11793();
    private final class_11685 armorMaskFireCommandRenderer = new class_11685();
    private final class_11689 armorMaskLabelCommandRenderer = new class_11689();
    private final class_11691 armorMaskTextCommandRenderer = new class_11691();
    private final class_11688 armorMaskLeashCommandRenderer = new class_11688();
    private final class_11687 armorMaskItemCommandRenderer = new class_11687();
    private final class_11681 armorMaskFallingBlockCommandRenderer = new class_11681();
    private final class_11682 armorMaskCustomCommandRenderer = new class_11682();
    private final class_11977 armorMaskLayeredCustomCommandRenderer = new class_11977();
    private final Map<UUID, CapeMotionState> capeMotionStates = new HashMap<>();
    private final Map<UUID, HeldItemRenderCache> heldItemRenderCaches = new HashMap<>();
    private final Map<UUID, ModelEntityCache> modelEntityCaches = new HashMap<>();
    /**
     * Keys are compared by reference, so two StructureNpcData objects with equal contents get
     * separate cache entries, and a freshly built data object always misses.
     */
    private final Map<StructureNpcData, StructureRenderCache> structureRenderCaches = new IdentityHashMap<>();
    private final Map<String, ModelEntityCache> sharedModelEntities = new HashMap<>();
    /**
     * Each player model is assigned before createArmorRenderer or createRiggedArmorRenderer
     * receives it, so those calls always get a built model.
     */
    public RalriLioRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.5f;
        this.playerModelWide = new class_591(context.method_32167(class_5602.field_27577), false);
        this.playerModelSlim = new class_591(context.method_32167(PLAYER_SLIM_LAYER), true);
        this.riggedPlayerModelWide =
            new RiggedPlayerEntityModel(context.method_32167(RiggedPlayerEntityModel.WIDE_LAYER), false);
        this.riggedPlayerModelSlim =
            new RiggedPlayerEntityModel(context.method_32167(RiggedPlayerEntityModel.SLIM_LAYER), true);
        this.playerCapeModel = new class_9950(context.method_32167(class_5602.field_52980));
        ArmorRendererBundle wideArmor = createArmorRenderer(context, this.playerModelWide, false);
        this.armorRendererWide = wideArmor.renderer();
        this.armorModelDataWide = wideArmor.modelData();
        ArmorRendererBundle slimArmor = createArmorRenderer(context, this.playerModelSlim, true);
        this.armorRendererSlim = slimArmor.renderer();
        this.armorModelDataSlim = slimArmor.modelData();
        ArmorRendererBundle riggedWideArmor =
            createRiggedArmorRenderer(context, this.riggedPlayerModelWide, false);
        this.riggedArmorRendererWide = riggedWideArmor.renderer();
        this.riggedArmorModelDataWide = riggedWideArmor.modelData();
        ArmorRendererBundle riggedSlimArmor =
            createRiggedArmorRenderer(context, this.riggedPlayerModelSlim, true);
        this.riggedArmorRendererSlim = riggedSlimArmor.renderer();
        this.riggedArmorModelDataSlim = riggedSlimArmor.modelData();
        // These lambdas read the final model fields when called, so each head renderer stays bound
        // to the matching wide, slim or rigged model.
        class_3883<class_10055, class_591> wideHeadContext = () -> this.playerModelWide;
        class_3883<class_10055, class_591> slimHeadContext = () -> this.playerModelSlim;
        class_3883<class_10055, class_591> riggedWideHeadContext = () -> this.riggedPlayerModelWide;
        class_3883<class_10055, class_591> riggedSlimHeadContext = () -> this.riggedPlayerModelSlim;
        this.headRendererWide =
            new class_976<>(wideHeadContext, context.method_32170(), context.method_73540());
        this.headRendererSlim =
            new class_976<>(slimHeadContext, context.method_32170(), context.method_73540());
        this.riggedHeadRendererWide =
            new class_976<>(riggedWideHeadContext, context.method_32170(), context.method_73540());
        this.riggedHeadRendererSlim =
            new class_976<>(riggedSlimHeadContext, context.method_32170(), context.method_73540());
        this.elytraModel = new class_563(context.method_32167(class_5602.field_27559));
    }

    @Override
    public State method_55269() {
        return new State();
    }

    @Override
    public void method_62354(RalriLioEntity entity, State state, float tickDelta) {
        // The superclass fills the shared state first; the fields below then override or add to
        // it.
        super.method_62354(entity, state, tickDelta);
        state.freezeCompensateX = 0.0;
        state.freezeCompensateY = 0.0;
        state.freezeCompensateZ = 0.0;
        if (EnvironmentOverrideState.isFullBrightNpcs()) {
            // Full-bright replaces the sampled light with maximum block and sky light.
            state.field_61820 = 15728880;
        }
        RalriLioData rawData = entity.getData();
        // Everything below reads the skin-overridden data, not the raw entity data.
        RalriLioData data = FlashbackCompat.applyNpcSkinOverride(rawData, entity);
        state.data = data;
        VisualModifiers visual =
            data != null && data.visualModifiers() != null ? data.visualModifiers() : VisualModifiers.DEFAULT;
        if (visual.glowing()) {
            // Alpha is always forced to 0xFF, and only the low 24 RGB bits of glowColor are kept.
            state.field_61821 = 0xFF000000 | (visual.glowColor() & 0x00FFFFFF);
        }
        state.field_53335 = false;
        state.modelId = data != null ? data.model().entityId() : null;
        state.entity = entity;
        state.tickDelta = tickDelta;
        // These fields are reset on every extraction, so a shadow radius or freeze offset from an
        // earlier call never carries over when this pass exits early. NaN means no mob base radius
        // was found.
        state.mobBaseShadowRadius = Float.NaN;
        
        // Apply nameplate overrides from Flashback.
        String nameOverride = FlashbackCompat.getNameOverride(entity);
        if (nameOverride != null) {
            state.field_53337 = class_2561.method_43470(nameOverride);
        }
        // This check runs after the name override, so a hidden nametag wins over any override
        // text.
        if (FlashbackCompat.isNametagHidden(entity)) {
            state.field_53337 = null;
        }
        
        // Light is sampled only when full-bright is off, so the value set above is not replaced.
        if (!EnvironmentOverrideState.isFullBrightNpcs()) {
            state.field_61820 = resolveVisualLight(entity, data, tickDelta, state.field_61820);
        }
        // Only entity-type models go on to resolve a mob shadow radius. Player, custom, block,
        // structure, item, particle and image models return here with mobBaseShadowRadius still
        // NaN.
        if (entity == null || data == null
            || isPlayerModel(data)
            || isCustomModel(data)
            || isBlockModel(data)
            || isStructureModel(data)
            || isItemModel(data)
            || isParticleModel(data)
            || isImageModel(data)) {
            return;
        }
        class_2960 entityTypeId = resolveModelEntityId(data);
        if (entityTypeId == null) {
            return;
        }
        // When there is no model, the variant falls back to an empty string.
        String entityVariant = data.model() == null ? "" : data.model().entityVariant();
        class_1297 modelEntity = getOrCreateModelEntity(entity, entityTypeId, entityVariant);
        if (modelEntity == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        class_897<?, ?> renderer = mc.method_1561().method_3953(modelEntity);
        if (renderer instanceof EntityRendererShadowAccessor accessor) {
            float baseRadius = accessor.ralrilio$getShadowRadiusField();
            // Only a finite, positive radius is accepted. Zero, negative or NaN values leave the
            // NaN marker, so the shadow code falls back.
            if (Float.isFinite(baseRadius) && baseRadius > 0.0F) {
                state.mobBaseShadowRadius = baseRadius;
            }
        }
    }

    /**
     * This changes only the data held by the render state; the entity's own data is not touched.
     * Alpha becomes 1. Keep-gear invisibility survives only when preserveBodyInvisibility is true
     * and it was already set.
     */
    public static void forceOpaqueBodyForPreview(class_10017 state, boolean preserveBodyInvisibility) {
        if (!(state instanceof State entityState) || entityState.data == null || entityState.data.visualModifiers() == null) {
            return;
        }
        VisualModifiers visual = entityState.data.visualModifiers();
        // Nothing needs changing when the body is already opaque (0.999 allows for float error)
        // and keep-gear invisibility either may stay or is already off.
        if (visual.bodyAlpha() >= 0.999F && (preserveBodyInvisibility || !visual.bodyInvisibleKeepGear())) {
            return;
        }
        VisualModifiers cloned = new VisualModifiers(
            visual.hitTintEnabled(),
            visual.hitTintStrength(),
                preserveBodyInvisibility && visual.bodyInvisibleKeepGear(),
            1.0f,
            visual.renderShadow(),
            visual.nametag(),
            visual.nametagColor(),
            visual.nametagVisible(),
            visual.nametagIsCustom(),
            visual.autoName(),
            visual.gravityEnabled(),
            visual.burning(),
            visual.burnFrame(),
            visual.glowing(),
            visual.glowColor(),
            visual.tags(),
            visual.hiddenParts(),
            visual.crowdMetadata());
        entityState.data = new RalriLioData(
            entityState.data.dataVersion(),
            entityState.data.transform(),
            entityState.data.model(),
            entityState.data.appearance(),
            entityState.data.pose(),
            entityState.data.equipment(),
            entityState.data.animationStates(),
            cloned
        );
    }

    private void renderPersistentGlowOutline(
        State state,
        class_4587 matrices,
        class_12075 cameraState,
        RalriLioData data
    ) {
        // The outline is drawn only for glowing NPCs whose state is flagged for it and that are
        // live in the client world. GUI previews are excluded through isRegisteredLiveWorldEntity.
        if (state == null
            || state.entity == null
            || data == null
            || data.visualModifiers() == null
            || !data.visualModifiers().glowing()
            || !state.method_72997()
            || !isRegisteredLiveWorldEntity(state.entity)) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        class_4618 outlineConsumers = mc.method_22940().method_23003();
        outlineConsumers.method_23286(state.field_61821);
        RalriLioData glowData = withOpaqueGlowBody(data);
        TransformD transform = state.entity.getRenderTransform(state.tickDelta);
        // The earlier flag value is saved so a nested glow-mask render restores the outer state
        // instead of clearing it. When the outer value was false, the entry is removed rather than
        // set back to false, so no per-thread value is left behind.
        boolean wasRendering = PERSISTENT_GLOW_MASK_RENDERING.get();
        PERSISTENT_GLOW_MASK_RENDERING.set(true);
        try {
            renderMaskInner(glowData, transform, state.modelId, state.tickDelta, cameraState, matrices,
                outlineConsumers, state.field_61820, true, null, state.entity);
        } finally {
            if (wasRendering) {
                PERSISTENT_GLOW_MASK_RENDERING.set(Boolean.TRUE);
            } else {
                PERSISTENT_GLOW_MASK_RENDERING.remove();
            }
        }
    }

    private static boolean isRegisteredLiveWorldEntity(RalriLioEntity npc) {
        if (npc == null || isGuiPreviewRenderContext()) {
            return false;
        }
        class_310 mc = class_310.method_1551();
        // The lookup by network id must return this exact instance, so another entity that reuses
        // the id does not count.
        return mc != null && mc.field_1687 != null && mc.field_1687.method_8469(npc.method_5628()) == npc;
    }

    private static RalriLioData withOpaqueGlowBody(RalriLioData data) {
        VisualModifiers visual = data.visualModifiers() != null ? data.visualModifiers() : VisualModifiers.DEFAULT;
        // The mask is rendered with full alpha and with keep-gear invisibility off, so translucent
        // or invisible bodies still give a complete silhouette for the outline.
        VisualModifiers stencilVisual = new VisualModifiers(
            visual.hitTintEnabled(),
            visual.hitTintStrength(),
            false,
            1.0f,
            visual.renderShadow(),
            visual.nametag(),
            visual.nametagColor(),
            visual.nametagVisible(),
            visual.nametagIsCustom(),
            visual.autoName(),
            visual.gravityEnabled(),
            visual.burning(),
            visual.burnFrame(),
            visual.glowing(),
            visual.glowColor(),
            visual.tags(),
            visual.hiddenParts(),
            visual.crowdMetadata());
        return new RalriLioData(
            data.dataVersion(),
            data.transform(),
            data.model(),
            data.appearance(),
            data.pose(),
            data.equipment(),
            data.animationStates(),
            stencilVisual);
    }

    /**
     * Block light sits in bits 4-7 and sky light in bits 20-23; all other bits are dropped from
     * the result. Below 1 the intensity scales both levels down, so block 8 at 0.5 gives 4. From 1
     * up, the excess moves each level toward 15, so block 8 at 1.5 gives 8 + 7 * 0.5 = 11.5, which
     * rounds to 12.
     */
    private static int applyLightIntensity(int light, float intensity) {
        int block = (light >> 4) & 0xF;
        int sky = (light >> 20) & 0xF;
        if (intensity < 1.0f) {
            block = Math.round(block * intensity);
            sky = Math.round(sky * intensity);
        } else {
            float boost = intensity - 1.0f;
            block = Math.round(block + (15 - block) * boost);
            sky = Math.round(sky + (15 - sky) * boost);
        }
        return (sky << 20) | (block << 4);
    }

    /**
     * Light is sampled at the visual position, which is the interpolated entity position plus the
     * transform offset. The render transform is preferred over the stored one.
     */
    private static int resolveVisualLight(RalriLioEntity entity, RalriLioData data, float tickDelta, int fallbackLight) {
        if (entity == null || data == null || entity.method_73183() == null) {
            return fallbackLight;
        }
        TransformD transform = entity.getRenderTransform(tickDelta);
        if (transform == null) {
            transform = data.transform();
        }
        class_243 visualPos = entity.method_31166(tickDelta);
        if (transform != null && transform.pos() != null) {
            Double3 pos = transform.pos();
            // Offsets are in model units of 1/16 block, so a pos.y of 24 raises the sample point
            // by 1.5 blocks.
            visualPos = visualPos.method_1031(pos.x() * MODEL_UNIT, pos.y() * MODEL_UNIT, pos.z() * MODEL_UNIT);
        }
        class_2338 lightPos = class_2338.method_49638(visualPos);
        // Light is sampled only where the world reports the position as loaded; otherwise the
        // caller's light is kept.
        if (!entity.method_73183().method_22340(lightPos)) {
            return fallbackLight;
        }
        int visualLight = class_761.method_23794(entity.method_73183(), lightPos);
        // The result is never darker than the light already sampled for the entity on either
        // channel.
        return maxPackedLight(fallbackLight, visualLight);
    }

    /**
     * Each channel takes its own maximum, so the result can combine block light from one input
     * with sky light from the other. For example, block 3/sky 15 and block 12/sky 4 give block
     * 12/sky 15.
     */
    private static int maxPackedLight(int first, int second) {
        int block = Math.max(class_765.method_24186(first), class_765.method_24186(second));
        int sky = Math.max(class_765.method_24187(first), class_765.method_24187(second));
        return class_765.method_23687(block, sky);
    }

    @Override
    protected float method_55831(State state) {
        // Lightning models never cast a shadow, whatever their scale.
        if (state != null && LightningNpcPatterns.isLightningModel(state.data)) {
            return 0.0f;
        }
        float baseRadius;
        // Mob-entity models use the base radius taken from the model entity's renderer during
        // extraction; other models use the superclass radius. Both are then scaled by the
        // horizontal scale.
        if (isMobEntityModelState(state)) {
            baseRadius = resolveMobShadowBaseRadius(state);
        } else {
            baseRadius = super.method_55831(state);
        }
        float horizontalScale = resolveShadowHorizontalScale(state);
        return computeScaledShadowRadius(baseRadius, horizontalScale);
    }

    @Override
    public class_243 method_23169(State state) {
        // A non-null viewport translation fully replaces the superclass render offset.
        class_243 detachedOffset = resolveViewportTranslation(state);
        return detachedOffset != null ? detachedOffset : super.method_23169(state);
    }

}
