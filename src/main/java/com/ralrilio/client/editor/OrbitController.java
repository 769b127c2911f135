package com.ralrilio.client.editor;

import com.ralrilio.client.CameraManager;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioInputModifiers;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.CameraAccessor;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_746;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The editor's viewport camera. While the editor screen is open and the player is the camera
 * entity, the player (frozen and without collision in the editor) is placed each frame so that its
 * eye sits at the desired camera position, looking along the controller's yaw and pitch; the
 * game's camera update then follows it.
 *
 * <p>Viewport drags use the middle mouse button and start only over the viewport (see
 * RalriLioEditorScreen.isViewportCameraInputBlocked): a plain drag orbits around the pivot, with
 * Shift it pans, with the primary modifier it zooms toward the pivot, never closer than
 * ZOOM_MIN_DISTANCE. The pivot is fixed ("frozen") when the drag starts: the primary selected NPC,
 * else the first selected frozen block, else a point DEFAULT_PIVOT_DISTANCE ahead of the camera.
 * The live pivot follows the selection while the drag lasts.
 */
public final class OrbitController {
    private static final double ZOOM_MIN_DISTANCE = 1.0D;
    private static final double DEFAULT_PIVOT_DISTANCE = 4.0D;
    private static final double ORBIT_DEGREES_PER_PIXEL = 0.35D;
    /**
     * A zoom drag scales the distance to the pivot by e^(dy * ZOOM_PER_PIXEL), so dragging down
     * 100 pixels moves about 2.7 times farther away.
     */
    private static final double ZOOM_PER_PIXEL = 0.01D;
    private static final double FALLBACK_FOV_DEGREES = 70.0D;

    private enum DragMode {
        ORBIT,
        PAN,
        ZOOM
    }

    private static boolean registered;
    private static boolean active;
    private static class_243 desiredCameraPos;
    private static float yaw;
    private static float pitch;
    private static float cameraRollDeg;

    private static DragMode dragMode;
    private static boolean middleWasDown;
    private static double lastMouseX;
    private static double lastMouseY;
    private static class_243 orbitPivot;
    private static class_243 orbitPivotFrozen;

    private OrbitController() {
    }

    /**
     * Idempotent. The end-of-tick check drops the viewport state once the editor is closed, also
     * when no frame is rendered.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!isEditorCameraActive(client)) {
                deactivate();
            }
        });
    }

    public static void resetOnDisconnect() {
        deactivate();
        middleWasDown = false;
        cameraRollDeg = 0.0F;
    }

    /**
     * Runs at the head of the game's camera update: takes this frame's viewport drag and places the
     * player at the desired camera pose before the camera reads it.
     */
    public static void onCameraUpdate(class_310 client, class_4184 camera, float tickDelta) {
        if (!isEditorCameraActive(client)) {
            deactivate();
            return;
        }
        class_746 player = client.field_1724;
        class_243 eye = new class_243(player.method_23317(), player.method_23318() + player.method_5751(), player.method_23321());
        if (!active || eye.method_1025(desiredCameraPos) > 1.0E-6D) {
            // The view starts where the player looks from, so opening the editor does not move it,
            // and starts there again when the player is found away from where it was last placed
            // (the server moved it), so that the move stands.
            desiredCameraPos = eye;
            yaw = player.method_36454();
            pitch = clampPitch(player.method_36455());
            active = true;
        }
        handleViewportDrag(client);
        applyToPlayer(player);
    }

    /**
     * Runs at the tail of the game's camera update, after the camera has taken the player's pose:
     * applies the view roll.
     */
    public static void onCameraPostUpdate(class_310 client, class_4184 camera, float tickDelta) {
        if (!active || camera == null || !isEditorCameraActive(client)) {
            return;
        }
        if (camera instanceof CameraAccessor accessor) {
            applyRoll(accessor, cameraRollDeg);
        }
    }

    /**
     * Non-finite values are stored as 0.
     */
    public static void setCameraRollDeg(float rollDeg) {
        cameraRollDeg = Float.isFinite(rollDeg) ? rollDeg : 0.0F;
    }

    public static boolean isViewportDragActive() {
        return dragMode != null;
    }

    /**
     * Null while the editor camera is not active.
     */
    public static class_243 getDesiredCameraPos() {
        return active ? desiredCameraPos : null;
    }

    /**
     * The live pivot during an orbit or zoom drag; null otherwise.
     */
    public static class_243 getOrbitPivotDebug() {
        return dragMode != null && dragMode != DragMode.PAN ? orbitPivot : null;
    }

    /**
     * The pivot fixed at the start of the current orbit or zoom drag; null otherwise.
     */
    public static class_243 getOrbitPivotFrozenDebug() {
        return dragMode != null && dragMode != DragMode.PAN ? orbitPivotFrozen : null;
    }

    public static double getZoomMinDistance() {
        return ZOOM_MIN_DISTANCE;
    }

    private static boolean isEditorCameraActive(class_310 client) {
        if (client == null || client.field_1724 == null || !(client.field_1755 instanceof RalriLioEditorScreen)) {
            return false;
        }
        if (CameraManager.isViewingCamera()) {
            return false;
        }
        class_1297 cameraEntity = client.method_1560();
        return cameraEntity == null || cameraEntity == client.field_1724;
    }

    private static void deactivate() {
        active = false;
        desiredCameraPos = null;
        endDrag();
    }

    private static void endDrag() {
        dragMode = null;
        orbitPivot = null;
        orbitPivotFrozen = null;
    }

    private static void handleViewportDrag(class_310 client) {
        long window = client.method_22683() != null ? client.method_22683().method_4490() : 0L;
        // A zero handle never reaches GLFW and reads as no button held.
        boolean middleDown = window != 0L
                && GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS;
        double mouseX = client.field_1729.method_1603();
        double mouseY = client.field_1729.method_1604();

        if (middleDown && !middleWasDown && dragMode == null) {
            RalriLioEditorScreen screen = (RalriLioEditorScreen) client.field_1755;
            if (!screen.isViewportCameraInputBlocked()) {
                startDrag(client, window);
                lastMouseX = mouseX;
                lastMouseY = mouseY;
            }
        }
        middleWasDown = middleDown;
        if (dragMode == null) {
            return;
        }
        if (!middleDown) {
            endDrag();
            return;
        }

        double dx = mouseX - lastMouseX;
        double dy = mouseY - lastMouseY;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        orbitPivot = resolveSelectionPivot(client);
        if (orbitPivot == null) {
            orbitPivot = orbitPivotFrozen;
        }
        if (dx == 0.0D && dy == 0.0D) {
            return;
        }
        switch (dragMode) {
            case ORBIT -> orbit(dx, dy);
            case PAN -> pan(client, dx, dy);
            case ZOOM -> zoom(dy);
        }
    }

    private static void startDrag(class_310 client, long window) {
        boolean shift = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
        if (shift) {
            dragMode = DragMode.PAN;
        } else if (RalriLioInputModifiers.isPrimaryModifierDown(window)) {
            dragMode = DragMode.ZOOM;
        } else {
            dragMode = DragMode.ORBIT;
        }
        class_243 pivot = resolveSelectionPivot(client);
        if (pivot == null) {
            pivot = desiredCameraPos.method_1019(forward(yaw, pitch).method_1021(DEFAULT_PIVOT_DISTANCE));
        }
        orbitPivotFrozen = pivot;
        orbitPivot = pivot;
    }

    /**
     * Turns the view by the drag and carries the camera around the frozen pivot with it: the
     * camera's offset from the pivot keeps its coordinates in the camera's own frame, so the pivot
     * stays where it is on screen.
     */
    private static void orbit(double dx, double dy) {
        float nextYaw = yaw + (float) (dx * ORBIT_DEGREES_PER_PIXEL);
        float nextPitch = clampPitch(pitch + (float) (dy * ORBIT_DEGREES_PER_PIXEL));
        class_243 offset = desiredCameraPos.method_1020(orbitPivotFrozen);
        class_243 f0 = forward(yaw, pitch);
        class_243 r0 = right(yaw);
        class_243 u0 = r0.method_1036(f0);
        double a = offset.method_1026(f0);
        double b = offset.method_1026(r0);
        double c = offset.method_1026(u0);
        class_243 f1 = forward(nextYaw, nextPitch);
        class_243 r1 = right(nextYaw);
        class_243 u1 = r1.method_1036(f1);
        class_243 rotated = f1.method_1021(a).method_1019(r1.method_1021(b)).method_1019(u1.method_1021(c));
        desiredCameraPos = orbitPivotFrozen.method_1019(rotated);
        yaw = nextYaw;
        pitch = nextPitch;
    }

    /**
     * Moves the camera so the world under the cursor follows it, at the depth of the frozen pivot.
     */
    private static void pan(class_310 client, double dx, double dy) {
        double depth = Math.max(ZOOM_MIN_DISTANCE, desiredCameraPos.method_1022(orbitPivotFrozen));
        int windowHeight = client.method_22683() != null ? client.method_22683().method_4506() : 0;
        if (windowHeight <= 0) {
            return;
        }
        double fovRad = Math.toRadians(RalriLioClientUtil.getConfiguredFovDegrees(client));
        if (!(fovRad > 0.0D) || !Double.isFinite(fovRad)) {
            fovRad = Math.toRadians(FALLBACK_FOV_DEGREES);
        }
        double worldPerPixel = 2.0D * depth * Math.tan(fovRad * 0.5D) / windowHeight;
        class_243 r = right(yaw);
        class_243 u = r.method_1036(forward(yaw, pitch));
        // Dragging right moves the camera left and dragging down moves it up, so the scene moves
        // with the cursor.
        class_243 move = r.method_1021(-dx * worldPerPixel).method_1019(u.method_1021(dy * worldPerPixel));
        desiredCameraPos = desiredCameraPos.method_1019(move);
        orbitPivotFrozen = orbitPivotFrozen.method_1019(move);
    }

    /**
     * Dragging down moves away from the frozen pivot and dragging up moves toward it, along the
     * line between them.
     */
    private static void zoom(double dy) {
        class_243 offset = desiredCameraPos.method_1020(orbitPivotFrozen);
        double distance = offset.method_1033();
        if (distance < 1.0e-6D) {
            offset = forward(yaw, pitch).method_1021(-1.0D);
            distance = 1.0D;
        }
        double nextDistance = Math.max(ZOOM_MIN_DISTANCE, distance * Math.exp(dy * ZOOM_PER_PIXEL));
        desiredCameraPos = orbitPivotFrozen.method_1019(offset.method_1021(nextDistance / distance));
    }

    /**
     * The primary selected NPC's position (at half its height), else the centre of the first
     * selected frozen block; null without a selection that is loaded.
     */
    private static class_243 resolveSelectionPivot(class_310 client) {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selection == null || client.field_1687 == null) {
            return null;
        }
        UUID npcId = selection.getSelectedNpcId();
        if (npcId != null) {
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, npcId, null, 0.0D);
            if (npc != null) {
                return new class_243(npc.method_23317(), npc.method_23318() + npc.method_17682() * 0.5D, npc.method_23321());
            }
        }
        class_2338 block = selection.getSelectedFrozenBlockPos();
        if (block != null) {
            return new class_243(block.method_10263() + 0.5D, block.method_10264() + 0.5D, block.method_10260() + 0.5D);
        }
        return null;
    }

    private static void applyToPlayer(class_746 player) {
        double eyeHeight = player.method_5751();
        // Sets the previous position and angles too, so the camera sees no interpolation.
        player.method_5808(desiredCameraPos.field_1352, desiredCameraPos.field_1351 - eyeHeight, desiredCameraPos.field_1350, yaw, pitch);
    }

    /**
     * Roll turns around the camera's forward direction, after its yaw and pitch; the camera's
     * plane vectors turn with it. Rolls under 0.0001 degrees are skipped.
     */
    private static void applyRoll(CameraAccessor accessor, float rollDeg) {
        if (Math.abs(rollDeg) < 0.0001F) {
            return;
        }
        Quaternionf rotation = accessor.ralrilio$getRotationQuaternion();
        Vector3f horizontalPlane = accessor.ralrilio$getHorizontalPlane();
        Vector3f verticalPlane = accessor.ralrilio$getVerticalPlane();
        Vector3f diagonalPlane = accessor.ralrilio$getDiagonalPlane();
        if (rotation == null || horizontalPlane == null || verticalPlane == null || diagonalPlane == null) {
            return;
        }
        Vector3f forwardAxis = rotation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        if (forwardAxis.lengthSquared() < 1.0e-8F) {
            return;
        }
        forwardAxis.normalize();
        Quaternionf roll = new Quaternionf().fromAxisAngleRad(forwardAxis.x(), forwardAxis.y(), forwardAxis.z(),
                (float) Math.toRadians(rollDeg));
        rotation.premul(roll);
        roll.transform(horizontalPlane);
        roll.transform(verticalPlane);
        roll.transform(diagonalPlane);
    }

    /**
     * Look direction for Minecraft's angles: yaw 0 looks toward +z, yaw 90 toward -x, and a
     * positive pitch looks down.
     */
    private static class_243 forward(float yawDeg, float pitchDeg) {
        double yawRad = Math.toRadians(yawDeg);
        double pitchRad = Math.toRadians(pitchDeg);
        double cosPitch = Math.cos(pitchRad);
        return new class_243(-Math.sin(yawRad) * cosPitch, -Math.sin(pitchRad), Math.cos(yawRad) * cosPitch);
    }

    /**
     * The view's right-hand direction; it stays horizontal. Right x forward gives up.
     */
    private static class_243 right(float yawDeg) {
        double yawRad = Math.toRadians(yawDeg);
        return new class_243(-Math.cos(yawRad), 0.0D, -Math.sin(yawRad));
    }

    private static float clampPitch(float value) {
        return Math.max(-90.0F, Math.min(90.0F, value));
    }
}
