/*
 * Draws the editor's transform gizmo for the selected NPC into the world after entities render,
 * plus an optional anchor cross for a selected equipment slot and debug markers for the orbit
 * camera pivot. renderGizmo checks the editor screen, world, selection and gizmo frame, then emits
 * the same geometry twice: once at low alpha with no offset into the gizmoDepth layer, and once at
 * full alpha, nudged toward the camera, into the gizmoOverlay layer. Sizes given in pixels become
 * world units through worldPerPixel, so lines keep a steady on-screen width at any distance.
 * Static fields carry the orbit-marker fade-in and scale-smoothing state from frame to frame.
 */
package com.ralrilio.client.editor;

import com.ralrilio.client.RalriLioCameraToolState;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.entity.RalriLioEntity;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.client.render.NpcStudioGizmoRenderLayer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalriLioGizmoRenderer {
    private static final float GIZMO_SCALE = 0.85f;
    private static final float AXIS_LENGTH = 0.63750005f;
    private static final float SCALE_LENGTH = 0.46750003f;
    private static final float ROTATE_RING_RADIUS = 0.663f;
    /**
     * The *_PIXEL_* and *_PX constants are screen-space sizes that worldPerPixel turns into world
     * units each frame. The plain lengths and radii, such as AXIS_LENGTH and ROTATE_RING_RADIUS,
     * are world units, so the gizmo's arms appear shorter as the camera moves away.
     */
    private static final float AXIS_PIXEL_THICKNESS = 2.5500002f;
    private static final float RING_PIXEL_THICKNESS = 2.89f;
    private static final float HANDLE_PIXEL_SIZE = 5.1000004f;
    private static final float PIVOT_DOT_SIZE = 0.051f;
    private static final float[] PIVOT_DOT_COLOR = new float[] { 1.0f, 0.55f, 0.1f, 0.9f };
    /**
     * The orbit marker radius and outline are in pixels before two multipliers: the distance-based
     * scale from orbitMarkerScale and the pop-in scale from orbitMarkerAppearScale.
     */
    private static final float ORBIT_MARKER_RADIUS_PX = 5.0f;
    private static final float ORBIT_MARKER_OUTLINE_PX = 1.2f;
    /**
     * A marker takes 0.10 s to fade and grow in after it appears, and its distance scale is eased
     * for 0.075 s after a viewport drag ends (see smoothOrbitMarkerScale).
     */
    private static final float ORBIT_MARKER_APPEAR_DURATION_SEC = 0.10f;
    private static final float ORBIT_MARKER_APPEAR_START_SCALE = 0.65f;
    private static final float ORBIT_MARKER_SCALE_SMOOTH_SEC = 0.075f;
    private static final float ORBIT_MARKER_SCALE_REF = 6.0f;
    private static final float ORBIT_MARKER_SCALE_MIN = 0.6f;
    private static final float ORBIT_MARKER_SCALE_MAX = 2.5f;
    private static final float ORBIT_MARKER_SCALE_EXP = 0.65f;
    private static final int ROTATE_SEGMENTS_MIN = 64;
    private static final int ROTATE_SEGMENTS_MAX = 128;
    /**
     * The first pass draws at 25% of each colour's alpha and the second at full alpha, so parts of
     * the gizmo that show only through the first pass look faint.
     */
    private static final float DEPTH_PASS_ALPHA = 0.25f;
    private static final float OVERLAY_PASS_ALPHA = 1.0f;
    private static final float DIMMED_ALPHA = 0.35f;
    private static final float[] ORBIT_DEBUG_COLOR = new float[] { 1.0f, 0.9f, 0.2f, 0.85f };
    private static final float[] ORBIT_DEBUG_FROZEN_COLOR = new float[] { 0.2f, 1.0f, 1.0f, 0.65f };
    private static final float ANCHOR_CROSS_LENGTH = 0.187f;
    private static final float ANCHOR_CROSS_PIXEL_THICKNESS = 1.7f;
    private static final float[] ANCHOR_COLOR_X = new float[] { 1.0f, 0.35f, 0.35f, 0.95f };
    private static final float[] ANCHOR_COLOR_Y = new float[] { 0.35f, 1.0f, 0.35f, 0.95f };
    private static final float[] ANCHOR_COLOR_Z = new float[] { 0.35f, 0.55f, 1.0f, 0.95f };
    /**
     * The visibility flags record whether each marker was drawn on the previous rendered frame,
     * and a false-to-true change restarts that marker's appear animation. They only advance while
     * renderOrbitPivotDebug runs, so they keep their values while the editor screen is closed or
     * no NPC is selected.
     */
    private static boolean orbitPivotVisible = false;
    private static boolean orbitFrozenVisible = false;
    private static double orbitPivotAppearSec;
    private static double orbitFrozenAppearSec;
    private static boolean orbitDragWasActive = false;
    /**
     * End of the post-drag smoothing window, in the same System.nanoTime-based seconds as nowSec.
     */
    private static double orbitScaleSmoothUntilSec;
    private static float orbitPivotScaleSmoothed;
    /**
     * The last smoothed scale and its timestamp for each marker. A timestamp still at its default
     * 0 makes smoothOrbitMarkerScale snap to the target instead of easing.
     */
    private static float orbitFrozenScaleSmoothed;
    private static double orbitPivotScaleTimeSec;
    private static double orbitFrozenScaleTimeSec;

    private RalriLioGizmoRenderer() {}

    /**
     * Hooks renderGizmo into the after-entities world render event, so the gizmo is drawn over
     * world geometry that has already been laid down.
     */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(RalriLioGizmoRenderer::renderGizmo);
    }

    /**
     * Returns early and draws nothing during the camera tool's preview pass, when the current
     * screen is not the editor, when there is no world, matrices or overlay consumers, when the
     * gizmo is hidden, or when no NPC is selected or it can't be found within 256 blocks of the
     * camera.
     */
    private static void renderGizmo(WorldRenderContext context) {
        if (RalriLioCameraToolState.isRenderingPreviewPass()) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (!(client.field_1755 instanceof RalriLioEditorScreen)) {
            return;
        }
        class_638 world = client.field_1687;
        if (world == null) {
            return;
        }

        class_4587 matrices = context.matrices();
        class_4597.class_4598 consumers = RalriLioEditorHighlighter.getEditorOverlayConsumers();
        if (matrices == null || consumers == null) {
            return;
        }

        // The camera basis is built before the visibility check. It supplies the right and up
        // vectors for billboards and the FOV and screen height for pixel-to-world conversion.
        class_243 cameraPos = context.gameRenderer().method_19418().method_71156();
        CameraBasis cameraBasis = getCameraBasis(context);
        if (!RalriLioEditorState.isGizmoVisible()) {
            return;
        }
        UUID primaryId = RalriLioEditorState.getSelection().getSelectedNpcId();
        if (primaryId == null) {
            return;
        }
        // The partial tick is needed only when the frame has to be computed from the NPC, so the
        // gizmo follows the interpolated pose rather than the last tick's pose.
        float tickDelta = client.method_61966().method_60637(true);
        RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(world, primaryId, cameraPos, 256.0);
        if (npc == null) {
            return;
        }
        // A frame held by an active drag session takes priority over one freshly computed from the
        // NPC, so the gizmo stays where the session put it while the user is dragging.
        RalriLioGizmoController.GizmoFrame frame = RalriLioGizmoController.getActiveSessionRenderFrame();
        if (frame == null) {
            frame = RalriLioGizmoController.computeGizmoFrame(
                    npc,
                    RalriLioGizmoController.getTargetType(),
                    RalriLioGizmoController.getTargetId(),
                    tickDelta
            );
        }
        // Every frame passes through getRotateRenderFrame, and a null result there suppresses all
        // drawing, including the anchor cross and orbit markers.
        frame = RalriLioGizmoController.getRotateRenderFrame(frame);
        if (frame == null) {
            return;
        }
        RalriLioGizmoController.Mode mode = RalriLioGizmoController.getMode();
        RalriLioGizmoController.Axis axisLock = RalriLioGizmoController.getActiveAxisForRender();
        // Thicknesses are derived once from the distance between the camera and the frame pivot.
        // Example: at 10 blocks, a 70° FOV (1.2217 rad) and 1080 pixels, worldPerPixel =
        // 2·10·tan(0.6109)/1080 ≈ 0.01297, so axis lines are 2.55·0.01297 ≈ 0.0331 blocks wide.
        float worldPerPixel = worldPerPixel(cameraPos, frame.pivot(), cameraBasis.fovRad, cameraBasis.screenHeight());
        float lineThickness = AXIS_PIXEL_THICKNESS * worldPerPixel;
        float ringThickness = RING_PIXEL_THICKNESS * worldPerPixel;
        float handleSize = HANDLE_PIXEL_SIZE * worldPerPixel;
        // Translate and scale overlays are shifted 0.6 line-thicknesses toward the camera. ROTATE
        // passes class_243.field_1353, the same value the first pass uses, so the rings sit
        // exactly on the pivot in both passes.
        class_243 overlayOffset = mode == RalriLioGizmoController.Mode.ROTATE
            ? class_243.field_1353
            : cameraOffset(cameraPos, frame.pivot(), lineThickness);
        RalriLioGizmoController.GizmoFrame renderFrame = frame;
        // Everything inside the lambda runs with the editor overlay target active. The try/finally
        // always pops the pushed matrix and calls method_22993 on the consumers, even if a draw
        // call throws.
        RalriLioEditorHighlighter.withEditorOverlayTarget(() -> {
            matrices.method_22903();
            try {
                // After this translation every vertex is given in absolute world coordinates and
                // ends up relative to the camera, which is why cameraPos is subtracted here and
                // nowhere else.
                matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);

                // Resolved once and shared by both passes, so the two layers draw the anchor cross
                // at the same place.
                RalriLioGizmoController.GizmoFrame anchorCrossFrame =
                        resolveEquipmentAnchorCrossFrame(npc, tickDelta);

                // The first pass gets no offset and reduced alpha; the anchor cross goes into the
                // same consumer right after the gizmo.
                class_4588 depthConsumer = consumers.method_73477(NpcStudioGizmoRenderLayer.gizmoDepth());
                renderGizmoPass(
                        depthConsumer,
                        matrices,
                        renderFrame,
                        mode,
                        axisLock,
                        cameraPos,
                        cameraBasis,
                        lineThickness,
                        ringThickness,
                        handleSize,
                        DEPTH_PASS_ALPHA,
                        class_243.field_1353
                );
                if (anchorCrossFrame != null) {
                    drawAnchorCross(
                            depthConsumer,
                            matrices,
                            anchorCrossFrame,
                            cameraPos,
                            cameraBasis,
                            anchorCrossThickness(cameraPos, anchorCrossFrame.pivot(), cameraBasis),
                            DEPTH_PASS_ALPHA
                    );
                }

                // The second pass repeats the same gizmo at full alpha with overlayOffset. Orbit
                // debug markers are emitted only here, so their animation state advances exactly
                // once per frame.
                class_4588 overlayConsumer = consumers.method_73477(NpcStudioGizmoRenderLayer.gizmoOverlay());
                renderGizmoPass(
                        overlayConsumer,
                        matrices,
                        renderFrame,
                        mode,
                        axisLock,
                        cameraPos,
                        cameraBasis,
                        lineThickness,
                        ringThickness,
                        handleSize,
                        OVERLAY_PASS_ALPHA,
                        overlayOffset
                );
                if (anchorCrossFrame != null) {
                    drawAnchorCross(
                            overlayConsumer,
                            matrices,
                            anchorCrossFrame,
                            cameraPos,
                            cameraBasis,
                            anchorCrossThickness(cameraPos, anchorCrossFrame.pivot(), cameraBasis),
                            OVERLAY_PASS_ALPHA
                    );
                }
                // Wall-clock seconds from System.nanoTime drive the marker animations, so their
                // timing does not depend on game ticks or pause state.
                double nowSec = System.nanoTime() * 1.0e-9;
                renderOrbitPivotDebug(overlayConsumer, matrices, cameraPos, cameraBasis, worldPerPixel, nowSec);
            } finally {
                matrices.method_22909();
                consumers.method_22993();
            }
        });
    }

    /**
     * Anchor cross is only meaningful when an equipment slot is actively selected. For
     * non-equipment targets (or no specific equipment slot), nothing is drawn.
     */
    private static RalriLioGizmoController.GizmoFrame resolveEquipmentAnchorCrossFrame(
            RalriLioEntity npc,
            float tickDelta
    ) {
        if (RalriLioGizmoController.getTargetType() != RalriLioGizmoController.TargetType.EQUIPMENT) {
            return null;
        }
        String slotId = RalriLioGizmoController.getTargetId();
        if (slotId == null || slotId.isBlank()) {
            return null;
        }
        return RalriLioGizmoController.computeEquipmentAnchorFrame(npc, slotId, tickDelta);
    }

    /**
     * The anchor cross gets its own thickness, measured from its own pivot, so it keeps a
     * 1.7-pixel width even when it lies at a different depth from the gizmo pivot.
     */
    private static float anchorCrossThickness(class_243 cameraPos, class_243 pivot, CameraBasis cameraBasis) {
        return ANCHOR_CROSS_PIXEL_THICKNESS
                * worldPerPixel(cameraPos, pivot, cameraBasis.fovRad, cameraBasis.screenHeight());
    }

    /**
     * Draws three short lines from the anchor pivot along the anchor frame's axes, coloured X, Y
     * and Z. alpha scales each colour's own 0.95 alpha, for example 0.95·0.25 ≈ 0.24 in the first
     * pass.
     */
    private static void drawAnchorCross(
            class_4588 consumer,
            class_4587 matrices,
            RalriLioGizmoController.GizmoFrame anchor,
            class_243 cameraPos,
            CameraBasis cameraBasis,
            float thickness,
            float alpha
    ) {
        class_243 pivot = anchor.pivot();
        drawAxisLine(matrices, consumer, pivot, anchor.axisX(), ANCHOR_CROSS_LENGTH,
                cameraPos, cameraBasis, withAlpha(ANCHOR_COLOR_X, alpha), thickness);
        drawAxisLine(matrices, consumer, pivot, anchor.axisY(), ANCHOR_CROSS_LENGTH,
                cameraPos, cameraBasis, withAlpha(ANCHOR_COLOR_Y, alpha), thickness);
        drawAxisLine(matrices, consumer, pivot, anchor.axisZ(), ANCHOR_CROSS_LENGTH,
                cameraPos, cameraBasis, withAlpha(ANCHOR_COLOR_Z, alpha), thickness);
    }

    /**
     * One pass for the active mode. The offset is added to the pivot here, so every part of the
     * pass, including the pivot dot, moves together. The switch has no default, so a mode outside
     * TRANSLATE, ROTATE and SCALE draws only the dot.
     */
    private static void renderGizmoPass(
            class_4588 consumer,
            class_4587 matrices,
            RalriLioGizmoController.GizmoFrame frame,
            RalriLioGizmoController.Mode mode,
            RalriLioGizmoController.Axis axisLock,
            class_243 cameraPos,
            CameraBasis cameraBasis,
            float lineThickness,
            float ringThickness,
            float handleSize,
            float alpha,
            class_243 offset
    ) {
        class_243 pivot = frame.pivot().method_1019(offset);
        drawPivotDot(matrices, consumer, pivot, cameraBasis, alpha);
        switch (mode) {
            case TRANSLATE -> drawTranslateGizmo(matrices, consumer, pivot, frame, axisLock, cameraPos, cameraBasis, lineThickness, alpha);
            case ROTATE -> drawRotateGizmo(matrices, consumer, pivot, frame, axisLock, cameraPos, cameraBasis, ringThickness, alpha);
            case SCALE -> drawScaleGizmo(matrices, consumer, pivot, frame, axisLock, cameraPos, cameraBasis, lineThickness, handleSize, alpha);
        }
    }

    /**
     * The pivot dot is a camera-facing square with a fixed world size of 0.051, not a pixel size,
     * so unlike the axes it shrinks on screen with distance.
     */
    private static void drawPivotDot(
        class_4587 matrices,
        class_4588 consumer,
        class_243 pivot,
        CameraBasis cameraBasis,
        float alpha
    ) {
        float[] color = withAlpha(PIVOT_DOT_COLOR, alpha);
        drawBillboardSquare(matrices, consumer, pivot, cameraBasis, PIVOT_DOT_SIZE, color);
    }

    /**
     * Each arm runs from the pivot along one frame axis for AXIS_LENGTH. axisColor greys out the
     * arms that are not the locked axis.
     */
    private static void drawTranslateGizmo(
            class_4587 matrices,
            class_4588 consumer,
            class_243 pivot,
            RalriLioGizmoController.GizmoFrame frame,
            RalriLioGizmoController.Axis axisLock,
            class_243 cameraPos,
            CameraBasis cameraBasis,
            float thickness,
            float alpha
    ) {
        drawAxisLine(matrices, consumer, pivot, frame.axisX(), AXIS_LENGTH, cameraPos, cameraBasis, axisColor(axisLock, RalriLioGizmoController.Axis.X, alpha), thickness);
        drawAxisLine(matrices, consumer, pivot, frame.axisY(), AXIS_LENGTH, cameraPos, cameraBasis, axisColor(axisLock, RalriLioGizmoController.Axis.Y, alpha), thickness);
        drawAxisLine(matrices, consumer, pivot, frame.axisZ(), AXIS_LENGTH, cameraPos, cameraBasis, axisColor(axisLock, RalriLioGizmoController.Axis.Z, alpha), thickness);
    }

    /**
     * Each ring lies in the plane normal to one frame axis and takes that axis's colour; the other
     * two axes serve as hints for its in-plane basis. The segment count is recomputed here from
     * the offset pivot rather than taken from the caller.
     */
    private static void drawRotateGizmo(
            class_4587 matrices,
            class_4588 consumer,
            class_243 pivot,
            RalriLioGizmoController.GizmoFrame frame,
            RalriLioGizmoController.Axis axisLock,
            class_243 cameraPos,
            CameraBasis cameraBasis,
            float thickness,
            float alpha
    ) {
        float worldPerPixel = worldPerPixel(cameraPos, pivot, cameraBasis.fovRad, cameraBasis.screenHeight());
        // Example: at 10 blocks (worldPerPixel ≈ 0.01297) the ring is about 0.663/0.01297 ≈ 51
        // pixels across its radius, giving 25 segments, raised to 64. At 1 block it is about 511
        // pixels, giving 255 segments, capped at 128.
        int segments = ringSegments(ROTATE_RING_RADIUS, worldPerPixel);
        drawRing(matrices, consumer, pivot, frame.axisZ(), frame.axisX(), frame.axisY(), ROTATE_RING_RADIUS, thickness, segments, axisColor(axisLock, RalriLioGizmoController.Axis.Z, alpha), cameraPos, cameraBasis);
        drawRing(matrices, consumer, pivot, frame.axisY(), frame.axisZ(), frame.axisX(), ROTATE_RING_RADIUS, thickness, segments, axisColor(axisLock, RalriLioGizmoController.Axis.Y, alpha), cameraPos, cameraBasis);
        drawRing(matrices, consumer, pivot, frame.axisX(), frame.axisY(), frame.axisZ(), ROTATE_RING_RADIUS, thickness, segments, axisColor(axisLock, RalriLioGizmoController.Axis.X, alpha), cameraPos, cameraBasis);
    }

    /**
     * Uses shorter arms than translate (SCALE_LENGTH) and caps each one with a camera-facing
     * square handle of handleSize in the same colour, so the locked axis also shows on its handle.
     */
    private static void drawScaleGizmo(
            class_4587 matrices,
            class_4588 consumer,
            class_243 pivot,
            RalriLioGizmoController.GizmoFrame frame,
            RalriLioGizmoController.Axis axisLock,
            class_243 cameraPos,
            CameraBasis cameraBasis,
            float thickness,
            float handleSize,
            float alpha
    ) {
        drawAxisLine(matrices, consumer, pivot, frame.axisX(), SCALE_LENGTH, cameraPos, cameraBasis, axisColor(axisLock, RalriLioGizmoController.Axis.X, alpha), thickness);
        drawAxisLine(matrices, consumer, pivot, frame.axisY(), SCALE_LENGTH, cameraPos, cameraBasis, axisColor(axisLock, RalriLioGizmoController.Axis.Y, alpha), thickness);
        drawAxisLine(matrices, consumer, pivot, frame.axisZ(), SCALE_LENGTH, cameraPos, cameraBasis, axisColor(axisLock, RalriLioGizmoController.Axis.Z, alpha), thickness);

        drawHandle(matrices, consumer, pivot, frame.axisX(), SCALE_LENGTH, cameraBasis, axisColor(axisLock, RalriLioGizmoController.Axis.X, alpha), handleSize);
        drawHandle(matrices, consumer, pivot, frame.axisY(), SCALE_LENGTH, cameraBasis, axisColor(axisLock, RalriLioGizmoController.Axis.Y, alpha), handleSize);
        drawHandle(matrices, consumer, pivot, frame.axisZ(), SCALE_LENGTH, cameraBasis, axisColor(axisLock, RalriLioGizmoController.Axis.Z, alpha), handleSize);
    }

    /**
     * The direction is normalized first, so length alone sets how far the line reaches, whatever
     * the magnitude of the frame axis.
     */
    private static void drawAxisLine(
            class_4587 matrices,
            class_4588 consumer,
            class_243 pivot,
            class_243 axisDir,
            float length,
            class_243 cameraPos,
            CameraBasis cameraBasis,
            float[] color,
            float thickness
    ) {
        class_243 dir = axisDir.method_1029();
        class_243 start = pivot;
        class_243 end = pivot.method_1019(dir.method_1021(length));
        drawRibbon(matrices, consumer, start, end, cameraPos, cameraBasis, thickness, color);
    }

    /**
     * Draws a yellow diamond at the live orbit pivot and a cyan one at the frozen pivot, each
     * present only when OrbitController returns a non-null point. Each marker fades and grows in
     * when it first appears, and its size follows camera distance through orbitMarkerScale.
     */
    private static void renderOrbitPivotDebug(
            class_4588 consumer,
            class_4587 matrices,
            class_243 cameraPos,
            CameraBasis cameraBasis,
            float worldPerPixel,
            double nowSec
    ) {
        // The falling edge of a viewport drag opens a short window in which marker scales ease
        // toward their new targets instead of jumping. Both during a drag and outside the window
        // they snap.
        boolean dragging = OrbitController.isViewportDragActive();
        if (!dragging && orbitDragWasActive) {
            orbitScaleSmoothUntilSec = nowSec + ORBIT_MARKER_SCALE_SMOOTH_SEC;
        }
        orbitDragWasActive = dragging;
        boolean smoothScale = nowSec <= orbitScaleSmoothUntilSec;
        // Scale is measured from the orbit controller's desired camera position when it has one,
        // so the markers size themselves for where the camera is heading rather than where it is
        // this frame.
        class_243 cameraPosForScale = OrbitController.getDesiredCameraPos();
        if (cameraPosForScale == null) {
            cameraPosForScale = cameraPos;
        }
        class_243 pivot = OrbitController.getOrbitPivotDebug();
        class_243 frozen = OrbitController.getOrbitPivotFrozenDebug();
        boolean pivotVisible = pivot != null;
        // The appear time is recorded only on the frame a marker goes from hidden to shown, so the
        // animation plays once per appearance rather than restarting every frame.
        if (pivotVisible) {
            if (!orbitPivotVisible) {
                orbitPivotAppearSec = nowSec;
            }
            float pivotWorldPerPixel = worldPerPixel(cameraPosForScale, pivot, cameraBasis.fovRad, cameraBasis.screenHeight());
            // Distance is floored at 0.01, matching worldPerPixel, so a camera sitting on the
            // pivot still yields a small non-zero size.
            double pivotDistance = Math.max(0.01, cameraPosForScale.method_1022(pivot));
            float pivotScale = orbitMarkerScale(pivotDistance);
            float pivotScaleSmoothed = smoothOrbitMarkerScale(false, pivotScale, nowSec, !orbitPivotVisible, smoothScale);
            float appearT = orbitMarkerAppearT(nowSec, orbitPivotAppearSec);
            float appearScale = orbitMarkerAppearScale(appearT);
            float appearAlpha = orbitMarkerAppearAlpha(appearT);
            // The final radius multiplies four factors. For example 5 px · 0.01297 · 1.0 · 1.0 ≈
            // 0.065 blocks once the animation has finished at the reference distance.
            float markerRadius = ORBIT_MARKER_RADIUS_PX * pivotWorldPerPixel * pivotScaleSmoothed * appearScale;
            float markerThickness = ORBIT_MARKER_OUTLINE_PX * pivotWorldPerPixel * pivotScaleSmoothed * appearScale;
            drawOrbitMarker(matrices, consumer, pivot, cameraBasis, markerRadius, markerThickness, withAlpha(ORBIT_DEBUG_COLOR, appearAlpha));
        }
        orbitPivotVisible = pivotVisible;
        boolean frozenVisible = frozen != null;
        if (frozenVisible) {
            if (!orbitFrozenVisible) {
                orbitFrozenAppearSec = nowSec;
            }
            float frozenWorldPerPixel = worldPerPixel(cameraPosForScale, frozen, cameraBasis.fovRad, cameraBasis.screenHeight());
            double frozenDistance = Math.max(0.01, cameraPosForScale.method_1022(frozen));
            float frozenScale = orbitMarkerScale(frozenDistance);
            float frozenScaleSmoothed = smoothOrbitMarkerScale(true, frozenScale, nowSec, !orbitFrozenVisible, smoothScale);
            float appearT = orbitMarkerAppearT(nowSec, orbitFrozenAppearSec);
            float appearScale = orbitMarkerAppearScale(appearT);
            float appearAlpha = orbitMarkerAppearAlpha(appearT);
            float markerRadius = ORBIT_MARKER_RADIUS_PX * frozenWorldPerPixel * frozenScaleSmoothed * appearScale;
            float markerThickness = ORBIT_MARKER_OUTLINE_PX * frozenWorldPerPixel * frozenScaleSmoothed * appearScale;
            // The frozen marker is skipped when its squared distance to the live pivot is at most
            // 1e-6, that is when the two lie within 0.001 blocks. Its scale and appear state are
            // still updated, so it does not replay the animation when the points separate.
            boolean same = pivot != null && frozen.method_1025(pivot) <= 1.0e-6;
            if (!same) {
                drawOrbitMarker(matrices, consumer, frozen, cameraBasis, markerRadius, markerThickness, withAlpha(ORBIT_DEBUG_FROZEN_COLOR, appearAlpha));
            }
        }
        orbitFrozenVisible = frozenVisible;
    }

    private static void drawOrbitMarker(
        class_4587 matrices,
        class_4588 consumer,
        class_243 pivot,
        CameraBasis cameraBasis,
        float radius,
        float thickness,
        float[] color
    ) {
        drawBillboardDiamondOutline(matrices, consumer, pivot, cameraBasis, radius, thickness, color);
    }

    /**
     * Builds a camera-facing diamond ring from four quads, each bridging one edge of an outer
     * diamond and the matching edge of an inner diamond, with tips along the camera's up and right
     * vectors.
     */
    private static void drawBillboardDiamondOutline(
        class_4587 matrices,
        class_4588 consumer,
        class_243 center,
        CameraBasis cameraBasis,
        float radius,
        float thickness,
        float[] color
    ) {
        float half = thickness * 0.5f;
        float outer = radius + half;
        // The inner size is floored at zero, so an outline thicker than twice the radius becomes a
        // filled diamond instead of turning inside out.
        float inner = Math.max(0.0f, radius - half);
        class_243 rightOuter = cameraBasis.right.method_1021(outer);
        class_243 upOuter = cameraBasis.up.method_1021(outer);
        class_243 rightInner = cameraBasis.right.method_1021(inner);
        class_243 upInner = cameraBasis.up.method_1021(inner);
        class_243 outerUp = center.method_1019(upOuter);
        class_243 outerRight = center.method_1019(rightOuter);
        class_243 outerDown = center.method_1020(upOuter);
        class_243 outerLeft = center.method_1020(rightOuter);
        class_243 innerUp = center.method_1019(upInner);
        class_243 innerRight = center.method_1019(rightInner);
        class_243 innerDown = center.method_1020(upInner);
        class_243 innerLeft = center.method_1020(rightInner);
        // Each quad lists outer then inner corners in the same rotational order around the centre,
        // so all four quads share one winding.
        addQuad(matrices, consumer, outerUp, outerRight, innerRight, innerUp, color);
        addQuad(matrices, consumer, outerRight, outerDown, innerDown, innerRight, color);
        addQuad(matrices, consumer, outerDown, outerLeft, innerLeft, innerDown, color);
        addQuad(matrices, consumer, outerLeft, outerUp, innerUp, innerLeft, color);
    }

    /**
     * The handle centre sits at the tip of the normalized axis, at the same distance that
     * drawAxisLine reaches, so the square caps the line exactly.
     */
    private static void drawHandle(
            class_4587 matrices,
            class_4588 consumer,
            class_243 pivot,
            class_243 axisDir,
            float length,
            CameraBasis cameraBasis,
            float[] color,
            float size
    ) {
        class_243 center = pivot.method_1019(axisDir.method_1029().method_1021(length));
        drawBillboardSquare(matrices, consumer, center, cameraBasis, size, color);
    }

    /**
     * Approximates a circle of the given radius around center, in the plane normal to axisDir,
     * with segments ribbons. Ribbons between adjacent points share endpoints, so the ring closes
     * with no gap.
     */
    private static void drawRing(
            class_4587 matrices,
            class_4588 consumer,
            class_243 center,
            class_243 axisDir,
            class_243 basis1Hint,
            class_243 basis2Hint,
            float radius,
            float thickness,
            int segments,
            float[] color,
            class_243 cameraPos,
            CameraBasis cameraBasis
    ) {
        class_243 axisNorm = axisDir.method_1029();
        // The first basis vector comes from the first hint projected into the ring plane. If that
        // vanishes because the hint is parallel to the axis, the second hint is tried, then the
        // cross product with world Y, then with world X, which cannot both vanish for a normalized
        // axis.
        class_243 basis1 = projectOntoPlane(basis1Hint, axisNorm);
        if (basis1.method_1027() < 1.0e-6) {
            basis1 = projectOntoPlane(basis2Hint, axisNorm);
        }
        if (basis1.method_1027() < 1.0e-6) {
            basis1 = axisNorm.method_1036(new class_243(0.0, 1.0, 0.0));
        }
        if (basis1.method_1027() < 1.0e-6) {
            basis1 = axisNorm.method_1036(new class_243(1.0, 0.0, 0.0));
        }
        basis1 = basis1.method_1029();
        class_243 basis2 = axisNorm.method_1036(basis1).method_1029();
        // basis2 is flipped to lie on the same side as basis2Hint, so each ring starts at basis1
        // and sweeps toward the second hint, however the axis cross product happened to point.
        if (basis2.method_1026(basis2Hint) < 0.0) {
            basis2 = basis2.method_1021(-1.0);
        }

        // Angle i covers 2π·i/segments. For 64 segments each ribbon spans 2π/64 ≈ 0.098 rad, about
        // 5.6°.
        for (int i = 0; i < segments; i++) {
            double angle0 = (Math.PI * 2.0 * i) / segments;
            double angle1 = (Math.PI * 2.0 * (i + 1)) / segments;
            class_243 p0 = center
                .method_1019(basis1.method_1021(Math.cos(angle0) * radius))
                .method_1019(basis2.method_1021(Math.sin(angle0) * radius));
            class_243 p1 = center
                .method_1019(basis1.method_1021(Math.cos(angle1) * radius))
                .method_1019(basis2.method_1021(Math.sin(angle1) * radius));
            drawRibbon(matrices, consumer, p0, p1, cameraPos, cameraBasis, thickness, color);
        }
    }

    /**
     * Removes the component of vector along planeNormal, which is correct only when planeNormal is
     * unit length, as drawRing passes. A null argument yields class_243.field_1353, which
     * drawRing's length checks then reject.
     */
    private static class_243 projectOntoPlane(class_243 vector, class_243 planeNormal) {
        if (vector == null || planeNormal == null) {
            return class_243.field_1353;
        }
        return vector.method_1020(planeNormal.method_1021(vector.method_1026(planeNormal)));
    }

    /**
     * Draws a line segment as a flat quad of the given width, turned to face the camera.
     */
    private static void drawRibbon(
            class_4587 matrices,
            class_4588 consumer,
            class_243 start,
            class_243 end,
            class_243 cameraPos,
            CameraBasis cameraBasis,
            float thickness,
            float[] color
    ) {
        class_243 direction = end.method_1020(start);
        // A segment shorter than 1e-4 has no direction to build a side vector from and is dropped.
        if (direction.method_1027() < 1.0e-8) {
            return;
        }
        class_243 midpoint = start.method_1019(end).method_1021(0.5);
        class_243 toCamera = cameraPos.method_1020(midpoint).method_1029();
        // The side vector is perpendicular both to the segment and to the line of sight at its
        // midpoint, so the ribbon shows its full width. When the segment points straight at the
        // camera that product vanishes, and the camera's up vector and then its right vector serve
        // as fallbacks.
        class_243 side = direction.method_1036(toCamera);
        if (side.method_1027() < 1.0e-8) {
            side = direction.method_1036(cameraBasis.up);
        }
        if (side.method_1027() < 1.0e-8) {
            side = direction.method_1036(cameraBasis.right);
        }
        // The side is scaled to half the thickness, because v1..v4 extend it both ways from the
        // centre line.
        side = side.method_1029().method_1021(thickness * 0.5);

        class_243 v1 = start.method_1019(side);
        class_243 v2 = start.method_1020(side);
        class_243 v3 = end.method_1020(side);
        class_243 v4 = end.method_1019(side);
        addQuad(matrices, consumer, v1, v2, v3, v4, color);
    }

    /**
     * A square of edge length size centred on center and spanned by the camera's right and up
     * vectors, so it always faces the viewer.
     */
    private static void drawBillboardSquare(
        class_4587 matrices,
        class_4588 consumer,
        class_243 center,
        CameraBasis cameraBasis,
        float size,
        float[] color
    ) {
        class_243 right = cameraBasis.right.method_1021(size * 0.5);
        class_243 up = cameraBasis.up.method_1021(size * 0.5);
        class_243 v1 = center.method_1020(right).method_1020(up);
        class_243 v2 = center.method_1019(right).method_1020(up);
        class_243 v3 = center.method_1019(right).method_1019(up);
        class_243 v4 = center.method_1020(right).method_1019(up);
        addQuad(matrices, consumer, v1, v2, v3, v4, color);
    }

    /**
     * Emits the four corners in the order given, each transformed by the current matrix entry,
     * which still holds the camera translation from renderGizmo. Callers control winding through
     * the order they pass.
     */
    private static void addQuad(
        class_4587 matrices,
        class_4588 consumer,
        class_243 v1,
        class_243 v2,
        class_243 v3,
        class_243 v4,
        float[] color
    ) {
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f positionMatrix = entry.method_23761();
        float r = color[0];
        float g = color[1];
        float b = color[2];
        float a = color[3];

        vertex(consumer, positionMatrix, v1, r, g, b, a);
        vertex(consumer, positionMatrix, v2, r, g, b, a);
        vertex(consumer, positionMatrix, v3, r, g, b, a);
        vertex(consumer, positionMatrix, v4, r, g, b, a);
    }
    
    private static void vertex(
        class_4588 consumer,
        Matrix4f positionMatrix,
        class_243 pos,
        float r,
        float g,
        float b,
        float a
    ) {
        consumer.method_22918(positionMatrix, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350)
                .method_22915(r, g, b, a);
    }

    /**
     * With an axis lock, every other axis turns grey at 35% of the pass alpha; the locked axis
     * and, with lock NONE, all axes keep their colour. For example, lock Y on the second pass
     * draws X and Z as grey at alpha 0.35 and Y as green at 1.0. Each call returns a new array, so
     * callers may keep or change it.
     */
    private static float[] axisColor(RalriLioGizmoController.Axis lock, RalriLioGizmoController.Axis axis, float alpha) {
        if (lock != RalriLioGizmoController.Axis.NONE && lock != axis) {
            return new float[] { 0.55f, 0.55f, 0.55f, alpha * DIMMED_ALPHA };
        }
        return switch (axis) {
            case X -> new float[] { 1.0f, 0.2f, 0.2f, alpha };
            case Y -> new float[] { 0.2f, 1.0f, 0.2f, alpha };
            case Z -> new float[] { 0.2f, 0.6f, 1.0f, alpha };
            default -> new float[] { 1.0f, 1.0f, 1.0f, alpha };
        };
    }

    /**
     * The world-space height covered by one screen pixel at the given distance: the frustum height
     * 2·d·tan(fov/2) divided by the pixel height. Distance is floored at 0.01 so a point at the
     * camera never gives zero.
     */
    private static float worldPerPixel(class_243 cameraPos, class_243 worldPos, float fovRad, int screenHeight) {
        double distance = Math.max(0.01, cameraPos.method_1022(worldPos));
        double worldPerPixel = (2.0 * distance * Math.tan(fovRad * 0.5)) / (double) screenHeight;
        return (float) worldPerPixel;
    }

    /**
     * Aims for about one segment per two pixels of ring radius, kept between 64 and 128.
     */
    private static int ringSegments(float radius, float worldPerPixel) {
        float radiusPixels = radius / Math.max(1.0e-6f, worldPerPixel);
        return class_3532.method_15340((int) (radiusPixels * 0.5f), ROTATE_SEGMENTS_MIN, ROTATE_SEGMENTS_MAX);
    }

    /**
     * Maps camera distance to a size multiplier: 0.6 at or inside the zoom minimum, an eased rise
     * to 1.0 at the reference distance of 6, then (d/6)^0.65 beyond, capped at 2.5. Example with a
     * zoom minimum of 1: d = 3.5 gives t = 0.5 and 0.6 + 0.4·0.5^0.65 ≈ 0.85; d = 12 gives 2^0.65
     * ≈ 1.57; d = 60 gives ≈ 4.47, capped to 2.5.
     */
    private static float orbitMarkerScale(double distance) {
        double minDist = Math.max(1.0e-6, OrbitController.getZoomMinDistance());
        // Keeps the reference distance above the minimum, so the middle branch never divides by
        // zero even when the zoom minimum exceeds 6.
        double refDist = Math.max(minDist + 1.0e-6, ORBIT_MARKER_SCALE_REF);
        if (distance <= minDist) {
            return ORBIT_MARKER_SCALE_MIN;
        }
        if (distance <= refDist) {
            double t = (distance - minDist) / (refDist - minDist);
            double eased = Math.pow(t, ORBIT_MARKER_SCALE_EXP);
            float scaled = ORBIT_MARKER_SCALE_MIN + (1.0f - ORBIT_MARKER_SCALE_MIN) * (float) eased;
            return class_3532.method_15363(scaled, ORBIT_MARKER_SCALE_MIN, ORBIT_MARKER_SCALE_MAX);
        }
        // Here 1 + u equals distance/refDist, so this branch starts at 1.0 and joins the middle
        // branch without a jump.
        double u = (distance - refDist) / refDist;
        double scaled = Math.pow(1.0 + u, ORBIT_MARKER_SCALE_EXP);
        return class_3532.method_15363((float) scaled, ORBIT_MARKER_SCALE_MIN, ORBIT_MARKER_SCALE_MAX);
    }

    /**
     * Progress of the appear animation, from 0 when the marker appears to 1 after 0.10 s; 0.05 s
     * in gives 0.5.
     */
    private static float orbitMarkerAppearT(double nowSec, double appearSec) {
        double t = (nowSec - appearSec) / ORBIT_MARKER_APPEAR_DURATION_SEC;
        return class_3532.method_15363((float) t, 0.0f, 1.0f);
    }

    /**
     * Ease-out-back overshoots past 1 before settling, so the marker briefly grows past full size.
     * At t = 0.5 the ease gives about 1.088 and the scale about 0.65 + 0.35·1.088 ≈ 1.03, while t
     * = 0 gives exactly 0.65.
     */
    private static float orbitMarkerAppearScale(float t) {
        float eased = easeOutBack(t);
        return class_3532.method_16439(eased, ORBIT_MARKER_APPEAR_START_SCALE, 1.0f);
    }

    /**
     * A cubic ease-out: t = 0.5 gives 1 − 0.5³ = 0.875, so the marker is nearly opaque halfway
     * through the pop.
     */
    private static float orbitMarkerAppearAlpha(float t) {
        float eased = 1.0f - (float) Math.pow(1.0f - t, 3.0);
        return class_3532.method_15363(eased, 0.0f, 1.0f);
    }

    /**
     * With s = 1.70158, t = 0 gives 1 + 1·(−2.70158 + 1.70158) = 0 and t = 1 gives 1.
     */
    private static float easeOutBack(float t) {
        float s = 1.70158f;
        float u = t - 1.0f;
        return 1.0f + u * u * ((s + 1.0f) * u + s);
    }

    /**
     * Exponential smoothing of one marker's scale, selected by frozen. reset, or a timestamp never
     * set, snaps to the target; inside the post-drag window the value moves toward the target by 1
     * − e^(−dt/0.075); otherwise it snaps. Either way the stored value and time are updated, so
     * smoothing that starts on the next frame measures dt from the previous frame.
     */
    private static float smoothOrbitMarkerScale(
            boolean frozen,
            float targetScale,
            double nowSec,
            boolean reset,
            boolean smooth
    ) {
        float smoothed = frozen ? orbitFrozenScaleSmoothed : orbitPivotScaleSmoothed;
        double lastTime = frozen ? orbitFrozenScaleTimeSec : orbitPivotScaleTimeSec;
        if (reset || lastTime <= 0.0) {
            smoothed = targetScale;
            lastTime = nowSec;
        } else if (smooth) {
            double dt = Math.max(0.0, nowSec - lastTime);
            lastTime = nowSec;
            if (dt > 0.0) {
                // At 60 fps dt ≈ 0.0167 s, so alpha = 1 − e^(−0.222) ≈ 0.20 and each frame closes
                // about a fifth of the remaining gap.
                float alpha = 1.0f - (float) Math.exp(-dt / ORBIT_MARKER_SCALE_SMOOTH_SEC);
                smoothed = class_3532.method_16439(alpha, smoothed, targetScale);
            }
        } else {
            smoothed = targetScale;
            lastTime = nowSec;
        }
        if (frozen) {
            orbitFrozenScaleSmoothed = smoothed;
            orbitFrozenScaleTimeSec = lastTime;
        } else {
            orbitPivotScaleSmoothed = smoothed;
            orbitPivotScaleTimeSec = lastTime;
        }
        return smoothed;
    }

    /**
     * Copies the colour and multiplies only its own alpha, so each constant's base alpha still
     * applies. For example PIVOT_DOT_COLOR's 0.9 becomes 0.225 in the first pass.
     */
    private static float[] withAlpha(float[] color, float alphaScale) {
        return new float[] {
            color[0],
            color[1],
            color[2],
            color[3] * alphaScale
        };
    }

    /**
     * Offsets the overlay toward the camera by 0.6 times the line thickness. When camera and pivot
     * nearly coincide there is no direction to use, and it returns class_243.field_1353 instead.
     */
    private static class_243 cameraOffset(class_243 cameraPos, class_243 pivot, float thickness) {
        class_243 toCamera = cameraPos.method_1020(pivot);
        if (toCamera.method_1027() < 1.0e-6) {
            return class_243.field_1353;
        }
        return toCamera.method_1029().method_1021(thickness * 0.6f);
    }

    /**
     * Rotates the canonical right (+X), up (+Y) and forward (−Z) vectors by the camera's rotation
     * quaternion and normalizes them. The FOV comes from EditorProjection and the height from the
     * editor's scaled height, so pixel sizes match the editor's own projection.
     */
    private static CameraBasis getCameraBasis(WorldRenderContext context) {
        Quaternionf rotation = context.gameRenderer().method_19418().method_23767();
        Vector3f right = new Vector3f(1.0f, 0.0f, 0.0f);
        Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f);
        Vector3f forward = new Vector3f(0.0f, 0.0f, -1.0f);
        rotation.transform(right);
        rotation.transform(up);
        rotation.transform(forward);
        return new CameraBasis(
                new class_243(right.x(), right.y(), right.z()).method_1029(),
                new class_243(up.x(), up.y(), up.z()).method_1029(),
                new class_243(forward.x(), forward.y(), forward.z()).method_1029(),
                resolveRendererFovRad(class_310.method_1551()),
                RalriLioEditorScreen.getEditorScaledHeight(class_310.method_1551()));
    }

    private static float resolveRendererFovRad(class_310 client) {
        return (float) EditorProjection.fovRadians(client);
    }

    /**
     * A per-frame snapshot of the camera: unit right, up and forward vectors, the vertical FOV in
     * radians, and the screen height that worldPerPixel divides by.
     */
    private record CameraBasis(
            class_243 right,
            class_243 up,
            class_243 forward,
            float fovRad,
            int screenHeight
    ) {}
}
