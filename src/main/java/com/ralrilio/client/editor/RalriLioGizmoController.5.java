package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import com.ralrilio.bones.RiggedBoneRotationConstraints;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.EditOperationPayload;
import com.ralrilio.network.MultiEditOperationPayload;
import com.ralrilio.network.SetScalePayload;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RalriLioGizmoController {
    /**
     * The ids are sent over the network and must match the values the receiver decodes.
     */
    public enum Mode { TRANSLATE((byte) 0), ROTATE((byte) 1), SCALE((byte) 2);

        private final byte id;

        Mode(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }
    
}

    /**
     * NONE (-1) is sent with absolute edits that are not tied to a single axis.
     */
    public enum Axis { NONE((byte) -1), X((byte) 0), Y((byte) 1), Z((byte) 2);

        private final byte id;

        Axis(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }
    
}

    public enum TargetType { GLOBAL((byte) 0), POSE_PART((byte) 1), BONE((byte) 2), EQUIPMENT((byte) 3);

        private final byte id;

        TargetType(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }
    
}

    /**
     * The current target follows the selection. The drag target is copied from it at drag start
     * and is used while dragging is set.
     */
    private static TargetType currentTargetType = TargetType.GLOBAL;
    private static String currentTargetId = "";

    private static TargetType dragTargetType = TargetType.GLOBAL;
    private static String dragTargetId = "";

    private static boolean dragging;
    /**
     * -1 means no entity is active, and every send path checks for values of 0 or less.
     */
    private static int activeEntityId = -1;

    // Baseline captured at drag start, used for absolute sends.
    private static DragSnapshot dragStartSnapshot;

    // Multi-target drag support.
    private static List<UUID> dragTargetNpcIds = List.of();

    /**
     * Builds the same chain as rendering (entity position, global transform, vanilla model base)
     * and returns the sign of its 3x3 basis determinant. A negative sign means the rendered basis
     * is mirrored. Returns 0 for a null NPC or a degenerate basis. Each base transform below has a
     * positive determinant by itself; for the player it is (-1)(-1)(1) * 0.9375^3 ≈ 0.824. The
     * sign therefore comes from the global transform.
     */
    private static double computeRenderBasisSign(RalriLioEntity npc) {
        if (npc == null) return 0.0;

        RalriLioData data = npc.getData();
        if (data == null) data = RalriLioData.DEFAULT;

        class_4587 matrices = new class_4587();
        matrices.method_22904(npc.method_23317(), npc.method_23318(), npc.method_23321());
        applyGlobalTransform(matrices, npc.getRenderTransform(1.0f));
        if (usesVanillaEntityModelBase(data)) {
            applyVanillaEntityModelBaseTransform(matrices, data);
        }

        Matrix4f matrix = matrices.method_23760().method_23761();
        return basisDeterminantSign(matrix);
    
}

    private static void applyVanillaEntityModelBaseTransform(class_4587 matrices,
                                                             RalriLioData data) {
        if (matrices == null) {
            return;
        }
        if (isEndCrystalEntityModel(data)) {
            applyEndCrystalBaseTransform(matrices);
        } else if (isBoatLikeEntityModel(data)) {
            applyBoatBaseTransform(matrices);
        } else {
            applyPlayerBaseTransform(matrices);
        }
    }

    private static void applyPlayerBaseTransform(class_4587 matrices) {
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_22905(0.9375F, 0.9375F, 0.9375F);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
    }

    private static void applyEndCrystalBaseTransform(class_4587 matrices) {
        matrices.method_22905(2.0F, 2.0F, 2.0F);
        matrices.method_46416(0.0F, -0.5F, 0.0F);
    }

    private static void applyBoatBaseTransform(class_4587 matrices) {
        matrices.method_46416(0.0F, 0.375F, 0.0F);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(90.0F));
    }

    private static double basisDeterminantSign(Matrix4f matrix) {
        if (matrix == null) {
            return 0.0;
        }
        Matrix3f basis = new Matrix3f();
        matrix.get3x3(basis);
        float det = basis.determinant();
        // Near-singular matrices return 0 rather than a sign picked by rounding noise.
        if (!Float.isFinite(det) || Math.abs(det) < 1.0E-6F) {
            return 0.0;
        }
        return Math.signum(det);
    }

    private static double basisDeterminantSign(class_243 axisX, class_243 axisY, class_243 axisZ) {
        if (axisX == null || axisY == null || axisZ == null) {
            return 0.0;
        }
        // The triple product X · (Y × Z) equals the determinant of the basis formed by the three
        // axes.
        double det = axisX.method_1026(axisY.method_1036(axisZ));
        if (!Double.isFinite(det) || Math.abs(det) < 1.0E-9) {
            return 0.0;
        }
        return Math.signum(det);
    }

    private static String formatVec(class_243 value) {
        if (value == null) {
            return "(null)";
        }
        // Locale.US keeps '.' as the decimal separator in log output whatever the system locale.
        return String.format(Locale.US, "(%.3f,%.3f,%.3f)", value.field_1352, value.field_1351, value.field_1350);
    }

    private static String formatSnapshot(DragSnapshot snapshot) {
        if (snapshot == null) {
            return "(null)";
        }
        return String.format(Locale.US,
                "pos=(%.3f,%.3f,%.3f) rot=(%.2f,%.2f,%.2f) scale=(%.3f,%.3f,%.3f) linked=%.3f",
                snapshot.posX(), snapshot.posY(), snapshot.posZ(),
                snapshot.rotX(), snapshot.rotY(), snapshot.rotZ(),
                snapshot.scaleX(), snapshot.scaleY(), snapshot.scaleZ(),
                snapshot.linkedScale());
    }

    private static void sendEditOperation(Mode mode, Axis axis, double a, double b, double c) {
        sendEditOperation(mode, axis, a, b, c, false);
    
}

    private static void sendEditOperation(Mode mode, Axis axis, double a, double b, double c,
                                          boolean scaleOverall) {
        // Values of 0 or less mean no entity is active, and nothing is predicted or sent.
        if (activeEntityId <= 0) {
            return;
        }

        // While dragging, the target captured at drag start is used, so a selection change
        // mid-drag cannot redirect the edits.
        TargetType targetType = dragging ? dragTargetType : currentTargetType;
        String targetId = dragging ? dragTargetId : currentTargetId;

        List<UUID> targets = dragging ? dragTargetNpcIds : resolveTargetNpcIds();
        boolean multi = targets.size() > 1;

        double sendA = a;
        double sendB = b;
        double sendC = c;

        // Sub-targets receive translation in their own local frame. If the NPC or the conversion
        // is unavailable, the world delta is sent unchanged.
        if (mode == Mode.TRANSLATE
            && (targetType == TargetType.POSE_PART || targetType == TargetType.BONE || targetType == TargetType.EQUIPMENT)) {
            class_310 mc = class_310.method_1551();
            RalriLioEntity npc = mc != null ? resolveNpcById(mc, activeEntityId) : null;
            class_243 localDelta = npc != null
                ? RalriLioGizmoController.convertWorldDeltaToSubTargetLocal(npc, targetType, targetId, new class_243(sendA, sendB, sendC), 1.0f)
                : null;
            if (localDelta != null) {
                sendA = localDelta.field_1352;
                sendB = localDelta.field_1351;
                sendC = localDelta.field_1350;
            }
        }

        // Only the first two components are negated and the third is kept, matching the X and Y
        // flip in applyPlayerBaseTransform's (-1, -1, 1) scale.
        if (mode == Mode.ROTATE
            && (targetType == TargetType.POSE_PART || targetType == TargetType.BONE || targetType == TargetType.EQUIPMENT)
            && shouldInvertPlayerPoseBoneAxes()) {
            sendA = -sendA;
            sendB = -sendB;
        }

        // Wire mode ids: 0 to 2 come from Mode, 3 marks absolute sends and 4 marks overall scale.
        byte modeId = mode.id();
        if (mode == Mode.SCALE && scaleOverall) {
            modeId = 4;
        }

        // This runs before the prediction below, so "before" is the state prior to this step.
        if (RalriLioEditorState.isGizmoDebugEnabled()) {
            class_310 client = class_310.method_1551();
            RalriLioEntity npc = resolveNpcById(client, activeEntityId);
            DragSnapshot before = captureSnapshot(npc, targetType, targetId);
            DragSnapshot after = applyDeltaToSnapshot(before, mode, sendA, sendB, sendC, scaleOverall);
            String targetLabel = targetType.name().toLowerCase() + ":" + (targetId != null ? targetId : "");
            RalriLioMod.LOGGER.info("GIZMO_APPLY mode={} axis={} target={} before={} after={} delta=({},{},{})",
                    mode, axis, targetLabel,
                    formatSnapshot(before), formatSnapshot(after),
                    String.format(Locale.US, "%.5f", sendA),
                    String.format(Locale.US, "%.5f", sendB),
                    String.format(Locale.US, "%.5f", sendC));
        }

        RalriLioEditorState.ApplyMode applyMode = RalriLioEditorState.getApplyMode();
        // Prediction is applied before any packet goes out, on every path including the
        // multi-target ones.
        applyPredictionForEditOperation(mode, sendA, sendB, sendC, scaleOverall,
                targetType, targetId, targets, applyMode);

        // Relative mode sends one shared delta. Otherwise per-target deltas are tried, and if none
        // was sent the single-entity packet below is used.
        if (multi) {
            if (applyMode == RalriLioEditorState.ApplyMode.RELATIVE) {
                sendMultiDeltaOperation(targets, targetType, targetId, modeId, axis, sendA, sendB, sendC);
                return;
            }
            if (sendPerTargetAbsoluteDelta(targets, targetType, targetId, modeId, mode, axis, sendA, sendB, sendC, scaleOverall)) {
                return;
            }
        }

        // Delta packets carry zero position and rotation and unit scale in their absolute fields.
        ClientPlayNetworking.send(new EditOperationPayload(
                activeEntityId,
                targetType.id(),
                targetId != null ? targetId : "",
                modeId,
                axis.id(),
                sendA,
                sendB,
                sendC,
                0.0, 0.0, 0.0,
                0.0, 0.0, 0.0,
                1.0, 1.0, 1.0,
                false
        ));
    
}

    /**
     * Only bend-hinge targets are clamped. Other rotations are returned as the same instance, and
     * null is passed through.
     */
    private static Vector3f constrainRotationForTarget(TargetType targetType, String targetId, Vector3f rotation) {
        if (rotation == null) {
            return null;
        }
        boolean bendTarget = isBendHingeTarget(targetType, targetId);
        if (!bendTarget) {
            return rotation;
        }
        Float3 constrained = RiggedBoneRotationConstraints.constrainBoneRotation(targetId, rotation.x, rotation.y, rotation.z);
        return new Vector3f(constrained.x(), constrained.y(), constrained.z());
    
}

    /**
     * Clamps only the rotation of a bend-hinge target. Position and both kinds of scale are copied
     * unchanged.
     */
    private static DragSnapshot constrainSnapshotForTarget(TargetType targetType, String targetId, DragSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        boolean bendTarget = isBendHingeTarget(targetType, targetId);
        if (!bendTarget) {
            return snapshot;
        }
        Float3 constrained = RiggedBoneRotationConstraints.constrainBoneRotation(
            targetId,
            snapshot.rotX(),
            snapshot.rotY(),
            snapshot.rotZ()
        );
        return new DragSnapshot(
            snapshot.posX(),
            snapshot.posY(),
            snapshot.posZ(),
            constrained.x(),
            constrained.y(),
            constrained.z(),
            snapshot.scaleX(),
            snapshot.scaleY(),
            snapshot.scaleZ(),
            snapshot.linkedScale()
        );
    
}

    /**
     * Position and scale come from the drag-start snapshot, so only rotation differs from the
     * start of the drag. Without a snapshot nothing is predicted or sent. Unlike the sub-target
     * variant, the rotation is not constrained.
     */
    private static void sendRotateAbsoluteGlobal(Vector3f rotEulerDeg) {
        if (activeEntityId <= 0) {
            return;
        }
        if (dragStartSnapshot == null) {
            return;
        }
        DragSnapshot snap = dragStartSnapshot;
        // Predict immediately
        class_310 client = class_310.method_1551();
        if (client != null) {
            List<UUID> targets = dragging ? dragTargetNpcIds : resolveTargetNpcIds();
            if (targets != null && !targets.isEmpty()) {
                class_243 cameraPos = client.field_1773.method_19418().method_71156();
                // Only NPCs within 256 blocks of the camera are predicted. NPCs farther away are
                // skipped.
                for (UUID id : targets) {
                    RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
                    if (npc != null) {
                        npc.applyPredictedGlobalRotateAbsolute(rotEulerDeg.x, rotEulerDeg.y, rotEulerDeg.z);
                    }
                }
            } else {
                RalriLioEntity npc = resolveNpcById(client, activeEntityId);
                if (npc != null) {
                    npc.applyPredictedGlobalRotateAbsolute(rotEulerDeg.x, rotEulerDeg.y, rotEulerDeg.z);
                }
            }
        }

        TargetType targetType = dragging ? dragTargetType : currentTargetType;
        String targetId = dragging ? dragTargetId : currentTargetId;

        ClientPlayNetworking.send(new EditOperationPayload(
                activeEntityId,
                targetType.id(),
                targetId != null ? targetId : "",
                (byte) 3, // ABSOLUTE
                Axis.NONE.id(),
                0.0, 0.0, 0.0,
                snap.posX(), snap.posY(), snap.posZ(),
                rotEulerDeg.x, rotEulerDeg.y, rotEulerDeg.z,
                snap.scaleX(), snap.scaleY(), snap.scaleZ(),
                false
        ));
    
}

    private static void sendRotateAbsoluteSubTarget(Vector3f rotEulerDeg) {
        if (activeEntityId <= 0) {
            return;
        }
        if (dragStartSnapshot == null) {
            return;
        }
        DragSnapshot snap = dragStartSnapshot;
        TargetType targetType = dragging ? dragTargetType : currentTargetType;
        String targetId = dragging ? dragTargetId : currentTargetId;

        // The clamp comes before prediction and sending, so the local view and the packet use the
        // same rotation.
        rotEulerDeg = constrainRotationForTarget(targetType, targetId, rotEulerDeg);

        class_310 client = class_310.method_1551();
        if (client != null) {
            List<UUID> targets = dragging ? dragTargetNpcIds : resolveTargetNpcIds();
            if (targets != null && !targets.isEmpty()) {
                class_243 cameraPos = client.field_1773.method_19418().method_71156();
                for (UUID id : targets) {
                    RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
                    if (npc != null) {
                        npc.applyPredictedSubRotateAbsolute(targetType.id(), targetId, rotEulerDeg.x, rotEulerDeg.y, rotEulerDeg.z);
                    }
                }
            } else {
                RalriLioEntity npc = resolveNpcById(client, activeEntityId);
                if (npc != null) {
                    npc.applyPredictedSubRotateAbsolute(targetType.id(), targetId, rotEulerDeg.x, rotEulerDeg.y, rotEulerDeg.z);
                }
            }
        }

        ClientPlayNetworking.send(new EditOperationPayload(
                activeEntityId,
            targetType.id(),
            targetId != null ? targetId : "",
                (byte) 3, // ABSOLUTE
                Axis.NONE.id(),
                0.0, 0.0, 0.0,
                snap.posX(), snap.posY(), snap.posZ(),
                rotEulerDeg.x, rotEulerDeg.y, rotEulerDeg.z,
                snap.scaleX(), snap.scaleY(), snap.scaleZ(),
                false
        ));
    
}

    /**
     * Always uses the drag target fields, even when no drag is in progress.
     */
    private static void sendEditOperationAbsolute(DragSnapshot snapshot) {
        if (activeEntityId <= 0 || snapshot == null) {
            return;
        }
        TargetType targetType = dragTargetType;
        String targetId = dragTargetId;

        snapshot = constrainSnapshotForTarget(targetType, targetId, snapshot);

        ClientPlayNetworking.send(new EditOperationPayload(
            activeEntityId,
            targetType.id(),
            targetId != null ? targetId : "",
            (byte) 3, // ABSOLUTE
            Axis.NONE.id(),
            0.0, 0.0, 0.0,
            snapshot.posX(), snapshot.posY(), snapshot.posZ(),
            snapshot.rotX(), snapshot.rotY(), snapshot.rotZ(),
            snapshot.scaleX(), snapshot.scaleY(), snapshot.scaleZ(),
            true
        ));
    
}

    private static void sendLinkedScaleAbsolute(UUID npcId, double linkedScale) {
        // NaN or infinite scales are dropped rather than sent.
        if (npcId == null || !Double.isFinite(linkedScale)) {
            return;
        }
        ClientPlayNetworking.send(new SetScalePayload(
                List.of(npcId),
                (float) linkedScale,
                false,
                true
        ));
    
}

    /**
     * Multi-selection fast path: one packet applies the same delta to all selected NPCs.
     */
    private static void sendMultiDeltaOperation(List<UUID> targets,
                                               TargetType targetType,
                                               String targetId,
                                               byte modeId,
                                               Axis axis,
                                               double sendA,
                                               double sendB,
                                               double sendC) {
        if (targets == null || targets.isEmpty()) {
            return;
        }
        ClientPlayNetworking.send(new MultiEditOperationPayload(
            targets,
            targetType.id(),
            targetId != null ? targetId : "",
            modeId,
            axis.id(),
            sendA,
            sendB,
            sendC,
            0.0, 0.0, 0.0,
            0.0, 0.0, 0.0,
            1.0, 1.0, 1.0
        ));
    
}

    /**
     * Applies the delta to the primary NPC's current snapshot and sends every selected NPC its own
     * delta that brings it to that resulting value. Returns whether any packet was sent.
     */
    private static boolean sendPerTargetAbsoluteDelta(List<UUID> targets,
                                                      TargetType targetType,
                                                      String targetId,
                                                      byte modeId,
                                                      Mode mode,
                                                      Axis axis,
                                                      double a,
                                                      double b,
                                                      double c,
                                                      boolean scaleOverall) {
        if (targets == null || targets.isEmpty()) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return false;
        }

        RalriLioEntity primary = resolveNpcById(client, activeEntityId);
        if (primary == null) {
            return false;
        }

        DragSnapshot primarySnapshot = captureSnapshot(primary, targetType, targetId);
        DragSnapshot primaryTarget = applyDeltaToSnapshot(primarySnapshot, mode, a, b, c, scaleOverall);
        if (primaryTarget == null) {
            return false;
        }

        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        String resolvedTargetId = targetId != null ? targetId : "";
        boolean sent = false;
        for (UUID id : targets) {
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
            if (npc == null) {
                continue;
            }
            DragSnapshot snapshot = captureSnapshot(npc, targetType, targetId);
            if (snapshot == null) {
                continue;
            }

            double sendA = 0.0;
            double sendB = 0.0;
            double sendC = 0.0;
            switch (mode) {
                case TRANSLATE -> {
                    // Snapshot positions are 16 times the delta units: a primary target at 8 and
                    // this NPC at 3 give 5 units, sent as 5 * 0.0625 = 0.3125.
                    double dxUnits = primaryTarget.posX() - snapshot.posX();
                    double dyUnits = primaryTarget.posY() - snapshot.posY();
                    double dzUnits = primaryTarget.posZ() - snapshot.posZ();
                    sendA = dxUnits * 0.0625;
                    sendB = dyUnits * 0.0625;
                    sendC = dzUnits * 0.0625;
                }
                case ROTATE -> {
                    // The difference is wrapped, so a primary at -170 and this NPC at 170 produce
                    // 20 degrees, not -340.
                    sendA = class_3532.method_15393((float) (primaryTarget.rotX() - snapshot.rotX()));
                    sendB = class_3532.method_15393((float) (primaryTarget.rotY() - snapshot.rotY()));
                    sendC = class_3532.method_15393((float) (primaryTarget.rotZ() - snapshot.rotZ()));
                }
                case SCALE -> {
                    if (scaleOverall) {
                        double base = snapshot.linkedScale();
                        // Scale deltas are ratios: a target of 2.0 over a current 0.5 sends 4.0. A
                        // zero base sends 1.0 instead of dividing by zero, so that NPC stays at
                        // zero.
                        sendA = base == 0.0 ? 1.0 : (primaryTarget.linkedScale() / base);
                        sendB = sendA;
                        sendC = sendA;
                    } else {
                        sendA = snapshot.scaleX() == 0.0 ? 1.0 : (primaryTarget.scaleX() / snapshot.scaleX());
                        sendB = snapshot.scaleY() == 0.0 ? 1.0 : (primaryTarget.scaleY() / snapshot.scaleY());
                        sendC = snapshot.scaleZ() == 0.0 ? 1.0 : (primaryTarget.scaleZ() / snapshot.scaleZ());
                    }
                }
            }

            // Addressed by each NPC's own entity id, the primary included, not by activeEntityId.
            ClientPlayNetworking.send(new EditOperationPayload(
                npc.method_5628(),
                targetType.id(),
                resolvedTargetId,
                modeId,
                axis.id(),
                sendA,
                sendB,
                sendC,
                0.0, 0.0, 0.0,
                0.0, 0.0, 0.0,
                1.0, 1.0, 1.0,
                false
            ));
            sent = true;
        }
        return sent;
    
}

    private static DragSnapshot applyDeltaToSnapshot(DragSnapshot snapshot,
                                                     Mode mode,
                                                     double a,
                                                     double b,
                                                     double c,
                                                     boolean scaleOverall) {
        if (snapshot == null || mode == null) {
            return null;
        }
        return switch (mode) {
            case TRANSLATE -> new DragSnapshot(
                    snapshot.posX() + (a / 0.0625),
                    snapshot.posY() + (b / 0.0625),
                    snapshot.posZ() + (c / 0.0625),
                    snapshot.rotX(),
                    snapshot.rotY(),
                    snapshot.rotZ(),
                    snapshot.scaleX(),
                    snapshot.scaleY(),
                    snapshot.scaleZ(),
                    snapshot.linkedScale()
            );
            case ROTATE -> new DragSnapshot(
                    snapshot.posX(),
                    snapshot.posY(),
                    snapshot.posZ(),
                    class_3532.method_15393((float) (snapshot.rotX() + a)),
                    class_3532.method_15393((float) (snapshot.rotY() + b)),
                    class_3532.method_15393((float) (snapshot.rotZ() + c)),
                    snapshot.scaleX(),
                    snapshot.scaleY(),
                    snapshot.scaleZ(),
                    snapshot.linkedScale()
            );
            case SCALE -> {
                // Overall scale averages the three components into one multiplier and changes only
                // linkedScale. With a = b = c = 1.2, linkedScale becomes 1.2 times larger and the
                // per-axis scales are kept.
                double mult = scaleOverall ? ((a + b + c) / 3.0) : 1.0;
                yield new DragSnapshot(
                        snapshot.posX(),
                        snapshot.posY(),
                        snapshot.posZ(),
                        snapshot.rotX(),
                        snapshot.rotY(),
                        snapshot.rotZ(),
                        scaleOverall ? snapshot.scaleX() : snapshot.scaleX() * a,
                        scaleOverall ? snapshot.scaleY() : snapshot.scaleY() * b,
                        scaleOverall ? snapshot.scaleZ() : snapshot.scaleZ() * c,
                        scaleOverall ? snapshot.linkedScale() * mult : snapshot.linkedScale()
                );
            }
        };
    
}

    /**
     * Sends each NPC its stored snapshot as an absolute edit. NPCs not found near the camera and
     * null snapshots are skipped.
     */
    private static void sendAbsoluteSnapshots(Map<UUID, DragSnapshot> snapshots,
                                              TargetType targetType,
                                              String targetId) {
        if (snapshots == null || snapshots.isEmpty()) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return;
        }
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        String resolvedTargetId = targetId != null ? targetId : "";
        for (Map.Entry<UUID, DragSnapshot> entry : snapshots.entrySet()) {
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, entry.getKey(), cameraPos, 256.0);
            if (npc == null) {
                continue;
            }
            DragSnapshot snapshot = entry.getValue();
            if (snapshot == null) {
                continue;
            }
            snapshot = constrainSnapshotForTarget(targetType, targetId, snapshot);
            ClientPlayNetworking.send(new EditOperationPayload(
                npc.method_5628(),
                targetType.id(),
                resolvedTargetId,
                (byte) 3,
                Axis.NONE.id(),
                0.0, 0.0, 0.0,
                snapshot.posX(), snapshot.posY(), snapshot.posZ(),
                snapshot.rotX(), snapshot.rotY(), snapshot.rotZ(),
                snapshot.scaleX(), snapshot.scaleY(), snapshot.scaleZ(),
                true
            ));
            // The edit payload has no linked-scale field, so for global targets linked scale goes
            // out as a separate packet.
            if (targetType == TargetType.GLOBAL && Double.isFinite(snapshot.linkedScale())) {
                ClientPlayNetworking.send(new SetScalePayload(
                    List.of(entry.getKey()),
                    (float) snapshot.linkedScale(),
                    false,
                    true
                ));
            }
        }
    
}

    /**
     * Positions are in units where 16 equal one delta unit, rotations are Euler degrees, and
     * linkedScale is kept apart from the per-axis scales.
     */
    private record DragSnapshot(double posX,
                                double posY,
                                double posZ,
                                double rotX,
                                double rotY,
                                double rotZ,
                                double scaleX,
                                double scaleY,
                                double scaleZ,
                                double linkedScale) {
    
}
}
