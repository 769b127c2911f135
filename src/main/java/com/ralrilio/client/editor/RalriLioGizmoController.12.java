package com.ralrilio.client.editor;
import com.ralrilio.data.Float3;
import com.ralrilio.entity.RalriLioEntity;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class RalriLioGizmoController {

    public enum Mode {
        /**
         * Ids are fixed per constant, so reordering the constants does not change them.
         */
        TRANSLATE((byte) 0),
        ROTATE((byte) 1),
        SCALE((byte) 2);

        private final byte id;

        Mode(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }
    }

    public enum Axis {
        NONE((byte) -1),
        X((byte) 0),
        Y((byte) 1),
        Z((byte) 2);

        private final byte id;

        Axis(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }
    }

    public enum TargetType {
        GLOBAL((byte) 0),
        POSE_PART((byte) 1),
        BONE((byte) 2),
        EQUIPMENT((byte) 3);

        private final byte id;

        TargetType(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }
    }

    public record GizmoFrame(class_243 pivot, class_243 axisX, class_243 axisY, class_243 axisZ) {}

    /**
     * All drag state is static, so only one gizmo drag can be active at a time on this client.
     */
    private static Mode currentMode = Mode.TRANSLATE;
    private static Axis axisLock = Axis.NONE;
    private static Axis dragAxis = Axis.NONE;
    private static TargetType dragTargetType = TargetType.GLOBAL;
    private static String dragTargetId = "";
    private static boolean dragging;
    private static int activeEntityId = -1;
    private static class_243 dragPivot;
    private static double lastMouseX;
    private static double lastMouseY;
    private static double lastDragT;
    private static class_243 lastDragPoint;
    private static DragSnapshot dragStartSnapshot;
    private static List<UUID> dragTargetNpcIds = List.of();
    private static Map<UUID, DragSnapshot> dragStartSnapshots = Map.of();
    private static double rotateAccum;
    private static double rotateLastSnap;
    private static double rotateAccumPitch;
    private static double rotateAccumYaw;
    private static double rotateLastSnapPitch;
    private static double rotateLastSnapYaw;
    private static double scaleAccum = 1.0;
    private static double scaleLastSnap = 1.0;
    private static boolean dragManualAxisOverride;

    private record DragSnapshot(double posX, double posY, double posZ, double rotX, double rotY, double rotZ,
            double scaleX, double scaleY, double scaleZ, double linkedScale) {}

    private static class_243 mapWorldAxisToSubTargetLocalAxis(class_310 client, class_243 worldAxis) {
        class_243 mapped = mapWorldAxisToParentDragBasis(worldAxis);
        // The parent drag basis is preferred. Only when it gives a degenerate vector does this
        // fall back to the NPC's own rotation.
        if (mapped.method_1027() > 1.0E-6) {
            return mapped.method_1029();
        }
        return worldAxisToNpcLocal(client, worldAxis);
    }

    private static class_243 worldAxisToNpcLocal(class_310 client, class_243 worldAxis) {
        // A null or near-zero axis has no direction to map, so field_1353 is returned instead of
        // normalizing zero.
        if (worldAxis == null || worldAxis.method_1027() <= 1.0E-6) {
            return class_243.field_1353;
        }
        RalriLioEntity npc = resolveActiveNpc(client);
        if (npc == null || npc.getData() == null) {
            return worldAxis.method_1029();
        }
        Float3 rot = npc.getData().transform().rot();
        Quaternionf npcQuat = quatFromEulerDeg(rot.x(), rot.y(), rot.z());
        Vector3f v = new Vector3f((float) worldAxis.field_1352, (float) worldAxis.field_1351, (float) worldAxis.field_1350);
        // The conjugate of the NPC rotation takes the world axis into the NPC's own frame. It
        // works on a copy so npcQuat itself is left unchanged.
        new Quaternionf(npcQuat).conjugate().transform(v);
        class_243 result = new class_243(v.x(), v.y(), v.z());
        if (result.method_1027() <= 1.0E-6) {
            return worldAxis.method_1029();
        }
        return result.method_1029();
    }

    private static double[] mapGlobalAxisScaleToLocal(Axis axis, double multiplier) {
        if (axis == null || axis == Axis.NONE) {
            return new double[]{multiplier, multiplier, multiplier};
        }
        class_243 worldAxis = axisToWorld(axis);
        class_243 localX = getLocalDragAxisDir(Axis.X);
        class_243 localY = getLocalDragAxisDir(Axis.Y);
        class_243 localZ = getLocalDragAxisDir(Axis.Z);
        // If any local drag axis is degenerate, the weighting cannot be trusted, so only the named
        // component is scaled. NONE never reaches here because it returns earlier.
        if (localX.method_1027() < 1.0E-6 || localY.method_1027() < 1.0E-6 || localZ.method_1027() < 1.0E-6) {
            return switch (axis) {
                case X -> new double[]{multiplier, 1.0, 1.0};
                case Y -> new double[]{1.0, multiplier, 1.0};
                case Z -> new double[]{1.0, 1.0, multiplier};
                default -> new double[]{multiplier, multiplier, multiplier};
            };
        }
        double wx = Math.abs(localX.method_1029().method_1026(worldAxis));
        double wy = Math.abs(localY.method_1029().method_1026(worldAxis));
        double wz = Math.abs(localZ.method_1029().method_1026(worldAxis));
        double sum = wx + wy + wz;
        // A zero weight sum would divide by zero, so this falls back to plain per-component
        // scaling as above.
        if (sum <= 1.0E-6) {
            return switch (axis) {
                case X -> new double[]{multiplier, 1.0, 1.0};
                case Y -> new double[]{1.0, multiplier, 1.0};
                case Z -> new double[]{1.0, 1.0, multiplier};
                default -> new double[]{multiplier, multiplier, multiplier};
            };
        }
        double delta = multiplier - 1.0;
        // Each axis gets a share of the stretch in proportion to its weight. With multiplier 1.5
        // and weights 0.6, 0.8 and 0 (sum 1.4), the result is about 1.214, 1.286 and 1.0. A single
        // fully aligned axis gets the whole 1.5.
        double sx = 1.0 + delta * (wx / sum);
        double sy = 1.0 + delta * (wy / sum);
        double sz = 1.0 + delta * (wz / sum);
        return new double[]{sx, sy, sz};
    }

    private static class_243 axisPlaneNormal(class_310 client, class_243 axisDir) {
        class_243 cameraForward = getCameraForward(client);
        class_243 normal = cameraForward.method_1036(axisDir);
        // The first vector degenerates when the axis points along the view. Camera up is tried
        // next, and null means no usable plane, which intersectRayPlane treats as a miss.
        if (normal.method_1027() < 1.0E-6) {
            class_243 cameraUp = getCameraUp(client);
            normal = cameraUp.method_1036(axisDir);
        }
        if (normal.method_1027() < 1.0E-6) {
            return null;
        }
        return normal.method_1029();
    }

    private static class_243 intersectRayPlane(class_310 client, double mouseX, double mouseY, class_243 planePoint, class_243 planeNormal) {
        if (client == null || planeNormal == null || planePoint == null) {
            return null;
        }
        class_243 rayOrigin = client.field_1773.method_19418().method_71156();
        class_243 rayDir = getMouseRay(client, mouseX, mouseY);
        if (rayDir == null) {
            return null;
        }
        double denom = planeNormal.method_1026(rayDir);
        // A near-zero denominator means the ray runs almost parallel to the plane, so there is no
        // stable hit.
        if (Math.abs(denom) < 1.0E-6) {
            return null;
        }
        double t = planeNormal.method_1026(planePoint.method_1020(rayOrigin)) / denom;
        if (!Double.isFinite(t)) {
            return null;
        }
        return rayOrigin.method_1019(rayDir.method_1021(t));
    }

    private static class_243 getMouseRay(class_310 client, double mouseX, double mouseY) {
        return EditorProjection.screenToWorldRay(client, mouseX, mouseY);
    }

    private static class_243 getCameraForward(class_310 client) {
        // JOML transforms the vector in place. Local -Z, +Y and +X become camera forward, up and
        // right here and in the two methods below.
        Vector3f forward = new Vector3f(0.0F, 0.0F, -1.0F);
        Quaternionf rotation = client.field_1773.method_19418().method_23767();
        rotation.transform(forward);
        return new class_243(forward.x(), forward.y(), forward.z()).method_1029();
    }

    private static class_243 getCameraUp(class_310 client) {
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
        Quaternionf rotation = client.field_1773.method_19418().method_23767();
        rotation.transform(up);
        return new class_243(up.x(), up.y(), up.z()).method_1029();
    }

    private static class_243 getCameraRight(class_310 client) {
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F);
        Quaternionf rotation = client.field_1773.method_19418().method_23767();
        rotation.transform(right);
        return new class_243(right.x(), right.y(), right.z()).method_1029();
    }

    /**
     * Changing the lock mid-drag takes effect at once: a set lock forces that axis, and NONE drops
     * back to free dragging.
     */
    private static void applyAxisLockToDrag() {
        if (!dragging) {
            return;
        }
        if (axisLock != Axis.NONE) {
            dragManualAxisOverride = true;
            dragAxis = axisLock;
        } else {
            dragManualAxisOverride = false;
            dragAxis = Axis.NONE;
        }
        resampleDragState();
    }

    /**
     * This re-bases the mouse position, the drag point or axis parameter, and the snap
     * accumulators at the current cursor. The next motion then measures from here and does not
     * jump by the movement made under the old axis.
     */
    private static void resampleDragState() {
        class_310 client = class_310.method_1551();
        if (client == null || dragPivot == null) {
            return;
        }
        double mouseX = getScaledMouseX(client);
        double mouseY = getScaledMouseY(client);
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        if (currentMode == Mode.TRANSLATE) {
            if (dragAxis == Axis.NONE) {
                // With no axis, the drag moves in a plane through the pivot that faces the camera.
                lastDragPoint = intersectRayPlane(client, mouseX, mouseY, dragPivot, getCameraForward(client));
            } else {
                class_243 axisDir = getTranslateAxisDir(dragAxis);
                class_243 planeNormal = axisPlaneNormal(client, axisDir);
                class_243 point = intersectRayPlane(client, mouseX, mouseY, dragPivot, planeNormal);
                if (point != null) {
                    // lastDragT only changes when the plane is hit. On a miss the previous value
                    // is kept.
                    lastDragT = axisDir.method_1026(point.method_1020(dragPivot));
                }
            }
        }
        if (currentMode == Mode.ROTATE) {
            resetRotateSnapState();
            rebaseRotateDragState(client, mouseX, mouseY);
        }
        if (currentMode == Mode.SCALE) {
            resetScaleSnapState();
        }
    }

    private static void revertDragChange() {
        // A multi-NPC drag restores every NPC from its own start snapshot. It only falls to the
        // single-snapshot path when there is at most one target or no snapshots were stored.
        if (dragTargetNpcIds.size() > 1 && !dragStartSnapshots.isEmpty()) {
            sendAbsoluteSnapshots(dragStartSnapshots, dragTargetType, dragTargetId);
            return;
        }
        if (dragStartSnapshot == null) {
            return;
        }
        sendEditOperationAbsolute(dragStartSnapshot);
        // The linked scale is only resent for GLOBAL targets, and only when it is finite.
        // Otherwise only the edit operation is restored.
        if (dragTargetType == TargetType.GLOBAL && Double.isFinite(dragStartSnapshot.linkedScale())) {
            RalriLioEntity npc = resolveNpcById(class_310.method_1551(), activeEntityId);
            if (npc != null) {
                sendLinkedScaleAbsolute(npc.method_5667(), dragStartSnapshot.linkedScale());
            }
        }
    }

    private static void commitDrag() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return;
        }
        if (dragTargetNpcIds.size() > 1) {
            // Multi-target commits send the current absolute state of every target. An empty
            // capture sends nothing.
            Map<UUID, DragSnapshot> current = captureSnapshotsForTargets(client, dragTargetNpcIds, dragTargetType, dragTargetId);
            if (!current.isEmpty()) {
                sendAbsoluteSnapshots(current, dragTargetType, dragTargetId);
            }
            return;
        }
        RalriLioEntity npc = resolveNpcById(client, activeEntityId);
        if (npc == null) {
            return;
        }
        DragSnapshot snapshot = captureSnapshot(npc, dragTargetType, dragTargetId);
        // When no current state can be captured, the NPC is put back to where the drag started
        // instead of leaving it half-applied.
        if (snapshot == null) {
            revertDragChange();
            return;
        }
        sendEditOperationAbsolute(snapshot);
        if (dragTargetType == TargetType.GLOBAL && Double.isFinite(snapshot.linkedScale())) {
            sendLinkedScaleAbsolute(npc.method_5667(), snapshot.linkedScale());
        }
        // The hitbox follows only the GLOBAL transform. Pose parts, bones and equipment leave it
        // unchanged.
        if (dragTargetType == TargetType.GLOBAL) {
            npc.updateHitboxFromTransform();
        }
    }

    private static RalriLioEntity resolveNpcById(class_310 client, int entityId) {
        // Ids of zero or less are rejected, which also covers the -1 stored when no entity is
        // active.
        if (client == null || client.field_1687 == null || entityId <= 0) {
            return null;
        }
        class_1297 entity = client.field_1687.method_8469(entityId);
        return entity instanceof RalriLioEntity npc ? npc : null;
    }

    private static Axis pickAxis(class_310 client, double mouseX, double mouseY, GizmoFrame frame) {
        if (frame == null || frame.pivot() == null) {
            return Axis.NONE;
        }
        class_243 pivot = frame.pivot();
        double[] pivotScreen = projectToScreen(client, pivot);
        if (pivotScreen == null) {
            return Axis.NONE;
        }
        class_243[] axes = new class_243[]{frame.axisX(), frame.axisY(), frame.axisZ()};
        Axis[] ids = new Axis[]{Axis.X, Axis.Y, Axis.Z};
        double length = getAxisPickLength();
        Axis best = Axis.NONE;
        double bestDist = 12.0 * 12.0;
        for (int i = 0; i < axes.length; i++) {
            class_243 axisDir = axes[i];
            if (axisDir == null || axisDir.method_1027() < 1.0E-6) {
                continue;
            }
            class_243 end = pivot.method_1019(axisDir.method_1029().method_1021(length));
            double[] endScreen = projectToScreen(client, end);
            if (endScreen == null) {
                continue;
            }
            double distSq = distancePointToSegmentSq(mouseX, mouseY, pivotScreen[0], pivotScreen[1], endScreen[0], endScreen[1]);
            // Using `<=` lets a later axis win an exact tie, so Z beats Y beats X. The limit is 12
            // px from the drawn axis segment (144 squared).
            if (distSq <= bestDist) {
                bestDist = distSq;
                best = ids[i];
            }
        }
        return best;
    }

    private static Axis pickScaleAxis(class_310 client, double mouseX, double mouseY, GizmoFrame frame) {
        if (frame == null || frame.pivot() == null) {
            return Axis.NONE;
        }
        class_243 pivot = frame.pivot();
        double[] pivotScreen = projectToScreen(client, pivot);
        if (pivotScreen == null) {
            return Axis.NONE;
        }
        double length = getAxisPickLength();
        Axis best = Axis.NONE;
        double bestDist = 12.0 * 12.0;
        class_243[] axes = new class_243[]{frame.axisX(), frame.axisY(), frame.axisZ()};
        Axis[] ids = new Axis[]{Axis.X, Axis.Y, Axis.Z};
        for (int i = 0; i < axes.length; i++) {
            class_243 axisDir = axes[i];
            if (axisDir == null || axisDir.method_1027() < 1.0E-6) {
                continue;
            }
            class_243 end = pivot.method_1019(axisDir.method_1029().method_1021(length));
            double[] endScreen = projectToScreen(client, end);
            if (endScreen == null) {
                continue;
            }
            double distSq = distancePointToSegmentSq(mouseX, mouseY, pivotScreen[0], pivotScreen[1], endScreen[0], endScreen[1]);
            if (distSq <= bestDist) {
                bestDist = distSq;
                best = ids[i];
            }
        }
        return best;
    }

    private static Axis pickRotateAxis(class_310 client, double mouseX, double mouseY, GizmoFrame frame) {
        if (frame == null || frame.pivot() == null) {
            return Axis.NONE;
        }
        Axis best = Axis.NONE;
        double bestDist = 14.0 * 14.0;
        // Each ring lies in the plane of the other two axes. Rings are tested in Z, Y, X order
        // with `<=`, so on a tie the later ring wins and X beats Y beats Z. Nothing is picked
        // beyond 14 px (196 squared).
        double zDist = distancePointToProjectedRingSq(client, mouseX, mouseY, frame.pivot(), frame.axisX(), frame.axisY());
        if (zDist <= bestDist) {
            bestDist = zDist;
            best = Axis.Z;
        }
        double yDist = distancePointToProjectedRingSq(client, mouseX, mouseY, frame.pivot(), frame.axisZ(), frame.axisX());
        if (yDist <= bestDist) {
            bestDist = yDist;
            best = Axis.Y;
        }
        double xDist = distancePointToProjectedRingSq(client, mouseX, mouseY, frame.pivot(), frame.axisY(), frame.axisZ());
        if (xDist <= bestDist) {
            best = Axis.X;
        }
        return best;
    }

    private static double distancePointToProjectedRingSq(class_310 client, double mouseX, double mouseY, class_243 pivot, class_243 basisA, class_243 basisB) {
        if (basisA == null || basisB == null || basisA.method_1027() < 1.0E-6 || basisB.method_1027() < 1.0E-6) {
            return Double.POSITIVE_INFINITY;
        }
        class_243 a = basisA.method_1029();
        class_243 b = basisB.method_1029();
        double best = Double.POSITIVE_INFINITY;
        double[] previous = null;
        final int segments = 96;
        final double ringRadius = 0.663;
        // Using `<=` gives segments + 1 samples, so the last point equals the first and the ring
        // closes. A point that fails to project clears `previous`, so no segment crosses the gap.
        // If nothing projects, the result stays infinite and the ring is never picked.
        for (int i = 0; i <= segments; i++) {
            double theta = (Math.PI * 2.0) * i / segments;
            class_243 point = pivot
                    .method_1019(a.method_1021(Math.cos(theta) * ringRadius))
                    .method_1019(b.method_1021(Math.sin(theta) * ringRadius));
            double[] screen = projectToScreen(client, point);
            if (screen != null && previous != null) {
                best = Math.min(best, distancePointToSegmentSq(mouseX, mouseY, previous[0], previous[1], screen[0], screen[1]));
            }
            previous = screen;
        }
        return best;
    }

    private static double getAxisPickLength() {
        // The switch covers every Mode, so a new constant fails to compile until it gets a pick
        // length.
        return switch (currentMode) {
            case ROTATE -> 0.595D;
            case SCALE -> 0.4675D;
            case TRANSLATE -> 0.6375D;
        };
    }

    private static double distancePointToSegmentSq(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lenSq = dx * dx + dy * dy;
        // A segment of near-zero length falls back to the distance from the point to its start.
        if (lenSq <= 1.0E-9) {
            double ddx = px - ax;
            double ddy = py - ay;
            return ddx * ddx + ddy * ddy;
        }
        double t = ((px - ax) * dx + (py - ay) * dy) / lenSq;
        // Clamping t keeps the closest point on the segment rather than the infinite line. For
        // point (5,5) and segment (0,0)-(10,0), t = 0.5 and the result is 25.
        t = Math.max(0.0, Math.min(1.0, t));
        double cx = ax + t * dx;
        double cy = ay + t * dy;
        double ddx = px - cx;
        double ddy = py - cy;
        return ddx * ddx + ddy * ddy;
    }

    private static boolean isMouseNearPivot(class_310 client, double mouseX, double mouseY, class_243 pivot) {
        double[] screen = projectToScreen(client, pivot);
        if (screen == null) {
            return false;
        }
        double dx = mouseX - screen[0];
        double dy = mouseY - screen[1];
        // This 36 px radius is wider than the 12 px handle radius below.
        return dx * dx + dy * dy <= (36.0 * 36.0);
    }

    private static boolean isMouseNearPivotHandle(class_310 client, double mouseX, double mouseY, class_243 pivot) {
        double[] screen = projectToScreen(client, pivot);
        if (screen == null) {
            return false;
        }
        double dx = mouseX - screen[0];
        double dy = mouseY - screen[1];
        return dx * dx + dy * dy <= (12.0 * 12.0);
    }

    private static double[] projectToScreen(class_310 client, class_243 worldPos) {
        return EditorProjection.projectToScreen(client, worldPos);
    }

    private static double getScaledMouseX(class_310 client) {
        return RalriLioEditorScreen.toEditorScaledMouseX(client, client.field_1729.method_1603());
    }

    private static boolean hasMixedLiveAndBlockSelection() {
        return hasMixedLiveAndBlockSelection(RalriLioEditorState.getSelection());
    }

    private static boolean hasMixedLiveAndBlockSelection(RalriLioSelectionManager selection) {
        // A null selection counts as not mixed.
        return selection != null
                && selection.getSelectedNpcCount() > 0
                && selection.hasFrozenBlockSelection();
    }

    private static double getScaledMouseY(class_310 client) {
        return RalriLioEditorScreen.toEditorScaledMouseY(client, client.field_1729.method_1604());
    }

    private static void resetRotateSnapState() {
        rotateAccum = 0.0;
        rotateLastSnap = 0.0;
        rotateAccumPitch = 0.0;
        rotateAccumYaw = 0.0;
        rotateLastSnapPitch = 0.0;
        rotateLastSnapYaw = 0.0;
    }

    private static void resetScaleSnapState() {
        scaleAccum = 1.0;
        scaleLastSnap = 1.0;
    }

    private static boolean isSnapActive(class_310 client) {
        if (client == null) {
            return false;
        }
        // A zero window handle skips the key query. Snapping can still come from either of the
        // other two conditions.
        long window = client.method_22683().method_4490();
        // 340 and 344 are the left and right shift key codes
        boolean shift = window != 0L && (GLFW.glfwGetKey(window, 340) == 1 || GLFW.glfwGetKey(window, 344) == 1);
        return shift || client.field_1690.field_1832.method_1434() || RalriLioEditorState.isGizmoSnapEnabled();
    }

    private static double getTranslateSnapStep() {
        return RalriLioEditorState.getGizmoSnapStep();
    }

    private static double getRotateSnapStep() {
        return RalriLioEditorState.getGizmoRotateSnapStep();
    }

    private static double getScaleSnapStep() {
        return RalriLioEditorState.getGizmoScaleSnapStep();
    }

    private static double snapValue(double value, double step) {
        if (step <= 0.0) {
            return value;
        }
        // Math.round rounds halves upward. With step 0.25, 0.37 becomes 0.25 and -0.125 becomes 0.
        // A step of zero or less turns snapping off.
        return Math.round(value / step) * step;
    }

    private static double snapMultiplier(double multiplier, double step) {
        if (step <= 0.0) {
            return multiplier;
        }
        // The offset from 1 is snapped, not the multiplier itself. With step 0.1, a multiplier of
        // 1.37 becomes 1.4.
        return 1.0 + Math.round((multiplier - 1.0) / step) * step;
    }

    private static class_243 snapPointToPivot(class_243 point, class_243 pivot, double step) {
        if (point == null || pivot == null) {
            return point;
        }
        if (step <= 0.0) {
            return point;
        }
        // Offsets are snapped per component relative to the pivot, so the grid is anchored at the
        // pivot and not at the world origin.
        class_243 offset = point.method_1020(pivot);
        double x = snapValue(offset.field_1352, step);
        double y = snapValue(offset.field_1351, step);
        double z = snapValue(offset.field_1350, step);
        return pivot.method_1031(x, y, z);
    }

}
