/*
 * Keeps the state of an NPC frozen into a block: its data, yaw, offsets, the block and
 * block-entity NBT it displaced, nested passengers, an optional id and a preview setting, and
 * every setter raises a version counter that readers can compare to spot changes. On each server
 * tick the FACING property is brought in line with the yaw, pending crowd operations are applied
 * and, when gravity is on, every field is carried down to a cell found by scanning beneath, with
 * the old cell restored to whatever it displaced. Loading and saving use the key constants below,
 * with passengers written recursively inside an "items" compound. Instances that pass the
 * registration check sit in a weakly held static set so their render data can be invalidated
 * together, and getRenderData flattens the data into a FrozenNpcRenderData or returns EMPTY when
 * the model cannot be chunk-meshed.
 */
package com.ralrilio.entity;

import com.ralrilio.RalriLioMod;
import com.ralrilio.api.tint.NpcTintContext;
import com.ralrilio.api.tint.NpcTintResolver;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.bones.BoneResolver;
import com.ralrilio.client.MobAnimationCatalog;
import com.ralrilio.client.RalriLioDeactivatorState;
import com.ralrilio.client.frozen.EquipmentTextureResolver;
import com.ralrilio.client.frozen.FrozenNpcRenderData;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.CrowdRegistryState;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.FrozenNpcRegistryState;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.PoseParts;
import com.ralrilio.data.SkinData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.network.FrozenBlocksMovedPayload;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_11352;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.class_8942;
import net.minecraft.class_9334;

/**
 * Block entity storing frozen NPC data and offset state.
 */
public class FrozenNpcBlockEntity extends class_2586 {

    /**
     * Represents a frozen NPC passenger with its transformation data and any
     * nested passengers.
     */
    public record FrozenPassenger(
            RalriLioData npcData,
            float yRotation,
            float offsetX,
            float offsetY,
            float offsetZ,
            List<FrozenPassenger> passengers) {
        /**
         * A null list becomes List.of() and any other list is copied with List.copyOf, so each
         * record holds an unmodifiable list that later edits to the caller's list cannot reach;
         * List.copyOf also throws NullPointerException when the list holds a null passenger.
         */
        public FrozenPassenger {
            passengers = passengers != null ? List.copyOf(passengers) : List.of();
        }

        /**
         * Builds a passenger with no nested passengers by passing List.of() to the canonical
         * constructor.
         */
        public FrozenPassenger(
                RalriLioData npcData,
                float yRotation,
                float offsetX,
                float offsetY,
                float offsetZ) {
            this(npcData, yRotation, offsetX, offsetY, offsetZ, List.of());
        }
    }

    /**
     * The same key names serve the block entity's own fields and each passenger tag written by
     * passengersToNbt, so changing any value stops earlier saved data from being read back under
     * that key.
     */
    private static final String NPC_DATA_KEY = "npc_data";
    private static final String Y_ROTATION_KEY = "y_rotation";
    private static final String OFFSET_X_KEY = "offset_x";
    private static final String OFFSET_Y_KEY = "offset_y";
    private static final String OFFSET_Z_KEY = "offset_z";
    private static final String REPLACED_BLOCK_KEY = "replaced_block";
    private static final String REPLACED_BLOCK_ENTITY_KEY = "replaced_block_entity";
    private static final String PASSENGERS_KEY = "passengers";
    private static final String NPC_ID_KEY = "npc_id";
    private static final String PREVIEW_ENABLED_KEY = "preview_enabled";
    private static final String PREVIEW_BLOCK_KEY = "preview_block";
    private static final String PREVIEW_HEIGHT_KEY = "preview_height";
    /**
     * Every height stored or returned goes through clampPreviewHeight, which keeps it between
     * these two bounds inclusive.
     */
    public static final int DEFAULT_PREVIEW_HEIGHT = 2;
    public static final int MIN_PREVIEW_HEIGHT = 1;
    public static final int MAX_PREVIEW_HEIGHT = 16;
    /**
     * Weakly keyed, so an instance that is no longer referenced drops out even if method_11012
     * never runs; every read and write synchronizes on the set itself, and readers take a copy
     * under the lock.
     */
    private static final Set<FrozenNpcBlockEntity> LOADED_CLIENT_BLOCKS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Setters and the loader replace null with DEFAULT, so this field is never null through them;
     * isGravityEnabled compares against DEFAULT by identity.
     */
    private RalriLioData npcData = RalriLioData.DEFAULT;
    private float yRotation;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private class_2680 replacedBlockState = null; // Block that was replaced by this frozen NPC
    private class_2487 replacedBlockEntityNbt = null; // Preserve chest/barrel/etc. contents as NBT
    private List<FrozenPassenger> passengers = List.of(); // Contained frozen NPCs
    /**
     * Null means no stored id; getEffectiveNpcId then derives one, and method_11007 writes the id
     * only when it is set.
     */
    private UUID npcId;
    private boolean previewEnabled;
    /**
     * Starts at the same fallback state that getPreviewBlockState and sanitizePreviewBlockState
     * use.
     */
    private class_2680 previewBlockState = class_2246.field_10340.method_9564();
    private int previewHeight = DEFAULT_PREVIEW_HEIGHT;
    /**
     * Only ever incremented, by every setter, by invalidateRenderData and at the end of each load;
     * a caller can keep the value next to anything it built from this entity and rebuild when the
     * number differs.
     */
    private long dataVersion;

    public FrozenNpcBlockEntity(class_2338 pos, class_2680 state) {
        super(RalriLioMod.FROZEN_NPC_BLOCK_ENTITY_TYPE, pos, state);
    }

    public long getDataVersion() {
        return this.dataVersion;
    }

    public UUID getNpcId() {
        return this.npcId;
    }

    /**
     * Without a stored id, a name-based UUID is derived from the world id and block position, so
     * the same block gets the same id on every load. The key looks like "ralrilio:frozen:<world
     * id>:10,64,-3". The derived id changes when the block moves, and it differs before a world is
     * attached, when "unknown" is used.
     */
    public UUID getEffectiveNpcId() {
        // A stored id always wins, so an id set through setNpcId survives moves and gravity, since
        // moveForGravity copies it to the new block entity.
        if (this.npcId != null) return this.npcId;
        String worldId = this.field_11863 != null ? this.field_11863.method_27983().method_29177().toString() : "unknown";
        String key = "ralrilio:frozen:" + worldId + ":" + this.field_11867.method_10263() + "," + this.field_11867.method_10264() + "," + this.field_11867.method_10260();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null is accepted and makes getEffectiveNpcId fall back to the derived id; the version is
     * bumped either way.
     */
    public void setNpcId(UUID npcId) {
        this.npcId = npcId;
        this.bumpDataVersion();
    }

    private void bumpDataVersion() {
        this.dataVersion++;
    }

    /**
     * Touches no data: raising the version is enough to make anything compared against
     * getDataVersion count as out of date.
     */
    public void invalidateRenderData() {
        this.bumpDataVersion();
    }

    /**
     * The set is copied under its lock and walked outside it, so method_8413 calls never run while
     * the lock is held, and registration or removal during the loop cannot disturb the iteration.
     */
    public static void invalidateLoadedClientRenderData() {
        List<FrozenNpcBlockEntity> blocks;
        synchronized (LOADED_CLIENT_BLOCKS) {
            blocks = List.copyOf(LOADED_CLIENT_BLOCKS);
        }
        for (FrozenNpcBlockEntity blockEntity : blocks) {
            // Skips entries with method_11015 set, with no attached world, or whose world fails
            // method_8608, the same conditions under which updateLoadedClientRegistration would
            // have removed them.
            if (blockEntity == null || blockEntity.method_11015() || blockEntity.field_11863 == null || !blockEntity.field_11863.method_8608()) {
                continue;
            }
            blockEntity.invalidateRenderData();
            class_2680 state = blockEntity.method_11010();
            // Passing the current state as both old and new state with flag 3 announces a change
            // without altering the block.
            blockEntity.field_11863.method_8413(blockEntity.field_11867, state, state, 3);
        }
    }

    /**
     * Runs the registration after super.method_31662 so the world it checks is the one just set.
     */
    @Override
    public void method_31662(class_1937 world) {
        super.method_31662(world);
        this.updateLoadedClientRegistration();
    }

    /**
     * Also re-registers after super.method_10996, so the set membership follows the state of
     * method_11015 in both directions.
     */
    @Override
    public void method_10996() {
        super.method_10996();
        this.updateLoadedClientRegistration();
    }

    /**
     * Leaves the set before super.method_11012 runs, so invalidateLoadedClientRenderData no longer
     * finds this instance.
     */
    @Override
    public void method_11012() {
        synchronized (LOADED_CLIENT_BLOCKS) {
            LOADED_CLIENT_BLOCKS.remove(this);
        }
        super.method_11012();
    }

    /**
     * Performs two separate registrations: with a class_3218 world and method_11015 unset, it
     * reports its position through RalriLioMod.registerLoadedFrozenNpcBlock; then it adds itself
     * to LOADED_CLIENT_BLOCKS only when a world is attached, method_8608 holds and method_11015 is
     * unset, and removes itself in every other case.
     */
    private void updateLoadedClientRegistration() {
        if (this.field_11863 instanceof class_3218 serverWorld && !this.method_11015()) {
            RalriLioMod.registerLoadedFrozenNpcBlock(serverWorld, this.field_11867);
        }
        synchronized (LOADED_CLIENT_BLOCKS) {
            if (this.field_11863 != null && this.field_11863.method_8608() && !this.method_11015()) {
                LOADED_CLIENT_BLOCKS.add(this);
            } else {
                LOADED_CLIENT_BLOCKS.remove(this);
            }
        }
    }

    public RalriLioData getNpcData() {
        return this.npcData;
    }

    public void setNpcData(RalriLioData npcData) {
        // Null becomes DEFAULT, which isGravityEnabled treats as having gravity off.
        this.npcData = npcData != null ? npcData : RalriLioData.DEFAULT;
        this.bumpDataVersion();
    }

    public float getYRotation() {
        return this.yRotation;
    }

    /**
     * Stores the yaw and bumps the version before updating FACING, so the block-state write inside
     * syncFacingToBlockState already sees the new yaw.
     */
    public void setYRotation(float yRotation) {
        this.yRotation = yRotation;
        this.bumpDataVersion();
        this.syncFacingToBlockState();
    }

    /**
     * Sync the block-state FACING property with the block-entity yRotation.
     * Called whenever yRotation changes so the placed block's orientation
     * matches the frozen NPC rotation.
     */
    private void syncFacingToBlockState() {
        // Does nothing without a world or when method_8608 holds, so only the other side writes
        // the block state; serverTick repairs any mismatch left here on its next run.
        if (this.field_11863 == null || this.field_11863.method_8608()) return;
        class_2350 newFacing = yRotationToFacing(this.yRotation);
        class_2680 current = this.method_11010();
        // Blocks whose state lacks FACING are left alone, and an unchanged facing skips
        // method_8652, so no block update fires when the yaw changes within one quarter.
        if (current == null || !current.method_28498(FrozenNpcBlock.FACING)) return;
        if (current.method_11654(FrozenNpcBlock.FACING) == newFacing) return;
        this.field_11863.method_8652(this.field_11867, current.method_11657(FrozenNpcBlock.FACING, newFacing), 3);
    }

    /** Convert yaw (degrees, 0 = south, 90 = west) to cardinal direction. */
    private static class_2350 yRotationToFacing(float yaw) {
        // The double modulo maps any yaw into [0, 360): for -90, -90 % 360 is -90, +360 gives 270,
        // and 270 % 360 stays 270. Math.round then picks the nearest quarter, rounding halves up,
        // and the % 4 sends 360-adjacent values back to 0: 270/90 = 3 gives the default case,
        // 315/90 = 3.5 rounds to 4 and becomes 0, 44.9 gives 0 and 45 gives 1.
        float wrapped = ((yaw % 360f) + 360f) % 360f;
        int quarter = Math.round(wrapped / 90f) % 4;
        return switch (quarter) {
            case 0 -> class_2350.field_11035; // South
            case 1 -> class_2350.field_11039; // West
            case 2 -> class_2350.field_11043; // North
            default -> class_2350.field_11034; // East
        };
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    public float getOffsetZ() {
        return this.offsetZ;
    }

    /**
     * Offsets have no block-state counterpart, so unlike setYRotation there is no FACING sync.
     */
    public void setOffset(float x, float y, float z) {
        this.offsetX = x;
        this.offsetY = y;
        this.offsetZ = z;
        this.bumpDataVersion();
    }

    /**
     * Get the block state that was replaced by this frozen NPC.
     * Returns null if no block was tracked.
     */
    public class_2680 getReplacedBlockState() {
        return this.replacedBlockState;
    }

    /**
     * Store the block state that was replaced when placing this frozen NPC.
     * Used to restore the original block when the frozen NPC leaves its position.
     */
    public void setReplacedBlockState(class_2680 state) {
        // Null or a state for which method_26215 holds both count as nothing to restore in
        // hasReplacedBlock, method_11007 and moveForGravity.
        this.replacedBlockState = state;
        this.bumpDataVersion();
    }

    public class_2487 getReplacedBlockEntityNbt() {
        return this.replacedBlockEntityNbt;
    }

    public void setReplacedBlockEntityNbt(class_2487 nbt) {
        // Kept as given and written back unchanged under REPLACED_BLOCK_ENTITY_KEY; moveForGravity
        // loads it into the block entity of the restored block.
        this.replacedBlockEntityNbt = nbt;
        this.bumpDataVersion();
    }

    /**
     * Check if this frozen NPC has a replaced block to restore.
     */
    public boolean hasReplacedBlock() {
        // Also false for a stored state that passes method_26215, matching the check that
        // method_11007 makes before saving it.
        return this.replacedBlockState != null && !this.replacedBlockState.method_26215();
    }

    /**
     * Returns an unmodifiable copy taken under the lock, so callers can iterate it freely while
     * instances register or leave.
     */
    public static List<FrozenNpcBlockEntity> getLoadedClientBlocksSnapshot() {
        synchronized (LOADED_CLIENT_BLOCKS) {
            return List.copyOf(LOADED_CLIENT_BLOCKS);
        }
    }

    public boolean isPreviewEnabled() {
        return this.previewEnabled;
    }

    public class_2680 getPreviewBlockState() {
        // Falls back to the default state for a null or method_26215 state, so callers always get
        // a usable state.
        return this.previewBlockState != null && !this.previewBlockState.method_26215()
                ? this.previewBlockState
                : class_2246.field_10340.method_9564();
    }

    public int getPreviewHeight() {
        // Clamped on read as well, so the result stays within MIN_PREVIEW_HEIGHT to
        // MAX_PREVIEW_HEIGHT whatever the field holds.
        return clampPreviewHeight(this.previewHeight);
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
        this.bumpDataVersion();
    }

    public void setPreviewBlockState(class_2680 previewBlockState) {
        this.previewBlockState = sanitizePreviewBlockState(previewBlockState);
        this.bumpDataVersion();
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = clampPreviewHeight(previewHeight);
        this.bumpDataVersion();
    }

    /**
     * Sets all three preview fields with one version bump instead of the three that the single
     * setters would cause.
     */
    public void setPreviewState(boolean enabled, class_2680 blockState, int height) {
        this.previewEnabled = enabled;
        this.previewBlockState = sanitizePreviewBlockState(blockState);
        this.previewHeight = clampPreviewHeight(height);
        this.bumpDataVersion();
    }

    /**
     * For example 0 becomes 1, 20 becomes 16 and 5 stays 5.
     */
    public static int clampPreviewHeight(int height) {
        return Math.max(MIN_PREVIEW_HEIGHT, Math.min(MAX_PREVIEW_HEIGHT, height));
    }

    private static class_2680 sanitizePreviewBlockState(class_2680 state) {
        // Null and method_26215 states both become the default state, so a preview never stores an
        // empty state.
        return state == null || state.method_26215() ? class_2246.field_10340.method_9564() : state;
    }

    /**
     * Get the list of frozen NPC passengers contained within.
     */
    public List<FrozenPassenger> getPassengers() {
        return this.passengers;
    }

    /**
     * Set the passengers list (full replacement).
     */
    public void setPassengers(List<FrozenPassenger> passengers) {
        // Copied like the record's passenger list: null gives List.of(), and later edits to the
        // argument do not reach this entity.
        this.passengers = passengers != null ? List.copyOf(passengers) : List.of();
        this.bumpDataVersion();
    }

    /**
     * Add a passenger to this frozen NPC.
     */
    public void addPassenger(FrozenPassenger passenger) {
        // Copy-on-write: a new unmodifiable list replaces the old one, so a list returned earlier
        // by getPassengers never changes; List.copyOf throws if passenger is null.
        List<FrozenPassenger> list = new ArrayList<>(this.passengers);
        list.add(passenger);
        this.passengers = List.copyOf(list);
        this.bumpDataVersion();
    }

    /**
     * Remove a passenger by index.
     */
    public void removePassenger(int index) {
        // An index outside 0 to size-1 is ignored without error and without bumping the version.
        if (index < 0 || index >= this.passengers.size()) {
            return;
        }
        List<FrozenPassenger> list = new ArrayList<>(this.passengers);
        list.remove(index);
        this.passengers = List.copyOf(list);
        this.bumpDataVersion();
    }

    /**
     * Check if this frozen NPC has any passengers.
     */
    public boolean hasPassengers() {
        return !this.passengers.isEmpty();
    }

    private boolean isGravityEnabled() {
        // The identity check means only the DEFAULT instance itself short-circuits; other data
        // goes on to the visualModifiers check.
        if (this.npcData == null || this.npcData == RalriLioData.DEFAULT) {
            return false;
        }
        VisualModifiers modifiers = this.npcData.visualModifiers();
        return modifiers != null && modifiers.gravityEnabled();
    }

    /**
     * Runs in a fixed order: facing repair, then crowd operations, then gravity, and the last two
     * may end the tick early.
     */
    public static void serverTick(class_1937 world, class_2338 pos, class_2680 state,
            FrozenNpcBlockEntity be) {
        // Keep the block-state FACING in line with the stored yRotation.
        class_2350 expected = yRotationToFacing(be.yRotation);
        // Uses flag 3, like the other block-state writes in this class, and writes only when the
        // facing differs.
        if (state.method_28498(FrozenNpcBlock.FACING)
                && state.method_11654(FrozenNpcBlock.FACING) != expected) {
            world.method_8652(pos, state.method_11657(FrozenNpcBlock.FACING, expected), 3);
        }

        // A crowd operation may have replaced this block; when the cell no longer holds a
        // FrozenNpcBlockEntity the tick stops, so be is not moved after it has left the world.
        if (RalriLioMod.applyPendingCrowdOperations(world, be)) {
            class_2586 currentBlockEntity = world.method_8321(pos);
            if (!(currentBlockEntity instanceof FrozenNpcBlockEntity)) {
                return;
            }
        }

        // With gravity off, nothing else happens after facing repair and crowd operations.
        if (!be.isGravityEnabled()) {
            return;
        }

        // The target is the position method_10084 gives from the first support below; when that
        // equals pos, the NPC is already resting and nothing moves, and null means no support was
        // found down to the world's minimum height.
        class_2338 targetPos = findGravitySnapTarget(world, pos);
        if (targetPos == null || targetPos.equals(pos)) {
            return;
        }

        moveForGravity(world, pos, state, be, targetPos);
    }

    private static class_2338 findGravitySnapTarget(class_1937 world, class_2338 pos) {
        // Scans the column from one cell below pos down to method_31607 inclusive, reusing one
        // mutable probe; the first state that passes neither method_26215 nor method_45474 is
        // taken as support, and the result is turned into an immutable position with method_10062,
        // since the probe keeps changing.
        class_2338.class_2339 probe = pos.method_25503();
        int minY = world.method_31607();
        for (int y = pos.method_10264() - 1; y >= minY; y--) {
            probe.method_10103(pos.method_10263(), y, pos.method_10260());
            class_2680 supportState = world.method_8320(probe);
            if (!supportState.method_26215() && !supportState.method_45474()) {
                return probe.method_10084().method_10062();
            }
        }
        return null;
    }

    private static void moveForGravity(
            class_1937 world,
            class_2338 sourcePos,
            class_2680 sourceState,
            FrozenNpcBlockEntity be,
            class_2338 targetPos) {
        // A frozen NPC already at the target blocks the move entirely, so two never merge into one
        // cell.
        if (world.method_8320(targetPos).method_26204() instanceof FrozenNpcBlock) {
            return;
        }

        // Every field is read before any world write; preview values come through the getters, so
        // they are already sanitized and clamped when copied.
        RalriLioData data = be.npcData;
        float yRot = be.yRotation;
        float ox = be.offsetX;
        float oy = be.offsetY;
        float oz = be.offsetZ;
        List<FrozenPassenger> savedPassengers = be.passengers;
        class_2680 savedReplacedBlock = be.replacedBlockState;
        class_2487 savedReplacedBeNbt = be.replacedBlockEntityNbt;
        UUID savedNpcId = be.npcId;
        boolean savedPreviewEnabled = be.previewEnabled;
        class_2680 savedPreviewState = be.getPreviewBlockState();
        int savedPreviewHeight = be.getPreviewHeight();
        class_2680 targetExisting = world.method_8320(targetPos);
        // Whatever occupies the target becomes the new block's replaced state, so the same restore
        // logic can put it back when the NPC moves again; a method_26215 state is stored as null.
        class_2680 savedTarget = targetExisting.method_26215() || (targetExisting.method_26204() instanceof FrozenNpcBlock)
                ? null
                : targetExisting;
        class_2487 savedTargetBeNbt = null;
        if (savedTarget != null && world.method_8321(targetPos) instanceof class_2586 targetBe) {
            // The target's block entity is serialized with the world's registries before the cell
            // is overwritten, so its contents can be restored later.
            savedTargetBeNbt = targetBe.method_38244(world.method_30349());
        }

        world.method_8501(targetPos, RalriLioMod.FROZEN_NPC_BLOCK.method_9564());
        // When no FrozenNpcBlockEntity appears at the target, the original state and its
        // block-entity NBT are written back and the source cell is left untouched, so a failed
        // move loses nothing.
        if (!(world.method_8321(targetPos) instanceof FrozenNpcBlockEntity newBe)) {
            world.method_8501(targetPos, targetExisting);
            if (savedTargetBeNbt != null && world.method_8321(targetPos) instanceof class_2586 restoredTargetBe) {
                restoredTargetBe.method_58690(
                        class_11352.method_71417(class_8942.field_60348, world.method_30349(), savedTargetBeNbt));
            }
            return;
        }

        // Each setter bumps newBe's version; setYRotation also writes FACING on the server side,
        // and the NPC id moves with the data, so an id stored here keeps the same value after the
        // fall.
        newBe.setNpcData(data);
        newBe.setNpcId(savedNpcId);
        newBe.setYRotation(yRot);
        newBe.setOffset(ox, oy, oz);
        newBe.setPassengers(savedPassengers);
        newBe.setPreviewState(savedPreviewEnabled, savedPreviewState, savedPreviewHeight);
        newBe.setReplacedBlockState(savedTarget);
        newBe.setReplacedBlockEntityNbt(savedTargetBeNbt);
        // method_5431 is called once after all setters, then method_8413 reports the change from
        // the target's previous state to the new one.
        newBe.method_5431();
        world.method_8413(targetPos, targetExisting, world.method_8320(targetPos), 3);

        // The source cell gets back the block this NPC displaced, or the default state of
        // class_2246.field_10124 when none was stored.
        class_2680 restoreState = savedReplacedBlock == null || savedReplacedBlock.method_26215()
                ? class_2246.field_10124.method_9564()
                : savedReplacedBlock;
        world.method_8501(sourcePos, restoreState);
        // The saved NBT goes into whatever block entity the restored state creates, if any.
        if (savedReplacedBeNbt != null && world.method_8321(sourcePos) instanceof class_2586 restoredBe) {
            restoredBe.method_58690(
                    class_11352.method_71417(class_8942.field_60348, world.method_30349(), savedReplacedBeNbt));
        }
        // Reports the source cell's change from the frozen NPC state to the restored one with flag
        // 3.
        world.method_8413(sourcePos, sourceState, world.method_8320(sourcePos), 3);

        // As after a move from the editor's Blocks tab: the old cell leaves the frozen NPC index and
        // its crowd, the new one joins them with its NPC's data, the index is sent again and the
        // world's players hear of the move, so an editor's selection follows the block.
        if (world instanceof class_3218 serverWorld) {
            CrowdRegistryState.get(serverWorld).removeFrozenMember(sourcePos);
            FrozenNpcRegistryState.get(serverWorld).remove(sourcePos);
            RalriLioMod.registerLoadedFrozenNpcBlock(serverWorld, targetPos);
            RalriLioMod.syncFrozenNpcIndex(serverWorld);
            FrozenBlocksMovedPayload moved = new FrozenBlocksMovedPayload(List.of(sourcePos), List.of(targetPos));
            // Every player in method_18456 receives the same payload, listing one source and one
            // target.
            serverWorld.method_18456().forEach(player -> ServerPlayNetworking.send(player, moved));
        }
    }

    /**
     * Serialize passengers list to NBT (recursive for nested passengers).
     */
    public static class_2499 passengersToNbt(List<FrozenPassenger> passengers, class_7225.class_7874 registries) {
        // Writes each passenger as its own compound; the nested key is omitted when a passenger
        // has none, and passengersFromNbt then reads that as an empty list. Recursion goes as deep
        // as the passenger nesting.
        class_2499 list = new class_2499();
        for (FrozenPassenger p : passengers) {
            class_2487 tag = new class_2487();
            tag.method_10566(NPC_DATA_KEY, p.npcData().toNbt(registries));
            tag.method_10548(Y_ROTATION_KEY, p.yRotation());
            tag.method_10548(OFFSET_X_KEY, p.offsetX());
            tag.method_10548(OFFSET_Y_KEY, p.offsetY());
            tag.method_10548(OFFSET_Z_KEY, p.offsetZ());
            // Recursively save nested passengers list
            if (!p.passengers().isEmpty()) {
                tag.method_10566(PASSENGERS_KEY, passengersToNbt(p.passengers(), registries));
            }
            list.add(tag);
        }
        return list;
    }

    /**
     * Deserialize passengers list from NBT (recursive for nested passengers).
     */
    public static List<FrozenPassenger> passengersFromNbt(
            class_2499 list,
            class_7225.class_7874 registries) {
        // Null and empty lists both give List.of().
        if (list == null || list.isEmpty()) {
            return List.of();
        }
        List<FrozenPassenger> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Elements for which method_10602 yields nothing are skipped, so a malformed element
            // drops one passenger rather than the whole list.
            class_2487 tag = list.method_10602(i).orElse(null);
            if (tag == null) {
                continue;
            }
            class_2487 dataNbt = tag.method_10562(NPC_DATA_KEY).orElse(null);
            // Missing data falls back to DEFAULT, and the following missing floats fall back to 0.
            RalriLioData data = dataNbt != null
                    ? RalriLioData.fromNbt(dataNbt, registries)
                    : RalriLioData.DEFAULT;
            float yRot = tag.method_10583(Y_ROTATION_KEY).orElse(0f);
            float ox = tag.method_10583(OFFSET_X_KEY).orElse(0f);
            float oy = tag.method_10583(OFFSET_Y_KEY).orElse(0f);
            float oz = tag.method_10583(OFFSET_Z_KEY).orElse(0f);
            // Recursively load nested passengers list
            List<FrozenPassenger> nested = List.of();
            // A nested entry that method_10554 cannot read as a list leaves the passenger with no
            // nested passengers.
            if (tag.method_10545(PASSENGERS_KEY)) {
                class_2499 nestedList = tag.method_10554(PASSENGERS_KEY).orElse(null);
                if (nestedList != null) {
                    nested = passengersFromNbt(nestedList, registries);
                }
            }
            result.add(new FrozenPassenger(data, yRot, ox, oy, oz, nested));
        }
        // Returned unmodifiable; the record's compact constructor also copies each nested list.
        return Collections.unmodifiableList(result);
    }

    @Override
    protected void method_11014(class_11368 view) {
        // The registries come from the view and are also used to parse the replaced and preview
        // block states below.
        class_7225.class_7874 registries = view.method_71414();
        class_2487 nbt = view.method_71426(NPC_DATA_KEY, class_2487.field_25128).orElse(null);
        this.npcData = nbt != null ? RalriLioData.fromNbt(nbt, registries) : RalriLioData.DEFAULT;
        this.yRotation = view.method_71423(Y_ROTATION_KEY, 0f);
        this.offsetX = view.method_71423(OFFSET_X_KEY, 0f);
        this.offsetY = view.method_71423(OFFSET_Y_KEY, 0f);
        this.offsetZ = view.method_71423(OFFSET_Z_KEY, 0f);
        this.previewEnabled = view.method_71433(PREVIEW_ENABLED_KEY, false);

        // Load replaced block state
        class_2487 replacedNbt = view.method_71426(REPLACED_BLOCK_KEY, class_2487.field_25128).orElse(null);
        // A replaced state that fails to parse, or is read without registries, becomes null, which
        // hasReplacedBlock and moveForGravity treat as nothing to restore.
        if (replacedNbt != null && registries != null) {
            this.replacedBlockState = class_2680.field_24734.parse(
                    registries.method_57093(class_2509.field_11560), replacedNbt).result().orElse(null);
        } else {
            this.replacedBlockState = null;
        }
        // A preview state that fails to parse uses the default state, and
        // sanitizePreviewBlockState also replaces a parsed state that passes method_26215.
        class_2487 previewNbt = view.method_71426(PREVIEW_BLOCK_KEY, class_2487.field_25128).orElse(null);
        if (previewNbt != null && registries != null) {
            this.previewBlockState = sanitizePreviewBlockState(
                    class_2680.field_24734.parse(
                            registries.method_57093(class_2509.field_11560),
                            previewNbt)
                            .result()
                            .orElse(class_2246.field_10340.method_9564()));
        } else {
            this.previewBlockState = class_2246.field_10340.method_9564();
        }
        // A missing key gives DEFAULT_PREVIEW_HEIGHT, and any stored value is clamped into range.
        this.previewHeight = clampPreviewHeight(view.method_71424(PREVIEW_HEIGHT_KEY, DEFAULT_PREVIEW_HEIGHT));
        this.replacedBlockEntityNbt = view.method_71426(REPLACED_BLOCK_ENTITY_KEY, class_2487.field_25128).orElse(null);

        // Load passengers list
        class_2487 raw = view.method_71426(PASSENGERS_KEY, class_2487.field_25128).orElse(null);
        // Passengers sit inside a compound under "items", which is the shape method_11007 writes;
        // any other shape leaves this entity with no passengers.
        if (raw != null && raw.method_10545("items")) {
            class_2499 itemsList = raw.method_10554("items").orElse(null);
            this.passengers = itemsList != null
                    ? passengersFromNbt(itemsList, registries)
                    : List.of();
        } else {
            this.passengers = List.of();
        }

        // A blank or malformed id string sets npcId to null, so getEffectiveNpcId derives the id
        // instead of the load failing.
        String npcIdString = view.method_71428(NPC_ID_KEY, "");
        if (!npcIdString.isBlank()) {
            try {
                this.npcId = UUID.fromString(npcIdString);
            } catch (IllegalArgumentException ignored) {
                this.npcId = null;
            }
        } else {
            this.npcId = null;
        }
        // Bumped after every load, so anything built from the old data counts as out of date.
        this.bumpDataVersion();
    }

    @Override
    protected void method_11007(class_11372 view) {
        // Registries come from the attached world; when the world is null or yields none, the
        // method returns before writing any key.
        class_7225.class_7874 registries = this.field_11863 != null ? this.field_11863.method_30349() : null;
        if (registries == null) {
            return;
        }
        view.method_71468(NPC_DATA_KEY, class_2487.field_25128, this.npcData.toNbt(registries));
        view.method_71464(Y_ROTATION_KEY, this.yRotation);
        view.method_71464(OFFSET_X_KEY, this.offsetX);
        view.method_71464(OFFSET_Y_KEY, this.offsetY);
        view.method_71464(OFFSET_Z_KEY, this.offsetZ);
        view.method_71472(PREVIEW_ENABLED_KEY, this.previewEnabled);
        view.method_71465(PREVIEW_HEIGHT_KEY, this.getPreviewHeight());
        // The preview state is always written, already sanitized by the getter, but only when its
        // encoding is a compound.
        class_2680.field_24734.encodeStart(
                registries.method_57093(class_2509.field_11560), this.getPreviewBlockState())
                .result()
                .ifPresent(nbtElement -> {
                    if (nbtElement instanceof class_2487 compound) {
                        view.method_71468(PREVIEW_BLOCK_KEY, class_2487.field_25128, compound);
                    }
                });

        // Save replaced block state if present
        if (this.replacedBlockState != null && !this.replacedBlockState.method_26215()) {
            class_2680.field_24734.encodeStart(
                    registries.method_57093(class_2509.field_11560),
                    this.replacedBlockState).result().ifPresent(nbtElement -> {
                        if (nbtElement instanceof class_2487 compound) {
                            view.method_71468(REPLACED_BLOCK_KEY, class_2487.field_25128, compound);
                        }
                    });
        }
        // Written back exactly as stored, without parsing.
        if (this.replacedBlockEntityNbt != null) {
            view.method_71468(REPLACED_BLOCK_ENTITY_KEY, class_2487.field_25128, this.replacedBlockEntityNbt);
        }

        // Save passengers list
        if (!this.passengers.isEmpty()) {
            class_2487 passengersWrapper = new class_2487();
            passengersWrapper.method_10566("items", passengersToNbt(this.passengers, registries));
            view.method_71468(PASSENGERS_KEY, class_2487.field_25128, passengersWrapper);
        }
        // Only a stored id is saved; a derived id is computed again after each load.
        if (this.npcId != null) {
            view.method_71469(NPC_ID_KEY, this.npcId.toString());
        }
    }

    @Override
    public class_2596<class_2602> method_38235() {
        // The update packet is built by class_2622.method_38585 from this block entity.
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        // Delegates to method_38244 with the given registries.
        return this.method_38244(registries);
    }

    public Object getRenderData() {
        // npcData is read into a local once, so every value below comes from the same data even if
        // setNpcData runs meanwhile.
        RalriLioData snapshot = this.npcData;
        // Preview mode takes precedence over everything else, so neither meshability nor the NPC
        // data matters while it is on.
        if (previewEnabled) {
            boolean deactivated = RalriLioDeactivatorState.isBlockDeactivated(this.method_11016());
            return FrozenNpcRenderData.preview(this.getEffectiveNpcId(), deactivated, this.getPreviewBlockState(), this.getPreviewHeight());
        }
        if (snapshot == null) {
            return FrozenNpcRenderData.EMPTY;
        }

        boolean slim = false;
        ModelData model = snapshot.model();
        // Meshability is tested before any resolution; when it fails, EMPTY is returned and skin,
        // equipment and tint lookups are never run.
        boolean chunkMeshable = isChunkMeshableSnapshot(snapshot);
        if (chunkMeshable && model != null) {
            slim = model.playerModel() != null && model.playerModel().isSlim();
        }
        if (!chunkMeshable) {
            return FrozenNpcRenderData.EMPTY;
        }

        // Resolve skin
        class_2960 skinId = null;
        AppearanceData appearance = snapshot.appearance();
        if (appearance != null) {
            SkinData skin = appearance.skin();
            if (skin != null) {
                String file = skin.file();
                if (file != null && !file.isBlank()) {
                    // An id that method_12829 rejects, whether by returning null or by throwing,
                    // leaves skinId null.
                    try {
                        skinId = class_2960.method_12829(file);
                    } catch (Exception e) {
                        // ignore invalid resource id
                    }
                }
            }
        }

        // Resolve Equipment Textures, Glint, and Held Items
        class_2960 helmetTex = null;
        class_2960 chestTex = null;
        class_2960 legsTex = null;
        class_2960 feetTex = null;
        boolean helmetGlint = false;
        boolean chestplateGlint = false;
        boolean leggingsGlint = false;
        boolean bootsGlint = false;

        EquipmentData equipment = snapshot.equipment();
        boolean rightHandHasItem = false;
        boolean leftHandHasItem = false;
        class_1799 rightHandStack = class_1799.field_8037;
        class_1799 leftHandStack = class_1799.field_8037;
        int rightHandStateIndex = 0;
        int leftHandStateIndex = 0;
        TransformF rightHandTransform = TransformF.DEFAULT;
        TransformF leftHandTransform = TransformF.DEFAULT;
        if (equipment != null) {
            // A missing hand slot counts as EquipmentSlotData.DEFAULT; stacks pass through
            // snapshotStack, which returns method_7972 of the item or the empty stack when there
            // is none.
            EquipmentSlotData mainhand = equipment.mainhand() != null ? equipment.mainhand() : EquipmentSlotData.DEFAULT;
            EquipmentSlotData offhand = equipment.offhand() != null ? equipment.offhand() : EquipmentSlotData.DEFAULT;
            rightHandHasItem = hasItem(mainhand);
            leftHandHasItem = hasItem(offhand);
            rightHandStack = snapshotStack(mainhand);
            leftHandStack = snapshotStack(offhand);
            rightHandStateIndex = mainhand.stateIndex();
            leftHandStateIndex = offhand.stateIndex();
            rightHandTransform = mainhand.transform() != null ? mainhand.transform() : TransformF.DEFAULT;
            leftHandTransform = offhand.transform() != null ? offhand.transform() : TransformF.DEFAULT;

            EquipmentSlotData headSlot = equipment.head();
            EquipmentSlotData chestSlot = equipment.chest();
            EquipmentSlotData legsSlot = equipment.legs();
            EquipmentSlotData feetSlot = equipment.feet();

            helmetGlint = hasGlint(headSlot);
            chestplateGlint = hasGlint(chestSlot);
            leggingsGlint = hasGlint(legsSlot);
            bootsGlint = hasGlint(feetSlot);

            // Only use generic fallback if the item does NOT have a specific trim!
            if (!hasTrim(headSlot)) helmetTex = EquipmentTextureResolver.resolve(headSlot.item(), class_1304.field_6169);
            if (!hasTrim(chestSlot)) chestTex = EquipmentTextureResolver.resolve(chestSlot.item(), class_1304.field_6174);
            if (!hasTrim(legsSlot)) legsTex = EquipmentTextureResolver.resolve(legsSlot.item(), class_1304.field_6172);
            if (!hasTrim(feetSlot)) feetTex = EquipmentTextureResolver.resolve(feetSlot.item(), class_1304.field_6166);
        }

        // Root transform
        TransformD rootTransform = snapshot.transform() != null ? snapshot.transform() : TransformD.DEFAULT;
        Float3 rootRot = rootTransform.rot();
        // Only the x and z rotations and the scale from combinedScale reach the render data.
        Float3 rootScale = rootTransform.combinedScale();

        // Pose Parts
        PoseData pose = snapshot.pose() != null ? snapshot.pose() : PoseData.DEFAULT;
        PoseParts parts = pose.parts() != null ? pose.parts() : PoseParts.DEFAULT;
        // Each part transform comes from the bone registry of the model's entity id when that
        // registry has the bone, and otherwise from the pose part, or TransformF.DEFAULT when the
        // part is null.
        TransformF head = resolvePlayerPartTransform(snapshot, "head", parts.head());
        TransformF body = resolvePlayerPartTransform(snapshot, "body", parts.body());
        TransformF armL = resolvePlayerPartTransform(snapshot, "arm_l", parts.armL());
        TransformF armR = resolvePlayerPartTransform(snapshot, "arm_r", parts.armR());
        TransformF legL = resolvePlayerPartTransform(snapshot, "leg_l", parts.legL());
        TransformF legR = resolvePlayerPartTransform(snapshot, "leg_r", parts.legR());

        // Animation States
        AnimationStates animation = snapshot.animationStates() != null ? snapshot.animationStates() : AnimationStates.DEFAULT;
        float locomotionPhase = 0f;
        float locomotionAmplitude = 0f;
        // Locomotion is computed only when breathing is on. A non-finite phase becomes 0 and a
        // negative one is raised to 0 before the "player" lookup, and only WALK or RUN states with
        // tuning set values: frameTicks 10 and phaseSpeed 0.6 give a phase of 6, with the
        // amplitude taken from swingAmplitude.
        if (animation.breathing()) {
            float phaseTicks = animation.mobPhaseTicks();
            if (!Float.isFinite(phaseTicks)) {
                phaseTicks = 0f;
            }
            MobAnimationCatalog.ResolvedState selection = MobAnimationCatalog.resolve("player", Math.max(0f, phaseTicks));
            if (selection != null && selection.state() != null) {
                MobAnimationCatalog.Mode mode = selection.state().mode();
                MobAnimationCatalog.LocomotionTuning tuning = selection.state().locomotion();
                if (tuning != null && (mode == MobAnimationCatalog.Mode.WALK || mode == MobAnimationCatalog.Mode.RUN)) {
                    locomotionPhase = selection.frameTicks() * tuning.phaseSpeed();
                    locomotionAmplitude = tuning.swingAmplitude();
                }
            }
        }

        // Deactivator, visual modifiers and tints
        boolean deactivated = RalriLioDeactivatorState.isBlockDeactivated(this.method_11016());

        VisualModifiers visualModifiers = snapshot.visualModifiers() != null ? snapshot.visualModifiers() : VisualModifiers.DEFAULT;
        // bodyInvisibleKeepGear forces alpha 0 whatever bodyAlpha holds.
        float bodyAlpha = visualModifiers.bodyInvisibleKeepGear() ? 0f : visualModifiers.bodyAlpha();
        UUID effectiveNpcId = this.getEffectiveNpcId();
        class_2960 modelEntityId = resolveModelEntityId(snapshot);
        EquipmentData safeEquipment = equipment != null ? equipment : EquipmentData.DEFAULT;
        // The body tint is resolved with no stack; armour and hand tints are -1 for empty slots
        // and are resolved only for occupied ones.
        int bodyTint = NpcTintResolver.resolveBodyTint(new NpcTintContext(effectiveNpcId, modelEntityId, null, snapshot));
        int helmetTint = resolveArmorTint(effectiveNpcId, modelEntityId, snapshot, safeEquipment.head(), class_1304.field_6169);
        int chestplateTint = resolveArmorTint(effectiveNpcId, modelEntityId, snapshot, safeEquipment.chest(), class_1304.field_6174);
        int leggingsTint = resolveArmorTint(effectiveNpcId, modelEntityId, snapshot, safeEquipment.legs(), class_1304.field_6172);
        int bootsTint = resolveArmorTint(effectiveNpcId, modelEntityId, snapshot, safeEquipment.feet(), class_1304.field_6166);
        int mainhandTint = resolveHeldItemTint(effectiveNpcId, modelEntityId, snapshot, safeEquipment.mainhand(), class_1268.field_5808);
        int offhandTint = resolveHeldItemTint(effectiveNpcId, modelEntityId, snapshot, safeEquipment.offhand(), class_1268.field_5810);

        // The arguments are positional and must follow the FrozenNpcRenderData constructor's
        // order; the preview block state and height are passed even though the preview path
        // returned earlier.
        return new FrozenNpcRenderData(
                true,
                deactivated,
                false,
                this.getPreviewBlockState(),
                this.getPreviewHeight(),
                slim,
                effectiveNpcId,
                skinId,
                helmetTex, chestTex, legsTex, feetTex,
                this.yRotation, this.offsetX, this.offsetY, this.offsetZ,
                rootRot.x(), rootRot.z(),
                rootScale.x(), rootScale.y(), rootScale.z(),
                animation.sneaking(),
                animation.breathing(),
                animation.mobPhaseTicks(),
                locomotionPhase,
                locomotionAmplitude,
                bodyAlpha,
                bodyTint,
                helmetTint,
                chestplateTint,
                leggingsTint,
                bootsTint,
                mainhandTint,
                offhandTint,
                helmetGlint,
                chestplateGlint,
                leggingsGlint,
                bootsGlint,
                visualModifiers.hiddenParts() != null ? Set.copyOf(visualModifiers.hiddenParts()) : Set.of(),
                rightHandHasItem,
                leftHandHasItem,
                rightHandStack,
                leftHandStack,
                rightHandStateIndex,
                leftHandStateIndex,
                rightHandTransform,
                leftHandTransform,
                head, body,
                armL, armR,
                legL, legR);
    }

    /**
     * Falls back to minecraft:player when the model or its entity id is missing or method_12829
     * returns null for it.
     */
    private static class_2960 resolveModelEntityId(RalriLioData data) {
        if (data != null && data.model() != null && data.model().entityId() != null) {
            class_2960 id = class_2960.method_12829(data.model().entityId());
            if (id != null) {
                return id;
            }
        }
        return class_2960.method_60655("minecraft", "player");
    }

    private static int resolveArmorTint(
            UUID npcId,
            class_2960 modelEntityId,
            RalriLioData data,
            EquipmentSlotData slotData,
            class_1304 slot) {
        // An empty or missing slot returns -1 without calling NpcTintResolver.
        class_1799 stack = stackForSlot(slotData);
        if (stack.method_7960()) {
            return -1;
        }
        return NpcTintResolver.resolveArmorTint(new NpcTintContext(npcId, modelEntityId, stack, data), slot);
    }

    private static int resolveHeldItemTint(
            UUID npcId,
            class_2960 modelEntityId,
            RalriLioData data,
            EquipmentSlotData slotData,
            class_1268 hand) {
        // Same rule as resolveArmorTint: -1 for an empty hand, so the resolver only sees non-empty
        // stacks.
        class_1799 stack = stackForSlot(slotData);
        if (stack.method_7960()) {
            return -1;
        }
        return NpcTintResolver.resolveHeldItemTint(new NpcTintContext(npcId, modelEntityId, stack, data), hand);
    }

    private static class_1799 stackForSlot(EquipmentSlotData slotData) {
        // Unlike snapshotStack, returns the slot's own item rather than a method_7972 result; it
        // is used only to build tint contexts.
        if (slotData == null || slotData.item() == null || slotData.item().method_7960()) {
            return class_1799.field_8037;
        }
        return slotData.item();
    }

    private static TransformF resolvePlayerPartTransform(RalriLioData data, String boneId, TransformF local) {
        TransformF fallback = local != null ? local : TransformF.DEFAULT;
        ModelData model = data != null ? data.model() : null;
        // Looks up the registry by the raw entity id string, or "minecraft:player" when there is
        // none; a missing registry, a missing bone or an empty BoneResolver result all return the
        // fallback.
        String modelId = model != null && model.entityId() != null ? model.entityId() : "minecraft:player";
        BoneRegistry registry = BoneRegistryManager.getRegistry(modelId).orElse(null);
        if (registry != null && boneId != null && registry.hasBone(boneId)) {
            return BoneResolver.resolve(registry, data, boneId).orElse(fallback);
        }
        return fallback;
    }

    private static boolean hasItem(EquipmentSlotData slot) {
        return slot != null && slot.item() != null && !slot.item().method_7960();
    }

    private static boolean hasGlint(EquipmentSlotData slot) {
        return hasItem(slot) && slot.item().method_7958();
    }

    private static boolean hasTrim(EquipmentSlotData slot) {
        // Counts as trimmed when method_58694 returns a non-null value for class_9334.field_49607
        // on a non-empty item.
        return hasItem(slot) && slot.item().method_58694(class_9334.field_49607) != null;
    }

    private static class_1799 snapshotStack(EquipmentSlotData slot) {
        if (slot == null || slot.item() == null || slot.item().method_7960()) {
            return class_1799.field_8037;
        }
        return slot.item().method_7972();
    }

    /**
     * Uses the same test that makes getRenderData return EMPTY when it fails.
     */
    public boolean isChunkMeshable() {
        RalriLioData snapshot = this.npcData;
        return isChunkMeshableSnapshot(snapshot);
    }

    private static boolean isChunkMeshableSnapshot(RalriLioData snapshot) {
        if (snapshot == null) {
            return false;
        }
        ModelData model = snapshot.model();
        // Meshable only for model type "player" that is not a rigged player and has no parent
        // overrides in its pose; null data or model is never meshable.
        return model != null
                && "player".equals(model.type())
                && !model.isRiggedPlayer()
                && !requiresLiveFrozenPlayerRenderer(snapshot);
    }

    private static boolean requiresLiveFrozenPlayerRenderer(RalriLioData snapshot) {
        PoseData pose = snapshot != null ? snapshot.pose() : null;
        // A non-empty parentOverrides map alone decides this; null or empty maps return false.
        return pose != null && pose.parentOverrides() != null && !pose.parentOverrides().isEmpty();
    }
}
