/*
 * Runs the editor's transform gizmo on the client. Key presses and mouse clicks either open a
 * TransformSession or fill the static drag fields, and either one moves, rotates or scales the
 * selected NPCs or one of their sub-targets. The edits are sent as EditOperationPayload,
 * MultiEditOperationPayload or SetScalePayload packets. register hooks a tick for selection sync
 * and drag guards, plus a HUD callback that feeds the mouse to the active session every frame;
 * Escape, Enter, a left click or a mouse release end the session. The drag path captures a
 * DragSnapshot at the start, streams deltas or absolute rotations while predicting them locally,
 * and commitDrag or revertDragChange then send full absolute states. The second half rebuilds the
 * transform chain of player, custom and mob models to find the GizmoFrame (pivot and axes) that
 * picking, screen projection and local-space conversion all depend on.
 */
package com.ralrilio.client.editor;
import com.ralrilio.RalriLioMod;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.bones.BoneResolver;
import com.ralrilio.bones.RiggedBoneRotationConstraints;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioInputModifiers;
import com.ralrilio.client.RalriLioKeybinds;
import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelTransforms;
import com.ralrilio.client.editor.transform.AxisConstraint;
import com.ralrilio.client.editor.transform.PivotResolver;
import com.ralrilio.client.editor.transform.RotateStrategy;
import com.ralrilio.client.editor.transform.ScaleStrategy;
import com.ralrilio.client.editor.transform.SubTargetOrientation;
import com.ralrilio.client.editor.transform.TransformDebug;
import com.ralrilio.client.editor.transform.TransformSession;
import com.ralrilio.client.editor.transform.TransformStrategy;
import com.ralrilio.client.editor.transform.TransformTarget;
import com.ralrilio.client.editor.transform.TranslateStrategy;
import com.ralrilio.client.model.MobBoneResolver;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.client.model.RiggedPlayerEntityModel;
import com.ralrilio.client.settings.MovementType;
import com.ralrilio.client.settings.RalriLioConfig;
import com.ralrilio.data.Double3;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.PoseParts;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.equipment.EquipmentSlotIds;
import com.ralrilio.network.EditOperationPayload;
import com.ralrilio.network.MultiEditOperationPayload;
import com.ralrilio.network.SetScalePayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_11908;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_897;

/**
 * Controlador local del gizmo de transformacion (traslacion, rotacion, escala).
 * <p>
 * Editor gizmo state and target resolution. All state is static, so there is one shared drag
 * session per client, and resetDragState is the single place that returns it to idle.
 * <p>
 * Static helpers that rebuild, on a matrix stack, the transform chain of a player pose part,
 * custom bone or mob model part for the editor gizmo.
 */
public final class RalriLioGizmoController {
    /**
     * Size of one model unit in world units (1/16). Stored offsets are multiplied by it when they
     * become matrix translations, and world deltas are divided by it when they are applied to
     * snapshots, so a 0.125 world step becomes 2 model units.
     */
    private static final double MODEL_UNIT = 0.0625;
    /**
     * Uniform 15/16 (0.9375) factor that applyPlayerBaseTransform adds right after the X/Y sign
     * flip of the player base.
     */
    private static final float VANILLA_PLAYER_MODEL_SCALE = 15.0f / 16.0f;
    /**
     * Squared tolerance for translate steps. Plane drags compare the squared change against 1.0e-6
     * directly, and axis drags compare against its root, 0.001, as the smallest distance worth
     * sending.
     */
    private static final double TRANSLATE_EPSILON_SQ = 1.0e-6;
    /**
     * Smallest rotation change, in degrees, that is applied or sent. Below it tickRotate either
     * returns quietly or, for a total angle, restores the start orientation exactly.
     */
    private static final float ROTATE_EPSILON = 0.01f;
    /**
     * Tolerance on a scale multiplier: any multiplier with |m - 1| under 0.0001 counts as no
     * change and is not sent.
     */
    private static final double SCALE_EPSILON = 1.0e-4;
    /**
     * Degrees of rotation per unit of mouse travel measured along the rotation tangent on screen;
     * 50 units of travel give 20 degrees.
     */
    private static final float ROTATE_SENSITIVITY = 0.4f;
    /**
     * Extra factor for trackball drags, giving 0.4 × 1.2 = 0.48 degrees per unit of travel; 100
     * units of horizontal travel yaw the target by 48 degrees.
     */
    private static final float TRACKBALL_ROTATE_MULTIPLIER = 1.2f;
    private static final float SUBTARGET_FREE_ROTATE_MULTIPLIER = 0.75f;
    /**
     * Damps the camera-axis roll of sub-targets in view mode: a 60 degree sweep of the mouse
     * around the pivot rolls the part by only 21 degrees.
     */
    private static final float SUBTARGET_FREE_ROLL_MULTIPLIER = 0.35f;
    /**
     * Exponent per mouse unit for scaling. A move of +10 multiplies by e^0.1 ≈ 1.105 and a move of
     * -10 by ≈ 0.905, so equal moves left and right cancel exactly and scale can never reach zero
     * or go negative.
     */
    private static final double SCALE_SENSITIVITY = 0.01;

    /**
     * Which component of a transform Alt plus the translate, rotate or scale key resets: position
     * to zero, rotation to zero, or scale to one.
     */
    private enum ResetComponent {
        POS,
        ROT,
        SCALE
    }

    /**
     * Mode byte for packets that carry a full position, rotation and scale instead of deltas. It
     * continues the Mode ids 0 to 2, so those values must not be reused here.
     */
    private static final byte EDIT_MODE_SET_ABSOLUTE = 3;
    /**
     * Mode byte sent in place of SCALE when a linked drag changes the overall linked scale rather
     * than the per-axis scale.
     */
    private static final byte EDIT_MODE_SCALE_LINKED_MULT = 4;
    private static final double AXIS_EPSILON = 1.0e-6;
    /**
     * Squared screen radius (36 squared) that isMouseNearPivot tests against.
     */
    private static final double GIZMO_PICK_RADIUS_SQ = 1296.0;
    /**
     * Squared radius (12 squared) of the pivot handle. onMouseDown tests it before any axis, and a
     * hit with no axis lock set opens an unconstrained session.
     */
    private static final double GIZMO_PIVOT_PICK_RADIUS_SQ = 144.0;
    /**
     * Squared distance (12 squared) the mouse may be from a projected axis segment for pickAxis or
     * pickScaleAxis to take that axis.
     */
    private static final double AXIS_PICK_DISTANCE_SQ = 144.0;
    private static final double GIZMO_SCALE = 0.85;
    /**
     * World lengths of the projected pick segments for each mode; getAxisPickLength chooses one by
     * currentMode.
     */
    private static final double AXIS_LENGTH_TRANSLATE = 0.6375;
    private static final double AXIS_LENGTH_ROTATE = 0.595;
    private static final double AXIS_LENGTH_SCALE = 0.4675;
    /**
     * World radius of the rotate rings that distancePointToProjectedRingSq samples for
     * pickRotateAxis.
     */
    private static final double ROTATE_RING_RADIUS = 0.663;
    /**
     * Squared tolerance (14 squared) around a projected ring, a little wider than the 12 squared
     * used for straight axes.
     */
    private static final double ROTATE_RING_PICK_DISTANCE_SQ = 196.0;
    /**
     * Number of segments a ring is sampled into; 96 segments cover 3.75 degrees of the circle
     * each.
     */
    private static final int ROTATE_RING_PICK_SEGMENTS = 96;
    /**
     * A second R press within 300 ms of the first promotes the rotate session from VIEW to
     * TRACKBALL.
     */
    private static final long ROTATE_DOUBLE_TAP_MS = 300L;
    /**
     * Minimum gap between throttled gizmo debug log lines. lastGizmoDebugLogMs is shared, so
     * rotate, translate, scale and diagnostic logs throttle one another.
     */
    private static final long GIZMO_DEBUG_LOG_INTERVAL_MS = 200L;
    /**
     * Minimum gap between keybind gate log lines written by logKeybindGate.
     */
    private static final long KEYBIND_DEBUG_LOG_INTERVAL_MS = 200L;

    /**
     * Gizmo mode as the user chose it. id() becomes the mode byte that sendEditOperation puts into
     * EditOperationPayload.
     */
    public enum Mode {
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

    /**
     * Axis choice. id() is the axis byte in payloads; NONE goes out as -1 for free edits and
     * absolute sets.
     */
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

    /**
     * What the gizmo edits. Each id() is used as an index into
     * TransformTarget.TargetType.values(), so both enums must keep the same order, and
     * resolveSubTargetQuatOverride also relies on the bytes 1, 2 and 3 for sub-targets.
     */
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
  
      /**
       * A world pivot plus three axis directions. Frames from computeGizmoFrame have normalized
       * axes, but frames from removeLocalRotation need not, which is why projectOntoFrame and
       * frameBasisQuat normalize the axes before using them.
       */
      public record GizmoFrame(class_243 pivot, class_243 axisX, class_243 axisY, class_243 axisZ) {
    }
  
      /**
       * Mode used while no session is active; getMode and refreshViewportIndicator prefer the
       * active session's own mode.
       */
      private static Mode currentMode = Mode.TRANSLATE;
    /**
     * Sticky axis chosen by axis keys outside a session. setMode and clearAxisLockForModeKey reset
     * it, and in onMouseDown it overrides whatever axis was picked.
     */
    private static Axis axisLock = Axis.NONE;

    /**
     * Axis of the drag in progress; Axis.NONE means a free drag.
     */
    private static Axis dragAxis = Axis.NONE;

    /**
     * Target the next session or drag edits. setTarget keeps the id to a listed id for pose parts
     * and equipment, and to a boneCycle entry for bones when the cycle is not empty; GLOBAL always
     * has a blank id.
     */
    private static TargetType currentTargetType = TargetType.GLOBAL;
    private static String currentTargetId = "";

    // ═══ State ═══════════════════════════════════════════════
    private static TargetType dragTargetType = TargetType.GLOBAL;
    /**
     * Target frozen at drag start, so sends, snapshots and frames during a drag stay on it even if
     * the current target changes.
     */
    private static String dragTargetId = "";

    /**
     * True only while a drag started by beginDrag runs; it is independent of activeSession.
     */
    private static boolean dragging;
    /**
     * Entity id of the primary NPC in the drag; -1 when idle, and every send method returns early
     * while it is not positive.
     */
    private static int activeEntityId = -1;
    /**
     * World pivot captured at drag start. Screen projections, ray-plane hits and rotation angles
     * are all measured relative to it.
     */
    private static class_243 dragPivot;
      /**
       * Mouse position that drag deltas are measured from. beginDrag and resampleDragState are the
       * methods that set it.
       */
      private static double lastMouseX = 0.0D;
    private static double lastMouseY;
    /**
     * Signed distance travelled along the drag axis. The screen-projection path of tickTranslate
     * adds to it, and the plane path replaces it with the absolute distance from the pivot.
     */
    private static double lastDragT;
    /**
     * Last, possibly snapped, ray-plane hit of a free translate; each tick sends the difference
     * from it and then moves it forward.
     */
    private static class_243 lastDragPoint;
    private static DragSource dragSource = DragSource.NONE;

    // Baseline captured at drag start, used for absolute sends.
    private static DragSnapshot dragStartSnapshot;
    /**
     * Selected NPC ids frozen at drag start; more than one switches sends, commits and reverts to
     * their multi-target paths.
     */
    private static List<UUID> dragTargetNpcIds = List.of();

    /**
     * Per-NPC start snapshots, filled only when more than one NPC is dragged; revertDragChange
     * sends them back on cancel.
     */
    private static java.util.Map<java.util.UUID, DragSnapshot> dragStartSnapshots = java.util.Map.of();
    /**
     * Per-drag override of the transform space, set by a double tap on the locked axis or by
     * forcing a bend hinge axis. getActiveTransformSpace uses it only while dragging with
     * dragSpaceTemporary set.
     */
    private static RalriLioEditorState.TransformSpace dragTemporarySpace = null;
      private static boolean dragSpaceTemporary = false;
    /**
     * Snap accumulators; resetRotateSnapState zeroes them at drag start and on every resample.
     */
    private static double rotateAccum;
    private static double rotateLastSnap;
    private static double rotateAccumPitch;
    private static double rotateAccumYaw;
    private static double rotateLastSnapPitch;
    private static double rotateLastSnapYaw;
    /**
     * Free-rotation style of a legacy drag. PENDING reads as VIEW and is turned into VIEW after
     * 300 ms by resolveRotationMode.
     */
    private static RotationMode rotationMode = RotationMode.VIEW;
    private static long rotatePendingStartMs;
    private static long lastRotateKeyMs;
    private static double rotateStartMouseX;
    private static double rotateStartMouseY;
    /**
     * Rotation at drag start (or at the last rebase) and the rotation last applied. tickRotate
     * builds each new rotation from rotateStartQuat plus the total input since then, so rounding
     * errors do not build up across ticks.
     */
    private static Quaternionf rotateStartQuat;
    private static Quaternionf rotateCurrentQuat;
      /**
       * Euler angles, in degrees, of the last applied rotation; they are the reference that keeps
       * each new decomposition close to the previous one.
       */
      private static Vector3f rotateLastEulerDeg = null;
    /**
     * Angle of the mouse around the projected pivot on the last tick, and the unwrapped sum of its
     * changes since the start or last rebase.
     */
    private static double rotateAngularLastAngle;
      private static double rotateAngularAccum = 0.0D;
    /**
     * View rotation accumulators, zeroed on init and rebase.
     */
    private static float viewRotAccumX;
    private static float viewRotAccumY;
    private static float viewRotAccumZ;
      /**
       * Product of all scale multipliers applied this drag and the last snapped total that was
       * sent; both start at 1.
       */
      private static double scaleAccum = 1.0D;
      private static double scaleLastSnap = 1.0D;

    /**
     * Selection type and id already applied by syncTargetFromSelection, so an unchanged selection
     * is not applied again on every tick.
     */
    private static RalriLioSelectionManager.SelectionType lastSelectionType = null;
    private static String lastSelectionId = null;

    /**
     * Model id, registry object and cloak setting that boneCycle was built from; ensureBoneCycle
     * rebuilds the list only when one of them changes.
     */
    private static String lastBoneModelId = null;
    private static Object lastBoneRegistry = null;
    private static boolean lastCloakEnabled = false;

    /**
     * PENDING waits for a second key press, VIEW rolls around the camera's forward axis, and
     * TRACKBALL yaws and pitches with mouse movement.
     */
    private static enum RotationMode {
        PENDING,
        VIEW,
        TRACKBALL;
    }

    /**
     * Pose part ids in the order [ and ] cycle through them. isPosePartId also uses this list to
     * tell pose parts apart from other bones.
     */
    private static final String[] POSE_PART_IDS = {"head", "body", "arm_l", "arm_r", "leg_l", "leg_r"};
    /**
     * Equipment targets in cycle order. Ids with a colon name one part of a slot and are split by
     * EquipmentSlotIds.
     */
    private static final String[] EQUIPMENT_SLOT_IDS = {
            "head", "chest", "chest:body", "chest:arm_l", "chest:arm_r",
            "legs", "legs:leg_l", "legs:leg_r",
            "feet", "feet:leg_l", "feet:leg_r", "mainhand", "offhand", "enderman_carried_block"};
    /**
     * Cycle positions; setTarget keeps the old index when it is given an unknown id.
     */
    private static int posePartIndex = 0;
    private static int equipmentIndex = 0;

    /**
     * Bone ids of the primary NPC in depth-first order, built by ensureBoneCycle and used for [
     * and ] cycling on BONE targets.
     */
    private static final List<String> boneCycle = new ArrayList<>();
    private static int boneIndex = 0;
    private static long lastGizmoDebugLogMs;
    private static long lastKeybindDebugLogMs;

    // ═══ Local Space ═════════════════════════════════════════
    private static class_243 dragAxisBasisX;
    private static class_243 dragAxisBasisY;
    private static class_243 dragAxisBasisZ;
    private static boolean dragAxisBasisValid = false;

    /**
     * True when the drag axis came from an axis key rather than from picking;
     * refreshViewportIndicator then shows that axis by name.
     */
    private static boolean dragManualAxisOverride = false;
    /**
     * Last gizmo key seen; it is kept only for the keybind gate logs.
     */
    private static int lastKeybindKey = -1;
    /**
     * Last axis key and the time it was pressed; a repeat of the same key within
     * AXIS_DOUBLE_TAP_MS counts as a double tap.
     */
    private static Axis lastAxisKeyPressed = Axis.NONE;
    private static long lastAxisKeyTimeMs = 0L;
    private static final long AXIS_DOUBLE_TAP_MS = 300L;
    /**
     * Session-based transform in progress; null or inactive means idle. Every path that ends it
     * also clears mouseSessionActive.
     */
    private static TransformSession activeSession = null;
    /**
     * True when the session was opened by a mouse press on the gizmo, so releasing the button
     * confirms it. Sessions started from the keyboard confirm on the next left click instead.
     */
    private static boolean mouseSessionActive = false;
    /**
     * Set by a first R press that started a VIEW session; a second R press within
     * ROTATE_DOUBLE_TAP_MS opens a trackball session instead.
     */
    private static long sessionRotatePendingStartMs;
    private static boolean sessionRotatePending = false;

    private RalriLioGizmoController() {
    }

    /**
     * Origin of a legacy drag: mouse drags are canceled when the gizmo is hidden, while keyboard
     * drags keep running and can be confirmed by confirmDrag.
     */
    private static enum DragSource {
        NONE,
        MOUSE,
        KEYBOARD;
    }

    /**
     * Values of one target at one moment: positions in model units, rotations in degrees, per-axis
     * scale, and the NPC's linked scale (1.0 for sub-targets, which have none).
     */
    private record DragSnapshot(double posX, double posY, double posZ, double rotX, double rotY, double rotZ, double scaleX, double scaleY, double scaleZ, double linkedScale) {
    }

    /**
     * Called on disconnect. The session is abandoned with abandonForRebase, not canceled or
     * confirmed, and then every session and drag field is cleared.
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
        // tick runs once per client tick for selection sync and drag guards. Session updates hang
        // off the HUD callback so they follow the mouse on every rendered frame, and they are
        // skipped while no world is loaded.
        ClientTickEvents.END_CLIENT_TICK.register(RalriLioGizmoController::tick);
        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1687 == null) {
                return;
            }
            tickDragPerFrame(client);
        });
    }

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

    public static Axis getActiveAxisForRender() {
        // Precedence: the session's axis constraint first, then the axis of a legacy drag, then
        // the sticky axis lock.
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
            // sessionRotatePending is cleared as well, so a following R press is not taken for a
            // double tap.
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
        if (activeSession != null && activeSession.isActive()) {
            class_310 client = class_310.method_1551();
            // The frame is recomputed at the render tick delta on each call, so it follows
            // predicted edits; the start frame is used only when the live frame cannot be
            // resolved.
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
        return !hasMixedLiveAndBlockSelection() && activeSession != null && activeSession.isActive() ? activeSession : null;
    }

    /**
     * Pass-through: returns the given frame unchanged.
     */
    public static GizmoFrame getRotateRenderFrame(GizmoFrame sessionOrDragFrame) {
        return sessionOrDragFrame;
    }

    /**
     * Resets the transform target when NPC selection changes.
     * No-op while dragging.
     */
    public static void resetTargetForNpcSelection() {
        if (dragging) return;
        // Nothing to do when the target is already global with a blank id.
        if (currentTargetType == TargetType.GLOBAL && isBlank(currentTargetId)) {
            return;
        }
        setTarget(TargetType.GLOBAL, "");
        // Forgetting the last applied selection lets syncTargetFromSelection apply the next part
        // selection again.
        lastSelectionType = null;
        lastSelectionId = null;
    }

    /**
     * Handles one key press for the gizmo and returns true when the key was consumed. The checks
     * run in a fixed order: movement type and text-field gates, mixed selection, Escape and Enter
     * for a session, Alt resets, R and S inside a session, session axis keys, Escape for a legacy
     * drag, part cycling, starting G, R or S sessions, and finally axis-lock keys. Moving one
     * block changes which handler wins a key.
     */
    public static boolean handleKeyPressed(class_11908 input, boolean textFieldFocused) {
        if (input == null) {
            return false;
        }
        int key = input.comp_4795();
        // In SIMPLE movement, G, and S without the primary modifier, are left to other handlers by
        // returning false.
        if (RalriLioConfig.get().movementType == MovementType.SIMPLE) {
            if (key == GLFW.GLFW_KEY_G) {
                return false;
            }
            if (key == GLFW.GLFW_KEY_S && !isControlDown()) {
                return false;
            }
        }
        // The key is remembered before any gate so that later keybind logs can name it.
        boolean isKeybind = isGizmoKeybind(key);
        if (isKeybind) {
            lastKeybindKey = key;
        }
        // A focused text field gets every key; for a gizmo key the log notes that it was
        // swallowed.
        if (textFieldFocused) {
            if (isKeybind) {
                logKeybindGate("text_field_focused", key, true);
            }
            return false;
        }
        // A hidden gizmo is only logged here. Handling continues, so keys can still start sessions
        // while the gizmo is hidden.
        if (!RalriLioEditorState.isGizmoVisible() && isKeybind) {
            logKeybindGate("gizmo_hidden", key, false);
        }

        // Live NPCs mixed with a frozen block selection: any running session is canceled and no
        // gizmo key is handled.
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
            // Each reset applies to every selected NPC and linked target; handleResetTransform
            // cancels any running session before it sends anything.
            if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoTranslate, key)) {
                return handleResetTransform(ResetComponent.POS);
            }
            if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoRotate, key)) {
                return handleResetTransform(ResetComponent.ROT);
            }
            // Requiring the primary modifier to be up keeps modified S presses free for other
            // bindings.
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
            // Axis keys inside a session cycle the constraint. With GLOBAL as the default space: X
            // locks X in GLOBAL, X again toggles to X in LOCAL, and a third X, now in the
            // non-default space, clears the constraint. A different axis key always starts over in
            // the default space.
            AxisConstraint.Axis sessionAxis = null;
            if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.axisX, key)) sessionAxis = AxisConstraint.Axis.X;
            else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.axisY, key)) sessionAxis = AxisConstraint.Axis.Y;
            else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.axisZ, key)) sessionAxis = AxisConstraint.Axis.Z;

            if (sessionAxis != null) {
                class_310 mc = class_310.method_1551();
                double mx = getScaledMouseX(mc);
                double my = getScaledMouseY(mc);
                // Bend hinge bones rotate only around local X, so any axis key re-forces that
                // constraint instead of changing it.
                if (isBendHingeRotateSession(activeSession)) {
                    forceBendHingeRotateAxis(mc, mx, my);
                    return true;
                }
                AxisConstraint current = activeSession.getAxisConstraint();
                AxisConstraint.CoordSpace defaultSpace = (RalriLioEditorState.getDefaultTransformSpace()
                        == RalriLioEditorState.TransformSpace.LOCAL)
                        ? AxisConstraint.CoordSpace.LOCAL : AxisConstraint.CoordSpace.GLOBAL;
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
            // Legacy drag: Escape cancels the drag and sends its start values back through
            // cancelDrag.
            cancelDrag();
            return true;
        }

        // Part cycle: [ = prev, ] = next
        if (key == GLFW.GLFW_KEY_LEFT_BRACKET) {
            // cycleTargetId ignores GLOBAL targets, but the key is still reported as consumed.
            cycleTargetId(-1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_RIGHT_BRACKET) {
            cycleTargetId(1);
            return true;
        }

        // ── Start G session ──────────────────────────────────────────────────
        if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoTranslate, key)) {
            // With a session running, startTranslateSession confirms it first, so G never stacks
            // sessions.
            return startTranslateSession(false);
        }

        // ── Start R session (VIEW, or TRACKBALL on double tap / from VIEW) ─────
        if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoRotate, key)) {
            long now = System.currentTimeMillis();
            class_310 mc = class_310.method_1551();
            // Mode and axis lock change before any check below, so they stay changed even when no
            // NPC, pivot or target id lets a session start.
            setMode(Mode.ROTATE);
            clearAxisLockForModeKey();
            // Trackball is chosen when a VIEW session is already running (a second R) or when a
            // pending first press is under 300 ms old.
            boolean promoteViewSession = activeSession != null && activeSession.isActive()
                    && activeSession.getMode() == TransformSession.Mode.ROTATE_VIEW;
            boolean doubleTap = sessionRotatePending
                    && (now - sessionRotatePendingStartMs) <= ROTATE_DOUBLE_TAP_MS;
            boolean trackballRequested = promoteViewSession || doubleTap;

            // For a trackball switch the old VIEW session is abandoned with abandonForRebase
            // rather than confirmed; otherwise the previous session is confirmed and the
            // double-tap timer starts.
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

            if (!isEditorActive(mc)) return false;
            RalriLioEntity npc = resolvePrimaryNpc(mc);
            if (npc == null) return false;
            // TargetType ids double as indexes into the session's target enum.
            TransformTarget target = new TransformTarget(
                    TransformTarget.TargetType.values()[currentTargetType.id()],
                    currentTargetId != null ? currentTargetId : "");
            // Pivot resolved at tick delta 1.0; a null pivot means the target cannot be placed and
            // no session is made.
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
            // Bend hinge targets get their forced local X constraint right after the session is
            // created.
            if (isBendHingeTarget(target)) {
                forceBendHingeRotateAxis(mc, mx, my);
            }
            return true;
        }

        // ── Start S session ──────────────────────────────────────────────────
        if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.gizmoScale, key) && !isControlDown()) {
            // S ends any rotate double-tap wait before it confirms the previous session.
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
            // Outside a session, axis keys toggle the sticky lock or, on a double tap, the
            // transform space; see handleAxisKey.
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

    /**
     * Shared by the G key and startGlobalTranslateSession. Any running session is confirmed first,
     * and forceGlobalTarget resets the target to GLOBAL before the pivot is resolved, so the
     * session then moves the whole NPC.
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
        mouseSessionActive = false;
        RalriLioMod.LOGGER.debug("G_KEY: session created, active={}", activeSession.isActive());
        // Reports the session's own isActive; a session that did not activate is still stored in
        // activeSession.
        return activeSession.isActive();
    }
    
    /**
     * Left press in the editor. With a keyboard session running, the click confirms it; with a
     * mouse session running, the click is swallowed. Otherwise the gizmo frame is picked, the
     * pivot handle first and then an axis or ring for the current mode, and a hit opens a mouse
     * session.
     */
    public static boolean onMouseDown(double mouseX, double mouseY) {
        // A mixed live and block selection cancels any session and lets the click through.
        if (hasMixedLiveAndBlockSelection()) {
            if (activeSession != null && activeSession.isActive()) {
                activeSession.cancel(class_310.method_1551());
                activeSession = null;
            }
            mouseSessionActive = false;
            return false;
        }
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
        // The frame uses the render tick delta so picking matches what is drawn this frame.
        GizmoFrame frame = computeGizmoFrame(npc, currentTargetType, currentTargetId, EditorProjection.renderTickDelta(client));
        if (frame != null && frame.pivot() != null) {
            class_243 pivot = frame.pivot();
            boolean hitPivot = isMouseNearPivotHandle(client, mouseX, mouseY, pivot);
            Axis pickedAxis = Axis.NONE;
            // Axis picking runs only when the pivot handle was missed.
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
                        // Scale tries pickScaleAxis first and falls back to pickAxis.
                        axis = scaleAxis != Axis.NONE ? scaleAxis : pickAxis(client, mouseX, mouseY, frame);
                        break;
                    }
                    default: {
                        throw new MatchException(null, null);
                    }
                }
                pickedAxis = axis;
            }
            // A miss on every handle leaves the click to other handlers.
            if (pickedAxis == Axis.NONE && !hitPivot) {
                return false;
            }
            // An axis lock wins over what was picked, and a pivot-handle hit without a lock always
            // opens a free session.
            Axis requestedAxis = axisLock != Axis.NONE ? axisLock : pickedAxis;
            if (hitPivot && axisLock == Axis.NONE) {
                requestedAxis = Axis.NONE;
            }
            return beginMouseSession(client, mouseX, mouseY, npc, target, pivot, requestedAxis);
        }
        return false;
    }
    
    /**
     * Mouse release: a mouse-started session is confirmed; otherwise a legacy drag, if one runs,
     * is committed and ended.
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
        // commitDrag and endPredictionForTargets read activeEntityId and dragTargetNpcIds, so they
        // must run before resetDragState clears those fields.
        commitDrag();
        endPredictionForTargets(class_310.method_1551());
        dragging = false;
        resetDragState();
        return true;
    }
    
    /**
     * Creates a mouse session for the current mode. Mouse rotation always starts in VIEW; bend
     * hinge targets get their forced local X, and other targets get the picked or locked axis in
     * the default space.
     */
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
        if (currentMode == Mode.ROTATE && isBendHingeTarget(target)) {
            forceBendHingeRotateAxis(client, mouseX, mouseY);
        } else if (axis != Axis.NONE) {
            activeSession.setAxisConstraint(axisConstraintFor(axis), mouseX, mouseY, client);
        }
        // Flagged as mouse-started so onMouseUp confirms the session and onMouseDown ignores
        // further presses while it runs.
        mouseSessionActive = true;
        sessionRotatePending = false;
        refreshViewportIndicator();
        TransformDebug.log("SESSION", "started via mouse mode=%s axis=%s", currentMode, axis);
        return true;
    }
    
    /**
     * Maps a gizmo axis to a session constraint in the default transform space; Axis.NONE yields
     * null, which means unconstrained.
     */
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
        AxisConstraint.CoordSpace space = RalriLioEditorState.getDefaultTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL
                ? AxisConstraint.CoordSpace.LOCAL
                : AxisConstraint.CoordSpace.GLOBAL;
        return new AxisConstraint(sessionAxis, space);
    }
    
    /**
     * Builds the session target from the current target, with a null id sent as blank.
     */
    private static TransformTarget currentTransformTarget() {
        return new TransformTarget(
                TransformTarget.TargetType.values()[currentTargetType.id()],
                currentTargetId != null ? currentTargetId : "");
    }

    /**
     * Cancels a legacy drag and sends its start state back; false when no drag runs.
     */
    public static boolean cancelDrag() {
        if (!dragging) {
            return false;
        }
        cancelDragInternal(true);
        return true;
    }

    public static boolean confirmDrag() {
        // Only keyboard drags are confirmed here; mouse drags end in onMouseUp.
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
     * tick passes revert false when the editor, world or NPC is gone; either way prediction ends
     * and the drag state is cleared.
     */
    private static void cancelDragInternal(boolean revert) {
        if (revert) {
            revertDragChange();
        }
        endPredictionForTargets(class_310.method_1551());
        dragging = false;
        resetDragState();
    }

    /**
     * Starts a legacy drag from the keyboard at the current mouse position, using the axis lock as
     * its axis. Each refusal is logged with its reason and leaves no drag state behind.
     */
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
        // A running mouse drag is left alone.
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
        if (!beginDrag(client, mouseX, mouseY, npc, pivot, axisLock, DragSource.KEYBOARD, axisLock != Axis.NONE)) {
            logKeybindGate("start_keyboard_drag_begin_failed", lastKeybindKey, false);
        }
    }

    /**
     * Sets up the legacy drag state. The target is frozen first because captureSnapshot and
     * captureDragAxisBasis read dragTargetType and dragTargetId, and the snapshot must exist
     * before initRotateDragState builds the start rotation from it. A failed translate start (no
     * ray-plane hit) resets everything and returns false before dragging is set.
     */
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
        dragStartSnapshot = captureSnapshot(npc, dragTargetType, dragTargetId);
        captureDragAxisBasis(npc);
        dragTargetNpcIds = resolveTargetNpcIds();
        // Per-NPC snapshots are only needed for multi-target revert and commit.
        if (dragTargetNpcIds.size() > 1) {
            dragStartSnapshots = captureSnapshotsForTargets(client, dragTargetNpcIds, dragTargetType, dragTargetId);
        } else {
            dragStartSnapshots = java.util.Map.of();
        }
        resetRotateSnapState();
        resetScaleSnapState();
        // Mouse rotation drags always begin in VIEW with no pending timer.
        if (currentMode == Mode.ROTATE) {
            if (source == DragSource.MOUSE) {
                rotationMode = RotationMode.VIEW;
                rotatePendingStartMs = 0L;
            }
            initRotateDragState(client, mouseX, mouseY);
        }
        if (currentMode == Mode.TRANSLATE && !beginTranslateDrag(client, mouseX, mouseY)) {
            resetDragState();
            return false;
        }
        // Prediction starts only after dragging is true, because beginPredictionForTargets returns
        // early otherwise.
        dragging = true;
        beginPredictionForTargets(client);
        refreshViewportIndicator();
        return true;
    }

    /**
     * Per-tick housekeeping: clears the indicator outside the editor, syncs the target from the
     * selection and refreshes the status line inside it, and stops legacy drags that can no longer
     * run.
     */
    private static void tick(class_310 client) {
        if (!isEditorActive(client)) {
            RalriLioEditorState.setRotationModeIndicator(null);
        }
        if (isEditorActive(client)) {
            syncTargetFromSelection(client);
            refreshViewportIndicator();
        }
        // With the gizmo hidden, mouse drags are reverted and stopped, and the method ends here
        // unless a keyboard drag is still running.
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
        // Editor closed, no world, or the dragged NPC gone: the drag ends without sending the
        // start values back.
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
     * Per-frame session update from the HUD callback. A mixed selection cancels and drops the
     * session; otherwise the scaled mouse position is fed to the session while the editor is open,
     * and a session found outside the editor is canceled.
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

    /**
     * Stores the target's local axes at drag start (forced local axes, tick delta 1), so
     * local-space drags keep the starting orientation even as the part turns. Any failure leaves
     * the basis invalid, and callers then fall back to world axes.
     */
    private static void captureDragAxisBasis(RalriLioEntity npc) {
        dragAxisBasisValid = false;
        dragAxisBasisX = null;
        dragAxisBasisY = null;
        dragAxisBasisZ = null;
        if (npc == null) {
            return;
        }
        GizmoFrame frame = computeGizmoFrame(npc, dragTargetType, dragTargetId, 1.0F, true);
        if (frame == null) {
            return;
        }
        dragAxisBasisX = frame.axisX();
        dragAxisBasisY = frame.axisY();
        dragAxisBasisZ = frame.axisZ();
        dragAxisBasisValid = dragAxisBasisX != null && dragAxisBasisY != null && dragAxisBasisZ != null;
    }

    /**
     * Direction of an axis drag: the captured local axis, normalized, when dragging in local space
     * and that axis is usable; otherwise the world axis. Axis.NONE yields class_243.field_1353.
     */
    private static class_243 getTranslateAxisDir(Axis axis) {
        if (axis != null && axis != Axis.NONE) {
            boolean useLocalSpace = isUsingLocalSpaceForDrag();
            class_243 dir = getLocalDragAxisDir(axis);
            if (useLocalSpace && dir != null && dir.method_1027() > AXIS_EPSILON) {
                return dir.method_1029();
            }
            return axisToWorld(axis);
        }
        return class_243.field_1353;
    }

    /**
     * Seeds the translate baselines. A free drag intersects the mouse ray with the plane through
     * the pivot that faces the camera, and no hit means the drag cannot start; an axis drag starts
     * its distance at 0.
     */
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

    /**
     * Sends one translate step. Free drags use successive hits on the camera-facing plane through
     * the pivot. Axis drags project the axis onto the screen and turn mouse travel along it into
     * world distance; when the pivot or axis end does not project, they intersect a plane that
     * contains the axis and read the distance along it. Each path returns without sending when the
     * step is too small.
     */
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
            if (point == null || lastDragPoint == null) {
                maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
                return;
            }
            // Snapping is relative to the pivot, so the grid moves with the pivot rather than
            // sitting on the world origin.
            class_243 targetPoint = snap ? snapPointToPivot(point, dragPivot, snapStep) : point;
            class_243 delta = targetPoint.method_1020(lastDragPoint);
            deltaForDebug = delta;
            if (delta.method_1027() < TRANSLATE_EPSILON_SQ) {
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
            // Screen vector of a one-unit step along the axis; shorter than 0.5, the axis points
            // almost straight at the camera and the step is skipped.
            double axisScreenX = axisEndScreen[0] - pivotScreen[0];
            double axisScreenY = axisEndScreen[1] - pivotScreen[1];
            double axisScreenLen = Math.sqrt(axisScreenX * axisScreenX + axisScreenY * axisScreenY);
            if (axisScreenLen < 0.5) {
                maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
                return;
            }
            // Mouse travel measured along the on-screen axis. Example: the axis appears as (50, 0)
            // and the mouse moved (10, 5), so screenDot is 10; at 0.02 world per unit that is a
            // 0.2 step along the axis.
            double screenDot = (mouseDeltaX * axisScreenX + mouseDeltaY * axisScreenY) / axisScreenLen;
            double worldPerPixel = EditorProjection.worldPerPixel(client, dragPivot);
            double deltaT = screenDot * worldPerPixel;
            // With snapping, the raw step is added to lastDragT, the sum is rounded to the step,
            // and the amount sent is the rounded value minus the sum before this frame; lastDragT
            // then holds the rounded value. While that difference stays under 0.001 nothing is
            // sent and the sum keeps growing.
            if (snap) {
                lastDragT += deltaT;
                double snapped = snapValue(lastDragT, snapStep);
                deltaT = snapped - (lastDragT - deltaT);
                if (Math.abs(deltaT) < Math.sqrt(TRANSLATE_EPSILON_SQ)) {
                    maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
                    return;
                }
                lastDragT = snapped;
            }
            if (Math.abs(deltaT) < Math.sqrt(TRANSLATE_EPSILON_SQ)) {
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
        // Signed distance of the hit from the pivot along the axis; the step sent is its change
        // since the last tick.
        double t = axisDirUsed.method_1026(point.method_1020(dragPivot));
        if (snap) {
            t = snapValue(t, snapStep);
        }
        double deltaT = t - lastDragT;
        if (Math.abs(deltaT) < Math.sqrt(TRANSLATE_EPSILON_SQ)) {
            maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
            return;
        }
        class_243 delta = axisDirUsed.method_1021(deltaT);
        deltaForDebug = delta;
        lastDragT = t;
        sendEditOperation(Mode.TRANSLATE, activeAxis, delta.field_1352, delta.field_1351, delta.field_1350);
        maybeLogTranslateDebug(client, activeAxis, axisDirUsed, deltaForDebug);
    }

    /**
     * Whether the last eulerDegFromQuatContinuous call chose the alternate decomposition; only the
     * rotate diagnostics read it.
     */
    private static boolean lastDecompWasAlt = false;

    /**
     * Applies one rotate step. Axis drags measure an angle around the chosen axis; free drags
     * follow the rotation mode, with VIEW rolling around the camera's forward axis and TRACKBALL
     * yawing and pitching with the total mouse offset. Every path rebuilds the rotation from
     * rotateStartQuat and the total input since the start or last rebase. Sub-targets and free
     * global rotations are sent as absolute Euler angles; only global axis drags fall through to
     * an incremental ROTATE operation.
     */
    private static void tickRotate(class_310 client, double mouseX, double mouseY) {
        double dx = mouseX - lastMouseX;
        double dy = mouseY - lastMouseY;
        Axis applied = dragAxis;

        boolean snap = isSnapActive(client);
        double deltaX = 0.0D;
        double deltaY = 0.0D;
        double deltaZ = 0.0D;

        double absDx = Math.abs(dx);
        double absDy = Math.abs(dy);

        // Lazily sets up the start rotation if the drag began while the mode was not ROTATE.
        if (rotateStartQuat == null || rotateCurrentQuat == null || rotateLastEulerDeg == null) {
            initRotateDragState(client, mouseX, mouseY);
        }

        // Resolving the mode also refreshes the status line.
        RotationMode activeMode = resolveRotationMode();

        if (applied != Axis.NONE) {
            // --- Eje seleccionado: rotar solo alrededor del eje elegido ---
            class_243 rotAxisDir = getRotateAxisDir(applied);
            class_243 camForward = getCameraForward(client);
            // How far the axis is from the view direction: near zero the axis points at the camera
            // and its tangent has no usable screen direction.
            double screenPerp = camForward.method_1036(rotAxisDir).method_1033();

            double totalAngle;
            if (screenPerp < 0.01D) {
                // Eje alineado con la vista: usar angular atan2 con delta incremental
                double[] pivotScreen = projectToScreen(client, dragPivot);
                if (pivotScreen != null) {
                    double currentAngle = Math.atan2(mouseY - pivotScreen[1], mouseX - pivotScreen[0]);
                    double angleDelta = currentAngle - rotateAngularLastAngle;
                    // Unwraps a jump across ±pi: a last angle of 170 degrees and a current angle
                    // of -170 give a raw change of -340, corrected to +20.
                    if (angleDelta > Math.PI) angleDelta -= Math.PI * 2.0D;
                    if (angleDelta < -Math.PI) angleDelta += Math.PI * 2.0D;
                    rotateAngularAccum += angleDelta;
                    rotateAngularLastAngle = currentAngle;
                    totalAngle = -Math.toDegrees(rotateAngularAccum);
                } else {
                    double totalDx = mouseX - rotateStartMouseX;
                    // Without a projected pivot, horizontal travel since the start drives the
                    // angle.
                    totalAngle = totalDx * ROTATE_SENSITIVITY;
                }
            } else {
                // Eje visible: rotar perpendicularmente al eje en espacio de pantalla
                class_243 screenTangent = camForward.method_1036(rotAxisDir);
                double tangentLen = screenTangent.method_1033();
                // Normalized rotation tangent in world space; projecting its tip next to the pivot
                // gives its direction on screen.
                screenTangent = screenTangent.method_1021(1.0D / tangentLen);

                double[] pivotScreen = projectToScreen(client, dragPivot);
                double[] tangentEndScreen = projectToScreen(client, dragPivot.method_1019(screenTangent));

                if (pivotScreen != null && tangentEndScreen != null) {
                    double tDirX = tangentEndScreen[0] - pivotScreen[0];
                    double tDirY = tangentEndScreen[1] - pivotScreen[1];
                    double tLen = Math.sqrt(tDirX * tDirX + tDirY * tDirY);
                    // A tangent shorter than 0.5 on screen falls back to horizontal travel.
                    if (tLen > 0.5D) {
                        tDirX /= tLen;
                        tDirY /= tLen;
                        double totalMouseDx = mouseX - rotateStartMouseX;
                        double totalMouseDy = mouseY - rotateStartMouseY;
                        // Total mouse travel since the start, measured along the screen tangent: a
                        // tangent of (1, 0) and a 50-unit move to the right give 50 × 0.4 = 20
                        // degrees.
                        totalAngle = (totalMouseDx * tDirX + totalMouseDy * tDirY) * ROTATE_SENSITIVITY;
                    } else {
                        totalAngle = (mouseX - rotateStartMouseX) * ROTATE_SENSITIVITY;
                    }
                } else {
                    totalAngle = (mouseX - rotateStartMouseX) * ROTATE_SENSITIVITY;
                }
            }

            // Diagnostico de axis drag: logea el axis de rotacion que se aplica.
            if (RalriLioEditorState.isGizmoDebugEnabled()) {
                long dbgNow = System.currentTimeMillis();
                if (dbgNow - lastGizmoDebugLogMs >= GIZMO_DEBUG_LOG_INTERVAL_MS) {
                    lastGizmoDebugLogMs = dbgNow;
                    RalriLioMod.LOGGER.info(
                        "AXIS_ROT_DBG axis={} rotAxisDir=({},{},{}) totalAngle={} space={}",
                        applied,
                        String.format(Locale.US, "%.3f", rotAxisDir.field_1352),
                        String.format(Locale.US, "%.3f", rotAxisDir.field_1351),
                        String.format(Locale.US, "%.3f", rotAxisDir.field_1350),
                        String.format(Locale.US, "%.2f", totalAngle),
                        isUsingLocalSpaceForDrag() ? "LOCAL" : "GLOBAL");
                }
            }

            // Snapping rounds the total angle, so the applied rotation stays on the snap grid
            // relative to the start.
            if (snap) {
                totalAngle = snapValue(totalAngle, getRotateSnapStep());
            }
            // A near-zero total restores the start rotation exactly, so moving the mouse back to
            // where it started undoes the drag.
            if (Math.abs(totalAngle) < ROTATE_EPSILON) {
                Quaternionf next = new Quaternionf(rotateStartQuat);
                Vector3f nextEulerDeg = eulerDegFromQuatContinuous(next, rotateLastEulerDeg);
                if (dragging && dragTargetType != TargetType.GLOBAL) {
                    rotateCurrentQuat = next;
                    rotateLastEulerDeg.set(nextEulerDeg);
                    sendRotateAbsoluteSubTarget(nextEulerDeg);
                    return;
                } else {
                    deltaX = class_3532.method_15393(nextEulerDeg.x - rotateLastEulerDeg.x);
                    deltaY = class_3532.method_15393(nextEulerDeg.y - rotateLastEulerDeg.y);
                    deltaZ = class_3532.method_15393(nextEulerDeg.z - rotateLastEulerDeg.z);
                    if (Math.abs(deltaX) < ROTATE_EPSILON && Math.abs(deltaY) < ROTATE_EPSILON && Math.abs(deltaZ) < ROTATE_EPSILON) {
                        return;
                    }
                    rotateCurrentQuat = next;
                    rotateLastEulerDeg.set(nextEulerDeg);
                }
            } else {
                // Sub-target axis drags add the angle to one stored Euler component of the start
                // snapshot instead of composing quaternions, and leave the other two components as
                // they were.
                if (dragging && dragTargetType != TargetType.GLOBAL) {
                    DragSnapshot boneSnap = dragStartSnapshot;
                    if (boneSnap == null) {
                        return;
                    }
                    // Delta axis-aware: aplica angulo solo al eje de desplazamiento; desacopla los otros ejes.
                    Vector3f nextEulerDeg;
                    if (isUsingLocalSpaceForDrag()) {
                        // Usar inputs start directamente (sin round-trip snapshot→quat→euler).
                        nextEulerDeg = new Vector3f((float) boneSnap.rotX(), (float) boneSnap.rotY(), (float) boneSnap.rotZ());
                        float angleDeg = (float) totalAngle;
                        // On player models, X and Y get the opposite sign in local space, the same
                        // sign flip sendEditOperation applies to pose rotations of those models.
                        boolean invertXY = shouldInvertPlayerPoseBoneAxes();
                        switch (applied) {
                            case X -> nextEulerDeg.x = class_3532.method_15393(nextEulerDeg.x + (invertXY ? -angleDeg : angleDeg));
                            case Y -> nextEulerDeg.y = class_3532.method_15393(nextEulerDeg.y + (invertXY ? -angleDeg : angleDeg));
                            case Z -> nextEulerDeg.z = class_3532.method_15393(nextEulerDeg.z + angleDeg);
                            default -> { return; }
                        }
                    } else {
                        // Space = world: misma logica sin inversion de ejes.
                        nextEulerDeg = new Vector3f((float) boneSnap.rotX(), (float) boneSnap.rotY(), (float) boneSnap.rotZ());
                        float angleDeg = (float) totalAngle;
                        switch (applied) {
                            case X -> nextEulerDeg.x = class_3532.method_15393(nextEulerDeg.x + angleDeg);
                            case Y -> nextEulerDeg.y = class_3532.method_15393(nextEulerDeg.y + angleDeg);
                            case Z -> nextEulerDeg.z = class_3532.method_15393(nextEulerDeg.z + angleDeg);
                            default -> { return; }
                        }
                    }
                    // The quaternion is rebuilt from the edited Euler angles so later ticks and
                    // rebases stay consistent with what was sent.
                    Quaternionf next = quatFromEulerDeg(nextEulerDeg.x, nextEulerDeg.y, nextEulerDeg.z);
                    rotateCurrentQuat = next;
                    rotateLastEulerDeg.set(nextEulerDeg);
                    sendRotateAbsoluteSubTarget(nextEulerDeg);
                    return;
                } else {
                    // Global axis drags pre-multiply a world-axis rotation onto the start
                    // rotation; the resulting Euler change since the last tick is sent as a delta
                    // at the end of the method.
                    class_243 axisDir = getRotateAxisDir(applied);
                    if (axisDir.method_1027() < AXIS_EPSILON) {
                        return;
                    }
                    Quaternionf axisDelta = new Quaternionf().rotateAxis(
                        (float) Math.toRadians(totalAngle),
                        (float) axisDir.field_1352,
                        (float) axisDir.field_1351,
                        (float) axisDir.field_1350);
                    Quaternionf next = new Quaternionf(axisDelta).mul(rotateStartQuat);
                    Vector3f nextEulerDeg = eulerDegFromQuatContinuous(next, rotateLastEulerDeg);
                    deltaX = class_3532.method_15393(nextEulerDeg.x - rotateLastEulerDeg.x);
                    deltaY = class_3532.method_15393(nextEulerDeg.y - rotateLastEulerDeg.y);
                    deltaZ = class_3532.method_15393(nextEulerDeg.z - rotateLastEulerDeg.z);
                    if (Math.abs(deltaX) < ROTATE_EPSILON && Math.abs(deltaY) < ROTATE_EPSILON && Math.abs(deltaZ) < ROTATE_EPSILON) {
                        return;
                    }
                    rotateCurrentQuat = next;
                    rotateLastEulerDeg.set(nextEulerDeg);
                }
            }
        } else if (activeMode == RotationMode.VIEW) {
            // --- Rotacion libre alrededor del eje de la camara (perpendicular a la pantalla) ---
            double[] pivotScreen = projectToScreen(client, dragPivot);
            double angleDeg;
            if (pivotScreen != null) {
                // Rotacion angular incremental alrededor del pivote (eje de camara)
                double currentAngle = Math.atan2(mouseY - pivotScreen[1], mouseX - pivotScreen[0]);
                double angleDelta = currentAngle - rotateAngularLastAngle;
                if (angleDelta > Math.PI) angleDelta -= Math.PI * 2.0D;
                if (angleDelta < -Math.PI) angleDelta += Math.PI * 2.0D;
                rotateAngularAccum += angleDelta;
                rotateAngularLastAngle = currentAngle;
                angleDeg = -Math.toDegrees(rotateAngularAccum);
            } else {
                // Fallback sin proyeccion del pivote: usar dx del mouse
                double viewDx = mouseX - rotateStartMouseX;
                angleDeg = -viewDx * ROTATE_SENSITIVITY;
            }
            if (snap) angleDeg = snapValue(angleDeg, getRotateSnapStep());
            // A near-zero view angle sends nothing, so the last applied rotation stays in place.
            if (Math.abs(angleDeg) < ROTATE_EPSILON) {
                return;
            }
            // Sub-targets roll around the camera's forward axis expressed in the target's starting
            // local basis, damped by SUBTARGET_FREE_ROLL_MULTIPLIER.
            if (dragging && dragTargetType != TargetType.GLOBAL) {
                class_243 localForwardAxis = mapWorldAxisToSubTargetLocalAxis(client, getCameraForward(client));
                if (localForwardAxis.method_1027() <= AXIS_EPSILON) return;
                Quaternionf localDelta = new Quaternionf().rotateAxis(
                    (float) Math.toRadians(angleDeg * SUBTARGET_FREE_ROLL_MULTIPLIER),
                    (float) localForwardAxis.field_1352,
                    (float) localForwardAxis.field_1351,
                    (float) localForwardAxis.field_1350);
                Quaternionf next = new Quaternionf(localDelta).mul(rotateStartQuat);
                Vector3f nextEulerDeg = eulerDegFromQuatContinuous(next, rotateLastEulerDeg);
                rotateCurrentQuat = next;
                rotateLastEulerDeg.set(nextEulerDeg);
                sendRotateAbsoluteSubTarget(nextEulerDeg);
                return;
            }
            // Rotar alrededor del eje View (z local del frame de camara) mapeado a mundo.
            Quaternionf viewDelta = new Quaternionf().rotateAxis(
                (float) Math.toRadians(angleDeg),
                0f, 0f, 1f);
            // The camera-space rotation becomes a world rotation by conjugating it with the camera
            // rotation.
            Quaternionf worldDelta = viewToWorldRotation(client, viewDelta);
            Quaternionf next = new Quaternionf(worldDelta).mul(rotateStartQuat);
            Vector3f nextEulerDeg = eulerDegFromQuatContinuous(next, rotateLastEulerDeg);
            if (dragTargetType != TargetType.GLOBAL && dragging) {
                rotateCurrentQuat = next;
                rotateLastEulerDeg.set(nextEulerDeg);
                sendRotateAbsoluteSubTarget(nextEulerDeg);
                return;
            }
            logRotateDiagIfEnabled("view-abs", next, new Vector3f(rotateLastEulerDeg), nextEulerDeg, lastDecompWasAlt, 0.0D, 0.0D, 0.0D);
            rotateCurrentQuat = next;
            rotateLastEulerDeg.set(nextEulerDeg);
            sendRotateAbsoluteGlobal(nextEulerDeg);
            return;
        } else {
            // Trackball: horizontal travel yaws around camera up and vertical travel pitches
            // around camera right, both taken from total travel since the start.
            double totalYaw = (mouseX - rotateStartMouseX) * ROTATE_SENSITIVITY * TRACKBALL_ROTATE_MULTIPLIER;
            double totalPitch = (mouseY - rotateStartMouseY) * ROTATE_SENSITIVITY * TRACKBALL_ROTATE_MULTIPLIER;
            if (snap) {
                totalYaw = snapValue(totalYaw, getRotateSnapStep());
                totalPitch = snapValue(totalPitch, getRotateSnapStep());
            }
            // When both totals are near zero, the start rotation is restored and still sent, so a
            // return to the start point is applied.
            if (Math.abs(totalYaw) < ROTATE_EPSILON && Math.abs(totalPitch) < ROTATE_EPSILON) {
                Quaternionf next = new Quaternionf(rotateStartQuat);
                Vector3f nextEulerDeg = eulerDegFromQuatContinuous(next, rotateLastEulerDeg);
                if (dragTargetType != TargetType.GLOBAL && dragging) {
                    logRotateDiagIfEnabled("trackball-reset-sub-abs", next, new Vector3f(rotateLastEulerDeg), nextEulerDeg, lastDecompWasAlt, 0.0D, 0.0D, 0.0D);
                    rotateCurrentQuat = next;
                    rotateLastEulerDeg.set(nextEulerDeg);
                    sendRotateAbsoluteSubTarget(nextEulerDeg);
                    return;
                }
                rotateCurrentQuat = next;
                rotateLastEulerDeg.set(nextEulerDeg);
                sendRotateAbsoluteGlobal(nextEulerDeg);
                return;
            }
            if (dragging && dragTargetType != TargetType.GLOBAL) {
                class_243 up = getCameraUp(client);
                class_243 right = getCameraRight(client);
                if (up.method_1027() <= 1.0E-6D || right.method_1027() <= 1.0E-6D) {
                    return;
                }
                Quaternionf yawQuat = new Quaternionf().rotateAxis((float) Math.toRadians(totalYaw), (float) up.field_1352, (float) up.field_1351, (float) up.field_1350);
                Quaternionf pitchQuat = new Quaternionf().rotateAxis((float) Math.toRadians(totalPitch), (float) right.field_1352, (float) right.field_1351, (float) right.field_1350);
                // The combined rotation is yaw × pitch, which is then pre-multiplied onto the
                // start rotation.
                Quaternionf combined = new Quaternionf(yawQuat).mul(pitchQuat);
                Quaternionf next = new Quaternionf(combined).mul(rotateStartQuat);
                Vector3f nextEulerDeg = eulerDegFromQuatContinuous(next, rotateLastEulerDeg);
                rotateCurrentQuat = next;
                rotateLastEulerDeg.set(nextEulerDeg);
                sendRotateAbsoluteSubTarget(nextEulerDeg);
                return;
            }
            class_243 up = getCameraUp(client);
            class_243 right = getCameraRight(client);
            Quaternionf yawQuat = new Quaternionf().rotateAxis((float) Math.toRadians(totalYaw), (float) up.field_1352, (float) up.field_1351, (float) up.field_1350);
            Quaternionf pitchQuat = new Quaternionf().rotateAxis((float) Math.toRadians(totalPitch), (float) right.field_1352, (float) right.field_1351, (float) right.field_1350);
            Quaternionf combined = new Quaternionf(yawQuat).mul(pitchQuat);
            Quaternionf next = new Quaternionf(combined).mul(rotateStartQuat);
            Vector3f nextEulerDeg = eulerDegFromQuatContinuous(next, rotateLastEulerDeg);
            logRotateDiagIfEnabled("trackball-abs", next, new Vector3f(rotateLastEulerDeg), nextEulerDeg, lastDecompWasAlt, 0.0D, 0.0D, 0.0D);
            rotateCurrentQuat = next;
            rotateLastEulerDeg.set(nextEulerDeg);
            sendRotateAbsoluteGlobal(nextEulerDeg);
            return;
        }

        // Reached only by global axis drags; the Euler deltas go out as an ordinary ROTATE edit.
        maybeLogRotateDebug(client, applied, absDx, absDy, dx, dy, deltaX, deltaY, deltaZ);
        sendEditOperation(Mode.ROTATE, applied, deltaX, deltaY, deltaZ);

    }

    /**
     * Rotation baseline at drag start: the start snapshot's Euler angles become the start
     * quaternion, the mouse position and its angle around the projected pivot are recorded, and
     * all accumulators are cleared.
     */
    private static void initRotateDragState(class_310 client, double mouseX, double mouseY) {
        rotateStartMouseX = mouseX;
        rotateStartMouseY = mouseY;
        rotateStartQuat = quatFromSnapshot(dragStartSnapshot);
        rotateCurrentQuat = new Quaternionf(rotateStartQuat);
        rotateLastEulerDeg = eulerDegFromQuat(rotateCurrentQuat);
        double[] pivotScreen = projectToScreen(client, dragPivot);
        if (pivotScreen != null) {
            rotateAngularLastAngle = Math.atan2(mouseY - pivotScreen[1], mouseX - pivotScreen[0]);
        } else {
            rotateAngularLastAngle = 0.0D;
        }
        rotateAngularAccum = 0.0D;
        viewRotAccumX = 0f;
        viewRotAccumY = 0f;
        viewRotAccumZ = 0f;
    }

    /**
     * Rebases at the current mouse position; does nothing without a client.
     */
    private static void rebaseRotateDragState(class_310 client) {
        if (client == null) {
            return;
        }
        rebaseRotateDragState(client, getScaledMouseX(client), getScaledMouseY(client));
    }

    /**
     * Makes the current rotation the new start, so a change of axis or space in the middle of a
     * drag continues from where the target is instead of jumping back to the original orientation.
     */
    private static void rebaseRotateDragState(class_310 client, double mouseX, double mouseY) {
        if (client == null) {
            return;
        }
        // Rebasamos al frame actual: la rotacion acumulada pasa a ser el nuevo punto de partida.
        rotateStartMouseX = mouseX;
        rotateStartMouseY = mouseY;
        if (rotateCurrentQuat == null) {
            rotateCurrentQuat = quatFromSnapshot(dragStartSnapshot);
        }
        rotateStartQuat = new Quaternionf(rotateCurrentQuat);
        if (rotateLastEulerDeg == null) {
            rotateLastEulerDeg = eulerDegFromQuat(rotateStartQuat);
        }
        double[] pivotScreen = projectToScreen(client, dragPivot);
        if (pivotScreen != null) {
            rotateAngularLastAngle = Math.atan2(mouseY - pivotScreen[1], mouseX - pivotScreen[0]);
        } else {
            rotateAngularLastAngle = 0.0D;
        }
        rotateAngularAccum = 0.0D;
        viewRotAccumX = 0f;
        viewRotAccumY = 0f;
        viewRotAccumZ = 0f;
    }

    /**
     * Resolves PENDING to VIEW once 300 ms have passed. A PENDING state with no start time never
     * times out but still reads as VIEW, and the resolved mode also refreshes the status
     * indicator.
     */
    private static RotationMode resolveRotationMode() {
        if (rotationMode == RotationMode.PENDING && rotatePendingStartMs > 0L) {
            long now = System.currentTimeMillis();
            long elapsed = now - rotatePendingStartMs;
            if (elapsed > 300L) {
                // Sin eleccion tras 300 ms: caer a modo VIEW.
                rotationMode = RotationMode.VIEW;
                rotatePendingStartMs = 0L;
                logRotateModeSelection("timeout", elapsed);
            }
        }
        RotationMode resolved = (rotationMode == RotationMode.PENDING) ? RotationMode.VIEW : rotationMode;
        updateRotationModeIndicator(resolved);
        return resolved;
    }

    /**
     * Debug trace of a rotation mode change; a negative delta prints n/a.
     */
    private static void logRotateModeSelection(String reason, long deltaMs) {
        String deltaText = deltaMs < 0 ? "n/a" : String.valueOf(deltaMs);
        RalriLioMod.LOGGER.debug("GIZMO_ROTATE_MODE mode={} reason={} dtMs={}", rotationMode, reason, deltaText);
    }

    private static void updateRotationModeIndicator(RotationMode active) {
        refreshViewportIndicator();
    }
  
    /**
     * Rebuilds the status line shown while editing, such as "Mode: Rotate | Axis: X | Space: Local
     * | Rot Mode: side". Outside the editor, or with the gizmo hidden, both indicators are
     * cleared.
     */
    private static void refreshViewportIndicator() {
        class_310 mc = class_310.method_1551();
        if (!isEditorActive(mc) || !RalriLioEditorState.isGizmoVisible()) {
           RalriLioEditorState.setRotationViewIndicator(null);
           RalriLioEditorState.setRotationModeIndicator(null);
           return;
        }
  
        Mode displayMode = currentMode;
        if (activeSession != null && activeSession.isActive()) {
           displayMode = switch (activeSession.getMode()) {
              case TRANSLATE -> Mode.TRANSLATE;
              case ROTATE_VIEW, ROTATE_TRACKBALL -> Mode.ROTATE;
              case SCALE -> Mode.SCALE;
           };
        }
  
        if (displayMode != Mode.ROTATE) {
           RalriLioEditorState.setRotationViewIndicator(null);
        } else {
           RalriLioEditorState.setRotationViewIndicator(computeRotationViewIndicator(mc));
        }
  
        // Without a session, the axis shown is the legacy drag axis when one is set, otherwise the
        // axis lock.
        Axis activeAxis = dragging && dragAxis != Axis.NONE ? dragAxis : axisLock;
        RalriLioEditorState.TransformSpace space = resolveTransformSpaceForStatus();
        boolean sessionDrivenAxis = false;
  
        // An active session decides axis and space on its own; without a constraint it shows Free
        // even when an axis lock is set.
        if (activeSession != null && activeSession.isActive()) {
           AxisConstraint ac = activeSession.getAxisConstraint();
           if (ac != null) {
              activeAxis = switch (ac.axis()) {
                 case X -> Axis.X;
                 case Y -> Axis.Y;
                 case Z -> Axis.Z;
              };
              space = ac.space() == AxisConstraint.CoordSpace.LOCAL
                  ? RalriLioEditorState.TransformSpace.LOCAL
                  : RalriLioEditorState.TransformSpace.GLOBAL;
              sessionDrivenAxis = true;
           } else {
              activeAxis = Axis.NONE;
              sessionDrivenAxis = true;
           }
        }
  
        StringBuilder label = new StringBuilder();
        label.append("Mode: ").append(formatModeLabel(displayMode));
        label.append(" | Axis: ");
        if (sessionDrivenAxis) {
           label.append(activeAxis == Axis.NONE ? "Free" : activeAxis.name());
        } else if (axisLock != Axis.NONE || (dragging && dragManualAxisOverride && activeAxis != Axis.NONE)) {
           Axis manualAxis = axisLock != Axis.NONE ? axisLock : activeAxis;
           label.append(manualAxis.name());
        } else {
           label.append(activeAxis == Axis.NONE ? "Free" : activeAxis.name());
        }
        label.append(" | Space: ").append(space == RalriLioEditorState.TransformSpace.LOCAL ? "Local" : "Global");
        // "(Temp)" marks a per-drag space override; sessions never show it.
        if (!sessionDrivenAxis && dragging && dragSpaceTemporary) {
           label.append(" (Temp)");
        }
        if (displayMode == Mode.ROTATE) {
           String viewIndicator = RalriLioEditorState.getRotationViewIndicator();
           String viewMode = "unknown";
           // The rotate style is read back from the indicator set just above, by stripping its
           // "Rotating: " prefix.
           if (viewIndicator != null && viewIndicator.startsWith("Rotating: ")) {
              viewMode = viewIndicator.substring("Rotating: ".length());
           }
           label.append(" | Rot Mode: ").append(viewMode);
        }
        // Debug HUD text, when present, goes on its own line above the status label.
        String extra = TransformDebug.getHudExtra();
        RalriLioEditorState.setRotationModeIndicator(extra != null && !extra.isBlank()
            ? extra + "\n" + label
            : label.toString());
    }
  
    private static RalriLioEditorState.TransformSpace resolveTransformSpaceForStatus() {
       return getActiveTransformSpace();
    }
  
    private static String formatModeLabel(Mode mode) {
       if (mode == null) {
          return "None";
       }
       return switch (mode) {
          case TRANSLATE -> "Translate";
          case ROTATE -> "Rotate";
          case SCALE -> "Scale";
       };
    }
  
    /**
     * Names the camera's view of the NPC for the rotate status. NPC forward (+Z) and right (+X)
     * are turned by its YXZ Euler rotation and compared with the camera's forward by absolute dot
     * product. Both above 0.35 reads as diagonal, so a 45 degree view (about 0.707 each) is
     * diagonal, a straight-on view (1 and 0) is front/back, and a view along the NPC's flank is
     * side.
     */
    private static String computeRotationViewIndicator(class_310 mc) {
       if (mc == null) {
          return "Rotating: unknown";
       }
       RalriLioEntity npc = activeSession != null && activeSession.isActive()
           ? activeSession.getPrimaryNpc()
           : resolvePrimaryNpc(mc);
       if (npc == null || npc.getData() == null || npc.getData().transform() == null) {
          return "Rotating: unknown";
       }
  
       Vector3f cameraForward = new Vector3f(0.0F, 0.0F, -1.0F);
       mc.field_1773.method_19418().method_23767().transform(cameraForward);
       Vector3f npcForward = new Vector3f(0.0F, 0.0F, 1.0F);
       Vector3f npcRight = new Vector3f(1.0F, 0.0F, 0.0F);
       Float3 rot = npc.getData().transform().rot();
       Quaternionf npcQuat = new Quaternionf().rotationYXZ(
          (float) Math.toRadians(rot.y()),
          (float) Math.toRadians(rot.x()),
          (float) Math.toRadians(rot.z())
       );
       npcQuat.transform(npcForward);
       npcQuat.transform(npcRight);
  
       double frontBack = Math.abs(cameraForward.x * npcForward.x + cameraForward.y * npcForward.y + cameraForward.z * npcForward.z);
       double side = Math.abs(cameraForward.x * npcRight.x + cameraForward.y * npcRight.y + cameraForward.z * npcRight.z);
       String mode;
       if (frontBack > 0.35D && side > 0.35D) {
          mode = "diagonal";
       } else if (frontBack >= side) {
          mode = "front/back";
       } else {
          mode = "side";
       }
       return "Rotating: " + mode;
    }
  
       /**
        * Start rotation from a snapshot; no snapshot gives the identity rotation.
        */
       private static Quaternionf quatFromSnapshot(DragSnapshot snapshot) {
          if (snapshot == null) {
             return new Quaternionf();
          }
          return quatFromEulerDeg(snapshot.rotX(), snapshot.rotY(), snapshot.rotZ());
       }
      
      /**
       * XYZ Euler order, the same order eulerDegFromQuat decomposes in, so angles survive a round
       * trip.
       */
      private static Quaternionf quatFromEulerDeg(double xDeg, double yDeg, double zDeg) {
          return new Quaternionf().rotationXYZ(
             (float) Math.toRadians(xDeg),
             (float) Math.toRadians(yDeg),
             (float) Math.toRadians(zDeg)
          );
       }
      
      /**
       * Decomposes in XYZ order, converts to degrees and passes each angle through
       * class_3532.method_15393; a null rotation yields the values for zero angles.
       */
      private static Vector3f eulerDegFromQuat(Quaternionf q) {
          Vector3f euler = new Vector3f();
          if (q != null) {
             q.getEulerAnglesXYZ(euler);
          }
          return new Vector3f(
             class_3532.method_15393((float) Math.toDegrees(euler.x)),
             class_3532.method_15393((float) Math.toDegrees(euler.y)),
             class_3532.method_15393((float) Math.toDegrees(euler.z))
          );
       }
  
       // Picks whichever of the two equivalent XYZ Euler decompositions lies closer to the reference angles.
       private static Vector3f eulerDegFromQuatContinuous(Quaternionf q, Vector3f refDeg) {
         // Example: a primary of (10, 20, 30) has the alternate (190, 160, 210) before wrapping;
         // whichever is closer to refDeg by wrappedAngleDistSq is returned, which keeps the Euler
         // angles from flipping between ticks.
         Vector3f primary = eulerDegFromQuat(q);
         if (refDeg == null) {
            return primary;
         }
         Vector3f alt = new Vector3f(
            class_3532.method_15393(primary.x + 180.0f),
            class_3532.method_15393(180.0f - primary.y),
            class_3532.method_15393(primary.z + 180.0f)
         );
         float primaryDist = wrappedAngleDistSq(primary, refDeg);
         float altDist = wrappedAngleDistSq(alt, refDeg);
         boolean useAlt = altDist < primaryDist;
         RalriLioGizmoController.lastDecompWasAlt = useAlt;
         return useAlt ? alt : primary;
      }
  
         /**
          * Diagnostic trace of one decomposition, throttled to GIZMO_DEBUG_LOG_INTERVAL_MS unless
          * a delta exceeds 10 degrees. Every caller in this class passes zero deltas, so for them
          * only the throttle decides.
          */
         private static void logRotateDiagIfEnabled(String path, Quaternionf next, Vector3f ref,
                                                     Vector3f chosen, boolean wasAlt,
                                                     double da, double db, double dc) {
            if (!RalriLioEditorState.isGizmoDebugEnabled()) {
               return;
            }
            boolean isLarge = Math.abs(da) > 10.0 || Math.abs(db) > 10.0 || Math.abs(dc) > 10.0;
            long now = System.currentTimeMillis();
            boolean rateOk = now - lastGizmoDebugLogMs >= GIZMO_DEBUG_LOG_INTERVAL_MS;
            if (!isLarge && !rateOk) {
               return;
            }
           if (rateOk || isLarge) {
              lastGizmoDebugLogMs = now;
           }
           Vector3f primary = eulerDegFromQuat(next);
           RalriLioMod.LOGGER.info(
                 "ROT_DIAG [{}] ref=({},{},{}) primary=({},{},{}) "
                 + "chosen=({},{},{}) alt={} delta=({},{},{}){}",
                 path,
                 String.format(Locale.US, "%.2f", ref.x),
                 String.format(Locale.US, "%.2f", ref.y),
                 String.format(Locale.US, "%.2f", ref.z),
                 String.format(Locale.US, "%.2f", primary.x),
                 String.format(Locale.US, "%.2f", primary.y),
                 String.format(Locale.US, "%.2f", primary.z),
                 String.format(Locale.US, "%.2f", chosen.x),
                 String.format(Locale.US, "%.2f", chosen.y),
                 String.format(Locale.US, "%.2f", chosen.z),
                 wasAlt,
                  String.format(Locale.US, "%.4f", da),
                  String.format(Locale.US, "%.4f", db),
                  String.format(Locale.US, "%.4f", dc),
                  isLarge ? " <<< LARGE DELTA" : "");
          }
       
       /**
        * Squared distance between two Euler triples, each difference passed through
        * class_3532.method_15393 first; used to pick the decomposition nearest the reference.
        */
       private static float wrappedAngleDistSq(Vector3f a, Vector3f b) {
       float dx = class_3532.method_15393(a.x - b.x);
       float dy = class_3532.method_15393(a.y - b.y);
       float dz = class_3532.method_15393(a.z - b.z);
       return dx * dx + dy * dy + dz * dz;
    }
  
    /**
     * Turns a rotation given in camera space into world space as C × V × C⁻¹, so a roll about
     * camera Z becomes the same roll about the camera's forward line in the world. Missing inputs
     * give the identity rotation.
     */
    private static Quaternionf viewToWorldRotation(class_310 mc, Quaternionf viewRotation) {
       if (mc == null || viewRotation == null) {
          return new Quaternionf();
       }
       Quaternionf cameraRotation = mc.field_1773.method_19418().method_23767();
       return new Quaternionf(cameraRotation)
           .mul(viewRotation)
           .mul(new Quaternionf(cameraRotation).conjugate());
    }

      /**
       * Applies one scale step from horizontal travel since lastMouseX. The multiplier exp(dx ×
       * 0.01) is folded into scaleAccum, and with snapping only changes of the snapped total are
       * sent. Linked scaling without an axis becomes a linked overall multiplier; with an axis it
       * scales just that axis.
       */
      private static void tickScale(class_310 mc, double mouseX) {
         double dx = mouseX - lastMouseX;
         // Horizontal movement under 0.01 is ignored.
         if (Math.abs(dx) < 0.01D) {
            return;
         }
         double multiplier = Math.exp(dx * SCALE_SENSITIVITY);
         if (Math.abs(multiplier - 1.0D) < SCALE_EPSILON) {
            return;
         }
         boolean snap = isSnapActive(mc);
         scaleAccum *= multiplier;
         double sendMult;
         // Snap example with step 0.1: scaleAccum 1.12 snaps to 1.1 and sends 1.1 / 1.0; a later
         // 1.16 snaps to 1.2 and sends 1.2 / 1.1 ≈ 1.0909, so the product of all sends equals the
         // snapped total.
         if (snap) {
            double snapped = snapMultiplier(scaleAccum, getScaleSnapStep());
            double delta = snapped / scaleLastSnap;
            if (Math.abs(delta - 1.0D) < SCALE_EPSILON) {
               return;
            }
            scaleLastSnap = snapped;
            sendMult = delta;
         } else {
            scaleLastSnap = scaleAccum;
            sendMult = multiplier;
            if (Math.abs(sendMult - 1.0D) < SCALE_EPSILON) {
               return;
            }
         }
  
         Axis applied = dragAxis;
         boolean linked = RalriLioEditorState.isScaleLinked();
         // Linked scaling with a picked axis overrides the link for that axis; linked scaling with
         // no axis scales overall.
         boolean axisOverride = linked && applied != Axis.NONE;
         boolean scaleOverall = linked && !axisOverride;
         if (scaleOverall) {
            applied = Axis.NONE;
         }
  
         double sx = 1.0D;
         double sy = 1.0D;
         double sz = 1.0D;
         boolean useLocalSpace = isUsingLocalSpaceForDrag();
         // Local space changes just the picked component; global space spreads the change over the
         // local axes through mapGlobalAxisScaleToLocal.
         if (scaleOverall || applied == Axis.NONE) {
            sx = sendMult;
            sy = sendMult;
            sz = sendMult;
         } else if (useLocalSpace) {
            if (applied == Axis.X) {
               sx = sendMult;
            } else if (applied == Axis.Y) {
               sy = sendMult;
            } else if (applied == Axis.Z) {
               sz = sendMult;
            }
         } else {
            double[] globalMult = mapGlobalAxisScaleToLocal(applied, sendMult);
            sx = globalMult[0];
            sy = globalMult[1];
            sz = globalMult[2];
         }
  
         sendEditOperation(Mode.SCALE, applied, sx, sy, sz, scaleOverall);
         maybeLogScaleDebug(mc, linked, applied, multiplier, sendMult, sx, sy, sz);
      }

   /**
    * Rotate debug overlay, refreshed on every call and logged at most once per
    * GIZMO_DEBUG_LOG_INTERVAL_MS; turning debug off clears the overlay.
    */
   private static void maybeLogRotateDebug(class_310 mc, Axis appliedAxis, double absDx, double absDy, double dx, double dy, double pitchDelta, double yawDelta, double rollDelta) {
      if (!RalriLioEditorState.isGizmoDebugEnabled() || !dragging || currentMode != Mode.ROTATE) {
         if (!RalriLioEditorState.isGizmoDebugEnabled()) {
            RalriLioEditorState.setGizmoDebug(null);
         }
         return;
      }
      // For free drags, dominant names the larger mouse direction.
      String dominant = appliedAxis == Axis.NONE ? (absDx >= absDy ? "horizontal" : "vertical") : "axis_" + appliedAxis.name().toLowerCase(Locale.ROOT);
      String rotateMode = rotationMode != null ? rotationMode.name().toLowerCase(Locale.ROOT) : "n/a";
      String overlay = String.format(
         Locale.US,
         "Rot dbg: %s/%s rot=(%.1f,%.1f,%.1f) d=(%.2f,%.2f,%.2f) ang=%.1f",
         appliedAxis == Axis.NONE ? "free" : "axis",
         rotateMode,
         rotateLastEulerDeg != null ? rotateLastEulerDeg.x : 0.0F,
         rotateLastEulerDeg != null ? rotateLastEulerDeg.y : 0.0F,
         rotateLastEulerDeg != null ? rotateLastEulerDeg.z : 0.0F,
         pitchDelta,
         yawDelta,
         rollDelta,
         Math.toDegrees(rotateAngularAccum)
      );
      RalriLioEditorState.setGizmoDebug(overlay);
      long now = System.currentTimeMillis();
      if (now - lastGizmoDebugLogMs < GIZMO_DEBUG_LOG_INTERVAL_MS) {
         return;
      }
      lastGizmoDebugLogMs = now;
      RalriLioMod.LOGGER.info(
         "GIZMO_DEBUG rotate axis={} mode={}/{} dominant={} dx={} dy={} delta=({},{},{})",
         appliedAxis,
         appliedAxis == Axis.NONE ? "free2d" : "axis",
         rotateMode,
         dominant,
         String.format(Locale.US, "%.4f", dx),
         String.format(Locale.US, "%.4f", dy),
         String.format(Locale.US, "%.5f", pitchDelta),
         String.format(Locale.US, "%.5f", yawDelta),
         String.format(Locale.US, "%.5f", rollDelta)
      );
   }

   /**
    * Translate debug overlay and log. The log also prints the determinant signs of the gizmo basis
    * and of the rendered entity matrix, so a mirrored basis shows up as a sign mismatch.
    */
   private static void maybeLogTranslateDebug(class_310 mc, Axis activeAxis, class_243 axisDirUsed, class_243 deltaWorld) {
      if (!RalriLioEditorState.isGizmoDebugEnabled() || !dragging || currentMode != Mode.TRANSLATE) {
         if (!RalriLioEditorState.isGizmoDebugEnabled()) {
            RalriLioEditorState.setGizmoDebug(null);
         }
         return;
      }
      RalriLioEntity npc = resolveActiveNpc(mc);
      if (npc == null) {
         return;
      }
      DragSnapshot snapshot = captureSnapshot(npc, dragTargetType, dragTargetId);
      String overlay = String.format(
         Locale.US,
         "Pos dbg: axis=%s pos=(%.2f,%.2f,%.2f) d=(%.4f,%.4f,%.4f)",
         activeAxis,
         snapshot != null ? snapshot.posX() : 0.0,
         snapshot != null ? snapshot.posY() : 0.0,
         snapshot != null ? snapshot.posZ() : 0.0,
         deltaWorld.field_1352,
         deltaWorld.field_1351,
         deltaWorld.field_1350
      );
      RalriLioEditorState.setGizmoDebug(overlay);
      long now = System.currentTimeMillis();
      if (now - lastGizmoDebugLogMs < GIZMO_DEBUG_LOG_INTERVAL_MS) {
         return;
      }
      lastGizmoDebugLogMs = now;
      GizmoFrame frame = computeGizmoFrame(npc, dragTargetType, dragTargetId, 1.0f);
      class_243 axisX = frame != null ? frame.axisX() : class_243.field_1353;
      class_243 axisY = frame != null ? frame.axisY() : class_243.field_1353;
      class_243 axisZ = frame != null ? frame.axisZ() : class_243.field_1353;
      double gizmoDetSign = basisDeterminantSign(axisX, axisY, axisZ);
      double renderDetSign = computeRenderBasisSign(npc);
      class_243 worldAxis = activeAxis != null && activeAxis != Axis.NONE ? axisToWorld(activeAxis) : class_243.field_1353;
      // World delta restated in model units by dividing by 1/16.
      class_243 modelDelta = new class_243(
         deltaWorld.field_1352 / MODEL_UNIT,
         deltaWorld.field_1351 / MODEL_UNIT,
         deltaWorld.field_1350 / MODEL_UNIT
      );
      RalriLioMod.LOGGER.info(
         "GIZMO_DEBUG translate axis={} pos=({},{},{}) localBasis={} renderDet={} gizmoDet={} dragAxisUsed={} deltaWorld={} deltaModel={}",
         activeAxis,
         String.format(Locale.US, "%.2f", snapshot != null ? snapshot.posX() : 0.0),
         String.format(Locale.US, "%.2f", snapshot != null ? snapshot.posY() : 0.0),
         String.format(Locale.US, "%.2f", snapshot != null ? snapshot.posZ() : 0.0),
         getActiveTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL,
         renderDetSign,
         gizmoDetSign,
         formatVec(axisDirUsed),
         formatVec(deltaWorld),
         formatVec(modelDelta)
      );
   }

   /**
    * Scale debug: shows the target's current scale and the value it would reach when multiplied by
    * the sent multipliers.
    */
   private static void maybeLogScaleDebug(class_310 mc, boolean linked, Axis appliedAxis, double rawMult, double sendMult, double sx, double sy, double sz) {
      if (!RalriLioEditorState.isGizmoDebugEnabled() || !dragging || currentMode != Mode.SCALE) {
         if (!RalriLioEditorState.isGizmoDebugEnabled()) {
            RalriLioEditorState.setGizmoDebug(null);
         }
         return;
      }
      RalriLioEntity npc = resolveActiveNpc(mc);
      if (npc == null) {
         return;
      }
      DragSnapshot snapshot = captureSnapshot(npc, dragTargetType, dragTargetId);
      if (snapshot == null) {
         return;
      }
      double beforeX = snapshot.scaleX();
      double beforeY = snapshot.scaleY();
      double beforeZ = snapshot.scaleZ();
      double afterX = beforeX * sx;
      double afterY = beforeY * sy;
      double afterZ = beforeZ * sz;
      String overlay = String.format(
         Locale.US,
         "Scale dbg: link=%s axis=%s tgt=%s raw=%.4f send=%.4f s=(%.3f,%.3f,%.3f)->(%.3f,%.3f,%.3f)",
         linked ? "on" : "off",
         appliedAxis,
         dragTargetType,
         rawMult,
         sendMult,
         beforeX,
         beforeY,
         beforeZ,
         afterX,
         afterY,
         afterZ
      );
      RalriLioEditorState.setGizmoDebug(overlay);
      long now = System.currentTimeMillis();
      if (now - lastGizmoDebugLogMs < GIZMO_DEBUG_LOG_INTERVAL_MS) {
         return;
      }
      lastGizmoDebugLogMs = now;
      RalriLioMod.LOGGER.info(
         "GIZMO_DEBUG scale linked={} axis={} target={} rawMult={} sendMult={} mult=({},{},{}) scale=({},{},{}) -> ({},{},{})",
         linked,
         appliedAxis,
         dragTargetType,
         String.format(Locale.US, "%.5f", rawMult),
         String.format(Locale.US, "%.5f", sendMult),
         String.format(Locale.US, "%.5f", sx),
         String.format(Locale.US, "%.5f", sy),
         String.format(Locale.US, "%.5f", sz),
         String.format(Locale.US, "%.5f", beforeX),
         String.format(Locale.US, "%.5f", beforeY),
         String.format(Locale.US, "%.5f", beforeZ),
         String.format(Locale.US, "%.5f", afterX),
         String.format(Locale.US, "%.5f", afterY),
         String.format(Locale.US, "%.5f", afterZ)
      );
   }

    /**
     * Rebuilds the entity's render matrix (position, global transform, vanilla base) and returns
     * the sign of its 3x3 determinant: -1 for a mirrored basis, 0 for a degenerate or missing one.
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

    /**
     * Base transform that vanilla-style models are drawn under: end crystals, boat-like models,
     * and the player base for everything else. computePivotWorld, computeGizmoFrame and the frame
     * helpers call it before any part transform.
     */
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
        // A (-1, -1, 1) factor equals a 180 degree turn about Z, which is how subTargetParentBasis
        // accounts for this step.
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_22905(VANILLA_PLAYER_MODEL_SCALE, VANILLA_PLAYER_MODEL_SCALE, VANILLA_PLAYER_MODEL_SCALE);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
    }

    private static void applyEndCrystalBaseTransform(class_4587 matrices) {
        // End crystal base: a uniform factor of 2 and a Y shift, with no rotation.
        matrices.method_22905(2.0F, 2.0F, 2.0F);
        matrices.method_46416(0.0F, -0.5F, 0.0F);
    }

    private static void applyBoatBaseTransform(class_4587 matrices) {
        // Boat base: a shift, a 180 degree turn, the (-1, -1, 1) flip, then a 90 degree turn;
        // subTargetParentBasis reproduces these turns with quaternions.
        matrices.method_46416(0.0F, 0.375F, 0.0F);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(90.0F));
    }

    /**
     * Sign of the determinant of the upper-left 3x3 part; 0 when it is not finite or smaller than
     * 1e-6.
     */
    private static double basisDeterminantSign(Matrix4f matrix) {
        if (matrix == null) {
            return 0.0;
        }
        Matrix3f basis = new Matrix3f();
        matrix.get3x3(basis);
        float det = basis.determinant();
        if (!Float.isFinite(det) || Math.abs(det) < 1.0E-6F) {
            return 0.0;
        }
        return Math.signum(det);
    }

    /**
     * Sign of the determinant of the three axis vectors; 0 for a missing axis or a determinant
     * below 1e-9.
     */
    private static double basisDeterminantSign(class_243 axisX, class_243 axisY, class_243 axisZ) {
        if (axisX == null || axisY == null || axisZ == null) {
            return 0.0;
        }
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
        return String.format(Locale.US, "(%.3f,%.3f,%.3f)", value.field_1352, value.field_1351, value.field_1350);
    }

    /**
     * Formats a snapshot for the GIZMO_APPLY debug line.
     */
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

    /**
     * Convenience form without linked overall scaling.
     */
    private static void sendEditOperation(Mode mode, Axis axis, double a, double b, double c) {
        sendEditOperation(mode, axis, a, b, c, false);
    
}

    /**
     * Sends one incremental edit for the current drag, or for the current target when no drag
     * runs. Translate deltas for sub-targets are re-expressed along the sub-target's local axes,
     * rotate deltas on player-model sub-targets get X and Y negated, and linked overall scaling
     * switches the mode byte to EDIT_MODE_SCALE_LINKED_MULT. The local prediction is applied
     * before any packet is sent.
     */
    private static void sendEditOperation(Mode mode, Axis axis, double a, double b, double c,
                                          boolean scaleOverall) {
        if (activeEntityId <= 0) {
            return;
        }

        TargetType targetType = dragging ? dragTargetType : currentTargetType;
        String targetId = dragging ? dragTargetId : currentTargetId;

        List<UUID> targets = dragging ? dragTargetNpcIds : resolveTargetNpcIds();
        boolean multi = targets.size() > 1;

        double sendA = a;
        double sendB = b;
        double sendC = c;

        // Sub-target positions are stored in their own axes, so a world delta is projected onto
        // the sub-target frame; when that frame cannot be built, the world delta is sent as it is.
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

        if (mode == Mode.ROTATE
            && (targetType == TargetType.POSE_PART || targetType == TargetType.BONE || targetType == TargetType.EQUIPMENT)
            && shouldInvertPlayerPoseBoneAxes()) {
            sendA = -sendA;
            sendB = -sendB;
        }

        byte modeId = mode.id();
        if (mode == Mode.SCALE && scaleOverall) {
            modeId = EDIT_MODE_SCALE_LINKED_MULT;
        }

        // Debug only: logs the before and after values that applyDeltaToSnapshot predicts.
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
        applyPredictionForEditOperation(mode, sendA, sendB, sendC, scaleOverall,
                targetType, targetId, targets, applyMode);

        // Multi-target: RELATIVE mode sends the same delta to all NPCs in one packet. Otherwise
        // each NPC gets its own delta that brings it to the primary's result, and only when
        // nothing could be sent does the single primary packet follow.
        if (multi) {
            if (applyMode == RalriLioEditorState.ApplyMode.RELATIVE) {
                sendMultiDeltaOperation(targets, targetType, targetId, modeId, axis, sendA, sendB, sendC);
                return;
            }
            if (sendPerTargetAbsoluteDelta(targets, targetType, targetId, modeId, mode, axis, sendA, sendB, sendC, scaleOverall)) {
                return;
            }
        }

        // Single edit: the delta goes in the first three doubles, the absolute fields are zero,
        // scale is one, and the final flag is false.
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
     * Bend hinge bones clamp their rotation through RiggedBoneRotationConstraints; other targets
     * pass through unchanged.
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
     * Same clamp applied to the rotation of a snapshot; the other fields are copied.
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
     * Sends a global rotation as an absolute set. Every target NPC found within 256 of the camera
     * gets the rotation predicted at once, but the packet goes only to the primary, carrying the
     * start snapshot's position and scale with the new Euler angles and a false final flag.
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
                EDIT_MODE_SET_ABSOLUTE,
                Axis.NONE.id(),
                0.0, 0.0, 0.0,
                snap.posX(), snap.posY(), snap.posZ(),
                rotEulerDeg.x, rotEulerDeg.y, rotEulerDeg.z,
                snap.scaleX(), snap.scaleY(), snap.scaleZ(),
                false
        ));
    
}

    /**
     * Absolute rotation for a sub-target. The clamp runs before prediction and the packet, so the
     * preview and the server get the same constrained angles.
     */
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
                EDIT_MODE_SET_ABSOLUTE,
                Axis.NONE.id(),
                0.0, 0.0, 0.0,
                snap.posX(), snap.posY(), snap.posZ(),
                rotEulerDeg.x, rotEulerDeg.y, rotEulerDeg.z,
                snap.scaleX(), snap.scaleY(), snap.scaleZ(),
                false
        ));
    
}

    /**
     * Absolute set of a whole snapshot for the drag target, clamped for bend hinges, with the
     * final flag true; used by commit and revert.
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
            EDIT_MODE_SET_ABSOLUTE,
            Axis.NONE.id(),
            0.0, 0.0, 0.0,
            snapshot.posX(), snapshot.posY(), snapshot.posZ(),
            snapshot.rotX(), snapshot.rotY(), snapshot.rotZ(),
            snapshot.scaleX(), snapshot.scaleY(), snapshot.scaleZ(),
            true
        ));
    
}

    /**
     * Sets one NPC's linked scale; non-finite values are never sent.
     */
    private static void sendLinkedScaleAbsolute(UUID npcId, double linkedScale) {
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
        // As in single delta packets, the absolute fields are zero and the scale fields one.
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

            // NPCs not found within 256 of the camera, or without a snapshot, are skipped.
            double sendA = 0.0;
            double sendB = 0.0;
            double sendC = 0.0;
            switch (mode) {
                case TRANSLATE -> {
                    // Example: a primary at x 10 units receives a 0.125 world step, so its result
                    // is 12 units; a follower at 4 units is sent (12 - 4) × 0.0625 = 0.5 world,
                    // which puts every NPC at 12.
                    double dxUnits = primaryTarget.posX() - snapshot.posX();
                    double dyUnits = primaryTarget.posY() - snapshot.posY();
                    double dzUnits = primaryTarget.posZ() - snapshot.posZ();
                    sendA = dxUnits * MODEL_UNIT;
                    sendB = dyUnits * MODEL_UNIT;
                    sendC = dzUnits * MODEL_UNIT;
                }
                case ROTATE -> {
                    // Rotation differences are passed through class_3532.method_15393 before
                    // sending.
                    sendA = class_3532.method_15393((float) (primaryTarget.rotX() - snapshot.rotX()));
                    sendB = class_3532.method_15393((float) (primaryTarget.rotY() - snapshot.rotY()));
                    sendC = class_3532.method_15393((float) (primaryTarget.rotZ() - snapshot.rotZ()));
                }
                // Scale sends the ratio of the primary's result to this NPC's current value; a
                // zero current value sends 1 so nothing is divided by zero.
                case SCALE -> {
                    if (scaleOverall) {
                        double base = snapshot.linkedScale();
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

    /**
     * Predicts a snapshot after a delta, in the units sendEditOperation uses. Translate divides
     * world deltas by 1/16 (0.125 becomes +2 units), rotate adds degrees, and scale multiplies per
     * axis or, for overall scaling, multiplies the linked scale by the mean of a, b and c.
     */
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
                    snapshot.posX() + (a / MODEL_UNIT),
                    snapshot.posY() + (b / MODEL_UNIT),
                    snapshot.posZ() + (c / MODEL_UNIT),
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
     * Sends each NPC its snapshot as an absolute set with the final flag true, plus its linked
     * scale for global targets. NPCs not found within 256 of the camera are skipped.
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
                EDIT_MODE_SET_ABSOLUTE,
                Axis.NONE.id(),
                0.0, 0.0, 0.0,
                snapshot.posX(), snapshot.posY(), snapshot.posZ(),
                snapshot.rotX(), snapshot.rotY(), snapshot.rotZ(),
                snapshot.scaleX(), snapshot.scaleY(), snapshot.scaleZ(),
                true
            ));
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
     * Changing mode clears the axis lock and manual override, and during a drag also the drag
     * axis; the indicator is refreshed even when the mode is unchanged.
     */
    private static void setMode(Mode mode) {
        if (mode == null) return;
        if (currentMode != mode) {
            currentMode = mode;
            axisLock = Axis.NONE;
            dragManualAxisOverride = false;
            dragAxis = dragging ? Axis.NONE : dragAxis;
        }
        refreshViewportIndicator();
    }

    /**
     * Toggles between GLOBAL and BONE; no effect while dragging.
     */
    private static void cycleTargetType() {
        if (dragging) return;
        if (currentTargetType == TargetType.GLOBAL) {
            setTarget(TargetType.BONE, currentTargetId);
        } else {
            setTarget(TargetType.GLOBAL, "");
        }
    }

    /**
     * Moves the target id by dir within its list, wrapping: from head (index 0) with dir -1 it
     * goes to leg_r (index 5). GLOBAL has no ids and is left alone; bones use the NPC's boneCycle,
     * and an empty cycle gives a blank id.
     */
    private static void cycleTargetId(int dir) {
        if (dragging) return;
        if (currentTargetType == TargetType.POSE_PART) {
            posePartIndex = wrapIndex(posePartIndex + dir, POSE_PART_IDS.length);
            currentTargetId = POSE_PART_IDS[posePartIndex];
        } else if (currentTargetType == TargetType.EQUIPMENT) {
            equipmentIndex = wrapIndex(equipmentIndex + dir, EQUIPMENT_SLOT_IDS.length);
            currentTargetId = EQUIPMENT_SLOT_IDS[equipmentIndex];
        } else if (currentTargetType == TargetType.BONE) {
            class_310 client = class_310.method_1551();
            RalriLioEntity npc = resolvePrimaryNpc(client);
            ensureBoneCycle(npc);
            if (boneCycle.isEmpty()) {
                currentTargetId = "";
            } else {
                boneIndex = wrapIndex(boneIndex + dir, boneCycle.size());
                currentTargetId = boneCycle.get(boneIndex);
            }
        }
    }

    /**
     * Sets the current target. Pose parts and equipment accept only listed ids and keep the
     * previous index for an unknown one; bones accept any non-blank id but are then snapped to an
     * entry of the rebuilt boneCycle when it has one.
     */
    private static void setTarget(TargetType type, String id) {
        if (type == null) return;
        currentTargetType = type;
        if (type == TargetType.GLOBAL) {
            currentTargetId = "";
        } else if (type == TargetType.POSE_PART) {
            int idx = indexOf(POSE_PART_IDS, id);
            posePartIndex = idx >= 0 ? idx : posePartIndex;
            posePartIndex = wrapIndex(posePartIndex, POSE_PART_IDS.length);
            currentTargetId = POSE_PART_IDS[posePartIndex];
        } else if (type == TargetType.EQUIPMENT) {
            int idx = indexOf(EQUIPMENT_SLOT_IDS, id);
            equipmentIndex = idx >= 0 ? idx : equipmentIndex;
            equipmentIndex = wrapIndex(equipmentIndex, EQUIPMENT_SLOT_IDS.length);
            currentTargetId = EQUIPMENT_SLOT_IDS[equipmentIndex];
        } else if (type == TargetType.BONE) {
            if (!isBlank(id)) {
                currentTargetId = id;
            }
            class_310 client = class_310.method_1551();
            RalriLioEntity npc = resolvePrimaryNpc(client);
            ensureBoneCycle(npc);
            if (!boneCycle.isEmpty()) {
                int idx = boneCycle.indexOf(currentTargetId);
                boneIndex = idx >= 0 ? idx : boneIndex;
                boneIndex = wrapIndex(boneIndex, boneCycle.size());
                currentTargetId = boneCycle.get(boneIndex);
            }
        }
    }

    /**
     * Follows the editor selection into the target id, but only when the selection is of the same
     * kind as the current target type. It never changes the type, and does nothing during a drag
     * or for GLOBAL.
     */
    private static void syncTargetFromSelection(class_310 client) {
        if (dragging) return;
        if (currentTargetType == TargetType.GLOBAL) {
            return;
        }
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selection == null) return;
        RalriLioSelectionManager.SelectionType type = selection.getSelectedType();
        if (type == null || type == RalriLioSelectionManager.SelectionType.NPC) {
            return;
        }
        String id = selection.getPrimaryId();
        TargetType mappedType = switch (type) {
            case PART -> TargetType.POSE_PART;
            case BONE -> TargetType.BONE;
            case EQUIPMENT -> TargetType.EQUIPMENT;
            default -> null;
        };
        if (mappedType == null) return;
        if (mappedType != currentTargetType) {
            return;
        }
        // Skips a selection that was already applied.
        if (type == lastSelectionType && (id == null ? lastSelectionId == null : id.equals(lastSelectionId))) {
            return;
        }
        lastSelectionType = type;
        lastSelectionId = id;
        setTarget(mappedType, id);
    }

    /**
     * Rebuilds boneCycle for the NPC's model when the model id, the registry object or, for player
     * models, the cloak setting changed. Custom models list node pose keys or bones, player models
     * list registry bones without the cloak when the cape is off, and other models list mob parts.
     * The current bone id is kept if it is still listed, otherwise the first entry is chosen.
     */
    private static void ensureBoneCycle(RalriLioEntity npc) {
        if (npc == null) {
            boneCycle.clear();
            boneIndex = 0;
            lastBoneModelId = null;
            lastBoneRegistry = null;
            lastCloakEnabled = false;
            return;
        }
        RalriLioData data = npc.getData();
        boolean cloakEnabled = isCloakEnabled(data);
        String modelId = data.model().entityId();
        if (modelId == null || modelId.isBlank()) {
            boneCycle.clear();
            boneIndex = 0;
            lastBoneModelId = null;
            lastBoneRegistry = null;
            lastCloakEnabled = cloakEnabled;
            return;
        }

        boolean playerModel = isPlayerModel(data);
        boolean customModel = isCustomModel(data);
        Object registryIdentity = null;
        if (customModel) {
            CustomModelDefinition model = CustomModelManager.getModel(modelId).orElse(null);
            // A model or registry that cannot be found leaves the existing list in place and only
            // records the model id.
            if (model == null) {
                lastBoneModelId = modelId;
                lastBoneRegistry = null;
                lastCloakEnabled = cloakEnabled;
                return;
            }
            registryIdentity = model;
            // Registry identity is compared by reference, so a reloaded registry object rebuilds
            // the list.
            if (modelId.equals(lastBoneModelId)
                    && registryIdentity == lastBoneRegistry
                    && !boneCycle.isEmpty()) {
                return;
            }
            boneCycle.clear();
            if (model.isBlockbench() && model.getNodeCount() > 0) {
                for (String root : model.getNodeRoots()) {
                    appendBlockbenchNodes(model, root, boneCycle);
                }
            } else {
                for (String root : model.getRoots()) {
                    appendCustomBones(model, root, boneCycle);
                }
            }
        } else if (playerModel) {
            BoneRegistry registry = BoneRegistryManager.getRegistry(modelId).orElse(null);
            if (registry == null) {
                lastBoneModelId = modelId;
                lastBoneRegistry = null;
                lastCloakEnabled = cloakEnabled;
                return;
            }
            registryIdentity = registry;
            if (modelId.equals(lastBoneModelId)
                    && registryIdentity == lastBoneRegistry
                    && !boneCycle.isEmpty()
                    && cloakEnabled == lastCloakEnabled) {
                return;
            }
            boneCycle.clear();
            for (String root : registry.getRoots()) {
                appendBones(registry, root, boneCycle);
            }
            if (!cloakEnabled) {
                boneCycle.removeIf("cloak"::equals);
            }
        } else {
            MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
            if (registry == null) {
                lastBoneModelId = modelId;
                lastBoneRegistry = null;
                lastCloakEnabled = cloakEnabled;
                return;
            }
            registryIdentity = registry;
            if (modelId.equals(lastBoneModelId)
                    && registryIdentity == lastBoneRegistry
                    && !boneCycle.isEmpty()) {
                return;
            }
            boneCycle.clear();
            for (String root : registry.getDisplayRoots()) {
                appendMobBones(registry, root, boneCycle);
            }
        }

        lastBoneModelId = modelId;
        lastBoneRegistry = registryIdentity;
        lastCloakEnabled = cloakEnabled;

        if (boneCycle.isEmpty()) {
            return;
        }
        int idx = boneCycle.indexOf(currentTargetId);
        boneIndex = idx >= 0 ? idx : 0;
        currentTargetId = boneCycle.get(boneIndex);
    }

    /**
     * Depth-first, parent before children: a root with children a and b, where a has a child c,
     * yields root, a, c, b.
     */
    private static void appendBones(BoneRegistry registry, String boneId, List<String> out) {
        if (registry == null || boneId == null) return;
        out.add(boneId);
        for (String child : registry.getChildren(boneId)) {
            appendBones(registry, child, out);
        }
    }

    private static void appendMobBones(MobModelPartRegistry registry, String boneId, List<String> out) {
        if (registry == null || boneId == null) return;
        out.add(boneId);
        for (String child : registry.getChildren(boneId)) {
            appendMobBones(registry, child, out);
        }
    }

    private static void appendCustomBones(CustomModelDefinition model, String boneId, List<String> out) {
        if (model == null || boneId == null) return;
        out.add(boneId);
        for (String child : model.getChildren(boneId)) {
            appendCustomBones(model, child, out);
        }
    }

    /**
     * Nodes without a pose key are left out, but their children are still visited.
     */
    private static void appendBlockbenchNodes(CustomModelDefinition model, String nodeId, List<String> out) {
        if (model == null || nodeId == null) return;
        CustomModelDefinition.CustomNode node = model.getNode(nodeId).orElse(null);
        if (node == null) return;
        String poseKey = CustomModelTransforms.getBlockbenchNodePoseKey(node);
        if (!isBlank(poseKey)) {
            out.add(poseKey);
        }
        for (String child : node.getChildren()) {
            appendBlockbenchNodes(model, child, out);
        }
    }

    /**
     * Wraps into 0..size-1: -1 with size 6 gives 5 and 7 gives 1; size 0 gives 0.
     */
    private static int wrapIndex(int value, int size) {
        if (size <= 0) return 0;
        int mod = value % size;
        return mod < 0 ? mod + size : mod;
    }

    private static int indexOf(String[] values, String value) {
        if (values == null || value == null) return -1;
        for (int i = 0; i < values.length; i++) {
            if (value.equals(values[i])) {
                return i;
            }
        }
        return -1;
    }

    private static String describeTarget() {
        return currentTargetType.name().toLowerCase() + ":" + (currentTargetId == null ? "" : currentTargetId);
    }

    private static boolean isCurrentBendHingeTarget() {
        return isBendHingeTarget(currentTargetType, currentTargetId);
    }

    /**
     * Bend hinges exist only for BONE targets.
     */
    private static boolean isBendHingeTarget(TargetType targetType, String targetId) {
        return targetType == TargetType.BONE && RiggedBoneRotationConstraints.isBendHingeBone(targetId);
    }

    private static boolean isBendHingeTarget(TransformTarget target) {
        return target != null
                && target.type() == TransformTarget.TargetType.BONE
                && RiggedBoneRotationConstraints.isBendHingeBone(target.id());
    }

    private static boolean isBendHingeRotateSession(TransformSession session) {
        return session != null
                && (session.getMode() == TransformSession.Mode.ROTATE_VIEW
                || session.getMode() == TransformSession.Mode.ROTATE_TRACKBALL)
                && isBendHingeTarget(session.getTarget());
    }

    /**
     * Bend hinge rotation is limited to local X. Sets the lock and manual override, gives a
     * running legacy drag a temporary LOCAL space with resampled baselines, and constrains any
     * active session to local X.
     */
    private static void forceBendHingeRotateAxis(class_310 client, double mouseX, double mouseY) {
        axisLock = Axis.X;
        dragManualAxisOverride = true;
        if (dragging) {
            dragAxis = Axis.X;
            dragTemporarySpace = RalriLioEditorState.TransformSpace.LOCAL;
            dragSpaceTemporary = true;
            resampleDragState();
        }
        if (activeSession != null && activeSession.isActive()) {
            activeSession.setAxisConstraint(
                    AxisConstraint.local(AxisConstraint.Axis.X),
                    mouseX,
                    mouseY,
                    client);
        }
        refreshViewportIndicator();
    }

    /**
     * Axis key outside a session. Example for X: a press with no lock locks X; a second press
     * within 300 ms toggles the transform space (the temporary one during a drag, the default one
     * otherwise) and keeps the lock; a later press after the window clears the lock. A different
     * axis key switches the lock straight to that axis. In ROTATE mode on a bend hinge target the
     * key only re-forces local X.
     */
    private static void handleAxisKey(Axis axis) {
        if (axis == null) return;
        if (currentMode == Mode.ROTATE && isCurrentBendHingeTarget()) {
            class_310 mc = class_310.method_1551();
            forceBendHingeRotateAxis(mc, getScaledMouseX(mc), getScaledMouseY(mc));
            return;
        }
        long now = System.currentTimeMillis();
        // A second press of the same axis key within 300 ms counts as a double tap
        boolean isDoubleTap = axis == lastAxisKeyPressed && (now - lastAxisKeyTimeMs) <= AXIS_DOUBLE_TAP_MS;
        lastAxisKeyPressed = axis;
        lastAxisKeyTimeMs = now;

        if (isDoubleTap && axisLock == axis) {
            if (dragging) {
                toggleTemporaryTransformSpace();
            } else {
                RalriLioEditorState.toggleDefaultTransformSpace();
            }
            applyAxisLockToDrag();
            refreshViewportIndicator();
            return;
        }

        if (axisLock != axis) {
            axisLock = axis;
            dragManualAxisOverride = true;
            applyAxisLockToDrag();
            refreshViewportIndicator();
            return;
        }
        axisLock = Axis.NONE;
        dragManualAxisOverride = false;
        applyAxisLockToDrag();
        refreshViewportIndicator();
    }

    /**
     * Mode keys drop any axis lock; a running drag also loses its axis and temporary space and
     * resamples its baselines.
     */
    private static void clearAxisLockForModeKey() {
        if (axisLock != Axis.NONE || dragManualAxisOverride) {
            axisLock = Axis.NONE;
            dragManualAxisOverride = false;
            dragAxis = dragging ? Axis.NONE : dragAxis;
            if (dragging) {
                resampleDragState();
            }
        }
        if (dragging) {
            dragTemporarySpace = null;
            dragSpaceTemporary = false;
        }
        refreshViewportIndicator();
    }

    /**
     * State of the primary modifier, read through RalriLioInputModifiers from the window handle.
     */
    private static boolean isControlDown() {
        long handle = class_310.method_1551().method_22683().method_4490();
        return RalriLioInputModifiers.isPrimaryModifierDown(handle);
    }

    private static boolean isAltDown() {
        long handle = class_310.method_1551().method_22683().method_4490();
        return GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
    }

    /**
     * Alt reset: cancels any session, then for every selected NPC and every linked target,
     * mirrored ones included, sends an absolute set that resets one component. The key counts as
     * handled even when nothing needed resetting.
     */
    private static boolean handleResetTransform(ResetComponent component) {
        class_310 mc = class_310.method_1551();
        if (!isEditorActive(mc)) return false;

        RalriLioEntity primaryNpc = resolvePrimaryNpc(mc);
        if (primaryNpc == null) return false;

        if (activeSession != null && activeSession.isActive()) {
            activeSession.cancel(mc);
            activeSession = null;
            mouseSessionActive = false;
            sessionRotatePending = false;
        }

        TransformTarget primaryTarget = new TransformTarget(
                TransformTarget.TargetType.values()[currentTargetType.id()],
                currentTargetId != null ? currentTargetId : "");

        List<TransformSession.LinkedTarget> linkedTargets = resolveLinkedTargets(primaryTarget);
        List<UUID> npcIds = resolveTargetNpcIds();
        if (npcIds.isEmpty()) return false;

        // NPC lookups here are centred on the player entity rather than on the camera.
        class_243 cameraPos = mc.field_1724 != null
                ? new class_243(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321())
                : class_243.field_1353;

        int sent = 0;
        for (UUID npcId : npcIds) {
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(mc.field_1687, npcId, cameraPos, 256.0);
            if (npc == null || npc.getData() == null) continue;
            for (TransformSession.LinkedTarget linked : linkedTargets) {
                if (sendResetForTarget(npc, linked.target(), component)) {
                    sent++;
                }
            }
        }

        RalriLioMod.LOGGER.debug(
                "ALT_RESET component={} target={}:{} npcs={} ops={}",
                component, primaryTarget.type(), primaryTarget.id(), npcIds.size(), sent);
        return true;
    }

    /**
     * Reads the target's current transform and returns false if the component is already at its
     * reset value; otherwise it sends an absolute set with only that component replaced. Example:
     * rotation (10, 0, 0) with ROT sends a zero rotation and keeps position and scale. Equipment
     * without a slot, and blank bone or equipment ids, send nothing.
     */
    private static boolean sendResetForTarget(RalriLioEntity npc, TransformTarget target, ResetComponent component) {
        RalriLioData data = npc.getData();
        if (data == null) return false;

        double curPosX, curPosY, curPosZ;
        float  curRotX,  curRotY,  curRotZ;
        float  curScaleX, curScaleY, curScaleZ;

        switch (target.type()) {
            case GLOBAL -> {
                TransformD t = data.transform() != null ? data.transform() : TransformD.DEFAULT;
                curPosX = t.pos().x(); curPosY = t.pos().y(); curPosZ = t.pos().z();
                curRotX = t.rot().x();  curRotY = t.rot().y();  curRotZ = t.rot().z();
                curScaleX = t.scale().x(); curScaleY = t.scale().y(); curScaleZ = t.scale().z();
            }
            case POSE_PART -> {
                TransformF t = getPosePart(data.pose().parts(), target.id());
                curPosX = t.pos().x(); curPosY = t.pos().y(); curPosZ = t.pos().z();
                curRotX = t.rot().x();  curRotY = t.rot().y();  curRotZ = t.rot().z();
                curScaleX = t.scale().x(); curScaleY = t.scale().y(); curScaleZ = t.scale().z();
            }
            case BONE -> {
                if (target.id() == null || target.id().isBlank()) return false;
                TransformF t = data.pose().bones().getOrDefault(target.id(), TransformF.DEFAULT);
                curPosX = t.pos().x(); curPosY = t.pos().y(); curPosZ = t.pos().z();
                curRotX = t.rot().x();  curRotY = t.rot().y();  curRotZ = t.rot().z();
                curScaleX = t.scale().x(); curScaleY = t.scale().y(); curScaleZ = t.scale().z();
            }
            case EQUIPMENT -> {
                if (target.id() == null || target.id().isBlank()) return false;
                EquipmentSlotData slot = getEquipmentSlot(data.equipment(), target.id());
                if (slot == null) return false;
                TransformF t = getEquipmentTransform(data.equipment(), target.id());
                curPosX = t.pos().x(); curPosY = t.pos().y(); curPosZ = t.pos().z();
                curRotX = t.rot().x();  curRotY = t.rot().y();  curRotZ = t.rot().z();
                curScaleX = t.scale().x(); curScaleY = t.scale().y(); curScaleZ = t.scale().z();
            }
            default -> { return false; }
        }

        boolean alreadyReset = switch (component) {
            case POS -> (curPosX == 0.0 && curPosY == 0.0 && curPosZ == 0.0);
            case ROT -> (curRotX == 0f && curRotY == 0f && curRotZ == 0f);
            case SCALE -> (curScaleX == 1.0f && curScaleY == 1.0f && curScaleZ == 1.0f);
        };
        if (alreadyReset) return false;

        double newPosX = component == ResetComponent.POS ? 0.0 : curPosX;
        double newPosY = component == ResetComponent.POS ? 0.0 : curPosY;
        double newPosZ = component == ResetComponent.POS ? 0.0 : curPosZ;
        double newRotX  = component == ResetComponent.ROT ? 0.0 : curRotX;
        double newRotY  = component == ResetComponent.ROT ? 0.0 : curRotY;
        double newRotZ  = component == ResetComponent.ROT ? 0.0 : curRotZ;
        double newScaleX = component == ResetComponent.SCALE ? 1.0 : curScaleX;
        double newScaleY = component == ResetComponent.SCALE ? 1.0 : curScaleY;
        double newScaleZ = component == ResetComponent.SCALE ? 1.0 : curScaleZ;

        // The final flag is true, as in commit and revert; the target byte comes from
        // legacyTargetTypeByte.
        ClientPlayNetworking.send(
                new EditOperationPayload(
                        npc.method_5628(),
                        target.legacyTargetTypeByte(),
                        target.id() == null ? "" : target.id(),
                        EDIT_MODE_SET_ABSOLUTE,
                        Axis.NONE.id(),
                        0.0, 0.0, 0.0,
                        newPosX, newPosY, newPosZ,
                        newRotX, newRotY, newRotZ,
                        newScaleX, newScaleY, newScaleZ,
                        true));
        return true;
    }

    /**
     * Holds only while the current screen is an RalriLioEditorScreen. A null client counts as
     * inactive.
     */
    private static boolean isEditorActive(class_310 client) {
        return client != null && client.field_1755 instanceof RalriLioEditorScreen;
    }

    /**
     * Fixed list of key codes, used only to decide whether a key is remembered and logged; actual
     * matching goes through RalriLioKeybinds.
     */
    private static boolean isGizmoKeybind(int key) {
        return switch (key) {
            case 82, 71, 83, 256, 88, 89, 90, 91, 93, 294, 295, 293, 296, 297, 298, 299 -> true;
            default -> false;
        };
    }

    /**
     * Debug trace of why a gizmo key was ignored, throttled to KEYBIND_DEBUG_LOG_INTERVAL_MS; key
     * -1 means no key was seen.
     */
    private static void logKeybindGate(String reason, int key, boolean textFieldFocused) {
        if (!RalriLioEditorState.isGizmoDebugEnabled()) {
            return;
        }
        if (key == -1) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastKeybindDebugLogMs < KEYBIND_DEBUG_LOG_INTERVAL_MS) {
            return;
        }
        lastKeybindDebugLogMs = now;
        class_310 client = class_310.method_1551();
        boolean editorActive = isEditorActive(client);
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        boolean hasSelection = selection != null && selection.getSelectedNpcId() != null;
        int selectionCount = selection != null ? selection.getSelectedNpcCount() : 0;
        String selectionDesc = selection != null ? selection.describe() : "none";
        boolean gizmoVisible = RalriLioEditorState.isGizmoVisible();
        boolean gizmoInputEnabled = editorActive && hasSelection;
        RalriLioMod.LOGGER.debug("GIZMO_KEYBIND gate={} key={} gizmoVisible={} gizmoInputEnabled={} editorActive={} textFieldFocused={} selectionCount={} selection={}", reason, key, gizmoVisible, gizmoInputEnabled, editorActive, textFieldFocused, selectionCount, selectionDesc);
    }

    /**
     * Besides clearing every drag field, this points the drag target back at the current target
     * and clears mouseSessionActive.
     */
    private static void resetDragState() {
        activeEntityId = -1;
        mouseSessionActive = false;
        dragPivot = null;
        lastDragPoint = null;
        lastDragT = 0.0;
        dragAxis = Axis.NONE;
        dragSource = DragSource.NONE;
        dragStartSnapshot = null;
        dragTargetNpcIds = List.of();
        dragStartSnapshots = Map.of();
        dragTargetType = currentTargetType;
        dragTargetId = currentTargetId;
        dragAxisBasisX = null;
        dragAxisBasisY = null;
        dragAxisBasisZ = null;
        dragAxisBasisValid = false;
        dragManualAxisOverride = false;
        dragTemporarySpace = null;
        dragSpaceTemporary = false;
        lastGizmoDebugLogMs = 0L;
        RalriLioEditorState.setGizmoDebug(null);
        RalriLioGizmoController.resetRotateSnapState();
        RalriLioGizmoController.resetScaleSnapState();
        rotationMode = RotationMode.VIEW;
        rotatePendingStartMs = 0L;
        lastRotateKeyMs = 0L;
        rotateStartMouseX = 0.0;
        rotateStartMouseY = 0.0;
        rotateStartQuat = null;
        rotateCurrentQuat = null;
        rotateLastEulerDeg = null;
        RalriLioGizmoController.refreshViewportIndicator();
    }

    /**
     * Primary selected NPC, found within 256 of the player; null without a world or player, for a
     * mixed live and block selection, or with no selected NPC.
     */
    private static RalriLioEntity resolvePrimaryNpc(class_310 client) {
        RalriLioEntity npc;
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return null;
        }
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (RalriLioGizmoController.hasMixedLiveAndBlockSelection(selection)) {
            return null;
        }
        if (selection != null && selection.getSelectedNpcId() != null) {
            class_243 pos = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
            npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, selection.getSelectedNpcId(), pos, 256.0);
        } else {
            return null;
        }
        return npc;
    }

    /**
     * NPC with the drag's entity id, or null.
     */
    private static RalriLioEntity resolveActiveNpc(class_310 client) {
        return client != null && client.field_1687 != null ? (client.field_1687.method_8469(activeEntityId) instanceof RalriLioEntity npc ? npc : null) : null;
    }

    /**
     * All selected NPC ids, falling back to the single primary; empty for mixed live and block
     * selections.
     */
    private static List<UUID> resolveTargetNpcIds() {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selection == null) {
            return List.of();
        }
        if (RalriLioGizmoController.hasMixedLiveAndBlockSelection(selection)) {
            return List.of();
        }
        List<UUID> ids = selection.getSelectedNpcIds();
        if (!ids.isEmpty()) {
            return ids;
        }
        UUID primary = selection.getSelectedNpcId();
        return primary != null ? List.of(primary) : List.of();
    }

    /**
     * Targets one edit should move. The primary comes first, then the other selected ids of the
     * same kind; ids that are an ancestor or descendant of an earlier kept id are dropped, and
     * blanks and repeats are skipped. With pose mirroring on, each mirrored id not already present
     * is appended as a mirrored entry carrying the invert setting. Global targets always get a
     * single entry.
     */
    private static List<TransformSession.LinkedTarget> resolveLinkedTargets(TransformTarget primaryTarget) {
        if (primaryTarget == null || primaryTarget.isGlobal()) {
            return List.of(new TransformSession.LinkedTarget(primaryTarget != null ? primaryTarget : TransformTarget.GLOBAL, false, false));
        }
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selection == null) {
            return List.of(new TransformSession.LinkedTarget(primaryTarget, false, false));
        }
        RalriLioSelectionManager.SelectionType selectionType = switch (primaryTarget.type()) {
            case GLOBAL -> RalriLioSelectionManager.SelectionType.NPC;
            case POSE_PART -> RalriLioSelectionManager.SelectionType.PART;
            case BONE -> RalriLioSelectionManager.SelectionType.BONE;
            case EQUIPMENT -> RalriLioSelectionManager.SelectionType.EQUIPMENT;
        };
        // Other selected ids count only when the selection is of the same kind as the primary
        // target.
        List<String> selectedIds = selection.getSelectedType() == selectionType ? selection.getSelectedIds() : List.of();
        Set<String> explicitIds = new LinkedHashSet<>();
        explicitIds.add(primaryTarget.id());
        explicitIds.addAll(selectedIds);
        explicitIds = RalriLioGizmoController.filterInheritedLinkedTargetIds(primaryTarget, explicitIds);
        ArrayList<TransformSession.LinkedTarget> targets = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String id : explicitIds) {
            if (id == null || id.isBlank() || !seen.add(id)) continue;
            targets.add(new TransformSession.LinkedTarget(new TransformTarget(primaryTarget.type(), id), false, false));
        }
        // Without mirroring, the list is returned as a copy of the explicit targets.
        if (!RalriLioEditorState.isPoseMirrorEnabled()) {
            return List.copyOf(targets);
        }
        boolean invert = RalriLioEditorState.isPoseMirrorInvertEnabled();
        for (String id : explicitIds) {
            String mirrored = PoseSymmetryHelper.resolveMirroredId(id);
            if (mirrored == null || mirrored.isBlank() || !seen.add(mirrored)) continue;
            targets.add(new TransformSession.LinkedTarget(new TransformTarget(primaryTarget.type(), mirrored), true, invert));
        }
        return List.copyOf(targets);
    }

    /**
     * Keeps ids in order and drops any id that is an effective ancestor or descendant of one
     * already kept, so no kept target also inherits from another kept target. Example: [hand,
     * arm], with arm above hand, keeps only hand. Fewer than two ids, non-pose targets or no
     * primary NPC return the set unchanged.
     */
    private static Set<String> filterInheritedLinkedTargetIds(TransformTarget primaryTarget, Set<String> explicitIds) {
        if (primaryTarget == null || explicitIds == null || explicitIds.size() < 2) {
            return explicitIds != null ? explicitIds : Set.of();
        }
        if (primaryTarget.type() != TransformTarget.TargetType.POSE_PART && primaryTarget.type() != TransformTarget.TargetType.BONE) {
            return explicitIds;
        }
        RalriLioEntity npc = RalriLioGizmoController.resolvePrimaryNpc(class_310.method_1551());
        if (npc == null || npc.getData() == null) {
            return explicitIds;
        }
        RalriLioData data = npc.getData();
        PoseData pose = data.pose() != null ? data.pose() : PoseData.DEFAULT;
        LinkedHashSet<String> filtered = new LinkedHashSet<>();
        for (String id : explicitIds) {
            if (id == null || id.isBlank()) {
                filtered.add(id);
                continue;
            }
            boolean conflictsWithRetainedTarget = false;
            for (String retained : filtered) {
                if (!RalriLioGizmoController.hasEffectiveLineageConflict(npc, data, pose, primaryTarget.type(), retained, id)) continue;
                conflictsWithRetainedTarget = true;
                break;
            }
            if (conflictsWithRetainedTarget) continue;
            filtered.add(id);
        }
        return filtered;
    }

    private static boolean hasEffectiveLineageConflict(RalriLioEntity npc,
                                                       RalriLioData data,
                                                       PoseData pose,
                                                       TransformTarget.TargetType targetType,
                                                       String firstId,
                                                       String secondId) {
        if (RalriLioGizmoController.isBlank(firstId) || RalriLioGizmoController.isBlank(secondId) || firstId.equals(secondId)) {
            return false;
        }
        return RalriLioGizmoController.isEffectiveAncestor(npc, data, pose, targetType, firstId, secondId)
                || RalriLioGizmoController.isEffectiveAncestor(npc, data, pose, targetType, secondId, firstId);
    }

    /**
     * Dispatches the ancestor test by target and model kind: pose parts use the player bone
     * registry, and bones use custom, player or mob rules.
     */
    private static boolean isEffectiveAncestor(RalriLioEntity npc,
                                               RalriLioData data,
                                               PoseData pose,
                                               TransformTarget.TargetType targetType,
                                               String ancestorId,
                                               String childId) {
        if (RalriLioGizmoController.isBlank(ancestorId) || RalriLioGizmoController.isBlank(childId) || ancestorId.equals(childId)) {
            return false;
        }
        if (targetType == TransformTarget.TargetType.POSE_PART) {
            return RalriLioGizmoController.isEffectivePlayerBoneAncestor(data, pose, ancestorId, childId);
        }
        if (targetType != TransformTarget.TargetType.BONE) {
            return false;
        }
        if (RalriLioGizmoController.isCustomModel(data)) {
            return RalriLioGizmoController.isEffectiveCustomBoneAncestor(data, pose, ancestorId, childId);
        }
        if (RalriLioGizmoController.isPlayerModel(data)) {
            return RalriLioGizmoController.isEffectivePlayerBoneAncestor(data, pose, ancestorId, childId);
        }
        return RalriLioGizmoController.isEffectiveMobBoneAncestor(npc, pose, ancestorId, childId);
    }

    /**
     * Walks effective parents upward from the child; the visited set stops at cycles, and a blank
     * or unknown id ends the walk.
     */
    private static boolean isEffectivePlayerBoneAncestor(RalriLioData data,
                                                         PoseData pose,
                                                         String ancestorId,
                                                         String childId) {
        BoneRegistry registry = RalriLioGizmoController.getBoneRegistry(data);
        if (registry == null || !registry.hasBone(ancestorId) || !registry.hasBone(childId)) {
            return false;
        }
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        for (String current = BoneResolver.getEffectiveParent(registry, pose, childId);
                !RalriLioGizmoController.isBlank(current) && registry.hasBone(current) && visited.add(current);
                current = BoneResolver.getEffectiveParent(registry, pose, current)) {
            if (!ancestorId.equals(current)) continue;
            return true;
        }
        return false;
    }

    /**
     * Mob variant: parent overrides come from the pose and are resolved by MobBoneResolver.
     */
    private static boolean isEffectiveMobBoneAncestor(RalriLioEntity npc,
                                                      PoseData pose,
                                                      String ancestorId,
                                                      String childId) {
        MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
        if (registry == null || !registry.hasPart(ancestorId) || !registry.hasPart(childId)) {
            return false;
        }
        Map<String, String> parentOverrides = pose != null && pose.parentOverrides() != null ? pose.parentOverrides() : Map.of();
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        for (String current = MobBoneResolver.getEffectiveParent(registry, parentOverrides, childId);
                !RalriLioGizmoController.isBlank(current) && registry.hasPart(current) && visited.add(current);
                current = MobBoneResolver.getEffectiveParent(registry, parentOverrides, current)) {
            if (!ancestorId.equals(current)) continue;
            return true;
        }
        return false;
    }

    /**
     * Custom variant: isBlockbench models walk node parent pose keys; other models walk bones,
     * with overrides checked for cycles.
     */
    private static boolean isEffectiveCustomBoneAncestor(RalriLioData data,
                                                         PoseData pose,
                                                         String ancestorId,
                                                         String childId) {
        String modelId = data != null && data.model() != null ? data.model().entityId() : null;
        CustomModelDefinition model = !RalriLioGizmoController.isBlank(modelId)
                ? CustomModelManager.getModel(modelId).orElse(null)
                : null;
        if (model == null) {
            return false;
        }
        if (model.isBlockbench() && model.getNodeCount() > 0) {
            if (CustomModelTransforms.findBlockbenchNodeByPoseKey(model, ancestorId).isEmpty()
                    || CustomModelTransforms.findBlockbenchNodeByPoseKey(model, childId).isEmpty()) {
                return false;
            }
            LinkedHashSet<String> visited = new LinkedHashSet<>();
            for (String current = CustomModelTransforms.findBlockbenchNodeParentPoseKey(model, childId).orElse(null);
                    !RalriLioGizmoController.isBlank(current)
                            && CustomModelTransforms.findBlockbenchNodeByPoseKey(model, current).isPresent()
                            && visited.add(current);
                    current = CustomModelTransforms.findBlockbenchNodeParentPoseKey(model, current).orElse(null)) {
                if (!ancestorId.equals(current)) continue;
                return true;
            }
            return false;
        }
        if (!model.hasBone(ancestorId) || !model.hasBone(childId)) {
            return false;
        }
        Map<String, String> parentOverrides = pose != null && pose.parentOverrides() != null ? pose.parentOverrides() : Map.of();
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        for (String current = RalriLioGizmoController.getEffectiveCustomParent(model, parentOverrides, childId);
                !RalriLioGizmoController.isBlank(current) && model.hasBone(current) && visited.add(current);
                current = RalriLioGizmoController.getEffectiveCustomParent(model, parentOverrides, current)) {
            if (!ancestorId.equals(current)) continue;
            return true;
        }
        return false;
    }

    /**
     * A pose override replaces the model parent only if it names another existing bone and does
     * not create a cycle.
     */
    private static String getEffectiveCustomParent(CustomModelDefinition model, Map<String, String> parentOverrides, String boneId) {
        if (model == null || boneId == null || boneId.isBlank() || !model.hasBone(boneId)) {
            return null;
        }
        String override = parentOverrides != null ? parentOverrides.get(boneId) : null;
        if (override != null && !override.isBlank()
                && model.hasBone(override)
                && !override.equals(boneId)
                && !RalriLioGizmoController.wouldCreateCustomParentCycle(model, parentOverrides, boneId, override)) {
            return override;
        }
        return model.getParent(boneId);
    }

    /**
     * Walks upward from the proposed parent through raw parents; reaching the child, or revisiting
     * a bone, means the override would loop. Example: making B the parent of A when B's chain
     * already leads to A returns true.
     */
    private static boolean wouldCreateCustomParentCycle(CustomModelDefinition model,
                                                        Map<String, String> parentOverrides,
                                                        String childId,
                                                        String parentId) {
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        for (String current = parentId; current != null && model.hasBone(current); current = RalriLioGizmoController.getRawCustomParent(model, parentOverrides, current)) {
            if (childId.equals(current) || !visited.add(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parent with overrides applied but no cycle check, used while testing for cycles.
     */
    private static String getRawCustomParent(CustomModelDefinition model, Map<String, String> parentOverrides, String boneId) {
        String override = parentOverrides != null ? parentOverrides.get(boneId) : null;
        if (override != null && !override.isBlank() && model.hasBone(override) && !override.equals(boneId)) {
            return override;
        }
        return model.getParent(boneId);
    }

    /**
     * True when the drag's NPC is a player model, which includes missing model data; tickRotate
     * and sendEditOperation flip the X and Y rotation signs for it.
     */
    private static boolean shouldInvertPlayerPoseBoneAxes() {
        class_310 client = class_310.method_1551();
        RalriLioEntity npc = RalriLioGizmoController.resolveNpcById(client, activeEntityId);
        if (npc == null) {
            return false;
        }
        return RalriLioGizmoController.isPlayerModel(npc.getData());
    }

    /**
     * Snapshots in selection order for the NPCs found within 256 of the camera; NPCs that are not
     * found or give no snapshot are left out.
     */
    private static Map<UUID, DragSnapshot> captureSnapshotsForTargets(class_310 client, List<UUID> targetIds, TargetType targetType, String targetId) {
        if (client == null || client.field_1687 == null || targetIds == null || targetIds.isEmpty()) {
            return Map.of();
        }
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        LinkedHashMap<UUID, DragSnapshot> snapshots = new LinkedHashMap<>();
        for (UUID id : targetIds) {
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
            if (npc == null) continue;
            DragSnapshot snapshot = RalriLioGizmoController.captureSnapshot(npc, targetType, targetId);
            if (snapshot == null) continue;
            snapshots.put(id, snapshot);
        }
        return snapshots;
    }

    /**
     * Mean world position of two or more selected NPCs, each including its transform offset in
     * 1/16 blocks; null with fewer than two selected or none found. Example: NPCs at x 0 and x 4
     * with no offsets give x 2.
     */
    private static class_243 resolveSelectionCenter(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return null;
        }
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selection == null || selection.getSelectedNpcCount() < 2) {
            return null;
        }
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        double sumX = 0.0;
        double sumY = 0.0;
        double sumZ = 0.0;
        int count = 0;
        for (UUID id : selection.getSelectedNpcIds()) {
            TransformD transform;
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
            if (npc == null) continue;
            transform = npc.getRenderTransform(1.0f);
            if (transform != null) {
                // transform offsets are in 1/16-block units
                Double3 pos = transform.pos();
                sumX += npc.method_23317() + pos.x() * MODEL_UNIT;
                sumY += npc.method_23318() + pos.y() * MODEL_UNIT;
                sumZ += npc.method_23321() + pos.z() * MODEL_UNIT;
            } else {
                sumX += npc.method_23317();
                sumY += npc.method_23318();
                sumZ += npc.method_23321();
            }
            ++count;
        }
        if (count == 0) {
            return null;
        }
        return new class_243(sumX / (double)count, sumY / (double)count, sumZ / (double)count);
    }

    /**
     * World pivot only, built like computeGizmoFrame but without the quaternion override: entity
     * position and global transform, then for sub-targets the vanilla base and the part chain.
     * Sub-targets that cannot be resolved fall back to the entity pivot, and GLOBAL in
     * SELECTION_CENTER mode uses the selection mean.
     */
    public static class_243 computePivotWorld(RalriLioEntity npc, TargetType targetType, String targetId) {
        if (npc == null) {
            return null;
        }

        RalriLioData data = npc.getData();
        class_4587 matrices = new class_4587();
        matrices.method_22904(npc.method_23317(), npc.method_23318(), npc.method_23321());
        TransformD renderTransform = npc.getRenderTransform(1.0f);
        applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
        class_243 basePivot = extractPosition(matrices);
        if (targetType == TargetType.GLOBAL
                && RalriLioEditorState.getPivotMode() == RalriLioEditorState.PivotMode.SELECTION_CENTER) {
            class_243 center = resolveSelectionCenter(class_310.method_1551());
            if (center != null) {
                return center;
            }
        }

        if (targetType == null || targetType == TargetType.GLOBAL) {
            return basePivot;
        }

        boolean playerModel = isPlayerModel(data);
        boolean customModel = isCustomModel(data);

        if (usesVanillaEntityModelBase(data)
                && (targetType == TargetType.POSE_PART || targetType == TargetType.BONE
                || targetType == TargetType.EQUIPMENT)) {
            applyVanillaEntityModelBaseTransform(matrices, data);
        }

        switch (targetType) {
            case POSE_PART -> {
                PoseParts parts = data.pose().parts();
                TransformF part = getPosePart(parts, targetId);
                BoneRegistry registry = getBoneRegistry(data);
                boolean hasBone = registry != null && !isBlank(targetId) && registry.hasBone(targetId);
                if (playerModel && isPosePartId(targetId)) {
                    applyPlayerPosePartChainTransform(matrices, npc, data, registry, targetId);
                } else {
                    TransformF resolved = hasBone ? BoneResolver.resolve(registry, data, targetId).orElse(part) : part;
                    // Prefer the part's resolved base origin; otherwise fall back to the plain pose
                    // transform plus the bone anchor offset.
                    class_243 baseOrigin = resolvePosePartBaseOrigin(npc, data, targetId);
                    if (baseOrigin != null) {
                        applyModelPartPoseTransformWithOffset(matrices, resolved, baseOrigin);
                    } else {
                        applyModelPartPoseTransform(matrices, resolved);
                        if (hasBone) {
                            applyBoneAnchorOffset(matrices, targetId);
                        }
                    }
                }
                return extractPosition(matrices);
            }
            case BONE -> {
                if (customModel) {
                    CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
                    if (model == null || isBlank(targetId)) {
                        return basePivot;
                    }
                    if (model.isBlockbench() && model.getNodeCount() > 0) {
                        CustomModelDefinition.CustomNode node = CustomModelTransforms
                                .findBlockbenchNodeByPoseKey(model, targetId).orElse(null);
                        if (node == null) {
                            return basePivot;
                        }
                        CustomModelTransforms.applyBlockbenchNodeTransform(matrices, model, data.pose().bones(), targetId);
                        class_243 pivot = extractBlockbenchNodePivot(matrices, node, model);
                        return pivot != null ? pivot : basePivot;
                    }
                    if (!model.hasBone(targetId)) {
                        return basePivot;
                    }
                    applyCustomBoneTransform(matrices, model, data.pose().bones(), data.pose().parentOverrides(), targetId);
                    return extractPosition(matrices);
                }

                if (playerModel) {
                    BoneRegistry registry = getBoneRegistry(data);
                    if (registry == null || isBlank(targetId) || !registry.hasBone(targetId)) {
                        return basePivot;
                    }
                    // Bend hinge bones of rigged player models are positioned through their parent
                    // pose part first.
                    if (applyRiggedBendHingeTransform(matrices, npc, data, registry, targetId, null, true)) {
                        return extractPosition(matrices);
                    }
                    TransformF resolved = BoneResolver.resolve(registry, data, targetId).orElse(TransformF.DEFAULT);
                    class_243 baseOrigin = resolvePosePartBaseOrigin(npc, data, targetId);
                    if (baseOrigin != null) {
                        applyModelPartPoseTransformWithOffset(matrices, resolved, baseOrigin);
                    } else {
                        applyModelPartPoseTransform(matrices, resolved);
                        applyBoneAnchorOffset(matrices, targetId);
                    }
                    return extractPosition(matrices);
                }

                // For mob models: use the part chain transform
                MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
                if (registry == null || isBlank(targetId) || !registry.hasPart(targetId)) {
                    return basePivot;
                }
                // Use the chain transform to get the correct pivot for the bone
                applyMobModelPartChainTransform(matrices, registry, data.pose(), targetId);
                return extractPosition(matrices);
            }
            case EQUIPMENT -> {
                TransformF equipmentLocal = getEquipmentTransform(data.equipment(), targetId);
                if (isEndermanCarriedBlockSlot(targetId) && isEndermanModel(data)) {
                    applyEndermanCarriedBlockBaseTransforms(matrices);
                    applyPoseTransform(matrices, equipmentLocal);
                    return extractPosition(matrices);
                }

                if (customModel) {
                    CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
                    String anchorId = resolveEquipmentAnchor(model, targetId);
                    if (model == null || isBlank(anchorId)) {
                        return basePivot;
                    }
                    if (model.isBlockbench() && model.getNodeCount() > 0) {
                        if (CustomModelTransforms.findBlockbenchNodeByPoseKey(model, anchorId).isEmpty()) {
                            return basePivot;
                        }
                        CustomModelTransforms.applyBlockbenchNodeTransform(matrices, model, data.pose().bones(), anchorId);
                    } else {
                        if (!model.hasBone(anchorId)) {
                            return basePivot;
                        }
                        applyCustomBoneTransform(matrices, model, data.pose().bones(), data.pose().parentOverrides(), anchorId);
                    }
                    applyPoseTransform(matrices, equipmentLocal);
                    return extractPosition(matrices);
                }

                BoneRegistry registry = getBoneRegistry(data);
                if (registry != null) {
                    String anchorId = resolveEquipmentAnchor(registry, targetId);
                    if (isBlank(anchorId) || !registry.hasBone(anchorId)) {
                        return basePivot;
                    }
                    if (applyPlayerHeldItemAttachmentTransform(matrices, npc, targetId)) {
                        applyPoseTransform(matrices, equipmentLocal);
                        return extractPosition(matrices);
                    }
                    applyPlayerEquipmentAnchorTransform(matrices, npc, data, registry, anchorId);
                    applyPoseTransform(matrices, equipmentLocal);
                    return extractPosition(matrices);
                }

                MobModelPartRegistry mobRegistry = MobModelPartRegistryManager.getRegistryForNpc(npc);
                if (mobRegistry != null) {
                    String anchorId = resolveMobEquipmentAnchor(mobRegistry, targetId);
                    if (!isBlank(anchorId) && mobRegistry.hasPart(anchorId)) {
                        applyMobModelPartChainTransform(matrices, mobRegistry, data.pose(), anchorId);
                        applyMobHeldItemTransforms(matrices, targetId);
                        applyPoseTransform(matrices, equipmentLocal);
                        return extractPosition(matrices);
                    }
                }
                return basePivot;
            }
            default -> {
                return basePivot;
            }
        }
    }

    public static GizmoFrame computeGizmoFrame(RalriLioEntity npc, TargetType targetType, String targetId, float tickDelta) {
        return computeGizmoFrame(npc, targetType, targetId, tickDelta, false);
    }

    public static GizmoFrame computeLocalGizmoFrame(RalriLioEntity npc, TargetType targetType, String targetId, float tickDelta) {
        return computeGizmoFrame(npc, targetType, targetId, tickDelta, true);
    }

    /**
     * Projects a world-space position delta into the local coordinate system of a sub-target.
     */
    public static class_243 convertWorldDeltaToSubTargetLocal(
            RalriLioEntity npc, TargetType targetType, String targetId,
            class_243 deltaWorld, float tickDelta) {
        // Returned unchanged for GLOBAL, for missing inputs, or when no local frame can be built.
        if (npc == null || targetType == null || targetType == TargetType.GLOBAL || deltaWorld == null) {
            return deltaWorld;
        }
        GizmoFrame frame = computeLocalGizmoFrame(npc, targetType, targetId, tickDelta);
        if (frame == null) {
            return deltaWorld;
        }
        // Project delta onto the sub-target's local axes
        return projectOntoFrame(deltaWorld, frame);
    }

    /**
     * Like convertWorldDeltaToSubTargetLocal, but projects onto the frame the sub-target's
     * position is stored in.
     */
    public static class_243 convertWorldDeltaToSubTargetParent(
            RalriLioEntity npc, TargetType targetType, String targetId,
            class_243 deltaWorld, float tickDelta) {
        if (npc == null || targetType == null || targetType == TargetType.GLOBAL || deltaWorld == null) {
            return deltaWorld;
        }
        GizmoFrame parentFrame = computeSubTargetPositionFrame(npc, targetType, targetId, tickDelta);
        if (parentFrame == null) {
            return deltaWorld;
        }
        return projectOntoFrame(deltaWorld, parentFrame);
    }

    /**
     * Frame a sub-target's position offset moves in: mob parts other than equipment use their
     * parent chain with the pivot at the part, and everything else uses
     * computeSubTargetParentFrame.
     */
    public static GizmoFrame computeSubTargetPositionFrame(
            RalriLioEntity npc, TargetType targetType, String targetId, float tickDelta) {
        if (npc == null || targetType == null || targetType == TargetType.GLOBAL) {
            return null;
        }

        RalriLioData data = npc.getData();
        if (data == null) {
            return null;
        }

        if (!isPlayerModel(data) && !isCustomModel(data) && targetType != TargetType.EQUIPMENT) {
            MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
            if (registry != null && !isBlank(targetId) && registry.hasPart(targetId)) {
                GizmoFrame frame = computeMobModelPartPositionFrame(npc, data, registry, targetId, tickDelta);
                if (frame != null) {
                    return frame;
                }
            }
        }

        return computeSubTargetParentFrame(npc, targetType, targetId, tickDelta);
    }

    /**
     * The parent frame a sub-target's position offset is expressed in. Equipment uses its anchor
     * frame; player models use the bend-hinge frame, the override parent's frame or the root basis;
     * other models use the sub-target's local frame with its own stored rotation removed.
     */
    public static GizmoFrame computeSubTargetParentFrame(
            RalriLioEntity npc, TargetType targetType, String targetId, float tickDelta) {
        if (npc == null || targetType == null || targetType == TargetType.GLOBAL) {
            return null;
        }

        RalriLioData data = npc.getData();
        if (data == null) {
            return null;
        }

        if (targetType == TargetType.EQUIPMENT) {
            GizmoFrame anchor = computeEquipmentAnchorFrame(npc, targetId, tickDelta);
            return anchor != null ? anchor : rootBasisFrame(npc, data, targetType, targetId, tickDelta);
        }

        if (isPlayerModel(data)) {
            if (isRiggedPlayerModel(data)
                    && targetType == TargetType.BONE
                    && RiggedBoneRotationConstraints.isBendHingeBone(targetId)) {
                // Hinge frame without the hinge's own rotation: the parent orientation placed at
                // the hinge origin.
                GizmoFrame hingeParentFrame = computeRiggedBendHingeFrame(npc, data, targetId, tickDelta, false);
                if (hingeParentFrame != null) {
                    return hingeParentFrame;
                }
            }

            String overrideParent = data.pose() != null && data.pose().parentOverrides() != null
                    ? data.pose().parentOverrides().get(targetId)
                    : null;
            if (!isBlank(overrideParent)) {
                GizmoFrame parentFrame = computeEffectiveParentFrame(npc, targetType, targetId, tickDelta);
                if (parentFrame != null) {
                    return parentFrame;
                }
            }

            return rootBasisFrame(npc, data, targetType, targetId, tickDelta);
        }

        // Undo this part's own saved rotation so the offset is read in the part's unrotated space.
        // Pivot stays anchored to the true rig position via the full frame.
        GizmoFrame child = computeLocalGizmoFrame(npc, targetType, targetId, tickDelta);
        if (child == null) {
            return rootBasisFrame(npc, data, targetType, targetId, tickDelta);
        }
        // The stored Euler rotation is turned into a quaternion by SubTargetOrientation and then
        // taken out of the local frame.
        Float3 storedRot = currentStoredPoseRotation(data, targetType, targetId);
        Quaternionf poseQuat = SubTargetOrientation.storedToQuat(npc,
                TransformTarget.TargetType.values()[targetType.id()], targetId,
                storedRot.x(), storedRot.y(), storedRot.z());
        return removeLocalRotation(child, poseQuat);
    }

    /**
     * Root rotation basis: only the entity's base rotation, translated to the sub-target's pivot.
     */
    private static GizmoFrame rootBasisFrame(
            RalriLioEntity npc, RalriLioData data, TargetType targetType, String targetId, float tickDelta) {
        Quaternionf basis = subTargetParentBasis(data);
        GizmoFrame full = computeLocalGizmoFrame(npc, targetType, targetId, tickDelta);
        class_243 pivot = full != null ? full.pivot() : RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
        Vector3f ax = new Vector3f(1f, 0f, 0f); basis.transform(ax);
        Vector3f ay = new Vector3f(0f, 1f, 0f); basis.transform(ay);
        Vector3f az = new Vector3f(0f, 0f, 1f); basis.transform(az);
        return new GizmoFrame(pivot,
                new class_243(ax.x(), ax.y(), ax.z()),
                new class_243(ay.x(), ay.y(), ay.z()),
                new class_243(az.x(), az.y(), az.z()));
    }

    /**
     * Applies every link of the chain except the part itself and takes the axes from that parent
     * matrix, then moves only the pivot by the part's own field_3657/field_3656/field_3655 values
     * plus the pose offset, in 1/16 units.
     */
    private static GizmoFrame computeMobModelPartPositionFrame(
            RalriLioEntity npc, RalriLioData data, MobModelPartRegistry registry, String partId, float tickDelta) {
        if (npc == null || data == null || registry == null || isBlank(partId) || !registry.hasPart(partId)) {
            return null;
        }

        class_4587 matrices = new class_4587();
        class_243 basePos = RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
        matrices.method_22904(basePos.field_1352, basePos.field_1351, basePos.field_1350);
        applyGlobalTransform(matrices, npc.getRenderTransform(tickDelta));
        applyVanillaEntityModelBaseTransform(matrices, data);
        Map<String, TransformF> renderTransforms = resolveMobRenderTransformsForGizmo(registry, data.pose());

        List<String> chain = buildMobModelPartChain(registry, partId);
        if (chain.isEmpty()) {
            return null;
        }

        for (int i = 0; i < chain.size() - 1; i++) {
            String id = chain.get(i);
            class_630 part = registry.getPart(id);
            if (part == null) {
                continue;
            }
            TransformF transform = renderTransforms.getOrDefault(id, TransformF.DEFAULT);
            applyMobModelPartLocalTransform(matrices, part, transform, null);
        }

        Matrix4f parentMatrix = new Matrix4f(matrices.method_23760().method_23761());
        class_243 axisX = transformDirection(parentMatrix, 1.0f, 0.0f, 0.0f);
        class_243 axisY = transformDirection(parentMatrix, 0.0f, 1.0f, 0.0f);
        class_243 axisZ = transformDirection(parentMatrix, 0.0f, 0.0f, 1.0f);

        class_630 target = registry.getPart(partId);
        TransformF targetTransform = renderTransforms.getOrDefault(partId, TransformF.DEFAULT);
        Float3 pos = targetTransform.pos();
        class_4587 pivotStack = new class_4587();
        pivotStack.method_23760().method_23761().set(parentMatrix);
        pivotStack.method_22904(
                (target.field_3657 + pos.x()) * MODEL_UNIT,
                (target.field_3656 + pos.y()) * MODEL_UNIT,
                (target.field_3655 + pos.z()) * MODEL_UNIT);
        return new GizmoFrame(extractPosition(pivotStack), axisX, axisY, axisZ);
    }

    /**
     * Stored rotation of a sub-target, or zero when there is none.
     */
    private static Float3 currentStoredPoseRotation(RalriLioData data, TargetType targetType, String targetId) {
        TransformF posePart = switch (targetType) {
            case POSE_PART -> getPosePart(data.pose().parts(), targetId);
            case BONE -> data.pose().bones().getOrDefault(targetId, TransformF.DEFAULT);
            case EQUIPMENT -> getEquipmentTransform(data.equipment(), targetId);
            default -> TransformF.DEFAULT;
        };
        TransformF transform = posePart;
        return transform != null && transform.rot() != null ? transform.rot() : Float3.ZERO;
    }

    /**
     * Rotates the frame's axes by the inverse local rotation, expressed in the frame's own
     * coordinates; the pivot stays where it is.
     */
    private static GizmoFrame removeLocalRotation(GizmoFrame frame, Quaternionf localRotation) {
        if (frame == null || localRotation == null) {
            return frame;
        }
        Quaternionf inverse = new Quaternionf(localRotation).conjugate();
        return new GizmoFrame(
                frame.pivot(),
                frameDirection(frame, inverse, 1.0f, 0.0f, 0.0f),
                frameDirection(frame, inverse, 0.0f, 1.0f, 0.0f),
                frameDirection(frame, inverse, 0.0f, 0.0f, 1.0f));
    }

    /**
     * Rotates a unit vector given in frame coordinates, then rebuilds it in world space from the
     * frame axes, so non-orthogonal frames stay consistent.
     */
    private static class_243 frameDirection(GizmoFrame frame, Quaternionf rotation, float x, float y, float z) {
        Vector3f local = new Vector3f(x, y, z);
        rotation.transform(local);
        return frame.axisX().method_1021(local.x())
                .method_1019(frame.axisY().method_1021(local.y()))
                .method_1019(frame.axisZ().method_1021(local.z()));
    }

    /**
     * Rotation whose matrix columns are the normalized frame axes; null when any axis is
     * degenerate. setFromNormalized assumes the axes are orthonormal.
     */
    public static Quaternionf frameBasisQuat(GizmoFrame frame) {
        if (frame == null) return null;
        class_243 x = normalizeOrNull(frame.axisX()), y = normalizeOrNull(frame.axisY()), z = normalizeOrNull(frame.axisZ());
        if (x == null || y == null || z == null) return null;
        Matrix3f m = new Matrix3f(
                (float) x.field_1352, (float) x.field_1351, (float) x.field_1350,
                (float) y.field_1352, (float) y.field_1351, (float) y.field_1350,
                (float) z.field_1352, (float) z.field_1351, (float) z.field_1350);
        return new Quaternionf().setFromNormalized(m);
    }

    /**
     * Local frame of the effective parent of a player-model bone; a parent whose id is a pose part
     * id is looked up as POSE_PART.
     */
    private static GizmoFrame computeEffectiveParentFrame(
            RalriLioEntity npc, TargetType targetType, String targetId, float tickDelta) {
        if (npc == null || targetType == null || targetId == null || targetId.isBlank()) {
            return null;
        }

        RalriLioData data = npc.getData();
        if (data == null || !isPlayerModel(data)) {
            return null;
        }

        BoneRegistry registry = getBoneRegistry(data);
        if (registry == null || !registry.hasBone(targetId)) {
            return null;
        }

        String parentId = BoneResolver.getEffectiveParent(registry, data.pose(), targetId);
        if (parentId == null || parentId.isBlank() || !registry.hasBone(parentId)) {
            return null;
        }

        TargetType parentType = isPosePartId(parentId) ? TargetType.POSE_PART : TargetType.BONE;
        return computeLocalGizmoFrame(npc, parentType, parentId, tickDelta);
    }

    /**
     * Reads the predicted sub-target quaternion from the entity, keyed by the legacy byte target type.
     */
    private static Quaternionf resolveSubTargetQuatOverride(RalriLioEntity npc, TargetType targetType, String targetId) {
        if (npc == null || targetType == null || targetType == TargetType.GLOBAL || targetId == null) {
            return null;
        }
        byte legacyType = switch (targetType) {
            case POSE_PART -> (byte) 1;
            case BONE -> (byte) 2;
            case EQUIPMENT -> (byte) 3;
            default -> (byte) -1;
        };
        if (legacyType < 0) {
            return null;
        }
        return npc.getPredictedSubTargetQuaternion(legacyType, targetId);
    }

    /**
     * Rotation of the entity's root basis: the global Euler angles applied as YXZ, then the turn
     * each vanilla base adds. Boats add Y 180, Z 180 and Y 90, other vanilla bases add Z 180 for
     * their (-1, -1, 1) flip, and end crystals add nothing.
     */
    public static Quaternionf subTargetParentBasis(RalriLioData data) {
        Quaternionf q = new Quaternionf();
        if (data != null) {
            Float3 rot = data.transform().rot();
            q.rotationYXZ((float) Math.toRadians(rot.y()), (float) Math.toRadians(rot.x()), (float) Math.toRadians(rot.z()));
            if (isEndCrystalEntityModel(data)) {
                // no flip
            } else if (isBoatLikeEntityModel(data)) {
                q.mul(new Quaternionf().rotateY((float) Math.PI));
                q.mul(new Quaternionf().rotateZ((float) Math.PI));
                q.mul(new Quaternionf().rotateY((float) Math.PI / 2.0f));
            } else if (usesVanillaEntityModelBase(data)) {
                q.mul(new Quaternionf().rotateZ((float) Math.PI));
            }
        }
        return q;
    }

    /**
     * Builds the gizmo frame for a target. The stack starts at the interpolated entity position
     * and global transform; sub-targets add the vanilla base and their part chain, with a
     * predicted quaternion from the entity replacing the stored leaf rotation. The pivot is the
     * stack origin unless a node supplies its own or SELECTION_CENTER applies to GLOBAL. Axes come
     * from the stack when local axes are forced or the active space is local; otherwise they are
     * world axes.
     */
    private static GizmoFrame computeGizmoFrame(RalriLioEntity npc,
                                                TargetType targetType,
                                                String targetId,
                                                float tickDelta,
                                                boolean forceLocalAxes) {
        if (npc == null) {
            return null;
        }
        RalriLioData data = npc.getData();
        if (data == null) {
            data = RalriLioData.DEFAULT;
        }
        class_4587 matrices = new class_4587();
        class_243 basePos = RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
        matrices.method_22904(basePos.field_1352, basePos.field_1351, basePos.field_1350);
        applyGlobalTransform(matrices, npc.getRenderTransform(tickDelta));

        // Set when a Blockbench node supplies its own pivot position.
        class_243 pivotOverride = null;
        if (targetType != null && targetType != TargetType.GLOBAL) {
            boolean playerModel = isPlayerModel(data);
            boolean customModel = isCustomModel(data);
            if (usesVanillaEntityModelBase(data)
                    && (targetType == TargetType.POSE_PART
                    || targetType == TargetType.BONE
                    || targetType == TargetType.EQUIPMENT)) {
                applyVanillaEntityModelBaseTransform(matrices, data);
            }

            // The predicted leaf rotation stands in for the stored Euler angles, so the gizmo
            // follows a rotation in progress.
            Quaternionf boneQuatOverride = resolveSubTargetQuatOverride(npc, targetType, targetId);

            switch (targetType) {
                case POSE_PART -> {
                    PoseParts parts = data.pose().parts();
                    TransformF part = getPosePart(parts, targetId);
                    BoneRegistry registry = getBoneRegistry(data);
                    boolean hasBone = registry != null && !isBlank(targetId) && registry.hasBone(targetId);
                    if (playerModel && isPosePartId(targetId)) {
                        applyPlayerPosePartChainTransform(matrices, npc, data, registry, targetId);
                    } else {
                        TransformF resolved = hasBone
                                ? BoneResolver.resolve(registry, data, targetId).orElse(part)
                                : part;
                        class_243 baseOrigin = resolvePosePartBaseOrigin(npc, data, targetId);
                        if (baseOrigin != null) {
                            applyModelPartPoseTransformWithOffset(matrices, resolved, baseOrigin, boneQuatOverride);
                        } else {
                            applyModelPartPoseTransform(matrices, resolved, boneQuatOverride);
                            if (hasBone) {
                                applyBoneAnchorOffset(matrices, targetId);
                            }
                        }
                    }
                }
                case BONE -> {
                    if (customModel) {
                        CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
                        if (model != null && !isBlank(targetId)) {
                            if (model.isBlockbench() && model.getNodeCount() > 0) {
                                CustomModelDefinition.CustomNode node = CustomModelTransforms
                                        .findBlockbenchNodeByPoseKey(model, targetId).orElse(null);
                                if (node != null) {
                                    CustomModelTransforms.applyBlockbenchNodeTransform(
                                            matrices, model, data.pose().bones(), targetId);
                                    pivotOverride = extractBlockbenchNodePivot(matrices, node, model);
                                }
                            } else if (model.hasBone(targetId)) {
                                applyCustomBoneTransform(matrices, model, data.pose().bones(), data.pose().parentOverrides(), targetId);
                            }
                        }
                    } else if (playerModel) {
                        BoneRegistry registry = getBoneRegistry(data);
                        if (registry != null && !isBlank(targetId) && registry.hasBone(targetId)) {
                            if (!applyRiggedBendHingeTransform(
                                    matrices, npc, data, registry, targetId, boneQuatOverride, true)) {
                                TransformF resolved = BoneResolver.resolve(registry, data, targetId)
                                        .orElse(TransformF.DEFAULT);
                                class_243 baseOrigin = resolvePosePartBaseOrigin(npc, data, targetId);
                                if (baseOrigin != null) {
                                    applyModelPartPoseTransformWithOffset(matrices, resolved, baseOrigin, boneQuatOverride);
                                } else {
                                    applyModelPartPoseTransform(matrices, resolved, boneQuatOverride);
                                    applyBoneAnchorOffset(matrices, targetId);
                                }
                            }
                        }
                    } else {
                        MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
                        if (registry != null && !isBlank(targetId) && registry.hasPart(targetId)) {
                            applyMobModelPartChainTransform(matrices, registry, data.pose(), targetId, boneQuatOverride);
                        }
                    }
                }
                case EQUIPMENT -> {
                    TransformF equipmentLocal = getEquipmentTransform(data.equipment(), targetId);
                    if (isEndermanCarriedBlockSlot(targetId) && isEndermanModel(data)) {
                        applyEndermanCarriedBlockBaseTransforms(matrices);
                        applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                    } else if (customModel) {
                        CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
                        String anchorId = resolveEquipmentAnchor(model, targetId);
                        if (model != null && !isBlank(anchorId)) {
                            if (model.isBlockbench() && model.getNodeCount() > 0) {
                                if (CustomModelTransforms.findBlockbenchNodeByPoseKey(model, anchorId).isPresent()) {
                                    CustomModelTransforms.applyBlockbenchNodeTransform(
                                            matrices, model, data.pose().bones(), anchorId);
                                    applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                                }
                            } else if (model.hasBone(anchorId)) {
                                applyCustomBoneTransform(matrices, model, data.pose().bones(), data.pose().parentOverrides(), anchorId);
                                applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                            }
                        }
                    } else {
                        BoneRegistry registry = getBoneRegistry(data);
                        if (registry != null) {
                            String anchorId = resolveEquipmentAnchor(registry, targetId);
                            if (!isBlank(anchorId) && registry.hasBone(anchorId)) {
                                if (applyPlayerHeldItemAttachmentTransform(matrices, npc, targetId)) {
                                    applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                                } else {
                                    applyPlayerEquipmentAnchorTransform(
                                            matrices, npc, data, registry, anchorId, boneQuatOverride);
                                    applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                                }
                            }
                        } else {
                            MobModelPartRegistry mobRegistry = MobModelPartRegistryManager.getRegistryForNpc(npc);
                            if (mobRegistry != null) {
                                String anchorId = resolveMobEquipmentAnchor(mobRegistry, targetId);
                                if (!isBlank(anchorId) && mobRegistry.hasPart(anchorId)) {
                                    applyMobModelPartChainTransform(matrices, mobRegistry, data.pose(), anchorId);
                                    applyMobHeldItemTransforms(matrices, targetId);
                                    applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Blockbench bone targets supply their own pivot; otherwise use the
        // origin of the transformed matrices.
        class_243 pivot = (pivotOverride != null) ? pivotOverride : extractPosition(matrices);

        // SELECTION_CENTER replaces the pivot only for GLOBAL targets with at least two selected
        // NPCs.
        if (targetType == TargetType.GLOBAL
                && RalriLioEditorState.getPivotMode() == RalriLioEditorState.PivotMode.SELECTION_CENTER) {
            class_310 client = class_310.method_1551();
            class_243 selectionCenter = resolveSelectionCenter(client);
            if (selectionCenter != null) {
                pivot = selectionCenter;
            }
        }

        boolean localAxes = forceLocalAxes
                || shouldUseLocalAxesForTarget(targetType);
        class_243 axisX;
        class_243 axisY;
        class_243 axisZ;
        if (localAxes) {
            Matrix4f matrix = matrices.method_23760().method_23761();
            axisX = transformDirection(matrix, 1.0f, 0.0f, 0.0f);
            axisY = transformDirection(matrix, 0.0f, 1.0f, 0.0f);
            axisZ = transformDirection(matrix, 0.0f, 0.0f, 1.0f);
        } else {
            axisX = axisToWorld(Axis.X);
            axisY = axisToWorld(Axis.Y);
            axisZ = axisToWorld(Axis.Z);
        }
        return new GizmoFrame(pivot, axisX, axisY, axisZ);
    }

    /**
     * Frame of a rigged bend hinge (an elbow or knee). With includeTargetRotation false it stops
     * before the hinge's own rotation and scale, giving the parent frame at the hinge origin.
     */
    private static GizmoFrame computeRiggedBendHingeFrame(RalriLioEntity npc,
                                                          RalriLioData data,
                                                          String targetId,
                                                          float tickDelta,
                                                          boolean includeTargetRotation) {
        if (npc == null || data == null || !isRiggedPlayerModel(data)
                || !RiggedBoneRotationConstraints.isBendHingeBone(targetId)) {
            return null;
        }

        class_4587 matrices = new class_4587();
        class_243 basePos = RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
        matrices.method_22904(basePos.field_1352, basePos.field_1351, basePos.field_1350);
        applyGlobalTransform(matrices, npc.getRenderTransform(tickDelta));
        applyVanillaEntityModelBaseTransform(matrices, data);

        BoneRegistry registry = getBoneRegistry(data);
        Quaternionf targetQuatOverride = includeTargetRotation
                ? resolveSubTargetQuatOverride(npc, TargetType.BONE, targetId)
                : null;
        if (!applyRiggedBendHingeTransform(
                matrices, npc, data, registry, targetId, targetQuatOverride, includeTargetRotation)) {
            return null;
        }

        Matrix4f matrix = matrices.method_23760().method_23761();
        return new GizmoFrame(
                extractPosition(matrices),
                transformDirection(matrix, 1.0f, 0.0f, 0.0f),
                transformDirection(matrix, 0.0f, 1.0f, 0.0f),
                transformDirection(matrix, 0.0f, 0.0f, 1.0f));
    }

    /**
     * Positions a rigged bend hinge under its pose part parent. The parent is the effective
     * parent, or the fixed elbow/knee mapping when that is not a pose part. After the parent
     * chain, the stack moves by hinge origin minus parent origin plus the hinge's pose offset, in
     * 1/16 units: origins (-5, 2, 0) and (-6, -2, 0) with offset (0, 1, 0) move (-1, -3, 0) ×
     * 0.0625. Returns false for other models or bones, or when either origin is missing.
     */
    private static boolean applyRiggedBendHingeTransform(class_4587 matrices,
                                                         RalriLioEntity npc,
                                                         RalriLioData data,
                                                         BoneRegistry registry,
                                                         String targetId,
                                                         Quaternionf targetQuatOverride,
                                                         boolean includeTargetRotation) {
        if (matrices == null || npc == null || data == null || !isRiggedPlayerModel(data)
                || !RiggedBoneRotationConstraints.isBendHingeBone(targetId)) {
            return false;
        }

        String parentId = registry != null
                ? BoneResolver.getEffectiveParent(registry, data.pose(), targetId)
                : riggedBendHingeParentId(targetId);
        if (!isPosePartId(parentId)) {
            parentId = riggedBendHingeParentId(targetId);
        }
        if (!isPosePartId(parentId)) {
            return false;
        }

        BoneRegistry parentRegistry = registry != null ? registry : getBoneRegistry(data);
        applyPlayerPosePartChainTransform(matrices, npc, data, parentRegistry, parentId);

        class_243 parentOrigin = resolvePlayerModelPartBaseOrigin(npc, data, parentId);
        class_243 hingeOrigin = resolvePlayerModelPartBaseOrigin(npc, data, targetId);
        if (parentOrigin == null || hingeOrigin == null) {
            return false;
        }

        class_243 localOrigin = hingeOrigin.method_1020(parentOrigin);
        TransformF hingePose = data.pose() != null && data.pose().bones() != null
                ? data.pose().bones().getOrDefault(targetId, TransformF.DEFAULT)
                : TransformF.DEFAULT;
        Float3 pos = hingePose.pos();
        matrices.method_22904(
                (localOrigin.field_1352 + pos.x()) * MODEL_UNIT,
                (localOrigin.field_1351 + pos.y()) * MODEL_UNIT,
                (localOrigin.field_1350 + pos.z()) * MODEL_UNIT);

        // Rotations by rot.z, rot.y, then rot.x, as in the model-part helpers; a predicted
        // quaternion replaces them.
        if (includeTargetRotation) {
            if (targetQuatOverride != null) {
                matrices.method_22907(new Quaternionf(targetQuatOverride));
            } else {
                Float3 rot = hingePose.rot();
                matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            }

            Float3 scale = hingePose.scale();
            matrices.method_22905(scale.x(), scale.y(), scale.z());
        }
        return true;
    }

    /**
     * Fallback parent pose part for the four bend hinge bones.
     */
    private static String riggedBendHingeParentId(String targetId) {
        return switch (targetId) {
            case "elbow_l" -> "arm_l";
            case "elbow_r" -> "arm_r";
            case "knee_l" -> "leg_l";
            case "knee_r" -> "leg_r";
            default -> null;
        };
    }

    /**
     * Frame of an equipment slot's anchor, without the slot's own transform; null when no anchor
     * resolves. Custom node anchors supply their own pivot.
     */
    public static GizmoFrame computeEquipmentAnchorFrame(RalriLioEntity npc, String slotId, float tickDelta) {
        if (npc == null || isBlank(slotId)) {
            return null;
        }
        RalriLioData data = npc.getData();
        if (data == null) {
            data = RalriLioData.DEFAULT;
        }
        class_4587 matrices = new class_4587();
        class_243 basePos = RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
        matrices.method_22904(basePos.field_1352, basePos.field_1351, basePos.field_1350);
        applyGlobalTransform(matrices, npc.getRenderTransform(tickDelta));

        boolean customModel = isCustomModel(data);
        if (usesVanillaEntityModelBase(data)) {
            applyVanillaEntityModelBaseTransform(matrices, data);
        }

        boolean resolved = false;
        class_243 pivotOverride = null;
        if (isEndermanCarriedBlockSlot(slotId) && isEndermanModel(data)) {
            applyEndermanCarriedBlockBaseTransforms(matrices);
            resolved = true;
        } else if (customModel) {
            CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
            String anchorId = resolveEquipmentAnchor(model, slotId);
            if (model != null && !isBlank(anchorId)) {
                if (model.isBlockbench() && model.getNodeCount() > 0) {
                    CustomModelDefinition.CustomNode node = CustomModelTransforms
                            .findBlockbenchNodeByPoseKey(model, anchorId).orElse(null);
                    if (node != null) {
                        CustomModelTransforms.applyBlockbenchNodeTransform(
                                matrices, model, data.pose().bones(), anchorId);
                        pivotOverride = extractBlockbenchNodePivot(matrices, node, model);
                        resolved = true;
                    }
                } else if (model.hasBone(anchorId)) {
                    applyCustomBoneTransform(matrices, model, data.pose().bones(),
                            data.pose().parentOverrides(), anchorId);
                    resolved = true;
                }
            }
        } else {
            BoneRegistry registry = getBoneRegistry(data);
            if (registry != null) {
                String anchorId = resolveEquipmentAnchor(registry, slotId);
                if (!isBlank(anchorId) && registry.hasBone(anchorId)) {
                    if (applyPlayerHeldItemAttachmentTransform(matrices, npc, slotId)) {
                        resolved = true;
                    } else {
                        applyPlayerEquipmentAnchorTransform(matrices, npc, data, registry, anchorId);
                        resolved = true;
                    }
                }
            } else {
                MobModelPartRegistry mobRegistry = MobModelPartRegistryManager.getRegistryForNpc(npc);
                if (mobRegistry != null) {
                    String anchorId = resolveMobEquipmentAnchor(mobRegistry, slotId);
                    if (!isBlank(anchorId) && mobRegistry.hasPart(anchorId)) {
                        applyMobModelPartChainTransform(matrices, mobRegistry, data.pose(), anchorId);
                        applyMobHeldItemTransforms(matrices, slotId);
                        resolved = true;
                    }
                }
            }
        }

        if (!resolved) {
            return null;
        }

        class_243 pivot = (pivotOverride != null) ? pivotOverride : extractPosition(matrices);
        Matrix4f matrix = matrices.method_23760().method_23761();
        class_243 axisX = transformDirection(matrix, 1.0f, 0.0f, 0.0f);
        class_243 axisY = transformDirection(matrix, 0.0f, 1.0f, 0.0f);
        class_243 axisZ = transformDirection(matrix, 0.0f, 0.0f, 1.0f);
        return new GizmoFrame(pivot, axisX, axisY, axisZ);
    }

    /**
     * Current values of a target. GLOBAL reads the render transform when
     * npc.method_73183().method_8608() holds, with a debug trace of render versus data during
     * drags, and the stored transform otherwise; sub-targets read their pose or equipment
     * transform.
     */
    private static DragSnapshot captureSnapshot(RalriLioEntity npc, TargetType targetType, String targetId) {
        if (npc == null || targetType == null) {
            return null;
        }
        RalriLioData data = npc.getData();
        return switch (targetType) {
            case GLOBAL -> {
                TransformD transform;
                if (npc.method_73183().method_8608()) {
                    transform = npc.getRenderTransform(1f);
                    if (RalriLioEditorState.isGizmoDebugEnabled() && dragging) {
                        TransformD dataT = data.transform();
                        RalriLioMod.LOGGER.info(
                                "SNAP_DBG render=({},{},{}) data=({},{},{}) predActive={} predInit={}",
                                String.format(Locale.US, "%.2f", transform.pos().x()),
                                String.format(Locale.US, "%.2f", transform.pos().y()),
                                String.format(Locale.US, "%.2f", transform.pos().z()),
                                String.format(Locale.US, "%.2f", dataT != null ? dataT.pos().x() : 0.0),
                                String.format(Locale.US, "%.2f", dataT != null ? dataT.pos().y() : 0.0),
                                String.format(Locale.US, "%.2f", dataT != null ? dataT.pos().z() : 0.0),
                                npc.isPredictionActive(), npc.isPredictionInitialized());
                    }
                } else {
                    transform = data.transform();
                }
                yield snapshotFromTransformD(transform);
            }
            case POSE_PART -> snapshotFromTransformF(getPosePart(data.pose().parts(), targetId));
            case BONE -> snapshotFromTransformF(data.pose().bones().getOrDefault(targetId, TransformF.DEFAULT));
            case EQUIPMENT -> snapshotFromTransformF(getEquipmentTransform(data.equipment(), targetId));
        };
    }

    private static DragSnapshot snapshotFromTransformD(TransformD transform) {
        if (transform == null) {
            return null;
        }
        Double3 pos = transform.pos();
        Float3 rot = transform.rot();
        Float3 scale = transform.scale();
        return new DragSnapshot(
                pos.x(), pos.y(), pos.z(),
                rot.x(), rot.y(), rot.z(),
                scale.x(), scale.y(), scale.z(),
                transform.linkedScale()
        );
    }

    /**
     * Sub-target transforms have no linked scale, so 1.0 is used.
     */
    private static DragSnapshot snapshotFromTransformF(TransformF transform) {
        if (transform == null) {
            return null;
        }
        Float3 pos = transform.pos();
        Float3 rot = transform.rot();
        Float3 scale = transform.scale();
        return new DragSnapshot(
                pos.x(), pos.y(), pos.z(),
                rot.x(), rot.y(), rot.z(),
                scale.x(), scale.y(), scale.z(),
                1.0
        );
    }

    /**
     * Bone registry for the model's entity id; null when there is no model id.
     */
    private static BoneRegistry getBoneRegistry(RalriLioData data) {
        if (data == null || data.model() == null) {
            return null;
        }
        String modelId = data.model().entityId();
        if (modelId == null || modelId.isBlank()) {
            return null;
        }
        return BoneRegistryManager.getRegistry(modelId).orElse(null);
    }

    /**
     * World position of the stack's origin.
     */
    private static class_243 extractPosition(class_4587 matrices) {
        Matrix4f matrix = matrices.method_23760().method_23761();
        Vector3f pos = new Vector3f(0.0f, 0.0f, 0.0f);
        matrix.transformPosition(pos);
        return new class_243(pos.x(), pos.y(), pos.z());
    }

    /**
     * Extracts the world position of a blockbench node's rotation pivot by
     * transforming the pivot with the current matrices. In LOCAL pivot mode
     * the node's origin is used.
     */
    private static class_243 extractBlockbenchNodePivot(class_4587 matrices,
                                                        CustomModelDefinition.CustomNode node,
                                                        CustomModelDefinition model) {
        if (matrices == null || node == null || model == null) {
            return null;
        }
        // A pivot given in node units is multiplied by the model's unit scale before it is
        // transformed.
        float unitScale = model.getUnitScale();
        Vector3f pos;
        CustomModelDefinition.NodePivotMode nodePivotMode = model.getNodePivotMode();
        if (nodePivotMode == CustomModelDefinition.NodePivotMode.LOCAL) {
            pos = new Vector3f(0.0f, 0.0f, 0.0f);
        } else {
            Float3 pivot = node.getPivot() != null ? node.getPivot() : Float3.ZERO;
            pos = new Vector3f(
                    pivot.x() * unitScale,
                    pivot.y() * unitScale,
                    pivot.z() * unitScale);
        }
        matrices.method_23760().method_23761().transformPosition(pos);
        return new class_243(pos.x(), pos.y(), pos.z());
    }

    /**
     * Transforms and normalizes a unit axis; a collapsed result, such as one from a zero scale,
     * falls back to the untransformed axis.
     */
    private static class_243 transformDirection(Matrix4f matrix, float x, float y, float z) {
        Vector3f dir = new Vector3f(x, y, z);
        matrix.transformDirection(dir);
        if (dir.lengthSquared() < 1.0E-8F) {
            return new class_243(x, y, z);
        }
        dir.normalize();
        return new class_243(dir.x(), dir.y(), dir.z());
    }

    // Expresses a world-space delta in the (possibly non-orthogonal) frame axes.
    private static class_243 projectOntoFrame(class_243 deltaWorld, GizmoFrame frame) {
        if (deltaWorld == null || frame == null) {
            return deltaWorld;
        }
        // Solved with the reciprocal basis. With X (1, 0, 0), Y (1, 1, 0)/√2, Z (0, 0, 1) and
        // delta (1, 0, 0) the result is (1, 0, 0), while plain dot products would give a Y part of
        // 0.707. Near-singular frames fall back to dot products.
        class_243 axisX = normalizeOrNull(frame.axisX());
        class_243 axisY = normalizeOrNull(frame.axisY());
        class_243 axisZ = normalizeOrNull(frame.axisZ());
        if (axisX == null || axisY == null || axisZ == null) {
            return deltaWorld;
        }

        double det = axisX.method_1026(axisY.method_1036(axisZ));
        if (!Double.isFinite(det) || Math.abs(det) < 1.0E-9) {
            return new class_243(deltaWorld.method_1026(axisX), deltaWorld.method_1026(axisY), deltaWorld.method_1026(axisZ));
        }

        class_243 yCrossZ = axisY.method_1036(axisZ);
        class_243 zCrossX = axisZ.method_1036(axisX);
        class_243 xCrossY = axisX.method_1036(axisY);
        return new class_243(
            deltaWorld.method_1026(yCrossZ) / det,
            deltaWorld.method_1026(zCrossX) / det,
            deltaWorld.method_1026(xCrossY) / det
        );
    }

    /**
     * Normalized copy, or null for null, non-finite or near-zero vectors.
     */
    private static class_243 normalizeOrNull(class_243 vector) {
        if (vector == null) {
            return null;
        }
        double lengthSq = vector.method_1027();
        if (!Double.isFinite(lengthSq) || lengthSq < 1.0E-12) {
            return null;
        }
        return vector.method_1029();
    }
    private static boolean applyPlayerHeldItemAttachmentTransform(class_4587 matrices, RalriLioEntity npc, String slotId) {
        // Returns false without touching matrices when an argument is missing, there is no client,
        // or the entity's renderer is not an RalriLioRenderer.
        if (matrices == null || npc == null || isBlank(slotId)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }
        class_897<? super RalriLioEntity, ?> renderer = client.method_1561().method_3953(npc);
        if (renderer instanceof RalriLioRenderer ralriLioRenderer) {
            return ralriLioRenderer.applyPlayerHeldItemAttachmentTransform(matrices, npc, slotId);
        }
        return false;
    }
    /**
     * Global transform: the offset in 1/16 units, then the stored quaternion when there is one,
     * else rotations by rot.y, rot.x and rot.z in that order, then the combined scale. A null
     * transform adds nothing.
     */
    private static void applyGlobalTransform(class_4587 matrices, TransformD transform) {
        if (transform == null) {
            return;
        }
        matrices.method_22904(transform.pos().x() * MODEL_UNIT, transform.pos().y() * MODEL_UNIT, transform.pos().z() * MODEL_UNIT);
        if (transform.hasRotationQuaternion()) {
            matrices.method_22907(transform.rotQuat());
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        }
        Float3 scale = transform.combinedScale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyPoseTransform(class_4587 matrices, TransformF transform) {
        applyPoseTransform(matrices, transform, null);
    }

    /**
     * Pose transform: the offset in 1/16 units, rotations by rot.x, rot.y, then rot.z (or the
     * override quaternion), then scale. The model-part variants below rotate in the reverse order.
     */
    private static void applyPoseTransform(class_4587 matrices, TransformF transform, Quaternionf quatOverride) {
        if (transform == null) {
            return;
        }
        Float3 pos = transform.pos();
        matrices.method_22904(pos.x() * MODEL_UNIT, pos.y() * MODEL_UNIT, pos.z() * MODEL_UNIT);
        if (quatOverride != null) {
            matrices.method_22907(new Quaternionf(quatOverride));
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        }
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyPoseTransformWithOffset(class_4587 matrices, TransformF transform, class_243 offset) {
        applyPoseTransformWithOffset(matrices, transform, offset, null);
    }

    /**
     * Like applyPoseTransform, with a base offset added to the position before it is multiplied by
     * 1/16.
     */
    private static void applyPoseTransformWithOffset(class_4587 matrices, TransformF transform, class_243 offset, Quaternionf quatOverride) {
        if (transform == null) {
            return;
        }
        double offX = offset != null ? offset.field_1352 : 0.0d;
        double offY = offset != null ? offset.field_1351 : 0.0d;
        double offZ = offset != null ? offset.field_1350 : 0.0d;
        Float3 pos = transform.pos();
        matrices.method_22904((pos.x() + offX) * MODEL_UNIT, (pos.y() + offY) * MODEL_UNIT, (pos.z() + offZ) * MODEL_UNIT);
        if (quatOverride != null) {
            matrices.method_22907(new Quaternionf(quatOverride));
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        }
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyModelPartPoseTransform(class_4587 matrices, TransformF transform) {
        applyModelPartPoseTransform(matrices, transform, null);
    }

    /**
     * Model-part order: the offset, rotations by rot.z, rot.y, then rot.x (or the override), then
     * scale.
     */
    private static void applyModelPartPoseTransform(class_4587 matrices, TransformF transform, Quaternionf quatOverride) {
        if (transform == null) {
            return;
        }
        Float3 pos = transform.pos();
        matrices.method_22904(pos.x() * MODEL_UNIT, pos.y() * MODEL_UNIT, pos.z() * MODEL_UNIT);
        if (quatOverride != null) {
            matrices.method_22907(new Quaternionf(quatOverride));
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
        }
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyModelPartPoseTransformWithOffset(class_4587 matrices, TransformF transform, class_243 offset) {
        applyModelPartPoseTransformWithOffset(matrices, transform, offset, null);
    }

    /**
     * Base origin plus pose offset, then multiplied: origin (5, 2, 0) and offset (1, 0, 0) move by
     * (6, 2, 0) × 0.0625 = (0.375, 0.125, 0).
     */
    private static void applyModelPartPoseTransformWithOffset(class_4587 matrices, TransformF transform, class_243 offset, Quaternionf quatOverride) {
        if (transform == null) {
            return;
        }
        double offX = offset != null ? offset.field_1352 : 0.0d;
        double offY = offset != null ? offset.field_1351 : 0.0d;
        double offZ = offset != null ? offset.field_1350 : 0.0d;
        Float3 pos = transform.pos();
        matrices.method_22904((pos.x() + offX) * MODEL_UNIT, (pos.y() + offY) * MODEL_UNIT, (pos.z() + offZ) * MODEL_UNIT);
        if (quatOverride != null) {
            matrices.method_22907(new Quaternionf(quatOverride));
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
        }
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyMobModelPartChainTransform(class_4587 matrices, MobModelPartRegistry registry, PoseData pose, String partId) {
        applyMobModelPartChainTransform(matrices, registry, pose, partId, null);
    }

    /**
     * Applies every part from the root down to partId with parent overrides folded in; the
     * override rotation is used only on the last part.
     */
    private static void applyMobModelPartChainTransform(
        class_4587 matrices,
        MobModelPartRegistry registry,
        PoseData pose,
        String partId,
        Quaternionf leafRotationOverride
    ) {
        if (matrices == null || registry == null || isBlank(partId) || !registry.hasPart(partId)) {
            return;
        }
        Map<String, TransformF> renderTransforms = resolveMobRenderTransformsForGizmo(registry, pose);
        List<String> chain = buildMobModelPartChain(registry, partId);
        for (String id : chain) {
            class_630 part = registry.getPart(id);
            if (part == null) {
                continue;
            }
            TransformF transform = renderTransforms.getOrDefault(id, TransformF.DEFAULT);
            applyMobModelPartLocalTransform(matrices, part, transform, id.equals(partId) ? leafRotationOverride : null);
        }
    }

    // Root-first list of part ids from the top ancestor down to partId.
    private static List<String> buildMobModelPartChain(MobModelPartRegistry registry, String partId) {
        if (registry == null || isBlank(partId) || !registry.hasPart(partId)) {
            return List.of();
        }
        List<String> chain = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();
        String current = partId;
        // The visited set stops a parent cycle from looping forever.
        while (!isBlank(current) && registry.hasPart(current) && visited.add(current)) {
            chain.add(current);
            current = registry.getParent(current);
        }
        Collections.reverse(chain);
        return chain;
    }

    /**
     * One mob part: moves by part.field_3657/field_3656/field_3655 plus the pose offset in 1/16
     * units, rotates by part.field_3674/field_3675/field_3654 plus the pose angles (or those base
     * values followed by the override quaternion), and scales by the part's scale fields times the
     * pose scale.
     */
    private static void applyMobModelPartLocalTransform(class_4587 matrices, class_630 part, TransformF transform, Quaternionf rotationOverride) {
        if (matrices == null || part == null) {
            return;
        }
        TransformF safeTransform = transform != null ? transform : TransformF.DEFAULT;
        Float3 pos = safeTransform.pos();
        matrices.method_22904(
            (part.field_3657 + pos.x()) * MODEL_UNIT,
            (part.field_3656 + pos.y()) * MODEL_UNIT,
            (part.field_3655 + pos.z()) * MODEL_UNIT
        );
        if (rotationOverride != null) {
            Quaternionf base = new Quaternionf().rotationZYX(part.field_3674, part.field_3675, part.field_3654);
            matrices.method_22907(base.mul(new Quaternionf(rotationOverride)));
        } else {
            Float3 rot = safeTransform.rot();
            float radians = (float) (Math.PI / 180.0d);
            matrices.method_22907(new Quaternionf().rotationZYX(
                part.field_3674 + rot.z() * radians,
                part.field_3675 + rot.y() * radians,
                part.field_3654 + rot.x() * radians
            ));
        }
        Float3 scale = safeTransform.scale();
        matrices.method_22905(
            part.field_37938 * scale.x(),
            part.field_37939 * scale.y(),
            part.field_37940 * scale.z()
        );
    }

    // Re-bases children with overridden parents so they keep their place under the new parent.
    private static Map<String, TransformF> resolveMobRenderTransformsForGizmo(MobModelPartRegistry registry, PoseData pose) {
        // Example: a child C moved from P0 to P1 gets the correction resolved(P1) minus
        // resolved(P0), with offsets and angles subtracted and scales divided, combined with its
        // own pose so it keeps its place. Without overrides, the pose bones are returned as they
        // are.
        PoseData safePose = pose != null ? pose : PoseData.DEFAULT;
        Map<String, TransformF> source = safePose.bones() != null ? safePose.bones() : Map.of();
        Map<String, String> parentOverrides = safePose.parentOverrides() != null ? safePose.parentOverrides() : Map.of();
        if (registry == null || parentOverrides.isEmpty()) {
            return source;
        }
        Map<String, TransformF> updated = new LinkedHashMap<>(source);
        for (Map.Entry<String, String> entry : parentOverrides.entrySet()) {
            String childId = entry.getKey();
            String parentId = entry.getValue();
            if (isBlank(childId) || isBlank(parentId) || childId.equals(parentId) || !registry.hasPart(childId) || !registry.hasPart(parentId)) {
                continue;
            }
            String oldParentId = registry.getParent(childId);
            if (parentId.equals(oldParentId)) {
                continue;
            }
            TransformF oldParent = oldParentId != null
                ? MobBoneResolver.resolve(registry, source, oldParentId).orElse(TransformF.DEFAULT)
                : TransformF.DEFAULT;
            TransformF newParent = MobBoneResolver.resolve(registry, safePose, parentId).orElse(TransformF.DEFAULT);
            TransformF correction = subtractTransform(newParent, oldParent);
            TransformF local = source.getOrDefault(childId, TransformF.DEFAULT);
            updated.put(childId, combineTransform(correction, local));
        }
        return updated.isEmpty() ? Map.of() : Map.copyOf(updated);
    }

    /**
     * Difference of two transforms: offsets and angles subtracted, scales divided with safeDivide.
     */
    private static TransformF subtractTransform(TransformF resolved, TransformF local) {
        TransformF safeResolved = resolved != null ? resolved : TransformF.DEFAULT;
        TransformF safeLocal = local != null ? local : TransformF.DEFAULT;
        return new TransformF(
            new Float3(
                safeResolved.pos().x() - safeLocal.pos().x(),
                safeResolved.pos().y() - safeLocal.pos().y(),
                safeResolved.pos().z() - safeLocal.pos().z()
            ),
            new Float3(
                safeResolved.rot().x() - safeLocal.rot().x(),
                safeResolved.rot().y() - safeLocal.rot().y(),
                safeResolved.rot().z() - safeLocal.rot().z()
            ),
            new Float3(
                safeDivide(safeResolved.scale().x(), safeLocal.scale().x()),
                safeDivide(safeResolved.scale().y(), safeLocal.scale().y()),
                safeDivide(safeResolved.scale().z(), safeLocal.scale().z())
            )
        );
    }

    /**
     * Sum of two transforms: offsets and angles added, scales multiplied; it undoes
     * subtractTransform component by component.
     */
    private static TransformF combineTransform(TransformF parent, TransformF child) {
        TransformF safeParent = parent != null ? parent : TransformF.DEFAULT;
        TransformF safeChild = child != null ? child : TransformF.DEFAULT;
        return new TransformF(
            new Float3(
                safeParent.pos().x() + safeChild.pos().x(),
                safeParent.pos().y() + safeChild.pos().y(),
                safeParent.pos().z() + safeChild.pos().z()
            ),
            new Float3(
                safeParent.rot().x() + safeChild.rot().x(),
                safeParent.rot().y() + safeChild.rot().y(),
                safeParent.rot().z() + safeChild.rot().z()
            ),
            new Float3(
                safeParent.scale().x() * safeChild.scale().x(),
                safeParent.scale().y() * safeChild.scale().y(),
                safeParent.scale().z() * safeChild.scale().z()
            )
        );
    }

    /**
     * Divides, returning 1 for a divisor near zero: 2 / 0 gives 1.
     */
    private static float safeDivide(float value, float divisor) {
        return Math.abs(divisor) < 1.0E-6F ? 1.0F : value / divisor;
    }

    /**
     * Walks the pose part chain root first. Each part moves by the change from the previous base
     * origin (the first by its full origin), all in 1/16 units, and then gets its own pose.
     * Example: origins (0, 24, 0) then (5, 22, 0) move by (0, 1.5, 0) and then (0.3125, -0.125,
     * 0). A part with no origin gets only its pose.
     */
    private static void applyPlayerPosePartChainTransform(
        class_4587 matrices,
        RalriLioEntity npc,
        RalriLioData data,
        BoneRegistry registry,
        String targetId
    ) {
        if (matrices == null || npc == null || data == null || isBlank(targetId)) {
            return;
        }
        List<String> chain = buildPlayerPosePartChain(registry, data.pose(), targetId);
        if (chain.isEmpty()) {
            chain = List.of(targetId);
        }

        class_243 previousOrigin = null;
        PoseParts parts = data.pose().parts();
        for (String id : chain) {
            class_243 origin = resolvePosePartBaseOrigin(npc, data, id);
            if (origin != null) {
                class_243 delta = previousOrigin != null ? origin.method_1020(previousOrigin) : origin;
                matrices.method_22904(delta.field_1352 * MODEL_UNIT, delta.field_1351 * MODEL_UNIT, delta.field_1350 * MODEL_UNIT);
                previousOrigin = origin;
            }
            applyModelPartPoseTransform(matrices, getPosePart(parts, id));
        }
    }

    /**
     * The target and its pose-part ancestors, root first; stops at the first parent that is not a
     * pose part, or at a repeat. With no registry only the target is listed.
     */
    private static List<String> buildPlayerPosePartChain(BoneRegistry registry, PoseData pose, String targetId) {
        if (isBlank(targetId)) {
            return List.of();
        }
        List<String> chain = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();
        String current = targetId;
        while (!isBlank(current) && isPosePartId(current) && visited.add(current)) {
            chain.add(current);
            if (registry == null) {
                break;
            }
            String parent = BoneResolver.getEffectiveParent(registry, pose, current);
            if (!isPosePartId(parent)) {
                break;
            }
            current = parent;
        }
        Collections.reverse(chain);
        return chain;
    }

    /**
     * Overload without parent overrides.
     */
    private static void applyCustomBoneTransform(
        class_4587 matrices,
        CustomModelDefinition model,
        Map<String, TransformF> bonePoses,
        String boneId
    ) {
        applyCustomBoneTransform(matrices, model, bonePoses, Map.of(), boneId);
    }

    private static void applyCustomBoneTransform(
        class_4587 matrices,
        CustomModelDefinition model,
        Map<String, TransformF> bonePoses,
        Map<String, String> parentOverrides,
        String boneId
    ) {
        if (matrices == null || model == null || boneId == null || boneId.isBlank()) {
            return;
        }
        CustomModelTransforms.applyBoneTransform(matrices, model, bonePoses, parentOverrides, boneId);
    }

    /**
     * Fixed per-bone offsets applied after the pose transform when no base origin is available;
     * unknown ids add nothing.
     */
    private static void applyBoneAnchorOffset(class_4587 matrices, String boneId) {
        if (boneId == null) {
            return;
        }
        switch (boneId) {
            case "palm_l" -> matrices.method_46416(-0.5f, 0.5f, 0.0f);
            case "palm_r" -> matrices.method_46416(0.5f, 0.5f, 0.0f);
            case "head" -> matrices.method_46416(0.0f, 1.6f, 0.0f);
            case "body" -> matrices.method_46416(0.0f, 0.6f, 0.0f);
            case "shoulder_l", "arm_l" ->
                matrices.method_46416(RiggedPlayerEntityModel.leftArmAnchorX(), RiggedPlayerEntityModel.shoulderAnchorY(), 0.0f);
            case "shoulder_r", "arm_r" ->
                matrices.method_46416(RiggedPlayerEntityModel.rightArmAnchorX(), RiggedPlayerEntityModel.shoulderAnchorY(), 0.0f);
            case "elbow_l" ->
                matrices.method_46416(RiggedPlayerEntityModel.leftArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0f);
            case "elbow_r" ->
                matrices.method_46416(RiggedPlayerEntityModel.rightArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0f);
            case "hip_l", "leg_l" ->
                matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0f);
            case "hip_r", "leg_r" ->
                matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0f);
            case "knee_l" ->
                matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0f);
            case "knee_r" ->
                matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0f);
            case "foot_l", "ankle_l" ->
                matrices.method_46416(-0.2f, 0.1f, 0.0f);
            case "foot_r", "ankle_r" ->
                matrices.method_46416(0.2f, 0.1f, 0.0f);
            default -> {
            }
        }
    }

    /**
     * Fallback offsets for equipment anchors, like applyBoneAnchorOffset but without the shoulder,
     * arm and leg aliases.
     */
    private static void applyAnchorBaseOffset(class_4587 matrices, String boneId) {
        if (boneId == null) {
            return;
        }
        switch (boneId) {
            case "palm_l" -> matrices.method_46416(-0.5f, 0.5f, 0.0f);
            case "palm_r" -> matrices.method_46416(0.5f, 0.5f, 0.0f);
            case "head" -> matrices.method_46416(0.0f, 1.6f, 0.0f);
            case "body" -> matrices.method_46416(0.0f, 0.6f, 0.0f);
            case "elbow_l" -> matrices.method_46416(RiggedPlayerEntityModel.leftArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0f);
            case "elbow_r" -> matrices.method_46416(RiggedPlayerEntityModel.rightArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0f);
            case "hip_l" -> matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0f);
            case "hip_r" -> matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0f);
            case "knee_l" -> matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0f);
            case "knee_r" -> matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0f);
            case "ankle_l" -> matrices.method_46416(-0.2f, 0.1f, 0.0f);
            case "ankle_r" -> matrices.method_46416(0.2f, 0.1f, 0.0f);
            case "foot_l" -> matrices.method_46416(-0.2f, 0.1f, 0.0f);
            case "foot_r" -> matrices.method_46416(0.2f, 0.1f, 0.0f);
            default -> {
            }
        }
    }

    private static void applyPlayerEquipmentAnchorTransform(
        class_4587 matrices,
        RalriLioEntity npc,
        RalriLioData data,
        BoneRegistry registry,
        String anchorId
    ) {
        applyPlayerEquipmentAnchorTransform(matrices, npc, data, registry, anchorId, null);
    }

    // --- Equipment anchor transform (for handheld mainhand/offhand items) ---
    private static void applyPlayerEquipmentAnchorTransform(class_4587 matrices, RalriLioEntity npc, RalriLioData data, BoneRegistry registry, String anchorId, Quaternionf quatOverride) {
        TransformF resolved = BoneResolver.resolve(registry, data, anchorId).orElse(TransformF.DEFAULT);
        // Apply transform with the same base offset the model uses for that bone,
        // so the whole family moves with the visible model.
        class_243 baseOrigin = resolvePosePartBaseOrigin(npc, data, anchorId);
        if (baseOrigin != null) {
            applyModelPartPoseTransformWithOffset(matrices, resolved, baseOrigin, quatOverride);
        } else {
            // Fallback: no model-part origin, but still apply bone base offset if applicable.
            applyModelPartPoseTransform(matrices, resolved, quatOverride);
            applyAnchorBaseOffset(matrices, anchorId);
        }
    }

    // ═══ Live Prediction ═════════════════════════════════════

    private static void beginPredictionForTargets(class_310 client) {
        if (!dragging || dragTargetType != TargetType.GLOBAL || client == null || client.field_1687 == null) return;
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        if (dragTargetNpcIds != null && !dragTargetNpcIds.isEmpty()) {
            for (UUID id : dragTargetNpcIds) {
                RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
                if (npc != null) npc.beginTransformPrediction();
            }
        } else {
            RalriLioEntity npc = resolveNpcById(client, activeEntityId);
            if (npc != null) npc.beginTransformPrediction();
        }
    }

    /**
     * Ends prediction for every dragged NPC, whatever the target type.
     */
    private static void endPredictionForTargets(class_310 client) {
        if (client == null || client.field_1687 == null) return;
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        if (dragTargetNpcIds != null && !dragTargetNpcIds.isEmpty()) {
            for (UUID id : dragTargetNpcIds) {
                RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
                if (npc != null) npc.endTransformPrediction();
            }
        } else {
            RalriLioEntity npc = resolveNpcById(client, activeEntityId);
            if (npc != null) npc.endTransformPrediction();
        }
    }

    /**
     * Local preview of an edit during a drag. Sub-targets predict on the primary only. Global
     * edits predict the same delta on each target in RELATIVE mode or with a single selection;
     * otherwise each NPC gets the delta to the primary's result, the same delta
     * sendPerTargetAbsoluteDelta computes for the network.
     */
    private static void applyPredictionForEditOperation(Mode mode, double deltaA, double deltaB, double deltaC, boolean scaleOverall, TargetType targetType, String targetId, List<UUID> targets, RalriLioEditorState.ApplyMode applyMode) {
        if (!dragging) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return;

        // Sub-transforms: apply immediately
        if (targetType != TargetType.GLOBAL) {
            RalriLioEntity npc = resolveNpcById(client, activeEntityId);
            if (npc == null) return;
            // 0, 1 and 2 match the Mode ids.
            int modeInt = switch (mode) { case TRANSLATE -> 0; case ROTATE -> 1; case SCALE -> 2; };
            npc.applyPredictedSubEdit(targetType.id(), targetId, modeInt, deltaA, deltaB, deltaC);
            return;
        }

        if (targets == null || targets.isEmpty()) {
            RalriLioEntity npc = resolveNpcById(client, activeEntityId);
            applyPredictedDelta(npc, mode, deltaA, deltaB, deltaC, scaleOverall);
            return;
        }

        boolean multi = targets.size() > 1;
        if (!multi || applyMode == RalriLioEditorState.ApplyMode.RELATIVE) {
            class_243 cameraPos = client.field_1773.method_19418().method_71156();
            for (UUID id : targets) {
                RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
                applyPredictedDelta(npc, mode, deltaA, deltaB, deltaC, scaleOverall);
            }
            return;
        }

        // Non-relative multi-NPC: compute target for primary, diff for each follower
        RalriLioEntity primary = resolveNpcById(client, activeEntityId);
        if (primary == null) return;
        DragSnapshot primarySnapshot = captureSnapshot(primary, targetType, targetId);
        DragSnapshot primaryTarget = applyDeltaToSnapshot(primarySnapshot, mode, deltaA, deltaB, deltaC, scaleOverall);
        if (primaryTarget == null) return;

        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        for (UUID id : targets) {
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
            if (npc == null) continue;
            DragSnapshot snapshot = captureSnapshot(npc, targetType, targetId);
            if (snapshot == null) continue;
            double sendA = 0, sendB = 0, sendC = 0;
            switch (mode) {
                case TRANSLATE -> {
                    double dxUnits = primaryTarget.posX() - snapshot.posX();
                    double dyUnits = primaryTarget.posY() - snapshot.posY();
                    double dzUnits = primaryTarget.posZ() - snapshot.posZ();
                    sendA = dxUnits * MODEL_UNIT;
                    sendB = dyUnits * MODEL_UNIT;
                    sendC = dzUnits * MODEL_UNIT;
                }
                case ROTATE -> {
                    sendA = class_3532.method_15393((float) (primaryTarget.rotX() - snapshot.rotX()));
                    sendB = class_3532.method_15393((float) (primaryTarget.rotY() - snapshot.rotY()));
                    sendC = class_3532.method_15393((float) (primaryTarget.rotZ() - snapshot.rotZ()));
                }
                case SCALE -> {
                    if (scaleOverall) {
                        double base = snapshot.linkedScale();
                        sendA = (base == 0.0D) ? 1.0D : (primaryTarget.linkedScale() / base);
                        sendB = sendA;
                        sendC = sendA;
                    } else {
                        sendA = (snapshot.scaleX() == 0.0D) ? 1.0D : (primaryTarget.scaleX() / snapshot.scaleX());
                        sendB = (snapshot.scaleY() == 0.0D) ? 1.0D : (primaryTarget.scaleY() / snapshot.scaleY());
                        sendC = (snapshot.scaleZ() == 0.0D) ? 1.0D : (primaryTarget.scaleZ() / snapshot.scaleZ());
                    }
                }
            }
            applyPredictedDelta(npc, mode, sendA, sendB, sendC, scaleOverall);
        }
    }

    private static void applyPredictedDelta(RalriLioEntity npc, Mode mode, double deltaA, double deltaB, double deltaC, boolean scaleOverall) {
        if (npc == null || mode == null) return;
        switch (mode) {
            case TRANSLATE -> npc.applyPredictedGlobalTranslate(deltaA, deltaB, deltaC);
            case ROTATE -> npc.applyPredictedGlobalRotate(deltaA, deltaB, deltaC);
            case SCALE -> npc.applyPredictedGlobalScale(deltaA, deltaB, deltaC, scaleOverall);
        }
    }

    // ═══ Helpers ══════════════════════════════════════════════

    /** For equipment gizmo: maps slot id → bone anchor id. */
    private static String resolveEquipmentAnchor(BoneRegistry registry, String slotId) {
        if (registry == null || slotId == null) return null;
        String partId = EquipmentSlotIds.transformTargetPartId(slotId);
        // A per-part target id names its anchor directly.
        if (!partId.isBlank()) return partId;
        // Slot ids map to the registry's configured anchor bones; unknown slots give null.
        return switch (EquipmentSlotIds.transformTargetSlotId(slotId)) {
            case "mainhand" -> registry.getEquipmentAnchors().mainhandAnchorBoneId();
            case "offhand" -> registry.getEquipmentAnchors().offhandAnchorBoneId();
            case "head" -> registry.getEquipmentAnchors().headAnchorBoneId();
            case "chest" -> registry.getEquipmentAnchors().chestAnchorBoneId();
            case "legs" -> registry.getEquipmentAnchors().legsAnchorBoneId();
            case "feet" -> registry.getEquipmentAnchors().feetAnchorBoneId();
            default -> null;
        };
    }

    /** For custom model equipment. */
    private static String resolveEquipmentAnchor(CustomModelDefinition model, String slotId) {
        // Custom models anchor only hand items.
        if (model == null || slotId == null) return null;
        CustomModelDefinition.CustomModelAnchors anchors = model.getAnchors();
        return switch (EquipmentSlotIds.transformTargetSlotId(slotId)) {
            case "mainhand" -> anchors.rightHand();
            case "offhand" -> anchors.leftHand();
            default -> null;
        };
    }

    // --- Mob & enderman helpers ---
    private static String resolveMobEquipmentAnchor(MobModelPartRegistry registry, String slotId) {
        // The first candidate part name that exists wins; hand names come before whole-arm names.
        if (registry == null || slotId == null) return null;
        String[] candidates = switch (slotId) {
            case "mainhand" -> new String[]{"right_hand", "hand_right", "hand_r", "palm_r", "claw_r", "rightArm/hand", "right_arm/hand", "arm_r/hand", "right_arm", "arm_right", "arm_r", "rightArm"};
            case "offhand" -> new String[]{"left_hand", "hand_left", "hand_l", "palm_l", "claw_l", "leftArm/hand", "left_arm/hand", "arm_l/hand", "left_arm", "arm_left", "arm_l", "leftArm"};
            default -> new String[0];
        };
        for (String c : candidates) if (registry.hasPart(c)) return c;
        return null;
    }

    /**
     * Held-item placement under a mob hand: two fixed turns, then a shift whose X sign flips for
     * the offhand (1/16 or -1/16).
     */
    private static void applyMobHeldItemTransforms(class_4587 matrices, String slotId) {
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180F));
        boolean isLeft = "offhand".equals(slotId);
        float direction = isLeft ? -1F : 1F;
        matrices.method_46416(direction / 16F, 0.125F, -0.625F);
    }

    /**
     * Fixed shifts and turns to the carried-block position of an enderman model, with distances
     * written in sixteenths.
     */
    private static void applyEndermanCarriedBlockBaseTransforms(class_4587 matrices) {
        matrices.method_46416(0F, 11F / 16F, -12F / 16F);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(20F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(45F));
        matrices.method_46416(4F / 16F, 3F / 16F, 4F / 16F);
    }

    private static boolean isEndermanCarriedBlockSlot(String slotId) {
        return "enderman_carried_block".equals(EquipmentSlotIds.normalize(slotId));
    }
    /**
     * Only models that are neither custom nor player and whose id parses to the enderman id.
     */
    private static boolean isEndermanModel(RalriLioData data) {
        if (data == null || data.model() == null || isCustomModel(data) || isPlayerModel(data)) return false;
        return class_2960.method_60656("enderman").equals(class_2960.method_12829(data.model().entityId()));
    }

    // --- Small utilities ---
    private static boolean isBlank(String value) { return value == null || value.isBlank(); }
    private static boolean isCloakEnabled(RalriLioData data) {
        return data != null && data.appearance() != null && data.appearance().cape() != null && data.appearance().cape().enabled();
    }

    // --- Model type predicates ---
    public static boolean isPlayerModel(RalriLioData data) {
        if (data == null || data.model() == null) return true;
        ModelData model = data.model();
        String type = model.type(); String entityId = model.entityId();
        if ("custom".equalsIgnoreCase(type)) return false;
        return type == null || type.isBlank() || "player".equalsIgnoreCase(type) || "minecraft:player".equalsIgnoreCase(type) || "minecraft:player".equalsIgnoreCase(entityId);
    }

    private static boolean isRiggedPlayerModel(RalriLioData data) { return data != null && data.model() != null && data.model().isRiggedPlayer(); }
    public static boolean isCustomModel(RalriLioData data) { return data != null && data.model() != null && "custom".equalsIgnoreCase(data.model().type()); }
    /**
     * Player and entity or mob models share the vanilla base transform; custom models do not.
     */
    private static boolean usesVanillaEntityModelBase(RalriLioData data) { return isPlayerModel(data) || isEntityModel(data); }
    private static boolean isEntityModel(RalriLioData data) { return data != null && data.model() != null && ("entity".equalsIgnoreCase(data.model().type()) || "mob".equalsIgnoreCase(data.model().type())); }
    private static boolean isEndCrystalEntityModel(RalriLioData data) { if (!isEntityModel(data) || data.model().entityId() == null) return false; class_2960 id = class_2960.method_12829(data.model().entityId()); return id != null && class_2960.method_60656("end_crystal").equals(id); }

    /**
     * Boat-like: minecraft namespace and a path ending in _boat, _chest_boat, _raft or
     * _chest_raft.
     */
    private static boolean isBoatLikeEntityModel(RalriLioData data) {
        if (!isEntityModel(data) || data.model().entityId() == null) return false;
        class_2960 id = class_2960.method_12829(data.model().entityId());
        if (id == null || !"minecraft".equals(id.method_12836())) return false;
        String path = id.method_12832();
        return path.endsWith("_boat") || path.endsWith("_chest_boat") || path.endsWith("_raft") || path.endsWith("_chest_raft");
    }

    /**
     * Pose part transform by id; unknown ids and missing parts give the default transform.
     */
    private static TransformF getPosePart(PoseParts parts, String partId) {
        if (parts == null || partId == null) return TransformF.DEFAULT;
        return switch (partId) {
            case "head" -> parts.head(); case "body" -> parts.body();
            case "arm_l" -> parts.armL(); case "arm_r" -> parts.armR();
            case "leg_l" -> parts.legL(); case "leg_r" -> parts.legR();
            default -> TransformF.DEFAULT;
        };
    }

    /**
     * The cloak uses the body's origin; ids that are not pose parts have none.
     */
    private static class_243 resolvePosePartBaseOrigin(RalriLioEntity npc, RalriLioData data, String partId) {
        String resolvedPartId = partId;
        if ("cloak".equals(partId)) resolvedPartId = "body";
        return isPosePartId(resolvedPartId) ? resolvePlayerModelPartBaseOrigin(npc, data, resolvedPartId) : null;
    }

    private static class_243 resolvePlayerModelPartBaseOrigin(RalriLioEntity npc, RalriLioData data, String partId) {
        if (isBlank(partId)) return null;
        if (npc == null) return null;
        class_310 client = class_310.method_1551();
        if (client == null) return null;
        // An origin is only available from RalriLioRenderer. Any other renderer yields null,
        // which sends callers to their fallback path.
        class_897<? super RalriLioEntity, ?> renderer = client.method_1561().method_3953(npc);
        if (renderer instanceof RalriLioRenderer ralriLioRenderer) {
            ModelData modelData = data != null && data.model() != null ? data.model() : ModelData.DEFAULT;
            return ralriLioRenderer.getBasePartOrigin(modelData, partId);
        }
        return null;
    }

    private static boolean isPosePartId(String partId) {
        if (partId == null) return false;
        for (String poseId : POSE_PART_IDS) if (poseId.equals(partId)) return true;
        return false;
    }

    /**
     * Equipment slot for a slot or per-part target id; blank slot ids give null.
     */
    private static EquipmentSlotData getEquipmentSlot(EquipmentData equipment, String slotId) {
        if (equipment == null || slotId == null) return null;
        String normalizedSlotId = EquipmentSlotIds.transformTargetSlotId(slotId);
        return normalizedSlotId.isBlank() ? null : equipment.getSlot(normalizedSlotId);
    }

    /** Read the model transform for an equipment target (slot or per-part target id). */
    private static TransformF getEquipmentTransform(EquipmentData equipment, String targetId) {
        EquipmentSlotData slot = getEquipmentSlot(equipment, targetId);
        if (slot == null) return TransformF.DEFAULT;
        String partId = EquipmentSlotIds.transformTargetPartId(targetId);
        return partId.isBlank() ? slot.transform() : slot.partTransform(partId);
    }

    /**
     * Unit world axis; Axis.NONE gives class_243.field_1353.
     */
    private static class_243 axisToWorld(Axis axis) { return switch (axis) { case X -> new class_243(1.0D, 0.0D, 0.0D); case Y -> new class_243(0.0D, 1.0D, 0.0D); case Z -> new class_243(0.0D, 0.0D, 1.0D); default -> class_243.field_1353; }; }
    /**
     * Local or world axes for a gizmo frame: an active session decides by its constraint or the
     * default space, a drag on the same target type uses its active space, and otherwise the
     * default space decides.
     */
    private static boolean shouldUseLocalAxesForTarget(TargetType targetType) {
        // When a transform session is active, use the axis constraint's space
        if (activeSession != null && activeSession.isActive()) {
            AxisConstraint ac = activeSession.getAxisConstraint();
            if (ac != null) return ac.space() == AxisConstraint.CoordSpace.LOCAL;
            return RalriLioEditorState.getDefaultTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL;
        }
        if (dragging && targetType == dragTargetType) return getActiveTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL;
        return RalriLioEditorState.getDefaultTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL;
    }
    /**
     * Local space counts only during a drag.
     */
    private static boolean isUsingLocalSpaceForDrag() { return dragging && getActiveTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL; }
    /**
     * Captured local axis for the drag, or class_243.field_1353 when the basis is invalid.
     */
    private static class_243 getLocalDragAxisDir(Axis axis) { if (!dragAxisBasisValid || axis == null) return class_243.field_1353; return switch (axis) { case X -> dragAxisBasisX != null ? dragAxisBasisX : class_243.field_1353; case Y -> dragAxisBasisY != null ? dragAxisBasisY : class_243.field_1353; case Z -> dragAxisBasisZ != null ? dragAxisBasisZ : class_243.field_1353; default -> class_243.field_1353; }; }
    /**
     * Rotation axis: the normalized local axis during a local drag, otherwise the world axis.
     */
    private static class_243 getRotateAxisDir(Axis axis) { if (axis == null || axis == Axis.NONE) return class_243.field_1353; if (isUsingLocalSpaceForDrag()) { class_243 local = getLocalDragAxisDir(axis); if (local.method_1027() > AXIS_EPSILON) return local.method_1029(); } return axisToWorld(axis); }

    /** Switch to the alternate transform space for this drag only. */
    private static void toggleTemporaryTransformSpace() {
        // Only during a drag; the default space is left untouched.
        if (!dragging) return;
        RalriLioEditorState.TransformSpace active = getActiveTransformSpace();
        dragTemporarySpace = active.toggled();
        dragSpaceTemporary = true;
    }
    /**
     * Maps a WORLD axis direction into the parent-local axes (the axis basis
     * captured at drag start, expressed in world). Returns the normalized world
     * axis when no usable basis exists.
     */
    private static class_243 mapWorldAxisToParentDragBasis(class_243 worldAxis) {
        if (worldAxis == null || worldAxis.method_1027() <= AXIS_EPSILON) {
            return class_243.field_1353;
        }
        if (!dragAxisBasisValid) {
            return worldAxis.method_1029();
        }
        class_243 localX = dragAxisBasisX != null ? dragAxisBasisX.method_1029() : class_243.field_1353;
        class_243 localY = dragAxisBasisY != null ? dragAxisBasisY.method_1029() : class_243.field_1353;
        class_243 localZ = dragAxisBasisZ != null ? dragAxisBasisZ.method_1029() : class_243.field_1353;
        if (localX.method_1027() <= AXIS_EPSILON || localY.method_1027() <= AXIS_EPSILON || localZ.method_1027() <= AXIS_EPSILON) {
            return worldAxis.method_1029();
        }
        // The world axis's components in the captured basis are then turned by the target's start
        // rotation.
        class_243 axisInLocalWorld = new class_243(worldAxis.method_1026(localX), worldAxis.method_1026(localY), worldAxis.method_1026(localZ));
        if (axisInLocalWorld.method_1027() <= AXIS_EPSILON) {
            return worldAxis.method_1029();
        }
        Quaternionf startLocalQuat = quatFromSnapshot(dragStartSnapshot);
        Vector3f parentAxis = new Vector3f((float) axisInLocalWorld.field_1352, (float) axisInLocalWorld.field_1351, (float) axisInLocalWorld.field_1350);
        startLocalQuat.transform(parentAxis);
        class_243 mapped = new class_243(parentAxis.x(), parentAxis.y(), parentAxis.z());
        if (mapped.method_1027() <= AXIS_EPSILON) {
            return worldAxis.method_1029();
        }
        return mapped.method_1029();
    }

    /**
     * Falls back to undoing the NPC's own rotation when mapping through the parent basis
     * collapses.
     */
    private static class_243 mapWorldAxisToSubTargetLocalAxis(class_310 client, class_243 worldAxis) {
        class_243 mapped = mapWorldAxisToParentDragBasis(worldAxis);
        if (mapped.method_1027() > AXIS_EPSILON) {
            return mapped.method_1029();
        }
        return worldAxisToNpcLocal(client, worldAxis);
    }

    /**
     * Applies the inverse of the NPC's XYZ Euler rotation to the axis; without an NPC, the
     * normalized world axis is returned.
     */
    private static class_243 worldAxisToNpcLocal(class_310 client, class_243 worldAxis) {
        if (worldAxis == null || worldAxis.method_1027() <= AXIS_EPSILON) {
            return class_243.field_1353;
        }
        RalriLioEntity npc = resolveActiveNpc(client);
        if (npc == null || npc.getData() == null) {
            return worldAxis.method_1029();
        }
        Float3 rot = npc.getData().transform().rot();
        Quaternionf npcQuat = quatFromEulerDeg(rot.x(), rot.y(), rot.z());
        Vector3f v = new Vector3f((float) worldAxis.field_1352, (float) worldAxis.field_1351, (float) worldAxis.field_1350);
        new Quaternionf(npcQuat).conjugate().transform(v);
        class_243 result = new class_243(v.x(), v.y(), v.z());
        if (result.method_1027() <= AXIS_EPSILON) {
            return worldAxis.method_1029();
        }
        return result.method_1029();
    }

    /**
     * Spreads a world-axis scale over the local axes by alignment. Example: world X × 1.2 with
     * local X and Y each 45 degrees from it (weights 0.707, 0.707, 0) gives each 1 + 0.2 × 0.5 =
     * 1.1 and leaves Z at 1. Without a usable basis, the matching local axis takes the whole
     * multiplier.
     */
    private static double[] mapGlobalAxisScaleToLocal(Axis axis, double multiplier) {
        if (axis == null || axis == Axis.NONE) {
            return new double[]{multiplier, multiplier, multiplier};
        }
        class_243 worldAxis = axisToWorld(axis);
        class_243 localX = getLocalDragAxisDir(Axis.X);
        class_243 localY = getLocalDragAxisDir(Axis.Y);
        class_243 localZ = getLocalDragAxisDir(Axis.Z);
        if (localX.method_1027() < AXIS_EPSILON || localY.method_1027() < AXIS_EPSILON || localZ.method_1027() < AXIS_EPSILON) {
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
        if (sum <= 1.0E-6) {
            return switch (axis) {
                case X -> new double[]{multiplier, 1.0, 1.0};
                case Y -> new double[]{1.0, multiplier, 1.0};
                case Z -> new double[]{1.0, 1.0, multiplier};
                default -> new double[]{multiplier, multiplier, multiplier};
            };
        }
        double delta = multiplier - 1.0;
        double sx = 1.0 + delta * (wx / sum);
        double sy = 1.0 + delta * (wy / sum);
        double sz = 1.0 + delta * (wz / sum);
        return new double[]{sx, sy, sz};
    }

    /**
     * Normal of a plane that contains the axis and faces the camera as far as it can; falls back
     * to camera up when the axis runs along the view, and returns null if both fail.
     */
    private static class_243 axisPlaneNormal(class_310 client, class_243 axisDir) {
        class_243 cameraForward = getCameraForward(client);
        class_243 normal = cameraForward.method_1036(axisDir);
        if (normal.method_1027() < 1.0E-6) {
            class_243 cameraUp = getCameraUp(client);
            normal = cameraUp.method_1036(axisDir);
        }
        if (normal.method_1027() < 1.0E-6) {
            return null;
        }
        return normal.method_1029();
    }

    /**
     * Ray from the camera through the mouse point, intersected with the plane as t = n·(p − o) /
     * n·d. Rays nearly parallel to the plane, or a non-finite t, give null.
     */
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

    /**
     * Camera basis vectors: -Z, +Y and +X turned by the camera rotation.
     */
    private static class_243 getCameraForward(class_310 client) {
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
     * Copies the axis lock into a running drag and resamples, so the new axis starts from the
     * current mouse position.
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
     * Re-anchors the drag baselines at the current mouse, so a change of axis, space or mode
     * during a drag does not jump. Translate re-reads its plane hit or axis distance, rotate
     * rebases its start rotation, and scale restarts its snap accumulators.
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
                lastDragPoint = intersectRayPlane(client, mouseX, mouseY, dragPivot, getCameraForward(client));
            } else {
                class_243 axisDir = getTranslateAxisDir(dragAxis);
                class_243 planeNormal = axisPlaneNormal(client, axisDir);
                class_243 point = intersectRayPlane(client, mouseX, mouseY, dragPivot, planeNormal);
                if (point != null) {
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

    /**
     * Sends the drag's start state back: per-NPC snapshots for multi-target drags, otherwise the
     * single start snapshot plus the linked scale for global targets.
     */
    private static void revertDragChange() {
        if (dragTargetNpcIds.size() > 1 && !dragStartSnapshots.isEmpty()) {
            sendAbsoluteSnapshots(dragStartSnapshots, dragTargetType, dragTargetId);
            return;
        }
        if (dragStartSnapshot == null) {
            return;
        }
        sendEditOperationAbsolute(dragStartSnapshot);
        if (dragTargetType == TargetType.GLOBAL && Double.isFinite(dragStartSnapshot.linkedScale())) {
            RalriLioEntity npc = resolveNpcById(class_310.method_1551(), activeEntityId);
            if (npc != null) {
                sendLinkedScaleAbsolute(npc.method_5667(), dragStartSnapshot.linkedScale());
            }
        }
    }

    /**
     * Ends a drag by sending the current values as absolute sets with the final flag true, so the
     * server ends on what was previewed. A primary without a snapshot is reverted instead, and
     * global targets also update their hitbox.
     */
    private static void commitDrag() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return;
        }
        if (dragTargetNpcIds.size() > 1) {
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
        if (snapshot == null) {
            revertDragChange();
            return;
        }
        sendEditOperationAbsolute(snapshot);
        if (dragTargetType == TargetType.GLOBAL && Double.isFinite(snapshot.linkedScale())) {
            sendLinkedScaleAbsolute(npc.method_5667(), snapshot.linkedScale());
        }
        if (dragTargetType == TargetType.GLOBAL) {
            npc.updateHitboxFromTransform();
        }
    }

    /**
     * Entity with that id if it is a RalriLioEntity; null for ids that are not positive.
     */
    private static RalriLioEntity resolveNpcById(class_310 client, int entityId) {
        if (client == null || client.field_1687 == null || entityId <= 0) {
            return null;
        }
        class_1297 entity = client.field_1687.method_8469(entityId);
        return entity instanceof RalriLioEntity npc ? npc : null;
    }

    /**
     * Nearest axis whose projected segment (pivot to pivot plus length along the axis) is within
     * 12 of the mouse; ties go to the later axis because <= is used.
     */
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
        double bestDist = AXIS_PICK_DISTANCE_SQ;
        for (int i = 0; i < axes.length; i++) {
            class_243 axisDir = axes[i];
            if (axisDir == null || axisDir.method_1027() < AXIS_EPSILON) {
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
        double bestDist = AXIS_PICK_DISTANCE_SQ;
        class_243[] axes = new class_243[]{frame.axisX(), frame.axisY(), frame.axisZ()};
        Axis[] ids = new Axis[]{Axis.X, Axis.Y, Axis.Z};
        for (int i = 0; i < axes.length; i++) {
            class_243 axisDir = axes[i];
            if (axisDir == null || axisDir.method_1027() < AXIS_EPSILON) {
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

    /**
     * Each ring lies in the plane of the other two axes: Z's ring spans X and Y, and so on. Later
     * tests win ties, so X beats Y and Y beats Z.
     */
    private static Axis pickRotateAxis(class_310 client, double mouseX, double mouseY, GizmoFrame frame) {
        if (frame == null || frame.pivot() == null) {
            return Axis.NONE;
        }
        Axis best = Axis.NONE;
        double bestDist = ROTATE_RING_PICK_DISTANCE_SQ;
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

    /**
     * Samples the ring at 97 points (96 segments) and returns the smallest squared distance to a
     * segment whose two ends both project; infinity for degenerate axes.
     */
    private static double distancePointToProjectedRingSq(class_310 client, double mouseX, double mouseY, class_243 pivot, class_243 basisA, class_243 basisB) {
        if (basisA == null || basisB == null || basisA.method_1027() < AXIS_EPSILON || basisB.method_1027() < AXIS_EPSILON) {
            return Double.POSITIVE_INFINITY;
        }
        class_243 a = basisA.method_1029();
        class_243 b = basisB.method_1029();
        double best = Double.POSITIVE_INFINITY;
        double[] previous = null;
        final int segments = ROTATE_RING_PICK_SEGMENTS;
        final double ringRadius = ROTATE_RING_RADIUS;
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
        return switch (currentMode) {
            case ROTATE -> AXIS_LENGTH_ROTATE;
            case SCALE -> AXIS_LENGTH_SCALE;
            case TRANSLATE -> AXIS_LENGTH_TRANSLATE;
        };
    }

    /**
     * Squared distance from a point to a segment, clamping the foot to the ends: point (5, 5) and
     * segment (0, 0)–(10, 0) give t 0.5 and 25. A zero-length segment uses its start point.
     */
    private static double distancePointToSegmentSq(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lenSq = dx * dx + dy * dy;
        if (lenSq <= 1.0E-9) {
            double ddx = px - ax;
            double ddy = py - ay;
            return ddx * ddx + ddy * ddy;
        }
        double t = ((px - ax) * dx + (py - ay) * dy) / lenSq;
        t = Math.max(0.0, Math.min(1.0, t));
        double cx = ax + t * dx;
        double cy = ay + t * dy;
        double ddx = px - cx;
        double ddy = py - cy;
        return ddx * ddx + ddy * ddy;
    }

    /**
     * Within GIZMO_PICK_RADIUS_SQ of the projected pivot; false when the pivot does not project.
     */
    private static boolean isMouseNearPivot(class_310 client, double mouseX, double mouseY, class_243 pivot) {
        double[] screen = projectToScreen(client, pivot);
        if (screen == null) {
            return false;
        }
        double dx = mouseX - screen[0];
        double dy = mouseY - screen[1];
        return dx * dx + dy * dy <= GIZMO_PICK_RADIUS_SQ;
    }

    /**
     * Within the smaller pivot-handle radius; false when the pivot does not project.
     */
    private static boolean isMouseNearPivotHandle(class_310 client, double mouseX, double mouseY, class_243 pivot) {
        double[] screen = projectToScreen(client, pivot);
        if (screen == null) {
            return false;
        }
        double dx = mouseX - screen[0];
        double dy = mouseY - screen[1];
        return dx * dx + dy * dy <= GIZMO_PIVOT_PICK_RADIUS_SQ;
    }

    private static double[] projectToScreen(class_310 client, class_243 worldPos) {
        return EditorProjection.projectToScreen(client, worldPos);
    }

    /**
     * Raw mouse position converted by RalriLioEditorScreen into editor-scaled coordinates.
     */
    private static double getScaledMouseX(class_310 client) {
        return RalriLioEditorScreen.toEditorScaledMouseX(client, client.field_1729.method_1603());
    }

    private static boolean hasMixedLiveAndBlockSelection() {
        return hasMixedLiveAndBlockSelection(RalriLioEditorState.getSelection());
    }

    /**
     * Mixed means at least one live NPC selected together with a frozen block selection.
     */
    private static boolean hasMixedLiveAndBlockSelection(RalriLioSelectionManager selection) {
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

    /**
     * Snapping is on while either Shift key is held, while client.field_1690.field_1832 reports
     * pressed, or while the editor's snap toggle is set.
     */
    private static boolean isSnapActive(class_310 client) {
        if (client == null) {
            return false;
        }
        long window = client.method_22683().method_4490();
        boolean shift = window != 0L && (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS);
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

    /**
     * Rounds to the nearest multiple of the step: 0.37 with step 0.25 gives 0.25; a step of 0 or
     * less leaves the value as it is.
     */
    private static double snapValue(double value, double step) {
        if (step <= 0.0) {
            return value;
        }
        return Math.round(value / step) * step;
    }

    /**
     * Snaps the distance from 1: 1.37 with step 0.25 gives 1.25.
     */
    private static double snapMultiplier(double multiplier, double step) {
        if (step <= 0.0) {
            return multiplier;
        }
        return 1.0 + Math.round((multiplier - 1.0) / step) * step;
    }

    /**
     * Snaps the offset from the pivot: pivot x 0.1, point x 0.4 and step 0.25 snap the offset 0.3
     * to 0.25, giving 0.35.
     */
    private static class_243 snapPointToPivot(class_243 point, class_243 pivot, double step) {
        if (point == null || pivot == null) {
            return point;
        }
        if (step <= 0.0) {
            return point;
        }
        class_243 offset = point.method_1020(pivot);
        double x = snapValue(offset.field_1352, step);
        double y = snapValue(offset.field_1351, step);
        double z = snapValue(offset.field_1350, step);
        return pivot.method_1031(x, y, z);
    }

}
