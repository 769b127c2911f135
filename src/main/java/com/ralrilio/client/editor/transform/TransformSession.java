/*
 * Runs one interactive gizmo edit of one or more editor NPCs, from construction to confirm or
 * cancel. The constructor captures the start state: whole-entity snapshots and entity positions,
 * plus per-NPC snapshots, parent-frame bases and storage conventions for each linked sub-target.
 * It then hands the session to a TransformStrategy. Each mouse move asks the strategy for a
 * TransformResult, applies it as a client-side prediction on each NPC that can be found, and,
 * except for quaternion results, sends it to the server as EditOperationPayload,
 * SetPositionPayload or SetScalePayload packets. Confirm turns a global quaternion preview into
 * Euler angles and commits the current state, with a drag-end flag on the last packet; cancel
 * writes the start state back locally and to the server. Once the active flag is false,
 * onMouseMove, setAxisConstraint, confirm and cancel all return early.
 */
package com.ralrilio.client.editor.transform;

import com.ralrilio.bones.RiggedBoneRotationConstraints;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.editor.EditorProjection;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.RalriLioGizmoController;
import com.ralrilio.data.Float3;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.EditOperationPayload;
import com.ralrilio.network.SetPositionPayload;
import com.ralrilio.network.SetScalePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Active transform operation lifecycle: begin → update(mouse) → constrain(axis) → confirm/cancel.
 */
public final class TransformSession {

    /**
     * Mode byte used for every absolute write, commit and revert in this class, always paired with
     * axis byte -1. It is distinct from the 0, 1 and 2 that legacyModeId sends with delta edits.
     */
    private static final byte EDIT_MODE_SET_ABSOLUTE = 3;

    /**
     * TRANSLATE maps to mode byte 0, both rotate modes to 1 and SCALE to 2 in legacyModeId. Only
     * TRANSLATE on a global target takes the SetPositionPayload path instead of per-NPC edit
     * payloads.
     */
    public enum Mode {
        TRANSLATE,
        ROTATE_VIEW,
        ROTATE_TRACKBALL,
        SCALE
    }

    private final Mode mode;
    private final RalriLioEntity primaryNpc;
    /**
     * The target the drag is measured on. Its isGlobal() decides, in every apply, commit and
     * revert method, between whole-entity handling and the loops over linkedTargets.
     */
    private final TransformTarget target;
    /**
     * Never empty: the constructor substitutes a single unmirrored entry for target, so the
     * sub-target loops always include at least the dragged target itself.
     */
    private final List<LinkedTarget> linkedTargets;

    /**
     * A sub-target that follows the drag. Motion is negated, or a quaternion conjugated, only when
     * mirrored and inverted are both true; either flag alone changes nothing in this class.
     */
    public record LinkedTarget(TransformTarget target, boolean mirrored, boolean inverted) {}
    /**
     * Immutable copy of the selected NPC UUIDs. An id that findNpc cannot locate is skipped at
     * each step rather than removed, so the set of NPCs actually touched can differ between steps.
     */
    private final List<UUID> targetNpcIds;
    /**
     * The primary NPC's state for target at drag start. Scale ratios and the rotation delta handed
     * on to other NPCs are measured against it, and it stands in for any NPC missing from
     * multiStartSnapshots.
     */
    private final DragSnapshot startSnapshot;
    /**
     * Per-NPC start state for target, filled only when more than one NPC is selected. Lookups use
     * getOrDefault with startSnapshot, so a single-NPC drag falls back to the primary's snapshot.
     */
    private final Map<UUID, DragSnapshot> multiStartSnapshots;
    /**
     * Entity positions read at construction. revertGlobalPositions restores only the ids present
     * here; NPCs not found at start are left where they are.
     */
    private final Map<UUID, class_243> startEntityPositions;
    /**
     * Start snapshot of each linked sub-target, per NPC and keyed by TransformTarget. It supplies
     * the fixed position and scale for absolute sub-target writes and the values that revert
     * restores.
     */
    private final Map<UUID, Map<TransformTarget, DragSnapshot>> linkedStartSnapshots;
    /** Per-target parent-frame basis quaternion (gizmo frame rotation), used to express rotations in the
     *  target's parent frame. */
    private final Map<UUID, Map<TransformTarget, Quaternionf>> linkedParentBases;
    /** Per-target storage convention for explicit quaternion composition paths. */
    private final Map<UUID, Map<TransformTarget, SubTargetOrientation.Convention>> linkedOrientations;
    /**
     * Stored unchanged and only exposed through getStartPivot for the strategy.
     */
    private final class_243 startPivot;
    /**
     * Gizmo frame of target on the primary NPC, resolved once in the constructor with the current
     * render tick delta and then kept fixed for the whole drag.
     */
    private final RalriLioGizmoController.GizmoFrame startFrame;
    /**
     * Mouse position at begin. lastMouseX and lastMouseY start equal to it and then hold the
     * position from the previous onMouseMove call.
     */
    private final double startMouseX;
    private final double startMouseY;
    /**
     * Int id from method_5628, kept so that revert can still address the primary on the server
     * when findNpc no longer locates it.
     */
    private final int primaryEntityId;
    /**
     * The strategy gets onStart once from the constructor, then onMouseMove and onAxisChanged;
     * whatever TransformResult it returns is dispatched by applyResult.
     */
    private final TransformStrategy strategy;

    /**
     * Null means unconstrained. legacyAxisId sends that as -1, and isLocalAxisSubTargetRotation
     * treats it as false.
     */
    private AxisConstraint axisConstraint;
    private double lastMouseX;
    private double lastMouseY;
    /**
     * Set to false by confirm, cancel and abandonForRebase, and never set back to true, so a
     * session ends at most once.
     */
    private boolean active = true;

    /**
     * Copy of the last QUATERNION result. confirm converts it to Euler for global targets; it
     * stays null for drags that never produce a quaternion, which skips that step.
     */
    private Quaternionf lastAppliedQuat;
    /** Per-sub-target last applied Euler (stored space), used as the reference for the near-previous
     *  decomposition so the live drag stays continuous. */
    private final Map<String, Vector3f> lastAppliedSubEuler = new HashMap<>();

    /**
     * Field order matters: linkedTargets and targetNpcIds must be set before the capture helpers,
     * which iterate them. Every snapshot is taken before strategy.onStart and beginPrediction run,
     * so the stored values are the pre-drag state.
     */
    public TransformSession(
            Mode mode,
            RalriLioEntity primaryNpc,
            TransformTarget target,
            List<LinkedTarget> linkedTargets,
            List<UUID> targetNpcIds,
            class_243 startPivot,
            double mouseX,
            double mouseY,
            TransformStrategy strategy,
            class_310 client) {
        this.mode = mode;
        this.primaryNpc = primaryNpc;
        this.target = target;
        // Null or empty becomes a single entry for target. Otherwise List.copyOf makes an
        // immutable copy and rejects null elements.
        this.linkedTargets = linkedTargets == null || linkedTargets.isEmpty()
                ? List.of(new LinkedTarget(target, false, false)) : List.copyOf(linkedTargets);
        // List.copyOf throws on a null list or a null id, so callers must pass a non-null list of
        // non-null ids.
        this.targetNpcIds = List.copyOf(targetNpcIds);
        this.startPivot = startPivot;
        float tickDelta = EditorProjection.renderTickDelta(client);
        // The frame is resolved on the primary NPC only; other selected NPCs share it for the
        // strategy's maths.
        this.startFrame = PivotResolver.resolveFrame(primaryNpc, target, tickDelta);
        this.startMouseX = mouseX;
        this.startMouseY = mouseY;
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;
        this.primaryEntityId = primaryNpc.method_5628();
        this.strategy = strategy;

        // These captures run before any prediction is written, so revert and the delta maths see
        // the values from before the drag.
        this.startSnapshot = DragSnapshot.capture(primaryNpc, target);
        this.startEntityPositions = captureEntityPositions(client);
        this.linkedStartSnapshots = captureLinkedSnapshots(client);
        this.multiStartSnapshots = capturePrimarySnapshots(client);
        // For a global target both of these return empty maps; linkedParentBasis then yields null
        // and linkedOrientation falls back to MODEL_PART.
        this.linkedParentBases = captureLinkedParentBases(client);
        this.linkedOrientations = captureLinkedOrientations(client);

        // The strategy starts only after all start state exists. beginPrediction then freezes each
        // found NPC's entity position until endPrediction.
        strategy.onStart(this, mouseX, mouseY, client);
        beginPrediction(client);
    }

    public Mode getMode() {
        return mode;
    }

    public RalriLioEntity getPrimaryNpc() {
        return primaryNpc;
    }

    public TransformTarget getTarget() {
        return target;
    }

    public List<LinkedTarget> getLinkedTargets() {
        return linkedTargets;
    }

    public List<UUID> getTargetNpcIds() {
        return targetNpcIds;
    }

    public DragSnapshot getStartSnapshot() {
        return startSnapshot;
    }

    public Map<UUID, DragSnapshot> getMultiStartSnapshots() {
        return multiStartSnapshots;
    }

    public class_243 getStartPivot() {
        return startPivot;
    }

    public RalriLioGizmoController.GizmoFrame getStartFrame() {
        return startFrame;
    }

    public double getStartMouseX() {
        return startMouseX;
    }

    public double getStartMouseY() {
        return startMouseY;
    }

    public int getPrimaryEntityId() {
        return primaryEntityId;
    }

    public AxisConstraint getAxisConstraint() {
        return axisConstraint;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Deactivates the session without reverting or committing. Only the client-local quaternion/Euler
     * state is cleared.
     */
    public void abandonForRebase() {
        // No payload is sent and endPrediction is not called, so the predicted values and frozen
        // positions stay as they were when this is called.
        this.active = false;
        this.lastAppliedQuat = null;
        this.lastAppliedSubEuler.clear();
    }

    public void onMouseMove(double mouseX, double mouseY, class_310 client) {
        if (!active) {
            return;
        }
        // The strategy receives both the new and the previous mouse position. A NONE result
        // applies nothing, but the previous position is still advanced below.
        TransformResult result = strategy.onMouseMove(this, mouseX, mouseY, lastMouseX, lastMouseY, client);
        if (!result.isNone()) {
            applyResult(result, client);
        }
        // Logged on every call, NONE results included, through TransformDebug.logThrottled under
        // the TICK tag.
        TransformDebug.logThrottled(
                "TICK",
                "result=%s xyz=(%.4f,%.4f,%.4f) mouse=(%.1f,%.1f)",
                result.type(),
                result.x(),
                result.y(),
                result.z(),
                mouseX,
                mouseY);
        // Updated after the strategy call, so the next call sees this position as the previous
        // one.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
    }

    public void setAxisConstraint(AxisConstraint constraint, double mouseX, double mouseY, class_310 client) {
        if (!active) {
            return;
        }
        // A bend-hinge bone in either rotate mode always gets local X, replacing whatever
        // constraint was requested, null included.
        if (isRotationMode() && isBendHingeTarget(target)) {
            constraint = AxisConstraint.local(AxisConstraint.Axis.X);
        }
        AxisConstraint old = axisConstraint;
        this.axisConstraint = constraint;
        // Called even when the old and new constraints are equal; the strategy gets both along
        // with the current mouse position.
        strategy.onAxisChanged(this, old, constraint, mouseX, mouseY, client);
    }

    private boolean isRotationMode() {
        return mode == Mode.ROTATE_VIEW || mode == Mode.ROTATE_TRACKBALL;
    }

    /**
     * True only for a BONE target whose id RiggedBoneRotationConstraints reports as a bend hinge;
     * a null target is false.
     */
    private static boolean isBendHingeTarget(TransformTarget target) {
        return target != null
                && target.type() == TransformTarget.TargetType.BONE
                && RiggedBoneRotationConstraints.isBendHingeBone(target.id());
    }

    /**
     * Null or non-hinge results pass through unchanged. A hinge result is rebuilt from the
     * constrained angles as ABSOLUTE, whatever its type was before.
     */
    private static TransformResult constrainAbsoluteForTarget(TransformTarget target, TransformResult result) {
        if (result != null && isBendHingeTarget(target)) {
            Float3 constrained = RiggedBoneRotationConstraints.constrainBoneRotation(
                    target.id(), result.x(), result.y(), result.z());
            return TransformResult.absolute(constrained.x(), constrained.y(), constrained.z());
        }
        return result;
    }

    /**
     * Same hinge clamp for the Euler produced in applyQuaternion. A new vector is returned, so the
     * caller's input vector is not modified.
     */
    private static Vector3f constrainEulerForTarget(TransformTarget target, Vector3f euler) {
        if (euler != null && isBendHingeTarget(target)) {
            Float3 constrained = RiggedBoneRotationConstraints.constrainBoneRotation(
                    target.id(), euler.x, euler.y, euler.z);
            return new Vector3f(constrained.x(), constrained.y(), constrained.z());
        }
        return euler;
    }

    /**
     * Used by sendCommit: only the rotation of a hinge snapshot is clamped, while position, scale
     * and linkedScale are copied into the new snapshot unchanged.
     */
    private static DragSnapshot constrainSnapshotForTarget(TransformTarget target, DragSnapshot snapshot) {
        if (snapshot != null && isBendHingeTarget(target)) {
            Float3 constrained = RiggedBoneRotationConstraints.constrainBoneRotation(
                    target.id(), snapshot.rotX(), snapshot.rotY(), snapshot.rotZ());
            return new DragSnapshot(snapshot.posX(), snapshot.posY(), snapshot.posZ(),
                    constrained.x(), constrained.y(), constrained.z(),
                    snapshot.scaleX(), snapshot.scaleY(), snapshot.scaleZ(), snapshot.linkedScale());
        }
        return snapshot;
    }

    public void confirm(class_310 client) {
        if (!active) {
            return;
        }
        // Cleared before any work, so a nested or repeated confirm or cancel returns at once.
        active = false;

        // A final correction runs only for a global translate with clipping or floating
        // disallowed. MountedTransformConstraints gives one delta per NPC; each non-zero delta is
        // applied and sent as a position delta without the drag-end flag, before the commit below.
        if (mode == Mode.TRANSLATE
                && target.isGlobal()
                && (!RalriLioEditorState.isAllowClipping() || !RalriLioEditorState.isAllowFloating())) {
            // Ids that findNpc cannot locate are skipped, even if the map holds a delta for them.
            Map<UUID, class_243> correctionDeltas = MountedTransformConstraints.computeFinalConstraintDeltas(client, targetNpcIds);
            for (Map.Entry<UUID, class_243> entry : correctionDeltas.entrySet()) {
                UUID id = entry.getKey();
                RalriLioEntity npc = findNpc(client, id);
                if (npc == null) {
                    continue;
                }
                class_243 delta = entry.getValue();
                double dx = delta.field_1352, dy = delta.field_1351, dz = delta.field_1350;
                if (dx != 0 || dy != 0 || dz != 0) {
                    applyGlobalPositionDelta(client, List.of(id), dx, dy, dz, false);
                }
            }
        }

        // The quaternion preview from applyQuaternion is cleared and the final rotation is written
        // as Euler, which sendCommit then captures. For a non-primary NPC, the primary's change
        // delta = last × start⁻¹ is applied on top of that NPC's own start. If all rotations share
        // one axis, a primary going from 10° to 40° gives a 30° delta, and an NPC starting at 100°
        // ends at 130°.
        if (lastAppliedQuat != null && target.isGlobal()) {
            Quaternionf primaryStartQuat = null;
            if (startSnapshot != null) {
                primaryStartQuat = RotateStrategy.eulerToGlobalQuat(
                        (float) startSnapshot.rotX(),
                        (float) startSnapshot.rotY(),
                        (float) startSnapshot.rotZ());
            }
            for (UUID id : targetNpcIds) {
                RalriLioEntity npc = findNpc(client, id);
                if (npc == null) {
                    continue;
                }
                npc.clearPredictedRotationQuaternion();
                DragSnapshot snap = multiStartSnapshots.get(id);
                // The primary, and any NPC without its own snapshot (always the case for a
                // single-NPC drag), takes lastAppliedQuat directly.
                if (snap != null && primaryStartQuat != null && !id.equals(primaryNpc.method_5667())) {
                    Quaternionf delta = new Quaternionf(lastAppliedQuat)
                            .mul(new Quaternionf(primaryStartQuat).conjugate());
                    Quaternionf npcStartQuat = RotateStrategy.eulerToGlobalQuat(
                            (float) snap.rotX(),
                            (float) snap.rotY(),
                            (float) snap.rotZ());
                    Quaternionf npcFinal = new Quaternionf(delta).mul(npcStartQuat);
                    Vector3f euler = RotateStrategy.quatToGlobalEuler(npcFinal);
                    npc.applyPredictedGlobalRotateAbsolute(euler.x, euler.y, euler.z);
                } else {
                    Vector3f euler = RotateStrategy.quatToGlobalEuler(lastAppliedQuat);
                    npc.applyPredictedGlobalRotateAbsolute(euler.x, euler.y, euler.z);
                }
            }
        }

        // Sub-target quaternion overrides are dropped for each found NPC, leaving the Euler values
        // that applyQuaternion wrote alongside them.
        clearSubTargetQuaternionOverrides(client);

        // Must follow the prediction writes above: sendCommit reads each NPC's current state with
        // DragSnapshot.capture rather than recomputing it.
        sendCommit(client);

        // Prediction ends and positions are unfrozen last, after the commit has captured the
        // state.
        endPrediction(client);
    }

    public void cancel(class_310 client) {
        if (!active) {
            return;
        }
        active = false;

        // Quaternion previews are dropped first, so the start Euler values that revert writes are
        // what the NPC shows.
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc != null) {
                npc.clearPredictedRotationQuaternion();
            }
        }

        clearSubTargetQuaternionOverrides(client);

        // Restores the captured start state locally and sends it with the drag-end flag set.
        revert(client);

        endPrediction(client);
    }

    private void clearSubTargetQuaternionOverrides(class_310 client) {
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc != null) {
                npc.clearAllPredictedSubTargetQuaternions();
            }
        }
    }

    /**
     * Dispatches on the result type; any type not listed is ignored.
     */
    private void applyResult(TransformResult result, class_310 client) {
        switch (result.type()) {
            case DELTA -> applyDelta(result, client);
            case ABSOLUTE -> applyAbsolute(result, client);
            case QUATERNION -> applyQuaternion(result, client);
            case SCALE_ABSOLUTE -> applyScaleAbsolute(result, client);
            default -> {
            }
        }
    }

    private void applyDelta(TransformResult result, class_310 client) {
        // A global translate moves the entities directly and sends one SetPositionPayload for all
        // ids, instead of one edit payload per NPC.
        if (isGlobalTranslate()) {
            applyGlobalPositionDelta(client, targetNpcIds, result.x(), result.y(), result.z(), false);
            return;
        }

        // Both ids are computed once per call; the axis byte is -1 when there is no constraint.
        byte modeId = legacyModeId();
        byte axisId = legacyAxisId();

        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc == null) {
                continue;
            }

            // Whole-entity delta: translate and rotate are predicted locally but SCALE is not, yet
            // the payload is sent in every mode, with the delta in a, b and c, zero position and
            // rotation, unit scale and no drag end.
            if (target.isGlobal()) {
                switch (mode) {
                    case TRANSLATE -> npc.applyPredictedGlobalTranslate(result.x(), result.y(), result.z());
                    case ROTATE_VIEW, ROTATE_TRACKBALL -> npc.applyPredictedGlobalRotate(result.x(), result.y(), result.z());
                    default -> {
                    }
                }
                ClientPlayNetworking.send(new EditOperationPayload(
                        npc.method_5628(),
                        target.legacyTargetTypeByte(),
                        target.id() != null ? target.id() : "",
                        modeId,
                        axisId,
                        result.x(),
                        result.y(),
                        result.z(),
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        1,
                        1,
                        1,
                        false));
            } else {
                // Each linked sub-target gets its own prediction and payload. For TRANSLATE, the
                // world delta is first re-expressed in that sub-target's parent frame and then
                // negated if the link is mirrored and inverted; rotation and scale deltas are not
                // converted.
                for (LinkedTarget linkedTarget : linkedTargets) {
                    TransformTarget subTarget = linkedTarget.target();
                    TransformResult base = mode == Mode.TRANSLATE
                            ? convertSubTargetTranslateDelta(result, npc, subTarget) : result;
                    TransformResult applied = linkDeltaResult(base, linkedTarget);
                    npc.applyPredictedSubEdit(
                            subTarget.legacyTargetTypeByte(),
                            subTarget.id() != null ? subTarget.id() : "",
                            modeId,
                            applied.x(),
                            applied.y(),
                            applied.z());
                    ClientPlayNetworking.send(new EditOperationPayload(
                            npc.method_5628(),
                            subTarget.legacyTargetTypeByte(),
                            subTarget.id() != null ? subTarget.id() : "",
                            modeId,
                            axisId,
                            applied.x(),
                            applied.y(),
                            applied.z(),
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            1,
                            1,
                            1,
                            false));
                }
            }
        }
    }

    private void applyAbsolute(TransformResult result, class_310 client) {
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc == null) {
                continue;
            }

            // Whole entity: every found NPC receives the same absolute rotation from the result,
            // and only the rotate modes predict it locally. The payload keeps that NPC's start
            // position and scale from its snapshot, or from startSnapshot for a single NPC.
            if (target.isGlobal()) {
                DragSnapshot snap = multiStartSnapshots.getOrDefault(id, startSnapshot);
                if (snap == null) {
                    continue;
                }
                if (mode == Mode.ROTATE_VIEW || mode == Mode.ROTATE_TRACKBALL) {
                    npc.applyPredictedGlobalRotateAbsolute((float) result.x(), (float) result.y(), (float) result.z());
                }
                ClientPlayNetworking.send(new EditOperationPayload(
                        npc.method_5628(),
                        target.legacyTargetTypeByte(),
                        target.id() != null ? target.id() : "",
                        EDIT_MODE_SET_ABSOLUTE,
                        (byte) -1,
                        0,
                        0,
                        0,
                        snap.posX(),
                        snap.posY(),
                        snap.posZ(),
                        result.x(),
                        result.y(),
                        result.z(),
                        snap.scaleX(),
                        snap.scaleY(),
                        snap.scaleZ(),
                        false));
                continue;
            }

            // sourceSnap is the dragged target's own start on this NPC. If its capture failed it
            // is null, and linkAbsoluteResult then falls back to the raw result.
            Map<TransformTarget, DragSnapshot> snapshots = linkedStartSnapshots.getOrDefault(id, Map.of());
            DragSnapshot sourceSnap = snapshots.get(target);
            for (LinkedTarget linkedTarget : linkedTargets) {
                TransformTarget subTarget = linkedTarget.target();
                DragSnapshot snap = snapshots.get(subTarget);
                if (snap == null) {
                    continue;
                }

                // Local-axis rotations go through each target's storage convention; all other
                // absolute results are mapped as start-relative angle differences.
                TransformResult applied = isLocalAxisSubTargetRotation()
                        ? linkLocalAxisAbsoluteResult(id, result, linkedTarget, snap)
                        : linkAbsoluteResult(result, linkedTarget, sourceSnap, snap);
                // Clamping comes after linking, so a mirrored partner that is a hinge is limited
                // by its own bone constraints.
                applied = constrainAbsoluteForTarget(subTarget, applied);
                String subId = subTarget.id() != null ? subTarget.id() : "";
                /* Drop any leftover quaternion override so the absolute result is predicted directly. */
                npc.clearPredictedSubTargetQuaternion(subTarget.legacyTargetTypeByte(), subId);
                // Position and scale come from the sub-target's start snapshot; only the rotation
                // changes.
                npc.applyPredictedSubTransformAbsolute(
                        subTarget.legacyTargetTypeByte(),
                        subId,
                        (float) snap.posX(),
                        (float) snap.posY(),
                        (float) snap.posZ(),
                        (float) applied.x(),
                        (float) applied.y(),
                        (float) applied.z(),
                        (float) snap.scaleX(),
                        (float) snap.scaleY(),
                        (float) snap.scaleZ());
                ClientPlayNetworking.send(new EditOperationPayload(
                        npc.method_5628(),
                        subTarget.legacyTargetTypeByte(),
                        subTarget.id() != null ? subTarget.id() : "",
                        EDIT_MODE_SET_ABSOLUTE,
                        (byte) -1,
                        0,
                        0,
                        0,
                        snap.posX(),
                        snap.posY(),
                        snap.posZ(),
                        applied.x(),
                        applied.y(),
                        applied.z(),
                        snap.scaleX(),
                        snap.scaleY(),
                        snap.scaleZ(),
                        false));
            }
        }
    }

    private void applyScaleAbsolute(TransformResult result, class_310 client) {
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc == null) {
                continue;
            }

            DragSnapshot snap = multiStartSnapshots.getOrDefault(id, startSnapshot);
            if (snap == null) {
                continue;
            }

            // The result scales are absolute for the primary. Each axis becomes a ratio against
            // startSnapshot, or 1 when that start is missing or zero. For example, a start scaleX
            // of 2 and a result of 3 give sx = 1.5, so an NPC whose own start scaleX is 4 is
            // predicted at 6.
            double sx = startSnapshot != null && startSnapshot.scaleX() != 0 ? result.x() / startSnapshot.scaleX() : 1;
            double sy = startSnapshot != null && startSnapshot.scaleY() != 0 ? result.y() / startSnapshot.scaleY() : 1;
            double sz = startSnapshot != null && startSnapshot.scaleZ() != 0 ? result.z() / startSnapshot.scaleZ() : 1;
            // linkedScale is scaled by its own ratio in the same way: a start of 1.0 and a result
            // of 1.25 give 1.25, and an NPC whose start is 0.8 gets 1.0.
            double linkedRatio = startSnapshot != null && startSnapshot.linkedScale() != 0
                    ? result.linkedScale() / startSnapshot.linkedScale() : 1;
            double npcSx = snap.scaleX() * sx;
            double npcSy = snap.scaleY() * sy;
            double npcSz = snap.scaleZ() * sz;
            double npcLinked = snap.linkedScale() * linkedRatio;

            // Global: position and rotation stay at the start snapshot. Scale goes out twice, per
            // axis in the edit payload and as linkedScale in a SetScalePayload for this NPC alone.
            if (target.isGlobal()) {
                npc.applyPredictedTransformAbsolute(
                        snap.posX(), snap.posY(), snap.posZ(),
                        (float) snap.rotX(), (float) snap.rotY(), (float) snap.rotZ(),
                        (float) npcSx, (float) npcSy, (float) npcSz,
                        (float) npcLinked);
                ClientPlayNetworking.send(new EditOperationPayload(
                        npc.method_5628(),
                        target.legacyTargetTypeByte(),
                        target.id() != null ? target.id() : "",
                        EDIT_MODE_SET_ABSOLUTE,
                        (byte) -1,
                        0,
                        0,
                        0,
                        snap.posX(),
                        snap.posY(),
                        snap.posZ(),
                        snap.rotX(),
                        snap.rotY(),
                        snap.rotZ(),
                        npcSx,
                        npcSy,
                        npcSz,
                        false));
                ClientPlayNetworking.send(new SetScalePayload(List.of(id), (float) npcLinked, false, false));
                continue;
            }

            // Each sub-target keeps its own start position and rotation but receives the NPC-level
            // scales computed above, not ratios of its own start scale.
            Map<TransformTarget, DragSnapshot> snapshots = linkedStartSnapshots.getOrDefault(id, Map.of());
            for (LinkedTarget linkedTarget : linkedTargets) {
                TransformTarget subTarget = linkedTarget.target();
                DragSnapshot targetSnap = snapshots.get(subTarget);
                if (targetSnap == null) {
                    continue;
                }

                npc.applyPredictedSubTransformAbsolute(
                        subTarget.legacyTargetTypeByte(),
                        subTarget.id() != null ? subTarget.id() : "",
                        (float) targetSnap.posX(),
                        (float) targetSnap.posY(),
                        (float) targetSnap.posZ(),
                        (float) targetSnap.rotX(),
                        (float) targetSnap.rotY(),
                        (float) targetSnap.rotZ(),
                        (float) npcSx,
                        (float) npcSy,
                        (float) npcSz);
                ClientPlayNetworking.send(new EditOperationPayload(
                        npc.method_5628(),
                        subTarget.legacyTargetTypeByte(),
                        subTarget.id() != null ? subTarget.id() : "",
                        EDIT_MODE_SET_ABSOLUTE,
                        (byte) -1,
                        0,
                        0,
                        0,
                        targetSnap.posX(),
                        targetSnap.posY(),
                        targetSnap.posZ(),
                        targetSnap.rotX(),
                        targetSnap.rotY(),
                        targetSnap.rotZ(),
                        npcSx,
                        npcSy,
                        npcSz,
                        false));
            }
        }
    }

    private void applyQuaternion(TransformResult result, class_310 client) {
        Quaternionf quat = result.quaternion();
        if (quat == null) {
            return;
        }
        // Copied, so later changes to the result's quaternion object do not alter what confirm
        // uses.
        lastAppliedQuat = new Quaternionf(quat);

        // Sub-target rotation. Nothing is sent over the network here; sendCommit later sends these
        // values from the predicted state.
        if (!target.isGlobal()) {
            UUID primaryId = primaryNpc != null ? primaryNpc.method_5667() : null;
            SubTargetOrientation.Convention primaryConvention = linkedOrientation(
                    primaryId, target, SubTargetOrientation.Convention.MODEL_PART);
            Quaternionf primaryBasis = linkedParentBasis(primaryId, target);
            // deltaWorld is the primary's rotation change moved from its parent frame into world
            // space: deltaLocal = quat × start⁻¹, then basis × deltaLocal × basis⁻¹. It stays null
            // without a start snapshot or basis, and each target then takes the raw quaternion
            // (conjugated for a mirrored-and-inverted link).
            Quaternionf deltaWorld = null;
            if (startSnapshot != null && primaryBasis != null) {
                Quaternionf primaryStart = SubTargetOrientation.storedToQuat(
                        primaryConvention, startSnapshot.rotX(), startSnapshot.rotY(), startSnapshot.rotZ());
                Quaternionf deltaLocal = new Quaternionf(quat).mul(new Quaternionf(primaryStart).conjugate());
                deltaWorld = new Quaternionf(primaryBasis).mul(deltaLocal)
                        .mul(new Quaternionf(primaryBasis).conjugate());
            }

            for (UUID id : targetNpcIds) {
                RalriLioEntity npc = findNpc(client, id);
                if (npc == null) {
                    continue;
                }

                Map<TransformTarget, DragSnapshot> snapshots = linkedStartSnapshots.getOrDefault(id, Map.of());
                for (LinkedTarget linkedTarget : linkedTargets) {
                    TransformTarget subTarget = linkedTarget.target();
                    DragSnapshot snap = snapshots.get(subTarget);
                    if (snap == null) {
                        continue;
                    }
                    SubTargetOrientation.Convention convention = linkedOrientation(id, subTarget, primaryConvention);
                    Quaternionf quatForTarget;
                    if (deltaWorld == null) {
                        quatForTarget = linkedTarget.mirrored() && linkedTarget.inverted()
                                ? new Quaternionf(quat).conjugate()
                                : new Quaternionf(quat);
                    } else {
                        // A missing basis for this target falls back to the primary's basis, then
                        // to identity.
                        Quaternionf basis = linkedParentBasis(id, subTarget);
                        if (basis == null) {
                            basis = primaryBasis != null ? primaryBasis : new Quaternionf();
                        }
                        // The world change is brought into this target's parent frame with the
                        // opposite conjugation and applied on top of the target's own start
                        // orientation. normalize keeps the product a unit quaternion despite float
                        // error.
                        Quaternionf deltaLocalT = new Quaternionf(basis).conjugate().mul(deltaWorld).mul(basis);
                        // Conjugating a unit quaternion inverts it, so a mirrored-and-inverted
                        // partner turns the opposite way.
                        if (linkedTarget.mirrored() && linkedTarget.inverted()) {
                            deltaLocalT.conjugate();
                        }
                        Quaternionf startT = SubTargetOrientation.storedToQuat(
                                convention, snap.rotX(), snap.rotY(), snap.rotZ());
                        quatForTarget = deltaLocalT.mul(startT).normalize();
                    }

                    /*
                     * Write the target's own stored Euler back AND an explicit quaternion override,
                     * since the stored Euler alone may decompose to a different rotation.
                     */
                    String key = id + "|" + subTarget.type() + "|" + subTarget.id();
                    // The first update for this key uses the sub-target's start angles as the
                    // reference.
                    Vector3f reference = lastAppliedSubEuler.get(key);
                    if (reference == null) {
                        reference = new Vector3f((float) snap.rotX(), (float) snap.rotY(), (float) snap.rotZ());
                    }
                    Vector3f euler = SubTargetOrientation.quatToStoredNear(convention, quatForTarget, reference);
                    euler = constrainEulerForTarget(subTarget, euler);
                    if (isBendHingeTarget(subTarget)) {
                        /* Preview must match hinge-clamped quaternion, not only stored Euler (snap). */
                        quatForTarget = SubTargetOrientation.storedToQuat(convention, euler.x, euler.y, euler.z);
                    }
                    // Stored after clamping, so the next update's reference is the angle actually
                    // shown.
                    lastAppliedSubEuler.put(key, new Vector3f(euler));
                    String subId = subTarget.id() != null ? subTarget.id() : "";
                    // Both the quaternion override and the Euler values are written; confirm and
                    // cancel clear the override.
                    npc.setPredictedSubTargetQuaternion(
                            subTarget.legacyTargetTypeByte(), subId, quatForTarget);
                    npc.applyPredictedSubTransformAbsolute(
                            subTarget.legacyTargetTypeByte(),
                            subId,
                            (float) snap.posX(),
                            (float) snap.posY(),
                            (float) snap.posZ(),
                            euler.x,
                            euler.y,
                            euler.z,
                            (float) snap.scaleX(),
                            (float) snap.scaleY(),
                            (float) snap.scaleZ());
                }
            }
            return;
        }

        // Global rotation is previewed purely as quaternions; the Euler write and any network send
        // happen in confirm.
        Quaternionf primaryStartQuat = null;
        if (startSnapshot != null) {
            primaryStartQuat = RotateStrategy.eulerToGlobalQuat(
                    (float) startSnapshot.rotX(),
                    (float) startSnapshot.rotY(),
                    (float) startSnapshot.rotZ());
        }

        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc == null) {
                continue;
            }

            DragSnapshot snap = multiStartSnapshots.get(id);
            // Same composition as in confirm: non-primary NPCs get the primary's change applied to
            // their own start, and the primary takes quat directly.
            if (snap != null && primaryStartQuat != null && !id.equals(primaryNpc.method_5667())) {
                Quaternionf delta = new Quaternionf(quat)
                        .mul(new Quaternionf(primaryStartQuat).conjugate());
                Quaternionf npcStartQuat = RotateStrategy.eulerToGlobalQuat(
                        (float) snap.rotX(),
                        (float) snap.rotY(),
                        (float) snap.rotZ());
                Quaternionf npcQuat = new Quaternionf(delta).mul(npcStartQuat);
                npc.applyPredictedRotationQuaternion(npcQuat);
            } else {
                npc.applyPredictedRotationQuaternion(quat);
            }
        }
    }

    private void sendCommit(class_310 client) {
        // Positions were already moved and sent as deltas during the drag, so the commit is a
        // zero-delta SetPositionPayload with both trailing flags true.
        if (isGlobalTranslate()) {
            sendGlobalPositionCommit();
            return;
        }

        // Payloads are collected first so that the drag-end flag can go on the last one only.
        List<EditOperationPayload> payloads = new ArrayList<>();
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc == null) {
                continue;
            }
            if (target.isGlobal()) {
                // Whatever the NPC currently holds, as DragSnapshot.capture reads it, is sent as
                // absolute, so the previewed value becomes the committed one.
                DragSnapshot current = DragSnapshot.capture(npc, target);
                if (current == null) {
                    continue;
                }
                payloads.add(new EditOperationPayload(
                        npc.method_5628(),
                        target.legacyTargetTypeByte(),
                        target.id() != null ? target.id() : "",
                        EDIT_MODE_SET_ABSOLUTE,
                        (byte) -1,
                        0,
                        0,
                        0,
                        current.posX(),
                        current.posY(),
                        current.posZ(),
                        current.rotX(),
                        current.rotY(),
                        current.rotZ(),
                        current.scaleX(),
                        current.scaleY(),
                        current.scaleZ(),
                        true));
                continue;
            }
            for (LinkedTarget linkedTarget : linkedTargets) {
                TransformTarget subTarget = linkedTarget.target();
                DragSnapshot current = DragSnapshot.capture(npc, subTarget);
                if (current == null) {
                    continue;
                }
                // Hinge sub-targets are clamped again before sending, so the committed rotation
                // stays within the bone's limits.
                current = constrainSnapshotForTarget(subTarget, current);
                payloads.add(new EditOperationPayload(
                        npc.method_5628(),
                        subTarget.legacyTargetTypeByte(),
                        subTarget.id() != null ? subTarget.id() : "",
                        EDIT_MODE_SET_ABSOLUTE,
                        (byte) -1,
                        0,
                        0,
                        0,
                        current.posX(),
                        current.posY(),
                        current.posZ(),
                        current.rotX(),
                        current.rotY(),
                        current.rotZ(),
                        current.scaleX(),
                        current.scaleY(),
                        current.scaleZ(),
                        true));
            }
        }
        sendCommitPayloads(payloads);
    }

    /**
     * Sends every payload, setting the drag-end flag only on the last one.
     */
    private static void sendCommitPayloads(List<EditOperationPayload> payloads) {
        // Nothing is sent for an empty list, so no drag-end packet goes out when no NPC was found.
        // With three payloads the flags are false, false and true.
        if (payloads == null || payloads.isEmpty()) {
            return;
        }
        int last = payloads.size() - 1;
        for (int i = 0; i < payloads.size(); i++) {
            ClientPlayNetworking.send(withDragEnd(payloads.get(i), i == last));
        }
    }

    /**
     * Rebuilds the record with only dragEnd replaced; every other component is copied across.
     */
    private static EditOperationPayload withDragEnd(EditOperationPayload payload, boolean dragEnd) {
        return new EditOperationPayload(
                payload.entityId(),
                payload.targetType(),
                payload.targetId(),
                payload.mode(),
                payload.axis(),
                payload.a(),
                payload.b(),
                payload.c(),
                payload.posX(),
                payload.posY(),
                payload.posZ(),
                payload.rotX(),
                payload.rotY(),
                payload.rotZ(),
                payload.scaleX(),
                payload.scaleY(),
                payload.scaleZ(),
                dragEnd);
    }

    private void revert(class_310 client) {
        if (isGlobalTranslate()) {
            revertGlobalPositions(client);
            return;
        }

        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            // A missing primary is still reverted on the server using primaryEntityId; other NPCs
            // that cannot be found are skipped.
            if (npc == null && !id.equals(primaryNpc.method_5667())) {
                continue;
            }
            int entityId = npc != null ? npc.method_5628() : primaryEntityId;
            if (target.isGlobal()) {
                // As elsewhere, a single-NPC drag falls back to startSnapshot here.
                DragSnapshot snap = multiStartSnapshots.getOrDefault(id, startSnapshot);
                if (snap == null) {
                    continue;
                }
                if (npc != null) {
                    npc.applyPredictedTransformAbsolute(
                            snap.posX(), snap.posY(), snap.posZ(),
                            (float) snap.rotX(), (float) snap.rotY(), (float) snap.rotZ(),
                            (float) snap.scaleX(), (float) snap.scaleY(), (float) snap.scaleZ(), (float) snap.linkedScale());
                }
                // Unlike the commit, every revert payload carries the drag-end flag, not just the
                // last one.
                ClientPlayNetworking.send(new EditOperationPayload(
                        entityId,
                        target.legacyTargetTypeByte(),
                        target.id() != null ? target.id() : "",
                        EDIT_MODE_SET_ABSOLUTE,
                        (byte) -1,
                        0,
                        0,
                        0,
                        snap.posX(),
                        snap.posY(),
                        snap.posZ(),
                        snap.rotX(),
                        snap.rotY(),
                        snap.rotZ(),
                        snap.scaleX(),
                        snap.scaleY(),
                        snap.scaleZ(),
                        true));
            } else {
                Map<TransformTarget, DragSnapshot> snapshots = linkedStartSnapshots.getOrDefault(id, Map.of());
                for (LinkedTarget linkedTarget : linkedTargets) {
                    TransformTarget subTarget = linkedTarget.target();
                    DragSnapshot snap = snapshots.get(subTarget);
                    if (snap == null) {
                        continue;
                    }
                    if (npc != null) {
                        npc.applyPredictedSubTransformAbsolute(
                                subTarget.legacyTargetTypeByte(),
                                subTarget.id() != null ? subTarget.id() : "",
                                (float) snap.posX(),
                                (float) snap.posY(),
                                (float) snap.posZ(),
                                (float) snap.rotX(),
                                (float) snap.rotY(),
                                (float) snap.rotZ(),
                                (float) snap.scaleX(),
                                (float) snap.scaleY(),
                                (float) snap.scaleZ());
                    }
                    ClientPlayNetworking.send(new EditOperationPayload(
                            entityId,
                            subTarget.legacyTargetTypeByte(),
                            subTarget.id() != null ? subTarget.id() : "",
                            EDIT_MODE_SET_ABSOLUTE,
                            (byte) -1,
                            0,
                            0,
                            0,
                            snap.posX(),
                            snap.posY(),
                            snap.posZ(),
                            snap.rotX(),
                            snap.rotY(),
                            snap.rotZ(),
                            snap.scaleX(),
                            snap.scaleY(),
                            snap.scaleZ(),
                            true));
                }
            }
        }
    }

    /**
     * Freezes the position of each NPC found now; endPrediction later unfreezes the NPCs it can
     * find at that time.
     */
    private void beginPrediction(class_310 client) {
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc != null) {
                npc.freezeEntityPosition();
            }
        }
    }

    private void endPrediction(class_310 client) {
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc != null) {
                npc.endTransformPrediction();
                npc.unfreezeEntityPosition();
            }
        }
    }

    private boolean isGlobalTranslate() {
        return mode == Mode.TRANSLATE && target.isGlobal();
    }

    /**
     * Moves the entities locally right away and sends one position packet for the delta.
     */
    private void applyGlobalPositionDelta(class_310 client, List<UUID> ids, double dx, double dy, double dz, boolean dragEnd) {
        // Returns before sending when there are no ids. Otherwise each found entity moves by the
        // delta from where it is now, and one packet covers all ids, including those not found
        // locally.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<UUID> targets = List.copyOf(ids);
        for (UUID id : targets) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc == null) {
                continue;
            }
            npc.applyEditorPosition(
                    npc.method_23317() + dx,
                    npc.method_23318() + dy,
                    npc.method_23321() + dz);
        }
        // The fourth flag is true here with a relative delta, while revertGlobalPositions sends
        // false with start coordinates.
        ClientPlayNetworking.send(new SetPositionPayload(targets, dx, dy, dz, true, dragEnd));
    }

    private void sendGlobalPositionCommit() {
        if (targetNpcIds.isEmpty()) {
            return;
        }
        // A zero delta for all selected ids, carrying the drag-end flag.
        ClientPlayNetworking.send(new SetPositionPayload(targetNpcIds, 0, 0, 0, true, true));
    }

    private void revertGlobalPositions(class_310 client) {
        if (targetNpcIds.isEmpty()) {
            return;
        }
        List<UUID> revertIds = new ArrayList<>();
        for (UUID id : targetNpcIds) {
            if (startEntityPositions.containsKey(id)) {
                revertIds.add(id);
            }
        }
        // last is counted over ids that have a start position, so the drag-end flag goes on the
        // final packet actually sent; with no such ids the loop does not run.
        int last = revertIds.size() - 1;
        for (int i = 0; i < revertIds.size(); i++) {
            UUID id = revertIds.get(i);
            class_243 pos = startEntityPositions.get(id);
            RalriLioEntity npc = findNpc(client, id);
            if (npc != null) {
                npc.applyEditorPosition(pos.field_1352, pos.field_1351, pos.field_1350);
            }
            // One packet per id, each with that id's start coordinates.
            ClientPlayNetworking.send(new SetPositionPayload(
                    List.of(id), pos.field_1352, pos.field_1351, pos.field_1350, false, i == last));
        }
    }

    private byte legacyModeId() {
        return switch (mode) {
            case TRANSLATE -> 0;
            case ROTATE_VIEW, ROTATE_TRACKBALL -> 1;
            case SCALE -> 2;
        };
    }

    private byte legacyAxisId() {
        // No constraint is sent as -1; otherwise X, Y and Z map to 0, 1 and 2.
        if (axisConstraint == null) {
            return -1;
        }
        return switch (axisConstraint.axis()) {
            case X -> 0;
            case Y -> 1;
            case Z -> 2;
        };
    }

    private Map<UUID, DragSnapshot> capturePrimarySnapshots(class_310 client) {
        // Returns an empty map for zero or one NPC, so callers reach startSnapshot through
        // getOrDefault. The result is immutable.
        if (targetNpcIds.size() <= 1) {
            return Map.of();
        }
        Map<UUID, DragSnapshot> snapshots = new HashMap<>();
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc == null) {
                continue;
            }
            DragSnapshot snap = DragSnapshot.capture(npc, target);
            if (snap != null) {
                snapshots.put(id, snap);
            }
        }
        return Map.copyOf(snapshots);
    }

    private Map<UUID, class_243> captureEntityPositions(class_310 client) {
        // NPCs not found at construction get no entry and so are not restored by
        // revertGlobalPositions.
        Map<UUID, class_243> positions = new HashMap<>();
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc != null) {
                positions.put(id, new class_243(npc.method_23317(), npc.method_23318(), npc.method_23321()));
            }
        }
        return Map.copyOf(positions);
    }

    private Map<UUID, Map<TransformTarget, DragSnapshot>> captureLinkedSnapshots(class_310 client) {
        // NPCs not found get no entry. An NPC whose sub-target captures all fail still gets an
        // empty map, which makes the sub-target loops skip every target for it.
        Map<UUID, Map<TransformTarget, DragSnapshot>> snapshotsByNpc = new LinkedHashMap<>();
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc == null) {
                continue;
            }
            Map<TransformTarget, DragSnapshot> targetSnapshots = new LinkedHashMap<>();
            for (LinkedTarget linkedTarget : linkedTargets) {
                DragSnapshot snap = DragSnapshot.capture(npc, linkedTarget.target());
                if (snap != null) {
                    targetSnapshots.put(linkedTarget.target(), snap);
                }
            }
            snapshotsByNpc.put(id, Map.copyOf(targetSnapshots));
        }
        return Map.copyOf(snapshotsByNpc);
    }

    private static RalriLioEntity findNpc(class_310 client, UUID id) {
        // Returns null if there is no client, no field_1687 or no id. Otherwise the point from
        // field_1773 and the value 256.0 are passed to RalriLioClientUtil.findNpcByUuid, so a
        // lookup can fail mid-drag and callers must handle null.
        if (client == null || client.field_1687 == null || id == null) {
            return null;
        }
        class_243 cam = client.field_1773.method_19418().method_71156();
        return RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cam, 256.0);
    }

    /**
     * Converts a world-space move delta into the sub-target's parent axis frame (the frame the gizmo
     * uses), so the sub-target's local offset moves along the expected axis.
     */
    private TransformResult convertSubTargetTranslateDelta(TransformResult result, RalriLioEntity npc, TransformTarget subTarget) {
        // Any missing input, or a NONE result, returns the delta unchanged in world axes. The same
        // happens when the gizmo conversion yields null.
        if (result == null || result.isNone() || npc == null || npc.getData() == null || subTarget == null) {
            return result;
        }
        class_243 localDelta = RalriLioGizmoController.convertWorldDeltaToSubTargetParent(
                npc,
                PivotResolver.toLegacyTargetType(subTarget.type()),
                subTarget.id(),
                new class_243(result.x(), result.y(), result.z()),
                1f);
        if (localDelta == null) {
            return result;
        }
        return TransformResult.delta(localDelta.field_1352, localDelta.field_1351, localDelta.field_1350);
    }

    private static TransformResult linkDeltaResult(TransformResult result, LinkedTarget linkedTarget) {
        // Example: a delta of (2, 0, -1) on a mirrored-and-inverted link becomes (-2, 0, 1).
        if (linkedTarget.mirrored() && linkedTarget.inverted()) {
            return TransformResult.delta(-result.x(), -result.y(), -result.z());
        }
        return result;
    }

    private static TransformResult linkAbsoluteResult(
            TransformResult result,
            LinkedTarget linkedTarget,
            DragSnapshot sourceSnap,
            DragSnapshot targetSnap) {
        // Maps the primary's change onto the partner's own start, passing each difference and each
        // sum through class_3532.method_15338. Ignoring that pass, a source rotX going from 10 to
        // 30 gives dx = 20; a mirrored-and-inverted partner starting at 5 gets 5 − 20 = −15, and a
        // plain partner gets 25.
        if (sourceSnap != null && targetSnap != null) {
            double sign = linkedTarget.mirrored() && linkedTarget.inverted() ? -1 : 1;
            double dx = class_3532.method_15338(result.x() - sourceSnap.rotX());
            double dy = class_3532.method_15338(result.y() - sourceSnap.rotY());
            double dz = class_3532.method_15338(result.z() - sourceSnap.rotZ());
            double targetX = class_3532.method_15338(targetSnap.rotX() + sign * dx);
            double targetY = class_3532.method_15338(targetSnap.rotY() + sign * dy);
            double targetZ = class_3532.method_15338(targetSnap.rotZ() + sign * dz);
            return TransformResult.absolute(targetX, targetY, targetZ);
        }
        // Without both snapshots the raw result is used, negated on all three axes for a
        // mirrored-and-inverted link.
        if (linkedTarget.mirrored() && linkedTarget.inverted()) {
            return TransformResult.absolute(-result.x(), -result.y(), -result.z());
        }
        return result;
    }

    private boolean isLocalAxisSubTargetRotation() {
        // True only for a sub-target in a rotate mode whose constraint is LOCAL and has an axis.
        return !target.isGlobal()
                && (mode == Mode.ROTATE_VIEW || mode == Mode.ROTATE_TRACKBALL)
                && axisConstraint != null
                && axisConstraint.space() == AxisConstraint.CoordSpace.LOCAL
                && axisConstraint.axis() != null;
    }

    private TransformResult linkLocalAxisAbsoluteResult(
            UUID npcId,
            TransformResult result,
            LinkedTarget linkedTarget,
            DragSnapshot targetSnap) {
        // Any missing input returns the result unchanged; startSnapshot supplies the primary's
        // starting angle on the axis.
        if (result == null || linkedTarget == null || targetSnap == null
                || startSnapshot == null || axisConstraint == null) {
            return result;
        }

        AxisConstraint.Axis axis = axisConstraint.axis();
        SubTargetOrientation.Convention primaryConvention = linkedOrientation(
                primaryNpc != null ? primaryNpc.method_5667() : null,
                target,
                SubTargetOrientation.Convention.MODEL_PART);
        /* The drag is measured on the primary's stored angle; convert that to a local-axis angle,
         * negate it for a mirrored/inverted partner, then convert back through the partner's own
         * convention. */
        double primaryStoredDelta = class_3532.method_15393((float) (component(result, axis) - component(startSnapshot, axis)));
        // Example: a stored delta of 30 with a primary sign of -1 gives a local angle of -30. A
        // mirrored-and-inverted partner turns that into 30; with a partner sign of 1 the stored
        // delta is 30, so a start rx of 5 becomes 35, before class_3532.method_15393 is applied.
        double primarySign = SubTargetOrientation.storedAxisSign(primaryConvention, axis);
        // A sign near zero is treated as 1, so the division below never divides by zero.
        if (Math.abs(primarySign) < 1.0E-6) {
            primarySign = 1.0;
        }
        double localAngle = primaryStoredDelta / primarySign;
        if (linkedTarget.mirrored() && linkedTarget.inverted()) {
            localAngle = -localAngle;
        }
        SubTargetOrientation.Convention targetConvention = linkedOrientation(npcId, linkedTarget.target(), primaryConvention);
        double storedDelta = localAngle * SubTargetOrientation.storedAxisSign(targetConvention, axis);

        // Only the constrained axis changes; the other two stored angles keep the partner's start
        // values.
        double rx = targetSnap.rotX();
        double ry = targetSnap.rotY();
        double rz = targetSnap.rotZ();
        switch (axis) {
            case X -> rx = class_3532.method_15393((float) (rx + storedDelta));
            case Y -> ry = class_3532.method_15393((float) (ry + storedDelta));
            case Z -> rz = class_3532.method_15393((float) (rz + storedDelta));
        }
        return TransformResult.absolute(rx, ry, rz);
    }

    private static double component(TransformResult result, AxisConstraint.Axis axis) {
        // Picks one axis component of a result for the local-axis angle maths.
        return switch (axis) {
            case X -> result.x();
            case Y -> result.y();
            case Z -> result.z();
        };
    }

    private static double component(DragSnapshot snapshot, AxisConstraint.Axis axis) {
        // Picks the matching rotation component of a snapshot.
        return switch (axis) {
            case X -> snapshot.rotX();
            case Y -> snapshot.rotY();
            case Z -> snapshot.rotZ();
        };
    }

    /** The captured parent-frame basis for {@code target} on the given NPC, falling back to the primary NPC's. */
    private Quaternionf linkedParentBasis(UUID npcId, TransformTarget target) {
        // The NPC's own basis is used when present. The primary's is consulted only when the NPC
        // id is null or differs from the primary's, and the result can still be null.
        Map<TransformTarget, Quaternionf> byTarget = npcId != null ? linkedParentBases.get(npcId) : null;
        Quaternionf basis = byTarget != null ? byTarget.get(target) : null;
        if (basis == null && primaryNpc != null && primaryNpc.method_5667() != null
                && (npcId == null || !primaryNpc.method_5667().equals(npcId))) {
            Map<TransformTarget, Quaternionf> primaryTargets = linkedParentBases.get(primaryNpc.method_5667());
            return primaryTargets != null ? primaryTargets.get(target) : null;
        }
        return basis;
    }

    private SubTargetOrientation.Convention linkedOrientation(
            UUID npcId, TransformTarget target, SubTargetOrientation.Convention fallback) {
        // Lookup order: this NPC's convention, then the primary's for the same target, then the
        // given fallback, and finally MODEL_PART.
        Map<TransformTarget, SubTargetOrientation.Convention> byTarget = npcId != null ? linkedOrientations.get(npcId) : null;
        SubTargetOrientation.Convention convention = byTarget != null ? byTarget.get(target) : null;
        if (convention != null) {
            return convention;
        }
        if (primaryNpc != null && primaryNpc.method_5667() != null
                && (npcId == null || !primaryNpc.method_5667().equals(npcId))) {
            Map<TransformTarget, SubTargetOrientation.Convention> primaryTargets = linkedOrientations.get(primaryNpc.method_5667());
            convention = primaryTargets != null ? primaryTargets.get(target) : null;
            if (convention != null) {
                return convention;
            }
        }
        return fallback != null ? fallback : SubTargetOrientation.Convention.MODEL_PART;
    }

    private Map<UUID, Map<TransformTarget, SubTargetOrientation.Convention>> captureLinkedOrientations(
            class_310 client) {
        // Conventions matter only for sub-targets, so a global target captures nothing.
        if (target.isGlobal()) {
            return Map.of();
        }
        Map<UUID, Map<TransformTarget, SubTargetOrientation.Convention>> orientationsByNpc = new LinkedHashMap<>();
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc == null) {
                continue;
            }
            Map<TransformTarget, SubTargetOrientation.Convention> orientations = new LinkedHashMap<>();
            for (LinkedTarget linkedTarget : linkedTargets) {
                TransformTarget t = linkedTarget.target();
                // One convention per linked target and found NPC, resolved once so the whole drag
                // uses the same storage rules.
                orientations.put(t, SubTargetOrientation.resolve(npc, t.type(), t.id()));
            }
            if (!orientations.isEmpty()) {
                orientationsByNpc.put(id, Map.copyOf(orientations));
            }
        }
        return Map.copyOf(orientationsByNpc);
    }

    private Map<UUID, Map<TransformTarget, Quaternionf>> captureLinkedParentBases(class_310 client) {
        // Bases matter only for sub-targets, so a global target captures nothing.
        if (target.isGlobal()) {
            return Map.of();
        }
        Map<UUID, Map<TransformTarget, Quaternionf>> basesByNpc = new LinkedHashMap<>();
        for (UUID id : targetNpcIds) {
            RalriLioEntity npc = findNpc(client, id);
            if (npc == null) {
                continue;
            }
            Map<TransformTarget, Quaternionf> bases = new LinkedHashMap<>();
            for (LinkedTarget linkedTarget : linkedTargets) {
                TransformTarget t = linkedTarget.target();
                // The parent frame is computed with 1f rather than the render tick delta used for
                // startFrame.
                RalriLioGizmoController.GizmoFrame frame =
                        RalriLioGizmoController.computeSubTargetParentFrame(
                                npc, PivotResolver.toLegacyTargetType(t.type()), t.id(), 1f);
                Quaternionf basis = RalriLioGizmoController.frameBasisQuat(frame);
                // Targets whose basis comes back null are left out, so linkedParentBasis falls
                // back to the primary's basis for them.
                if (basis != null) {
                    bases.put(t, basis);
                }
            }
            // NPCs with no bases at all get no entry.
            if (!bases.isEmpty()) {
                basesByNpc.put(id, Map.copyOf(bases));
            }
        }
        return Map.copyOf(basesByNpc);
    }
}
