/*
 * Keeps an NPC's record, its tracked equipment slots, its hitbox and its client editing state in
 * step with each other. On the server, setData and the load path push the record into the tracked
 * stacks, the elytra float, the custom name and the SYNCED_NBT string, and method_5652 writes the
 * record back out with separate armor, hand and elytra keys. On the client, method_5674 decodes
 * each new payload into data and feeds its transform into prev and current snapshots, which
 * getRenderTransform interpolates within a tick. Editor calls open a prediction on their own,
 * write into the predicted transform or straight into the local pose and equipment, and hold back
 * server payloads until prediction ends and its closing blend settles. When the model names a
 * registered entity type, a separate entity of that type is built and kept in
 * vehicleAttachmentProxy, and its attachment points stand in for this entity's own when passengers
 * are placed.
 */
package com.ralrilio.entity;

import com.ralrilio.CustomModelPaths;
import com.ralrilio.NametagDefaults;
import com.ralrilio.RalriLioMod;
import com.ralrilio.bones.RiggedBoneRotationConstraints;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.importer.ImportedHitboxRegistry;
import com.ralrilio.client.custommodel.CustomModelRegistry;
import com.ralrilio.client.custommodel.LoadedCustomModel;
import com.ralrilio.client.structure.StructureNpcStorage;
import com.ralrilio.data.Double3;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PaintingNpcSupport;
import com.ralrilio.data.ParticleNpcData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.PoseParts;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.equipment.EquipmentSlotIds;
import com.ralrilio.mixin.AbstractBoatEntityPassengerAccessor;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10255;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_11890;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1429;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3231;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_4048;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_9064;

import org.joml.Quaternionf;

/**
 * NPC entity whose whole state lives in an RalriLioData record. The record reaches the side this
 * class labels "client" (method_8608() true, see method_5773) as an NBT string in SYNCED_NBT. Worn
 * and held stacks travel in six tracked slots, and the elytra stage in a tracked float. The client
 * keeps interpolation snapshots, a local prediction for editor edits and a timed blend back to the
 * authoritative transform. The hitbox is rebuilt from the model type and transform.
 */
public class RalriLioEntity extends class_1309 {
    private static final String ROOT_TAG = "ralrilio";
    /**
     * Compound under the root that holds the head, chest, legs and feet stacks; writeArmorNbt
     * writes it and both loadArmorFromNbt and method_5749 read it.
     */
    private static final String ARMOR_TAG = "vanilla_armor";
    private static final String ARMOR_HEAD_TAG = "head";
    private static final String ARMOR_CHEST_TAG = "chest";
    private static final String ARMOR_LEGS_TAG = "legs";
    private static final String ARMOR_FEET_TAG = "feet";
    /**
     * Hand stacks are stored directly on the root compound, next to the keys the record writes for
     * itself.
     */
    private static final String MAIN_HAND_ITEM_TAG = "MainHandItem";
    private static final String OFF_HAND_ITEM_TAG = "OffHandItem";
    /**
     * elytra_stage holds a float percentage. elytra_open is a boolean form that is read only when
     * elytra_stage is absent: true maps to 100 and false to 0.
     */
    private static final String ELYTRA_STAGE_TAG = "elytra_stage";
    private static final String ELYTRA_OPEN_TAG = "elytra_open";
    /**
     * Upper bound of the elytra stage, which is a percentage. setElytraStagePercent clamps to
     * 0..100, and the chest slot's stateIndex stores the value rounded, so 37.6 is stored as 38.
     */
    private static final int ELYTRA_STAGE_MAX = 100;
    /**
     * encodeData does not put an encoded record longer than 32767 chars into SYNCED_NBT; it falls
     * back to a slimmer record or to an empty compound. The limit is compared against
     * String.length().
     */
    private static final int MAX_TRACKED_NBT_STRING_LENGTH = Short.MAX_VALUE;
    /**
     * Whole record as NBT text. Only syncTrackedData writes it, and it does so only on the server;
     * the client decodes it in method_5674.
     */
    private static final class_2940<String> SYNCED_NBT;
    /**
     * Tracked stacks that method_6118 and method_5998 read. No inventory field lies behind them,
     * and the setters store stack.method_7972() rather than the caller's instance.
     */
    private static final class_2940<class_1799> EQUIPPED_HEAD;
    private static final class_2940<class_1799> EQUIPPED_CHEST;
    private static final class_2940<class_1799> EQUIPPED_LEGS;
    private static final class_2940<class_1799> EQUIPPED_FEET;
    private static final class_2940<class_1799> EQUIPPED_MAINHAND;
    private static final class_2940<class_1799> EQUIPPED_OFFHAND;
    /**
     * Tracked stage from 0 to 100. getPersistentData folds it back into the chest slot's
     * stateIndex before saving or respawning.
     */
    private static final class_2940<Float> ELYTRA_STAGE;
    /**
     * One model unit is 1/16 block. MODEL_UNITS_PER_BLOCK and PREDICTION_MODEL_UNITS_PER_BLOCK
     * hold the inverse, so the three must change together. Example: pos.y 24 gives a 1.5 block offset.
     */
    private static final double MODEL_UNIT = 0.0625;
    /**
     * Default box is 0.6 wide, 0.6 deep and 1.8 tall, measured from the entity position upward. It
     * is used when no model-specific bounds apply.
     */
    private static final double DEFAULT_HITBOX_HALF_WIDTH = 0.3;
    private static final double DEFAULT_HITBOX_HEIGHT = 1.8;
    /**
     * Smallest extent per axis that updateHitboxShape keeps. A collapsed X or Z becomes a slab
     * ±0.0005 around its centre; a collapsed Y starts at its minY.
     */
    private static final double MIN_HITBOX_AXIS = 0.001;
    /**
     * Local bounds are relative to the entity position plus the hitbox offset; makeHitbox adds the
     * three together.
     */
    private static final class_238 DEFAULT_HITBOX_LOCAL_BOUNDS;
    private static final class_238 BLOCK_MODEL_LOCAL_BOUNDS;
    private static final class_238 ITEM_MODEL_LOCAL_BOUNDS;
    /**
     * Set to true after the first attempt to load imported hitboxes and custom models, whether or
     * not that attempt succeeded, and never reset here. volatile lets the unsynchronized first
     * check in ensureCustomHitboxRegistryLoaded see the write.
     */
    private static volatile boolean customHitboxRegistryBootstrapped;
    /**
     * Current record. setData ignores null, while method_5749, setElytraStagePercent and the
     * sub-edit methods assign the field directly.
     */
    private RalriLioData data;
    /**
     * When non-null, getRenderTransform returns this transform as it is and skips interpolation,
     * prediction and the reconcile blend.
     */
    private TransformD renderTransformOverride;
    /**
     * Server-side one-shot guard, so the entity-type check in method_5773 runs on the first server
     * tick only.
     */
    private boolean typeCorrectionChecked;
    private boolean loggedHitbox;
    private boolean hitboxInitialized;
    /**
     * Every hitbox update with a non-null transform sets this flag. From then on, method_65341 and
     * getHitboxOffsetVec use the offset and local bounds below instead of the base-class
     * behaviour.
     */
    private boolean useCustomHitbox;
    /**
     * Transform position converted from model units to blocks; pos (8, 24, 0) gives an offset of
     * (0.5, 1.5, 0).
     */
    private double hitboxOffsetX;
    private double hitboxOffsetY;
    private double hitboxOffsetZ;
    /**
     * Box corners relative to the offset origin, after scaling and the minimum-size rule. The
     * constructor fills them from DEFAULT_HITBOX_LOCAL_BOUNDS.
     */
    private double hitboxMinLocalX;
    private double hitboxMinLocalY;
    private double hitboxMinLocalZ;
    private double hitboxMaxLocalX;
    private double hitboxMaxLocalY;
    private double hitboxMaxLocalZ;
    /**
     * The target is kept only while the flag is on, both in setLookAtPlayer and when loading, so a
     * disabled NPC always reports a null target.
     */
    private boolean lookAtPlayerEnabled;
    private UUID lookAtPlayerTarget;
    private class_243 ridingVisualOffset;
    /**
     * Client snapshots. getRenderTransform lerps from prev to current during the tick in which
     * current was set, and shows current alone once a later tick starts.
     */
    private TransformD prevTransform;
    private TransformD currentTransform;
    private boolean transformInitialized;
    /**
     * -1 until the first snapshot, so any real world tick counts as later.
     */
    private long lastTransformUpdateTick;
    /**
     * Transforms produced by editor edits. While prediction is active they replace the server
     * transform for rendering and for the hitbox.
     */
    private TransformD predictedPrev;
    private TransformD predictedCurrent;
    private boolean predictionInitialized;
    private boolean predictionActive;
    /**
     * Set by endTransformPrediction when no authoritative transform has arrived yet. Prediction
     * then ends on the next server transform, or after PREDICTION_END_TIMEOUT_MS, which
     * getRenderTransform checks.
     */
    private boolean predictionEnding;
    private long predictionEndStartMs;
    /**
     * Latest server transform received while predicting or blending. It is applied when prediction
     * ends or when the blend settles.
     */
    private TransformD pendingAuthoritativeTransform;
    /**
     * Keyed by subTargetKey, so type 2 with id "arm" becomes "2|arm". A ConcurrentHashMap allows
     * reads and writes without an external lock.
     */
    private final Map<String, Quaternionf> predictedSubTargetQuaternions;
    private long lastPredictionUpdateTick;
    /**
     * Newest SYNCED_NBT payload received while predicting or blending. Each arrival overwrites the
     * previous one, so flushPendingTrackedPayload applies only the last.
     */
    private String pendingTrackedPayload;
    /**
     * Blend from the last predicted transform to the authoritative one. It is timed in wall-clock
     * milliseconds, not ticks, and lasts PREDICTION_RECONCILE_MS.
     */
    private TransformD reconcileFrom;
    private TransformD reconcileTo;
    private long reconcileStartMs;
    private boolean reconcileActive;
    /**
     * Entity built from the model's entity id and variant, reused while its key and world still
     * match. transient keeps it out of Java serialization.
     */
    private transient class_1297 vehicleAttachmentProxy;
    private transient String vehicleAttachmentProxyKey;
    /**
     * While frozen on the client, positions passed to method_5814 are recorded in lastServerSync*
     * and do not move the entity.
     */
    private boolean entityPositionFrozen;
    private double frozenEntityX;
    private double frozenEntityY;
    private double frozenEntityZ;
    private double lastServerSyncX;
    private double lastServerSyncY;
    private double lastServerSyncZ;
    /**
     * Ticks after unfreezing during which method_5814 drops incoming positions. It is set to 40 by
     * unfreezeEntityPosition() and 0 by the live-physics variant, and decremented once per client
     * tick.
     */
    private int unfreezeGraceTicks;
    /**
     * Set when applyEditorPosition runs while method_5765() is true. It lets position suppression
     * apply in that state, and method_5873 and method_5848 clear it.
     */
    private boolean mountedPositionOverridden;
    /**
     * applySubDelta's translate mode uses this to turn blocks into model units; 0.5 blocks becomes
     * 8 units.
     */
    private static final double MODEL_UNITS_PER_BLOCK = 16.0;
    /**
     * Length of the blend from predicted to authoritative transform.
     */
    private static final long PREDICTION_RECONCILE_MS = 150L;
    /**
     * If no server transform arrives within 250 ms after endTransformPrediction, prediction
     * finishes onto the pending transform or the current snapshot.
     */
    private static final long PREDICTION_END_TIMEOUT_MS = 250L;
    /**
     * Tolerances for isClose: 0.01 blocks of distance (0.16 model units), 0.35 degrees per
     * rotation axis, and 0.005 per scale component and for linked scale. Within all of them no
     * blend is started.
     */
    private static final float PREDICTION_SNAP_POS_BLOCKS = 0.01F;
    private static final float PREDICTION_SNAP_ROT_DEG = 0.35F;
    private static final float PREDICTION_SNAP_SCALE = 0.005F;
    /**
     * Range of the scale clamps in applyPredictedGlobalScale.
     */
    private static final float EDIT_SCALE_MIN = 0.1F;
    private static final float EDIT_SCALE_MAX = 100.0F;
    private static final boolean BOW_STAGE_DEBUG_ENABLED = false;
    private static final double PREDICTION_MODEL_UNITS_PER_BLOCK = 16.0;

    /**
     * Starts from the default record and default transforms, fills the local hitbox bounds from
     * the default box, and passes method_6063() to method_6033. syncGravityModifierState runs
     * last, so gravity follows the default record's visual modifiers.
     */
    public RalriLioEntity(class_1299<? extends RalriLioEntity> type, class_1937 world) {
        super(type, world);
        this.data = RalriLioData.DEFAULT;
        this.ridingVisualOffset = class_243.field_1353;
        this.prevTransform = TransformD.DEFAULT;
        this.currentTransform = TransformD.DEFAULT;
        this.lastTransformUpdateTick = -1L;
        this.predictedPrev = TransformD.DEFAULT;
        this.predictedCurrent = TransformD.DEFAULT;
        this.predictedSubTargetQuaternions = new ConcurrentHashMap<String, Quaternionf>();
        this.lastPredictionUpdateTick = -1L;
        this.hitboxMinLocalX = DEFAULT_HITBOX_LOCAL_BOUNDS.field_1323;
        this.hitboxMinLocalY = DEFAULT_HITBOX_LOCAL_BOUNDS.field_1322;
        this.hitboxMinLocalZ = DEFAULT_HITBOX_LOCAL_BOUNDS.field_1321;
        this.hitboxMaxLocalX = DEFAULT_HITBOX_LOCAL_BOUNDS.field_1320;
        this.hitboxMaxLocalY = DEFAULT_HITBOX_LOCAL_BOUNDS.field_1325;
        this.hitboxMaxLocalZ = DEFAULT_HITBOX_LOCAL_BOUNDS.field_1324;
        this.method_6033(this.method_6063());
        this.syncGravityModifierState();
    }

    public static class_5132.class_5133 createAttributes() {
        return class_1309.method_26827().method_26868(class_5134.field_23716, 20.0).method_26868(class_5134.field_49079, 0.0).method_26868(class_5134.field_49077, 0.0).method_26868(class_5134.field_47761, 0.6);
    }

    public RalriLioData getData() {
        return this.data;
    }

    public boolean isLookAtPlayerEnabled() {
        return this.lookAtPlayerEnabled;
    }

    public UUID getLookAtPlayerTarget() {
        return this.lookAtPlayerTarget;
    }

    /**
     * Passing enabled=false drops the target, so getLookAtPlayerTarget is null whenever the flag
     * is off.
     */
    public void setLookAtPlayer(boolean enabled, UUID target) {
        this.lookAtPlayerEnabled = enabled;
        this.lookAtPlayerTarget = enabled ? target : null;
    }

    /**
     * Server: turns toward the look-at player while that player is in this world. The yaw goes
     * into the data's rotation (model Y is 180 minus the world yaw), which the client and saves
     * read, and the entity, head and body yaw follow it; the pitch is kept.
     */
    private void turnTowardLookAtTarget(class_3218 world) {
        // Scans the world's player list for the target UUID. When that player is not in this
        // world, nothing changes for this tick.
        for (class_3222 player : world.method_18456()) {
            if (!player.method_5667().equals(this.lookAtPlayerTarget)) {
                continue;
            }
            double dx = player.method_23317() - this.method_23317();
            double dz = player.method_23321() - this.method_23321();
            TransformD transform = this.data.transform();
            // A squared horizontal distance below 1e-6 (about 0.001 blocks) gives no usable angle,
            // so the turn is skipped; a null transform is skipped too.
            if (dx * dx + dz * dz < 1.0E-6 || transform == null) {
                return;
            }
            // atan2 gives the world angle of the offset and subtracting 90 turns it into yaw. A
            // target straight along +Z (dx 0, dz 1) gives atan2 90, yaw 0 and model Y 180.
            float worldYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
            Float3 rot = transform.rot();
            TransformD turned = new TransformD(transform.pos(), new Float3(rot.x(), 180.0f - worldYaw, rot.z()), transform.scale(), transform.linkedScale());
            // Only a changed rotation goes through setData, which re-encodes the tracked NBT and
            // rebuilds the hitbox; an unchanged one skips that work on every tick.
            if (!turned.rot().equals(rot)) {
                this.setData(RalriLioEntity.withTransform(this.data, turned));
            }
            // Reconverts the stored model Y through method_15393 and sets entity, head and body
            // yaw to that value; model Y 180 gives 0.
            float yaw = class_3532.method_15393(180.0f - turned.rot().y());
            this.method_36456(yaw);
            this.method_5847(yaw);
            this.method_5636(yaw);
            return;
        }
    }

    /**
     * Null is ignored. On the server the record first passes through NametagDefaults.applyAutoName
     * with false, while the load path passes true. On the client, an update that keeps the
     * previous transform is rewritten with the editor's transform when that differs, or while
     * prediction or a blend runs, so local edits do not snap back. Every derived state is then
     * resynced from the result: proxy, gravity, armor, hands, elytra stage, nametag, tracked NBT
     * and hitbox.
     */
    public void setData(RalriLioData data) {
        if (data == null) {
            return;
        }
        RalriLioData previous = this.data;
        RalriLioData resolved = data;
        if (!this.method_73183().method_8608() && this.method_73183() instanceof class_3218) {
            class_3218 serverWorld = (class_3218)this.method_73183();
            resolved = NametagDefaults.applyAutoName(resolved, serverWorld, this.method_5667(), false);
        }
        boolean preserveClientTransform = this.shouldPreserveClientTransformForLocalData(previous, resolved);
        TransformD preservedTransform = preserveClientTransform ? this.currentClientEditorTransform() : null;
        if (preserveClientTransform) {
            resolved = RalriLioEntity.withTransform(resolved, preservedTransform);
        }
        this.data = resolved;
        // The proxy key depends on the model type, entity id and variant. A changed key drops the
        // old proxy, so the next resolve builds a fresh one.
        if (this.vehicleAttachmentProxy != null && !Objects.equals(this.vehicleAttachmentProxyKey, this.resolveVehicleAttachmentProxyKey())) {
            this.clearVehicleAttachmentProxy();
        }
        this.syncGravityModifierState();
        this.syncArmorStacksFromEquipment();
        this.syncHandStacksFromEquipment();
        // The stage is read from the chest slot after the armor sync, and setElytraStagePercent
        // writes the rounded value back into data.
        this.syncElytraStageFromEquipment();
        this.syncNametagFromData();
        // Does nothing on the client. On the server it publishes the resolved record, including
        // the auto name applied above.
        this.syncTrackedData(this.method_56673());
        RalriLioEntity.this.updateHitboxFromTransform(preserveClientTransform ? preservedTransform : resolved.transform());
        // When the editor transform was kept, no snapshot is pushed, so the running prediction or
        // blend state stays as it is.
        if (this.method_73183().method_8608() && !preserveClientTransform) {
            this.updateTransformSnapshot(resolved.transform());
        }
    }

    /**
     * Client only. It returns false whenever the transform changed, so real transform updates
     * always win; null transforms count as TransformD.DEFAULT. With an unchanged transform it
     * preserves while prediction or a blend runs, or while the displayed editor transform differs
     * from it.
     */
    private boolean shouldPreserveClientTransformForLocalData(RalriLioData previous, RalriLioData next) {
        if (!this.method_73183().method_8608() || previous == null || next == null) {
            return false;
        }
        TransformD previousTransform = previous.transform() != null ? previous.transform() : TransformD.DEFAULT;
        TransformD nextTransform = next.transform() != null ? next.transform() : TransformD.DEFAULT;
        if (!java.util.Objects.equals(previousTransform, nextTransform)) {
            return false;
        }
        TransformD currentTransform = this.currentClientEditorTransform();
        return this.predictionActive || this.reconcileActive || !java.util.Objects.equals(currentTransform, nextTransform);
    }

    /**
     * Chooses what the editor currently shows: the predicted transform during an initialized
     * prediction, else the current snapshot, else the record's transform, else TransformD.DEFAULT.
     */
    private TransformD currentClientEditorTransform() {
        if (this.predictionActive && this.predictionInitialized && this.predictedCurrent != null) {
            return this.predictedCurrent;
        }
        if (this.currentTransform != null) {
            return this.currentTransform;
        }
        return this.data != null && this.data.transform() != null ? this.data.transform() : TransformD.DEFAULT;
    }

    /**
     * Rebuilds the record with only the transform swapped. A null transform becomes
     * TransformD.DEFAULT and a null record stays null.
     */
    private static RalriLioData withTransform(RalriLioData data, TransformD transform) {
        if (data == null) {
            return null;
        }
        return new RalriLioData(data.dataVersion(), transform != null ? transform : TransformD.DEFAULT, data.model(), data.appearance(), data.pose(), data.equipment(), data.animationStates(), data.visualModifiers());
    }

    /**
     * Equipment lookup backed by the tracked slots. Hand slots delegate to method_5998, so both
     * paths read the same values, and unknown or null slots give class_1799.field_8037.
     */
    public class_1799 method_6118(class_1304 slot) {
        if (slot == null) {
            return class_1799.field_8037;
        }
        switch (slot) {
            case field_6173: {
                return this.method_5998(class_1268.field_5808);
            }
            case field_6171: {
                return this.method_5998(class_1268.field_5810);
            }
            case field_6169: {
                return this.field_6011.method_12789(EQUIPPED_HEAD);
            }
            case field_6174: {
                return this.field_6011.method_12789(EQUIPPED_CHEST);
            }
            case field_6172: {
                return this.field_6011.method_12789(EQUIPPED_LEGS);
            }
            case field_6166: {
                return this.field_6011.method_12789(EQUIPPED_FEET);
            }
            default: {
                return class_1799.field_8037;
            }
        }
    }

    /**
     * Stores stack.method_7972() rather than the caller's instance, and null becomes field_8037.
     * Hand slots go through method_6122, which adds the count rule; armor slots keep the count
     * they are given.
     */
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == null) {
            return;
        }
        class_1799 safeStack = stack != null ? stack.method_7972() : class_1799.field_8037;
        switch (slot) {
            case field_6173: {
                this.method_6122(class_1268.field_5808, safeStack);
                break;
            }
            case field_6171: {
                this.method_6122(class_1268.field_5810, safeStack);
                break;
            }
            case field_6169: {
                this.field_6011.method_12778(EQUIPPED_HEAD, safeStack);
                break;
            }
            case field_6174: {
                this.field_6011.method_12778(EQUIPPED_CHEST, safeStack);
                break;
            }
            case field_6172: {
                this.field_6011.method_12778(EQUIPPED_LEGS, safeStack);
                break;
            }
            case field_6166: {
                this.field_6011.method_12778(EQUIPPED_FEET, safeStack);
            }
        }
    }

    public class_1799 method_5998(class_1268 hand) {
        if (hand == null) {
            return class_1799.field_8037;
        }
        return hand == class_1268.field_5810 ? this.field_6011.method_12789(EQUIPPED_OFFHAND) : this.field_6011.method_12789(EQUIPPED_MAINHAND);
    }

    /**
     * A non-empty hand stack whose method_7947() is not 1 passes through method_46651(1) before it
     * is stored, as syncHandStacksFromEquipment and withHandItemsInEquipment also do. The off hand
     * goes to EQUIPPED_OFFHAND and any other hand to the main-hand slot.
     */
    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == null) {
            return;
        }
        class_1799 safeStack = stack != null ? stack.method_7972() : class_1799.field_8037;
        if (!safeStack.method_7960() && safeStack.method_7947() != 1) {
            safeStack = safeStack.method_46651(1);
        }
        if (hand == class_1268.field_5810) {
            this.field_6011.method_12778(EQUIPPED_OFFHAND, safeStack);
        } else {
            this.field_6011.method_12778(EQUIPPED_MAINHAND, safeStack);
        }
    }

    /**
     * Main hand first, then off hand.
     */
    public Iterable<class_1799> getHandItems() {
        return List.of(this.method_5998(class_1268.field_5808), this.method_5998(class_1268.field_5810));
    }

    /**
     * The order is feet, legs, chest, head.
     */
    public Iterable<class_1799> getArmorItems() {
        return List.of(this.field_6011.method_12789(EQUIPPED_FEET), this.field_6011.method_12789(EQUIPPED_LEGS), this.field_6011.method_12789(EQUIPPED_CHEST), this.field_6011.method_12789(EQUIPPED_HEAD));
    }

    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    /**
     * Returns true for every non-null effect.
     */
    public boolean method_6049(class_1293 effect) {
        return effect != null;
    }

    public float getElytraStagePercent() {
        return this.field_6011.method_12789(ELYTRA_STAGE);
    }

    /**
     * Clamps to 0..100, publishes the float, and mirrors the value into the chest slot's
     * stateIndex. The mirror changes nothing unless the chest stack's item is
     * class_1802.field_8833 and the rounded index differs.
     */
    public void setElytraStagePercent(float percent) {
        float clamped = class_3532.method_15363(percent, 0.0f, ELYTRA_STAGE_MAX);
        this.field_6011.method_12778(ELYTRA_STAGE, Float.valueOf(clamped));
        this.data = RalriLioEntity.withElytraStageInEquipment(this.data, clamped);
    }

    /**
     * Record used for saving and respawning. The tracked stage wins over whatever stateIndex data
     * still holds.
     */
    public RalriLioData getPersistentData() {
        return RalriLioEntity.withElytraStageInEquipment(this.data, this.getElytraStagePercent());
    }

    /**
     * Stage stored in the chest slot. It is 0 when there is no record, no equipment, or a chest
     * that does not hold class_1802.field_8833.
     */
    public static float resolveElytraStagePercent(RalriLioData data) {
        if (data == null || data.equipment() == null) {
            return 0.0f;
        }
        return RalriLioEntity.resolveElytraStagePercent(data.equipment().chest());
    }

    /**
     * Returns the clamped stateIndex unless that is 0 and the stack has damage, so stateIndex 140
     * gives 100 and -5 gives 0. A null slot or item reads as 0.
     */
    public static float resolveElytraStagePercent(EquipmentSlotData slot) {
        if (slot == null) {
            return 0.0f;
        }
        class_1799 stack = slot.item() != null ? slot.item() : class_1799.field_8037;
        if (stack.method_7960() || stack.method_7909() != class_1802.field_8833) {
            return 0.0f;
        }
        int indexedStage = class_3532.method_15340(slot.stateIndex(), 0, ELYTRA_STAGE_MAX);
        // Legacy elytras stored their stage in the damage value instead of the state index.
        if (indexedStage <= 0 && stack.method_7919() > 0) {
            return RalriLioEntity.resolveDamageBasedElytraStagePercent(stack);
        }
        return indexedStage;
    }

    /**
     * Registers the tracked defaults. SYNCED_NBT starts from encodeData of the current record; if
     * data or the registry lookup is still null at this point, that is an empty compound's text.
     * Every stack slot and the stage start empty.
     */
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(SYNCED_NBT, RalriLioEntity.encodeData(this.data, this.method_56673()));
        builder.method_56912(EQUIPPED_HEAD, class_1799.field_8037);
        builder.method_56912(EQUIPPED_CHEST, class_1799.field_8037);
        builder.method_56912(EQUIPPED_LEGS, class_1799.field_8037);
        builder.method_56912(EQUIPPED_FEET, class_1799.field_8037);
        builder.method_56912(EQUIPPED_MAINHAND, class_1799.field_8037);
        builder.method_56912(EQUIPPED_OFFHAND, class_1799.field_8037);
        builder.method_56912(ELYTRA_STAGE, Float.valueOf(0.0f));
    }

    /**
     * Loads the "ralrilio" compound. The separate armor, hand and elytra tags written by
     * method_5652 take precedence over the equipment inside the record. With no compound at all,
     * every slot is cleared and defaults apply.
     */
    protected void method_5749(class_11368 view) {
        class_7225.class_7874 registries = view.method_71414();
        class_2487 root = view.method_71426("ralrilio", class_2487.field_25128).orElse(null);
        // fromNbt reads the record from the whole root compound, and the extra keys handled below
        // sit next to its own.
        this.data = root != null ? RalriLioData.fromNbt(root, registries) : RalriLioData.DEFAULT;
        boolean armorTagsPresent = false;
        boolean handTagsPresent = false;
        if (root != null) {
            // The target is read only as UUID text. Blank or malformed text clears it, and so does
            // a disabled flag.
            this.lookAtPlayerEnabled = root.method_68566("look_at_player", false);
            String target = root.method_68564("look_at_target", "");
            if (!target.isBlank()) {
                try {
                    this.lookAtPlayerTarget = UUID.fromString(target);
                }
                catch (IllegalArgumentException ignored) {
                    this.lookAtPlayerTarget = null;
                }
            } else {
                this.lookAtPlayerTarget = null;
            }
            if (!this.lookAtPlayerEnabled) {
                this.lookAtPlayerTarget = null;
            }
            class_2487 armorTag = root.method_68568("vanilla_armor");
            // An empty vanilla_armor compound counts as absent and leaves the record's armor as
            // saved.
            armorTagsPresent = !armorTag.method_33133();
            // The tracked armor slots are set from these tags here, but
            // syncArmorStacksFromEquipment later resets them from the record, possibly merged, so
            // in the end they match data.
            this.loadArmorFromNbt(root, registries);
            if (armorTagsPresent) {
                class_1799 head = RalriLioEntity.readItemStack(armorTag, "head", registries);
                class_1799 chest = RalriLioEntity.readItemStack(armorTag, "chest", registries);
                class_1799 legs = RalriLioEntity.readItemStack(armorTag, "legs", registries);
                class_1799 feet = RalriLioEntity.readItemStack(armorTag, "feet", registries);
                this.data = RalriLioEntity.withArmorItemsInEquipment(this.data, head, chest, legs, feet);
            }
            // If either hand key is present, both hands in the record are rewritten, and a missing
            // key reads as an empty stack through readItemStack.
            handTagsPresent = root.method_10545("MainHandItem") || root.method_10545("OffHandItem");
            if (handTagsPresent) {
                class_1799 mainHand = RalriLioEntity.readItemStack(root, "MainHandItem", registries);
                class_1799 offHand = RalriLioEntity.readItemStack(root, "OffHandItem", registries);
                this.data = RalriLioEntity.withHandItemsInEquipment(this.data, mainHand, offHand);
            }
            // Stage priority: the elytra_stage float, then the elytra_open boolean, then the chest
            // slot's stateIndex. The first two also write the stage back into the record.
            float stage = 0.0f;
            if (root.method_10545(ELYTRA_STAGE_TAG)) {
                stage = root.method_10583(ELYTRA_STAGE_TAG).orElse(Float.valueOf(0.0f));
                this.data = RalriLioEntity.withElytraStageInEquipment(this.data, stage);
            } else if (root.method_10545(ELYTRA_OPEN_TAG)) {
                boolean open = root.method_68566(ELYTRA_OPEN_TAG, false);
                stage = open ? ELYTRA_STAGE_MAX : 0.0f;
                this.data = RalriLioEntity.withElytraStageInEquipment(this.data, stage);
            } else {
                stage = RalriLioEntity.resolveElytraStagePercent(this.data);
            }
            this.setElytraStagePercent(stage);
        } else {
            this.lookAtPlayerEnabled = false;
            this.lookAtPlayerTarget = null;
            // With no saved compound, every tracked slot and the stage are reset to match the
            // DEFAULT record.
            this.method_5673(class_1304.field_6169, class_1799.field_8037);
            this.method_5673(class_1304.field_6174, class_1799.field_8037);
            this.method_5673(class_1304.field_6172, class_1799.field_8037);
            this.method_5673(class_1304.field_6166, class_1799.field_8037);
            this.method_6122(class_1268.field_5808, class_1799.field_8037);
            this.method_6122(class_1268.field_5810, class_1799.field_8037);
            this.setElytraStagePercent(0.0f);
        }
        // The server-side auto name is applied with true here, unlike the false that setData
        // passes.
        if (!this.method_73183().method_8608() && this.method_73183() instanceof class_3218) {
            class_3218 serverWorld = (class_3218)this.method_73183();
            this.data = NametagDefaults.applyAutoName(this.data, serverWorld, this.method_5667(), true);
        }
        // Same resync chain as setData. The elytra stage was already handled above, and this path
        // sets hitboxInitialized itself.
        this.syncGravityModifierState();
        this.syncNametagFromData();
        this.syncArmorStacksFromEquipment();
        this.syncHandStacksFromEquipment();
        this.syncTrackedData(registries);
        this.updateHitboxFromTransform();
        this.hitboxInitialized = true;
        // On the client the loaded transform becomes the first snapshot, or is held as pending if
        // prediction is active.
        if (this.method_73183().method_8608()) {
            this.updateTransformSnapshot(this.data.transform());
        }
    }

    /**
     * Saves the persistent record, with the tracked stage folded into the chest, and adds the
     * look-at, armor, hand and elytra_stage keys, all under one "ralrilio" compound. The target
     * key is written only when non-null; on load a missing key reads as blank and gives a null
     * target.
     */
    protected void method_5652(class_11372 view) {
        class_7225.class_7874 registries = this.method_56673();
        RalriLioData persistentData = this.getPersistentData();
        class_2487 root = persistentData.toNbt(registries);
        root.method_10556("look_at_player", this.lookAtPlayerEnabled);
        if (this.lookAtPlayerTarget != null) {
            root.method_10582("look_at_target", this.lookAtPlayerTarget.toString());
        }
        root.method_10566("vanilla_armor", this.writeArmorNbt(registries));
        RalriLioEntity.writeItemStack(root, "MainHandItem", this.method_5998(class_1268.field_5808), registries);
        RalriLioEntity.writeItemStack(root, "OffHandItem", this.method_5998(class_1268.field_5810), registries);
        // The stage is re-derived from persistentData, so it is the rounded stateIndex, or a
        // damage-based value when the index is 0 and the elytra has damage.
        root.method_10548(ELYTRA_STAGE_TAG, RalriLioEntity.resolveElytraStagePercent(persistentData));
        view.method_71468("ralrilio", class_2487.field_25128, root);
    }

    /**
     * The spawn packet is built from this entity and the tracker entry; the record itself travels
     * in SYNCED_NBT.
     */
    public class_2596<class_2602> method_18002(class_3231 entityTrackerEntry) {
        return new class_2604(this, entityTrackerEntry);
    }

    /**
     * Reacts only to SYNCED_NBT changes, and only on the client. Each held payload replaces the
     * previous one, so after a long edit only the newest server state is applied.
     */
    public void method_5674(class_2940<?> data) {
        super.method_5674(data);
        if (SYNCED_NBT.equals(data) && this.method_73183().method_8608()) {
            String payload = this.field_6011.method_12789(SYNCED_NBT);
            // Defer server updates while the local editor is predicting or blending.
            if (this.predictionActive || this.reconcileActive) {
                this.pendingTrackedPayload = payload;
            } else {
                this.applyTrackedPayload(payload);
            }
        }
    }

    /**
     * Returns false for every source and amount.
     */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }

    public boolean method_5753() {
        return true;
    }

    public boolean method_73187() {
        return true;
    }

    public boolean method_5863() {
        return true;
    }

    public float method_5871() {
        return 0.3f;
    }

    /**
     * While frozen on the client, incoming positions are recorded in lastServerSync* and the
     * entity stays where it is; during the grace ticks after unfreezing they are dropped entirely.
     * Otherwise, and always on the server, the base class handles the call. applyEditorPosition
     * calls super directly and so skips this filter.
     */
    public void method_5814(double x, double y, double z) {
        if (this.shouldSuppressClientTrackedPositionSync()) {
            if (this.entityPositionFrozen) {
                this.lastServerSyncX = x;
                this.lastServerSyncY = y;
                this.lastServerSyncZ = z;
                return;
            }
            if (this.unfreezeGraceTicks > 0) {
                return;
            }
        }
        super.method_5814(x, y, z);
    }

    /**
     * True only on the client, only when method_5765() is false or mountedPositionOverridden is
     * set, and only while frozen or in the grace window.
     */
    public boolean shouldSuppressClientTrackedPositionSync() {
        return this.method_73183().method_8608() && (!this.method_5765() || this.mountedPositionOverridden) && (this.entityPositionFrozen || this.unfreezeGraceTicks > 0);
    }

    /**
     * Drops the override flag and any proxy before delegating. Gravity is resynced only when the
     * base call returns true, because syncGravityModifierState keeps gravity off while
     * method_5765() is true.
     */
    public boolean method_5873(class_1297 entity, boolean force, boolean suppressCancellation) {
        this.mountedPositionOverridden = false;
        this.clearVehicleAttachmentProxy();
        boolean started = super.method_5873(entity, force, suppressCancellation);
        if (started) {
            this.syncGravityModifierState();
        }
        return started;
    }

    /**
     * Same cleanup as method_5873. Gravity is recomputed from the record after the base call,
     * whatever that call did.
     */
    public void method_5848() {
        this.mountedPositionOverridden = false;
        this.clearVehicleAttachmentProxy();
        super.method_5848();
        this.syncGravityModifierState();
    }

    /**
     * Any proxy is released through clearVehicleAttachmentProxy before the base removal runs.
     */
    public void method_5650(class_1297.class_5529 reason) {
        this.clearVehicleAttachmentProxy();
        super.method_5650(reason);
    }

    public boolean method_5810() {
        return false;
    }

    protected void method_6087(class_1297 entity) {
    }

    /**
     * Server side, in order: a one-time entity-type check may replace this entity and end the
     * tick, pending crowd operations may remove it, and stale proxy passengers are discarded. The
     * look-at turn then runs before the base tick. After the base tick, the client counts down the
     * grace ticks, shifts its snapshots and keeps the hitbox on the predicted transform.
     */
    public void method_5773() {
        if (!this.method_73183().method_8608() && !this.typeCorrectionChecked) {
            this.typeCorrectionChecked = true;
            class_1299<RalriLioEntity> correct = RalriLioMod.entityTypeFor(this.getData());
            if (this.method_5864() != correct) {
                // respawnAs discards this entity, so the tick returns immediately.
                this.respawnAs(correct);
                return;
            }
        }
        // Returns only when RalriLioMod.applyPendingCrowdOperations reports true and
        // method_31481() shows the entity was removed.
        if (!this.method_73183().method_8608() && RalriLioMod.applyPendingCrowdOperations(this) && this.method_31481()) {
            return;
        }
        if (!this.method_73183().method_8608()) {
            this.discardStaleVehicleAttachmentProxyPassengers();
        }
        if (this.lookAtPlayerEnabled && this.method_73183() instanceof class_3218 serverWorld) {
            this.turnTowardLookAtTarget(serverWorld);
        }
        super.method_5773();
        if (this.method_20802() != 0 || this.method_5809()) {
            this.method_5646();
        }
        if (this.method_73183().method_8608() && this.unfreezeGraceTicks > 0) {
            --this.unfreezeGraceTicks;
        }
        if (!this.loggedHitbox) {
            this.loggedHitbox = true;
        }
        if (this.method_73183().method_8608()) {
            long tick = this.method_73183().method_75260();
            // Snapshots shift at most once per tick, and only if current was set in an earlier
            // tick. A snapshot set during this tick keeps its prev, so the lerp in
            // getRenderTransform can still run.
            if (this.transformInitialized && this.lastTransformUpdateTick < tick) {
                this.prevTransform = this.currentTransform;
            }
            if (this.predictionActive && this.predictionInitialized && this.lastPredictionUpdateTick < tick) {
                this.predictedPrev = this.predictedCurrent;
            }
            // Every client tick re-applies the predicted transform to the hitbox, so the box
            // follows the prediction even when no new edit arrives.
            if (this.predictionActive && this.predictionInitialized) {
                RalriLioEntity.this.updateHitboxFromTransform(this.predictedCurrent);
            }
        }
    }

    /**
     * Server only. Copies the record, UUID, position, angles, velocity and all six stacks,
     * discards this entity, then creates an entity of the target type, gives it the same UUID and
     * state and adds it to the world. Returns null when the type already matches, when the world
     * is not a class_3218, or when creation fails; since method_31472 runs first, a failed
     * creation returns null with this entity already discarded.
     */
    public RalriLioEntity respawnAs(class_1299<RalriLioEntity> target) {
        if (target == null || this.method_5864() == target || !(this.method_73183() instanceof class_3218)) {
            return null;
        }
        class_3218 world = (class_3218)this.method_73183();
        RalriLioData savedData = this.getPersistentData();
        UUID savedUuid = this.method_5667();
        double x = this.method_23317();
        double y = this.method_23318();
        double z = this.method_23321();
        float yaw = this.method_36454();
        float pitch = this.method_36455();
        float bodyYaw = this.method_73188();
        float headYaw = this.method_5791();
        class_243 savedVelocity = this.method_18798();
        // Stacks are copied before the discard. setData below rebuilds the replacement's stacks
        // from the record, and the explicit slot sets after it then override them with these live
        // tracked values.
        class_1799 head = this.method_6118(class_1304.field_6169).method_7972();
        class_1799 chest = this.method_6118(class_1304.field_6174).method_7972();
        class_1799 legs = this.method_6118(class_1304.field_6172).method_7972();
        class_1799 feet = this.method_6118(class_1304.field_6166).method_7972();
        class_1799 mainhand = this.method_6118(class_1304.field_6173).method_7972();
        class_1799 offhand = this.method_6118(class_1304.field_6171).method_7972();
        this.method_31472();
        RalriLioEntity replacement = target.method_5883(world, class_3730.field_16468);
        if (replacement == null) {
            RalriLioMod.LOGGER.warn("[NPC studio] Respawn failed: could not create replacement for {}", savedUuid);
            return null;
        }
        replacement.method_5826(savedUuid);
        replacement.setData(savedData);
        replacement.method_5808(x, y, z, yaw, pitch);
        replacement.method_5636(bodyYaw);
        replacement.method_5847(headYaw);
        replacement.method_18799(savedVelocity);
        replacement.method_5673(class_1304.field_6169, head);
        replacement.method_5673(class_1304.field_6174, chest);
        replacement.method_5673(class_1304.field_6172, legs);
        replacement.method_5673(class_1304.field_6166, feet);
        replacement.method_5673(class_1304.field_6173, mainhand);
        replacement.method_5673(class_1304.field_6171, offhand);
        // The hitbox is rebuilt after method_5808, so the box is placed at the copied position.
        replacement.updateHitboxFromTransform();
        world.method_8649(replacement);
        return replacement;
    }

    /**
     * Gravity is on only when the record has visual modifiers and they enable gravity.
     */
    private boolean isGravityModifierEnabled() {
        if (this.data == null) {
            return false;
        }
        VisualModifiers modifiers = this.data.visualModifiers();
        return modifiers != null && modifiers.gravityEnabled();
    }

    /**
     * Gravity applies only when the modifier is on and method_5765() is false. Otherwise
     * method_5875(true) is called and velocity is set to zero, so no leftover motion carries on.
     */
    private void syncGravityModifierState() {
        boolean gravityEnabled = this.isGravityModifierEnabled() && !this.method_5765();
        this.method_5875(!gravityEnabled);
        if (!gravityEnabled) {
            this.method_18799(class_243.field_1353);
        }
    }

    /**
     * Rebuilds the box from the record's transform; on the client an initialized prediction still
     * takes precedence inside the overload.
     */
    public void updateHitboxFromTransform() {
        this.updateHitboxFromTransform(this.data != null ? this.data.transform() : null);
    }

    /**
     * On the client, an initialized prediction overrides the argument, so callers passing the
     * server transform cannot pull the box away from an edit. A null effective transform leaves
     * the box as it is. The shape is computed first, then the offset, then the box is placed at
     * the current position.
     */
    private void updateHitboxFromTransform(TransformD transform) {
        TransformD effective = transform;
        if (this.method_73183().method_8608() && this.predictionActive && this.predictionInitialized) {
            effective = this.predictedCurrent;
        }
        if (effective == null) {
            return;
        }
        this.updateHitboxShape(effective);
        Double3 pos = effective.pos();
        this.hitboxOffsetX = pos.x() * MODEL_UNIT;
        this.hitboxOffsetY = pos.y() * MODEL_UNIT;
        this.hitboxOffsetZ = pos.z() * MODEL_UNIT;
        this.useCustomHitbox = true;
        this.method_5857(this.makeHitbox(new class_243(this.method_23317(), this.method_23318(), this.method_23321())));
        this.hitboxInitialized = true;
    }

    /**
     * Zero until the first hitbox update; afterwards it is the transform position in blocks.
     */
    public class_243 getHitboxOffsetVec() {
        if (!this.useCustomHitbox) {
            return class_243.field_1353;
        }
        return new class_243(this.hitboxOffsetX, this.hitboxOffsetY, this.hitboxOffsetZ);
    }

    /**
     * Once useCustomHitbox is set, a box computed for any position uses the same offset and local
     * bounds as makeHitbox.
     */
    protected class_238 method_65341(class_243 pos) {
        if (this.useCustomHitbox) {
            return this.makeHitbox(pos);
        }
        return super.method_65341(pos);
    }

    /**
     * The box is the base position plus the transform offset plus the local bounds. Position (10,
     * 64, 10) with offset (0, 1.5, 0) and the default bounds gives (9.7, 65.5, 9.7) to (10.3,
     * 67.3, 10.3).
     */
    private class_238 makeHitbox(class_243 basePos) {
        double originX = basePos.field_1352 + this.hitboxOffsetX;
        double originY = basePos.field_1351 + this.hitboxOffsetY;
        double originZ = basePos.field_1350 + this.hitboxOffsetZ;
        return new class_238(originX + this.hitboxMinLocalX, originY + this.hitboxMinLocalY, originZ + this.hitboxMinLocalZ, originX + this.hitboxMaxLocalX, originY + this.hitboxMaxLocalY, originZ + this.hitboxMaxLocalZ);
    }

    /**
     * Bounds from resolveLocalHitboxBounds are scaled per axis by combinedScale for custom, block,
     * structure, item, particle, image and painting models; other types keep the unscaled bounds.
     * Rotation is not applied to the box. The result is then kept finite and non-degenerate before
     * it is stored.
     */
    private void updateHitboxShape(TransformD transform) {
        class_238 localBounds = this.resolveLocalHitboxBounds();
        double minX = localBounds.field_1323;
        double maxX = localBounds.field_1320;
        double minY = localBounds.field_1322;
        double maxY = localBounds.field_1325;
        double minZ = localBounds.field_1321;
        double maxZ = localBounds.field_1324;
        if (RalriLioEntity.isCustomModel(this.data) || RalriLioEntity.isBlockModel(this.data) || RalriLioEntity.isStructureModel(this.data) || RalriLioEntity.isItemModel(this.data) || RalriLioEntity.isParticleModel(this.data) || RalriLioEntity.isImageModel(this.data) || RalriLioEntity.isPaintingModel(this.data)) {
            double swap;
            Float3 combinedScale = transform != null ? transform.combinedScale() : Float3.ONE;
            double sx = combinedScale != null ? (double)combinedScale.x() : 1.0;
            double sy = combinedScale != null ? (double)combinedScale.y() : 1.0;
            double sz = combinedScale != null ? (double)combinedScale.z() : 1.0;
            double scaledMinX = minX * sx;
            double scaledMaxX = maxX * sx;
            // A negative scale mirrors an axis, so min and max are swapped back. X bounds
            // -0.5..0.5 with sx -2 give 1..-1, which the swap turns into -1..1.
            if (scaledMinX > scaledMaxX) {
                swap = scaledMinX;
                scaledMinX = scaledMaxX;
                scaledMaxX = swap;
            }
            double scaledMinY = minY * sy;
            double scaledMaxY = maxY * sy;
            if (scaledMinY > scaledMaxY) {
                swap = scaledMinY;
                scaledMinY = scaledMaxY;
                scaledMaxY = swap;
            }
            double scaledMinZ = minZ * sz;
            double scaledMaxZ = maxZ * sz;
            if (scaledMinZ > scaledMaxZ) {
                swap = scaledMinZ;
                scaledMinZ = scaledMaxZ;
                scaledMaxZ = swap;
            }
            minX = scaledMinX;
            maxX = scaledMaxX;
            minY = scaledMinY;
            maxY = scaledMaxY;
            minZ = scaledMinZ;
            maxZ = scaledMaxZ;
        }
        // Keep every axis finite and at least MIN_HITBOX_AXIS wide.
        if (!Double.isFinite(minX) || !Double.isFinite(maxX) || maxX - minX < MIN_HITBOX_AXIS) {
            // X and Z collapse to a 0.001-wide slab around the old centre, or around 0 if the
            // values are not finite; minX = maxX = 0.2 gives 0.1995..0.2005. Y keeps its base, so
            // the box still starts at the old bottom.
            double center = Double.isFinite(minX) && Double.isFinite(maxX) ? (minX + maxX) * 0.5 : 0.0;
            minX = center - 0.0005;
            maxX = center + 0.0005;
        }
        if (!Double.isFinite(minY) || !Double.isFinite(maxY) || maxY - minY < MIN_HITBOX_AXIS) {
            double base = Double.isFinite(minY) ? minY : 0.0;
            minY = base;
            maxY = base + MIN_HITBOX_AXIS;
        }
        if (!Double.isFinite(minZ) || !Double.isFinite(maxZ) || maxZ - minZ < MIN_HITBOX_AXIS) {
            double center = Double.isFinite(minZ) && Double.isFinite(maxZ) ? (minZ + maxZ) * 0.5 : 0.0;
            minZ = center - 0.0005;
            maxZ = center + 0.0005;
        }
        this.hitboxMinLocalX = minX;
        this.hitboxMinLocalY = minY;
        this.hitboxMinLocalZ = minZ;
        this.hitboxMaxLocalX = maxX;
        this.hitboxMaxLocalY = maxY;
        this.hitboxMaxLocalZ = maxZ;
    }

    /**
     * Picks bounds by model type in a fixed order: block, structure (its stored bounds, or it
     * falls through when missing), item, particle, image and painting. Any type that is not custom
     * then gets the default box. Custom models try three sources and fall back to the default box
     * when none gives finite bounds.
     */
    private class_238 resolveLocalHitboxBounds() {
        if (RalriLioEntity.isBlockModel(this.data)) {
            return BLOCK_MODEL_LOCAL_BOUNDS;
        }
        if (RalriLioEntity.isStructureModel(this.data)) {
            ModelData model = this.data != null ? this.data.model() : null;
            if (model != null && model.structureData() != null) {
                return model.structureData().localBounds();
            }
        }
        if (RalriLioEntity.isItemModel(this.data)) {
            return ITEM_MODEL_LOCAL_BOUNDS;
        }
        if (RalriLioEntity.isParticleModel(this.data)) {
            ModelData model = this.data != null ? this.data.model() : null;
            ParticleNpcData particle = model != null && model.particleData() != null ? model.particleData() : ParticleNpcData.DEFAULT;
            // Sprite particles get a cube of side particleSize. Other modes enclose a width ×
            // height × depth volume starting at y = 0, padded by half a particle on every side:
            // size 0.2, width 2, height 1 and depth 2 give -1.1..1.1, -0.1..1.1 and -1.1..1.1.
            double halfSize = (double)particle.particleSize() * 0.5;
            if (particle.mode() == ParticleNpcData.Mode.SPRITE) {
                return new class_238(-halfSize, -halfSize, -halfSize, halfSize, halfSize, halfSize);
            }
            return new class_238(-((double)particle.width() * 0.5) - halfSize, -halfSize, -((double)particle.depth() * 0.5) - halfSize, (double)particle.width() * 0.5 + halfSize, (double)particle.height() + halfSize, (double)particle.depth() * 0.5 + halfSize);
        }
        if (RalriLioEntity.isImageModel(this.data)) {
            ModelData model = this.data != null ? this.data.model() : null;
            // Image boards are 1.8 tall, 1/16 thick, and 1.8 × the aspect ratio wide; a ratio of 2
            // gives x from -1.8 to 1.8.
            double aspectRatio = ModelData.imageAspectRatio(model != null ? model.entityVariant() : "");
            double halfWidth = 0.9 * aspectRatio;
            return new class_238(-halfWidth, 0.0, -0.03125, halfWidth, 1.8, 0.03125);
        }
        if (RalriLioEntity.isPaintingModel(this.data)) {
            ModelData model = this.data != null ? this.data.model() : null;
            // World registries are passed when the world exists, otherwise null; a null variant
            // becomes an empty string.
            return PaintingNpcSupport.resolveLocalBounds(this.method_73183() != null ? this.method_73183().method_30349() : null, model != null ? model.entityVariant() : "");
        }
        if (!RalriLioEntity.isCustomModel(this.data)) {
            return DEFAULT_HITBOX_LOCAL_BOUNDS;
        }
        String modelId = this.data != null && this.data.model() != null ? this.data.model().entityId() : null;
        if (modelId == null || modelId.isBlank()) {
            return DEFAULT_HITBOX_LOCAL_BOUNDS;
        }
        // The registries load lazily on the first custom-model lookup. The record's sneaking state
        // is passed to the imported-hitbox lookup.
        RalriLioEntity.ensureCustomHitboxRegistryLoaded();
        boolean sneaking = this.data != null && this.data.animationStates() != null && this.data.animationStates().sneaking();
        // Sources in priority order: imported hitbox, model definition bounds, loaded model bounds.
        class_238 importedBounds = ImportedHitboxRegistry.resolveLocalBounds(modelId, sneaking, false);
        if (importedBounds != null && RalriLioEntity.isFiniteBounds(importedBounds)) {
            return importedBounds;
        }
        CustomModelDefinition definition = CustomModelManager.getModel(modelId).orElse(null);
        if (definition != null && RalriLioEntity.isFiniteBounds(definition.getLocalBounds())) {
            // Definition bounds are multiplied by the definition's unit scale; bounds 0..16 with
            // unit scale 0.0625 give 0..1.
            class_238 bounds = RalriLioEntity.scaleBounds(definition.getLocalBounds(), definition.getUnitScale());
            if (RalriLioEntity.isFiniteBounds(bounds)) {
                return bounds;
            }
        }
        LoadedCustomModel model = CustomModelRegistry.get(modelId);
        if (model == null) {
            // If the exact id misses, the lookup retries with a case-insensitive match over every
            // registered id and takes the first hit.
            for (String known : CustomModelRegistry.listIds()) {
                if (known == null || !known.equalsIgnoreCase(modelId)) continue;
                model = CustomModelRegistry.get(known);
                break;
            }
        }
        if (model == null || model.bounds() == null) {
            return DEFAULT_HITBOX_LOCAL_BOUNDS;
        }
        class_238 bounds = model.bounds();
        if (!RalriLioEntity.isFiniteBounds(bounds)) {
            return DEFAULT_HITBOX_LOCAL_BOUNDS;
        }
        return bounds;
    }

    /**
     * Unscaled bounds, taken before combinedScale and the minimum-size rule in updateHitboxShape
     * are applied.
     */
    public class_238 getLocalModelBounds() {
        return this.resolveLocalHitboxBounds();
    }

    /**
     * Type checks ignore case, so "Custom" and "custom" both match.
     */
    private static boolean isCustomModel(RalriLioData value) {
        if (value == null || value.model() == null) {
            return false;
        }
        return "custom".equalsIgnoreCase(value.model().type());
    }

    private static boolean isBlockModel(RalriLioData value) {
        if (value == null || value.model() == null) {
            return false;
        }
        return "block".equalsIgnoreCase(value.model().type());
    }

    private static boolean isStructureModel(RalriLioData value) {
        if (value == null || value.model() == null) {
            return false;
        }
        return "structure".equalsIgnoreCase(value.model().type());
    }

    private static boolean isItemModel(RalriLioData value) {
        if (value == null || value.model() == null) {
            return false;
        }
        return "item".equalsIgnoreCase(value.model().type());
    }

    private static boolean isParticleModel(RalriLioData value) {
        if (value == null || value.model() == null) {
            return false;
        }
        return "particle".equalsIgnoreCase(value.model().type());
    }

    private static boolean isImageModel(RalriLioData value) {
        return value != null && value.model() != null && "image".equalsIgnoreCase(value.model().type());
    }

    private static boolean isPaintingModel(RalriLioData value) {
        return value != null && PaintingNpcSupport.isPaintingModel(value.model());
    }

    private static boolean isFiniteBounds(class_238 box) {
        if (box == null) {
            return false;
        }
        return Double.isFinite(box.field_1323) && Double.isFinite(box.field_1322) && Double.isFinite(box.field_1321) && Double.isFinite(box.field_1320) && Double.isFinite(box.field_1325) && Double.isFinite(box.field_1324);
    }

    /**
     * Multiplies every corner by the factor and reorders min and max, so a negative factor still
     * gives a valid box. A null box or a non-finite factor returns null, which isFiniteBounds in
     * the caller rejects.
     */
    private static class_238 scaleBounds(class_238 box, double factor) {
        if (box == null || !Double.isFinite(factor)) {
            return null;
        }
        double minX = box.field_1323 * factor;
        double minY = box.field_1322 * factor;
        double minZ = box.field_1321 * factor;
        double maxX = box.field_1320 * factor;
        double maxY = box.field_1325 * factor;
        double maxZ = box.field_1324 * factor;
        return new class_238(Math.min(minX, maxX), Math.min(minY, maxY), Math.min(minZ, maxZ), Math.max(minX, maxX), Math.max(minY, maxY), Math.max(minZ, maxZ));
    }

    /**
     * Double-checked lazy load: a fast unsynchronized check, then a second one under the class
     * lock. The flag is set even when loading throws, so a failure is logged once and not retried.
     */
    private static void ensureCustomHitboxRegistryLoaded() {
        if (customHitboxRegistryBootstrapped) {
            return;
        }
        synchronized (RalriLioEntity.class) {
            if (customHitboxRegistryBootstrapped) {
                return;
            }
            try {
                Path gameDir = FabricLoader.getInstance().getGameDir();
                Path folder = CustomModelPaths.resolveExistingOrPrimary(gameDir);
                ImportedHitboxRegistry.reload(folder);
                CustomModelRegistry.reloadFromFolder(folder);
            }
            catch (Exception ex) {
                RalriLioMod.LOGGER.warn("Failed to preload custom model bounds for hitboxes.", ex);
            }
            customHitboxRegistryBootstrapped = true;
        }
    }

    /**
     * Passenger attachment point. With a proxy, the proxy is first moved to this entity's position
     * and angles. Boats then use the boat rules, and everything else uses the proxy's dimension
     * attachments at the passenger's index. A passenger missing from the list counts as index 0.
     */
    protected class_243 method_52533(class_1297 passenger, class_4048 dimensions, float scaleFactor) {
        class_1297 proxy = this.resolveVehicleAttachmentProxy();
        if (proxy == null) {
            return super.method_52533(passenger, dimensions, scaleFactor);
        }
        int index = this.method_5685().indexOf(passenger);
        if (index < 0) {
            index = 0;
        }
        class_4048 proxyDims = proxy.method_18377(proxy.method_18376());
        proxy.method_5808(this.method_23317(), this.method_23318(), this.method_23321(), this.method_36454(), this.method_36455());
        if (proxy instanceof class_10255) {
            class_10255 boatProxy = (class_10255)proxy;
            return this.resolveBoatPassengerAttachmentPos(boatProxy, proxyDims, passenger, index);
        }
        return proxyDims.comp_2188().method_55679(class_9064.field_47743, index, this.method_36454());
    }

    /**
     * Reads the boat's own horizontal offset through the accessor. With more than one passenger,
     * the first sits at 0.2 and the others at -0.6, each moved 0.2 further when it is a
     * class_1429. The vector is passed to method_1024 with the negative yaw in radians.
     */
    private class_243 resolveBoatPassengerAttachmentPos(class_10255 boatProxy, class_4048 proxyDims, class_1297 passenger, int index) {
        AbstractBoatEntityPassengerAccessor accessor = (AbstractBoatEntityPassengerAccessor)boatProxy;
        float horizontalOffset = accessor.ralrilio$invokeGetPassengerHorizontalOffset();
        if (this.method_5685().size() > 1) {
            horizontalOffset = index == 0 ? 0.2f : -0.6f;
            if (passenger instanceof class_1429) {
                horizontalOffset += 0.2f;
            }
        }
        return new class_243(0.0, accessor.ralrilio$invokeGetPassengerAttachmentY(proxyDims), (double)horizontalOffset).method_1024(-this.method_36454() * ((float)Math.PI / 180));
    }

    /**
     * Where this entity sits on a vehicle. Without a proxy, player models use
     * class_11890.field_62512 and others use the base class. With a proxy, the proxy answers; if
     * the vehicle is another of these NPCs, its proxy, or the NPC itself, is passed in instead.
     */
    public class_243 method_55668(class_1297 vehicle) {
        class_1297 proxy = this.resolveVehicleAttachmentProxy();
        if (proxy == null) {
            if (RalriLioEntity.isPlayerModel(this.data != null ? this.data.model() : null)) {
                return class_11890.field_62512;
            }
            return super.method_55668(vehicle);
        }
        proxy.method_5808(this.method_23317(), this.method_23318(), this.method_23321(), this.method_36454(), this.method_36455());
        class_1297 vehicleRef = vehicle;
        if (vehicle instanceof RalriLioEntity) {
            RalriLioEntity vehicleNpc = (RalriLioEntity)vehicle;
            vehicleRef = vehicleNpc.resolveVehicleAttachmentProxyOrSelf();
        }
        return proxy.method_55668(vehicleRef != null ? vehicleRef : vehicle);
    }

    /**
     * Writes SYNCED_NBT on the server only; on the client it returns without touching the tracked
     * value.
     */
    private void syncTrackedData(class_7225.class_7874 registries) {
        if (this.method_73183().method_8608()) {
            return;
        }
        this.field_6011.method_12778(SYNCED_NBT, RalriLioEntity.encodeData(this.data, registries));
    }

    /**
     * Encodes to NBT text and checks the length. An oversized structure record is retried with
     * StructureNpcData.DEFAULT in place of its structure, which resolveClientStructureData
     * restores on the client. If that is still too long, or the type is not a structure, an empty
     * compound's text is sent instead.
     */
    private static String encodeData(RalriLioData data, class_7225.class_7874 registries) {
        if (data == null || registries == null) {
            return new class_2487().toString();
        }
        String encoded = data.toNbt(registries).toString();
        if (encoded.length() <= MAX_TRACKED_NBT_STRING_LENGTH) {
            return encoded;
        }
        if (RalriLioEntity.isStructureModel(data)) {
            String slim = RalriLioEntity.withoutStructurePayload(data).toNbt(registries).toString();
            if (slim.length() <= MAX_TRACKED_NBT_STRING_LENGTH) {
                RalriLioMod.LOGGER.info("PropNPC tracked sync payload omitted inline structure data ({} chars -> {} chars).", encoded.length(), slim.length());
                return slim;
            }
        }
        RalriLioMod.LOGGER.warn("NPC tracked sync payload is too large ({} chars); sending empty payload to avoid disconnect.", encoded.length());
        return new class_2487().toString();
    }

    /**
     * Same record with its structure replaced by StructureNpcData.DEFAULT. Null data becomes
     * DEFAULT, and a record with a null model is returned as it is.
     */
    private static RalriLioData withoutStructurePayload(RalriLioData data) {
        if (data == null || data.model() == null) {
            return data != null ? data : RalriLioData.DEFAULT;
        }
        return new RalriLioData(data.dataVersion(), data.transform(), data.model().withStructureData(StructureNpcData.DEFAULT), data.appearance(), data.pose(), data.equipment(), data.animationStates(), data.visualModifiers());
    }

    /**
     * Returns the cached proxy while its key and world still match; otherwise it releases the
     * proxy and builds a new one. A null key always clears the cache. A failed creation stores
     * null in both fields, so the next call tries again.
     */
    private class_1297 resolveVehicleAttachmentProxy() {
        String key = this.resolveVehicleAttachmentProxyKey();
        if (key == null) {
            this.clearVehicleAttachmentProxy();
            return null;
        }
        if (this.vehicleAttachmentProxy != null && this.vehicleAttachmentProxyKey != null && this.vehicleAttachmentProxyKey.equals(key) && this.vehicleAttachmentProxy.method_73183() == this.method_73183()) {
            return this.vehicleAttachmentProxy;
        }
        this.clearVehicleAttachmentProxy();
        class_1297 created = this.createVehicleAttachmentProxy(key);
        this.vehicleAttachmentProxy = created;
        this.vehicleAttachmentProxyKey = created != null ? key : null;
        return created;
    }

    private class_1297 resolveVehicleAttachmentProxyOrSelf() {
        class_1297 proxy = this.resolveVehicleAttachmentProxy();
        return proxy != null ? proxy : this;
    }

    // Key format: "<entity id>" or "<entity id>|<variant>".
    private String resolveVehicleAttachmentProxyKey() {
        if (this.data == null || this.data.model() == null) {
            return null;
        }
        ModelData model = this.data.model();
        // Custom models, blank types and player models never get a proxy. The entity id must also
        // be a registered type other than class_1299.field_6097 and must not be one of this mod's
        // own NPC types.
        String type = model.type();
        if ("custom".equalsIgnoreCase(type)) {
            return null;
        }
        if (type == null || type.isBlank() || RalriLioEntity.isPlayerModel(model)) {
            return null;
        }
        class_2960 id = class_2960.method_12829(model.entityId());
        if (id == null || !class_7923.field_41177.method_10250(id)) {
            return null;
        }
        class_1299<?> entityType = class_7923.field_41177.method_63535(id);
        if (entityType == null || entityType == class_1299.field_6097 || RalriLioMod.isOwnNpcType(entityType)) {
            return null;
        }
        String variant = this.resolveVehicleAttachmentProxyVariant();
        // Id minecraft:pig with variant "baby=true" gives the key "minecraft:pig|baby=true".
        return variant.isBlank() ? id.toString() : id + "|" + variant;
    }

    private class_2960 resolveVehicleAttachmentProxyTypeId() {
        int split;
        String key = this.resolveVehicleAttachmentProxyKey();
        if (key == null || key.isBlank()) {
            return null;
        }
        // 124 is the char code of '|', and the text before it is the entity id.
        String idText = (split = key.indexOf(124)) >= 0 ? key.substring(0, split) : key;
        return class_2960.method_12829(idText);
    }

    /**
     * Both fields are cleared first. The old proxy is then detached through method_5848 when
     * method_5765() is true, and discarded unless method_31481() already reports it removed.
     */
    private void clearVehicleAttachmentProxy() {
        class_1297 proxy = this.vehicleAttachmentProxy;
        this.vehicleAttachmentProxy = null;
        this.vehicleAttachmentProxyKey = null;
        if (proxy == null) {
            return;
        }
        if (proxy.method_5765()) {
            proxy.method_5848();
        }
        if (!proxy.method_31481()) {
            proxy.method_31472();
        }
    }

    /**
     * Server-side cleanup of this entity's passengers. It collects the proxy types that NPC
     * passengers would build, then detaches and discards every passenger of those types that is
     * neither an NPC nor class_1299.field_6097. When no NPC passenger needs a proxy, nothing is
     * touched.
     */
    private void discardStaleVehicleAttachmentProxyPassengers() {
        if (!this.method_5782()) {
            return;
        }
        Set<class_2960> expectedProxyTypes = null;
        for (class_1297 passenger : this.method_5685()) {
            if (!(passenger instanceof RalriLioEntity)) continue;
            RalriLioEntity passengerNpc = (RalriLioEntity)passenger;
            class_2960 proxyType = passengerNpc.resolveVehicleAttachmentProxyTypeId();
            if (proxyType == null) continue;
            if (expectedProxyTypes == null) {
                expectedProxyTypes = new HashSet<class_2960>();
            }
            expectedProxyTypes.add(proxyType);
        }
        if (expectedProxyTypes == null || expectedProxyTypes.isEmpty()) {
            return;
        }
        // Iterates a copy because passengers are detached inside the loop.
        for (class_1297 passenger : new ArrayList<>(this.method_5685())) {
            class_2960 passengerType;
            if (passenger instanceof RalriLioEntity || passenger.method_5864() == class_1299.field_6097 || !expectedProxyTypes.contains(passengerType = class_7923.field_41177.method_10221(passenger.method_5864()))) continue;
            passenger.method_5848();
            passenger.method_31472();
        }
    }

    /**
     * A model counts as a player by type "player" or by entity id "minecraft:player", both
     * compared without regard to case.
     */
    private static boolean isPlayerModel(ModelData model) {
        if (model == null) {
            return false;
        }
        String type = model.type();
        if (type != null && "player".equalsIgnoreCase(type)) {
            return true;
        }
        String entityId = model.entityId();
        return entityId != null && "minecraft:player".equalsIgnoreCase(entityId);
    }

    /**
     * Splits the key at '|'; a trailing '|' gives an empty variant. Registry and excluded types
     * are checked again, then the entity is created through method_5883 with
     * class_3730.field_16462 and the variant is applied; creation may return null.
     */
    private class_1297 createVehicleAttachmentProxy(String key) {
        if (key == null || this.method_73183() == null) {
            return null;
        }
        int split = key.indexOf(124);
        String idText = split >= 0 ? key.substring(0, split) : key;
        String variant = split >= 0 && split + 1 < key.length() ? key.substring(split + 1) : "";
        class_2960 id = class_2960.method_12829(idText);
        if (id == null || !class_7923.field_41177.method_10250(id)) {
            return null;
        }
        class_1299<?> entityType = class_7923.field_41177.method_63535(id);
        if (entityType == null || entityType == class_1299.field_6097 || RalriLioMod.isOwnNpcType(entityType)) {
            return null;
        }
        class_1297 created = entityType.method_5883(this.method_73183(), class_3730.field_16462);
        RalriLioEntity.applyProxyVariant(created, variant);
        return created;
    }

    /**
     * The variant is trimmed, lower-cased with Locale.ROOT and cut to 256 chars, which keeps the
     * key bounded and the comparisons case-insensitive.
     */
    private String resolveVehicleAttachmentProxyVariant() {
        if (this.data == null || this.data.model() == null || this.data.model().entityVariant() == null) {
            return "";
        }
        String raw = this.data.model().entityVariant().trim();
        if (raw.isEmpty()) {
            return "";
        }
        String lowered = raw.toLowerCase(Locale.ROOT);
        if (lowered.length() > 256) {
            return lowered.substring(0, 256);
        }
        return lowered;
    }

    // Variant token is a ';'-separated list of key=value pairs; only the baby flag is applied.
    private static void applyProxyVariant(class_1297 entity, String variantToken) {
        if (entity == null || variantToken == null || variantToken.isBlank()) {
            return;
        }
        for (String pair : variantToken.split(";")) {
            String key;
            if (pair == null || pair.isBlank()) continue;
            int equals = pair.indexOf(61);
            // A pair needs a key before '=' (char 61) and a value after it, and the key must be
            // "baby" or end in ":baby". "minecraft:baby=yes" sets baby, while "size=2", "baby="
            // and "=true" are skipped.
            if (equals <= 0 || equals >= pair.length() - 1 || !(key = pair.substring(0, equals).trim().toLowerCase(Locale.ROOT)).endsWith(":baby") && !"baby".equals(key)) continue;
            String value = pair.substring(equals + 1).trim().toLowerCase(Locale.ROOT);
            Boolean baby = RalriLioEntity.parseProxyBoolean(value);
            if (baby == null) continue;
            RalriLioEntity.applyProxyBaby(entity, baby);
        }
    }

    /**
     * Unknown words return null, so that pair is ignored rather than forcing an adult.
     */
    private static Boolean parseProxyBoolean(String value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case "true": 
            case "1": 
            case "yes": 
            case "on": 
            case "baby": 
            case "child": {
                return true;
            }
            case "false": 
            case "0": 
            case "no": 
            case "off": 
            case "adult": 
            case "grown": {
                return false;
            }
        }
        return null;
    }

    // Tries the known baby setters by reflection until one succeeds.
    private static void applyProxyBaby(class_1297 entity, boolean baby) {
        if (entity == null) {
            return;
        }
        if (RalriLioEntity.tryInvokeBooleanSetter(entity, "setBaby", baby)) {
            return;
        }
        // The no-argument form can only make a baby, so it is skipped for adults. The int fallback
        // uses -24000 for a baby and 0 for an adult.
        if (baby && RalriLioEntity.tryInvokeNoArg(entity, "setBaby")) {
            return;
        }
        if (RalriLioEntity.tryInvokeIntSetter(entity, "setBreedingAge", baby ? -24000 : 0)) {
            return;
        }
        RalriLioEntity.tryInvokeBooleanSetter(entity, "setChild", baby);
    }

    /**
     * Looks up a public method first, which includes inherited ones, then a method declared on the
     * runtime class itself, made accessible. Any reflective failure returns false, including an
     * exception thrown by the setter, since that arrives as a ReflectiveOperationException.
     */
    private static boolean tryInvokeBooleanSetter(class_1297 entity, String methodName, boolean value) {
        try {
            Method method = entity.getClass().getMethod(methodName, Boolean.TYPE);
            method.invoke(entity, value);
            return true;
        }
        catch (ReflectiveOperationException e) {
            try {
                Method method = entity.getClass().getDeclaredMethod(methodName, Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(entity, value);
                return true;
            }
            catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
    }

    /**
     * Same lookup order as tryInvokeBooleanSetter, with an int parameter.
     */
    private static boolean tryInvokeIntSetter(class_1297 entity, String methodName, int value) {
        try {
            Method method = entity.getClass().getMethod(methodName, Integer.TYPE);
            method.invoke(entity, value);
            return true;
        }
        catch (ReflectiveOperationException e) {
            try {
                Method method = entity.getClass().getDeclaredMethod(methodName, Integer.TYPE);
                method.setAccessible(true);
                method.invoke(entity, value);
                return true;
            }
            catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
    }

    /**
     * Same lookup order as tryInvokeBooleanSetter, with no parameters.
     */
    private static boolean tryInvokeNoArg(class_1297 entity, String methodName) {
        try {
            Method method = entity.getClass().getMethod(methodName, new Class[0]);
            method.invoke(entity, new Object[0]);
            return true;
        }
        catch (ReflectiveOperationException e) {
            try {
                Method method = entity.getClass().getDeclaredMethod(methodName, new Class[0]);
                method.setAccessible(true);
                method.invoke(entity, new Object[0]);
                return true;
            }
            catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
    }

    /**
     * A null root or null registries leave the slots untouched; missing keys read as empty stacks
     * through readItemStack.
     */
    private void loadArmorFromNbt(class_2487 root, class_7225.class_7874 registries) {
        if (root == null || registries == null) {
            return;
        }
        class_2487 armorTag = root.method_68568(ARMOR_TAG);
        this.method_5673(class_1304.field_6169, RalriLioEntity.readItemStack(armorTag, ARMOR_HEAD_TAG, registries));
        this.method_5673(class_1304.field_6174, RalriLioEntity.readItemStack(armorTag, ARMOR_CHEST_TAG, registries));
        this.method_5673(class_1304.field_6172, RalriLioEntity.readItemStack(armorTag, ARMOR_LEGS_TAG, registries));
        this.method_5673(class_1304.field_6166, RalriLioEntity.readItemStack(armorTag, ARMOR_FEET_TAG, registries));
    }

    /**
     * Writes all four keys every time, empty stacks included.
     */
    private class_2487 writeArmorNbt(class_7225.class_7874 registries) {
        class_2487 armorTag = new class_2487();
        RalriLioEntity.writeItemStack(armorTag, ARMOR_HEAD_TAG, this.method_6118(class_1304.field_6169), registries);
        RalriLioEntity.writeItemStack(armorTag, ARMOR_CHEST_TAG, this.method_6118(class_1304.field_6174), registries);
        RalriLioEntity.writeItemStack(armorTag, ARMOR_LEGS_TAG, this.method_6118(class_1304.field_6172), registries);
        RalriLioEntity.writeItemStack(armorTag, ARMOR_FEET_TAG, this.method_6118(class_1304.field_6166), registries);
        return armorTag;
    }

    /**
     * Pushes the record's hand items into the tracked slots. Null equipment clears both hands, and
     * a null slot counts as EquipmentSlotData.DEFAULT.
     */
    private void syncHandStacksFromEquipment() {
        EquipmentData equipment = this.data != null ? this.data.equipment() : EquipmentData.DEFAULT;
        if (equipment == null) {
            this.method_6122(class_1268.field_5808, class_1799.field_8037);
            this.method_6122(class_1268.field_5810, class_1799.field_8037);
            return;
        }
        EquipmentSlotData mainhand = equipment.mainhand() != null ? equipment.mainhand() : EquipmentSlotData.DEFAULT;
        EquipmentSlotData offhand = equipment.offhand() != null ? equipment.offhand() : EquipmentSlotData.DEFAULT;
        class_1799 mainItem = mainhand.item() != null ? mainhand.item().method_7972() : class_1799.field_8037;
        class_1799 offItem = offhand.item() != null ? offhand.item().method_7972() : class_1799.field_8037;
        if (!mainItem.method_7960() && mainItem.method_7947() != 1) {
            mainItem = mainItem.method_46651(1);
        }
        if (!offItem.method_7960() && offItem.method_7947() != 1) {
            offItem = offItem.method_46651(1);
        }
        this.method_6122(class_1268.field_5808, mainItem);
        this.method_6122(class_1268.field_5810, offItem);
    }

    /**
     * Armor counterpart: null equipment clears all four slots, and copySingleItem gives field_8037
     * for null or empty items.
     */
    private void syncArmorStacksFromEquipment() {
        EquipmentData equipment = this.data != null ? this.data.equipment() : EquipmentData.DEFAULT;
        if (equipment == null) {
            this.method_5673(class_1304.field_6169, class_1799.field_8037);
            this.method_5673(class_1304.field_6174, class_1799.field_8037);
            this.method_5673(class_1304.field_6172, class_1799.field_8037);
            this.method_5673(class_1304.field_6166, class_1799.field_8037);
            return;
        }
        this.method_5673(class_1304.field_6169, RalriLioEntity.copySingleItem(equipment.head()));
        this.method_5673(class_1304.field_6174, RalriLioEntity.copySingleItem(equipment.chest()));
        this.method_5673(class_1304.field_6172, RalriLioEntity.copySingleItem(equipment.legs()));
        this.method_5673(class_1304.field_6166, RalriLioEntity.copySingleItem(equipment.feet()));
    }

    /**
     * Recomputes the stage from the chest slot; setElytraStagePercent also rewrites data on the
     * way.
     */
    private void syncElytraStageFromEquipment() {
        this.setElytraStagePercent(RalriLioEntity.resolveElytraStagePercent(this.data));
    }

    private static class_1799 copySingleItem(EquipmentSlotData slot) {
        if (slot == null || slot.item() == null || slot.item().method_7960()) {
            return class_1799.field_8037;
        }
        class_1799 item = slot.item().method_7972();
        if (item.method_7947() != 1) {
            item = item.method_46651(1);
        }
        return item;
    }

    /**
     * Maps damage to 0..100 over maxDamage - 1 usable points. Max damage 432 gives 431 usable
     * points, so damage 215 reads about 49.9. Max damage of 1 or less gives 0.
     */
    private static float resolveDamageBasedElytraStagePercent(class_1799 stack) {
        if (stack == null || stack.method_7960() || stack.method_7909() != class_1802.field_8833) {
            return 0.0f;
        }
        int maxDamage = stack.method_7936();
        int usable = Math.max(0, maxDamage - 1);
        int damage = class_3532.method_15340(stack.method_7919(), 0, usable);
        if (usable <= 0) {
            return 0.0f;
        }
        return (float)damage / (float)usable * 100.0f;
    }

    /**
     * Rounds the percent into the chest slot's stateIndex, so 62.5 becomes 63. This happens only
     * when the chest holds class_1802.field_8833 and the index changes; otherwise the same record
     * instance comes back. Null data gives RalriLioData.DEFAULT.
     */
    private static RalriLioData withElytraStageInEquipment(RalriLioData data, float percent) {
        if (data == null) {
            return RalriLioData.DEFAULT;
        }
        EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        EquipmentSlotData chestSlot = equipment.chest() != null ? equipment.chest() : EquipmentSlotData.DEFAULT;
        class_1799 chestStack = chestSlot.item() != null ? chestSlot.item() : class_1799.field_8037;
        if (chestStack.method_7960() || chestStack.method_7909() != class_1802.field_8833) {
            return data;
        }
        int stateIndex = class_3532.method_15340(Math.round(percent), 0, ELYTRA_STAGE_MAX);
        if (chestSlot.stateIndex() == stateIndex) {
            return data;
        }
        EquipmentSlotData updatedChest = new EquipmentSlotData(chestStack.method_7972(), stateIndex, chestSlot.transform(), chestSlot.partTransforms());
        EquipmentData updatedEquipment = equipment.withSlot("chest", updatedChest);
        return new RalriLioData(data.dataVersion(), data.transform(), data.model(), data.appearance(), data.pose(), updatedEquipment, data.animationStates(), data.visualModifiers());
    }

    /**
     * Replaces both hand items but keeps each slot's stateIndex and transforms. The inputs are
     * copied, and any count other than 1 goes through method_46651(1).
     */
    private static RalriLioData withHandItemsInEquipment(RalriLioData data, class_1799 mainHand, class_1799 offHand) {
        if (data == null) {
            return RalriLioData.DEFAULT;
        }
        EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        EquipmentSlotData mainSlot = equipment.mainhand() != null ? equipment.mainhand() : EquipmentSlotData.DEFAULT;
        EquipmentSlotData offSlot = equipment.offhand() != null ? equipment.offhand() : EquipmentSlotData.DEFAULT;
        class_1799 safeMain = mainHand != null ? mainHand.method_7972() : class_1799.field_8037;
        class_1799 safeOff = offHand != null ? offHand.method_7972() : class_1799.field_8037;
        if (!safeMain.method_7960() && safeMain.method_7947() != 1) {
            safeMain = safeMain.method_46651(1);
        }
        if (!safeOff.method_7960() && safeOff.method_7947() != 1) {
            safeOff = safeOff.method_46651(1);
        }
        EquipmentSlotData updatedMain = new EquipmentSlotData(safeMain, mainSlot.stateIndex(), mainSlot.transform(), mainSlot.partTransforms());
        EquipmentSlotData updatedOff = new EquipmentSlotData(safeOff, offSlot.stateIndex(), offSlot.transform(), offSlot.partTransforms());
        EquipmentData updatedEquipment = equipment.withSlot("mainhand", updatedMain).withSlot("offhand", updatedOff);
        return new RalriLioData(data.dataVersion(), data.transform(), data.model(), data.appearance(), data.pose(), updatedEquipment, data.animationStates(), data.visualModifiers());
    }

    /**
     * Armor counterpart of withHandItemsInEquipment: the items are replaced while each slot's
     * stateIndex and transforms stay as they were.
     */
    private static RalriLioData withArmorItemsInEquipment(RalriLioData data, class_1799 head, class_1799 chest, class_1799 legs, class_1799 feet) {
        if (data == null) {
            return RalriLioData.DEFAULT;
        }
        EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        EquipmentSlotData headSlot = equipment.head() != null ? equipment.head() : EquipmentSlotData.DEFAULT;
        EquipmentSlotData chestSlot = equipment.chest() != null ? equipment.chest() : EquipmentSlotData.DEFAULT;
        EquipmentSlotData legsSlot = equipment.legs() != null ? equipment.legs() : EquipmentSlotData.DEFAULT;
        EquipmentSlotData feetSlot = equipment.feet() != null ? equipment.feet() : EquipmentSlotData.DEFAULT;
        class_1799 safeHead = head != null ? head.method_7972() : class_1799.field_8037;
        class_1799 safeChest = chest != null ? chest.method_7972() : class_1799.field_8037;
        class_1799 safeLegs = legs != null ? legs.method_7972() : class_1799.field_8037;
        class_1799 safeFeet = feet != null ? feet.method_7972() : class_1799.field_8037;
        if (!safeHead.method_7960() && safeHead.method_7947() != 1) {
            safeHead = safeHead.method_46651(1);
        }
        if (!safeChest.method_7960() && safeChest.method_7947() != 1) {
            safeChest = safeChest.method_46651(1);
        }
        if (!safeLegs.method_7960() && safeLegs.method_7947() != 1) {
            safeLegs = safeLegs.method_46651(1);
        }
        if (!safeFeet.method_7960() && safeFeet.method_7947() != 1) {
            safeFeet = safeFeet.method_46651(1);
        }
        EquipmentSlotData updatedHead = new EquipmentSlotData(safeHead, headSlot.stateIndex(), headSlot.transform(), headSlot.partTransforms());
        EquipmentSlotData updatedChest = new EquipmentSlotData(safeChest, chestSlot.stateIndex(), chestSlot.transform(), chestSlot.partTransforms());
        EquipmentSlotData updatedLegs = new EquipmentSlotData(safeLegs, legsSlot.stateIndex(), legsSlot.transform(), legsSlot.partTransforms());
        EquipmentSlotData updatedFeet = new EquipmentSlotData(safeFeet, feetSlot.stateIndex(), feetSlot.transform(), feetSlot.partTransforms());
        EquipmentData updatedEquipment = equipment.withSlot("head", updatedHead).withSlot("chest", updatedChest).withSlot("legs", updatedLegs).withSlot("feet", updatedFeet);
        return new RalriLioData(data.dataVersion(), data.transform(), data.model(), data.appearance(), data.pose(), updatedEquipment, data.animationStates(), data.visualModifiers());
    }

    /**
     * Decodes through the stack codec with registry-aware NBT ops. A missing or empty key, a
     * decode error or null registries all give field_8037.
     */
    private static class_1799 readItemStack(class_2487 parent, String key, class_7225.class_7874 registries) {
        if (parent == null || registries == null) {
            return class_1799.field_8037;
        }
        class_2487 stackTag = parent.method_68568(key);
        if (stackTag.method_33133()) {
            return class_1799.field_8037;
        }
        class_6903<class_2520> ops = class_6903.method_46632(class_2509.field_11560, registries);
        return class_1799.field_24671.parse(ops, stackTag).result().orElse(class_1799.field_8037);
    }

    /**
     * Encodes with the same ops. If encoding fails or yields something other than a compound, an
     * empty compound is stored, so the key is always written whenever parent and registries exist.
     */
    private static void writeItemStack(class_2487 parent, String key, class_1799 stack, class_7225.class_7874 registries) {
        if (parent == null || registries == null) {
            return;
        }
        class_1799 safeStack = stack != null ? stack : class_1799.field_8037;
        class_6903<class_2520> ops = class_6903.method_46632(class_2509.field_11560, registries);
        class_2520 encoded = class_1799.field_24671.encodeStart(ops, safeStack).result().orElse(new class_2487());
        class_2487 stackTag = encoded instanceof class_2487 ? (class_2487)encoded : new class_2487();
        parent.method_10566(key, stackTag);
    }

    /**
     * Null, blank or unparsable payloads give RalriLioData.DEFAULT; parse errors are logged.
     */
    private static RalriLioData decodeData(String payload, class_7225.class_7874 registries) {
        if (payload == null || payload.isBlank() || registries == null) {
            return RalriLioData.DEFAULT;
        }
        try {
            class_2487 compound = class_2522.method_67315(payload);
            return RalriLioData.fromNbt(compound, registries);
        }
        catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to parse synced NPC studio data payload.", ex);
            return RalriLioData.DEFAULT;
        }
    }

    /**
     * Without visual modifiers the name counts as blank. A blank name clears the custom name and
     * turns visibility off. Otherwise the color is applied as a style and visibility follows
     * nametagVisible, each written only when it differs.
     */
    private void syncNametagFromData() {
        String nametag = "";
        Integer nametagColor = null;
        boolean nametagVisible = false;
        if (this.data != null && this.data.visualModifiers() != null) {
            VisualModifiers modifiers = this.data.visualModifiers();
            nametag = NametagDefaults.getEffectiveName(this.data);
            nametagColor = modifiers.nametagColor();
            nametagVisible = modifiers.nametagVisible();
        }
        if (nametag.isBlank()) {
            if (this.method_5797() != null) {
                this.method_5665(null);
            }
            if (this.method_5807()) {
                this.method_5880(false);
            }
            return;
        }
        class_5251 desiredColor = nametagColor != null ? class_5251.method_27717((int)nametagColor) : null;
        class_5250 desired = class_2561.method_43470(nametag);
        if (desiredColor != null) {
            desired.method_10862(class_2583.field_24360.method_27703(desiredColor));
        }
        class_2561 current = this.method_5797();
        class_5251 currentColor = current != null ? current.method_10866().method_10973() : null;
        // Only replace the custom name when its text or color actually changed.
        if (current == null || !current.getString().equals(nametag) || (currentColor == null ? desiredColor != null : !currentColor.equals(desiredColor))) {
            this.method_5665(desired);
        }
        if (this.method_5807() != nametagVisible) {
            this.method_5880(nametagVisible);
        }
    }

    /**
     * Converts model rotation to entity angles: yaw is method_15393(180 - rot.y) and pitch is
     * rot.x, so rot.y 90 gives yaw 90. applyTrackedPayload calls it only when no prediction or
     * blend is running.
     */
    private void syncRotationFromData() {
        if (this.data == null) {
            return;
        }
        TransformD transform = this.data.transform();
        if (transform == null) {
            return;
        }
        Float3 rot = transform.rot();
        float worldYaw = class_3532.method_15393(180.0f - rot.y());
        this.method_36456(worldYaw);
        this.method_36457(rot.x());
    }

    public void setRenderTransformOverride(TransformD override) {
        this.renderTransformOverride = override;
    }

    /**
     * Priority: the override, then on the server the record's transform, then on the client the
     * reconcile blend, then the predicted transform, then the interpolated snapshot. Reading has
     * side effects: a finished blend is settled and the held payload applied, and a timed-out
     * prediction end is finished here.
     */
    public TransformD getRenderTransform(float tickDelta) {
        if (this.renderTransformOverride != null) {
            return this.renderTransformOverride;
        }
        if (!this.method_73183().method_8608()) {
            return this.data != null && this.data.transform() != null ? this.data.transform() : TransformD.DEFAULT;
        }
        long tick = this.method_73183().method_75260();
        // Within the tick in which current was set, lerp from prev to current by tickDelta; in
        // later ticks show current alone; before any snapshot exists, use the record's transform.
        TransformD base = this.transformInitialized ? (this.lastTransformUpdateTick < tick ? this.currentTransform : RalriLioEntity.lerpTransform(this.prevTransform, this.currentTransform, tickDelta)) : (this.data != null && this.data.transform() != null ? this.data.transform() : TransformD.DEFAULT);
        if (this.reconcileActive) {
            float t = this.blendProgress();
            if (t >= 1.0f) {
                return this.settleAfterReconcile(base);
            }
            // 75 ms into the 150 ms blend gives t = 0.5, halfway from reconcileFrom to
            // reconcileTo.
            return RalriLioEntity.lerpTransform(this.reconcileFrom, this.reconcileTo, t);
        }
        if (this.predictionActive && this.predictionInitialized) {
            if (this.predictionEnding) {
                long now = System.currentTimeMillis();
                // Give up waiting for the server after PREDICTION_END_TIMEOUT_MS.
                if (now - this.predictionEndStartMs >= PREDICTION_END_TIMEOUT_MS) {
                    TransformD target = this.pendingAuthoritativeTransform != null ? this.pendingAuthoritativeTransform : this.currentTransform;
                    this.finishPredictionTo(target);
                }
            }
            // Even right after a timeout ends prediction, this frame returns predictedCurrent.
            // finishPredictionTo has left it as either the blend start or the target itself.
            return this.predictedCurrent != null ? this.predictedCurrent : TransformD.DEFAULT;
        }
        return base;
    }

    public class_243 getRidingVisualOffset() {
        return this.ridingVisualOffset;
    }

    public void setRidingVisualOffset(class_243 offset) {
        this.ridingVisualOffset = offset;
    }

    /**
     * Client only. The position is frozen on every call, even when prediction is already running.
     * A new prediction seeds both the predicted and the snapshot transforms from the current
     * snapshot, drops any held server transform and payload, and cancels a running blend.
     */
    public void beginTransformPrediction() {
        if (!this.method_73183().method_8608()) {
            return;
        }
        this.freezeEntityPosition();
        if (this.predictionActive) {
            return;
        }
        this.predictionActive = true;
        this.predictionEnding = false;
        this.predictionEndStartMs = 0L;
        this.pendingAuthoritativeTransform = null;
        this.pendingTrackedPayload = null;
        this.reconcileActive = false;
        TransformD base = this.currentTransform != null ? this.currentTransform : TransformD.DEFAULT;
        this.predictedPrev = base;
        this.predictedCurrent = base;
        this.predictionInitialized = true;
        this.prevTransform = base;
        this.currentTransform = base;
        this.transformInitialized = true;
        this.lastTransformUpdateTick = this.method_73183().method_75260();
    }

    public boolean isPredictionActive() {
        return this.predictionActive;
    }

    public boolean isPredictionInitialized() {
        return this.predictionInitialized;
    }

    /**
     * Only the first call records the position; later calls keep the original frozen coordinates.
     */
    public void freezeEntityPosition() {
        if (!this.entityPositionFrozen) {
            this.entityPositionFrozen = true;
            this.frozenEntityX = this.method_23317();
            this.frozenEntityY = this.method_23318();
            this.frozenEntityZ = this.method_23321();
            this.lastServerSyncX = this.frozenEntityX;
            this.lastServerSyncY = this.frozenEntityY;
            this.lastServerSyncZ = this.frozenEntityZ;
        }
    }

    public boolean isEntityPositionFrozen() {
        return this.entityPositionFrozen;
    }

    public double getFrozenEntityX() {
        return this.frozenEntityX;
    }

    public double getFrozenEntityY() {
        return this.frozenEntityY;
    }

    public double getFrozenEntityZ() {
        return this.frozenEntityZ;
    }

    public void unfreezeEntityPosition() {
        this.unfreezeEntityPosition(true);
    }

    public void unfreezeEntityPositionForLivePhysics() {
        this.unfreezeEntityPosition(false);
    }

    /**
     * Clears the freeze and, on the client, calls method_66272 on method_66233() when that is
     * present. With grace ticks, method_5814 then ignores incoming positions for 40 client ticks.
     */
    private void unfreezeEntityPosition(boolean applyGraceTicks) {
        this.entityPositionFrozen = false;
        if (this.method_73183().method_8608() && this.method_66233() != null) {
            this.method_66233().method_66272();
        }
        if (applyGraceTicks) {
            this.unfreezeGraceTicks = 40;
        } else {
            this.unfreezeGraceTicks = 0;
        }
    }

    /**
     * Sets the position through super.method_5814, skipping this class's freeze filter, then calls
     * method_22862 and method_43391 with the same coordinates. When frozen, the frozen and
     * last-sync coordinates move too, so the freeze holds the new spot. When method_5765() is
     * true, mountedPositionOverridden keeps the suppression in method_5814 active.
     */
    public void applyEditorPosition(double x, double y, double z) {
        super.method_5814(x, y, z);
        this.method_22862();
        this.method_43391(x, y, z);
        if (this.method_66233() != null) {
            this.method_66233().method_66272();
        }
        if (this.entityPositionFrozen) {
            this.frozenEntityX = x;
            this.frozenEntityY = y;
            this.frozenEntityZ = z;
            this.lastServerSyncX = x;
            this.lastServerSyncY = y;
            this.lastServerSyncZ = z;
        }
        if (this.method_5765()) {
            this.mountedPositionOverridden = true;
        }
    }

    /**
     * If a server transform has already arrived, prediction finishes to it and the held payload is
     * applied now. Otherwise the end waits for the next snapshot or the 250 ms timeout.
     */
    public void endTransformPrediction() {
        if (!this.method_73183().method_8608()) {
            return;
        }
        if (!this.predictionActive) {
            return;
        }
        if (this.pendingAuthoritativeTransform != null) {
            this.finishPredictionTo(this.pendingAuthoritativeTransform);
            this.flushPendingTrackedPayload();
            return;
        }
        this.predictionEnding = true;
        this.predictionEndStartMs = System.currentTimeMillis();
    }

    /**
     * Deltas in blocks are converted to model units, so dy 0.5 adds 8 to pos.y. The base is the
     * predicted transform once initialized, otherwise the current snapshot.
     */
    public void applyPredictedGlobalTranslate(double dxBlocks, double dyBlocks, double dzBlocks) {
        if (!this.method_73183().method_8608()) {
            return;
        }
        this.ensurePredictionActive();
        TransformD base = this.predictionInitialized ? this.predictedCurrent : this.currentTransform;
        if (base == null) {
            base = TransformD.DEFAULT;
        }
        Double3 pos = base.pos();
        Double3 updatedPos = new Double3(pos.x() + dxBlocks * PREDICTION_MODEL_UNITS_PER_BLOCK, pos.y() + dyBlocks * PREDICTION_MODEL_UNITS_PER_BLOCK, pos.z() + dzBlocks * PREDICTION_MODEL_UNITS_PER_BLOCK);
        this.updatePredictedTransform(new TransformD(updatedPos, base.rot(), base.scale(), base.linkedScale()));
    }

    /**
     * Adds degree deltas per axis, and each sum passes through method_15393.
     */
    public void applyPredictedGlobalRotate(double dx, double dy, double dz) {
        if (!this.method_73183().method_8608()) {
            return;
        }
        this.ensurePredictionActive();
        TransformD base = this.predictionInitialized ? this.predictedCurrent : this.currentTransform;
        if (base == null) {
            base = TransformD.DEFAULT;
        }
        Float3 rot = base.rot();
        Float3 updatedRot = new Float3(class_3532.method_15393(rot.x() + (float)dx), class_3532.method_15393(rot.y() + (float)dy), class_3532.method_15393(rot.z() + (float)dz));
        this.updatePredictedTransform(new TransformD(base.pos(), updatedRot, base.scale(), base.linkedScale()));
    }

    /**
     * Replaces the whole predicted transform. The position is taken as given, in the transform's
     * model units rather than blocks, and the scale is stored without clamping.
     */
    public void applyPredictedTransformAbsolute(double posX, double posY, double posZ, float rotX, float rotY, float rotZ, float scaleX, float scaleY, float scaleZ, float linkedScale) {
        if (!this.method_73183().method_8608()) {
            return;
        }
        this.ensurePredictionActive();
        Double3 pos = new Double3(posX, posY, posZ);
        Float3 rot = new Float3(class_3532.method_15393(rotX), class_3532.method_15393(rotY), class_3532.method_15393(rotZ));
        Float3 scale = new Float3(scaleX, scaleY, scaleZ);
        this.updatePredictedTransform(new TransformD(pos, rot, scale, linkedScale));
    }

    /**
     * Attaches a new Quaternionf built from the argument to the base transform through
     * withRotationQuaternion.
     */
    public void applyPredictedRotationQuaternion(Quaternionf quat) {
        if (!this.method_73183().method_8608()) {
            return;
        }
        this.ensurePredictionActive();
        TransformD base = this.predictionInitialized ? this.predictedCurrent : this.currentTransform;
        if (base == null) {
            base = TransformD.DEFAULT;
        }
        this.updatePredictedTransform(base.withRotationQuaternion(new Quaternionf(quat)));
    }

    /**
     * Does nothing unless a predicted transform exists and carries a quaternion, and never starts
     * prediction.
     */
    public void clearPredictedRotationQuaternion() {
        if (!this.method_73183().method_8608()) {
            return;
        }
        if (this.predictedCurrent == null || !this.predictedCurrent.hasRotationQuaternion()) {
            return;
        }
        this.updatePredictedTransform(this.predictedCurrent.withoutRotationQuaternion());
    }

    /**
     * Writes happen only on the client and store a copy. Reads and clears below have no side
     * check.
     */
    public void setPredictedSubTargetQuaternion(byte targetType, String targetId, Quaternionf quat) {
        if (!this.method_73183().method_8608()) {
            return;
        }
        if (targetId == null || quat == null) {
            return;
        }
        this.predictedSubTargetQuaternions.put(RalriLioEntity.subTargetKey(targetType, targetId), new Quaternionf(quat));
    }

    public Quaternionf getPredictedSubTargetQuaternion(byte targetType, String targetId) {
        if (targetId == null || this.predictedSubTargetQuaternions.isEmpty()) {
            return null;
        }
        return this.predictedSubTargetQuaternions.get(RalriLioEntity.subTargetKey(targetType, targetId));
    }

    public void clearPredictedSubTargetQuaternion(byte targetType, String targetId) {
        if (targetId == null) {
            return;
        }
        this.predictedSubTargetQuaternions.remove(RalriLioEntity.subTargetKey(targetType, targetId));
    }

    public void clearAllPredictedSubTargetQuaternions() {
        this.predictedSubTargetQuaternions.clear();
    }

    private static String subTargetKey(byte targetType, String targetId) {
        return String.valueOf(targetType) + "|" + targetId;
    }

    /**
     * Sets absolute Euler degrees, each passed through method_15393, and keeps position and scale.
     */
    public void applyPredictedGlobalRotateAbsolute(float rx, float ry, float rz) {
        if (!this.method_73183().method_8608()) {
            return;
        }
        this.ensurePredictionActive();
        TransformD base = this.predictionInitialized ? this.predictedCurrent : this.currentTransform;
        if (base == null) {
            base = TransformD.DEFAULT;
        }
        Float3 updatedRot = new Float3(class_3532.method_15393(rx), class_3532.method_15393(ry), class_3532.method_15393(rz));
        this.updatePredictedTransform(new TransformD(base.pos(), updatedRot, base.scale(), base.linkedScale()));
    }

    // Target types: 1 = pose part, 2 = rigged bone, 3 = equipment slot.
    public void applyPredictedSubRotateAbsolute(byte targetType, String targetId, float rx, float ry, float rz) {
        // Edits data's pose or equipment directly rather than the predicted transform, so the
        // change lasts until the next applied payload replaces the record.
        if (!this.method_73183().method_8608()) {
            return;
        }
        if (this.data == null || targetId == null) {
            return;
        }
        this.ensurePredictionActive();
        // Bones get their rotation through RiggedBoneRotationConstraints.constrainBoneRotation,
        // and a bone without an entry starts from TransformF.DEFAULT. Map.copyOf stores an
        // unmodifiable bone map.
        if (targetType == 2) {
            PoseData pose = this.data.pose();
            HashMap<String, TransformF> updatedBones = new HashMap<String, TransformF>(pose.bones());
            TransformF current = updatedBones.getOrDefault(targetId, TransformF.DEFAULT);
            TransformF updated = new TransformF(current.pos(), RiggedBoneRotationConstraints.constrainBoneRotation(targetId, rx, ry, rz), current.scale());
            updatedBones.put(targetId, updated);
            PoseData updatedPose = new PoseData(pose.unitsRotation(), pose.unitsPosition(), pose.parts(), Map.copyOf(updatedBones), pose.parentOverrides());
            this.data = new RalriLioData(this.data.dataVersion(), this.data.transform(), this.data.model(), this.data.appearance(), updatedPose, this.data.equipment(), this.data.animationStates(), this.data.visualModifiers());
        } else if (targetType == 1) {
            PoseData pose = this.data.pose();
            PoseParts parts = pose.parts();
            TransformF existing = RalriLioEntity.getPosePartLocal(parts, targetId);
            TransformF updated = new TransformF(existing.pos(), new Float3(class_3532.method_15393(rx), class_3532.method_15393(ry), class_3532.method_15393(rz)), existing.scale());
            PoseParts updatedParts = RalriLioEntity.withPosePartLocal(parts, targetId, updated);
            PoseData updatedPose = new PoseData(pose.unitsRotation(), pose.unitsPosition(), updatedParts, pose.bones(), pose.parentOverrides());
            this.data = new RalriLioData(this.data.dataVersion(), this.data.transform(), this.data.model(), this.data.appearance(), updatedPose, this.data.equipment(), this.data.animationStates(), this.data.visualModifiers());
        } else if (targetType == 3) {
            EquipmentData equipment = this.data.equipment();
            EquipmentSlotData slot = RalriLioEntity.getEquipmentSlotLocal(equipment, targetId);
            if (slot == null) {
                return;
            }
            TransformF existing = RalriLioEntity.getEquipmentTransformLocal(equipment, targetId);
            TransformF updated = new TransformF(existing.pos(), new Float3(class_3532.method_15393(rx), class_3532.method_15393(ry), class_3532.method_15393(rz)), existing.scale());
            EquipmentData updatedEquipment = RalriLioEntity.withEquipmentTransformLocal(equipment, targetId, updated);
            if (updatedEquipment == null) {
                return;
            }
            this.data = new RalriLioData(this.data.dataVersion(), this.data.transform(), this.data.model(), this.data.appearance(), this.data.pose(), updatedEquipment, this.data.animationStates(), this.data.visualModifiers());
        }
    }

    /**
     * Same routing as applyPredictedSubRotateAbsolute, but position and scale are replaced as
     * well, and the scale is not clamped. The equipment case has no slot pre-check, because
     * withEquipmentTransformLocal returns null for unknown slots.
     */
    public void applyPredictedSubTransformAbsolute(byte targetType, String targetId, float posX, float posY, float posZ, float rx, float ry, float rz, float scaleX, float scaleY, float scaleZ) {
        if (!this.method_73183().method_8608()) {
            return;
        }
        if (this.data == null || targetId == null) {
            return;
        }
        this.ensurePredictionActive();
        TransformF updated = new TransformF(new Float3(posX, posY, posZ), targetType == 2 ? RiggedBoneRotationConstraints.constrainBoneRotation(targetId, rx, ry, rz) : new Float3(class_3532.method_15393(rx), class_3532.method_15393(ry), class_3532.method_15393(rz)), new Float3(scaleX, scaleY, scaleZ));
        if (targetType == 2) {
            PoseData pose = this.data.pose();
            HashMap<String, TransformF> updatedBones = new HashMap<String, TransformF>(pose.bones());
            updatedBones.put(targetId, updated);
            PoseData updatedPose = new PoseData(pose.unitsRotation(), pose.unitsPosition(), pose.parts(), Map.copyOf(updatedBones), pose.parentOverrides());
            this.data = new RalriLioData(this.data.dataVersion(), this.data.transform(), this.data.model(), this.data.appearance(), updatedPose, this.data.equipment(), this.data.animationStates(), this.data.visualModifiers());
        } else if (targetType == 1) {
            PoseData pose = this.data.pose();
            PoseParts updatedParts = RalriLioEntity.withPosePartLocal(pose.parts(), targetId, updated);
            PoseData updatedPose = new PoseData(pose.unitsRotation(), pose.unitsPosition(), updatedParts, pose.bones(), pose.parentOverrides());
            this.data = new RalriLioData(this.data.dataVersion(), this.data.transform(), this.data.model(), this.data.appearance(), updatedPose, this.data.equipment(), this.data.animationStates(), this.data.visualModifiers());
        } else if (targetType == 3) {
            EquipmentData updatedEquipment = RalriLioEntity.withEquipmentTransformLocal(this.data.equipment(), targetId, updated);
            if (updatedEquipment == null) {
                return;
            }
            this.data = new RalriLioData(this.data.dataVersion(), this.data.transform(), this.data.model(), this.data.appearance(), this.data.pose(), updatedEquipment, this.data.animationStates(), this.data.visualModifiers());
        }
    }

    /**
     * Relative edit routed like the absolute variants; applySubDelta holds the delta rules.
     * Bend-hinge bones are constrained only in rotate mode, and, unlike the absolute rotate, other
     * bones are not passed through constrainBoneRotation.
     */
    public void applyPredictedSubEdit(byte targetType, String targetId, int mode, double valueA, double valueB, double valueC) {
        if (!this.method_73183().method_8608()) {
            return;
        }
        if (this.data == null || targetId == null) {
            return;
        }
        this.ensurePredictionActive();
        if (targetType == 2) {
            PoseData pose = this.data.pose();
            HashMap<String, TransformF> updatedBones = new HashMap<String, TransformF>(pose.bones());
            TransformF current = updatedBones.getOrDefault(targetId, TransformF.DEFAULT);
            TransformF updated = RalriLioEntity.applySubDelta(current, mode, valueA, valueB, valueC);
            if (mode == 1 && RiggedBoneRotationConstraints.isBendHingeBone(targetId)) {
                updated = RalriLioEntity.constrainBendHingeTransform(targetId, updated);
            }
            updatedBones.put(targetId, updated);
            PoseData updatedPose = new PoseData(pose.unitsRotation(), pose.unitsPosition(), pose.parts(), Map.copyOf(updatedBones), pose.parentOverrides());
            this.data = new RalriLioData(this.data.dataVersion(), this.data.transform(), this.data.model(), this.data.appearance(), updatedPose, this.data.equipment(), this.data.animationStates(), this.data.visualModifiers());
        } else if (targetType == 1) {
            PoseData pose = this.data.pose();
            PoseParts parts = pose.parts();
            TransformF existing = RalriLioEntity.getPosePartLocal(parts, targetId);
            TransformF updated = RalriLioEntity.applySubDelta(existing, mode, valueA, valueB, valueC);
            PoseParts updatedParts = RalriLioEntity.withPosePartLocal(parts, targetId, updated);
            PoseData updatedPose = new PoseData(pose.unitsRotation(), pose.unitsPosition(), updatedParts, pose.bones(), pose.parentOverrides());
            this.data = new RalriLioData(this.data.dataVersion(), this.data.transform(), this.data.model(), this.data.appearance(), updatedPose, this.data.equipment(), this.data.animationStates(), this.data.visualModifiers());
        } else if (targetType == 3) {
            EquipmentData equipment = this.data.equipment();
            EquipmentSlotData slot = RalriLioEntity.getEquipmentSlotLocal(equipment, targetId);
            if (slot == null) {
                return;
            }
            TransformF existing = RalriLioEntity.getEquipmentTransformLocal(equipment, targetId);
            TransformF updated = RalriLioEntity.applySubDelta(existing, mode, valueA, valueB, valueC);
            EquipmentData updatedEquipment = RalriLioEntity.withEquipmentTransformLocal(equipment, targetId, updated);
            if (updatedEquipment == null) {
                return;
            }
            this.data = new RalriLioData(this.data.dataVersion(), this.data.transform(), this.data.model(), this.data.appearance(), this.data.pose(), updatedEquipment, this.data.animationStates(), this.data.visualModifiers());
        }
    }

    /**
     * Non-hinge bones and null transforms are returned unchanged; hinge bones have their current
     * rotation passed through constrainBoneRotation.
     */
    public static TransformF constrainBendHingeTransform(String targetId, TransformF transform) {
        if (transform == null || !RiggedBoneRotationConstraints.isBendHingeBone(targetId)) {
            return transform;
        }
        Float3 rot = transform.rot();
        return new TransformF(transform.pos(), RiggedBoneRotationConstraints.constrainBoneRotation(targetId, rot.x(), rot.y(), rot.z()), transform.scale());
    }

    // Modes: 0 = translate (blocks), 1 = rotate (degrees), 2 = scale (multiplier).
    public static TransformF applySubDelta(TransformF current, int mode, double valueA, double valueB, double valueC) {
        current = current != null ? current : TransformF.DEFAULT;
        // Translate converts blocks to model units in double precision and stores floats; 0.25
        // blocks adds 4 to pos.x.
        if (mode == 0) {
            double dx = valueA * MODEL_UNITS_PER_BLOCK;
            double dy = valueB * MODEL_UNITS_PER_BLOCK;
            double dz = valueC * MODEL_UNITS_PER_BLOCK;
            Float3 pos = current.pos();
            return new TransformF(new Float3((float)((double)pos.x() + dx), (float)((double)pos.y() + dy), (float)((double)pos.z() + dz)), current.rot(), current.scale());
        }
        if (mode == 1) {
            Float3 rot = current.rot();
            return new TransformF(current.pos(), new Float3(class_3532.method_15393(rot.x() + (float)valueA), class_3532.method_15393(rot.y() + (float)valueB), class_3532.method_15393(rot.z() + (float)valueC)), current.scale());
        }
        if (mode == 2) {
            // Scale multiplies each component and clamps it to 0.01..100, a lower floor than the
            // EDIT_SCALE_MIN used for whole-model scale; 0.6 × 2 gives 1.2.
            Float3 scale = current.scale();
            return new TransformF(current.pos(), current.rot(), new Float3(class_3532.method_15363((float)((double)scale.x() * valueA), 0.01f, 100.0f), class_3532.method_15363((float)((double)scale.y() * valueB), 0.01f, 100.0f), class_3532.method_15363((float)((double)scale.z() * valueC), 0.01f, 100.0f)));
        }
        // Any other mode returns the input, with null turned into TransformF.DEFAULT.
        return current;
    }

    /**
     * Unknown ids and null inputs give TransformF.DEFAULT, never null.
     */
    public static TransformF getPosePartLocal(PoseParts parts, String partId) {
        if (parts == null || partId == null) {
            return TransformF.DEFAULT;
        }
        switch (partId) {
            case "head": {
                return parts.head();
            }
            case "body": {
                return parts.body();
            }
            case "arm_l": {
                return parts.armL();
            }
            case "arm_r": {
                return parts.armR();
            }
            case "leg_l": {
                return parts.legL();
            }
            case "leg_r": {
                return parts.legR();
            }
        }
        return TransformF.DEFAULT;
    }

    /**
     * Rebuilds PoseParts with one part replaced. Null parts, a null update or an unknown id return
     * the parts as given.
     */
    public static PoseParts withPosePartLocal(PoseParts parts, String partId, TransformF updated) {
        if (parts == null || updated == null) {
            return parts;
        }
        PoseParts poseParts;
        switch (partId) {
            case "head": {
                poseParts = new PoseParts(updated, parts.body(), parts.armL(), parts.armR(), parts.legL(), parts.legR());
                break;
            }
            case "body": {
                poseParts = new PoseParts(parts.head(), updated, parts.armL(), parts.armR(), parts.legL(), parts.legR());
                break;
            }
            case "arm_l": {
                poseParts = new PoseParts(parts.head(), parts.body(), updated, parts.armR(), parts.legL(), parts.legR());
                break;
            }
            case "arm_r": {
                poseParts = new PoseParts(parts.head(), parts.body(), parts.armL(), updated, parts.legL(), parts.legR());
                break;
            }
            case "leg_l": {
                poseParts = new PoseParts(parts.head(), parts.body(), parts.armL(), parts.armR(), updated, parts.legR());
                break;
            }
            case "leg_r": {
                poseParts = new PoseParts(parts.head(), parts.body(), parts.armL(), parts.armR(), parts.legL(), updated);
                break;
            }
            default: {
                return parts;
            }
        }
        return poseParts;
    }

    /**
     * Slot ids are normalized through EquipmentSlotIds.transformTargetSlotId, and a blank result
     * means no slot.
     */
    private static EquipmentSlotData getEquipmentSlotLocal(EquipmentData equipment, String slotId) {
        if (equipment == null || slotId == null) {
            return null;
        }
        String normalizedSlotId = EquipmentSlotIds.transformTargetSlotId(slotId);
        if (normalizedSlotId.isBlank()) {
            return null;
        }
        return equipment.getSlot(normalizedSlotId);
    }

    /**
     * A target id may name a slot or a part inside a slot. Part ids read from partTransform and
     * plain slot ids from the slot transform; unknown slots give TransformF.DEFAULT.
     */
    public static TransformF getEquipmentTransformLocal(EquipmentData equipment, String targetId) {
        EquipmentSlotData slot = RalriLioEntity.getEquipmentSlotLocal(equipment, targetId);
        if (slot == null) {
            return TransformF.DEFAULT;
        }
        String partId = EquipmentSlotIds.transformTargetPartId(targetId);
        return partId.isBlank() ? slot.transform() : slot.partTransform(partId);
    }

    /**
     * Returns null, not the input, for any missing argument or unknown slot, and callers skip the
     * update on null. A whole-slot update keeps the item, the state and the part transforms.
     */
    public static EquipmentData withEquipmentTransformLocal(EquipmentData eq, String slotId, TransformF transform) {
        if (eq == null || slotId == null || transform == null) {
            return null;
        }
        EquipmentSlotData slot = RalriLioEntity.getEquipmentSlotLocal(eq, slotId);
        if (slot == null) {
            return null;
        }
        String normalizedSlotId = EquipmentSlotIds.transformTargetSlotId(slotId);
        String partId = EquipmentSlotIds.transformTargetPartId(slotId);
        EquipmentSlotData updatedSlot = partId.isBlank() ? new EquipmentSlotData(slot.item(), slot.stateIndex(), transform, slot.partTransforms()) : slot.withPartTransform(partId, transform);
        return eq.withSlot(normalizedSlotId, updatedSlot);
    }

    /**
     * Linked mode multiplies linkedScale by the mean factor: 1.0 with factors (2, 2, 2) gives 2,
     * and so does (1, 1, 4). Per-axis mode multiplies each component. Both modes clamp to
     * 0.1..100.
     */
    public void applyPredictedGlobalScale(double sx, double sy, double sz, boolean linkedScale) {
        if (!this.method_73183().method_8608()) {
            return;
        }
        this.ensurePredictionActive();
        TransformD base = this.predictionInitialized ? this.predictedCurrent : this.currentTransform;
        if (base == null) {
            base = TransformD.DEFAULT;
        }
        if (linkedScale) {
            float next = class_3532.method_15363((float)((double)base.linkedScale() * ((sx + sy + sz) / 3.0)), EDIT_SCALE_MIN, EDIT_SCALE_MAX);
            this.updatePredictedTransform(new TransformD(base.pos(), base.rot(), base.scale(), next));
            return;
        }
        Float3 scale = base.scale();
        float newX = class_3532.method_15363((float)((double)scale.x() * sx), EDIT_SCALE_MIN, EDIT_SCALE_MAX);
        float newY = class_3532.method_15363((float)((double)scale.y() * sy), EDIT_SCALE_MIN, EDIT_SCALE_MAX);
        float newZ = class_3532.method_15363((float)((double)scale.z() * sz), EDIT_SCALE_MIN, EDIT_SCALE_MAX);
        this.updatePredictedTransform(new TransformD(base.pos(), base.rot(), new Float3(newX, newY, newZ), base.linkedScale()));
    }

    /**
     * Lets every edit call start prediction by itself, so callers need not call
     * beginTransformPrediction first.
     */
    private void ensurePredictionActive() {
        if (!this.predictionActive) {
            this.beginTransformPrediction();
        }
    }

    /**
     * Writes the edit into both the predicted and the snapshot transforms for this tick, so the
     * render lerp runs from the previous edit to this one, then rebuilds the hitbox. When
     * prediction was not initialized, the new transform is used for both ends.
     */
    private void updatePredictedTransform(TransformD updated) {
        TransformD safe = updated != null ? updated : TransformD.DEFAULT;
        this.predictedPrev = this.predictionInitialized ? this.predictedCurrent : safe;
        this.predictedCurrent = safe;
        this.predictionInitialized = true;
        this.lastPredictionUpdateTick = this.method_73183().method_75260();
        this.prevTransform = this.predictedPrev;
        this.currentTransform = this.predictedCurrent;
        this.transformInitialized = true;
        this.lastTransformUpdateTick = this.method_73183().method_75260();
        RalriLioEntity.this.updateHitboxFromTransform(safe);
    }

    /**
     * Routes a server transform. The first one ever seeds both snapshots. During prediction it is
     * held, and it finishes prediction at once if an end was requested. During a blend it is held
     * for settleAfterReconcile. Otherwise it becomes current, the old current becomes prev, and
     * the hitbox follows.
     */
    private void updateTransformSnapshot(TransformD transform) {
        TransformD safe = transform != null ? transform : TransformD.DEFAULT;
        if (!this.transformInitialized) {
            this.prevTransform = safe;
            this.currentTransform = safe;
            this.transformInitialized = true;
            this.lastTransformUpdateTick = this.method_73183().method_75260();
        }
        if (this.predictionActive) {
            this.pendingAuthoritativeTransform = safe;
            if (this.predictionEnding) {
                this.finishPredictionTo(safe);
            }
            return;
        }
        if (this.reconcileActive) {
            this.pendingAuthoritativeTransform = safe;
            return;
        }
        this.prevTransform = this.currentTransform;
        this.currentTransform = safe;
        this.lastTransformUpdateTick = this.method_73183().method_75260();
        RalriLioEntity.this.updateHitboxFromTransform(safe);
    }

    /**
     * Snaps the snapshots to the target and ends prediction. If the last predicted transform is
     * not within isClose of the target, a 150 ms blend from it to the target starts; otherwise the
     * predicted transforms jump to the target. The held payload is applied either way, and during
     * a blend its transform is held as pending in turn.
     */
    private void finishPredictionTo(TransformD authoritative) {
        TransformD target = authoritative != null ? authoritative : TransformD.DEFAULT;
        this.forceAuthoritativeSnapshot(target);
        this.predictionActive = false;
        this.predictionEnding = false;
        this.predictionEndStartMs = 0L;
        this.pendingAuthoritativeTransform = null;
        // Blend visibly from the predicted to the authoritative transform when they differ.
        if (this.predictionInitialized && !RalriLioEntity.isClose(this.predictedCurrent, target)) {
            this.reconcileFrom = this.predictedCurrent;
            this.reconcileTo = target;
            this.reconcileStartMs = System.currentTimeMillis();
            this.reconcileActive = true;
            this.predictionInitialized = false;
            this.flushPendingTrackedPayload();
            return;
        }
        this.predictionInitialized = false;
        this.predictedPrev = target;
        this.predictedCurrent = target;
        this.reconcileActive = false;
        this.flushPendingTrackedPayload();
    }

    /**
     * Fraction of PREDICTION_RECONCILE_MS that has elapsed, clamped to 0..1; 30 ms gives 0.2.
     */
    private float blendProgress() {
        return class_3532.method_15363((float)(System.currentTimeMillis() - this.reconcileStartMs) / PREDICTION_RECONCILE_MS, 0.0f, 1.0f);
    }

    /**
     * Sets prev and current to the same transform, so no interpolation runs from an old value.
     */
    private void forceAuthoritativeSnapshot(TransformD target) {
        TransformD safe = target != null ? target : TransformD.DEFAULT;
        this.prevTransform = safe;
        this.currentTransform = safe;
        this.transformInitialized = true;
        this.lastTransformUpdateTick = this.method_73183().method_75260();
        RalriLioEntity.this.updateHitboxFromTransform(safe);
    }

    /**
     * Ends the blend first, so the held payload applied next goes through updateTransformSnapshot
     * as a normal snapshot. A transform that was held during the blend and differs from the blend
     * target then becomes current at once, with no second blend; otherwise the blend target is
     * returned.
     */
    private TransformD settleAfterReconcile(TransformD base) {
        this.reconcileActive = false;
        this.flushPendingTrackedPayload();
        if (this.pendingAuthoritativeTransform != null && !RalriLioEntity.isClose(this.pendingAuthoritativeTransform, this.reconcileTo)) {
            TransformD pending = this.pendingAuthoritativeTransform;
            this.pendingAuthoritativeTransform = null;
            this.prevTransform = this.currentTransform;
            this.currentTransform = pending;
            return pending;
        }
        this.pendingAuthoritativeTransform = null;
        return this.reconcileTo != null ? this.reconcileTo : base;
    }

    /**
     * Clears the field before applying, so each held payload is applied at most once.
     */
    private void flushPendingTrackedPayload() {
        if (this.pendingTrackedPayload == null) {
            return;
        }
        String payload = this.pendingTrackedPayload;
        this.pendingTrackedPayload = null;
        this.applyTrackedPayload(payload);
    }

    /**
     * Decodes with the entity's registries, restores omitted structure data, resyncs gravity,
     * nametag and hitbox, and routes the transform through updateTransformSnapshot. Entity angles
     * follow the record only when no prediction or blend is running, so local edits keep their
     * orientation. Stacks are not touched here; they arrive in their own tracked slots.
     */
    private void applyTrackedPayload(String payload) {
        RalriLioData before = this.data;
        this.data = this.resolveClientStructureData(RalriLioEntity.decodeData(payload, this.method_56673()), before);
        this.syncGravityModifierState();
        if (!this.predictionActive && !this.reconcileActive) {
            this.syncRotationFromData();
        }
        this.syncNametagFromData();
        this.updateHitboxFromTransform();
        this.updateTransformSnapshot(this.data.transform());
    }

    // Synced structure payloads may omit the inline structure; restore it from the previous data or local storage.
    private RalriLioData resolveClientStructureData(RalriLioData decoded, RalriLioData previous) {
        if (!this.method_73183().method_8608()) {
            return decoded;
        }
        if (decoded == null || decoded.model() == null) {
            return decoded;
        }
        ModelData model = decoded.model();
        if (!"structure".equalsIgnoreCase(model.type())) {
            return decoded;
        }
        StructureNpcData decodedStructure = model.structureData();
        // Order of sources: the payload's own structure, then the previous record's if it is a
        // structure with the same id (case-insensitive), then local StructureNpcStorage entries.
        if (decodedStructure != null && !decodedStructure.isEmpty()) {
            return decoded;
        }
        String structureId = model.entityId();
        StructureNpcData previousStructure = RalriLioEntity.resolvePreviousStructureData(previous, structureId);
        if (previousStructure != null && !previousStructure.isEmpty()) {
            return RalriLioEntity.withModel(decoded, model.withStructureData(previousStructure));
        }
        StructureNpcData localStructure = RalriLioEntity.resolveLocalStructureData(structureId);
        if (localStructure != null && !localStructure.isEmpty()) {
            return RalriLioEntity.withModel(decoded, model.withStructureData(localStructure));
        }
        return decoded;
    }

    private static RalriLioData withModel(RalriLioData data, ModelData model) {
        if (data == null) {
            return RalriLioData.DEFAULT;
        }
        return new RalriLioData(data.dataVersion(), data.transform(), model != null ? model : ModelData.DEFAULT, data.appearance(), data.pose(), data.equipment(), data.animationStates(), data.visualModifiers());
    }

    private static StructureNpcData resolvePreviousStructureData(RalriLioData previous, String structureId) {
        if (previous == null || previous.model() == null || structureId == null) {
            return null;
        }
        ModelData previousModel = previous.model();
        if (!"structure".equalsIgnoreCase(previousModel.type()) || !structureId.equalsIgnoreCase(previousModel.entityId())) {
            return null;
        }
        return previousModel.structureData();
    }

    /**
     * Searches the client's stored structures by id, ignoring case. A failing lookup is logged and
     * treated as not found.
     */
    private static StructureNpcData resolveLocalStructureData(String structureId) {
        class_310 client = class_310.method_1551();
        if (client == null || structureId == null || structureId.isBlank()) {
            return null;
        }
        try {
            for (StructureNpcStorage.Entry entry : StructureNpcStorage.list(client)) {
                if (entry == null || !entry.id().equalsIgnoreCase(structureId)) {
                    continue;
                }
                return entry.data();
            }
        }
        catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to resolve local PropNPC data for {}.", structureId, ex);
        }
        return null;
    }

    /**
     * A null on either side counts as close. Position is compared in blocks, so the limit is 0.16
     * model units and a gap of 0.1 units (0.00625 blocks) is close. Rotation is compared per axis
     * after method_15393, scale per component, and linkedScale on its own.
     */
    private static boolean isClose(TransformD a, TransformD b) {
        if (a == null || b == null) {
            return true;
        }
        Double3 posA = a.pos();
        Double3 posB = b.pos();
        double dx = (posA.x() - posB.x()) / PREDICTION_MODEL_UNITS_PER_BLOCK;
        double dy = (posA.y() - posB.y()) / PREDICTION_MODEL_UNITS_PER_BLOCK;
        double dz = (posA.z() - posB.z()) / PREDICTION_MODEL_UNITS_PER_BLOCK;
        double posDistSq = dx * dx + dy * dy + dz * dz;
        if (posDistSq > (double)(PREDICTION_SNAP_POS_BLOCKS * PREDICTION_SNAP_POS_BLOCKS)) {
            return false;
        }
        Float3 rotA = a.rot();
        Float3 rotB = b.rot();
        float rotDx = Math.abs(class_3532.method_15393(rotA.x() - rotB.x()));
        float rotDy = Math.abs(class_3532.method_15393(rotA.y() - rotB.y()));
        float rotDz = Math.abs(class_3532.method_15393(rotA.z() - rotB.z()));
        if (rotDx > PREDICTION_SNAP_ROT_DEG || rotDy > PREDICTION_SNAP_ROT_DEG || rotDz > PREDICTION_SNAP_ROT_DEG) {
            return false;
        }
        Float3 scaleA = a.scale();
        Float3 scaleB = b.scale();
        float scaleDx = Math.abs(scaleA.x() - scaleB.x());
        float scaleDy = Math.abs(scaleA.y() - scaleB.y());
        float scaleDz = Math.abs(scaleA.z() - scaleB.z());
        if (scaleDx > PREDICTION_SNAP_SCALE || scaleDy > PREDICTION_SNAP_SCALE || scaleDz > PREDICTION_SNAP_SCALE) {
            return false;
        }
        float linkedDelta = Math.abs(a.linkedScale() - b.linkedScale());
        return linkedDelta <= PREDICTION_SNAP_SCALE;
    }

    /**
     * A null a gives b, or DEFAULT; a null b gives a; t at or beyond its ends returns that end.
     * Positions, scales and linked scale blend linearly, and angles blend along method_15393(b -
     * a). At t 0.5 between pos.y 0 and 16 the result is 8.
     */
    private static TransformD lerpTransform(TransformD a, TransformD b, float t) {
        if (a == null) {
            return b != null ? b : TransformD.DEFAULT;
        }
        if (b == null) {
            return a;
        }
        if (t <= 0.0f) {
            return a;
        }
        if (t >= 1.0f) {
            return b;
        }
        Double3 posA = a.pos();
        Double3 posB = b.pos();
        Double3 pos = new Double3(RalriLioEntity.lerpDouble(posA.x(), posB.x(), t), RalriLioEntity.lerpDouble(posA.y(), posB.y(), t), RalriLioEntity.lerpDouble(posA.z(), posB.z(), t));
        Float3 rotA = a.rot();
        Float3 rotB = b.rot();
        Float3 rot = new Float3(RalriLioEntity.lerpAngle(rotA.x(), rotB.x(), t), RalriLioEntity.lerpAngle(rotA.y(), rotB.y(), t), RalriLioEntity.lerpAngle(rotA.z(), rotB.z(), t));
        Float3 scaleA = a.scale();
        Float3 scaleB = b.scale();
        Float3 scale = new Float3(RalriLioEntity.lerpFloat(scaleA.x(), scaleB.x(), t), RalriLioEntity.lerpFloat(scaleA.y(), scaleB.y(), t), RalriLioEntity.lerpFloat(scaleA.z(), scaleB.z(), t));
        float linkedScale = RalriLioEntity.lerpFloat(a.linkedScale(), b.linkedScale(), t);
        return new TransformD(pos, rot, scale, linkedScale);
    }

    private static String debugSlotSummary(RalriLioData data, String slotId) {
        if (data == null || data.equipment() == null) {
            return slotId + "{state=0,stack=empty}";
        }
        EquipmentSlotData slot = data.equipment().getSlot(slotId);
        if (slot == null) {
            return slotId + "{state=0,stack=empty}";
        }
        return slotId + "{state=" + slot.stateIndex() + ",stack=" + RalriLioEntity.debugStackSummary(slot.item()) + "}";
    }

    private static String debugStackSummary(class_1799 stack) {
        class_1799 safe = stack != null ? stack : class_1799.field_8037;
        String itemId = safe.method_7960() ? "empty" : class_7923.field_41178.method_10221(safe.method_7909()).toString();
        int componentsHash;
        try {
            componentsHash = Objects.hashCode(safe.method_57353());
        }
        catch (RuntimeException ex) {
            componentsHash = 0;
        }
        return String.format(Locale.ROOT, "%s[count=%d,compHash=%d,identity=%d]", itemId, safe.method_7947(), componentsHash, System.identityHashCode(safe));
    }

    private static double lerpDouble(double a, double b, float t) {
        return a + (b - a) * (double)t;
    }

    private static float lerpFloat(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float lerpAngle(float a, float b, float t) {
        return a + class_3532.method_15393(b - a) * t;
    }

    static {
        SYNCED_NBT = class_2945.method_12791(RalriLioEntity.class, class_2943.field_13326);
        EQUIPPED_HEAD = class_2945.method_12791(RalriLioEntity.class, class_2943.field_13322);
        EQUIPPED_CHEST = class_2945.method_12791(RalriLioEntity.class, class_2943.field_13322);
        EQUIPPED_LEGS = class_2945.method_12791(RalriLioEntity.class, class_2943.field_13322);
        EQUIPPED_FEET = class_2945.method_12791(RalriLioEntity.class, class_2943.field_13322);
        EQUIPPED_MAINHAND = class_2945.method_12791(RalriLioEntity.class, class_2943.field_13322);
        EQUIPPED_OFFHAND = class_2945.method_12791(RalriLioEntity.class, class_2943.field_13322);
        ELYTRA_STAGE = class_2945.method_12791(RalriLioEntity.class, class_2943.field_13320);
        // Default box is 0.6 × 1.8 × 0.6 from the feet up. Block models get a unit cube, and item
        // models a box 0.7 wide and 0.7 tall that starts 0.15 above the base.
        DEFAULT_HITBOX_LOCAL_BOUNDS = new class_238(-DEFAULT_HITBOX_HALF_WIDTH, 0.0, -DEFAULT_HITBOX_HALF_WIDTH, DEFAULT_HITBOX_HALF_WIDTH, DEFAULT_HITBOX_HEIGHT, DEFAULT_HITBOX_HALF_WIDTH);
        BLOCK_MODEL_LOCAL_BOUNDS = new class_238(-0.5, 0.0, -0.5, 0.5, 1.0, 0.5);
        ITEM_MODEL_LOCAL_BOUNDS = new class_238(-0.35, 0.15, -0.35, 0.35, 0.85, 0.35);
        // Starts false, so the first custom-model hitbox lookup loads the registries.
        customHitboxRegistryBootstrapped = false;
    }
}
