/*
 * Holds the client-side editor state as static fields behind one non-instantiable class: the
 * shared RalriLioSelectionManager, gizmo snap and transform-space settings, pose-mirror and pivot
 * options, duplicate-tool parameters and per-NPC hidden part sets. Setters normalise their input
 * (null enums to a default, non-finite numbers to a fallback, some negatives clamped), so the enum
 * getters never return null and the numeric getters never return NaN. The openEditor* entry points
 * queue work on client.execute that clears camera focus, sets the selection, installs a
 * RalriLioEditorScreen and arms a flag that tick then checks against field_1755. Clipping and
 * floating start from RalriLioConfig and are written back only on change, and resetOnDisconnect
 * clears selection and session state while leaving the tool settings in place.
 */
package com.ralrilio.client.editor;

import com.ralrilio.client.CameraControlHandler;
import com.ralrilio.client.CameraManager;
import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.client.settings.RalriLioConfig;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.util.RalriLioPerf;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * The private constructor keeps this class static-only; every field is static, so all callers read
 * and write one shared set of values.
 */
public final class RalriLioEditorState {
    private RalriLioEditorState() {
    }

    public static final String EDITOR_PART_HEAD = "head";
    public static final String EDITOR_PART_HAT = "hat";
    public static final String EDITOR_PART_BODY = "body";
    public static final String EDITOR_PART_BODY_LAYER = "body_layer";
    public static final String EDITOR_PART_ARM_L = "arm_l";
    public static final String EDITOR_PART_ARM_L_LAYER = "arm_l_layer";
    public static final String EDITOR_PART_ARM_R = "arm_r";
    public static final String EDITOR_PART_ARM_R_LAYER = "arm_r_layer";
    public static final String EDITOR_PART_LEG_L = "leg_l";
    public static final String EDITOR_PART_LEG_L_LAYER = "leg_l_layer";
    public static final String EDITOR_PART_LEG_R = "leg_r";
    public static final String EDITOR_PART_LEG_R_LAYER = "leg_r_layer";
    public static final String EDITOR_PART_CLOAK = "cloak";

    /**
     * Single selection manager returned by getSelection and driven by the open and disconnect
     * paths below; being final, it is never replaced.
     */
    private static final RalriLioSelectionManager SELECTION = new RalriLioSelectionManager();

    /**
     * Initial step values, and also the fallbacks clampSnapStep uses when a step is non-positive
     * or non-finite.
     */
    private static final double DEFAULT_GIZMO_SNAP_STEP = 0.1;
    private static final double DEFAULT_GIZMO_ROTATE_SNAP_STEP = 20.0;
    private static final double DEFAULT_GIZMO_SCALE_SNAP_STEP = 0.2;

    /**
     * Set to true by each openEditor* path and read by tick; only resetOnDisconnect sets it back
     * to false.
     */
    private static boolean expectEditorOpen;
    /**
     * Latches once tick has seen something other than a RalriLioEditorScreen, so a mismatch is
     * recorded at most once per open; each open clears it again.
     */
    private static boolean mismatchLogged;
    private static boolean selectionDebugEnabled;
    private static boolean outlineDebugEnabled;
    private static boolean outlinerDebugEnabled;
    private static boolean mobBoneDebugEnabled;
    private static boolean poseBonePickOverlayEnabled;
    private static boolean historyDebugOverlayEnabled;
    private static boolean mobBoneDebugForceNext;
    private static boolean gizmoVisible = true;
    private static final boolean DEFAULT_GIZMO_SNAP_ENABLED = false;
    private static final TransformSpace DEFAULT_TRANSFORM_SPACE = TransformSpace.LOCAL;
    private static boolean gizmoSnapEnabled = DEFAULT_GIZMO_SNAP_ENABLED;
    private static boolean gizmoDebugEnabled;
    private static TransformSpace defaultTransformSpace = DEFAULT_TRANSFORM_SPACE;
    private static boolean scaleLinked = true;
    private static double gizmoSnapStep = DEFAULT_GIZMO_SNAP_STEP;
    private static double gizmoRotateSnapStep = DEFAULT_GIZMO_ROTATE_SNAP_STEP;
    private static double gizmoScaleSnapStep = DEFAULT_GIZMO_SCALE_SNAP_STEP;
    /**
     * Seeded from RalriLioConfig when the class initialises; setAllowClipping and setAllowFloating
     * keep these fields and the saved config in step afterwards.
     */
    private static boolean allowClipping = RalriLioConfig.get().isEditorAllowClipping();
    private static boolean allowFloating = RalriLioConfig.get().isEditorAllowFloating();
    private static String hoverDebug;
    private static String selectionDebug;
    private static String gizmoDebug;
    private static String rotationViewIndicator;
    private static String rotationModeIndicator;
    private static PendingDuplicateSelection pendingDuplicateSelection;
    private static ApplyMode applyMode = ApplyMode.ABSOLUTE;
    private static boolean poseMirrorEnabled;
    private static boolean poseMirrorInvertEnabled;
    private static PivotMode pivotMode = PivotMode.PRIMARY;
    private static DuplicateMode duplicateMode = DuplicateMode.LINE;
    private static double duplicateSpacing = 1.0;
    private static double duplicateRadius = 3.0;
    private static int duplicateCircleLayerCount = 1;
    private static double duplicateCircleLayerOffset = 1.0;
    private static double duplicateNoiseMinX;
    private static double duplicateNoiseMaxX;
    private static double duplicateNoiseMinY;
    private static double duplicateNoiseMaxY;
    private static double duplicateNoiseMinZ;
    private static double duplicateNoiseMaxZ;
    /**
     * Noise seed taken from System.nanoTime at class initialisation and again on each
     * shuffleDuplicateNoiseSeed call, so it differs from run to run.
     */
    private static long duplicateNoiseSeed = System.nanoTime();
    private static boolean duplicatePreviewSuppressed;
    private static boolean duplicateGroundSnap;
    private static boolean duplicateRejectInsideBlocks;
    private static boolean duplicateClearPlants;
    /**
     * Block id filters are kept as raw strings; their setters turn null into an empty string, so
     * the getters never return null.
     */
    private static String duplicateBlockedBlockIds = "";
    private static String duplicateAllowedBlockIds = "";
    private static UUID duplicateFaceTargetId;

    /**
     * Per-NPC sets of hidden part names; a key whose set is empty still counts for
     * hasEditorHiddenParts, and only a null set or a clear call removes the key.
     */
    private static final Map<UUID, Set<String>> editorHiddenParts = new HashMap<>();

    public static RalriLioSelectionManager getSelection() {
        return SELECTION;
    }

    // Debug overlays are switched off: their setters ignore the argument and getters report disabled.
    public static boolean isSelectionDebugEnabled() {
        return false;
    }

    public static void setSelectionDebugEnabled(boolean enabled) {
        selectionDebugEnabled = false;
        if (!selectionDebugEnabled) {
            selectionDebug = null;
        }
    }

    public static boolean isOutlineDebugEnabled() {
        return false;
    }

    public static void setOutlineDebugEnabled(boolean enabled) {
        outlineDebugEnabled = false;
    }

    public static boolean isOutlinerDebugEnabled() {
        return false;
    }

    public static void setOutlinerDebugEnabled(boolean enabled) {
        outlinerDebugEnabled = false;
    }

    public static boolean isMobBoneDebugEnabled() {
        return false;
    }

    public static void setMobBoneDebugEnabled(boolean enabled) {
        mobBoneDebugEnabled = false;
        if (!mobBoneDebugEnabled) {
            mobBoneDebugForceNext = false;
        }
    }

    public static boolean isPoseBonePickOverlayEnabled() {
        return false;
    }

    public static void setPoseBonePickOverlayEnabled(boolean enabled) {
        poseBonePickOverlayEnabled = false;
    }

    /**
     * Unlike the overlays above, the history overlay flag is stored and returned exactly as set or
     * toggled.
     */
    public static boolean isHistoryDebugOverlayEnabled() {
        return historyDebugOverlayEnabled;
    }

    public static void setHistoryDebugOverlayEnabled(boolean enabled) {
        historyDebugOverlayEnabled = enabled;
    }

    public static boolean toggleHistoryDebugOverlay() {
        historyDebugOverlayEnabled = !historyDebugOverlayEnabled;
        return historyDebugOverlayEnabled;
    }

    public static boolean togglePoseBonePickOverlayEnabled() {
        poseBonePickOverlayEnabled = false;
        return false;
    }

    public static void triggerMobBoneDebugForce() {
    }

    /**
     * One-shot read: returns true at most once per raised flag and clears it, so an immediate
     * second call returns false.
     */
    public static boolean consumeMobBoneDebugForceNext() {
        if (!mobBoneDebugForceNext) {
            return false;
        }
        mobBoneDebugForceNext = false;
        return true;
    }

    public static boolean isGizmoVisible() {
        return gizmoVisible;
    }

    public static void setGizmoVisible(boolean visible) {
        gizmoVisible = visible;
    }

    public static boolean isGizmoSnapEnabled() {
        return gizmoSnapEnabled;
    }

    /**
     * Enabling snap turns clipping and floating off, and disabling snap turns both back on; with
     * both allowed, setGizmoSnapEnabled(true) saves the config twice, once per changed flag, while
     * repeating the same call saves nothing because each setter returns early when unchanged.
     */
    public static void setGizmoSnapEnabled(boolean enabled) {
        gizmoSnapEnabled = enabled;
        setAllowClipping(!enabled);
        setAllowFloating(!enabled);
    }

    public static boolean isGizmoDebugEnabled() {
        return false;
    }

    public static boolean toggleGizmoDebugEnabled() {
        gizmoDebugEnabled = false;
        gizmoDebug = null;
        return false;
    }

    public static TransformSpace getDefaultTransformSpace() {
        return defaultTransformSpace;
    }

    public static void setDefaultTransformSpace(TransformSpace space) {
        // A null space falls back to LOCAL rather than being stored.
        defaultTransformSpace = space != null ? space : DEFAULT_TRANSFORM_SPACE;
    }

    /**
     * Flips the shared field and returns the new value, so a caller can show the result without a
     * second read.
     */
    public static TransformSpace toggleDefaultTransformSpace() {
        defaultTransformSpace = defaultTransformSpace == TransformSpace.LOCAL
                ? TransformSpace.GLOBAL
                : TransformSpace.LOCAL;
        return defaultTransformSpace;
    }

    /**
     * The translate-basis toggle and the default transform space share one field, so flipping
     * either one flips the other; LOCAL means the local basis is on.
     */
    public static boolean isGizmoTranslateLocalBasisEnabled() {
        return defaultTransformSpace == TransformSpace.LOCAL;
    }

    public static boolean toggleGizmoTranslateLocalBasis() {
        return toggleDefaultTransformSpace() == TransformSpace.LOCAL;
    }

    public static boolean isScaleLinked() {
        return scaleLinked;
    }

    public static void setScaleLinked(boolean linked) {
        scaleLinked = linked;
    }

    public static double getGizmoSnapStep() {
        return gizmoSnapStep;
    }

    /**
     * Non-positive or non-finite steps fall back to the matching default: setGizmoSnapStep(0)
     * stores 0.1 and setGizmoRotateSnapStep(-5) stores 20.0, while 0.05 is kept as given.
     */
    public static void setGizmoSnapStep(double step) {
        gizmoSnapStep = clampSnapStep(step);
    }

    public static double getGizmoRotateSnapStep() {
        return gizmoRotateSnapStep;
    }

    public static void setGizmoRotateSnapStep(double step) {
        gizmoRotateSnapStep = clampSnapStep(step, DEFAULT_GIZMO_ROTATE_SNAP_STEP);
    }

    public static double getGizmoScaleSnapStep() {
        return gizmoScaleSnapStep;
    }

    public static void setGizmoScaleSnapStep(double step) {
        gizmoScaleSnapStep = clampSnapStep(step, DEFAULT_GIZMO_SCALE_SNAP_STEP);
    }

    public static boolean isAllowClipping() {
        return allowClipping;
    }

    /**
     * Returns early when nothing changes, so RalriLioConfig.save() runs only on a real transition;
     * otherwise the field, the config value and the save are all updated together.
     */
    public static void setAllowClipping(boolean allow) {
        if (allowClipping == allow) {
            return;
        }
        allowClipping = allow;
        RalriLioConfig config = RalriLioConfig.get();
        config.setEditorAllowClipping(allow);
        RalriLioConfig.save();
    }

    public static boolean isAllowFloating() {
        return allowFloating;
    }

    /**
     * Same pattern as setAllowClipping: the field, the config value and the save change only when
     * the value actually changes.
     */
    public static void setAllowFloating(boolean allow) {
        if (allowFloating == allow) {
            return;
        }
        allowFloating = allow;
        RalriLioConfig config = RalriLioConfig.get();
        config.setEditorAllowFloating(allow);
        RalriLioConfig.save();
    }

    public static void setHoverDebug(String message) {
        hoverDebug = null;
    }

    public static String getHoverDebug() {
        return null;
    }

    public static void setSelectionDebug(String message) {
        selectionDebug = null;
    }

    public static void setGizmoDebug(String message) {
        gizmoDebug = null;
    }

    public static String getGizmoDebug() {
        return null;
    }

    /**
     * Returns a read-only view of the stored set; because setEditorHiddenParts stores a fresh copy
     * each time, a view taken earlier keeps showing the old set after a later set call. Null ids
     * and unknown ids both give an empty set.
     */
    public static Set<String> getEditorHiddenParts(UUID npcId) {
        if (npcId == null) {
            return Collections.emptySet();
        }
        Set<String> hidden = editorHiddenParts.get(npcId);
        return hidden != null ? Collections.unmodifiableSet(hidden) : Collections.emptySet();
    }

    /**
     * True for any stored entry, even an empty set, so it tells whether parts were configured
     * rather than whether any part is hidden.
     */
    public static boolean hasEditorHiddenParts(UUID npcId) {
        return npcId != null && editorHiddenParts.containsKey(npcId);
    }

    /**
     * Copies the given set, so later changes by the caller don't reach the stored state; null
     * removes the entry, whereas an empty set keeps the key.
     */
    public static void setEditorHiddenParts(UUID npcId, Set<String> hiddenParts) {
        if (npcId == null) {
            return;
        }
        if (hiddenParts == null) {
            editorHiddenParts.remove(npcId);
            return;
        }
        editorHiddenParts.put(npcId, new HashSet<>(hiddenParts));
    }

    public static void clearEditorHiddenParts(UUID npcId) {
        if (npcId == null) {
            return;
        }
        editorHiddenParts.remove(npcId);
    }

    public static void clearAllEditorHiddenParts() {
        editorHiddenParts.clear();
    }

    public static String getSelectionDebug() {
        return null;
    }

    /**
     * Indicator strings are stored as given, null included, and are only reset by
     * resetOnDisconnect.
     */
    public static void setRotationModeIndicator(String message) {
        rotationModeIndicator = message;
    }

    public static String getRotationModeIndicator() {
        return rotationModeIndicator;
    }

    public static void setRotationViewIndicator(String message) {
        rotationViewIndicator = message;
    }

    public static String getRotationViewIndicator() {
        return rotationViewIndicator;
    }

    /**
     * Overwrites any record not yet consumed; only the latest one reaches
     * consumePendingDuplicateSelection.
     */
    public static void setPendingDuplicateSelection(PendingDuplicateSelection pending) {
        pendingDuplicateSelection = pending;
    }

    /**
     * Hands the pending record to exactly one caller: the first call returns it and clears the
     * field, so a second call returns null until it is set again.
     */
    public static PendingDuplicateSelection consumePendingDuplicateSelection() {
        PendingDuplicateSelection pending = pendingDuplicateSelection;
        pendingDuplicateSelection = null;
        return pending;
    }

    public static ApplyMode getApplyMode() {
        return applyMode;
    }

    public static void setApplyMode(ApplyMode mode) {
        // A null mode falls back to ABSOLUTE, so getApplyMode never returns null.
        applyMode = mode != null ? mode : ApplyMode.ABSOLUTE;
    }

    public static boolean isPoseMirrorEnabled() {
        return poseMirrorEnabled;
    }

    /**
     * Turning mirroring off also drops invert, so invert is never left on without mirror.
     */
    public static void setPoseMirrorEnabled(boolean enabled) {
        poseMirrorEnabled = enabled;
        if (!enabled) {
            poseMirrorInvertEnabled = false;
        }
    }

    public static boolean isPoseMirrorInvertEnabled() {
        return poseMirrorInvertEnabled;
    }

    /**
     * Invert can only be switched on while mirroring is on; calling this with true first and
     * enabling mirror afterwards leaves invert false.
     */
    public static void setPoseMirrorInvertEnabled(boolean enabled) {
        poseMirrorInvertEnabled = poseMirrorEnabled && enabled;
    }

    public static PivotMode getPivotMode() {
        return pivotMode;
    }

    /**
     * A null mode falls back to PRIMARY.
     */
    public static void setPivotMode(PivotMode mode) {
        pivotMode = mode != null ? mode : PivotMode.PRIMARY;
    }

    public static DuplicateMode getDuplicateMode() {
        return duplicateMode;
    }

    public static void setDuplicateMode(DuplicateMode mode) {
        // A null mode falls back to LINE.
        duplicateMode = mode != null ? mode : DuplicateMode.LINE;
    }

    public static double getDuplicateSpacing() {
        return duplicateSpacing;
    }

    public static void setDuplicateSpacing(double spacing) {
        // Non-finite spacing becomes 2.0; finite values, including zero and negatives, are stored
        // unchanged.
        duplicateSpacing = Double.isNaN(spacing) || Double.isInfinite(spacing) ? 2.0 : spacing;
    }

    public static double getDuplicateRadius() {
        return duplicateRadius;
    }

    public static void setDuplicateRadius(double radius) {
        // Non-finite radius becomes 3.0 and negatives clamp to 0.0; for example -2.5 stores 0.0
        // and 4.0 stores 4.0.
        duplicateRadius = Double.isNaN(radius) || Double.isInfinite(radius) ? 3.0 : Math.max(0.0, radius);
    }

    public static int getDuplicateCircleLayerCount() {
        return duplicateCircleLayerCount;
    }

    public static void setDuplicateCircleLayerCount(int count) {
        // Keeps at least one layer: a count of 0 or below stores 1.
        duplicateCircleLayerCount = Math.max(1, count);
    }

    public static double getDuplicateCircleLayerOffset() {
        return duplicateCircleLayerOffset;
    }

    public static void setDuplicateCircleLayerOffset(double offset) {
        // Non-finite offsets become 1.0 and negatives clamp to 0.0, matching the radius rule.
        duplicateCircleLayerOffset = Double.isNaN(offset) || Double.isInfinite(offset) ? 1.0 : Math.max(0.0, offset);
    }

    public static double getDuplicateNoiseMinX() {
        return duplicateNoiseMinX;
    }

    public static double getDuplicateNoiseMaxX() {
        return duplicateNoiseMaxX;
    }

    public static double getDuplicateNoiseMinY() {
        return duplicateNoiseMinY;
    }

    public static double getDuplicateNoiseMaxY() {
        return duplicateNoiseMaxY;
    }

    public static double getDuplicateNoiseMinZ() {
        return duplicateNoiseMinZ;
    }

    public static double getDuplicateNoiseMaxZ() {
        return duplicateNoiseMaxZ;
    }

    /**
     * Each bound is cleaned on its own: non-finite values become 0.0, and min and max are neither
     * reordered nor compared, so minX 2 with maxX -1 is stored as given.
     */
    public static void setDuplicateNoise(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        duplicateNoiseMinX = clampNoise(minX);
        duplicateNoiseMaxX = clampNoise(maxX);
        duplicateNoiseMinY = clampNoise(minY);
        duplicateNoiseMaxY = clampNoise(maxY);
        duplicateNoiseMinZ = clampNoise(minZ);
        duplicateNoiseMaxZ = clampNoise(maxZ);
    }

    public static long getDuplicateNoiseSeed() {
        return duplicateNoiseSeed;
    }

    /**
     * Replaces the seed with a fresh System.nanoTime value; resetOnDisconnect leaves the seed
     * alone.
     */
    public static void shuffleDuplicateNoiseSeed() {
        duplicateNoiseSeed = System.nanoTime();
    }

    public static boolean isDuplicatePreviewSuppressed() {
        return duplicatePreviewSuppressed;
    }

    /**
     * The suppression flag stays set until allowDuplicatePreview or resetOnDisconnect clears it.
     */
    public static void suppressDuplicatePreview() {
        duplicatePreviewSuppressed = true;
    }

    public static void allowDuplicatePreview() {
        duplicatePreviewSuppressed = false;
    }

    public static boolean isDuplicateGroundSnap() {
        return duplicateGroundSnap;
    }

    public static void setDuplicateGroundSnap(boolean enabled) {
        duplicateGroundSnap = enabled;
    }

    public static boolean isDuplicateRejectInsideBlocks() {
        return duplicateRejectInsideBlocks;
    }

    public static void setDuplicateRejectInsideBlocks(boolean enabled) {
        duplicateRejectInsideBlocks = enabled;
    }

    public static boolean isDuplicateClearPlants() {
        return duplicateClearPlants;
    }

    public static void setDuplicateClearPlants(boolean enabled) {
        duplicateClearPlants = enabled;
    }

    public static String getDuplicateBlockedBlockIds() {
        return duplicateBlockedBlockIds;
    }

    /**
     * Null is stored as an empty string so readers can always treat the value as a string.
     */
    public static void setDuplicateBlockedBlockIds(String ids) {
        duplicateBlockedBlockIds = ids != null ? ids : "";
    }

    public static String getDuplicateAllowedBlockIds() {
        return duplicateAllowedBlockIds;
    }

    public static void setDuplicateAllowedBlockIds(String ids) {
        duplicateAllowedBlockIds = ids != null ? ids : "";
    }

    public static UUID getDuplicateFaceTargetId() {
        return duplicateFaceTargetId;
    }

    public static void setDuplicateFaceTargetId(UUID targetId) {
        duplicateFaceTargetId = targetId;
    }

    /**
     * Has the same effect as setDuplicateFaceTargetId(null).
     */
    public static void clearDuplicateFaceTargetId() {
        duplicateFaceTargetId = null;
    }

    /**
     * Only replaces NaN and infinities with 0.0; sign and size pass through unchanged.
     */
    private static double clampNoise(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? 0.0 : value;
    }

    private static double clampSnapStep(double value) {
        return clampSnapStep(value, DEFAULT_GIZMO_SNAP_STEP);
    }

    /**
     * Shared check for the three snap steps; the one-argument form uses the translate default 0.1
     * as its fallback.
     */
    private static double clampSnapStep(double value, double fallback) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0) {
            return fallback;
        }
        return value;
    }

    /**
     * Delegates with the id from method_5667, so opening by entity and opening by id take the same
     * path.
     */
    public static void openEditorFor(RalriLioEntity npc) {
        if (npc == null) {
            return;
        }
        openEditorFor(npc.method_5667());
    }

    /**
     * Nothing runs inline: the work is queued through client.execute, and inside it camera focus
     * is cleared first, then the NPC is selected, the screen is installed and the open flags are
     * armed.
     */
    public static void openEditorFor(UUID npcId) {
        if (npcId == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            long perfStart = RalriLioPerf.start();
            clearCameraFocusForEditorOpen();
            SELECTION.setNpcSelection(npcId);
            long setScreenStart = RalriLioPerf.start();
            client.method_1507(new RalriLioEditorScreen(npcId));
            RalriLioPerf.log("editor.open.setScreen", setScreenStart, () -> "target=npc npcId=" + npcId);
            RalriLioRenderer.clearOutlineDebugState();
            // field_1724 is checked for null before method_18799 and field_6017 are applied to it.
            if (client.field_1724 != null) {
                client.field_1724.method_18799(class_243.field_1353);
                client.field_1724.field_6017 = 0.0;
            }
            // The screen name is read after method_1507 returns, so the perf log reports what
            // field_1755 holds at that point, the same field tick checks later.
            String screenName = client.field_1755 != null ? client.field_1755.getClass().getName() : "null";
            // Arming these two flags lets tick check field_1755 against RalriLioEditorScreen for
            // this open.
            expectEditorOpen = true;
            mismatchLogged = false;
            RalriLioPerf.log("editor.open", perfStart, () -> "target=npc npcId=" + npcId + " screen=" + screenName);
        });
    }

    /**
     * Opens with no NPC: clears the NPC selection and passes null to the screen; unlike the NPC
     * and frozen-block paths, it leaves field_1724 untouched.
     */
    public static void openEditorEmpty() {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            long perfStart = RalriLioPerf.start();
            clearCameraFocusForEditorOpen();
            SELECTION.clearNpcSelection();
            long setScreenStart = RalriLioPerf.start();
            client.method_1507(new RalriLioEditorScreen(null));
            RalriLioPerf.log("editor.open.setScreen", setScreenStart, "target=empty");
            RalriLioRenderer.clearOutlineDebugState();
            String screenName = client.field_1755 != null ? client.field_1755.getClass().getName() : "null";
            expectEditorOpen = true;
            mismatchLogged = false;
            RalriLioPerf.log("editor.open", perfStart, () -> "target=empty screen=" + screenName);
        });
    }

    /**
     * Clears the NPC selection before setting the frozen block, so only the block is selected; the
     * screen again receives a null NPC id.
     */
    public static void openEditorForFrozenBlock(class_2338 blockPos) {
        if (blockPos == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            long perfStart = RalriLioPerf.start();
            clearCameraFocusForEditorOpen();
            SELECTION.clearNpcSelection();
            SELECTION.setFrozenBlockSelection(blockPos);
            long setScreenStart = RalriLioPerf.start();
            client.method_1507(new RalriLioEditorScreen(null));
            RalriLioPerf.log("editor.open.setScreen", setScreenStart,
                    () -> "target=frozenBlock pos=" + blockPos.method_23854());
            RalriLioRenderer.clearOutlineDebugState();
            if (client.field_1724 != null) {
                client.field_1724.method_18799(class_243.field_1353);
                client.field_1724.field_6017 = 0.0;
            }
            expectEditorOpen = true;
            mismatchLogged = false;
            String screenName = client.field_1755 != null ? client.field_1755.getClass().getName() : "null";
            RalriLioPerf.log("editor.open", perfStart,
                    () -> "target=frozenBlock pos=" + blockPos.method_23854() + " screen=" + screenName);
        });
    }

    /**
     * Runs first in every open path: pending camera history is committed before
     * CameraControlHandler.reset, and the viewed camera and pending editor return are cleared in
     * between.
     */
    private static void clearCameraFocusForEditorOpen() {
        CameraControlHandler.commitPendingHistory();
        CameraManager.setViewedCameraId(null);
        CameraManager.clearPendingEditorReturn();
        CameraControlHandler.reset();
    }

    /**
     * While a RalriLioEditorScreen is in field_1755 nothing changes, so the check repeats each
     * call; a null or other screen latches mismatchLogged, and later calls return early until the
     * next open. Since expectEditorOpen stays true after the editor closes, the first tick after
     * closing latches the flag.
     */
    public static void tick(class_310 client) {
        if (!expectEditorOpen || client == null) {
            return;
        }
        if (mismatchLogged) {
            return;
        }
        if (client.field_1755 == null) {
            mismatchLogged = true;
            return;
        }
        if (!(client.field_1755 instanceof RalriLioEditorScreen)) {
            mismatchLogged = true;
        }
    }

    /**
     * Clears selection, hidden parts, the pending duplicate record, open flags, debug and
     * indicator strings, pose mirroring and preview suppression; gizmo, snap, clipping, duplicate
     * and mode settings survive a disconnect.
     */
    public static void resetOnDisconnect() {
        SELECTION.clearNpcSelection();
        SELECTION.clearFrozenBlockSelection();
        editorHiddenParts.clear();
        pendingDuplicateSelection = null;
        expectEditorOpen = false;
        mismatchLogged = false;
        hoverDebug = null;
        selectionDebug = null;
        gizmoDebug = null;
        rotationViewIndicator = null;
        rotationModeIndicator = null;
        poseMirrorEnabled = false;
        poseMirrorInvertEnabled = false;
        duplicatePreviewSuppressed = false;
    }

    /**
     * Carried from setPendingDuplicateSelection to a single consumePendingDuplicateSelection call;
     * its components are kept as given.
     */
    public record PendingDuplicateSelection(List<UUID> originalSelection, UUID primary, boolean keepSelection,
            boolean primaryDuplicated) {
    }

    public enum ApplyMode {
        ABSOLUTE("Absolute"), RELATIVE("Relative");

        public final String label;

        ApplyMode(String label) {
            this.label = label;
        }

        /**
         * Alternates between the two values, so two calls in a row return the starting mode;
         * PivotMode.next works the same way.
         */
        public ApplyMode next() {
            return this == ABSOLUTE ? RELATIVE : ABSOLUTE;
        }
    }

    public enum PivotMode {
        PRIMARY("Primary"), SELECTION_CENTER("Selection Center");

        public final String label;

        PivotMode(String label) {
            this.label = label;
        }

        public PivotMode next() {
            return this == PRIMARY ? SELECTION_CENTER : PRIMARY;
        }
    }

    public enum TransformSpace {
        GLOBAL,
        LOCAL;

        /**
         * Returns the other value; toggleDefaultTransformSpace performs the same flip inline on
         * the stored field.
         */
        public TransformSpace toggled() {
            return this == LOCAL ? GLOBAL : LOCAL;
        }
    }

    /**
     * Has no next method; setDuplicateMode turns null into LINE.
     */
    public enum DuplicateMode {
        LINE("Line"),
        SQUARE("Square"),
        CIRCLE("Circle");

        public final String label;

        DuplicateMode(String label) {
            this.label = label;
        }
    }

}
