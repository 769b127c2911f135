/*
 * Holds process-wide debug state for custom model rendering in static fields: feature flags,
 * matrix snapshots of a selected bone and of pivots, per-bone Bedrock rotation overrides and
 * per-model bone lists. Most flag getters return fixed values whatever their backing field holds,
 * and the matching setters and toggles write those same fixed values, so callers always observe
 * the defaults. Snapshot setters copy every matrix before storing it, so the caller's matrices can
 * change later without affecting the stored record. The four bone-list update methods merge into
 * one snapshot per model id and then pass through a time-based throttle before logging counts,
 * contents and mismatches between the lists. Only the Bedrock override methods are synchronized;
 * every other field is read and written without locking.
 */
package com.ralrilio.client.custom;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;

public final class CustomModelDebug {
  /**
   * AUTO is the only value getModelKindOverride returns, and setModelKindOverride stores AUTO
   * whatever it is given.
   */
  public enum ModelKindOverride {
    AUTO,
    FORCE_BEDROCK,
    FORCE_BLOCKBENCH
  }

  /**
   * XYZ is what getBlockbenchRotationOrder falls back to when no override is reported.
   */
  public enum RotationOrder {
    XYZ,
    ZYX
  }

  private static boolean enabled;
  /**
   * Starts at -1 and is stored and returned exactly as set, with no range check in this class.
   */
  private static int depthLimit = -1;
  private static boolean logTransforms;
  private static boolean isolateSelectedBone;
  private static boolean diagnosticEnabled;
  private static boolean overlayEnabled;
  private static boolean transformDebugEnabled;
  private static boolean rotationDisabled;
  private static boolean blockbenchNoNodeRotation;
  private static boolean blockbenchNoCubeRotation;
  private static boolean blockbenchIdentityNodeForCubes;
  private static RotationOrder blockbenchRotationOrderOverride;
  /**
   * Keyed by normalized bone ids (trimmed, lower-cased with Locale.ROOT), so " Head " and "head"
   * share one key; insertion order is kept.
   */
  private static final Map<String, BedrockDebugConfig.RotationOrder> bedrockPoseRotationOverrides =
      new LinkedHashMap<>();
  private static ModelKindOverride modelKindOverride = ModelKindOverride.AUTO;
  private static String debugBoneId;
  private static BoneDebugSnapshot snapshot;
  private static DiagnosticSnapshot diagnosticSnapshot;
  private static BoneListSnapshot boneListSnapshot;
  /**
   * Together with lastBoneListModelId this throttles logging: after a log at 10_000 ms, a
   * same-model update at 10_500 is skipped, while one at 11_000 logs because the check uses >=.
   */
  private static long lastBoneListLogMs;
  private static String lastBoneListModelId;
  private static final long BONE_LIST_LOG_INTERVAL_MS = 1_000L;

  private CustomModelDebug() {}

  public static boolean isEnabled() {
    return false;
  }

  public static void setEnabled(boolean value) {
    // Debug mode is disabled; always off.
    enabled = false;
  }

  public static boolean toggle() {
    enabled = false;
    return false;
  }

  public static int getDepthLimit() {
    return depthLimit;
  }

  /**
   * Accepts any int, including negatives.
   */
  public static void setDepthLimit(int limit) {
    depthLimit = limit;
  }

  public static boolean isLogTransforms() {
    return logTransforms;
  }

  public static void setLogTransforms(boolean value) {
    logTransforms = value;
  }

  public static boolean isIsolateSelectedBone() {
    return isolateSelectedBone;
  }

  /**
   * Unlike the other toggles, this one really flips the stored value and returns the new state.
   */
  public static boolean toggleIsolateSelectedBone() {
    isolateSelectedBone = !isolateSelectedBone;
    return isolateSelectedBone;
  }

  public static void setIsolateSelectedBone(boolean value) {
    isolateSelectedBone = value;
  }

  public static boolean isDiagnosticEnabled() {
    return false;
  }

  public static boolean toggleDiagnosticEnabled() {
    diagnosticEnabled = false;
    return false;
  }

  public static void setDiagnosticEnabled(boolean enabled) {
    diagnosticEnabled = false;
  }

  public static boolean isOverlayEnabled() {
    return false;
  }

  public static boolean toggleOverlayEnabled() {
    overlayEnabled = false;
    return false;
  }

  public static void setOverlayEnabled(boolean enabled) {
    overlayEnabled = false;
  }

  public static boolean isTransformDebugEnabled() {
    return false;
  }

  public static boolean toggleTransformDebug() {
    transformDebugEnabled = false;
    return false;
  }

  public static void setTransformDebugEnabled(boolean enabled) {
    transformDebugEnabled = false;
  }

  public static boolean isRotationDisabled() {
    return false;
  }

  public static boolean toggleRotationDisabled() {
    rotationDisabled = false;
    return false;
  }

  public static void setRotationDisabled(boolean disabled) {
    rotationDisabled = false;
  }

  public static boolean isBlockbenchNoNodeRotation() {
    return false;
  }

  public static boolean toggleBlockbenchNoNodeRotation() {
    blockbenchNoNodeRotation = false;
    return false;
  }

  public static void setBlockbenchNoNodeRotation(boolean enabled) {
    blockbenchNoNodeRotation = false;
  }

  public static boolean isBlockbenchNoCubeRotation() {
    return false;
  }

  public static boolean toggleBlockbenchNoCubeRotation() {
    blockbenchNoCubeRotation = false;
    return false;
  }

  public static void setBlockbenchNoCubeRotation(boolean enabled) {
    blockbenchNoCubeRotation = false;
  }

  public static boolean isBlockbenchIdentityNodeForCubes() {
    return false;
  }

  public static boolean toggleBlockbenchIdentityNodeForCubes() {
    blockbenchIdentityNodeForCubes = false;
    return false;
  }

  public static void setBlockbenchIdentityNodeForCubes(boolean enabled) {
    blockbenchIdentityNodeForCubes = false;
  }

  public static RotationOrder getBlockbenchRotationOrder() {
    // The override getter returns null, so this resolves to XYZ.
    RotationOrder override = getBlockbenchRotationOrderOverride();
    return override != null ? override : RotationOrder.XYZ;
  }

  public static RotationOrder getBlockbenchRotationOrderOverride() {
    return null;
  }

  public static void setBlockbenchRotationOrder(RotationOrder order) {
    // Blockbench rotation order override is disabled; always XYZ.
    blockbenchRotationOrderOverride = null;
  }

  public static ModelKindOverride getModelKindOverride() {
    return ModelKindOverride.AUTO;
  }

  public static void setModelKindOverride(ModelKindOverride override) {
    // Model kind override is disabled; always AUTO.
    modelKindOverride = ModelKindOverride.AUTO;
  }

  /**
   * Normalizes the id but stores nothing, so the override map is left unchanged.
   */
  public static synchronized void setBedrockPoseRotationOrderOverride(
      String boneId, BedrockDebugConfig.RotationOrder order) {
    // Per-bone Bedrock pose rotation overrides are no-op.
    normalizeBoneId(boneId);
  }

  /**
   * A null or blank id returns false without touching the map; otherwise the result is true only
   * if an entry existed under the normalized key, so passing " Head " removes "head".
   */
  public static synchronized boolean clearBedrockPoseRotationOrderOverride(String boneId) {
    String key = normalizeBoneId(boneId);
    if (key == null) {
      return false;
    }
    return bedrockPoseRotationOverrides.remove(key) != null;
  }

  public static synchronized void clearBedrockPoseRotationOrderOverrides() {
    bedrockPoseRotationOverrides.clear();
  }

  /**
   * Builds a fresh empty map on each call rather than a view of the stored overrides, so changes
   * the caller makes have no effect here.
   */
  public static synchronized Map<String, BedrockDebugConfig.RotationOrder>
      getBedrockPoseRotationOrderOverrides() {
    return new LinkedHashMap<>();
  }

  public static synchronized BedrockDebugConfig.RotationOrder resolveBedrockPoseRotationOrder(
      String boneId, BedrockDebugConfig.RotationOrder fallback) {
    // The bone id has no influence on the result; only the fallback matters, and a null fallback
    // becomes XYZ.
    normalizeBoneId(boneId);
    return fallback != null ? fallback : BedrockDebugConfig.RotationOrder.XYZ;
  }

  public static String getDebugBoneId() {
    return null;
  }

  public static void setDebugBoneId(String boneId) {
    // Bone selection is disabled.
    debugBoneId = null;
  }

  public static BoneDebugSnapshot getSnapshot() {
    return snapshot;
  }

  public static void clearSnapshot() {
    snapshot = null;
  }

  /**
   * Null matrices stay null in the snapshot; non-null ones are copied so the stored record is
   * independent of the caller's instances.
   */
  public static void setSnapshot(
      String modelId,
      String boneId,
      Matrix4f localMatrix,
      Matrix4f outlineMatrix,
      Matrix4f meshMatrix,
      Matrix4f cubeOriginMatrix) {
    snapshot =
        new BoneDebugSnapshot(
            modelId,
            boneId,
            copyMatrix(localMatrix),
            copyMatrix(outlineMatrix),
            copyMatrix(meshMatrix),
            copyMatrix(cubeOriginMatrix));
  }

  public static DiagnosticSnapshot getDiagnosticSnapshot() {
    return diagnosticSnapshot;
  }

  public static void clearDiagnosticSnapshot() {
    diagnosticSnapshot = null;
  }

  /**
   * Null or empty input lists become an immutable empty list; non-empty ones become immutable
   * lists of copied matrices.
   */
  public static void setDiagnosticSnapshot(
      String modelId,
      List<Matrix4f> bonePivotMatrices,
      List<Matrix4f> elementPivotMatrices) {
    diagnosticSnapshot =
        new DiagnosticSnapshot(
            modelId,
            copyMatrices(bonePivotMatrices),
            copyMatrices(elementPivotMatrices));
  }

  private static Matrix4f copyMatrix(Matrix4f source) {
    if (source == null) {
      return null;
    }
    return new Matrix4f(source);
  }

  /**
   * Because List.copyOf throws NullPointerException on null elements, a null matrix inside a
   * non-empty list makes this fail even though copyMatrix returns null for it.
   */
  private static List<Matrix4f> copyMatrices(List<Matrix4f> source) {
    if (source == null || source.isEmpty()) {
      return List.of();
    }
    List<Matrix4f> copies = new ArrayList<>(source.size());
    for (Matrix4f matrix : source) {
      copies.add(copyMatrix(matrix));
    }
    return List.copyOf(copies);
  }

  /**
   * Returns immediately unless the enabled flag is set; otherwise it replaces only the parsed list
   * and keeps the other lists if the model id is unchanged.
   */
  public static void updateParsedBones(String modelId, List<String> boneIds) {
    if (!enabled) {
      return;
    }
    boneListSnapshot =
        mergeBoneListSnapshot(modelId, copyList(boneIds), null, null, null);
    maybeLogBoneLists();
  }

  public static void updateRegisteredBones(String modelId, List<String> boneIds) {
    if (!enabled) {
      return;
    }
    boneListSnapshot =
        mergeBoneListSnapshot(modelId, null, copyList(boneIds), null, null);
    maybeLogBoneLists();
  }

  public static void updateRenderedBones(String modelId, List<String> boneIds) {
    if (!enabled) {
      return;
    }
    boneListSnapshot =
        mergeBoneListSnapshot(modelId, null, null, copyList(boneIds), null);
    maybeLogBoneLists();
  }

  public static void updateOutlinerBones(String modelId, List<String> boneIds) {
    if (!enabled) {
      return;
    }
    boneListSnapshot =
        mergeBoneListSnapshot(modelId, null, null, null, copyList(boneIds));
    maybeLogBoneLists();
  }

  /**
   * A null model id is treated as "". A different id discards all earlier lists, while the same id
   * overlays only the non-null argument. Example: after "a" has parsed [x],
   * updateRenderedBones("a", [y]) keeps parsed [x], but updateRenderedBones("b", [y]) leaves
   * parsed null.
   */
  private static BoneListSnapshot mergeBoneListSnapshot(
      String modelId,
      List<String> parsed,
      List<String> registered,
      List<String> rendered,
      List<String> outliner) {
    String safeId = modelId != null ? modelId : "";
    BoneListSnapshot existing = boneListSnapshot;
    if (existing == null || !safeId.equals(existing.modelId())) {
      // The update methods pass copyList results, which are never null, so a null list here only
      // means that list has not been reported for this model yet.
      return new BoneListSnapshot(safeId, parsed, registered, rendered, outliner);
    }
    return new BoneListSnapshot(
        safeId,
        parsed != null ? parsed : existing.parsed(),
        registered != null ? registered : existing.registered(),
        rendered != null ? rendered : existing.rendered(),
        outliner != null ? outliner : existing.outliner());
  }

  /**
   * Logs at once when the model id differs from the last logged one, otherwise at most once per
   * BONE_LIST_LOG_INTERVAL_MS; the timestamp and id are updated before logging, so a skipped
   * update is never logged later on its own.
   */
  private static void maybeLogBoneLists() {
    if (!enabled || boneListSnapshot == null) {
      return;
    }
    long now = System.currentTimeMillis();
    String modelId = boneListSnapshot.modelId();
    if (!modelId.equals(lastBoneListModelId)
        || (now - lastBoneListLogMs) >= BONE_LIST_LOG_INTERVAL_MS) {
      lastBoneListLogMs = now;
      lastBoneListModelId = modelId;
      List<String> parsed = boneListSnapshot.parsed();
      List<String> registered = boneListSnapshot.registered();
      List<String> rendered = boneListSnapshot.rendered();
      List<String> outliner = boneListSnapshot.outliner();
      // -1 marks a list not reported yet, which keeps it distinct from a reported empty list with
      // count 0.
      int parsedCount = parsed != null ? parsed.size() : -1;
      int registeredCount = registered != null ? registered.size() : -1;
      int renderedCount = rendered != null ? rendered.size() : -1;
      int outlinerCount = outliner != null ? outliner.size() : -1;
      RalriLioMod.LOGGER.info(
          "CUSTOM_BONE_LISTS model={} parsed={} registered={} rendered={} outliner={}",
          modelId,
          parsedCount,
          registeredCount,
          renderedCount,
          outlinerCount);
      if (parsed != null) {
        RalriLioMod.LOGGER.info("CUSTOM_BONE_LISTS parsed=[{}]", joinList(parsed));
      }
      if (registered != null) {
        RalriLioMod.LOGGER.info("CUSTOM_BONE_LISTS registered=[{}]", joinList(registered));
      }
      if (rendered != null) {
        RalriLioMod.LOGGER.info("CUSTOM_BONE_LISTS rendered=[{}]", joinList(rendered));
      }
      if (outliner != null) {
        RalriLioMod.LOGGER.info("CUSTOM_BONE_LISTS outliner=[{}]", joinList(outliner));
      }
      // The diff runs both ways, so missing_outliner lists bones rendered but absent from the
      // outliner, and missing_render lists the reverse.
      if (rendered != null && outliner != null) {
        List<String> missingOutliner = diff(rendered, outliner);
        List<String> missingRender = diff(outliner, rendered);
        if (!missingOutliner.isEmpty()) {
          RalriLioMod.LOGGER.warn(
              "CUSTOM_BONE_LISTS missing_outliner=[{}]", joinList(missingOutliner));
        }
        if (!missingRender.isEmpty()) {
          RalriLioMod.LOGGER.warn(
              "CUSTOM_BONE_LISTS missing_render=[{}]", joinList(missingRender));
        }
      }
      // Checked in one direction only: bones registered but never parsed are not reported.
      if (parsed != null && registered != null) {
        List<String> missingRegistered = diff(parsed, registered);
        if (!missingRegistered.isEmpty()) {
          RalriLioMod.LOGGER.warn(
              "CUSTOM_BONE_LISTS missing_registered=[{}]", joinList(missingRegistered));
        }
      }
    }
  }

  /**
   * Null becomes an immutable empty list; List.copyOf rejects null elements, so the ids in a
   * non-empty list must all be non-null.
   */
  private static List<String> copyList(List<String> source) {
    if (source == null || source.isEmpty()) {
      return List.of();
    }
    return List.copyOf(source);
  }

  private static String joinList(List<String> list) {
    if (list == null || list.isEmpty()) {
      return "";
    }
    return String.join(", ", list);
  }

  /**
   * Keeps the order and duplicates of a: with a = [h, b, h] and b = [b], the result is [h, h]. A
   * null b is treated as empty, so every item of a is returned.
   */
  private static List<String> diff(List<String> a, List<String> b) {
    if (a == null || a.isEmpty()) {
      return List.of();
    }
    Set<String> setB = new LinkedHashSet<>();
    if (b != null) {
      setB.addAll(b);
    }
    List<String> missing = new ArrayList<>();
    for (String item : a) {
      if (!setB.contains(item)) {
        missing.add(item);
      }
    }
    return missing;
  }

  /**
   * Turns " Head " into "head" and returns null for null, empty or whitespace-only ids, which
   * callers treat as no usable key.
   */
  private static String normalizeBoneId(String boneId) {
    if (boneId == null) {
      return null;
    }
    String normalized = boneId.trim();
    if (normalized.isEmpty()) {
      return null;
    }
    return normalized.toLowerCase(Locale.ROOT);
  }

  /**
   * The matrices in the record are the copies made by setSnapshot, but Matrix4f is mutable, so
   * code reading them through the accessors can still change them.
   */
  public static record BoneDebugSnapshot(
      String modelId,
      String boneId,
      Matrix4f localMatrix,
      Matrix4f outlineMatrix,
      Matrix4f meshMatrix,
      Matrix4f cubeOriginMatrix) {}

  public static record DiagnosticSnapshot(
      String modelId,
      List<Matrix4f> bonePivotMatrices,
      List<Matrix4f> elementPivotMatrices) {}

  /**
   * Each list is either null, meaning not reported since the model id last changed, or an
   * immutable copy of the last ids reported for that category.
   */
  public static record BoneListSnapshot(
      String modelId,
      List<String> parsed,
      List<String> registered,
      List<String> rendered,
      List<String> outliner) {}
}
