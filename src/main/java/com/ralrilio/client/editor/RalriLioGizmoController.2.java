package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.editor.transform.AxisConstraint;
import com.ralrilio.client.editor.transform.PivotResolver;
import com.ralrilio.client.editor.transform.RotateStrategy;
import com.ralrilio.client.editor.transform.ScaleStrategy;
import com.ralrilio.client.editor.transform.TransformDebug;
import com.ralrilio.client.editor.transform.TransformSession;
import com.ralrilio.client.editor.transform.TransformStrategy;
import com.ralrilio.client.editor.transform.TransformTarget;
import com.ralrilio.client.editor.transform.TranslateStrategy;
import com.ralrilio.entity.RalriLioEntity;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class RalriLioGizmoController {

    public enum Mode {
        TRANSLATE((byte) 0),
        ROTATE((byte) 1),
        SCALE((byte) 2);

        private final byte id;

        Mode(byte id) { this.id = id; }

        public byte id() { return id; }
    }

    public enum Axis {
        /**
         * NONE uses -1, so Axis ids must never be used as an array index the way TargetType ids
         * are.
         */
        NONE((byte) -1),
        X((byte) 0),
        Y((byte) 1),
        Z((byte) 2);

        private final byte id;

        Axis(byte id) { this.id = id; }

        public byte id() { return id; }
    }

    /**
     * The ids run 0 to 3 in declaration order, and each one is used as an index into
     * TransformTarget.TargetType.values(). Reordering or renumbering these constants retargets
     * every transform.
     */
    public enum TargetType {
        GLOBAL((byte) 0),
        POSE_PART((byte) 1),
        BONE((byte) 2),
        EQUIPMENT((byte) 3);

        private final byte id;

        TargetType(byte id) { this.id = id; }

        public byte id() { return id; }
    }

    public record GizmoFrame(class_243 pivot, class_243 axisX, class_243 axisY, class_243 axisZ) {
    }

    private static Mode currentMode = Mode.TRANSLATE;

    private static Axis axisLock = Axis.NONE;

    private static Axis dragAxis = Axis.NONE;

    private static TargetType currentTargetType = TargetType.GLOBAL;

    private static String currentTargetId = "";

    private static TargetType dragTargetType = TargetType.GLOBAL;

    private static String dragTargetId = "";

    private static boolean dragging = false;

    private static int activeEntityId = -1;

    private static class_243 dragPivot;

    private static double lastMouseX;

    private static double lastMouseY;

    private static double lastDragT;

    private static class_243 lastDragPoint;

    private static DragSource dragSource = DragSource.NONE;

    private static DragSnapshot dragStartSnapshot;

    private static java.util.List<java.util.UUID> dragTargetNpcIds = java.util.List.of();

    private static java.util.Map<java.util.UUID, DragSnapshot> dragStartSnapshots = java.util.Map.of();

    private static RalriLioEditorState.TransformSpace dragTemporarySpace;

    private static boolean dragSpaceTemporary;

    private static RotationMode rotationMode = RotationMode.VIEW;

    private static long rotatePendingStartMs;

    private static class_243 dragAxisBasisX;

    private static class_243 dragAxisBasisY;

    private static class_243 dragAxisBasisZ;

    private static boolean dragAxisBasisValid;

    private static boolean dragManualAxisOverride;

    private static int lastKeybindKey = -1;
    private static TransformSession activeSession;
    private static boolean mouseSessionActive;
    private static boolean sessionRotatePending;

    private enum RotationMode {
        PENDING,
        VIEW,
        TRACKBALL
    }

    private enum DragSource {
        NONE,
        MOUSE,
        KEYBOARD
    }

    /**
     * Any open session is confirmed before the new one replaces it. Mode, axis lock and target are
     * changed before the checks below, so they stay changed even when this returns false.
     */
    private static boolean startTranslateSession(boolean forceGlobalTarget) {
        sessionRotatePending = false;
        confirmActiveSession();
        setMode(Mode.TRANSLATE);
        clearAxisLockForModeKey();
        if (forceGlobalTarget) {
            setTarget(TargetType.GLOBAL, "");
        }
        class_310 mc = class_310.method_1551();
        if (!isEditorActive(mc)) {
            RalriLioMod.LOGGER.debug("G_KEY: editor not active");
            return false;
        }
        RalriLioEntity npc = resolvePrimaryNpc(mc);
        if (npc == null) {
            RalriLioMod.LOGGER.debug("G_KEY: no primary NPC");
            return false;
        }
        // The id is used as an index into TransformTarget.TargetType.values(), so both enums must
        // list the same constants in the same order. GLOBAL through EQUIPMENT map to ids 0 to 3.
        TransformTarget target = new TransformTarget(
                TransformTarget.TargetType.values()[currentTargetType.id()],
                currentTargetId != null ? currentTargetId : "");
        class_243 pivot = PivotResolver.resolve(npc, target, 1.0F);
        if (pivot == null) {
            RalriLioMod.LOGGER.debug("G_KEY: pivot null for target={}", target);
            return false;
        }
        java.util.List<java.util.UUID> targetIds = resolveTargetNpcIds();
        if (targetIds.isEmpty()) {
            RalriLioMod.LOGGER.debug("G_KEY: no target NPC ids");
            return false;
        }
        double mx = getScaledMouseX(mc);
        double my = getScaledMouseY(mc);
        activeSession = new TransformSession(TransformSession.Mode.TRANSLATE, npc, target,
                resolveLinkedTargets(target), targetIds, pivot, mx, my, new TranslateStrategy(), mc);
        // Marked as not mouse-driven, so the mouse release does not confirm it. The next left
        // click does.
        mouseSessionActive = false;
        RalriLioMod.LOGGER.debug("G_KEY: session created, active={}", activeSession.isActive());
        return activeSession.isActive();
    }
    
    public static boolean onMouseDown(double mouseX, double mouseY) {
        // Live and block selections can't be transformed together. Any open session is cancelled
        // and the click is not consumed.
        if (hasMixedLiveAndBlockSelection()) {
            if (activeSession != null && activeSession.isActive()) {
                activeSession.cancel(class_310.method_1551());
                activeSession = null;
            }
            mouseSessionActive = false;
            return false;
        }
        // A mouse-started session is confirmed on release, so the press is only consumed here. A
        // session started from the keyboard is confirmed by this left click instead.
        if (activeSession != null && activeSession.isActive()) {
            if (mouseSessionActive) {
                return true;
            }
            activeSession.confirm(class_310.method_1551());
            TransformDebug.log("SESSION", "confirmed via LMB");
            activeSession = null;
            mouseSessionActive = false;
            sessionRotatePending = false;
            return true;
        }
        class_310 client = class_310.method_1551();
        if (!isEditorActive(client)) {
            return false;
        }
        if (!RalriLioEditorState.isGizmoVisible()) {
            return false;
        }
        RalriLioEntity npc = resolvePrimaryNpc(client);
        if (npc == null) {
            return false;
        }
        TransformTarget target = currentTransformTarget();
        GizmoFrame frame = computeGizmoFrame(npc, currentTargetType, currentTargetId, EditorProjection.renderTickDelta(client));
        if (frame != null && frame.pivot() != null) {
            class_243 pivot = frame.pivot();
            boolean hitPivot = isMouseNearPivotHandle(client, mouseX, mouseY, pivot);
            Axis pickedAxis = Axis.NONE;
            if (!hitPivot) {
                Axis axis;
                switch (currentMode) {
                    case TRANSLATE: {
                        axis = pickAxis(client, mouseX, mouseY, frame);
                        break;
                    }
                    case ROTATE: {
                        axis = pickRotateAxis(client, mouseX, mouseY, frame);
                        break;
                    }
                    case SCALE: {
                        Axis scaleAxis = pickScaleAxis(client, mouseX, mouseY, frame);
                        // A scale handle wins when one is hit. Otherwise the translate arrows are
                        // also accepted as scale axes.
                        axis = scaleAxis != Axis.NONE ? scaleAxis : pickAxis(client, mouseX, mouseY, frame);
                        break;
                    }
                    default: {
                        // Only reached if a Mode constant is added without a matching case.
                        throw new MatchException(null, null);
                    }
                }
                pickedAxis = axis;
            }
            if (pickedAxis == Axis.NONE && !hitPivot) {
                return false;
            }
            // An axis lock overrides the picked handle. Grabbing the pivot with no lock gives an
            // unconstrained transform.
            Axis requestedAxis = axisLock != Axis.NONE ? axisLock : pickedAxis;
            if (hitPivot && axisLock == Axis.NONE) {
                requestedAxis = Axis.NONE;
            }
            return beginMouseSession(client, mouseX, mouseY, npc, target, pivot, requestedAxis);
        }
        return false;
    }
    
    /**
     * A mouse session is confirmed on release. Without one, the legacy drag is committed instead,
     * and its predictions end before the state is cleared.
     */
    public static boolean onMouseUp() {
        if (mouseSessionActive) {
            if (activeSession != null && activeSession.isActive()) {
                activeSession.confirm(class_310.method_1551());
                TransformDebug.log("SESSION", "confirmed via mouse release");
                activeSession = null;
                mouseSessionActive = false;
                sessionRotatePending = false;
                return true;
            }
            mouseSessionActive = false;
        }
        if (!dragging) {
            return false;
        }
        commitDrag();
        endPredictionForTargets(class_310.method_1551());
        dragging = false;
        resetDragState();
        return true;
    }
    
    private static boolean beginMouseSession(class_310 client, double mouseX, double mouseY, RalriLioEntity npc,
                                             TransformTarget target, class_243 pivot, Axis axis) {
        java.util.List<java.util.UUID> targetIds = resolveTargetNpcIds();
        if (targetIds.isEmpty()) {
            return false;
        }
        TransformStrategy strategy;
        switch (currentMode) {
            case TRANSLATE: {
                strategy = new TranslateStrategy();
                break;
            }
            case ROTATE: {
                strategy = new RotateStrategy(RotateStrategy.SubMode.VIEW);
                break;
            }
            case SCALE: {
                strategy = new ScaleStrategy();
                break;
            }
            default: {
                throw new MatchException(null, null);
            }
        }
        TransformStrategy sessionStrategy = strategy;
        TransformSession.Mode mode;
        switch (currentMode) {
            case TRANSLATE: {
                mode = TransformSession.Mode.TRANSLATE;
                break;
            }
            case ROTATE: {
                mode = TransformSession.Mode.ROTATE_VIEW;
                break;
            }
            case SCALE: {
                mode = TransformSession.Mode.SCALE;
                break;
            }
            default: {
                throw new MatchException(null, null);
            }
        }
        TransformSession.Mode sessionMode = mode;
        activeSession = new TransformSession(sessionMode, npc, target, resolveLinkedTargets(target), targetIds,
                pivot, mouseX, mouseY, sessionStrategy, client);
        // Bend-hinge targets rotate only about their own hinge axis, so the requested axis is
        // ignored for them.
        if (currentMode == Mode.ROTATE && isBendHingeTarget(target)) {
            forceBendHingeRotateAxis(client, mouseX, mouseY);
        } else if (axis != Axis.NONE) {
            activeSession.setAxisConstraint(axisConstraintFor(axis), mouseX, mouseY, client);
        }
        mouseSessionActive = true;
        sessionRotatePending = false;
        refreshViewportIndicator();
        TransformDebug.log("SESSION", "started via mouse mode=%s axis=%s", currentMode, axis);
        return true;
    }
    
    private static AxisConstraint axisConstraintFor(Axis axis) {
        AxisConstraint.Axis constraintAxis;
        switch (axis) {
            case X: {
                constraintAxis = AxisConstraint.Axis.X;
                break;
            }
            case Y: {
                constraintAxis = AxisConstraint.Axis.Y;
                break;
            }
            case Z: {
                constraintAxis = AxisConstraint.Axis.Z;
                break;
            }
            default: {
                constraintAxis = null;
                break;
            }
        }
        AxisConstraint.Axis sessionAxis = constraintAxis;
        if (sessionAxis == null) {
            return null;
        }
        // The constraint takes its space from the default transform space. Anything other than
        // LOCAL is treated as GLOBAL.
        AxisConstraint.CoordSpace space = RalriLioEditorState.getDefaultTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL
                ? AxisConstraint.CoordSpace.LOCAL
                : AxisConstraint.CoordSpace.GLOBAL;
        return new AxisConstraint(sessionAxis, space);
    }
    
    private static TransformTarget currentTransformTarget() {
        return new TransformTarget(
                TransformTarget.TargetType.values()[currentTargetType.id()],
                currentTargetId != null ? currentTargetId : "");
    }

    public static boolean cancelDrag() {
        if (!dragging) {
            return false;
        }
        cancelDragInternal(true);
        return true;
    }

    public static boolean confirmDrag() {
        // Only keyboard drags are confirmed here. Mouse drags are committed by onMouseUp.
        if (dragging && dragSource == DragSource.KEYBOARD) {
            commitDrag();
            endPredictionForTargets(class_310.method_1551());
            dragging = false;
            resetDragState();
            return true;
        }
        return false;
    }

    /**
     * Reverting restores the start snapshots. Without revert, the changes already sent are kept.
     */
    private static void cancelDragInternal(boolean revert) {
        if (revert) {
            revertDragChange();
        }
        endPredictionForTargets(class_310.method_1551());
        dragging = false;
        resetDragState();
    }

    private static void startKeyboardDrag() {
        class_310 client = class_310.method_1551();
        if (hasMixedLiveAndBlockSelection()) {
            logKeybindGate("start_keyboard_drag_mixed_live_block_selection", lastKeybindKey, false);
            return;
        }
        if (!isEditorActive(client)) {
            logKeybindGate("start_keyboard_drag_editor_inactive", lastKeybindKey, false);
            return;
        }
        if (dragging && dragSource == DragSource.MOUSE) {
            logKeybindGate("start_keyboard_drag_mouse_dragging", lastKeybindKey, false);
            return;
        }
        RalriLioEntity npc = resolvePrimaryNpc(client);
        if (npc == null) {
            logKeybindGate("start_keyboard_drag_no_npc", lastKeybindKey, false);
            return;
        }
        class_243 pivot = computePivotWorld(npc, currentTargetType, currentTargetId);
        if (pivot == null) {
            logKeybindGate("start_keyboard_drag_no_pivot", lastKeybindKey, false);
            return;
        }
        double mouseX = getScaledMouseX(client);
        double mouseY = getScaledMouseY(client);
        // The keyboard drag uses the axis lock. A lock other than NONE is recorded as a manual
        // axis override.
        if (!beginDrag(client, mouseX, mouseY, npc, pivot, axisLock, DragSource.KEYBOARD, axisLock != Axis.NONE)) {
            logKeybindGate("start_keyboard_drag_begin_failed", lastKeybindKey, false);
        }
    }

    private static boolean beginDrag(class_310 client, double mouseX, double mouseY, RalriLioEntity npc, class_243 pivot,
                                     Axis axis, DragSource source, boolean manualAxisOverride) {
        activeEntityId = npc.method_5628();
        dragPivot = pivot;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        dragAxis = axis;
        dragSource = source;
        dragManualAxisOverride = manualAxisOverride;
        dragTargetType = currentTargetType;
        dragTargetId = currentTargetId;
        dragTemporarySpace = null;
        dragSpaceTemporary = false;
        // Snapshots are taken before any edit is sent, so that a cancel can restore the start
        // state. Per-target snapshots are taken only when more than one NPC is selected.
        dragStartSnapshot = captureSnapshot(npc, dragTargetType, dragTargetId);
        captureDragAxisBasis(npc);
        dragTargetNpcIds = resolveTargetNpcIds();
        if (dragTargetNpcIds.size() > 1) {
            dragStartSnapshots = captureSnapshotsForTargets(client, dragTargetNpcIds, dragTargetType, dragTargetId);
        } else {
            dragStartSnapshots = java.util.Map.of();
        }
        resetRotateSnapState();
        resetScaleSnapState();
        // A mouse rotate always starts in view mode. A keyboard rotate keeps the rotation mode it
        // already had.
        if (currentMode == Mode.ROTATE) {
            if (source == DragSource.MOUSE) {
                rotationMode = RotationMode.VIEW;
                rotatePendingStartMs = 0L;
            }
            initRotateDragState(client, mouseX, mouseY);
        }
        // If a free translate finds no plane hit, the state is cleared and dragging is never set,
        // so tick and mouse-up ignore it.
        if (currentMode == Mode.TRANSLATE && !beginTranslateDrag(client, mouseX, mouseY)) {
            resetDragState();
            return false;
        }
        // dragging is set before prediction begins, so the predicted targets are always ended by
        // the commit or cancel paths.
        dragging = true;
        beginPredictionForTargets(client);
        refreshViewportIndicator();
        return true;
    }

    private static void tick(class_310 client) {
        if (!isEditorActive(client)) {
            RalriLioEditorState.setRotationModeIndicator(null);
        }
        if (isEditorActive(client)) {
            syncTargetFromSelection(client);
            refreshViewportIndicator();
        }
        // Hiding the gizmo cancels and reverts a mouse drag. A keyboard drag carries on without
        // the gizmo.
        if (!RalriLioEditorState.isGizmoVisible()) {
            if (dragging && dragSource == DragSource.MOUSE) {
                cancelDragInternal(true);
            }
            if (!dragging || dragSource == DragSource.MOUSE) {
                return;
            }
        }
        if (!dragging) {
            return;
        }
        // If the editor closes, the world unloads or the NPC is gone, the drag is dropped without
        // reverting, since there may be nothing left to restore.
        if (!isEditorActive(client)) {
            cancelDragInternal(false);
            return;
        }
        if (client.field_1687 == null) {
            cancelDragInternal(false);
            return;
        }
        RalriLioEntity npc = resolveActiveNpc(client);
        if (npc == null) {
            cancelDragInternal(false);
            return;
        }
    }

    /**
     * Runs once per frame. A mixed live/block selection, or a closed editor, cancels the session
     * before the mouse moves are applied.
     */
    private static void tickDragPerFrame(class_310 client) {
        if (activeSession != null) {
            if (hasMixedLiveAndBlockSelection()) {
                if (activeSession.isActive()) {
                    activeSession.cancel(client);
                }
                activeSession = null;
                mouseSessionActive = false;
                sessionRotatePending = false;
                return;
            }
            if (activeSession.isActive() && isEditorActive(client)) {
                double mx = getScaledMouseX(client);
                double my = getScaledMouseY(client);
                activeSession.onMouseMove(mx, my, client);
                refreshViewportIndicator();
                TransformDebug.setHud(activeSession, null);
            } else {
                if (activeSession.isActive()) {
                    activeSession.cancel(client);
                }
                activeSession = null;
                mouseSessionActive = false;
            }
        }
    }

    private static void captureDragAxisBasis(RalriLioEntity npc) {
        dragAxisBasisValid = false;
        dragAxisBasisX = null;
        dragAxisBasisY = null;
        dragAxisBasisZ = null;
        if (npc == null) {
            return;
        }
        // The basis is sampled once, at partial tick 1.0, when the drag starts. Local-space drags
        // then keep fixed axes even while the target itself rotates. The basis counts as valid
        // only when all three axes exist.
        GizmoFrame frame = computeGizmoFrame(npc, dragTargetType, dragTargetId, 1.0F, true);
        if (frame == null) {
            return;
        }
        dragAxisBasisX = frame.axisX();
        dragAxisBasisY = frame.axisY();
        dragAxisBasisZ = frame.axisZ();
        dragAxisBasisValid = dragAxisBasisX != null && dragAxisBasisY != null && dragAxisBasisZ != null;
    }

    private static class_243 getTranslateAxisDir(Axis axis) {
        if (axis != null && axis != Axis.NONE) {
            boolean useLocalSpace = isUsingLocalSpaceForDrag();
            class_243 dir = getLocalDragAxisDir(axis);
            // A local axis is used only when its squared length is above 1.0E-6, which avoids
            // normalizing a near-zero vector. Otherwise the world axis is used.
            if (useLocalSpace && dir != null && dir.method_1027() > 1.0E-6) {
                return dir.method_1029();
            }
            return axisToWorld(axis);
        }
        // With no axis there is no direction to move along, so a zero vector is returned.
        return class_243.field_1353;
    }

    private static boolean beginTranslateDrag(class_310 client, double mouseX, double mouseY) {
        Axis activeAxis = dragAxis;
        boolean snap = isSnapActive(client);
        double snapStep = getTranslateSnapStep();
        if (activeAxis == Axis.NONE) {
            class_243 point = intersectRayPlane(client, mouseX, mouseY, dragPivot, getCameraForward(client));
            if (point == null) {
                return false;
            }
            lastDragPoint = snap ? snapPointToPivot(point, dragPivot, snapStep) : point;
            return true;
        }
        lastDragT = 0.0;
        return true;
    }

    private static void tickTranslate(class_310 client, double mouseX, double mouseY) {
        double mouseDeltaX = mouseX - lastMouseX;
        double mouseDeltaY = mouseY - lastMouseY;
        Axis activeAxis = dragAxis;
        boolean snap = isSnapActive(client);
        double snapStep = getTranslateSnapStep();
        class_243 deltaForDebug = class_243.field_1353;
        class_243 axisDirUsed = class_243.field_1353;
        if (activeAxis == Axis.NONE) {
            class_243 point = intersectRayPlane(client, mouseX, mouseY, dragPivot, getCameraForward(client));
            // A free move intersects a camera-facing plane through the pivot. lastDragPoint only
            // moves forward when a delta is actually sent, so sub-threshold motion builds up
            // instead of being lost.
            if (point == null || lastDragPoint == null) {
                maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
                return;
            }
            class_243 targetPoint = snap ? snapPointToPivot(point, dragPivot, snapStep) : point;
            class_243 delta = targetPoint.method_1020(lastDragPoint);
            deltaForDebug = delta;
            if (delta.method_1027() < 1.0E-6) {
                maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
                return;
            }
            lastDragPoint = targetPoint;
            sendEditOperation(Mode.TRANSLATE, Axis.NONE, delta.field_1352, delta.field_1351, delta.field_1350);
            maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
            return;
        }
        axisDirUsed = getTranslateAxisDir(activeAxis);
        // Project the mouse movement onto the axis as it appears on screen.
        double[] pivotScreen = projectToScreen(client, dragPivot);
        double[] axisEndScreen = projectToScreen(client, dragPivot.method_1019(axisDirUsed));
        if (pivotScreen != null && axisEndScreen != null) {
            double axisScreenX = axisEndScreen[0] - pivotScreen[0];
            double axisScreenY = axisEndScreen[1] - pivotScreen[1];
            double axisScreenLen = Math.sqrt(axisScreenX * axisScreenX + axisScreenY * axisScreenY);
            // An axis pointing almost straight at the camera is shorter than half a pixel on
            // screen. Dividing by that length would turn tiny mouse moves into huge ones, so the
            // frame is skipped.
            if (axisScreenLen < 0.5) {
                maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
                return;
            }
            double screenDot = (mouseDeltaX * axisScreenX + mouseDeltaY * axisScreenY) / axisScreenLen;
            double worldPerPixel = EditorProjection.worldPerPixel(client, dragPivot);
            // The mouse movement is projected onto the axis's on-screen direction in pixels, then
            // scaled to world units. For example, an axis drawn as (30, 40) has length 50, and a
            // mouse delta of (10, 0) gives 300 / 50 = 6 px. At 0.01 world units per pixel that is
            // a move of 0.06.
            double deltaT = screenDot * worldPerPixel;
            if (snap) {
                // lastDragT collects the raw movement, and only the change in its snapped value is
                // sent. For example, with a step of 0.25, if 0.35 snaps back to 0.25 then nothing
                // is sent. The raw 0.35 is kept so that small moves can add up to the next step.
                lastDragT += deltaT;
                double snapped = snapValue(lastDragT, snapStep);
                deltaT = snapped - (lastDragT - deltaT);
                // sqrt(1.0E-6) is 0.001 world units. Steps smaller than that send no edit.
                if (Math.abs(deltaT) < Math.sqrt(1.0E-6)) {
                    maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
                    return;
                }
                lastDragT = snapped;
            }
            if (Math.abs(deltaT) < Math.sqrt(1.0E-6)) {
                maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
                return;
            }
            class_243 delta = axisDirUsed.method_1021(deltaT);
            deltaForDebug = delta;
            sendEditOperation(Mode.TRANSLATE, activeAxis, delta.field_1352, delta.field_1351, delta.field_1350);
            maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
            return;
        }
        // Fall back to intersecting the mouse ray with a plane containing the axis.
        class_243 planeNormal = axisPlaneNormal(client, axisDirUsed);
        if (planeNormal == null) {
            maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
            return;
        }
        class_243 point = intersectRayPlane(client, mouseX, mouseY, dragPivot, planeNormal);
        if (point == null) {
            maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
            return;
        }
        // t is the signed distance from the pivot along the axis, an absolute value rather than a
        // step. This is why beginTranslateDrag starts lastDragT at 0.
        double t = axisDirUsed.method_1026(point.method_1020(dragPivot));
        if (snap) {
            t = snapValue(t, snapStep);
        }
        double deltaT = t - lastDragT;
        if (Math.abs(deltaT) < Math.sqrt(1.0E-6)) {
            maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
            return;
        }
        class_243 delta = axisDirUsed.method_1021(deltaT);
        deltaForDebug = delta;
        lastDragT = t;
        sendEditOperation(Mode.TRANSLATE, activeAxis, delta.field_1352, delta.field_1351, delta.field_1350);
        maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
    }

}
