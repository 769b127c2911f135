package com.ralrilio.client;
import com.ralrilio.NametagDefaults;
import com.ralrilio.RalriLioMod;
import com.ralrilio.api.tint.NpcTintContext;
import com.ralrilio.api.tint.NpcTintResolver;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.bones.BoneResolver;
import com.ralrilio.client.custom.CustomItemManager;
import com.ralrilio.client.custom.CustomItemRenderer;
import com.ralrilio.client.custom.CustomModelDebug;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelMesh;
import com.ralrilio.client.custom.CustomModelRenderSpace;
import com.ralrilio.client.custom.CustomModelRenderer;
import com.ralrilio.client.custom.CustomModelTextures;
import com.ralrilio.client.custom.importer.ImportedAnimationLibrary;
import com.ralrilio.client.custom.importer.ImportedAnimationRegistry;
import com.ralrilio.client.editor.EnvironmentOverrideState;
import com.ralrilio.client.editor.NpcClipboard;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.frozen.BoneScope;
import com.ralrilio.client.frozen.FrozenHeldItemState;
import com.ralrilio.client.model.MobBoneResolver;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.client.model.MobVariantSupport;
import com.ralrilio.client.model.RiggedPlayerEntityModel;
import com.ralrilio.client.particle.ParticleBillboardTransform;
import com.ralrilio.client.particle.ParticleFormGenerator;
import com.ralrilio.client.particle.ParticleLightingProfiles;
import com.ralrilio.client.particle.ParticleSpriteCatalog;
import com.ralrilio.client.particle.ParticleVariantCatalog;
import com.ralrilio.client.render.ArmorStandPropSupport;
import com.ralrilio.client.render.DragonPoseRenderState;
import com.ralrilio.client.render.DragonRenderPoseUtil;
import com.ralrilio.client.render.EndermanCarriedBlockTransformContext;
import com.ralrilio.client.render.MobHeldItemFeatureSuppression;
import com.ralrilio.client.render.MobModelPartSnapshot;
import com.ralrilio.client.render.MobPoseRenderContext;
import com.ralrilio.client.render.ModelPartQuatOverrideAccessor;
import com.ralrilio.client.render.PlayerLivingAnimationUtil;
import com.ralrilio.client.render.TintingVertexConsumer;
import com.ralrilio.compat.FlashbackCompat;
import com.ralrilio.custom.CustomItemStacks;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.BlockNpcSpecialData;
import com.ralrilio.data.CapeData;
import com.ralrilio.data.Double3;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.ParticleNpcData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.SkinData;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.StructureNpcPart;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.equipment.EquipmentSlotIds;
import com.ralrilio.mixin.AbstractDecorationEntityAccessor;
import com.ralrilio.mixin.EntityAccessor;
import com.ralrilio.mixin.EntityRendererShadowAccessor;
import com.ralrilio.mixin.GuardianEntityAccessor;
import com.ralrilio.mixin.LivingEntityAccessor;
import com.ralrilio.mixin.LivingEntityRendererAccessor;
import com.ralrilio.mixin.SpriteContentsAccessor;
import com.ralrilio.util.BlockNpcSpecials;
import com.ralrilio.util.LightningNpcPatterns;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import net.minecraft.class_10001;
import net.minecraft.class_10006;
import net.minecraft.class_10007;
import net.minecraft.class_10015;
import net.minecraft.class_10016;
import net.minecraft.class_10017;
import net.minecraft.class_10019;
import net.minecraft.class_10021;
import net.minecraft.class_10024;
import net.minecraft.class_10027;
import net.minecraft.class_10028;
import net.minecraft.class_10029;
import net.minecraft.class_10031;
import net.minecraft.class_10034;
import net.minecraft.class_10035;
import net.minecraft.class_10037;
import net.minecraft.class_10042;
import net.minecraft.class_10046;
import net.minecraft.class_10050;
import net.minecraft.class_10051;
import net.minecraft.class_10055;
import net.minecraft.class_10057;
import net.minecraft.class_10059;
import net.minecraft.class_10060;
import net.minecraft.class_10066;
import net.minecraft.class_10068;
import net.minecraft.class_10080;
import net.minecraft.class_10081;
import net.minecraft.class_10083;
import net.minecraft.class_10085;
import net.minecraft.class_1011;
import net.minecraft.class_10192;
import net.minecraft.class_10338;
import net.minecraft.class_10394;
import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_10889;
import net.minecraft.class_1088;
import net.minecraft.class_11262;
import net.minecraft.class_11352;
import net.minecraft.class_11515;
import net.minecraft.class_11566;
import net.minecraft.class_11582;
import net.minecraft.class_11659;
import net.minecraft.class_11661;
import net.minecraft.class_11677;
import net.minecraft.class_11679;
import net.minecraft.class_11681;
import net.minecraft.class_11682;
import net.minecraft.class_11683;
import net.minecraft.class_11685;
import net.minecraft.class_11687;
import net.minecraft.class_11688;
import net.minecraft.class_11689;
import net.minecraft.class_11690;
import net.minecraft.class_11691;
import net.minecraft.class_11785;
import net.minecraft.class_11788;
import net.minecraft.class_11793;
import net.minecraft.class_11902;
import net.minecraft.class_11950;
import net.minecraft.class_11954;
import net.minecraft.class_11959;
import net.minecraft.class_11970;
import net.minecraft.class_11977;
import net.minecraft.class_12075;
import net.minecraft.class_12122;
import net.minecraft.class_12126;
import net.minecraft.class_12152;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1420;
import net.minecraft.class_1496;
import net.minecraft.class_1510;
import net.minecraft.class_1531;
import net.minecraft.class_1534;
import net.minecraft.class_1535;
import net.minecraft.class_1543;
import net.minecraft.class_1547;
import net.minecraft.class_1560;
import net.minecraft.class_1577;
import net.minecraft.class_1747;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2190;
import net.minecraft.class_2246;
import net.minecraft.class_2281;
import net.minecraft.class_2336;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2487;
import net.minecraft.class_2531;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2665;
import net.minecraft.class_2671;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2745;
import net.minecraft.class_2764;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_3879;
import net.minecraft.class_3883;
import net.minecraft.class_4583;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4618;
import net.minecraft.class_4696;
import net.minecraft.class_4896;
import net.minecraft.class_5321;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_5611;
import net.minecraft.class_5617;
import net.minecraft.class_563;
import net.minecraft.class_572;
import net.minecraft.class_575;
import net.minecraft.class_5819;
import net.minecraft.class_583;
import net.minecraft.class_584;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_7094;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_7764;
import net.minecraft.class_777;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_826;
import net.minecraft.class_8942;
import net.minecraft.class_897;
import net.minecraft.class_918;
import net.minecraft.class_922;
import net.minecraft.class_9282;
import net.minecraft.class_9334;
import net.minecraft.class_957;
import net.minecraft.class_970;
import net.minecraft.class_976;
import net.minecraft.class_9799;
import net.minecraft.class_9950;
import net.minecraft.class_9996;
import net.minecraft.class_9997;
import net.minecraft.client.render.NpcStudioAnimatedBlockRenderLayer;
import net.minecraft.client.render.NpcStudioGizmoRenderLayer;
import net.minecraft.client.render.NpcStudioOutlineMaskRenderLayer;
import net.minecraft.client.render.NpcStudioParticleRenderLayer;

/**
 * Renderer whose name label and shadow follow the model's transform (rotation, scale and
 * 1/16-block position) instead of only the entity's own position.
 * <p>
 * Entity renderer for RalriLioEntity. The methods here draw outline masks for three model kinds
 * (custom model, lightning pattern, vanilla mob), and fall back to the mob's box when the mob
 * draws nothing.
 * <p>
 * Renders NPCs as an image quad, a particle cloud or an item, chosen by the model's type string.
 * It also provides outline-mask and ghost variants that reuse the same geometry.
 * <p>
 * Draws NPC Studio entities as custom models or as block NPCs; each block NPC helper returns false
 * without drawing anything when its block kind or client state does not fit, and pops every matrix
 * it pushes.
 * <p>
 * Renders an RalriLioEntity through RalriLioRenderer.State. The body either comes from a vanilla
 * model entity or is generated as lightning geometry.
 * <p>
 * Renders an RalriLioEntity from the per-frame State below. The dummy entity and the reflected
 * item-renderer method are cached per renderer instance.
 */
public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {

    private record StructureRenderCache(List<StructureRenderEntry> entries) {
        private static final StructureRenderCache EMPTY = new StructureRenderCache(List.of());
    }

    /**
     * Holds cape motion for one entity; lastTick starting at Long.MIN_VALUE marks that nothing has
     * been sampled yet.
     */
    private static final class CapeMotionState {
        private final class_11902 motion = new class_11902();
        /**
         * Long.MIN_VALUE marks a state that has never recorded a tick.
         */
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
        /**
         * NaN marks "not set yet". NaN is unequal to every value, itself included, so a check for
         * it must use Float.isNaN rather than ==.
         */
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
    /**
     * Per-thread nesting depth of GUI preview scopes. It starts at 0, and any value above 0 means
     * a preview is being drawn on this thread.
     */
    private static final ThreadLocal<Integer> GUI_PREVIEW_RENDER_DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Per-thread flag, false by default. While it is true, shouldHideBody ignores the entity's
     * method_5767 result.
     */
    private static final ThreadLocal<Boolean> PERSISTENT_GLOW_MASK_RENDERING = ThreadLocal.withInitial(() -> false);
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
    /**
     * Computed once and shared. The same overlay value goes to both the vertex consumer modifier
     * and the model draw call.
     */
    private static final int EDITOR_SCHEMATIC_HIT_OVERLAY = class_4608.method_23624(1.0f, true);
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
    /**
     * Static switch that makes the player body draw part by part under BoneScope instead of in one
     * model call.
     */
    public static volatile boolean PER_BONE_RENDER_TEST = false;
    private static final boolean BOW_STAGE_DEBUG_ENABLED = false;
    private static final boolean RENDER_PATH_DEBUG_ENABLED = false;
    private static final boolean SCENE_MOB_DEBUG_ENABLED = false;
    private static final boolean ARMOR_MATRIX_DEBUG_ENABLED = false;
    private static final Set<String> SCENE_MOB_DEBUG_LOGGED = Collections.synchronizedSet(new HashSet<>());
    /**
     * Holds the model key last logged for each NPC UUID, so outline debug writes one line per
     * model change, not one per frame.
     */
    private static final Map<UUID, OutlineLogState> OUTLINE_LOG_STATES = new HashMap<>();
    private static final Map<UUID, String> MODEL_PATH_LOG_STATES = new HashMap<>();
    /**
     * Holds the time in milliseconds of the last custom render log for each NPC UUID, used to
     * throttle that log to one line per second.
     */
    private static final Map<UUID, Long> CUSTOM_RENDER_DEBUG_MS = new HashMap<>();
    private static final Map<UUID, Long> SNEAK_DEBUG_MS = new HashMap<>();
    /**
     * Client-side start time per NPC for command playback, keyed by entity UUID. An entry is
     * replaced only when that NPC's playback token changes, so the start time stays fixed across
     * frames of one playback.
     */
    private static final Map<UUID, ClientAnimationPlaybackClock> COMMAND_PLAYBACK_CLOCKS = new HashMap<>();
    private static final Map<String, Long> ARMOR_MASK_FALLBACK_DEBUG_MS = new HashMap<>();

    /**
     * token identifies one playback; startMillis is the wall-clock time this client first saw that
     * token.
     */
    private static final record ClientAnimationPlaybackClock(long token, long startMillis) {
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
    /**
     * These counters are shared by every renderer instance and only ever grow in this class.
     */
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
    /**
     * Reused item render states for entities without a held-item cache.
     */
    private final class_10444 mainHandItemState = new class_10444();
    private final class_10444 offHandItemState = new class_10444();
    /**
     * One renderer instance of each kind is kept and reused on every replay.
     */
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
    /**
     * One motion state per entity UUID, created on first use and reused on later frames so cape
     * motion carries over between frames.
     */
    private final Map<UUID, CapeMotionState> capeMotionStates = new HashMap<>();
    private final Map<UUID, HeldItemRenderCache> heldItemRenderCaches = new HashMap<>();

    // Cache for external model entities - maps NPC UUID to its cache entry
    private final Map<UUID, ModelEntityCache> modelEntityCaches = new HashMap<>();

    /**
     * Keyed by object identity, not equals(), so a new StructureNpcData instance with identical
     * content builds its own cache entry. The map is never pruned per entry; see the size check in
     * structureRenderCache.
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

    @Override
    protected void method_3926(State state,
            class_4587 matrices,
            class_11659 queue,
            class_12075 cameraState) {
        if (state == null) {
            return;
        }

        class_243 originalNameLabelPos = state.field_53338;
        class_243 visualNameLabelPos = resolveVisualNameLabelPos(state);
        if (visualNameLabelPos == null) {
            super.method_3926(state, matrices, queue, cameraState);
            return;
        }

        // Temporarily move the name label to the top of the visual model bounds.
        state.field_53338 = visualNameLabelPos;
        // Restored in finally so a throwing super call never leaves the moved label position on a
        // state that is reused.
        try {
            super.method_3926(state, matrices, queue, cameraState);
        } finally {
            state.field_53338 = originalNameLabelPos;
        }
    }

    /**
     * Null for mob models, for missing state parts, and for any non-finite result. The caller then
     * renders with the untouched label position.
     */
    private static class_243 resolveVisualNameLabelPos(State state) {
        if (state == null || state.entity == null || state.data == null || state.field_53337 == null) {
            return null;
        }
        if (!isPlayerModel(state.data) && !isCustomModel(state.data) && !isBlockModel(state.data)
                && !isStructureModel(state.data) && !isItemModel(state.data)
                && !isParticleModel(state.data) && !isImageModel(state.data)) {
            return null;
        }
        // The interpolated transform is preferred, with the stored data transform as fallback.
        TransformD transform = state.entity.getRenderTransform(state.tickDelta);
        if (transform == null) {
            transform = state.data.transform();
        }
        class_238 localBounds = state.entity.getLocalModelBounds();
        class_238 transformedBounds = transformLocalBoundsForNametag(localBounds, transform);
        if (transformedBounds == null) {
            return null;
        }
        // Only player models get the riding offset; every other kind adds the zero vector.
        class_243 ridingOffset = isPlayerModel(state.data)
            ? resolvePlayerRidingVisualOffset(state.entity)
            : class_243.field_1353;
        // The label sits at the X/Z centre and the top of the bounds. Bounds from -0.5 to 0.5 with
        // top 2.0 give (0, 2.0, 0) before the offset.
        double centerX = (transformedBounds.field_1323 + transformedBounds.field_1320) * 0.5 + ridingOffset.field_1352;
        double centerZ = (transformedBounds.field_1321 + transformedBounds.field_1324) * 0.5 + ridingOffset.field_1350;
        double headY = transformedBounds.field_1325 + ridingOffset.field_1351;
        if (!Double.isFinite(centerX) || !Double.isFinite(headY) || !Double.isFinite(centerZ)) {
            return null;
        }
        return new class_243(centerX, headY, centerZ);
    }

    /**
     * Bounds come back rotated and scaled about the local origin but not moved by the transform's
     * position. Null means "use the default label position", so any non-finite input gives up
     * rather than placing the label badly.
     */
    private static class_238 transformLocalBoundsForNametag(class_238 localBounds, TransformD transform) {
        if (!isFiniteBox(localBounds) || transform == null) {
            return null;
        }
        Float3 scale = transform.combinedScale();
        if (scale == null || !Float.isFinite(scale.x()) || !Float.isFinite(scale.y()) || !Float.isFinite(scale.z())) {
            return null;
        }
        Matrix4f matrix = new Matrix4f();
        if (transform.hasRotationQuaternion()) {
            Quaternionf quat = transform.rotQuat();
            if (quat == null
                    || !Float.isFinite(quat.x)
                    || !Float.isFinite(quat.y)
                    || !Float.isFinite(quat.z)
                    || !Float.isFinite(quat.w)) {
                return null;
            }
            matrix.rotate(quat);
        } else {
            Float3 rot = transform.rot();
            if (rot == null || !Float.isFinite(rot.x()) || !Float.isFinite(rot.y()) || !Float.isFinite(rot.z())) {
                return null;
            }
            // The order Y, then X, then Z sets the result when more than one angle is non-zero.
            // Reordering moves the label for combined rotations.
            matrix.rotateY((float) Math.toRadians(rot.y()));
            matrix.rotateX((float) Math.toRadians(rot.x()));
            matrix.rotateZ((float) Math.toRadians(rot.z()));
        }
        // Scaling comes after rotation in the matrix, so corners are scaled first and then
        // rotated.
        matrix.scale(scale.x(), scale.y(), scale.z());

        // Transform all eight corners and take their axis-aligned bounds.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        Vector3f corner = new Vector3f();
        // All eight corners are needed because a rotated box's extents are not its rotated min and
        // max corners. A 1×1 footprint turned 45° about Y spans about 1.414 on X and Z.
        for (int xIndex = 0; xIndex < 2; xIndex++) {
            float x = (float) (xIndex == 0 ? localBounds.field_1323 : localBounds.field_1320);
            for (int yIndex = 0; yIndex < 2; yIndex++) {
                float y = (float) (yIndex == 0 ? localBounds.field_1322 : localBounds.field_1325);
                for (int zIndex = 0; zIndex < 2; zIndex++) {
                    float z = (float) (zIndex == 0 ? localBounds.field_1321 : localBounds.field_1324);
                    corner.set(x, y, z);
                    matrix.transformPosition(corner);
                    if (!Float.isFinite(corner.x) || !Float.isFinite(corner.y) || !Float.isFinite(corner.z)) {
                        return null;
                    }
                    minX = Math.min(minX, corner.x);
                    minY = Math.min(minY, corner.y);
                    minZ = Math.min(minZ, corner.z);
                    maxX = Math.max(maxX, corner.x);
                    maxY = Math.max(maxY, corner.y);
                    maxZ = Math.max(maxZ, corner.z);
                }
            }
        }
        if (!Double.isFinite(minX)
                || !Double.isFinite(minY)
                || !Double.isFinite(minZ)
                || !Double.isFinite(maxX)
                || !Double.isFinite(maxY)
                || !Double.isFinite(maxZ)) {
            return null;
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static boolean isFiniteBox(class_238 box) {
        return box != null
            && Double.isFinite(box.field_1323)
            && Double.isFinite(box.field_1322)
            && Double.isFinite(box.field_1321)
            && Double.isFinite(box.field_1320)
            && Double.isFinite(box.field_1325)
            && Double.isFinite(box.field_1324);
    }

    /**
     * Hides the name label for lightning models and for entities that are riding.
     */
    @Override
    protected boolean method_62406(RalriLioEntity entity) {
        // Lightning models and riding entities never show the label, whatever super decides.
        if (entity != null && LightningNpcPatterns.isLightningModel(entity.getData())) {
            return false;
        }
        if (entity != null && entity.method_5765()) {
            return false;
        }
        return super.method_62406(entity);
    }

    @Override
    protected class_238 method_62358(RalriLioEntity entity) {
        class_238 base = super.method_62358(entity);
        if (entity == null) {
            return base;
        }

        boolean lightningModel = LightningNpcPatterns.isLightningModel(entity.getData());
        // Tick delta 0 is used, so this box follows the non-interpolated transform.
        TransformD transform = entity.getRenderTransform(0.0F);
        if (transform == null) {
            RalriLioData data = entity.getData();
            if (data != null) {
                transform = data.transform();
            }
        }
        if (transform == null) {
            return base;
        }

        Float3 scale = transform.combinedScale();
        if (scale == null) {
            return base;
        }

        // Absolute scales make mirrored axes count by size. Unless it is a lightning model, scales
        // of 1 or less on every axis keep the base box.
        float sx = Math.abs(scale.x());
        float sy = Math.abs(scale.y());
        float sz = Math.abs(scale.z());
        if (!lightningModel && sx <= 1.0F && sy <= 1.0F && sz <= 1.0F) {
            return base;
        }

        class_238 local = entity.getLocalModelBounds();
        // Only scale is applied here, not rotation, so rotated models are not covered exactly.
        double minX = local.field_1323 * sx;
        double maxX = local.field_1320 * sx;
        double minY = local.field_1322 * sy;
        double maxY = local.field_1325 * sy;
        double minZ = local.field_1321 * sz;
        double maxZ = local.field_1324 * sz;

        // With non-negative scales these swaps only fire when the local bounds themselves come
        // inverted; they keep min ≤ max.
        if (minX > maxX) {
            double t = minX;
            minX = maxX;
            maxX = t;
        }
        if (minY > maxY) {
            double t = minY;
            minY = maxY;
            maxY = t;
        }
        if (minZ > maxZ) {
            double t = minZ;
            minZ = maxZ;
            maxZ = t;
        }

        // Transform positions are in 1/16 block units.
        Double3 pos = transform.pos();
        // A position of 8 on an axis gives 0.5 block.
        double ox = pos != null ? pos.x() * MODEL_UNIT : 0.0;
        double oy = pos != null ? pos.y() * MODEL_UNIT : 0.0;
        double oz = pos != null ? pos.z() * MODEL_UNIT : 0.0;

        double worldX = entity.method_23317() + ox;
        double worldY = entity.method_23318() + oy;
        double worldZ = entity.method_23321() + oz;

        class_238 visualBox = new class_238(
                worldX + minX,
                worldY + minY,
                worldZ + minZ,
                worldX + maxX,
                worldY + maxY,
                worldZ + maxZ);
        return base.method_991(visualBox);
    }

    /**
     * Returns the transform position converted to blocks, or {@code null} when there is no offset.
     */
    private static class_243 resolveViewportTranslation(State state) {
        if (state == null) {
            return null;
        }

        TransformD transform = null;
        float tickDelta = state.tickDelta;
        // The entity's interpolated transform wins; the data transform is used only without an
        // entity.
        if (state.entity != null) {
            transform = state.entity.getRenderTransform(tickDelta);
        } else if (state.data != null) {
            transform = state.data.transform();
        }
        if (transform == null) {
            return null;
        }

        Double3 pos = transform.pos();
        if (pos == null) {
            return null;
        }

        double x = pos.x() * MODEL_UNIT;
        double y = pos.y() * MODEL_UNIT;
        double z = pos.z() * MODEL_UNIT;
        if (x == 0.0 && y == 0.0 && z == 0.0) {
            return null;
        }
        return new class_243(x, y, z);
    }

    @Override
    protected void method_73154(RalriLioEntity entity, State state) {
        // Deactivated entities, particle and image models, and data with shadows turned off get
        // field_61822 set to 0 and field_61823 cleared. super is skipped.
        if (entity != null && RalriLioDeactivatorState.isDeactivated(entity)) {
            state.field_61822 = 0.0F;
            state.field_61823.clear();
            return;
        }

        // Null data is treated as DEFAULT.
        RalriLioData data = state.data != null ? state.data : RalriLioData.DEFAULT;
        if (isParticleModel(data) || isImageModel(data)) {
            state.field_61822 = 0.0F;
            state.field_61823.clear();
            return;
        }
        if (data.visualModifiers() != null && !data.visualModifiers().renderShadow()) {
            state.field_61822 = 0.0F;
            state.field_61823.clear();
            return;
        }

        class_243 offset = resolveViewportTranslation(state);
        if (offset == null) {
            super.method_73154(entity, state);
            return;
        }

        // Shift the position while the shadow is computed, then restore it.
        double baseX = state.field_53325;
        double baseY = state.field_53326;
        double baseZ = state.field_53327;
        state.field_53325 = baseX + offset.field_1352;
        state.field_53326 = baseY + offset.field_1351;
        state.field_53327 = baseZ + offset.field_1350;
        try {
            super.method_73154(entity, state);
        } finally {
            state.field_53325 = baseX;
            state.field_53326 = baseY;
            state.field_53327 = baseZ;
        }
    }

    /**
     * A mob model is any data matching none of the other model kinds; null state or data counts as
     * not a mob.
     */
    private static boolean isMobEntityModelState(State state) {
        if (state == null || state.data == null) {
            return false;
        }
        return !(isPlayerModel(state.data)
                || isCustomModel(state.data)
                || isBlockModel(state.data)
                || isStructureModel(state.data)
                || isItemModel(state.data)
                || isParticleModel(state.data)
                || isImageModel(state.data));
    }

    /**
     * The state's own radius wins when finite and positive, then super's value, and otherwise 0.
     */
    private float resolveMobShadowBaseRadius(State state) {
        if (state != null && Float.isFinite(state.mobBaseShadowRadius) && state.mobBaseShadowRadius > 0.0F) {
            return state.mobBaseShadowRadius;
        }
        float fallback = super.method_55831(state);
        if (Float.isFinite(fallback) && fallback > 0.0F) {
            return fallback;
        }
        return 0.0F;
    }

    /**
     * Uses the larger of |x| and |z| scale; (2, 5, 0.5) gives 2. With an entity, a null render
     * transform falls back to DEFAULT, not to the data transform. Missing or non-positive scale
     * yields 1.
     */
    private static float resolveShadowHorizontalScale(State state) {
        TransformD transform = TransformD.DEFAULT;
        if (state != null) {
            if (state.entity != null) {
                transform = state.entity.getRenderTransform(state.tickDelta);
            } else if (state.data != null && state.data.transform() != null) {
                transform = state.data.transform();
            }
        }
        if (transform == null) {
            transform = TransformD.DEFAULT;
        }

        Float3 combinedScale = transform.combinedScale();
        if (combinedScale == null) {
            return 1.0F;
        }

        float sx = Math.abs(combinedScale.x());
        float sz = Math.abs(combinedScale.z());
        float horizontalScale = Math.max(sx, sz);
        if (!Float.isFinite(horizontalScale) || horizontalScale <= 0.0F) {
            return 1.0F;
        }
        return horizontalScale;
    }

    /**
     * An invalid base gives 0 and an invalid scale counts as 1. A base of 0.5 with scale 3 gives
     * 1.5; a product that overflows to infinity gives 0.
     */
    private static float computeScaledShadowRadius(float baseRadius, float horizontalScale) {
        float safeBaseRadius = Float.isFinite(baseRadius) && baseRadius > 0.0F ? baseRadius : 0.0F;
        float safeHorizontalScale = Float.isFinite(horizontalScale) && horizontalScale > 0.0F
                ? horizontalScale
                : 1.0F;
        float finalRadius = safeBaseRadius * safeHorizontalScale;
        if (!Float.isFinite(finalRadius) || finalRadius < 0.0F) {
            return 0.0F;
        }
        return finalRadius;
    }

	/**
	 * Tells which back layers to draw and which texture to use for them.
	 */
	private record BackLayerDecision(boolean shouldRenderCloak, boolean shouldRenderElytra,
			class_2960 backTexture,
			String debugLabel) {
        class_2960 getBackTexture() {
            return this.backTexture;
        }
    }

    /**
     * Pairs a per-draw queue with the buffers it writes into. close() calls method_22993 on the
     * consumers before closing the buffers, so pending output is handled while the allocators are
     * still open.
     */
    private static final class PreviewImmediateQueue implements AutoCloseable {
        private final ImmediateConsumerBuffers buffers;
        private final class_4597.class_4598 consumers;
        private final class_11659 queue;

        private PreviewImmediateQueue(ImmediateConsumerBuffers buffers, class_11659 queue) {
            this.buffers = buffers;
            this.consumers = buffers.consumers();
            this.queue = queue;
        }

        /**
         * Returns the same object as renderQueue(), typed as class_11659 rather than class_11785.
         */
        private class_11659 queue() {
            return queue;
        }

        /**
         * This returns the same object as queue(), seen through the class_11785 type.
         */
        private class_11785 renderQueue() {
            return this.queue;
        }

        /**
         * Consumers are flushed before the buffers are closed; closing first would drop vertices
         * that are still pending.
         */
        @Override
        public void close() {
            consumers.method_22993();
            buffers.close();
        }
    }

    @Override
    public void method_3936(
            State state,
            class_4587 matrices,
            class_11659 queue,
            class_12075 cameraRenderState
    ) {
        // The top entry is captured before anything is pushed, so the outer finally can pop back
        // to it if an early return or exception leaves pushes open.
        class_4587.class_4665 savedTop = matrices.method_23760();
        try {
            // Zero compensation on all three axes skips the translate. The shift changes the
            // current top entry in place rather than pushing a new one.
            if (state.freezeCompensateX != 0 || state.freezeCompensateY != 0 || state.freezeCompensateZ != 0) {
                matrices.method_22904(state.freezeCompensateX, state.freezeCompensateY, state.freezeCompensateZ);
            }
            // A null payload falls back to DEFAULT so every later branch can dereference data
            // without null checks.
            RalriLioData data = state.data != null ? state.data : RalriLioData.DEFAULT;
            // An NPC hidden for export draws nothing at all, not even its nametag or outline.
            if (state.entity != null && FlashbackCompat.isHiddenDuringExport(state.entity)) {
                return;
            }
            // Outside the editor a deactivated NPC draws nothing. Inside it, only the schematic
            // form is drawn and the normal model path is skipped.
            if (state.entity != null && RalriLioDeactivatorState.isDeactivated(state.entity)) {
                if (isEditorContext()) {
                    renderAsSchematic(state, matrices, queue, cameraRenderState, data, 0.5f);
                }
                return;
            }
            // The glow outline is submitted before the model-kind dispatch, so every model kind
            // gets it.
            renderPersistentGlowOutline(state, matrices, cameraRenderState, data);
            // Image and particle models return without calling renderVisualFireIfEnabled, so the
            // burning modifier has no effect on them.
            if (isImageModel(data)) {
                renderImageModel(state, matrices, queue, data);
                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }
            if (isParticleModel(data)) {
                renderParticleModel(state, matrices, queue, cameraRenderState, data);
                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }

            if (isBlockModel(data)) {
                logModelAdapterPath(state.entity, data, "block");
                renderBlockModel(state, matrices, queue, cameraRenderState, data);
                renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }

            if (isStructureModel(data)) {
                logModelAdapterPath(state.entity, data, "structure");
                renderStructureModel(state, matrices, queue, cameraRenderState, data);
                renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }

            if (isItemModel(data)) {
                logModelAdapterPath(state.entity, data, "item");
                renderItemModel(state, matrices, queue, data);
                renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }

            if (isCustomModel(data)) {
                logModelAdapterPath(state.entity, data, "custom");
                renderCustomModel(state, matrices, queue, data);
                renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }
            // Any model that is not one of the kinds above and not a player falls through to the
            // vanilla mob renderer.
            if (!isPlayerModel(data)) {
                logModelAdapterPath(state.entity, data, "mob");
                renderVanillaEntityModel(state, matrices, queue, cameraRenderState, data);
                renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }

            logModelAdapterPath(state.entity, data, "player");
            BoneRegistry registry = BoneRegistryManager.getRegistry(state.modelId).orElse(null);
            boolean renderHeldItemsVanilla = shouldUseVanillaHeldItems(data);
            EquipmentData visibleEquipment = resolveVisibleEquipment(data, state.entity);

            // The preview queue owns its own buffers and is closed in the finally below. When it
            // is null, the caller's queue is used directly.
            PreviewImmediateQueue previewQueue = shouldUseSharedEditorPreviewQueue(state.entity, renderHeldItemsVanilla)
                    ? createPreviewImmediateQueue(queue)
                    : null;
            class_11659 playerRenderQueue = previewQueue != null ? previewQueue.queue() : queue;
            // Editor previews submit through the shared preview queue; otherwise the order-0 queue is used.
            class_11785 orderedQueue = previewQueue != null
                    ? previewQueue.renderQueue()
                    : queue.method_73529(0);

            EquipmentSlotData mainhandSlot = null;
            EquipmentSlotData offhandSlot = null;
            class_10055 heldItemPoseState = null;
            // Without an entity both hand slots stay null and no held-item pose is built. All
            // held-item rendering further down is skipped in that case.
            if (state.entity != null) {
                mainhandSlot = resolveHandSlot(visibleEquipment.mainhand(), state.entity, class_1268.field_5808);
                offhandSlot = resolveHandSlot(visibleEquipment.offhand(), state.entity, class_1268.field_5810);
                if (renderHeldItemsVanilla) {
                    heldItemPoseState = buildHeldItemPoseState(state.entity, mainhandSlot, offhandSlot);
                }
            }
            // These final copies exist so the deferred draw callback can capture them.
            final class_10055 heldItemPoseStateFinal = heldItemPoseState;
            final boolean applyHeldItemPose = renderHeldItemsVanilla && state.entity != null;

            float alpha = resolveBodyAlpha(data);
            boolean invisibleLocal = shouldHideBody(data, alpha, state.entity);
            int tintColor = resolveBodyTint(data, state.entity);
            // The body's effective alpha is the modifier alpha multiplied by the tint color's own
            // alpha. The render layer is chosen from this product, and a product of 0 skips the
            // body.
            float alphaWithTint = alpha * tintAlpha(tintColor);
            float hitTintStrength = resolveHitTintStrength(data);
            int hitTextureOverlay = resolveHitOverlay(hitTintStrength);

            TransformF head = data.pose().parts().head();
            TransformF body = data.pose().parts().body();
            TransformF armL = data.pose().parts().armL();
            TransformF armR = data.pose().parts().armR();
            TransformF legL = data.pose().parts().legL();
            TransformF legR = data.pose().parts().legR();

            // The raw transforms come from the bone registry, while head..legR above are the plain
            // pose values. Both sets are passed on to the posing and layer code.
            TransformF headRaw = resolve(registry, data, "head");
            TransformF bodyRaw = resolve(registry, data, "body");
            TransformF armLRaw = resolve(registry, data, "arm_l");
            TransformF armRRaw = resolve(registry, data, "arm_r");
            TransformF legLRaw = resolve(registry, data, "leg_l");
            TransformF legRRaw = resolve(registry, data, "leg_r");
            // With no registry for modelId, every has-bone flag is false.
            boolean hasHeadBone = registry != null && registry.hasBone("head");
            boolean hasBodyBone = registry != null && registry.hasBone("body");
            boolean hasArmLBone = registry != null && registry.hasBone("arm_l");
            boolean hasArmRBone = registry != null && registry.hasBone("arm_r");
            boolean hasLegLBone = registry != null && registry.hasBone("leg_l");
            boolean hasLegRBone = registry != null && registry.hasBone("leg_r");

            logRenderCheck(headRaw);
            class_2960 textureId = resolveSkinTexture(data);

            class_591 model = resolvePlayerModel(data);
            class_1921 layer = resolveRenderLayer(textureId, alphaWithTint, model);

            int localLight = state.field_61820;
            TransformD combined = state.entity != null
                    ? state.entity.getRenderTransform(state.tickDelta)
                    : data.transform();

            try {
                // Only the body mesh is gated here. Armor, elytra, cloak and held items below
                // still run and receive invisibleLocal and alpha to decide for themselves.
                if (!invisibleLocal && alphaWithTint > 0.0f) {
                    matrices.method_22903();
                    try {
                        applyPlayerRidingVisualOffset(matrices, state.entity);
                        applyGlobalTransform(matrices, combined);
                        applyPlayerBaseTransform(matrices);
                        matrices.method_23760().method_23761();

                        // Posing happens inside the callback so the model's parts are set
                        // immediately before its vertices are emitted, even if the queue runs the
                        // callback later.
                        orderedQueue.method_73483(matrices, layer, (localEntry, localVertexConsumer) -> {
                            posePlayerModel(
                                    model,
                                    head, body, armL, armR, legL, legR,
                                    headRaw, bodyRaw, armLRaw, armRRaw, legLRaw, legRRaw,
                                    hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
                                    invisibleLocal,
                                    state.entity,
                                    isSneaking(data),
                                    resolvePlayerLivingAnimationPhaseTicks(state.entity, data),
                                    resolvePlayerLivingAnimationAmplitude(state.entity, data),
                                    applyHeldItemPose,
                                    heldItemPoseStateFinal
                            );
                            logHitTintDebug(state.entity, hitTintStrength, alpha, hitTextureOverlay, "body", 1);
                            // The consumer is wrapped in layers: visual modifiers at body alpha,
                            // then the tint color, then a ghost wrapper for NPCs cut-marked on the
                            // clipboard. The ghost wrapper is outermost and receives vertices
                            // first.
                            class_4588 tinted = applyVisualModifiers(localVertexConsumer, alpha);
                            tinted = TintingVertexConsumer.wrap(tinted, tintColor);
                            if (state.entity != null
                                    && NpcClipboard.isCutMarked(state.entity.method_5667())) {
                                tinted = new GhostVertexConsumer(tinted, 1.0f, 0xFF, 0x3C, 0x3C, 0.45f);
                            }

                            // The callback's entry is copied into a fresh stack because the outer
                            // matrices have already been popped by the time a deferred callback
                            // runs.
                            class_4587 renderMatrices = new class_4587();
                            class_4587.class_4665 renderEntry = renderMatrices.method_23760();
                            renderEntry.method_23761().set(localEntry.method_23761());
                            renderEntry.method_23762().set(localEntry.method_23762());

                            // Skin Layers 3D only applies to non-rigged players within the distance cap.
                            boolean slShouldApply = !isRiggedPlayer(data) && state.field_53332 < 576.0;
                            // The try-with-resources undoes whatever the Skin Layers 3D apply
                            // changed once the model is drawn. none() is the no-op used when it
                            // does not apply.
                            try (SkinLayers3dCompat.Applied sl3d = slShouldApply
                                    ? SkinLayers3dCompat.apply(
                                            class_310.method_1551(),
                                            model,
                                            textureId,
                                            resolvePlayerModelType(data))
                                    : SkinLayers3dCompat.none()) {
                                // The per-bone path draws each part separately with BoneScope
                                // naming the current bone, then clears the scope. The flag is
                                // volatile because it is a static switch read on every frame.
                                if (PER_BONE_RENDER_TEST) {
                                    BoneScope.set("head");
                                    model.field_3398.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.set("body");
                                    model.field_3391.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.set("arm_l");
                                    model.field_27433.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.set("arm_r");
                                    model.field_3401.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.set("leg_l");
                                    model.field_3397.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.set("leg_r");
                                    model.field_3392.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.clear();
                                } else {
                                    model.method_60879(renderMatrices, tinted, localLight, hitTextureOverlay);
                                }
                            }
                        });
                    } finally {
                        matrices.method_22909();
                    }
                }
                // Armor goes through playerRenderQueue, so editor previews share the preview
                // buffers. The trailing flag tells it whether that is the case.
                renderArmor(
                        playerRenderQueue, matrices, localLight, data, combined,
                        head, body, armL, armR, legL, legR,
                        headRaw, bodyRaw, armLRaw, armRRaw, legLRaw, legRRaw,
                        hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
                        invisibleLocal,
                        alpha,
                        state.entity,
                        heldItemPoseState,
                        previewQueue != null
                );

                // Elytra and cloak are decided independently, so both can be drawn on the same
                // frame.
                BackLayerDecision backLayerDecision = resolveBackLayerDecision(data, state.entity);
                logBackLayerDecision(state.entity, backLayerDecision);

                if (backLayerDecision.shouldRenderElytra()) {
                    renderElytra(
                            playerRenderQueue, matrices, localLight, data, backLayerDecision.getBackTexture(), combined,
                            head, body, armL, armR, legL, legR,
                            headRaw, bodyRaw, armLRaw, armRRaw, legLRaw, legRRaw,
                            hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
                            invisibleLocal,
                            alpha,
                            state.entity
                    );
                }

                if (backLayerDecision.shouldRenderCloak()) {
                    // The cloak is submitted through orderedQueue, while elytra and armor use
                    // playerRenderQueue.
                    renderCloak(
                            orderedQueue, matrices, localLight, data, registry, combined,
                            body, bodyRaw, hasBodyBone, alpha, state.entity, state.tickDelta
                    );
                }

                if (state.entity != null) {
                    if (renderHeldItemsVanilla) {
                        renderHeldItemsVanilla(
                                playerRenderQueue, matrices, state.field_61820, data, combined,
                                head, body, armL, armR, legL, legR,
                                headRaw, bodyRaw, armLRaw, armRRaw, legLRaw, legRRaw,
                                hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
                                invisibleLocal,
                                alpha,
                                state.entity,
                                mainhandSlot,
                                offhandSlot,
                                heldItemPoseStateFinal,
                                previewQueue != null
                        );
                    } else {
                        // The anchor-based path needs the registry's anchor bones. With no
                        // registry, no held items are drawn. This path submits to the caller's
                        // queue even in preview.
                        if (registry != null) {
                            renderEquipmentItem(
                                    queue, matrices, state.field_61820, data, combined, registry, state.entity,
                                    mainhandSlot,
                                    registry.getEquipmentAnchors().mainhandAnchorBoneId(),
                                    class_811.field_4320
                            );
                            renderEquipmentItem(
                                    queue, matrices, state.field_61820, data, combined, registry, state.entity,
                                    offhandSlot,
                                    registry.getEquipmentAnchors().offhandAnchorBoneId(),
                                    class_811.field_4323
                            );
                        }
                    }
                }

            } finally {
                // Closing draws the pending preview consumers, so the preview body and layers are
                // flushed before fire and nametag are submitted.
                if (previewQueue != null) {
                    previewQueue.close();
                }
            }

            logHeldItemProfile();
            renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

            if (shouldRenderNametag(data, state.entity)) {
                this.method_3926(state, matrices, queue, cameraRenderState);
            }
        } finally {
            // The stack is unwound only when something left entries pushed, for example an
            // exception between a push and its pop.
            if (matrices.method_23760() != savedTop) {
                popToSavedEntry(matrices, savedTop);
            }
        }
    }

    private void renderVisualFireIfEnabled(
            State state,
            class_4587 matrices,
            class_11659 renderCommands,
            class_12075 cameraRenderState,
            RalriLioData data
    ) {
        // Nothing is drawn when burning is off or any required input is null.
        if (state != null && matrices != null && renderCommands != null && shouldRenderVisualFire(data)) {
            VisualModifiers modifiers = data.visualModifiers() != null
                    ? data.visualModifiers()
                    : VisualModifiers.DEFAULT;
            int burnFrame = VisualModifiers.sanitizeBurnFrame(modifiers.burnFrame());
            class_310 client = class_310.method_1551();
            class_1058 fire0 = resolveVisualFireSprite(client, false);
            class_1058 fire1 = resolveVisualFireSprite(client, true);
            class_11785 queue = renderCommands.method_73529(0);

            // A non-finite or non-positive size falls back to 0.6 wide and 1.8 tall.
            float entityWidth = Float.isFinite(state.field_53329) && state.field_53329 > 0.0f
                    ? state.field_53329
                    : 0.6f;
            float entityHeight = Float.isFinite(state.field_53330) && state.field_53330 > 0.0f
                    ? state.field_53330
                    : 1.8f;
            // Example with the defaults: fireWidth = 0.6 × 1.4 = 0.84 and remainingHeight = 1.8 /
            // 0.84 ≈ 2.14, which truncates to 2, so fireZOffset = 0.3 − 0.04 = 0.26. The 0.05
            // floors keep the scale positive and guarantee at least one layer.
            float fireWidth = Math.max(0.05f, entityWidth * 1.4f);
            float remainingHeight = Math.max(0.05f, entityHeight / fireWidth);
            float fireZOffset = 0.3f - (int) remainingHeight * 0.02f;
            // Fire quads face the camera around the vertical axis.
            Quaternionf fireRotation = cameraRenderState != null && cameraRenderState.field_63081 != null
                    ? class_3532.method_53948(class_3532.field_46242, cameraRenderState.field_63081, new Quaternionf())
                    : new Quaternionf();

            matrices.method_22903();
            try {
                float halfWidth = 0.5f;
                float yOffset = 0.0f;
                float zOffset = 0.0f;
                // Each layer consumes 0.45 of the remaining height. Example: 2.14 → 1.69 → 1.24 →
                // 0.79 → 0.34 → −0.11 gives 5 layers. The 32-layer cap bounds very tall, narrow
                // entities.
                for (int layerIndex = 0; remainingHeight > 0.0f && layerIndex < 32; layerIndex++) {
                    // Odd layers use the second fire sprite and its matching render layer.
                    boolean alternate = layerIndex % 2 != 0;
                    class_1058 sprite = alternate ? fire1 : fire0;
                    class_1921 renderLayer = visualFireRenderLayer(alternate);
                    float u0 = 0.0f;
                    float u1 = 1.0f;
                    // Mirror every other pair of layers horizontally.
                    if (layerIndex / 2 % 2 == 0) {
                        u0 = 1.0f;
                        u1 = 0.0f;
                    }
                    float vTop = animatedFullTextureFrameV(sprite, 0.0f, burnFrame);
                    float vBottom = animatedFullTextureFrameV(sprite, 1.0f, burnFrame);
                    float x1 = -halfWidth;
                    float x2 = halfWidth;
                    float y1 = -yOffset;
                    // Each quad is 1.4 units tall in fire-scaled space. Because yOffset falls by
                    // 0.45 per layer, each quad starts 0.45 higher than the one before.
                    float y2 = 1.4f - yOffset;
                    float z = zOffset;
                    // These effectively-final copies exist for capture by the draw callback.
                    float quadU0 = u0;
                    float quadU1 = u1;
                    float quadVTop = vTop;
                    float quadVBottom = vBottom;
                    queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
                        class_4587.class_4665 fireEntry = entry.method_56822();
                        // The entry is scaled by fireWidth first, then turned toward the camera,
                        // then pushed along its own z. The offset is therefore in scaled, rotated
                        // space.
                        fireEntry.method_67800(fireWidth, fireWidth, fireWidth);
                        fireEntry.method_67798(fireRotation);
                        fireEntry.method_67796(0.0f, 0.0f, fireZOffset);
                        // Vertices run bottom-left, bottom-right, top-right, top-left. The left
                        // edge takes quadU1, so the mirroring above swaps the texture's sides.
                        visualFireVertex(fireEntry, consumer, x1, y1, z, quadU1, quadVBottom);
                        visualFireVertex(fireEntry, consumer, x2, y1, z, quadU0, quadVBottom);
                        visualFireVertex(fireEntry, consumer, x2, y2, z, quadU0, quadVTop);
                        visualFireVertex(fireEntry, consumer, x1, y2, z, quadU1, quadVTop);
                    });
                    remainingHeight -= 0.45f;
                    yOffset -= 0.45f;
                    // Each higher layer is 10% narrower (half-widths 0.5, 0.45, 0.405, …) and 0.03
                    // further back along z.
                    halfWidth *= 0.9f;
                    zOffset -= 0.03f;
                }
            } finally {
                matrices.method_22909();
            }
        }
    }

    private static boolean shouldRenderVisualFire(RalriLioData data) {
        VisualModifiers modifiers = data != null && data.visualModifiers() != null
                ? data.visualModifiers()
                : VisualModifiers.DEFAULT;
        return modifiers.burning();
    }

    /**
     * Returns null when the client or its atlas lookup is unavailable.
     */
    private static class_1058 resolveVisualFireSprite(class_310 client, boolean alternate) {
        if (client != null && client.method_72703() != null) {
            return client.method_72703().method_73030(alternate ? class_1088.field_5370 : class_1088.field_5397);
        }
        return null;
    }

    private static class_1921 visualFireRenderLayer(boolean alternate) {
        return class_12249.method_75969(alternate ? FIRE_1_TEXTURE : FIRE_0_TEXTURE, false);
    }

    // Maps a relative V coordinate into the given animation frame of a vertically stacked texture.
    private static float animatedFullTextureFrameV(class_1058 sprite, float relative, int frame) {
        // Worked example: with 4 frames, frame 6 and relative 1, floorMod gives frame 2 and V = (2
        // + 1) / 4 = 0.75. floorMod also keeps negative frames in range. A frame count of 0
        // returns the clamped relative value unchanged.
        int frameCount = spriteFrameCount(sprite);
        float clampedRelative = class_3532.method_15363(relative, 0.0f, 1.0f);
        int rawFrame = frameCount > 0 ? Math.floorMod(VisualModifiers.sanitizeBurnFrame(frame), frameCount) : 0;
        return frameCount > 0 ? (rawFrame + clampedRelative) / frameCount : clampedRelative;
    }

    private static void visualFireVertex(
            class_4587.class_4665 entry,
            class_4588 consumer,
            float x,
            float y,
            float z,
            float u,
            float v
    ) {
        // Vertices are opaque white with no overlay and an upward normal. 15728880 is the packed
        // full-bright light value, so the fire ignores world lighting.
        consumer.method_56824(entry, x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_60831(entry, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Owns the fallback allocator and every per-layer allocator behind the consumers. close()
     * releases them but does not call method_22993. The owner must do that first, as the finally
     * block in renderVanillaEntityModel does.
     */
    private record ImmediateConsumerBuffers(
        class_9799 fallbackAllocator,
        List<class_9799> layerAllocators,
        class_4597.class_4598 consumers
    ) implements AutoCloseable {
        /**
         * Closes the fallback allocator and then every per-layer allocator the record owns.
         */
        @Override
        public void close() {
            this.fallbackAllocator.close();
            for (class_9799 allocator : this.layerAllocators) {
                allocator.close();
            }
        }
    }

    public void renderAsSchematic(State state,
                                  class_4587 matrices,
                                  class_11659 renderCommands,
                                  class_12075 cameraRenderState,
                                  RalriLioData data,
                                  float alpha) {
        if (state == null || matrices == null || renderCommands == null) {
            return;
        }

        // Null data falls back to RalriLioData.DEFAULT, so the type checks below never see null.
        RalriLioData safeData = data != null ? data : RalriLioData.DEFAULT;
        // The checks run in a fixed order and the first match wins. Particle models draw nothing,
        // and any model that is neither block, item, custom nor player falls through to the
        // vanilla mob path.
        if (isImageModel(safeData)) {
            renderImageModel(state, matrices, renderCommands, safeData);
            return;
        }
        if (isParticleModel(safeData)) {
            return;
        }
        if (isBlockModel(safeData)) {
            logModelAdapterPath(state.entity, safeData, "block-schematic");
            renderBlockModel(state, matrices, renderCommands, cameraRenderState, safeData);
            return;
        }
        if (isItemModel(safeData)) {
            logModelAdapterPath(state.entity, safeData, "item-schematic");
            renderItemModel(state, matrices, renderCommands, safeData);
            return;
        }
        if (isCustomModel(safeData)) {
            logModelAdapterPath(state.entity, safeData, "custom-schematic");
            renderCustomModelSchematic(state, matrices, renderCommands, safeData, alpha);
            return;
        }
        if (!isPlayerModel(safeData)) {
            logModelAdapterPath(state.entity, safeData, "mob-schematic");
            renderVanillaEntityModelSchematic(state, matrices, renderCommands, cameraRenderState, safeData, alpha);
            return;
        }
        logModelAdapterPath(state.entity, safeData, "player-schematic");

        renderPlayerSchematic(state, matrices, renderCommands, safeData, alpha);
    }

    public void renderPlayerHeldItemsOnly(State state,
                                          class_4587 matrices,
                                          class_11659 renderCommands,
                                          RalriLioData data) {
        // Unlike renderAsSchematic, this needs a non-null entity, because equipment and hand slots
        // are read from it.
        if (state == null || state.entity == null || matrices == null || renderCommands == null) {
            return;
        }
        RalriLioData safeData = data != null ? data : RalriLioData.DEFAULT;
        if (!isPlayerModel(safeData)) {
            return;
        }

        EquipmentData equipment = resolveVisibleEquipment(safeData, state.entity);
        EquipmentSlotData mainhandSlot = resolveHandSlot(equipment.mainhand(), state.entity, class_1268.field_5808);
        EquipmentSlotData offhandSlot = resolveHandSlot(equipment.offhand(), state.entity, class_1268.field_5810);
        // When both hands are empty, the method returns before the registry lookup and pose
        // resolution.
        if (!hasHeldItem(mainhandSlot) && !hasHeldItem(offhandSlot)) {
            return;
        }
        class_10055 heldItemPoseState = buildHeldItemPoseState(state.entity, mainhandSlot, offhandSlot);
        if (heldItemPoseState == null) {
            return;
        }

        // The model id from the data takes precedence over state.modelId. A null id gives no
        // registry, which leaves every hasXBone flag below false.
        String modelId = safeData.model() != null ? safeData.model().entityId() : state.modelId;
        BoneRegistry registry = modelId != null
                ? BoneRegistryManager.getRegistry(modelId).orElse(null)
                : null;
        TransformD renderTransform = state.entity.getRenderTransform(state.tickDelta);
        float bodyAlpha = resolveBodyAlpha(safeData);
        boolean hideBody = shouldHideBody(safeData, bodyAlpha, state.entity);

        TransformF headPose = safeData.pose().parts().head();
        TransformF bodyPose = safeData.pose().parts().body();
        TransformF armLPose = safeData.pose().parts().armL();
        TransformF armRPose = safeData.pose().parts().armR();
        TransformF legLPose = safeData.pose().parts().legL();
        TransformF legRPose = safeData.pose().parts().legR();

        TransformF headResolved = resolve(registry, safeData, "head");
        TransformF bodyResolved = resolve(registry, safeData, "body");
        TransformF armLResolved = resolve(registry, safeData, "arm_l");
        TransformF armRResolved = resolve(registry, safeData, "arm_r");
        TransformF legLResolved = resolve(registry, safeData, "leg_l");
        TransformF legRResolved = resolve(registry, safeData, "leg_r");

        // Without a registry, each of these flags is false.
        boolean hasHeadBone = registry != null && registry.hasBone("head");
        boolean hasBodyBone = registry != null && registry.hasBone("body");
        boolean hasArmLBone = registry != null && registry.hasBone("arm_l");
        boolean hasArmRBone = registry != null && registry.hasBone("arm_r");
        boolean hasLegLBone = registry != null && registry.hasBone("leg_l");
        boolean hasLegRBone = registry != null && registry.hasBone("leg_r");

        renderHeldItemsVanilla(
                renderCommands,
                matrices,
                state.field_61820,
                safeData,
                renderTransform,
                headPose,
                bodyPose,
                armLPose,
                armRPose,
                legLPose,
                legRPose,
                headResolved,
                bodyResolved,
                armLResolved,
                armRResolved,
                legLResolved,
                legRResolved,
                hasHeadBone,
                hasBodyBone,
                hasArmLBone,
                hasArmRBone,
                hasLegLBone,
                hasLegRBone,
                hideBody,
                bodyAlpha,
                state.entity,
                mainhandSlot,
                offhandSlot,
                heldItemPoseState,
                true
        );
    }

    private static boolean isEditorContext() {
        class_310 client = class_310.method_1551();
        // False when there is no client instance as well as when another screen is showing.
        return client != null && client.field_1755 instanceof RalriLioEditorScreen;
    }

    /**
     * Each call raises the depth by one, so the returned scope must be closed (try-with-resources)
     * or this thread stays in preview context.
     */
    public static PreviewRenderScope enterGuiPreviewRenderContext() {
        GUI_PREVIEW_RENDER_DEPTH.set(GUI_PREVIEW_RENDER_DEPTH.get() + 1);
        return new PreviewRenderScope();
    }

    public static final class PreviewRenderScope implements AutoCloseable {
        private boolean closed;

        private PreviewRenderScope() {
        }

        @Override
        public void close() {
            // Closing is idempotent, so a scope closed twice lowers the depth only once.
            if (this.closed) {
                return;
            }
            this.closed = true;
            int depth = GUI_PREVIEW_RENDER_DEPTH.get() - 1;
            // At depth 0 or below, the entry is removed instead of storing 0. The initial value is
            // 0, so later reads still see 0 and the thread keeps no leftover value.
            if (depth <= 0) {
                GUI_PREVIEW_RENDER_DEPTH.remove();
            } else {
                GUI_PREVIEW_RENDER_DEPTH.set(depth);
            }
        }
    }

    private static boolean isGuiPreviewRenderContext() {
        return GUI_PREVIEW_RENDER_DEPTH.get() > 0;
    }

    private static boolean shouldApplyEditorEquipmentTransforms() {
        return true;
    }

    /**
     * True only when there is an entity and either the editor screen is open or a preview scope is
     * active on this thread.
     */
    private static boolean shouldUseSharedEditorPreviewQueue(RalriLioEntity entity, boolean useVanillaHeldItems) {
        return entity != null && (isEditorContext() || isGuiPreviewRenderContext());
    }

    private static PreviewImmediateQueue createPreviewImmediateQueue(class_11659 fallback) {
        ImmediateConsumerBuffers buffers = createOrderedItemImmediateConsumers();
        class_11659 queue = wrapImmediateItemQueue(fallback, buffers.consumers(), true, false);
        return new PreviewImmediateQueue(buffers, queue);
    }

    private void renderCustomModelSchematic(State state,
                                            class_4587 matrices,
                                            class_11659 renderCommands,
                                            RalriLioData data,
                                            float alpha) {
        if (state == null || data == null || data.model() == null) {
            return;
        }
        if (matrices == null || renderCommands == null) {
            return;
        }

        String modelId = data.model().entityId();
        CustomModelDefinition model = CustomModelManager.getModel(modelId).orElse(null);
        // An id with no registered custom model draws nothing.
        if (model == null) {
            return;
        }
        CustomModelMesh mesh = CustomModelManager.getOrBuildMesh(model);

        // Without an entity, the transform stored in the data is used instead of the interpolated
        // one.
        TransformD renderTransform = state.entity != null
                ? state.entity.getRenderTransform(state.tickDelta)
                : data.transform();
        Set<String> hiddenBones = resolveHiddenParts(data, state.entity);

        class_11785 queue = renderCommands.method_73529(0);
        class_2960 schematicTexture = model.ensureTextureLoaded(
                class_310.method_1551(),
                resolveCustomTextureAnimationFrame(data)
        );
        class_1921 schematicLayer = class_12249.method_76000(schematicTexture);

        // This call is paired with method_22909 in the finally block, so the caller's stack is
        // balanced even if a step throws.
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            CustomModelRenderSpace.applyJavaEntityBaseTransform(matrices, model);
            queue.method_73483(matrices, schematicLayer, (entry, consumer) -> {
                class_4588 schematicConsumer = applySchematicVisualModifiers(consumer, alpha, EDITOR_SCHEMATIC_HIT_OVERLAY);
                // The callback builds its own stack from the matrices of the entry it is given. It
                // therefore does not depend on the outer matrices, which the finally block
                // restores when this method returns.
                class_4587 localMatrices = new class_4587();
                class_4587.class_4665 localEntry = localMatrices.method_23760();
                localEntry.method_23761().set(entry.method_23761());
                localEntry.method_23762().set(entry.method_23762());
                CustomModelRenderer.render(
                        model,
                        mesh,
                        data.pose(),
                        localMatrices,
                        schematicConsumer,
                        state.field_61820,
                        EDITOR_SCHEMATIC_HIT_OVERLAY,
                        hiddenBones,
                        true,
                        null
                );
            });
        } finally {
            matrices.method_22909();
        }
    }

    private void renderPlayerSchematic(State state,
                                       class_4587 matrices,
                                       class_11659 renderCommands,
                                       RalriLioData data,
                                       float alpha) {
        if (state == null || data == null) {
            return;
        }
        if (matrices == null || renderCommands == null) {
            return;
        }

        // The registry is looked up by state.modelId here, not by the id in the data.
        BoneRegistry registry = BoneRegistryManager.getRegistry(state.modelId).orElse(null);
        class_2960 schematicTexture = resolveSkinTexture(data);
        class_591 model = resolvePlayerModel(data);
        int light = state.field_61820;

        TransformD renderTransform = state.entity != null
                ? state.entity.getRenderTransform(state.tickDelta)
                : data.transform();

        TransformF headPose = data.pose().parts().head();
        TransformF bodyPose = data.pose().parts().body();
        TransformF armLPose = data.pose().parts().armL();
        TransformF armRPose = data.pose().parts().armR();
        TransformF legLPose = data.pose().parts().legL();
        TransformF legRPose = data.pose().parts().legR();

        TransformF headResolved = resolve(registry, data, "head");
        TransformF bodyResolved = resolve(registry, data, "body");
        TransformF armLResolved = resolve(registry, data, "arm_l");
        TransformF armRResolved = resolve(registry, data, "arm_r");
        TransformF legLResolved = resolve(registry, data, "leg_l");
        TransformF legRResolved = resolve(registry, data, "leg_r");

        boolean hasHeadBone = registry != null && registry.hasBone("head");
        boolean hasBodyBone = registry != null && registry.hasBone("body");
        boolean hasArmLBone = registry != null && registry.hasBone("arm_l");
        boolean hasArmRBone = registry != null && registry.hasBone("arm_r");
        boolean hasLegLBone = registry != null && registry.hasBone("leg_l");
        boolean hasLegRBone = registry != null && registry.hasBone("leg_r");

        class_11785 queue = renderCommands.method_73529(0);
        class_1921 schematicLayer = class_12249.method_76000(schematicTexture);
        matrices.method_22903();
        try {
            // The order matters. Each transform composes on the previous one: riding offset, then
            // the global transform, then the player base transform.
            applyPlayerRidingVisualOffset(matrices, state.entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPlayerBaseTransform(matrices);
            queue.method_73483(matrices, schematicLayer, (entry, consumer) -> {
                // The model is posed inside the callback, right before it draws, so the part pose
                // in effect is the one set here.
                posePlayerModel(
                        model,
                        headPose,
                        bodyPose,
                        armLPose,
                        armRPose,
                        legLPose,
                        legRPose,
                        headResolved,
                        bodyResolved,
                        armLResolved,
                        armRResolved,
                        legLResolved,
                        legRResolved,
                        hasHeadBone,
                        hasBodyBone,
                        hasArmLBone,
                        hasArmRBone,
                        hasLegLBone,
                        hasLegRBone,
                        false,
                        state.entity,
                        isSneaking(data),
                        resolvePlayerLivingAnimationPhaseTicks(state.entity, data),
                        resolvePlayerLivingAnimationAmplitude(state.entity, data),
                        false,
                        null
                );
                // The same hit overlay is used for the consumer and the draw call. Alpha is
                // applied only through the consumer.
                class_4588 schematicConsumer = applySchematicVisualModifiers(consumer, alpha, EDITOR_SCHEMATIC_HIT_OVERLAY);
                // This copies the two entry matrices into a fresh stack, as in the custom-model
                // path, so the draw is independent of the outer stack.
                class_4587 localMatrices = new class_4587();
                class_4587.class_4665 localEntry = localMatrices.method_23760();
                localEntry.method_23761().set(entry.method_23761());
                localEntry.method_23762().set(entry.method_23762());
                model.method_60879(localMatrices, schematicConsumer, light, EDITOR_SCHEMATIC_HIT_OVERLAY);
            });
        } finally {
            matrices.method_22909();
        }
    }

        /**
         * Draws the NPC as its vanilla mob model in the editor's schematic style, with the given
         * alpha and the hit overlay. It returns without drawing if the state, entity, data or
         * model is missing, if no entity id resolves, or if no model entity can be made.
         */
        private void renderVanillaEntityModelSchematic(State state, class_4587 matrices,
                                    class_11659 renderQueue, class_12075 cameraState, RalriLioData data, float alpha) {
            if (state == null || state.entity == null || data == null || data.model() == null) {
                return;
            }

            class_2960 entityTypeId = resolveModelEntityId(data);
            if (entityTypeId == null) {
                return;
            }

            // Lightning models bypass the model entity path entirely.
            if (LightningNpcPatterns.isLightningModel(entityTypeId)) {
                renderLightningModel(state, matrices, renderQueue, data, alpha);
                return;
            }

            class_1297 modelEntity = getOrCreateModelEntity(state.entity, entityTypeId, data.model().entityVariant());
            if (modelEntity == null) {
                return;
            }

            float mobAnimationAge = resolveMobAnimationAge(state.entity, data, state.tickDelta);
            EquipmentData renderEquipment = resolveVisibleEquipment(data, state.entity);
                // Age, equipment and use state are pushed onto the model entity first, because the
                // renderer builds its state from the entity.
                syncModelEntity(modelEntity, state.entity, mobAnimationAge);
            syncModelEntityEquipment(modelEntity, renderEquipment);
            syncHeldItemUseState(modelEntity, renderEquipment);
                // The skeleton flag is set from the resolved equipment before extraction, for the
                // same reason.
                if (modelEntity instanceof class_1547 skeleton) {
                    skeleton.method_19540(shouldForceSkeletonBowAttack(renderEquipment));
                }
            @SuppressWarnings({"unchecked", "rawtypes"})
            class_897<class_1297, class_10017> renderer = (class_897<class_1297, class_10017>) (class_897) class_310
                    .method_1551().method_1561().method_3953(modelEntity);
            // The render state is extracted only after the model entity has been synced. All of
            // the following apply* calls overwrite fields of this extracted state, so they must
            // stay after extraction or extraction would discard them.
            class_10017 renderState = renderer.method_62425(modelEntity, state.tickDelta);
            applyDeterministicNpcAnimationState(renderState, mobAnimationAge);
            applyLocomotionDeterministicRenderState(modelEntity, renderState, mobAnimationAge);
            applySpecialDeterministicRenderState(modelEntity, renderState, mobAnimationAge,
                renderEquipment);
            applyPersistentMobPoseState(renderState, data);
            applyDeterministicBipedHeldItemState(renderState, state.entity, renderEquipment);
            rebuildMobHeldItemRenderStates(renderState, state.entity, renderEquipment);
            boolean schematicSuppressVanillaHeldItems = false;
            class_922<?, ?, ?> schematicLivingRendererForItems = null;
            class_583<?> schematicHeldItemModelForItems = null;
            class_10042 schematicHeldItemRenderStateForItems = null;
            MobHeldItemAttachmentStrategy schematicHeldItemStrategyForItems = null;
            EquipmentSlotData schematicMobMainSlot = null;
            EquipmentSlotData schematicMobOffSlot = null;
            if (renderState instanceof class_10042 livingRenderState && renderer instanceof class_922<?, ?, ?> livingRenderer) {
                class_583<?> entityModel = ((LivingEntityRendererAccessor) livingRenderer).ralrilio$getModel();
                MobHeldItemAttachmentStrategy strategy = resolveMobHeldItemAttachmentStrategy(entityModel, livingRenderState);
                EquipmentData equipment = renderEquipment;
                schematicMobMainSlot = resolveHandSlot(equipment.mainhand(), state.entity, class_1268.field_5808);
                schematicMobOffSlot = resolveHandSlot(equipment.offhand(), state.entity, class_1268.field_5810);
                if (shouldUseCustomMobHeldItemRender(strategy, schematicMobMainSlot, schematicMobOffSlot)) {
                    schematicLivingRendererForItems = livingRenderer;
                    schematicHeldItemModelForItems = entityModel;
                    schematicHeldItemRenderStateForItems = livingRenderState;
                    schematicHeldItemStrategyForItems = strategy;
                    schematicSuppressVanillaHeldItems = true;
                    // beforeEntityRender must be balanced by afterEntityRender on every exit path.
                    // That includes both the early return when there is no client and the finally
                    // block below.
                    strategy.beforeEntityRender(livingRenderState);
                }
            }
            // Copied from the outer state so the inner mob render uses the same value.
            renderState.field_61820 = state.field_61820;

            TransformD transform = state.entity.getRenderTransform(state.tickDelta);

            MobModelPartRegistry mobRegistry = MobModelPartRegistryManager.getRegistry(data.model().entityId(), renderer);
            Set<String> hiddenParts = resolveHiddenParts(data, state.entity);
            boolean debugMobBones = RalriLioEditorState.isMobBoneDebugEnabled();
            Map<String, TransformF> mobTransforms = resolveMobRenderTransforms(mobRegistry, data.pose());

            MobPoseRenderContext mobContext = null;
            // A pose context is pushed only when something reads it: bone transforms, hidden
            // parts, bone debug, or custom held items. Each push is matched by
            // restoreDeferredSnapshots followed by pop on both exit paths.
            if (mobRegistry != null
                    && (!mobTransforms.isEmpty() || (hiddenParts != null && !hiddenParts.isEmpty())
                            || debugMobBones || schematicSuppressVanillaHeldItems)) {
                mobContext = new MobPoseRenderContext(mobRegistry, mobTransforms, hiddenParts, null, true, true, true,
                        System.nanoTime());
                MobPoseRenderContext.push(mobContext);
            }

                applyDragonPoseState(renderState, mobRegistry, mobTransforms, hiddenParts, null);

            class_310 client = class_310.method_1551();
            // This early exit releases state in the same order as the finally block: the held item
            // strategy first, then the pose context.
            if (client == null) {
                if (schematicSuppressVanillaHeldItems && schematicHeldItemStrategyForItems != null) {
                    schematicHeldItemStrategyForItems.afterEntityRender();
                }
                if (mobContext != null) {
                    MobPoseRenderContext.restoreDeferredSnapshots();
                    MobPoseRenderContext.pop();
                }
                return;
            }
            class_4597 baseConsumers = client.method_22940().method_23000();
            // Every buffer the mob renderer requests is wrapped, so alpha and the hit overlay
            // apply to all of its geometry, including held items drawn through vanillaItemQueue.
            class_4597 schematicConsumers = renderType -> applySchematicVisualModifiers(
                    baseConsumers.method_73477(renderType),
                    alpha,
                    EDITOR_SCHEMATIC_HIT_OVERLAY);
            class_11659 vanillaItemQueue = wrapImmediateItemQueue(null, schematicConsumers);
            // The top entry is saved before pushing. The finally block then pops back to this
            // entry rather than doing a single pop, which restores the stack even if the entity
            // render leaves extra entries.
            class_4587.class_4665 schematicSavedTop = matrices.method_23760();
            matrices.method_22903();
            applyGlobalEntityTransform(matrices, transform);
            applyModelRendererOrigin(matrices, modelEntity);

            try {
                // The capture root is prepared before the entity render, while the stack holds
                // only the global and origin transforms.
                if (mobContext != null && schematicSuppressVanillaHeldItems
                    && schematicLivingRendererForItems != null && schematicHeldItemRenderStateForItems != null) {
                prepareMobHeldItemCaptureRoot(mobContext, matrices, schematicLivingRendererForItems,
                    schematicHeldItemRenderStateForItems);
                }
                renderEntityWithEndermanCarriedBlockTransform(renderer, renderState, matrices, vanillaItemQueue, cameraState,
                    renderEquipment);
                if (schematicSuppressVanillaHeldItems
                    && schematicHeldItemModelForItems != null && schematicHeldItemRenderStateForItems != null
                    && schematicHeldItemStrategyForItems != null) {
                // Custom held items are drawn after the entity render. The pose context is still
                // pushed at this point, and afterEntityRender has not yet run.
                renderMobHeldItemsCustom(vanillaItemQueue, matrices, state.field_61820, data, state.entity,
                    schematicMobMainSlot, schematicMobOffSlot,
                    schematicLivingRendererForItems,
                    schematicHeldItemModelForItems, schematicHeldItemRenderStateForItems,
                        schematicHeldItemStrategyForItems,
                        false, 1.0f);
                }
            } finally {
                if (schematicSuppressVanillaHeldItems && schematicHeldItemStrategyForItems != null) {
                    schematicHeldItemStrategyForItems.afterEntityRender();
                }
                popToSavedEntry(matrices, schematicSavedTop);
                if (mobContext != null) {
                    MobPoseRenderContext.restoreDeferredSnapshots();
                    MobPoseRenderContext.pop();
                }
            }
        }

    /**
     * Attaches held items to a mob model that the vanilla held item layer does not serve.
     * beforeEntityRender and afterEntityRender bracket the vanilla render and are always called as
     * a pair. applyFallbackArmTransform reports whether it applied a transform.
     */
    private interface MobHeldItemAttachmentStrategy {
        boolean supports(class_583<?> entityModel, class_10042 renderState);

        void beforeEntityRender(class_10042 renderState);

        void afterEntityRender();

        class_10055 buildPoseState(
                class_10042 renderState,
                RalriLioEntity entity,
                EquipmentSlotData mainhand,
                EquipmentSlotData offhand
        );

        String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm);

        boolean applyFallbackArmTransform(
                class_4587 matrices,
                class_583<?> model,
                class_10042 renderState,
                class_1306 arm
        );

        void applyGripTransform(class_4587 poseStack, class_1306 arm);
    }

    /**
     * Armor render state that adds this mod's pose, the editor mask settings and the per-slot
     * equipment transform. The mask fields are set again for each slot draw.
     */
    private static final class RalriLioArmorRenderState extends class_10055 {
        private ArmorPose pose;
        private boolean maskPass;
        private boolean maskDrawFull;
        private String maskTargetId;
        private class_1304 maskSlot;
        private class_1304 equipmentTransformSlot;
        private TransformF equipmentLocalTransform;
        private com.ralrilio.data.EquipmentSlotData equipmentTransformData;
        private RalriLioEntity entity;
        private java.util.UUID maskNpcId;
        /**
         * This starts as an empty set, so it is non-null until it is reassigned.
         */
        private Set<String> hiddenParts = Set.of();
        private float livingAnimationPhaseTicks;
        private float livingAnimationAmplitude;
    }

    /**
     * Empties all three per-NPC debug maps together.
     */
    public static void clearOutlineDebugState() {
        OUTLINE_LOG_STATES.clear();
        MODEL_PATH_LOG_STATES.clear();
        CUSTOM_RENDER_DEBUG_MS.clear();
    }

    /**
     * Draws vanilla armor on the player model. It returns early when the entity is null or all
     * four slots are empty. Custom armor is drawn first and is independent of the vanilla path.
     * The head slot feature is drawn at the end of both the single-pass and the per-slot path.
     */
    private void renderArmor(class_11659 queue, class_4587 matrices, int light, RalriLioData data,
            TransformD renderTransform, TransformF headPose, TransformF bodyPose, TransformF armLPose,
            TransformF armRPose, TransformF legLPose, TransformF legRPose, TransformF headResolved,
            TransformF bodyResolved, TransformF armLResolved, TransformF armRResolved, TransformF legLResolved,
            TransformF legRResolved, boolean hasHeadBone, boolean hasBodyBone, boolean hasArmLBone, boolean hasArmRBone,
            boolean hasLegLBone, boolean hasLegRBone, boolean hideBody, float bodyAlpha, RalriLioEntity entity,
            class_10055 heldItemPoseState, boolean useSharedPreviewQueue) {
        if (entity == null) {
            return;
        }
        EquipmentData equipment = resolveVisibleEquipment(data, entity);
        class_1799 headStack = equipment.head().item();
        class_1799 chestStack = equipment.chest().item();
        class_1799 legsStack = equipment.legs().item();
        class_1799 feetStack = equipment.feet().item();
        if (headStack.method_7960() && chestStack.method_7960() && legsStack.method_7960() && feetStack.method_7960()) {
            return;
        }
        renderCustomArmor(queue, matrices, light, data, renderTransform, entity, headStack, chestStack, legsStack,
                feetStack);
        class_591 model = resolvePlayerModel(data);
        ArmorPose armorPose = buildArmorPose(data, headPose, bodyPose, armLPose, armRPose, legLPose, legRPose,
                headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved, hasHeadBone,
                hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone, shouldUseVanillaHeldItems(data),
                heldItemPoseState);
        posePlayerModel(model, headPose, bodyPose, armLPose, armRPose, legLPose, legRPose, headResolved, bodyResolved,
                armLResolved, armRResolved, legLResolved, legRResolved, hasHeadBone, hasBodyBone, hasArmLBone,
                hasArmRBone, hasLegLBone, hasLegRBone, hideBody, entity, isSneaking(data),
                resolvePlayerLivingAnimationPhaseTicks(entity, data),
                resolvePlayerLivingAnimationAmplitude(entity, data), shouldUseVanillaHeldItems(data), heldItemPoseState);
        RalriLioArmorRenderState armorState = buildArmorRenderState(data, headStack, chestStack, legsStack, feetStack,
                armorPose, entity);
        class_970 armorRenderer = resolveArmorRenderer(data);
        int helmetTint = resolveArmorTint(data, entity, class_1304.field_6169, headStack);
        int chestTint = resolveArmorTint(data, entity, class_1304.field_6174, chestStack);
        int legsTint = resolveArmorTint(data, entity, class_1304.field_6172, legsStack);
        int feetTint = resolveArmorTint(data, entity, class_1304.field_6166, feetStack);
        // Without per-slot editor transforms or tints, all armor pieces are rendered in one pass.
        if (!hasEditorArmorEquipmentTransform(equipment) && helmetTint == -1 && chestTint == -1 && legsTint == -1
                && feetTint == -1) {
            matrices.method_22903();
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPlayerBaseTransform(matrices);
            matrices.method_23760().method_23761();
            class_11659 armorQueue = queue;
            class_9799 immediateAllocator = null;
            class_4597.class_4598 immediateConsumers = null;
            // A private immediate buffer is used only outside the shared preview queue and only
            // when editor equipment transforms apply. The finally block flushes it and then closes
            // the allocator.
            if (!useSharedPreviewQueue && shouldApplyEditorEquipmentTransforms()) {
                // 262144 bytes is 256 KiB.
                immediateAllocator = new class_9799(262144);
                immediateConsumers = class_4597.method_22991(immediateAllocator);
                armorQueue = wrapImmediateItemQueue(queue, immediateConsumers);
            }
            // The active mob pose context is removed for the armor draw and pushed back in the
            // finally block. This keeps the NPC's mob pose state from being applied to armor
            // geometry.
            MobPoseRenderContext savedContext = MobPoseRenderContext.current();
            MobPoseRenderContext.pop();
            try {
                // Glint suppression covers only the base armor draw. The trim glint overlay is
                // drawn afterwards, outside that scope.
                try (TrimmedArmorGlintSuppression ignored = suppressTrimmedArmorGlint(armorState)) {
                    armorRenderer.method_17157(matrices, armorQueue, light, armorState, 0.0F, 0.0F);
                }
                renderTrimmedArmorGlintOverlay(armorQueue, matrices, light, data, armorState);
            } finally {
                if (savedContext != null) {
                    MobPoseRenderContext.push(savedContext);
                }
                if (immediateConsumers != null) {
                    immediateConsumers.method_22993();
                }
                if (immediateAllocator != null) {
                    immediateAllocator.close();
                }
                matrices.method_22909();
            }
            renderHeadSlotFeature(queue, matrices, light, data, renderTransform, armorPose, equipment.head(), entity);
            return;
        }
        // The registry is null when the data, model or entity id is missing. The per-slot renders
        // receive it as is.
        BoneRegistry registry = data != null && data.model() != null && data.model().entityId() != null
                ? BoneRegistryManager.getRegistry(data.model().entityId()).orElse(null) : null;
        // Slots are rendered head, chest, legs, feet, each with its own tint.
        renderArmorSlotWithEditorTransform(queue, matrices, light, armorRenderer, data, renderTransform, armorPose,
                registry, equipment, entity, class_1304.field_6169, headStack, false, false, null, null, helmetTint);
        renderArmorSlotWithEditorTransform(queue, matrices, light, armorRenderer, data, renderTransform, armorPose,
                registry, equipment, entity, class_1304.field_6174, chestStack, false, false, null, null, chestTint);
        renderArmorSlotWithEditorTransform(queue, matrices, light, armorRenderer, data, renderTransform, armorPose,
                registry, equipment, entity, class_1304.field_6172, legsStack, false, false, null, null, legsTint);
        renderArmorSlotWithEditorTransform(queue, matrices, light, armorRenderer, data, renderTransform, armorPose,
                registry, equipment, entity, class_1304.field_6166, feetStack, false, false, null, null, feetTint);
        renderHeadSlotFeature(queue, matrices, light, data, renderTransform, armorPose, equipment.head(), entity);
    }

    /**
     * Draws a non-armor head item, such as a skull or a block, on the player head. It is skipped
     * when any argument is null, when the stack is not a vanilla head feature stack, or when the
     * head or hat part is hidden.
     */
    private void renderHeadSlotFeature(class_11659 queue, class_4587 matrices, int light, RalriLioData data,
            TransformD renderTransform, ArmorPose armorPose, EquipmentSlotData headSlot, RalriLioEntity entity) {
        if (queue == null || matrices == null || data == null || armorPose == null || headSlot == null
                || entity == null) {
            return;
        }
        class_1799 stack = headSlot.item();
        if (!isVanillaHeadSlotFeatureStack(stack) || isHeadSlotFeatureHidden(data, entity)) {
            return;
        }
        class_10055 state = buildHeadSlotFeatureState(stack, entity);
        if (state == null) {
            return;
        }
        class_591 model = resolvePlayerModel(data);
        class_976<class_10055, class_591> renderer = resolveHeadFeatureRenderer(data);
        posePlayerModel(model, armorPose.headPose(), armorPose.bodyPose(), armorPose.armLPose(),
                armorPose.armRPose(), armorPose.legLPose(), armorPose.legRPose(), armorPose.headResolved(),
                armorPose.bodyResolved(), armorPose.armLResolved(), armorPose.armRResolved(),
                armorPose.legLResolved(), armorPose.legRResolved(), armorPose.hasHeadBone(),
                armorPose.hasBodyBone(), armorPose.hasArmLBone(), armorPose.hasArmRBone(),
                armorPose.hasLegLBone(), armorPose.hasLegRBone(), false, entity, isSneaking(data),
                resolvePlayerLivingAnimationPhaseTicks(entity, data),
                resolvePlayerLivingAnimationAmplitude(entity, data), armorPose.applyHeldItemPose(),
                armorPose.heldItemPoseState());
        if (shouldApplyEditorEquipmentTransforms()) {
            // The head slot delta is applied after posing, because posePlayerModel sets the head
            // part and would replace it.
            applyTransformDelta(model.field_3398, headSlot.transform());
        }
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            // Falls back to the data transform when no render transform is given.
            applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
            applyPlayerBaseTransform(matrices);
            renderer.method_17159(matrices, queue, light, state, 0.0F, 0.0F);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Chooses one of four renderers: rigged or not, crossed with slim or wide.
     */
    private class_976<class_10055, class_591> resolveHeadFeatureRenderer(RalriLioData data) {
        boolean slim = resolvePlayerModelType(data).isSlim();
        if (isRiggedPlayer(data)) {
            return slim ? riggedHeadRendererSlim : riggedHeadRendererWide;
        }
        return slim ? headRendererSlim : headRendererWide;
    }

    /**
     * Returns null for an empty stack, a missing entity, a missing client or item model manager,
     * or an item whose model resolves to nothing. The caller then draws nothing.
     */
    private class_10055 buildHeadSlotFeatureState(class_1799 stack, RalriLioEntity entity) {
        if (stack == null || stack.method_7960() || entity == null) {
            return null;
        }
        class_10055 state = new class_10055();
        state.field_53452 = 0.0F;
        // Skull blocks use the skull model and profile instead of an item model.
        if (stack.method_7909() instanceof class_1747 blockItem
                && blockItem.method_7711() instanceof class_2190 skullBlock) {
            state.field_55315 = skullBlock.method_9327();
            state.field_55316 = stack.method_58694(class_9334.field_49617);
            state.field_53467.method_65605();
            return state;
        }
        // Skull fields are reset so the renderer takes the item model path.
        state.field_55315 = null;
        state.field_55316 = null;
        class_310 client = class_310.method_1551();
        if (client != null && client.method_65386() != null) {
            client.method_65386().method_65597(state.field_53467, stack, class_811.field_4316, entity);
            return state.field_53467.method_65606() ? null : state;
        }
        return null;
    }

    private static boolean isHeadSlotFeatureHidden(RalriLioData data, RalriLioEntity entity) {
        Set<String> hidden = resolveHiddenParts(data, entity);
        // Hiding either the head or the hat suppresses the head slot feature.
        return hidden.contains("head") || hidden.contains("hat");
    }

    /**
     * A stack counts as a live head overlay if it is a vanilla head feature stack or a custom item
     * equipped to the head slot.
     */
    static boolean isHeadSlotLiveOverlayStack(class_1799 stack) {
        return isVanillaHeadSlotFeatureStack(stack) || isCustomHeadEquipmentStack(stack);
    }

    /**
     * Excludes empty stacks, custom items, and stacks that the armor renderer check accepts for
     * the head slot.
     */
    private static boolean isVanillaHeadSlotFeatureStack(class_1799 stack) {
        return stack != null && !stack.method_7960() && !CustomItemStacks.isCustomItem(stack)
                && !class_970.method_64081(stack, class_1304.field_6169);
    }

    private static boolean isCustomHeadEquipmentStack(class_1799 stack) {
        String itemId = CustomItemStacks.getCustomItemId(stack);
        // A blank id means the stack is not a custom item.
        return !itemId.isBlank()
                && CustomItemManager.getEquipmentSlot(itemId).filter(class_1304.field_6169::equals).isPresent();
    }

    /**
     * Makes one call per slot, in order head, chest, legs, feet, with the same transform and
     * light.
     */
    private void renderCustomArmor(class_11659 queue, class_4587 matrices, int light, RalriLioData data,
            TransformD renderTransform, RalriLioEntity entity, class_1799 headStack, class_1799 chestStack,
            class_1799 legsStack, class_1799 feetStack) {
        renderCustomArmorStack(queue, matrices, light, data, renderTransform, entity, class_1304.field_6169, headStack);
        renderCustomArmorStack(queue, matrices, light, data, renderTransform, entity, class_1304.field_6174, chestStack);
        renderCustomArmorStack(queue, matrices, light, data, renderTransform, entity, class_1304.field_6172, legsStack);
        renderCustomArmorStack(queue, matrices, light, data, renderTransform, entity, class_1304.field_6166, feetStack);
    }

    /**
     * Draws a custom-model item as armor for one slot. Returns false without drawing when the
     * stack is missing or empty, the item's configured slot differs from the requested one, or no
     * model or mesh is available. Returns true once geometry has been queued.
     */
    private boolean renderCustomArmorStack(class_11659 queue,
                                           class_4587 matrices,
                                           int light,
                                           RalriLioData data,
                                           TransformD renderTransform,
                                           RalriLioEntity entity,
                                           class_1304 slot,
                                           class_1799 stack) {
        if (queue == null || matrices == null || stack == null || stack.method_7960() || slot == null) {
            return false;
        }
        String itemId = CustomItemStacks.getCustomItemId(stack);
        // An item with no configured equipment slot also fails this check, because the filtered
        // Optional is empty.
        if (itemId.isBlank()
                || CustomItemManager.getEquipmentSlot(itemId).filter(slot::equals).isEmpty()) {
            return false;
        }
        CustomModelDefinition model = CustomItemManager.getModel(itemId).orElse(null);
        if (model == null) {
            return false;
        }
        CustomModelMesh mesh = CustomItemManager.getOrBuildMesh(model);
        if (mesh == null) {
            return false;
        }

        // The bone registry is looked up only when the NPC data names a model entity. Otherwise
        // null is passed to the armor delta.
        BoneRegistry registry = data != null && data.model() != null && data.model().entityId() != null
                ? BoneRegistryManager.getRegistry(data.model().entityId()).orElse(null)
                : null;
        EquipmentData equipment = resolveVisibleEquipment(data, entity);
        String slotId = equipmentSlotId(slot);
        // Paired with the pop in the finally block, so the matrix stack stays balanced even if a
        // submit throws.
        matrices.method_22903();
        try {
            // Order matters because each call multiplies onto the current matrix: riding offset,
            // then global transform, then the slot-local armor delta.
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyEquipmentLocalArmorDelta(matrices, registry, data, equipment, slotId);
            if (model.hasAdditionalTextureSlots()) {
                for (CustomModelDefinition.TextureSlot textureSlot : model.getRenderableTextureSlots()) {
                    // Slots without a texture path are skipped rather than drawn with a missing
                    // texture.
                    if (textureSlot == null || textureSlot.path() == null) {
                        continue;
                    }
                    class_2960 texture = model.ensureTextureLoaded(class_310.method_1551(), textureSlot);
                    class_1921 layer = textureSlot.emissive()
                            ? class_12249.method_76000(texture)
                            : class_12249.method_75969(texture, false);
                    // Emissive slots render at full brightness.
                    int renderLight = textureSlot.emissive() ? 15728880 : light;
                    // Each texture slot is a separate submit with its own layer, light and texture
                    // key. The single-texture branch below passes a null key.
                    queue.method_73483(matrices, layer, (entry, consumer) -> renderCustomArmorGeometry(
                            model,
                            mesh,
                            data,
                            entry,
                            consumer,
                            renderLight,
                            textureSlot.key()));
                }
            } else {
                class_2960 texture = model.ensureTextureLoaded(class_310.method_1551());
                class_1921 layer = class_12249.method_75969(texture, false);
                queue.method_73483(matrices, layer, (entry, consumer) -> renderCustomArmorGeometry(
                        model,
                        mesh,
                        data,
                        entry,
                        consumer,
                        light,
                        null));
            }

            // The glint is a second pass over the same geometry, drawn through the overlay
            // consumer wrapper on the glint layer.
            if (stack.method_7958()) {
                queue.method_73483(matrices, class_12249.method_75989(), (entry, consumer) -> renderCustomArmorGeometry(
                        model,
                        mesh,
                        data,
                        entry,
                        new class_4583(consumer, entry, 0.0078125f),
                        light,
                        null));
            }
        } finally {
            matrices.method_22909();
        }
        return true;
    }

    /**
     * Renders armor geometry inside a queued submit. When there is no NPC data, the default pose
     * is used.
     */
    private static void renderCustomArmorGeometry(CustomModelDefinition model,
                                                  CustomModelMesh mesh,
                                                  RalriLioData data,
                                                  class_4587.class_4665 entry,
                                                  class_4588 consumer,
                                                  int light,
                                                  String textureKey) {
        // Copies the pose and normal matrices into a fresh stack, so the base transform is applied
        // to the copy and the entry supplied by the queue is left untouched.
        class_4587 localMatrices = new class_4587();
        class_4587.class_4665 localEntry = localMatrices.method_23760();
        localEntry.method_23761().set(entry.method_23761());
        localEntry.method_23762().set(entry.method_23762());
        CustomModelRenderSpace.applyJavaEntityBaseTransform(localMatrices, model);
        CustomModelRenderer.render(
                model,
                mesh,
                data != null ? data.pose() : PoseData.DEFAULT,
                localMatrices,
                consumer,
                light,
                class_4608.field_21444,
                Set.of(),
                true,
                null,
                textureKey);
    }

    /**
     * Draws one armor slot through the vanilla armor renderer. It applies the editor's mask
     * settings and per-slot equipment transform, and tints the output unless the tint is opaque
     * white.
     */
    private void renderArmorSlotWithEditorTransform(
            class_11659 queue,
            class_4587 matrices,
            int light,
            class_970 armorRenderer,
            RalriLioData data,
            TransformD renderTransform,
            ArmorPose armorPose,
            BoneRegistry registry,
            EquipmentData equipment,
            RalriLioEntity entity,
            class_1304 slot,
            class_1799 stack,
            boolean maskPass,
            boolean drawFull,
            String targetId,
            UUID npcId,
            int tint) {
        if (armorRenderer == null || stack == null || stack.method_7960()) {
            return;
        }
        // Only the slot being drawn receives the stack and the other three are empty, so the armor
        // renderer outputs just this slot.
        RalriLioArmorRenderState slotState = buildArmorRenderState(
                data,
                slot == class_1304.field_6169 ? stack : class_1799.field_8037,
                slot == class_1304.field_6174 ? stack : class_1799.field_8037,
                slot == class_1304.field_6172 ? stack : class_1799.field_8037,
                slot == class_1304.field_6166 ? stack : class_1799.field_8037,
                armorPose,
                entity);
        slotState.maskPass = maskPass;
        slotState.maskDrawFull = drawFull;
        slotState.maskTargetId = targetId;
        slotState.maskSlot = slot;
        slotState.maskNpcId = npcId;
        String slotId = equipmentSlotId(slot);
        // The equipment transform is attached only for known slot ids and only when editor
        // equipment transforms are enabled.
        if (slotId != null && shouldApplyEditorEquipmentTransforms()) {
            slotState.equipmentTransformSlot = slot;
            slotState.equipmentLocalTransform = resolveEquipmentTransform(equipment, slotId);
            slotState.equipmentTransformData = equipment.getSlot(slotId);
        }
        matrices.method_22903();
        // Created before the try, and closed in the inner finally after the armor and overlay
        // draws have been submitted.
        ImmediateRenderQueue tintQueue = createTintedImmediateQueue(queue, tint, false);
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPlayerBaseTransform(matrices);
            // The active pose context is removed for the armor draw and pushed back afterwards,
            // but only if one existed. A null context is never pushed.
            MobPoseRenderContext savedContext = MobPoseRenderContext.current();
            MobPoseRenderContext.pop();
            try {
                // The armor renderer draws with the glint-suppressed copies, and the originals are
                // restored when this block exits. Only then does the overlay below read the
                // original stacks and draw the glint itself.
                try (var ignored = suppressTrimmedArmorGlint(slotState)) {
                    armorRenderer.method_17157(matrices, tintQueue.queue(), light, slotState, 0.0f, 0.0f);
                }
                renderTrimmedArmorGlintOverlay(tintQueue.queue(), matrices, light, data, slotState);
            } finally {
                if (savedContext != null) {
                    MobPoseRenderContext.push(savedContext);
                }
                tintQueue.close();
            }
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Temporarily replaces any slot stack that would get the trimmed-armor glint with a copy that
     * has glint turned off. Mask passes are left unchanged.
     */
    private static TrimmedArmorGlintSuppression suppressTrimmedArmorGlint(RalriLioArmorRenderState state) {
        if (state == null || state.maskPass) {
            return TrimmedArmorGlintSuppression.NOOP;
        }
        class_1799 head = suppressTrimmedArmorGlint(state.field_55309, class_1304.field_6169);
        class_1799 chest = suppressTrimmedArmorGlint(state.field_53418, class_1304.field_6174);
        class_1799 legs = suppressTrimmedArmorGlint(state.field_53419, class_1304.field_6172);
        class_1799 feet = suppressTrimmedArmorGlint(state.field_53420, class_1304.field_6166);
        // Nothing was replaced, so there is nothing to restore afterwards.
        if (head == state.field_55309 && chest == state.field_53418 && legs == state.field_53419 && feet == state.field_53420) {
            return TrimmedArmorGlintSuppression.NOOP;
        }
        // The original stacks are captured before the fields are overwritten, so closing the
        // suppression can put them back.
        TrimmedArmorGlintSuppression suppression = new TrimmedArmorGlintSuppression(
                state,
                state.field_55309,
                state.field_53418,
                state.field_53419,
                state.field_53420);
        state.field_55309 = head;
        state.field_53418 = chest;
        state.field_53419 = legs;
        state.field_53420 = feet;
        return suppression;
    }

    private static class_1799 suppressTrimmedArmorGlint(class_1799 stack, class_1304 slot) {
        if (!hasTrimmedArmorGlint(stack, slot)) {
            return stack;
        }
        // Works on a copy so the caller's stack keeps its glint; the copy only sits in the render
        // state until the suppression is closed.
        class_1799 copy = stack.method_7972();
        copy.method_57379(class_9334.field_49641, false);
        return copy;
    }

    private void renderTrimmedArmorGlintOverlay(
            class_11659 queue,
            class_4587 matrices,
            int light,
            RalriLioData data,
            RalriLioArmorRenderState state) {
        // Mask passes never draw the glint overlay.
        if (queue == null || matrices == null || state == null || state.maskPass) {
            return;
        }
        class_11677 modelData = resolveArmorModelData(data);
        // Each slot is checked independently. A slot without a qualifying stack, or without a
        // usable model, is skipped.
        renderTrimmedArmorGlintOverlaySlot(queue, matrices, light, modelData, state, class_1304.field_6174, state.field_53418);
        renderTrimmedArmorGlintOverlaySlot(queue, matrices, light, modelData, state, class_1304.field_6172, state.field_53419);
        renderTrimmedArmorGlintOverlaySlot(queue, matrices, light, modelData, state, class_1304.field_6166, state.field_53420);
        renderTrimmedArmorGlintOverlaySlot(queue, matrices, light, modelData, state, class_1304.field_6169, state.field_55309);
    }

    private static void renderTrimmedArmorGlintOverlaySlot(
            class_11659 queue,
            class_4587 matrices,
            int light,
            class_11677 modelData,
            RalriLioArmorRenderState state,
            class_1304 slot,
            class_1799 stack) {
        if (!hasTrimmedArmorGlint(stack, slot) || modelData == null) {
            return;
        }
        Object rawModel = modelData.method_72959(slot);
        // Only models of this type can be submitted. Anything else returned for the slot is
        // ignored.
        if (!(rawModel instanceof class_3879 model)) {
            return;
        }
        // Each slot gets its own submission order, 64 plus the slot's enum ordinal, so the four
        // overlays never share an order value.
        queue.method_73529(64 + slot.ordinal()).method_73489(
                model,
                state,
                matrices,
                class_12249.method_75989(),
                light,
                class_4608.field_21444,
                -1,
                null);
    }

    /**
     * True only for a non-empty stack that has a glint, carries this component, and passes the
     * armor renderer's check for the slot.
     */
    private static boolean hasTrimmedArmorGlint(class_1799 stack, class_1304 slot) {
        return stack != null
                && slot != null
                && !stack.method_7960()
                && stack.method_7958()
                && stack.method_58694(class_9334.field_49607) != null
                && class_970.method_64081(stack, slot);
    }

    /**
     * Draws main-hand and off-hand items on the player model, after posing the model so the arm
     * parts match the NPC's pose.
     */
    private void renderHeldItemsVanilla(class_11659 queue,
                                        class_4587 matrices,
                                        int light,
                                        RalriLioData data,
                                        TransformD renderTransform,
                                        TransformF headPose,
                                        TransformF bodyPose,
                                        TransformF armLPose,
                                        TransformF armRPose,
                                        TransformF legLPose,
                                        TransformF legRPose,
                                        TransformF headResolved,
                                        TransformF bodyResolved,
                                        TransformF armLResolved,
                                        TransformF armRResolved,
                                        TransformF legLResolved,
                                        TransformF legRResolved,
                                        boolean hasHeadBone,
                                        boolean hasBodyBone,
                                        boolean hasArmLBone,
                                        boolean hasArmRBone,
                                        boolean hasLegLBone,
                                        boolean hasLegRBone,
                                        boolean hideBody,
                                        float bodyAlpha,
                                        RalriLioEntity entity,
                                        EquipmentSlotData mainhandSlot,
                                        EquipmentSlotData offhandSlot,
                                        class_10055 heldItemPoseState,
                                        boolean useSharedPreviewQueue) {
        if (entity == null) {
            return;
        }
        class_1799 mainStack = mainhandSlot != null ? mainhandSlot.item() : class_1799.field_8037;
        class_1799 offStack = offhandSlot != null ? offhandSlot.item() : class_1799.field_8037;
        // Nothing is posed or drawn when both hands are empty.
        if (mainStack.method_7960() && offStack.method_7960()) {
            return;
        }
        class_591 model = resolvePlayerModel(data);
        posePlayerModel(
                model,
                headPose,
                bodyPose,
                armLPose,
                armRPose,
                legLPose,
                legRPose,
                headResolved,
                bodyResolved,
                armLResolved,
                armRResolved,
                legLResolved,
                legRResolved,
                hasHeadBone,
                hasBodyBone,
                hasArmLBone,
                hasArmRBone,
                hasLegLBone,
                hasLegRBone,
                hideBody,
                entity,
                isSneaking(data),
                resolvePlayerLivingAnimationPhaseTicks(entity, data),
                resolvePlayerLivingAnimationAmplitude(entity, data),
                true,
                heldItemPoseState);

        matrices.method_22903();
        applyPlayerRidingVisualOffset(matrices, entity);
        applyGlobalTransform(matrices, renderTransform);
        applyPlayerBaseTransform(matrices);
        // Per-entity cached item states are used when available. Otherwise the two renderer-wide
        // instances are shared across entities.
        HeldItemRenderCache cache = getHeldItemRenderCache(entity);
        class_11659 itemQueue = queue;
        class_4597.class_4598 immediateConsumers = null;
        ImmediateConsumerBuffers immediateBuffers = null;
        class_310 client = class_310.method_1551();
        // In the editor screen, and only when no shared preview queue is used, items go into
        // private ordered buffers that are flushed at the end of this method.
        if (!useSharedPreviewQueue && client != null && client.field_1755 instanceof RalriLioEditorScreen) {
            immediateBuffers = createOrderedItemImmediateConsumers();
            immediateConsumers = immediateBuffers.consumers();
            itemQueue = wrapImmediateItemQueue(queue, immediateConsumers, true, false);
        }
        try {
            class_10444 rightState = cache != null ? cache.mainHandState : this.mainHandItemState;
            class_10444 leftState = cache != null ? cache.offHandState : this.offHandItemState;
            int mainhandTint = resolveHeldItemTint(data, entity, class_1268.field_5808, mainhandSlot);
            int offhandTint = resolveHeldItemTint(data, entity, class_1268.field_5810, offhandSlot);

            // The main hand renders on the right arm and the off hand on the left.
            renderHeldItemVanillaHand(itemQueue, matrices, light, model, entity, class_1306.field_6183, mainhandSlot,
                    rightState, cache, true, heldItemPoseState, mainhandTint);
            renderHeldItemVanillaHand(itemQueue, matrices, light, model, entity, class_1306.field_6182, offhandSlot,
                    leftState, cache, false, heldItemPoseState, offhandTint);
        } finally {
            matrices.method_22909();
            // Buffered geometry is flushed before its allocators are closed. Closing first would
            // release memory the pending draw still needs.
            if (immediateConsumers != null) {
                immediateConsumers.method_22993();
            }
            if (immediateBuffers != null) {
                immediateBuffers.close();
            }
        }
    }

    /**
     * Draws held items on a mob model, leaving the attachment point, fallback arm transform and
     * grip to the given strategy.
     */
    private void renderMobHeldItemsCustom(class_11659 queue,
                                          class_4587 matrices,
                                          int light,
                                          RalriLioData data,
                                          RalriLioEntity entity,
                                          EquipmentSlotData mainhandSlot,
                                          EquipmentSlotData offhandSlot,
                                          class_922<?, ?, ?> livingRenderer,
                                          class_583<?> heldItemModel,
                                          class_10042 heldItemRenderState,
                                          MobHeldItemAttachmentStrategy strategy,
                                          boolean hideBody,
                                          float bodyAlpha) {
        if (entity == null || heldItemModel == null || heldItemRenderState == null || strategy == null) {
            return;
        }
        class_1799 mainStack = mainhandSlot != null ? mainhandSlot.item() : class_1799.field_8037;
        class_1799 offStack = offhandSlot != null ? offhandSlot.item() : class_1799.field_8037;
        if (mainStack.method_7960() && offStack.method_7960()) {
            return;
        }

        // A strategy that cannot build a pose state cancels all held-item rendering for this mob.
        class_10055 poseState = strategy.buildPoseState(heldItemRenderState, entity, mainhandSlot, offhandSlot);
        if (poseState == null) {
            return;
        }
        class_11659 itemQueue = queue;
        class_4597.class_4598 immediateConsumers = null;
        ImmediateConsumerBuffers immediateBuffers = null;
        class_310 client = class_310.method_1551();
        // Unlike the player path, this path switches to immediate buffers whenever the editor
        // screen is open.
        if (client != null && client.field_1755 instanceof RalriLioEditorScreen) {
            immediateBuffers = createOrderedItemImmediateConsumers();
            immediateConsumers = immediateBuffers.consumers();
            itemQueue = wrapImmediateItemQueue(queue, immediateConsumers, true, false);
        }
        try {
            matrices.method_22903();
            applyLivingFeatureTransform(matrices, livingRenderer, heldItemRenderState);
            int mainhandTint = resolveHeldItemTint(data, entity, class_1268.field_5808, mainhandSlot);
            int offhandTint = resolveHeldItemTint(data, entity, class_1268.field_5810, offhandSlot);
            renderMobHeldItemHand(itemQueue, matrices, light, heldItemModel, heldItemRenderState, strategy, entity,
                    class_1306.field_6183, mainhandSlot, true, poseState, mainhandTint);
            renderMobHeldItemHand(itemQueue, matrices, light, heldItemModel, heldItemRenderState, strategy, entity,
                    class_1306.field_6182, offhandSlot, false, poseState, offhandTint);
            matrices.method_22909();
        } finally {
            if (immediateConsumers != null) {
                immediateConsumers.method_22993();
            }
            if (immediateBuffers != null) {
                immediateBuffers.close();
            }
        }
    }
    private static class_11659 wrapImmediateItemQueue(class_11659 fallback, class_4597 consumers) {
        return wrapImmediateItemQueue(fallback, consumers, false);
    }

    private static ImmediateRenderQueue createTintedImmediateQueue(class_11659 fallback, int tint, boolean allowDirectItemSubmit) {
        return createTintedImmediateQueue(fallback, tint, allowDirectItemSubmit, false);
    }

    private static ImmediateRenderQueue createTintedImmediateQueue(class_11659 fallback, int tint, boolean allowDirectItemSubmit, boolean suppressItemGlint) {
        // Opaque white leaves colors unchanged, so no tinting buffers are allocated and the
        // caller's queue is used directly.
        if (tint == 0xFFFFFFFF) {
            return ImmediateRenderQueue.direct(fallback);
        }
        ImmediateConsumerBuffers buffers = createOrderedItemImmediateConsumers();
        class_4597.class_4598 immediateConsumers = buffers.consumers();
        // Every layer's consumer is wrapped, so all geometry drawn through this queue picks up the
        // tint.
        class_4597 tintingConsumers = layer -> TintingVertexConsumer.wrap(immediateConsumers.method_73477(layer), tint);
        return new ImmediateRenderQueue(
                wrapImmediateItemQueue(fallback, tintingConsumers, allowDirectItemSubmit, suppressItemGlint),
                tintingConsumers,
                immediateConsumers,
                buffers);
    }

    private static ImmediateConsumerBuffers createOrderedItemImmediateConsumers() {
        // The fallback buffer is 262144 bytes and serves any layer not listed below. Each of the
        // four listed layers gets its own 65536-byte buffer, for 524288 bytes in total. The
        // LinkedHashMap keeps those layers in insertion order.
        class_9799 fallbackAllocator = new class_9799(IMMEDIATE_ITEM_BUFFER_BYTES);
        Map<class_1921, class_9799> layerAllocators = new LinkedHashMap<>();
        List<class_9799> ownedLayerAllocators = new java.util.ArrayList<>(4);
        addOrderedItemLayerBuffer(layerAllocators, ownedLayerAllocators, class_12249.method_75995());
        addOrderedItemLayerBuffer(layerAllocators, ownedLayerAllocators, class_12249.method_75993());
        addOrderedItemLayerBuffer(layerAllocators, ownedLayerAllocators, class_12249.method_75997());
        addOrderedItemLayerBuffer(layerAllocators, ownedLayerAllocators, class_12249.method_75989());
        return new ImmediateConsumerBuffers(
                fallbackAllocator,
                ownedLayerAllocators,
                class_4597.method_22992(layerAllocators, fallbackAllocator));
    }

    private static void addOrderedItemLayerBuffer(Map<class_1921, class_9799> layerAllocators,
                                                  List<class_9799> ownedLayerAllocators,
                                                  class_1921 layer) {
        class_9799 allocator = new class_9799(IMMEDIATE_GLINT_BUFFER_BYTES);
        layerAllocators.put(layer, allocator);
        // Tracked separately so the record can close every allocator it created.
        ownedLayerAllocators.add(allocator);
    }

    private record ImmediateRenderQueue(
            class_11659 queue,
            class_4597 consumers,
            class_4597.class_4598 immediateConsumers,
            ImmediateConsumerBuffers buffers
    ) implements AutoCloseable {
        /**
         * Wraps the caller's queue with no owned buffers.
         */
        static ImmediateRenderQueue direct(class_11659 queue) {
            return new ImmediateRenderQueue(queue, null, null, null);
        }

        /**
         * A queue from direct() holds only nulls, so closing it does nothing. Otherwise the
         * immediate consumers are handled before the buffers are closed.
         */
        @Override
        public void close() {
            if (immediateConsumers != null) {
                immediateConsumers.method_22993();
            }
            if (buffers != null) {
                buffers.close();
            }
        }
    }

    private static class_11659 wrapImmediateItemQueue(class_11659 fallback, class_4597 consumers, boolean allowDirectItemSubmit) {
        return wrapImmediateItemQueue(fallback, consumers, allowDirectItemSubmit, false);
    }

    /**
     * handled is true only when created through handled(), which is also the only path that
     * carries a context.
     */
    private record ForcedItemState(class_1799 stack, class_11566 context, boolean handled) {
        private static ForcedItemState handled(class_1799 stack, class_11566 context) {
            return new ForcedItemState(stack, context, true);
        }

        private static ForcedItemState unhandled(class_1799 stack) {
            return new ForcedItemState(stack, null, false);
        }
    }

    private static class_11659 wrapImmediateItemQueue(
            class_11659 fallback,
            class_4597 consumers,
            boolean allowDirectItemSubmit,
            boolean suppressItemGlint
    ) {
        // With no consumers there is nothing to draw into, so fallback is returned unwrapped. That
        // value may itself be null.
        if (consumers == null) {
            return fallback;
        }

        // Calls are routed by parameter shape, not by method name, so any queue method whose
        // parameter types match a branch is drawn straight into consumers. The branches are tried
        // in order, and reordering them or loosening a check changes which calls get intercepted.
        return (class_11659) Proxy.newProxyInstance(
                class_11659.class.getClassLoader(),
                new Class[]{class_11659.class},
                (proxy, method, args) -> {
                    // Object methods go to fallback when one exists. Without one, the proxy uses
                    // identity for equals and hashCode, so two proxies are equal only when they
                    // are the same object.
                    if (method.getDeclaringClass() == Object.class) {
                        if (fallback != null) {
                            return method.invoke(fallback, args);
                        }
                        switch (method.getName()) {
                            case "toString":
                                return "MaskOrderedRenderCommandQueueProxy";
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            default:
                                return null;
                        }
                    }
                    
                    Class<?>[] paramTypes = method.getParameterTypes();
                    
                    // Diagnostic logging of proxied calls while the pose context defers its restore
                    MobPoseRenderContext ctx = MobPoseRenderContext.current();
                    if (ctx != null && ctx.shouldDeferRestore()) {
                        ralrilio$logProxyCall(method.getName(), args);
                    }
                    
                    // args[3] and args[4] are unboxed, so they must be non-null Integers. A sixth
                    // argument that is a class_1058 wraps the consumer through that sprite.
                    if (paramTypes.length >= 5
                            && paramTypes[0] == class_630.class
                            && paramTypes[1] == class_4587.class
                            && paramTypes[2] == class_1921.class) {
                        class_630 part = (class_630) args[0];
                        class_4587 matrices = (class_4587) args[1];
                        class_1921 renderLayer = (class_1921) args[2];
                        int light = (Integer) args[3];
                        int overlay = (Integer) args[4];
                        class_4588 consumer = consumers.method_73477(renderLayer);
                        if (args.length > 5) {
                            if (args[5] instanceof class_1058 sprite) {
                                consumer = sprite.method_24108(consumer);
                            }
                        }
                        part.method_22698(matrices, consumer, light, overlay);
                        return null;
                    }

                    if (paramTypes.length >= 6
                            && paramTypes[0] == class_3879.class
                            && paramTypes[2] == class_4587.class
                            && paramTypes[3] == class_1921.class) {
                        class_3879 model = (class_3879) args[0];
                        Object state = args[1];
                        class_4587 matrices = (class_4587) args[2];
                        class_1921 renderLayer = (class_1921) args[3];
                        int light = (Integer) args[4];
                        int overlay = (Integer) args[5];
                        class_4588 consumer = consumers.method_73477(renderLayer);
                        // Only calls with at least ten arguments carry a sprite at index 7 and a
                        // color at index 6. Shorter calls render with color -1 and no sprite
                        // wrapping.
                        if (args.length >= 10) {
                            Object patternTemp = args[7];
                            if (patternTemp instanceof class_1058 sprite) {
                                consumer = sprite.method_24108(consumer);
                            }
                        }
                        // If the state object does not match the model's expected type, the
                        // ClassCastException is dropped and the model renders with whatever state
                        // it last received.
                        try {
                            model.method_2819(state);
                        } catch (ClassCastException ignored) {
                        }
                        int color = (args.length >= 10 && args[6] instanceof Integer i) ? i : -1;
                        model.method_62100(matrices, consumer, light, overlay, color);
                        return null;
                    }

                    if (paramTypes.length == 9
                            && paramTypes[0] == class_4587.class
                            && paramTypes[1] == class_811.class) {
                        // When direct submit is off, items go to fallback. Without a fallback they
                        // are not drawn at all.
                        if (!allowDirectItemSubmit) {
                            return fallback != null ? method.invoke(fallback, args) : null;
                        }
                        // suppressItemGlint replaces the caller's ninth argument with field_55341.
                        class_10444.class_10445 glint = suppressItemGlint
                                ? class_10444.class_10445.field_55341
                                : (class_10444.class_10445) args[8];
                        // The argument order differs from the proxied call: index 1 comes before
                        // index 0, and args[4] is not passed on.
                        class_918.method_62476(
                                (class_811) args[1],
                                (class_4587) args[0],
                                consumers,
                                (Integer) args[2],
                                (Integer) args[3],
                                (int[]) args[5],
                                (List) args[6],
                                (class_1921) args[7],
                                glint
                        );
                        return null;
                    }

                    if (paramTypes.length == 5
                            && paramTypes[0] == class_4587.class
                            && paramTypes[1] == class_2680.class) {
                        // If no client instance exists, the block is skipped, but the call still
                        // counts as handled.
                        class_310 client = class_310.method_1551();
                        if (client != null) {
                            client.method_1541().method_3353(
                                    (class_2680) args[1],
                                    (class_4587) args[0],
                                    consumers,
                                    (Integer) args[2],
                                    (Integer) args[3]
                            );
                        }
                        return null;
                    }

                    if (paramTypes.length == 3
                            && paramTypes[0] == class_4587.class
                            && paramTypes[1] == class_1921.class) {
                        class_4587 matrices = (class_4587) args[0];
                        class_1921 renderLayer = (class_1921) args[1];
                        class_11659.class_11660 custom = (class_11659.class_11660) args[2];
                        class_4588 consumer = consumers.method_73477(renderLayer);
                        custom.render(matrices.method_23760(), consumer);
                        return null;
                    }

                    // Any other single-parameter call is forwarded to fallback. With no fallback
                    // it returns null.
                    if (paramTypes.length == 1 && paramTypes[0] != int.class) {
                        return fallback != null ? method.invoke(fallback, args) : null;
                    }
                    if (paramTypes.length == 1
                            && paramTypes[0] == int.class
                            && class_11785.class.isAssignableFrom(method.getReturnType())) {
                        return proxy;
                    }
                    // A zero-argument call that returns a class_11785 type also gives back the
                    // proxy, for the same reason.
                    if (paramTypes.length == 0
                            && class_11785.class.isAssignableFrom(method.getReturnType())) {
                        return proxy;
                    }

                    // Without a fallback, unmatched calls return null, so only void or
                    // reference-returning methods can reach this line safely.
                    return fallback != null ? method.invoke(fallback, args) : null;
                }
        );
    }

    // Track unique method/class/argument-count combinations logged to avoid spam

    private static final java.util.Set<String> ralrilio$seenProxyCalls = 
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /**
     * The key combines method name, arg0's simple class name (empty when there is no arg0) and the
     * argument count, for example "submit:Foo:5". add on the synchronized set is atomic, so each
     * key is logged once even across threads.
     */
    private static void ralrilio$logProxyCall(String methodName, Object[] args) {
        String modelClass = "";
        if (args != null && args.length > 0 && args[0] != null) {
            modelClass = args[0].getClass().getSimpleName();
        }
        String key = methodName + ":" + modelClass + ":" + (args != null ? args.length : 0);
        if (ralrilio$seenProxyCalls.add(key)) {
            RalriLioMod.LOGGER.info("PROXY_CALL method={} arg0Class={} argCount={}", 
                    methodName, modelClass, args != null ? args.length : 0);
        }
    }

    /**
     * Caches are keyed by entity UUID and created on first use. A null entity gets no cache.
     */
    private HeldItemRenderCache getHeldItemRenderCache(RalriLioEntity entity) {
        if (entity == null) {
            return null;
        }
        return heldItemRenderCaches.computeIfAbsent(entity.method_5667(), id -> new HeldItemRenderCache());
    }

    private void renderHeldItemsMaskVanilla(
            class_4587 matrices,
            class_4597 consumers,
            int light,
            RalriLioData data,
            TransformD renderTransform,
            class_591 model,
            RalriLioEntity entity,
            EquipmentSlotData mainhandSlot,
            EquipmentSlotData offhandSlot,
            boolean drawFull,
            String targetId,
            class_10055 heldItemPoseState
    ) {
        if (entity == null || heldItemPoseState == null) {
            return;
        }
        // drawFull skips the target check. Otherwise only a held-item target proceeds.
        if (!drawFull && !isHeldItemTarget(targetId)) {
            return;
        }
        class_1799 mainStack = mainhandSlot != null ? mainhandSlot.item() : class_1799.field_8037;
        class_1799 offStack = offhandSlot != null ? offhandSlot.item() : class_1799.field_8037;
        // A missing slot counts as empty. The method returns early only when both hands are empty.
        if (mainStack.method_7960() && offStack.method_7960()) {
            return;
        }
        // Every push here is matched by method_22909 in finally, so an exception inside rendering
        // cannot leave extra transforms behind.
        matrices.method_22903();
        try {
            // The order is riding offset, then global transform, then player base transform. Each
            // step is applied in the frame set up by the one before it.
            applyPlayerRidingVisualOffset(matrices, entity);
            // When renderTransform is null, data.transform() is used, so data must be non-null in
            // that case.
            applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
            applyPlayerBaseTransform(matrices);
            renderHeldItemVanillaHandMask(
                    consumers,
                    matrices,
                    light,
                    model,
                    entity,
                    class_1306.field_6183,
                    mainhandSlot,
                    class_1268.field_5808,
                    drawFull,
                    targetId,
                    heldItemPoseState
            );
            renderHeldItemVanillaHandMask(
                    consumers,
                    matrices,
                    light,
                    model,
                    entity,
                    class_1306.field_6182,
                    offhandSlot,
                    class_1268.field_5810,
                    drawFull,
                    targetId,
                    heldItemPoseState
            );
        } finally {
            matrices.method_22909();
        }
    }

    private void renderHeldItemVanillaHandMask(
            class_4597 consumers,
            class_4587 matrices,
            int light,
            class_591 model,
            RalriLioEntity entity,
            class_1306 arm,
            EquipmentSlotData slot,
            class_1268 hand,
            boolean drawFull,
            String targetId,
            class_10055 heldItemPoseState
    ) {
        if (slot == null || entity == null || arm == null || hand == null || heldItemPoseState == null) {
            return;
        }
        if (!shouldRenderHeldItemMaskForArm(drawFull, targetId, arm, null)) {
            return;
        }
        class_1799 stack = slot.item();
        if (stack == null || stack.method_7960()) {
            return;
        }
        int stateIndex = slot.stateIndex();
        // The forced state may substitute a different stack. Rendering uses forcedState.stack and
        // its context, not the slot's own stack.
        ForcedItemState forcedState = getForcedItemState(entity, stack, stateIndex, hand, heldItemPoseState.field_55303);
        class_1799 renderStack = forcedState.stack;
        // The spyglass pose uses display context field_4316 and replaces the usual arm offset and
        // rotations below.
        if (isPlayerSpyglassUsePose(heldItemPoseState, arm, renderStack)) {
            matrices.method_22903();
            try {
                applyPlayerSpyglassTransform(model, heldItemPoseState, arm, matrices);
                if (shouldApplyEditorEquipmentTransforms()) {
                    applyPoseTransform(matrices, slot.transform());
                }
                renderItemMask(
                        renderStack,
                        class_811.field_4316,
                        matrices,
                        consumers,
                        light,
                        forcedState.context,
                        entity
                );
            } finally {
                matrices.method_22909();
            }
            return;
        }
        // The field_6182 arm uses context field_4323 and every other arm uses field_4320.
        class_811 displayContext = arm == class_1306.field_6182 ? class_811.field_4323 : class_811.field_4320;
        matrices.method_22903();
        try {
            model.method_72859(heldItemPoseState, arm, matrices);
            // The rotations must come before the translation, because the offset below is
            // expressed in the rotated frame.
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            float direction = arm == class_1306.field_6182 ? -1.0F : 1.0F;
            // direction mirrors the X offset for the field_6182 arm. That gives ±1/16 = ±0.0625,
            // together with 0.125 and -0.625 on the other axes.
            matrices.method_46416(direction / 16.0F, 0.125F, -0.625F);
            applyHeldItemArmPose(heldItemPoseState, arm, renderStack, matrices);
            // The editor transform is applied last, so it is relative to the fully posed hand.
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, slot.transform());
            }
            renderItemMask(
                    renderStack,
                    displayContext,
                    matrices,
                    consumers,
                    light,
                    forcedState.context,
                    entity
            );
        } finally {
            matrices.method_22909();
        }
    }

    private void renderMobHeldItemsMask(
            class_4597 consumers,
            class_4587 matrices,
            int light,
            class_922<?, ?, ?> livingRenderer,
            class_583<?> heldItemModel,
            class_10042 heldItemRenderState,
            MobHeldItemAttachmentStrategy strategy,
            RalriLioEntity entity,
            EquipmentSlotData mainhandSlot,
            EquipmentSlotData offhandSlot,
            boolean drawFull,
            String targetId
    ) {
        if (entity == null || heldItemModel == null || heldItemRenderState == null || strategy == null) {
            return;
        }
        if (!drawFull && !isHeldItemTarget(targetId)) {
            return;
        }
        class_1799 mainStack = mainhandSlot != null ? mainhandSlot.item() : class_1799.field_8037;
        class_1799 offStack = offhandSlot != null ? offhandSlot.item() : class_1799.field_8037;
        if (mainStack.method_7960() && offStack.method_7960()) {
            return;
        }
        // One pose state is built here and shared by both hands. A null result skips both hands.
        class_10055 poseState = strategy.buildPoseState(
                heldItemRenderState,
                entity,
                mainhandSlot,
                offhandSlot
        );
        if (poseState == null) {
            return;
        }
        matrices.method_22903();
        try {
            // The living feature transform is applied once, before either hand, and is undone by
            // the method_22909 in finally.
            applyLivingFeatureTransform(matrices, livingRenderer, heldItemRenderState);
            renderMobHeldItemHandMask(
                    consumers,
                    matrices,
                    light,
                    heldItemModel,
                    heldItemRenderState,
                    strategy,
                    entity,
                    class_1306.field_6183,
                    mainhandSlot,
                    class_1268.field_5808,
                    drawFull,
                    targetId,
                    poseState
            );
            renderMobHeldItemHandMask(
                    consumers,
                    matrices,
                    light,
                    heldItemModel,
                    heldItemRenderState,
                    strategy,
                    entity,
                    class_1306.field_6182,
                    offhandSlot,
                    class_1268.field_5810,
                    drawFull,
                    targetId,
                    poseState
            );
        } finally {
            matrices.method_22909();
        }
    }

    private void renderMobHeldItemHandMask(
            class_4597 consumers,
            class_4587 matrices,
            int light,
            class_583<?> heldItemModel,
            class_10042 heldItemRenderState,
            MobHeldItemAttachmentStrategy strategy,
            RalriLioEntity entity,
            class_1306 arm,
            EquipmentSlotData slot,
            class_1268 hand,
            boolean drawFull,
            String targetId,
            class_10055 poseState
    ) {
        if (slot == null || entity == null || arm == null || hand == null || poseState == null
                || heldItemModel == null || heldItemRenderState == null || strategy == null) {
            return;
        }
        if (!shouldRenderHeldItemMaskForArm(drawFull, targetId, arm, null)) {
            return;
        }
        class_1799 stack = slot.item();
        if (stack == null || stack.method_7960()) {
            return;
        }
        int stateIndex = slot.stateIndex();
        ForcedItemState forcedState = getForcedItemState(
                entity,
                stack,
                stateIndex,
                hand,
                poseState.field_55303
        );
        class_1799 renderStack = forcedState.stack;
        class_811 displayContext = arm == class_1306.field_6182 ? class_811.field_4323 : class_811.field_4320;
        matrices.method_22903();
        try {
            // A captured anchor is preferred. The fallback arm transform runs only when no anchor
            // was applied, and the grip transform then runs in both cases.
            if (!applyCapturedMobHeldItemAnchorTransform(matrices, strategy, arm)) {
                applyFallbackMobHeldItemArmTransform(
                        matrices,
                        heldItemModel,
                        heldItemRenderState,
                        strategy,
                        arm
                );
            }
            strategy.applyGripTransform(matrices, arm);
            applyHeldItemArmPose(poseState, arm, renderStack, matrices);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, slot.transform());
            }
            renderItemMask(
                    renderStack,
                    displayContext,
                    matrices,
                    consumers,
                    light,
                    forcedState.context,
                    entity
            );
        } finally {
            matrices.method_22909();
        }
    }

    private void renderElytra(
            class_11659 queue,
            class_4587 matrices,
            int light,
            RalriLioData data,
            class_2960 backTexture,
            TransformD renderTransform,
            TransformF headPose,
            TransformF bodyPose,
            TransformF armLPose,
            TransformF armRPose,
            TransformF legLPose,
            TransformF legRPose,
            TransformF headResolved,
            TransformF bodyResolved,
            TransformF armLResolved,
            TransformF armRResolved,
            TransformF legLResolved,
            TransformF legRResolved,
            boolean hasHeadBone,
            boolean hasBodyBone,
            boolean hasArmLBone,
            boolean hasArmRBone,
            boolean hasLegLBone,
            boolean hasLegRBone,
            boolean hideBody,
            float bodyAlpha,
            RalriLioEntity entity
    ) {
        if (entity == null) {
            return;
        }
        // The elytra is drawn only when the chest slot holds exactly item field_8833. Any other
        // chest item, or an empty slot, skips this method.
        class_1799 chestStack = entity.method_6118(class_1304.field_6174);
        if (chestStack.method_7960() || chestStack.method_7909() != class_1802.field_8833) {
            return;
        }
        resolvePlayerModel(data);
        ArmorPose armorPose = buildArmorPose(
                data,
                headPose,
                bodyPose,
                armLPose,
                armRPose,
                legLPose,
                legRPose,
                headResolved,
                bodyResolved,
                armLResolved,
                armRResolved,
                legLResolved,
                legRResolved,
                hasHeadBone,
                hasBodyBone,
                hasArmLBone,
                hasArmRBone,
                hasLegLBone,
                hasLegRBone,
                false,
                null
        );
        // Only the chest stack is filled in; the other three slots stay empty.
        RalriLioArmorRenderState elytraState = buildArmorRenderState(
                data,
                class_1799.field_8037,
                chestStack,
                class_1799.field_8037,
                class_1799.field_8037,
                armorPose,
                entity
        );
        // The stored percent is scaled to 0..1 and clamped. For example, 40 gives 0.4, 150 gives
        // 1.0 and -20 gives 0.0. field_53411 becomes true for any stage above zero.
        float stage = class_3532.method_15363(entity.getElytraStagePercent() / 100.0f, 0.0f, 1.0f);
        elytraState.field_53411 = stage > 0.0f;
        elytraState.field_53403 = stage;
        class_2960 elytraTexture = backTexture != null ? backTexture : DEFAULT_ELYTRA_TEXTURE;
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPlayerBaseTransform(matrices);
            class_1921 renderLayer = class_12249.method_75969(elytraTexture, false);
            // The callback runs when the queue executes it, which may be after the finally block
            // below has run method_22909. It therefore uses the entry it is given rather than
            // matrices.
            queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
                // elytraModel is one instance field used for every entity this renderer draws. It
                // is prepared from elytraState on each callback run so that no pose is carried
                // over from an earlier entity.
                elytraModel.method_63514();
                applyElytraStage(elytraState, stage);
                elytraModel.method_17079(elytraState);
                applyElytraBodyTransform(elytraModel, bodyPose, bodyResolved, hasBodyBone);
                applyElytraEquipmentTransform(elytraModel, resolveVisibleEquipment(data, entity));
                class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
                // The model draws against a fresh class_4587 whose entry starts from the queued
                // entry's values, so its own transforms stay off the entry the queue handed in.
                class_4587 localMatrices = new class_4587();
                class_4587.class_4665 localEntry = localMatrices.method_23760();
                localEntry.method_23761().set(entry.method_23761());
                localEntry.method_23762().set(entry.method_23762());
                elytraModel.method_60879(
                        localMatrices,
                        finalConsumer,
                        light,
                        class_4608.field_21444
                );
            });
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * This overload passes a null entity, so the riding flag is false and hidden parts are
     * resolved without an entity.
     */
    private static RalriLioArmorRenderState buildArmorRenderState(
            RalriLioData data,
            class_1799 headStack,
            class_1799 chestStack,
            class_1799 legsStack,
            class_1799 feetStack,
            ArmorPose pose
    ) {
        return buildArmorRenderState(data, headStack, chestStack, legsStack, feetStack, pose, null);
    }

    private static RalriLioArmorRenderState buildArmorRenderState(
            RalriLioData data,
            class_1799 headStack,
            class_1799 chestStack,
            class_1799 legsStack,
            class_1799 feetStack,
            ArmorPose pose,
            RalriLioEntity entity
    ) {
        RalriLioArmorRenderState state = new RalriLioArmorRenderState();
        state.pose = pose;
        // Dyeing happens before the null-to-empty substitution below, so applyDefaultLeatherDye
        // may receive null.
        headStack = applyDefaultLeatherDye(headStack);
        chestStack = applyDefaultLeatherDye(chestStack);
        legsStack = applyDefaultLeatherDye(legsStack);
        feetStack = applyDefaultLeatherDye(feetStack);
        state.field_55309 = headStack != null ? headStack : class_1799.field_8037;
        state.field_53418 = chestStack != null ? chestStack : class_1799.field_8037;
        state.field_53419 = legsStack != null ? legsStack : class_1799.field_8037;
        state.field_53420 = feetStack != null ? feetStack : class_1799.field_8037;
        // Sneaking is read only when both data and its animation states are present. Otherwise it
        // is false.
        state.field_53410 = data != null
                && data.animationStates() != null
                && data.animationStates().sneaking();
        // A new state is filled in on every call, so these fields always start from fixed values.
        // field_53405 is 1.0 while the other floats are 0.
        state.field_53414 = false;
        state.field_55304 = class_572.class_573.field_3409;
        state.field_55306 = class_572.class_573.field_3409;
        state.field_53411 = false;
        state.field_53412 = false;
        // The riding flag comes from entity.method_5765 and is false when there is no entity.
        state.field_53413 = entity != null && entity.method_5765();
        state.entity = entity;
        state.hiddenParts = resolveArmorHiddenParts(data, entity);
        state.livingAnimationAmplitude = resolvePlayerLivingAnimationAmplitude(entity, data);
        state.livingAnimationPhaseTicks = resolvePlayerLivingAnimationPhaseTicks(entity, data);
        state.field_53408 = class_1306.field_6183;
        state.field_53409 = class_1268.field_5808;
        state.field_53407 = 0.0f;
        state.field_53406 = 0.0f;
        state.field_53403 = 0.0f;
        state.field_53415 = 0.0f;
        state.field_53416 = 0.0f;
        state.field_53417 = 0.0f;
        state.field_53405 = 1.0f;
        return state;
    }

    /**
     * Null or empty stacks come back unchanged. The component is set only when the stack has no
     * value for it and its item is one of the five listed. It is set on the stack returned by
     * method_7972, and that stack is what the method returns.
     */
    private static class_1799 applyDefaultLeatherDye(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return stack;
        }
        if (stack.method_58694(class_9334.field_49644) == null) {
            class_1792 item = stack.method_7909();
            if (item == class_1802.field_8267 || item == class_1802.field_8577 || item == class_1802.field_8570 || item == class_1802.field_8370 || item == class_1802.field_18138) {
                stack = stack.method_7972();
                stack.method_57379(class_9334.field_49644, new class_9282(-6265536));
            }
        }
        return stack;
    }

    /**
     * Elbow and knee poses come straight from the pose's bone map by id. The registry is not
     * consulted for them.
     */
    private static ArmorPose buildArmorPose(RalriLioData data, TransformF headPose, TransformF bodyPose, TransformF armLPose, TransformF armRPose, TransformF legLPose, TransformF legRPose, TransformF headResolved, TransformF bodyResolved, TransformF armLResolved, TransformF armRResolved, TransformF legLResolved, TransformF legRResolved, boolean hasHeadBone, boolean hasBodyBone, boolean hasArmLBone, boolean hasArmRBone, boolean hasLegLBone, boolean hasLegRBone, boolean applyHeldItemPose, class_10055 heldItemPoseState) {
        return new ArmorPose(headPose, bodyPose, armLPose, armRPose, legLPose, legRPose, headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved, hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone, RalriLioRenderer.resolveRiggedBonePose(data, "elbow_l"), RalriLioRenderer.resolveRiggedBonePose(data, "elbow_r"), RalriLioRenderer.resolveRiggedBonePose(data, "knee_l"), RalriLioRenderer.resolveRiggedBonePose(data, "knee_r"), applyHeldItemPose, heldItemPoseState);
    }

    /**
     * Any null along data, pose, bones or boneId, and any bone id absent from the map, yields
     * TransformF.DEFAULT. A null is never returned.
     */
    private static TransformF resolveRiggedBonePose(RalriLioData data, String boneId) {
        if (data == null || data.pose() == null || data.pose().bones() == null || boneId == null) {
            return TransformF.DEFAULT;
        }
        TransformF transform = data.pose().bones().get(boneId);
        return transform != null ? transform : TransformF.DEFAULT;
    }

    /**
     * Null data falls back to RalriLioData.DEFAULT, and a null renderTransform to that data's own
     * transform. The viewport translation sits outside every transform the inner renderers push.
     */
    public void renderMask(RalriLioData data, TransformD renderTransform, String modelId, float tickDelta, class_12075 cameraRenderState, class_4587 matrices, class_4597 consumers, int light, boolean drawFull, String targetId, RalriLioEntity entity) {
        RalriLioData safeData = data != null ? data : RalriLioData.DEFAULT;
        TransformD effectiveTransform = renderTransform != null ? renderTransform : safeData.transform();

        matrices.method_22903();
        try {
            applyViewportTranslation(matrices, effectiveTransform);
            renderMaskInner(safeData, effectiveTransform, modelId, tickDelta, cameraRenderState, matrices, consumers, light, drawFull, targetId, entity);
        } finally {
            // Runs in finally so it always balances the method_22903 above, even when inner
            // rendering throws.
            matrices.method_22909();
        }
    }

    private static void applyViewportTranslation(class_4587 matrices, TransformD transform) {
        if (transform == null) {
            return;
        }
        Double3 pos = transform.pos();
        if (pos == null) {
            return;
        }
        // Positions are scaled by 0.0625, so a pos of (16, 8, -4) becomes a translation of (1,
        // 0.5, -0.25).
        double x = pos.x() * MODEL_UNIT;
        double y = pos.y() * MODEL_UNIT;
        double z = pos.z() * MODEL_UNIT;
        // An all-zero translation is skipped; -0.0 also compares equal to 0.0 here.
        if (x == 0.0D && y == 0.0D && z == 0.0D) {
            return;
        }
        matrices.method_22904(x, y, z);
    }

    private void renderBlockModelMask(RalriLioData data, TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light, boolean drawFull, String targetId, RalriLioEntity entity) {
        // Block masks are drawn only in full mode; a targeted draw of a single part leaves block
        // NPCs out.
        if (!drawFull) {
            return;
        }
        if (matrices == null || consumers == null) {
            return;
        }
        class_2680 blockState = this.resolveBlockState(data);
        // Air and a null state are skipped, as is a body that is hidden or fully transparent.
        if (blockState == null || blockState.method_26215()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }

        // Order matters: the first matching kind wins, so a state that is both chest-like and
        // piston-like gets the chest box.
        if (BlockNpcSpecials.isChestLike(blockState)) {
            renderChestBlockNpcMask(effectiveTransform, matrices, consumers, light);
            return;
        }
        if (BlockNpcSpecials.isShulkerBoxLike(blockState)) {
            renderShulkerBoxBlockNpcMask(effectiveTransform, matrices, consumers, light);
            return;
        }
        if (BlockNpcSpecials.isPistonLike(blockState)) {
            class_4597 maskConsumers = layer -> new MaskVertexConsumer(consumers.method_73477(layer));
            BlockNpcData blockData = data != null && data.model() != null ? data.model().blockData() : null;
            this.renderPistonBlockState(blockState, blockData != null ? blockData.specialData() : null, effectiveTransform, matrices, maskConsumers, light, class_4608.field_21444);
            return;
        }
        if (BlockNpcSpecials.supportsTextureFrameControl(blockState)) {
            this.renderBlockStateSolidMask(blockState, effectiveTransform, matrices, consumers, light);
            return;
        }

        // Each requested layer is wrapped so its vertices go through MaskVertexConsumer.
        class_4597 maskConsumers = layer -> new MaskVertexConsumer(consumers.method_73477(layer));
        this.renderBlockStateDirect(blockState, effectiveTransform, matrices, maskConsumers, light, class_4608.field_21444);
    }

    private void renderStructureModelMask(RalriLioData data, TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light, boolean drawFull, RalriLioEntity entity) {
        if (!drawFull) {
            return;
        }
        if (data == null || data.model() == null || matrices == null || consumers == null) {
            return;
        }
        StructureNpcData structureData = data.model().structureData();
        // Null or empty structure data draws nothing.
        if (structureData == null || structureData.isEmpty()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        class_4597 maskConsumers = layer -> new MaskVertexConsumer(consumers.method_73477(layer));
        matrices.method_22903();
        try {
            this.applyGlobalTransform(matrices, effectiveTransform);
            // Above 20000 parts only one box from the structure's local bounds is drawn instead of
            // each block, so 20000 parts still render one by one and 20001 get the box. The early
            // return still runs the finally below.
            if (structureData.partCount() > 20000) {
                renderMaskBox(matrices, consumers, light, structureData.localBounds());
                return;
            }
            for (StructureNpcPart part : structureData.parts()) {
                if (part == null || part.blockData() == null) {
                    continue;
                }
                class_2680 blockState = part.blockData().blockState();
                if (blockState == null || blockState.method_26215()) {
                    continue;
                }
                matrices.method_22903();
                try {
                    // The part offset is applied before the -0.5 centering, so each block is
                    // centered on its own offset, not on the structure origin.
                    matrices.method_22904(part.offsetX(), part.offsetY(), part.offsetZ());
                    matrices.method_46416(-0.5f, 0.0f, -0.5f);
                    client.method_1541().method_3353(blockState, matrices, maskConsumers, light, class_4608.field_21444);
                } finally {
                    matrices.method_22909();
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    private void renderBlockStateSolidMask(class_2680 blockState, TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light) {
        if (blockState == null || blockState.method_26215() || matrices == null || consumers == null) {
            return;
        }

        class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(DEBUG_TEXTURE);
        class_4588 maskConsumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
        // Every layer the block renderer asks for is ignored and routed into the one consumer on
        // the entity mask layer.
        this.renderBlockStateDirect(blockState, effectiveTransform, matrices, ignored -> maskConsumer, light, class_4608.field_21444);
    }

    private void renderChestBlockNpcMask(TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light) {
        if (matrices == null || consumers == null) {
            return;
        }

        matrices.method_22903();
        try {
            this.applyGlobalTransform(matrices, effectiveTransform);
            matrices.method_46416(-0.5f, 0.0f, -0.5f);
            // Box inset 0.0625 on each horizontal side and 0.875 high, i.e. 14/16 wide and deep
            // and 14/16 tall within the unit block.
            renderMaskBox(matrices, consumers, light, new class_238(0.0625, 0.0, 0.0625, 0.9375, 0.875, 0.9375));
        } finally {
            matrices.method_22909();
        }
    }

    private void renderShulkerBoxBlockNpcMask(TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light) {
        if (matrices == null || consumers == null) {
            return;
        }

        matrices.method_22903();
        try {
            this.applyGlobalTransform(matrices, effectiveTransform);
            matrices.method_46416(-0.5f, 0.0f, -0.5f);
            renderMaskBox(matrices, consumers, light, new class_238(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));
        } finally {
            matrices.method_22909();
        }
    }

    private void renderGhostBlock(RalriLioData data, TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light, float ghostAlpha, int overlayR, int overlayG, int overlayB, float blendFactor, RalriLioEntity entity) {
        if (matrices == null || consumers == null) {
            return;
        }
        class_2680 blockState = this.resolveBlockState(data);
        if (blockState == null || blockState.method_26215()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }

        // The value is ghostAlpha times bodyAlpha, for example 0.8 * 0.5 = 0.4, passed to
        // method_15363 with bounds 0 and 1.
        float finalAlpha = class_3532.method_15363(ghostAlpha * bodyAlpha, 0.0f, 1.0f);
        class_4597 ghostConsumers = layer -> new GhostVertexConsumer(consumers.method_73477(layer), finalAlpha, overlayR, overlayG, overlayB, blendFactor);
        this.renderBlockStateDirect(blockState, effectiveTransform, matrices, ghostConsumers, light, class_4608.field_21444);
    }

    private void renderBlockStateDirect(class_2680 blockState, TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light, int overlay) {
        if (blockState == null || blockState.method_26215() || matrices == null || consumers == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        matrices.method_22903();
        try {
            this.applyGlobalTransform(matrices, effectiveTransform);
            // Center the unit block horizontally on the NPC origin.
            matrices.method_46416(-0.5f, 0.0f, -0.5f);
            client.method_1541().method_3353(blockState, matrices, consumers, light, overlay);
        } finally {
            matrices.method_22909();
        }
    }

    private void renderMaskInner(RalriLioData safeData, TransformD effectiveTransform, String modelId, float tickDelta, class_12075 cameraRenderState, class_4587 matrices, class_4597 consumers, int light, boolean drawFull, String targetId, RalriLioEntity entity) {
        // Dispatch order decides the kind. The player path below is reached only when no earlier
        // kind matches and isPlayerModel holds; every other model goes to the vanilla entity mask.
        if (isParticleModel(safeData)) {
            this.renderParticleModelMask(safeData, effectiveTransform, tickDelta, cameraRenderState, matrices, consumers);
            return;
        }
        if (isImageModel(safeData)) {
            this.renderImageModelMask(safeData, effectiveTransform, matrices, consumers, light, drawFull, entity);
            return;
        }
        if (isBlockModel(safeData)) {
            this.renderBlockModelMask(safeData, effectiveTransform, matrices, consumers, light, drawFull, targetId, entity);
            return;
        }
        if (isStructureModel(safeData)) {
            this.renderStructureModelMask(safeData, effectiveTransform, matrices, consumers, light, drawFull, entity);
            return;
        }
        if (isItemModel(safeData)) {
            this.renderItemModelMask(safeData, effectiveTransform, matrices, consumers, light, drawFull, entity);
            return;
        }
        if (isCustomModel(safeData)) {
            this.renderCustomModelMask(safeData, effectiveTransform, modelId, matrices, consumers, light, drawFull, targetId, entity);
            return;
        }
        if (LightningNpcPatterns.isLightningModel(safeData)) {
            this.renderLightningModelMask(safeData, effectiveTransform, matrices, consumers, light, entity);
            return;
        }
        if (!isPlayerModel(safeData)) {
            this.renderVanillaEntityMask(safeData, effectiveTransform, tickDelta, cameraRenderState, matrices, consumers, light, entity, drawFull, targetId);
            return;
        }
        BoneRegistry registry = BoneRegistryManager.getRegistry(modelId).orElse(null);
        float bodyAlpha = this.resolveBodyAlpha(safeData);
        boolean hideBody = this.shouldHideBody(safeData, bodyAlpha, entity);
        boolean useVanillaHeldItems = shouldUseVanillaHeldItems(safeData);
        UUID npcId = entity != null ? entity.method_5667() : null;
        EquipmentSlotData mainhandSlot = null;
        EquipmentSlotData offhandSlot = null;
        class_10055 heldItemPoseState = null;
        // Without an entity the hand slots and heldItemPoseState stay null and no held items are
        // drawn.
        if (entity != null) {
            EquipmentData equipment = this.resolveVisibleEquipment(safeData, entity);
            mainhandSlot = this.resolveHandSlot(equipment.mainhand(), entity, class_1268.field_5808);
            offhandSlot = this.resolveHandSlot(equipment.offhand(), entity, class_1268.field_5810);
            if (useVanillaHeldItems) {
                heldItemPoseState = buildHeldItemPoseState(entity, mainhandSlot, offhandSlot);
            }
        }
        class_591 model = this.resolvePlayerModel(safeData);
        TransformF headPose = safeData.pose().parts().head();
        TransformF bodyPose = safeData.pose().parts().body();
        TransformF armLPose = safeData.pose().parts().armL();
        TransformF armRPose = safeData.pose().parts().armR();
        TransformF legLPose = safeData.pose().parts().legL();
        TransformF legRPose = safeData.pose().parts().legR();
        TransformF headResolved = RalriLioRenderer.resolve(registry, safeData, "head");
        TransformF bodyResolved = RalriLioRenderer.resolve(registry, safeData, "body");
        TransformF armLResolved = RalriLioRenderer.resolve(registry, safeData, "arm_l");
        TransformF armRResolved = RalriLioRenderer.resolve(registry, safeData, "arm_r");
        TransformF legLResolved = RalriLioRenderer.resolve(registry, safeData, "leg_l");
        TransformF legRResolved = RalriLioRenderer.resolve(registry, safeData, "leg_r");
        boolean hasHeadBone = registry != null && registry.hasBone("head");
        boolean hasBodyBone = registry != null && registry.hasBone("body");
        boolean hasArmLBone = registry != null && registry.hasBone("arm_l");
        boolean hasArmRBone = registry != null && registry.hasBone("arm_r");
        boolean hasLegLBone = registry != null && registry.hasBone("leg_l");
        boolean hasLegRBone = registry != null && registry.hasBone("leg_r");
        // Armor is posed before the model so armor, cloak and elytra use the same pose even when
        // the body itself is hidden.
        ArmorPose armorPose = RalriLioRenderer.buildArmorPose(safeData, headPose, bodyPose, armLPose, armRPose, legLPose, legRPose, headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved, hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone, useVanillaHeldItems && entity != null, heldItemPoseState);
        posePlayerModel(model, headPose, bodyPose, armLPose, armRPose, legLPose, legRPose, headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved, hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone, hideBody, entity, isSneaking(safeData), resolvePlayerLivingAnimationPhaseTicks(entity, safeData), resolvePlayerLivingAnimationAmplitude(entity, safeData), useVanillaHeldItems && entity != null, heldItemPoseState);
        applyMaskVisibility(model, drawFull, targetId);

        // Only the body mask depends on hideBody and bodyAlpha. Armor, back layers and held items
        // below are still drawn, and each handles hiding itself.
        if (!hideBody && bodyAlpha > 0.0F) {
            class_1921 maskLayer = this.getMaskRenderLayer(safeData);
            class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
            matrices.method_22903();
            try {
                // The riding offset, global transform and base transform go in this order inside
                // the pushed frame, so the riding offset is applied first.
                applyPlayerRidingVisualOffset(matrices, entity);
                this.applyGlobalTransform(matrices, effectiveTransform);
                this.applyPlayerBaseTransform(matrices);
                model.method_60879(matrices, consumer, light, class_4608.field_21444);
            } finally {
                matrices.method_22909();
            }
        }

        this.renderArmorMask(matrices, consumers, light, safeData, effectiveTransform, armorPose, drawFull, targetId, entity, npcId);
        BackLayerDecision backLayer = this.resolveBackLayerDecision(safeData, entity);
        // Back layers show on a full draw, or when the target id is one of the listed back-layer
        // ids.
        boolean backLayerVisible = drawFull || isId(targetId, "cloak", "cape", "elytra", "wings", "chest");
        if (backLayer.shouldRenderCloak() && backLayerVisible) {
            this.renderCloakMask(matrices, consumers, light, safeData, registry, effectiveTransform, bodyPose, bodyResolved, hasBodyBone, hideBody, bodyAlpha, entity, tickDelta);
        }
        if (backLayer.shouldRenderElytra() && backLayerVisible) {
            this.renderElytraMask(matrices, consumers, light, safeData, backLayer.getBackTexture(), effectiveTransform, armorPose, hideBody, bodyAlpha, entity);
        }
        if (entity != null) {
            if (useVanillaHeldItems) {
                this.renderHeldItemsMaskVanilla(matrices, consumers, light, safeData, effectiveTransform, model, entity, mainhandSlot, offhandSlot, drawFull, targetId, heldItemPoseState);
            } else if (registry != null) {
                this.renderEquipmentItemMask(matrices, consumers, light, safeData, effectiveTransform, registry, entity, mainhandSlot, registry.getEquipmentAnchors().mainhandAnchorBoneId(), class_811.field_4320, drawFull, targetId);
                this.renderEquipmentItemMask(matrices, consumers, light, safeData, effectiveTransform, registry, entity, offhandSlot, registry.getEquipmentAnchors().offhandAnchorBoneId(), class_811.field_4323, drawFull, targetId);
            }
        }

        this.logOutlineDebug(entity, safeData, effectiveTransform, "player", null, entity != null ? RalriLioRenderer.localBoxFromEntity(entity) : null);
    }

    /**
     * Counts vertices passed through the mask consumers. A count of zero means the mob drew
     * nothing, and the box fallback is used.
     */
    private static final class VertexCounter {
        private int count;

        private void add() {
            this.count++;
        }

        private int count() {
            return this.count;
        }
    }

    private void renderCustomModelMask(
        RalriLioData data,
        TransformD renderTransform,
        String modelId,
        class_4587 matrices,
        class_4597 consumers,
        int light,
        boolean drawFull,
        String targetId,
        RalriLioEntity entity
    ) {
        if (data == null || data.model() == null || consumers == null || matrices == null) {
            return;
        }
        CustomModelDefinition model = com.ralrilio.client.custom.CustomModelManager.getModel(modelId).orElse(null);
        if (model == null) {
            return;
        }
        com.ralrilio.client.custom.CustomModelMesh mesh = com.ralrilio.client.custom.CustomModelManager.getOrBuildMesh(model);
        // The pose is resolved before the visibility checks. A hidden or fully transparent body
        // returns before method_22903, so no stack entry is left open and nothing is logged.
        PoseData renderPose = resolveCommandPlaybackCustomModelPose(entity, data);
        float bodyAlpha = resolveBodyAlpha(data);
        boolean hideBody = shouldHideBody(data, bodyAlpha, entity);
        if (hideBody || bodyAlpha <= 0.0f) {
            return;
        }
        java.util.Set<String> hiddenBones = resolveHiddenParts(data, entity);
        int textureAnimationFrame = resolveCustomTextureAnimationFrame(data);
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            CustomModelRenderSpace.applyJavaEntityBaseTransform(matrices, model);
            // Models with extra texture slots draw once per renderable slot, each through a mask
            // layer built from that slot's own texture.
            if (model.hasAdditionalTextureSlots()) {
                for (CustomModelDefinition.TextureSlot slot : model.getRenderableTextureSlots()) {
                    // Slots without a path have no texture to load and are skipped.
                    if (slot == null || slot.path() == null) {
                        continue;
                    }
                    class_2960 texture = model.ensureTextureLoaded(class_310.method_1551(), slot, textureAnimationFrame);
                    class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(texture);
                    class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
                    // Emissive slots use a fixed light value instead of the entity's light.
                    CustomModelRenderer.render(
                        model,
                        mesh,
                        renderPose,
                        matrices,
                        consumer,
                        slot.emissive() ? 15728880 : light,
                        class_4608.field_21444,
                        hiddenBones,
                        drawFull,
                        targetId,
                        slot.key()
                    );
                }
            } else {
                class_2960 texture = model.ensureTextureLoaded(class_310.method_1551(), textureAnimationFrame);
                class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(texture);
                class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
                CustomModelRenderer.render(
                    model,
                    mesh,
                    renderPose,
                    matrices,
                    consumer,
                    light,
                    class_4608.field_21444,
                    hiddenBones,
                    drawFull,
                    targetId
                );
            }
        } finally {
            // This pop is in finally so that a render exception cannot leave the extra stack entry
            // behind.
            matrices.method_22909();
        }
        // Logging runs after the pop, and uses the model's local bounds, not the drawn vertices.
        logOutlineDebug(entity, data, renderTransform, "custom", null, model.getLocalBounds());
    }

    private void renderLightningModelMask(
        RalriLioData data,
        TransformD renderTransform,
        class_4587 matrices,
        class_4597 consumers,
        int light,
        RalriLioEntity entity
    ) {
        if (data == null || data.model() == null || matrices == null || consumers == null) {
            return;
        }
        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity) || bodyAlpha <= 0.0f) {
            return;
        }
        // The seed comes from the variant and the NPC's UUID. A null entity passes a null UUID,
        // and the bounds are taken from the same seed as the geometry.
        long seed = LightningNpcPatterns.resolveSeed(data.model().entityVariant(), entity != null ? entity.method_5667() : null);
        // The lightning geometry has no model texture, so the mask is drawn with DEBUG_TEXTURE.
        class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(DEBUG_TEXTURE);
        class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
        matrices.method_22903();
        try {
            applyGlobalEntityTransform(matrices, renderTransform);
            renderLightningMaskGeometry(seed, matrices.method_23760(), consumer, light);
        } finally {
            matrices.method_22909();
        }
        logOutlineDebug(entity, data, renderTransform, "lightning", null, LightningNpcPatterns.boundsForSeed(seed));
    }

    @SuppressWarnings("unchecked")
    private void renderVanillaEntityMask(
        RalriLioData data,
        TransformD renderTransform,
        float tickDelta,
        class_12075 cameraRenderState,
        class_4587 matrices,
        class_4597 consumers,
        int light,
        RalriLioEntity npc,
        boolean drawFull,
        String targetId
    ) {
        if (npc == null || data == null || data.model() == null || consumers == null) {
            return;
        }
        class_2960 entityTypeId = resolveModelEntityId(data);
        if (entityTypeId == null) {
            return;
        }
        class_1297 modelEntity = getOrCreateModelEntity(npc, entityTypeId, data.model().entityVariant());
        if (modelEntity == null) {
            return;
        }
        // The animation age is computed once and shared by the model entity sync and every
        // deterministic state step below, so body and held items use the same age.
        float mobAnimationAge = resolveMobAnimationAge(npc, data, tickDelta);
        EquipmentData renderEquipment = resolveVisibleEquipment(data, npc);
        syncModelEntity(modelEntity, npc, mobAnimationAge);
        syncModelEntityEquipment(modelEntity, renderEquipment);
        syncHeldItemUseState(modelEntity, renderEquipment);
        if (modelEntity instanceof class_1547 skeletonEntity) {
            skeletonEntity.method_19540(shouldForceSkeletonBowAttack(renderEquipment));
        }

        // The explicit render transform takes priority. When it is null, the NPC's stored
        // transform is used for both the render and the box fallback.
        TransformD effectiveTransform = renderTransform != null ? renderTransform : data.transform();
        boolean rendered = false;
        // Without a camera state the real render is skipped. rendered stays false, so the box
        // fallback draws instead.
        if (cameraRenderState != null) {
            class_897<class_1297, class_10017> renderer =
                (class_897<class_1297, class_10017>) class_310.method_1551().method_1561().method_3953(modelEntity);
            if (renderer != null) {
                class_10017 renderState = renderer.method_62425(modelEntity, tickDelta);
                // These steps run after method_62425 has built the state, and overwrite its
                // values. Later steps overwrite earlier ones, so their order matters.
                applyDeterministicNpcAnimationState(renderState, mobAnimationAge);
                applyLocomotionDeterministicRenderState(modelEntity, renderState, mobAnimationAge);
                applySpecialDeterministicRenderState(modelEntity, renderState, mobAnimationAge, renderEquipment);
                applyPersistentMobPoseState(renderState, data);
                applyDeterministicBipedHeldItemState(renderState, npc, renderEquipment);
                rebuildMobHeldItemRenderStates(renderState, npc, renderEquipment);
                // The light passed in is written into the state last, after the state has been
                // built.
                renderState.field_61820 = light;
                MobModelPartRegistry mobRegistry = MobModelPartRegistryManager.getRegistry(data.model().entityId(), renderer);
                Set<String> hiddenParts = resolveHiddenParts(data, npc);
                Set<String> allowedParts = null;
                EquipmentData maskEquipment = renderEquipment;
                // The hand slots are resolved once and reused for the strategy check and the held
                // item render.
                EquipmentSlotData maskMainSlot = resolveHandSlot(maskEquipment.mainhand(), npc, class_1268.field_5808);
                EquipmentSlotData maskOffSlot = resolveHandSlot(maskEquipment.offhand(), npc, class_1268.field_5810);
                class_922<?, ?, ?> maskLivingRenderer = null;
                class_583<?> maskHeldItemModel = null;
                class_10042 maskHeldItemRenderState = null;
                MobHeldItemAttachmentStrategy maskHeldItemStrategy = null;
                boolean customMaskHeldItems = false;
                // Custom held item rendering needs a class_10042 state, a class_922 renderer and a
                // strategy that accepts these slots. Otherwise the renderer's own features draw
                // the items.
                if (renderState instanceof class_10042 livingMaskState
                    && renderer instanceof class_922<?, ?, ?> livingRenderer) {
                    class_583<?> entityModel = ((LivingEntityRendererAccessor) livingRenderer).ralrilio$getModel();
                    MobHeldItemAttachmentStrategy strategy = resolveMobHeldItemAttachmentStrategy(entityModel, livingMaskState);
                    if (shouldUseCustomMobHeldItemRender(strategy, maskMainSlot, maskOffSlot)) {
                        maskLivingRenderer = livingRenderer;
                        maskHeldItemModel = entityModel;
                        maskHeldItemRenderState = livingMaskState;
                        maskHeldItemStrategy = strategy;
                        customMaskHeldItems = true;
                    }
                }
                // When a held item is the outline target and the full body is not drawn, custom
                // held item drawing is turned off and the renderer's held item features are
                // suppressed for this render.
                boolean suppressMaskHeldItemFeatures =
                    !drawFull && isHeldItemTarget(targetId);
                if (suppressMaskHeldItemFeatures) {
                    customMaskHeldItems = false;
                    maskLivingRenderer = null;
                    maskHeldItemModel = null;
                    maskHeldItemRenderState = null;
                    maskHeldItemStrategy = null;
                }
                // The selection is the target's subtree plus its ancestors, so the parent chain is
                // not filtered out. If neither the part id nor its equipment anchor exists in the
                // registry, allowedParts stays null and the whole mob is drawn.
                if (!drawFull && mobRegistry != null && targetId != null && !targetId.isBlank()) {
                    String resolvedPartId = targetId;
                    if (!mobRegistry.hasPart(resolvedPartId)) {
                        resolvedPartId = resolveMobEquipmentAnchorForMask(mobRegistry, targetId);
                    }
                    if (resolvedPartId != null && mobRegistry.hasPart(resolvedPartId)) {
                        java.util.Set<String> subtree = mobRegistry.collectSubtree(resolvedPartId);
                        java.util.Set<String> ancestors = mobRegistry.collectAncestors(resolvedPartId);
                        java.util.Set<String> combined = new java.util.HashSet<>(subtree);
                        combined.addAll(ancestors);
                        allowedParts = combined;
                    }
                }
                boolean debugMobBones = RalriLioEditorState.isMobBoneDebugEnabled();
                Map<String, TransformF> mobTransforms = resolveMobRenderTransforms(mobRegistry, data.pose());
                MobPoseRenderContext context = null;
                // A pose context is pushed only when something needs it: a filter, hidden parts,
                // transforms, bone debug or custom held items. Without a registry, no context is
                // pushed.
                if (mobRegistry != null
                    && (allowedParts != null
                    || (hiddenParts != null && !hiddenParts.isEmpty())
                    || !mobTransforms.isEmpty()
                    || debugMobBones
                    || customMaskHeldItems)) {
                    context = new MobPoseRenderContext(mobRegistry, mobTransforms, hiddenParts, allowedParts, true, false, true, System.nanoTime());
                    MobPoseRenderContext.push(context);
                }
                applyDragonPoseState(renderState, mobRegistry, mobTransforms, hiddenParts, allowedParts);
                VertexCounter counter = new VertexCounter();
                // Every layer the mob asks for is redirected to a mask consumer and counted,
                // whatever its original render type.
                class_4597 maskConsumers = layer -> new CountingVertexConsumer(
                    new MaskVertexConsumer(consumers.method_73477(layer)),
                    counter
                );
                class_11659 queue = wrapImmediateItemQueue(null, maskConsumers, true, true);
                // popToSavedEntry receives the entry captured before the push below, rather than a
                // single pop being used.
                class_4587.class_4665 maskSavedTop = matrices.method_23760();
                matrices.method_22903();
                applyGlobalEntityTransform(matrices, effectiveTransform);
                applyModelRendererOrigin(matrices, modelEntity);
                if (suppressMaskHeldItemFeatures) {
                    MobHeldItemFeatureSuppression.pushHeldItems();
                }
                if (customMaskHeldItems && maskHeldItemStrategy != null && maskHeldItemRenderState != null) {
                    maskHeldItemStrategy.beforeEntityRender(maskHeldItemRenderState);
                }
                try {
                    if (context != null && customMaskHeldItems && maskLivingRenderer != null && maskHeldItemRenderState != null) {
                        prepareMobHeldItemCaptureRoot(context, matrices, maskLivingRenderer, maskHeldItemRenderState);
                    }
                    renderEntityWithEndermanCarriedBlockTransform(renderer, renderState, matrices, queue, cameraRenderState, renderEquipment);
                    if (customMaskHeldItems && maskLivingRenderer != null && maskHeldItemModel != null
                        && maskHeldItemRenderState != null && maskHeldItemStrategy != null) {
                        renderMobHeldItemsMask(
                            maskConsumers,
                            matrices,
                            light,
                            maskLivingRenderer,
                            maskHeldItemModel,
                            maskHeldItemRenderState,
                            maskHeldItemStrategy,
                            npc,
                            maskMainSlot,
                            maskOffSlot,
                            drawFull,
                            targetId
                        );
                    }
                    // Only vertices actually emitted count as rendered. A render exception is
                    // swallowed and also leads to the box fallback.
                    rendered = counter.count() > 0;
                } catch (RuntimeException ex) {
                    rendered = false;
                } finally {
                    // Cleanup reverses the setup order: strategy, held item suppression, matrices,
                    // then context. Deferred snapshots are restored before the context is popped.
                    if (customMaskHeldItems && maskHeldItemStrategy != null) {
                        maskHeldItemStrategy.afterEntityRender();
                    }
                    if (suppressMaskHeldItemFeatures) {
                        MobHeldItemFeatureSuppression.popHeldItems();
                    }
                    popToSavedEntry(matrices, maskSavedTop);
                    if (context != null) {
                        MobPoseRenderContext.restoreDeferredSnapshots();
                        MobPoseRenderContext.pop();
                    }
                }
            }
        }

        // Fall back to the entity's bounding box when the model produced no vertices.
        class_238 localBox = localBoxFromEntity(modelEntity);
        // This also draws when there is no camera state or the renderer is missing, because
        // rendered is still false in those cases.
        if (!rendered && localBox != null) {
            matrices.method_22903();
            try {
                applyGlobalEntityTransform(matrices, effectiveTransform);
                renderMaskBox(matrices, consumers, light, localBox);
            } finally {
                matrices.method_22909();
            }
        }
        logOutlineDebug(npc, data, effectiveTransform, rendered ? "mob-render" : "mob-box", modelEntity, localBox);
    }

    private static class_238 localBoxFromEntity(class_1297 entity) {
        if (entity == null) {
            return null;
        }
        class_238 box = entity.method_5829();
        // Shifts the world box by the entity's position to get a local box. For example, x
        // 9.7..11.3 with method_23317 returning 10.5 becomes -0.8..0.8.
        return box.method_989(-entity.method_23317(), -entity.method_23318(), -entity.method_23321());
    }

    private void renderMaskBox(
        class_4587 matrices,
        class_4597 consumers,
        int light,
        class_238 localBox
    ) {
        if (consumers == null || localBox == null) {
            return;
        }
        // Six quads, one per face. Each has an outward normal and counter-clockwise winding when
        // seen from the side the normal points to.
        class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(DEBUG_TEXTURE);
        class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f positionMatrix = entry.method_23761();
        // The box bounds are doubles; they are narrowed to float for vertex output.
        float x1 = (float) localBox.field_1323;
        float x2 = (float) localBox.field_1320;
        float y1 = (float) localBox.field_1322;
        float y2 = (float) localBox.field_1325;
        float z1 = (float) localBox.field_1321;
        float z2 = (float) localBox.field_1324;
        addQuad(consumer, entry, positionMatrix, light,
            x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, 0.0f, 0.0f, 1.0f);
        addQuad(consumer, entry, positionMatrix, light,
            x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1, 0.0f, 0.0f, -1.0f);
        addQuad(consumer, entry, positionMatrix, light,
            x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2, 1.0f, 0.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
            x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, -1.0f, 0.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
            x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1, 0.0f, 1.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
            x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, 0.0f, -1.0f, 0.0f);
    }

    private void logOutlineDebug(
        RalriLioEntity npc,
        RalriLioData data,
        TransformD renderTransform,
        String path,
        class_1297 modelEntity,
        class_238 localBox
    ) {
        // Logs only when outline debug is on, and only when this NPC's model key differs from the
        // key it last logged.
        if (npc == null || !RalriLioEditorState.isOutlineDebugEnabled()) {
            return;
        }
        String modelKey = buildOutlineModelKey(data, path, modelEntity);
        OutlineLogState prev = OUTLINE_LOG_STATES.get(npc.method_5667());
        if (prev != null && prev.modelKey().equals(modelKey)) {
            return;
        }
        OUTLINE_LOG_STATES.put(npc.method_5667(), new OutlineLogState(modelKey));
        Float3 scale = renderTransform != null ? renderTransform.combinedScale() : Float3.ONE;
        Double3 offset = renderTransform != null ? renderTransform.pos() : Double3.ZERO;
        // With no model entity, "PLAYER" is logged as the pose.
        String pose = modelEntity != null ? modelEntity.method_18376().name() : "PLAYER";
        double width = localBox != null ? (localBox.field_1320 - localBox.field_1323) : 0.0;
        double height = localBox != null ? (localBox.field_1325 - localBox.field_1322) : 0.0;
        double depth = localBox != null ? (localBox.field_1324 - localBox.field_1321) : 0.0;
        // Locale.ROOT keeps the decimal point as '.' whatever the default locale is.
        String boxText = localBox != null
            ? String.format(
                java.util.Locale.ROOT,
                "[%.3f, %.3f, %.3f] -> [%.3f, %.3f, %.3f]",
                localBox.field_1323,
                localBox.field_1322,
                localBox.field_1321,
                localBox.field_1320,
                localBox.field_1325,
                localBox.field_1324
            )
            : "none";
        String sizeText = String.format(java.util.Locale.ROOT, "w=%.3f, h=%.3f, d=%.3f", width, height, depth);
        String offsetText = String.format(java.util.Locale.ROOT, "%.3f, %.3f, %.3f", offset.x(), offset.y(), offset.z());
        String scaleText = String.format(java.util.Locale.ROOT, "%.3f, %.3f, %.3f", scale.x(), scale.y(), scale.z());
        RalriLioMod.LOGGER.info(
            "OUTLINE_DEBUG path={} npc={} model={} pose={} localAabb={} size=[{}] offset=[{}] scale=[{}]",
            path,
            npc.method_5667(),
            modelKey,
            pose,
            boxText,
            sizeText,
            offsetText,
            scaleText
        );
    }

    private void logModelAdapterPath(RalriLioEntity npc, RalriLioData data, String path) {
    }

    private void logCustomRenderDebug(RalriLioEntity npc, CustomModelDefinition model, class_2960 texture, class_1921 renderLayer, class_4588 consumer, TransformD renderTransform) {
        if (npc == null || !com.ralrilio.client.custom.CustomModelDebug.isEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = CUSTOM_RENDER_DEBUG_MS.get(npc.method_5667());
        // One line per NPC per 1000 ms: a call at 1500 ms after one at 800 ms is skipped, while
        // the first call for an NPC always logs.
        if (last != null && now - last < 1000L) {
            return;
        }
        CUSTOM_RENDER_DEBUG_MS.put(npc.method_5667(), now);
        Float3 scale = renderTransform != null ? renderTransform.combinedScale() : Float3.ONE;
        // Flags any negative axis in the scale.
        boolean negativeScale = scale.x() < 0.0f || scale.y() < 0.0f || scale.z() < 0.0f;
        RalriLioMod.LOGGER.info(
            "CUSTOM_RENDER called npc={} model={} layer={} texture={} consumer={} scale={} negativeScale={}",
            npc.method_5667(),
            model != null ? model.getId() : "?",
            renderLayer,
            texture,
            consumer != null,
            formatScale(scale),
            negativeScale
        );
    }

    private static String formatScale(Float3 scale) {
        if (scale == null) {
            return "[null]";
        }
        return "[" + scale.x() + ", " + scale.y() + ", " + scale.z() + "]";
    }

    private static String buildOutlineModelKey(RalriLioData data, String path, class_1297 modelEntity) {
        // Keys are prefixed "player:", "custom:" or "mob:". A mob takes its id from the model
        // entity's type when available, and otherwise from the NPC data. "unknown" replaces any
        // missing id.
        if ("player".equals(path)) {
            ModelData.PlayerModel playerModel = resolvePlayerModelType(data);
            return "player:" + (playerModel != null ? playerModel.name() : "unknown");
        }
        if ("custom".equals(path) || isCustomModel(data)) {
            String modelId = data != null && data.model() != null ? data.model().entityId() : "unknown";
            return "custom:" + modelId;
        }
        class_2960 id = modelEntity != null ? class_7923.field_41177.method_10221(modelEntity.method_5864()) : resolveModelEntityId(data);
        return "mob:" + (id != null ? id.toString() : "unknown");
    }

	private static final class RalriLioArmorModel extends class_591 {
		private RalriLioArmorModel(class_630 root, boolean slim) {
			super(root, slim);
		}

        /**
         * Only RalriLioArmorRenderState goes through the custom angle handling; when that returns
         * true, the vanilla angle pass is skipped.
         */
        @Override
        public void method_62110(class_10055 state) {
            if (state instanceof RalriLioArmorRenderState) {
                if (RalriLioRenderer.applyRalriLioArmorAngles(
                        this,
                        state,
                        (RalriLioArmorRenderState) state,
                        super::method_62110,
                        true
                )) {
                    return;
                }
            }

            super.method_62110(state);
        }

        /**
         * Both overloads cast and route into method_62110. A state that is not a class_10055
         * throws ClassCastException.
         */
        public void method_17087(class_10034 renderState) {
            method_62110((class_10055) renderState);
        }

        /**
         * Any state that is not a class_10055 throws ClassCastException here.
         */
        @Override
        public void method_2819(Object state) {
            method_62110((class_10055) state);
        }
	}

	/**
	 * Get the render layer for rendering the mask pass.
	 */
	public class_1921 getMaskRenderLayer(RalriLioData data) {
		net.minecraft.class_2960 texture = resolveSkinTexture(data);
		return NpcStudioOutlineMaskRenderLayer.entityMask(texture);
	}

	public void renderGhost(RalriLioData data, com.ralrilio.data.TransformD renderTransform, float tickDelta,
			class_12075 cameraRenderState,
			class_4587 matrices, class_4597 consumers, int light,
			float ghostAlpha, int overlayR, int overlayG, int overlayB,
			float blendFactor,
			com.ralrilio.entity.RalriLioEntity entity) {
		// A null data falls back to the default; a null transform uses the data's own.
		if (data == null)
			data = com.ralrilio.data.RalriLioData.DEFAULT;
		com.ralrilio.data.TransformD effectiveTransform = renderTransform != null ? renderTransform : data.transform();
		// Push and pop are paired in finally so a failure inside leaves the matrix stack balanced.
		matrices.method_22903();
		try {
			applyViewportTranslation(matrices, effectiveTransform);
			// endEntity runs only if beginEntity returned true, and runs even if the inner render
			// throws.
			boolean irisEntityActive = IrisCompat.beginEntity(entity);
			try {
				renderGhostInner(data, effectiveTransform, tickDelta, cameraRenderState, matrices, consumers, light,
						ghostAlpha, overlayR, overlayG, overlayB, blendFactor, entity);
			} finally {
				if (irisEntityActive) {
					IrisCompat.endEntity();
				}
			}
		} finally {
			matrices.method_22909();
		}
	}

	private void renderGhostInner(RalriLioData data, com.ralrilio.data.TransformD effectiveTransform, float tickDelta,
			class_12075 cameraRenderState,
			class_4587 matrices, class_4597 consumers, int light,
			float ghostAlpha, int overlayR, int overlayG, int overlayB,
			float blendFactor,
			com.ralrilio.entity.RalriLioEntity entity) {

		// First match wins: image, particle, block, item, custom, then any other non-player model;
		// only player models fall through to the body path below.
		if (isImageModel(data)) {
			renderGhostImage(data, effectiveTransform, matrices, consumers, light, ghostAlpha, overlayR, overlayG,
					overlayB, blendFactor, entity);
			return;
		}

		// Particle models draw no ghost at all.
		if (isParticleModel(data)) {
			return;
		}

		if (isBlockModel(data)) {
			renderGhostBlock(data, effectiveTransform, matrices, consumers, light, ghostAlpha, overlayR, overlayG,
					overlayB, blendFactor, entity);
			return;
		}

		if (isItemModel(data)) {
			renderGhostItem(data, effectiveTransform, matrices, consumers, light, ghostAlpha, overlayR, overlayG,
					overlayB, blendFactor, entity);
			return;
		}

		if (isCustomModel(data)) {
			renderGhostCustomModel(data, effectiveTransform, matrices, consumers, light, ghostAlpha, overlayR,
					overlayG, overlayB, blendFactor);
			return;
		}

		if (!isPlayerModel(data)) {
			renderGhostMob(data, effectiveTransform, tickDelta, cameraRenderState, matrices, consumers, light,
					ghostAlpha, overlayR, overlayG, overlayB, blendFactor, entity);
			return;
		}

		float bodyAlpha = resolveBodyAlpha(data);
		boolean hideBody = shouldHideBody(data, bodyAlpha, entity);
		// A hidden or fully transparent body also skips armor, back layers and held items, not
		// just the body mesh.
		if (hideBody || bodyAlpha <= 0f)
			return;

		EquipmentData equipment = resolveVisibleEquipment(data, entity);
		EquipmentSlotData mainhandSlot = resolveHandSlot(equipment.mainhand(), entity, class_1268.field_5808);
		EquipmentSlotData offhandSlot = resolveHandSlot(equipment.offhand(), entity, class_1268.field_5810);
		boolean useVanillaHeldItems = shouldUseVanillaHeldItems(data);
		// Null unless vanilla held items are on and an entity exists; the same condition is passed
		// to posePlayerModel so both agree.
		class_10055 heldItemPoseState = (useVanillaHeldItems && entity != null)
				? buildHeldItemPoseState(entity, mainhandSlot, offhandSlot)
				: null;

		class_591 model = resolvePlayerModel(data);
		class_2960 texture = resolveSkinTexture(data);
		class_1921 renderLayer = class_12249.method_76000(texture);
		// Wraps every layer the queue asks for, so features drawn through the queue get the same
		// ghost alpha and overlay as the body.
		class_4597 ghostWrappedConsumers = layer -> new GhostVertexConsumer(consumers.method_73477(layer), ghostAlpha,
				overlayR, overlayG, overlayB, blendFactor);
		class_11659 ghostQueue = wrapImmediateItemQueue(null, ghostWrappedConsumers, true, true);

		// With no registry every has*Bone flag is false.
		BoneRegistry registry = BoneRegistryManager.getRegistry(data.model().entityId()).orElse(null);
		TransformF headPose = data.pose().parts().head();
		TransformF bodyPose = data.pose().parts().body();
		TransformF armLPose = data.pose().parts().armL();
		TransformF armRPose = data.pose().parts().armR();
		TransformF legLPose = data.pose().parts().legL();
		TransformF legRPose = data.pose().parts().legR();
		TransformF headResolved = resolve(registry, data, "head");
		TransformF bodyResolved = resolve(registry, data, "body");
		TransformF armLResolved = resolve(registry, data, "arm_l");
		TransformF armRResolved = resolve(registry, data, "arm_r");
		TransformF legLResolved = resolve(registry, data, "leg_l");
		TransformF legRResolved = resolve(registry, data, "leg_r");

		boolean hasHeadBone = registry != null && registry.hasBone("head");
		boolean hasBodyBone = registry != null && registry.hasBone("body");
		boolean hasArmLBone = registry != null && registry.hasBone("arm_l");
		boolean hasArmRBone = registry != null && registry.hasBone("arm_r");
		boolean hasLegLBone = registry != null && registry.hasBone("leg_l");
		boolean hasLegRBone = registry != null && registry.hasBone("leg_r");

		posePlayerModel(
				model,
				headPose, bodyPose, armLPose, armRPose, legLPose, legRPose,
				headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved,
				hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
				hideBody, entity,
				isSneaking(data),
				resolvePlayerLivingAnimationPhaseTicks(entity, data),
				resolvePlayerLivingAnimationAmplitude(entity, data),
				useVanillaHeldItems && entity != null,
				heldItemPoseState);
		// The body gets its own push/pop so armor and back layers start again from the
		// viewport-translated matrix.
		matrices.method_22903();
		try {
			applyGlobalTransform(matrices, effectiveTransform);
			applyPlayerBaseTransform(matrices);
			// Body alpha is applied first, then the ghost wrapper blends over it.
			class_4588 consumer = new GhostVertexConsumer(
					applyVisualModifiers(consumers.method_73477(renderLayer), bodyAlpha), ghostAlpha, overlayR,
					overlayG, overlayB,
					blendFactor);
			model.method_60879(matrices, consumer, light, net.minecraft.class_4608.field_21444);
		} finally {
			matrices.method_22909();
		}
		// Without an entity only the body is drawn; armor, back layers and held items are skipped.
		if (entity == null)
			return;

		renderGhostArmor(
				matrices,
				consumers,
				light,
				data,
				effectiveTransform,
				headPose,
				bodyPose,
				armLPose,
				armRPose,
				legLPose,
				legRPose,
				headResolved,
				bodyResolved,
				armLResolved,
				armRResolved,
				legLResolved,
				legRResolved,
				hasHeadBone,
				hasBodyBone,
				hasArmLBone,
				hasArmRBone,
				hasLegLBone,
				hasLegRBone,
				entity,
				bodyAlpha,
				ghostAlpha,
				overlayR,
				overlayG,
				overlayB,
				blendFactor);
		// Elytra and cloak are checked separately, so both can render in the same frame.
		BackLayerDecision backLayer = resolveBackLayerDecision(data, entity);
		if (backLayer.shouldRenderElytra()) {
			renderElytra(
					ghostQueue,
					matrices,
					light,
					data,
					backLayer.getBackTexture(),
					effectiveTransform,
					headPose,
					bodyPose,
					armLPose,
					armRPose,
					legLPose,
					legRPose,
					headResolved,
					bodyResolved,
					armLResolved,
					armRResolved,
					legLResolved,
					legRResolved,
					hasHeadBone,
					hasBodyBone,
					hasArmLBone,
					hasArmRBone,
					hasLegLBone,
					hasLegRBone,
					hideBody,
					bodyAlpha,
					entity);
		}
		if (backLayer.shouldRenderCloak()) {
			renderCloak(ghostQueue, matrices, light, data, registry, effectiveTransform, bodyPose, bodyResolved,
					hasBodyBone,
					bodyAlpha, entity, tickDelta);
		}
		if (useVanillaHeldItems) {
			renderHeldItemsVanilla(ghostQueue, matrices, light, data, effectiveTransform,
					headPose, bodyPose, armLPose, armRPose, legLPose, legRPose,
					headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved,
					hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
					hideBody, bodyAlpha, entity, mainhandSlot, offhandSlot, heldItemPoseState, true);
		}
	}

	private void renderGhostArmor(
			class_4587 matrices,
			class_4597 consumers,
			int light,
			RalriLioData data,
			com.ralrilio.data.TransformD renderTransform,
			TransformF headPose,
			TransformF bodyPose,
			TransformF armLPose,
			TransformF armRPose,
			TransformF legLPose,
			TransformF legRPose,
			TransformF headResolved,
			TransformF bodyResolved,
			TransformF armLResolved,
			TransformF armRResolved,
			TransformF legLResolved,
			TransformF legRResolved,
			boolean hasHeadBone,
			boolean hasBodyBone,
			boolean hasArmLBone,
			boolean hasArmRBone,
			boolean hasLegLBone,
			boolean hasLegRBone,
			RalriLioEntity entity,
			float bodyAlpha,
			float ghostAlpha,
			int overlayR,
			int overlayG,
			int overlayB,
			float blendFactor) {
		if (entity == null || consumers == null || data == null)
			return;

		EquipmentData equipment = resolveVisibleEquipment(data, entity);
		class_1799 headStack = equipment.head().item();
		class_1799 chestStack = equipment.chest().item();
		class_1799 legsStack = equipment.legs().item();
		class_1799 feetStack = equipment.feet().item();
		// With all four slots empty, the head slot feature is skipped as well.
		if (headStack.method_7960() && chestStack.method_7960()
				&& legsStack.method_7960() && feetStack.method_7960()) {
			return;
		}

		ArmorPose armorPose = buildArmorPose(
				data,
				headPose,
				bodyPose,
				armLPose,
				armRPose,
				legLPose,
				legRPose,
				headResolved,
				bodyResolved,
				armLResolved,
				armRResolved,
				legLResolved,
				legRResolved,
				hasHeadBone,
				hasBodyBone,
				hasArmLBone,
				hasArmRBone,
				hasLegLBone,
				hasLegRBone,
				false,
				null);
		RalriLioArmorRenderState armorState = buildArmorRenderState(
				data,
				headStack,
				chestStack,
				legsStack,
				feetStack,
				armorPose,
				entity);
		class_11677 armorModelData = resolveArmorModelData(data);
		// No armor model data also means no head slot feature.
		if (armorModelData == null)
			return;
		matrices.method_22903();
		try {
			// The riding offset is applied ahead of the global and base transforms for armor.
			applyPlayerRidingVisualOffset(matrices, entity);
			applyGlobalTransform(matrices, renderTransform);
			applyPlayerBaseTransform(matrices);
			// Head, chest, legs, feet in that order; each call returns early for an empty stack.
			renderGhostArmorSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6169,
					headStack, bodyAlpha, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);
			renderGhostArmorSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6174,
					chestStack, bodyAlpha, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);
			renderGhostArmorSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6172,
					legsStack, bodyAlpha, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);
			renderGhostArmorSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6166,
					feetStack, bodyAlpha, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);
		} finally {
			matrices.method_22909();
		}
		// The head slot feature is drawn outside the armor push/pop, through a ghost-wrapped
		// queue.
		class_4597 ghostWrappedConsumers = layer -> new GhostVertexConsumer(consumers.method_73477(layer), ghostAlpha,
				overlayR, overlayG, overlayB, blendFactor);
		class_11659 headQueue = wrapImmediateItemQueue(null, ghostWrappedConsumers, true, true);
		renderHeadSlotFeature(
				headQueue,
				matrices,
				light,
				data,
				renderTransform,
				armorPose,
				equipment.head(),
				entity);
		return;

	}

	private void renderGhostArmorSlot(class_11677 armorModelData, RalriLioArmorRenderState armorState,
			class_4587 matrices, class_4597 consumers, int light, class_1304 slot, class_1799 stack, float bodyAlpha,
			float ghostAlpha, int overlayR, int overlayG, int overlayB, float blendFactor) {
		if (stack == null || stack.method_7960() || armorModelData == null) {
			return;
		}
		Object modelData = armorModelData.method_72959(slot);
		// Only the studio armor model is drawn, because its angle override is what applies the
		// stored NPC pose; any other model type is skipped.
		if (!(modelData instanceof RalriLioRenderer.RalriLioArmorModel armorModel)) {
			return;
		}
		// The false flag selects the base texture; true below selects the tinted overlay, and a
		// null overlay ends the slot after the base draw.
		class_2960 texture = resolveArmorTexture(stack, slot, false);
		if (texture == null)
			return;

		class_4588 consumer = new GhostVertexConsumer(
				applyVisualModifiers(consumers.method_73477(class_12249.method_76000(texture)), bodyAlpha), ghostAlpha,
				overlayR, overlayG, overlayB, blendFactor);

		// Angles are applied before visibility for every slot, so each slot sets its own parts
		// regardless of what the previous slot left.
		armorModel.method_62110(armorState);
		applyArmorSlotVisibility(armorModel, slot);
		armorModel.method_60879(matrices, consumer, light, net.minecraft.class_4608.field_21444);

		net.minecraft.class_2960 overlayTexture = resolveArmorTexture(stack, slot, true);
		if (overlayTexture == null)
			return;

		// The stack's dye colour, or 0xFFA06540 when it has none; only the RGB bytes are kept, so
		// that default gives r=160, g=101, b=64 and drops the alpha byte.
		int tintColor = class_9282.method_57470(stack, 0xFFA06540);
		int r = (tintColor >> 16) & 0xFF;
		int g = (tintColor >> 8) & 0xFF;
		int b = tintColor & 0xFF;
		// The tint wraps the ghost wrapper, which wraps the body-alpha modifiers, so the overlay
		// colour is applied last on top of ghost blending.
		class_4588 overlayConsumer = new TintedVertexConsumer(
				new GhostVertexConsumer(
						applyVisualModifiers(consumers.method_73477(class_12249.method_76000(overlayTexture)),
								bodyAlpha),
						ghostAlpha,
						overlayR,
						overlayG,
						overlayB,
						blendFactor),
				r,
				g,
				b);
		// Angles and slot visibility are set again before the overlay draw so it uses the same
		// part state as the base draw for this slot.
		armorModel.method_62110(armorState);
		applyArmorSlotVisibility(armorModel, slot);
		armorModel.method_60879(matrices, overlayConsumer, light, net.minecraft.class_4608.field_21444);
	}

	private void renderGhostMob(RalriLioData data, com.ralrilio.data.TransformD renderTransform, float tickDelta,
			class_12075 cameraRenderState, class_4587 matrices,
			class_4597 consumers, int light, float ghostAlpha,
			int overlayR, int overlayG, int overlayB, float blendFactor,
			RalriLioEntity npcEntity) {
		// The model entity is looked up per NPC entity, so a ghost mob needs one.
		if (npcEntity == null || data == null || data.model() == null) {
			return;
		}

		class_2960 entityTypeId = resolveModelEntityId(data);
		if (entityTypeId == null)
			return;
		class_1297 modelEntity = getOrCreateModelEntity(npcEntity, entityTypeId, data.model().entityVariant());
		if (modelEntity == null)
			return;

		float mobAnimationAge = resolveMobAnimationAge(npcEntity, data, tickDelta);
		EquipmentData renderEquipment = resolveVisibleEquipment(data, npcEntity);
		// Equipment and item-use state must be synced before the skeleton flag, which is computed
		// from the same equipment, and all of it before the render state is extracted.
		syncModelEntity(modelEntity, npcEntity, mobAnimationAge);
		syncModelEntityEquipment(modelEntity, renderEquipment);
		syncHeldItemUseState(modelEntity, renderEquipment);
		if (modelEntity instanceof class_1547 skeletonEntity) {
			skeletonEntity.method_19540(shouldForceSkeletonBowAttack(renderEquipment));
		}
		@SuppressWarnings("unchecked")
		class_897<class_1297, class_10017> renderer = (class_897<class_1297, class_10017>) class_310.method_1551()
				.method_1561().method_3953(modelEntity);
		// The render state is extracted only after the model entity is synced, then the
		// deterministic and persistent-pose overrides replace what was extracted, so their order
		// decides which values win.
		class_10017 renderState = renderer.method_62425(modelEntity, tickDelta);
		applyDeterministicNpcAnimationState(renderState, mobAnimationAge);
		applyLocomotionDeterministicRenderState(modelEntity, renderState, mobAnimationAge);
		applySpecialDeterministicRenderState(modelEntity, renderState, mobAnimationAge, renderEquipment);
		applyPersistentMobPoseState(renderState, data);
		// Light is set after the overrides so none of them can replace the caller's light value.
		renderState.field_61820 = light;
		if (renderState instanceof class_10042 livingState) {
			livingState.field_53333 = true;
			livingState.field_53461 = false;
		}

		class_4597 wrappedConsumers = layer -> {
			net.minecraft.class_4588 base = consumers.method_73477(layer);
			return new GhostVertexConsumer(base, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);
		};
		class_11659 queue = wrapImmediateItemQueue(null, wrappedConsumers);

		matrices.method_22903();
		applyGlobalEntityTransform(matrices, renderTransform);
		applyModelRendererOrigin(matrices, modelEntity);
		try {
			renderEntityWithEndermanCarriedBlockTransform(renderer, renderState, matrices, queue, cameraRenderState,
					renderEquipment);
		} finally {
			matrices.method_22909();
		}
	}

	private static void renderGhostCustomModel(RalriLioData data, com.ralrilio.data.TransformD renderTransform,
			class_4587 matrices, class_4597 consumers, int light, float ghostAlpha,
			int overlayR, int overlayG, int overlayB, float blendFactor) {
		if (data == null || data.model() == null) {
			return;
		}

		String modelId = data.model().entityId();
		CustomModelDefinition model = CustomModelManager.getModel(modelId).orElse(null);
		// An unknown custom model id draws nothing.
		if (model == null) {
			return;
		}

		CustomModelMesh mesh = CustomModelManager.getOrBuildMesh(model);
		// The texture is loaded on demand for the current animation frame.
		net.minecraft.class_2960 texture = model.ensureTextureLoaded(
				class_310.method_1551(),
				resolveCustomTextureAnimationFrame(data));

		class_1921 renderLayer = class_12249.method_76000(texture);
		class_4588 base = consumers.method_73477(renderLayer);
		class_4588 ghostConsumer = new GhostVertexConsumer(base, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);

		matrices.method_22903();
		try {
			applyGlobalTransform(matrices, renderTransform);
			CustomModelRenderSpace.applyJavaEntityBaseTransform(matrices, model);
			CustomModelRenderer.render(model, mesh, data.pose(), matrices, ghostConsumer, light,
					net.minecraft.class_4608.field_21444, null, true, null);
		} finally {
			matrices.method_22909();
		}
	}

	/**
	 * Render the NPC's worn armor into the mask pass.
	 */
	private void renderArmorMask(class_4587 matrices, net.minecraft.class_4597 consumers, int light,
			RalriLioData data,
			com.ralrilio.data.TransformD renderTransform,
			ArmorPose armorPose,
			boolean drawFull, String targetId,
			RalriLioEntity entity, UUID npcId) {
		if (entity == null)
			return;
		com.ralrilio.data.EquipmentData equipment = resolveVisibleEquipment(data, entity);
		class_1799 headStack = equipment.head().item();
		class_1799 chestStack = equipment.chest().item();
		class_1799 legsStack = equipment.legs().item();
		class_1799 feetStack = equipment.feet().item();
		// With no armor in any slot, the head slot feature mask is skipped too.
		if (headStack.method_7960() && chestStack.method_7960()
				&& legsStack.method_7960() && feetStack.method_7960())
			return;

		// The equipment pipeline is tried first; the legacy path runs only when it reports nothing
		// rendered.
		boolean renderedViaEquipmentPipeline = renderArmorMaskViaEquipmentPipeline(
				matrices,
				consumers,
				light,
				data,
				renderTransform,
				armorPose,
				drawFull,
				targetId,
				entity,
				npcId,
				headStack,
				chestStack,
				legsStack,
				feetStack);
		if (!renderedViaEquipmentPipeline) {
			// Fall back to the legacy path when the equipment pipeline did not render.
			renderArmorMaskLegacy(
					matrices,
					consumers,
					light,
					data,
					renderTransform,
					armorPose,
					drawFull,
					targetId,
					entity,
					npcId,
					headStack,
					chestStack,
					legsStack,
					feetStack);
		}
		// Runs after either armor path, so the head slot feature mask is drawn once per call.
		renderHeadSlotFeatureMask(matrices, consumers, light, data, renderTransform, armorPose, equipment.head(),
				drawFull, targetId, entity);
	}
    private void renderCloak(net.minecraft.class_11785 queue, net.minecraft.class_4587 matrices, int light, RalriLioData data,
                             BoneRegistry registry, TransformD renderTransform, TransformF bodyPose, TransformF bodyResolved, boolean hasBodyBone, float bodyAlpha, RalriLioEntity entity, float tickDelta) {
        if (data == null || data.appearance() == null) {
            return;
        }
        CapeData cape = data.appearance().cape();
        if (cape == null || !cape.enabled()) {
            return;
        }
        if (entity == null) {
            return;
        }
        if (isCloakHidden(data, entity)) {
            return;
        }
        CapeMotionState motionState = getCapeMotionState(entity);
        // Both the visible pass and the mask pass update the same per-UUID state. lastTick in
        // CapeMotionState is what lets repeated calls within one tick be told apart.
        updateCapeMotionState(entity, renderTransform != null ? renderTransform : data.transform(), motionState);
        // A fresh state on every call, so no values from another NPC leak in. Only the motion
        // fields come from motionState.
        net.minecraft.class_10055 renderState = new net.minecraft.class_10055();
        renderState.field_53453 = 1f;
        renderState.field_53454 = 1f;
        renderState.field_53410 = isCapeSneaking(data);
        renderState.field_53532 = true;
        renderState.field_53333 = false;
        updateVanillaCape(renderState, motionState, tickDelta);

        class_2960 texture = resolveCloakTexture(cape);
        net.minecraft.class_1921 renderLayer = net.minecraft.class_12249.method_75982(texture);

        // Missing poses fall back to TransformF.DEFAULT, so the steps below never see null.
        TransformF safeBodyPose = bodyPose != null ? bodyPose : TransformF.DEFAULT;
        TransformF safeBodyResolved = bodyResolved != null ? bodyResolved : TransformF.DEFAULT;
        // The "cloak" pose is applied only when the registry has a "cloak" bone and the model has
        // a "cape" child (see the check inside the callback).
        TransformF cloakPose = data.pose() != null
                ? data.pose().bones().getOrDefault("cloak", TransformF.DEFAULT)
                : TransformF.DEFAULT;
        boolean hasCloakBone = registry != null && registry.hasBone("cloak");

        // Paired with the pop in finally, so the matrices are restored on every exit, including an
        // exception.
        matrices.method_22903();
        try {
            // The order is riding offset, then global, then base. The mask and elytra paths repeat
            // it so their output lines up with the visible model.
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
            applyPlayerBaseTransform(matrices);
            // The cape model is one shared field, so reset and posing happen inside the callback.
            // That way it carries this NPC's pose at the moment the queue runs the callback, not
            // whatever another draw left on it.
            queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
                playerCapeModel.method_63514();
                playerCapeModel.method_62110(renderState);
                applyPartTransform(playerCapeModel.field_3391, safeBodyPose, safeBodyResolved, hasBodyBone);
                if (hasCloakBone && playerCapeModel.field_3391.method_41919("cape")) {
                    net.minecraft.class_630 capePart = playerCapeModel.field_3391.method_32086("cape");
                    applyTransformDelta(capePart, cloakPose);
                }
                net.minecraft.class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
                // The callback never reads the outer matrices, which the finally block pops. It
                // draws from a fresh stack seeded with the two matrices of the entry it is handed.
                net.minecraft.class_4587 localMatrices = new net.minecraft.class_4587();
                net.minecraft.class_4587.class_4665 localEntry = localMatrices.method_23760();
                localEntry.method_23761().set(entry.method_23761());
                localEntry.method_23762().set(entry.method_23762());
                playerCapeModel.method_60879(localMatrices, finalConsumer, light, net.minecraft.class_4608.field_21444);
            });
        } finally {
            matrices.method_22909();
        }
    }

    private void renderCloakMask(class_4587 matrices, net.minecraft.class_4597 consumers, int light, RalriLioData data,
                                 BoneRegistry registry, TransformD renderTransform, TransformF bodyPose, TransformF bodyResolved,
                                 boolean hasBodyBone, boolean hideBody, float bodyAlpha, RalriLioEntity entity, float tickDelta) {
        if (data == null || data.appearance() == null || entity == null) {
            return;
        }
        CapeData cape = data.appearance().cape();
        if (cape == null || !cape.enabled()) {
            return;
        }
        if (isCloakHidden(data, entity)) {
            return;
        }
        CapeMotionState motionState = getCapeMotionState(entity);
        updateCapeMotionState(entity, renderTransform != null ? renderTransform : data.transform(), motionState);
        net.minecraft.class_10055 renderState = new net.minecraft.class_10055();
        renderState.field_53453 = 1f;
        renderState.field_53454 = 1f;
        renderState.field_53410 = isCapeSneaking(data);
        renderState.field_53532 = true;
        renderState.field_53333 = false;
        updateVanillaCape(renderState, motionState, tickDelta);

        TransformF safeBodyPose = bodyPose != null ? bodyPose : TransformF.DEFAULT;
        TransformF safeBodyResolved = bodyResolved != null ? bodyResolved : TransformF.DEFAULT;
        TransformF cloakPose = data.pose() != null
                ? data.pose().bones().getOrDefault("cloak", TransformF.DEFAULT)
                : TransformF.DEFAULT;
        boolean hasCloakBone = registry != null && registry.hasBone("cloak");

        class_2960 texture = resolveCloakTexture(cape);
        // The mask draws straight into the consumer rather than through a queue, so it can use the
        // outer matrices directly.
        class_1921 renderLayer = NpcStudioOutlineMaskRenderLayer.entityMask(texture);
        net.minecraft.class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(renderLayer));
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
            applyPlayerBaseTransform(matrices);
            playerCapeModel.method_63514();
            playerCapeModel.method_62110(renderState);
            applyPartTransform(playerCapeModel.field_3391, safeBodyPose, safeBodyResolved, hasBodyBone);
            if (hasCloakBone && playerCapeModel.field_3391.method_41919("cape")) {
                net.minecraft.class_630 capePart = playerCapeModel.field_3391.method_32086("cape");
                applyTransformDelta(capePart, cloakPose);
            }
            net.minecraft.class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
            playerCapeModel.method_60879(matrices, finalConsumer, light, net.minecraft.class_4608.field_21444);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Returns null for a null entity. The two cloak paths check entity before calling.
     */
    private CapeMotionState getCapeMotionState(RalriLioEntity entity) {
        if (entity == null) {
            return null;
        }
        return capeMotionStates.computeIfAbsent(entity.method_5667(), id -> new CapeMotionState());
    }

private void renderHeadSlotFeatureMask(class_4587 matrices, class_4597 consumers, int light, RalriLioData data,
                                           TransformD renderTransform, ArmorPose armorPose, EquipmentSlotData headSlot, boolean drawFull, String targetId, RalriLioEntity entity) {
        if (matrices == null || consumers == null || headSlot == null || entity == null) {
            return;
        }
        if (!shouldRenderHeadSlotFeatureMask(drawFull, targetId)) {
            return;
        }
        // Every layer asked for is wrapped in MaskVertexConsumer, so the head feature writes only
        // mask output.
        class_4597 maskConsumers = layer -> new MaskVertexConsumer(consumers.method_73477(layer));
        class_11659 queue = wrapImmediateItemQueue(null, maskConsumers, true, true);
        renderHeadSlotFeature(queue, matrices, light, data, renderTransform, armorPose, headSlot, entity);
    }

private static boolean shouldRenderHeadSlotFeatureMask(boolean drawFull, String targetId) {
        // drawFull bypasses the target check. Otherwise only the listed head ids match.
        return drawFull || isId(targetId, "head", "hat", "helmet", "mesh_head");
    }

private boolean renderArmorMaskViaEquipmentPipeline(class_4587 matrices, class_4597 consumers, int light, RalriLioData data,
                                                        TransformD renderTransform, ArmorPose armorPose, boolean drawFull, String targetId, RalriLioEntity entity, UUID npcId,
                                                        class_1799 headStack, class_1799 chestStack, class_1799 legsStack, class_1799 feetStack) {
        // Only immediate consumers can be replayed into. Returning false tells the caller this
        // path drew nothing.
        if (!(consumers instanceof class_4597.class_4598 immediateConsumers)) {
            logArmorMaskFallback("non_immediate_consumers", entity);
            return false;
        }
        if (data == null || data.model() == null || data.model().entityId() == null || data.model().entityId().isBlank()) {
            logArmorMaskFallback("missing_model_id", entity);
            return false;
        }

        class_970 armorRenderer = resolveArmorRenderer(data);
        if (armorRenderer == null) {
            logArmorMaskFallback("armor_renderer_missing", entity);
            return false;
        }

        TransformD effectiveTransform = renderTransform != null ? renderTransform : data.transform();
        BoneRegistry registry = BoneRegistryManager.getRegistry(data.model().entityId()).orElse(null);
        EquipmentData equipment = resolveVisibleEquipment(data, entity);
        class_11661 commandQueue = new class_11661();
        // All four slots queue into one command queue in the order head, chest, legs, feet. They
        // are replayed together below.
        renderArmorSlotWithEditorTransform(commandQueue, matrices, light, armorRenderer, data, effectiveTransform, armorPose, registry, equipment,
                entity, class_1304.field_6169, headStack, true, drawFull, targetId, npcId, -1);
        renderArmorSlotWithEditorTransform(commandQueue, matrices, light, armorRenderer, data, effectiveTransform, armorPose, registry, equipment,
                entity, class_1304.field_6174, chestStack, true, drawFull, targetId, npcId, -1);
        renderArmorSlotWithEditorTransform(commandQueue, matrices, light, armorRenderer, data, effectiveTransform, armorPose, registry, equipment,
                entity, class_1304.field_6172, legsStack, true, drawFull, targetId, npcId, -1);
        renderArmorSlotWithEditorTransform(commandQueue, matrices, light, armorRenderer, data, effectiveTransform, armorPose, registry, equipment,
                entity, class_1304.field_6166, feetStack, true, drawFull, targetId, npcId, -1);

        // If no batching queue holds commands, nothing is replayed and false is returned so the
        // caller can take another path.
        if (!hasQueuedCommands(commandQueue)) {
            logArmorMaskFallback("no_queued_commands", entity);
            return false;
        }

        replayMaskCommandQueues(commandQueue, immediateConsumers);
        // These two calls on the command queue run only after the replay.
        commandQueue.method_72953();
        commandQueue.method_72954();
        return true;
    }

private static void logArmorMaskFallback(String reason, RalriLioEntity entity) {
    }

private void replayMaskCommandQueues(class_11661 commandQueue, class_4597.class_4598 consumers) {
    if (commandQueue == null || consumers == null) {
        return;
    }
    class_310 client = class_310.method_1551();
    // One outline consumer set is shared by every batching queue and is flushed once after the
    // loop.
    class_4618 outlineConsumers = new class_4618();
    for (class_11788 batchingQueue : commandQueue.method_73532().values()) {
        // This skips queues that fail the same test hasQueuedCommands uses.
        if (batchingQueue == null || !batchingQueue.method_73526()) {
            continue;
        }
        armorMaskShadowPiecesCommandRenderer.method_73015(batchingQueue, consumers);
        armorMaskModelCommandRenderer.method_73001(batchingQueue, consumers, outlineConsumers, consumers);
        armorMaskModelPartCommandRenderer.method_73543(batchingQueue, consumers, outlineConsumers, consumers);
        // The fire, label and falling-block renderers need client objects and are skipped when
        // those are null. The other renderers always run.
        if (client != null && client.method_72703() != null) {
            armorMaskFireCommandRenderer.method_73006(batchingQueue, consumers, client.method_72703());
        }
        if (client != null && client.field_1772 != null) {
            armorMaskLabelCommandRenderer.method_73014(batchingQueue, consumers, client.field_1772);
        }
        armorMaskTextCommandRenderer.method_73017(batchingQueue, consumers);
        armorMaskLeashCommandRenderer.method_73012(batchingQueue, consumers);
        armorMaskItemCommandRenderer.method_73010(batchingQueue, consumers, outlineConsumers);
        if (client != null && client.method_1541() != null) {
            armorMaskFallingBlockCommandRenderer.method_72998(batchingQueue, consumers, client.method_1541(), outlineConsumers);
        }
        armorMaskCustomCommandRenderer.method_72999(batchingQueue, consumers);
        armorMaskLayeredCustomCommandRenderer.method_74407(batchingQueue);
        // Both calls run on each queue after all renderers have read it.
        batchingQueue.method_73527();
        batchingQueue.method_73528();
    }
    // Runs once, after every batching queue has been replayed.
    armorMaskLayeredCustomCommandRenderer.method_74830();
    outlineConsumers.method_23285();
}

private static boolean hasQueuedCommands(class_11661 commandQueue) {
    // An empty map, or one whose queues are all null or inactive, counts as nothing queued.
    if (commandQueue == null || commandQueue.method_73532().isEmpty()) {
        return false;
    }
    for (class_11788 queue : commandQueue.method_73532().values()) {
        if (queue != null && queue.method_73526()) {
            return true;
        }
    }
    return false;
}

private void renderArmorMaskLegacy(class_4587 matrices, class_4597 consumers, int light, RalriLioData data,
                                       TransformD renderTransform, ArmorPose armorPose, boolean drawFull, String targetId, RalriLioEntity entity, UUID npcId,
                                       class_1799 headStack, class_1799 chestStack, class_1799 legsStack, class_1799 feetStack) {
        // Without armor model data this path draws nothing and returns silently.
        class_11677 armorModelData = resolveArmorModelData(data);
        if (armorModelData == null) {
            return;
        }
        // One render state is built once and shared by all four slots. Each slot call re-poses the
        // model from it.
        RalriLioArmorRenderState armorState = buildArmorRenderState(data, headStack, chestStack, legsStack, feetStack, armorPose, entity);
        EquipmentData equipment = resolveVisibleEquipment(data, entity);
        TransformD effectiveTransform = renderTransform != null ? renderTransform : data.transform();
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, effectiveTransform);
            applyPlayerBaseTransform(matrices);
            renderArmorMaskSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6169, headStack, equipment.getSlot("head"),
                    drawFull, targetId, npcId);
            renderArmorMaskSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6174, chestStack, equipment.getSlot("chest"),
                    drawFull, targetId, npcId);
            renderArmorMaskSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6172, legsStack, equipment.getSlot("legs"),
                    drawFull, targetId, npcId);
            renderArmorMaskSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6166, feetStack, equipment.getSlot("feet"),
                    drawFull, targetId, npcId);
        } finally {
            matrices.method_22909();
        }
    }

private void renderElytraMask(class_4587 matrices, class_4597 consumers, int light, RalriLioData data, class_2960 backTexture,
                                  TransformD renderTransform, ArmorPose armorPose, boolean hideBody, float bodyAlpha, RalriLioEntity entity) {
        if (entity == null) {
            return;
        }
        class_1799 chestStack = entity.method_6118(class_1304.field_6174);
        // Only one specific chest item draws here. An empty chest slot or any other item skips the
        // elytra mask.
        if (chestStack.method_7960() || chestStack.method_7909() != class_1802.field_8833) {
            return;
        }
        RalriLioArmorRenderState elytraState = buildArmorRenderState(data, class_1799.field_8037, chestStack, class_1799.field_8037, class_1799.field_8037, armorPose, entity);
        // The percent is scaled to 0..1 and clamped. For example, 50 gives 0.5, 150 gives 1.0 and
        // -10 gives 0.0.
        float stage = class_3532.method_15363(entity.getElytraStagePercent() / 100.0f, 0.0f, 1.0f);
        // This flag is true only for a stage above zero.
        elytraState.field_53411 = stage > 0.0f;
        elytraState.field_53403 = stage;
        // When no back texture is given, DEFAULT_ELYTRA_TEXTURE is used.
        class_2960 elytraTexture = backTexture != null ? backTexture : DEFAULT_ELYTRA_TEXTURE;
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
            applyPlayerBaseTransform(matrices);
            class_1921 renderLayer = NpcStudioOutlineMaskRenderLayer.entityMask(elytraTexture);
            net.minecraft.class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(renderLayer));
            elytraModel.method_63514();
            applyElytraStage(elytraState, stage);
            elytraModel.method_17079(elytraState);
            applyElytraBodyTransform(elytraModel, armorPose.bodyPose(), armorPose.bodyResolved(), armorPose.hasBodyBone());
            applyElytraEquipmentTransform(elytraModel, resolveVisibleEquipment(data, entity));
            elytraModel.method_60879(matrices, consumer, light, net.minecraft.class_4608.field_21444);
        } finally {
            matrices.method_22909();
        }
    }

private void renderArmorMaskSlot(class_11677 armorModelData, RalriLioArmorRenderState armorState, class_4587 matrices, net.minecraft.class_4597 consumers,
                                     int light, class_1304 slot, class_1799 stack, EquipmentSlotData equipmentTransformData, boolean drawFull, String targetId, UUID npcId) {
        if (stack == null || stack.method_7960() || armorModelData == null) {
            return;
        }
        class_2960 texture = resolveArmorMaskTexture(stack, slot);
        if (texture == null) {
            return;
        }
        // Only RalriLioArmorModel instances are drawn. Any other model for the slot is skipped.
        Object modelData = armorModelData.method_72959(slot);
        if (!(modelData instanceof RalriLioArmorModel armorModel)) {
            return;
        }
        class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(texture);
        net.minecraft.class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
        // Posing comes first. Editor transforms and the three visibility passes follow, so they
        // act on the posed parts.
        armorModel.method_62110(armorState);
        if (shouldApplyEditorEquipmentTransforms()) {
            applyArmorSlotEditorTransforms(armorModel, slot, equipmentTransformData);
        }
        // Slot visibility, then editor overrides, then the mask target. Each pass runs after the
        // previous one.
        applyArmorSlotVisibility(armorModel, slot);
        applyArmorEditorVisibilityOverrides(armorModel, npcId);
        applyArmorMaskVisibility(armorModel, drawFull, targetId);
        armorModel.method_60879(matrices, consumer, light, net.minecraft.class_4608.field_21444);
    }
    /**
     * Origin and rotation of a part, captured before the part transforms, for the parent-override
     * correction.
     */
    private record PlayerPartBaseline(
            float originX,
            float originY,
            float originZ,
            float pitch,
            float yaw,
            float roll
    ) {
    }

    private void updateCapeMotionState(RalriLioEntity entity, TransformD renderTransform, CapeMotionState motionState) {
        if (entity == null || motionState == null) {
            return;
        }

        // The cape state advances at most once per game tick; the renderer runs every frame, and a
        // second sample in the same tick would zero the delta and make the cape snap back.
        long tick = entity.method_73183().method_75260();
        if (motionState.lastTick == tick) {
            return;
        }

        // Sampled at tickDelta 1.0 so each stored position is a whole-tick position, which
        // updateVanillaCape then interpolates; the frame transform is only a fallback when no tick
        // transform exists.
        TransformD tickTransform = entity.getRenderTransform(1.0f);
        if (tickTransform == null) {
            tickTransform = renderTransform;
        }

        class_243 pos = resolveCapeWorldPos(entity, tickTransform);
        float bodyYaw = resolveCapeBodyYaw(tickTransform);
        // Long.MIN_VALUE means nothing has been sampled yet; seeding last and current with the
        // same position gives a zero first delta, so a newly seen NPC does not fling its cape.
        if (motionState.lastTick == Long.MIN_VALUE) {
            motionState.lastRawPos = pos;
            motionState.currentRawPos = pos;
            motionState.lastBodyYaw = bodyYaw;
            motionState.bodyYaw = bodyYaw;
            motionState.motion.method_74198(pos, class_243.field_1353);
            motionState.motion.method_74203(0.0f);
            motionState.lastTick = tick;
            return;
        }

        // Current must move to last before the new position is stored, or the delta would always
        // be zero.
        motionState.lastRawPos = motionState.currentRawPos;
        motionState.currentRawPos = pos;
        class_243 delta = pos.method_1020(motionState.lastRawPos);
        motionState.motion.method_74198(pos, delta);
        float horizontal = (float) delta.method_37267();
        motionState.motion.method_74196(horizontal);
        // The first value gets the raw horizontal distance for this tick, while the second is
        // capped at 0.1, e.g. a 0.4 block step feeds 0.4 and 0.1.
        motionState.motion.method_74203(Math.min(0.1f, horizontal));
        motionState.lastBodyYaw = motionState.bodyYaw;
        motionState.bodyYaw = bodyYaw;
        motionState.lastTick = tick;
    }

    private static void updateVanillaCape(class_10055 renderState, CapeMotionState motionState, float tickDelta) {
        if (renderState == null || motionState == null) {
            return;
        }

        class_11902 motion = motionState.motion;
        // Each offset is the motion-tracked position minus the plain interpolated position, so the
        // cape only swings when the two differ.
        double dx = motion.method_74200(tickDelta)
                - class_3532.method_16436(tickDelta, motionState.lastRawPos.field_1352, motionState.currentRawPos.field_1352);
        double dy = motion.method_74201(tickDelta)
                - class_3532.method_16436(tickDelta, motionState.lastRawPos.field_1351, motionState.currentRawPos.field_1351);
        double dz = motion.method_74202(tickDelta)
                - class_3532.method_16436(tickDelta, motionState.lastRawPos.field_1350, motionState.currentRawPos.field_1350);
        float bodyYaw = class_3532.method_17821(tickDelta, motionState.lastBodyYaw, motionState.bodyYaw);
        double sinYaw = class_3532.method_15374(bodyYaw * (float) (Math.PI / 180.0));
        double cosYaw = -class_3532.method_15362(bodyYaw * (float) (Math.PI / 180.0));

        // Vertical swing is ten times the vertical offset, kept within -6..32; an offset of 0.5
        // gives 5.
        renderState.field_53536 = class_3532.method_15363((float) dy * 10.0f, -6.0f, 32.0f);
        // Offset along the facing direction, scaled by 100: a component of 0.3 gives 30 before the
        // factor below, and the clamp keeps it within 0..150.
        renderState.field_53537 = (float) (dx * sinYaw + dz * cosYaw) * 100.0f;
        renderState.field_53537 *= 1.0f - renderState.method_64259();
        renderState.field_53537 = class_3532.method_15363(renderState.field_53537, 0.0f, 150.0f);
        // Sideways swing, clamped to ±20 so that turning cannot fold the cape into the body.
        renderState.field_53538 = (float) (dx * cosYaw - dz * sinYaw) * 100.0f;
        renderState.field_53538 = class_3532.method_15363(renderState.field_53538, -20.0f, 20.0f);

        float movement = motion.method_74204(tickDelta);
        float distanceMoved = motion.method_74206(tickDelta);
        // The bob is added after the clamp, so the final vertical value can leave the -6..32
        // range; movement 0.1 at a sine peak adds 3.2.
        renderState.field_53536 += class_3532.method_15374(distanceMoved * 6.0f) * 32.0f * movement;
    }

    /**
     * Transform offsets are in model pixels and are scaled by 1/16 into blocks, so 16 pixels is
     * one block.
     */
    private static class_243 resolveCapeWorldPos(RalriLioEntity entity, TransformD transform) {
        class_243 basePos = new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321());
        if (transform == null) {
            return basePos;
        }

        Double3 offset = transform.pos();
        return basePos.method_1031(
                offset.x() * 0.0625d,
                offset.y() * 0.0625d,
                offset.z() * 0.0625d
        );
    }

    private static float resolveCapeBodyYaw(TransformD transform) {
        if (transform == null) {
            return 0.0f;
        }

        return class_3532.method_15393(transform.rot().y());
    }

    private static boolean isCapeSneaking(RalriLioData data) {
        if (data == null || data.animationStates() == null) {
            return false;
        }

        return data.animationStates().sneaking();
    }

    private static ArmorRendererBundle createArmorRenderer(
            class_5617.class_5618 context,
            class_591 model,
            boolean slim
    ) {
        return createArmorRenderer(
                context,
                model,
                slim ? class_5602.field_61697 : class_5602.field_61701,
                part -> new RalriLioArmorModel(part, slim)
        );
    }

    private static ArmorRendererBundle createRiggedArmorRenderer(
            class_5617.class_5618 context,
            RiggedPlayerEntityModel model,
            boolean slim
    ) {
        class_11677<class_5601> layers = slim ? RiggedPlayerEntityModel.SLIM_ARMOR_LAYERS : RiggedPlayerEntityModel.WIDE_ARMOR_LAYERS;
        class_11677 modelData = new class_11677(
                new RiggedRalriLioArmorModel(context.method_32170().method_32072(layers.comp_4542()), slim, 1.0f, false, false),
                new RiggedRalriLioArmorModel(context.method_32170().method_32072(layers.comp_4543()), slim, 1.0f, true, false),
                new RiggedRalriLioArmorModel(context.method_32170().method_32072(layers.comp_4544()), slim, 0.5f, false, true),
                new RiggedRalriLioArmorModel(context.method_32170().method_32072(layers.comp_4545()), slim, 1.0f, false, true)
        );
        // The context always returns this same model instance, so the renderer sees whatever pose
        // was last set on it.
        class_3883 rendererContext = () -> model;
        class_970 renderer = new class_970(rendererContext, modelData, context.method_64072());
        return new ArmorRendererBundle(renderer, modelData);
    }

    private static ArmorRendererBundle createArmorRenderer(
            class_5617.class_5618 context,
            class_591 model,
            class_11677<class_5601> layerData,
            Function<class_630, ? extends class_572<?>> modelFactory
    ) {
        class_3883 rendererContext = () -> model;
        class_11677 modelData = class_11677.method_72961(layerData, context.method_32170(), modelFactory);
        class_970 renderer = new class_970(rendererContext, modelData, context.method_64072());
        return new ArmorRendererBundle(renderer, modelData);
    }

    private class_591 resolvePlayerModel(RalriLioData data) {
        ModelData.PlayerModel playerModel = resolvePlayerModelType(data);
        boolean slim = playerModel.isSlim();
        if (isRiggedPlayer(data)) {
            return slim ? this.riggedPlayerModelSlim : this.riggedPlayerModelWide;
        }

        return slim ? this.playerModelSlim : this.playerModelWide;
    }

    private class_970 resolveArmorRenderer(RalriLioData data) {
        boolean slim = resolvePlayerModelType(data).isSlim();
        if (isRiggedPlayer(data)) {
            return slim ? this.riggedArmorRendererSlim : this.riggedArmorRendererWide;
        }

        return slim ? this.armorRendererSlim : this.armorRendererWide;
    }

    private class_11677 resolveArmorModelData(RalriLioData data) {
        boolean slim = resolvePlayerModelType(data).isSlim();
        if (isRiggedPlayer(data)) {
            return slim ? this.riggedArmorModelDataSlim : this.riggedArmorModelDataWide;
        }

        return slim ? this.armorModelDataSlim : this.armorModelDataWide;
    }

    private void posePlayerModel(
            class_591 model,
            TransformF headPose,
            TransformF bodyPose,
            TransformF armLPose,
            TransformF armRPose,
            TransformF legLPose,
            TransformF legRPose,
            TransformF headResolved,
            TransformF bodyResolved,
            TransformF armLResolved,
            TransformF armRResolved,
            TransformF legLResolved,
            TransformF legRResolved,
            boolean hasHeadBone,
            boolean hasBodyBone,
            boolean hasArmLBone,
            boolean hasArmRBone,
            boolean hasLegLBone,
            boolean hasLegRBone,
            boolean hideBody,
            RalriLioEntity entity,
            boolean sneaking,
            float livingAnimationPhaseTicks,
            float livingAnimationAmplitude,
            boolean applyHeldItemPose,
            class_10055 heldItemPoseState
    ) {
        // The model is reset first because one instance is shared by every NPC of this model type;
        // several steps below use +=, so angles left from the previous NPC would otherwise pile
        // up.
        model.method_63514();

        applyVanillaPlayerBasePose(
                model,
                sneaking,
                entity != null && entity.method_5765(),
                livingAnimationPhaseTicks,
                livingAnimationAmplitude
        );

        resetPlayerVisibility(model);
        Map<String, String> parentOverrides = entity != null && entity.getData() != null && entity.getData().pose() != null
                ? entity.getData().pose().parentOverrides()
                : Map.of();
        // Baselines are taken after the base pose but before any part transform, and only when
        // parent overrides exist, since the correction step is their only user.
        Map<String, PlayerPartBaseline> baselines = parentOverrides.isEmpty() ? Map.of() : capturePlayerPartBaselines(model);

        applyPartTransform(model.field_3398, headPose, headResolved, hasHeadBone, entity, "head");

        applyPartTransform(model.field_3391, bodyPose, bodyResolved, hasBodyBone, entity, "body");

        applyPartTransform(model.field_3397, legLPose, legLResolved, hasLegLBone, entity, "leg_l");
        applyPartTransform(model.field_3392, legRPose, legRResolved, hasLegRBone, entity, "leg_r");

        // The held-item arm pose runs before the arm transforms so that user arm poses are layered
        // over it, and the affected bones are recorded for the parent-override correction.
        Set<String> heldItemArmPoseBones = Set.of();
        if (applyHeldItemPose && shouldApplyHeldItemArmPose(heldItemPoseState)) {
            applyHeldItemArmPoses(model, heldItemPoseState);
            heldItemArmPoseBones = captureHeldItemArmPoseBones(model, baselines);
        }

        applyPartTransform(model.field_27433, armLPose, armLResolved, hasArmLBone, entity, "arm_l");
        applyPartTransform(model.field_3401, armRPose, armRResolved, hasArmRBone, entity, "arm_r");
        applyRiggedPlayerLimbTransforms(model, entity);
        // The correction needs both the overrides and the baselines taken before posing; with
        // either one empty, the part transforms stand as applied.
        if (!parentOverrides.isEmpty() && !baselines.isEmpty()) {
            applyPlayerParentOverrideCorrection(
                    model,
                    entity,
                    parentOverrides,
                    baselines,
                    heldItemArmPoseBones,
                    headPose,
                    bodyPose,
                    armLPose,
                    armRPose,
                    legLPose,
                    legRPose
            );
        }
        // Visibility comes last so that editor overrides win over the body-hide modifiers.
        applyBodyVisibilityModifiers(model, hideBody);
        applyEditorVisibilityOverrides(model, entity);
        logSneakPoseDebug(entity, model);
    }

    private static void logSneakPoseDebug(RalriLioEntity entity, class_591 model) {
    }

    private static boolean isSneaking(RalriLioData data) {
        return data != null && data.animationStates() != null && data.animationStates().sneaking();
    }

    /**
     * Returns null when the states are missing or breathing is off; a non-finite phase becomes 0
     * and a negative one is raised to 0.
     */
    private static MobAnimationCatalog.ResolvedState resolvePlayerAnimationSelection(RalriLioEntity npc, RalriLioData data) {
        AnimationStates states = data != null ? data.animationStates() : null;
        if (states == null || !states.breathing()) {
            return null;
        }

        float phaseTicks = resolveCommandPlaybackMobPhaseTicks(npc, states);
        if (!Float.isFinite(phaseTicks)) {
            phaseTicks = 0.0f;
        }

        return MobAnimationCatalog.resolve("player", Math.max(0.0f, phaseTicks));
    }

    private static float resolvePlayerLivingAnimationPhaseTicks(RalriLioEntity npc, RalriLioData data) {
        MobAnimationCatalog.ResolvedState selection = resolvePlayerAnimationSelection(npc, data);
        if (selection == null || selection.state() == null) {
            return 0.0f;
        }

        MobAnimationCatalog.Mode mode = selection.state().mode();
        MobAnimationCatalog.LocomotionTuning tuning = selection.state().locomotion();
        if (tuning != null && (mode == MobAnimationCatalog.Mode.WALK || mode == MobAnimationCatalog.Mode.RUN)) {
            // Walk and run scale the frame ticks by the phase speed, e.g. 20 ticks at speed 1.5
            // gives 30; this branch does not clamp, and a negative result is raised to zero later
            // in applyVanillaPlayerBasePose.
            return selection.frameTicks() * tuning.phaseSpeed();
        }

        return Math.max(0.0f, selection.frameTicks());
    }

    /**
     * Only walk and run with locomotion tuning produce a swing amplitude; every other mode gives
     * 0, which the base pose treats as no locomotion.
     */
    private static float resolvePlayerLivingAnimationAmplitude(RalriLioEntity npc, RalriLioData data) {
        MobAnimationCatalog.ResolvedState selection = resolvePlayerAnimationSelection(npc, data);
        if (selection == null || selection.state() == null) {
            return 0.0f;
        }

        MobAnimationCatalog.Mode mode = selection.state().mode();
        MobAnimationCatalog.LocomotionTuning tuning = selection.state().locomotion();
        if (tuning != null && (mode == MobAnimationCatalog.Mode.WALK || mode == MobAnimationCatalog.Mode.RUN)) {
            return tuning.swingAmplitude();
        }

        return 0.0f;
    }

    private static void applyVanillaPlayerBasePose(
            class_591 model,
            boolean sneaking,
            boolean hasVehicle,
            float livingAnimationPhaseTicks,
            float livingAnimationAmplitude
    ) {
        if (model == null) {
            return;
        }

        float safePhase = Math.max(0.0f, livingAnimationPhaseTicks);
        float safeAmplitude = class_3532.method_15363(livingAnimationAmplitude, 0.0f, 1.0f);
        boolean hasLocomotion = safeAmplitude > 0.0f;

        // With no sneaking, no vehicle and no locomotion, the vanilla angle pass is skipped
        // entirely and only the idle breathing offsets are used.
        if (!sneaking && !hasVehicle && !hasLocomotion) {
            applyPlayerLivingIdlePose(model, safePhase, 0.12f);
            return;
        }

        class_10055 baseState = new class_10055();
        baseState.field_53410 = sneaking;
        baseState.field_53413 = hasVehicle;
        float vanillaAge = PlayerLivingAnimationUtil.resolveVanillaAgeTicks(safePhase, safeAmplitude);
        baseState.field_53328 = vanillaAge;
        baseState.field_53450 = vanillaAge;
        baseState.field_53451 = safeAmplitude;
        baseState.field_53405 = 1.0f;
        model.method_62110(baseState);

        // A sneaking or riding NPC that is not walking still gets the idle offsets, added on top
        // of the vanilla pose.
        if (!hasLocomotion) {
            applyPlayerLivingIdlePose(model, safePhase, 0.12f);
        }
    }

    /**
     * Only adds to the current angles, so it must run after the base pose has been set. With wave
     * 1 and amplitude 0.12, the body pitch rises by 0.003, the head drops by 0.00105, and each arm
     * gains 0.006 of breathing pitch.
     */
    private static void applyPlayerLivingIdlePose(class_572<?> model, float phaseTicks, float amplitude) {
        if (model == null) {
            return;
        }

        float safeAmplitude = class_3532.method_15363(amplitude, 0.0f, 1.0f);
        if (safeAmplitude <= 0.0f) {
            return;
        }

        float safePhase = Math.max(0.0f, phaseTicks);
        float wave = PlayerLivingAnimationUtil.sampleIdleBreathingWave(safePhase);
        float idleArmPitch = PlayerLivingAnimationUtil.sampleIdleArmPitch(safePhase);
        float idleArmRoll = PlayerLivingAnimationUtil.sampleIdleArmRoll(safePhase);
        float bodyPitch = wave * 0.025f * safeAmplitude;
        float breathingArmPitch = wave * 0.05f * safeAmplitude;
        float breathingArmRoll = wave * 0.02f * safeAmplitude;

        model.field_3391.field_3654 += bodyPitch;
        model.field_3398.field_3654 -= bodyPitch * 0.35f;
        model.field_3401.field_3654 += breathingArmPitch + idleArmPitch;
        model.field_27433.field_3654 += breathingArmPitch - idleArmPitch;
        model.field_3401.field_3674 += breathingArmRoll + idleArmRoll;
        // The arm roll is mirrored: right and left move in opposite directions for the same
        // breathing and idle values.
        model.field_27433.field_3674 -= breathingArmRoll + idleArmRoll;
    }

    /**
     * Locale.ROOT keeps the decimal point independent of the system locale; 1.5 formats as
     * "1.500".
     */
    private static String fmt(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    public class_243 getBasePartOrigin(ModelData.PlayerModel playerModel, String partId) {
        return getBasePartOrigin(new ModelData("player", "minecraft:player", playerModel), partId);
    }

    /**
     * Returns null for a null or unknown part id. This resets the shared model before reading, so
     * the origins are rest positions and any pose previously set on that instance is cleared.
     */
    public class_243 getBasePartOrigin(ModelData modelData, String partId) {
        if (partId == null) {
            return null;
        }

        ModelData resolvedData = modelData != null ? modelData : ModelData.DEFAULT;
        ModelData.PlayerModel resolvedModel = resolvedData.playerModel() != null ? resolvedData.playerModel() : ModelData.DEFAULT_PLAYER_MODEL;
        class_591 model = resolvedData.isRiggedPlayer()
                ? (resolvedModel.isSlim() ? this.riggedPlayerModelSlim : this.riggedPlayerModelWide)
                : (resolvedModel.isSlim() ? this.playerModelSlim : this.playerModelWide);
        model.method_63514();
        // Rigged joint ids are tried first; a null result falls through to the six standard part
        // ids.
        if (model instanceof RiggedPlayerEntityModel rigged) {
            class_243 riggedOrigin = getRiggedBasePartOrigin(rigged, partId);
            if (riggedOrigin != null) {
                return riggedOrigin;
            }
        }
        class_630 selectedPart;
        switch (partId) {
            case "head" -> selectedPart = model.field_3398;
            case "body" -> selectedPart = model.field_3391;
            case "arm_l" -> selectedPart = model.field_27433;
            case "arm_r" -> selectedPart = model.field_3401;
            case "leg_l" -> selectedPart = model.field_3397;
            case "leg_r" -> selectedPart = model.field_3392;
            default -> selectedPart = null;
        }
        class_630 part = selectedPart;
        if (part == null) {
            return null;
        }
        return new class_243(part.field_3657, part.field_3656, part.field_3655);
    }

    private static class_243 getRiggedBasePartOrigin(RiggedPlayerEntityModel model, String partId) {
        class_243 origin;
        switch (partId) {
            case "elbow_l" -> origin = combinedOrigin(model.field_27433, model.leftElbow);
            case "elbow_r" -> origin = combinedOrigin(model.field_3401, model.rightElbow);
            case "knee_l" -> origin = combinedOrigin(model.field_3397, model.leftKnee);
            case "knee_r" -> origin = combinedOrigin(model.field_3392, model.rightKnee);
            default -> origin = null;
        }
        return origin;
    }

    /**
     * Sums the pivots of a parent-child chain, e.g. an arm at (5, 2, 0) with an elbow at (0, 4, 0)
     * gives (5, 6, 0). An empty chain or any null part gives null.
     */
    private static class_243 combinedOrigin(class_630... parts) {
        if (parts == null || parts.length == 0) {
            return null;
        }

        double x = 0.0d;
        double y = 0.0d;
        double z = 0.0d;
        for (class_630 part : parts) {
            if (part == null) {
                return null;
            }
            x += part.field_3657;
            y += part.field_3656;
            z += part.field_3655;
        }
        return new class_243(x, y, z);
    }

    /**
     * A null model or player model falls back to the default player model type.
     */
    private static ModelData.PlayerModel resolvePlayerModelType(RalriLioData data) {
        if (data == null || data.model() == null || data.model().playerModel() == null) {
            return ModelData.DEFAULT.playerModel();
        }
        return data.model().playerModel();
    }

    private static boolean isRiggedPlayer(RalriLioData data) {
        return data != null && data.model() != null && data.model().isRiggedPlayer();
    }

    /**
     * Null data or a null model counts as a player. The excluded types are checked first, so they
     * return false even when the entity id is minecraft:player; any other type needs a blank or
     * player type, or the player entity id.
     */
    private static boolean shouldUseVanillaHeldItems(RalriLioData data) {
        if (data == null || data.model() == null) {
            return true;
        }

        String type = data.model().type();
        if ("custom".equalsIgnoreCase(type)
                || "block".equalsIgnoreCase(type)
                || "structure".equalsIgnoreCase(type)
                || "item".equalsIgnoreCase(type)
                || "particle".equalsIgnoreCase(type)
                || "image".equalsIgnoreCase(type)) {
            return false;
        }

        String entityId = data.model().entityId();
        return type == null
                || type.isBlank()
                || "player".equalsIgnoreCase(type)
                || "minecraft:player".equalsIgnoreCase(type)
                || "minecraft:player".equalsIgnoreCase(entityId);
    }

    /**
     * Same rule as shouldUseVanillaHeldItems.
     */
    private static boolean isPlayerModel(RalriLioData data) {
        return shouldUseVanillaHeldItems(data);
    }

    private static boolean isCustomModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return false;
        }
        String type = data.model().type();
        return "custom".equalsIgnoreCase(type);
    }

    private static boolean isBlockModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return false;
        }
        String type = data.model().type();
        return "block".equalsIgnoreCase(type);
    }

    private static boolean isStructureModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return false;
        }
        String type = data.model().type();
        return "structure".equalsIgnoreCase(type);
    }

    /**
     * Type matching ignores case, so "Item" and "ITEM" both count. Null data or a null model never
     * matches any type.
     */
    private static boolean isItemModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return false;
        }
        String type = data.model().type();
        return "item".equalsIgnoreCase(type);
    }

    private static boolean isParticleModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return false;
        }
        return "particle".equalsIgnoreCase(data.model().type());
    }

    private static boolean isImageModel(RalriLioData data) {
        return data != null && data.model() != null && "image".equalsIgnoreCase(data.model().type());
    }

    /**
     * The measured texture size wins. Before it is known, the ratio comes from the model's
     * entityVariant, and with no model at all the quad is square.
     */
    private static float resolveImageAspectRatio(RalriLioData data, class_310 client, class_2960 imageId) {
        NpcImageStorage.Dimensions dimensions = NpcImageStorage.getDimensions(client, imageId);
        if (dimensions != null) {
            return dimensions.aspectRatio();
        }
        return data != null && data.model() != null ? ModelData.imageAspectRatio(data.model().entityVariant()) : 1f;
    }

    /**
     * Draws the image as one upright quad 1.8 units tall, with its width following the aspect
     * ratio. For example, aspect 2.0 gives halfWidth 1.8, so the quad is 3.6 wide.
     */
    private void renderImageModel(State state, class_4587 matrices, class_11659 renderCommands, RalriLioData data) {
        if (state == null || matrices == null || renderCommands == null || data == null || data.model() == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_2960 imageId = class_2960.method_12829(data.model().entityId());
        // Nothing is drawn until the texture is registered, so an unparsable id or a failed load
        // simply skips the frame.
        if (imageId == null || !NpcImageStorage.ensureTextureLoaded(client, imageId)) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, state.entity)) {
            return;
        }

        float aspect = resolveImageAspectRatio(data, client, imageId);
        float height = 1.8f;
        float halfWidth = (height * aspect) * 0.5f;
        // An entity's interpolated transform takes precedence over the stored data transform.
        TransformD transform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        class_1921 layer = class_12249.method_76000(imageId);
        int bodyTint = resolveBodyTint(data, state.entity);

        // Push and pop sit in try/finally so the pose stack stays balanced even if drawing throws.
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, transform);
            renderCommands.method_73483(matrices, layer, (entry, consumer) -> {
                // Alpha is applied first and the tint wraps it, so both affect every vertex.
                class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
                finalConsumer = TintingVertexConsumer.wrap(finalConsumer, bodyTint);
                // The bottom edge uses v=1 and the top edge v=0, which keeps the image upright.
                particleVertex(entry, finalConsumer, -halfWidth, 0.0f, 0.0f, 1.0f, 1.0f, state.field_61820);
                particleVertex(entry, finalConsumer, halfWidth, 0.0f, 1.0f, 1.0f, 1.0f, state.field_61820);
                particleVertex(entry, finalConsumer, halfWidth, height, 1.0f, 0.0f, 1.0f, state.field_61820);
                particleVertex(entry, finalConsumer, -halfWidth, height, 0.0f, 0.0f, 1.0f, state.field_61820);
            });
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Outline mask for image models. It repeats the exact quad size and transform of
     * renderImageModel so the outline lines up with the body, and it draws only when drawFull is
     * set.
     */
    private void renderImageModelMask(RalriLioData data, TransformD effectiveTransform,
                                      class_4587 matrices, class_4597 consumers, int light, boolean drawFull,
                                      RalriLioEntity entity) {
        if (!drawFull || data == null || data.model() == null || matrices == null || consumers == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_2960 imageId = class_2960.method_12829(data.model().entityId());
        if (imageId == null || !NpcImageStorage.ensureTextureLoaded(client, imageId)) {
            return;
        }
        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }
        float height = 1.8f;
        float halfWidth = (height * resolveImageAspectRatio(data, client, imageId)) * 0.5f;
        class_1921 layer = NpcStudioOutlineMaskRenderLayer.entityMask(imageId);
        class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(layer));

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, effectiveTransform);
            particleVertex(matrices.method_23760(), consumer, -halfWidth, 0.0f, 0.0f, 1.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, halfWidth, 0.0f, 1.0f, 1.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, halfWidth, height, 1.0f, 0.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, -halfWidth, height, 0.0f, 0.0f, 1.0f, light);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Translucent copy of the image quad with an overlay colour blended in.
     */
    private void renderGhostImage(RalriLioData data, TransformD effectiveTransform,
                                  class_4587 matrices, class_4597 consumers, int light,
                                  float ghostAlpha, int overlayR, int overlayG, int overlayB, float blendFactor,
                                  RalriLioEntity entity) {
        if (data == null || data.model() == null || matrices == null || consumers == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_2960 imageId = class_2960.method_12829(data.model().entityId());
        if (imageId == null || !NpcImageStorage.ensureTextureLoaded(client, imageId)) {
            return;
        }
        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }
        float height = 1.8f;
        float halfWidth = (height * resolveImageAspectRatio(data, client, imageId)) * 0.5f;
        // Ghost and body alpha multiply and are clamped to 0..1. For example, 0.5 × 0.6 gives 0.3.
        float finalAlpha = class_3532.method_15363(ghostAlpha * bodyAlpha, 0.0F, 1.0F);
        class_4588 consumer = new GhostVertexConsumer(
            consumers.method_73477(class_12249.method_76000(imageId)),
            finalAlpha, overlayR, overlayG, overlayB, blendFactor);

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, effectiveTransform);
            particleVertex(matrices.method_23760(), consumer, -halfWidth, 0.0f, 0.0f, 1.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, halfWidth, 0.0f, 1.0f, 1.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, halfWidth, height, 1.0f, 0.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, -halfWidth, height, 0.0f, 0.0f, 1.0f, light);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Outline mask for particle models. It places the same points as renderParticleModel but
     * always uses the base frame, a fixed light value and full alpha.
     */
    private void renderParticleModelMask(RalriLioData data, TransformD effectiveTransform,
                                         float tickDelta, class_12075 cameraRenderState,
                                         class_4587 matrices, class_4597 consumers) {
        if (data == null || data.model() == null || matrices == null || consumers == null) {
            return;
        }

        class_2960 particleId = class_2960.method_12829(data.model().entityId());
        ParticleSpriteCatalog.Definition definition = ParticleSpriteCatalog.get(particleId);
        if (definition == null || definition.frameCount() <= 0) {
            return;
        }

        ParticleNpcData settings = data.model().particleData() != null
            ? data.model().particleData()
            : ParticleNpcData.DEFAULT;
        class_310 client = class_310.method_1551();
        // Time in seconds at 20 ticks per second, including the partial tick. For example, tick 40
        // with delta 0.5 gives 2.025 s. Without a world the form stays frozen at t=0.
        float timeSeconds = client.field_1687 != null
            ? (client.field_1687.method_75260() + tickDelta) / 20.0f
            : 0.0f;
        List<Vector3f> points = ParticleFormGenerator.generate(settings, timeSeconds);
        if (points.isEmpty()) {
            return;
        }

        TransformD transform = effectiveTransform != null ? effectiveTransform : TransformD.DEFAULT;
        Float3 scale = transform.combinedScale() != null ? transform.combinedScale() : Float3.ONE;
        Quaternionf modelRotation = ParticleBillboardTransform.resolveModelRotation(transform);
        Quaternionf cameraRotation = cameraRenderState != null && cameraRenderState.field_63081 != null
            ? new Quaternionf(cameraRenderState.field_63081)
            : new Quaternionf();
        Quaternionf billboardRoll = new Quaternionf().rotationZ(ParticleBillboardTransform.resolveBillboardRollRadians(transform));
        // Particle size follows the mean absolute scale, so negative (mirrored) axes cannot shrink
        // or flip the sprites. The 1e-3 floor keeps quads from collapsing to zero.
        float sizeScale = (Math.abs(scale.x()) + Math.abs(scale.y()) + Math.abs(scale.z())) / 3.0f;
        float halfSize = Math.max(1.0E-3F, settings.particleSize() * sizeScale * 0.5f);
        int baseFrame = settings.frame();

        matrices.method_22903();
        try {
            Double3 position = transform.pos() != null ? transform.pos() : Double3.ZERO;
            // Positions are stored in sixteenths of a block. For example, pos.x = 8 shifts the
            // model by 0.5.
            matrices.method_22904(position.x() * 0.0625d, position.y() * 0.0625d, position.z() * 0.0625d);
            class_4587.class_4665 baseEntry = matrices.method_23760();

            for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                int pointFrame = baseFrame;
                ParticleSpriteCatalog.Frame frame = definition.frame(pointFrame);
                if (frame == null || frame.texture() == null) {
                    continue;
                }

                class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(frame.texture());
                // A mask layer and consumer are created for each point because the layer depends
                // on the frame texture.
                class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
                // The point is copied so the generator's list is never mutated. It is then scaled
                // before the model rotation, so scale acts along the model's own axes.
                Vector3f point = new Vector3f(points.get(pointIndex));
                point.mul(scale.x(), scale.y(), scale.z());
                modelRotation.transform(point);

                // Each point works on a copy of the base entry, so translations and rotations
                // never build up from one point to the next.
                class_4587.class_4665 particleEntry = baseEntry.method_56822();
                particleEntry.method_67796(point.x, point.y, point.z);
                // The camera rotation makes the quad face the viewer, and the roll is applied
                // afterwards inside that billboard plane.
                particleEntry.method_67798(cameraRotation);
                particleEntry.method_67798(billboardRoll);
                particleVertex(particleEntry, consumer, -halfSize, -halfSize, frame.u0(), frame.v1(), 1.0f, 15728880);
                particleVertex(particleEntry, consumer, halfSize, -halfSize, frame.u1(), frame.v1(), 1.0f, 15728880);
                particleVertex(particleEntry, consumer, halfSize, halfSize, frame.u1(), frame.v0(), 1.0f, 15728880);
                particleVertex(particleEntry, consumer, -halfSize, halfSize, frame.u0(), frame.v0(), 1.0f, 15728880);
            }
        } finally {
            matrices.method_22909();
        }
    }

    private void renderParticleModel(State state, class_4587 matrices, class_11659 renderCommands,
                                     class_12075 cameraRenderState, RalriLioData data) {
        if (state == null || matrices == null || renderCommands == null || data == null || data.model() == null) {
            return;
        }

        class_2960 particleId = class_2960.method_12829(data.model().entityId());
        ParticleSpriteCatalog.Definition definition = ParticleSpriteCatalog.get(particleId);
        if (definition == null || definition.frameCount() <= 0) {
            return;
        }

        ParticleNpcData settings = data.model().particleData() != null
            ? data.model().particleData()
            : ParticleNpcData.DEFAULT;
        VisualModifiers modifiers = data.visualModifiers() != null
            ? data.visualModifiers()
            : VisualModifiers.DEFAULT;
        // bodyInvisibleKeepGear forces alpha to 0. A near-zero alpha skips all work, including
        // form generation and light lookups.
        float alpha = modifiers.bodyInvisibleKeepGear() ? 0.0F :
            class_3532.method_15363(modifiers.bodyAlpha(), 0.0F, 1.0F);
        if (alpha <= 1.0e-3F) {
            return;
        }

        class_310 client = class_310.method_1551();
        float timeSeconds = client.field_1687 != null
            ? (client.field_1687.method_75260() + state.tickDelta) / 20.0f
            : 0.0f;
        List<Vector3f> points = ParticleFormGenerator.generate(settings, timeSeconds);
        if (points.isEmpty()) {
            return;
        }

        TransformD transform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        if (transform == null) {
            transform = TransformD.DEFAULT;
        }
        Float3 scale = transform.combinedScale() != null ? transform.combinedScale() : Float3.ONE;
        Quaternionf modelRotation = ParticleBillboardTransform.resolveModelRotation(transform);
        Quaternionf cameraRotation = cameraRenderState != null && cameraRenderState.field_63081 != null
            ? new Quaternionf(cameraRenderState.field_63081)
            : new Quaternionf();
        Quaternionf billboardRoll = new Quaternionf().rotationZ(ParticleBillboardTransform.resolveBillboardRollRadians(transform));
        float sizeScale = (Math.abs(scale.x()) + Math.abs(scale.y()) + Math.abs(scale.z())) / 3.0f;
        float halfSize = Math.max(1.0E-3F, settings.particleSize() * sizeScale * 0.5f);
        int baseFrame = settings.frame();
        int resolvedBaseFrame = baseFrame;
        float resolvedAlpha = alpha;
        int resolvedTint = ParticleVariantCatalog.resolveColor(particleId, settings.variant());
        Double3 transformPosition = transform.pos() != null ? transform.pos() : Double3.ZERO;
        // World-space origin used for light sampling: the entity position plus the model offset in
        // blocks. Without an entity, sampling starts at the world origin.
        double lightBaseX = state.entity != null
            ? state.entity.method_23317() + transformPosition.x() * 0.0625d
            : 0.0d;
        double lightBaseY = state.entity != null
            ? state.entity.method_23318() + transformPosition.y() * 0.0625d
            : 0.0d;
        double lightBaseZ = state.entity != null
            ? state.entity.method_23321() + transformPosition.z() * 0.0625d
            : 0.0d;
        // Light is cached per block for this call only, so points sharing a block sample the world
        // once.
        Map<class_2338, Integer> particleLightCache = new HashMap<>();

        matrices.method_22903();
        try {
            matrices.method_22904(transformPosition.x() * 0.0625d, transformPosition.y() * 0.0625d, transformPosition.z() * 0.0625d);
            // One render command is issued per frame texture, and each command draws only the
            // points whose frame maps to it. This groups quads by texture.
            for (int frameIndex = 0; frameIndex < definition.frameCount(); frameIndex++) {
                ParticleSpriteCatalog.Frame frame = definition.frame(frameIndex);
                if (frame == null || frame.texture() == null) {
                    continue;
                }

                int groupedFrame = frameIndex;
                class_1921 layer = NpcStudioParticleRenderLayer.translucent(frame.texture());
                renderCommands.method_73483(matrices, layer, (entry, consumer) -> {
                    for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                        int pointFrame = resolvedBaseFrame;
                        // floorMod wraps out-of-range and negative frames. For example, frame -1
                        // with 4 frames maps to 3.
                        if (Math.floorMod(pointFrame, definition.frameCount()) != groupedFrame) {
                            continue;
                        }

                        Vector3f point = new Vector3f(points.get(pointIndex));
                        point.mul(scale.x(), scale.y(), scale.z());
                        modelRotation.transform(point);

                        class_4587.class_4665 particleEntry = entry.method_56822();
                        particleEntry.method_67796(point.x, point.y, point.z);
                        particleEntry.method_67798(cameraRotation);
                        particleEntry.method_67798(billboardRoll);
                        int particleLight = resolveParticleLight(
                            client,
                            particleLightCache,
                            particleId,
                            lightBaseX + point.x,
                            lightBaseY + point.y,
                            lightBaseZ + point.z,
                            state.field_61820,
                            settings.glowStrength()
                        );
                        // Corner order and UVs match the mask path, so outlines and particles
                        // overlap exactly.
                        particleFlatVertex(particleEntry, consumer, -halfSize, -halfSize, frame.u0(), frame.v1(), resolvedAlpha, particleLight, resolvedTint);
                        particleFlatVertex(particleEntry, consumer, halfSize, -halfSize, frame.u1(), frame.v1(), resolvedAlpha, particleLight, resolvedTint);
                        particleFlatVertex(particleEntry, consumer, halfSize, halfSize, frame.u1(), frame.v0(), resolvedAlpha, particleLight, resolvedTint);
                        particleFlatVertex(particleEntry, consumer, -halfSize, halfSize, frame.u0(), frame.v0(), resolvedAlpha, particleLight, resolvedTint);
                    }
                });
            }
        } finally {
            matrices.method_22909();
        }
    }

    private static void particleVertex(class_4587.class_4665 entry, class_4588 consumer,
                                       float x, float y, float u, float v, float alpha, int light) {
        // Alpha becomes a byte by rounding and clamping. For example, 0.5 gives 128 and 1.2 gives
        // 255. The normal points along +Z of the quad's plane.
        consumer.method_56824(entry, x, y, 0.0F)
            .method_1336(255, 255, 255, class_3532.method_15340(Math.round(alpha * 255.0F), 0, 255))
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_60803(light)
            .method_60831(entry, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Writes only position, UV, colour and light, unlike particleVertex, which also adds overlay
     * and normal.
     */
    private static void particleFlatVertex(class_4587.class_4665 entry, class_4588 consumer,
                                           float x, float y, float u, float v, float alpha, int light, int tint) {
        // The tint is read as 0xRRGGBB and its top byte is ignored. For example, 0xFF8040 gives
        // 255, 128, 64.
        int red = (tint >>> 16) & 0xFF;
        int green = (tint >>> 8) & 0xFF;
        int blue = tint & 0xFF;
        consumer.method_56824(entry, x, y, 0.0F)
            .method_22913(u, v)
            .method_1336(red, green, blue, class_3532.method_15340(Math.round(alpha * 255.0F), 0, 255))
            .method_60803(light);
    }

    private static int resolveParticleLight(class_310 client, Map<class_2338, Integer> cache,
                                            class_2960 particleId, double x, double y, double z,
                                            int fallbackLight, float glowStrength) {
        // If there is no world, or the position check fails, the entity's packed light is used
        // instead of sampling.
        int worldLight = fallbackLight;
        if (client != null && client.field_1687 != null) {
            class_2338 pos = class_2338.method_49637(x, y, z);
            if (client.field_1687.method_22340(pos)) {
                worldLight = cache.computeIfAbsent(
                    pos.method_10062(),
                    key -> class_761.method_23794(client.field_1687, key)
                );
            }
        }

        // Whichever light is chosen still passes through the per-particle lighting profile
        // together with glowStrength.
        return ParticleLightingProfiles.apply(particleId, worldLight, glowStrength);
    }

    private void renderItemModel(State state, class_4587 matrices, class_11659 renderCommands, RalriLioData data) {
        if (state == null || data == null || data.model() == null || matrices == null) {
            return;
        }

        // An empty stack means there is no valid item, and nothing is drawn.
        class_1799 stack = resolveItemModelStack(data);
        if (stack.method_7960()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, state.entity)) {
            return;
        }

        TransformD renderTransform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        renderItemStackModel(stack, renderTransform, matrices, renderCommands, state.entity, state.field_61820, class_4608.field_21444);
    }

    /**
     * Returns the empty stack when the id is unparsable, is not in the item registry, or resolves
     * to the field_8162 item.
     */
    private class_1799 resolveItemModelStack(RalriLioData data) {
        if (data == null || data.model() == null) {
            return class_1799.field_8037;
        }

        class_2960 itemId = class_2960.method_12829(data.model().entityId());
        if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
            return class_1799.field_8037;
        }

        class_1792 item = class_7923.field_41178.method_63535(itemId);
        return item == null || item == class_1802.field_8162
            ? class_1799.field_8037
            : new class_1799(item);
    }

    private void renderItemStackModel(class_1799 stack, TransformD renderTransform, class_4587 matrices,
                                      class_11659 renderCommands, RalriLioEntity entity, int light, int overlay) {
        if (stack == null || stack.method_7960() || matrices == null) {
            return;
        }

        // The buffers are closed by try-with-resources only after method_22993 has drawn
        // everything they hold.
        ImmediateConsumerBuffers buffers = createOrderedItemImmediateConsumers();
        class_4597.class_4598 consumers = buffers.consumers();
        class_11659 itemQueue = wrapImmediateItemQueue(renderCommands, consumers, true, false);
        try (buffers) {
            matrices.method_22903();
            try {
                applyGlobalTransform(matrices, renderTransform);
                // Raise the item half a block above the transformed origin.
                matrices.method_46416(0.0f, 0.5f, 0.0f);
                renderItemStackWithModelManager(stack, class_811.field_4317, matrices, itemQueue, entity, light, overlay);
            } finally {
                matrices.method_22909();
            }

            consumers.method_22993();
        }
    }

    /**
     * With an entity, the item state is updated from that entity. Otherwise a loaded world is
     * required, and without one nothing is drawn.
     */
    private void renderItemStackWithModelManager(class_1799 stack, class_811 displayContext,
                                                 class_4587 matrices, class_11659 queue,
                                                 RalriLioEntity entity, int light, int overlay) {
        if (stack == null || stack.method_7960() || matrices == null || queue == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        class_10444 renderState = new class_10444();
        if (entity != null) {
            client.method_65386().method_65595(renderState, stack, displayContext, entity);
        } else {
            class_638 world = client.field_1687;
            if (world == null) {
                return;
            }
            client.method_65386().method_65596(renderState, stack, displayContext, world, null, 0);
        }
        renderState.method_65604(matrices, queue, light, overlay, 0);
    }

    private void renderItemStackModelToConsumers(class_1799 stack, TransformD renderTransform, class_4587 matrices, class_4597 consumers, int light, int overlay) {
        // An empty stack or missing target draws nothing and leaves the matrix stack untouched.
        if (stack == null || stack.method_7960() || matrices == null || consumers == null) {
            return;
        }
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            // Offset item so feet are roughly at 0 like an entity
            matrices.method_46416(0.0f, 0.5f, 0.0f);

            // Item submissions are drawn straight into the given consumers, without glint
            class_11659 itemQueue = wrapImmediateItemQueue(null, consumers, true, true);

            renderItemStackWithModelManager(stack, class_811.field_4317, matrices, itemQueue, null, light, overlay);
        } finally {
            matrices.method_22909();
        }
    }

    private void renderItemModelMask(RalriLioData data, TransformD renderTransform, class_4587 matrices, class_4597 consumers, int light, boolean depthPass, RalriLioEntity entity) {
        // The mask is only written during the depth pass; any other call draws nothing.
        if (!depthPass || matrices == null || consumers == null) {
            return;
        }
        class_1799 resolvedStack = resolveItemModelStack(data);
        if (resolvedStack.method_7960()) {
            return;
        }
        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }

        // Every layer's buffer is wrapped in a mask consumer
        class_4597 maskConsumers = layer -> new MaskVertexConsumer(consumers.method_73477(layer));
        renderItemStackModelToConsumers(resolvedStack, renderTransform, matrices, maskConsumers, light, class_4608.field_21444);
    }

    private void renderGhostItem(RalriLioData data, TransformD renderTransform, class_4587 matrices, class_4597 consumers, int light, float alpha, int tintRed, int tintGreen, int tintBlue, float colorStrength, RalriLioEntity entity) {
        if (matrices == null || consumers == null) {
            return;
        }
        class_1799 resolvedStack = resolveItemModelStack(data);
        if (resolvedStack.method_7960()) {
            return;
        }
        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }

        // The clamp keeps the result in 0 to 1. For example, alpha 0.8 and bodyAlpha 0.5 give 0.4,
        // and 1.5 times 1.0 is clamped to 1.0.
        float combinedAlpha = class_3532.method_15363(alpha * bodyAlpha, 0.0f, 1.0f);
        class_4597 ghostConsumers = layer -> new GhostVertexConsumer(consumers.method_73477(layer), combinedAlpha, tintRed, tintGreen, tintBlue, colorStrength);
        renderItemStackModelToConsumers(resolvedStack, renderTransform, matrices, ghostConsumers, light, class_4608.field_21444);
    }

    /**
     * Renders a block NPC, trying the special block renderers first and falling back to the plain block model.
     */
    private void renderBlockModel(State state, class_4587 matrices, class_11659 commands, class_12075 cameraRenderState, RalriLioData data) {
        if (state == null || data == null || data.model() == null || commands == null || matrices == null) {
            return;
        }

        class_2680 blockState = resolveBlockState(data);
        if (blockState == null || blockState.method_26215()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, state.entity)) {
            return;
        }

        // With an entity, the transform is interpolated by tickDelta; without one, the static
        // transform from the data is used.
        TransformD renderTransform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        BlockNpcData blockData = data.model().blockData();

        // Special renderers are tried in this order, and the first one that returns true ends the
        // method, skipping every later one and the plain model.
        if (BlockNpcSpecials.isChestLike(blockState) && cameraRenderState != null) {
            if (renderChestBlockNpc(blockData, renderTransform, matrices, commands, cameraRenderState, state.field_61820)) {
                return;
            }
        }

        if (BlockNpcSpecials.isTntLike(blockState)) {
            if (renderTntBlockNpc(blockData, renderTransform, matrices, commands, state.field_61820)) {
                return;
            }
        }

        if (BlockNpcSpecials.isShulkerBoxLike(blockState) && cameraRenderState != null) {
            if (renderShulkerBoxBlockNpc(blockData, renderTransform, matrices, commands, cameraRenderState, state.field_61820)) {
                return;
            }
        }

        if (BlockNpcSpecials.isPistonLike(blockState)) {
            if (renderPistonBlockNpc(blockData, renderTransform, matrices, state.field_61820)) {
                return;
            }
        }

        if (BlockNpcSpecials.supportsTextureOverrideRendering(blockState)) {
            if (renderAnimatedTextureBlockNpc(blockData, renderTransform, matrices, state.field_61820, resolveBlockTintPos(state))) {
                return;
            }
        }

        // The beacon beam does not end the method; the block model is still drawn afterwards.
        if (BlockNpcSpecials.isBeaconLike(blockState) && cameraRenderState != null) {
            renderBeaconBeamBlockNpc(blockData, renderTransform, matrices, commands, cameraRenderState, state.field_61820, state.tickDelta);
        }

        // The block entity renderer is additive as well; the plain model below still renders.
        if (cameraRenderState != null && BlockNpcSpecials.usesBlockEntityRenderer(blockState)) {
            renderSpecialBlockEntityBlockNpc(blockData, renderTransform, matrices, commands, cameraRenderState, state.field_61820, state.tickDelta);
        }

        // Draw the block model through immediate consumers
        class_9799 sharedBuffer = new class_9799(262144);
        class_4597.class_4598 consumers = class_4597.method_22991(sharedBuffer);
        try {
            renderBlockStateDirect(blockState, renderTransform, matrices, consumers, state.field_61820, class_4608.field_21444);
            // Draws before the buffer is closed; closing first would discard the vertices.
            consumers.method_22993();
        } finally {
            sharedBuffer.close();
        }
    }

    private void renderStructureModel(State state, class_4587 matrices, class_11659 commands, class_12075 cameraRenderState, RalriLioData data) {
        if (state == null || data == null || data.model() == null || commands == null || matrices == null) {
            return;
        }
        StructureNpcData structureData = data.model().structureData();
        if (structureData == null || structureData.isEmpty()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, state.entity)) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        TransformD renderTransform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        StructureRenderCache renderCache = structureRenderCache(structureData);
        if (renderCache.entries().isEmpty()) {
            return;
        }

        // Capacity grows at 256 bytes per entry, between 256 KiB and 4 MiB. For example, 500
        // entries give 128000, raised to 262144; 5000 give 1280000; 20000 give 5120000, capped at
        // 4194304.
        class_9799 sharedBuffer = new class_9799(Math.max(262144, Math.min(4194304, renderCache.entries().size() * 256)));
        class_4597.class_4598 consumers = class_4597.method_22991(sharedBuffer);
        try {
            // Push and pop sit inside the buffer's try, so the matrix stack is restored even if a
            // part throws, and the buffer is closed after that.
            matrices.method_22903();
            try {
                applyGlobalTransform(matrices, renderTransform);

                Map<class_2680, StructureModelQuads> modelQuads = new HashMap<>();
                // Tint sampling uses the entity's block position, or the world origin when there
                // is no entity.
                class_2338 tintPos = state.entity != null ? state.entity.method_24515() : class_2338.field_10980;
                class_4587.class_4665 matrixEntry = matrices.method_23760();
                Matrix4f positionMatrix = matrixEntry.method_23761();
                int renderedParts = 0;

                for (StructureRenderEntry entry : renderCache.entries()) {
                    if (entry == null) {
                        continue;
                    }
                    renderStructureModelEntry(entry, matrixEntry, positionMatrix, consumers, state.field_61820, client, tintPos, modelQuads);
                    renderedParts++;

                    // Flush every 2048 parts to keep the buffer bounded
                    if ((renderedParts & 2047) == 0) {
                        consumers.method_22993();
                    }
                }

                // Draws whatever remains after the last multiple of 2048; it must run before the
                // buffer is closed.
                consumers.method_22993();
            } finally {
                matrices.method_22909();
            }
        } finally {
            sharedBuffer.close();
        }
    }

    private StructureRenderCache structureRenderCache(StructureNpcData structureData) {
        StructureRenderCache cached = structureRenderCaches.get(structureData);
        if (cached != null) {
            return cached;
        }
        // When a seventeenth distinct structure arrives, the whole map is cleared rather than
        // evicting one entry. The next frames then rebuild every structure still on screen.
        if (structureRenderCaches.size() >= 16) {
            structureRenderCaches.clear();
        }
        StructureRenderCache built = buildStructureRenderCache(structureData);
        structureRenderCaches.put(structureData, built);
        return built;
    }

    private static StructureRenderCache buildStructureRenderCache(StructureNpcData structureData) {
        if (structureData == null || structureData.isEmpty()) {
            return StructureRenderCache.EMPTY;
        }

        List<StructureRenderCandidate> candidates = new ArrayList<>(structureData.partCount());
        // Sized at twice the part count, with a minimum of 16, to limit rehashing while the
        // positions are filled.
        Map<Long, class_2680> statesByPosition = new HashMap<>(Math.max(16, structureData.partCount() * 2));
        for (StructureNpcPart part : structureData.parts()) {
            if (part == null || part.blockData() == null) {
                continue;
            }
            class_2680 blockState = part.blockData().blockState();
            if (blockState == null || blockState.method_26215()) {
                continue;
            }

            int x = structureGridX(structureData, part);
            int y = structureGridY(part);
            int z = structureGridZ(structureData, part);
            candidates.add(new StructureRenderCandidate(part, blockState, x, y, z));
            // If two parts land on the same grid cell, the later one wins for neighbour lookups,
            // but both are still rendered as candidates.
            statesByPosition.put(structureGridKey(x, y, z), blockState);
        }
        if (candidates.isEmpty()) {
            return StructureRenderCache.EMPTY;
        }

        List<StructureRenderEntry> entries = new ArrayList<>(candidates.size());
        for (StructureRenderCandidate candidate : candidates) {
            class_2680 blockState = candidate.blockState();
            // Blocks for which method_26216 is false skip neighbour culling and always draw all
            // six directions.
            if (!blockState.method_26216()) {
                // The shared STRUCTURE_FACE_DIRECTIONS array is stored directly, so no caller may
                // modify visibleFaces.
                entries.add(new StructureRenderEntry(candidate.part(), blockState, true, STRUCTURE_FACE_DIRECTIONS));
                continue;
            }

            List<class_2350> visibleFaces = new ArrayList<>(STRUCTURE_FACE_DIRECTIONS.length);
            for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
                class_2680 neighborState = statesByPosition.get(structureGridKey(
                        candidate.x() + direction.method_10148(),
                        candidate.y() + direction.method_10164(),
                        candidate.z() + direction.method_10165()));
                if (!isStructureFaceOccluded(blockState, neighborState, direction)) {
                    visibleFaces.add(direction);
                }
            }
            // A block whose six faces are all occluded gets no entry at all, so its direction-less
            // general quads are skipped too.
            if (!visibleFaces.isEmpty()) {
                entries.add(new StructureRenderEntry(
                        candidate.part(),
                        blockState,
                        false,
                        visibleFaces.toArray(class_2350[]::new)));
            }
        }

        // An immutable list, since the result is cached and shared across frames.
        return entries.isEmpty() ? StructureRenderCache.EMPTY : new StructureRenderCache(List.copyOf(entries));
    }

    /**
     * A missing or air neighbour never hides a face. Otherwise the face is hidden if method_26187
     * says so for this direction, or if both blocks pass method_26216.
     */
    private static boolean isStructureFaceOccluded(class_2680 blockState, class_2680 neighborState, class_2350 direction) {
        if (blockState == null || neighborState == null || neighborState.method_26215()) {
            return false;
        }
        if (blockState.method_26187(neighborState, direction)) {
            return true;
        }
        return blockState.method_26216() && neighborState.method_26216();
    }

    private static int structureGridX(StructureNpcData structureData, StructureNpcPart part) {
        // Shifts by half the footprint and floors onto the integer grid. For example, sizeX 3 and
        // offsetX -1.0 give floor(0.5) = 0.
        return (int) Math.floor(part.offsetX() + structureData.sizeX() / 2.0);
    }

    private static int structureGridY(StructureNpcPart part) {
        // Y is rounded rather than floored and has no size shift. For example, offsetY 0.4 gives 0
        // and 0.6 gives 1.
        return (int) Math.round(part.offsetY());
    }

    private static int structureGridZ(StructureNpcData structureData, StructureNpcPart part) {
        return (int) Math.floor(part.offsetZ() + structureData.sizeZ() / 2.0);
    }

    // Packs 21 bits per axis into one key
    private static long structureGridKey(int x, int y, int z) {
        // Each axis keeps only its low 21 bits, two's complement. So -1 becomes 0x1FFFFF and does
        // not collide with small positive values. Coordinates that differ by a multiple of 2097152
        // produce the same key. The key is only used for equality lookups, never decoded back.
        return ((long) (x & 0x1FFFFF) << 42)
            | ((long) (y & 0x1FFFFF) << 21)
            | (z & 0x1FFFFFL);
    }

    private void renderStructureModelEntry(StructureRenderEntry entry,
            class_4587.class_4665 matrixEntry,
            Matrix4f positionMatrix,
            class_4597 consumers,
            int light,
            class_310 client,
            class_2338 tintPos,
            Map<class_2680, StructureModelQuads> modelQuads) {
        StructureNpcPart part = entry.part();
        if (part == null || entry.blockState() == null || entry.blockState().method_26215()) {
            return;
        }

        // The map lives for one renderStructureModel call only, so each distinct block state is
        // baked into quads once per frame.
        StructureModelQuads quads = modelQuads.computeIfAbsent(entry.blockState(),
            blockState -> structureModelQuads(blockState, client));
        if (quads.isEmpty()) {
            return;
        }

        // X and Z are shifted by half a block so the part is centred on its offset; Y stays at the
        // bottom face. This matches the -0.5 translate used for a single block.
        float offsetX = (float) (part.offsetX() - 0.5);
        float offsetY = (float) part.offsetY();
        float offsetZ = (float) (part.offsetZ() - 0.5);
        // A fresh set per part, so duplicate fire planes are only skipped within one block, not
        // across neighbouring fire blocks.
        Set<String> renderedFirePlanes = BlockNpcSpecials.isFireLike(entry.blockState()) ? new HashSet<>() : null;

        renderStructureBlockQuads(entry.blockState(),
                quads.generalQuads(),
                matrixEntry,
                positionMatrix,
                consumers,
                light,
                client,
                renderedFirePlanes,
                tintPos,
                offsetX,
                offsetY,
                offsetZ);

        // Blocks that skipped culling draw every direction, including faces against solid
        // neighbours.
        if (entry.renderAllFaces()) {
            for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
                renderStructureBlockQuads(entry.blockState(),
                        quads.faceQuads(direction),
                        matrixEntry,
                        positionMatrix,
                        consumers,
                        light,
                        client,
                        renderedFirePlanes,
                        tintPos,
                        offsetX,
                        offsetY,
                        offsetZ);
            }
            return;
        }

        for (class_2350 direction : entry.visibleFaces()) {
            renderStructureBlockQuads(entry.blockState(),
                    quads.faceQuads(direction),
                    matrixEntry,
                    positionMatrix,
                    consumers,
                    light,
                    client,
                    renderedFirePlanes,
                    tintPos,
                    offsetX,
                    offsetY,
                    offsetZ);
        }
    }

    private static StructureModelQuads structureModelQuads(class_2680 blockState, class_310 client) {
        if (blockState == null || blockState.method_26215() || client == null || client.method_1541() == null) {
            return StructureModelQuads.EMPTY;
        }

        class_1087 model = client.method_1541().method_3349(blockState);
        if (model == null) {
            return StructureModelQuads.EMPTY;
        }

        List<class_777> generalQuads = new ArrayList<>();
        EnumMap<class_2350, List<class_777>> faceQuads = new EnumMap<>(class_2350.class);
        for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
            faceQuads.put(direction, new ArrayList<>());
        }

        // A fixed seed of 0 picks the same model variant every time, so the cached quads stay
        // stable across frames.
        for (class_10889 modelPart : model.method_68512(class_5819.method_43049(0L))) {
            if (modelPart == null) {
                continue;
            }
            // A null direction yields the general quads, which are never face-culled.
            addBakedQuads(generalQuads, modelPart.method_68509(null));
            for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
                addBakedQuads(faceQuads.get(direction), modelPart.method_68509(direction));
            }
        }

        // Immutable copies, because these quads are shared through modelQuads for every part with
        // the same block state in this frame.
        EnumMap<class_2350, List<class_777>> immutableFaceQuads = new EnumMap<>(class_2350.class);
        for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
            immutableFaceQuads.put(direction, List.copyOf(faceQuads.get(direction)));
        }
        return new StructureModelQuads(List.copyOf(generalQuads), immutableFaceQuads);
    }

    private static void addBakedQuads(List<class_777> target, List<class_777> quads) {
        if (target == null || quads == null || quads.isEmpty()) {
            return;
        }
        target.addAll(quads);
    }

    private void renderStructureBlockQuads(class_2680 blockState,
            List<class_777> quads,
            class_4587.class_4665 entry,
            Matrix4f positionMatrix,
            class_4597 consumers,
            int light,
            class_310 client,
            Set<String> renderedFirePlanes,
            class_2338 tintPos,
            float offsetX,
            float offsetY,
            float offsetZ) {
        if (quads == null || quads.isEmpty()) {
            return;
        }
        for (class_777 quad : quads) {
            // Structure quads always pass frame 0 and the trailing true, unlike the single-block
            // path, which passes its own frame with zero offsets and false.
            renderAnimatedTextureBlockQuad(blockState,
                    quad,
                    entry,
                    positionMatrix,
                    consumers,
                    light,
                    0,
                    client,
                    renderedFirePlanes,
                    tintPos,
                    offsetX,
                    offsetY,
                    offsetZ,
                    true);
        }
    }

    private record StructureRenderCandidate(StructureNpcPart part, class_2680 blockState, int x, int y, int z) {
    }

    /**
     * As a record with an array component, equals and hashCode compare visibleFaces by reference,
     * not by content.
     */
    private record StructureRenderEntry(StructureNpcPart part,
            class_2680 blockState,
            boolean renderAllFaces,
            class_2350[] visibleFaces) {
    }

    private record StructureModelQuads(List<class_777> generalQuads, Map<class_2350, List<class_777>> faceQuads) {
        /**
         * EMPTY uses Map.of(), so faceQuads falls back to an empty list through getOrDefault and
         * isEmpty tolerates a null lookup.
         */
        private static final StructureModelQuads EMPTY = new StructureModelQuads(List.of(), Map.of());

        private List<class_777> faceQuads(class_2350 direction) {
            return faceQuads.getOrDefault(direction, List.of());
        }

        private boolean isEmpty() {
            if (!generalQuads.isEmpty()) {
                return false;
            }
            for (class_2350 direction : STRUCTURE_FACE_DIRECTIONS) {
                List<class_777> quads = faceQuads.get(direction);
                if (quads != null && !quads.isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns true when the block was drawn through the texture override path; otherwise the caller falls back
     * to the regular block rendering.
     */
    private boolean renderAnimatedTextureBlockNpc(
        BlockNpcData blockData,
        TransformD renderTransform,
        class_4587 matrices,
        int light,
        class_2338 tintPos) {
        if (blockData == null || blockData.blockState() == null || matrices == null) {
            return false;
        }

        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.supportsTextureOverrideRendering(blockState)) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1541() == null) {
            return false;
        }

        class_1087 model = client.method_1541().method_3349(blockState);
        // Returns false, so the caller falls back to the normal block path, when this model needs
        // no texture override.
        if (!blockModelNeedsTextureOverride(blockState, model)) {
            return false;
        }

        BlockNpcSpecialData specialData = blockData.specialData() != null
            ? blockData.specialData()
            : BlockNpcSpecialData.DEFAULT;
        // The stored frame is sanitized first, so an out-of-range value never reaches the quad
        // renderer.
        int frame = BlockNpcSpecialData.sanitizeTextureFrame(specialData.textureFrame());
        // Fire-like blocks ignore the passed light and use a fixed packed light value.
        int renderLight = BlockNpcSpecials.isFireLike(blockState) ? 15728880 : light;

        class_9799 sharedBuffer = new class_9799(262144);
        class_4597.class_4598 consumers = class_4597.method_22991(sharedBuffer);
        try {
            renderAnimatedTextureBlockModel(blockState, model, renderTransform, matrices, consumers, renderLight, frame, client, tintPos);
            consumers.method_22993();
        } finally {
            sharedBuffer.close();
        }
        return true;
    }

    private void renderAnimatedTextureBlockModel(class_2680 blockState, class_1087 model, TransformD renderTransform, class_4587 matrices, class_4597 consumers, int light, int frame, class_310 client, class_2338 tintPos) {
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);

            // Center the block horizontally on the origin
            matrices.method_46416(-0.5f, 0.0f, -0.5f);
            class_4587.class_4665 entry = matrices.method_23760();
            Matrix4f positionMatrix = entry.method_23761();

            Set<String> renderedFirePlanes = BlockNpcSpecials.isFireLike(blockState) ? new HashSet<>() : null;
            // Seed 0 here matches the structure path, so a block and a structure part pick the
            // same variant.
            for (class_10889 part : model.method_68512(class_5819.method_43049(0L))) {
                if (part == null) continue;

                renderAnimatedTextureBlockQuads(blockState, part.method_68509(null), entry, positionMatrix, consumers, light, frame, client, renderedFirePlanes, tintPos);
                for (class_2350 direction : class_2350.values()) {
                    renderAnimatedTextureBlockQuads(blockState, part.method_68509(direction), entry, positionMatrix, consumers, light, frame, client, renderedFirePlanes, tintPos);
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    private void renderAnimatedTextureBlockQuads(class_2680 blockState, List<class_777> quads, class_4587.class_4665 entry, Matrix4f positionMatrix, class_4597 consumers, int light, int frame, class_310 client, Set<String> renderedFirePlanes, class_2338 tintPos) {
        if (quads == null || quads.isEmpty()) {
            return;
        }
        for (class_777 quad : quads) {
            renderAnimatedTextureBlockQuad(blockState, quad, entry, positionMatrix, consumers, light, frame, client, renderedFirePlanes, tintPos);
        }
    }

    private void renderAnimatedTextureBlockQuad(class_2680 blockState, class_777 quad, class_4587.class_4665 entry, Matrix4f positionMatrix, class_4597 consumers, int light, int frame, class_310 client, Set<String> renderedFirePlanes, class_2338 tintPos) {
        renderAnimatedTextureBlockQuad(blockState, quad, entry, positionMatrix, consumers, light, frame, client, renderedFirePlanes, tintPos, 0.0f, 0.0f, 0.0f, false);
    }

    private void renderAnimatedTextureBlockQuad(class_2680 blockState, class_777 quad,
                                                class_4587.class_4665 entry, Matrix4f positionMatrix,
                                                class_4597 consumers, int light, int frame,
                                                class_310 client,
                                                Set<String> renderedFirePlanes, class_2338 tintPos,
                                                float offsetX, float offsetY, float offsetZ,
                                                boolean applyDirectionalBrightness) {
        if (quad == null || quad.comp_3724() == null) {
            return;
        }
        class_1058 sprite = quad.comp_3724();
        boolean animated = BlockNpcSpecials.supportsTextureFrameControl(blockState)
                && isAnimatedSprite(sprite);
        // 同一平面的动画贴图面只渲一次
        if (animated && renderedFirePlanes != null && !renderedFirePlanes.add(blockQuadPlaneKey(quad))) {
            return;
        }
        // Emissive takes precedence over animated when choosing the layer. An emissive quad that
        // is also animated still gets frame UVs below.
        boolean emissive = shouldRenderBlockQuadEmissive(blockState, sprite);
        class_4588 consumer;
        if (emissive) {
            consumer = consumers.method_73477(emissiveTextureRenderLayer(sprite));
        } else if (animated) {
            consumer = consumers.method_73477(animatedTextureRenderLayer(blockState, sprite));
        } else {
            consumer = consumers.method_73477(class_12249.method_75972());
        }
        class_2350 face = quad.comp_3723();
        int color = resolveBlockQuadTint(blockState, quad, client, tintPos);
        // Emissive quads keep their unshaded tint. Directional brightness only ever darkens
        // non-emissive quads.
        if (applyDirectionalBrightness && !emissive) {
            color = multiplyArgbRgb(color, resolveBlockQuadBrightness(client, face, quad.comp_3725()));
        }
        // A quad with no face gets a +Y normal.
        float normalX = 0.0F;
        float normalY = 1.0F;
        float normalZ = 0.0F;
        if (face != null) {
            normalX = face.method_10148();
            normalY = face.method_10164();
            normalZ = face.method_10165();
        }
        // Emissive quads, and quads with a positive comp_3726, ignore the passed light and use a
        // fixed packed value.
        int quadLight = emissive || quad.comp_3726() > 0
                ? 0x00F000F0
                : light;

        // Emissive and animated quads draw from the sprite's own texture file
        // (textureIdForSprite), not the atlas. Their atlas UVs are therefore remapped into 0..1
        // within the sprite. Plain quads keep atlas UVs.
        for (int i = 0; i < 4; i++) {
            Vector3fc pos = quad.method_76648(i);
            long packedUv = quad.method_76649(i);
            float u = class_5611.method_76641(packedUv);
            float v = class_5611.method_76642(packedUv);
            if (emissive && animated) {
                u = animatedSpriteRelativeU(sprite, u);
                v = animatedSpriteFrameV(sprite, v, frame);
            } else if (emissive) {
                u = spriteRelativeU(sprite, u);
                v = spriteRelativeV(sprite, v);
            } else if (animated) {
                u = animatedSpriteRelativeU(sprite, u);
                v = animatedSpriteFrameV(sprite, v, frame);
            }
            blockModelVertex(consumer, entry, positionMatrix, quadLight, color,
                    pos.x() + offsetX, pos.y() + offsetY, pos.z() + offsetZ,
                    u, v, normalX, normalY, normalZ);
        }
    }

    /**
     * True if any quad in any part, whether under the null key or under any direction, needs the
     * custom path because it is animated with frame control, emissive, or biome-tinted. A null
     * model never needs it.
     */
    private static boolean blockModelNeedsTextureOverride(class_2680 blockState, class_1087 model) {
        if (model == null) {
            return false;
        }
        // The source passed in is built from a fixed seed of 0, so repeated checks go through the
        // same call.
        for (class_10889 part : model.method_68512(class_5819.method_43049(0L))) {
            if (part == null) {
                continue;
            }
            if (quadsNeedTextureOverride(blockState, part.method_68509(null))) {
                return true;
            }
            for (class_2350 direction : class_2350.values()) {
                if (quadsNeedTextureOverride(blockState, part.method_68509(direction))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean quadsNeedTextureOverride(class_2680 blockState, List<class_777> quads) {
        if (quads == null || quads.isEmpty()) {
            return false;
        }
        for (class_777 quad : quads) {
            if (quad == null) {
                continue;
            }
            if (BlockNpcSpecials.supportsTextureFrameControl(blockState)
                    && isAnimatedSprite(quad.comp_3724())) {
                return true;
            }
            if (shouldRenderBlockQuadEmissive(blockState, quad.comp_3724())) {
                return true;
            }
            if (BlockNpcSpecials.supportsBiomeTintRendering(blockState) && quad.method_3360()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAnimatedSprite(class_1058 sprite) {
        return sprite != null
                && sprite.method_45851() != null
                && sprite.method_45851().method_73020();
    }

    /**
     * The frame count is the image's method_4323 divided by method_45815, never below 1. For
     * example, 512 / 16 gives 32 frames. A non-animated sprite, or one with no readable image,
     * counts as one frame.
     */
    private static int spriteFrameCount(class_1058 sprite) {
        class_7764 contents = sprite != null ? sprite.method_45851() : null;
        if (contents == null || !contents.method_73020()) {
            return 1;
        }
        class_1011 image = ((SpriteContentsAccessor) contents).ralrilio$getImage();
        int frameHeight = Math.max(1, contents.method_45815());
        if (image != null && image.method_4323() > 0) {
            return Math.max(1, image.method_4323() / frameHeight);
        }
        return 1;
    }

    /**
     * Maps a sprite id to "textures/<path>.png" in the same namespace, so minecraft:block/fire_0
     * becomes minecraft:textures/block/fire_0.png. Falls back to DEBUG_TEXTURE when there is no
     * id.
     */
    private static class_2960 textureIdForSprite(class_1058 sprite) {
        class_7764 contents = sprite != null ? sprite.method_45851() : null;
        class_2960 spriteId = contents != null ? contents.method_45816() : null;
        if (spriteId == null) {
            return DEBUG_TEXTURE;
        }
        return class_2960.method_60655(spriteId.method_12836(), "textures/" + spriteId.method_12832() + ".png");
    }

    private static class_2960 spriteId(class_1058 sprite) {
        class_7764 contents = sprite != null ? sprite.method_45851() : null;
        return contents != null ? contents.method_45816() : null;
    }

    /**
     * The key is the four corners quantized and sorted, so vertex order and winding do not matter.
     * A front and a back face spanning the same corners produce the same key.
     */
    private static String blockQuadPlaneKey(class_777 quad) {
        String[] vertices = new String[4];
        for (int i = 0; i < 4; i++) {
            Vector3fc pos = quad.method_76648(i);
            vertices[i] = quantizedBlockQuadCoord(pos.x())
                    + ","
                    + quantizedBlockQuadCoord(pos.y())
                    + ","
                    + quantizedBlockQuadCoord(pos.z());
        }
        Arrays.sort(vertices);
        return String.join("|", vertices);
    }

    /**
     * Scales by 100000 and rounds, so 0.5F becomes 50000. Float noise below about 5e-6 collapses
     * to the same value.
     */
    private static long quantizedBlockQuadCoord(float value) {
        return Math.round(value * 100_000.0F);
    }

    /**
     * Fire-like blocks always use the emissive cutout layer. Other blocks pick between two layers
     * based on their class_4696 layer.
     */
    private static class_1921 animatedTextureRenderLayer(class_2680 blockState, class_1058 sprite) {
        class_2960 texture = textureIdForSprite(sprite);
        if (BlockNpcSpecials.isFireLike(blockState)) {
            return NpcStudioAnimatedBlockRenderLayer.emissiveCutout(texture);
        }
        if (blockState != null
                && class_4696.method_23679(blockState) == class_11515.field_60926) {
            return class_12249.method_75980(texture, false);
        }
        return class_12249.method_75969(texture, false);
    }

    private static class_1921 emissiveTextureRenderLayer(class_1058 sprite) {
        return NpcStudioAnimatedBlockRenderLayer.emissiveCutout(textureIdForSprite(sprite));
    }

    /**
     * A null sprite or state, or a state where method_26215 holds, is never emissive.
     */
    private static boolean shouldRenderBlockQuadEmissive(class_2680 blockState, class_1058 sprite) {
        if (sprite == null || blockState == null || blockState.method_26215()) {
            return false;
        }
        return isEmissiveBlockSprite(sprite) || isWholeBlockEmissive(blockState);
    }

    /**
     * Only sprites in the minecraft namespace can match. Exact paths are checked first, then the
     * copper lantern and froglight suffixes.
     */
    private static boolean isEmissiveBlockSprite(class_1058 sprite) {
        class_2960 id = spriteId(sprite);
        if (id == null || !"minecraft".equals(id.method_12836())) {
            return false;
        }
        String path = id.method_12832();
        return switch (path) {
            case
                    "block/fire_0",
                    "block/fire_1",
                    "block/soul_fire_0",
                    "block/soul_fire_1",
                    "block/campfire_fire",
                    "block/soul_campfire_fire",
                    "block/campfire_log_lit",
                    "block/soul_campfire_log_lit",
                    "block/lava_flow",
                    "block/lava_still",
                    "block/magma",
                    "block/sea_lantern",
                    "block/lantern",
                    "block/soul_lantern",
                    "block/copper_lantern",
                    "block/firefly_bush_emissive",
                    "block/furnace_front_on",
                    "block/blast_furnace_front_on",
                    "block/smoker_front_on",
                    "block/respawn_anchor_top",
                    "block/redstone_lamp_on",
                    "block/cave_vines_lit",
                    "block/cave_vines_plant_lit",
                    "block/copper_bulb_lit",
                    "block/copper_bulb_lit_powered",
                    "block/exposed_copper_bulb_lit",
                    "block/exposed_copper_bulb_lit_powered",
                    "block/weathered_copper_bulb_lit",
                    "block/weathered_copper_bulb_lit_powered",
                    "block/oxidized_copper_bulb_lit",
                    "block/oxidized_copper_bulb_lit_powered" -> true;
            default -> path.endsWith("_copper_lantern")
                    || path.endsWith("_froglight_side")
                    || path.endsWith("_froglight_top");
        };
    }

    /**
     * Requires both the special-support flag and a positive method_26213 value. After that, the
     * block's registry id decides.
     */
    private static boolean isWholeBlockEmissive(class_2680 blockState) {
        if (!BlockNpcSpecials.supportsEmissiveTextureRendering(blockState)
                || blockState.method_26213() <= 0) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(blockState.method_26204());
        if (id == null || !"minecraft".equals(id.method_12836())) {
            return false;
        }
        String path = id.method_12832();
        return switch (path) {
            case
                    "glowstone",
                    "shroomlight",
                    "ochre_froglight",
                    "pearlescent_froglight",
                    "verdant_froglight",
                    "jack_o_lantern",
                    "torch",
                    "wall_torch",
                    "soul_torch",
                    "soul_wall_torch",
                    "redstone_torch",
                    "redstone_wall_torch",
                    "copper_torch",
                    "copper_wall_torch",
                    "end_rod",
                    "glow_lichen" -> true;
            default -> path.endsWith("copper_torch")
                    || path.endsWith("copper_wall_torch")
                    || (path.startsWith("waxed_") && path.endsWith("copper_torch"))
                    || (path.startsWith("waxed_") && path.endsWith("copper_wall_torch"));
        };
    }

    private static float animatedSpriteRelativeU(class_1058 sprite, float u) {
        return spriteRelativeU(sprite, u);
    }

    /**
     * Clamped to 0..1, and a degenerate sprite (max <= min) maps to 0. For example, with min 0.25
     * and max 0.5, a U of 0.375 gives 0.5.
     */
    private static float spriteRelativeU(class_1058 sprite, float u) {
        float min = sprite.method_4594();
        float max = sprite.method_4577();
        if (max <= min) {
            return 0.0F;
        }
        return class_3532.method_15363((u - min) / (max - min), 0.0F, 1.0F);
    }

    private static float spriteRelativeV(class_1058 sprite, float v) {
        float min = sprite.method_4593();
        float max = sprite.method_4575();
        if (max <= min) {
            return 0.0F;
        }
        return class_3532.method_15363((v - min) / (max - min), 0.0F, 1.0F);
    }

    /**
     * Selects one band of a vertically stacked frame strip as (frame + relative) / frameCount. For
     * example, with 4 frames, a frame of 6 (if sanitizeTextureFrame leaves it unchanged) and a
     * relative V of 0.5, floorMod gives 2 and the result is 2.5 / 4 = 0.625. A frame of -1 wraps
     * to 3.
     */
    private static float animatedSpriteFrameV(class_1058 sprite, float v, int frame) {
        int frameCount = spriteFrameCount(sprite);
        float min = sprite.method_4593();
        float max = sprite.method_4575();
        float relative = max > min
                ? class_3532.method_15363((v - min) / (max - min), 0.0F, 1.0F)
                : 0.0F;
        int rawFrame = frameCount > 0
                ? Math.floorMod(BlockNpcSpecialData.sanitizeTextureFrame(frame), frameCount)
                : 0;
        return frameCount > 0 ? (rawFrame + relative) / frameCount : relative;
    }

    /**
     * Combines the state position and the viewport translation, then converts the result to a
     * block position. If any coordinate is non-finite, it uses the entity's block position, or
     * field_10980 when there is no entity.
     */
    private static class_2338 resolveBlockTintPos(State state) {
        if (state == null) {
            return class_2338.field_10980;
        }
        double x = state.field_53325;
        double y = state.field_53326;
        double z = state.field_53327;
        class_243 offset = resolveViewportTranslation(state);
        if (offset != null) {
            x += offset.field_1352;
            y += offset.field_1351;
            z += offset.field_1350;
        }
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return state.entity != null ? state.entity.method_24515() : class_2338.field_10980;
        }
        return class_2338.method_49637(x, y, z);
    }

    /**
     * Untinted quads, or a missing client or color source, give opaque white. The sampled RGB
     * always has alpha forced to 255, so tint never alters transparency.
     */
    private static int resolveBlockQuadTint(class_2680 blockState, class_777 quad, class_310 client,
                                            class_2338 tintPos) {
        if (quad == null || !quad.method_3360() || client == null || client.method_1505() == null) {
            return 0xFFFFFFFF;
        }
        class_2338 samplePos = tintPos != null ? tintPos : class_2338.field_10980;
        int rgb = client.method_1505().method_1697(blockState, client.field_1687, samplePos, quad.comp_3722());
        return 0xFF000000 | (rgb & 0x00FFFFFF);
    }

    /**
     * Uses the world's shading when a world is loaded. Otherwise it falls back to fixed per-face
     * factors, and unshaded or faceless quads stay at 1.0.
     */
    private static float resolveBlockQuadBrightness(class_310 client, class_2350 face, boolean shaded) {
        if (client != null && client.field_1687 != null && face != null) {
            return client.field_1687.method_24852(face, shaded);
        }
        if (!shaded || face == null) {
            return 1.0F;
        }
        return switch (face) {
            case field_11036 -> 1.0F;
            case field_11033 -> 0.5F;
            case field_11043, field_11035 -> 0.8F;
            case field_11034, field_11039 -> 0.6F;
        };
    }

    /**
     * Scales RGB and keeps alpha. For example, 0xFF804020 at 0.5 becomes 0xFF402010. The
     * multiplier is clamped to 0..1, so colors never brighten.
     */
    private static int multiplyArgbRgb(int argb, float multiplier) {
        float factor = class_3532.method_15363(multiplier, 0.0F, 1.0F);
        int alpha = argb >>> 24 & 255;
        int red = class_3532.method_15340(Math.round((argb >>> 16 & 255) * factor), 0, 255);
        int green = class_3532.method_15340(Math.round((argb >>> 8 & 255) * factor), 0, 255);
        int blue = class_3532.method_15340(Math.round((argb & 255) * factor), 0, 255);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static void blockModelVertex(class_4588 consumer, class_4587.class_4665 entry,
                                         Matrix4f positionMatrix, int light, int argb, float x, float y,
                                         float z, float u, float v, float normalX, float normalY,
                                         float normalZ) {
        int alpha = argb >>> 24 & 255;
        int red = argb >>> 16 & 255;
        int green = argb >>> 8 & 255;
        int blue = argb & 255;
        consumer.method_22918(positionMatrix, x, y, z)
                .method_1336(red, green, blue, alpha)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, normalX, normalY, normalZ);
    }

    private boolean renderPistonBlockNpc(BlockNpcData blockData, TransformD renderTransform, class_4587 matrices, int light) {
        if (blockData == null || blockData.blockState() == null || matrices == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.isPistonLike(blockState)) {
            return false;
        }
        // Draws into a private buffer that is flushed by method_22993 before the allocator closes.
        // The allocator is closed even if rendering throws. Returns false without drawing when
        // input is missing or the block is not piston-like.
        class_9799 allocator = new class_9799(262144);
        class_4597.class_4598 consumers = class_4597.method_22991(allocator);
        try {
            renderPistonBlockState(blockState, blockData.specialData(), renderTransform, matrices, consumers,
                    light, class_4608.field_21444);
            consumers.method_22993();
        } finally {
            allocator.close();
        }
        return true;
    }

    private void renderPistonBlockState(class_2680 blockState, BlockNpcSpecialData specialData,
                                        TransformD renderTransform, class_4587 matrices,
                                        class_4597 consumers, int light, int overlay) {
        if (blockState == null || blockState.method_26215() || matrices == null || consumers == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1541() == null) {
            return;
        }
        // Each method_22903 is paired with method_22909 in a finally block, so an exception leaves
        // the stack depth unchanged.
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            matrices.method_46416(-0.5F, 0.0F, -0.5F);
            float progress = resolvePistonExtensionProgress(blockState, specialData);
            // 有伸出进度时把底座的 EXTENDED 置 true，按伸出状态渲染底座。
            class_2680 renderState = blockState.method_28498(class_2665.field_12191)
                    ? blockState.method_11657(class_2665.field_12191, progress > 0.0F)
                    : blockState;
            client.method_1541().method_3353(renderState, matrices, consumers, light, overlay);
            // A head state exists only when progress > 0. It is shifted along its facing by
            // progress blocks, so 0.5 facing +X moves it half a block.
            class_2680 headState = pistonHeadState(blockState, progress);
            if (headState != null) {
                class_2350 facing = headState.method_11654(class_2741.field_12525);
                matrices.method_22903();
                try {
                    matrices.method_46416(facing.method_10148() * progress,
                            facing.method_10164() * progress,
                            facing.method_10165() * progress);
                    client.method_1541().method_3353(headState, matrices, consumers, light, overlay);
                } finally {
                    matrices.method_22909();
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * If no progress is stored but the state's field_12191 is already true, the piston counts as
     * fully extended (1.0), so the head still draws.
     */
    private static float resolvePistonExtensionProgress(class_2680 pistonState, BlockNpcSpecialData specialData) {
        float progress = specialData != null
                ? BlockNpcSpecialData.sanitizeProgress(specialData.pistonExtensionProgress())
                : 0.0F;
        if (progress <= 0.0F && pistonState != null && pistonState.method_28498(class_2665.field_12191)
                && pistonState.method_11654(class_2665.field_12191)) {
            return 1.0F;
        }
        return progress;
    }

    private static class_2680 pistonHeadState(class_2680 pistonState, float progress) {
        if (!BlockNpcSpecials.isPistonLike(pistonState)
                || !pistonState.method_28498(class_2665.field_12191)
                || progress <= 0.0F) {
            return null;
        }
        class_2350 facing = pistonState.method_28498(class_2741.field_12525)
                ? pistonState.method_11654(class_2741.field_12525)
                : class_2350.field_11043;
        class_2764 type = pistonState.method_26204() == class_2246.field_10615
                ? class_2764.field_12634
                : class_2764.field_12637;
        // The last property is true only while the piston is partially extended (progress < 1).
        // The head type depends solely on whether the block is class_2246.field_10615.
        return class_2246.field_10379.method_9564()
                .method_11657(class_2741.field_12525, facing)
                .method_11657(class_2671.field_12224, type)
                .method_11657(class_2671.field_12227, progress < 1.0F);
    }

    /**
     * Only ignited TNT is drawn here. A missing special data falls back to DEFAULT, which returns
     * false unless DEFAULT is ignited.
     */
    private boolean renderTntBlockNpc(BlockNpcData blockData, TransformD renderTransform,
                                      class_4587 matrices, class_11659 renderCommands, int light) {
        if (blockData == null || blockData.blockState() == null || matrices == null
                || renderCommands == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.isTntLike(blockState)) {
            return false;
        }
        BlockNpcSpecialData specialData = blockData.specialData() != null
                ? blockData.specialData()
                : BlockNpcSpecialData.DEFAULT;
        if (!specialData.tntIgnited()) {
            return false;
        }
        float fuseTicks = BlockNpcSpecialData.sanitizeTntFuseTicks(specialData.tntFuseTicks());
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            matrices.method_46416(0.0F, 0.5F, 0.0F);
            // The block only swells during the last 10 fuse ticks, by scale = 1 + 0.3 * (1 -
            // t/10)^4. At t = 5 this is 1 + 0.3 * 0.0625 = 1.01875, and at t = 0 it reaches 1.3.
            if (fuseTicks < 10.0F) {
                float fuseScale = 1.0F - fuseTicks / 10.0F;
                fuseScale = class_3532.method_15363(fuseScale, 0.0F, 1.0F);
                fuseScale *= fuseScale;
                fuseScale *= fuseScale;
                float scale = 1.0F + fuseScale * 0.3F;
                matrices.method_22905(scale, scale, scale);
            }

            // These three calls are order-dependent, because the translation runs in the rotated
            // frame. Swapping any two of them moves the block.
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-90.0F));
            matrices.method_46416(-0.5F, -0.5F, 0.5F);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(90.0F));
            // The flash flag alternates every 5 ticks: 0 to 4.99 is true, 5 to 9.99 is false, and
            // 10 onward is true again.
            boolean flashing = (int) fuseTicks / 5 % 2 == 0;
            class_957.method_23190(blockState, matrices, renderCommands, light, flashing, 0);
            return true;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Returns true only when the shulker render state was handed to the block entity renderer.
     */
    private boolean renderShulkerBoxBlockNpc(BlockNpcData blockData,
                                             TransformD renderTransform,
                                             class_4587 matrices,
                                             class_11659 renderCommands,
                                             class_12075 cameraRenderState,
                                             int light) {
        if (blockData == null || blockData.blockState() == null || matrices == null || renderCommands == null || cameraRenderState == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.isShulkerBoxLike(blockState)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_31975() == null) {
            return false;
        }

        class_11970 shulkerState = new class_11970();
        shulkerState.field_62673 = class_2338.field_10980;
        shulkerState.field_62674 = blockState;
        shulkerState.field_62675 = class_2591.field_11896;
        shulkerState.field_62676 = light;
        // Falls back to field_11036 when the state has no facing property, so the box still gets a
        // direction.
        shulkerState.field_62736 = blockState.method_28498(class_2480.field_11496)
                ? blockState.method_11654(class_2480.field_11496)
                : class_2350.field_11036;
        // Colour is null for blocks that are not class_2480.
        shulkerState.field_62737 = blockState.method_26204() instanceof class_2480 shulkerBlock ? shulkerBlock.method_10528() : null;
        // Without special data the box is drawn fully closed (progress 0).
        shulkerState.field_62738 = blockData.specialData() != null
                ? BlockNpcSpecialData.sanitizeProgress(blockData.specialData().shulkerOpenProgress())
                : 0.0F;

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            // Block geometry starts at the block corner, so a half-block shift on X and Z centres
            // it on the NPC origin.
            matrices.method_46416(-0.5F, 0.0F, -0.5F);
            client.method_31975().method_3555(shulkerState, matrices, renderCommands, cameraRenderState);
            return true;
        } finally {
            matrices.method_22909();
        }
    }

    private boolean renderBeaconBeamBlockNpc(BlockNpcData blockData,
                                             TransformD renderTransform,
                                             class_4587 matrices,
                                             class_11659 renderCommands,
                                             class_12075 cameraRenderState,
                                             int light,
                                             float tickDelta) {
        if (blockData == null || blockData.blockState() == null || matrices == null || renderCommands == null || cameraRenderState == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.isBeaconLike(blockState)) {
            return false;
        }
        BlockNpcSpecialData specialData = blockData.specialData() != null ? blockData.specialData() : BlockNpcSpecialData.DEFAULT;
        // An inactive beacon draws nothing here and reports false.
        if (!specialData.beaconActive()) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_31975() == null) {
            return false;
        }

        class_11950 beaconState = new class_11950();
        beaconState.field_62673 = class_2338.field_10980;
        beaconState.field_62674 = blockState;
        beaconState.field_62675 = class_2591.field_11890;
        beaconState.field_62676 = light;
        beaconState.field_62666 = 1.0F;
        // Game time is wrapped to 0..39 before tickDelta is added, which keeps the float small
        // enough to hold its fraction. Time 85 with delta 0.5 gives 5.5; with no world the value
        // is 0.
        beaconState.field_62665 = client.field_1687 != null
                ? Math.floorMod(client.field_1687.method_75260(), 40L) + tickDelta
                : 0.0F;
        beaconState.field_62667 = List.of(new class_11950.class_11951(16383998, 1));

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            matrices.method_46416(-0.5F, 0.0F, -0.5F);
            client.method_31975().method_3555(beaconState, matrices, renderCommands, cameraRenderState);
            return true;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Generic path for blocks drawn by a block entity renderer. Any exception while building or
     * submitting the render state yields false, so a bad block entity never breaks the frame.
     */
    private boolean renderSpecialBlockEntityBlockNpc(BlockNpcData blockData,
                                                     TransformD renderTransform,
                                                     class_4587 matrices,
                                                     class_11659 renderCommands,
                                                     class_12075 cameraRenderState,
                                                     int light,
                                                     float tickDelta) {
        if (blockData == null || blockData.blockState() == null || matrices == null || renderCommands == null || cameraRenderState == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.usesBlockEntityRenderer(blockState)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.method_31975() == null) {
            return false;
        }

        class_2586 blockEntity = createVirtualBlockEntity(blockData, client);
        // A block entity with no registered renderer is treated as unrenderable.
        if (blockEntity == null || client.method_31975().method_3550(blockEntity) == null) {
            return false;
        }

        class_11954 renderState;
        try {
            renderState = client.method_31975().method_74348(blockEntity, tickDelta, null);
        } catch (RuntimeException exception) {
            return false;
        }
        if (renderState == null) {
            return false;
        }

        // The extracted light is replaced with the NPC's light, because the block entity sits at
        // the origin position rather than where the NPC stands.
        renderState.field_62676 = light;

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            matrices.method_46416(-0.5F, 0.0F, -0.5F);
            client.method_31975().method_3555(renderState, matrices, renderCommands, cameraRenderState);
            return true;
        } catch (RuntimeException exception) {
            return false;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Builds a block entity at the origin position that is never placed in the world, only bound
     * to the client world and given the NPC's state. Returns null when the block cannot provide
     * one.
     */
    private static class_2586 createVirtualBlockEntity(BlockNpcData blockData, class_310 client) {
        if (blockData == null || blockData.blockState() == null || client == null || client.field_1687 == null) {
            return null;
        }
        class_2680 blockState = blockData.blockState();
        if (!(blockState.method_26204() instanceof class_2343 provider)) {
            return null;
        }
        class_2586 blockEntity = provider.method_10123(class_2338.field_10980, blockState);
        if (blockEntity == null) {
            return null;
        }
        blockEntity.method_31662(client.field_1687);
        blockEntity.method_31664(blockState);
        class_2487 blockEntityNbt = blockData.copyBlockEntityNbt();
        // Empty or missing NBT leaves the block entity with its defaults.
        if (blockEntityNbt != null && !blockEntityNbt.method_33133()) {
            try {
                blockEntity.method_58690(class_11352.method_71417(
                        class_8942.field_60348,
                        client.field_1687.method_30349(),
                        blockEntityNbt
                ));
            } catch (RuntimeException ignored) {
                // If loading the NBT fails, the partly loaded block entity is still returned
                // rather than dropping the render.
                return blockEntity;
            }
        }
        return blockEntity;
    }

    private boolean renderChestBlockNpc(BlockNpcData blockData,
                                        TransformD renderTransform,
                                        class_4587 matrices,
                                        class_11659 renderCommands,
                                        class_12075 cameraRenderState,
                                        int light) {
        if (blockData == null || blockData.blockState() == null || matrices == null || renderCommands == null || cameraRenderState == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.isChestLike(blockState)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_31975() == null) {
            return false;
        }

        class_11959 chestState = new class_11959();
        chestState.field_62673 = class_2338.field_10980;
        chestState.field_62674 = blockState;
        chestState.field_62675 = resolveChestBlockEntityType(blockState);
        chestState.field_62676 = light;
        chestState.field_62693 = resolveChestType(blockState);
        chestState.field_62695 = resolveChestYaw(blockState);
        chestState.field_62696 = resolveChestVariant(blockState);
        // The stored lid angle in degrees is converted to the progress value the chest renderer
        // expects; without special data the lid is shut.
        chestState.field_62694 = blockData.specialData() != null
                ? BlockNpcSpecialData.angleDegreesToVanillaProgress(blockData.specialData().chestLidAngleDegrees())
                : 0.0F;

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            matrices.method_46416(-0.5F, 0.0F, -0.5F);
            client.method_31975().method_3555(chestState, matrices, renderCommands, cameraRenderState);
            return true;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * class_2336 and class_2531 get their own block entity types; every other chest-like block
     * uses field_11914.
     */
    private static class_2591<?> resolveChestBlockEntityType(class_2680 state) {
        if (state != null && state.method_26204() instanceof class_2336) {
            return class_2591.field_11901;
        }
        if (state != null && state.method_26204() instanceof class_2531) {
            return class_2591.field_11891;
        }
        return class_2591.field_11914;
    }

    /**
     * Blocks without the chest type property render as field_12569.
     */
    private static class_2745 resolveChestType(class_2680 state) {
        if (state != null
                && state.method_26204() instanceof class_2281
                && state.method_28498(class_2281.field_10770)) {
            return state.method_11654(class_2281.field_10770);
        }
        return class_2745.field_12569;
    }

    /**
     * Facing defaults to field_11035 when neither chest property is present.
     */
    private static float resolveChestYaw(class_2680 state) {
        class_2350 facing = class_2350.field_11035;
        if (state != null && state.method_26204() instanceof class_2281 && state.method_28498(class_2281.field_10768)) {
            facing = state.method_11654(class_2281.field_10768);
        } else if (state != null && state.method_26204() instanceof class_2336 && state.method_28498(class_2336.field_10966)) {
            facing = state.method_11654(class_2336.field_10966);
        }
        return facing.method_10144();
    }

    /**
     * Order matters: class_2336 always wins, then the class_826 check overrides trapped and copper
     * variants alike.
     */
    private static class_11959.class_11960 resolveChestVariant(class_2680 state) {
        if (state == null) {
            return class_11959.class_11960.field_62704;
        }
        if (state.method_26204() instanceof class_2336) {
            return class_11959.class_11960.field_62697;
        }
        if (class_826.method_65559()) {
            return class_11959.class_11960.field_62698;
        }
        if (state.method_26204() instanceof class_2531) {
            return class_11959.class_11960.field_62699;
        }
        if (state.method_26204() instanceof class_11582 copperChest) {
            // The switch has no default, so every value of the copper chest's state must be listed
            // here.
            return switch (copperChest.method_72601()) {
                case field_28704 -> class_11959.class_11960.field_62700;
                case field_28705 -> class_11959.class_11960.field_62701;
                case field_28706 -> class_11959.class_11960.field_62702;
                case field_28707 -> class_11959.class_11960.field_62703;
            };
        }
        return class_11959.class_11960.field_62704;
    }

    private static class_2680 resolveBlockState(RalriLioData data) {
        if (data == null || data.model() == null || data.model().blockData() == null) {
            return null;
        }
        BlockNpcData blockData = data.model().blockData();
        return blockData.blockState();
    }

    /**
     * Draws a custom model through the command queue; editor and GUI previews use an immediate
     * queue instead. Returns early when the model id is not registered.
     */
    private void renderCustomModel(State state,
                                   class_4587 matrices,
                                   class_11659 renderCommands,
                                   RalriLioData data) {
        if (state == null || data == null || data.model() == null || renderCommands == null || matrices == null) {
            return;
        }

        String modelId = data.model().entityId();
        CustomModelDefinition model = CustomModelManager.getModel(modelId).orElse(null);
        if (model == null) {
            return;
        }

        CustomModelMesh mesh = CustomModelManager.getOrBuildMesh(model);
        PoseData renderPose = resolveCommandPlaybackCustomModelPose(state.entity, data);
        float bodyAlpha = resolveBodyAlpha(data);
        boolean hideBody = shouldHideBody(data, bodyAlpha, state.entity);
        float hitTintStrength = resolveHitTintStrength(data);
        int overlay = resolveHitOverlay(hitTintStrength);
        int bodyTint = resolveBodyTint(data, state.entity);
        // Tint alpha scales body alpha, so a fully transparent tint hides the body just as hiding
        // it would.
        float tintedBodyAlpha = bodyAlpha * tintAlpha(bodyTint);
        boolean drawBody = !hideBody && tintedBodyAlpha > 0f;
        boolean debugPivots = RalriLioEditorState.isMobBoneDebugEnabled();
        boolean debugCustom = CustomModelDebug.isEnabled();
        boolean debugOverlay = CustomModelDebug.isOverlayEnabled();
        // When the body is hidden and pivot debug is off, nothing is drawn, including the node
        // overlay.
        if (!drawBody && !debugPivots) {
            return;
        }

        // A live entity supplies its transform interpolated by tickDelta; without one the stored
        // data transform is used.
        TransformD renderTransform = state.entity != null
                ? state.entity.getRenderTransform(state.tickDelta)
                : data.transform();
        Set<String> hiddenBones = resolveHiddenParts(data, state.entity);
        int textureAnimationFrame = resolveCustomTextureAnimationFrame(data);
        PreviewImmediateQueue previewQueue = isEditorContext() || isGuiPreviewRenderContext()
                ? createPreviewImmediateQueue(renderCommands)
                : null;
        class_11785 queue = previewQueue != null ? previewQueue.renderQueue() : renderCommands.method_73529(0);

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            CustomModelRenderSpace.applyJavaEntityBaseTransform(matrices, model);
            if (drawBody) {
                if (model.hasAdditionalTextureSlots()) {
                    // Each renderable slot gets its own texture, layer and draw; slots with no
                    // path are skipped.
                    for (CustomModelDefinition.TextureSlot slot : model.getRenderableTextureSlots()) {
                        if (slot == null || slot.path() == null) {
                            continue;
                        }
                        class_2960 texture = model.ensureTextureLoaded(class_310.method_1551(), slot, textureAnimationFrame);
                        class_1921 renderLayer = resolveCustomModelRenderLayer(texture, tintedBodyAlpha, slot.emissive());
                        // Emissive slots use a fixed light value instead of the entity's light.
                        int renderLight = slot.emissive() ? 15728880 : state.field_61820;
                        queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
                            class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
                            finalConsumer = TintingVertexConsumer.wrap(finalConsumer, bodyTint);
                            if (debugCustom) {
                                logCustomRenderDebug(state.entity, model, texture, renderLayer, finalConsumer, renderTransform);
                            }
                            // The queued entry's pose and normal matrices are copied into a fresh
                            // stack, so bone transforms applied during rendering stay local to
                            // this draw.
                            class_4587 localMatrices = new class_4587();
                            class_4587.class_4665 localEntry = localMatrices.method_23760();
                            localEntry.method_23761().set(entry.method_23761());
                            localEntry.method_23762().set(entry.method_23762());
                            CustomModelRenderer.render(model, mesh, renderPose, localMatrices, finalConsumer, renderLight, overlay, hiddenBones, true, null, slot.key());
                            if (debugCustom) {
                                CustomModelRenderer.renderDebugCube(localMatrices, finalConsumer, renderLight, overlay, 1.0f);
                            }
                        });
                    }
                } else {
                    class_2960 texture = model.ensureTextureLoaded(class_310.method_1551(), textureAnimationFrame);
                    class_1921 renderLayer = resolveCustomModelRenderLayer(texture, tintedBodyAlpha, false);
                    queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
                        class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
                        finalConsumer = TintingVertexConsumer.wrap(finalConsumer, bodyTint);
                        if (debugCustom) {
                            logCustomRenderDebug(state.entity, model, texture, renderLayer, finalConsumer, renderTransform);
                        }
                        class_4587 localMatrices = new class_4587();
                        class_4587.class_4665 localEntry = localMatrices.method_23760();
                        localEntry.method_23761().set(entry.method_23761());
                        localEntry.method_23762().set(entry.method_23762());
                        CustomModelRenderer.render(model, mesh, renderPose, localMatrices, finalConsumer, state.field_61820, overlay, hiddenBones, true, null);
                        if (debugCustom) {
                            CustomModelRenderer.renderDebugCube(localMatrices, finalConsumer, state.field_61820, overlay, 1.0f);
                        }
                    });
                }
                // A separate emissive pass runs only for single-texture models; slot models mark
                // emissive slots themselves.
                class_2960 emissiveTexture = model.hasAdditionalTextureSlots()
                        ? null
                        : model.ensureEmissiveTextureLoaded(class_310.method_1551());
                if (emissiveTexture != null) {
                    class_1921 emissiveLayer = class_12249.method_76000(emissiveTexture);
                    queue.method_73483(matrices, emissiveLayer, (entry, consumer) -> {
                        class_4588 finalConsumer = TintingVertexConsumer.wrap(consumer, bodyTint);
                        class_4587 localMatrices = new class_4587();
                        class_4587.class_4665 localEntry = localMatrices.method_23760();
                        localEntry.method_23761().set(entry.method_23761());
                        localEntry.method_23762().set(entry.method_23762());
                        // This pass ignores body alpha and uses only the tint.
                        CustomModelRenderer.render(model, mesh, renderPose, localMatrices, finalConsumer, 15728880, overlay, hiddenBones, true, null);
                    });
                }
            }
            // Pivots and the node overlay draw even when the body is hidden, as long as the early
            // return above did not fire.
            if (debugPivots) {
                class_1921 debugLayer = NpcStudioGizmoRenderLayer.gizmoOverlay();
                queue.method_73483(matrices, debugLayer, (entry, consumer) -> {
                    class_4587 localMatrices = new class_4587();
                    class_4587.class_4665 localEntry = localMatrices.method_23760();
                    localEntry.method_23761().set(entry.method_23761());
                    localEntry.method_23762().set(entry.method_23762());
                    CustomModelRenderer.renderPivots(model, renderPose, localMatrices, consumer, 0.04f);
                });
            }
            if (debugOverlay) {
                class_1921 debugLayer = NpcStudioGizmoRenderLayer.gizmoOverlay();
                queue.method_73483(matrices, debugLayer, (entry, consumer) -> {
                    class_4587 localMatrices = new class_4587();
                    class_4587.class_4665 localEntry = localMatrices.method_23760();
                    localEntry.method_23761().set(entry.method_23761());
                    localEntry.method_23762().set(entry.method_23762());
                    CustomModelRenderer.renderNodeOverlay(model, renderPose, localMatrices, consumer, 0.04f);
                });
            }
        } finally {
            // The matrix is popped and the preview buffers are flushed and closed even when
            // drawing throws.
            matrices.method_22909();
            if (previewQueue != null) {
                previewQueue.close();
            }
        }
    }

    /**
     * Returns the stored pose, or PoseData.DEFAULT when there is none. Imported clip frames are
     * sampled only while command playback of kind "imported" targets this same model id.
     */
    private static PoseData resolveCommandPlaybackCustomModelPose(RalriLioEntity entity, RalriLioData data) {
        if (data == null || data.pose() == null || data.animationStates() == null || data.model() == null) {
            return data != null && data.pose() != null ? data.pose() : PoseData.DEFAULT;
        }
        AnimationStates states = data.animationStates();
        if (!states.hasCommandPlayback()
                || !"imported".equals(states.commandPlaybackKind())
                || !data.model().entityId().equals(states.importedAnimationModelId())) {
            return data.pose();
        }

        ImportedAnimationLibrary library = ImportedAnimationRegistry.get(states.importedAnimationModelId());
        // A missing library or clip falls back to the stored pose without error.
        if (library == null || library.getClip(states.importedAnimationClipName()) == null) {
            return data.pose();
        }

        float frameSeconds = resolveCommandPlaybackImportedFrameSeconds(entity, states);
        Map<String, TransformF> sampled = library.sampleFrame(states.importedAnimationClipName(), frameSeconds);
        if (sampled == null || sampled.isEmpty()) {
            return data.pose();
        }

        PoseData pose = data.pose();
        // The insertion-ordered copy keeps the stored bone order. Sampled bones replace stored
        // ones with the same name, and new names are appended after them.
        Map<String, TransformF> updatedBones = new LinkedHashMap<>(pose.bones());
        boolean changed = false;
        for (Map.Entry<String, TransformF> entry : sampled.entrySet()) {
            String bone = entry.getKey();
            TransformF transform = entry.getValue();
            // Blank bone names and null transforms in the sample are skipped.
            if (bone == null || bone.isBlank() || transform == null) {
                continue;
            }
            updatedBones.put(bone, transform);
            changed = true;
        }
        // If no sampled entry was usable, the original pose instance is returned unchanged.
        if (!changed) {
            return pose;
        }
        return new PoseData(
                pose.unitsRotation(),
                pose.unitsPosition(),
                pose.parts(),
                updatedBones,
                pose.parentOverrides()
        );
    }

    /**
     * Renders the vanilla entity model resolved from the NPC's model data.
     * Lightning models are delegated to {@link #renderLightningModel}.
     */
    private void renderVanillaEntityModel(State state, class_4587 matrices, class_11659 renderCommands,
            class_12075 cameraState, RalriLioData data) {
        // Nothing has been pushed or allocated yet, so an early return leaves no state to undo.
        if (state == null || state.entity == null || data == null || data.model() == null) return;
        class_2960 entityTypeId = resolveModelEntityId(data);
        if (entityTypeId == null) return;
        if (LightningNpcPatterns.isLightningModel(entityTypeId)) {
            // An alphaScale of 1.0 leaves the body alpha from the data unscaled. A hidden body
            // draws no bolt, as its mask does.
            if (!shouldHideBody(data, resolveBodyAlpha(data), state.entity)) {
                renderLightningModel(state, matrices, renderCommands, data, 1.0f);
            }
            return;
        }

        class_1297 modelEntity = getOrCreateModelEntity(state.entity, entityTypeId, data.model().entityVariant());
        if (modelEntity == null) {
            return;
        }

        // The age is computed once and shared by the entity sync and every deterministic state
        // step, so all of them use the same animation time.
        float mobAnimationAge = resolveMobAnimationAge(state.entity, data, state.tickDelta);
        EquipmentData renderEquipment = resolveVisibleEquipment(data, state.entity);
        syncModelEntity(modelEntity, state.entity, mobAnimationAge);
        syncModelEntityEquipment(modelEntity, renderEquipment);
        syncHeldItemUseState(modelEntity, renderEquipment);
        if (modelEntity instanceof class_1547 skeletonMob) {
            skeletonMob.method_19540(shouldForceSkeletonBowAttack(renderEquipment));
        }

        class_897<class_1297, class_10017> renderer =
            (class_897<class_1297, class_10017>) class_310.method_1551()
                .method_1561()
                .method_3953(modelEntity);

        class_10017 renderState = renderer.method_62425(modelEntity, state.tickDelta);
        // These steps edit the extracted render state, so they must run after method_62425 and
        // before the entity is rendered.
        applyDeterministicNpcAnimationState(renderState, mobAnimationAge);
        applyLocomotionDeterministicRenderState(modelEntity, renderState, mobAnimationAge);
        applySpecialDeterministicRenderState(modelEntity, renderState, mobAnimationAge, renderEquipment);
        applyPersistentMobPoseState(renderState, data);
        applyDeterministicBipedHeldItemState(renderState, state.entity, renderEquipment);
        rebuildMobHeldItemRenderStates(renderState, state.entity, renderEquipment);

        boolean suppressVanillaHeldItems = false;
        class_922<?, ?, ?> livingRenderer = null;
        class_583<?> heldItemModel = null;
        class_10042 heldItemRenderState = null;
        MobHeldItemAttachmentStrategy heldItemStrategy = null;
        EquipmentSlotData mobMainSlot = null;
        EquipmentSlotData mobOffSlot = null;
        // The custom held-item path needs a living render state and a class_922 renderer whose
        // model the accessor can expose. Otherwise the vanilla held items stay as they are.
        if (renderState instanceof class_10042 livingRenderState
                && renderer instanceof class_922<?, ?, ?> rendererWithModel) {
            class_583<?> livingModel = ((LivingEntityRendererAccessor) rendererWithModel).ralrilio$getModel();
            MobHeldItemAttachmentStrategy customStrategy = resolveMobHeldItemAttachmentStrategy(livingModel, livingRenderState);
            EquipmentData equipmentForItems = renderEquipment;
            mobMainSlot = resolveHandSlot(equipmentForItems.mainhand(), state.entity, class_1268.field_5808);
            mobOffSlot = resolveHandSlot(equipmentForItems.offhand(), state.entity, class_1268.field_5810);
            if (shouldUseCustomMobHeldItemRender(customStrategy, mobMainSlot, mobOffSlot)) {
                livingRenderer = rendererWithModel;
                heldItemModel = livingModel;
                heldItemRenderState = livingRenderState;
                heldItemStrategy = customStrategy;
                suppressVanillaHeldItems = true;
                customStrategy.beforeEntityRender(livingRenderState);
            }
        }
        // The model entity's state takes field_61820 from this NPC's state. The same value is
        // passed to the custom held-item render.
        renderState.field_61820 = state.field_61820;

        float bodyAlpha = resolveBodyAlpha(data);
        boolean hideBody = shouldHideBody(data, bodyAlpha, state.entity);
        int bodyTint = resolveBodyTint(data, state.entity);
        float tintAlpha = tintAlpha(bodyTint);
        // Tint alpha scales body alpha. For example, bodyAlpha 0.5 with tint alpha 0.5 gives 0.25,
        // which sets field_53333 below. Note that needsVisualModifiers tests bodyAlpha alone.
        float effectiveAlpha = bodyAlpha * tintAlpha;
        float hitFlashStrength = resolveHitTintStrength(data);
        int hitOverlay = resolveHitOverlay(hitFlashStrength);
        boolean vanillaInvisible = state.entity != null && state.entity.method_5767();
        // 0.999 rather than 1.0 treats alphas a hair under one as opaque. A hidden body is invisible
        // to the player as well, so the renderer draws no body layer and only the gear shows.
        if (renderState instanceof class_10042 livingState && (effectiveAlpha < 0.999f || vanillaInvisible || hideBody)) {
            livingState.field_53333 = true;
            livingState.field_53461 = vanillaInvisible || hideBody;
        }
        TransformD renderTransform = state.entity.getRenderTransform(state.tickDelta);
        MobModelPartRegistry baseRegistry = MobModelPartRegistryManager.getRegistry(data.model().entityId(), renderer);
        Set<String> hiddenParts = resolveHiddenParts(data, state.entity);
        boolean mobBoneDebugEnabled = RalriLioEditorState.isMobBoneDebugEnabled();
        Map<String, TransformF> mobTransforms = resolveMobRenderTransforms(baseRegistry, data.pose());
        MobPoseRenderContext mobContext = null;
        // A pose context is only built when a registry exists and there is something for it to do.
        // It is popped in the finally block only when it was pushed here.
        if (baseRegistry != null
                && (!mobTransforms.isEmpty() || (hiddenParts != null && !hiddenParts.isEmpty())
                        || mobBoneDebugEnabled || suppressVanillaHeldItems)) {
            mobContext = new MobPoseRenderContext(
                    baseRegistry,
                    mobTransforms,
                    hiddenParts,
                    null,
                    true,
                    true,
                    true,
                    System.nanoTime()
            );
            MobPoseRenderContext.push(mobContext);
        }

        applyDragonPoseState(renderState, baseRegistry, mobTransforms, hiddenParts, null);
        class_11659 renderQueue = renderCommands;
        class_4597.class_4598 immediateConsumers = null;
        class_9799 immediateFallbackAllocator = null;
        ImmediateConsumerBuffers previewConsumerBuffers = null;
        // A tint of -1 has every channel at 0xFF and counts as no tint. Any of these conditions
        // routes drawing through the immediate consumers so the modifiers can be applied.
        boolean needsVisualModifiers = hideBody
                || bodyAlpha < 0.999f
                || hitOverlay != class_4608.field_21444
                || bodyTint != -1;
        boolean guiPreviewContext = isGuiPreviewRenderContext();
        boolean useImmediateQueue = guiPreviewContext
                || needsVisualModifiers
                || mobContext != null
                || suppressVanillaHeldItems;
        if (useImmediateQueue) {
            if (guiPreviewContext) {
                // GUI previews get ordered per-layer buffers. Other immediate draws get a single
                // allocator sized 262144. Both are released in the finally block.
                previewConsumerBuffers = createOrderedItemImmediateConsumers();
                immediateConsumers = previewConsumerBuffers.consumers();
            } else {
                immediateFallbackAllocator = new class_9799(262144);
                immediateConsumers = class_4597.method_22991(immediateFallbackAllocator);
            }
            class_4597 previewConsumers = immediateConsumers;
            if (needsVisualModifiers) {
                previewConsumers = wrapConsumersWithVisualModifiers(
                        immediateConsumers,
                        bodyAlpha,
                        hitOverlay,
                        bodyTint
                );
            }
            // From here on everything, including custom held items, draws into the wrapped
            // consumers instead of the caller's renderCommands.
            renderQueue = wrapImmediateItemQueue(renderCommands, previewConsumers, guiPreviewContext, false);
        }

        // The entry captured before method_22903 is what popToSavedEntry returns to. Transforms
        // applied below therefore do not reach the caller, even if rendering throws.
        class_4587.class_4665 savedTop = matrices.method_23760();
        matrices.method_22903();

        applyGlobalEntityTransform(matrices, renderTransform);
        applyModelRendererOrigin(matrices, modelEntity);
        // The cleanup order matters: the strategy hook first, then the matrices, then the pose
        // snapshots are restored before the context is popped. The consumers are flushed before
        // their buffers and allocator are closed.
        try {
            // The capture root is prepared before the entity renders, while the matrices already
            // hold the global and origin transforms.
            if (mobContext != null && suppressVanillaHeldItems && livingRenderer != null && heldItemRenderState != null) {
                prepareMobHeldItemCaptureRoot(mobContext, matrices, livingRenderer, heldItemRenderState);
            }
            renderEntityWithEndermanCarriedBlockTransform(renderer, renderState, matrices, renderQueue, cameraState, renderEquipment);
            // Held items are drawn after the body into the same queue, so they receive the same
            // alpha, overlay and tint modifiers.
            if (suppressVanillaHeldItems
                    && heldItemModel != null
                    && heldItemRenderState != null
                    && heldItemStrategy != null) {
                renderMobHeldItemsCustom(
                        renderQueue,
                        matrices,
                        state.field_61820,
                        data,
                        state.entity,
                        mobMainSlot,
                        mobOffSlot,
                        livingRenderer,
                        heldItemModel,
                        heldItemRenderState,
                        heldItemStrategy,
                        hideBody,
                        bodyAlpha
                );
            }
        } finally {
            if (suppressVanillaHeldItems && heldItemStrategy != null) {
                heldItemStrategy.afterEntityRender();
            }
            popToSavedEntry(matrices, savedTop);
            if (mobContext != null) {
                MobPoseRenderContext.restoreDeferredSnapshots();
                MobPoseRenderContext.pop();
            }
            if (immediateConsumers != null) {
                immediateConsumers.method_22993();
            }
            if (previewConsumerBuffers != null) {
                previewConsumerBuffers.close();
            }
            if (immediateFallbackAllocator != null) {
                immediateFallbackAllocator.close();
            }
        }
    }

    /**
     * Offsets the interpolated entity position by the transform position, which is stored in 1/16
     * units. For example, pos (16, 8, 0) adds (1, 0.5, 0). Falls back to data.transform() when the
     * entity has no render transform.
     */
    private static class_243 resolveRenderedEntityPosition(RalriLioEntity npc, RalriLioData data, float tickDelta) {
        if (npc == null) {
            return class_243.field_1353;
        }
        class_243 entityPos = npc.method_30950(tickDelta);
        TransformD renderTransform = npc.getRenderTransform(tickDelta);
        if (renderTransform == null && data != null) {
            renderTransform = data.transform();
        }
        Double3 position = renderTransform != null ? renderTransform.pos() : null;
        if (position == null) {
            return entityPos;
        }
        return entityPos.method_1031(position.x() * MODEL_UNIT, position.y() * MODEL_UNIT, position.z() * MODEL_UNIT);
    }

    /**
     * Copies both matrices of the entry in place. Null arguments are ignored.
     */
    private static void copyMatrixEntry(class_4587.class_4665 target, class_4587.class_4665 source) {
        if (target == null || source == null) {
            return;
        }
        target.method_23761().set(source.method_23761());
        target.method_23762().set(source.method_23762());
    }

    /**
     * A missing pose or missing bone resolves to TransformF.DEFAULT. Each overlay part receives
     * the same transform as its limb so the two stay aligned.
     */
    private static void applyRiggedPlayerLimbTransforms(class_591 model, RalriLioEntity entity) {
        if (!(model instanceof RiggedPlayerEntityModel rigged) || entity == null || entity.getData() == null) {
            return;
        }
        PoseData pose = entity.getData().pose();
        Map<String, TransformF> bones = pose != null && pose.bones() != null ? pose.bones() : Map.of();
        applyRiggedBoneTransform(rigged.leftElbow, rigged.leftSleeveElbow, bones.get("elbow_l"), entity, "elbow_l");
        applyRiggedBoneTransform(rigged.rightElbow, rigged.rightSleeveElbow, bones.get("elbow_r"), entity, "elbow_r");
        applyRiggedBoneTransform(rigged.leftKnee, rigged.leftPantsKnee, bones.get("knee_l"), entity, "knee_l");
        applyRiggedBoneTransform(rigged.rightKnee, rigged.rightPantsKnee, bones.get("knee_r"), entity, "knee_r");
    }

    /**
     * Same four bones, taken from an ArmorPose with no entity.
     */
    private static void applyRiggedPlayerLimbTransforms(class_591 model, ArmorPose pose) {
        if (!(model instanceof RiggedPlayerEntityModel rigged) || pose == null) {
            return;
        }
        applyRiggedBoneTransform(rigged.leftElbow, rigged.leftSleeveElbow, pose.elbowLPose(), null, "elbow_l");
        applyRiggedBoneTransform(rigged.rightElbow, rigged.rightSleeveElbow, pose.elbowRPose(), null, "elbow_r");
        applyRiggedBoneTransform(rigged.leftKnee, rigged.leftPantsKnee, pose.kneeLPose(), null, "knee_l");
        applyRiggedBoneTransform(rigged.rightKnee, rigged.rightPantsKnee, pose.kneeRPose(), null, "knee_r");
    }

    private static void applyRiggedBoneTransform(
            class_630 part,
            class_630 overlayPart,
            TransformF pose,
            RalriLioEntity entity,
            String boneId
    ) {
        TransformF safePose = pose != null ? pose : TransformF.DEFAULT;
        applyPartTransform(part, safePose, null, false, entity, boneId);
        applyPartTransform(overlayPart, safePose, null, false, entity, boneId);
    }

    private void renderLightningModel(State state, class_4587 matrices, class_11659 renderCommands, RalriLioData data, float alphaScale) {
        if (state == null || matrices == null || renderCommands == null || data == null || data.model() == null) {
            return;
        }
        long seed = LightningNpcPatterns.resolveSeed(
                data.model().entityVariant(),
                state.entity != null ? state.entity.method_5667() : null
        );
        // The alpha is clamped to 0..1. Fully transparent bolts return before the matrices or any
        // queue are touched.
        float renderAlpha = class_3532.method_15363(resolveBodyAlpha(data) * alphaScale, 0.0f, 1.0f);
        if (renderAlpha <= 0.0f) {
            return;
        }
        int bodyTint = resolveBodyTint(data, state.entity);
        // Only the RGB bytes of the tint are used. With bodyTint -1 the colour is (0.45, 0.45,
        // 0.5).
        float red = 0.45f * (((bodyTint >> 16) & 0xFF) / 255.0f);
        float green = 0.45f * (((bodyTint >> 8) & 0xFF) / 255.0f);
        float blue = 0.5f * ((bodyTint & 0xFF) / 255.0f);

        // Without an entity, the stored data transform is used directly.
        TransformD renderTransform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        // Editor and GUI previews draw through a private queue, which is closed after the matrices
        // are restored.
        PreviewImmediateQueue previewQueue = (isEditorContext() || isGuiPreviewRenderContext())
                ? createPreviewImmediateQueue(renderCommands)
                : null;
        class_11659 queue = previewQueue != null ? previewQueue.queue() : renderCommands;

        class_4587.class_4665 savedTop = matrices.method_23760();
        matrices.method_22903();
        applyGlobalEntityTransform(matrices, renderTransform);
        try {
            queue.method_73483(matrices, class_12249.method_76003(),
                    (entry, consumer) -> renderLightningGeometry(seed, entry, consumer, red, green, blue, renderAlpha));
        } finally {
            popToSavedEntry(matrices, savedTop);
            if (previewQueue != null) {
                previewQueue.close();
            }
        }
    }

    /**
     * Each branch segment is drawn as four quads. Their corner sign flags trace the sides of the
     * segment between its bottom and top widths.
     */
    private static void renderLightningGeometry(
            long seed,
            class_4587.class_4665 entry,
            class_4588 consumer,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        Matrix4f matrix = entry.method_23761();
        LightningNpcPatterns.forEachBranch(seed, (centerX, centerZ, y, topX, topZ, topWidth, bottomWidth) -> {
            drawLightningBranch(matrix, consumer, centerX, centerZ, y, topX, topZ, red, green, blue, topWidth, bottomWidth, false, false, true, false, alpha);
            drawLightningBranch(matrix, consumer, centerX, centerZ, y, topX, topZ, red, green, blue, topWidth, bottomWidth, true, false, true, true, alpha);
            drawLightningBranch(matrix, consumer, centerX, centerZ, y, topX, topZ, red, green, blue, topWidth, bottomWidth, true, true, false, true, alpha);
            drawLightningBranch(matrix, consumer, centerX, centerZ, y, topX, topZ, red, green, blue, topWidth, bottomWidth, false, true, false, false, alpha);
        });
    }

    /**
     * Uses the same branch pattern and corner flags as renderLightningGeometry, so the mask
     * matches the coloured bolt exactly.
     */
    private static void renderLightningMaskGeometry(
            long seed,
            class_4587.class_4665 entry,
            class_4588 consumer,
            int light
    ) {
        Matrix4f matrix = entry.method_23761();
        LightningNpcPatterns.forEachBranch(seed, (centerX, centerZ, y, topX, topZ, topWidth, bottomWidth) -> {
            drawLightningMaskBranch(entry, matrix, consumer, light, centerX, centerZ, y, topX, topZ, topWidth, bottomWidth, false, false, true, false);
            drawLightningMaskBranch(entry, matrix, consumer, light, centerX, centerZ, y, topX, topZ, topWidth, bottomWidth, true, false, true, true);
            drawLightningMaskBranch(entry, matrix, consumer, light, centerX, centerZ, y, topX, topZ, topWidth, bottomWidth, true, true, false, true);
            drawLightningMaskBranch(entry, matrix, consumer, light, centerX, centerZ, y, topX, topZ, topWidth, bottomWidth, false, true, false, false);
        });
    }

    private static void drawLightningMaskBranch(
            class_4587.class_4665 entry,
            Matrix4f matrix,
            class_4588 consumer,
            int light,
            float centerX,
            float centerZ,
            int y,
            float topX,
            float topZ,
            float topWidth,
            float bottomWidth,
            boolean topPositiveX,
            boolean topPositiveZ,
            boolean bottomPositiveX,
            boolean bottomPositiveZ
    ) {
        // y counts segments of 16 units each. For example, y = 2 spans 32 to 48.
        float bottomY = y * 16.0f;
        float topY = (y + 1) * 16.0f;
        addQuad(consumer, entry, matrix, light,
                centerX + (topPositiveX ? bottomWidth : -bottomWidth), bottomY, centerZ + (topPositiveZ ? bottomWidth : -bottomWidth),
                topX + (topPositiveX ? topWidth : -topWidth), topY, topZ + (topPositiveZ ? topWidth : -topWidth),
                topX + (bottomPositiveX ? topWidth : -topWidth), topY, topZ + (bottomPositiveZ ? topWidth : -topWidth),
                centerX + (bottomPositiveX ? bottomWidth : -bottomWidth), bottomY, centerZ + (bottomPositiveZ ? bottomWidth : -bottomWidth),
                0.0f, 1.0f, 0.0f);
    }

    private static void drawLightningBranch(
            Matrix4f matrix,
            class_4588 consumer,
            float centerX,
            float centerZ,
            int y,
            float topX,
            float topZ,
            float red,
            float green,
            float blue,
            float topWidth,
            float bottomWidth,
            boolean topPositiveX,
            boolean topPositiveZ,
            boolean bottomPositiveX,
            boolean bottomPositiveZ,
            float alphaScale
    ) {
        // Every vertex uses 30% of the given alpha. For example, 1.0 becomes 0.3.
        float alpha = 0.3f * alphaScale;
        consumer.method_22918(matrix, centerX + (topPositiveX ? bottomWidth : -bottomWidth), y * 16.0f, centerZ + (topPositiveZ ? bottomWidth : -bottomWidth)).method_22915(red, green, blue, alpha);
        consumer.method_22918(matrix, topX + (topPositiveX ? topWidth : -topWidth), (y + 1) * 16.0f, topZ + (topPositiveZ ? topWidth : -topWidth)).method_22915(red, green, blue, alpha);
        consumer.method_22918(matrix, topX + (bottomPositiveX ? topWidth : -topWidth), (y + 1) * 16.0f, topZ + (bottomPositiveZ ? topWidth : -topWidth)).method_22915(red, green, blue, alpha);
        consumer.method_22918(matrix, centerX + (bottomPositiveX ? bottomWidth : -bottomWidth), y * 16.0f, centerZ + (bottomPositiveZ ? bottomWidth : -bottomWidth)).method_22915(red, green, blue, alpha);
    }

    private static class_4597 wrapConsumersWithVisualModifiers(
            class_4597 base,
            float bodyAlpha,
            int overlayUv,
            int tint
    ) {
        // A null base yields null. A base with no modifiers is returned unchanged.
        if (base == null) {
            return null;
        }

        // These thresholds match needsVisualModifiers in renderVanillaEntityModel.
        boolean needsAlpha = bodyAlpha < 0.999f;
        boolean needsOverlay = overlayUv != class_4608.field_21444;
        boolean needsTint = tint != -1;
        if (!needsAlpha && !needsOverlay && !needsTint) {
            return base;
        }

        return layer -> {
            class_4588 consumer = base.method_73477(layer);
            // The overlay consumer carries the alpha itself, so applyVisualModifiers is used only
            // when there is no overlay. The tint wrapper is applied on every path.
            if (needsOverlay) {
                float overlayAlpha = needsAlpha ? bodyAlpha : 1.0f;
                consumer = new SchematicVertexConsumer(consumer, overlayAlpha, overlayUv);
            } else if (needsAlpha) {
                consumer = applyVisualModifiers(consumer, bodyAlpha);
            }
            return TintingVertexConsumer.wrap(consumer, tint);
        };
    }

    /**
     * Resolves the animation age for the model entity: zero without animation states,
     * otherwise the command playback phase when it is finite.
     */
    private static float resolveMobAnimationAge(RalriLioEntity npc, RalriLioData data, float tickDelta) {
        if (data == null || data.animationStates() == null) {
            return 0f;
        }
        AnimationStates animationStates = data.animationStates();
        float commandPlaybackPhaseTicks = resolveCommandPlaybackMobPhaseTicks(npc, animationStates);
        // A NaN or infinite phase falls through to 0.
        if (Float.isFinite(commandPlaybackPhaseTicks)) {
            return commandPlaybackPhaseTicks;
        }
        return 0f;
    }

    /**
     * Mob phase in ticks for the current frame. In a "mob_phase" playback, progress moves the
     * fraction from the from-fraction to the to-fraction, and the fraction then maps onto the
     * state's tick span. Example: from 0.25, to 0.75 and progress 0.5 give 0.5; with start 20 and
     * frame max 40 the phase is 20 + 40 * 0.5 = 40 before clampPhaseTicks. Null states give 0.
     */
    private static float resolveCommandPlaybackMobPhaseTicks(RalriLioEntity npc, AnimationStates states) {
        if (states == null) {
            return 0.0F;
        }
        if (states.hasCommandPlayback() && "mob_phase".equals(states.commandPlaybackKind())) {
            float progress = resolveCommandPlaybackProgress(npc, states);
            // A to-fraction below the from-fraction plays the span backwards.
            float fraction = states.commandPlaybackFromFraction()
                    + (states.commandPlaybackToFraction() - states.commandPlaybackFromFraction()) * progress;
            fraction = class_3532.method_15363(fraction, 0.0F, 1.0F);
            float phase = states.commandPlaybackMobStateStartTicks()
                    + states.commandPlaybackMobStateFrameMaxTicks() * fraction;
            return MobAnimationTimeline.clampPhaseTicks(phase);
        }
        // Outside a command playback, hold the stored phase.
        return states.mobPhaseTicks();
    }

    /**
     * Same mapping for "imported" playbacks, in seconds into the imported clip. Example: length
     * 2.0 and fraction 0.3 give 0.6. The result is never negative.
     */
    private static float resolveCommandPlaybackImportedFrameSeconds(RalriLioEntity npc, AnimationStates states) {
        if (states == null) {
            return 0.0F;
        }
        if (states.hasCommandPlayback() && "imported".equals(states.commandPlaybackKind())) {
            float progress = resolveCommandPlaybackProgress(npc, states);
            float fraction = states.commandPlaybackFromFraction()
                    + (states.commandPlaybackToFraction() - states.commandPlaybackFromFraction()) * progress;
            fraction = class_3532.method_15363(fraction, 0.0F, 1.0F);
            return Math.max(0.0F, states.commandPlaybackImportedLengthSeconds() * fraction);
        }
        return states.importedAnimationFrameSeconds();
    }

    /**
     * Null states, no playback or a duration of zero or less all count as finished (1.0), so
     * callers land on the to-fraction. In "loop" mode progress wraps and never reaches 1. Example:
     * 2500 ms elapsed over 1000 ms gives 0.5.
     */
    private static float resolveCommandPlaybackProgress(RalriLioEntity npc, AnimationStates states) {
        if (states == null || !states.hasCommandPlayback() || states.commandPlaybackDurationMillis() <= 0) {
            return 1.0F;
        }
        // Wall-clock milliseconds, not game ticks, so playback speed follows real time.
        long now = System.currentTimeMillis();
        long start = resolveCommandPlaybackClientStartMillis(npc, states, now);
        // A start later than now counts as zero elapsed, never as negative progress.
        long elapsed = Math.max(0L, now - start);
        int duration = Math.max(1, states.commandPlaybackDurationMillis());
        if ("loop".equals(states.commandPlaybackEndMode())) {
            return (float) (elapsed % duration) / (float) duration;
        }
        return class_3532.method_15363((float) elapsed / (float) duration, 0.0F, 1.0F);
    }

    /**
     * First sighting of a token records now; later frames with the same token reuse it. A new
     * token on the same NPC restarts the clock. A null npc, null states or no playback return now,
     * which gives zero elapsed.
     */
    private static long resolveCommandPlaybackClientStartMillis(RalriLioEntity npc, AnimationStates states, long now) {
        if (npc == null || states == null || !states.hasCommandPlayback()) {
            return now;
        }
        UUID id = npc.method_5667();
        ClientAnimationPlaybackClock current = COMMAND_PLAYBACK_CLOCKS.get(id);
        // Matching on the token, not on presence alone, restarts the clock when a new playback
        // replaces the old one.
        if (current != null && current.token() == states.commandPlaybackToken()) {
            return current.startMillis();
        }
        COMMAND_PLAYBACK_CLOCKS.put(id, new ClientAnimationPlaybackClock(states.commandPlaybackToken(), now));
        return now;
    }

    /**
     * Overwrites field_53328 with age and zeroes seven float fields on class_10042 states. The
     * pose then depends only on the age passed in. Other states get only the age.
     */
    private static void applyDeterministicNpcAnimationState(class_10017 renderState, float age) {
        if (renderState == null) {
            return;
        }
        renderState.field_53328 = age;
        if (renderState instanceof class_10042 livingState) {
            livingState.field_53450 = 0.0F;
            livingState.field_53451 = 0.0F;
            livingState.field_53447 = 0.0F;
            livingState.field_53448 = 0.0F;
            livingState.field_53449 = 0.0F;
            livingState.field_53452 = 0.0F;
            livingState.field_64688 = 0.0F;
        }
    }

    /**
     * Only WALK and RUN states with locomotion tuning change anything. Age and the two class_10042
     * fields come from the state's frame ticks. Example: frameTicks 10, ageScale 2 and phaseSpeed
     * 0.6 give age 20 and field_53450 6.0. A null entity, a non-class_10042 state, other modes or
     * missing tuning leave the state as it is.
     */
    private static void applyLocomotionDeterministicRenderState(class_1297 modelEntity, class_10017 renderState, float phaseTicks) {
        if (modelEntity == null || !(renderState instanceof class_10042 livingState)) {
            return;
        }
        MobAnimationCatalog.ResolvedState selection = resolveMobAnimationSelection(modelEntity, phaseTicks);
        if (selection == null || selection.state() == null || selection.state().locomotion() == null) {
            return;
        }
        MobAnimationCatalog.Mode mode = selection.state().mode();
        if (mode != MobAnimationCatalog.Mode.WALK && mode != MobAnimationCatalog.Mode.RUN) {
            return;
        }
        MobAnimationCatalog.LocomotionTuning tuning = selection.state().locomotion();
        float localAge = selection.frameTicks() * tuning.ageScale();
        renderState.field_53328 = localAge;
        livingState.field_53450 = selection.frameTicks() * tuning.phaseSpeed();
        livingState.field_53451 = tuning.swingAmplitude();
        // Only field_53376 ends up true. The other flags and field_53371 are reset.
        if (renderState instanceof class_10027 foxState) {
            foxState.field_53376 = true;
            foxState.field_53374 = false;
            foxState.field_53375 = false;
            foxState.field_53377 = false;
            foxState.field_53373 = false;
            foxState.field_53371 = 0.0F;
        }
    }

    /**
     * Maps the resolved mob state id onto per-type fields. One state can match several branches,
     * and each branch runs on its own. With no selection, stateId is "", startTick is 0 and both
     * tick values are 0. Every id check is then false, and no animation is passed true.
     */
    private static void applySpecialDeterministicRenderState(class_1297 modelEntity,
                                                             class_10017 renderState,
                                                             float phaseTicks,
                                                             EquipmentData equipment) {
        if (renderState == null) {
            return;
        }
        // Runs for every non-null state, before any type branch.
        ArmorStandPropSupport.stabilizeRenderState(renderState);
        if (renderState instanceof class_11262 happyGhastState && equipment != null) {
            EquipmentSlotData bodySlot = equipment.body();
            // Only a body item with tag class_3489.field_59663 touches the flag. stateIndex 1 or
            // more sets it and 0 clears it. Otherwise the flag is left unchanged.
            if (bodySlot != null && bodySlot.item() != null && bodySlot.item().method_31573(class_3489.field_59663)) {
                happyGhastState.field_59979 = bodySlot.stateIndex() >= 1;
            }
        }
        // Sanitized once and reused for the selection, the class_10031 fields and the class_10015
        // fields, so all of them see the same phase.
        float safePhase = DragonRenderPoseUtil.sanitizePhaseTicks(phaseTicks);
        MobAnimationCatalog.ResolvedState selection = resolveMobAnimationSelection(modelEntity, safePhase);
        String entityPath = resolveMobAnimationEntityPath(modelEntity);
        String stateId = selection != null && selection.state() != null ? selection.state().id() : "";
        int startTick = selection != null ? selection.startTick() : 0;
        float durationTicks = selection != null ? selection.durationTicks() : 0.0F;
        float frameTicks = selection != null ? selection.frameTicks() : 0.0F;
        // True for both "shooting" and "angry".
        boolean ghastAngryFace = isGhastAngryFaceState(stateId);

        // "primed" writes the ticks left in the state. Example: duration 80 and frame 30 give 50.
        // Any other state writes -1.
        if (renderState instanceof class_10046 tntMinecartState) {
            tntMinecartState.field_53492 = "primed".equals(stateId)
                    ? class_3532.method_15363(durationTicks - frameTicks, 0.0F, durationTicks)
                    : -1.0F;
        }
        if (renderState instanceof class_9997 armadilloState) {
            // Each animation is passed true only for its own id, so at most one per type runs. All
            // of them share startTick.
            setAnimationStateRunning(armadilloState.field_53243, "rolling".equals(stateId), startTick);
            setAnimationStateRunning(armadilloState.field_53242, "unrolling".equals(stateId), startTick);
            setAnimationStateRunning(armadilloState.field_53244, "scared".equals(stateId), startTick);
        }
        if (renderState instanceof class_9996 allayState) {
            allayState.field_53237 = "dancing".equals(stateId) || "spinning".equals(stateId);
            allayState.field_53238 = "spinning".equals(stateId);
            allayState.field_53239 = "spinning".equals(stateId) ? frameTicks : 0.0F;
            allayState.field_53240 = 0.0F;
        }
        if (renderState instanceof class_10006 breezeState) {
            setAnimationStateRunning(breezeState.field_54963, "idle".equals(stateId), startTick);
            setAnimationStateRunning(breezeState.field_53285, "sliding".equals(stateId), startTick);
            setAnimationStateRunning(breezeState.field_53286, "sliding_back".equals(stateId), startTick);
            setAnimationStateRunning(breezeState.field_53287, "inhaling".equals(stateId), startTick);
            setAnimationStateRunning(breezeState.field_53284, "shooting".equals(stateId), startTick);
            setAnimationStateRunning(breezeState.field_53288, "long_jump".equals(stateId), startTick);
        }
        if (renderState instanceof class_10007 camelState) {
            setAnimationStateRunning(camelState.field_53295, "idle".equals(stateId), startTick);
            setAnimationStateRunning(camelState.field_53294, "stand_transition".equals(stateId), startTick);
            setAnimationStateRunning(camelState.field_53293, "sitting".equals(stateId), startTick);
            setAnimationStateRunning(camelState.field_53292, "sit_transition".equals(stateId), startTick);
            setAnimationStateRunning(camelState.field_53296, "dashing".equals(stateId), startTick);
        }
        if (renderState instanceof class_11679 copperGolemState) {
            setAnimationStateRunning(copperGolemState.field_61816, "getting_item".equals(stateId), startTick);
            setAnimationStateRunning(copperGolemState.field_61817, "getting_no_item".equals(stateId), startTick);
            setAnimationStateRunning(copperGolemState.field_61818, "dropping_item".equals(stateId), startTick);
            setAnimationStateRunning(copperGolemState.field_61819, "dropping_no_item".equals(stateId), startTick);
            setAnimationStateRunning(copperGolemState.field_61815, "spin_head".equals(stateId), startTick);
        }
        if (renderState instanceof class_10001 batState) {
            batState.field_53265 = "roosting".equals(stateId);
            setAnimationStateRunning(batState.field_53266, "flying".equals(stateId), startTick);
            setAnimationStateRunning(batState.field_53267, "roosting".equals(stateId), startTick);
        }
        if (renderState instanceof class_10338 creakingState) {
            setAnimationStateRunning(creakingState.field_54863, "attacking".equals(stateId), startTick);
            setAnimationStateRunning(creakingState.field_54862, "invulnerable".equals(stateId), startTick);
            setAnimationStateRunning(creakingState.field_55163, "crumbling".equals(stateId), startTick);
        }
        if (renderState instanceof class_10016 endermanState) {
            endermanState.field_53322 = "angry".equals(stateId);
            endermanState.field_53323 = resolveEndermanCarriedBlock(equipment);
        }
        if (renderState instanceof class_10021 evokerState) {
            boolean spellcasting = "spellcasting".equals(stateId);
            evokerState.field_53354 = spellcasting;
            if (renderState instanceof class_10035 illagerState) {
                // Spellcasting picks field_7212, otherwise field_7207. The remaining class_10035
                // fields are reset to fixed values.
                illagerState.field_53424 = spellcasting ? class_1543.class_1544.field_7212 : class_1543.class_1544.field_7207;
                illagerState.field_53422 = false;
                illagerState.field_53427 = 0.0F;
                illagerState.field_53426 = 0.0F;
                illagerState.field_53425 = 0;
            }
        }
        // Always clears field_53376, which the locomotion pass sets true. Whichever of the two
        // runs later decides that flag.
        if (renderState instanceof class_10027 foxState) {
            foxState.field_53376 = false;
            foxState.field_53374 = "sleeping".equals(stateId);
            foxState.field_53375 = "sitting".equals(stateId);
            foxState.field_53377 = "chasing".equals(stateId);
            foxState.field_53373 = "sneaking".equals(stateId);
            foxState.field_53371 = 0.0F;
        }
        if (renderState instanceof class_10028 frogState) {
            setAnimationStateRunning(frogState.field_53383, "idle".equals(stateId), startTick);
            setAnimationStateRunning(frogState.field_53381, "croaking".equals(stateId), startTick);
            setAnimationStateRunning(frogState.field_53382, "using_tongue".equals(stateId), startTick);
            setAnimationStateRunning(frogState.field_53380, "long_jump".equals(stateId), startTick);
        }
        if (renderState instanceof class_10029 ghastState) {
            ghastState.field_53386 = ghastAngryFace;
        }
        // The entity path limits these fields to the five listed ids.
        if (renderState instanceof class_10019 horseState
                && ("horse".equals(entityPath)
                || "donkey".equals(entityPath)
                || "mule".equals(entityPath)
                || "skeleton_horse".equals(entityPath)
                || "zombie_horse".equals(entityPath))) {
            // Values are only 0 or 1, with no blend between states.
            horseState.field_53351 = "eating".equals(stateId) ? 1.0F : 0.0F;
            horseState.field_53349 = "grazing".equals(stateId) ? 1.0F : 0.0F;
            horseState.field_53350 = "angry".equals(stateId) ? 1.0F : 0.0F;
            horseState.field_53348 = "tail_wag".equals(stateId);
        }
        if (renderState instanceof class_10031 guardianState) {
            guardianState.field_53393 = null;
            guardianState.field_53394 = null;
            guardianState.field_53395 = null;
            // Takes the whole sanitized phase, not frameTicks.
            guardianState.field_53396 = safePhase;
            guardianState.field_53397 = 0.0F;
        }
        if (renderState instanceof class_10037 ironGolemState) {
            // Ticks left in the attack, floored at 0. Example: duration 10 and frame 4 give 6.
            ironGolemState.field_53430 = "attacking".equals(stateId) ? Math.max(0.0F, durationTicks - frameTicks) : 0.0F;
            ironGolemState.field_53431 = 0;
        }
        if (renderState instanceof class_10057 polarBearState) {
            // Frame over duration, with the duration floored at 1 so that a zero duration cannot
            // divide by zero. Example: frame 5 and duration 20 give 0.25.
            polarBearState.field_53550 = "warning".equals(stateId)
                    ? class_3532.method_15363(frameTicks / Math.max(1.0F, durationTicks), 0.0F, 1.0F)
                    : 0.0F;
        }
        if (renderState instanceof class_10059 rabbitState) {
            rabbitState.field_53552 = "jumping".equals(stateId)
                    ? class_3532.method_15363(frameTicks / Math.max(1.0F, durationTicks), 0.0F, 1.0F)
                    : 0.0F;
        }
        if (renderState instanceof class_10060 ravagerState) {
            // Shared by the three fields; only the field matching the state gets it.
            float remainingTicks = Math.max(0.0F, durationTicks - frameTicks);
            ravagerState.field_53556 = "attacking".equals(stateId) ? remainingTicks : 0.0F;
            ravagerState.field_53557 = "roaring".equals(stateId) ? remainingTicks : 0.0F;
            ravagerState.field_53555 = "stunned".equals(stateId) ? remainingTicks : 0.0F;
        }
        if (renderState instanceof class_10068 snifferState) {
            setAnimationStateRunning(snifferState.field_53578, "sniffing".equals(stateId), startTick);
            setAnimationStateRunning(snifferState.field_53577, "digging".equals(stateId), startTick);
            setAnimationStateRunning(snifferState.field_53579, "rising".equals(stateId), startTick);
            setAnimationStateRunning(snifferState.field_53581, "scenting".equals(stateId), startTick);
            setAnimationStateRunning(snifferState.field_53580, "feeling_happy".equals(stateId), startTick);
        }
        if (renderState instanceof class_10080 villagerState) {
            villagerState.field_53605 = "head_rolling".equals(stateId);
        }
        if (renderState instanceof class_10083 witherState) {
            // Every entry of field_53618 copies field_53446, and every field_53617 entry becomes
            // 0.
            for (int i = 0; i < witherState.field_53618.length; i++) {
                witherState.field_53618[i] = witherState.field_53446;
            }
            for (int i = 0; i < witherState.field_53617.length; i++) {
                witherState.field_53617[i] = 0.0F;
            }
        }
        if (renderState instanceof class_10081 wardenState) {
            setAnimationStateRunning(wardenState.field_53611, "emerging".equals(stateId), startTick);
            setAnimationStateRunning(wardenState.field_53612, "digging".equals(stateId), startTick);
            setAnimationStateRunning(wardenState.field_53610, "sniffing".equals(stateId), startTick);
            setAnimationStateRunning(wardenState.field_53609, "roaring".equals(stateId), startTick);
            setAnimationStateRunning(wardenState.field_53613, "attacking".equals(stateId), startTick);
            setAnimationStateRunning(wardenState.field_53614, "sonic_boom".equals(stateId), startTick);
        }
        if (renderState instanceof class_10085 wolfState) {
            // Shared by both fields; only the field matching the state is non-zero.
            float progress = class_3532.method_15363(frameTicks / Math.max(1.0F, durationTicks), 0.0F, 1.0F);
            wolfState.field_53627 = "begging".equals(stateId) ? progress : 0.0F;
            wolfState.field_53628 = "shaking".equals(stateId) ? progress : 0.0F;
        }
        if (renderState instanceof class_10015 dragonState) {
            // The remaining fields are reset, so the pose comes only from safePhase through
            // DragonRenderPoseUtil.
            dragonState.field_53315 = false;
            dragonState.field_53314 = 0.0F;
            dragonState.field_53316 = null;
            dragonState.field_53317 = false;
            dragonState.field_53318 = false;
            dragonState.field_53319 = 0.0D;
            dragonState.field_53320 = DragonRenderPoseUtil.tickProgress(safePhase);
            dragonState.field_53313 = DragonRenderPoseUtil.wingPosition(safePhase);
            dragonState.field_53321.method_61486(DragonRenderPoseUtil.buildFrameTracker(safePhase));
        }
    }

    private static boolean isGhastAngryFaceState(String stateId) {
        return "shooting".equals(stateId) || "angry".equals(stateId);
    }

    /**
     * Applies the stored sitting flag on top of the animation pose. When not sitting, the
     * class_10024, class_10085 and class_10050 flags are cleared. class_10051 only reverts from
     * field_3466 to field_3465, so its other values stay. class_10027 and class_10007 states are
     * left untouched.
     */
    private static void applyPersistentMobPoseState(class_10017 renderState, RalriLioData data) {
        if (renderState == null) {
            return;
        }
        AnimationStates states = data != null ? data.animationStates() : null;
        boolean sitting = states != null && states.sitting();

        if (renderState instanceof class_10024 felineState) {
            felineState.field_53363 = sitting;
            if (sitting) {
                felineState.field_53362 = false;
                felineState.field_53361 = false;
                felineState.field_53366 = 0.0F;
            }
        }
        if (renderState instanceof class_10085 wolfState) {
            wolfState.field_53625 = sitting;
        }
        if (renderState instanceof class_10051 parrotState) {
            if (sitting) {
                parrotState.field_53512 = class_584.class_585.field_3466;
            } else if (parrotState.field_53512 == class_584.class_585.field_3466) {
                parrotState.field_53512 = class_584.class_585.field_3465;
            }
        }
        if (renderState instanceof class_10050 pandaState) {
            pandaState.field_53505 = sitting;
            pandaState.field_53506 = sitting ? 1.0F : 0.0F;
            if (sitting) {
                pandaState.field_53507 = 0.0F;
                pandaState.field_53508 = 0.0F;
                pandaState.field_53509 = 0.0F;
            }
        }
        if (renderState instanceof class_10027 foxState && sitting) {
            foxState.field_53376 = false;
            foxState.field_53374 = false;
            foxState.field_53377 = false;
            foxState.field_53373 = false;
            foxState.field_53375 = true;
            foxState.field_53371 = 0.0F;
        }
        if (renderState instanceof class_10007 camelState && sitting) {
            // All use startTick 0, and only field_53293 is passed true.
            setAnimationStateRunning(camelState.field_53295, false, 0);
            setAnimationStateRunning(camelState.field_53294, false, 0);
            setAnimationStateRunning(camelState.field_53292, false, 0);
            setAnimationStateRunning(camelState.field_53296, false, 0);
            setAnimationStateRunning(camelState.field_53293, true, 0);
        }
    }

    /**
     * Lower-case registry path of the model entity's type. A null entity or id gives "", which
     * matches none of the named ids.
     */
    private static String resolveMobAnimationEntityPath(class_1297 modelEntity) {
        if (modelEntity == null) {
            return "";
        }
        class_2960 entityId = class_7923.field_41177.method_10221(modelEntity.method_5864());
        return entityId != null ? entityId.method_12832().toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Callers treat a null result as no state.
     */
    private static MobAnimationCatalog.ResolvedState resolveMobAnimationSelection(class_1297 modelEntity, float phaseTicks) {
        return MobAnimationCatalog.resolve(resolveMobAnimationEntityPath(modelEntity), phaseTicks);
    }

    /**
     * Returns whether the NPC model entity is a horse-like ridable mob (horse,
     * donkey, mule, skeleton horse, or zombie horse).
     */
    private static boolean isHorseLikeVehicleModel(RalriLioData data) {
        class_2960 id = resolveModelEntityId(data);
        if (id == null) {
            return false;
        }
        // Compared as returned, without the lower-casing that resolveMobAnimationEntityPath
        // applies.
        return switch (id.method_12832()) {
            case "horse", "donkey", "mule", "skeleton_horse", "zombie_horse" -> true;
            default -> false;
        };
    }

    /**
     * Extra displacement to apply to a rider sitting on a horse-like NPC vehicle
     * while the vehicle's animation is in the {@code angry} state.
     *
     * @param vehicleNpc        the vehicle NPC entity
     * @param vehicleYawDegrees the effective vehicle yaw in degrees
     * @return the rider displacement, or {@link class_243#field_1353} when no
     *         adjustment is needed
     */
    private static class_243 resolveHorseRiderRearingDisplacement(RalriLioEntity vehicleNpc,
                                                                  float vehicleYawDegrees) {
        // Returns field_1353 in these cases: a null vehicle, missing data or states, a model that
        // is not horse-like, a non-finite or negative phase, or any state other than "angry".
        if (vehicleNpc == null) {
            return class_243.field_1353;
        }
        RalriLioData vehicleData = vehicleNpc.getData();
        if (vehicleData == null || vehicleData.animationStates() == null
                || !isHorseLikeVehicleModel(vehicleData)) {
            return class_243.field_1353;
        }
        // Reads the stored phase, not the command-playback phase from
        // resolveCommandPlaybackMobPhaseTicks.
        float vehiclePhase = vehicleData.animationStates().mobPhaseTicks();
        if (!Float.isFinite(vehiclePhase) || vehiclePhase < 0.0F) {
            return class_243.field_1353;
        }
        class_2960 vehicleModelId = resolveModelEntityId(vehicleData);
        String vehiclePath = vehicleModelId != null ? vehicleModelId.method_12832().toLowerCase(Locale.ROOT) : "";
        MobAnimationCatalog.ResolvedState selection =
                MobAnimationCatalog.resolve(vehiclePath, vehiclePhase);
        // Only the angry state shifts the rider.
        if (selection == null || selection.state() == null
                || !"angry".equals(selection.state().id())) {
            return class_243.field_1353;
        }
        // Forward is -Z rotated by the vehicle yaw, plus a small lift.
        float yawRad = vehicleYawDegrees * ((float) Math.PI / 180.0F);
        // Example: yaw 0 gives (0, 0.15, -0.7), and yaw 90 gives about (0.7, 0.15, 0). The
        // horizontal length is always 0.7.
        return new class_243(
                Math.sin(yawRad) * 0.7D,
                0.15D,
                -Math.cos(yawRad) * 0.7D
        );
    }

    private static final String BONE_HEAD = "head";
    private static final String BONE_BODY = "body";
    private static final String BONE_ARM_L = "arm_l";
    private static final String BONE_ARM_R = "arm_r";
    private static final String BONE_LEG_L = "leg_l";
    private static final String BONE_LEG_R = "leg_r";

    /**
     * An offset is produced only when the rider's vehicle is itself an RalriLioEntity; otherwise
     * class_243.field_1353 is returned.
     */
    private static class_243 resolvePlayerRidingVisualOffset(RalriLioEntity rider) {
        if (rider == null || !(rider.method_5854() instanceof RalriLioEntity vehicleNpc)) {
            return class_243.field_1353;
        }
        return resolveHorseRiderRearingDisplacement(vehicleNpc, vehicleNpc.method_36454());
    }

    /**
     * The path is compared in lower case, so ids such as "oak_boat" or "oak_chest_boat" match
     * whatever their case.
     */
    private static boolean isBoatLikeVehicleModel(RalriLioData data) {
        class_2960 id = resolveModelEntityId(data);
        if (id == null) {
            return false;
        }
        String path = id.method_12832().toLowerCase(Locale.ROOT);
        return path.endsWith("_boat") || path.endsWith("_chest_boat");
    }

    private static void applyPlayerRidingVisualOffset(class_4587 matrices, RalriLioEntity rider) {
        if (matrices == null) {
            return;
        }
        class_243 offset = resolvePlayerRidingVisualOffset(rider);
        // Offsets that fail this check leave the matrices untouched.
        if (offset.method_1027() <= 0.0D) {
            return;
        }
        matrices.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);
    }

    public boolean applyPlayerHeldItemAttachmentTransform(
            class_4587 matrices,
            RalriLioEntity entity,
            String slotId
    ) {
        if (matrices == null || entity == null || slotId == null) {
            return false;
        }
        // Only "mainhand" and "offhand" are accepted; any other slot id returns false without
        // touching the matrices.
        class_1306 arm = switch (slotId) {
            case "mainhand" -> class_1306.field_6183;
            case "offhand" -> class_1306.field_6182;
            default -> null;
        };
        if (arm == null) {
            return false;
        }

        // Null data or null equipment fall back to the DEFAULT instances, so later reads need no
        // null checks.
        RalriLioData data = entity.getData() != null ? entity.getData() : RalriLioData.DEFAULT;
        EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        EquipmentSlotData mainhandSlot = resolveHandSlot(equipment.mainhand(), entity, class_1268.field_5808);
        EquipmentSlotData offhandSlot = resolveHandSlot(equipment.offhand(), entity, class_1268.field_5810);
        class_10055 heldItemPoseState = buildHeldItemPoseState(entity, mainhandSlot, offhandSlot);
        if (heldItemPoseState == null) {
            return false;
        }

        EquipmentSlotData slot = arm == class_1306.field_6183 ? mainhandSlot : offhandSlot;
        class_1799 stack = slot != null ? slot.item() : class_1799.field_8037;
        class_591 model = resolvePlayerModel(data);
        BoneRegistry registry = BoneRegistryManager.getRegistry(data.model().entityId()).orElse(null);

        TransformF headPose = data.pose().parts().head();
        TransformF bodyPose = data.pose().parts().body();
        TransformF armLPose = data.pose().parts().armL();
        TransformF armRPose = data.pose().parts().armR();
        TransformF legLPose = data.pose().parts().legL();
        TransformF legRPose = data.pose().parts().legR();

        TransformF headResolved = resolve(registry, data, BONE_HEAD);
        TransformF bodyResolved = resolve(registry, data, BONE_BODY);
        TransformF armLResolved = resolve(registry, data, BONE_ARM_L);
        TransformF armRResolved = resolve(registry, data, BONE_ARM_R);
        TransformF legLResolved = resolve(registry, data, BONE_LEG_L);
        TransformF legRResolved = resolve(registry, data, BONE_LEG_R);

        // Without a bone registry every hasBone flag is false.
        boolean hasHeadBone = registry != null && registry.hasBone(BONE_HEAD);
        boolean hasBodyBone = registry != null && registry.hasBone(BONE_BODY);
        boolean hasArmLBone = registry != null && registry.hasBone(BONE_ARM_L);
        boolean hasArmRBone = registry != null && registry.hasBone(BONE_ARM_R);
        boolean hasLegLBone = registry != null && registry.hasBone(BONE_LEG_L);
        boolean hasLegRBone = registry != null && registry.hasBone(BONE_LEG_R);

        // The whole player model is posed from the current data first, because the arm transform
        // read by method_72859 depends on the model's pose.
        posePlayerModel(
                model,
                headPose,
                bodyPose,
                armLPose,
                armRPose,
                legLPose,
                legRPose,
                headResolved,
                bodyResolved,
                armLResolved,
                armRResolved,
                legLResolved,
                legRResolved,
                hasHeadBone,
                hasBodyBone,
                hasArmLBone,
                hasArmRBone,
                hasLegLBone,
                hasLegRBone,
                shouldHideBody(data, resolveBodyAlpha(data), entity),
                entity,
                isSneaking(data),
                resolvePlayerLivingAnimationPhaseTicks(entity, data),
                resolvePlayerLivingAnimationAmplitude(entity, data),
                true,
                heldItemPoseState
        );

        // A spyglass use pose takes its own transform and skips the generic held-item offsets.
        if (isPlayerSpyglassUsePose(heldItemPoseState, arm, stack)) {
            applyPlayerSpyglassTransform(model, heldItemPoseState, arm, matrices);
            return true;
        }

        // The order matters: the arm transform, then -90° about field_40714, then 180° about
        // field_40716, then the offset. The x offset is direction/16, so +0.0625 for the main hand
        // and -0.0625 for the off hand.
        model.method_72859(heldItemPoseState, arm, matrices);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        float direction = arm == class_1306.field_6182 ? -1.0f : 1.0f;
        matrices.method_46416(direction / 16.0f, 0.125f, -0.625f);
        applyHeldItemArmPose(heldItemPoseState, arm, stack, matrices);
        return true;
    }

    private static void setAnimationStateRunning(class_7094 state, boolean running, int startTick) {
        if (state == null) {
            return;
        }
        if (running) {
            // Negative start ticks are clamped to 0.
            state.method_45317(true, Math.max(0, startTick));
        } else {
            state.method_41325();
        }
    }

    private static void applyDragonPoseState(class_10017 renderState, MobModelPartRegistry registry, Map<String, TransformF> boneTransforms, Set<String> hiddenParts, Set<String> allowedParts) {
        // Only a DragonPoseRenderState receives the pose data; any other render state is left
        // unchanged.
        if (renderState instanceof DragonPoseRenderState dragonPoseState) {
            dragonPoseState.ralrilio$setPoseData(registry, boneTransforms, hiddenParts, allowedParts);
        }
    }

    /**
     * Custom, block, structure, item, particle and image models have no entity id. The parse
     * result itself may still be null for a malformed id.
     */
    private static class_2960 resolveModelEntityId(RalriLioData data) {
        if (data == null || data.model() == null) {
            return null;
        }
        if (isCustomModel(data) || isBlockModel(data) || isStructureModel(data) || isItemModel(data) || isParticleModel(data) || isImageModel(data)) {
            return null;
        }

        String entityId = data.model().entityId();
        if (entityId == null || entityId.isBlank()) {
            return null;
        }
        return class_2960.method_12829(entityId);
    }

    private static int resolveBodyTint(RalriLioData data, RalriLioEntity entity) {
        return NpcTintResolver.resolveBodyTint(createTintContext(data, entity, null));
    }

    private static int resolveArmorTint(RalriLioData data, RalriLioEntity entity, class_1304 slot, class_1799 stack) {
        if (slot == null || stack == null || stack.method_7960()) {
            // -1 is returned for a missing slot or an empty stack; its bits are 0xFFFFFFFF, so its
            // alpha reads as 1.0.
            return -1;
        }

        return NpcTintResolver.resolveArmorTint(createTintContext(data, entity, stack), slot);
    }

    private static int resolveHeldItemTint(RalriLioData data, RalriLioEntity entity, class_1268 hand, EquipmentSlotData slot) {
        class_1799 stack = slot != null ? slot.item() : class_1799.field_8037;
        if (hand == null || stack == null || stack.method_7960()) {
            return -1;
        }
        return NpcTintResolver.resolveHeldItemTint(createTintContext(data, entity, stack), hand);
    }

    private static NpcTintContext createTintContext(RalriLioData data, RalriLioEntity entity, class_1799 stack) {
        RalriLioData snapshot = data != null ? data : RalriLioData.DEFAULT;
        // A null entity gives a UUID built from two zero longs, so the tint context never receives
        // a null id.
        UUID npcId = entity != null ? entity.method_5667() : new UUID(0L, 0L);
        return new NpcTintContext(npcId, resolveTintModelEntityId(snapshot), stack, snapshot);
    }

    /**
     * Falls back in order: the model entity id, then the raw entityId even for non-entity models,
     * then the id "player". Unparsable ids are skipped.
     */
    private static class_2960 resolveTintModelEntityId(RalriLioData data) {
        class_2960 modelEntityId = resolveModelEntityId(data);
        if (modelEntityId != null) {
            return modelEntityId;
        }

        if (data != null && data.model() != null) {
            String entityId = data.model().entityId();
            if (entityId != null && !entityId.isBlank()) {
                class_2960 parsed = class_2960.method_12829(entityId);
                if (parsed != null) {
                    return parsed;
                }
            }
        }
        return class_2960.method_60656("player");
    }

    /**
     * Reads the top 8 bits of an ARGB int as alpha. 0x80FFFFFF gives 128/255, about 0.502, and -1
     * (0xFFFFFFFF) gives 1.0.
     */
    private static float tintAlpha(int tint) {
        return ((tint >>> 24) & 0xFF) / 255f;
    }

    public class_1297 getOrCreateModelEntity(RalriLioEntity npc, class_2960 entityTypeId, String modelVariant) {
        if (npc == null || entityTypeId == null) {
            return null;
        }

        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            return null;
        }

        String normalizedVariant = MobVariantSupport.normalizeVariantToken(modelVariant);
        // An entity is shared across NPCs only outside a GUI preview, when method_5765 is false
        // and method_5685 is empty. Any other NPC gets its own entry, keyed by its UUID.
        boolean shareable = !isGuiPreviewRenderContext() && !npc.method_5765() && npc.method_5685().isEmpty();
        if (shareable) {
            // The key is the type id's string, a '|' and the normalized variant. A null variant
            // contributes empty text, so null and empty variants share one entry.
            String sharedKey = entityTypeId + "|" + (normalizedVariant != null ? normalizedVariant : "");
            ModelEntityCache shared = sharedModelEntities.get(sharedKey);
            // A cached entity is reused only if it belongs to the same world instance as the
            // current client world. After a world change the lookup misses and a new entity is
            // created, overwriting the old entry.
            if (shared != null && shared.entity != null && shared.entity.method_73183() == world) {
                return shared.entity;
            }
        }

        // Check cache first
        ModelEntityCache cached = modelEntityCaches.get(npc.method_5667());
        // The per-NPC entry must also match the type id and the variant. Objects.equals lets a
        // null variant match a null variant.
        if (cached != null && cached.entity != null && cached.entityTypeId.equals(entityTypeId)
                && cached.entity.method_73183() == world && Objects.equals(cached.entityVariant, normalizedVariant)) {
            return cached.entity;
        }

        // Create new model entity
        if (!class_7923.field_41177.method_10250(entityTypeId)) {
            return null;
        }
        class_1299<?> type = class_7923.field_41177.method_63535(entityTypeId);
        if (type == null || type == class_1299.field_6097) {
            return null;
        }
        // The model entity is never one of this mod's own NPC types, nor class_1299.field_6097.
        if (RalriLioMod.isOwnNpcType(type)) {
            return null;
        }

        class_1297 created = type.method_5883(world, class_3730.field_16462);
        if (created == null) {
            return null;
        }
        // Paintings have their facing fixed to field_11043 before the variant is applied.
        if (created instanceof class_1534 painting) {
            ((AbstractDecorationEntityAccessor) painting).ralrilio$setFacing(class_2350.field_11043);
        }
        MobVariantSupport.applyVariant(created, normalizedVariant);

        // Cache it
        ModelEntityCache cacheEntry = new ModelEntityCache(entityTypeId, normalizedVariant, created);
        // An entry goes into exactly one of the two maps. An NPC that later becomes shareable
        // still leaves its old per-NPC entry in modelEntityCaches.
        if (shareable) {
            String sharedKey = entityTypeId + "|" + (normalizedVariant != null ? normalizedVariant : "");
            sharedModelEntities.put(sharedKey, cacheEntry);
        } else {
            modelEntityCaches.put(npc.method_5667(), cacheEntry);
        }
        return created;
    }

    public List<AnimationBakeTransform> sampleAnimationBakeTransforms(RalriLioEntity npc, RalriLioData data) {
        if (npc == null || data == null || data.animationStates() == null) {
            return List.of();
        }

        float phaseTicks = resolveCommandPlaybackMobPhaseTicks(npc, data.animationStates());
        // Since the base frame is taken at phase 0, a phase of exactly 0 would give only zero
        // deltas. A NaN or infinite phase would give non-finite ones, so both cases return an
        // empty list early.
        if (!Float.isFinite(phaseTicks) || phaseTicks == 0.0f) {
            return List.of();
        }

        if (isCustomModel(data)) {
            return List.of();
        }
        if (isPlayerModel(data)) {
            return samplePlayerAnimationBakeTransforms(npc, data);
        }
        return sampleMobAnimationBakeTransforms(npc, data, phaseTicks);
    }

    private List<AnimationBakeTransform> samplePlayerAnimationBakeTransforms(RalriLioEntity npc, RalriLioData data) {
        class_591 model = resolvePlayerModel(data);
        if (model == null) {
            return List.of();
        }

        // The player model is reset before the base is captured and again in finally. This keeps
        // the sampled animation pose out of later renders that use the same model.
        try {
            model.method_63514();
            Map<String, PartState> base = capturePlayerPartStates(model);
            applyVanillaPlayerBasePose(
                    model,
                    false,
                    false,
                    resolvePlayerLivingAnimationPhaseTicks(npc, data),
                    resolvePlayerLivingAnimationAmplitude(npc, data)
            );
            return collectPlayerAnimationDeltas(model, base);
        } finally {
            model.method_63514();
        }
    }

    private List<AnimationBakeTransform> sampleMobAnimationBakeTransforms(
            RalriLioEntity npc,
            RalriLioData data,
            float phaseTicks
    ) {
        class_2960 entityTypeId = resolveModelEntityId(data);
        if (entityTypeId == null) {
            return List.of();
        }

        class_1297 modelEntity = getOrCreateModelEntity(npc, entityTypeId, data.model() != null ? data.model().entityVariant() : "");
        if (modelEntity == null) {
            return List.of();
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1561() == null) {
            return List.of();
        }

        @SuppressWarnings("unchecked")
        class_897<class_1297, class_10017> renderer =
                (class_897<class_1297, class_10017>) client.method_1561().method_3953(modelEntity);
        // Only class_922 renderers expose a model through the accessor; any other renderer yields
        // no bake transforms.
        if (!((Object) renderer instanceof class_922<?, ?, ?> livingRenderer)) {
            return List.of();
        }

        class_583 entityModel = ((LivingEntityRendererAccessor) livingRenderer).ralrilio$getModel();
        if (entityModel == null) {
            return List.of();
        }

        MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistry(data.model().entityId(), renderer);
        if (registry == null) {
            return List.of();
        }

        // The base frame is sampled at phase 0 and the target frame at phaseTicks. The parts are
        // reset before each sample so the first pose cannot leak into the second. The finally
        // block resets them again, but the model entity itself stays synced to phaseTicks.
        try {
            resetModelParts(entityModel);
            syncModelEntity(modelEntity, npc, 0.0f);
            applyMobAnimationFrameToModel(entityModel, renderer, modelEntity, data, 0.0f);
            Map<String, PartState> base = captureRegistryPartStates(registry);

            resetModelParts(entityModel);
            syncModelEntity(modelEntity, npc, phaseTicks);
            applyMobAnimationFrameToModel(entityModel, renderer, modelEntity, data, phaseTicks);
            return collectRegistryAnimationDeltas(registry, base);
        } finally {
            resetModelParts(entityModel);
        }
    }

    private static void applyMobAnimationFrameToModel(
            class_583 entityModel,
            class_897<class_1297, class_10017> renderer,
            class_1297 modelEntity,
            RalriLioData data,
            float phaseTicks
    ) {
        if (entityModel == null || renderer == null || modelEntity == null) {
            return;
        }

        // The render state is built with a tick delta of 0 so the sample does not depend on frame
        // timing. The persistent pose state is applied after the deterministic, locomotion and
        // special states, so it wins wherever they set the same fields.
        class_10017 renderState = renderer.method_62425(modelEntity, 0.0f);
        applyDeterministicNpcAnimationState(renderState, phaseTicks);
        applyLocomotionDeterministicRenderState(modelEntity, renderState, phaseTicks);
        applySpecialDeterministicRenderState(
                modelEntity,
                renderState,
                phaseTicks,
                data != null ? data.equipment() : EquipmentData.DEFAULT
        );
        applyPersistentMobPoseState(renderState, data);
        entityModel.method_2819(renderState);
    }

    /**
     * The LinkedHashMap keeps the fixed bone order head, body, arm_l, arm_r, leg_l, leg_r, which
     * the delta list follows as well.
     */
    private static Map<String, PartState> capturePlayerPartStates(class_591 model) {
        Map<String, PartState> states = new LinkedHashMap<>();
        states.put(BONE_HEAD, PartState.capture(model.field_3398));
        states.put(BONE_BODY, PartState.capture(model.field_3391));
        states.put(BONE_ARM_L, PartState.capture(model.field_27433));
        states.put(BONE_ARM_R, PartState.capture(model.field_3401));
        states.put(BONE_LEG_L, PartState.capture(model.field_3397));
        states.put(BONE_LEG_R, PartState.capture(model.field_3392));
        return states;
    }

    private static Map<String, PartState> captureRegistryPartStates(MobModelPartRegistry registry) {
        if (registry == null) {
            return Map.of();
        }

        Map<String, PartState> states = new LinkedHashMap<>();
        for (String id : registry.getPartIds()) {
            class_630 part = registry.getPart(id);
            if (part == null) {
                continue;
            }
            states.put(id, PartState.capture(part));
        }
        return states;
    }

    private static List<AnimationBakeTransform> collectPlayerAnimationDeltas(
            class_591 model,
            Map<String, PartState> base
    ) {
        List<AnimationBakeTransform> out = new ArrayList<>();
        addPlayerDelta(out, BONE_HEAD, model.field_3398, base);
        addPlayerDelta(out, BONE_BODY, model.field_3391, base);
        addPlayerDelta(out, BONE_ARM_L, model.field_27433, base);
        addPlayerDelta(out, BONE_ARM_R, model.field_3401, base);
        addPlayerDelta(out, BONE_LEG_L, model.field_3397, base);
        addPlayerDelta(out, BONE_LEG_R, model.field_3392, base);
        // The result is always an unmodifiable list, and an empty result is the shared List.of().
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    private static List<AnimationBakeTransform> collectRegistryAnimationDeltas(
            MobModelPartRegistry registry,
            Map<String, PartState> base
    ) {
        if (registry == null || base == null || base.isEmpty()) {
            return List.of();
        }

        List<AnimationBakeTransform> out = new ArrayList<>();
        for (String id : registry.getPartIds()) {
            class_630 part = registry.getPart(id);
            PartState start = base.get(id);
            if (part == null || start == null) {
                continue;
            }
            TransformF delta = start.deltaTo(part);
            if (isMeaningfulDelta(delta)) {
                // Mob deltas are tagged BONE, while player deltas are tagged POSE_PART.
                out.add(new AnimationBakeTransform(AnimationBakeTargetType.BONE, id, delta));
            }
        }
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    private static void addPlayerDelta(
            List<AnimationBakeTransform> out,
            String id,
            class_630 part,
            Map<String, PartState> base
    ) {
        PartState start = base != null ? base.get(id) : null;
        if (out == null || id == null || part == null || start == null) {
            return;
        }

        TransformF delta = start.deltaTo(part);
        if (isMeaningfulDelta(delta)) {
            out.add(new AnimationBakeTransform(AnimationBakeTargetType.POSE_PART, id, delta));
        }
    }

    private static void resetModelParts(class_3879 model) {
        if (model == null || model.method_63513() == null) {
            return;
        }

        // The identity set makes sure a part reachable from more than one root is reset only once.
        Set<class_630> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object rootObject : model.method_63513()) {
            if (!(rootObject instanceof class_630 root)) {
                continue;
            }
            for (class_630 part : root.method_32088()) {
                if (part != null && visited.add(part)) {
                    part.method_41923();
                }
            }
        }
    }

    /**
     * A transform counts only if some position or rotation component differs from 0 by at least
     * 1e-4, or some scale differs from 1 by that much. For example, a scale of 1.00005 on every
     * axis with nothing else changed is dropped.
     */
    private static boolean isMeaningfulDelta(TransformF transform) {
        if (transform == null) {
            return false;
        }
        return !nearZero(transform.pos().x())
                || !nearZero(transform.pos().y())
                || !nearZero(transform.pos().z())
                || !nearZero(transform.rot().x())
                || !nearZero(transform.rot().y())
                || !nearZero(transform.rot().z())
                || !nearOne(transform.scale().x())
                || !nearOne(transform.scale().y())
                || !nearOne(transform.scale().z());
    }

    private static boolean nearZero(float value) {
        return Math.abs(value) < 1.0e-4f;
    }

    private static boolean nearOne(float value) {
        return Math.abs(value - 1.0f) < 1.0e-4f;
    }

    private record PartState(
            float originX,
            float originY,
            float originZ,
            float pitch,
            float yaw,
            float roll,
            float xScale,
            float yScale,
            float zScale
    ) {
        private static PartState capture(class_630 part) {
            // A null part captures as identity: zero offsets and rotations with unit scale.
            if (part == null) {
                return new PartState(0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
            }
            return new PartState(
                    part.field_3657,
                    part.field_3656,
                    part.field_3655,
                    part.field_3654,
                    part.field_3675,
                    part.field_3674,
                    part.field_37938,
                    part.field_37939,
                    part.field_37940
            );
        }

        private TransformF deltaTo(class_630 part) {
            if (part == null) {
                return TransformF.DEFAULT;
            }

            // Rotation deltas are converted from radians to degrees
            return new TransformF(
                    new Float3(
                            part.field_3657 - originX,
                            part.field_3656 - originY,
                            part.field_3655 - originZ
                    ),
                    new Float3(
                            (part.field_3654 - pitch) * 57.295776f,
                            (part.field_3675 - yaw) * 57.295776f,
                            (part.field_3674 - roll) * 57.295776f
                    ),
                    new Float3(
                            safeScaleDelta(part.field_37938, xScale),
                            safeScaleDelta(part.field_37939, yScale),
                            safeScaleDelta(part.field_37940, zScale)
                    )
            );
        }

        /**
         * Gives the scale as current divided by base, so current 1.5 over base 0.75 yields 2.0. A
         * zero base or a non-finite result yields 1, which isMeaningfulDelta then treats as no
         * scale change.
         */
        private static float safeScaleDelta(float current, float base) {
            if (base == 0f) {
                return 1f;
            }
            float result = current / base;
            return Float.isFinite(result) ? result : 1f;
        }
    }

    private void syncModelEntity(class_1297 modelEntity, RalriLioEntity npc, float phaseTicks) {
        // Every top-level call starts the overload with its own empty set.
        syncModelEntity(modelEntity, npc, phaseTicks, new HashSet<>());
    }

    /**
     * Pins the model entity to the NPC's position with fixed yaw and pitch and no hand swing, so
     * its pose depends only on the phase ticks. The NPC is held in syncStack while its vehicle
     * chain is synced, so a riding cycle ends instead of recursing forever.
     */
    private void syncModelEntity(class_1297 modelEntity, RalriLioEntity npc, float phaseTicks, Set<UUID> syncStack) {
        if (modelEntity == null || npc == null) { return; }

        // Guards against riding cycles: an NPC already being synced is skipped.
        UUID npcId = npc.method_5667();
        if (npcId != null && syncStack != null && !syncStack.add(npcId)) { return; }

        try {
            // Non-finite or negative phases become 0. For example, NaN gives 0, -3 gives 0, and
            // 7.6 stays 7.6 here and floors to an age of 7.
            float safePhase = Float.isFinite(phaseTicks) ? Math.max(0.0f, phaseTicks) : 0.0f;
            int wholePhaseTicks = Math.max(0, class_3532.method_15375(safePhase));
            double x = npc.method_23317();
            // Paintings are sampled for light half a variant unit higher (comp_2671 * 0.5),
            // matching the shift in applyModelRendererOrigin.
            double y = npc.method_23318() + resolveModelEntityLightSampleYOffset(modelEntity);
            double z = npc.method_23321();
            // Armor stands face yaw 180 and other entities 0, while the living body and head yaw
            // are always 180.
            float yaw = modelEntity instanceof class_1531 ? 180.0f : 0.0f;
            float pitch = 0.0f;
            float bodyYaw = 180.0f;

            modelEntity.method_5808(x, y, z, yaw, pitch);
            modelEntity.method_36456(yaw);
            modelEntity.method_36457(pitch);

            // Previous position, render position and rotation are set equal to the current ones,
            // so interpolation between frames shows no motion. Age is the whole phase ticks, so
            // age-driven animation follows the phase.
            if (modelEntity instanceof EntityAccessor accessor) {
                accessor.ralrilio$setLastX(x);
                accessor.ralrilio$setLastY(y);
                accessor.ralrilio$setLastZ(z);
                accessor.ralrilio$setLastRenderX(x);
                accessor.ralrilio$setLastRenderY(y);
                accessor.ralrilio$setLastRenderZ(z);
                accessor.ralrilio$setLastYaw(yaw);
                accessor.ralrilio$setLastPitch(pitch);
                accessor.ralrilio$setAge(wholePhaseTicks);
            }

            if (modelEntity instanceof class_1309 living) {
                living.method_5636(bodyYaw);
                living.method_5847(bodyYaw);

                if (living instanceof LivingEntityAccessor livingAccessor) {
                    livingAccessor.ralrilio$setLastBodyYaw(bodyYaw);
                    livingAccessor.ralrilio$setLastHeadYaw(bodyYaw);
                    livingAccessor.ralrilio$setHandSwinging(false);
                    livingAccessor.ralrilio$setHandSwingProgress(0.0f);
                    livingAccessor.ralrilio$setLastHandSwingProgress(0.0f);
                    livingAccessor.ralrilio$setHandSwingTicks(0);
                }
            }

            // Riding runs before the special fields, so the position set by the vehicle is in
            // place when they are applied.
            syncModelEntityRiding(modelEntity, npc, safePhase, syncStack);
            applySpecialDeterministicEntityFields(modelEntity, safePhase);
        } finally {
            // Only an entry this call added is removed, because a failed add returned before the
            // try. Removing it lets the same NPC be synced again on a later call.
            if (npcId != null && syncStack != null) { syncStack.remove(npcId); }
        }
    }

    private void syncModelEntityRiding(class_1297 modelEntity, RalriLioEntity npc, float phaseTicks, Set<UUID> syncStack) {
        if (modelEntity == null || npc == null) { return; }

        if (npc.method_5854() instanceof RalriLioEntity vehicleNpc) {
            RalriLioData vehicleData = vehicleNpc.getData();
            class_2960 vehicleTypeId = resolveModelEntityId(vehicleData);
            if (vehicleTypeId == null) {
                // With no model for the vehicle, the rider is dismounted so it does not stay
                // attached to a stale vehicle model.
                if (modelEntity.method_5765()) { modelEntity.method_5848(); }
                return;
            }

            String vehicleVariant = vehicleData != null && vehicleData.model() != null ? vehicleData.model().entityVariant() : "";
            class_1297 vehicleModelEntity = getOrCreateModelEntity(vehicleNpc, vehicleTypeId, vehicleVariant);
            if (vehicleModelEntity == null) {
                if (modelEntity.method_5765()) { modelEntity.method_5848(); }
                return;
            }

            // The vehicle is synced first so its position is current before method_24201 places
            // the rider on it. That call recurses through the vehicle's own vehicle, and syncStack
            // guards it.
            syncModelEntity(vehicleModelEntity, vehicleNpc, phaseTicks, syncStack);

            // The rider is dismounted and remounted only when the vehicle model changed, so an
            // existing mount is kept across frames.
            if (modelEntity.method_5854() != vehicleModelEntity) {
                modelEntity.method_5848();
                modelEntity.method_5873(vehicleModelEntity, true, false);
            }

            vehicleModelEntity.method_24201(modelEntity);
            class_243 rearingDisplacement = class_243.field_1353;
            if (vehicleModelEntity instanceof class_1496 horse) {
                float yaw = horse.method_36454();
                modelEntity.method_36456(yaw);

                rearingDisplacement = resolveHorseRiderRearingDisplacement(vehicleNpc, yaw);
                // A zero displacement leaves the rider where method_24201 put it. The rearing
                // shift is added on top of that placement.
                if (rearingDisplacement.method_1027() > 0.0D) {
                    modelEntity.method_5814(
                            modelEntity.method_23317() + rearingDisplacement.field_1352,
                            modelEntity.method_23318() + rearingDisplacement.field_1351,
                            modelEntity.method_23321() + rearingDisplacement.field_1350
                    );
                }
            }

            // Only player-model NPCs record the offset. It stays the zero vector when the vehicle
            // is not a horse.
            if (isPlayerModel(npc.getData())) { npc.setRidingVisualOffset(rearingDisplacement); }
            return;
        }

        // An NPC that rides nothing, or rides something other than an NPC, always leaves its model
        // entity unmounted.
        if (modelEntity.method_5765()) { modelEntity.method_5848(); }
    }

    private static void syncModelEntityEquipment(class_1297 modelEntity, EquipmentData equipmentData) {
        if (!(modelEntity instanceof class_1309 living)) { return; }

        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        syncModelEntityEquipmentSlot(living, class_1304.field_6173, equipment.mainhand().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_6171, equipment.offhand().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_6169, equipment.head().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_6174, equipment.chest().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_6172, equipment.legs().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_6166, equipment.feet().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_48824, equipment.body().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_55946, equipment.saddle().item());

        if (living instanceof class_1560 enderman) {
            enderman.method_7032(resolveEndermanCarriedBlock(equipment));
        }
    }

    private static class_2680 resolveEndermanCarriedBlock(EquipmentData equipmentData) {
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData slot = equipment.getSlot("enderman_carried_block");
        // An empty stack, an item that is not a block, a missing block, or an air default state
        // all give null, so the enderman carries nothing.
        class_1799 stack = slot != null && slot.item() != null ? slot.item() : class_1799.field_8037;
        if (!(stack.method_7909() instanceof class_1747 blockItem)) { return null; }
        if (blockItem.method_7711() == null) { return null; }

        class_2680 state = blockItem.method_7711().method_9564();
        return state != null && !state.method_26215() ? state : null;
    }

    /**
     * A transform is returned only when a non-air block would actually be carried. Otherwise the
     * result is DEFAULT, so no context is pushed.
     */
    private static TransformF resolveEndermanCarriedBlockTransform(EquipmentData equipmentData) {
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData slot = equipment.getSlot("enderman_carried_block");
        class_1799 stack = slot != null && slot.item() != null ? slot.item() : class_1799.field_8037;
        if (!(stack.method_7909() instanceof class_1747 blockItem)) { return TransformF.DEFAULT; }
        if (blockItem.method_7711() == null) { return TransformF.DEFAULT; }

        class_2680 state = blockItem.method_7711().method_9564();
        if (state == null || state.method_26215()) { return TransformF.DEFAULT; }

        TransformF transform = slot != null && slot.transform() != null ? slot.transform() : TransformF.DEFAULT;
        return transform != null ? transform : TransformF.DEFAULT;
    }

    private static void renderEntityWithEndermanCarriedBlockTransform(
            class_897<class_1297, class_10017> renderer,
            class_10017 renderState,
            class_4587 matrices,
            class_11659 queue,
            class_12075 cameraRenderState,
            EquipmentData equipment
    ) {
        TransformF transform = resolveEndermanCarriedBlockTransform(equipment);
        // The DEFAULT transform skips the push and pop entirely.
        if (TransformF.DEFAULT.equals(transform)) {
            renderer.method_3936(renderState, matrices, queue, cameraRenderState);
            return;
        }

        // The pop sits in finally so a throwing render cannot leave this transform on the context
        // for the next entity.
        EndermanCarriedBlockTransformContext.push(transform);
        try {
            renderer.method_3936(renderState, matrices, queue, cameraRenderState);
        } finally {
            EndermanCarriedBlockTransformContext.pop();
        }
    }

    private static void syncModelEntityEquipmentSlot(class_1309 entity, class_1304 slot, class_1799 stack) {
        if (entity == null || slot == null) { return; }

        class_1799 next = stack != null ? stack : class_1799.field_8037;
        // The stack is normalized to a count of 1, so a stack of 16 is copied as 1. The slot is
        // then written only when the item actually changes.
        if (!next.method_7960() && next.method_7947() != 1) { next = next.method_46651(1); }

        class_1799 current = entity.method_6118(slot);
        boolean same = class_1799.method_31577(current, next);
        if (same) { return; }

        entity.method_5673(slot, next);
    }

    private static boolean shouldForceSkeletonBowAttack(EquipmentData equipmentData) {
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData mainhand = equipment.mainhand();
        // The result is true only for a bow in the main hand with a stateIndex above 0.
        if (mainhand == null || mainhand.stateIndex() <= 0) { return false; }

        class_1799 stack = mainhand.item();
        return stack != null && stack.method_31574(class_1802.field_8102);
    }

    private static void syncHeldItemUseState(class_1297 modelEntity, EquipmentData equipmentData) {
        if (!(modelEntity instanceof class_1309 living)) { return; }
        if (!(living instanceof LivingEntityAccessor accessor)) { return; }

        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData mainhand = equipment.mainhand();
        EquipmentSlotData offhand = equipment.offhand();

        EquipmentSlotData activeSlot = null;
        class_1268 activeHand = class_1268.field_5808;

        // The main hand wins when both hands have a stateIndex above 0.
        if (mainhand != null && mainhand.stateIndex() > 0) {
            activeSlot = mainhand;
            activeHand = class_1268.field_5808;
        } else if (offhand != null && offhand.stateIndex() > 0) {
            activeSlot = offhand;
            activeHand = class_1268.field_5810;
        }

        // Living flag 1 marks an item in use, flag 2 marks the off hand as the using hand.
        if (activeSlot == null) {
            accessor.ralrilio$setLivingFlag(1, false);
            accessor.ralrilio$setActiveItemStack(class_1799.field_8037);
            return;
        }

        class_1799 stack = activeSlot.item();
        if (stack == null || stack.method_7960()) {
            accessor.ralrilio$setLivingFlag(1, false);
            accessor.ralrilio$setActiveItemStack(class_1799.field_8037);
            return;
        }

        class_1839 useAction = stack.method_7976();
        // Only these five use actions mark the item as in use. Any other action clears the in-use
        // state.
        if (
                useAction == class_1839.field_8953
                        || useAction == class_1839.field_8947
                        || useAction == class_1839.field_8951
                        || useAction == class_1839.field_8949
                        || useAction == class_1839.field_27079
        ) {
            accessor.ralrilio$setLivingFlag(1, true);
            accessor.ralrilio$setLivingFlag(2, activeHand == class_1268.field_5810);
            accessor.ralrilio$setActiveItemStack(stack);

            // The time left is the maximum use time minus the resolved use ticks, with the
            // fraction dropped, and it never goes below 0. For example, 72000 - 20 = 71980, and 30
            // ticks with a maximum of 20 gives 0.
            int maxUseTime = stack.method_7935(living);
            int useTicks = (int) resolveItemUseTime(stack, activeSlot.stateIndex());
            accessor.ralrilio$setItemUseTimeLeft(Math.max(0, maxUseTime - useTicks));
            return;
        }

        accessor.ralrilio$setLivingFlag(1, false);
        accessor.ralrilio$setActiveItemStack(class_1799.field_8037);
    }

    private static void applySpecialDeterministicEntityFields(class_1297 modelEntity, float phaseTicks) {
        if (modelEntity instanceof class_1531 armorStand) {
            armorStand.method_6913(true);
            armorStand.field_7112 = armorStand.method_73183().method_75260() - 5L;
        }
        if (modelEntity instanceof class_1420 bat) { bat.method_6449(false); }

        if (modelEntity instanceof class_1577 guardian && guardian instanceof GuardianEntityAccessor guardianAccessor) {
            // The tail angle grows by 0.1 per tick. The spikes swing between 0.1 and 1.0 around
            // 0.55; phase 0 gives a tail of 0 and spikes of 0.55. Last and current values match,
            // and the rate is 0, so nothing drifts between frames.
            float tail = phaseTicks * 0.1f;
            float spikes = 0.55f + 0.45f * class_3532.method_15374(phaseTicks * 0.15f);
            guardianAccessor.ralrilio$setLastTailAngle(tail);
            guardianAccessor.ralrilio$setTailAngle(tail);
            guardianAccessor.ralrilio$setLastSpikesExtension(spikes);
            guardianAccessor.ralrilio$setSpikesExtension(spikes);
            guardianAccessor.ralrilio$setSpikesExtensionRate(0.0f);
            guardianAccessor.ralrilio$setBeamTicks(0);
            guardianAccessor.ralrilio$setCachedBeamTarget(null);
        }

        if (modelEntity instanceof class_1510 dragon) {
            float safePhase = DragonRenderPoseUtil.sanitizePhaseTicks(phaseTicks);
            float wing = DragonRenderPoseUtil.wingPosition(safePhase);
            // The last and current wing values match, so the wings do not interpolate toward
            // another pose.
            dragon.field_7019 = wing;
            dragon.field_7030 = wing;
            dragon.field_7031 = 0;
            dragon.field_7024 = null;
            dragon.field_52493.method_61486(DragonRenderPoseUtil.buildFrameTracker(safePhase));
        }
    }

    /**
     * Returns null for player, custom, block, structure, item, particle and image models and for
     * anything that fails to resolve. Otherwise the local box is shifted to the NPC's world
     * position.
     */
    public static class_238 resolvePreviewBounds(class_1297 entity) {
        if (!(entity instanceof RalriLioEntity npc)) { return null; }

        RalriLioData data = npc.getData();
        if (data == null || data.model() == null || isPlayerModel(data) || isCustomModel(data) || isBlockModel(data) || isStructureModel(data) || isItemModel(data) || isParticleModel(data) || isImageModel(data)) { return null; }

        class_2960 entityTypeId = resolveModelEntityId(data);
        if (entityTypeId == null) { return null; }

        class_310 client = class_310.method_1551();
        if (client == null) { return null; }

        class_897<?, ?> renderer = client.method_1561().method_3953(npc);
        if (!(renderer instanceof RalriLioRenderer npcRenderer)) { return null; }

        class_1297 modelEntity = npcRenderer.getOrCreateModelEntity(npc, entityTypeId, data.model().entityVariant());
        if (modelEntity == null) { return null; }

        // The age is taken at tick delta 1.0.
        float mobAnimationAge = resolveMobAnimationAge(npc, data, 1.0f);
        npcRenderer.syncModelEntity(modelEntity, npc, mobAnimationAge);

        class_238 localBox = localBoxFromEntity(modelEntity);
        if (localBox == null) { return null; }

        return localBox.method_989(npc.method_23317(), npc.method_23318(), npc.method_23321());
    }

    private static void applyGlobalEntityTransform(class_4587 matrices, TransformD transform) {
        applyGlobalTransform(matrices, transform);
    }

    private static void applyModelRendererOrigin(class_4587 matrices, class_1297 modelEntity) {
        // Only paintings are shifted up, by half the variant's comp_2671 value. For example, a
        // value of 2 gives 1.0.
        if (!(modelEntity instanceof class_1534 painting) || matrices == null) { return; }
        if (painting.method_43404() == null || painting.method_43404().comp_349() == null) { return; }

        class_1535 variant = painting.method_43404().comp_349();
        matrices.method_46416(0.0f, variant.comp_2671() * 0.5f, 0.0f);
    }

    private static double resolveModelEntityLightSampleYOffset(class_1297 modelEntity) {
        if (!(modelEntity instanceof class_1534 painting)) { return 0.0D; }
        if (painting.method_43404() == null || painting.method_43404().comp_349() == null) { return 0.0D; }

        return painting.method_43404().comp_349().comp_2671() * 0.5D;
    }

    /**
     * Resolution order is a Flashback skin file first, then a stored file looked up by username
     * when no file is set, then resource pack textures, then storage loading. Anything that fails
     * falls back to the slim or wide default skin.
     */
    private static class_2960 resolveSkinTexture(RalriLioData data) {
        ModelData.PlayerModel playerModel = resolvePlayerModelType(data);
        class_2960 fallbackTexture = playerModel.isSlim() ? ALEX_TEXTURE : STEVE_TEXTURE;
        if (data == null) { return fallbackTexture; }

        AppearanceData appearance = data.appearance();
        SkinData skin = appearance != null ? appearance.skin() : null;
        String file = skin != null ? skin.file() : null;

        if (FlashbackCompat.isFlashbackSkin(skin)) {
            class_2960 resolved = parseSkinIdentifier(file);
            return resolved != null ? resolved : fallbackTexture;
        }

        class_310 client = class_310.method_1551();
        if ((file == null || file.isBlank()) && skin != null && skin.username() != null && !skin.username().isBlank() && client != null) {
            file = MojangSkinResolver.findStoredSkinFileForUsername(client, skin.username());
        }

        if (file == null || file.isBlank()) { return fallbackTexture; }

        class_2960 resolved = parseSkinIdentifier(file);
        if (resolved == null) { return fallbackTexture; }
        if (client == null) { return fallbackTexture; }

        // Skin-storage identifiers are only loaded through storage and are never looked up in the
        // resource manager.
        if (NpcSkinStorage.isSkinIdentifier(resolved)) { return NpcSkinStorage.ensureTextureLoaded(client, resolved) ? resolved : fallbackTexture; }
        if (client.method_1478().method_14486(resolved).isPresent()) { return resolved; }

        return NpcSkinStorage.ensureTextureLoaded(client, resolved) ? resolved : fallbackTexture;
    }

    private static class_2960 resolveArmorMaskTexture(class_1799 stack, class_1304 slot) {
        if (stack == null || stack.method_7960()) { return null; }
        if (!isArmorMaskStackForSlot(stack, slot)) { return null; }

        // The legs slot uses the leggings layer, and every other armor slot uses the humanoid
        // layer.
        return slot == class_1304.field_6172 ? DIAMOND_ARMOR_LEGS_TEXTURE : DIAMOND_ARMOR_TEXTURE;
    }

    private static class_2960 resolveArmorTexture(class_1799 stack, class_1304 slot, boolean overlay) {
        if (stack == null || stack.method_7960()) { return null; }
        if (!isArmorMaskStackForSlot(stack, slot)) { return null; }

        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        Optional<class_5321<class_10394>> assetId = equippable != null ? equippable.comp_3176() : Optional.empty();
        // A stack without an asset id falls back to the diamond mask texture.
        if (assetId.isEmpty()) { return resolveArmorMaskTexture(stack, slot); }

        String layerFolder = slot == class_1304.field_6172 ? "humanoid_leggings" : "humanoid";
        class_2960 assetIdentifier = assetId.get().method_29177();
        String assetPath = assetIdentifier.method_12832();
        // An overlay exists only for leather. Every other asset returns null.
        if (overlay) {
            if (!"leather".equals(assetPath)) { return null; }
            assetPath = assetPath + "_overlay";
        }

        // For example, asset minecraft:iron in the legs slot gives
        // minecraft:textures/entity/equipment/humanoid_leggings/iron.png. Leather with overlay in
        // the chest slot gives humanoid/leather_overlay.png.
        return class_2960.method_60655(
            assetIdentifier.method_12836(),
            "textures/entity/equipment/" + layerFolder + "/" + assetPath + ".png"
        );
    }

    private static boolean isArmorMaskStackForSlot(class_1799 stack, class_1304 slot) {
        if (stack == null || stack.method_7960() || slot == null) { return false; }

        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        // The equippable slot must match the requested slot, and the stack must carry that slot's
        // tag. The main hand, off hand and other slots always give false.
        if (equippable == null || equippable.comp_3174() != slot) { return false; }

        return switch (slot) {
            case field_6169 -> stack.method_31573(class_3489.field_48297);
            case field_6174 -> stack.method_31573(class_3489.field_48296);
            case field_6172 -> stack.method_31573(class_3489.field_48295);
            case field_6166 -> stack.method_31573(class_3489.field_48294);
            default -> false;
        };
    }

    private static class_2960 resolveCloakTexture(CapeData cape) {
        class_2960 fallback = CLOAK_TEST_TEXTURE;
        if (cape == null) { return fallback; }

        String texture = cape.texture();
        if (texture == null || texture.isBlank()) { return fallback; }

        class_2960 resolved = parseSkinIdentifier(texture);
        if (resolved == null) { return fallback; }

        class_310 client = class_310.method_1551();
        if (client == null) { return fallback; }

        // Resource pack textures are preferred. Otherwise the cloak storage loads the texture, and
        // the test cloak is the fallback.
        if (client.method_1478().method_14486(resolved).isPresent()) { return resolved; }
        return NpcCloakStorage.ensureTextureLoaded(client, resolved) ? resolved : fallback;
    }

    // An equipped elytra replaces the cloak; an enabled cloak lends its texture to the elytra.
    private static BackLayerDecision resolveBackLayerDecision(RalriLioData data, RalriLioEntity entity) {
        boolean cloakEnabled = isCloakEnabled(data);
        boolean elytraEquipped = isElytraEquipped(entity);
        if (elytraEquipped) {
            // The cloak texture is resolved only for an enabled cloak; otherwise it is null and
            // the elytra keeps its own texture.
            class_2960 texture = cloakEnabled ? resolveCloakTexture(data.appearance().cape()) : null;
            String label = cloakEnabled ? "ELYTRA(CLOAK_TEX)" : "ELYTRA(VANILLA)";
            return new BackLayerDecision(false, true, texture, label);
        }
        if (cloakEnabled) {
            return new BackLayerDecision(true, false, null, "CLOAK");
        }
        return new BackLayerDecision(false, false, null, null);
    }

    private static boolean isCloakEnabled(RalriLioData data) {
        if (data == null || data.appearance() == null) {
            return false;
        }
        CapeData cape = data.appearance().cape();
        return cape != null && cape.enabled();
    }

    private static boolean isElytraEquipped(RalriLioEntity entity) {
        if (entity == null) {
            return false;
        }
        // Equipment hidden through FlashbackCompat counts as not equipped, so an enabled cloak
        // renders in its place.
        if (FlashbackCompat.isEquipmentHidden(entity, class_1304.field_6174)) {
            return false;
        }
        class_1799 stack = entity.method_6118(class_1304.field_6174);
        // The empty check comes first so an empty stack never reaches the item comparison.
        return !stack.method_7960() && stack.method_7909() == class_1802.field_8833;
    }

    private static class_2960 parseSkinIdentifier(String raw) {
        return FileBackedAssetIds.parseStoredIdentifier(raw, "ralrilio");
    }

    private static void applyPartTransform(class_630 part, TransformF pose, TransformF resolved, boolean hasBone) {
        applyPartTransform(part, pose, resolved, hasBone, null, null);
    }

    /**
     * Baselines are keyed by the same bone ids that getPlayerModelPart and getPlayerPosePart
     * accept.
     */
    private static Map<String, PlayerPartBaseline> capturePlayerPartBaselines(class_591 model) {
        if (model == null) {
            return Map.of();
        }
        Map<String, PlayerPartBaseline> out = new HashMap<>();
        out.put("head", capturePartBaseline(model.field_3398));
        out.put("body", capturePartBaseline(model.field_3391));
        out.put("arm_l", capturePartBaseline(model.field_27433));
        out.put("arm_r", capturePartBaseline(model.field_3401));
        out.put("leg_l", capturePartBaseline(model.field_3397));
        out.put("leg_r", capturePartBaseline(model.field_3392));
        return out;
    }

    /**
     * A null part yields a null entry, which later lookups treat like a missing bone.
     */
    private static PlayerPartBaseline capturePartBaseline(class_630 part) {
        if (part == null) {
            return null;
        }
        return new PlayerPartBaseline(part.field_3657, part.field_3656, part.field_3655, part.field_3654, part.field_3675, part.field_3674);
    }

    private static Set<String> captureHeldItemArmPoseBones(class_591 model, Map<String, PlayerPartBaseline> baselines) {
        if (model == null || baselines == null || baselines.isEmpty()) {
            return Set.of();
        }
        Set<String> out = new HashSet<>();
        captureHeldItemArmPoseBone(out, "arm_l", model.field_27433, baselines.get("arm_l"));
        captureHeldItemArmPoseBone(out, "arm_r", model.field_3401, baselines.get("arm_r"));
        // The set is immutable, so callers cannot add bones after capture.
        return out.isEmpty() ? Set.of() : Set.copyOf(out);
    }

    private static void captureHeldItemArmPoseBone(Set<String> out, String boneId, class_630 part, PlayerPartBaseline baseline) {
        if (out == null || boneId == null || part == null || baseline == null) {
            return;
        }
        // An arm counts as moved by the held-item pose when any stored angle differs from its
        // baseline by more than 1e-5 radians; smaller drift is treated as float noise.
        if (Math.abs(part.field_3654 - baseline.pitch()) > 1.0e-5F
                || Math.abs(part.field_3675 - baseline.yaw()) > 1.0e-5F
                || Math.abs(part.field_3674 - baseline.roll()) > 1.0e-5F) {
            out.add(boneId);
        }
    }

    private static class_630 getPlayerModelPart(class_591 model, String boneId) {
        if (model == null || boneId == null) {
            return null;
        }
        return switch (boneId) {
            case "head" -> model.field_3398;
            case "body" -> model.field_3391;
            case "arm_l" -> model.field_27433;
            case "arm_r" -> model.field_3401;
            case "leg_l" -> model.field_3397;
            case "leg_r" -> model.field_3392;
            default -> null;
        };
    }

    private static TransformF getPlayerPosePart(
            String boneId,
            TransformF head,
            TransformF body,
            TransformF leftArm,
            TransformF rightArm,
            TransformF leftLeg,
            TransformF rightLeg
    ) {
        if (boneId == null) {
            return TransformF.DEFAULT;
        }
        TransformF part = switch (boneId) {
            case "head" -> head;
            case "body" -> body;
            case "arm_l" -> leftArm;
            case "arm_r" -> rightArm;
            case "leg_l" -> leftLeg;
            case "leg_r" -> rightLeg;
            default -> null;
        };
        // An unknown id or a null pose falls back to DEFAULT, so callers never receive null.
        return part != null ? part : TransformF.DEFAULT;
    }

    private static void applyPlayerParentOverrideCorrection(
            class_591 model,
            RalriLioEntity entity,
            Map<String, String> overrides,
            Map<String, PlayerPartBaseline> baselines,
            Set<String> heldItemArmPoseBones,
            TransformF head,
            TransformF body,
            TransformF leftArm,
            TransformF rightArm,
            TransformF leftLeg,
            TransformF rightLeg
    ) {
        // A single visited set spans every child, so the result does not depend on map iteration
        // order beyond cycle handling.
        Set<String> visited = new HashSet<>();
        for (String childId : overrides.keySet()) {
            applyPlayerOverrideRecursive(
                    childId,
                    overrides,
                    model,
                    entity,
                    baselines,
                    visited,
                    heldItemArmPoseBones,
                    head,
                    body,
                    leftArm,
                    rightArm,
                    leftLeg,
                    rightLeg
            );
        }
    }

    /**
     * Reparents one player bone onto another. The visited set makes each child run at most once,
     * ends override cycles and ignores a bone listed as its own parent. The parent is always
     * handled before the child, so the child reads the parent's freshly set quaternion override
     * instead of its raw angles. In a cycle A→B→A, B is computed from A's state before A itself is
     * corrected.
     */
    private static void applyPlayerOverrideRecursive(
            String childId,
            Map<String, String> overrides,
            class_591 model,
            RalriLioEntity entity,
            Map<String, PlayerPartBaseline> baselines,
            Set<String> visited,
            Set<String> heldItemArmPoseBones,
            TransformF head,
            TransformF body,
            TransformF leftArm,
            TransformF rightArm,
            TransformF leftLeg,
            TransformF rightLeg
    ) {
        // A blank id or one that was already visited stops the recursion here.
        if (childId == null || childId.isBlank() || !visited.add(childId)) {
            return;
        }

        String parentId = overrides.get(childId);
        if (parentId == null || parentId.isBlank() || parentId.equals(childId)) {
            return;
        }

        if (overrides.containsKey(parentId)) {
            applyPlayerOverrideRecursive(
                    parentId,
                    overrides,
                    model,
                    entity,
                    baselines,
                    visited,
                    heldItemArmPoseBones,
                    head,
                    body,
                    leftArm,
                    rightArm,
                    leftLeg,
                    rightLeg
            );
        }

        class_630 child = getPlayerModelPart(model, childId);
        class_630 parent = getPlayerModelPart(model, parentId);
        PlayerPartBaseline childBase = baselines.get(childId);
        PlayerPartBaseline parentBase = baselines.get(parentId);
        // Bones without a model part or baseline are skipped and keep their current placement.
        if (child == null || parent == null || childBase == null || parentBase == null) {
            return;
        }

        // Re-place child pivot in parent local space and inherit parent rotation.
        TransformF childPose = getPlayerPosePart(childId, head, body, leftArm, rightArm, leftLeg, rightLeg);
        Quaternionf parentRot = resolvePlayerPartEffectiveUserRotation(parent, parentBase, entity, parentId);
        Vector3f offset = new Vector3f(
                (childBase.originX() - parentBase.originX()) + childPose.pos().x(),
                (childBase.originY() - parentBase.originY()) + childPose.pos().y(),
                (childBase.originZ() - parentBase.originZ()) + childPose.pos().z()
        );
        // The offset is the child's rest distance from the parent plus the child's pose position,
        // rotated by the parent. For example, child baseline x 5, parent baseline x 0 and pose x 1
        // give 6; with an identity parent rotation the child lands at parent x + 6.
        parentRot.transform(offset);

        child.field_3657 = parent.field_3657 + offset.x;
        child.field_3656 = parent.field_3656 + offset.y;
        child.field_3655 = parent.field_3655 + offset.z;

        // Inject the combined parent and child rotation through the quaternion override accessor.
        Quaternionf childLocalRot = resolvePlayerPartLocalPoseRotation(
                child,
                childBase,
                entity,
                childId,
                childPose,
                heldItemArmPoseBones,
                parentRot
        );
        // Quaternion products do not commute; parent-then-child order makes the child turn inside
        // the parent's frame. The override gets a fresh copy so later mutation of totalRot cannot
        // reach it.
        Quaternionf totalRot = new Quaternionf(parentRot).mul(childLocalRot).normalize();
        ModelPartQuatOverrideAccessor accessor = (ModelPartQuatOverrideAccessor) (Object) child;
        accessor.ralrilio$setQuatOverride(new Quaternionf(totalRot));
    }

    /**
     * The precedence is existing override, then predicted sub-target, then the angle change since
     * baseline, then identity. The local-pose resolver below checks predicted before override, so
     * the two orders are kept apart on purpose.
     */
    private static Quaternionf resolvePlayerPartEffectiveUserRotation(class_630 part, PlayerPartBaseline base, RalriLioEntity entity, String boneId) {
        Quaternionf override = getModelPartQuatOverride(part);
        if (override != null) {
            return new Quaternionf(override).normalize();
        }
        Quaternionf predicted = getPredictedPlayerPartQuaternion(entity, boneId);
        if (predicted != null) {
            return predicted;
        }
        if (part != null && base != null) {
            return new Quaternionf().rotationZYX(
                    part.field_3674 - base.roll(),
                    part.field_3675 - base.yaw(),
                    part.field_3654 - base.pitch()
            ).normalize();
        }
        return new Quaternionf();
    }

    private static Quaternionf resolvePlayerPartLocalPoseRotation(
            class_630 part,
            PlayerPartBaseline base,
            RalriLioEntity entity,
            String boneId,
            TransformF pose,
            Set<String> heldItemArmPoseBones,
            Quaternionf parentWorldRot
    ) {
        boolean heldItemArmPose = heldItemArmPoseBones != null && heldItemArmPoseBones.contains(boneId);
        // For arms whose held-item pose moved them away from baseline, the local rotation is
        // inverse(parent) * renderedDelta, so parent * local reproduces the already rendered arm
        // rotation. The conjugate stands in for the inverse only because parentWorldRot is
        // normalized, which every branch of resolvePlayerPartEffectiveUserRotation ensures.
        if (heldItemArmPose && part != null && base != null && parentWorldRot != null) {
            Quaternionf currentRenderedDelta = rotationFromPartDelta(part, base);
            return new Quaternionf(parentWorldRot).conjugate().mul(currentRenderedDelta).normalize();
        }

        Quaternionf predicted = getPredictedPlayerPartQuaternion(entity, boneId);
        if (predicted != null) {
            return predicted;
        }
        Quaternionf override = getModelPartQuatOverride(part);
        if (override != null) {
            return new Quaternionf(override).normalize();
        }
        TransformF safePose = pose != null ? pose : TransformF.DEFAULT;
        Float3 r = safePose.rot();
        // rotationZYX takes Z, Y, X, so roll, yaw and pitch are passed in that order; pose angles
        // are in degrees.
        return new Quaternionf().rotationZYX(
                r.z() * (float) (Math.PI / 180.0),
                r.y() * (float) (Math.PI / 180.0),
                r.x() * (float) (Math.PI / 180.0)
        ).normalize();
    }

    private static Quaternionf rotationFromPartDelta(class_630 part, PlayerPartBaseline base) {
        if (part == null || base == null) {
            return new Quaternionf();
        }
        return new Quaternionf().rotationZYX(
                part.field_3674 - base.roll(),
                part.field_3675 - base.yaw(),
                part.field_3654 - base.pitch()
        ).normalize();
    }

    private static Quaternionf getModelPartQuatOverride(class_630 part) {
        if (part == null) {
            return null;
        }
        ModelPartQuatOverrideAccessor accessor = (ModelPartQuatOverrideAccessor) (Object) part;
        return accessor.ralrilio$getQuatOverride();
    }

    private static Quaternionf getPredictedPlayerPartQuaternion(RalriLioEntity entity, String boneId) {
        if (entity == null || boneId == null) {
            return null;
        }
        // Sub-target 1 wins over 2. The result is a normalized copy, so callers can mutate it
        // without touching the entity's value.
        Quaternionf predicted = entity.getPredictedSubTargetQuaternion((byte) 1, boneId);
        if (predicted == null) {
            predicted = entity.getPredictedSubTargetQuaternion((byte) 2, boneId);
        }
        return predicted != null ? new Quaternionf(predicted).normalize() : null;
    }

    /**
     * The override is written on every call, including null, which clears any quaternion left from
     * an earlier frame. Arms and legs never get one here.
     */
    private static void applyPartTransform(class_630 part, TransformF pose, TransformF resolved, boolean hasBone, RalriLioEntity entity, String boneId) {
        if (part == null) {
            return;
        }
        // Apply the predicted sub-target quaternion through the quaternion override;
        // arm and leg parts are exempt.
        ModelPartQuatOverrideAccessor accessor = (ModelPartQuatOverrideAccessor) (Object) part;
        Quaternionf quatOverride = null;
        boolean isArmOrLegPart = "arm_l".equals(boneId) || "arm_r".equals(boneId)
                || "leg_l".equals(boneId) || "leg_r".equals(boneId);
        if (entity != null && boneId != null && !isArmOrLegPart) {
            quatOverride = entity.getPredictedSubTargetQuaternion((byte) 1, boneId);
            if (quatOverride == null) {
                quatOverride = entity.getPredictedSubTargetQuaternion((byte) 2, boneId);
            }
        }
        accessor.ralrilio$setQuatOverride(quatOverride);

        // The pose delta is applied first, then resolved minus pose, so the part ends up offset by
        // the resolved transform. For example, pose x 2 and resolved x 5 add 2 then 3. Pose scale
        // 2 and resolved 3 multiply by 2 then by 1.5. If pose scale is 0, the second factor is 1
        // and the part stays at scale 0.
        TransformF safePose = pose != null ? pose : TransformF.DEFAULT;
        applyTransformDelta(part, safePose);
        if (!hasBone) {
            return;
        }
        TransformF safeResolved = resolved != null ? resolved : TransformF.DEFAULT;
        applyTransformDelta(part, subtractTransform(safeResolved, safePose));
    }

    /**
     * Position and angles add, with angles converted from degrees to radians; scale multiplies, so
     * a DEFAULT scale must be 1 to leave the part unchanged.
     */
    private static void applyTransformDelta(class_630 part, TransformF transform) {
        if (part == null || transform == null) {
            return;
        }
        Float3 p = transform.pos();
        part.field_3657 += p.x();
        part.field_3656 += p.y();
        part.field_3655 += p.z();
        Float3 r = transform.rot();
        float degToRad = (float) (Math.PI / 180.0);
        part.field_3654 += r.x() * degToRad;
        part.field_3675 += r.y() * degToRad;
        part.field_3674 += r.z() * degToRad;
        Float3 s = transform.scale();
        part.field_37938 *= s.x();
        part.field_37939 *= s.y();
        part.field_37940 *= s.z();
    }

    private static TransformF subtractTransform(TransformF resolved, TransformF before) {
        if (resolved == null) {
            return TransformF.DEFAULT;
        }
        TransformF base = before != null ? before : TransformF.DEFAULT;
        Float3 pos = new Float3(
                resolved.pos().x() - base.pos().x(),
                resolved.pos().y() - base.pos().y(),
                resolved.pos().z() - base.pos().z()
        );
        Float3 rot = new Float3(
                resolved.rot().x() - base.rot().x(),
                resolved.rot().y() - base.rot().y(),
                resolved.rot().z() - base.rot().z()
        );
        Float3 scale = new Float3(
                safeDiv(resolved.scale().x(), base.scale().x()),
                safeDiv(resolved.scale().y(), base.scale().y()),
                safeDiv(resolved.scale().z(), base.scale().z())
        );
        return new TransformF(pos, rot, scale);
    }

    /**
     * A zero or non-finite ratio becomes 1, so a degenerate scale leaves the part as it is and
     * never yields NaN or infinity.
     */
    private static float safeDiv(float value, float base) {
        if (base == 0.0F) {
            return 1.0F;
        }
        float out = value / base;
        return Float.isFinite(out) ? out : 1.0F;
    }

    private static void applyElytraStage(RalriLioArmorRenderState renderState, float stage) {
        if (renderState == null) {
            return;
        }
        // The stage is clamped to 0..1 before it blends from the closed angles at 0 to the open
        // ones at 1. The constants are radians: closed 40°, −45°, 5° or 15°, −15°, 0° depending on
        // field_53410; open 20°, −90°, 0°.
        float t = class_3532.method_15363(stage, 0.0F, 1.0F);
        float closedPitch;
        float closedRoll;
        float closedYaw;
        if (renderState.field_53410) {
            closedPitch = 0.6981317F;
            closedRoll = -0.7853982F;
            closedYaw = 0.08726646F;
        } else {
            closedPitch = 0.2617994F;
            closedRoll = -0.2617994F;
            closedYaw = 0.0F;
        }
        float openPitch = 0.34906584F;
        float openRoll = -1.5707964F;
        float openYaw = 0.0F;
        renderState.field_53415 = class_3532.method_16439(t, closedPitch, openPitch);
        renderState.field_53417 = class_3532.method_16439(t, closedRoll, openRoll);
        renderState.field_53416 = class_3532.method_16439(t, closedYaw, openYaw);
    }

    private static void applyElytraBodyTransform(class_563 elytraModel, TransformF bodyPose, TransformF bodyPoseResolved, boolean hasBodyBone) {
        if (elytraModel == null) {
            return;
        }
        class_630 body = elytraModel.method_63512();
        applyPartTransform(body, bodyPose, bodyPoseResolved, hasBodyBone);
    }

    /**
     * The "chest" equipment transform is applied to the elytra body only while editor equipment
     * transforms are enabled.
     */
    private static void applyElytraEquipmentTransform(class_563 elytraModel, EquipmentData equipment) {
        if (elytraModel == null || !shouldApplyEditorEquipmentTransforms()) {
            return;
        }
        class_630 body = elytraModel.method_63512();
        TransformF pose = resolveEquipmentTransform(equipment, "chest");
        applyTransformDelta(body, pose);
    }

    /**
     * This returns null when no field resolved or the stored value is not a class_630.
     */
    private static class_630 getElytraWing(class_563 elytraModel, boolean left) {
        resolveElytraWingFields();
        Field field = left ? elytraLeftWingField : elytraRightWingField;
        if (field == null || elytraModel == null) {
            return null;
        }
        try {
            Object value = field.get(elytraModel);
            return value instanceof class_630 part ? part : null;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * The flag is set before the lookup, so a failed search is not repeated every frame. Lookups
     * are tried in turn: exact field names, then names containing "left" or "right", then the
     * first two class_630 fields in reflection order, which the JVM does not guarantee.
     */
    private static void resolveElytraWingFields() {
        if (elytraWingFieldsResolved) {
            return;
        }
        elytraWingFieldsResolved = true;
        elytraLeftWingField = findElytraWingField("leftWing", "left");
        elytraRightWingField = findElytraWingField("rightWing", "right");
        if (elytraLeftWingField != null && elytraRightWingField != null) {
            return;
        }
        Field[] fields = class_563.class.getDeclaredFields();
        List<Field> partFields = new ArrayList<>();
        for (Field field : fields) {
            if (field.getType() == class_630.class) {
                field.setAccessible(true);
                partFields.add(field);
            }
        }
        // The first matching field wins for each side; continue stops one field from filling both
        // slots.
        if (elytraLeftWingField == null || elytraRightWingField == null) {
            for (Field field : partFields) {
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (elytraLeftWingField == null && name.contains("left")) {
                    elytraLeftWingField = field;
                    continue;
                }
                if (elytraRightWingField == null && name.contains("right")) {
                    elytraRightWingField = field;
                }
            }
        }
        if ((elytraLeftWingField == null || elytraRightWingField == null) && partFields.size() >= 2) {
            elytraLeftWingField = partFields.get(0);
            elytraRightWingField = partFields.get(1);
        }
    }

    private static Field findElytraWingField(String exactName, String fallbackToken) {
        try {
            Field field = class_563.class.getDeclaredField(exactName);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private void ensurePlayerOverlaysVisible(class_591 model) {
        setPartVisible(model.field_3394);
        setPartVisible(model.field_3483);
        setPartVisible(model.field_3484);
        setPartVisible(model.field_3486);
        setPartVisible(model.field_3482);
        setPartVisible(model.field_3479);
    }

    private void resetPlayerVisibility(class_591 model) {
        setPartVisible(model.field_3398);
        setPartVisible(model.field_3391);
        setPartVisible(model.field_27433);
        setPartVisible(model.field_3401);
        setPartVisible(model.field_3397);
        setPartVisible(model.field_3392);
        ensurePlayerOverlaysVisible(model);
    }

    /**
     * field_3394 is reset here directly, while the player path reaches it through
     * ensurePlayerOverlaysVisible.
     */
    private static void resetBipedVisibility(class_572<?> model) {
        if (model == null) {
            return;
        }
        setPartVisible(model.field_3398);
        setPartVisible(model.field_3394);
        setPartVisible(model.field_3391);
        setPartVisible(model.field_27433);
        setPartVisible(model.field_3401);
        setPartVisible(model.field_3397);
        setPartVisible(model.field_3392);
    }

    private static float resolveBodyAlpha(RalriLioData data) {
        if (data == null || data.visualModifiers() == null) {
            return 1.0F;
        }
        float alpha = data.visualModifiers().bodyAlpha();
        // Non-finite alpha falls back to fully opaque; finite values are clamped to 0..1.
        if (Float.isNaN(alpha) || Float.isInfinite(alpha)) {
            return 1.0F;
        }
        return class_3532.method_15363(alpha, 0.0F, 1.0F);
    }

    /**
     * Alpha at or below 0, or bodyInvisibleKeepGear, hides the body. Without modifiers only the
     * alpha counts.
     */
    private static boolean shouldHideBody(RalriLioData data, float bodyAlpha, RalriLioEntity entity) {
        // Invisible entities stay hidden, except while the persistent glow mask is drawn
        if (!PERSISTENT_GLOW_MASK_RENDERING.get() && entity != null && entity.method_5767()) {
            return true;
        }
        if (data != null && data.visualModifiers() != null) {
            return data.visualModifiers().bodyInvisibleKeepGear() || bodyAlpha <= 0.0F;
        }
        return bodyAlpha <= 0.0F;
    }

    /**
     * Checks run in this order and the first failing one returns false. A non-null Flashback
     * override decides alone: a whitespace-only override hides the tag even when the effective
     * name is set. The effective name is tested with isEmpty, so a whitespace-only name still
     * shows.
     */
    private static boolean shouldRenderNametag(RalriLioData data, RalriLioEntity entity) {
        if (data == null) {
            return false;
        }
        // Only these model kinds get a nametag; any other kind returns false before Flashback or
        // the modifiers are consulted.
        if (!isPlayerModel(data) && !isCustomModel(data) && !isBlockModel(data) && !isStructureModel(data)
                && !isItemModel(data) && !isParticleModel(data) && !isImageModel(data)) {
            return false;
        }
        if (FlashbackCompat.isNametagHidden(entity)) {
            return false;
        }
        VisualModifiers modifiers = data.visualModifiers();
        if (modifiers == null || !modifiers.nametagVisible()) {
            return false;
        }
        String flashbackNameOverride = FlashbackCompat.getNameOverride(entity);
        if (flashbackNameOverride != null) {
            return !flashbackNameOverride.isBlank();
        }
        String nametag = NametagDefaults.getEffectiveName(data);
        return !nametag.isEmpty();
    }

    /**
     * Disabled tint or missing data gives 0. Otherwise the strength is clamped: 1.7 becomes 1.0,
     * -0.2 becomes 0.0.
     */
    private static float resolveHitTintStrength(RalriLioData data) {
        if (data == null || data.visualModifiers() == null) {
            return 0.0F;
        }
        if (!data.visualModifiers().hitTintEnabled()) {
            return 0.0F;
        }
        float strength = data.visualModifiers().hitTintStrength();
        // A non-finite strength means full tint rather than none.
        if (Float.isNaN(strength) || Float.isInfinite(strength)) {
            return 1.0F;
        }
        return class_3532.method_15363(strength, 0.0F, 1.0F);
    }

    private class_1921 resolveRenderLayer(class_2960 texture, float bodyAlpha, class_591 model) {
        // The 0.999 threshold is shared with applyVisualModifiers and
        // resolveCustomModelRenderLayer; keep them in step so the layer and the alpha-wrapped
        // consumer agree. Alpha 0.9995 counts as opaque.
        if (bodyAlpha < 0.999F) {
            return class_12249.method_76000(texture);
        }
        return model.method_23500(texture);
    }

    /**
     * Null data or states give frame 0, and negative frames clamp to 0.
     */
    private static int resolveCustomTextureAnimationFrame(RalriLioData data) {
        AnimationStates states = data != null ? data.animationStates() : null;
        return states != null ? Math.max(0, states.textureAnimationFrame()) : 0;
    }

    /**
     * A NaN alpha fails the < test and takes the method_75969 path, as it takes the opaque branch
     * in resolveRenderLayer and applyVisualModifiers. Emissive, alpha below 0.999 or a translucent
     * texture all give method_76000.
     */
    private static class_1921 resolveCustomModelRenderLayer(class_2960 texture, float tintedBodyAlpha, boolean emissive) {
        if (!emissive && !(tintedBodyAlpha < 0.999F)
                && CustomModelTextures.getAlphaMode(texture) != CustomModelTextures.AlphaMode.TRANSLUCENT) {
            return class_12249.method_75969(texture, false);
        }
        return class_12249.method_76000(texture);
    }

    /**
     * Only hides; with hideBody false the current visibility is left untouched, including parts
     * hidden elsewhere.
     */
    private void applyBodyVisibilityModifiers(class_591 model, boolean hideBody) {
        if (!hideBody) {
            return;
        }
        setPartVisible(model.field_3398, false);
        setPartVisible(model.field_3394, false);
        setPartVisible(model.field_3391, false);
        setPartVisible(model.field_3483, false);
        setPartVisible(model.field_27433, false);
        setPartVisible(model.field_3484, false);
        setPartVisible(model.field_3401, false);
        setPartVisible(model.field_3486, false);
        setPartVisible(model.field_3397, false);
        setPartVisible(model.field_3482, false);
        setPartVisible(model.field_3392, false);
        setPartVisible(model.field_3479, false);
    }

    /**
     * Goes through resolveHiddenParts, so the editor selection, saved modifiers and Flashback all
     * apply.
     */
    private void applyEditorVisibilityOverrides(class_591 model, RalriLioEntity entity) {
        if (entity == null) {
            return;
        }
        applyVisibilityOverrides(model, resolveHiddenParts(entity.getData(), entity));
    }

    /**
     * Only while the editor screen is open, and reads the editor selection alone; saved modifiers
     * and Flashback are not consulted, unlike the entity overload.
     */
    private void applyEditorVisibilityOverrides(class_591 model, UUID npcId) {
        if (npcId == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1755 instanceof RalriLioEditorScreen)) {
            return;
        }
        Set<String> hidden = RalriLioEditorState.getEditorHiddenParts(npcId);
        if (hidden.isEmpty()) {
            return;
        }
        if (hidden.contains("head")) {
            setPartVisible(model.field_3398, false);
        }
        if (hidden.contains("hat")) {
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("body")) {
            setPartVisible(model.field_3391, false);
        }
        if (hidden.contains("body_layer")) {
            setPartVisible(model.field_3483, false);
        }
        if (hidden.contains("arm_l")) {
            setPartVisible(model.field_27433, false);
        }
        if (hidden.contains("arm_l_layer")) {
            setPartVisible(model.field_3484, false);
        }
        if (hidden.contains("arm_r")) {
            setPartVisible(model.field_3401, false);
        }
        if (hidden.contains("arm_r_layer")) {
            setPartVisible(model.field_3486, false);
        }
        if (hidden.contains("leg_l")) {
            setPartVisible(model.field_3397, false);
        }
        if (hidden.contains("leg_l_layer")) {
            setPartVisible(model.field_3482, false);
        }
        if (hidden.contains("leg_r")) {
            setPartVisible(model.field_3392, false);
        }
        if (hidden.contains("leg_r_layer")) {
            setPartVisible(model.field_3479, false);
        }
    }

    /**
     * Only turns parts off; null model, null or empty set leaves everything as it is.
     */
    private static void applyVisibilityOverrides(class_591 model, Set<String> hidden) {
        if (model == null || hidden == null || hidden.isEmpty()) {
            return;
        }
        if (hidden.contains("head")) {
            setPartVisible(model.field_3398, false);
        }
        if (hidden.contains("hat")) {
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("body")) {
            setPartVisible(model.field_3391, false);
        }
        if (hidden.contains("body_layer")) {
            setPartVisible(model.field_3483, false);
        }
        if (hidden.contains("arm_l")) {
            setPartVisible(model.field_27433, false);
        }
        if (hidden.contains("arm_l_layer")) {
            setPartVisible(model.field_3484, false);
        }
        if (hidden.contains("arm_r")) {
            setPartVisible(model.field_3401, false);
        }
        if (hidden.contains("arm_r_layer")) {
            setPartVisible(model.field_3486, false);
        }
        if (hidden.contains("leg_l")) {
            setPartVisible(model.field_3397, false);
        }
        if (hidden.contains("leg_l_layer")) {
            setPartVisible(model.field_3482, false);
        }
        if (hidden.contains("leg_r")) {
            setPartVisible(model.field_3392, false);
        }
        if (hidden.contains("leg_r_layer")) {
            setPartVisible(model.field_3479, false);
        }
    }

    /**
     * Only runs while the editor screen is open. The armor model has no layer parts, so each
     * "_layer" id hides its base part, and "head" also hides field_3394. Parts are only turned
     * off, never on.
     */
    private static void applyArmorEditorVisibilityOverrides(class_572<?> model, UUID npcId) {
        if (npcId == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1755 instanceof RalriLioEditorScreen)) {
            return;
        }
        Set<String> hidden = RalriLioEditorState.getEditorHiddenParts(npcId);
        if (hidden.isEmpty()) {
            return;
        }
        if (hidden.contains("head")) {
            setPartVisible(model.field_3398, false);
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("hat")) {
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("body") || hidden.contains("body_layer")) {
            setPartVisible(model.field_3391, false);
        }
        if (hidden.contains("arm_l") || hidden.contains("arm_l_layer")) {
            setPartVisible(model.field_27433, false);
        }
        if (hidden.contains("arm_r") || hidden.contains("arm_r_layer")) {
            setPartVisible(model.field_3401, false);
        }
        if (hidden.contains("leg_l") || hidden.contains("leg_l_layer")) {
            setPartVisible(model.field_3397, false);
        }
        if (hidden.contains("leg_r") || hidden.contains("leg_r_layer")) {
            setPartVisible(model.field_3392, false);
        }
    }

    /**
     * Same mapping as applyArmorEditorVisibilityOverrides but from a given set; null or empty
     * leaves the model unchanged.
     */
    private static void applyArmorVisibilityOverrides(class_572<?> model, Set<String> hidden) {
        if (model == null || hidden == null || hidden.isEmpty()) {
            return;
        }
        if (hidden.contains("head")) {
            setPartVisible(model.field_3398, false);
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("hat")) {
            setPartVisible(model.field_3394, false);
        }
        if (hidden.contains("body") || hidden.contains("body_layer")) {
            setPartVisible(model.field_3391, false);
        }
        if (hidden.contains("arm_l") || hidden.contains("arm_l_layer")) {
            setPartVisible(model.field_27433, false);
        }
        if (hidden.contains("arm_r") || hidden.contains("arm_r_layer")) {
            setPartVisible(model.field_3401, false);
        }
        if (hidden.contains("leg_l") || hidden.contains("leg_l_layer")) {
            setPartVisible(model.field_3397, false);
        }
        if (hidden.contains("leg_r") || hidden.contains("leg_r_layer")) {
            setPartVisible(model.field_3392, false);
        }
    }

    private static Set<String> resolveMobHiddenParts(RalriLioEntity entity) {
        return entity != null ? resolveHiddenParts(entity.getData(), entity) : Set.of();
    }

    private static Set<String> resolveEditorHiddenParts(RalriLioEntity entity) {
        if (entity == null) {
            return Set.of();
        }
        return resolveHiddenParts(entity.getData(), entity);
    }

    /**
     * Unlike resolveArmorHiddenParts, this passes the base set through
     * FlashbackCompat.applyHiddenModelParts, so armor never sees the Flashback adjustment.
     */
    private static Set<String> resolveHiddenParts(RalriLioData data, RalriLioEntity entity) {
        return FlashbackCompat.applyHiddenModelParts(resolveBaseHiddenParts(data, entity), entity);
    }

    private static Set<String> resolveArmorHiddenParts(RalriLioData data, RalriLioEntity entity) {
        return resolveBaseHiddenParts(data, entity);
    }

    /**
     * The editor selection is returned as is, while saved parts go through Set.copyOf into an
     * immutable snapshot, which throws on a null element. A null, empty or absent saved set gives
     * an empty set.
     */
    private static Set<String> resolveBaseHiddenParts(RalriLioData data, RalriLioEntity entity) {
        UUID npcId = entity != null ? entity.method_5667() : null;
        class_310 client = class_310.method_1551();
        // While the editor is open, its own hidden-part selection wins over the saved modifiers
        if (npcId != null && client != null && client.field_1755 instanceof RalriLioEditorScreen && RalriLioEditorState.hasEditorHiddenParts(npcId)) {
            return RalriLioEditorState.getEditorHiddenParts(npcId);
        }
        VisualModifiers modifiers = data != null ? data.visualModifiers() : null;
        if (modifiers == null || modifiers.hiddenParts() == null || modifiers.hiddenParts().isEmpty()) {
            return Set.of();
        }
        return Set.copyOf(modifiers.hiddenParts());
    }

    /**
     * Either "cloak" or "cape" hides it, and the Flashback adjustment counts.
     */
    private static boolean isCloakHidden(RalriLioData data, RalriLioEntity entity) {
        Set<String> hidden = resolveHiddenParts(data, entity);
        return hidden.contains("cloak") || hidden.contains("cape");
    }

    /**
     * All seven parts are turned off first, then only those of the slot are turned back on. Any
     * other slot hands off to resetBipedVisibility.
     */
    private static void applyArmorSlotVisibility(class_572<?> model, class_1304 slot) {
        if (model == null || slot == null) {
            return;
        }
        setPartVisible(model.field_3398, false);
        setPartVisible(model.field_3394, false);
        setPartVisible(model.field_3391, false);
        setPartVisible(model.field_27433, false);
        setPartVisible(model.field_3401, false);
        setPartVisible(model.field_3397, false);
        setPartVisible(model.field_3392, false);
        switch (slot) {
            case field_6169 -> {
                setPartVisible(model.field_3398, true);
                setPartVisible(model.field_3394, true);
            }
            case field_6174 -> {
                setPartVisible(model.field_3391, true);
                setPartVisible(model.field_27433, true);
                setPartVisible(model.field_3401, true);
            }
            case field_6172 -> {
                setPartVisible(model.field_3391, true);
                setPartVisible(model.field_3397, true);
                setPartVisible(model.field_3392, true);
            }
            case field_6166 -> {
                setPartVisible(model.field_3397, true);
                setPartVisible(model.field_3392, true);
            }
            default -> resetBipedVisibility(model);
        }
    }

    /**
     * The same transform is applied as a delta to every part of the slot. A null transform or one
     * equal to DEFAULT changes nothing.
     */
    private static void applyArmorSlotPartTransform(class_572<?> model, class_1304 slot, TransformF transform) {
        if (model == null || slot == null || transform == null || TransformF.DEFAULT.equals(transform)) {
            return;
        }
        switch (slot) {
            case field_6169 -> {
                applyTransformDelta(model.field_3398, transform);
                applyTransformDelta(model.field_3394, transform);
            }
            case field_6174 -> {
                applyTransformDelta(model.field_3391, transform);
                applyTransformDelta(model.field_27433, transform);
                applyTransformDelta(model.field_3401, transform);
            }
            case field_6172 -> {
                applyTransformDelta(model.field_3391, transform);
                applyTransformDelta(model.field_3397, transform);
                applyTransformDelta(model.field_3392, transform);
            }
            case field_6166 -> {
                applyTransformDelta(model.field_3397, transform);
                applyTransformDelta(model.field_3392, transform);
            }
            default -> {
            }
        }
    }

    /**
     * The slot transform goes first, then per-part deltas stack on it. field_6172 and field_6166
     * share the leg keys; field_6172 moves field_3391 by the slot transform but takes no "body"
     * part delta.
     */
    private static void applyArmorSlotEditorTransforms(class_572<?> model, class_1304 slot, EquipmentSlotData equipmentData) {
        if (model == null || slot == null || equipmentData == null) {
            return;
        }
        applyArmorSlotPartTransform(model, slot, equipmentData.transform());
        switch (slot) {
            case field_6174 -> {
                applyTransformDelta(model.field_3391, equipmentData.partTransform("body"));
                applyTransformDelta(model.field_27433, equipmentData.partTransform("arm_l"));
                applyTransformDelta(model.field_3401, equipmentData.partTransform("arm_r"));
            }
            case field_6172, field_6166 -> {
                applyTransformDelta(model.field_3397, equipmentData.partTransform("leg_l"));
                applyTransformDelta(model.field_3392, equipmentData.partTransform("leg_r"));
            }
            default -> {
            }
        }
    }

    /**
     * Near-opaque alpha returns the consumer unchanged, with no wrapper.
     */
    private static class_4588 applyVisualModifiers(class_4588 consumer, float bodyAlpha) {
        boolean needsAlpha = bodyAlpha < 0.999F;
        if (!needsAlpha) {
            return consumer;
        }
        return new ModulatedVertexConsumer(consumer, bodyAlpha);
    }

    /**
     * Always wraps, even at full alpha.
     */
    private static class_4588 applySchematicVisualModifiers(class_4588 consumer, float alpha, int overlayUv) {
        return new SchematicVertexConsumer(consumer, alpha, overlayUv);
    }

    /**
     * A null part is ignored; otherwise field_3665 is set and field_38456 cleared.
     */
    private static void setPartVisible(class_630 part) {
        if (part == null) {
            return;
        }
        part.field_3665 = true;
        part.field_38456 = false;
    }

    /**
     * Every part's visibility is read into locals before any part is written, so the mask only
     * narrows what is already shown. A part hidden earlier stays hidden even when the target
     * selects it.
     */
    private void applyMaskVisibility(class_591 model, boolean drawFull, String targetId) {
        boolean headVisible = isPartVisible(model.field_3398);
        boolean hatVisible = isPartVisible(model.field_3394);
        boolean bodyVisible = isPartVisible(model.field_3391);
        boolean jacketVisible = isPartVisible(model.field_3483);
        boolean leftArmVisible = isPartVisible(model.field_27433);
        boolean leftSleeveVisible = isPartVisible(model.field_3484);
        boolean rightArmVisible = isPartVisible(model.field_3401);
        boolean rightSleeveVisible = isPartVisible(model.field_3486);
        boolean leftLegVisible = isPartVisible(model.field_3397);
        boolean leftPantsVisible = isPartVisible(model.field_3482);
        boolean rightLegVisible = isPartVisible(model.field_3392);
        boolean rightPantsVisible = isPartVisible(model.field_3479);
        // "mainhand" and "offhand" select no body part, so such a mask shows none of the model.
        // Any other unmatched id, including null or blank, masks the whole body. "legs" turns on
        // body and both legs at once.
        boolean equipmentTarget = isId(targetId, "mainhand", "offhand");
        boolean head = drawFull || isId(targetId, "head");
        boolean body = drawFull || isId(targetId, "body", "torso", "chest", "legs");
        boolean leftArm = drawFull || isId(targetId, "arm_l", "armL", "left_arm", "leftArm", "elbow_l", "palm_l", "palmL", "hand_l", "handL");
        boolean rightArm = drawFull || isId(targetId, "arm_r", "armR", "right_arm", "rightArm", "elbow_r", "palm_r", "palmR", "hand_r", "handR");
        boolean leftLeg = drawFull || isId(targetId, "leg_l", "legL", "left_leg", "leftLeg", "knee_l", "ankle_l", "foot_l", "footL", "legs", "feet");
        boolean rightLeg = drawFull || isId(targetId, "leg_r", "legR", "right_leg", "rightLeg", "knee_r", "ankle_r", "foot_r", "footR", "legs", "feet");
        // Unknown non-equipment targets fall back to masking the whole body
        if (!drawFull && !equipmentTarget && !head && !body && !leftArm && !rightArm && !leftLeg && !rightLeg) {
            head = true;
            body = true;
            leftArm = true;
            rightArm = true;
            leftLeg = true;
            rightLeg = true;
        }
        setPartVisible(model.field_3398, head && headVisible);
        setPartVisible(model.field_3394, head && hatVisible);
        setPartVisible(model.field_3391, body && bodyVisible);
        setPartVisible(model.field_3483, body && jacketVisible);
        setPartVisible(model.field_27433, leftArm && leftArmVisible);
        setPartVisible(model.field_3484, leftArm && leftSleeveVisible);
        setPartVisible(model.field_3401, rightArm && rightArmVisible);
        setPartVisible(model.field_3486, rightArm && rightSleeveVisible);
        setPartVisible(model.field_3397, leftLeg && leftLegVisible);
        setPartVisible(model.field_3482, leftLeg && leftPantsVisible);
        setPartVisible(model.field_3392, rightLeg && rightLegVisible);
        setPartVisible(model.field_3479, rightLeg && rightPantsVisible);
    }

    private static void applyArmorMaskVisibility(class_572<?> model, boolean drawFull, String targetId) {
        // A blank translation keeps the original target id; otherwise the armor-piece id replaces
        // it for all matching below.
        String armorPieceTarget = EquipmentSlotIds.transformTargetPartId(targetId);
        if (!armorPieceTarget.isBlank()) {
            targetId = armorPieceTarget;
        }
        boolean headVisible = isPartVisible(model.field_3398);
        boolean hatVisible = isPartVisible(model.field_3394);
        boolean bodyVisible = isPartVisible(model.field_3391);
        boolean leftArmVisible = isPartVisible(model.field_27433);
        boolean rightArmVisible = isPartVisible(model.field_3401);
        boolean leftLegVisible = isPartVisible(model.field_3397);
        boolean rightLegVisible = isPartVisible(model.field_3392);
        boolean equipmentTarget = isId(targetId, "mainhand", "offhand");
        boolean head = drawFull || isId(targetId, "head");
        boolean body = drawFull || isId(targetId, "body", "torso", "chest", "legs");
        boolean leftArm = drawFull || isId(targetId, "arm_l", "armL", "left_arm", "leftArm", "elbow_l", "palm_l", "palmL", "hand_l", "handL");
        boolean rightArm = drawFull || isId(targetId, "arm_r", "armR", "right_arm", "rightArm", "elbow_r", "palm_r", "palmR", "hand_r", "handR");
        boolean leftLeg = drawFull || isId(targetId, "leg_l", "legL", "left_leg", "leftLeg", "knee_l", "ankle_l", "foot_l", "footL", "legs", "feet");
        boolean rightLeg = drawFull || isId(targetId, "leg_r", "legR", "right_leg", "rightLeg", "knee_r", "ankle_r", "foot_r", "footR", "legs", "feet");
        if (!drawFull && !equipmentTarget && !head && !body && !leftArm && !rightArm && !leftLeg && !rightLeg) {
            head = true;
            body = true;
            leftArm = true;
            rightArm = true;
            leftLeg = true;
            rightLeg = true;
        }
        setPartVisible(model.field_3398, head && headVisible);
        setPartVisible(model.field_3394, head && hatVisible);
        setPartVisible(model.field_3391, body && bodyVisible);
        setPartVisible(model.field_27433, leftArm && leftArmVisible);
        setPartVisible(model.field_3401, rightArm && rightArmVisible);
        setPartVisible(model.field_3397, leftLeg && leftLegVisible);
        setPartVisible(model.field_3392, rightLeg && rightLegVisible);
    }

    /**
     * field_38456 is always set to the opposite of field_3665, the pair isPartVisible requires.
     */
    private static void setPartVisible(class_630 part, boolean visible) {
        if (part == null) {
            return;
        }
        part.field_3665 = visible;
        part.field_38456 = !visible;
    }

    /**
     * A null part counts as not visible, so a mask never turns it on.
     */
    private static boolean isPartVisible(class_630 part) {
        if (part == null) {
            return false;
        }
        return part.field_3665 && !part.field_38456;
    }

    /**
     * Matching ignores case: "ArmL" matches "armL". Null or blank never matches.
     */
    private static boolean isId(String value, String... candidates) {
        if (value == null || value.isBlank()) {
            return false;
        }
        for (String candidate : candidates) {
            if (candidate.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hand names come before arm names in each list. An unknown slot gives an empty list; a null
     * registry or slot gives null.
     */
    private static String resolveMobEquipmentAnchorForMask(MobModelPartRegistry registry, String slotId) {
        if (registry == null || slotId == null) {
            return null;
        }
        String[] anchorNames = switch (slotId) {
            case "mainhand" -> new String[]{
                "right_hand", "hand_right", "hand_r", "palm_r", "claw_r",
                "rightArm/hand", "right_arm/hand", "arm_r/hand",
                "right_arm", "arm_right", "arm_r", "rightArm"
            };
            case "offhand" -> new String[]{
                "left_hand", "hand_left", "hand_l", "palm_l", "claw_l",
                "leftArm/hand", "left_arm/hand", "arm_l/hand",
                "left_arm", "arm_left", "arm_l", "leftArm"
            };
            default -> new String[0];
        };
        return findMobRegistryPartId(registry, anchorNames);
    }

    /**
     * Exact ids come first, tried in the order the candidates are listed. Null and blank
     * candidates are skipped. Returns null for a null registry, null or empty candidates, or when
     * nothing matches.
     */
    private static String findMobRegistryPartId(MobModelPartRegistry registry, String[] candidateIds) {
        if (registry == null || candidateIds == null || candidateIds.length == 0) {
            return null;
        }
        for (String candidateId : candidateIds) {
            if (candidateId == null || candidateId.isBlank() || !registry.hasPart(candidateId)) continue;
            return candidateId;
        }
        // No exact match: search the part tree for an id ending with one of the candidates
        for (String rootId : registry.getRoots()) {
            String resolved = RalriLioRenderer.findMobRegistryPartIdRecursive(registry, rootId, candidateIds);
            if (resolved == null) continue;
            return resolved;
        }
        return null;
    }

    /**
     * This is an instance field rather than a static one because buildPoseState calls back into
     * this renderer through RalriLioRenderer.this.
     */
    private final MobHeldItemAttachmentStrategy BIPED_MOB_HELD_ITEM_STRATEGY = new MobHeldItemAttachmentStrategy() {
        @Override
        public boolean supports(class_583<?> model, class_10042 renderState) {
            return model instanceof class_572 && renderState instanceof class_10034;
        }

        @Override
        public void beforeEntityRender(class_10042 renderState) {
            // The push here must be balanced by the pop in afterEntityRender. If it is not,
            // suppression leaks into later renders.
            MobHeldItemFeatureSuppression.pushHeldItems();
            if (renderState instanceof class_10034) {
                class_10034 bipedState = (class_10034)renderState;
                bipedState.field_55305.method_65605();
                bipedState.field_55307.method_65605();
            }
        }

        @Override
        public void afterEntityRender() {
            MobHeldItemFeatureSuppression.popHeldItems();
        }

        @Override
        public class_10055 buildPoseState(class_10042 renderState, RalriLioEntity entity, EquipmentSlotData mainhandSlot, EquipmentSlotData offhandSlot) {
            if (renderState instanceof class_10034) {
                class_10034 bipedState = (class_10034)renderState;
                return RalriLioRenderer.this.buildMobHeldItemPoseState(bipedState, entity, mainhandSlot, offhandSlot);
            }
            return null;
        }

        @Override
        public String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm) {
            return RalriLioRenderer.resolveMobEquipmentAnchorForMask(registry, arm == class_1306.field_6182 ? "offhand" : "mainhand");
        }

        @Override
        public boolean applyFallbackArmTransform(class_4587 matrices, class_583<?> model, class_10042 renderState, class_1306 arm) {
            if (model instanceof class_572) {
                class_572 bipedModel = (class_572)model;
                if (!(renderState instanceof class_10034)) return false;
                class_10034 bipedRenderState = (class_10034)renderState;
                if (matrices == null || arm == null) return false;
                class_630 armPart = arm == class_1306.field_6182 ? bipedModel.field_27433 : bipedModel.field_3401;
                // The arm rotation is reapplied after method_2819 so that call does not overwrite
                // it. It is restored only after method_72852 has read it, which leaves the part as
                // it was before this method ran.
                bipedModel.method_2819(bipedRenderState);
                MobModelPartSnapshot armSnapshot = RalriLioRenderer.reapplyNpcArmRotation(armPart);
                bipedModel.method_72852(bipedRenderState, arm, matrices);
                if (armSnapshot != null) {
                    armSnapshot.restore();
                }
                return true;
            }
            return false;
        }

        @Override
        public void applyGripTransform(class_4587 matrices, class_1306 arm) {
            RalriLioRenderer.applyMobHeldItemGripTransform(matrices, arm);
        }
    };
    private final MobHeldItemAttachmentStrategy ILLAGER_MOB_HELD_ITEM_STRATEGY = new MobHeldItemAttachmentStrategy() {
        @Override
        public boolean supports(class_583<?> model, class_10042 renderState) {
            // The Object cast keeps the instanceof check legal where the static types would
            // otherwise be rejected as incompatible.
            return model instanceof class_575 && (Object) renderState instanceof class_10035;
        }

        @Override
        public void beforeEntityRender(class_10042 renderState) {
            MobHeldItemFeatureSuppression.pushHeldItems();
            if ((Object) renderState instanceof class_10035) {
                class_10035 illagerState = (class_10035)(Object)renderState;
                illagerState.field_55305.method_65605();
                illagerState.field_55307.method_65605();
                // Along with the two method_65605 calls, both item fields are cleared to
                // class_1799.field_8037 for the duration of the render.
                illagerState.field_63601 = class_1799.field_8037;
                illagerState.field_63602 = class_1799.field_8037;
            }
        }

        @Override
        public void afterEntityRender() {
            MobHeldItemFeatureSuppression.popHeldItems();
        }

        @Override
        public class_10055 buildPoseState(class_10042 renderState, RalriLioEntity entity, EquipmentSlotData mainhandSlot, EquipmentSlotData offhandSlot) {
            if ((Object) renderState instanceof class_10035) {
                class_10035 illagerState = (class_10035)(Object)renderState;
                return RalriLioRenderer.this.buildIllagerHeldItemPoseState(illagerState, entity, mainhandSlot, offhandSlot);
            }
            return null;
        }

        @Override
        public String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm) {
            return RalriLioRenderer.resolveMobEquipmentAnchorForMask(registry, arm == class_1306.field_6182 ? "offhand" : "mainhand");
        }

        @Override
        public boolean applyFallbackArmTransform(class_4587 matrices, class_583<?> model, class_10042 renderState, class_1306 arm) {
            if (model instanceof class_575) {
                class_575 illagerModel = (class_575)model;
                if (!((Object) renderState instanceof class_10035)) return false;
                class_10035 illagerRenderState = (class_10035)(Object)renderState;
                if (matrices == null || arm == null) return false;
                illagerModel.method_2819(illagerRenderState);
                illagerModel.method_72855(illagerRenderState, arm, matrices);
                return true;
            }
            return false;
        }

        @Override
        public void applyGripTransform(class_4587 matrices, class_1306 arm) {
            RalriLioRenderer.applyMobHeldItemGripTransform(matrices, arm);
        }
    };

    /**
     * The biped strategy is tried first, so a model and state accepted by both use it. Returns
     * null when neither strategy applies.
     */
    private MobHeldItemAttachmentStrategy resolveMobHeldItemAttachmentStrategy(class_583<?> model,
                                                                               class_10042 renderState) {
        if (this.BIPED_MOB_HELD_ITEM_STRATEGY.supports(model, renderState)) {
            return this.BIPED_MOB_HELD_ITEM_STRATEGY;
        }
        if (this.ILLAGER_MOB_HELD_ITEM_STRATEGY.supports(model, renderState)) {
            return this.ILLAGER_MOB_HELD_ITEM_STRATEGY;
        }
        return null;
    }

    /**
     * Returns null when nothing was changed, so callers restore only a non-null snapshot. The
     * change is added on top of the part's current angles and multiplied onto its current scale.
     */
    private static MobModelPartSnapshot reapplyNpcArmRotation(class_630 armPart) {
        MobPoseRenderContext ctx = MobPoseRenderContext.current();
        if (ctx == null || armPart == null) {
            return null;
        }
        String id = ctx.getPartId(armPart);
        if (id == null) {
            return null;
        }
        TransformF t = ctx.getTransform(id);
        if (t != null && !t.equals(TransformF.DEFAULT)) {
            Float3 rot = t.rot();
            Float3 scale = t.scale();
            boolean hasRot = rot.x() != 0.0f || rot.y() != 0.0f || rot.z() != 0.0f;
            boolean hasScale = scale.x() != 1.0f || scale.y() != 1.0f || scale.z() != 1.0f;
            if (!hasRot && !hasScale) {
                return null;
            }
            // The snapshot must be taken before any field is changed, or restore would bring back
            // the modified values.
            MobModelPartSnapshot snapshot = new MobModelPartSnapshot(armPart);
            if (hasRot) {
                // 0.017453292 is pi/180, which converts degrees to radians. For example, 90
                // becomes about 1.5708.
                armPart.field_3654 += rot.x() * 0.017453292f;
                armPart.field_3675 += rot.y() * 0.017453292f;
                armPart.field_3674 += rot.z() * 0.017453292f;
            }
            if (hasScale) {
                armPart.field_37938 *= scale.x();
                armPart.field_37939 *= scale.y();
                armPart.field_37940 *= scale.z();
            }
            return snapshot;
        }
        return null;
    }

    private static void prepareMobHeldItemCaptureRoot(MobPoseRenderContext context,
                                                      class_4587 matrices,
                                                      class_922<?, ?, ?> livingRenderer,
                                                      class_10042 renderState) {
        if (context == null || matrices == null || renderState == null) {
            return;
        }
        // A fresh stack is used so the living-feature transform applied for capture never changes
        // the caller's matrices. Both the position and normal matrices are copied.
        class_4587 captureStack = new class_4587();
        captureStack.method_23760().method_23761().set(matrices.method_23760().method_23761());
        captureStack.method_23760().method_23762().set(matrices.method_23760().method_23762());
        RalriLioRenderer.applyLivingFeatureTransform(captureStack, livingRenderer, renderState);
        context.preparePartTransformCapture(captureStack);
    }

    private static boolean applyCapturedMobHeldItemAnchorTransform(class_4587 matrices,
                                                                   MobHeldItemAttachmentStrategy strategy,
                                                                   class_1306 arm) {
        if (matrices == null || strategy == null || arm == null) {
            return false;
        }
        MobPoseRenderContext context = MobPoseRenderContext.current();
        if (context == null) {
            return false;
        }
        MobModelPartRegistry registry = context.getRegistry();
        if (registry == null) {
            return false;
        }
        String anchorId = strategy.resolveAnchorId(registry, arm);
        if (anchorId == null || anchorId.isBlank()) {
            return false;
        }
        MobPoseRenderContext.CapturedPartTransform captured = context.getCapturedPartTransform(anchorId);
        if (captured == null) {
            return false;
        }
        // The captured anchor is post-multiplied onto the current entry, so it is applied in the
        // entry's local frame.
        class_4587.class_4665 entry = matrices.method_23760();
        entry.method_23761().mul(captured.positionMatrix());
        entry.method_23762().mul(captured.normalMatrix());
        return true;
    }

    // Applies the anchor transform relative to the limb root (inverse(limbRoot) * anchor)
    private static boolean applyCapturedMobHeldItemAnchorDelta(class_4587 matrices,
                                                               MobHeldItemAttachmentStrategy strategy,
                                                               class_1306 arm) {
        if (matrices == null || strategy == null || arm == null) {
            return false;
        }
        MobPoseRenderContext context = MobPoseRenderContext.current();
        if (context == null) {
            return false;
        }
        MobModelPartRegistry registry = context.getRegistry();
        if (registry == null) {
            return false;
        }
        String anchorId = strategy.resolveAnchorId(registry, arm);
        if (anchorId == null || anchorId.isBlank()) {
            return false;
        }
        String limbRootId = RalriLioRenderer.resolveMobHeldItemLimbRootId(registry, arm);
        // When the limb root and anchor are the same part, the delta is identity. Returning false
        // lets the caller use another path instead.
        if (limbRootId == null || limbRootId.isBlank() || limbRootId.equals(anchorId)) {
            return false;
        }
        MobPoseRenderContext.CapturedPartTransform anchor = context.getCapturedPartTransform(anchorId);
        MobPoseRenderContext.CapturedPartTransform limbRoot = context.getCapturedPartTransform(limbRootId);
        if (anchor == null || limbRoot == null) {
            return false;
        }
        Matrix4f positionDelta = new Matrix4f(limbRoot.positionMatrix());
        float positionDet = positionDelta.determinant();
        // A singular or non-finite limb-root matrix cannot be inverted meaningfully. A determinant
        // below 1e-6 in magnitude counts as singular.
        if (!Float.isFinite(positionDet) || Math.abs(positionDet) < 1.0E-6f) {
            return false;
        }
        // JOML invert() works in place and returns the same matrix, so this yields
        // inverse(limbRoot) * anchor.
        positionDelta.invert().mul(anchor.positionMatrix());
        Matrix3f normalDelta = new Matrix3f(limbRoot.normalMatrix());
        float normalDet = normalDelta.determinant();
        if (!Float.isFinite(normalDet) || Math.abs(normalDet) < 1.0E-6f) {
            return false;
        }
        normalDelta.invert().mul(anchor.normalMatrix());
        class_4587.class_4665 entry = matrices.method_23760();
        entry.method_23761().mul(positionDelta);
        entry.method_23762().mul(normalDelta);
        return true;
    }

    private static boolean applyFallbackMobHeldItemArmTransform(class_4587 matrices,
                                                                class_583<?> model,
                                                                class_10042 renderState,
                                                                MobHeldItemAttachmentStrategy strategy,
                                                                class_1306 arm) {
        if (matrices == null || model == null || renderState == null || strategy == null || arm == null) {
            return false;
        }
        return strategy.applyFallbackArmTransform(matrices, model, renderState, arm);
    }

    private static void applyMobHeldItemGripTransform(class_4587 matrices, class_1306 arm) {
        if (matrices == null || arm == null) {
            return;
        }
        // The order matters: the two rotations come first, so the translation is expressed in the
        // rotated frame.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        // field_6182 mirrors the side offset. For example, 1/16 = 0.0625 to one side and -0.0625
        // to the other, with fixed offsets of 0.125 (2/16) and -0.625 (10/16).
        float direction = arm == class_1306.field_6182 ? -1.0f : 1.0f;
        matrices.method_46416(direction / 16.0f, 0.125f, -0.625f);
    }

    private static String resolveMobHeldItemLimbRootId(MobModelPartRegistry registry, class_1306 arm) {
        if (registry == null || arm == null) {
            return null;
        }
        // This switch covers both class_1306 constants, so no default branch is needed.
        return switch (arm) {
            case field_6183 ->
                    RalriLioRenderer.findMobRegistryPartId(registry, new String[]{"right_arm", "arm_right", "arm_r", "rightArm"});
            case field_6182 ->
                    RalriLioRenderer.findMobRegistryPartId(registry, new String[]{"left_arm", "arm_left", "arm_l", "leftArm"});
        };
    }

    private static String findMobRegistryPartIdRecursive(MobModelPartRegistry registry, String currentId, String[] candidateIds) {
        if (registry == null || currentId == null || currentId.isBlank() || candidateIds == null) {
            return null;
        }
        for (String candidateId : candidateIds) {
            // A node matches a candidate by equal id ignoring case, or by a case-sensitive suffix
            // of "/" plus the candidate.
            if (candidateId == null || candidateId.isBlank() ||
                    !candidateId.equalsIgnoreCase(currentId) && !currentId.endsWith("/" + candidateId))
                continue;
            return currentId;
        }
        for (String childId : registry.getChildren(currentId)) {
            String resolved = RalriLioRenderer.findMobRegistryPartIdRecursive(registry, childId, candidateIds);
            if (resolved == null) continue;
            return resolved;
        }
        return null;
    }

    /**
     * A null registry yields the default transform instead of failing.
     */
    private static TransformF resolve(BoneRegistry registry, RalriLioData data, String boneId) {
        if (registry == null) {
            return TransformF.DEFAULT;
        }
        return BoneResolver.resolve(registry, data, boneId).orElse(TransformF.DEFAULT);
    }

    // Re-parents overridden parts by folding the difference between new and old parent into the local transform
    private static Map<String, TransformF> resolveMobRenderTransforms(MobModelPartRegistry registry, PoseData pose) {
        // A null pose is treated as the default pose. With no overrides or no registry, the source
        // map is returned as is.
        PoseData safePose = pose != null ? pose : PoseData.DEFAULT;
        Map<String, TransformF> source = safePose.bones();
        Map<String, String> parentOverrides = safePose.parentOverrides();
        if (registry == null || parentOverrides.isEmpty()) {
            return source;
        }
        Map<String, TransformF> updated = new HashMap<String, TransformF>(source);
        for (Map.Entry<String, String> entry : parentOverrides.entrySet()) {
            String childId = entry.getKey();
            String parentId = entry.getValue();
            // Overrides are skipped when they are blank, point a part at itself, name an unknown
            // part, or keep the current parent.
            if (childId == null || childId.isBlank() || parentId == null || parentId.isBlank() ||
                    childId.equals(parentId) || !registry.hasPart(childId) || !registry.hasPart(parentId)) continue;
            String oldParentId = registry.getParent(childId);
            if (parentId.equals(oldParentId)) continue;
            // The old parent is resolved from the unmodified source. Each correction therefore
            // ignores the other overrides, and map iteration order does not change the result.
            TransformF oldParent = oldParentId != null
                    ? MobBoneResolver.resolve(registry, source, oldParentId).orElse(TransformF.DEFAULT)
                    : TransformF.DEFAULT;
            TransformF newParent = MobBoneResolver.resolve(registry, safePose, parentId).orElse(TransformF.DEFAULT);
            TransformF correction = RalriLioRenderer.subtractTransform(newParent, oldParent);
            TransformF local = source.getOrDefault(childId, TransformF.DEFAULT);
            updated.put(childId, RalriLioRenderer.combineTransform(correction, local));
        }
        // The result is immutable.
        return updated.isEmpty() ? Map.of() : Map.copyOf(updated);
    }

    /**
     * Null on either side counts as the default. Positions and angles add per component, and
     * scales multiply. For example, pos (1,0,0)+(0,2,0) gives (1,2,0), and scale 2*0.5 gives 1.
     */
    private static TransformF combineTransform(TransformF parent, TransformF child) {
        TransformF safeParent = parent != null ? parent : TransformF.DEFAULT;
        TransformF safeChild = child != null ? child : TransformF.DEFAULT;
        return new TransformF(
                new Float3(
                        safeParent.pos().x() + safeChild.pos().x(),
                        safeParent.pos().y() + safeChild.pos().y(),
                        safeParent.pos().z() + safeChild.pos().z()
                ),
                new Float3(
                        safeParent.rot().x() + safeChild.rot().x(),
                        safeParent.rot().y() + safeChild.rot().y(),
                        safeParent.rot().z() + safeChild.rot().z()
                ),
                new Float3(
                        safeParent.scale().x() * safeChild.scale().x(),
                        safeParent.scale().y() * safeChild.scale().y(),
                        safeParent.scale().z() * safeChild.scale().z()
                )
        );
    }

    private static void applyGlobalTransform(class_4587 matrices, TransformD transform) {
        if (transform == null) {
            return;
        }
        // A quaternion takes precedence. Otherwise, Euler angles are applied in the order
        // field_40716, field_40714, then field_40718.
        if (transform.hasRotationQuaternion()) {
            matrices.method_22907(transform.rotQuat());
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        }
        // Scale is applied after rotation, so it acts along the rotated axes.
        Float3 scale = transform.combinedScale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyPlayerBaseTransform(class_4587 matrices) {
        // This flips two axes with (-1,-1,1), scales by 0.9375 (15/16), and then shifts down by
        // 1.501.
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        matrices.method_22905(0.9375f, 0.9375f, 0.9375f);
        matrices.method_46416(0.0f, -1.501f, 0.0f);
    }

    private static void applyLivingFeatureTransform(class_4587 matrices,
                                                     class_922<?, ?, ?> livingRenderer,
                                                     class_10042 renderState) {
        if (matrices == null) {
            return;
        }
        // Without a renderer, this falls back to a yaw of 180 - bodyYaw plus the fixed base
        // transform. A null state uses bodyYaw 0, which gives a 180 degree turn.
        if (livingRenderer == null || renderState == null) {
            float bodyYaw = renderState != null ? renderState.field_53446 : 0.0f;
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - bodyYaw));
            RalriLioRenderer.applyPlayerBaseTransform(matrices);
            return;
        }
        // This order follows the living renderer: base scale, setup transforms, axis flip,
        // renderer scale, then the 1.501 shift. Reordering these moves the capture root.
        float baseScale = renderState.field_53453;
        matrices.method_22905(baseScale, baseScale, baseScale);
        LivingEntityRendererAccessor accessor = (LivingEntityRendererAccessor)livingRenderer;
        accessor.ralrilio$invokeSetupTransforms(renderState, matrices, renderState.field_53446, baseScale);
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        accessor.ralrilio$invokeScale(renderState, matrices);
        matrices.method_46416(0.0f, -1.501f, 0.0f);
    }

    private static void applyPoseTransform(class_4587 matrices, TransformF transform) {
        Float3 pos = transform.pos();
        // Pose positions are in sixteenths. For example, 8 becomes 0.5. Rotation here runs
        // field_40714, field_40716, field_40718, which differs from the order used in
        // applyGlobalTransform.
        matrices.method_46416(pos.x() * MODEL_UNIT, pos.y() * MODEL_UNIT, pos.z() * MODEL_UNIT);
        Float3 rot = transform.rot();
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyPoseTransformWithOffset(class_4587 matrices, TransformF transform, class_243 offset) {
        if (transform == null) {
            return;
        }
        // A null offset counts as zero.
        double offX = offset != null ? offset.field_1352 : 0.0;
        double offY = offset != null ? offset.field_1351 : 0.0;
        double offZ = offset != null ? offset.field_1350 : 0.0;
        Float3 pos = transform.pos();
        // The offset is added in the same sixteenth units before scaling. For example, pos 4 with
        // offset 4 gives 0.5. The double overload keeps the offset at double precision.
        matrices.method_22904((pos.x() + offX) * MODEL_UNIT, (pos.y() + offY) * MODEL_UNIT, (pos.z() + offZ) * MODEL_UNIT);
        Float3 rot = transform.rot();
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    /**
     * A null or unknown bone adds no offset. Ankle and foot share one offset, and left-side bones
     * use negative X.
     */
    private static void applyAnchorBaseOffset(class_4587 matrices, String boneId) {
        if (boneId == null) {
            return;
        }
        switch (boneId) {
            case "palm_l":
                matrices.method_46416(-0.5F, 0.5F, 0.0F);
                break;
            case "palm_r":
                matrices.method_46416(0.5F, 0.5F, 0.0F);
                break;
            case "head":
                matrices.method_46416(0.0F, 1.6F, 0.0F);
                break;
            case "body":
                matrices.method_46416(0.0F, 0.6F, 0.0F);
                break;
            case "elbow_l":
                matrices.method_46416(RiggedPlayerEntityModel.leftArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0F);
                break;
            case "elbow_r":
                matrices.method_46416(RiggedPlayerEntityModel.rightArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0F);
                break;
            case "hip_l":
                matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0F);
                break;
            case "hip_r":
                matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0F);
                break;
            case "knee_l":
                matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0F);
                break;
            case "knee_r":
                matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0F);
                break;
            case "ankle_l":
            case "foot_l":
                matrices.method_46416(-0.2F, 0.1F, 0.0F);
                break;
            case "ankle_r":
            case "foot_r":
                matrices.method_46416(0.2F, 0.1F, 0.0F);
                break;
            default:
                break;
        }
    }

    /**
     * Only the four armor slots map to ids; every other slot yields null, which the anchor lookup
     * treats as having no anchor.
     */
    private static String equipmentSlotId(class_1304 slot) {
        if (slot == null) {
            return null;
        }
        switch (slot) {
            case field_6169:
                return "head";
            case field_6174:
                return "chest";
            case field_6172:
                return "legs";
            case field_6166:
                return "feet";
            default:
                return null;
        }
    }

    private static String resolveEquipmentAnchor(BoneRegistry registry, String slotId) {
        if (registry == null || slotId == null) {
            return null;
        }
        switch (slotId) {
            case "mainhand":
                return registry.getEquipmentAnchors().mainhandAnchorBoneId();
            case "offhand":
                return registry.getEquipmentAnchors().offhandAnchorBoneId();
            case "head":
                return registry.getEquipmentAnchors().headAnchorBoneId();
            case "chest":
                return registry.getEquipmentAnchors().chestAnchorBoneId();
            case "legs":
                return registry.getEquipmentAnchors().legsAnchorBoneId();
            case "feet":
                return registry.getEquipmentAnchors().feetAnchorBoneId();
            default:
                return null;
        }
    }

    /**
     * Unknown ids and absent slots fall back to TransformF.DEFAULT instead of null.
     */
    private static TransformF resolveEquipmentTransform(EquipmentData equipment, String slotId) {
        if (equipment == null || slotId == null) {
            return TransformF.DEFAULT;
        }
        EquipmentSlotData slot;
        switch (slotId) {
            case "mainhand":
                slot = equipment.mainhand();
                break;
            case "offhand":
                slot = equipment.offhand();
                break;
            case "head":
                slot = equipment.head();
                break;
            case "chest":
                slot = equipment.chest();
                break;
            case "legs":
                slot = equipment.legs();
                break;
            case "feet":
                slot = equipment.feet();
                break;
            default:
                slot = null;
                break;
        }
        return slot != null ? slot.transform() : TransformF.DEFAULT;
    }

    /**
     * This returns false before touching the equipment when editor transforms are off. When they
     * are on, the equipment must not be null.
     */
    private static boolean hasEditorArmorEquipmentTransform(EquipmentData equipment) {
        if (!shouldApplyEditorEquipmentTransforms()) {
            return false;
        }
        return hasEditorArmorEquipmentTransform(equipment.getSlot("head"))
                || hasEditorArmorEquipmentTransform(equipment.getSlot("chest"))
                || hasEditorArmorEquipmentTransform(equipment.getSlot("legs"))
                || hasEditorArmorEquipmentTransform(equipment.getSlot("feet"));
    }

    /**
     * A slot counts as edited if its whole transform differs from the default or if it has any
     * per-part transform.
     */
    private static boolean hasEditorArmorEquipmentTransform(EquipmentSlotData equipmentData) {
        return equipmentData != null
                && (!TransformF.DEFAULT.equals(equipmentData.transform()) || !equipmentData.partTransforms().isEmpty());
    }

    // Applies the slot transform in the anchor bone's local frame (anchor * local * anchor^-1).
    private static void applyEquipmentLocalArmorDelta(
            class_4587 matrices,
            BoneRegistry registry,
            RalriLioData data,
            EquipmentData equipment,
            String slotId
    ) {
        if (!shouldApplyEditorEquipmentTransforms() || matrices == null || registry == null || data == null
                || slotId == null || slotId.isBlank()) {
            return;
        }
        String anchorId = resolveEquipmentAnchor(registry, slotId);
        if (anchorId == null || anchorId.isBlank() || !registry.hasBone(anchorId)) {
            return;
        }
        TransformF slotTransform = resolveEquipmentTransform(equipment, slotId);
        if (slotTransform == null) {
            return;
        }
        // The anchor frame is built in the same order as for the bone itself: pose transform
        // first, then the fixed base offset.
        TransformF anchorResolved = resolve(registry, data, anchorId);
        class_4587 anchorStack = new class_4587();
        applyPoseTransform(anchorStack, anchorResolved);
        applyAnchorBaseOffset(anchorStack, anchorId);
        Matrix4f anchorMatrix = new Matrix4f(anchorStack.method_23760().method_23761());
        // A singular or non-finite anchor matrix cannot be inverted, so the slot transform is
        // skipped entirely rather than producing NaN or infinite vertices.
        float anchorDet = anchorMatrix.determinant();
        if (!Float.isFinite(anchorDet) || Math.abs(anchorDet) < 1.0e-6F) {
            return;
        }
        Matrix4f inverseAnchor = new Matrix4f(anchorMatrix).invert();
        class_4587 localStack = new class_4587();
        applyPoseTransform(localStack, slotTransform);
        Matrix4f localMatrix = new Matrix4f(localStack.method_23760().method_23761());
        Matrix4f deltaMatrix = new Matrix4f(anchorMatrix).mul(localMatrix).mul(inverseAnchor);
        class_4587.class_4665 entry = matrices.method_23760();
        entry.method_23761().mul(deltaMatrix);
        // The position matrix is already updated at this point; a degenerate delta, such as a zero
        // scale in the slot transform, still flattens the geometry but leaves the normals as they
        // were.
        Matrix3f normalDelta = new Matrix3f(deltaMatrix);
        float normalDet = normalDelta.determinant();
        if (!Float.isFinite(normalDet) || Math.abs(normalDet) < 1.0e-6F) {
            return;
        }
        // Normals take the inverse-transpose of the 3x3 part so they stay perpendicular under
        // non-uniform scale.
        normalDelta.invert().transpose();
        entry.method_23762().mul(normalDelta);
    }

    /**
     * Overrides are applied before hiding, so a hidden slot stays hidden even when an override
     * supplies an item.
     */
    private static EquipmentData resolveVisibleEquipment(RalriLioData data, RalriLioEntity entity) {
        EquipmentData equipment = data != null && data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        equipment = FlashbackCompat.applyEquipmentOverrides(equipment, entity);
        return FlashbackCompat.applyHiddenEquipment(equipment, entity);
    }

    private static EquipmentSlotData resolveHandSlot(EquipmentSlotData baseSlot, RalriLioEntity entity, class_1268 hand) {
        EquipmentSlotData safeBase = baseSlot != null ? baseSlot : EquipmentSlotData.DEFAULT;
        // The hidden check comes first: a hidden hand renders empty even if the data sets an item,
        // but it keeps its state index and transforms.
        if (entity != null && hand != null) {
            class_1304 slot = hand == class_1268.field_5810 ? class_1304.field_6171 : class_1304.field_6173;
            if (FlashbackCompat.isEquipmentHidden(entity, slot)) {
                return new EquipmentSlotData(class_1799.field_8037, safeBase.stateIndex(), safeBase.transform(),
                        safeBase.partTransforms());
            }
        }
        // An item set in the data wins over the stack the entity actually holds; the entity's
        // stack only fills an empty slot.
        class_1799 baseStack = safeBase.item();
        if (baseStack != null && !baseStack.method_7960()) {
            return safeBase;
        }
        if (entity == null || hand == null) {
            return safeBase;
        }
        class_1799 stack = entity.method_5998(hand);
        if (stack != null && !stack.method_7960()) {
            return new EquipmentSlotData(stack, safeBase.stateIndex(), safeBase.transform(), safeBase.partTransforms());
        }
        return safeBase;
    }

    private static boolean shouldUseCustomMobHeldItemRender(
            MobHeldItemAttachmentStrategy heldItemStrategy,
            EquipmentSlotData mainhandSlot,
            EquipmentSlotData offhandSlot
    ) {
        // The custom mob path is used only when a strategy exists and at least one hand holds a
        // non-empty stack.
        return heldItemStrategy != null && (hasHeldItem(mainhandSlot) || hasHeldItem(offhandSlot));
    }

    private static boolean hasHeldItem(EquipmentSlotData slot) {
        if (slot == null) {
            return false;
        }
        class_1799 stack = slot.item();
        return stack != null && !stack.method_7960();
    }

    private void renderHeldItemVanillaHand(
            class_11659 renderCommands,
            class_4587 matrices,
            int light,
            class_591 heldItemModel,
            RalriLioEntity entity,
            class_1306 itemHand,
            EquipmentSlotData handSlot,
            class_10444 itemState,
            HeldItemRenderCache renderCache,
            boolean renderMainHand,
            class_10055 poseState,
            int tint
    ) {
        if (handSlot == null || entity == null || itemHand == null || itemState == null || poseState == null) {
            return;
        }
        class_1799 handStack = handSlot.item();
        if (handStack == null || handStack.method_7960()) {
            // An empty hand resets the render state and clears this hand's cache entry, so a
            // previously held item is not drawn again from stale state.
            itemState.method_65605();
            if (renderCache != null) {
                renderCache.clear(renderMainHand);
            }
            return;
        }
        int stateIndex = handSlot.stateIndex();
        class_1268 activeHand = renderMainHand ? class_1268.field_5808 : class_1268.field_5810;
        ForcedItemState forcedState = getForcedItemState(entity, handStack, stateIndex, activeHand, poseState.field_55303);
        class_1799 renderStack = forcedState.stack;
        class_11566 heldItemContext = forcedState.context;
        updateHeldItemRenderStateCached(itemState, renderStack, itemHand, heldItemContext, entity, stateIndex, renderCache, renderMainHand);
        // The spyglass path runs first and, when it returns true, replaces the whole normal hand
        // render, including the arm pose below.
        if (renderPlayerSpyglassVanillaHand(renderCommands, matrices, light, heldItemModel, entity, itemHand, handSlot,
                renderStack, heldItemContext, poseState, tint)) {
            return;
        }
        // The push happens before the try so that the finally block always has a matching pop,
        // even on the early returns inside.
        matrices.method_22903();
        ImmediateRenderQueue tintedQueue = createTintedImmediateQueue(renderCommands, tint, true, false);
        try {
            heldItemModel.method_72859(poseState, itemHand, matrices);
            // The rotations must run in this order: -90 degrees, then 180 degrees, then the
            // offset. For example, field_6182 moves -1/16 = -0.0625 sideways, and the other arm
            // moves +0.0625.
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            float direction = itemHand == class_1306.field_6182 ? -1.0F : 1.0F;
            matrices.method_46416(direction / 16.0F, 0.125F, -0.625F);
            applyHeldItemArmPose(poseState, itemHand, renderStack, matrices);
            // Editor transforms go after the arm pose, so they act relative to the grip and not to
            // the arm.
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, handSlot.transform());
            }
            class_811 displayContext = itemHand == class_1306.field_6182 ? class_811.field_4323 : class_811.field_4320;
            // A custom item model, when present, is the only thing drawn for this hand.
            if (renderCustomItemModel(tintedQueue.queue(), matrices, light, renderStack, displayContext)) {
                return;
            }
            // On this branch the item renderer is tried first, using the queue's consumers when
            // they exist. The model manager is the fallback when the item renderer reports nothing
            // rendered.
            if (itemState.method_65606()) {
                boolean rendered = tintedQueue.consumers() != null
                        ? renderWithItemRenderer(renderStack, displayContext, matrices, tintedQueue.consumers(), light, class_4608.field_21444, false)
                        : renderWithItemRenderer(renderStack, displayContext, matrices, light, class_4608.field_21444);
                if (!rendered) {
                    renderWithItemModelManager(tintedQueue.queue(), renderStack, displayContext, heldItemContext, entity, light, matrices);
                }
                return;
            }
            // Only the render-state path is timed and counted; the custom-model and item-renderer
            // paths add nothing to the counters.
            long startNs = System.nanoTime();
            itemState.method_65604(matrices, tintedQueue.queue(), light, class_4608.field_21444, poseState.field_61821);
            heldItemRenderNs += System.nanoTime() - startNs;
            heldItemRenderCount++;
        } finally {
            // The queue is closed before the pop, so anything it still holds is submitted while
            // the item's matrix is on top.
            tintedQueue.close();
            matrices.method_22909();
        }
    }

    private boolean renderPlayerSpyglassVanillaHand(
            class_11659 renderCommands,
            class_4587 matrices,
            int light,
            class_591 heldItemModel,
            RalriLioEntity entity,
            class_1306 itemHand,
            EquipmentSlotData handSlot,
            class_1799 spyglassStack,
            class_11566 heldItemContext,
            class_10055 poseState,
            int tint
    ) {
        if (renderCommands == null || matrices == null || heldItemModel == null || entity == null || handSlot == null) {
            return false;
        }
        if (!isPlayerSpyglassUsePose(poseState, itemHand, spyglassStack)) {
            return false;
        }
        class_10444 spyglassState = new class_10444();
        updateSpyglassRenderState(spyglassState, spyglassStack, heldItemContext, entity);
        matrices.method_22903();
        ImmediateRenderQueue tintedQueue = createTintedImmediateQueue(renderCommands, tint, true, false);
        try {
            applyPlayerSpyglassTransform(heldItemModel, poseState, itemHand, matrices);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, handSlot.transform());
            }
            if (spyglassState.method_65606()) {
                boolean rendered = tintedQueue.consumers() != null
                        ? renderWithItemRenderer(spyglassStack, class_811.field_4316, matrices, tintedQueue.consumers(), light, class_4608.field_21444, false)
                        : renderWithItemRenderer(spyglassStack, class_811.field_4316, matrices, light, class_4608.field_21444);
                if (!rendered) {
                    renderWithItemModelManager(tintedQueue.queue(), spyglassStack, class_811.field_4316, heldItemContext, entity, light, matrices);
                }
                return true;
            }
            long startNs = System.nanoTime();
            spyglassState.method_65604(matrices, tintedQueue.queue(), light, class_4608.field_21444, poseState.field_61821);
            heldItemRenderNs += System.nanoTime() - startNs;
            heldItemRenderCount++;
            return true;
        } finally {
            tintedQueue.close();
            matrices.method_22909();
        }
    }

    private static boolean isPlayerSpyglassUsePose(class_10055 poseState, class_1306 hand, class_1799 stack) {
        // The pose counts only for field_27070 stacks, with field_53414 set and field_63604
        // effectively zero (below 1e-5).
        if (poseState == null || hand == null || stack == null || !stack.method_31574(class_1802.field_27070)) {
            return false;
        }
        if (!poseState.field_53414 || poseState.field_63604 >= 1.0e-5F) {
            return false;
        }
        // The arm matching field_55303 is treated as hand field_5808, and the other arm as
        // field_5810. The pose holds only when that hand equals field_53409.
        class_1268 activeHand = poseState.field_55303 == hand ? class_1268.field_5808 : class_1268.field_5810;
        return poseState.field_53409 == activeHand;
    }

    private void updateSpyglassRenderState(class_10444 itemState, class_1799 stack, class_11566 heldItemContext, RalriLioEntity entity) {
        if (itemState == null || stack == null || stack.method_7960() || entity == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        // Without a world the state is left untouched, so the caller renders whatever a freshly
        // constructed state gives.
        if (world == null) {
            return;
        }
        // The seed depends only on the entity and the display context, so the same entity gets the
        // same seed on every frame.
        int seed = entity.method_5628() + class_811.field_4316.ordinal();
        client.method_65386().method_65598(itemState, stack, class_811.field_4316, world, heldItemContext, seed);
    }

    private static void applyPlayerSpyglassTransform(class_591 model, class_10055 poseState, class_1306 hand, class_4587 matrices) {
        if (model == null || poseState == null || hand == null || matrices == null) {
            return;
        }
        model.method_63512().method_22703(matrices);
        class_630 head = model.field_3398;
        float originalPitch = head.field_3654;
        // Clamp head pitch while the spyglass follows it, then restore it.
        head.field_3654 = class_3532.method_15363(head.field_3654, -0.5235988F, 1.5707964F);
        head.method_22703(matrices);
        // The original pitch is restored right after use, so later parts drawn from this model see
        // the unclamped head.
        head.field_3654 = originalPitch;
        class_976.method_32798(matrices, class_976.class_9994.field_53212);
        float direction = hand == class_1306.field_6182 ? -1.0F : 1.0F;
        // For example, 2.5 / 16 = 0.15625 sideways, signed by arm, and 1/16 down.
        matrices.method_46416(direction * 2.5F / 16.0F, -0.0625F, 0.0F);
    }

    private void renderMobHeldItemHand(
            class_11659 renderCommands,
            class_4587 matrices,
            int light,
            class_583<?> heldItemModel,
            class_10042 heldItemRenderState,
            MobHeldItemAttachmentStrategy heldItemStrategy,
            RalriLioEntity entity,
            class_1306 itemHand,
            EquipmentSlotData handSlot,
            boolean renderMainHand,
            class_10055 poseState,
            int tint
    ) {
        if (handSlot == null || entity == null || itemHand == null || heldItemModel == null || heldItemRenderState == null
                || poseState == null || heldItemStrategy == null) {
            return;
        }

        class_1799 handStack = handSlot.item();
        if (handStack == null || handStack.method_7960()) {
            return;
        }
        int stateIndex = handSlot.stateIndex();
        class_1268 activeHand = renderMainHand ? class_1268.field_5808 : class_1268.field_5810;
        ForcedItemState forcedState = getForcedItemState(entity, handStack, stateIndex, activeHand, poseState.field_55303);
        class_1799 renderStack = forcedState.stack;
        class_11566 heldItemContext = forcedState.context;
        // A fresh state is built on every call here, unlike the vanilla-hand path, which goes
        // through the render cache.
        class_10444 itemState = new class_10444();
        updateHeldItemRenderState(itemState, renderStack, itemHand, heldItemContext, entity);
        matrices.method_22903();
        ImmediateRenderQueue tintedQueue = createTintedImmediateQueue(renderCommands, tint, true, false);
        try {
            // A captured anchor transform is preferred; the strategy's arm fallback runs only when
            // no anchor was captured.
            if (!applyCapturedMobHeldItemAnchorTransform(matrices, heldItemStrategy, itemHand)) {
                applyFallbackMobHeldItemArmTransform(matrices, heldItemModel, heldItemRenderState, heldItemStrategy, itemHand);
            }
            // The grip is applied after the arm frame and before the arm pose and editor
            // transform, so those act in grip space.
            heldItemStrategy.applyGripTransform(matrices, itemHand);
            applyHeldItemArmPose(poseState, itemHand, renderStack, matrices);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, handSlot.transform());
            }
            class_811 displayContext = itemHand == class_1306.field_6182 ? class_811.field_4323 : class_811.field_4320;
            if (renderCustomItemModel(tintedQueue.queue(), matrices, light, renderStack, displayContext)) {
                return;
            }
            if (itemState.method_65606()) {
                boolean rendered = tintedQueue.consumers() != null
                        ? renderWithItemRenderer(renderStack, displayContext, matrices, tintedQueue.consumers(), light, class_4608.field_21444, false)
                        : renderWithItemRenderer(renderStack, displayContext, matrices, light, class_4608.field_21444);
                if (!rendered) {
                    renderWithItemModelManager(tintedQueue.queue(), renderStack, displayContext, heldItemContext, entity, light, matrices);
                }
                return;
            }
            {
                long startNs = System.nanoTime();
                // This path passes 0 where the vanilla-hand path passes poseState.field_61821.
                itemState.method_65604(matrices, tintedQueue.queue(), light, class_4608.field_21444, 0);
                heldItemRenderNs += System.nanoTime() - startNs;
                heldItemRenderCount++;
            }
        } finally {
            tintedQueue.close();
            matrices.method_22909();
        }
    }

    /**
     * Builds a standalone pose state from the slots, with the main arm fixed and no swing value
     * carried in.
     */
    private class_10055 buildHeldItemPoseState(RalriLioEntity entity,
                                               EquipmentSlotData mainhandSlot,
                                               EquipmentSlotData offhandSlot) {
        class_10055 heldItemPoseState = new class_10055();
        class_1306 mainArm = class_1306.field_6183;
        class_1799 mainStack = resolvePoseStackForState(
                entity,
                mainhandSlot,
                class_1268.field_5808,
                mainArm
        );
        class_1799 offStack = resolvePoseStackForState(
                entity,
                offhandSlot,
                class_1268.field_5810,
                mainArm
        );
        // mainArm is fixed to field_6183 here, so right is always main and left is always off. The
        // ternaries keep the mapping correct if mainArm ever varies.
        class_1799 rightStack = mainArm == class_1306.field_6183 ? mainStack : offStack;
        class_1799 leftStack = mainArm == class_1306.field_6183 ? offStack : mainStack;
        EquipmentSlotData rightSlot = mainArm == class_1306.field_6183 ? mainhandSlot : offhandSlot;
        EquipmentSlotData leftSlot = mainArm == class_1306.field_6183 ? offhandSlot : mainhandSlot;
        int rightState = rightSlot != null ? rightSlot.stateIndex() : 0;
        int leftState = leftSlot != null ? leftSlot.stateIndex() : 0;
        class_1268 activeHand = class_1268.field_5808;
        float itemUseTime = 0.0f;
        boolean isUsingItem = false;
        // The right-side stack is checked first, so when both hands have a positive state index
        // only the right one drives use. A positive index on an empty stack is ignored.
        if (rightState > 0 && !rightStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810;
            itemUseTime = resolveItemUseTime(rightStack, rightState);
            // A positive state index alone does not mark the hand as in use; resolveItemUseTime
            // must also return more than 0.
            isUsingItem = itemUseTime > 0.0f;
        } else if (leftState > 0 && !leftStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808;
            itemUseTime = resolveItemUseTime(leftStack, leftState);
            isUsingItem = itemUseTime > 0.0f;
        }
        heldItemPoseState.field_55303 = mainArm;
        heldItemPoseState.field_53408 = mainArm;
        heldItemPoseState.field_53409 = activeHand;
        heldItemPoseState.field_53414 = isUsingItem;
        heldItemPoseState.field_53407 = itemUseTime;
        // This is held at 0, so the extra transform in applyHeldItemArmPose, which needs
        // field_63604 above 0, never runs for this state.
        heldItemPoseState.field_63604 = 0.0f;
        heldItemPoseState.field_63603 = resolveSwingAnimationType(mainStack);
        heldItemPoseState.field_55304 = resolveArmPose(
                rightStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        heldItemPoseState.field_55306 = resolveArmPose(
                leftStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        heldItemPoseState.field_63601 = rightStack.method_7972();
        heldItemPoseState.field_63602 = leftStack.method_7972();
        // A null entity counts as not riding.
        heldItemPoseState.field_53413 = entity != null && entity.method_5765();
        heldItemPoseState.field_61821 = 0;
        return heldItemPoseState;
    }

    /**
     * Builds a pose state for the mob path, taking the main arm, swing value and any set arm poses
     * from the biped state.
     */
    private class_10055 buildMobHeldItemPoseState(class_10034 bipedState,
                                                  RalriLioEntity entity,
                                                  EquipmentSlotData mainhandSlot,
                                                  EquipmentSlotData offhandSlot) {
        class_10055 poseState = new class_10055();
        class_1306 mainArm = bipedState.field_55303 != null ? bipedState.field_55303 : class_1306.field_6183;
        EquipmentSlotData safeMain = mainhandSlot != null ? mainhandSlot : EquipmentSlotData.DEFAULT;
        EquipmentSlotData safeOff = offhandSlot != null ? offhandSlot : EquipmentSlotData.DEFAULT;
        class_1799 mainStack = safeMain.item() != null ? safeMain.item() : class_1799.field_8037;
        class_1799 offStack = safeOff.item() != null ? safeOff.item() : class_1799.field_8037;
        class_1799 rightStack = mainArm == class_1306.field_6183 ? mainStack : offStack;
        class_1799 leftStack = mainArm == class_1306.field_6183 ? offStack : mainStack;
        EquipmentSlotData rightSlot = mainArm == class_1306.field_6183 ? safeMain : safeOff;
        EquipmentSlotData leftSlot = mainArm == class_1306.field_6183 ? safeOff : safeMain;
        int rightState = rightSlot.stateIndex();
        int leftState = leftSlot.stateIndex();
        class_1268 activeHand = class_1268.field_5808;
        float itemUseTime = 0.0f;
        boolean isUsingItem = false;
        if (rightState > 0 && !rightStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810;
            itemUseTime = resolveItemUseTime(rightStack, rightState);
            isUsingItem = itemUseTime > 0.0f;
        } else if (leftState > 0 && !leftStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808;
            itemUseTime = resolveItemUseTime(leftStack, leftState);
            isUsingItem = itemUseTime > 0.0f;
        }
        poseState.field_55303 = mainArm;
        poseState.field_53408 = mainArm;
        poseState.field_53409 = activeHand;
        poseState.field_53414 = isUsingItem;
        poseState.field_53407 = itemUseTime;
        // This copies field_63604 from the biped state, which lets the field_63603 transform in
        // applyHeldItemArmPose run for mobs.
        poseState.field_63604 = bipedState.field_63604;
        poseState.field_63603 = resolveSwingAnimationType(mainStack);
        // An arm pose already set on the biped state takes precedence. resolveArmPose only fills a
        // null pose.
        poseState.field_55304 = bipedState.field_55304 != null ? bipedState.field_55304 : resolveArmPose(
                rightStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        poseState.field_55306 = bipedState.field_55306 != null ? bipedState.field_55306 : resolveArmPose(
                leftStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        poseState.field_63601 = rightStack.method_7972();
        poseState.field_63602 = leftStack.method_7972();
        poseState.field_53413 = entity != null && entity.method_5765();
        poseState.field_61821 = 0;
        return poseState;
    }

    /**
     * Builds a pose state for the illager path, letting the illager state's arm, use time and
     * flags override slot-derived values.
     */
    private class_10055 buildIllagerHeldItemPoseState(class_10035 illagerState,
                                                      RalriLioEntity entity,
                                                      EquipmentSlotData mainhandSlot,
                                                      EquipmentSlotData offhandSlot) {
        class_10055 poseState = new class_10055();
        class_1306 mainArm = illagerState != null && illagerState.field_53423 != null
                ? illagerState.field_53423
                : class_1306.field_6183;
        EquipmentSlotData safeMain = mainhandSlot != null ? mainhandSlot : EquipmentSlotData.DEFAULT;
        EquipmentSlotData safeOff = offhandSlot != null ? offhandSlot : EquipmentSlotData.DEFAULT;
        class_1799 mainStack = safeMain.item() != null ? safeMain.item() : class_1799.field_8037;
        class_1799 offStack = safeOff.item() != null ? safeOff.item() : class_1799.field_8037;
        class_1799 rightStack = mainArm == class_1306.field_6183 ? mainStack : offStack;
        class_1799 leftStack = mainArm == class_1306.field_6183 ? offStack : mainStack;
        EquipmentSlotData rightSlot = mainArm == class_1306.field_6183 ? safeMain : safeOff;
        EquipmentSlotData leftSlot = mainArm == class_1306.field_6183 ? safeOff : safeMain;
        int rightState = rightSlot.stateIndex();
        int leftState = leftSlot.stateIndex();
        class_1268 activeHand = class_1268.field_5808;
        // The illager state's use time wins when it is positive; Math.max turns a negative value
        // into 0. resolveItemUseTime is only consulted when this is 0. The active hand is still
        // taken from the slot state indices, so with no positive index it stays field_5808 even
        // while an illager use time is running.
        float itemUseTime = illagerState != null ? Math.max(0.0f, illagerState.field_53426) : 0.0f;
        boolean isUsingItem = itemUseTime > 0.0f;
        if (rightState > 0 && !rightStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810;
            if (!isUsingItem) {
                itemUseTime = resolveItemUseTime(rightStack, rightState);
                isUsingItem = itemUseTime > 0.0f;
            }
        } else if (leftState > 0 && !leftStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808;
            if (!isUsingItem) {
                itemUseTime = resolveItemUseTime(leftStack, leftState);
                isUsingItem = itemUseTime > 0.0f;
            }
        }
        poseState.field_55303 = mainArm;
        poseState.field_53408 = mainArm;
        poseState.field_53409 = activeHand;
        poseState.field_53414 = isUsingItem;
        poseState.field_53407 = itemUseTime;
        poseState.field_63604 = illagerState != null ? illagerState.field_53427 : 0.0f;
        poseState.field_63603 = resolveSwingAnimationType(mainStack);
        poseState.field_55304 = resolveArmPose(
                rightStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        poseState.field_55306 = resolveArmPose(
                leftStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        poseState.field_63601 = rightStack.method_7972();
        poseState.field_63602 = leftStack.method_7972();
        // The riding flag comes from the illager state, not from the entity as in the other
        // builders.
        poseState.field_53413 = illagerState != null && illagerState.field_53421;
        poseState.field_61821 = 0;
        return poseState;
    }

    private class_1799 resolvePoseStackForState(RalriLioEntity entity,
                                                EquipmentSlotData slot,
                                                class_1268 hand,
                                                class_1306 mainArm) {
        // A missing slot, a missing item or an empty item all resolve to class_1799.field_8037.
        if (slot == null || slot.item() == null || slot.item().method_7960()) {
            return class_1799.field_8037;
        }
        class_1799 stack = slot.item();
        // Without an entity, hand or arm the slot's stack is used as is, with no forced state.
        if (entity == null || hand == null || mainArm == null) {
            return stack;
        }
        // Only field_8399 stacks with a positive state index go through getForcedItemState. Every
        // other stack is returned unchanged.
        if (!stack.method_31574(class_1802.field_8399) || slot.stateIndex() <= 0) {
            return stack;
        }
        return getForcedItemState(entity, stack, slot.stateIndex(), hand, mainArm).stack();
    }

    private void applyDeterministicBipedHeldItemState(class_10017 renderState,
                                                      RalriLioEntity entity,
                                                      EquipmentData equipmentData) {
        // Render states that are not class_10034 are left unchanged.
        if (!(renderState instanceof class_10034 bipedState)) {
            return;
        }
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData mainhandSlot = equipment.mainhand();
        EquipmentSlotData offhandSlot = equipment.offhand();

        class_1306 mainArm = class_1306.field_6183;
        class_1799 mainStack = resolvePoseStackForState(
            entity,
            mainhandSlot,
            class_1268.field_5808,
            mainArm
        );
        class_1799 offStack = resolvePoseStackForState(
            entity,
            offhandSlot,
            class_1268.field_5810,
            mainArm
        );
        class_1799 rightStack = mainArm == class_1306.field_6183 ? mainStack : offStack;
        class_1799 leftStack = mainArm == class_1306.field_6183 ? offStack : mainStack;
        int rightState = (mainArm == class_1306.field_6183 ? mainhandSlot : offhandSlot).stateIndex();
        int leftState = (mainArm == class_1306.field_6183 ? offhandSlot : mainhandSlot).stateIndex();

        class_1268 activeHand = class_1268.field_5808;
        float itemUseTime = 0.0f;
        boolean isUsingItem = false;
        if (rightState > 0 && !rightStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810;
            itemUseTime = resolveItemUseTime(rightStack, rightState);
            isUsingItem = itemUseTime > 0.0f;
        } else if (leftState > 0 && !leftStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808;
            itemUseTime = resolveItemUseTime(leftStack, leftState);
            isUsingItem = itemUseTime > 0.0f;
        }

        bipedState.field_53408 = mainArm;
        bipedState.field_55303 = mainArm;
        bipedState.field_53409 = activeHand;
        bipedState.field_53414 = isUsingItem;
        bipedState.field_53407 = itemUseTime;
        // Both of these are zeroed so the computed pose does not carry over values from an earlier
        // state.
        bipedState.field_53406 = 0.0f;
        bipedState.field_63604 = 0.0f;
        bipedState.field_63601 = rightStack.method_7972();
        bipedState.field_63602 = leftStack.method_7972();
        bipedState.field_55304 = resolveArmPose(
            rightStack,
            mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810,
            isUsingItem,
            activeHand,
            itemUseTime
        );
        bipedState.field_55306 = resolveArmPose(
            leftStack,
            mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808,
            isUsingItem,
            activeHand,
            itemUseTime
        );

        // The first flag is true if either hand holds field_8102. The second is true only for a
        // field_8102 main-hand stack whose slot has a positive state index.
        if (bipedState instanceof class_10066 skeletonState) {
            boolean holdingBow = rightStack.method_31574(class_1802.field_8102)
                || leftStack.method_31574(class_1802.field_8102);
            skeletonState.field_55318 = holdingBow;
            boolean mainhandBowCharging = mainStack.method_31574(class_1802.field_8102)
                && mainhandSlot.stateIndex() > 0;
            skeletonState.field_53572 = mainhandBowCharging;
        }
    }

    private void rebuildMobHeldItemRenderStates(class_10017 renderState,
                                                RalriLioEntity entity,
                                                EquipmentData equipmentData) {
        // A null entity or a non-class_10034 state leaves the held item states untouched.
        if (!(renderState instanceof class_10034 bipedState) || entity == null) {
            return;
        }
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData mainhandSlot = equipment.mainhand();
        EquipmentSlotData offhandSlot = equipment.offhand();

        class_1306 mainArm = class_1306.field_6183;
        EquipmentSlotData rightSlot = mainArm == class_1306.field_6183 ? mainhandSlot : offhandSlot;
        EquipmentSlotData leftSlot = mainArm == class_1306.field_6183 ? offhandSlot : mainhandSlot;

        // The right item state always gets arm field_6183 with hand field_5808, and the left gets
        // field_6182 with field_5810, whatever the slot mapping is.
        rebuildMobHandItemState(bipedState.field_55305, rightSlot, class_1306.field_6183, class_1268.field_5808, mainArm, entity);
        rebuildMobHandItemState(bipedState.field_55307, leftSlot, class_1306.field_6182, class_1268.field_5810, mainArm, entity);
    }

    private void rebuildMobHandItemState(class_10444 itemState,
                                         EquipmentSlotData slot,
                                         class_1306 arm,
                                         class_1268 hand,
                                         class_1306 mainArm,
                                         RalriLioEntity entity) {
        if (itemState == null) {
            return;
        }
        EquipmentSlotData safeSlot = slot != null ? slot : EquipmentSlotData.DEFAULT;
        class_1799 stack = safeSlot.item();
        // An empty or null stack calls method_65605 and never reaches getForcedItemState or the
        // item update.
        if (stack == null || stack.method_7960()) {
            itemState.method_65605();
            return;
        }
        int stateIndex = safeSlot.stateIndex();
        ForcedItemState forcedState = getForcedItemState(entity, stack, stateIndex, hand, mainArm);
        // An unhandled forced state passes a null context on to the item update.
        updateHeldItemRenderState(itemState, forcedState.stack(), arm, forcedState.context(), entity);
    }

    /**
     * A null or empty stack, or a stack without an animation, falls back to field_63399.
     */
    private static class_12122 resolveSwingAnimationType(class_1799 mainStack) {
        if (mainStack == null || mainStack.method_7960()) {
            return class_12122.field_63399;
        }
        class_12126 animation = mainStack.method_75218();
        return animation != null ? animation.comp_4975() : class_12122.field_63399;
    }

    private static float resolveItemUseTime(class_1799 stack, int stateIndex) {
        return FrozenHeldItemState.resolveItemUseTime(stack, stateIndex);
    }

    /**
     * The order of the checks decides the pose. An empty stack gets field_3409 first. While
     * nothing is in use, a field_8399 stack for which method_7781 is true gets field_3408 in
     * either hand. Use actions are mapped only for the active hand with a positive use time.
     * Anything left falls through to the animation and tag checks, then to field_3410.
     */
    private static class_572.class_573 resolveArmPose(class_1799 stack,
                                                      class_1268 hand,
                                                      boolean isUsingItem,
                                                      class_1268 activeHand,
                                                      float itemUseTime) {
        if (stack == null || stack.method_7960()) {
            return class_572.class_573.field_3409;
        }
        if (!isUsingItem && stack.method_31574(class_1802.field_8399) && class_1764.method_7781(stack)) {
            return class_572.class_573.field_3408;
        }
        if (isUsingItem && activeHand == hand && itemUseTime > 0.0f) {
            class_1839 useAction = stack.method_7976();
            if (useAction == class_1839.field_8949) {
                return class_572.class_573.field_3406;
            }
            if (useAction == class_1839.field_8953) {
                return class_572.class_573.field_3403;
            }
            if (useAction == class_1839.field_63380) {
                return class_572.class_573.field_63542;
            }
            if (useAction == class_1839.field_8947) {
                return class_572.class_573.field_3405;
            }
            if (useAction == class_1839.field_27079) {
                return class_572.class_573.field_27434;
            }
            if (useAction == class_1839.field_39058) {
                return class_572.class_573.field_39071;
            }
            if (useAction == class_1839.field_42717) {
                return class_572.class_573.field_42877;
            }
            if (useAction == class_1839.field_8951) {
                return class_572.class_573.field_63543;
            }
        }
        // Use actions not listed above also reach this point. An animation of type field_63400 or
        // the field_63257 tag gives the same pose as the field_8951 use action.
        class_12126 animation = stack.method_58694(class_9334.field_63633);
        if (animation != null && animation.comp_4975() == class_12122.field_63400) {
            return class_572.class_573.field_63543;
        }
        if (stack.method_31573(class_3489.field_63257)) {
            return class_572.class_573.field_63543;
        }
        return class_572.class_573.field_3410;
    }

    private static void applyHeldItemArmPose(class_10055 renderState,
                                            class_1306 arm,
                                            class_1799 stack,
                                            class_4587 matrices) {
        if (renderState == null || arm == null || stack == null || matrices == null) {
            return;
        }
        // The field_12152 transform runs only for the main arm, only with field_63604 above 0, and
        // only for the field_63400 swing type. It is applied even when the use-time check below
        // returns early.
        if (renderState.field_63604 > 0.0f && renderState.field_55303 == arm
                && renderState.field_63603 == class_12122.field_63400) {
            class_12152.method_75395(renderState, matrices);
        }
        // A use time of exactly 0 leaves the arm pose transform unapplied.
        float itemUseTime = renderState.method_75468(arm);
        if (itemUseTime == 0.0f) {
            return;
        }
        class_572.class_573 armPose = arm == class_1306.field_6183
                ? renderState.field_55304
                : renderState.field_55306;
        armPose.method_75382(renderState, matrices, itemUseTime, arm, stack);
    }

    private void updateHeldItemRenderState(class_10444 itemState,
                                           class_1799 stack,
                                           class_1306 arm,
                                           class_11566 heldItemContext,
                                           RalriLioEntity entity) {
        if (itemState == null || entity == null || arm == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        // Without a world the item state keeps whatever it held before.
        if (world == null) {
            return;
        }
        // field_6182 selects field_4323, and any other arm selects field_4320.
        class_811 displayContext = arm == class_1306.field_6182
                ? class_811.field_4323
                : class_811.field_4320;
        // Adding the ordinal gives each display context its own seed for the same entity. For
        // example, 100 plus an ordinal of 3 gives a seed of 103. The int sum wraps near
        // Integer.MAX_VALUE.
        int seed = entity.method_5628() + displayContext.ordinal();
        client.method_65386().method_65598(itemState, stack, displayContext, world, heldItemContext, seed);
    }

    private void updateHeldItemRenderStateCached(class_10444 itemState,
                                                 class_1799 stack,
                                                 class_1306 arm,
                                                 class_11566 heldItemContext,
                                                 RalriLioEntity entity,
                                                 int stateIndex,
                                                 HeldItemRenderCache cache,
                                                 boolean isMainHand) {
        // Without a cache every call updates and is counted.
        if (cache == null) {
            long updateStart = System.nanoTime();
            updateHeldItemRenderState(itemState, stack, arm, heldItemContext, entity);
            // These counters are static, so every renderer instance adds to the same totals, and
            // nothing here resets them.
            heldItemUpdateNs += System.nanoTime() - updateStart;
            heldItemUpdateCount++;
            return;
        }

        // Skip the update when stack and state are unchanged and the item is not animated
        class_1799 previous = cache.getStack(isMainHand);
        boolean sameStack = class_1799.method_31577(previous, stack);
        int previousState = cache.getStateIndex(isMainHand);
        boolean sameState = previousState == stateIndex;
        boolean animated = cache.isAnimated(isMainHand);
        // All three conditions must hold to skip the update, so an item the cache marks as
        // animated is refreshed on every call.
        if (sameStack && sameState && !animated) {
            return;
        }

        long updateStart = System.nanoTime();
        updateHeldItemRenderState(itemState, stack, arm, heldItemContext, entity);
        heldItemUpdateNs += System.nanoTime() - updateStart;
        heldItemUpdateCount++;
        // The cache is written only after a real update. The method_70948 result becomes the
        // animated flag for the next call.
        cache.update(isMainHand, stack, stateIndex, itemState.method_70948());
    }

    /**
     * Runs only while gizmo debug is enabled, and logs at most once per 1000 ms. Each window's
     * totals are read and reset before the zero check, so an empty window still starts a new one.
     * Averages are in microseconds: 3,000,000 ns over 6 updates gives 3.00 ms and 500.00 us avg.
     */
    private void logHeldItemProfile() {
        if (!RalriLioEditorState.isGizmoDebugEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastHeldItemProfileMs < 1000L) {
            return;
        }
        lastHeldItemProfileMs = now;
        long updateNs = heldItemUpdateNs;
        long renderNs = heldItemRenderNs;
        int updateCount = heldItemUpdateCount;
        int renderCount = heldItemRenderCount;
        heldItemUpdateNs = 0L;
        heldItemRenderNs = 0L;
        heldItemUpdateCount = 0;
        heldItemRenderCount = 0;
        if (updateCount == 0 && renderCount == 0) {
            return;
        }
        double updateMs = updateNs / 1_000_000.0;
        double renderMs = renderNs / 1_000_000.0;
        double updateAvgUs = updateCount > 0 ? (updateNs / 1000.0) / updateCount : 0.0;
        double renderAvgUs = renderCount > 0 ? (renderNs / 1000.0) / renderCount : 0.0;
        RalriLioMod.LOGGER.info(String.format(Locale.ROOT,
                "NPC_HELD_ITEM_PROFILE updates=%d (%.2fms, %.2fus avg) renders=%d (%.2fms, %.2fus avg)",
                updateCount,
                updateMs,
                updateAvgUs,
                renderCount,
                renderMs,
                renderAvgUs));
    }

    private static boolean isSkeletonLike(class_1297 entity) {
        return entity instanceof class_1547;
    }

    private static String debugStackSummary(class_1799 stack) {
        // A null stack is summarised as the empty stack. A components hash that throws is reported
        // as 0, and the identity hash tells separate stack instances apart.
        class_1799 safe = stack != null ? stack : class_1799.field_8037;
        String itemId = safe.method_7960()
                ? "empty"
                : class_7923.field_41178.method_10221(safe.method_7909()).toString();
        int componentsHash;
        try {
            componentsHash = Objects.hashCode(safe.method_57353());
        } catch (RuntimeException ex) {
            componentsHash = 0;
        }
        return String.format(Locale.ROOT, "%s[count=%d,compHash=%d,identity=%d]",
                itemId,
                safe.method_7947(),
                componentsHash,
                System.identityHashCode(safe));
    }

    private static boolean isHeldItemTarget(String targetId) {
        return isId(targetId, "arm_l", "arm_r", "armL", "armR", "left_arm", "right_arm", "leftArm", "rightArm",
                "palm_l", "palm_r", "palmL", "palmR", "hand_l", "hand_r", "handL", "handR", "mainhand", "offhand");
    }

    /**
     * drawFull draws every mask. Otherwise a target naming the anchor bone matches first, then the
     * id list for the chosen arm.
     */
    private static boolean shouldRenderHeldItemMaskForArm(boolean drawFull, String targetId, class_1306 arm, String anchorBoneId) {
        if (drawFull) {
            return true;
        }
        if (anchorBoneId != null && isId(targetId, anchorBoneId)) {
            return true;
        }
        if (arm == class_1306.field_6182) {
            return isId(targetId, "arm_l", "armL", "left_arm", "leftArm", "palm_l", "palmL", "hand_l", "handL",
                    "offhand");
        }
        return isId(targetId, "arm_r", "armR", "right_arm", "rightArm", "palm_r", "palmR", "hand_r", "handR",
                "mainhand");
    }

    private void renderItemMask(class_1799 stack,
                                class_811 displayContext,
                                class_4587 matrices,
                                class_4597 consumers,
                                int light,
                                class_11566 heldItemContext,
                                class_1297 entity) {
        if (stack == null || stack.method_7960() || consumers == null) {
            return;
        }

        VertexCounter itemRendererCounter = new VertexCounter();
        // Every vertex from the item renderer passes through the mask wrapper and the counter.
        // This path returns early only if the renderer reports success and at least one vertex was
        // actually emitted; otherwise the item model manager path below runs.
        class_4597 itemRendererConsumers = layer -> new CountingVertexConsumer(new MaskVertexConsumer(consumers.method_73477(layer)), itemRendererCounter);
        boolean rendered = renderWithItemRenderer(stack, displayContext, matrices, itemRendererConsumers, light, class_4608.field_21444, false);
        if (rendered && itemRendererCounter.count() > 0) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            return;
        }

        class_10444 renderState = new class_10444();
        // The seed is the entity's method_5628 value plus the display context ordinal, or the
        // ordinal alone with no entity. For example, 42 and ordinal 3 give 45. The same entity and
        // context always produce the same seed.
        int seed = entity != null ? entity.method_5628() + displayContext.ordinal() : displayContext.ordinal();
        client.method_65386().method_65598(renderState, stack, displayContext, world, heldItemContext, seed);
        VertexCounter itemModelCounter = new VertexCounter();
        class_4597 maskConsumers = layer -> new CountingVertexConsumer(new MaskVertexConsumer(consumers.method_73477(layer)), itemModelCounter);
        class_11659 queue = wrapImmediateItemQueue(null, maskConsumers, true, true);
        renderState.method_65604(matrices, queue, light, class_4608.field_21444, 0);

        // For the two items matched in shouldForceItemMaskBoundsProxy, the bounds box is always
        // drawn, even when the model path emitted vertices. For any other item it is drawn only when
        // the model path emitted nothing.
        boolean forceProxy = shouldForceItemMaskBoundsProxy(stack);
        if (itemModelCounter.count() == 0 || forceProxy) {
            class_238 bounds = renderState.method_72173();
            if (forceProxy) {
                bounds = inflateItemMaskBounds(bounds, 0.025);
            }
            renderItemMaskBoundsFallback(consumers, matrices, light, bounds);
        }
    }

    private static boolean shouldForceItemMaskBoundsProxy(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        return stack.method_31574(class_1802.field_8204) || stack.method_31574(class_1802.field_8895);
    }

    private static class_238 inflateItemMaskBounds(class_238 bounds, double amount) {
        // A zero or negative amount returns the input unchanged, including null, which
        // renderItemMaskBoundsFallback then replaces with its own default.
        if (amount <= 0.0) {
            return bounds;
        }
        if (bounds == null) {
            // With null bounds, this box is the fallback default of ±0.25, ±0.25, ±0.01 grown by
            // 0.025 on every side: 0.25 + 0.025 = 0.275 and 0.01 + 0.025 = 0.035.
            return new class_238(-0.275, -0.275, -0.035, 0.275, 0.275, 0.035);
        }
        return bounds.method_1014(amount);
    }

    private static void renderItemMaskBoundsFallback(class_4597 consumers,
                                                     class_4587 matrices,
                                                     int light,
                                                     class_238 bounds) {
        if (consumers == null || matrices == null) {
            return;
        }
        // The null default is a 0.5 × 0.5 × 0.02 box centred on the current matrix origin.
        class_238 safeBounds = bounds != null ? bounds : new class_238(-0.25, -0.25, -0.01, 0.25, 0.25, 0.01);
        float x1 = (float) safeBounds.field_1323;
        float y1 = (float) safeBounds.field_1322;
        float z1 = (float) safeBounds.field_1321;
        float x2 = (float) safeBounds.field_1320;
        float y2 = (float) safeBounds.field_1325;
        float z2 = (float) safeBounds.field_1324;

        class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(DEBUG_TEXTURE);
        class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f positionMatrix = entry.method_23761();

        // Six quads, one per face, each with its outward unit normal: +Z, -Z, +X, -X, +Y, -Y in
        // that order.
        addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2,
                0.0f, 0.0f, 1.0f);
        addQuad(consumer, entry, positionMatrix, light,
                x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1,
                0.0f, 0.0f, -1.0f);
        addQuad(consumer, entry, positionMatrix, light,
                x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2,
                1.0f, 0.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1,
                -1.0f, 0.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
                x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1,
                0.0f, 1.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2,
                0.0f, -1.0f, 0.0f);
    }

    private void renderEquipmentItemMask(class_4587 matrices,
                                         class_4597 consumers,
                                         int light,
                                         RalriLioData data,
                                         TransformD renderTransform,
                                         BoneRegistry registry,
                                         RalriLioEntity entity,
                                         EquipmentSlotData slot,
                                         String anchorBoneId,
                                         class_811 displayContext,
                                         boolean drawFull,
                                         String targetId) {
        if (slot == null) {
            return;
        }
        class_1799 stack = slot.item();
        if (stack.method_7960()) {
            return;
        }
        // Nothing is drawn for a slot whose anchor bone is missing from the registry.
        if (anchorBoneId == null || !registry.hasBone(anchorBoneId)) {
            return;
        }
        // Only display context field_4323 maps to arm field_6182; every other context maps to
        // field_6183.
        class_1306 arm = displayContext == class_811.field_4323
                ? class_1306.field_6182
                : class_1306.field_6183;
        if (!shouldRenderHeldItemMaskForArm(drawFull, targetId, arm, anchorBoneId)) {
            return;
        }
        int stateIndex = slot.stateIndex();
        // The forced state may swap in a different stack. Its context is non-null only when
        // handled is true.
        ForcedItemState forcedState = getForcedItemState(entity, stack, stateIndex);
        class_1799 renderStack = forcedState.stack;

        TransformF anchorResolved = resolve(registry, data, anchorBoneId);
        // Push and pop sit in try/finally so the matrix stack stays balanced if rendering throws.
        matrices.method_22903();
        try {
            // Order matters: each transform composes in the frame left by the ones before it. That
            // order is riding offset, global, anchor pose, anchor base offset, then the editor
            // slot transform.
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPoseTransform(matrices, anchorResolved);
            applyAnchorBaseOffset(matrices, anchorBoneId);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, slot.transform());
            }
            renderItemMask(renderStack, displayContext, matrices, consumers, light, forcedState.context, entity);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Arm posing is needed only when either arm's pose differs from field_3409 or field_53414 is
     * set.
     */
    private static boolean shouldApplyHeldItemArmPose(class_10055 heldItemPoseState) {
        if (heldItemPoseState == null) {
            return false;
        }
        return heldItemPoseState.field_55304 != class_572.class_573.field_3409
                || heldItemPoseState.field_55306 != class_572.class_573.field_3409
                || heldItemPoseState.field_53414;
    }

    private static void applyHeldItemArmPoses(class_572<?> model, class_10055 heldItemPoseState) {
        if (model == null || heldItemPoseState == null) {
            return;
        }

        // A null main arm is treated as field_6183.
        class_1306 mainArm = heldItemPoseState.field_55303 != null
                ? heldItemPoseState.field_55303
                : class_1306.field_6183;
        boolean rightMainArm = mainArm == class_1306.field_6183;

        if (heldItemPoseState.field_53414) {
            // While an item is in use, the arm of the using hand is posed first.
            boolean usingMainHand = heldItemPoseState.field_53409 == class_1268.field_5808;
            // This is true when the using hand sits on the right: main hand with a right main arm,
            // or the other hand with a left main arm.
            if (usingMainHand == rightMainArm) {
                applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6183);
                if (!heldItemArmPoseBlocksOtherArm(heldItemPoseState.field_55304)) {
                    applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6182);
                }
            } else {
                applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6182);
                if (!heldItemArmPoseBlocksOtherArm(heldItemPoseState.field_55306)) {
                    applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6183);
                }
            }
            return;
        }

        // Outside item use, the left arm is posed first when the main arm is right and the left
        // pose is not two-handed, or the main arm is left and the right pose is two-handed. In all
        // other cases the right arm goes first. The second arm is skipped when the first arm's
        // pose blocks the other arm.
        boolean otherArmHasTwoHandedPose = rightMainArm
                ? heldItemArmPoseIsTwoHanded(heldItemPoseState.field_55306)
                : heldItemArmPoseIsTwoHanded(heldItemPoseState.field_55304);
        if (rightMainArm != otherArmHasTwoHandedPose) {
            applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6182);
            if (!heldItemArmPoseBlocksOtherArm(heldItemPoseState.field_55306)) {
                applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6183);
            }
        } else {
            applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6183);
            if (!heldItemArmPoseBlocksOtherArm(heldItemPoseState.field_55304)) {
                applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6182);
            }
        }
    }

    private static boolean heldItemArmPoseIsTwoHanded(class_572.class_573 armPose) {
        return armPose != null && armPose.method_30156();
    }

    private static boolean heldItemArmPoseBlocksOtherArm(class_572.class_573 armPose) {
        return armPose != null && armPose.method_76639();
    }

    private static class_572.class_573 getHeldItemArmPose(class_10055 heldItemPoseState, class_1306 arm) {
        if (heldItemPoseState == null || arm == null) {
            return class_572.class_573.field_3409;
        }
        class_572.class_573 pose = arm == class_1306.field_6183
                ? heldItemPoseState.field_55304
                : heldItemPoseState.field_55306;
        return pose != null ? pose : class_572.class_573.field_3409;
    }

    private static void applyHeldItemArmPoseToModel(class_572<?> model, class_10055 heldItemPoseState, class_1306 arm) {
        if (model == null || heldItemPoseState == null || arm == null) {
            return;
        }
        // An arm with pose field_3409 is left untouched, and this check runs before any
        // reflection.
        if (getHeldItemArmPose(heldItemPoseState, arm) == class_572.class_573.field_3409) {
            return;
        }

        // Lookup happens once per JVM. A method that was not found stays null, and that arm always
        // uses the fallback.
        resolveArmPoseMethods();
        Method method = arm == class_1306.field_6183 ? positionRightArmMethod : positionLeftArmMethod;
        if (method != null) {
            try {
                // A failing invoke, including an exception thrown inside the target because it
                // arrives wrapped as InvocationTargetException, drops through to the explicit
                // fallback.
                method.invoke(model, heldItemPoseState);
                return;
            } catch (ReflectiveOperationException ex) {
                // Fall back to explicit arm pose mirrors below.
            }
        }

        applyHeldItemArmPoseFallback(model, heldItemPoseState, arm);
    }

    /**
     * The resolved flag is set before lookup, so a failed resolution is never retried.
     */
    private static boolean resolveArmPoseMethods() {
        if (armPoseMethodsResolved) {
            return positionRightArmMethod != null && positionLeftArmMethod != null;
        }
        armPoseMethodsResolved = true;
        positionRightArmMethod = resolveBipedArmPoseMethod("positionRightArm", "method_30154");
        positionLeftArmMethod = resolveBipedArmPoseMethod("positionLeftArm", "method_30155");
        return positionRightArmMethod != null && positionLeftArmMethod != null;
    }

    /**
     * Names are tried in order and the first declared match wins. The result is null if none
     * matches.
     */
    private static Method resolveBipedArmPoseMethod(String... names) {
        for (String name : names) {
            try {
                Method method = class_572.class.getDeclaredMethod(name, class_10034.class);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException ex) {
                // Try the next known mapping.
            }
        }
        return null;
    }

    private static void applyHeldItemArmPoseFallback(class_572<?> model, class_10055 heldItemPoseState, class_1306 arm) {
        class_572.class_573 armPose = getHeldItemArmPose(heldItemPoseState, arm);
        if (armPose == class_572.class_573.field_3409) {
            return;
        }

        boolean rightArm = arm == class_1306.field_6183;
        class_630 targetArm = model.method_2808(arm);
        switch (armPose) {
            case field_3410 -> {
                // Keeps half the current pitch and subtracts π/10. For example, 0.4 becomes 0.2 −
                // 0.314 = −0.114.
                targetArm.field_3654 = targetArm.field_3654 * 0.5f - (float) Math.PI / 10f;
                targetArm.field_3675 = 0.0f;
            }
            case field_3406 -> positionBlockingArmFallback(targetArm, model.field_3398, rightArm);
            case field_3403 -> positionBowAndArrowFallback(model, rightArm);
            case field_63542 -> {
                targetArm.field_3654 = targetArm.field_3654 * 0.5f - (float) Math.PI;
                targetArm.field_3675 = 0.0f;
            }
            case field_3405 -> class_4896.method_25446(
                    model.field_3401,
                    model.field_27433,
                    heldItemPoseState.field_53406,
                    heldItemPoseState.field_53407,
                    rightArm);
            case field_3408 -> class_4896.method_25447(
                    model.field_3401,
                    model.field_27433,
                    model.field_3398,
                    rightArm);
            case field_27434 -> {
                // The result is clamped to [-2.4, 3.3]. The extra offset is subtracted only when
                // field_53410 is set.
                targetArm.field_3654 = class_3532.method_15363(
                        model.field_3398.field_3654 - 1.9198622f - (heldItemPoseState.field_53410 ? 0.2617994f : 0.0f),
                        -2.4f,
                        3.3f);
                targetArm.field_3675 = model.field_3398.field_3675 + (rightArm ? -0.2617994f : 0.2617994f);
            }
            case field_39071 -> {
                targetArm.field_3654 = class_3532.method_15363(model.field_3398.field_3654, -1.2f, 1.2f) - 1.4835298f;
                targetArm.field_3675 = model.field_3398.field_3675 + (rightArm ? -0.5235988f : 0.5235988f);
            }
            case field_42877 -> {
                targetArm.field_3654 = targetArm.field_3654 * 0.5f - (float) Math.PI / 5f;
                targetArm.field_3675 = 0.0f;
            }
            case field_63543 -> class_12152.method_75394(
                    targetArm,
                    model.field_3398,
                    rightArm,
                    heldItemPoseState.method_75466(arm),
                    heldItemPoseState);
            default -> {
            }
        }
    }

    /**
     * Both arms are written whichever side is passed in. The side only chooses which arm gets the
     * additional 0.4 yaw.
     */
    private static void positionBowAndArrowFallback(class_572<?> model, boolean rightArm) {
        if (rightArm) {
            model.field_3401.field_3675 = -0.1f + model.field_3398.field_3675;
            model.field_27433.field_3675 = 0.1f + model.field_3398.field_3675 + 0.4f;
        } else {
            model.field_3401.field_3675 = -0.1f + model.field_3398.field_3675 - 0.4f;
            model.field_27433.field_3675 = 0.1f + model.field_3398.field_3675;
        }
        model.field_3401.field_3654 = -1.5707964f + model.field_3398.field_3654;
        model.field_27433.field_3654 = -1.5707964f + model.field_3398.field_3654;
    }

    private static void positionBlockingArmFallback(class_630 arm, class_630 head, boolean rightArm) {
        arm.field_3654 = arm.field_3654 * 0.5f - 0.9424779f + class_3532.method_15363(head.field_3654, -1.3962634f, 0.43633232f);
        // Gives ±30° in radians, that is ±0.5236, plus head yaw clamped to the same ±0.5236 range.
        // Total yaw therefore stays within ±1.047.
        arm.field_3675 = (rightArm ? -30.0f : 30.0f) * ((float) Math.PI / 180)
                + class_3532.method_15363(head.field_3675, -0.5235988f, 0.5235988f);
    }

    private void renderEquipmentItem(class_11659 renderCommands,
                                     class_4587 matrices,
                                     int light,
                                     RalriLioData data,
                                     TransformD renderTransform,
                                     BoneRegistry registry,
                                     RalriLioEntity entity,
                                     EquipmentSlotData slot,
                                     String anchorBoneId,
                                     class_811 displayContext) {
        if (slot == null) {
            return;
        }
        class_1799 stack = slot.item();
        if (stack.method_7960()) {
            return;
        }
        if (anchorBoneId == null || !registry.hasBone(anchorBoneId)) {
            return;
        }
        int stateIndex = slot.stateIndex();
        ForcedItemState forcedState = getForcedItemState(entity, stack, stateIndex);
        class_1799 renderStack = forcedState.stack;

        TransformF anchorResolved = resolve(registry, data, anchorBoneId);
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPoseTransform(matrices, anchorResolved);
            applyAnchorBaseOffset(matrices, anchorBoneId);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, slot.transform());
            }
            // Handled states go straight to the item model manager with their context. Others try
            // the item renderer first and fall back only if it reports nothing drawn.
            if (forcedState.handled) {
                renderWithItemModelManager(renderCommands, renderStack, displayContext, forcedState.context, entity,
                        light, matrices);
            } else {
                boolean rendered = renderWithItemRenderer(renderStack, displayContext, matrices, light,
                        class_4608.field_21444);
                if (!rendered) {
                    // Item renderer did not draw; submit through the item model manager instead.
                    class_10444 renderState = new class_10444();
                    class_310.method_1551().method_65386()
                            .method_65595(renderState, renderStack, displayContext, entity);
                    renderState.method_65604(matrices, renderCommands, light, class_4608.field_21444, 0);
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    private void renderEquipmentPlaceholder(class_11785 queue, class_4587 matrices, class_1921 renderLayer, int light,
            RalriLioData data, TransformD renderTransform, BoneRegistry registry, EquipmentSlotData slot,
            String anchorBoneId, float width, float height, float depth) {
        if (slot == null || slot.item().method_7960()) {
            return;
        }
        if (anchorBoneId == null || !registry.hasBone(anchorBoneId)) {
            return;
        }
        TransformF anchorResolved = resolve(registry, data, anchorBoneId);
        matrices.method_22903();
        // The pop in finally keeps the matrix stack balanced even if a transform step throws.
        try {
            applyGlobalTransform(matrices, renderTransform);
            applyPoseTransform(matrices, anchorResolved);
            applyAnchorBaseOffset(matrices, anchorBoneId);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, slot.transform());
            }
            renderCube(queue, matrices, renderLayer, light, width, height, depth, 0.0f, 0.0f, 0.0f);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Entries are compared by identity, not equality. If more than 64 entries sit above savedTop,
     * the stack is left partly unwound.
     */
    private static void popToSavedEntry(class_4587 matrices, class_4587.class_4665 savedTop) {
        // Pops until the saved entry is on top again, bounded so a missing entry cannot loop forever.
        int safety = 0;
        while (matrices.method_23760() != savedTop && safety < 64) {
            matrices.method_22909();
            safety++;
        }
    }

    /**
     * The cube is centred on X and Z and rests on offsetY. With width 0.5 and offsetX 0, x runs
     * from -0.25 to 0.25. With height 2 and offsetY 1, y runs from 1 to 3.
     */
    private static void renderCube(class_11785 queue, class_4587 matrices, class_1921 renderLayer, int light,
            float width, float height, float depth, float offsetX, float offsetY, float offsetZ) {
        float halfWidth = width * 0.5f;
        float halfDepth = depth * 0.5f;
        float x1 = offsetX - halfWidth;
        float x2 = offsetX + halfWidth;
        float y1 = offsetY;
        float y2 = offsetY + height;
        float z1 = offsetZ - halfDepth;
        float z2 = offsetZ + halfDepth;

        // Vertices are written later inside the queue callback, using the pose entry the queue
        // hands over rather than the live stack top.
        queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
            Matrix4f positionMatrix = entry.method_23761();

            // The faces are +Z, -Z, +X, -X, +Y, -Y. Each lists its corners counter-clockwise when
            // seen from outside, matching its normal. Reordering the corners turns a face inward,
            // and a layer that culls back faces would then hide it.
            addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2,
                0.0f, 0.0f, 1.0f);
            addQuad(consumer, entry, positionMatrix, light,
                x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1,
                0.0f, 0.0f, -1.0f);
            addQuad(consumer, entry, positionMatrix, light,
                x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2,
                1.0f, 0.0f, 0.0f);
            addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1,
                -1.0f, 0.0f, 0.0f);
            addQuad(consumer, entry, positionMatrix, light,
                x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1,
                0.0f, 1.0f, 0.0f);
            addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2,
                0.0f, -1.0f, 0.0f);
        });
    }

    /**
     * The four corners get UVs (0,1), (1,1), (1,0), (0,0), so each face spans the whole texture
     * once.
     */
    private static void addQuad(class_4588 consumer, class_4587.class_4665 entry, Matrix4f positionMatrix, int light,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float normalX, float normalY, float normalZ) {
        vertex(consumer, entry, positionMatrix, light, x1, y1, z1, 0.0f, 1.0f, normalX, normalY, normalZ);
        vertex(consumer, entry, positionMatrix, light, x2, y2, z2, 1.0f, 1.0f, normalX, normalY, normalZ);
        vertex(consumer, entry, positionMatrix, light, x3, y3, z3, 1.0f, 0.0f, normalX, normalY, normalZ);
        vertex(consumer, entry, positionMatrix, light, x4, y4, z4, 0.0f, 0.0f, normalX, normalY, normalZ);
    }

    /**
     * Every vertex is opaque white with the default overlay, so only the texture and light show.
     */
    private static void vertex(class_4588 consumer, class_4587.class_4665 entry, Matrix4f positionMatrix, int light,
            float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
        consumer.method_22918(positionMatrix, x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, normalX, normalY, normalZ);
    }

    /**
     * Unlike renderCube, this cube always sits centred at the origin with its base at y = 0.
     * Channels are 0-255 and alpha is fixed at 255.
     */
    private static void renderColoredCube(class_11785 queue, class_4587 matrices, class_1921 renderLayer, int light,
            float width, float height, float depth, int red, int green, int blue) {
        float halfWidth = width * 0.5f;
        float halfDepth = depth * 0.5f;
        float x1 = -halfWidth;
        float x2 = halfWidth;
        float y1 = 0.0f;
        float y2 = height;
        float z1 = -halfDepth;
        float z2 = halfDepth;

        queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
            Matrix4f positionMatrix = entry.method_23761();

            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2,
                0.0f, 0.0f, 1.0f);
            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1,
                0.0f, 0.0f, -1.0f);
            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2,
                1.0f, 0.0f, 0.0f);
            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1,
                -1.0f, 0.0f, 0.0f);
            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1,
                0.0f, 1.0f, 0.0f);
            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2,
                0.0f, -1.0f, 0.0f);
        });
    }

    private static void addColoredQuad(class_4588 consumer, class_4587.class_4665 entry, Matrix4f positionMatrix, int light,
            int red, int green, int blue,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float normalX, float normalY, float normalZ) {
        coloredVertex(consumer, entry, positionMatrix, light, red, green, blue, x1, y1, z1, 0.0f, 1.0f, normalX, normalY, normalZ);
        coloredVertex(consumer, entry, positionMatrix, light, red, green, blue, x2, y2, z2, 1.0f, 1.0f, normalX, normalY, normalZ);
        coloredVertex(consumer, entry, positionMatrix, light, red, green, blue, x3, y3, z3, 1.0f, 0.0f, normalX, normalY, normalZ);
        coloredVertex(consumer, entry, positionMatrix, light, red, green, blue, x4, y4, z4, 0.0f, 0.0f, normalX, normalY, normalZ);
    }

    private static void coloredVertex(class_4588 consumer, class_4587.class_4665 entry, Matrix4f positionMatrix, int light,
            int red, int green, int blue,
            float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
        consumer.method_22918(positionMatrix, x, y, z)
                .method_1336(red, green, blue, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, normalX, normalY, normalZ);
    }

    private static void logRenderCheck(TransformF transform) {
        long now = System.currentTimeMillis();
        if (now - lastRenderCheckMs < 1000L) {
            return;
        }
        lastRenderCheckMs = now;
    }

    /**
     * The timestamp is static, so this logs at most once per second across all entities, not per
     * entity. A null label means the decision is not logged.
     */
    private static void logBackLayerDecision(RalriLioEntity entity, BackLayerDecision decision) {
        if (entity == null || decision == null || !RalriLioEditorState.isGizmoDebugEnabled()) {
            return;
        }
        String label = decision.debugLabel();
        if (label == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastBackLayerDebugMs < 1000L) {
            return;
        }
        lastBackLayerDebugMs = now;
        RalriLioMod.LOGGER.info("NPC_BACK_LAYER id={} mode={}", entity.method_5628(), label);
    }

    /**
     * A strength of zero or below gives the default, untinted overlay. Anything above 1 is
     * clamped, so 2.5 tints the same as 1.0.
     */
    private static int resolveHitOverlay(float hitTintStrength) {
        if (hitTintStrength <= 0.0f) {
            return class_4608.field_21444;
        }
        // Drive a vanilla damage overlay so it matches the standard red flash.
        float clamped = class_3532.method_15363(hitTintStrength, 0.0f, 1.0f);
        return class_4608.method_23624(clamped, true);
    }

    /**
     * This is not throttled: with gizmo debug on, it logs on every call. The hurtTime field is
     * always reported as -1.
     */
    private static void logHitTintDebug(RalriLioEntity entity, float hitTintStrength, float bodyAlpha, int overlay,
            String pass, int passCount) {
        if (entity == null || !RalriLioEditorState.isGizmoDebugEnabled()) {
            return;
        }
        RalriLioMod.LOGGER.info(
                "NPC_HIT_TINT id={} pass={} passCount={} hurtTime={} hurtFactor={} bodyAlpha={} overlayUv={}",
                entity.method_5628(),
                pass,
                passCount,
                -1,
                hitTintStrength,
                bodyAlpha,
                overlay);
    }

    private static String formatTransform(TransformF transform) {
        Float3 pos = transform.pos();
        Float3 rot = transform.rot();
        Float3 scale = transform.scale();
        return "pos=[" + pos.x() + ", " + pos.y() + ", " + pos.z() + "]"
                + " rot=[" + rot.x() + ", " + rot.y() + ", " + rot.z() + "]"
                + " scale=[" + scale.x() + ", " + scale.y() + ", " + scale.z() + "]";
    }

    /**
     * Nothing is drawn when no client world is loaded. The seed is the entity id plus the
     * display-context ordinal, so id 42 in a context of ordinal 3 gets seed 45. Different pairs
     * can share a seed, such as id 41 with ordinal 4.
     */
    private void renderWithItemModelManager(class_11659 renderCommands, class_1799 stack,
            class_811 displayContext, class_11566 heldItemContext, RalriLioEntity entity, int light, class_4587 matrices) {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            return;
        }
        class_10444 renderState = new class_10444();
        int seed = entity.method_5628() + displayContext.ordinal();
        client.method_65386().method_65596(renderState, stack, displayContext, world, heldItemContext, seed);
        renderState.method_65604(matrices, renderCommands, light, class_4608.field_21444, 0);
    }

    /**
     * Defaults to the main hand with a right main arm.
     */
    private ForcedItemState getForcedItemState(RalriLioEntity entity, class_1799 stack, int stateIndex) {
        return getForcedItemState(entity, stack, stateIndex, class_1268.field_5808, class_1306.field_6183);
    }

    /**
     * An unsupported stack comes back unchanged as unhandled. A supported but unhandled result
     * still swaps in the resolved stack. Only a handled result carries a context.
     */
    private ForcedItemState getForcedItemState(RalriLioEntity entity, class_1799 stack, int stateIndex,
            class_1268 activeHand, class_1306 mainArm) {
        FrozenHeldItemState.Resolved resolved = FrozenHeldItemState.resolve(stack, stateIndex, activeHand, mainArm);
        if (!resolved.supported()) {
            return ForcedItemState.unhandled(stack);
        }
        return resolved.handled()
                ? ForcedItemState.handled(resolved.stack(), resolved.context())
                : ForcedItemState.unhandled(resolved.stack());
    }

    /**
     * Returns null when there is no world. Remaining use time never drops below zero: with a max
     * use of 72000 and 20 ticks used it is 71980, and ticks past the max give 0.
     */
    private class_11566 createUsingContext(RalriLioEntity owner, class_1799 stack, int ticksUsed, class_1268 activeHand, class_1306 mainArm) {
        RenderDummyLivingEntity dummy = getOrCreateDummy(owner);
        if (dummy == null) {
            return null;
        }
        int maxUse = stack.method_7935(dummy);
        int useTimeLeft = Math.max(0, maxUse - ticksUsed);
        dummy.configure(stack, useTimeLeft, true, activeHand, mainArm);
        return new DummyHeldItemContext(dummy);
    }

    /**
     * One dummy is reused until the client world changes. It is moved to the owner's position and
     * rotation on every call, so callers always see current coordinates.
     */
    private RenderDummyLivingEntity getOrCreateDummy(RalriLioEntity owner) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return null;
        }
        if (dummyEntity == null || dummyEntity.method_73183() != world) {
            dummyEntity = new RenderDummyLivingEntity(world);
        }
        dummyEntity.method_5808(owner.method_23317(), owner.method_23318(), owner.method_23321(),
                owner.method_36454(), owner.method_36455());
        return dummyEntity;
    }

    /**
     * State 1 maps to 5 ticks and state 2 to 14. Every other index, including 0 and negatives,
     * maps to 20.
     */
    private static int bowTicksForState(int stateIndex) {
        return switch (stateIndex) {
            case 1 -> 5;
            case 2 -> 14;
            default -> 20;
        };
    }

    /**
     * Uses the client's immediate buffers and flushes them right after drawing.
     */
    private boolean renderWithItemRenderer(class_1799 stack, class_811 displayContext, class_4587 matrices, int light, int overlay) {
        class_310 client = class_310.method_1551();
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        return renderWithItemRenderer(stack, displayContext, matrices, consumers, light, overlay, true);
    }

    private boolean renderCustomItemModel(class_11659 queue, class_4587 matrices, int light, class_1799 stack,
                                           class_811 displayContext) {
        return CustomItemRenderer.render(stack, displayContext, matrices, queue, light, class_4608.field_21444);
    }

    /**
     * Returns false when no matching render method exists or the invocation fails. A null display
     * context renders right-handed. Buffers are flushed only when drawNow is set and the provider
     * is an immediate one.
     */
    private boolean renderWithItemRenderer(class_1799 stack, class_811 displayContext, class_4587 matrices,
                                            class_4597 consumers, int light, int overlay, boolean drawNow) {
        Method method = resolveItemRendererMethod();
        if (method == null) {
            return false;
        }
        class_310 client = class_310.method_1551();
        try {
            boolean leftHanded = displayContext != null && displayContext.method_67675();
            method.invoke(client.method_1480(), stack, displayContext, leftHanded, matrices, consumers, light, overlay);
            if (drawNow && consumers instanceof class_4597.class_4598 immediate) {
                immediate.method_22993();
            }
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Only a successful lookup is cached, so a miss rescans all public methods on every call. The
     * fifth parameter may be any subtype of the consumer provider. If several methods match, the
     * first in reflection order wins, and that order is unspecified.
     */
    private Method resolveItemRendererMethod() {
        if (itemRendererRenderMethod != null) {
            return itemRendererRenderMethod;
        }
        // Finds the item renderer's render method by its parameter list.
        for (Method method : class_310.method_1551().method_1480().getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 7) {
                continue;
            }
            if (params[0] != class_1799.class) {
                continue;
            }
            if (params[1] != class_811.class) {
                continue;
            }
            if (params[2] != boolean.class) {
                continue;
            }
            if (params[3] != class_4587.class) {
                continue;
            }
            if (!class_4597.class.isAssignableFrom(params[4])) {
                continue;
            }
            if (params[5] != int.class || params[6] != int.class) {
                continue;
            }
            itemRendererRenderMethod = method;
            return method;
        }
        itemRendererRenderMethod = null;
        return null;
    }

    /**
     * The position is built fresh from the entity's current coordinates on each call.
     */
    private static final class DummyHeldItemContext implements class_11566 {
        private final class_1309 entity;

        private DummyHeldItemContext(class_1309 entity) {
            this.entity = entity;
        }

        @Override
        public class_1937 method_73183() {
            return entity.method_73183();
        }

        @Override
        public class_243 method_73189() {
            return new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321());
        }

        @Override
        public float method_73188() {
            return entity.method_36454();
        }

        @Override
        public class_1309 method_72393() {
            return entity;
        }
    }

    /**
     * Scales only vertex alpha and forwards every other attribute unchanged. Each method returns
     * this, so chained calls stay routed through the wrapper.
     */
    private static final class ModulatedVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final float alphaMultiplier;

        private ModulatedVertexConsumer(class_4588 delegate, float alphaMultiplier) {
            this.delegate = delegate;
            // Clamped once here, so later alpha values can only shrink, never grow.
            this.alphaMultiplier = class_3532.method_15363(alphaMultiplier, 0.0f, 1.0f);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // For example, alpha 200 with a multiplier of 0.5 becomes 100. The result is clamped
            // to 0-255.
            int nextAlpha = class_3532.method_15340(Math.round(alpha * this.alphaMultiplier), 0, 255);
            delegate.method_1336(red, green, blue, nextAlpha);
            return this;
        }

        /**
         * The packed colour is unpacked and sent through the scaling path. For example, 0x80FF0000
         * becomes alpha 128, red 255, green 0, blue 0.
         */
        @Override
        public class_4588 method_39415(int argb) {
            int alpha = (argb >> 24) & 0xFF;
            int red = (argb >> 16) & 0xFF;
            int green = (argb >> 8) & 0xFF;
            int blue = argb & 0xFF;
            return method_1336(red, green, blue, alpha);
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            delegate.method_75298(width);
            return this;
        }
    }

    /**
     * Scales alpha and forces a specific overlay UV on every vertex.
     */
    private static final class SchematicVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final float alphaMultiplier;
        private final int forcedOverlayU;
        private final int forcedOverlayV;

        /**
         * The low 16 bits of overlayUv are U and the high 16 are V, so 0x000A0003 forces U 3 and V
         * 10. The unsigned shift keeps V correct when the top bit is set.
         */
        private SchematicVertexConsumer(class_4588 delegate, float alpha, int overlayUv) {
            this.delegate = delegate;
            this.alphaMultiplier = class_3532.method_15363(alpha, 0.0f, 1.0f);
            this.forcedOverlayU = overlayUv & 0xFFFF;
            this.forcedOverlayV = (overlayUv >>> 16) & 0xFFFF;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            int nextAlpha = class_3532.method_15340(Math.round(alpha * this.alphaMultiplier), 0, 255);
            delegate.method_1336(red, green, blue, nextAlpha);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            int alpha = (argb >> 24) & 0xFF;
            int red = (argb >> 16) & 0xFF;
            int green = (argb >> 8) & 0xFF;
            int blue = argb & 0xFF;
            return method_1336(red, green, blue, alpha);
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            // Whatever overlay the caller passes is ignored in favour of the forced one.
            delegate.method_60796(this.forcedOverlayU, this.forcedOverlayV);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            delegate.method_75298(width);
            return this;
        }
    }

    /**
     * Wraps another vertex consumer, blending each color toward a fixed overlay color and scaling
     * its alpha. Every other attribute passes through unchanged.
     */
    private static final class GhostVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final float alphaMultiplier;
        private final int overlayR;
        private final int overlayG;
        private final int overlayB;
        private final float blendFactor;

        private GhostVertexConsumer(
                class_4588 delegate,
                float alpha,
                int overlayR,
                int overlayG,
                int overlayB,
                float blendFactor
        ) {
            this.delegate = delegate;
            // Alpha and blend are clamped to [0, 1]. A blend of 0 keeps the incoming color, and a
            // blend of 1 replaces it with the overlay.
            this.alphaMultiplier = class_3532.method_15363(alpha, 0.0F, 1.0F);
            this.overlayR = overlayR;
            this.overlayG = overlayG;
            this.overlayB = overlayB;
            this.blendFactor = class_3532.method_15363(blendFactor, 0.0F, 1.0F);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            float keep = 1.0F - this.blendFactor;
            int r = class_3532.method_15340(Math.round(red * keep + this.overlayR * this.blendFactor), 0, 255);
            int g = class_3532.method_15340(Math.round(green * keep + this.overlayG * this.blendFactor), 0, 255);
            int b = class_3532.method_15340(Math.round(blue * keep + this.overlayB * this.blendFactor), 0, 255);
            int a = class_3532.method_15340(Math.round(alpha * this.alphaMultiplier), 0, 255);
            this.delegate.method_1336(r, g, b, a);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            int alpha = (argb >> 24) & 0xFF;
            int red = (argb >> 16) & 0xFF;
            int green = (argb >> 8) & 0xFF;
            int blue = argb & 0xFF;
            return this.method_1336(red, green, blue, alpha);
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            this.delegate.method_75298(width);
            return this;
        }
    }

    /**
     * Multiplies each color channel by a fixed tint. Alpha and all other attributes pass through
     * unchanged.
     */
    private static final class TintedVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final int tintR;
        private final int tintG;
        private final int tintB;

        /**
         * Tints are clamped to 0..255, so a tint of 255 leaves a channel as it was and 0 zeroes
         * it.
         */
        private TintedVertexConsumer(class_4588 delegate, int tintR, int tintG, int tintB) {
            this.delegate = delegate;
            this.tintR = class_3532.method_15340(tintR, 0, 255);
            this.tintG = class_3532.method_15340(tintG, 0, 255);
            this.tintB = class_3532.method_15340(tintB, 0, 255);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            this.delegate.method_1336(
                    class_3532.method_15340(red * this.tintR / 255, 0, 255),
                    class_3532.method_15340(green * this.tintG / 255, 0, 255),
                    class_3532.method_15340(blue * this.tintB / 255, 0, 255),
                    alpha
            );
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            int alpha = (argb >> 24) & 0xFF;
            int red = (argb >> 16) & 0xFF;
            int green = (argb >> 8) & 0xFF;
            int blue = argb & 0xFF;
            return this.method_1336(red, green, blue, alpha);
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            this.delegate.method_75298(width);
            return this;
        }
    }

    /**
     * Keeps one stored stack, render state and state index per hand. An index of -1 means that
     * hand has nothing stored.
     */
    private static final class HeldItemRenderCache {
        private final class_10444 mainHandState = new class_10444();
        private final class_10444 offHandState = new class_10444();
        private class_1799 mainStack = class_1799.field_8037;
        private class_1799 offStack = class_1799.field_8037;
        private int mainStateIndex = -1;
        private int offStateIndex = -1;
        private boolean mainAnimated;
        private boolean offAnimated;

        private class_1799 getStack(boolean mainHand) {
            return mainHand ? this.mainStack : this.offStack;
        }

        private int getStateIndex(boolean mainHand) {
            return mainHand ? this.mainStateIndex : this.offStateIndex;
        }

        private boolean isAnimated(boolean mainHand) {
            return mainHand ? this.mainAnimated : this.offAnimated;
        }

        private void update(boolean mainHand, class_1799 stack, int stateIndex, boolean animated) {
            // A null stack is stored as the empty stack, so getStack never returns null.
            class_1799 copy = stack != null ? stack.method_7972() : class_1799.field_8037;
            if (mainHand) {
                this.mainStack = copy;
                this.mainStateIndex = stateIndex;
                this.mainAnimated = animated;
                return;
            }
            this.offStack = copy;
            this.offStateIndex = stateIndex;
            this.offAnimated = animated;
        }

        /**
         * Also resets that hand's render state, so a cleared hand cannot keep drawing the old
         * item.
         */
        private void clear(boolean mainHand) {
            if (mainHand) {
                this.mainStack = class_1799.field_8037;
                this.mainStateIndex = -1;
                this.mainAnimated = false;
                this.mainHandState.method_65605();
                return;
            }
            this.offStack = class_1799.field_8037;
            this.offStateIndex = -1;
            this.offAnimated = false;
            this.offHandState.method_65605();
        }
    }

    /**
     * Replaces every color with opaque white, so only the shape of the geometry shows in the
     * output. UVs, overlay, light and normals still pass through.
     */
    private static final class MaskVertexConsumer implements class_4588 {
        private final class_4588 delegate;

        private MaskVertexConsumer(class_4588 delegate) {
            this.delegate = delegate;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            this.delegate.method_1336(255, 255, 255, 255);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            // The packed color is ignored entirely, just like the unpacked form.
            this.delegate.method_1336(255, 255, 255, 255);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            this.delegate.method_75298(width);
            return this;
        }
    }

    /**
     * Counts vertices by counting position calls only. Color, UV, light and normal calls are
     * forwarded without being counted.
     */
    private static final class CountingVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final VertexCounter counter;

        private CountingVertexConsumer(class_4588 delegate, VertexCounter counter) {
            this.delegate = delegate;
            this.counter = counter;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.counter.add();
            this.delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            this.delegate.method_1336(red, green, blue, alpha);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            this.delegate.method_39415(argb);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            this.delegate.method_75298(width);
            return this;
        }
    }

    private record ArmorPose(
            TransformF headPose,
            TransformF bodyPose,
            TransformF armLPose,
            TransformF armRPose,
            TransformF legLPose,
            TransformF legRPose,
            TransformF headResolved,
            TransformF bodyResolved,
            TransformF armLResolved,
            TransformF armRResolved,
            TransformF legLResolved,
            TransformF legRResolved,
            boolean hasHeadBone,
            boolean hasBodyBone,
            boolean hasArmLBone,
            boolean hasArmRBone,
            boolean hasLegLBone,
            boolean hasLegRBone,
            TransformF elbowLPose,
            TransformF elbowRPose,
            TransformF kneeLPose,
            TransformF kneeRPose,
            boolean applyHeldItemPose,
            class_10055 heldItemPoseState
    ) {
        /**
         * The order matters. Baselines are read before any part is posed. The held-item arm pose
         * goes in before the editor arm transforms, so the editor pose wins. The parent-override
         * correction runs last, over the fully posed model.
         */
        private void applyTo(class_572<?> model, RalriLioEntity entity) {
            if (model == null) {
                return;
            }
            class_591 playerModel = model instanceof class_591 candidate ? candidate : null;
            // Any null link in the data chain yields an empty map, and an empty map skips both the
            // baseline capture and the correction.
            Map<String, String> parentOverrides = entity != null && entity.getData() != null && entity.getData().pose() != null
                    ? entity.getData().pose().parentOverrides()
                    : Map.of();
            // Baselines are only captured for a class_591 that has overrides. Otherwise the map
            // stays empty and the correction below never runs.
            Map<String, PlayerPartBaseline> baselines = playerModel != null && !parentOverrides.isEmpty()
                    ? capturePlayerPartBaselines(playerModel)
                    : Map.of();
            applyPartTransform(model.field_3398, this.headPose, this.headResolved, this.hasHeadBone);
            applyPartTransform(model.field_3391, this.bodyPose, this.bodyResolved, this.hasBodyBone);
            applyPartTransform(model.field_3397, this.legLPose, this.legLResolved, this.hasLegLBone);
            applyPartTransform(model.field_3392, this.legRPose, this.legRResolved, this.hasLegRBone);
            Set<String> heldItemArmPoseBones = Set.of();
            if (this.applyHeldItemPose && shouldApplyHeldItemArmPose(this.heldItemPoseState)) {
                applyHeldItemArmPoses(model, this.heldItemPoseState);
                if (playerModel != null) {
                    // The held-item bones are recorded before the arm transforms are applied, so
                    // the correction can tell which bones the held item posed.
                    heldItemArmPoseBones = captureHeldItemArmPoseBones(playerModel, baselines);
                }
            }
            applyPartTransform(model.field_27433, this.armLPose, this.armLResolved, this.hasArmLBone);
            applyPartTransform(model.field_3401, this.armRPose, this.armRResolved, this.hasArmRBone);
            if (playerModel != null) {
                // Runs after all the basic parts have been set, so the rigged limbs build on the
                // final arm and leg poses.
                applyRiggedPlayerLimbTransforms(playerModel, this);
                if (!parentOverrides.isEmpty() && !baselines.isEmpty()) {
                    applyPlayerParentOverrideCorrection(
                            playerModel,
                            entity,
                            parentOverrides,
                            baselines,
                            heldItemArmPoseBones,
                            this.headPose,
                            this.bodyPose,
                            this.armLPose,
                            this.armRPose,
                            this.legLPose,
                            this.legRPose
                    );
                }
            }
        }
    }

    /**
     * Restores the four armor stacks of a state when closed. This is meant for try-with-resources,
     * so the stacks come back even if rendering throws.
     */
    private static final class TrimmedArmorGlintSuppression implements AutoCloseable {
        /**
         * Has a null state, so closing it does nothing. It can be returned when there is nothing
         * to restore.
         */
        private static final TrimmedArmorGlintSuppression NOOP = new TrimmedArmorGlintSuppression();

        private final RalriLioArmorRenderState state;
        private final class_1799 head;
        private final class_1799 chest;
        private final class_1799 legs;
        private final class_1799 feet;

        private TrimmedArmorGlintSuppression() {
            this.state = null;
            this.head = class_1799.field_8037;
            this.chest = class_1799.field_8037;
            this.legs = class_1799.field_8037;
            this.feet = class_1799.field_8037;
        }

        private TrimmedArmorGlintSuppression(
                RalriLioArmorRenderState state,
                class_1799 head,
                class_1799 chest,
                class_1799 legs,
                class_1799 feet
        ) {
            // Holds the given stacks as they are. close() writes these same references back into
            // the state.
            this.state = state;
            this.head = head;
            this.chest = chest;
            this.legs = legs;
            this.feet = feet;
        }

        @Override
        public void close() {
            if (this.state == null) {
                return;
            }
            this.state.field_55309 = this.head;
            this.state.field_53418 = this.chest;
            this.state.field_53419 = this.legs;
            this.state.field_53420 = this.feet;
        }
    }

    /**
     * Returns false when the state is not an RalriLio armor state or carries no pose. The caller
     * then falls back to the default posing.
     */
    private static boolean applyRalriLioArmorAngles(
            class_591 model,
            class_10055 state,
            RalriLioArmorRenderState armorState,
            Consumer<class_10055> basePoseApplier,
            boolean logMatrixDebug
    ) {
        if (model != null && armorState != null && armorState.pose != null) {
            // The reset comes first so that no pose from an earlier render carries over into this
            // one.
            model.method_63514();
            if (logMatrixDebug) {
                logArmorMatrixDebug(model, "armor_afterReset", "afterReset");
            }
            // Visibility is reset before posing, and the RalriLio visibility rules are applied
            // last, after all transforms.
            resetBipedVisibility(model);
            applyRalriLioArmorBasePose(model, state, armorState, basePoseApplier);
            armorState.pose.applyTo(model, armorState.entity);
            if (armorState.equipmentTransformSlot != null && armorState.equipmentLocalTransform != null) {
                // Editor slot data takes precedence over the plain local transform
                if (armorState.equipmentTransformData != null) {
                    applyArmorSlotEditorTransforms(model, armorState.equipmentTransformSlot,
                            armorState.equipmentTransformData);
                } else {
                    applyArmorSlotPartTransform(model, armorState.equipmentTransformSlot,
                            armorState.equipmentLocalTransform);
                }
            }
            if (logMatrixDebug) {
                logArmorMatrixDebug(model, "armor_setAngles", "setAngles");
            }
            applyRalriLioArmorVisibility(model, armorState);
            return true;
        }
        return false;
    }

    private static void applyRalriLioArmorBasePose(
            class_591 model,
            class_10055 state,
            RalriLioArmorRenderState armorState,
            Consumer<class_10055> basePoseApplier
    ) {
        // Phase is kept at or above 0 and amplitude within [0, 1]. Any amplitude above 0 counts as
        // locomotion.
        float safePhase = Math.max(0.0F, armorState.livingAnimationPhaseTicks);
        float safeAmplitude = class_3532.method_15363(armorState.livingAnimationAmplitude, 0.0F, 1.0F);
        boolean hasLocomotion = safeAmplitude > 0.0F;
        // With neither flag set and no locomotion, only the idle pose is applied, and the default
        // pose is skipped.
        if (!state.field_53410 && !state.field_53413 && !hasLocomotion) {
            applyPlayerLivingIdlePose(model, safePhase, 0.12F);
            return;
        }
        // Feed a synthetic state to the vanilla pose so the walk cycle follows the living animation phase
        class_10055 baseState = new class_10055();
        baseState.field_53410 = state.field_53410;
        baseState.field_53413 = state.field_53413;
        float vanillaAge = PlayerLivingAnimationUtil.resolveVanillaAgeTicks(safePhase, safeAmplitude);
        baseState.field_53328 = vanillaAge;
        baseState.field_53450 = vanillaAge;
        baseState.field_53451 = safeAmplitude;
        baseState.field_53405 = 1.0F;
        basePoseApplier.accept(baseState);
        // When a flag is set but the amplitude is 0, the idle pose is layered on top of the
        // default pose.
        if (!hasLocomotion) {
            applyPlayerLivingIdlePose(model, safePhase, 0.12F);
        }
    }

    /**
     * In a mask pass, slot visibility is applied first, then hidden parts, then the mask target,
     * so the mask has the last word. Outside a mask pass, only hidden parts apply.
     */
    private static void applyRalriLioArmorVisibility(class_572<?> model, RalriLioArmorRenderState armorState) {
        if (armorState.maskPass) {
            if (armorState.maskSlot != null) {
                applyArmorSlotVisibility(model, armorState.maskSlot);
            }
            applyArmorVisibilityOverrides(model, armorState.hiddenParts);
            applyArmorMaskVisibility(model, armorState.maskDrawFull, armorState.maskTargetId);
        } else {
            applyArmorVisibilityOverrides(model, armorState.hiddenParts);
        }
    }

    private static void logArmorMatrixDebug(class_591 model, String key, String label) {
    }

    private static final class RenderDummyLivingEntity extends class_1309 {
        private class_1799 activeItem = class_1799.field_8037;
        private int useTimeLeft;
        private boolean usingItem;
        private class_1268 activeHand = class_1268.field_5808;
        private class_1306 mainArm = class_1306.field_6183;

        private RenderDummyLivingEntity(class_638 world) {
            super(class_1299.field_6131, world);
        }

        private void configure(
                class_1799 stack,
                int useTimeLeft,
                boolean usingItem,
                class_1268 activeHand,
                class_1306 mainArm
        ) {
            this.activeItem = stack;
            this.useTimeLeft = useTimeLeft;
            this.usingItem = usingItem;
            // Null hand or arm falls back to the same defaults the fields start with.
            this.activeHand = activeHand != null ? activeHand : class_1268.field_5808;
            this.mainArm = mainArm != null ? mainArm : class_1306.field_6183;
        }

        public class_1306 method_6068() {
            return this.mainArm;
        }

        public class_1268 method_6058() {
            return this.activeHand;
        }

        /**
         * When not using an item, this reports the empty stack and 0 ticks left, whatever was
         * configured.
         */
        public class_1799 method_6030() {
            return this.usingItem ? this.activeItem : class_1799.field_8037;
        }

        public int method_6014() {
            return this.usingItem ? this.useTimeLeft : 0;
        }

        public boolean method_6115() {
            return this.usingItem;
        }
    }

    private static final class RiggedRalriLioArmorModel extends RiggedPlayerEntityModel {
        private RiggedRalriLioArmorModel(class_630 root, boolean slim) {
            // The true argument is passed on every constructor path of this armor model.
            super(root, slim, true);
        }

        private RiggedRalriLioArmorModel(class_630 root, boolean slim, float armorDilation) {
            super(root, slim, true, armorDilation);
        }

        private RiggedRalriLioArmorModel(
                class_630 root,
                boolean slim,
                float armorDilation,
                boolean configureArms,
                boolean configureLegs
        ) {
            super(root, slim, true, armorDilation, configureArms, configureLegs);
        }

        @Override
        public void method_62110(class_10055 state) {
            if (state instanceof RalriLioArmorRenderState armorState
                    && applyRalriLioArmorAngles(this, state, armorState, baseState -> super.method_62110(baseState), false)) {
                return;
            }
            super.method_62110(state);
        }

        public void method_17087(class_10034 state) {
            this.method_62110((class_10055) state);
        }

        @Override
        public void method_2819(Object state) {
            this.method_62110((class_10055) state);
        }
    }

}
