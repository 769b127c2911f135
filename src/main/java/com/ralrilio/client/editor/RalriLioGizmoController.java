package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.RalriLioKeybinds;
import com.ralrilio.client.editor.transform.AxisConstraint;
import com.ralrilio.client.editor.transform.PivotResolver;
import com.ralrilio.client.editor.transform.RotateStrategy;
import com.ralrilio.client.editor.transform.ScaleStrategy;
import com.ralrilio.client.editor.transform.TransformDebug;
import com.ralrilio.client.editor.transform.TransformSession;
import com.ralrilio.client.editor.transform.TransformTarget;
import com.ralrilio.client.settings.MovementType;
import com.ralrilio.client.settings.RalriLioConfig;
import com.ralrilio.entity.RalriLioEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_11908;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class RalriLioGizmoController {
    /**
     * 1/16, so 16 model units make one block.
     */
    private static final double MODEL_UNIT = 0.0625;
    /**
     * 15/16 = 0.9375.
     */
    private static final float VANILLA_PLAYER_MODEL_SCALE = 15.0f / 16.0f;
    /**
     * Squared, so the threshold distance is sqrt(1e-6) = 0.001.
     */
    private static final double TRANSLATE_EPSILON_SQ = 1.0e-6;
    private static final float ROTATE_EPSILON = 0.01f;
    private static final double SCALE_EPSILON = 1.0e-4;
    private static final float ROTATE_SENSITIVITY = 0.4f;
    private static final float TRACKBALL_ROTATE_MULTIPLIER = 1.2f;
    private static final float SUBTARGET_FREE_ROTATE_MULTIPLIER = 0.75f;
    private static final float SUBTARGET_FREE_ROLL_MULTIPLIER = 0.35f;
    private static final double SCALE_SENSITIVITY = 0.01;

    private enum ResetComponent {
        POS,
        ROT,
        SCALE
    }

    /**
     * Values 3 and 4 sit just past the Mode ids 0–2.
     */
    private static final byte EDIT_MODE_SET_ABSOLUTE = 3;
    private static final byte EDIT_MODE_SCALE_LINKED_MULT = 4;
    private static final double AXIS_EPSILON = 1.0e-6;
    /**
     * Pick thresholds are squared distances: 1296 = 36², and 144 = 12².
     */
    private static final double GIZMO_PICK_RADIUS_SQ = 1296.0;
    private static final double GIZMO_PIVOT_PICK_RADIUS_SQ = 144.0;
    private static final double AXIS_PICK_DISTANCE_SQ = 144.0;
    private static final double GIZMO_SCALE = 0.85;
    /**
     * Axis lengths already include GIZMO_SCALE: 0.6375 = 0.75 × 0.85, 0.595 = 0.7 × 0.85, 0.4675 =
     * 0.55 × 0.85.
     */
    private static final double AXIS_LENGTH_TRANSLATE = 0.6375;
    private static final double AXIS_LENGTH_ROTATE = 0.595;
    private static final double AXIS_LENGTH_SCALE = 0.4675;
    /**
     * 0.663 = 0.78 × 0.85. Its pick threshold 196 is 14² squared.
     */
    private static final double ROTATE_RING_RADIUS = 0.663;
    private static final double ROTATE_RING_PICK_DISTANCE_SQ = 196.0;
    private static final int ROTATE_RING_PICK_SEGMENTS = 96;
    private static final long ROTATE_DOUBLE_TAP_MS = 300L;
    private static final long GIZMO_DEBUG_LOG_INTERVAL_MS = 200L;
    private static final long KEYBIND_DEBUG_LOG_INTERVAL_MS = 200L;

    public enum Mode {
        TRANSLATE((byte) 0), ROTATE((byte) 1), SCALE((byte) 2);

        private final byte id;

        Mode(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }
    }

    public enum Axis {
        /**
         * NONE uses id -1 so that X, Y and Z keep ids 0–2.
         */
        NONE((byte) -1), X((byte) 0), Y((byte) 1), Z((byte) 2);

        private final byte id;

        Axis(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }
    }

    public enum TargetType {
        GLOBAL((byte) 0), POSE_PART((byte) 1), BONE((byte) 2), EQUIPMENT((byte) 3);

        private final byte id;

        TargetType(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }
    }

    public record GizmoFrame(class_243 pivot, class_243 axisX, class_243 axisY, class_243 axisZ) {
    }

    private static Mode currentMode = Mode.TRANSLATE;
    private static Axis axisLock = Axis.NONE;
    private static Axis dragAxis = Axis.NONE;
    private static TargetType currentTargetType = TargetType.GLOBAL;
    /**
     * A blank id with GLOBAL is treated as "no part selected" when the target is reset.
     */
    private static String currentTargetId = "";
    private static TargetType dragTargetType = TargetType.GLOBAL;
    private static String dragTargetId = "";
    private static boolean dragging;
    private static int activeEntityId = -1;
    private static class_243 dragPivot;
    private static double lastMouseX;
    private static double lastMouseY;
    private static double lastDragT;
    private static class_243 lastDragPoint;
    private static DragSource dragSource = DragSource.NONE;
    private static DragSnapshot dragStartSnapshot;
    private static List<UUID> dragTargetNpcIds = List.of();
    private static Map<UUID, DragSnapshot> dragStartSnapshots = Map.of();
    private static RalriLioEditorState.TransformSpace dragTemporarySpace;
    private static boolean dragSpaceTemporary;
    private static double rotateAccum;
    private static double rotateLastSnap;
    private static double rotateAccumPitch;
    private static double rotateAccumYaw;
    private static double rotateLastSnapPitch;
    private static double rotateLastSnapYaw;
    private static RotationMode rotationMode = RotationMode.VIEW;
    private static long rotatePendingStartMs;
    private static long lastRotateKeyMs;
    private static double rotateStartMouseX;
    private static double rotateStartMouseY;
    private static Quaternionf rotateStartQuat;
    private static Quaternionf rotateCurrentQuat;
    private static Vector3f rotateLastEulerDeg;
    private static double rotateAngularLastAngle;
    private static double rotateAngularAccum;
    private static float viewRotAccumX;
    private static float viewRotAccumY;
    private static float viewRotAccumZ;
    private static double scaleAccum = 1.0;
    private static double scaleLastSnap = 1.0;
    private static RalriLioSelectionManager.SelectionType lastSelectionType;
    private static String lastSelectionId;
    private static String lastBoneModelId;
    private static Object lastBoneRegistry;
    private static boolean lastCloakEnabled;

    private enum RotationMode {
        PENDING, VIEW, TRACKBALL
    }
    private static final String[] POSE_PART_IDS = {"head", "body", "arm_l", "arm_r", "leg_l", "leg_r"};
    /**
     * Entries of the form "slot:part" name one part of a slot alongside the whole slot.
     */
    private static final String[] EQUIPMENT_SLOT_IDS = {
            "head", "chest", "chest:body", "chest:arm_l", "chest:arm_r",
            "legs", "legs:leg_l", "legs:leg_r",
            "feet", "feet:leg_l", "feet:leg_r", "mainhand", "offhand", "enderman_carried_block"};

    private static int posePartIndex;
    private static int equipmentIndex;
    private static final List<String> boneCycle = new ArrayList<>();
    private static int boneIndex;
    private static long lastGizmoDebugLogMs;
    private static long lastKeybindDebugLogMs;
    private static class_243 dragAxisBasisX;
    private static class_243 dragAxisBasisY;
    private static class_243 dragAxisBasisZ;
    private static boolean dragAxisBasisValid;
    private static boolean dragManualAxisOverride;
    private static int lastKeybindKey = -1;
    private static Axis lastAxisKeyPressed = Axis.NONE;
    private static long lastAxisKeyTimeMs;
    private static final long AXIS_DOUBLE_TAP_MS = 300L;
    private static TransformSession activeSession;
    private static boolean mouseSessionActive;
    private static long sessionRotatePendingStartMs;
    private static boolean sessionRotatePending;

    private RalriLioGizmoController() {
    }

    private enum DragSource {
        NONE, MOUSE, KEYBOARD
    }

    /**
     * Per-NPC pose values taken when a drag begins: position, rotation, per-axis scale and linked
     * scale.
     */
    private record DragSnapshot(
            double posX, double posY, double posZ,
            double rotX, double rotY, double rotZ,
            double scaleX, double scaleY, double scaleZ,
            double linkedScale) {
    }

    /**
     * The session is abandoned rather than confirmed or canceled, then all drag state is cleared.
     */
    public static void resetOnDisconnect() {
        if (activeSession != null && activeSession.isActive()) {
            activeSession.abandonForRebase();
        }
        activeSession = null;
        mouseSessionActive = false;
        sessionRotatePending = false;
        resetDragState();
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(RalriLioGizmoController::tick);
        // Drives dragging once per HUD render rather than per tick. It is skipped while the client
        // or field_1687 is null.
        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1687 == null) {
                return;
            }
            tickDragPerFrame(client);
        });
    }

    /**
     * A live session's mode overrides currentMode; both rotate sub-modes report as ROTATE.
     */
    public static Mode getMode() {
        if (activeSession != null && activeSession.isActive()) {
            // Map the session mode onto the gizmo mode.
            return switch (activeSession.getMode()) {
                case TRANSLATE -> Mode.TRANSLATE;
                case ROTATE_VIEW, ROTATE_TRACKBALL -> Mode.ROTATE;
                case SCALE -> Mode.SCALE;
            };
        }
        return currentMode;
    }

    public static Axis getAxisLock() {
        return axisLock;
    }

    /**
     * Priority: the session axis constraint, then the axis of an ongoing drag, then the standing
     * axis lock.
     */
    public static Axis getActiveAxisForRender() {
        if (activeSession != null && activeSession.isActive()) {
            AxisConstraint ac = activeSession.getAxisConstraint();
            return ac != null ? switch (ac.axis()) {
                case X -> Axis.X;
                case Y -> Axis.Y;
                case Z -> Axis.Z;
            } : Axis.NONE;
        } else if (dragging && dragAxis != Axis.NONE) {
            return dragAxis;
        } else {
            return axisLock;
        }
    }

    /**
     * Returns the transform space in use: the temporary drag space while
     * dragging with one set, otherwise the default transform space.
     */
    public static RalriLioEditorState.TransformSpace getActiveTransformSpace() {
        // A temporary drag space counts only while a drag is in progress with the flag set.
        if (dragging && dragSpaceTemporary && dragTemporarySpace != null) {
            return dragTemporarySpace;
        }
        return RalriLioEditorState.getDefaultTransformSpace();
    }

    public static boolean isDragging() {
        return dragging;
    }

    public static boolean isKeyboardDragActive() {
        return dragging && (dragSource == DragSource.KEYBOARD);
    }

    // ── Read/write accessors for the transform target ─────────────────

    /** Returns the current transform target type. */
    public static TargetType getTargetType() {
        return currentTargetType;
    }

    /** Returns the current transform target ID. */
    public static String getTargetId() {
        return currentTargetId;
    }

    /** Sets target type and ID.
     *  No-op if currently dragging or the type is null. */
    public static boolean setTargetType(TargetType type, String id) {
        // Returns false without changing the target while dragging or when type is null. The id is
        // passed on as given.
        if (type == null || dragging) {
            return false;
        }
        setTarget(type, id);
        return true;
    }

    /**
     * Returns true if a TransformSession is currently active and the
     * selection does not mix live and block entries.
     */
    public static boolean isSessionActive() {
        // The session stays active underneath while the selection is mixed. isIdle does not check
        // the selection, so isIdle and isSessionActive can both be false at once.
        return !hasMixedLiveAndBlockSelection()
                && activeSession != null && activeSession.isActive();
    }

    /**
     * Returns true if the controller is in an idle state (no active session).
     */
    public static boolean isIdle() {
        return activeSession == null || !activeSession.isActive();
    }

    /**
     * Returns true if the active session is flagged as mouse-initiated.
     */
    public static boolean isMouseSessionActive() {
        return mouseSessionActive && isSessionActive();
    }

    /**
     * Cancels the active transform session (restores pose/transforms).
     * Safe to call when no session is active.
     */
    public static boolean cancelActiveSession() {
        if (activeSession != null && activeSession.isActive()) {
            activeSession.cancel(class_310.method_1551());
            activeSession = null;
            mouseSessionActive = false;
            sessionRotatePending = false;
            TransformDebug.log("SESSION", "canceled via external request (Ctrl/Cmd+Z)");
            return true;
        }
        return false;
    }

    /**
     * Confirms the active transform session (commits current pose/transforms).
     * Safe to call when no session is active.
     */
    public static boolean confirmActiveSession() {
        if (activeSession != null && activeSession.isActive()) {
            activeSession.confirm(class_310.method_1551());
            activeSession = null;
            mouseSessionActive = false;
            sessionRotatePending = false;
            TransformDebug.log("SESSION", "confirmed via external request");
            return true;
        }
        return false;
    }

    /**
     * Begins a GLOBAL target TRANSLATE session.
     * Returns false if no session could be started.
     */
    public static boolean startGlobalTranslateSession() {
        return startTranslateSession(true);
    }

    /**
     * Returns the live GizmoFrame of the active session, falling back to the
     * session's start frame.  Returns {@code null} when no session is active.
     */
    public static GizmoFrame getActiveSessionRenderFrame() {
        // The live frame follows the render tick delta. The start frame is used when PivotResolver
        // gives null.
        if (activeSession != null && activeSession.isActive()) {
            class_310 client = class_310.method_1551();
            GizmoFrame liveFrame = PivotResolver.resolveFrame(
                    activeSession.getPrimaryNpc(), activeSession.getTarget(), EditorProjection.renderTickDelta(client));
            return liveFrame != null ? liveFrame : activeSession.getStartFrame();
        }
        return null;
    }

    /**
     * Returns the active transform session, or null if no session is active
     * or the selection mixes live and block entries.
     */
    public static TransformSession getActiveSession() {
        // Hidden under a mixed selection, same as isSessionActive, even though the session is
        // still active.
        return !hasMixedLiveAndBlockSelection() && activeSession != null && activeSession.isActive() ? activeSession : null;
    }

    public static GizmoFrame getRotateRenderFrame(GizmoFrame sessionOrDragFrame) {
        // Returns the given frame unchanged.
        return sessionOrDragFrame;
    }

    /**
     * Resets the transform target when NPC selection changes.
     * No-op while dragging.
     */
    public static void resetTargetForNpcSelection() {
        // Already GLOBAL with a blank id means nothing to reset, and the remembered selection is
        // then kept. Otherwise the remembered selection is cleared so the next selection is
        // evaluated fresh.
        if (dragging) return;
        if (currentTargetType == TargetType.GLOBAL && isBlank(currentTargetId)) {
            return;
        }
        setTarget(TargetType.GLOBAL, "");
        lastSelectionType = null;
        lastSelectionId = null;
    }

    public static boolean handleKeyPressed(class_11908 input, boolean textFieldFocused) {
        // A null input is reported unhandled.
        if (input == null) {
            return false;
        }
        int key = input.comp_4795();
        // In SIMPLE movement, G and plain S are reported unhandled here. Ctrl+S is still let
        // through.
        if (RalriLioConfig.get().movementType == MovementType.SIMPLE) {
            if (key == GLFW.GLFW_KEY_G) {
                return false;
            }
            // Ctrl+S is never treated as scale, here or in the reset, confirm and start-scale
            // checks below.
            if (key == GLFW.GLFW_KEY_S && !isControlDown()) {
                return false;
            }
        }
        // The last gizmo keybind is recorded even when a focused text field then rejects the
        // press.
        boolean isKeybind = isGizmoKeybind(key);
        if (isKeybind) {
            lastKeybindKey = key;
        }
        if (textFieldFocused) {
            if (isKeybind) {
                logKeybindGate("text_field_focused", key, true);
            }
            return false;
        }
        // Only logs; a hidden gizmo does not stop the key from being handled below.
        if (!RalriLioEditorState.isGizmoVisible() && isKeybind) {
            logKeybindGate("gizmo_hidden", key, false);
        }

        // A mixed live/block selection cancels any running session and swallows nothing, including
        // Escape and Enter, because this returns before the session key handling.
        if (hasMixedLiveAndBlockSelection()) {
            if (activeSession != null && activeSession.isActive()) {
                activeSession.cancel(class_310.method_1551());
                activeSession = null;
                mouseSessionActive = false;
                sessionRotatePending = false;
            }
            if (isKeybind) {
                logKeybindGate("mixed_live_block_selection", key, false);
            }
            return false;
        }

        // ── Session input: ESC cancel / Enter confirm ──────────────────────
        if (key == GLFW.GLFW_KEY_ESCAPE && activeSession != null && activeSession.isActive()) {
            activeSession.cancel(class_310.method_1551());
            activeSession = null;
            mouseSessionActive = false;
            sessionRotatePending = false;
            TransformDebug.log("SESSION", "canceled via Escape");
            return true;
        }

        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && activeSession != null && activeSession.isActive()) {
            activeSession.confirm(class_310.method_1551());
            activeSession = null;
            mouseSessionActive = false;
            sessionRotatePending = false;
            TransformDebug.log("SESSION", "confirmed via Enter");
            return true;
        }

        // ── Reset transform (Alt + translate/rotate/scale key) ── must come before session axis constraint ───
        if (isAltDown()) {
            if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoTranslate, key)) {
                return handleResetTransform(ResetComponent.POS);
            }
            if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoRotate, key)) {
                return handleResetTransform(ResetComponent.ROT);
            }
            if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoScale, key) && !isControlDown()) {
                return handleResetTransform(ResetComponent.SCALE);
            }
        }

        // ── Active-session R / S ───────────────────────────────────────────────
        // While a transform session is active:
        //   • R in a non-VIEW session confirms it; in VIEW it is promoted below
        //   • S confirms the current session, then a new S session is created below
        if (activeSession != null && activeSession.isActive()) {
            if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoRotate, key)) {
                if (activeSession.getMode() != TransformSession.Mode.ROTATE_VIEW) {
                    activeSession.confirm(class_310.method_1551());
                    activeSession = null;
                    mouseSessionActive = false;
                    // fall through: R creates a new session below
                }
                // VIEW mode: kept for promotion to trackball below
            } else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoScale, key) && !isControlDown()) {
                activeSession.confirm(class_310.method_1551());
                activeSession = null;
                mouseSessionActive = false;
                // fall through: S starts new scale session below
            }
        }

        // ── Session axis constraint (active-session only) ──────────────────────
        if (activeSession != null && activeSession.isActive()) {
            AxisConstraint.Axis sessionAxis = null;
            // The first matching axis keybind wins if several share a key.
            if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.axisX, key)) sessionAxis = AxisConstraint.Axis.X;
            else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.axisY, key)) sessionAxis = AxisConstraint.Axis.Y;
            else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.axisZ, key)) sessionAxis = AxisConstraint.Axis.Z;

            if (sessionAxis != null) {
                class_310 mc = class_310.method_1551();
                double mx = getScaledMouseX(mc);
                double my = getScaledMouseY(mc);
                // A bend-hinge rotate session takes whichever axis key was pressed, forces its own
                // hinge axis and consumes the key.
                if (isBendHingeRotateSession(activeSession)) {
                    forceBendHingeRotateAxis(mc, mx, my);
                    return true;
                }
                AxisConstraint current = activeSession.getAxisConstraint();
                AxisConstraint.CoordSpace defaultSpace = (RalriLioEditorState.getDefaultTransformSpace()
                        == RalriLioEditorState.TransformSpace.LOCAL)
                        ? AxisConstraint.CoordSpace.LOCAL : AxisConstraint.CoordSpace.GLOBAL;
                // Repeated presses of one axis key cycle through three states. For example, with
                // default space LOCAL: X locks X LOCAL, X again toggles to X GLOBAL, and X a third
                // time clears back to free.
                if (current != null && current.axis() == sessionAxis
                        && current.space() != defaultSpace) {
                    activeSession.setAxisConstraint(null, mx, my, mc);
                    TransformDebug.log("AXIS", "cleared (back to free)");
                } else if (current != null && current.axis() == sessionAxis) {
                    activeSession.setAxisConstraint(current.toggleSpace(), mx, my, mc);
                    TransformDebug.log("AXIS", "toggled to %s %s", sessionAxis, current.toggleSpace().space());
                } else {
                    activeSession.setAxisConstraint(new AxisConstraint(sessionAxis, defaultSpace), mx, my, mc);
                    TransformDebug.log("AXIS", "locked to %s %s (default)", sessionAxis, defaultSpace);
                }
                return true;
            }
        }

        // ── Other keyboard shortcuts ───────────────────────────────────────────

        if (key == GLFW.GLFW_KEY_ESCAPE && dragging) {
            cancelDrag();
            return true;
        }

        // Part cycle: [ = prev, ] = next
        if (key == GLFW.GLFW_KEY_LEFT_BRACKET) {
            cycleTargetId(-1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_RIGHT_BRACKET) {
            cycleTargetId(1);
            return true;
        }

        // ── Start G session ──────────────────────────────────────────────────
        if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoTranslate, key)) {
            return startTranslateSession(false);
        }

        // ── Start R session (VIEW, or TRACKBALL on double tap / from VIEW) ─────
        if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoRotate, key)) {
            // R double-tap rule: the first press starts a VIEW session and arms
            // sessionRotatePending. A second press within ROTATE_DOUBLE_TAP_MS, or any R while a
            // VIEW session is live, switches to TRACKBALL. For example, presses at 1000 ms and
            // 1250 ms differ by 250, which is ≤ 300, so the second becomes a trackball.
            long now = System.currentTimeMillis();
            class_310 mc = class_310.method_1551();
            setMode(Mode.ROTATE);
            clearAxisLockForModeKey();
            boolean promoteViewSession = activeSession != null && activeSession.isActive()
                    && activeSession.getMode() == TransformSession.Mode.ROTATE_VIEW;
            boolean doubleTap = sessionRotatePending
                    && (now - sessionRotatePendingStartMs) <= ROTATE_DOUBLE_TAP_MS;
            boolean trackballRequested = promoteViewSession || doubleTap;

            // The VIEW session being promoted is abandoned, not confirmed. A plain R with some
            // other session active confirms that session instead.
            if (trackballRequested) {
                sessionRotatePending = false;
                if (activeSession != null && activeSession.isActive()) {
                    activeSession.abandonForRebase();
                    activeSession = null;
                    mouseSessionActive = false;
                }
            } else {
                sessionRotatePending = true;
                sessionRotatePendingStartMs = now;
                if (activeSession != null && activeSession.isActive()) {
                    activeSession.confirm(mc);
                    activeSession = null;
                    mouseSessionActive = false;
                }
            }

            // From here on, returning false happens after the mode, the axis lock, the pending
            // flag and any previous session have already been changed.
            if (!isEditorActive(mc)) return false;
            RalriLioEntity npc = resolvePrimaryNpc(mc);
            if (npc == null) return false;
            // Indexes TransformTarget.TargetType.values() by this enum's id, so each TargetType id
            // must equal the position of its counterpart in that enum. Reordering or renumbering
            // either enum silently maps to the wrong target type or throws ArrayIndexOutOfBounds.
            TransformTarget target = new TransformTarget(
                    TransformTarget.TargetType.values()[currentTargetType.id()],
                    currentTargetId != null ? currentTargetId : "");
            // The pivot is resolved at partial tick 1.0, not the render tick delta.
            class_243 pivot = PivotResolver.resolve(npc, target, 1.0f);
            if (pivot == null) return false;

            List<UUID> targetIds = resolveTargetNpcIds();
            if (targetIds.isEmpty()) return false;

            double mx = getScaledMouseX(mc);
            double my = getScaledMouseY(mc);

            // Create and immediately activate.
            if (trackballRequested) {
                activeSession = new TransformSession(TransformSession.Mode.ROTATE_TRACKBALL,
                        npc, target, resolveLinkedTargets(target),
                        targetIds, pivot, mx, my,
                        new RotateStrategy(RotateStrategy.SubMode.TRACKBALL), mc);
                // Keyboard-started sessions are never flagged as mouse sessions.
                mouseSessionActive = false;
                RalriLioMod.LOGGER.debug("R_KEY: TRACKBALL session created");
            } else {
                // First press: start VIEW mode
                activeSession = new TransformSession(TransformSession.Mode.ROTATE_VIEW,
                        npc, target, resolveLinkedTargets(target),
                        targetIds, pivot, mx, my,
                        new RotateStrategy(RotateStrategy.SubMode.VIEW), mc);
                mouseSessionActive = false;
                RalriLioMod.LOGGER.debug("R_KEY: VIEW session created");
            }
            if (isBendHingeTarget(target)) {
                forceBendHingeRotateAxis(mc, mx, my);
            }
            return true;
        }

        // ── Start S session ──────────────────────────────────────────────────
        if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoScale, key) && !isControlDown()) {
            // Clears the R double-tap arm, so an R right after S always starts a VIEW session.
            sessionRotatePending = false;
            // Confirm any active session before starting S
            if (activeSession != null && activeSession.isActive()) {
                activeSession.confirm(class_310.method_1551());
                activeSession = null;
                mouseSessionActive = false;
            }
            setMode(Mode.SCALE);
            clearAxisLockForModeKey();
            class_310 mc = class_310.method_1551();
            if (!isEditorActive(mc)) return false;
            RalriLioEntity npc = resolvePrimaryNpc(mc);
            if (npc == null) return false;
            // Same id-to-position mapping as the R branch; both must change together.
            TransformTarget target = new TransformTarget(
                    TransformTarget.TargetType.values()[currentTargetType.id()],
                    currentTargetId != null ? currentTargetId : "");
            class_243 pivot = PivotResolver.resolve(npc, target, 1.0f);
            if (pivot == null) return false;
            List<UUID> targetIds = resolveTargetNpcIds();
            if (targetIds.isEmpty()) return false;
            double mx = getScaledMouseX(mc);
            double my = getScaledMouseY(mc);
            // Session starts immediately.
            activeSession = new TransformSession(TransformSession.Mode.SCALE,
                    npc, target, resolveLinkedTargets(target),
                    targetIds, pivot, mx, my,
                    new ScaleStrategy(), mc);
            mouseSessionActive = false;
            RalriLioMod.LOGGER.debug("S_KEY: scale session created");
            return true;
        }

        // ── Axis keys without an active session ──────────────────────────

        if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.axisX, key)) {
            handleAxisKey(Axis.X);
            return true;
        }
        if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.axisY, key)) {
            handleAxisKey(Axis.Y);
            return true;
        }
        if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.axisZ, key)) {
            handleAxisKey(Axis.Z);
            return true;
        }

        return false;
    }

}
