/*
 * Turns keyboard, mouse and scroll input into a local pose for the camera the player is viewing,
 * and mirrors that pose to CameraManager and the server. Input reaches the handler through
 * captureMouseDelta and onScroll, which only accumulate. onFrame reads those accumulators and the
 * held keys once per rendered frame and updates position, yaw, pitch, roll and FOV. tick pushes
 * the pose to CameraManager every tick and to the server every third tick. Pose changes open a
 * history draft that is committed once input has been quiet for 150 ms, when the lock toggles, or
 * when the undo shortcut fires.
 */
package com.ralrilio.client;

import com.ralrilio.client.batch.BatchScreenshotRunner;
import com.ralrilio.client.editor.history.EditorHistoryClient;
import com.ralrilio.client.settings.RalriLioConfig;
import com.ralrilio.data.CameraState;
import com.ralrilio.network.ToggleCameraLockPayload;
import com.ralrilio.network.UpdateCameraPayload;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.lwjgl.glfw.GLFW;

public final class CameraControlHandler {

    // Camera turn follows vanilla mouse look: 0.15f degrees per raw unit,
    // after vanilla's sensitivity transform on the GLFW cursor delta.
    private static final float VANILLA_LOOK_DEGREES_PER_DELTA = 0.15f;
    /**
     * Vanilla's sensitivity transform is (option * 0.6 + 0.2)^3 * 8. For an option value of 0.5
     * this gives 0.5^3 * 8 = 1.0, so 10 raw units turn the camera 1.5 degrees.
     */
    private static final double VANILLA_MOUSE_SENSITIVITY_SCALE = 0.6000000238418579D;
    private static final double VANILLA_MOUSE_SENSITIVITY_OFFSET = 0.20000000298023224D;
    private static final double VANILLA_MOUSE_SENSITIVITY_MULTIPLIER = 8.0D;

    // Base movement speed (blocks per 1/60 s)
    private static final float BASE_MOVE_SPEED = 0.15f;
    /**
     * Bounds and step sizes for the persisted speed multiplier and for scroll-driven FOV. One
     * Ctrl+scroll notch moves the multiplier by 0.2, for example from 1.0 to 1.2.
     */
    private static final float MIN_SPEED_MULT = 0.1f;
    private static final float MAX_SPEED_MULT = 10.0f;
    private static final float SPEED_SCROLL_STEP = 0.2f;
    private static final float FOV_SCROLL_STEP = 1.0f;

    // FOV adjustment speed - keys (degrees/sec)
    private static final float FOV_KEY_DEGREES_PER_SEC = 60.0f;
    /**
     * Roll rate in degrees per second, scaled by the frame's delta time.
     */
    private static final float ROLL_SPEED_DEG_PER_SEC = 60.0f;
    // Hold Shift for fine adjustment (15°/sec instead of 60°/sec)
    private static final float ROLL_FINE_FACTOR = 0.25f;
    /**
     * A draft is committed once the pose has been unchanged for this long. The undo shortcut gives
     * EditorHistoryClient this window to match the committed action against CAMERA_HISTORY_LABELS.
     */
    private static final long CAMERA_HISTORY_SETTLE_MS = 150L;
    private static final long CAMERA_HISTORY_UNDO_REQUEST_MS = 3000L;
    private static final List<String> CAMERA_HISTORY_LABELS = List.of(
            "Move camera",
            "Aim camera",
            "Roll camera",
            "Adjust camera FOV",
            "Edit camera");

    // Local camera state (only meaningful when viewing)
    private static boolean localStateActive = false;
    /**
     * The working pose. It is only valid while localStateActive is true, and the getters return
     * stale values otherwise.
     */
    private static double posX, posY, posZ;
    private static float yaw, pitch, roll, fov;

    /**
     * Raw mouse deltas summed between frames. handleMouseLook consumes them and resets them to
     * zero.
     */
    private static double pendingMouseDeltaX = 0.0D;
    private static double pendingMouseDeltaY = 0.0D;

    // Speed multiplier - persisted in config.
    private static float speedMultiplier = savedSpeedMultiplier();

    // Track previous viewing state to detect enter/exit
    private static boolean wasViewing = false;

    // Frame timing for delta-time movement
    private static long lastFrameNanos = -1;

    // Scroll wheel accumulation
    private static double scrollAccumulator = 0.0;

    // Sync counter for throttling network updates
    private static int syncCounter = 0;

    /**
     * Edge-detection flags, so that the lock toggle and the undo/redo chord fire once per key
     * press rather than on every frame the keys are held.
     */
    private static boolean lockKeyWasDown = false;
    private static boolean historyShortcutWasDown = false;
    private static boolean suppressRollLeftUntilZReleased = false;
    /**
     * History draft state. cameraHistoryBefore holds the pose at the start of the edit, and
     * cameraHistoryLastChangedMillis holds the time of the most recent change, which feeds the
     * settle timer.
     */
    private static boolean cameraHistoryDraftActive = false;
    private static long cameraHistoryLastChangedMillis = 0L;
    private static CameraState cameraHistoryBefore = null;

    // Accumulated fractional FOV steps from scrolling and FOV keys
    private static float fovStepAccumulator = 0f;

    private CameraControlHandler() {}

    /** Reset all state. */
    public static void reset() {
        // Unlike the other fields, the speed multiplier is reloaded from config rather than
        // zeroed, so the user's saved speed survives a reset.
        localStateActive = false;
        clearCapturedMouseDelta();
        speedMultiplier = savedSpeedMultiplier();
        wasViewing = false;
        lastFrameNanos = -1;
        scrollAccumulator = 0.0;
        syncCounter = 0;
        lockKeyWasDown = false;
        historyShortcutWasDown = false;
        suppressRollLeftUntilZReleased = false;
        fovStepAccumulator = 0f;
        clearCameraHistoryDraft();
    }

    /** Initialize local state from the camera the local player is now viewing. */
    public static void initFromCamera(CameraState cam) {
        if (cam == null) return;
        posX = cam.x();
        posY = cam.y();
        posZ = cam.z();
        yaw = cam.yaw();
        pitch = cam.pitch();
        roll = cam.roll();
        // The FOV goes through normalizeFov, so an out-of-range synced value is sanitized before
        // local steps build on it.
        fov = CameraState.normalizeFov(cam.fov());
        localStateActive = true;
        clearCapturedMouseDelta();
        // A negative frame time makes the next onFrame use the fixed 0.016 s delta, so the first
        // frame never moves by the time spent before viewing started.
        lastFrameNanos = -1;
        fovStepAccumulator = 0f;
        clearCameraHistoryDraft();
    }

    /** Returns true when the handler is tracking camera movement. */
    public static boolean hasLocalState() {
        return localStateActive;
    }

    // ── Getters ────────────────────────────────────────────────────────────────

    public static double getLocalX() { return posX; }
    public static double getLocalY() { return posY; }
    public static double getLocalZ() { return posZ; }
    public static float getLocalYaw() { return yaw; }
    public static float getLocalPitch() { return pitch; }
    public static float getLocalRoll() { return roll; }
    public static float getLocalFov() { return fov; }

    /** Accumulates mouse rotation while an unlocked camera is being viewed. */
    public static void captureMouseDelta(double deltaX, double deltaY) {
        // The delta is rejected when no camera is viewed, when there is no local state, while
        // batch screenshots lock input, or when it is NaN or infinite. A single NaN would
        // otherwise corrupt every later sum.
        if (!CameraManager.isViewingCamera()
                || !localStateActive
                || BatchScreenshotRunner.get().shouldLockInput()
                || !Double.isFinite(deltaX)
                || !Double.isFinite(deltaY)) return;

        CameraState camera = CameraManager.getViewedCamera();
        // Locked cameras never accumulate rotation, so unlocking them does not apply a backlog of
        // turns at once.
        if (camera == null || camera.locked()) return;

        pendingMouseDeltaX += deltaX;
        pendingMouseDeltaY += deltaY;
    }

    public static boolean hasPendingHistoryDraft() {
        return cameraHistoryDraftActive;
    }

    public static String pendingHistoryLabel() {
        // Builds the label from the live local pose compared with the draft's starting pose.
        if (!cameraHistoryDraftActive || cameraHistoryBefore == null) return "";
        CameraState current = snapshotLocalCamera(cameraHistoryBefore);
        // While nothing has changed yet, the generic label is used.
        if (current == null || sameCameraPose(cameraHistoryBefore, current)) return "Recording camera";

        boolean moved = Double.compare(cameraHistoryBefore.x(), current.x()) != 0
                || Double.compare(cameraHistoryBefore.y(), current.y()) != 0
                || Double.compare(cameraHistoryBefore.z(), current.z()) != 0;
        boolean turned = Float.compare(cameraHistoryBefore.yaw(), current.yaw()) != 0
                || Float.compare(cameraHistoryBefore.pitch(), current.pitch()) != 0;
        boolean rolled = Float.compare(cameraHistoryBefore.roll(), current.roll()) != 0;
        boolean zoomed = Float.compare(cameraHistoryBefore.fov(), current.fov()) != 0;

        // Counts how many of the four groups differ. Only a change confined to one group gets a
        // specific label: moving and turning together gives 2 and falls back to "Recording
        // camera".
        int changedGroups = (moved ? 1 : 0) + (turned ? 1 : 0)
                + (rolled ? 1 : 0) + (zoomed ? 1 : 0);
        if (changedGroups != 1) return "Recording camera";
        if (rolled) return "Recording roll";
        if (moved) return "Recording move";
        if (turned) return "Recording aim";
        if (zoomed) return "Recording FOV";
        return "Recording camera";
    }

    // ── Setters ────────────────────────────────────────────────────────────────

    public static void setLocalPos(double x, double y, double z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public static void setLocalYaw(float value) { yaw = value; }
    /**
     * Pitch is clamped to the range -90 to 90, the same limit that handleMouseLook applies.
     */
    public static void setLocalPitch(float value) { pitch = class_3532.method_15363(value, -90f, 90f); }
    public static void setLocalRoll(float value) { roll = value; }
    /**
     * The FOV is normalized here so that applyFovDelta always starts from a valid value.
     */
    public static void setLocalFov(float value) { fov = CameraState.normalizeFov(value); }

    /** Sets the speed multiplier directly and saves it. */
    public static void setSpeedMultiplier(float value) {
        // This write persists to config immediately, so every Ctrl+scroll notch saves the config
        // once.
        updateSpeedMultiplier(value, true);
    }

    /**
     * Accumulates scroll input for the next frame.
     * When CTRL is held: adjust speed.
     * Otherwise: adjust FOV.
     */
    public static boolean onScroll(double amount) {
        // Returning false leaves the scroll to other handlers. That happens when no camera is
        // viewed or when field_1755 is set.
        if (!CameraManager.isViewingCamera()) return false;

        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null) return false;

        CameraState cam = CameraManager.getViewedCamera();
        // A locked camera still consumes the scroll, returning true, but discards it and clears
        // any backlog.
        if (cam == null || cam.locked()) {
            scrollAccumulator = 0.0;
            return true;
        }

        // Scrolls are summed and applied in the next onFrame, so several notches within one frame
        // act as one larger delta.
        scrollAccumulator += amount;
        return true;
    }

    // ── Frame update ───────────────────────────────────────────────────────────

    /** Runs every rendered frame. */
    public static void onFrame(class_310 mc) {
        // Without an instance or field_1724 there is nothing to drive, so only the mouse delta is
        // dropped.
        if (mc == null || mc.field_1724 == null) {
            clearCapturedMouseDelta();
            return;
        }

        // During batch screenshots all input is discarded. The lock key state is still tracked, so
        // a key held through the batch does not toggle the lock afterwards.
        if (BatchScreenshotRunner.get().shouldLockInput()) {
            clearCapturedMouseDelta();
            lastFrameNanos = -1;
            scrollAccumulator = 0.0;
            refreshLockKeyEdge(mc);
            return;
        }

        boolean viewing = CameraManager.isViewingCamera();

        // Entering view copies the viewed camera's pose into the local state. If the camera cannot
        // be resolved, localStateActive keeps its old value.
        if (viewing && !wasViewing) {
            CameraState cam = CameraManager.getViewedCamera();
            if (cam != null) {
                posX = cam.x();
                posY = cam.y();
                posZ = cam.z();
                yaw = cam.yaw();
                pitch = cam.pitch();
                roll = cam.roll();
                fov = CameraState.normalizeFov(cam.fov());
                localStateActive = true;
            }
            clearCapturedMouseDelta();
            lastFrameNanos = -1;
        }

        // Leaving view deactivates the local state, so tick stops syncing.
        if (!viewing && wasViewing) {
            localStateActive = false;
            clearCapturedMouseDelta();
        }

        wasViewing = viewing;

        if (viewing && localStateActive) {
            // While field_1755 is set, input is paused and the frame timer is reset, so the pause
            // duration is not applied as movement when input resumes.
            if (mc.field_1755 != null) {
                clearCapturedMouseDelta();
                lastFrameNanos = -1;
                refreshLockKeyEdge(mc);
                return;
            }

            long nowNanos = System.nanoTime();
            float deltaSec;
            // The first frame after a reset assumes about 60 fps. Later frames are capped at 0.1
            // s, so a 250 ms hitch still moves only as far as 0.1 s would.
            if (lastFrameNanos < 0) {
                deltaSec = 0.016f;
            } else {
                deltaSec = (nowNanos - lastFrameNanos) / 1_000_000_000f;
                deltaSec = Math.min(deltaSec, 0.1f);
            }
            lastFrameNanos = nowNanos;

            long window = mc.method_22683().method_4490();
            CameraState viewedCam = CameraManager.getViewedCamera();
            boolean locked = viewedCam != null && viewedCam.locked();

            // Lock toggle must work even when the camera is locked.
            boolean lockChanged = handleLockToggle(window);
            // After a toggle, leftover input is dropped and the lock state is re-read, so this
            // same frame already obeys the new state.
            if (lockChanged) {
                clearTransientInputDeltas();
                viewedCam = CameraManager.getViewedCamera();
                locked = viewedCam != null && viewedCam.locked();
            }

            // While the undo/redo chord is held, the frame ends here, so none of the keys in the
            // chord move, roll or zoom the camera.
            if (handleHistoryShortcut(window)) {
                clearCapturedMouseDelta();
                return;
            }

            // A locked camera ignores input, but a draft opened before locking still settles and
            // commits.
            if (locked) {
                clearTransientInputDeltas();
                commitCameraHistoryIfSettled();
                return;
            }

            // Snapshots taken around the four input handlers detect whether this frame changed the
            // pose. Only a real change opens or extends a history draft.
            final CameraState beforeFrame = snapshotLocalCamera(viewedCam);

            handleMouseLook(mc);
            handleMovement(window, deltaSec);
            handleRoll(window, deltaSec);
            handleFovAndSpeed(window, deltaSec);

            final CameraState afterFrame = snapshotLocalCamera(viewedCam);
            if (!sameCameraPose(beforeFrame, afterFrame)) {
                noteCameraHistoryChanged(beforeFrame);
            }
            // Called on every active frame, including frames with no input, which lets a quiet
            // draft commit after 150 ms.
            commitCameraHistoryIfSettled();
        } else {
            clearCapturedMouseDelta();
            lastFrameNanos = -1;
            refreshLockKeyEdge(mc);
        }
    }

    /** Runs every client tick - throttled network sync. */
    public static void tick(class_310 mc) {
        if (mc == null) return;
        // tick only runs while a camera is being viewed with active local state.
        if (!CameraManager.isViewingCamera() || !localStateActive) return;

        final UUID viewedId = CameraManager.getViewedCameraId();
        final CameraState viewedCam = CameraManager.getViewedCamera();
        // A locked camera resets the counter, so syncing resumes on a fresh three-tick cycle after
        // unlocking.
        if (viewedCam != null && viewedCam.locked()) {
            syncCounter = 0;
            return;
        }

        // Always update client manager
        if (viewedId != null) {
            // The local CameraManager copy is refreshed on every tick, while network traffic is
            // limited below.
            CameraManager.updateCameraPose(viewedId, posX, posY, posZ, yaw, pitch, roll, fov);
        }

        // Throttled server sync (every 3 ticks)
        syncCounter++;
        // The counter counts 1, 2, 3 and sends on 3, 6, 9 and so on. Each send carries the latest
        // pose, so skipped ticks lose nothing but intermediate positions.
        if (syncCounter % 3 == 0 && viewedId != null) {
            ClientPlayNetworking.send(
                    new UpdateCameraPayload(viewedId, posX, posY, posZ, yaw, pitch, roll, fov, false, false));
        }
    }

    // ── Internal processing ────────────────────────────────────────────────────

    private static void handleMouseLook(class_310 mc) {
        // The deltas are consumed before the zero check, so the accumulator is always empty after
        // a frame.
        double dx = pendingMouseDeltaX;
        double dy = pendingMouseDeltaY;
        clearCapturedMouseDelta();

        if (dx == 0.0D && dy == 0.0D) return;

        double sensitivityScale = getVanillaMouseSensitivityScale(mc);

        // The two option flags invert the horizontal and the vertical axis respectively, each
        // before scaling.
        if (mc.field_1690.method_72706().method_41753()) {
            dx = -dx;
        }
        if (mc.field_1690.method_42438().method_41753()) {
            dy = -dy;
        }

        yaw += (float) (dx * sensitivityScale) * VANILLA_LOOK_DEGREES_PER_DELTA;
        pitch += (float) (dy * sensitivityScale) * VANILLA_LOOK_DEGREES_PER_DELTA;

        // Clamp pitch to avoid flipping
        pitch = class_3532.method_15363(pitch, -90f, 90f);
    }

    /**
     * Reads the sensitivity option and applies the cubic transform described at the constants.
     */
    private static double getVanillaMouseSensitivityScale(class_310 mc) {
        double sensitivity = mc.field_1690.method_42495().method_41753()
                * VANILLA_MOUSE_SENSITIVITY_SCALE
                + VANILLA_MOUSE_SENSITIVITY_OFFSET;
        return sensitivity * sensitivity * sensitivity * VANILLA_MOUSE_SENSITIVITY_MULTIPLIER;
    }

    private static void handleMovement(long window, float deltaSec) {
        float forward = 0f;
        float strafe = 0f;
        float vertical = 0f;

        // Each axis is the sum of two opposing keys, so holding both keys of a pair cancels out to
        // 0.
        if (RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraMoveForward)) forward += 1f;
        if (RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraMoveBack)) forward -= 1f;
        if (RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraStrafeLeft)) strafe += 1f;
        if (RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraStrafeRight)) strafe -= 1f;
        if (RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraMoveUp)) vertical += 1f;
        // Right Shift also moves down, in addition to the move-down binding.
        if (RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraMoveDown)
                || isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT)) vertical -= 1f;

        // With no movement keys held there is no trigonometry and no position write.
        if (forward == 0f && strafe == 0f && vertical == 0f) return;

        // Base speed is defined per 1/60 s, so multiplying by deltaSec * 60 makes it frame-rate
        // independent. At multiplier 1 and 0.016 s this is 0.15 * 0.016 * 60 = 0.144 blocks.
        float speed = BASE_MOVE_SPEED * speedMultiplier * deltaSec * 60f;

        float yawRad = (float) Math.toRadians(yaw);
        float pitchRad = (float) Math.toRadians(pitch);

        // The forward vector depends on both yaw and pitch, so moving forward follows the view
        // direction, including up or down. Strafing uses yaw only and stays horizontal.
        double fx = -class_3532.method_15374(yawRad) * class_3532.method_15362(pitchRad);
        double fy = -class_3532.method_15374(pitchRad);
        double fz = class_3532.method_15362(yawRad) * class_3532.method_15362(pitchRad);

        double rx = class_3532.method_15362(yawRad);
        double rz = class_3532.method_15374(yawRad);

        posX += (fx * forward + rx * strafe) * speed;
        // Vertical input adds straight along Y, independent of pitch.
        posY += (fy * forward + vertical) * speed;
        posZ += (fz * forward + rz * strafe) * speed;
    }

    /**
     * Handles roll keybinds.
     * Hold Shift → fine adjustment.
     *
     * Roll is skipped while the primary modifier is held, and roll-left stays blocked
     * after the undo/redo chord until Z is released, so the chord does not roll the camera.
     */
    private static void handleRoll(long window, float deltaSec) {
        // Fine mode at 0.016 s gives 60 * 0.25 * 0.016 = 0.24 degrees per frame instead of 0.96.
        boolean shiftDown = isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT)
                         || isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
        boolean primaryModifierDown = RalriLioInputModifiers.isPrimaryModifierDown(window);
        boolean physicalZDown = isKeyDown(window, GLFW.GLFW_KEY_Z);
        // The suppression is cleared before the modifier check, so releasing Z while the modifier
        // is still held already unblocks roll-left.
        if (!physicalZDown) {
            suppressRollLeftUntilZReleased = false;
        }

        // Never process roll keys while the primary modifier is held.
        if (primaryModifierDown) {
            return;
        }

        // Hold Shift for fine adjustment
        float speed = ROLL_SPEED_DEG_PER_SEC
                * (shiftDown ? ROLL_FINE_FACTOR : 1f)
                * deltaSec;

        // Roll-left and roll-right can both apply in one frame and cancel each other.
        if (!suppressRollLeftUntilZReleased && RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraRollLeft)) {
            roll -= speed;
        }
        if (RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraRollRight)) {
            roll += speed;
        }
    }

    private static void handleFovAndSpeed(long window, float deltaSec) {
        // The accumulated scroll is taken and cleared first, so it is applied at most once even if
        // the branches below return early.
        double scroll = scrollAccumulator;
        scrollAccumulator = 0.0;

        if (scroll != 0) {
            // Ctrl is read directly from GLFW, independent of the primary-modifier helper used for
            // undo.
            boolean ctrlDown = isKeyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL)
                            || isKeyDown(window, GLFW.GLFW_KEY_RIGHT_CONTROL);

            if (ctrlDown) {
                // CTRL + scroll = speed
                setSpeedMultiplier(speedMultiplier + (float) scroll * SPEED_SCROLL_STEP);

                // The new multiplier is shown after clamping and saving, formatted to one decimal,
                // for example 1.2x.
                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(
                            class_2561.method_43470("NPC Studio Camera speed: " +
                                    String.format("%.1fx", speedMultiplier)), true);
                }
            } else {
                // Scroll = FOV (negative because scroll up = zoom in = lower FOV)
                applyFovDelta(-(float) scroll * FOV_SCROLL_STEP);
            }
        }

        // Holding + and - together gives a key delta of 0.
        float keyDelta = 0f;
        if (isKeyDown(window, GLFW.GLFW_KEY_EQUAL)
                || isKeyDown(window, GLFW.GLFW_KEY_KP_ADD)) {
            // +: decrease FOV (zoom in)
            keyDelta -= FOV_KEY_DEGREES_PER_SEC * deltaSec;
        }
        if (isKeyDown(window, GLFW.GLFW_KEY_MINUS)
                || isKeyDown(window, GLFW.GLFW_KEY_KP_SUBTRACT)) {
            // -: increase FOV (zoom out)
            keyDelta += FOV_KEY_DEGREES_PER_SEC * deltaSec;
        }

        // The fractional FOV remainder is kept only while scroll or key input continues. A frame
        // with neither input discards it, so a leftover 0.9 cannot turn a later tiny input into a
        // full step.
        if (keyDelta != 0f) {
            applyFovDelta(keyDelta);
        } else if (scroll == 0.0D) {
            fovStepAccumulator = 0f;
        }
    }

    private static void applyFovDelta(float delta) {
        if (delta == 0f || !Float.isFinite(delta)) return;

        // Sanitize the current value before changing it.
        fov = CameraState.normalizeFov(fov);

        // Fractional deltas accumulate and the FOV changes in whole-degree steps;
        // the remainder carries over to the next call.
        fovStepAccumulator += delta;
        // The cast truncates toward zero: an accumulator of 1.92 gives 1 step and leaves 0.92, and
        // -1.5 gives -1 and leaves -0.5. At 60 degrees per second and 0.016 s frames, the first
        // frame accumulates 0.96 with no step, and the second reaches 1.92 and steps once.
        int steps = (int) fovStepAccumulator;
        if (steps == 0) return;

        float before = fov;
        fov = CameraState.normalizeFov(fov + steps);
        fovStepAccumulator -= steps;

        // If clamped at either end, drop remainder pushing further into the clamp
        if (fov == before) {
            // When normalizeFov leaves the value unchanged at 170 or above while increasing, or at
            // 1 or below while decreasing, the remainder is dropped so that it cannot keep pushing
            // against the bound.
            if ((steps > 0 && before >= 170f) || (steps < 0 && before <= 1f)) {
                fovStepAccumulator = 0f;
            }
        }
    }

    private static boolean handleLockToggle(long window) {
        boolean lockDown = RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraLockToggle);
        boolean changed = false;

        // The toggle fires on the rising edge only and does nothing if no camera is viewed.
        if (lockDown && !lockKeyWasDown) {
            CameraState cam = CameraManager.getViewedCamera();
            if (cam != null) {
                // The pending draft is committed before the lock flips, so the edit is recorded
                // against the pose reached before locking.
                commitPendingHistory();

                boolean newLocked = !cam.locked();
                // The lock state is updated locally first so this frame sees it, then sent to the
                // server.
                CameraManager.updateCameraLocked(cam.uuid(), newLocked);
                ClientPlayNetworking.send(new ToggleCameraLockPayload(cam.uuid(), newLocked));
                changed = true;

                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470("NPC Studio " + CameraManager.getCameraDisplayLabel(cam.uuid())
                            + " " + (newLocked ? "locked" : "unlocked")), true);
                }
            }
        }

        // The edge flag is updated whether or not a toggle happened.
        lockKeyWasDown = lockDown;
        return changed;
    }

    private static boolean handleHistoryShortcut(long window) {
        boolean primaryModifierDown = RalriLioInputModifiers.isPrimaryModifierDown(window);
        boolean zDown = isKeyDown(window, GLFW.GLFW_KEY_Z);
        // The chord needs the primary modifier together with Z. Without it, the flags reset, and
        // the roll-left block lifts only once Z itself is up.
        boolean down = primaryModifierDown && zDown;
        if (!down) {
            if (!zDown) suppressRollLeftUntilZReleased = false;
            historyShortcutWasDown = false;
            return false;
        }

        // While the chord is held, the method returns true on every frame, but history actions run
        // only on the first of them.
        suppressRollLeftUntilZReleased = true;
        if (historyShortcutWasDown) return true;
        historyShortcutWasDown = true;

        // A pending draft is committed and its recorded action is undone instead.
        if (commitPendingHistoryForUndoShortcut()) return true;

        // Shift added to the chord selects redo, otherwise undo.
        boolean redo = isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT)
                || isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
        if (redo) {
            EditorHistoryClient.redo();
        } else {
            EditorHistoryClient.undo();
        }
        return true;
    }

    /** Sends the pending camera edit as a finished history update and clears the draft. */
    public static boolean commitPendingHistory() {
        // Without an active draft that has a starting pose, the draft is cleared and nothing is
        // sent.
        if (!cameraHistoryDraftActive || cameraHistoryBefore == null) {
            clearCameraHistoryDraft();
            return false;
        }

        // Resolve the current camera by UUID.
        CameraState current = CameraManager.findCameraByUuid(cameraHistoryBefore.uuid());
        final CameraState before = cameraHistoryBefore;
        // A current camera resolved by UUID supplies the latest order and lock flag. If it has
        // gone, the starting snapshot's metadata is used with the local pose.
        final CameraState after = snapshotLocalCamera(current != null ? current : before);
        clearCameraHistoryDraft();
        if (after == null) return false;

        // Sent with dragEnd true, which marks the end of the edit that the first update of the
        // draft started.
        sendCameraHistoryUpdate(after, true);
        return true;
    }

    /**
     * Returns false when there is no draft, letting the shortcut perform an ordinary undo or redo
     * instead.
     */
    private static boolean commitPendingHistoryForUndoShortcut() {
        if (!cameraHistoryDraftActive) return false;
        // The undo request is registered before the commit, so the history entry created by the
        // commit can be matched within 3000 ms and undone.
        EditorHistoryClient.undoNextRecordedGlobalAction(
                CAMERA_HISTORY_LABELS,
                CAMERA_HISTORY_UNDO_REQUEST_MS);
        if (commitPendingHistory()) {
            return true;
        }
        // If the commit sent nothing, the undo request is withdrawn so it cannot match an
        // unrelated later action.
        EditorHistoryClient.cancelUndoNextRecordedAction();
        return false;
    }

    public static void resetRollFromShortcut() {
        // A roll reset is recorded as a history change only if roll was not already 0.
        CameraState before = snapshotLocalCamera(CameraManager.getViewedCamera());
        setLocalRoll(0f);
        if (!sameCameraPose(before, snapshotLocalCamera(CameraManager.getViewedCamera()))) {
            noteCameraHistoryChanged(before);
        }
    }

    /**
     * Pulls the viewed camera's synced pose into the local state while no history
     * draft is pending, and drops any captured mouse delta.
     */
    public static void adoptSyncedViewedCameraIfIdle() {
        // The method does nothing while a draft is pending, so local edits that are still
        // unsettled are never overwritten by an incoming sync.
        if (!CameraManager.isViewingCamera()
                || !localStateActive
                || cameraHistoryDraftActive) {
            return;
        }
        CameraState cam = CameraManager.getViewedCamera();
        // A viewed camera that can no longer be resolved deactivates the local state and drops the
        // draft.
        if (cam == null) {
            localStateActive = false;
            clearCapturedMouseDelta();
            clearCameraHistoryDraft();
            return;
        }
        posX = cam.x();
        posY = cam.y();
        posZ = cam.z();
        yaw = cam.yaw();
        pitch = cam.pitch();
        roll = cam.roll();
        fov = CameraState.normalizeFov(cam.fov());
        clearCapturedMouseDelta();
    }

    /**
     * Commits only after 150 ms with no pose change.
     */
    private static void commitCameraHistoryIfSettled() {
        if (!cameraHistoryDraftActive) return;
        final long now = System.currentTimeMillis();
        if (now - cameraHistoryLastChangedMillis >= CAMERA_HISTORY_SETTLE_MS) {
            commitPendingHistory();
        }
    }

    private static void noteCameraHistoryChanged(CameraState before) {
        // No draft is recorded while EditorHistoryClient reports it is applying, so pose changes
        // it triggers are not captured as new edits.
        if (before == null || EditorHistoryClient.isApplying()) return;
        if (!cameraHistoryDraftActive) {
            cameraHistoryBefore = before;
            cameraHistoryDraftActive = true;

            // Send the first movement of a new draft right away.
            CameraState firstAfter = snapshotLocalCamera(before);
            if (firstAfter != null) sendCameraHistoryUpdate(firstAfter, false);
        }
        // Every change restarts the settle timer.
        cameraHistoryLastChangedMillis = System.currentTimeMillis();
    }

    private static void clearCameraHistoryDraft() {
        cameraHistoryDraftActive = false;
        cameraHistoryLastChangedMillis = 0L;
        cameraHistoryBefore = null;
    }

    private static CameraState snapshotLocalCamera(CameraState base) {
        // Returns null without a base camera or UUID. Callers treat null as "cannot snapshot".
        if (base == null || base.uuid() == null) return null;
        // Takes the UUID, order and lock flag from the base camera and the pose from the local
        // fields, then normalizes.
        return new CameraState(
                base.uuid(), base.order(), posX, posY, posZ,
                yaw, pitch, roll, fov, base.locked()).normalized();
    }

    private static boolean sameCameraPose(CameraState a, CameraState b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Order and lock flag are ignored in the comparison. Double.compare and Float.compare
        // treat NaN as equal to itself and 0.0 as different from -0.0.
        return Objects.equals(a.uuid(), b.uuid())
                && Double.compare(a.x(), b.x()) == 0
                && Double.compare(a.y(), b.y()) == 0
                && Double.compare(a.z(), b.z()) == 0
                && Float.compare(a.yaw(), b.yaw()) == 0
                && Float.compare(a.pitch(), b.pitch()) == 0
                && Float.compare(a.roll(), b.roll()) == 0
                && Float.compare(a.fov(), b.fov()) == 0;
    }

    private static void sendCameraHistoryUpdate(CameraState snapshot, boolean dragEnd) {
        if (snapshot == null || snapshot.uuid() == null) return;
        // This update passes true where tick passes false, and passes dragEnd as the last flag.
        ClientPlayNetworking.send(new UpdateCameraPayload(
                snapshot.uuid(), snapshot.x(), snapshot.y(), snapshot.z(),
                snapshot.yaw(), snapshot.pitch(), snapshot.roll(), snapshot.fov(),
                true, dragEnd));
    }

    private static boolean isKeyDown(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    /** Drop frame-local deltas that accumulated while another gate temporarily disabled input. */
    private static void clearTransientInputDeltas() {
        scrollAccumulator = 0.0;
        fovStepAccumulator = 0f;
        clearCapturedMouseDelta();
        lastFrameNanos = -1;
    }

    private static void clearCapturedMouseDelta() {
        pendingMouseDeltaX = 0.0D;
        pendingMouseDeltaY = 0.0D;
    }

    private static void refreshLockKeyEdge(class_310 mc) {
        // Records whether the lock key is held right now. A press that started while input was
        // gated then does not count as a new press once input resumes.
        if (mc == null || mc.method_22683() == null) {
            lockKeyWasDown = false;
        } else {
            lockKeyWasDown = RalriLioKeybinds.isHeld(
                    mc.method_22683().method_4490(), RalriLioKeybinds.cameraLockToggle);
        }
    }

    /** Gets current speed multiplier. */
    public static float getSpeedMultiplier() { return speedMultiplier; }

    /**
     * Read from config when the class loads and again on every reset.
     */
    private static float savedSpeedMultiplier() {
        return (float) RalriLioConfig.get().getCameraSpeedMultiplier();
    }

    private static void updateSpeedMultiplier(float value, boolean save) {
        // The value is clamped to the range 0.1 to 10 before use or saving, so scrolling past
        // either bound just stays there.
        speedMultiplier = class_3532.method_15363(value, MIN_SPEED_MULT, MAX_SPEED_MULT);
        if (save) {
            // When requested, the clamped value is written to config and saved.
            RalriLioConfig config = RalriLioConfig.get();
            config.setCameraSpeedMultiplier(speedMultiplier);
            RalriLioConfig.save();
        }
    }
}
