package com.ralrilio.client.custom;

import com.ralrilio.RalriLioMod;
import com.ralrilio.data.Float3;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Holds only static methods and static state, and the private constructor stops instantiation. The
 * log throttles and the vertex-mode flag therefore live in static fields shared by every caller of
 * every entry point.
 */
public final class CustomModelRenderer {
  /**
   * Fallback marker size in render units, used when renderPivots or renderNodeOverlay get a size
   * of zero or less, and for the per-node marker in renderBlockbenchNode; drawPivotMarker turns
   * 0.04 into arms 0.072 long and 0.01 thick.
   */
  private static final float PIVOT_MARKER_SIZE = 0.04f;
  /**
   * Edge length renderDebugCube uses when its size argument is not positive; the cube is centred,
   * so 1.0 spans -0.5 to 0.5 on each axis.
   */
  private static final float DEBUG_CUBE_SIZE = 1.0f;
  /**
   * Size of the marker renderForcedMarkers draws at the caller's untransformed matrix; the bone
   * marker there uses a slightly smaller fixed 0.136 so the two can be told apart when they
   * coincide.
   */
  private static final float FORCED_MARKER_SIZE = 0.16f;
  /**
   * Light and overlay values handed to every pivot marker and overlay box, so marker vertices do
   * not take the light and overlay of the model being drawn.
   */
  private static final int DEBUG_MARKER_LIGHT = 0x00F000F0;
  private static final int DEBUG_MARKER_OVERLAY = 0;
  /**
   * Bone name that resolveForcedRenderBoneId turns into the drawn selection whenever
   * CustomModelDebug is enabled; matching falls back to a case-insensitive scan, so a bone named
   * "Head" also qualifies.
   */
  private static final String DEBUG_RENDER_ONLY_BONE = "head";
  /**
   * Throttle windows in milliseconds: each timed log family writes at most once per window for the
   * same model id, and drawing a different model id starts a new window at once.
   */
  private static final long DEBUG_LOG_INTERVAL_MS = 1000L;
  private static final long DEBUG_BONE_LOG_INTERVAL_MS = 1000L;
  private static final long DEBUG_BLOCKBENCH_LOG_INTERVAL_MS = 1000L;
  private static final long FORCE_MATRIX_LOG_INTERVAL_MS = 1000L;
  /**
   * Per-entry tolerance for diffMatrix: entries whose difference is at most 1e-4 are left out of
   * the diff text.
   */
  private static final float DEBUG_MATRIX_EPSILON = 1.0e-4f;
  /**
   * Thresholds isDivergent applies to a BoneDiff; exceeding any one of the three translation
   * components, the three scale components or the rotation angle in degrees marks the bone as
   * divergent.
   */
  private static final float DIAG_TRANSLATION_EPSILON = 1.0e-3f;
  private static final float DIAG_SCALE_EPSILON = 1.0e-3f;
  private static final float DIAG_ROTATION_EPSILON_DEG = 0.5f;
  /**
   * Minimum extent in model units that renderCubeFromOrigin gives a zero-size cube axis;
   * hasRotation also reuses it as the angle below which a rotation counts as zero.
   */
  private static final float BLOCKBENCH_ZERO_EXTENT_EPSILON = 0.001f;
  /**
   * Throttle bookkeeping: each pair of last-time and last-model fields belongs to one log family,
   * and the matching boolean holds the decision for the current render that the walks read. These
   * are plain static fields with no synchronization, so all callers read and write the same
   * values.
   */
  private static long lastDebugLogMs = 0L;
  private static String lastDebugModelId = null;
  private static long lastBoneLogMs = 0L;
  private static String lastBoneLogModelId = null;
  private static boolean logBonesThisFrame = false;
  private static long lastDiagLogMs = 0L;
  private static String lastDiagModelId = null;
  private static boolean logDiagnosticsThisFrame = false;
  private static long lastForcedMatrixLogMs = 0L;
  private static String lastForcedMatrixLogModelId = null;
  /**
   * Chain and overlay logs keep no timestamp; they fire once when the model id changes and then
   * stay quiet until a different model is rendered.
   */
  private static String lastChainLogModelId = null;
  private static boolean logChainThisFrame = false;
  private static String lastOverlayLogModelId = null;
  private static boolean logOverlayThisFrame = false;
  private static long lastBlockbenchLogMs = 0L;
  private static String lastBlockbenchLogModelId = null;
  private static boolean logBlockbenchThisFrame = false;

  // Cleared while Blockbench models render, so vertex() writes positions without
  // the Bedrock debug transforms (no testOffset, no axisTransform).
  private static boolean bedrockVertexTransformsEnabled = true;

  private CustomModelRenderer() {}

  /**
   * Counts vertex() calls on the Bedrock path, but only while verbose diagnostics are on, because
   * the increment sits after the short-circuited test; nothing resets it.
   */
  private static int vertexCallCount = 0;

  /**
   * Convenience overload that draws faces of every texture key by passing a null key to the full
   * overload.
   */
  public static void render(
    CustomModelDefinition model,
    CustomModelMesh bakedMesh,
    PoseData pose,
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    Set<String> hiddenBones,
    boolean drawFullModel,
    String selectedBoneId
  ) {
    render(model, bakedMesh, pose, matrices, consumer, light, overlay, hiddenBones, drawFullModel, selectedBoneId, null);
  }

  public static void render(
    CustomModelDefinition model,
    CustomModelMesh bakedMesh,
    PoseData pose,
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    Set<String> hiddenBones,
    boolean drawFullModel,
    String selectedBoneId,
    String textureKey
  ) {
    // A missing model, stack or consumer makes the call a no-op instead of an error; every public
    // entry point applies the same guard.
    if (model == null || matrices == null || consumer == null) {
      return;
    }
    // Every non-Bedrock model takes the node pipeline, which clears the Bedrock vertex transforms
    // for the length of its walk.
    if (!model.isBedrock()) {
      renderBlockbenchModel(model, bakedMesh, pose, matrices, consumer, light, overlay, hiddenBones, drawFullModel, selectedBoneId, textureKey);
      return;
    }

    if (isVerboseDiagnosticEnabled()) {
      RalriLioMod.LOGGER.info(
        "[NPC studio] BEDROCK_DIAGNOSTIC: CustomModelRenderer.render() ENTRY - model={} testOffset={}",
        model != null ? model.getId() : "null",
        BedrockDebugConfig.isTestOffsetEnabled()
      );
    }

    // The log-state updates run before any walk so that renderBone reads the decisions made for
    // this render in logBonesThisFrame and logChainThisFrame.
    logDebugBone(model);
    updateBoneLogState(model);
    updateChainLogState(model);
    // A null pose becomes PoseData.DEFAULT and null hidden bones an empty set, so the walk below
    // needs no null checks for them.
    PoseData safePose = pose != null ? pose : PoseData.DEFAULT;
    Map<String, TransformF> bonePoses = safePose.bones();
    Map<String, String> parentOverrides = safePose.parentOverrides();
    Set<String> hidden = hiddenBones != null ? hiddenBones : Set.of();
    DebugContext debugContext = null;
    // With debugging on and a known debug bone, that bone's world (outline) and local matrices are
    // computed up front from CustomModelTransforms; renderBone later stores them beside the matrix
    // it actually reached on the stack. In every other case the previous snapshot is cleared so
    // stale markers are not drawn.
    if (CustomModelDebug.isEnabled()) {
      String debugBoneId = CustomModelDebug.getDebugBoneId();
      if (debugBoneId != null && model.hasBone(debugBoneId)) {
        Matrix4f baseMatrix = new Matrix4f(matrices.method_23760().method_23761());
        Matrix4f outlineMatrix = CustomModelTransforms.computeBoneMatrix(
          baseMatrix,
          model,
          bonePoses,
          parentOverrides,
          debugBoneId
        );
        Matrix4f localMatrix = CustomModelTransforms.computeBoneLocalMatrix(
          model,
          bonePoses,
          parentOverrides,
          debugBoneId
        );
        debugContext = new DebugContext(model.getId(), debugBoneId, localMatrix, outlineMatrix, logBonesThisFrame);
      } else {
        CustomModelDebug.clearSnapshot();
      }
    } else {
      CustomModelDebug.clearSnapshot();
    }
    DiagnosticContext diagnosticContext = null;
    // Diagnostic mode needs both switches; its context gathers divergent bones and pivot markers
    // during the walk and is published as a snapshot afterwards. When either switch is off the
    // flag is forced false and the old snapshot cleared.
    if (CustomModelDebug.isEnabled() && CustomModelDebug.isDiagnosticEnabled()) {
      updateDiagnosticLogState(model);
      diagnosticContext = new DiagnosticContext(model.getId(), logDiagnosticsThisFrame);
    } else {
      logDiagnosticsThisFrame = false;
      CustomModelDebug.clearDiagnosticSnapshot();
    }
    // While debugging is enabled and the model has the forced bone, the caller's selection is
    // replaced by that bone and drawing switches to selection mode, whatever drawFullModel was.
    String forcedBoneId = resolveForcedRenderBoneId(model);
    if (forcedBoneId != null) {
      drawFullModel = false;
      selectedBoneId = forcedBoneId;
    }
    CustomModelMesh mesh = bakedMesh != null ? bakedMesh : CustomModelMesh.bake(model);
    Set<String> drawSet = null;
    Set<String> traverseSet = null;
    // Both the 4x4 and the 3x3 entries are copied into a fresh stack, so everything the walk adds
    // stays off the caller's matrices, as in the node pipeline.
    Matrix4f baseMatrix = new Matrix4f(matrices.method_23760().method_23761());
    class_4587 baseStack = new class_4587();
    baseStack.method_23760().method_23761().set(baseMatrix);
    baseStack.method_23760().method_23762().set(matrices.method_23760().method_23762());
    Vector3f translation = baseMatrix.getTranslation(new Vector3f());
    if (isVerboseDiagnosticEnabled()) {
      RalriLioMod.LOGGER.info(
        "[NPC studio] BEDROCK_DIAGNOSTIC: baseMatrix translation=[{}, {}, {}]",
        translation.x,
        translation.y,
        translation.z
      );
    }
    // Selection mode. With isolation on, only the selected bone is drawn and its ancestor chain is
    // walked purely to build its matrix; otherwise the selected bone and all its effective
    // descendants are drawn, and their ancestors are walked too. Example: selecting arm under
    // torso under root draws arm and its children, and walks root and torso without drawing their
    // cubes.
    if (!drawFullModel && selectedBoneId != null && !selectedBoneId.isBlank() && model.hasBone(selectedBoneId)) {
      if (CustomModelDebug.isEnabled() && CustomModelDebug.isIsolateSelectedBone()) {
        drawSet = Set.of(selectedBoneId);
        traverseSet = collectEffectiveAncestors(model, selectedBoneId, parentOverrides);
        traverseSet.add(selectedBoneId);
      } else {
        drawSet = collectEffectiveSubtree(model, selectedBoneId, parentOverrides);
        if (!drawSet.isEmpty()) {
          traverseSet = new HashSet<>(drawSet);
          traverseSet.addAll(collectEffectiveAncestors(model, selectedBoneId, parentOverrides));
        }
      }
    }
    // A blank, unknown or empty selection falls back to drawing the whole model, so a bad
    // selection shows the full model instead of an empty one.
    if (drawSet == null || drawSet.isEmpty()) {
      drawSet = null;
      traverseSet = null;
      drawFullModel = true;
    }
    if (isVerboseDiagnosticEnabled()) {
      RalriLioMod.LOGGER.info(
        "[NPC studio] BEDROCK_DIAGNOSTIC: render() - drawFull={}, targetBoneId={}, renderSet={}, traverseSet={}, roots={}",
        drawFullModel,
        selectedBoneId,
        drawSet,
        traverseSet,
        model.getRoots()
      );
    }
    // One-shot chain log for the torso's first cube: its origin is made relative to the raw torso
    // pivot, divided by 16 and pushed through the torso's CustomModelTransforms world matrix.
    // renderBone logs the same tag from the X-mirrored stack path, so the two lines can be
    // compared.
    if (logChainThisFrame) {
      String torsoId = null;
      // Exact id first, then a case-insensitive scan, so a bone named "Torso" is found too.
      if (model.hasBone("torso")) {
        torsoId = "torso";
      } else {
        for (String boneId : model.getBoneIds()) {
          if ("torso".equalsIgnoreCase(boneId)) {
            torsoId = boneId;
            break;
          }
        }
      }
      if (torsoId != null) {
        CustomModelDefinition.CustomBone torsoBone = model.getBone(torsoId).orElse(null);
        if (torsoBone != null && !torsoBone.getCubes().isEmpty()) {
          CustomModelDefinition.CustomCube cube = torsoBone.getCubes().get(0);
          Float3 rawPivot = torsoBone.getPivot();
          Float3 localOrigin = rawPivot != null ? subtract(cube.getOrigin(), rawPivot) : cube.getOrigin();
          Matrix4f torsoMatrix = CustomModelTransforms.computeBoneMatrix(
            baseMatrix,
            model,
            bonePoses,
            parentOverrides,
            torsoId
          );
          Vector4f worldOrigin = new Vector4f(
            localOrigin.x() * (1.0f / 16.0f),
            localOrigin.y() * (1.0f / 16.0f),
            localOrigin.z() * (1.0f / 16.0f),
            1.0f
          );
          torsoMatrix.transform(worldOrigin);
          RalriLioMod.LOGGER.info(
            "[NPC studio] BEDROCK_CHAIN cube=torso originRaw={} localOrigin={} worldOrigin=[{}, {}, {}]",
            formatFloat3(cube.getOrigin()),
            formatFloat3(localOrigin),
            worldOrigin.x(),
            worldOrigin.y(),
            worldOrigin.z()
          );
        }
      }
    }

    // Each effective root starts its own walk on the shared copied stack; renderBone pops in
    // finally what it pushes, so roots do not affect one another. The B-side world matrix starts
    // as a copy of the base matrix only when diagnostics are active.
    for (String rootId : getEffectiveRoots(model, parentOverrides)) {
      Matrix4f parentWorldB = diagnosticContext != null ? new Matrix4f(baseMatrix) : null;
      renderBone(
        model,
        rootId,
        bonePoses,
        parentOverrides,
        baseStack,
        parentWorldB,
        consumer,
        light,
        overlay,
        hidden,
        drawFullModel,
        drawSet,
        traverseSet,
        true,
        0,
        debugContext,
        diagnosticContext,
        forcedBoneId,
        textureKey
      );
    }
    // The snapshot is published after all roots are walked, so it holds the markers of every bone
    // drawn in this render.
    if (diagnosticContext != null) {
      CustomModelDebug.setDiagnosticSnapshot(
        diagnosticContext.modelId,
        diagnosticContext.bonePivotMarkers,
        diagnosticContext.elementPivotMarkers
      );
    } else {
      CustomModelDebug.clearDiagnosticSnapshot();
    }
  }

  /**
   * Draws a model in item form. Non-Blockbench models go through render with the default pose and
   * no selection. Blockbench models in LOCAL pivot mode use the node pipeline; in any other mode
   * every cube and mesh of every node is drawn straight onto the caller's stack without any node
   * transform, only each element's own rotation.
   */
  public static void renderBlockbenchItemModel(
    CustomModelDefinition model,
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    String textureKey
  ) {
    if (model == null || matrices == null || consumer == null) {
      return;
    }
    if (!model.isBlockbench()) {
      render(model, CustomModelMesh.bake(model), PoseData.DEFAULT, matrices, consumer, light, overlay, Set.of(), true, null, textureKey);
      return;
    }

    // The flag is saved and restored in finally rather than set back to true, so the nested
    // renderBlockbenchModel call, which does the same, leaves it false until this method returns.
    boolean previousVertexMode = bedrockVertexTransformsEnabled;
    bedrockVertexTransformsEnabled = false;
    try {
      // Throws IllegalStateException if BedrockDebugConfig has a test offset or axis transform
      // active; since this is inside the try, the flag is still restored.
      assertNoBedrockDebugTransforms();
      CustomModelMesh mesh = CustomModelMesh.bake(model);
      float unitScale = model.getUnitScale();
      CustomModelDebug.RotationOrder rotOrder = resolveBlockbenchRotationOrder(model);
      if (usesLocalNodeTransforms(model)) {
        // Node pivots are local to their parent: use the node pipeline.
        renderBlockbenchModel(model, mesh, PoseData.DEFAULT, matrices, consumer, light, overlay, Set.of(), true, null, textureKey);
        return;
      }
      // Global node pivots: draw every primitive directly, each id only once.
      Set<String> rendered = new HashSet<>();
      for (CustomModelDefinition.CustomNode node : model.getNodes().values()) {
        if (node == null) continue;
        for (CustomModelDefinition.CustomCube cube : node.getCubes()) {
          if (cube == null) continue;
          String cubeId = cube.getId();
          // Set.add returns false for an id already drawn, so a cube listed under several nodes is
          // drawn once; null or blank ids are never tracked and always draw. Example: two nodes
          // both listing cube "c1" produce a single draw.
          if (cubeId == null || cubeId.isBlank() || rendered.add(cubeId)) {
            renderBlockbenchCube(model, matrices, consumer, light, overlay, cube, null, unitScale, rotOrder, textureKey);
          }
        }
        // Meshes share the id set with cubes, so a mesh whose id equals an already drawn cube's id
        // is skipped.
        for (CustomModelDefinition.CustomMeshElement meshElement : node.getMeshes()) {
          if (meshElement == null) continue;
          String meshId = meshElement.getId();
          if (meshId == null || meshId.isBlank() || rendered.add(meshId)) {
            renderBlockbenchMesh(model, mesh, matrices, consumer, light, overlay, meshElement, null, unitScale, rotOrder, textureKey);
          }
        }
      }
    } finally {
      bedrockVertexTransformsEnabled = previousVertexMode;
    }
  }

  /**
   * Draws two debug markers: one at the caller's matrix and one at the target bone's world matrix
   * from CustomModelTransforms. Only the position matrix of the fresh stack is set, and the bone
   * marker overwrites it, so both markers use one stack entry.
   */
  public static void renderForcedMarkers(
    CustomModelDefinition model,
    PoseData pose,
    class_4587 matrices,
    class_4588 consumer,
    String selectedBoneId
  ) {
    if (model == null || matrices == null || consumer == null) {
      return;
    }
    PoseData safePose = pose != null ? pose : PoseData.DEFAULT;
    Map<String, TransformF> bonePoses = safePose.bones();
    Map<String, String> parentOverrides = safePose.parentOverrides();
    String targetBoneId = selectedBoneId;
    // A missing or unknown selection falls back to the forced debug bone, which is null unless
    // debugging is on and the model has that bone; with no target only the base marker is drawn.
    if (targetBoneId == null || !model.hasBone(targetBoneId)) {
      targetBoneId = resolveForcedRenderBoneId(model);
    }
    class_4587 baseStack = new class_4587();
    class_4587.class_4665 entry = baseStack.method_23760();
    entry.method_23761().set(matrices.method_23760().method_23761());
    drawPivotMarker(baseStack, consumer, FORCED_MARKER_SIZE);
    if (targetBoneId != null && model.hasBone(targetBoneId)) {
      Matrix4f baseMatrix = new Matrix4f(matrices.method_23760().method_23761());
      Matrix4f boneMatrix = CustomModelTransforms.computeBoneMatrix(baseMatrix, model, bonePoses, parentOverrides, targetBoneId);
      entry.method_23761().set(boneMatrix);
      drawPivotMarker(baseStack, consumer, 0.136f);
    }
  }

  /**
   * Returns the model's own spelling of DEBUG_RENDER_ONLY_BONE, so the later equals() comparison
   * against bone ids in renderBone matches even when the model's id differs in case.
   */
  private static String resolveForcedRenderBoneId(CustomModelDefinition model) {
    if (model == null) {
      return null;
    }
    if (!CustomModelDebug.isEnabled()) {
      return null;
    }
    String forcedId = DEBUG_RENDER_ONLY_BONE;
    if (forcedId == null || forcedId.isBlank()) {
      return null;
    }
    if (model.hasBone(forcedId)) {
      return forcedId;
    }
    for (String boneId : model.getBoneIds()) {
      if (boneId.equalsIgnoreCase(forcedId)) {
        return boneId;
      }
    }
    return null;
  }

  /**
   * Face filter shared by the Bedrock and Blockbench cube paths: a face without UV data is never
   * drawn, an absent key draws every face, and a face without its own key counts as "main".
   * Example: requesting "main" draws faces whose key is null, blank or "main" but skips "overlay".
   */
  private static boolean shouldRenderFace(CustomModelDefinition.FaceUv uv, String requestedTextureKey) {
    if (uv == null) {
      return false;
    }
    if (requestedTextureKey == null || requestedTextureKey.isBlank()) {
      return true;
    }
    String faceTextureKey = uv.textureKey();
    if (faceTextureKey == null || faceTextureKey.isBlank()) {
      faceTextureKey = "main";
    }
    return requestedTextureKey.equals(faceTextureKey);
  }

  /**
   * Overload called from both cube paths; face and cube play no part in the result, which comes
   * from the two-argument check.
   */
  private static boolean shouldRenderFace(
    CustomModelDefinition.FaceUv uv,
    String requestedTextureKey,
    CustomModelDefinition.Face face,
    CustomModelDefinition.CustomCube cube
  ) {
    return shouldRenderFace(uv, requestedTextureKey);
  }

  /**
   * Arms per-bone transform logging for this render when transform logging is on and either
   * another model was drawn last or the one-second window for this model has passed.
   */
  private static void updateBoneLogState(CustomModelDefinition model) {
    if (!CustomModelDebug.isEnabled() || !CustomModelDebug.isLogTransforms() || model == null) {
      logBonesThisFrame = false;
      return;
    }
    long now = System.currentTimeMillis();
    if (lastBoneLogModelId != null && lastBoneLogModelId.equals(model.getId()) && now - lastBoneLogMs < DEBUG_BONE_LOG_INTERVAL_MS) {
      logBonesThisFrame = false;
      return;
    }
    lastBoneLogMs = now;
    lastBoneLogModelId = model.getId();
    logBonesThisFrame = true;
  }

  /**
   * Same throttle for diagnostic logs; it reuses the bone log interval constant, so the two
   * families share a window length.
   */
  private static void updateDiagnosticLogState(CustomModelDefinition model) {
    if (!CustomModelDebug.isEnabled() || !CustomModelDebug.isDiagnosticEnabled() || model == null) {
      logDiagnosticsThisFrame = false;
      return;
    }
    long now = System.currentTimeMillis();
    if (lastDiagModelId != null && lastDiagModelId.equals(model.getId()) && now - lastDiagLogMs < DEBUG_BONE_LOG_INTERVAL_MS) {
      logDiagnosticsThisFrame = false;
      return;
    }
    lastDiagLogMs = now;
    lastDiagModelId = model.getId();
    logDiagnosticsThisFrame = true;
  }

  /**
   * Fires only on the first render after the model id changes; rendering the same model again
   * keeps it off until some other model is drawn.
   */
  private static void updateChainLogState(CustomModelDefinition model) {
    if (!CustomModelDebug.isEnabled() || model == null) {
      logChainThisFrame = false;
      return;
    }
    if (lastChainLogModelId != null && lastChainLogModelId.equals(model.getId())) {
      logChainThisFrame = false;
      return;
    }
    lastChainLogModelId = model.getId();
    logChainThisFrame = true;
  }

  /**
   * Overlay logging follows the same model-change rule as the chain log; renderNodeOverlay
   * switches it off again at the end of its walk.
   */
  private static void updateOverlayLogState(CustomModelDefinition model) {
    if (model == null || !CustomModelDebug.isOverlayEnabled()) {
      logOverlayThisFrame = false;
      return;
    }
    if (lastOverlayLogModelId != null && lastOverlayLogModelId.equals(model.getId())) {
      logOverlayThisFrame = false;
      return;
    }
    lastOverlayLogModelId = model.getId();
    logOverlayThisFrame = true;
  }

  /**
   * Blockbench transform logs use the one-second throttle; renderBlockbenchModel clears the flag
   * after its walk so helpers running later in the same frame do not log.
   */
  private static void updateBlockbenchLogState(CustomModelDefinition model) {
    if (model == null || !CustomModelDebug.isTransformDebugEnabled()) {
      logBlockbenchThisFrame = false;
      return;
    }
    long now = System.currentTimeMillis();
    if (lastBlockbenchLogModelId != null
      && lastBlockbenchLogModelId.equals(model.getId())
      && now - lastBlockbenchLogMs < DEBUG_BLOCKBENCH_LOG_INTERVAL_MS) {
      logBlockbenchThisFrame = false;
      return;
    }
    lastBlockbenchLogMs = now;
    lastBlockbenchLogModelId = model.getId();
    logBlockbenchThisFrame = true;
  }

  /**
   * Precedence: a debug override wins, then a model declared ZYX, and anything else, including a
   * null model or unset order, means XYZ.
   */
  private static CustomModelDebug.RotationOrder resolveBlockbenchRotationOrder(CustomModelDefinition model) {
    CustomModelDebug.RotationOrder override = CustomModelDebug.getBlockbenchRotationOrderOverride();
    if (override != null) {
      return override;
    }
    if (model != null && model.getBlockbenchRotationOrder() == CustomModelDefinition.BlockbenchRotationOrder.ZYX) {
      return CustomModelDebug.RotationOrder.ZYX;
    }
    return CustomModelDebug.RotationOrder.XYZ;
  }

  /**
   * Once per second per model, logs the first root's pivot and rotation with one sample cube: the
   * first non-null cube of that root, or else the first non-null cube found scanning all bones.
   * Scaled values divide by 16; for example origin (8, 0, -4) logs originScaled [0.5, 0.0, -0.25].
   */
  private static void logDebugBone(CustomModelDefinition model) {
    if (!CustomModelDebug.isEnabled() || model == null) {
      return;
    }
    long now = System.currentTimeMillis();
    if (lastDebugModelId != null && lastDebugModelId.equals(model.getId()) && now - lastDebugLogMs < DEBUG_LOG_INTERVAL_MS) {
      return;
    }
    lastDebugLogMs = now;
    lastDebugModelId = model.getId();
    String rootId = model.getRoots().isEmpty() ? null : model.getRoots().get(0);
    CustomModelDefinition.CustomBone rootBone = rootId != null ? model.getBone(rootId).orElse(null) : null;
    Float3 rootPivot = rootBone != null ? rootBone.getPivot() : Float3.ZERO;
    Float3 rootRot = rootBone != null ? rootBone.getRotation() : Float3.ZERO;
    CustomModelDefinition.CustomCube cube = null;
    if (rootBone != null) {
      for (CustomModelDefinition.CustomCube candidate : rootBone.getCubes()) {
        if (candidate != null) {
          cube = candidate;
          break;
        }
      }
    }
    if (cube == null) {
      for (String boneId : model.getBoneIds()) {
        CustomModelDefinition.CustomBone bone = model.getBone(boneId).orElse(null);
        if (bone == null) {
          continue;
        }
        for (CustomModelDefinition.CustomCube candidate : bone.getCubes()) {
          if (candidate != null) {
            cube = candidate;
            break;
          }
        }
        if (cube != null) {
          break;
        }
      }
    }
    String cubeInfo = "none";
    if (cube != null) {
      Float3 origin = cube.getOrigin();
      Float3 size = cube.getSize();
      Float3 originMinusPivot = new Float3(
        origin.x() - rootPivot.x(),
        origin.y() - rootPivot.y(),
        origin.z() - rootPivot.z()
      );
      float originScaledX = origin.x() * (1.0f / 16.0f);
      float originScaledY = origin.y() * (1.0f / 16.0f);
      float originScaledZ = origin.z() * (1.0f / 16.0f);
      float sizeScaledX = size.x() * (1.0f / 16.0f);
      float sizeScaledY = size.y() * (1.0f / 16.0f);
      float sizeScaledZ = size.z() * (1.0f / 16.0f);
      float pivotScaledX = rootPivot.x() * (1.0f / 16.0f);
      float pivotScaledY = rootPivot.y() * (1.0f / 16.0f);
      float pivotScaledZ = rootPivot.z() * (1.0f / 16.0f);
      float originMinusPivotScaledX = originMinusPivot.x() * (1.0f / 16.0f);
      float originMinusPivotScaledY = originMinusPivot.y() * (1.0f / 16.0f);
      float originMinusPivotScaledZ = originMinusPivot.z() * (1.0f / 16.0f);
      cubeInfo = "origin=" + formatFloat3(origin)
        + " size=" + formatFloat3(size)
        + " originScaled=[" + originScaledX + ", " + originScaledY + ", " + originScaledZ + "]"
        + " sizeScaled=[" + sizeScaledX + ", " + sizeScaledY + ", " + sizeScaledZ + "]"
        + " pivotScaled=[" + pivotScaledX + ", " + pivotScaledY + ", " + pivotScaledZ + "]"
        + " originMinusPivot=[" + formatFloat3(originMinusPivot) + "]"
        + " originMinusPivotScaled=[" + originMinusPivotScaledX + ", " + originMinusPivotScaledY + ", " + originMinusPivotScaledZ + "]";
    }
    RalriLioMod.LOGGER.info(
      "CUSTOM_DEBUG model={} rootPivot={} rootRot={} cube={}",
      model.getId(),
      formatFloat3(rootPivot),
      formatFloat3(rootRot),
      cubeInfo
    );
  }

  /**
   * Null-tolerant formatter used by the log lines, so a missing pivot prints [null] instead of
   * throwing.
   */
  private static String formatFloat3(Float3 value) {
    if (value == null) {
      return "[null]";
    }
    return "[" + value.x() + ", " + value.y() + ", " + value.z() + "]";
  }

  /**
   * Logs where the current stack matrix places the bone's local origin, found by transforming
   * (0,0,0,1), alongside the definition pivot and rotation and the pose values.
   */
  private static void logBoneTransform(
    CustomModelDefinition model,
    CustomModelDefinition.CustomBone bone,
    TransformF pose,
    class_4587 matrices,
    int depth
  ) {
    if (model == null || bone == null || matrices == null) {
      return;
    }
    class_4587.class_4665 entry = matrices.method_23760();
    Matrix4f positionMatrix = entry.method_23761();
    Vector4f origin = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f);
    positionMatrix.transform(origin);
    Float3 pivot = bone.getPivot();
    Float3 rot = bone.getRotation();
    TransformF safePose = pose != null ? pose : TransformF.DEFAULT;
    RalriLioMod.LOGGER.info(
      "CUSTOM_BONE model={} bone={} parent={} depth={} pivot={} rot={} posePos={} poseRot={} poseScale={} worldPos=[{}, {}, {}]",
      model.getId(),
      bone.getName(),
      model.getParent(bone.getName()),
      depth,
      formatFloat3(pivot),
      formatFloat3(rot),
      formatFloat3(safePose.pos()),
      formatFloat3(safePose.rot()),
      formatFloat3(safePose.scale()),
      origin.x(),
      origin.y(),
      origin.z()
    );
  }

  /**
   * Logs the debug bone's local matrix, its CustomModelTransforms world matrix and the stack
   * matrix side by side, plus the entries where the stack matrix differs from the outline by more
   * than the tolerance.
   */
  private static void logBoneMatrixCompare(
    CustomModelDefinition model,
    CustomModelDefinition.CustomBone bone,
    DebugContext debugContext,
    Matrix4f meshMatrix
  ) {
    if (model == null || bone == null || debugContext == null || meshMatrix == null) {
      return;
    }
    String localText = formatMatrix(debugContext.localMatrix());
    String outlineText = formatMatrix(debugContext.outlineMatrix());
    String meshText = formatMatrix(meshMatrix);
    String diffText = diffMatrix(debugContext.outlineMatrix(), meshMatrix, DEBUG_MATRIX_EPSILON);
    RalriLioMod.LOGGER.info(
      "CUSTOM_BONE_MATRIX model={} bone={} parent={} local={} outline={} mesh={} diff={}",
      model.getId(),
      bone.getName(),
      model.getParent(bone.getName()),
      localText,
      outlineText,
      meshText,
      diffText
    );
  }

  /**
   * Divergent-bone log line; renderBone calls it only when diagnostic logging is on for this
   * render and the bone crossed a threshold.
   */
  private static void logDiagnosticBone(
    CustomModelDefinition model,
    CustomModelDefinition.CustomBone bone,
    BoneDiff diff,
    boolean divergent
  ) {
    if (model == null || bone == null || diff == null) {
      return;
    }
    RalriLioMod.LOGGER.info(
      "CUSTOM_BONE_DIAG model={} bone={} parent={} tDelta={} rDeltaDeg={} sDelta={} divergent={}",
      model.getId(),
      bone.getName(),
      model.getParent(bone.getName()),
      formatVector3f(diff.translationDelta()),
      formatFloat(diff.rotationDeltaDeg()),
      formatVector3f(diff.scaleDelta()),
      divergent
    );
  }

  /**
   * Logs a cube's raw corners as origin and origin plus size in the model's own units; origin (0,
   * 0, 0) with size (4, 8, 2) gives a to corner of (4, 8, 2).
   */
  private static void logDiagnosticCube(
    CustomModelDefinition model,
    CustomModelDefinition.CustomBone bone,
    CustomModelDefinition.CustomCube cube
  ) {
    if (model == null || bone == null || cube == null) {
      return;
    }
    Float3 origin = cube.getOrigin();
    Float3 size = cube.getSize();
    Float3 to = new Float3(origin.x() + size.x(), origin.y() + size.y(), origin.z() + size.z());
    RalriLioMod.LOGGER.info(
      "CUSTOM_ELEMENT_DIAG model={} bone={} origin={} to={} pivot={} rot={}",
      model.getId(),
      bone.getName(),
      formatFloat3(origin),
      formatFloat3(to),
      formatFloat3(cube.getPivot()),
      formatFloat3(cube.getRotation())
    );
  }

  /**
   * Decomposes both matrices with JOML and reports A minus B for translation and scale, and the
   * angle of the quaternion rB⁻¹·rA in degrees for rotation. A null input gives null, which
   * isDivergent treats as not divergent. Example: translations (1, 2, 0) and (1, 2.002, 0) give a
   * translation delta of (0, -0.002, 0).
   */
  private static BoneDiff diffBoneMatrices(Matrix4f matrixA, Matrix4f matrixB) {
    if (matrixA == null || matrixB == null) {
      return null;
    }
    Vector3f tA = matrixA.getTranslation(new Vector3f());
    Vector3f tB = matrixB.getTranslation(new Vector3f());
    Vector3f translation = new Vector3f(tA).sub(tB);
    Vector3f sA = matrixA.getScale(new Vector3f());
    Vector3f sB = matrixB.getScale(new Vector3f());
    Vector3f scale = new Vector3f(sA).sub(sB);
    Quaternionf rA = matrixA.getNormalizedRotation(new Quaternionf());
    Quaternionf rB = matrixB.getNormalizedRotation(new Quaternionf());
    Quaternionf delta = new Quaternionf(rB).invert().mul(rA);
    float rotationDeg = (float) Math.toDegrees(delta.angle());
    return new BoneDiff(translation, scale, rotationDeg);
  }

  /**
   * A bone counts as divergent when any absolute translation or scale component exceeds 1e-3 or
   * the rotation angle exceeds 0.5 degrees; a 0.002 shift on Y alone is enough.
   */
  private static boolean isDivergent(BoneDiff diff) {
    if (diff == null) {
      return false;
    }
    Vector3f translation = diff.translationDelta();
    Vector3f scale = diff.scaleDelta();
    float rotationDeg = diff.rotationDeltaDeg();
    return Math.abs(translation.x) > DIAG_TRANSLATION_EPSILON
      || Math.abs(translation.y) > DIAG_TRANSLATION_EPSILON
      || Math.abs(translation.z) > DIAG_TRANSLATION_EPSILON
      || Math.abs(scale.x) > DIAG_SCALE_EPSILON
      || Math.abs(scale.y) > DIAG_SCALE_EPSILON
      || Math.abs(scale.z) > DIAG_SCALE_EPSILON
      || rotationDeg > DIAG_ROTATION_EPSILON_DEG;
  }

  /**
   * JOML's mCR accessors name the column first, so each group printed here is one column and the
   * last group holds the translation; entries have four decimals.
   */
  private static String formatMatrix(Matrix4f matrix) {
    if (matrix == null) {
      return "null";
    }
    return "[" + formatFloat(matrix.m00()) + " " + formatFloat(matrix.m01()) + " " + formatFloat(matrix.m02()) + " " + formatFloat(matrix.m03())
      + " | " + formatFloat(matrix.m10()) + " " + formatFloat(matrix.m11()) + " " + formatFloat(matrix.m12()) + " " + formatFloat(matrix.m13())
      + " | " + formatFloat(matrix.m20()) + " " + formatFloat(matrix.m21()) + " " + formatFloat(matrix.m22()) + " " + formatFloat(matrix.m23())
      + " | " + formatFloat(matrix.m30()) + " " + formatFloat(matrix.m31()) + " " + formatFloat(matrix.m32()) + " " + formatFloat(matrix.m33()) + "]";
  }

  /**
   * Returns "missing" when either side is null, "none" when all sixteen entries agree within
   * epsilon, and otherwise a comma-separated list of label=b-a.
   */
  private static String diffMatrix(Matrix4f a, Matrix4f b, float epsilon) {
    if (a == null || b == null) {
      return "missing";
    }
    StringBuilder diff = new StringBuilder();
    appendDiff(diff, "m00", a.m00(), b.m00(), epsilon);
    appendDiff(diff, "m01", a.m01(), b.m01(), epsilon);
    appendDiff(diff, "m02", a.m02(), b.m02(), epsilon);
    appendDiff(diff, "m03", a.m03(), b.m03(), epsilon);
    appendDiff(diff, "m10", a.m10(), b.m10(), epsilon);
    appendDiff(diff, "m11", a.m11(), b.m11(), epsilon);
    appendDiff(diff, "m12", a.m12(), b.m12(), epsilon);
    appendDiff(diff, "m13", a.m13(), b.m13(), epsilon);
    appendDiff(diff, "m20", a.m20(), b.m20(), epsilon);
    appendDiff(diff, "m21", a.m21(), b.m21(), epsilon);
    appendDiff(diff, "m22", a.m22(), b.m22(), epsilon);
    appendDiff(diff, "m23", a.m23(), b.m23(), epsilon);
    appendDiff(diff, "m30", a.m30(), b.m30(), epsilon);
    appendDiff(diff, "m31", a.m31(), b.m31(), epsilon);
    appendDiff(diff, "m32", a.m32(), b.m32(), epsilon);
    appendDiff(diff, "m33", a.m33(), b.m33(), epsilon);
    if (diff.length() == 0) {
      return "none";
    }
    return diff.toString();
  }

  /**
   * Example with epsilon 1e-4: a = 1.0 and b = 1.0002 appends m00=0.0002, while b = 1.00005 is
   * within tolerance and appends nothing.
   */
  private static void appendDiff(StringBuilder diff, String label, float a, float b, float epsilon) {
    float delta = b - a;
    if (Math.abs(delta) <= epsilon) {
      return;
    }
    if (diff.length() > 0) {
      diff.append(", ");
    }
    diff.append(label).append("=").append(formatFloat(delta));
  }

  /**
   * Locale.ROOT keeps the decimal separator a dot whatever the system locale, so log values read
   * the same on every machine.
   */
  private static String formatFloat(float value) {
    return String.format(Locale.ROOT, "%.4f", value);
  }

  private static String formatVector3f(Vector3f value) {
    if (value == null) {
      return "[null]";
    }
    return "[" + formatFloat(value.x) + ", " + formatFloat(value.y) + ", " + formatFloat(value.z) + "]";
  }

  /**
   * Walks bones from the model's roots using only the model's own parent links; parent overrides
   * in the pose are not consulted here, unlike in render.
   */
  public static void renderPivots(
    CustomModelDefinition model,
    PoseData pose,
    class_4587 matrices,
    class_4588 consumer,
    float markerSize
  ) {
    if (model == null || matrices == null || consumer == null) {
      return;
    }
    PoseData safePose = pose != null ? pose : PoseData.DEFAULT;
    Map<String, TransformF> bonePoses = safePose.bones();
    float size = markerSize > 0.0f ? markerSize : PIVOT_MARKER_SIZE;
    for (String rootId : model.getRoots()) {
      renderPivotBone(model, rootId, null, bonePoses, matrices, consumer, size);
    }
  }

  /**
   * Blockbench-only overlay: every node gets a pivot marker plus translucent boxes around its
   * cubes and mesh bounds, drawn on a copy of the caller's stack. Bedrock models and a disabled
   * overlay switch return at once.
   */
  public static void renderNodeOverlay(
    CustomModelDefinition model,
    PoseData pose,
    class_4587 matrices,
    class_4588 consumer,
    float markerSize
  ) {
    if (model == null || matrices == null || consumer == null || model.isBedrock()) {
      return;
    }
    if (!CustomModelDebug.isOverlayEnabled()) {
      return;
    }
    PoseData safePose = pose != null ? pose : PoseData.DEFAULT;
    Map<String, TransformF> nodePoses = safePose.bones();
    float size = markerSize > 0.0f ? markerSize : PIVOT_MARKER_SIZE;
    updateOverlayLogState(model);
    class_4587 baseStack = new class_4587();
    baseStack.method_23760().method_23761().set(matrices.method_23760().method_23761());
    baseStack.method_23760().method_23762().set(matrices.method_23760().method_23762());
    CustomModelDebug.RotationOrder rotOrder = resolveBlockbenchRotationOrder(model);
    for (String rootId : model.getNodeRoots()) {
      renderBlockbenchOverlayNode(model, rootId, nodePoses, baseStack, consumer, size, model.getUnitScale(), rotOrder, null);
    }
    // Clearing the flag ends overlay logging for this model, since updateOverlayLogState will not
    // set it again until another model id arrives.
    logOverlayThisFrame = false;
  }

  /**
   * Node pipeline: resolves the selection to a node id, builds a child-to-parent map for the
   * ancestor lookup, then walks each node root on a copied stack. Hidden keys are matched against
   * node names and ids inside the walk.
   */
  private static void renderBlockbenchModel(
    CustomModelDefinition model,
    CustomModelMesh bakedMesh,
    PoseData pose,
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    Set<String> hiddenNodeKeys,
    boolean drawFullModel,
    String selectedNodeKey,
    String textureKey
  ) {
    if (model == null || matrices == null || consumer == null) {
      return;
    }
    // Saved and restored in finally, so an exception from assertNoBedrockDebugTransforms or the
    // walk still leaves the flag as the caller had it.
    boolean previousVertexMode = bedrockVertexTransformsEnabled;
    bedrockVertexTransformsEnabled = false;
    try {
    assertNoBedrockDebugTransforms();
    updateBlockbenchLogState(model);
    CustomModelMesh mesh = bakedMesh != null ? bakedMesh : CustomModelMesh.bake(model);
    CustomModelDebug.RotationOrder rotOrder = resolveBlockbenchRotationOrder(model);
    if (logBlockbenchThisFrame && CustomModelDebug.isTransformDebugEnabled()) {
      RalriLioMod.LOGGER.info(
        "[NPC studio] CUSTOM_BLOCKBENCH_DEBUG model={} rotOrder={} noNodeRot={} noCubeRot={} identityNodeCubes={}",
        model.getId(),
        rotOrder,
        CustomModelDebug.isRotationDisabled(),
        CustomModelDebug.isBlockbenchNoCubeRotation(),
        CustomModelDebug.isBlockbenchIdentityNodeForCubes()
      );
      RalriLioMod.LOGGER.info(
        "[NPC studio] CUSTOM_BLOCKBENCH_ROTATION_DISABLED model={} disabled={}",
        model.getId(),
        CustomModelDebug.isRotationDisabled()
      );
    }
    PoseData safePose = pose != null ? pose : PoseData.DEFAULT;
    Map<String, TransformF> nodePoses = safePose.bones();
    float unitScale = model.getUnitScale();
    Map<String, String> nodeParents = buildNodeParentMap(model);
    Set<String> drawSet = null;
    Set<String> traverseSet = null;
    // The selection is a pose key, which CustomModelTransforms maps to a node id; that node's
    // subtree is drawn and its ancestors are walked without drawing. Ancestors come from
    // buildNodeParentMap and exclude the node itself, which the subtree set already holds.
    if (!drawFullModel && selectedNodeKey != null && !selectedNodeKey.isBlank()) {
      String selectedNodeId = CustomModelTransforms.findBlockbenchNodeIdByPoseKey(model, selectedNodeKey).orElse(null);
      if (selectedNodeId != null) {
        drawSet = collectBlockbenchSubtree(model, selectedNodeId);
        if (!drawSet.isEmpty()) {
          traverseSet = new HashSet<>(drawSet);
          traverseSet.addAll(collectBlockbenchAncestors(selectedNodeId, nodeParents));
        }
      }
    }
    if (drawSet == null || drawSet.isEmpty()) {
      drawSet = null;
      traverseSet = null;
      drawFullModel = true;
    }
    class_4587 baseStack = new class_4587();
    baseStack.method_23760().method_23761().set(matrices.method_23760().method_23761());
    baseStack.method_23760().method_23762().set(matrices.method_23760().method_23762());
    for (String rootId : model.getNodeRoots()) {
      renderBlockbenchNode(model, mesh, rootId, nodePoses, nodeParents, baseStack, consumer, light, overlay,
        hiddenNodeKeys, unitScale, rotOrder, null, drawFullModel, drawSet, traverseSet, textureKey);
    }
    // Cleared after the walk, so logging for this model waits for its next throttle window.
    logBlockbenchThisFrame = false;
    } finally {
      bedrockVertexTransformsEnabled = previousVertexMode;
    }
  }

  /**
   * Recursive node walk. A node outside traverseSet or hidden is skipped together with its whole
   * subtree, because the return comes before its children are visited. Otherwise the node
   * transform is pushed, its own cubes and meshes are drawn if it belongs to the draw set,
   * children are walked with this node as parent, and the stack is popped.
   */
  private static void renderBlockbenchNode(
    CustomModelDefinition model,
    CustomModelMesh bakedMesh,
    String nodeId,
    Map<String, TransformF> nodePoses,
    Map<String, String> nodeParents,
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    Set<String> hiddenNodeKeys,
    float unitScale,
    CustomModelDebug.RotationOrder rotOrder,
    String parentNodeId,
    boolean drawFullModel,
    Set<String> drawSet,
    Set<String> traverseSet,
    String textureKey
  ) {
    if (nodeId == null || model == null || matrices == null || consumer == null) {
      return;
    }
    if (traverseSet != null && !traverseSet.contains(nodeId)) {
      return;
    }
    CustomModelDefinition.CustomNode node = model.getNode(nodeId).orElse(null);
    if (node == null) {
      return;
    }
    if (isNodeHidden(node, hiddenNodeKeys)) {
      return;
    }
    // Copies of the parent's matrices taken before the push, used only when the identity-node
    // debug option draws this node's cubes without the node transform.
    Matrix4f beforePosition = new Matrix4f(matrices.method_23760().method_23761());
    Matrix3f beforeNormal = new Matrix3f(matrices.method_23760().method_23762());
    matrices.method_22903();
    // Poses are keyed by node name, falling back to the id when the name is blank; a missing entry
    // means the identity TransformF.DEFAULT.
    String nodeKey = node.getName();
    if (nodeKey == null || nodeKey.isBlank()) {
      nodeKey = node.getId();
    }
    TransformF pose = nodePoses != null ? nodePoses.getOrDefault(nodeKey, TransformF.DEFAULT) : TransformF.DEFAULT;
    applyNodeTransform(matrices, model, node, pose, parentNodeId, unitScale, rotOrder);
    if (CustomModelDebug.isTransformDebugEnabled()) {
      drawPivotMarker(matrices, consumer, PIVOT_MARKER_SIZE);
    }
    // Per-node logs are limited to nodes that rotate through their own rotation, their pose, or
    // any of their cubes or meshes, each judged with the small-angle threshold in hasRotation.
    boolean nodeHasRot = hasRotation(node.getRotation()) || hasRotation(pose.rot());
    boolean cubeHasRot = nodeHasRotatingCube(node);
    boolean shouldLogNode = nodeHasRot || cubeHasRot;
    if (logBlockbenchThisFrame && CustomModelDebug.isTransformDebugEnabled() && shouldLogNode) {
      Float3 localPivot = resolveNodeLocalPivot(model, node, parentNodeId);
      String nodeName = !node.getName().isBlank() ? node.getName() : node.getId();
      Matrix4f worldMatrix = new Matrix4f(matrices.method_23760().method_23761());
      RalriLioMod.LOGGER.info(
        "[NPC studio] CUSTOM_BLOCKBENCH_NODE model={} node={} parent={} localPivot={} rawPivot={} localRot={} localPos={} world={}",
        model.getId(),
        nodeName,
        parentNodeId != null ? parentNodeId : "null",
        formatFloat3(localPivot),
        formatFloat3(node.getPivot()),
        formatFloat3(node.getRotation()),
        formatFloat3(pose.pos()),
        formatMatrix(worldMatrix)
      );
      if (nodeParents != null) {
        String chain = formatNodeChain(model, nodePoses, nodeId, nodeParents);
        RalriLioMod.LOGGER.info(
          "[NPC studio] CUSTOM_BLOCKBENCH_CHAIN model={} node={} chain={}",
          model.getId(),
          nodeName,
          chain
        );
      }
    }

    // With the identity-node debug option, cubes and meshes get a fresh stack holding the parent's
    // matrices, so this node's translation, rotation and scale are left out of them while its
    // children still receive the full node transform.
    class_4587 cubeMatrices = matrices;
    if (CustomModelDebug.isBlockbenchIdentityNodeForCubes()) {
      cubeMatrices = new class_4587();
      cubeMatrices.method_23760().method_23761().set(beforePosition);
      cubeMatrices.method_23760().method_23762().set(beforeNormal);
    }
    // drawFullModel or a null draw set draws everything; otherwise only nodes in the selected
    // subtree contribute geometry, and ancestors only pass their transforms down.
    if (drawFullModel || drawSet == null || drawSet.contains(node.getId())) {
      for (CustomModelDefinition.CustomCube cube : node.getCubes()) {
        if (logBlockbenchThisFrame && CustomModelDebug.isTransformDebugEnabled() && shouldLogNode) {
          String cubeId = cube.getId() != null && !cube.getId().isBlank() ? cube.getId() : "origin=" + formatFloat3(cube.getOrigin());
          String nodeName = !node.getName().isBlank() ? node.getName() : node.getId();
          RalriLioMod.LOGGER.info(
            "[NPC studio] CUSTOM_BLOCKBENCH_CUBE model={} cube={} node={}",
            model.getId(),
            cubeId,
            nodeName
          );
          logPotentialDoubleTransform(model, node, cube);
        }
        renderBlockbenchCube(model, cubeMatrices, consumer, light, overlay, cube, node, unitScale, rotOrder, textureKey);
      }
      for (CustomModelDefinition.CustomMeshElement meshElement : node.getMeshes()) {
        renderBlockbenchMesh(model, bakedMesh, cubeMatrices, consumer, light, overlay, meshElement, node, unitScale, rotOrder, textureKey);
      }
    }
    for (String childId : node.getChildren()) {
      renderBlockbenchNode(model, bakedMesh, childId, nodePoses, nodeParents, matrices, consumer, light, overlay, hiddenNodeKeys, unitScale, rotOrder,
        node.getId(), drawFullModel, drawSet, traverseSet, textureKey);
    }
    // Balances the push above, so each sibling starts from the parent's transform.
    matrices.method_22909();
  }

  /**
   * Overlay counterpart of renderBlockbenchNode: same node transform, but it ignores hidden keys
   * and selection and draws a marker and bounding boxes instead of textured geometry.
   */
  private static void renderBlockbenchOverlayNode(
    CustomModelDefinition model,
    String nodeId,
    Map<String, TransformF> nodePoses,
    class_4587 matrices,
    class_4588 consumer,
    float markerSize,
    float unitScale,
    CustomModelDebug.RotationOrder rotOrder,
    String parentNodeId
  ) {
    if (nodeId == null || model == null || matrices == null || consumer == null) {
      return;
    }
    CustomModelDefinition.CustomNode node = model.getNode(nodeId).orElse(null);
    if (node == null) {
      return;
    }
    matrices.method_22903();
    String nodeKey = node.getName();
    if (nodeKey == null || nodeKey.isBlank()) {
      nodeKey = node.getId();
    }
    TransformF pose = nodePoses != null ? nodePoses.getOrDefault(nodeKey, TransformF.DEFAULT) : TransformF.DEFAULT;
    applyNodeTransform(matrices, model, node, pose, parentNodeId, unitScale, rotOrder);
    drawPivotMarker(matrices, consumer, markerSize);
    // The world pivot is the node's local origin (0,0,0,1) taken through the current position
    // matrix, that is, after the node transform.
    if (logOverlayThisFrame) {
      Vector4f world = new Vector4f(0f, 0f, 0f, 1f);
      matrices.method_23760().method_23761().transform(world);
      String nodeName = !node.getName().isBlank() ? node.getName() : node.getId();
      RalriLioMod.LOGGER.info(
        "[NPC studio] CUSTOM_OVERLAY node={} localPivot={} worldPivot=[{}, {}, {}] cubes={} meshes={}",
        nodeName,
        formatFloat3(node.getPivot()),
        world.x(),
        world.y(),
        world.z(),
        node.getCubes().size(),
        node.getMeshes().size()
      );
    }
    for (CustomModelDefinition.CustomCube cube : node.getCubes()) {
      renderBlockbenchOverlayCube(model, matrices, consumer, cube, node, unitScale, rotOrder);
    }
    for (CustomModelDefinition.CustomMeshElement meshElement : node.getMeshes()) {
      renderBlockbenchOverlayMesh(model, matrices, consumer, meshElement, node, unitScale, rotOrder);
    }

    for (String childId : node.getChildren()) {
      renderBlockbenchOverlayNode(model, childId, nodePoses, matrices, consumer, markerSize, unitScale, rotOrder, node.getId());
    }
    matrices.method_22909();
  }

  /**
   * Order matters: the cube's rotation about its own pivot is appended first, then
   * renderCubeFromOrigin emits corners in the node's coordinate space, so the rotation acts on
   * those corners. Both steps use the same offset, which is non-zero only in LOCAL pivot mode.
   */
  private static void renderBlockbenchCube(
    CustomModelDefinition model,
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    CustomModelDefinition.CustomCube cube,
    CustomModelDefinition.CustomNode ownerNode,
    float unitScale,
    CustomModelDebug.RotationOrder rotOrder,
    String textureKey
  ) {
    if (cube == null) {
      return;
    }
    // Rotate the cube around its own pivot, then draw it in the node's coordinate space.
    Float3 offset = resolveNodeCubeCoordinateOffset(model, ownerNode);
    matrices.method_22903();
    applyElementRotation(matrices, cube, offset, unitScale, rotOrder);
    renderCubeFromOrigin(model, matrices, consumer, light, overlay, cube, offset, unitScale, textureKey);
    matrices.method_22909();
  }

  /**
   * Draws the baked quads of one mesh element, baking the whole model when no mesh is supplied; an
   * element with no quads returns before touching the stack. Vertex positions are multiplied by
   * unitScale after the mesh transform, and quads are filtered by texture key.
   */
  private static void renderBlockbenchMesh(
    CustomModelDefinition model,
    CustomModelMesh bakedMesh,
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    CustomModelDefinition.CustomMeshElement meshElement,
    CustomModelDefinition.CustomNode ownerNode,
    float unitScale,
    CustomModelDebug.RotationOrder rotOrder,
    String textureKey
  ) {
    if (model == null || meshElement == null || matrices == null || consumer == null) {
      return;
    }
    CustomModelMesh mesh = bakedMesh != null ? bakedMesh : CustomModelMesh.bake(model);
    if (mesh == null) {
      return;
    }
    CustomModelMesh.BakedQuad[] quads = mesh.getQuads(meshElement);
    if (quads.length == 0) {
      return;
    }
    Float3 offset = resolveNodeCubeCoordinateOffset(model, ownerNode);
    matrices.method_22903();
    applyBlockbenchMeshTransform(matrices, meshElement, offset, unitScale, rotOrder);
    class_4587.class_4665 entry = matrices.method_23760();
    Matrix4f positionMatrix = entry.method_23761();
    for (CustomModelMesh.BakedQuad quad : quads) {
      if (quad == null) {
        continue;
      }
      if (!shouldRenderTexture(quad.textureKey(), textureKey)) {
        continue;
      }
      for (CustomModelMesh.BakedVertex vertex : quad.vertices()) {
        if (vertex == null) {
          continue;
        }
        vertex(
          consumer,
          entry,
          positionMatrix,
          light,
          overlay,
          vertex.x() * unitScale,
          vertex.y() * unitScale,
          vertex.z() * unitScale,
          vertex.u(),
          vertex.v(),
          vertex.nx(),
          vertex.ny(),
          vertex.nz()
        );
      }
    }
    matrices.method_22909();
  }

  /**
   * Same "main" default as shouldRenderFace, applied to a baked quad's key; a null key on the quad
   * only matters when a key is requested.
   */
  private static boolean shouldRenderTexture(String elementTextureKey, String requestedTextureKey) {
    if (requestedTextureKey == null || requestedTextureKey.isBlank()) {
      return true;
    }
    String resolvedElement = elementTextureKey == null || elementTextureKey.isBlank() ? "main" : elementTextureKey;
    return requestedTextureKey.equals(resolvedElement);
  }

  /**
   * Moves to the mesh origin shifted by the node offset and scaled, then rotates about that point;
   * there is no move back, so baked vertices are placed relative to the origin. Example: origin
   * (16, 0, 0), zero offset and unitScale 1/16 translate by 1.0 on X.
   */
  static void applyBlockbenchMeshTransform(
    class_4587 matrices,
    CustomModelDefinition.CustomMeshElement mesh,
    Float3 coordinateOffset,
    float unitScale,
    CustomModelDebug.RotationOrder rotOrder
  ) {
    if (matrices == null || mesh == null) {
      return;
    }
    Float3 offset = coordinateOffset != null ? coordinateOffset : Float3.ZERO;
    Float3 base = add(mesh.getOrigin(), offset);
    matrices.method_46416(base.x() * unitScale, base.y() * unitScale, base.z() * unitScale);
    applyRotationOrder(matrices, mesh.getRotation(), rotOrder);
  }

  /**
   * Translucent orange box over one cube: the cube rotation is applied, then the shifted origin,
   * and the box spans from there to size times unitScale.
   */
  private static void renderBlockbenchOverlayCube(
    CustomModelDefinition model,
    class_4587 matrices,
    class_4588 consumer,
    CustomModelDefinition.CustomCube cube,
    CustomModelDefinition.CustomNode ownerNode,
    float unitScale,
    CustomModelDebug.RotationOrder rotOrder
  ) {
    if (cube == null || matrices == null || consumer == null) {
      return;
    }
    Float3 offset = resolveNodeCubeCoordinateOffset(model, ownerNode);
    matrices.method_22903();
    applyElementRotation(matrices, cube, offset, unitScale, rotOrder);
    Float3 origin = add(cube.getOrigin(), offset);
    Float3 size = cube.getSize();
    matrices.method_46416(origin.x() * unitScale, origin.y() * unitScale, origin.z() * unitScale);
    drawAxisBox(
      consumer,
      matrices.method_23760(),
      matrices.method_23760().method_23761(),
      DEBUG_MARKER_LIGHT,
      DEBUG_MARKER_OVERLAY,
      0.0f,
      0.0f,
      0.0f,
      size.x() * unitScale,
      size.y() * unitScale,
      size.z() * unitScale,
      1.0f,
      0.8f,
      0.1f,
      0.25f
    );
    matrices.method_22909();
  }

  private static void renderBlockbenchOverlayMesh(
    CustomModelDefinition model,
    class_4587 matrices,
    class_4588 consumer,
    CustomModelDefinition.CustomMeshElement mesh,
    CustomModelDefinition.CustomNode ownerNode,
    float unitScale,
    CustomModelDebug.RotationOrder rotOrder
  ) {
    if (mesh == null || matrices == null || consumer == null) {
      return;
    }
    // Bounds start at plus and minus infinity; a mesh with no vertices leaves minX infinite, and
    // the finiteness check then skips drawing.
    float minX = Float.POSITIVE_INFINITY;
    float minY = Float.POSITIVE_INFINITY;
    float minZ = Float.POSITIVE_INFINITY;
    float maxX = Float.NEGATIVE_INFINITY;
    float maxY = Float.NEGATIVE_INFINITY;
    float maxZ = Float.NEGATIVE_INFINITY;
    for (CustomModelDefinition.CustomMeshFace face : mesh.getFaces()) {
      for (CustomModelDefinition.CustomMeshVertex vertex : face.vertices()) {
        Float3 position = vertex.position();
        minX = Math.min(minX, position.x());
        minY = Math.min(minY, position.y());
        minZ = Math.min(minZ, position.z());
        maxX = Math.max(maxX, position.x());
        maxY = Math.max(maxY, position.y());
        maxZ = Math.max(maxZ, position.z());
      }
    }
    if (!Float.isFinite(minX)) {
      return;
    }
    Float3 offset = resolveNodeCubeCoordinateOffset(model, ownerNode);
    matrices.method_22903();
    applyBlockbenchMeshTransform(matrices, mesh, offset, unitScale, rotOrder);
    // drawAxisBox takes a start corner and extents.
    drawAxisBox(
      consumer,
      matrices.method_23760(),
      matrices.method_23760().method_23761(),
      DEBUG_MARKER_LIGHT,
      DEBUG_MARKER_OVERLAY,
      minX * unitScale,
      minY * unitScale,
      minZ * unitScale,
      (maxX - minX) * unitScale,
      (maxY - minY) * unitScale,
      (maxZ - minZ) * unitScale,
      0.2f,
      0.8f,
      1.0f,
      0.25f
    );
    matrices.method_22909();
  }

  /**
   * Builds the cube's min and max corners in render units and draws each face that passes the
   * texture filter. A zero-size axis is widened by 0.001 model units so its side faces keep some
   * area, and taking min and max handles negative sizes. Example: origin (0, 0, 0), size (16, 0,
   * 16) and unitScale 1/16 give Y from 0 to 0.0000625.
   */
  private static void renderCubeFromOrigin(
    CustomModelDefinition model,
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    CustomModelDefinition.CustomCube cube,
    Float3 coordinateOffset,
    float unitScale,
    String textureKey
  ) {
    if (cube == null || model == null) {
      return;
    }
    Float3 origin = add(cube.getOrigin(), coordinateOffset);
    Float3 size = cube.getSize();
    float x1 = origin.x() * unitScale;
    float y1 = origin.y() * unitScale;
    float z1 = origin.z() * unitScale;
    float x2 = x1 + size.x() * unitScale;
    float y2 = y1 + size.y() * unitScale;
    float z2 = z1 + size.z() * unitScale;
    if (Math.abs(x2 - x1) < 1.0e-7f) {
      x2 = x1 + BLOCKBENCH_ZERO_EXTENT_EPSILON * unitScale;
    }
    if (Math.abs(y2 - y1) < 1.0e-7f) {
      y2 = y1 + BLOCKBENCH_ZERO_EXTENT_EPSILON * unitScale;
    }
    if (Math.abs(z2 - z1) < 1.0e-7f) {
      z2 = z1 + BLOCKBENCH_ZERO_EXTENT_EPSILON * unitScale;
    }
    float minX = Math.min(x1, x2);
    float maxX = Math.max(x1, x2);
    float minY = Math.min(y1, y2);
    float maxY = Math.max(y1, y2);
    float minZ = Math.min(z1, z2);
    float maxZ = Math.max(z1, z2);

    class_4587.class_4665 entry = matrices.method_23760();
    Matrix4f positionMatrix = entry.method_23761();
    for (CustomModelDefinition.Face face : CustomModelDefinition.Face.values()) {
      CustomModelDefinition.FaceUv faceUv = cube.getUvByFace().get(face);
      if (shouldRenderFace(faceUv, textureKey, face, cube)) {
        renderJavaBlockbenchFace(
          model,
          entry,
          positionMatrix,
          consumer,
          light,
          overlay,
          face,
          faceUv,
          minX,
          minY,
          minZ,
          maxX,
          maxY,
          maxZ
        );
      }
    }
  }

  /**
   * Node transform order: pose translation, move to the node pivot, rotate by node rotation plus
   * pose rotation, scale by the pose, and, outside LOCAL mode, move back off the pivot. In LOCAL
   * mode the pivot is relative to the parent's and there is no move back, so the origin stays at
   * the pivot and cube coordinates are shifted by minus the pivot instead. Example: a non-local
   * pivot (8, 0, 0) at unitScale 1/16 translates +0.5, rotates, scales, then translates -0.5.
   */
  private static void applyNodeTransform(
    class_4587 matrices,
    CustomModelDefinition model,
    CustomModelDefinition.CustomNode node,
    TransformF pose,
    String parentNodeId,
    float unitScale,
    CustomModelDebug.RotationOrder rotOrder
  ) {
    if (matrices == null || node == null) {
      return;
    }
    TransformF safePose = pose != null ? pose : TransformF.DEFAULT;
    applyPoseTranslation(matrices, safePose, unitScale);
    Float3 localPivot = resolveNodeLocalPivot(model, node, parentNodeId);
    matrices.method_46416(localPivot.x() * unitScale, localPivot.y() * unitScale, localPivot.z() * unitScale);
    applyRotationOrder(matrices, combineBlockbenchNodeRotation(node.getRotation(), safePose.rot()), rotOrder);
    applyPoseScale(matrices, safePose);
    if (!usesLocalNodeTransforms(model)) {
      matrices.method_46416(-localPivot.x() * unitScale, -localPivot.y() * unitScale, -localPivot.z() * unitScale);
    }
  }

  /**
   * Node and pose rotations are added per axis in degrees, so node (0, 90, 0) with pose (0, 45, 0)
   * becomes (0, 135, 0); nulls count as zero.
   */
  private static Float3 combineBlockbenchNodeRotation(Float3 nodeRotation, Float3 poseRotation) {
    Float3 base = nodeRotation != null ? nodeRotation : Float3.ZERO;
    Float3 pose = poseRotation != null ? poseRotation : Float3.ZERO;
    return new Float3(base.x() + pose.x(), base.y() + pose.y(), base.z() + pose.z());
  }

  private static void applyPoseRotation(class_4587 matrices, TransformF pose) {
    if (pose == null || matrices == null) {
      return;
    }
    Float3 rot = pose.rot();
    matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
    matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
    matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
  }

  /**
   * Pose positions use the model's unit scale, the same as pivots and cube coordinates.
   */
  private static void applyPoseTranslation(class_4587 matrices, TransformF pose, float unitScale) {
    if (pose == null || matrices == null) {
      return;
    }
    Float3 pos = pose.pos();
    matrices.method_46416(pos.x() * unitScale, pos.y() * unitScale, pos.z() * unitScale);
  }

  /**
   * Each scale axis passes through normalizeBlockbenchScale, so a zero scale never reaches the
   * stack.
   */
  private static void applyPoseScale(class_4587 matrices, TransformF pose) {
    if (pose == null || matrices == null) {
      return;
    }
    Float3 scale = pose.scale();
    matrices.method_22905(
      normalizeBlockbenchScale(scale.x()),
      normalizeBlockbenchScale(scale.y()),
      normalizeBlockbenchScale(scale.z())
    );
  }

  /**
   * Replaces magnitudes at or below 1e-7 with 1e-5, so a collapsed axis still leaves a
   * non-singular matrix; 0 becomes 0.00001 while -2 stays -2.
   */
  private static float normalizeBlockbenchScale(float value) {
    return Math.abs(value) > 1.0e-7f ? value : 1.0e-5f;
  }

  private static void applyElementRotation(
    class_4587 matrices,
    CustomModelDefinition.CustomCube cube,
    Float3 coordinateOffset,
    float unitScale,
    CustomModelDebug.RotationOrder rotOrder
  ) {
    if (cube == null || matrices == null) {
      return;
    }
    applyElementRotation(matrices, cube.getRotation(), cube.getPivot(), coordinateOffset, unitScale, rotOrder);
  }

  /**
   * Rotates about the pivot shifted by the coordinate offset: translate there, rotate, translate
   * back. A null pivot rotates about the current origin, and the debug no-cube-rotation switch or
   * a null rotation skips the step entirely.
   */
  private static void applyElementRotation(
    class_4587 matrices,
    Float3 rotation,
    Float3 pivot,
    Float3 coordinateOffset,
    float unitScale,
    CustomModelDebug.RotationOrder rotOrder
  ) {
    if (matrices == null) {
      return;
    }
    if (CustomModelDebug.isBlockbenchNoCubeRotation()) {
      return;
    }
    if (rotation == null) {
      return;
    }
    if (pivot != null) {
      Float3 shiftedPivot = add(pivot, coordinateOffset);
      matrices.method_46416(shiftedPivot.x() * unitScale, shiftedPivot.y() * unitScale, shiftedPivot.z() * unitScale);
      applyRotationOrder(matrices, rotation, rotOrder);
      matrices.method_46416(-shiftedPivot.x() * unitScale, -shiftedPivot.y() * unitScale, -shiftedPivot.z() * unitScale);
    } else {
      applyRotationOrder(matrices, rotation, rotOrder);
    }
  }

  private static void applyRotationXYZ(class_4587 matrices, Float3 rotation) {
    if (rotation == null || matrices == null) {
      return;
    }
    matrices.method_22907(class_7833.field_40714.rotationDegrees(rotation.x()));
    matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation.y()));
    matrices.method_22907(class_7833.field_40718.rotationDegrees(rotation.z()));
  }

  /**
   * XYZ appends X, then Y, then Z rotations in degrees; ZYX builds one quaternion from radians
   * with JOML rotationZYX, whose arguments run z, y, x. The global rotation-disabled debug switch
   * turns both off, and an unknown order applies nothing.
   */
  private static void applyRotationOrder(class_4587 matrices, Float3 rotation, CustomModelDebug.RotationOrder rotOrder) {
    if (rotation == null || matrices == null) {
      return;
    }
    if (CustomModelDebug.isRotationDisabled()) {
      return;
    }
    CustomModelDebug.RotationOrder safeOrder = rotOrder != null ? rotOrder : CustomModelDebug.RotationOrder.XYZ;
    switch (safeOrder) {
      case XYZ -> {
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rotation.x()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation.y()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rotation.z()));
      }
      case ZYX -> matrices.method_22907(new Quaternionf().rotationZYX(
        (float) Math.toRadians(rotation.z()),
        (float) Math.toRadians(rotation.y()),
        (float) Math.toRadians(rotation.x())
      ));
      default -> {
      }
    }
  }

  private static void applyPoseTransformScaled(class_4587 matrices, TransformF pose, float unitScale) {
    if (pose == null || matrices == null) {
      return;
    }
    Float3 pos = pose.pos();
    matrices.method_46416(pos.x() * unitScale, pos.y() * unitScale, pos.z() * unitScale);
    Float3 rot = pose.rot();
    matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
    matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
    matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
    Float3 scale = pose.scale();
    matrices.method_22905(scale.x(), scale.y(), scale.z());
  }

  /**
   * Blank keys are ignored; a key hides the node when it equals the node's id or name, ignoring
   * case.
   */
  private static boolean isNodeHidden(CustomModelDefinition.CustomNode node, Set<String> hiddenNodeKeys) {
    if (node == null || hiddenNodeKeys == null || hiddenNodeKeys.isEmpty()) {
      return false;
    }
    String id = node.getId();
    String name = node.getName();
    for (String key : hiddenNodeKeys) {
      if (key == null || key.isBlank()) {
        continue;
      }
      if (key.equalsIgnoreCase(id) || key.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Draws a centred, textured cube of the given edge length, each face using the full 0..1 UV
   * range with its normal pointing outward along one axis.
   */
  public static void renderDebugCube(
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    float size
  ) {
    if (matrices == null || consumer == null) {
      return;
    }
    float s = size > 0.0f ? size : DEBUG_CUBE_SIZE;
    float half = s * 0.5f;
    float x1 = -half;
    float x2 = half;
    float y1 = -half;
    float y2 = half;
    float z1 = -half;
    float z2 = half;
    class_4587.class_4665 entry = matrices.method_23760();
    Matrix4f positionMatrix = entry.method_23761();
    addQuad(consumer, entry, positionMatrix, light, overlay,
      x2, y1, z1,  1f, 1f,
      x1, y1, z1,  0f, 1f,
      x1, y2, z1,  0f, 0f,
      x2, y2, z1,  1f, 0f,
      0f, 0f, -1f);
    addQuad(consumer, entry, positionMatrix, light, overlay,
      x1, y1, z2,  0f, 1f,
      x2, y1, z2,  1f, 1f,
      x2, y2, z2,  1f, 0f,
      x1, y2, z2,  0f, 0f,
      0f, 0f, 1f);
    addQuad(consumer, entry, positionMatrix, light, overlay,
      x2, y1, z1,  0f, 1f,
      x2, y1, z2,  1f, 1f,
      x2, y2, z2,  1f, 0f,
      x2, y2, z1,  0f, 0f,
      1f, 0f, 0f);
    addQuad(consumer, entry, positionMatrix, light, overlay,
      x1, y1, z2,  0f, 1f,
      x1, y1, z1,  1f, 1f,
      x1, y2, z1,  1f, 0f,
      x1, y2, z2,  0f, 0f,
      -1f, 0f, 0f);
    addQuad(consumer, entry, positionMatrix, light, overlay,
      x1, y2, z2,  0f, 1f,
      x2, y2, z2,  1f, 1f,
      x2, y2, z1,  1f, 0f,
      x1, y2, z1,  0f, 0f,
      0f, 1f, 0f);
    addQuad(consumer, entry, positionMatrix, light, overlay,
      x1, y1, z1,  0f, 1f,
      x2, y1, z1,  1f, 1f,
      x2, y1, z2,  1f, 0f,
      x1, y1, z2,  0f, 0f,
      0f, -1f, 0f);
  }

  /**
   * Draws up to three markers from a debug snapshot, from largest to smallest: the
   * CustomModelTransforms outline position, the stack position reached in renderBone, and the
   * first cube's origin. Each marker resets the single stack entry to its own matrix first.
   */
  public static void renderDebugMarkers(
    CustomModelDebug.BoneDebugSnapshot snapshot,
    class_4588 consumer
  ) {
    if (snapshot == null || consumer == null) {
      return;
    }
    class_4587 markerStack = new class_4587();
    class_4587.class_4665 entry = markerStack.method_23760();
    Matrix4f outlineMatrix = snapshot.outlineMatrix();
    if (outlineMatrix != null) {
      entry.method_23761().set(outlineMatrix);
      drawPivotMarker(markerStack, consumer, 0.048f);
    }
    Matrix4f meshMatrix = snapshot.meshMatrix();
    if (meshMatrix != null) {
      entry.method_23761().set(meshMatrix);
      drawPivotMarker(markerStack, consumer, PIVOT_MARKER_SIZE);
    }
    Matrix4f cubeOriginMatrix = snapshot.cubeOriginMatrix();
    if (cubeOriginMatrix != null) {
      entry.method_23761().set(cubeOriginMatrix);
      drawPivotMarker(markerStack, consumer, 0.027999999f);
    }
  }

  /**
   * Bone pivots get 0.036 markers and cube pivots 0.024; the matrices recorded in renderBone are
   * pure translations, so these markers stay axis-aligned in world space.
   */
  public static void renderDiagnosticMarkers(
    CustomModelDebug.DiagnosticSnapshot snapshot,
    class_4588 consumer
  ) {
    if (snapshot == null || consumer == null) {
      return;
    }
    class_4587 markerStack = new class_4587();
    class_4587.class_4665 entry = markerStack.method_23760();
    for (Matrix4f matrix : snapshot.bonePivotMatrices()) {
      if (matrix == null) {
        continue;
      }
      entry.method_23761().set(matrix);
      drawPivotMarker(markerStack, consumer, 0.036f);
    }
    for (Matrix4f matrix : snapshot.elementPivotMatrices()) {
      if (matrix == null) {
        continue;
      }
      entry.method_23761().set(matrix);
      drawPivotMarker(markerStack, consumer, 0.024f);
    }
  }

  /**
   * Recursive Bedrock bone walk. Early exits for a blank id, an unknown bone, the debug depth
   * limit and bones outside traverseSet skip the whole subtree. Otherwise it pushes, moves to the
   * pivot relative to the effective parent's pivot, applies bone rotation and pose, may swap in
   * the diagnostic matrix, draws cubes when selected and visible, then recurses with visibility
   * and the B-side matrix passed on; the pop in finally keeps the stack balanced if drawing
   * throws.
   */
  private static void renderBone(
    CustomModelDefinition model,
    String boneId,
    Map<String, TransformF> bonePoses,
    Map<String, String> parentOverrides,
    class_4587 matrices,
    Matrix4f beforeMatrix,
    class_4588 consumer,
    int light,
    int overlay,
    Set<String> hiddenBones,
    boolean drawFullModel,
    Set<String> drawSet,
    Set<String> traverseSet,
    boolean parentVisible,
    int depth,
    DebugContext debugContext,
    DiagnosticContext diagnosticContext,
    String forcedBoneId,
    String textureKey
  ) {
    if (boneId == null || boneId.isBlank()) {
      if (isVerboseDiagnosticEnabled()) {
        RalriLioMod.LOGGER.info(
          "[NPC studio] BEDROCK_DIAGNOSTIC: renderBone - boneId is null/blank, SKIPPED"
        );
      }
      return;
    }
    CustomModelDefinition.CustomBone bone = model.getBone(boneId).orElse(null);
    if (bone == null) {
      if (isVerboseDiagnosticEnabled()) {
        RalriLioMod.LOGGER.info(
          "[NPC studio] BEDROCK_DIAGNOSTIC: renderBone - boneId={}, bone not found, SKIPPED",
          boneId
        );
      }
      return;
    }
    // The depth limit applies only while debugging is on, and -1 means unlimited; roots are depth
    // 0, so a limit of 0 draws only roots.
    int maxDepth = CustomModelDebug.isEnabled() ? CustomModelDebug.getDepthLimit() : -1;
    if (maxDepth >= 0 && depth > maxDepth) {
      if (isVerboseDiagnosticEnabled()) {
        RalriLioMod.LOGGER.info(
          "[NPC studio] BEDROCK_DIAGNOSTIC: renderBone - boneId={}, depth {} exceeds limit {}, SKIPPED",
          boneId,
          depth,
          maxDepth
        );
      }
      return;
    }

    boolean shouldTraverse = drawFullModel || (traverseSet != null && traverseSet.contains(boneId));
    if (!shouldTraverse) {
      if (isVerboseDiagnosticEnabled()) {
        RalriLioMod.LOGGER.info(
          "[NPC studio] BEDROCK_DIAGNOSTIC: renderBone - boneId={}, traverse=false (drawFull={}, inTraverseSet={}), SKIPPED",
          boneId,
          drawFullModel,
          traverseSet != null && traverseSet.contains(boneId)
        );
      }
      return;
    }

    // Visibility is inherited, so hiding a bone hides every descendant; the walk still continues
    // through them so their matrices, logs and markers are produced.
    boolean visible = parentVisible && (hiddenBones == null || !hiddenBones.contains(boneId));
    boolean shouldDraw = drawFullModel || (drawSet != null && drawSet.contains(boneId));
    int cubeCount = bone.getCubes().size();
    String parentBoneId = getEffectiveParent(model, parentOverrides, boneId);

    if (isVerboseDiagnosticEnabled()) {
      RalriLioMod.LOGGER.info(
        "[NPC studio] BEDROCK_DIAGNOSTIC: renderBone - boneId={}, depth={}, drawFull={}, traverse={}, renderSelf={}, visible={}, cubeCount={}, parent={}",
        boneId,
        depth,
        drawFullModel,
        shouldTraverse,
        shouldDraw,
        visible,
        cubeCount,
        parentBoneId
      );
    }

    // Bedrock points are mirrored on X, made relative to the parent pivot and divided by 16.
    // Example: pivot (2, 24, 0) under a parent pivoted at (0, 24, 0) mirrors to (-2, 24, 0) and
    // (0, 24, 0), giving a local pivot (-2, 0, 0) and a move of -0.125 on X. A root has no parent
    // pivot and moves by its full mirrored pivot.
    Float3 pivot = bone.getPivot();
    Float3 parentPivot = resolveParentPivot(model, parentBoneId);
    Float3 renderPivot = bedrockRenderPoint(pivot);
    Float3 renderParentPivot = bedrockRenderPoint(parentPivot);
    Float3 correctedPivot = resolveLocalPivot(renderPivot, renderParentPivot);
    TransformF pose = bonePoses != null ? bonePoses.getOrDefault(boneId, TransformF.DEFAULT) : TransformF.DEFAULT;
    matrices.method_22903();
    try {
      matrices.method_46416(
        correctedPivot.x() * (1.0f / 16.0f),
        correctedPivot.y() * (1.0f / 16.0f),
        correctedPivot.z() * (1.0f / 16.0f)
      );
      // Rest rotation comes before the pose, so the pose's translation and rotation are expressed
      // in axes already turned by the bone's own rotation.
      applyRotation(matrices, bone.getRotation());
      applyPoseTransform(matrices, pose, boneId);
      Matrix4f boneMatrix = new Matrix4f(matrices.method_23760().method_23761());
      Matrix4f afterMatrix = null;
      // Diagnostic B matrix: the parent's B matrix times the bone's local matrix from
      // CustomModelTransforms; comparing it with the stack matrix shows where the two computations
      // disagree.
      if (diagnosticContext != null && beforeMatrix != null) {
        Matrix4f boneLocal = CustomModelTransforms.computeBoneLocalMatrix(model, bonePoses, parentOverrides, boneId);
        afterMatrix = new Matrix4f(beforeMatrix).mul(boneLocal);
      }
      // Diagnostics are limited to bones with cubes; bones without cubes still carry B matrices
      // down to their children.
      boolean hasGeometry = !bone.getCubes().isEmpty();
      BoneDiff diff = null;
      boolean divergent = false;
      if (diagnosticContext != null && afterMatrix != null && hasGeometry) {
        diff = diffBoneMatrices(boneMatrix, afterMatrix);
        divergent = isDivergent(diff);
        if (divergent) {
          diagnosticContext.divergentBones.add(boneId);
        }
        if (diagnosticContext.logEnabled) {
          if (divergent) {
            logDiagnosticBone(model, bone, diff, divergent);
          }
          for (CustomModelDefinition.CustomCube cube : bone.getCubes()) {
            logDiagnosticCube(model, bone, cube);
          }
        }
      }
      // For a divergent bone the stack entry is overwritten with the B matrix, including an
      // inverse-transpose normal matrix, so this bone's cubes and all descendants build on the B
      // result.
      if (diagnosticContext != null && divergent && afterMatrix != null) {
        setMatrix(matrices.method_23760(), afterMatrix);
      }
      Matrix4f activeMatrix = new Matrix4f(matrices.method_23760().method_23761());
      if (logChainThisFrame && isPivotChainBone(boneId)) {
        Vector3f translation = activeMatrix.getTranslation(new Vector3f());
        RalriLioMod.LOGGER.info(
          "[NPC studio] BEDROCK_CHAIN bone={} parent={} rawPivot={} parentRawPivot={} localPivot={} appliedTranslation=[{}, {}, {}]",
          boneId,
          parentBoneId,
          formatFloat3(pivot),
          formatFloat3(parentPivot),
          formatFloat3(correctedPivot),
          translation.x,
          translation.y,
          translation.z
        );
      }
      if ("HEAD".equalsIgnoreCase(boneId)) {
        Vector3f t = activeMatrix.getTranslation(new Vector3f());
        if (isVerboseDiagnosticEnabled()) {
          RalriLioMod.LOGGER.info(
            "[NPC studio] BEDROCK_DIAGNOSTIC: HEAD bone - pivot={}, renderMatrix translation=[{}, {}, {}]",
            pivot, t.x, t.y, t.z
          );
        }
      }
      if (forcedBoneId != null && boneId.equals(forcedBoneId)) {
        Matrix4f localMatrix = CustomModelTransforms.computeBoneLocalMatrix(model, bonePoses, parentOverrides, boneId);
        logForcedBoneMatrices(model, bone, pose, localMatrix, boneMatrix, activeMatrix);
      }
      // Bone pivot markers are translation-only matrices at the active matrix's origin, recorded
      // only for bones with cubes.
      if (diagnosticContext != null && hasGeometry) {
        Matrix4f marker = new Matrix4f();
        Vector3f markerPos = activeMatrix.getTranslation(new Vector3f());
        marker.translation(markerPos);
        diagnosticContext.bonePivotMarkers.add(marker);
      }
      // Without a debug context every bone logs; with one, only the debug bone does.
      if (logBonesThisFrame && (debugContext == null || boneId.equals(debugContext.boneId()))) {
        logBoneTransform(model, bone, pose, matrices, depth);
      }
      // The snapshot pairs three matrices for the debug bone: the CustomModelTransforms outline,
      // the stack matrix reached here, and where the first cube's origin lands after that cube's
      // own rotation.
      if (debugContext != null && boneId.equals(debugContext.boneId())) {
        Matrix4f meshMatrix = new Matrix4f(activeMatrix);
        Matrix4f cubeOriginMatrix = null;
        if (!bone.getCubes().isEmpty()) {
          CustomModelDefinition.CustomCube cube = bone.getCubes().get(0);
          cubeOriginMatrix = computeCubeOriginMatrix(meshMatrix, cube, pivot);
        }
        CustomModelDebug.setSnapshot(
          debugContext.modelId(),
          debugContext.boneId(),
          debugContext.localMatrix(),
          debugContext.outlineMatrix(),
          meshMatrix,
          cubeOriginMatrix
        );
        if (debugContext.logEnabled()) {
          logBoneMatrixCompare(model, bone, debugContext, meshMatrix);
        }
      }
      if (shouldDraw && visible) {
        if (isVerboseDiagnosticEnabled()) {
          RalriLioMod.LOGGER.info(
            "[NPC studio] BEDROCK_DIAGNOSTIC: renderBone - boneId={}, RENDERING {} cubes",
            boneId,
            bone.getCubes().size()
          );
        }
        for (int i = 0; i < bone.getCubes().size(); i++) {
          CustomModelDefinition.CustomCube cube = bone.getCubes().get(i);
          if (cube == null) {
            continue;
          }
          // Cube origins use the mirrored minimum corner, made relative to the mirrored bone
          // pivot. Example: origin (0, 24, -2), size (4, 4, 4) and pivot (2, 24, 0) mirror to (-4,
          // 24, -2) and (-2, 24, 0), so the offset is (-2, 0, -2), or (-0.125, 0, -0.125) in
          // render units.
          Float3 originOffset = pivot != null ? subtract(bedrockRenderCubeOrigin(cube), renderPivot) : bedrockRenderCubeOrigin(cube);
          if (logChainThisFrame && "torso".equalsIgnoreCase(boneId) && i == 0) {
            Vector4f worldOrigin = new Vector4f(
              originOffset.x() * (1.0f / 16.0f),
              originOffset.y() * (1.0f / 16.0f),
              originOffset.z() * (1.0f / 16.0f),
              1.0f
            );
            activeMatrix.transform(worldOrigin);
            RalriLioMod.LOGGER.info(
              "[NPC studio] BEDROCK_CHAIN cube=torso originRaw={} localOrigin={} worldOrigin=[{}, {}, {}]",
              formatFloat3(cube.getOrigin()),
              formatFloat3(originOffset),
              worldOrigin.x(),
              worldOrigin.y(),
              worldOrigin.z()
            );
          }
          if ("HEAD".equalsIgnoreCase(boneId) && i == 0 && isVerboseDiagnosticEnabled()) {
            RalriLioMod.LOGGER.info(
              "[NPC studio] BEDROCK_DIAGNOSTIC: HEAD first cube - origin={}, pivot={}, localOrigin={}, localOrigin/16=[{}, {}, {}]",
              cube.getOrigin(),
              pivot,
              originOffset,
              originOffset.x() / 16.0f,
              originOffset.y() / 16.0f,
              originOffset.z() / 16.0f
            );
          }
          // Each cube gets its own push, so its rotation does not leak into the next cube.
          matrices.method_22903();
          try {
            applyCubeRotation(matrices, cube, pivot);
            // Both branches place the cube at the same offset: the divergent branch translates
            // first and draws the box from (0,0,0), the other passes the offset into the corner
            // calculation.
            if (diagnosticContext != null && divergent) {
              applyCubeOriginTranslation(matrices, originOffset);
              renderCubeGeometry(model, matrices, consumer, light, overlay, cube, textureKey);
            } else {
              renderCubeWithOriginOffset(model, matrices, consumer, light, overlay, cube, originOffset, textureKey);
            }
          } finally {
            matrices.method_22909();
          }
          // Cube pivot markers use the same mirroring and bone-relative offset, then go through
          // the active matrix without the cube's own rotation; only cubes that declare a pivot
          // contribute.
          if (diagnosticContext != null && hasGeometry) {
            Float3 elementPivot = cube.getPivot();
            if (elementPivot != null) {
              Float3 localElementPivot = pivot != null ? subtract(bedrockRenderPoint(elementPivot), renderPivot)
                : bedrockRenderPoint(elementPivot);
              Vector4f pivotPos = new Vector4f(
                localElementPivot.x() * (1.0f / 16.0f),
                localElementPivot.y() * (1.0f / 16.0f),
                localElementPivot.z() * (1.0f / 16.0f),
                1.0f
              );
              activeMatrix.transform(pivotPos);
              Matrix4f marker = new Matrix4f().translation(pivotPos.x(), pivotPos.y(), pivotPos.z());
              diagnosticContext.elementPivotMarkers.add(marker);
            }
          }
        }
      } else if (bone.getCubes().size() > 0 && isVerboseDiagnosticEnabled()) {
        RalriLioMod.LOGGER.info(
          "[NPC studio] BEDROCK_DIAGNOSTIC: renderBone - boneId={}, SKIPPING {} cubes (renderSelf={}, visible={})",
          boneId,
          bone.getCubes().size(),
          shouldDraw,
          visible
        );
      }
      // Children come from the effective parent map, so a reparented bone is walked under its
      // override parent and no longer under its original one.
      List<String> children = getEffectiveChildren(model, boneId, parentOverrides);
      if (children.size() > 0 && isVerboseDiagnosticEnabled()) {
        RalriLioMod.LOGGER.info(
          "[NPC studio] BEDROCK_DIAGNOSTIC: renderBone - boneId={}, processing {} children: {}",
          boneId,
          children.size(),
          children
        );
      }
      // Children receive this bone's B matrix; when diagnostics are off both it and the incoming
      // matrix are null and no B chain is computed.
      for (String childId : children) {
        renderBone(
          model,
          childId,
          bonePoses,
          parentOverrides,
          matrices,
          afterMatrix != null ? afterMatrix : beforeMatrix,
          consumer,
          light,
          overlay,
          hiddenBones,
          drawFullModel,
          drawSet,
          traverseSet,
          visible,
          depth + 1,
          debugContext,
          diagnosticContext,
          forcedBoneId,
          textureKey
        );
      }
    } finally {
      matrices.method_22909();
    }
  }

  /**
   * Logs the forced bone's matrices once per second per model: the entrywise diff and a decomposed
   * BoneDiff between the two world matrices. The call in renderBone passes the stack matrix taken
   * before any diagnostic override as outline and the active matrix as mesh, so they differ only
   * for divergent bones.
   */
  private static void logForcedBoneMatrices(
    CustomModelDefinition model,
    CustomModelDefinition.CustomBone bone,
    TransformF pose,
    Matrix4f localMatrix,
    Matrix4f outlineMatrix,
    Matrix4f meshMatrix
  ) {
    if (model == null || bone == null || pose == null) {
      return;
    }
    if (!shouldLogForcedMatrix(model)) {
      return;
    }
    String diffText = diffMatrix(outlineMatrix, meshMatrix, DEBUG_MATRIX_EPSILON);
    BoneDiff diff = diffBoneMatrices(meshMatrix, outlineMatrix);
    Float3 pivot = bone.getPivot();
    Float3 rot = bone.getRotation();
    RalriLioMod.LOGGER.info(
      "[NPC studio] CUSTOM_BONE_MATRIX_FORCE model={} bone={} pivot={} boneRot={} posePos={} poseRot={} poseScale={} local={} outline={} mesh={} diff={} tDelta={} rDeltaDeg={} sDelta={}",
      model.getId(),
      bone.getName(),
      formatFloat3(pivot),
      formatFloat3(rot),
      formatFloat3(pose.pos()),
      formatFloat3(pose.rot()),
      formatFloat3(pose.scale()),
      formatMatrix(localMatrix),
      formatMatrix(outlineMatrix),
      formatMatrix(meshMatrix),
      diffText,
      diff != null ? formatVector3f(diff.translationDelta()) : "[null]",
      diff != null ? formatFloat(diff.rotationDeltaDeg()) : "null",
      diff != null ? formatVector3f(diff.scaleDelta()) : "[null]"
    );
  }

  /**
   * Same per-model throttle as the other timed logs, but its state lives in its own fields and
   * changes only when a forced log is attempted.
   */
  private static boolean shouldLogForcedMatrix(CustomModelDefinition model) {
    if (model == null) {
      return false;
    }
    long now = System.currentTimeMillis();
    if (lastForcedMatrixLogModelId != null
      && lastForcedMatrixLogModelId.equals(model.getId())
      && now - lastForcedMatrixLogMs < FORCE_MATRIX_LOG_INTERVAL_MS) {
      return false;
    }
    lastForcedMatrixLogMs = now;
    lastForcedMatrixLogModelId = model.getId();
    return true;
  }

  /**
   * Marker walk with the same pivot mirroring and division by 16 as renderBone, but the parent
   * pivot is passed down the recursion instead of looked up, and one marker is drawn at each bone
   * after its rotation and pose.
   */
  private static void renderPivotBone(
    CustomModelDefinition model,
    String boneId,
    Float3 parentPivot,
    Map<String, TransformF> bonePoses,
    class_4587 matrices,
    class_4588 consumer,
    float markerSize
  ) {
    if (boneId == null || boneId.isBlank()) {
      return;
    }
    CustomModelDefinition.CustomBone bone = model.getBone(boneId).orElse(null);
    if (bone == null) {
      return;
    }
    matrices.method_22903();
    Float3 pivot = bone.getPivot();
    Float3 localPivot = parentPivot != null ? subtract(bedrockRenderPoint(pivot), bedrockRenderPoint(parentPivot)) : bedrockRenderPoint(pivot);
    matrices.method_46416(
      localPivot.x() * (1.0f / 16.0f),
      localPivot.y() * (1.0f / 16.0f),
      localPivot.z() * (1.0f / 16.0f)
    );
    applyRotation(matrices, bone.getRotation());
    TransformF pose = bonePoses != null ? bonePoses.getOrDefault(boneId, TransformF.DEFAULT) : TransformF.DEFAULT;
    applyPoseTransform(matrices, pose, boneId);
    drawPivotMarker(matrices, consumer, markerSize);
    for (String childId : model.getChildren(boneId)) {
      renderPivotBone(model, childId, pivot, bonePoses, matrices, consumer, markerSize);
    }
    matrices.method_22909();
  }

  /**
   * Cube rotation turns about the cube pivot expressed relative to the bone pivot, both mirrored
   * on X; without a cube pivot it turns about the bone's current origin. Example: cube pivot (4,
   * 24, 0) in a bone pivoted at (2, 24, 0) gives (-4, 24, 0) minus (-2, 24, 0), a turn about
   * (-0.125, 0, 0).
   */
  private static void applyCubeRotation(class_4587 matrices, CustomModelDefinition.CustomCube cube, Float3 bonePivot) {
    Float3 rot = cube.getRotation();
    if (rot == null) {
      return;
    }
    Float3 cubePivot = cube.getPivot();
    if (cubePivot != null) {
      Float3 renderPivot = bedrockRenderPoint(cubePivot);
      Float3 renderBonePivot = bedrockRenderPoint(bonePivot);
      Float3 localPivot = bonePivot != null ? subtract(renderPivot, renderBonePivot) : renderPivot;
      matrices.method_46416(
        localPivot.x() * (1.0f / 16.0f),
        localPivot.y() * (1.0f / 16.0f),
        localPivot.z() * (1.0f / 16.0f)
      );
      applyBedrockCubeRotation(matrices, rot);
      matrices.method_46416(
        -localPivot.x() * (1.0f / 16.0f),
        -localPivot.y() * (1.0f / 16.0f),
        -localPivot.z() * (1.0f / 16.0f)
      );
    } else {
      applyBedrockCubeRotation(matrices, rot);
    }
  }

  /**
   * X and Y angles are negated to match the mirrored X axis, and the rotations are appended Z,
   * then Y, then X.
   */
  private static void applyBedrockCubeRotation(class_4587 matrices, Float3 rot) {
    if (rot == null || matrices == null) {
      return;
    }
    float rx = -rot.x();
    float ry = -rot.y();
    float rz = rot.z();
    matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
    matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
    matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
  }

  /**
   * Mirrors X only; null stays null, which the callers treat as having no pivot to subtract.
   */
  private static Float3 bedrockRenderPoint(Float3 point) {
    if (point == null) {
      return null;
    }
    return new Float3(-point.x(), point.y(), point.z());
  }

  /**
   * Returns the mirrored minimum corner: after mirroring, the cube's far edge origin.x + size.x
   * becomes its smallest X. Example: origin x 0 and size x 4 span 0..4, which mirrors to -4..0, so
   * the result's X is -4. Y and Z pass through, and a null origin or size counts as zero.
   */
  private static Float3 bedrockRenderCubeOrigin(CustomModelDefinition.CustomCube cube) {
    if (cube == null) {
      return Float3.ZERO;
    }
    Float3 origin = cube.getOrigin();
    Float3 size = cube.getSize();
    if (origin == null) {
      origin = Float3.ZERO;
    }
    if (size == null) {
      size = Float3.ZERO;
    }
    return new Float3(-(origin.x() + size.x()), origin.y(), origin.z());
  }

  /**
   * Accumulator for one render, created in render and filled by renderBone; its marker lists are
   * handed to CustomModelDebug when the walk ends.
   */
  private static final class DiagnosticContext {
    private final String modelId;
    private final boolean logEnabled;
    private final Set<String> divergentBones = new HashSet<>();
    private final List<Matrix4f> bonePivotMarkers = new ArrayList<>();
    private final List<Matrix4f> elementPivotMarkers = new ArrayList<>();

    private DiagnosticContext(String modelId, boolean logEnabled) {
      this.modelId = modelId;
      this.logEnabled = logEnabled;
    }
  }

  /**
   * Matrices for the single debug bone, computed once per render before the walk begins.
   */
  private record DebugContext(
    String modelId,
    String boneId,
    Matrix4f localMatrix,
    Matrix4f outlineMatrix,
    boolean logEnabled
  ) {}

  /**
   * Result of diffBoneMatrices: translation and scale are A minus B, rotation is a non-negative
   * angle in degrees.
   */
  private record BoneDiff(Vector3f translationDelta, Vector3f scaleDelta, float rotationDeltaDeg) {}

  private record UvCorner(float u, float v) {}

  private static UvCorner uvCorner(float u, float v) {
    return new UvCorner(u, v);
  }

  /**
   * Maps four 0/1 corner selectors to normalised UVs and rotates them in quarter turns. A selector
   * of 0 picks the face's start (u0 or v0), anything else its end. Example: u 8 and uSize 8 on a
   * 64-wide texture give u0 0.125 and u1 0.25; rotation 90 shifts each corner by one, so corner 0
   * takes raw corner 1, and -90 becomes 270 through floorMod, a shift of three.
   */
  private static UvCorner[] rotatedUvCorners(
    CustomModelDefinition model,
    CustomModelDefinition.FaceUv faceUv,
    UvCorner uv00,
    UvCorner uv10,
    UvCorner uv11,
    UvCorner uv01
  ) {
    // A missing selector yields four (0,0) corners instead of failing.
    if (uv00 == null || uv10 == null || uv11 == null || uv01 == null) {
      return new UvCorner[] {
        new UvCorner(0f, 0f),
        new UvCorner(0f, 0f),
        new UvCorner(0f, 0f),
        new UvCorner(0f, 0f)
      };
    }
    // A texture width or height of zero or less gives 0 on that axis instead of dividing by zero.
    int textureWidth = model.getTextureWidth(faceUv.textureKey());
    int textureHeight = model.getTextureHeight(faceUv.textureKey());
    float u0 = textureWidth > 0 ? faceUv.u() / textureWidth : 0.0f;
    float v0 = textureHeight > 0 ? faceUv.v() / textureHeight : 0.0f;
    float u1 = textureWidth > 0 ? (faceUv.u() + faceUv.uSize()) / textureWidth : 0.0f;
    float v1 = textureHeight > 0 ? (faceUv.v() + faceUv.vSize()) / textureHeight : 0.0f;
    UvCorner[] raw = new UvCorner[] {
      new UvCorner(uv00.u() == 0.0f ? u0 : u1, uv00.v() == 0.0f ? v0 : v1),
      new UvCorner(uv10.u() == 0.0f ? u0 : u1, uv10.v() == 0.0f ? v0 : v1),
      new UvCorner(uv11.u() == 0.0f ? u0 : u1, uv11.v() == 0.0f ? v0 : v1),
      new UvCorner(uv01.u() == 0.0f ? u0 : u1, uv01.v() == 0.0f ? v0 : v1)
    };
    // Angles between quarter turns round down, so 45 acts as 0 and 135 as 90.
    int rotation = Math.floorMod(faceUv.rotation(), 360) / 90;
    if (rotation == 0) {
      return raw;
    }
    UvCorner[] rotated = new UvCorner[4];
    for (int i = 0; i < 4; i++) {
      // The & 3 wraps the index into 0..3; with a shift of three, corner 1 takes raw corner 0.
      rotated[i] = raw[(i + rotation) & 3];
    }
    return rotated;
  }

  private record JavaFaceVertex(float x, float y, float z) {}

  /**
   * Java Blockbench faces: corners from javaFaceVertices in a fixed per-face order, UVs from
   * javaUvCorners, and the unmirrored axis normal of the face.
   */
  private static void renderJavaBlockbenchFace(
    CustomModelDefinition model,
    class_4587.class_4665 entry,
    Matrix4f positionMatrix,
    class_4588 consumer,
    int light,
    int overlay,
    CustomModelDefinition.Face face,
    CustomModelDefinition.FaceUv uv,
    float x1,
    float y1,
    float z1,
    float x2,
    float y2,
    float z2
  ) {
    JavaFaceVertex[] vertices = javaFaceVertices(face, x1, y1, z1, x2, y2, z2);
    UvCorner[] uvCorners = javaUvCorners(model, uv);
    addQuad(
      consumer,
      entry,
      positionMatrix,
      light,
      overlay,
      vertices[0].x(), vertices[0].y(), vertices[0].z(), uvCorners[0].u(), uvCorners[0].v(),
      vertices[1].x(), vertices[1].y(), vertices[1].z(), uvCorners[1].u(), uvCorners[1].v(),
      vertices[2].x(), vertices[2].y(), vertices[2].z(), uvCorners[2].u(), uvCorners[2].v(),
      vertices[3].x(), vertices[3].y(), vertices[3].z(), uvCorners[3].u(), uvCorners[3].v(),
      normalX(face), normalY(face), normalZ(face)
    );
  }

  /**
   * Unrotated corners 0 to 3 get (u0,v0), (u0,v1), (u1,v1), (u1,v0), in the vertex order of
   * javaFaceVertices. Rotation steps shift the index, so rotation 90 gives corner 0 the value
   * (u0,v1).
   */
  private static UvCorner[] javaUvCorners(CustomModelDefinition model, CustomModelDefinition.FaceUv uv) {
    float textureWidth = (float) model.getTextureWidth(uv.textureKey());
    float textureHeight = (float) model.getTextureHeight(uv.textureKey());
    float u0 = textureWidth > 0.0f ? uv.u() / textureWidth : 0.0f;
    float v0 = textureHeight > 0.0f ? uv.v() / textureHeight : 0.0f;
    float u1 = textureWidth > 0.0f ? (uv.u() + uv.uSize()) / textureWidth : 0.0f;
    float v1 = textureHeight > 0.0f ? (uv.v() + uv.vSize()) / textureHeight : 0.0f;
    int rotation = Math.floorMod(uv.rotation(), 360) / 90;
    UvCorner[] corners = new UvCorner[4];
    for (int i = 0; i < 4; i++) {
      int index = (i + rotation) & 3;
      float u = (index == 0 || index == 1) ? u0 : u1;
      float v = (index == 0 || index == 3) ? v0 : v1;
      corners[i] = new UvCorner(u, v);
    }
    return corners;
  }

  /**
   * Each face lists its four corners in the order javaUvCorners expects; the switch covers all six
   * faces, so no default branch is needed.
   */
  private static JavaFaceVertex[] javaFaceVertices(
    CustomModelDefinition.Face face,
    float x1,
    float y1,
    float z1,
    float x2,
    float y2,
    float z2
  ) {
    return switch (face) {
      case DOWN -> new JavaFaceVertex[] {
        new JavaFaceVertex(x1, y1, z2),
        new JavaFaceVertex(x1, y1, z1),
        new JavaFaceVertex(x2, y1, z1),
        new JavaFaceVertex(x2, y1, z2)
      };
      case UP -> new JavaFaceVertex[] {
        new JavaFaceVertex(x1, y2, z1),
        new JavaFaceVertex(x1, y2, z2),
        new JavaFaceVertex(x2, y2, z2),
        new JavaFaceVertex(x2, y2, z1)
      };
      case NORTH -> new JavaFaceVertex[] {
        new JavaFaceVertex(x2, y2, z1),
        new JavaFaceVertex(x2, y1, z1),
        new JavaFaceVertex(x1, y1, z1),
        new JavaFaceVertex(x1, y2, z1)
      };
      case SOUTH -> new JavaFaceVertex[] {
        new JavaFaceVertex(x1, y2, z2),
        new JavaFaceVertex(x1, y1, z2),
        new JavaFaceVertex(x2, y1, z2),
        new JavaFaceVertex(x2, y2, z2)
      };
      case WEST -> new JavaFaceVertex[] {
        new JavaFaceVertex(x1, y2, z1),
        new JavaFaceVertex(x1, y1, z1),
        new JavaFaceVertex(x1, y1, z2),
        new JavaFaceVertex(x1, y2, z2)
      };
      case EAST -> new JavaFaceVertex[] {
        new JavaFaceVertex(x2, y2, z2),
        new JavaFaceVertex(x2, y1, z2),
        new JavaFaceVertex(x2, y1, z1),
        new JavaFaceVertex(x2, y2, z1)
      };
    };
  }

  private record BedrockFaceVertex(float x, float y, float z) {}

  /**
   * Bedrock faces: unmirrored cubes pass selectors giving vertices 0 to 3 the UVs (u1,v0),
   * (u0,v0), (u0,v1), (u1,v1) before rotation; mirroring flips U to (u0,v0), (u1,v0), (u1,v1),
   * (u0,v1). Mirrored cubes also swap West and East geometry and negate the X normal, so each
   * quad's normal still points out of the side it sits on.
   */
  private static void renderBedrockFace(
    CustomModelDefinition model,
    class_4587.class_4665 entry,
    Matrix4f positionMatrix,
    class_4588 consumer,
    int light,
    int overlay,
    CustomModelDefinition.Face face,
    CustomModelDefinition.FaceUv uv,
    boolean mirror,
    float x1,
    float y1,
    float z1,
    float x2,
    float y2,
    float z2
  ) {
    UvCorner[] cornerUv = rotatedUvCorners(
      model,
      uv,
      mirror ? uvCorner(0f, 0f) : uvCorner(1f, 0f),
      mirror ? uvCorner(1f, 0f) : uvCorner(0f, 0f),
      mirror ? uvCorner(1f, 1f) : uvCorner(0f, 1f),
      mirror ? uvCorner(0f, 1f) : uvCorner(1f, 1f)
    );
    BedrockFaceVertex[] v = bedrockVerticesForQuad(face, mirror, x1, y1, z1, x2, y2, z2);
    float nx = normalX(face);
    float ny = normalY(face);
    float nz = normalZ(face);
    if (mirror) {
      nx = -nx;
    }
    addQuad(consumer, entry, positionMatrix, light, overlay,
      v[0].x(), v[0].y(), v[0].z(), cornerUv[0].u(), cornerUv[0].v(),
      v[1].x(), v[1].y(), v[1].z(), cornerUv[1].u(), cornerUv[1].v(),
      v[2].x(), v[2].y(), v[2].z(), cornerUv[2].u(), cornerUv[2].v(),
      v[3].x(), v[3].y(), v[3].z(), cornerUv[3].u(), cornerUv[3].v(),
      nx, ny, nz
    );
  }

  /**
   * Vertex order per face pairs with the UV order set in renderBedrockFace; mirroring changes only
   * which X side the West and East quads occupy.
   */
  private static BedrockFaceVertex[] bedrockVerticesForQuad(
    CustomModelDefinition.Face face,
    boolean mirror,
    float x1,
    float y1,
    float z1,
    float x2,
    float y2,
    float z2
  ) {
    CustomModelDefinition.Face geometryFace = mirror ? mirroredBoxUvFace(face) : face;
    return switch (geometryFace) {
      case DOWN -> new BedrockFaceVertex[] {
        new BedrockFaceVertex(x1, y1, z1),
        new BedrockFaceVertex(x2, y1, z1),
        new BedrockFaceVertex(x2, y1, z2),
        new BedrockFaceVertex(x1, y1, z2)
      };
      case UP -> new BedrockFaceVertex[] {
        new BedrockFaceVertex(x1, y2, z2),
        new BedrockFaceVertex(x2, y2, z2),
        new BedrockFaceVertex(x2, y2, z1),
        new BedrockFaceVertex(x1, y2, z1)
      };
      case NORTH -> new BedrockFaceVertex[] {
        new BedrockFaceVertex(x1, y2, z1),
        new BedrockFaceVertex(x2, y2, z1),
        new BedrockFaceVertex(x2, y1, z1),
        new BedrockFaceVertex(x1, y1, z1)
      };
      case SOUTH -> new BedrockFaceVertex[] {
        new BedrockFaceVertex(x2, y2, z2),
        new BedrockFaceVertex(x1, y2, z2),
        new BedrockFaceVertex(x1, y1, z2),
        new BedrockFaceVertex(x2, y1, z2)
      };
      case WEST -> new BedrockFaceVertex[] {
        new BedrockFaceVertex(x1, y2, z2),
        new BedrockFaceVertex(x1, y2, z1),
        new BedrockFaceVertex(x1, y1, z1),
        new BedrockFaceVertex(x1, y1, z2)
      };
      case EAST -> new BedrockFaceVertex[] {
        new BedrockFaceVertex(x2, y2, z1),
        new BedrockFaceVertex(x2, y2, z2),
        new BedrockFaceVertex(x2, y1, z2),
        new BedrockFaceVertex(x2, y1, z1)
      };
    };
  }

  private static CustomModelDefinition.Face mirroredBoxUvFace(CustomModelDefinition.Face face) {
    return switch (face) {
      case WEST -> CustomModelDefinition.Face.EAST;
      case EAST -> CustomModelDefinition.Face.WEST;
      default -> face;
    };
  }

  /**
   * Outward unit normals for the six faces, each along a single axis with the other two components
   * zero.
   */
  private static float normalX(CustomModelDefinition.Face face) {
    return switch (face) {
      case WEST -> -1.0f;
      case EAST -> 1.0f;
      default -> 0.0f;
    };
  }

  private static float normalY(CustomModelDefinition.Face face) {
    return switch (face) {
      case DOWN -> -1.0f;
      case UP -> 1.0f;
      default -> 0.0f;
    };
  }

  private static float normalZ(CustomModelDefinition.Face face) {
    return switch (face) {
      case NORTH -> -1.0f;
      case SOUTH -> 1.0f;
      default -> 0.0f;
    };
  }

  /**
   * Draws a Bedrock cube whose minimum corner is the bone-relative offset divided by 16, with no
   * widening of zero sizes. Example: offset (-2, 0, -2) and size (4, 4, 4) give corners from
   * (-0.125, 0, -0.125) to (0.125, 0.25, 0.125).
   */
  private static void renderCubeWithOriginOffset(
    CustomModelDefinition model,
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    CustomModelDefinition.CustomCube cube,
    Float3 originOffset,
    String textureKey
  ) {
    if (cube == null) {
      return;
    }
    Float3 size = cube.getSize();
    float x1 = originOffset.x() * (1.0f / 16.0f);
    float y1 = originOffset.y() * (1.0f / 16.0f);
    float z1 = originOffset.z() * (1.0f / 16.0f);
    float x2 = x1 + size.x() * (1.0f / 16.0f);
    float y2 = y1 + size.y() * (1.0f / 16.0f);
    float z2 = z1 + size.z() * (1.0f / 16.0f);

    class_4587.class_4665 entry = matrices.method_23760();
    Matrix4f positionMatrix = entry.method_23761();
    for (CustomModelDefinition.Face face : CustomModelDefinition.Face.values()) {
      CustomModelDefinition.FaceUv faceUv = cube.getUvByFace().get(face);
      if (shouldRenderFace(faceUv, textureKey, face, cube)) {
        renderBedrockFace(model, entry, positionMatrix, consumer, light, overlay, face, faceUv, cube.isMirror(), x1, y1, z1, x2, y2, z2);
      }
    }
  }

  /**
   * Same faces as renderCubeWithOriginOffset but anchored at (0,0,0), for the divergent branch
   * where the stack already holds the origin translation.
   */
  private static void renderCubeGeometry(
    CustomModelDefinition model,
    class_4587 matrices,
    class_4588 consumer,
    int light,
    int overlay,
    CustomModelDefinition.CustomCube cube,
    String textureKey
  ) {
    if (cube == null) {
      return;
    }
    Float3 size = cube.getSize();
    float x1 = 0.0f;
    float y1 = 0.0f;
    float z1 = 0.0f;
    float x2 = size.x() * (1.0f / 16.0f);
    float y2 = size.y() * (1.0f / 16.0f);
    float z2 = size.z() * (1.0f / 16.0f);

    class_4587.class_4665 entry = matrices.method_23760();
    Matrix4f positionMatrix = entry.method_23761();
    for (CustomModelDefinition.Face face : CustomModelDefinition.Face.values()) {
      CustomModelDefinition.FaceUv faceUv = cube.getUvByFace().get(face);
      if (shouldRenderFace(faceUv, textureKey, face, cube)) {
        renderBedrockFace(model, entry, positionMatrix, consumer, light, overlay, face, faceUv, cube.isMirror(), x1, y1, z1, x2, y2, z2);
      }
    }
  }

  /**
   * Replays the cube rotation on a scratch stack seeded with the bone matrix, pushes the mirrored
   * bone-relative cube origin through it, and returns a translation-only matrix at that point; the
   * caller's stack is not touched.
   */
  private static Matrix4f computeCubeOriginMatrix(
    Matrix4f boneMatrix,
    CustomModelDefinition.CustomCube cube,
    Float3 pivot
  ) {
    if (boneMatrix == null || cube == null) {
      return null;
    }
    class_4587 tempStack = new class_4587();
    tempStack.method_23760().method_23761().set(boneMatrix);
    applyCubeRotation(tempStack, cube, pivot);
    Float3 originRaw = bedrockRenderCubeOrigin(cube);
    Float3 bonePivot = bedrockRenderPoint(pivot);
    Float3 originOffset = pivot != null ? subtract(originRaw, bonePivot) : originRaw;
    Vector4f origin = new Vector4f(
      originOffset.x() * (1.0f / 16.0f),
      originOffset.y() * (1.0f / 16.0f),
      originOffset.z() * (1.0f / 16.0f),
      1.0f
    );
    tempStack.method_23760().method_23761().transform(origin);
    return new Matrix4f().translation(origin.x(), origin.y(), origin.z());
  }

  /**
   * Moves by the offset divided by 16; a null offset leaves the stack unchanged.
   */
  private static void applyCubeOriginTranslation(class_4587 matrices, Float3 originOffset) {
    if (matrices == null || originOffset == null) {
      return;
    }
    matrices.method_46416(
      originOffset.x() * (1.0f / 16.0f),
      originOffset.y() * (1.0f / 16.0f),
      originOffset.z() * (1.0f / 16.0f)
    );
  }

  /**
   * Replaces both matrices of a stack entry; the normal matrix becomes the inverse transpose of
   * the upper 3×3, which keeps normals perpendicular to surfaces under non-uniform scale.
   */
  private static void setMatrix(class_4587.class_4665 entry, Matrix4f matrix) {
    if (entry == null || matrix == null) {
      return;
    }
    entry.method_23761().set(matrix);
    Matrix3f normal = new Matrix3f(matrix);
    normal.invert().transpose();
    entry.method_23762().set(normal);
  }

  /**
   * Emits four vertices in the given order, sharing one normal; the caller's order decides the
   * winding.
   */
  private static void addQuad(
    class_4588 consumer,
    class_4587.class_4665 entry,
    Matrix4f positionMatrix,
    int light,
    int overlay,
    float x1,
    float y1,
    float z1,
    float u1,
    float v1,
    float x2,
    float y2,
    float z2,
    float u2,
    float v2,
    float x3,
    float y3,
    float z3,
    float u3,
    float v3,
    float x4,
    float y4,
    float z4,
    float u4,
    float v4,
    float nx,
    float ny,
    float nz
  ) {
    vertex(consumer, entry, positionMatrix, light, overlay, x1, y1, z1, u1, v1, nx, ny, nz);
    vertex(consumer, entry, positionMatrix, light, overlay, x2, y2, z2, u2, v2, nx, ny, nz);
    vertex(consumer, entry, positionMatrix, light, overlay, x3, y3, z3, u3, v3, nx, ny, nz);
    vertex(consumer, entry, positionMatrix, light, overlay, x4, y4, z4, u4, v4, nx, ny, nz);
  }

  /**
   * Blockbench models reach the early branch because their walks clear
   * bedrockVertexTransformsEnabled. On the Bedrock path BedrockDebugConfig may lift Y by 5.0 and
   * reorder axes: NEGATE_Z flips Z and its normal, while SWAP_YZ writes z plus the offset as Y,
   * the raw y as Z, and swaps the normal's Y and Z. Example: (1, 2, 3) with the offset on and
   * SWAP_YZ becomes (1, 8, 2).
   */
  private static void vertex(
    class_4588 consumer,
    class_4587.class_4665 entry,
    Matrix4f positionMatrix,
    int light,
    int overlay,
    float x,
    float y,
    float z,
    float u,
    float v,
    float nx,
    float ny,
    float nz
  ) {
    // Write the vertex directly, without Bedrock debug transforms
    if (!bedrockVertexTransformsEnabled) {
      consumer.method_22918(positionMatrix, x, y, z)
        .method_1336(255, 255, 255, 255)
        .method_22913(u, v)
        .method_22922(overlay)
        .method_60803(light)
        .method_60831(entry, nx, ny, nz);
      return;
    }

    // Logs on calls 1, 1001, 2001 and so on, printing the count after its increment.
    if (isVerboseDiagnosticEnabled() && (vertexCallCount++ % 1000 == 0)) {
      RalriLioMod.LOGGER.info(
        "[NPC studio] BEDROCK_DIAGNOSTIC: vertex() called {} times, testOffset={}, y={}, finalY will be={}",
        vertexCallCount,
        BedrockDebugConfig.isTestOffsetEnabled(),
        y,
        y + (BedrockDebugConfig.isTestOffsetEnabled() ? 5.0f : 0.0f)
      );
    }
    float offsetY = BedrockDebugConfig.isTestOffsetEnabled() ? 5.0f : 0.0f;
    float finalX = x;
    float finalY = y + offsetY;
    float finalZ = z;
    float finalNx = nx;
    float finalNy = ny;
    float finalNz = nz;
    switch (BedrockDebugConfig.getAxisTransform()) {
      case NEGATE_Z -> {
        finalZ = -z;
        finalNz = -nz;
      }
      case SWAP_YZ -> {
        float swapped = z + offsetY;
        finalY = swapped;
        finalZ = y;
        float tmp = finalNy;
        finalNy = finalNz;
        finalNz = tmp;
      }
      default -> {
      }
    }
    consumer.method_22918(positionMatrix, finalX, finalY, finalZ)
      .method_1336(255, 255, 255, 255)
      .method_22913(u, v)
      .method_22922(overlay)
      .method_60803(light)
      .method_60831(entry, finalNx, finalNy, finalNz);
  }

  private static void drawPivotMarker(class_4587 matrices, class_4588 consumer, float size) {
    drawPivotMarker(matrices, consumer, size, DEBUG_MARKER_LIGHT, DEBUG_MARKER_OVERLAY);
  }

  /**
   * Three boxes from the local origin along +X, +Y and +Z in red, green and blue, 1.8 times size
   * long and a quarter of size thick; size 0.04 gives 0.072 by 0.01.
   */
  private static void drawPivotMarker(class_4587 matrices, class_4588 consumer, float size, int light, int overlay) {
    float axisLength = size * 1.8f;
    float axisThickness = size * 0.25f;
    class_4587.class_4665 entry = matrices.method_23760();
    Matrix4f positionMatrix = entry.method_23761();

    // Render axes as small 3D boxes so they show in all directions.
    drawAxisBox(consumer, entry, positionMatrix, light, overlay, 0.0f, 0.0f, 0.0f,
      axisLength, axisThickness, axisThickness,
      1.0f, 0.2f, 0.2f, 0.9f); // X - red
    drawAxisBox(consumer, entry, positionMatrix, light, overlay, 0.0f, 0.0f, 0.0f,
      axisThickness, axisLength, axisThickness,
      0.2f, 1.0f, 0.2f, 0.9f); // Y - green
    drawAxisBox(consumer, entry, positionMatrix, light, overlay, 0.0f, 0.0f, 0.0f,
      axisThickness, axisThickness, axisLength,
      0.2f, 0.4f, 1.0f, 0.9f); // Z - blue
  }

  /**
   * Solid colored box from (x, y, z) to (x+dx, y+dy, z+dz), one quad per side with an axis-aligned
   * outward normal.
   */
  private static void drawAxisBox(
    class_4588 consumer,
    class_4587.class_4665 entry,
    Matrix4f positionMatrix,
    int light,
    int overlay,
    float x,
    float y,
    float z,
    float dx,
    float dy,
    float dz,
    float r,
    float g,
    float b,
    float a
  ) {
    float x1 = x;
    float y1 = y;
    float z1 = z;
    float x2 = x + dx;
    float y2 = y + dy;
    float z2 = z + dz;

    // North (-Z)
    addColorQuad(consumer, entry, positionMatrix, light, overlay,
      x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1,
      r, g, b, a, 0.0f, 0.0f, -1.0f);
    // South (+Z)
    addColorQuad(consumer, entry, positionMatrix, light, overlay,
      x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2,
      r, g, b, a, 0.0f, 0.0f, 1.0f);
    // West (-X)
    addColorQuad(consumer, entry, positionMatrix, light, overlay,
      x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1,
      r, g, b, a, -1.0f, 0.0f, 0.0f);
    // East (+X)
    addColorQuad(consumer, entry, positionMatrix, light, overlay,
      x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2,
      r, g, b, a, 1.0f, 0.0f, 0.0f);
    // Up (+Y)
    addColorQuad(consumer, entry, positionMatrix, light, overlay,
      x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1,
      r, g, b, a, 0.0f, 1.0f, 0.0f);
    // Down (-Y)
    addColorQuad(consumer, entry, positionMatrix, light, overlay,
      x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2,
      r, g, b, a, 0.0f, -1.0f, 0.0f);
  }

  private static void addColorQuad(
    class_4588 consumer,
    class_4587.class_4665 entry,
    Matrix4f positionMatrix,
    int light,
    int overlay,
    float x1,
    float y1,
    float z1,
    float x2,
    float y2,
    float z2,
    float x3,
    float y3,
    float z3,
    float x4,
    float y4,
    float z4,
    float r,
    float g,
    float b,
    float a,
    float nx,
    float ny,
    float nz
  ) {
    colorVertex(consumer, entry, positionMatrix, light, overlay, x1, y1, z1, r, g, b, a, nx, ny, nz);
    colorVertex(consumer, entry, positionMatrix, light, overlay, x2, y2, z2, r, g, b, a, nx, ny, nz);
    colorVertex(consumer, entry, positionMatrix, light, overlay, x3, y3, z3, r, g, b, a, nx, ny, nz);
    colorVertex(consumer, entry, positionMatrix, light, overlay, x4, y4, z4, r, g, b, a, nx, ny, nz);
  }

  /**
   * Colored vertex with its texture coordinates pinned to (0, 0).
   */
  private static void colorVertex(
    class_4588 consumer,
    class_4587.class_4665 entry,
    Matrix4f positionMatrix,
    int light,
    int overlay,
    float x,
    float y,
    float z,
    float r,
    float g,
    float b,
    float a,
    float nx,
    float ny,
    float nz
  ) {
    consumer.method_22918(positionMatrix, x, y, z)
      .method_22915(r, g, b, a)
      .method_22913(0f, 0f)
      .method_22922(overlay)
      .method_60803(light)
      .method_60831(entry, nx, ny, nz);
  }

  /**
   * Bone rest rotation for Bedrock: X and Y are negated for the mirrored X axis, and
   * BedrockDebugConfig chooses XYZ or ZYX append order; any other order value applies no rotation.
   */
  private static void applyRotation(class_4587 matrices, Float3 rotation) {
    if (rotation == null) {
      return;
    }
    float rx = -rotation.x();
    float ry = -rotation.y();
    float rz = rotation.z();
    switch (BedrockDebugConfig.getRotationOrder()) {
      case XYZ -> {
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
      }
      case ZYX -> {
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
      }
      default -> {
      }
    }
  }

  /**
   * Pose step: translation divided by 16, rotation with X and Y negated in an order
   * CustomModelDebug may override per bone, then scale applied as given; unlike the Blockbench
   * path, a zero scale is not replaced here.
   */
  private static void applyPoseTransform(class_4587 matrices, TransformF pose, String boneId) {
    if (pose == null) {
      return;
    }
    Float3 pos = pose.pos();
    matrices.method_46416(
      pos.x() * (1.0f / 16.0f),
      pos.y() * (1.0f / 16.0f),
      pos.z() * (1.0f / 16.0f)
    );
    Float3 rot = pose.rot();
    float rx = -rot.x();
    float ry = -rot.y();
    float rz = rot.z();
    BedrockDebugConfig.RotationOrder poseOrder = CustomModelDebug.resolveBedrockPoseRotationOrder(
      boneId,
      BedrockDebugConfig.getRotationOrder()
    );
    switch (poseOrder) {
      case XYZ -> {
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
      }
      case ZYX -> {
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
      }
      default -> {
      }
    }
    Float3 scale = pose.scale();
    matrices.method_22905(scale.x(), scale.y(), scale.z());
  }

  /**
   * Bones whose pivot chain is logged, matched ignoring case.
   */
  private static boolean isPivotChainBone(String boneId) {
    if (boneId == null) {
      return false;
    }
    return "full".equalsIgnoreCase(boneId)
      || "spine1".equalsIgnoreCase(boneId)
      || "spine2".equalsIgnoreCase(boneId)
      || "torso".equalsIgnoreCase(boneId);
  }

  /**
   * Without overrides the model's own roots are used. With overrides, any bone whose effective
   * parent is null becomes a root, so a bone reparented under another stops being one; if that
   * scan finds none, the model's roots are returned.
   */
  private static List<String> getEffectiveRoots(CustomModelDefinition model, Map<String, String> parentOverrides) {
    if (model == null) {
      return List.of();
    }
    if (parentOverrides == null || parentOverrides.isEmpty()) {
      return model.getRoots();
    }
    List<String> roots = new ArrayList<>();
    for (String boneId : model.getBoneIds()) {
      if (getEffectiveParent(model, parentOverrides, boneId) == null) {
        roots.add(boneId);
      }
    }
    return roots.isEmpty() ? model.getRoots() : roots;
  }

  /**
   * With overrides, finding children means scanning every bone and checking its effective parent,
   * so each call costs one pass over all bones.
   */
  private static List<String> getEffectiveChildren(
    CustomModelDefinition model,
    String boneId,
    Map<String, String> parentOverrides
  ) {
    if (model == null || boneId == null || boneId.isBlank()) {
      return List.of();
    }
    if (parentOverrides == null || parentOverrides.isEmpty()) {
      return model.getChildren(boneId);
    }
    List<String> children = new ArrayList<>();
    for (String candidate : model.getBoneIds()) {
      String parent = getEffectiveParent(model, parentOverrides, candidate);
      if (boneId.equals(parent)) {
        children.add(candidate);
      }
    }
    return children;
  }

  private static Set<String> collectEffectiveSubtree(CustomModelDefinition model, String rootBone, Map<String, String> parentOverrides) {
    Set<String> subtree = new HashSet<>();
    collectEffectiveSubtree(model, rootBone, parentOverrides, subtree);
    return subtree;
  }

  /**
   * Set.add doubles as a visited check, so a repeated id stops the recursion instead of looping.
   */
  private static void collectEffectiveSubtree(
    CustomModelDefinition model,
    String boneId,
    Map<String, String> parentOverrides,
    Set<String> out
  ) {
    if (model == null || boneId == null || boneId.isBlank() || out == null) {
      return;
    }
    if (!out.add(boneId)) {
      return;
    }
    for (String child : getEffectiveChildren(model, boneId, parentOverrides)) {
      collectEffectiveSubtree(model, child, parentOverrides, out);
    }
  }

  /**
   * Starts from the bone itself, so the result includes it; the loop stops at a root or when an id
   * repeats.
   */
  private static Set<String> collectEffectiveAncestors(CustomModelDefinition model, String boneId, Map<String, String> parentOverrides) {
    Set<String> ancestors = new HashSet<>();
    String current = boneId;
    while (current != null && ancestors.add(current)) {
      current = getEffectiveParent(model, parentOverrides, current);
    }
    return ancestors;
  }

  /**
   * An override wins only if it names a different existing bone and does not close a loop;
   * otherwise the model's own parent is used. Example: overrides {a: b} where b's parent is a
   * would make a and b parents of each other, so a keeps its model parent.
   */
  private static String getEffectiveParent(CustomModelDefinition model, Map<String, String> parentOverrides, String boneId) {
    if (model == null || boneId == null || boneId.isBlank() || !model.hasBone(boneId)) {
      return null;
    }
    String overrideParent = parentOverrides != null ? parentOverrides.get(boneId) : null;
    if (overrideParent != null
      && !overrideParent.isBlank()
      && model.hasBone(overrideParent)
      && !overrideParent.equals(boneId)
      && !wouldCreateParentCycle(model, parentOverrides, boneId, overrideParent)) {
      return overrideParent;
    }
    return model.getParent(boneId);
  }

  /**
   * Walks up from the proposed parent with getRawEffectiveParent, which applies overrides without
   * this cycle check and so cannot recurse back here. Reaching the child or revisiting a bone
   * reports a cycle; running past the top of the tree or into an unknown id reports none.
   */
  private static boolean wouldCreateParentCycle(
    CustomModelDefinition model,
    Map<String, String> parentOverrides,
    String childBoneId,
    String proposedParentId
  ) {
    Set<String> visited = new HashSet<>();
    String cursor = proposedParentId;
    while (cursor != null && model.hasBone(cursor)) {
      if (childBoneId.equals(cursor)) {
        return true;
      }
      if (!visited.add(cursor)) {
        return true;
      }
      cursor = getRawEffectiveParent(model, parentOverrides, cursor);
    }
    return false;
  }

  private static String getRawEffectiveParent(
    CustomModelDefinition model,
    Map<String, String> parentOverrides,
    String boneId
  ) {
    String overrideParent = parentOverrides != null ? parentOverrides.get(boneId) : null;
    if (overrideParent != null
      && !overrideParent.isBlank()
      && model.hasBone(overrideParent)
      && !overrideParent.equals(boneId)) {
      return overrideParent;
    }
    return model.getParent(boneId);
  }

  /**
   * Returns the raw parent pivot, which renderBone mirrors afterwards; a blank or unknown parent
   * gives null, meaning no parent offset.
   */
  private static Float3 resolveParentPivot(CustomModelDefinition model, String parentBoneId) {
    if (model == null || parentBoneId == null || parentBoneId.isBlank()) {
      return null;
    }
    return model.getBone(parentBoneId).map(CustomModelDefinition.CustomBone::getPivot).orElse(null);
  }

  /**
   * A null parent pivot leaves the bone pivot unchanged, so root bones move by their full pivot.
   */
  private static Float3 resolveLocalPivot(Float3 bonePivot, Float3 parentPivot) {
    return parentPivot != null ? subtract(bonePivot, parentPivot) : bonePivot;
  }

  /**
   * Verbose diagnostic logs follow the general CustomModelDebug switch.
   */
  private static boolean isVerboseDiagnosticEnabled() {
    return CustomModelDebug.isEnabled();
  }

  /**
   * Throws IllegalStateException when BedrockDebugConfig has a test offset or any axis transform
   * other than NONE, because the Blockbench paths write vertices without those transforms.
   */
  private static void assertNoBedrockDebugTransforms() {
    if (!BedrockDebugConfig.isTestOffsetEnabled()
      && BedrockDebugConfig.getAxisTransform() == BedrockDebugConfig.AxisTransform.NONE) {
      return;
    }
    throw new IllegalStateException(
      "Non-bedrock render path cannot use Bedrock debug transforms (testOffset/axisTransform)."
    );
  }

  /**
   * In LOCAL pivot mode the pivot is made relative to the parent node's pivot, and a root or
   * unknown parent keeps its full pivot; in any other mode the stored pivot is used as is. A null
   * node or pivot means zero.
   */
  private static Float3 resolveNodeLocalPivot(CustomModelDefinition model, CustomModelDefinition.CustomNode node, String parentNodeId) {
    if (node == null) {
      return Float3.ZERO;
    }
    Float3 pivot = node.getPivot();
    if (pivot == null) {
      return Float3.ZERO;
    }
    if (usesLocalNodeTransforms(model)) {
      Float3 parentPivot = resolveNodePivot(model, parentNodeId);
      return subtract(pivot, parentPivot);
    }
    return pivot;
  }

  /**
   * Only LOCAL mode shifts cube and mesh coordinates, by minus the owning node's pivot, because
   * the node transform there leaves the origin at that pivot. Example: node pivot (8, 4, 0) turns
   * a cube origin (8, 4, 0) into (0, 0, 0). Without an owner node the offset is zero.
   */
  private static Float3 resolveNodeCubeCoordinateOffset(CustomModelDefinition model, CustomModelDefinition.CustomNode node) {
    if (usesLocalNodeTransforms(model) && node != null && node.getPivot() != null) {
      Float3 pivot = node.getPivot();
      return new Float3(-pivot.x(), -pivot.y(), -pivot.z());
    }
    return Float3.ZERO;
  }

  private static Float3 resolveNodePivot(CustomModelDefinition model, String nodeId) {
    if (model == null || nodeId == null || nodeId.isBlank()) {
      return null;
    }
    return model.getNode(nodeId).map(CustomModelDefinition.CustomNode::getPivot).orElse(null);
  }

  private static boolean usesLocalNodeTransforms(CustomModelDefinition model) {
    return model != null && model.getNodePivotMode() == CustomModelDefinition.NodePivotMode.LOCAL;
  }

  /**
   * True when any axis exceeds 0.001 in magnitude; null means no rotation.
   */
  private static boolean hasRotation(Float3 rotation) {
    if (rotation == null) {
      return false;
    }
    float epsilon = BLOCKBENCH_ZERO_EXTENT_EPSILON;
    return Math.abs(rotation.x()) > epsilon
      || Math.abs(rotation.y()) > epsilon
      || Math.abs(rotation.z()) > epsilon;
  }

  private static boolean nodeHasRotatingCube(CustomModelDefinition.CustomNode node) {
    if (node == null) {
      return false;
    }
    for (CustomModelDefinition.CustomCube cube : node.getCubes()) {
      if (cube != null && hasRotation(cube.getRotation())) {
        return true;
      }
    }
    for (CustomModelDefinition.CustomMeshElement mesh : node.getMeshes()) {
      if (mesh != null && hasRotation(mesh.getRotation())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Inverts the node child lists into a child-to-parent map. putIfAbsent keeps the first parent
   * seen, so a child listed under two nodes resolves to whichever the node map yields first; blank
   * child ids are skipped.
   */
  private static Map<String, String> buildNodeParentMap(CustomModelDefinition model) {
    Map<String, String> parents = new HashMap<>();
    if (model == null) {
      return parents;
    }
    for (CustomModelDefinition.CustomNode node : model.getNodes().values()) {
      if (node == null) {
        continue;
      }
      for (String childId : node.getChildren()) {
        if (childId == null || childId.isBlank()) {
          continue;
        }
        parents.putIfAbsent(childId, node.getId());
      }
    }
    return parents;
  }

  private static Set<String> collectBlockbenchSubtree(CustomModelDefinition model, String rootId) {
    Set<String> subtree = new HashSet<>();
    collectBlockbenchSubtree(model, rootId, subtree);
    return subtree;
  }

  /**
   * Unknown node ids are still added to the set but end the descent there; the add also guards
   * against cycles.
   */
  private static void collectBlockbenchSubtree(
    CustomModelDefinition model,
    String nodeId,
    Set<String> out
  ) {
    if (model == null || nodeId == null || nodeId.isBlank() || out == null) {
      return;
    }
    if (!out.add(nodeId)) {
      return;
    }
    CustomModelDefinition.CustomNode node = model.getNode(nodeId).orElse(null);
    if (node == null) {
      return;
    }
    for (String childId : node.getChildren()) {
      collectBlockbenchSubtree(model, childId, out);
    }
  }

  /**
   * Excludes the node itself and follows the parent map upward, stopping at a root, a blank id or
   * a repeated id.
   */
  private static Set<String> collectBlockbenchAncestors(String nodeId, Map<String, String> parents) {
    Set<String> ancestors = new HashSet<>();
    if (nodeId == null || nodeId.isBlank() || parents == null || parents.isEmpty()) {
      return ancestors;
    }
    String current = parents.get(nodeId);
    while (current != null && !current.isBlank()) {
      if (!ancestors.add(current)) {
        break;
      }
      current = parents.get(current);
    }
    return ancestors;
  }

  /**
   * Builds "name(rot=..., poseRot=...) -> parent(...)" from the node up to its root, looking poses
   * up by name or id, with a guard set that stops on cycles.
   */
  private static String formatNodeChain(
    CustomModelDefinition model,
    Map<String, TransformF> nodePoses,
    String nodeId,
    Map<String, String> nodeParents
  ) {
    if (model == null || nodeId == null || nodeId.isBlank()) {
      return "[]";
    }
    StringBuilder sb = new StringBuilder();
    Set<String> guard = new HashSet<>();
    String current = nodeId;
    while (current != null && guard.add(current)) {
      CustomModelDefinition.CustomNode node = model.getNode(current).orElse(null);
      String name = node != null && !node.getName().isBlank() ? node.getName() : current;
      Float3 rot = node != null ? node.getRotation() : Float3.ZERO;
      Float3 poseRot = Float3.ZERO;
      if (nodePoses != null) {
        TransformF pose = nodePoses.getOrDefault(name, TransformF.DEFAULT);
        if (pose != null) {
          poseRot = pose.rot();
        }
      }
      if (sb.length() > 0) {
        sb.append(" -> ");
      }
      sb.append(name)
        .append("(rot=").append(formatFloat3(rot))
        .append(", poseRot=").append(formatFloat3(poseRot))
        .append(")");
      current = nodeParents != null ? nodeParents.get(current) : null;
    }
    return sb.toString();
  }

  /**
   * Warns when a cube origin lies far from zero (any axis beyond 32) while the node pivot is
   * non-trivial (any axis beyond 0.1). The pivot is resolved with no parent, so in LOCAL mode it
   * is the node's full pivot. Example: origin (40, 0, 0) in a node pivoted at (2, 0, 0) warns;
   * origin (30, 0, 0) does not.
   */
  private static void logPotentialDoubleTransform(CustomModelDefinition model, CustomModelDefinition.CustomNode node, CustomModelDefinition.CustomCube cube) {
    if (model == null || node == null || cube == null) {
      return;
    }
    Float3 origin = cube.getOrigin();
    Float3 pivot = resolveNodeLocalPivot(model, node, null);
    float originMax = Math.max(Math.max(Math.abs(origin.x()), Math.abs(origin.y())), Math.abs(origin.z()));
    float pivotMax = Math.max(Math.max(Math.abs(pivot.x()), Math.abs(pivot.y())), Math.abs(pivot.z()));
    if (originMax > 32.0f && pivotMax > 0.1f) {
      String cubeId = cube.getId() != null && !cube.getId().isBlank() ? cube.getId() : "origin=" + formatFloat3(origin);
      String nodeName = !node.getName().isBlank() ? node.getName() : node.getId();
      RalriLioMod.LOGGER.warn(
        "[NPC studio] CUSTOM_BLOCKBENCH_POTENTIAL_DOUBLE_TRANSFORM model={} cube={} node={} origin={} localPivot={}",
        model.getId(),
        cubeId,
        nodeName,
        formatFloat3(origin),
        formatFloat3(pivot)
      );
    }
  }

  /**
   * Null-tolerant: a null a gives zero and a null b returns a unchanged, which lets root pivots
   * with no parent pass straight through.
   */
  private static Float3 subtract(Float3 a, Float3 b) {
    if (a == null) {
      return Float3.ZERO;
    }
    if (b == null) {
      return a;
    }
    return new Float3(a.x() - b.x(), a.y() - b.y(), a.z() - b.z());
  }

  /**
   * Null-tolerant addition: either side null returns the other, and both null give zero.
   */
  private static Float3 add(Float3 a, Float3 b) {
    if (a == null && b == null) {
      return Float3.ZERO;
    }
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    return new Float3(a.x() + b.x(), a.y() + b.y(), a.z() + b.z());
  }
}
