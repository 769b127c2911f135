/*
 * Turns mouse drags into rotations for an editor gizmo target, either a whole entity (a global
 * target) or a sub-target such as a bone or an equipment piece. onStart resets and fills per-drag
 * fields: the start quaternion from the drag snapshot, the target's start frame axes, its parent
 * basis, a dominant view axis, and the cursor's starting angles around the projected pivot.
 * onMouseMove then picks one of three paths, axis-locked, trackball or free view rotation. Each
 * path returns a TransformResult that is either a rotation composed with the start quaternion or
 * absolute stored Euler angles. The fields are reset only by onStart, so it must run at the
 * beginning of every drag, before any onMouseMove call. Public static helpers convert between
 * Euler degrees and quaternions in ZYX, XYZ and YXZ orders.
 */
package com.ralrilio.client.editor.transform;

import com.ralrilio.bones.RiggedBoneRotationConstraints;
import com.ralrilio.client.editor.EditorProjection;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.RalriLioGizmoController;
import com.ralrilio.data.Float3;
import com.ralrilio.entity.RalriLioEntity;

import java.util.Locale;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One instance carries the state of a single drag at a time, and each onStart overwrites its
 * fields, so one drag must end before another starts on the same instance.
 */
public final class RotateStrategy implements TransformStrategy {
    /**
     * VIEW rotates about camera forward when no axis is locked, and it is the only mode that
     * records a dominant view axis; TRACKBALL maps the cursor onto a virtual sphere instead.
     */
    public enum SubMode { VIEW, TRACKBALL }

    /**
     * Degrees of rotation per pixel of screen motion on the axis-locked tangent path, and the
     * per-pixel gain of the dial accumulator; for example, 100 px of drag along the tangent gives
     * 40 degrees.
     */
    private static final float  SENSITIVITY = 0.4f;
    private static final float  TRACKBALL_MULTIPLIER = 1.2f;
    private static final float  EPSILON = 1e-2f;
    /**
     * Normalised arcball distance at which projectCursorToArcball switches from the sphere z =
     * sqrt(1 - r²) to the sheet z = 0.5 / r; at r = sqrt(0.5) ≈ 0.707 both give z ≈ 0.707, so the
     * surface has no jump there.
     */
    private static final double TRACKBALL_SPHERE_TRANSITION = Math.sqrt(0.5);
    /**
     * Accepted band of cursor radius in projected ring units, where 1.0 is the screen image of a
     * unit offset from the ring center along an in-plane basis vector; a cursor outside 0.35 to
     * 1.85 gets no ring angle.
     */
    private static final double ELLIPSE_RADIUS_MIN = 0.35;
    private static final double ELLIPSE_RADIUS_MAX = 1.85;
    /**
     * Close to the projected pivot the tangent, which is the radial vector divided by the radius,
     * swings sharply with tiny moves, so inside this many pixels computeDialAngle counts only
     * horizontal motion.
     */
    private static final double DIAL_MIN_RADIUS_PX = 28.0;

    /**
     * Fixed at construction; when no axis constraint applies, onMouseMove uses it to choose
     * between the view path and the trackball path.
     */
    private final SubMode subMode;

    private double                  lastAngle;
    /**
     * Dial accumulator, cleared by onStart and grown by computeDialAngle from per-frame motion;
     * that method returns its negation.
     */
    private double angularAccum;

    /**
     * Cursor position at drag start. The arcball vectors and the axis-locked tangent projections
     * measure total drag from here, so the result is not a sum of per-frame pieces.
     */
    private double startMouseX;
    private double startMouseY;
    /**
     * Target rotation at drag start. Every quaternion result is a delta multiplied in front of it,
     * and onMouseMove relies on onStart having set it.
     */
    private Quaternionf startQuat;
    /**
     * Convention that maps stored Euler angles to and from quaternions for sub-targets; it is null
     * for global targets, which use the YXZ helpers instead.
     */
    private SubTargetOrientation.Convention orientation;
    /**
     * Parent frame of a sub-target at drag start, as a quaternion, used to re-express world-space
     * deltas in the parent's space; null for global targets.
     */
    private Quaternionf startParentBasis;
    /**
     * Sub-target frame axes at drag start, taken from PivotResolver.resolveFrame; all three stay
     * null for global targets or when no frame resolves.
     */
    private class_243 startBasisX;
    private class_243 startBasisY;
    private class_243 startBasisZ;
    /**
     * Pivot-to-cursor vector on the plane through the pivot, with the locked axis as the plane
     * normal, captured at drag start for computePlaneLockedAngle; null without a constraint or a
     * usable ray hit.
     */
    private class_243 axisLockedStartVector;
    /**
     * Cursor ring angle at drag start in radians, boxed so that null can stand for no constraint
     * or for a cursor outside the accepted ring band.
     */
    private Double axisLockedStartEllipseAngle;
    /**
     * The start axis that most directly faces the camera, together with its world direction; set
     * only in VIEW mode.
     */
    private AxisConstraint.Axis dominantViewAxis;
    private class_243 dominantViewAxisDir;

    /**
     * Screen angle of the cursor around the projected pivot when the anchor was seeded; null until
     * the cursor has been away from the pivot at least once.
     */
    private Double startAnchorAngle;
    /**
     * Previous frame's anchor angle and the running sum of wrapped per-frame differences; the sum
     * can grow past ±π over several turns.
     */
    private double lastAnchorAngle;
    private double accumulatedFreeAngleRad;

    /**
     * Defaults to VIEW mode.
     */
    public RotateStrategy() { this(SubMode.VIEW); }

    public RotateStrategy(SubMode subMode) {
        this.subMode = subMode;
    }

    @Override
    public void onStart(TransformSession session, double mouseX, double mouseY, net.minecraft.class_310 client) {
        this.startMouseX = mouseX;
        this.startMouseY = mouseY;
        this.angularAccum = 0.0;
        // Global targets, or a null session, get no orientation convention; sub-targets resolve
        // one from the primary entity and the target's type and id.
        this.orientation = session == null || session.getTarget().isGlobal()
                ? null
                : SubTargetOrientation.resolve(session.getPrimaryNpc(),
                session.getTarget().type(),
                session.getTarget().id());

        DragSnapshot snap = session.getStartSnapshot();
        if (snap != null) {
            // Snapshot angles become a quaternion: YXZ order for global targets, the sub-target's
            // own convention otherwise.
            startQuat = session.getTarget().isGlobal()
                    ? eulerToGlobalQuat((float) snap.rotX(), (float) snap.rotY(), (float) snap.rotZ())
                    : SubTargetOrientation.storedToQuat(orientation, snap.rotX(), snap.rotY(), snap.rotZ());
        } else {
            // Without a snapshot the drag starts from the identity rotation.
            startQuat = new Quaternionf();
        }
        // The frame axes and the parent basis are captured before the constraint-based values;
        // both feed later conversions from world space into the target's space.
        captureStartBasis(session);
        captureStartParentBasis(session);
        captureDominantViewAxis(session, client);
        // Both axis-locked captures read session.getAxisConstraint() only here, so a constraint
        // that appears after onStart leaves them null for the rest of the drag.
        captureAxisLockedStartVector(session, mouseX, mouseY, client);
        captureAxisLockedStartEllipseAngle(session, mouseX, mouseY, client);
        // Seeds the free-rotation anchor; if the cursor starts on the pivot, updateFreeAnchorAngle
        // seeds it later instead.
        captureStartAnchorAngle(session, mouseX, mouseY, client);
        this.lastAngle = 0.0;
    }

    /**
     * Records the cursor's angle around the projected drag-start pivot and zeroes the accumulator.
     * A cursor with dx=10, dy=0 from the pivot gives atan2(0,10) = 0, and one with dx=0, dy=10
     * gives π/2.
     */
    private void captureStartAnchorAngle(TransformSession session, double mouseX, double mouseY,
                                          net.minecraft.class_310 client) {
        // Reset first, so every early return leaves the anchor unseeded rather than holding the
        // previous drag's values.
        startAnchorAngle = null;
        accumulatedFreeAngleRad = 0.0;
        lastAnchorAngle = 0.0;
        if (session == null || client == null) return;
        double[] pivotScreen = TranslateStrategy.projectToScreen(client, session.getStartPivot());
        if (pivotScreen == null) return;
        double dx = mouseX - pivotScreen[0];
        double dy = mouseY - pivotScreen[1];
        // A cursor within 0.001 px of the pivot has no meaningful angle, so the anchor stays null.
        if (dx * dx + dy * dy < 1e-6) return;
        double angle = Math.atan2(dy, dx);
        startAnchorAngle = angle;
        lastAnchorAngle = angle;
    }

    /**
     * Chooses the rotation path each frame. An explicit axis constraint wins. A bend-hinge bone
     * with no constraint is forced onto local X, so it can only hinge. Otherwise TRACKBALL uses
     * the arcball and VIEW rotates about camera forward. All three paths take the angle from
     * drag-start state or from the accumulated anchor angle, not from the previous cursor
     * position.
     */
    @Override
    public TransformResult onMouseMove(TransformSession session, double mouseX, double mouseY,
                                       double lastMouseX, double lastMouseY, net.minecraft.class_310 client) {
        AxisConstraint constraint = session.getAxisConstraint();
        if (constraint == null && isBendHingeSession(session)) {
            constraint = AxisConstraint.local(AxisConstraint.Axis.X);
        }

        if (constraint != null) {
            return computeAxisLocked(session, mouseX, mouseY, lastMouseX, lastMouseY, constraint, client);
        }
        if (subMode == SubMode.TRACKBALL) {
            return computeTrackball(session, mouseX, mouseY, lastMouseX, lastMouseY, client);
        }
        return computeFreeRotate(session, mouseX, mouseY, lastMouseX, lastMouseY, client);
    }

    // ── Free VIEW-mode rotate ───────────────────────────────────────────────

    private TransformResult computeFreeRotate(TransformSession session,
                                               double mouseX, double mouseY,
                                               double lastMouseX, double lastMouseY,
                                               net.minecraft.class_310 client) {
        // Camera forward comes from the camera rotation; a result below the 1e-8 threshold returns
        // an unchanged copy of the start rotation.
        class_243 camForward = getCameraForward(client);
        if (camForward.method_1027() < 1e-8) return TransformResult.quaternion(new Quaternionf(startQuat));
        camForward = camForward.method_1029();

        // Angle in radians swept by the cursor around the projected pivot, accumulated across
        // frames so that several full turns keep adding up.
        double totalAngleRad = updateFreeAnchorAngle(session, mouseX, mouseY, client);

        // Snapping works in degrees because the configured step is in degrees, so the angle is
        // converted out and back.
        if (TransformSnap.isSnapActive(client)) {
            double stepDeg = RalriLioEditorState.getGizmoRotateSnapStep();
            double snappedDeg = TransformSnap.snapValue(Math.toDegrees(totalAngleRad), stepDeg);
            totalAngleRad = Math.toRadians(snappedDeg);
        }

        // The HUD is refreshed before the zero check, so the indicator stays current even when
        // nothing rotates.
        updateFreeRotateHud(session, client, camForward);

        // Tiny angles return a copy of the start, so float noise does not nudge the target.
        if (Math.abs(totalAngleRad) < 1e-5) {
            return TransformResult.quaternion(new Quaternionf(startQuat));
        }

        // Rotation about camera forward by the accumulated angle; field_1352, field_1351 and
        // field_1350 are passed as x, y and z, the order used throughout this class.
        Quaternionf delta = new Quaternionf().rotateAxis(
                (float) totalAngleRad,
                (float) camForward.field_1352,
                (float) camForward.field_1351,
                (float) camForward.field_1350);
        return composeDeltaWithStart(session, delta);
    }

    /**
     * Returns the accumulated anchor angle in radians. Each frame's difference is wrapped before
     * it is added, so crossing the ±π seam of atan2 is smooth: last 3.0 and current -3.0 give a
     * raw -6.0, which wraps to about 0.283 instead of jumping by -6.0. The first usable sample
     * seeds the anchor and returns 0.
     */
    private double updateFreeAnchorAngle(TransformSession session, double mouseX, double mouseY,
                                          net.minecraft.class_310 client) {
        double[] pivotScreen = TranslateStrategy.projectToScreen(client, session.getStartPivot());
        // If the pivot cannot be projected, or the cursor sits on it, the previous total is kept
        // rather than reset.
        if (pivotScreen == null) return accumulatedFreeAngleRad;
        double dx = mouseX - pivotScreen[0];
        double dy = mouseY - pivotScreen[1];
        if (dx * dx + dy * dy < 1e-6) return accumulatedFreeAngleRad;
        double currentAngle = Math.atan2(dy, dx);
        if (startAnchorAngle == null) {
            startAnchorAngle = currentAngle;
            lastAnchorAngle = currentAngle;
            accumulatedFreeAngleRad = 0.0;
            return 0.0;
        }
        double delta = wrapRadians(currentAngle - lastAnchorAngle);
        accumulatedFreeAngleRad += delta;
        lastAnchorAngle = currentAngle;
        return accumulatedFreeAngleRad;
    }

    /**
     * Global targets clear the rotation indicator, and sub-targets show the label from
     * classifyRotationView; the debug HUD line is cleared either way.
     */
    private void updateFreeRotateHud(TransformSession session, net.minecraft.class_310 client, class_243 camForward) {
        if (session.getTarget().isGlobal()) {
            RalriLioEditorState.setRotationViewIndicator(null);
        } else {
            RalriLioEditorState.setRotationViewIndicator("Rotating: " + classifyRotationView(session, client));
        }
        TransformDebug.clearHudExtra();
    }

    // Composes a world-space delta with the drag-start rotation (startQuat). For sub-targets the
    // delta is first mapped into the target's parent basis via worldDeltaToTargetStartLocal.

    private TransformResult composeDeltaWithStart(TransformSession session, Quaternionf deltaWorld) {
        // Global targets put the world delta directly in front of the start rotation.
        if (session.getTarget().isGlobal()) {
            Quaternionf result = new Quaternionf(deltaWorld).mul(startQuat);
            return TransformResult.quaternion(result);
        }
        // Sub-targets first conjugate the delta into the parent basis captured at drag start.
        Quaternionf deltaLocal = worldDeltaToTargetStartLocal(session, deltaWorld);
        Quaternionf result = new Quaternionf(deltaLocal).mul(startQuat);
        return TransformResult.quaternion(result);
    }

    /**
     * Arcball rotation for a global target. The drag-start cursor and the current cursor both go
     * through projectCursorToArcball. rotationTo gives the shortest rotation between the two
     * vectors in camera space, and that rotation is carried into world space and applied before
     * startQuat. Vectors closer than 1e-3 to each other return an unchanged copy of the start.
     */
    private TransformResult computeGlobalArcballRotate(TransformSession session,
                                                       double mouseX, double mouseY,
                                                       net.minecraft.class_310 client) {
        DragSnapshot snap = session.getStartSnapshot();
        Vector3f startVector = projectCursorToArcball(session, startMouseX, startMouseY, client);
        Vector3f currentVector = projectCursorToArcball(session, mouseX, mouseY, client);
        if (startVector == null || currentVector == null) {
            return TransformResult.quaternion(new Quaternionf(startQuat));
        }

        if (startVector.distanceSquared(currentVector) < 1e-6f) {
            return snap == null
                    ? TransformResult.quaternion(new Quaternionf(startQuat))
                    : TransformResult.quaternion(new Quaternionf(startQuat));
        }

        // normalize() changes the two local vectors in place; they are not read again after this.
        Quaternionf deltaCamera = new Quaternionf().rotationTo(startVector.normalize(), currentVector.normalize());
        Quaternionf cameraRotation = new Quaternionf(client.field_1773.method_19418().method_23767());
        // Placing the camera-space delta between the camera rotation and its conjugate expresses
        // the same rotation about a world axis.
        Quaternionf deltaWorld = new Quaternionf(cameraRotation)
                .mul(deltaCamera)
                .mul(new Quaternionf(cameraRotation).conjugate());
        Quaternionf result = new Quaternionf(deltaWorld).mul(startQuat);
        return TransformResult.quaternion(result);
    }

    /**
     * Axis-locked rotation with the angle in degrees. Near-zero angles return the start pose: a
     * quaternion copy for global targets, the snapshot's stored angles for sub-targets, or NONE
     * without a snapshot. Global targets rotate about the resolved axis in world space.
     * Sub-targets under a GLOBAL constraint convert the world delta into parent space. Sub-targets
     * under a local constraint add the angle to one stored Euler component instead of composing
     * quaternions.
     */
    private TransformResult computeAxisLocked(TransformSession session,
                                              double mouseX, double mouseY,
                                              double lastMouseX, double lastMouseY,
                                              AxisConstraint constraint,
                                              net.minecraft.class_310 client) {
        double totalAngle = computeAxisLockedAngle(
                session, mouseX, mouseY, lastMouseX, lastMouseY, constraint, client);

        if (TransformSnap.isSnapActive(client)) {
            totalAngle = TransformSnap.snapValue(totalAngle, RalriLioEditorState.getGizmoRotateSnapStep());
        }

        DragSnapshot snap = session.getStartSnapshot();
        // The 0.01 threshold is in degrees here, since totalAngle has not been converted to
        // radians yet.
        if (Math.abs(totalAngle) < 0.01f) {
            return session.getTarget().isGlobal()
                    ? TransformResult.quaternion(new Quaternionf(startQuat))
                    : (snap == null ? TransformResult.NONE : TransformResult.absolute(snap.rotX(), snap.rotY(), snap.rotZ()));
        }

        if (session.getTarget().isGlobal()) {
            class_243 rotAxis = resolveAxisDir(constraint, session);
            return applyAxisAngle(rotAxis, totalAngle);
        }

        // For a sub-target, a world-space axis has to be mapped into the parent basis before it is
        // composed with startQuat.
        if (constraint.space() == AxisConstraint.CoordSpace.GLOBAL) {
            class_243 rotAxis = resolveAxisDir(constraint, session);
            Quaternionf delta = new Quaternionf().rotateAxis(
                    (float) Math.toRadians(totalAngle),
                    (float) rotAxis.field_1352,
                    (float) rotAxis.field_1351,
                    (float) rotAxis.field_1350);
            return composeDeltaWithStart(session, delta);
        }

        // Local axis on a sub-target: editing only the stored Euler component leaves the other two
        // stored angles exactly as they were.
        return applyLocalAxisAbsolute(session, constraint.axis(), totalAngle);
    }

    /**
     * Trackball rotation. The arcball vectors are measured from the drag-start cursor, so the
     * start maps to (0,0,1) and the delta grows with total drag. Global targets pre-multiply the
     * world delta, while sub-targets first map it into their start parent basis. A failed
     * projection or no movement returns the start pose in the same form as computeAxisLocked.
     */
    private TransformResult computeTrackball(TransformSession session,
                                             double mouseX, double mouseY,
                                             double lastMouseX, double lastMouseY,
                                             net.minecraft.class_310 client) {
        DragSnapshot snap = session.getStartSnapshot();
        Vector3f startVector = projectCursorToArcball(session, startMouseX, startMouseY, client);
        Vector3f currentVector = projectCursorToArcball(session, mouseX, mouseY, client);
        if (startVector == null || currentVector == null) {
            return session.getTarget().isGlobal()
                    ? TransformResult.quaternion(new Quaternionf(startQuat))
                    : (snap == null ? TransformResult.NONE : TransformResult.absolute(snap.rotX(), snap.rotY(), snap.rotZ()));
        }

        if (startVector.distanceSquared(currentVector) < 1e-6f) {
            return session.getTarget().isGlobal()
                    ? TransformResult.quaternion(new Quaternionf(startQuat))
                    : (snap == null ? TransformResult.NONE : TransformResult.absolute(snap.rotX(), snap.rotY(), snap.rotZ()));
        }

        Quaternionf deltaCamera = new Quaternionf().rotationTo(startVector.normalize(), currentVector.normalize());
        Quaternionf cameraRotation = new Quaternionf(client.field_1773.method_19418().method_23767());
        Quaternionf deltaWorld = new Quaternionf(cameraRotation)
                .mul(deltaCamera)
                .mul(new Quaternionf(cameraRotation).conjugate());
        // Same composition as composeDeltaWithStart, written inline.
        Quaternionf result = session.getTarget().isGlobal()
                ? new Quaternionf(deltaWorld).mul(startQuat)
                : new Quaternionf(worldDeltaToTargetStartLocal(session, deltaWorld)).mul(startQuat);
        return TransformResult.quaternion(result);
    }

    private static double clampUnit(double v) { return Math.max(-1.0, Math.min(1.0, v)); }

    // Dial rotation — accumulates per-frame mouse motion along the screen tangent around the pivot

    private double computeDialAngle(TransformSession session,
                                    double mouseX, double mouseY,
                                    double lastMouseX, double lastMouseY,
                                    net.minecraft.class_310 client) {
        double[] pivotScreen = TranslateStrategy.projectToScreen(client, session.getStartPivot());
        if (pivotScreen != null) {
            double radialX = mouseX - pivotScreen[0];
            double radialY = mouseY - pivotScreen[1];
            double radius = Math.sqrt(radialX * radialX + radialY * radialY);
            double frameDx = mouseX - lastMouseX;
            double frameDy = mouseY - lastMouseY;
            if (radius >= DIAL_MIN_RADIUS_PX) {
                // The tangent is the unit radial vector turned by 90 degrees: (-radialY, radialX)
                // / radius.
                double tangentX = -radialY / radius;
                double tangentY = radialX / radius;
                angularAccum += (frameDx * tangentX + frameDy * tangentY) * SENSITIVITY;
            } else {
                // Inside DIAL_MIN_RADIUS_PX only horizontal motion counts; a rightward move lowers
                // the accumulator.
                angularAccum -= frameDx * SENSITIVITY;
            }
            return -angularAccum;
        }
        // When the pivot cannot be projected, the same horizontal rule applies.
        angularAccum -= (mouseX - lastMouseX) * SENSITIVITY;
        return -angularAccum;
    }

    // Axis-locked drag — anchor angle when the axis faces the camera, otherwise the full path delta
    // dotted with the axis' positive screen tangent

    private double computeAxisLockedAngle(TransformSession session,
                                          double mouseX, double mouseY,
                                          double lastMouseX, double lastMouseY,
                                          AxisConstraint constraint,
                                          net.minecraft.class_310 client) {
        class_243 rotAxis = resolveAxisDir(constraint, session);
        double rotAxisLen = rotAxis.method_1033();
        if (rotAxisLen < 1e-6) return 0.0;
        rotAxis = rotAxis.method_1021(1.0 / rotAxisLen);

        class_243 camForward = getCameraForward(client);
        double facingDot = camForward.method_1026(rotAxis);
        if (Math.abs(facingDot) > 0.85) {
            double accumulated = updateFreeAnchorAngle(session, mouseX, mouseY, client);
            // The anchor angle is measured on screen; multiplying it by the sign of facingDot ties
            // it to the axis direction, which reverses relative to the screen when the axis points
            // the other way.
            double sign = facingDot > 0 ? 1.0 : -1.0;
            return Math.toDegrees(accumulated * sign);
        }

        double[] tangent = resolvePositiveRotationScreenTangent(session, client, rotAxis);
        if (tangent != null) {
            double tangentLen = Math.sqrt(tangent[0] * tangent[0] + tangent[1] * tangent[1]);
            // A tangent shorter than half a pixel has no reliable direction, so the horizontal
            // rule below is used instead.
            if (tangentLen > 0.5) {
                double totalDx = mouseX - startMouseX;
                double totalDy = mouseY - startMouseY;
                double screenDot = (totalDx * tangent[0] + totalDy * tangent[1]) / tangentLen;
                return screenDot * SENSITIVITY;
            }
        }

        // Last resort: horizontal drag only, with rightward motion giving negative degrees.
        return -(mouseX - startMouseX) * SENSITIVITY;
    }

    // Axis ellipse — mouse angle around the pivot's screen projection vs drag-start angle

    private void captureAxisLockedStartVector(TransformSession session,
                                              double mouseX, double mouseY,
                                              net.minecraft.class_310 client) {
        axisLockedStartVector = null;
        if (session == null || client == null || session.getAxisConstraint() == null) return;
        class_243 rotAxis = resolveAxisDir(session.getAxisConstraint(), session);
        double len = rotAxis.method_1033();
        if (len < 1e-6) return;
        rotAxis = rotAxis.method_1021(1.0 / len);
        axisLockedStartVector = rayPlaneVector(client, mouseX, mouseY, session.getStartPivot(), rotAxis);
    }

    /**
     * Same capture as captureAxisLockedStartVector, but in ring coordinates, so
     * computeEllipseLockedAngle can compare angles later.
     */
    private void captureAxisLockedStartEllipseAngle(TransformSession session,
                                                    double mouseX, double mouseY,
                                                    net.minecraft.class_310 client) {
        axisLockedStartEllipseAngle = null;
        if (session == null || client == null || session.getAxisConstraint() == null) return;
        class_243 rotAxis = resolveAxisDir(session.getAxisConstraint(), session);
        double len = rotAxis.method_1033();
        if (len < 1e-6) return;
        rotAxis = rotAxis.method_1021(1.0 / len);
        axisLockedStartEllipseAngle = projectCursorToRingAngle(
                session, mouseX, mouseY, client, session.getAxisConstraint(), rotAxis);
    }

    /**
     * Degrees turned on the projected ring since drag start, or null when either angle is
     * unavailable. The difference is wrapped, so a start of 170° and a current angle of -170° give
     * 20° rather than -340°; the result is then multiplied by the screen handedness sign.
     */
    private Double computeEllipseLockedAngle(TransformSession session,
                                              double mouseX, double mouseY,
                                              AxisConstraint constraint,
                                              net.minecraft.class_310 client,
                                              class_243 rotAxis) {
        if (session == null || client == null || axisLockedStartEllipseAngle == null) {
            return null;
        }
        Double currentAngle = projectCursorToRingAngle(
                session, mouseX, mouseY, client, constraint, rotAxis);
        if (currentAngle == null) return null;

        double screenSign = resolveScreenRotationSign(session, client, rotAxis);
        return screenSign * Math.toDegrees(wrapRadians(currentAngle - axisLockedStartEllipseAngle));
    }

    /**
     * Converts the cursor into the projected rotation-ring coordinate around
     * {@link #renderedRingCenter} and returns its angle in radians.
     *
     * Returns null if the projection degenerates, or if the cursor's ring radius
     * lies below ELLIPSE_RADIUS_MIN or above ELLIPSE_RADIUS_MAX.
     */
    private Double projectCursorToRingAngle(TransformSession session,
                                            double mouseX, double mouseY,
                                            net.minecraft.class_310 client,
                                            AxisConstraint constraint, class_243 rotAxis) {
        if (session == null || client == null || constraint == null || rotAxis == null
                || rotAxis.method_1027() < 1e-8) {
            return null;
        }

        class_243 center = renderedRingCenter(session, constraint, rotAxis);
        double[] centerScreen = TranslateStrategy.projectToScreen(client, center);
        if (centerScreen == null) return null;

        // Two in-plane basis vectors are built from rotAxis, first against world up and, when that
        // result falls below 1e-6, against world X; basis2 is then built from rotAxis and basis1.
        class_243 basis1 = rotAxis.method_1036(new class_243(0.0, 1.0, 0.0));
        if (basis1.method_1027() < 1e-6) {
            basis1 = rotAxis.method_1036(new class_243(1.0, 0.0, 0.0));
        }
        if (basis1.method_1027() < 1e-6) return null;
        basis1 = basis1.method_1029();
        class_243 basis2 = rotAxis.method_1036(basis1).method_1029();

        double[] basis1Screen = TranslateStrategy.projectToScreen(
                client, center.method_1019(basis1));
        double[] basis2Screen = TranslateStrategy.projectToScreen(
                client, center.method_1019(basis2));
        if (basis1Screen == null || basis2Screen == null) return null;

        // s1 and s2 are the screen images of unit steps along basis1 and basis2 from the center.
        // det is their 2×2 determinant, and a near-zero det means the two images are collinear, so
        // the ring is seen edge-on.
        double s1x = basis1Screen[0] - centerScreen[0];
        double s1y = basis1Screen[1] - centerScreen[1];
        double s2x = basis2Screen[0] - centerScreen[0];
        double s2y = basis2Screen[1] - centerScreen[1];
        double det = s1x * s2y - s1y * s2x;
        if (Math.abs(det) < 1e-6) return null;

        double dx = mouseX - centerScreen[0];
        double dy = mouseY - centerScreen[1];
        // Cramer's rule solves cursor offset = a·s1 + b·s2 for ring coordinates. With s1=(10,0),
        // s2=(0,10) and offset (5,5), det=100, a=0.5 and b=0.5; the radius ≈0.707 lies inside the
        // band, and the angle is atan2(0.5,0.5) = π/4.
        double a = (dx * s2y - dy * s2x) / det;
        double b = (s1x * dy - s1y * dx) / det;
        if (!Double.isFinite(a) || !Double.isFinite(b)) return null;

        double radius = Math.sqrt(a * a + b * b);
        // Outside the band the cursor is either too near the center to give a stable angle or too
        // far from the ring to be read as on it.
        if (radius < ELLIPSE_RADIUS_MIN || radius > ELLIPSE_RADIUS_MAX) return null;
        return Math.atan2(b, a);
    }

    /**
     * 3D point the axis ring is centered on: the drag-start pivot, or the origin without a session.
     */
    private static class_243 renderedRingCenter(TransformSession session,
                                                AxisConstraint constraint, class_243 rotAxis) {
        return session != null ? session.getStartPivot() : class_243.field_1353;
    }

    /**
     * Signed angle in degrees between the captured start vector and the current pivot-to-cursor
     * vector. sin sums rotAxis components times the written-out cross product start × current, and
     * atan2(sin, cos) keeps the full -180..180 range. With start (1,0,0), current (0,0,1) and axis
     * (0,1,0), the cross is (0,-1,0), so sin = -1. With cos 0 that gives -90 degrees before the
     * handedness sign is applied.
     */
    private Double computePlaneLockedAngle(TransformSession session,
                                           double mouseX, double mouseY,
                                           net.minecraft.class_310 client,
                                           class_243 rotAxis) {
        if (session == null || client == null || axisLockedStartVector == null) return null;
        class_243 currentVector = rayPlaneVector(client, mouseX, mouseY, session.getStartPivot(), rotAxis);
        if (currentVector == null) return null;

        double crossX = axisLockedStartVector.field_1351 * currentVector.field_1350
                - axisLockedStartVector.field_1350 * currentVector.field_1351;
        double crossY = axisLockedStartVector.field_1350 * currentVector.field_1352
                - axisLockedStartVector.field_1352 * currentVector.field_1350;
        double crossZ = axisLockedStartVector.field_1352 * currentVector.field_1351
                - axisLockedStartVector.field_1351 * currentVector.field_1352;
        double sin = rotAxis.field_1352 * crossX + rotAxis.field_1351 * crossY + rotAxis.field_1350 * crossZ;
        double cos = axisLockedStartVector.method_1026(currentVector);
        if (!Double.isFinite(sin) || !Double.isFinite(cos)) return null;

        double screenSign = resolveScreenRotationSign(session, client, rotAxis);
        return screenSign * Math.toDegrees(Math.atan2(sin, cos));
    }

    /**
     * Unit vector from the pivot to where the cursor ray hits the plane through the pivot,
     * or null if there is no usable hit.
     */
    private static class_243 rayPlaneVector(net.minecraft.class_310 client,
                                            double mouseX, double mouseY,
                                            class_243 pivot, class_243 planeNormal) {
        class_243 intersection = intersectRayPlane(client, mouseX, mouseY, pivot, planeNormal);
        if (intersection == null) return null;
        class_243 vector = intersection.method_1020(pivot);
        double lenSq = vector.method_1027();
        // A ray that lands on the pivot itself gives no direction, so null.
        if (lenSq < 1e-8) return null;
        return vector.method_1029();
    }

    /**
     * Brings an angle into (-π, π]; the loops handle any number of whole turns, so 4π becomes 2π
     * and then 0.
     */
    private static double wrapRadians(double angle) {
        while (angle <= -Math.PI)  angle += Math.PI * 2.0;
        while (angle > Math.PI)    angle -= Math.PI * 2.0;
        return angle;
    }

    /**
     * Arcball point without mirroring X.
     */
    private Vector3f projectCursorToArcball(TransformSession session,
                                            double mouseX, double mouseY,
                                            net.minecraft.class_310 client) {
        return projectCursorToArcball(session, mouseX, mouseY, client, false);
    }

    /**
     * Maps the cursor to a point on a virtual trackball centred on the drag-start cursor, not the
     * screen centre. The radius is the larger of 96 px and 22% of the smaller scaled screen side,
     * so an 800 × 600 editor gives max(96, 132) = 132. A cursor 66 px right of the start then
     * gives x = 0.5, y = 0 and z = sqrt(0.75) ≈ 0.866.
     */
    private Vector3f projectCursorToArcball(TransformSession session,
                                            double mouseX, double mouseY,
                                            net.minecraft.class_310 client,
                                            boolean flipX) {
        if (session == null || client == null) return null;
        int width = RalriLioEditorScreen.getEditorScaledWidth(client);
        int height = RalriLioEditorScreen.getEditorScaledHeight(client);
        if (width <= 0 || height <= 0) return null;

        double radius = Math.max(96.0, Math.min(width, height) * 0.22);
        double x = (mouseX - startMouseX) / radius;
        if (flipX) {
            x = -x;
        }
        // y is start minus current, the reverse of x, so it grows as mouseY decreases.
        double y = (startMouseY - mouseY) / radius;
        double lengthSq = x * x + y * y;
        double length = Math.sqrt(lengthSq);

        double z;
        // Inside the transition radius the point lies on the unit sphere. Beyond it, z = 0.5 /
        // length stays positive and shrinks smoothly (length 2 gives z = 0.25), so far drags never
        // flip the vector to the back of the sphere.
        if (length <= TRACKBALL_SPHERE_TRANSITION) {
            z = Math.sqrt(Math.max(0.0, 1.0 - lengthSq));
        } else if (length > 1.0e-6) {
            z = 0.5 / length;
        } else {
            z = 1.0;
        }

        return new Vector3f((float) x, (float) y, (float) z);
    }

    /**
     * Returns -1 when the projected in-plane pair basis1, basis2 has a negative determinant on
     * screen, meaning it appears mirrored, and 1 otherwise, including for every degenerate input.
     * Screen-measured angles are multiplied by this, so a given on-screen turn keeps one rotation
     * sense about rotAxis.
     */
    private double resolveScreenRotationSign(TransformSession session,
                                             net.minecraft.class_310 client,
                                             class_243 rotAxis) {
        if (session == null || client == null || rotAxis == null || rotAxis.method_1027() < 1e-8) {
            return 1.0;
        }

        class_243 center = session.getStartPivot();
        double[] centerScreen = TranslateStrategy.projectToScreen(client, center);
        if (centerScreen == null) {
            return 1.0;
        }

        // Same basis construction as projectCursorToRingAngle, so the sign matches the ring
        // angles.
        class_243 basis1 = rotAxis.method_1036(new class_243(0.0, 1.0, 0.0));
        if (basis1.method_1027() < 1e-6) {
            basis1 = rotAxis.method_1036(new class_243(1.0, 0.0, 0.0));
        }
        if (basis1.method_1027() < 1e-6) {
            return 1.0;
        }
        basis1 = basis1.method_1029();
        class_243 basis2 = rotAxis.method_1036(basis1).method_1029();

        double[] basis1Screen = TranslateStrategy.projectToScreen(client, center.method_1019(basis1));
        double[] basis2Screen = TranslateStrategy.projectToScreen(client, center.method_1019(basis2));
        if (basis1Screen == null || basis2Screen == null) {
            return 1.0;
        }

        double s1x = basis1Screen[0] - centerScreen[0];
        double s1y = basis1Screen[1] - centerScreen[1];
        double s2x = basis2Screen[0] - centerScreen[0];
        double s2y = basis2Screen[1] - centerScreen[1];
        double det = s1x * s2y - s1y * s2x;
        return det < 0.0 ? -1.0 : 1.0;
    }

    /**
     * Rotates startQuat about a world axis by angleDeg and returns a quaternion; an axis shorter
     * than 1e-6 gives NONE.
     */
    private TransformResult applyAxisAngle(class_243 axis, double angleDeg) {
        double len = axis.method_1033();
        if (len < 1e-6) return TransformResult.NONE;
        axis = axis.method_1021(1.0 / len);
        Quaternionf delta = new Quaternionf()
                .rotateAxis((float) Math.toRadians(angleDeg),
                        (float) axis.field_1352,
                        (float) axis.field_1351,
                        (float) axis.field_1350);
        Quaternionf result = new Quaternionf(delta).mul(startQuat);
        return TransformResult.quaternion(result);
    }

    /**
     * Same rotation as applyAxisAngle, but converted to stored Euler angles through the
     * sub-target's orientation convention.
     */
    private TransformResult applyAxisAngleAbsolute(class_243 axis, double angleDeg) {
        double len = axis.method_1033();
        if (len < 1e-6) return TransformResult.NONE;
        axis = axis.method_1021(1.0 / len);
        Quaternionf delta = new Quaternionf()
                .rotateAxis((float) Math.toRadians(angleDeg),
                        (float) axis.field_1352,
                        (float) axis.field_1351,
                        (float) axis.field_1350);
        Quaternionf result = new Quaternionf(delta).mul(startQuat);
        return toAbsoluteRotation(result);
    }

    // ── Euler ↔ Quaternion helpers (angles in degrees) ──
    public static Quaternionf eulerToQuat(float rx, float ry, float rz) {
        return new Quaternionf().rotationZYX(
                (float) Math.toRadians(rz),
                (float) Math.toRadians(ry),
                (float) Math.toRadians(rx));
    }

    /** Equipment sub-targets use XYZ Euler order. */
    public static boolean usesXyzSubTargetEuler(TransformTarget.TargetType targetType) {
        return targetType == TransformTarget.TargetType.EQUIPMENT;
    }

    /**
     * Builds Rx·Ry·Rz from degree angles, the XYZ counterpart used for equipment sub-targets.
     */
    public static Quaternionf eulerToQuatXYZ(float rx, float ry, float rz) {
        return new Quaternionf().rotationXYZ(
                (float) Math.toRadians(rx),
                (float) Math.toRadians(ry),
                (float) Math.toRadians(rz));
    }

    /** Global rotations use YXZ Euler order. */
    public static Quaternionf eulerToGlobalQuat(float rx, float ry, float rz) {
        return new Quaternionf().rotationYXZ(
                (float) Math.toRadians(ry),
                (float) Math.toRadians(rx),
                (float) Math.toRadians(rz));
    }

    /**
     * Reads ZYX Euler angles, converts them to degrees and passes each through
     * class_3532.method_15393; a null quaternion leaves all three radians at zero before that
     * step.
     */
    public static Vector3f quatToEuler(Quaternionf q) {
        Vector3f eulerRad = new Vector3f();
        if (q != null) q.getEulerAnglesZYX(eulerRad);
        return new Vector3f(
                class_3532.method_15393((float) Math.toDegrees(eulerRad.x)),
                class_3532.method_15393((float) Math.toDegrees(eulerRad.y)),
                class_3532.method_15393((float) Math.toDegrees(eulerRad.z)));
    }

    /**
     * XYZ counterpart of quatToEuler, matching eulerToQuatXYZ.
     */
    public static Vector3f quatToEulerXYZ(Quaternionf q) {
        Vector3f eulerRad = new Vector3f();
        if (q != null) q.getEulerAnglesXYZ(eulerRad);
        return new Vector3f(
                class_3532.method_15393((float) Math.toDegrees(eulerRad.x)),
                class_3532.method_15393((float) Math.toDegrees(eulerRad.y)),
                class_3532.method_15393((float) Math.toDegrees(eulerRad.z)));
    }

    /** Inverse of {@link #eulerToGlobalQuat}: extracts YXZ Euler angles in degrees. */
    public static Vector3f quatToGlobalEuler(Quaternionf q) {
        Vector3f eulerRad = new Vector3f();
        if (q != null) q.getEulerAnglesYXZ(eulerRad);
        return new Vector3f(
                class_3532.method_15393((float) Math.toDegrees(eulerRad.x)),
                class_3532.method_15393((float) Math.toDegrees(eulerRad.y)),
                class_3532.method_15393((float) Math.toDegrees(eulerRad.z)));
    }

    /**
     * World direction of the constrained axis. GLOBAL constraints use constraint.toGlobalDir().
     * For a global target under a local constraint, the unit axis is turned by the entity's
     * current stored rotation in YXZ order. For a sub-target, the matching axis of
     * PivotResolver.resolveFrame at 1f is used. Missing data falls back to toGlobalDir(). The
     * direction is resolved again on every call, so it follows the target's current state, not the
     * drag start.
     */
    private static class_243 resolveAxisDir(AxisConstraint constraint, TransformSession session) {
        if (constraint.space() == AxisConstraint.CoordSpace.GLOBAL) return constraint.toGlobalDir();
        if (session.getTarget().isGlobal()) {
            RalriLioEntity npc = session.getPrimaryNpc();
            if (npc == null || npc.getData() == null) return constraint.toGlobalDir();
            Float3 rot = npc.getData().transform().rot();
            Vector3f axis = switch (constraint.axis()) {
                case X -> new Vector3f(1f, 0f, 0f);
                case Y -> new Vector3f(0f, 1f, 0f);
                case Z -> new Vector3f(0f, 0f, 1f);
            };
            Quaternionf npcRot = eulerToGlobalQuat(rot.x(), rot.y(), rot.z());
            npcRot.transform(axis);
            return new class_243(axis.x(), axis.y(), axis.z()).method_1029();
        }

        RalriLioGizmoController.GizmoFrame frame =
                PivotResolver.resolveFrame(session.getPrimaryNpc(), session.getTarget(), 1f);
        if (frame != null) {
            return switch (constraint.axis()) {
                case X -> frame.axisX().method_1029();
                case Y -> frame.axisY().method_1029();
                case Z -> frame.axisZ().method_1029();
            };
        }
        return constraint.toGlobalDir();
    }

    /**
     * Captures the sub-target's parent frame once at drag start, so deltas keep mapping through
     * the same parent orientation while the drag changes the target.
     */
    private void captureStartParentBasis(TransformSession session) {
        startParentBasis = null;
        if (session == null || session.getTarget().isGlobal()) {
            return;
        }

        RalriLioGizmoController.GizmoFrame parentFrame =
                RalriLioGizmoController.computeSubTargetParentFrame(
                        session.getPrimaryNpc(),
                        PivotResolver.toLegacyTargetType(session.getTarget().type()),
                        session.getTarget().id(),
                        1f);
        startParentBasis = RalriLioGizmoController.frameBasisQuat(parentFrame);
    }

    /**
     * Captures the sub-target's own frame axes at drag start; resolveStartAxisWorld and
     * worldAxisToTargetStartLocal read them later.
     */
    private void captureStartBasis(TransformSession session) {
        startBasisX = null;
        startBasisY = null;
        startBasisZ = null;
        if (session == null || session.getTarget().isGlobal()) return;
        RalriLioGizmoController.GizmoFrame frame =
                PivotResolver.resolveFrame(session.getPrimaryNpc(), session.getTarget(), 1f);
        if (frame == null) return;
        startBasisX = frame.axisX();
        startBasisY = frame.axisY();
        startBasisZ = frame.axisZ();
    }

    /**
     * Finds the axis whose facing value with camera forward has the largest absolute value. Null
     * axes score -1, so they never beat a present axis. Ties favour Z, then X, because each later
     * test needs a strictly larger score. For scores X 0.2, Y 0.9 and Z 0.3 the result is Y.
     */
    private void captureDominantViewAxis(TransformSession session, net.minecraft.class_310 client) {
        dominantViewAxis = null;
        dominantViewAxisDir = null;
        if (session == null || client == null) return;
        if (subMode != SubMode.VIEW) return;
        class_243 camForward = getCameraForward(client);
        if (camForward.method_1027() < 1e-6) return;
        camForward = camForward.method_1029();

        // Global targets score axes turned by startQuat; sub-targets score the entity's current
        // axes.
        class_243 axisX = session.getTarget().isGlobal()
                ? resolveStartAxisWorld(session, AxisConstraint.Axis.X)
                : resolveNpcAxisWorld(session, AxisConstraint.Axis.X);
        class_243 axisY = session.getTarget().isGlobal()
                ? resolveStartAxisWorld(session, AxisConstraint.Axis.Y)
                : resolveNpcAxisWorld(session, AxisConstraint.Axis.Y);
        class_243 axisZ = session.getTarget().isGlobal()
                ? resolveStartAxisWorld(session, AxisConstraint.Axis.Z)
                : resolveNpcAxisWorld(session, AxisConstraint.Axis.Z);
        double dotX = axisX == null ? -1.0 : Math.abs(camForward.method_1026(axisX.method_1029()));
        double dotY = axisY == null ? -1.0 : Math.abs(camForward.method_1026(axisY.method_1029()));
        double dotZ = axisZ == null ? -1.0 : Math.abs(camForward.method_1026(axisZ.method_1029()));

        dominantViewAxis = AxisConstraint.Axis.Z;
        dominantViewAxisDir = axisZ;
        double best = dotZ;
        if (dotX > best) {
            dominantViewAxis = AxisConstraint.Axis.X;
            dominantViewAxisDir = axisX;
            best = dotX;
        }
        if (dotY > best) {
            dominantViewAxis = AxisConstraint.Axis.Y;
            dominantViewAxisDir = axisY;
        }

        // For sub-targets the chosen direction is negated when needed, so its facing value with
        // camera forward is never negative.
        if (!session.getTarget().isGlobal() && dominantViewAxisDir != null) {
            double facing = camForward.method_1026(dominantViewAxisDir);
            if (facing < 0.0) {
                dominantViewAxisDir = dominantViewAxisDir.method_1021(-1.0);
            }
        }
    }

    /**
     * Entity axis in world space, from the entity's current stored rotation in YXZ order; null
     * without an entity or its data.
     */
    private class_243 resolveNpcAxisWorld(TransformSession session, AxisConstraint.Axis axis) {
        if (session == null || axis == null) return null;
        RalriLioEntity npc = session.getPrimaryNpc();
        if (npc == null || npc.getData() == null) return null;
        Float3 rot = npc.getData().transform().rot();
        Quaternionf npcQuat = eulerToGlobalQuat(rot.x(), rot.y(), rot.z());
        Vector3f basis = switch (axis) {
            case X -> new Vector3f(1f, 0f, 0f);
            case Y -> new Vector3f(0f, 1f, 0f);
            case Z -> new Vector3f(0f, 0f, 1f);
        };
        npcQuat.transform(basis);
        class_243 result = new class_243(basis.x(), basis.y(), basis.z());
        if (result.method_1027() < 1e-6) return null;
        return result.method_1029();
    }

    /**
     * Axis of the target as it was at drag start: for global targets the unit axis turned by
     * startQuat, for sub-targets the captured frame axis.
     */
    private class_243 resolveStartAxisWorld(TransformSession session, AxisConstraint.Axis axis) {
        if (session == null || axis == null) return null;
        if (session.getTarget().isGlobal()) {
            Vector3f basis = switch (axis) {
                case X -> new Vector3f(1f, 0f, 0f);
                case Y -> new Vector3f(0f, 1f, 0f);
                case Z -> new Vector3f(0f, 0f, 1f);
            };
            new Quaternionf(startQuat).transform(basis);
            class_243 result = new class_243(basis.x(), basis.y(), basis.z());
            if (result.method_1027() < 1e-6) return null;
            return result.method_1029();
        }

        class_243 basis = switch (axis) {
            case X -> startBasisX;
            case Y -> startBasisY;
            case Z -> startBasisZ;
        };
        if (basis == null || basis.method_1027() < 1e-6) {
            return null;
        }
        return basis.method_1029();
    }

    /**
     * Converts a quaternion into the stored Euler triple of the sub-target's convention.
     */
    private TransformResult toAbsoluteRotation(Quaternionf result) {
        Vector3f euler = SubTargetOrientation.quatToStored(orientation, result);
        return TransformResult.absolute(euler.x, euler.y, euler.z);
    }

    /**
     * Re-expresses a world-space rotation D in the parent basis B as conj(B)·D·B. It prefers the
     * basis captured at drag start and computes one now only if that is null. Every path returns a
     * new quaternion, so callers can multiply it without touching deltaWorld.
     */
    private Quaternionf worldDeltaToTargetStartLocal(TransformSession session, Quaternionf deltaWorld) {
        if (session == null || session.getTarget().isGlobal() || deltaWorld == null) {
            return deltaWorld == null ? new Quaternionf() : new Quaternionf(deltaWorld);
        }

        Quaternionf basis = startParentBasis != null ? startParentBasis : parentBasisQuaternion(session);
        if (basis == null) {
            return new Quaternionf(deltaWorld);
        }

        return new Quaternionf(basis)
                .conjugate()
                .mul(new Quaternionf(deltaWorld))
                .mul(basis);
    }

    /**
     * Fallback parent basis. Equipment uses its anchor frame from computeEquipmentAnchorFrame when
     * one is available. Everything else, and equipment without an anchor, uses the entity's
     * current basis. For entities that are not custom models, a half turn about Z is appended.
     */
    private Quaternionf parentBasisQuaternion(TransformSession session) {
        if (session != null
                && !session.getTarget().isGlobal()
                && session.getTarget().type() == TransformTarget.TargetType.EQUIPMENT) {
            RalriLioEntity npc = session.getPrimaryNpc();
            if (npc != null) {
                RalriLioGizmoController.GizmoFrame anchor =
                        RalriLioGizmoController.computeEquipmentAnchorFrame(npc, session.getTarget().id(), 1f);
                if (anchor != null) {
                    Quaternionf fromAxes = basisQuatFromAxes(anchor.axisX(), anchor.axisY(), anchor.axisZ());
                    if (fromAxes != null) {
                        return fromAxes;
                    }
                }
            }
        }

        Quaternionf npcBasis = npcBasisQuaternion(session);
        if (npcBasis == null) {
            return null;
        }

        if (session != null && !session.getTarget().isGlobal()) {
            RalriLioEntity npc = session.getPrimaryNpc();
            if (npc != null && !RalriLioGizmoController.isCustomModel(npc.getData())) {
                // Post-multiplying applies the half turn in the entity's local frame.
                npcBasis.mul(new Quaternionf().rotateZ((float) Math.PI));
            }
        }
        return npcBasis;
    }

    /** Rotation quaternion from three basis axes, or null if any axis is missing or degenerate. */
    private static Quaternionf basisQuatFromAxes(class_243 x, class_243 y, class_243 z) {
        if (x == null || y == null || z == null) return null;
        class_243 nx = x.method_1029();
        class_243 ny = y.method_1029();
        class_243 nz = z.method_1029();
        if (nx.method_1027() < 1e-6 || ny.method_1027() < 1e-6 || nz.method_1027() < 1e-6) {
            return null;
        }
        // JOML's nine-value Matrix3f constructor fills columns, so each axis becomes one column
        // and the matrix maps local X, Y and Z onto nx, ny and nz; setFromNormalized expects those
        // columns to be orthonormal.
        Matrix3f m = new Matrix3f(
                (float) nx.field_1352, (float) nx.field_1351, (float) nx.field_1350,
                (float) ny.field_1352, (float) ny.field_1351, (float) ny.field_1350,
                (float) nz.field_1352, (float) nz.field_1351, (float) nz.field_1350);
        return new Quaternionf().setFromNormalized(m);
    }

    /**
     * Same column construction as basisQuatFromAxes, using the entity's current world axes; null
     * if any axis is missing.
     */
    private Quaternionf npcBasisQuaternion(TransformSession session) {
        class_243 x = resolveNpcAxisWorld(session, AxisConstraint.Axis.X);
        class_243 y = resolveNpcAxisWorld(session, AxisConstraint.Axis.Y);
        class_243 z = resolveNpcAxisWorld(session, AxisConstraint.Axis.Z);
        if (x == null || y == null || z == null) return null;
        x = x.method_1029();
        y = y.method_1029();
        z = z.method_1029();
        if (x.method_1027() < 1e-6 || y.method_1027() < 1e-6 || z.method_1027() < 1e-6) return null;

        Matrix3f basisMatrix = new Matrix3f(
                (float) x.field_1352, (float) x.field_1351, (float) x.field_1350,
                (float) y.field_1352, (float) y.field_1351, (float) y.field_1350,
                (float) z.field_1352, (float) z.field_1351, (float) z.field_1350);
        return new Quaternionf().setFromNormalized(basisMatrix);
    }

    /**
     * Turns a world axis into start-basis coordinates, then rotates it by startQuat; if either
     * step gives a result of 1e-6 or less, it falls back to the entity-local mapping.
     */
    private class_243 mapWorldAxisToSubTargetLocalAxis(TransformSession session, class_243 worldAxis) {
        class_243 parentAxis = worldAxisToTargetStartLocal(session, worldAxis);
        if (parentAxis.method_1027() <= 1e-6) {
            return worldAxisToNpcLocal(session, worldAxis);
        }
        Vector3f localAxis = new Vector3f((float) parentAxis.field_1352, (float) parentAxis.field_1351, (float) parentAxis.field_1350);
        new Quaternionf(startQuat).transform(localAxis);
        class_243 mapped = new class_243(localAxis.x(), localAxis.y(), localAxis.z());
        if (mapped.method_1027() <= 1e-6) {
            return worldAxisToNpcLocal(session, worldAxis);
        }
        return mapped.method_1029();
    }

    /**
     * Adds angleDeg to one stored Euler component, scaled by the convention's sign for that axis,
     * and passes the sum through class_3532.method_15393. With rx=10, an angle of 30 and sign 1,
     * rx becomes method_15393(40) while ry and rz keep their snapshot values. Bend-hinge bones
     * keep rotation only on X, clamped by RiggedBoneRotationConstraints; a drag on Y or Z returns
     * the clamped start X with zero Y and Z.
     */
    private TransformResult applyLocalAxisAbsolute(TransformSession session, AxisConstraint.Axis axis, double angleDeg) {
        DragSnapshot snap = session == null ? null : session.getStartSnapshot();
        if (snap == null || axis == null) {
            return TransformResult.NONE;
        }

        boolean bendHinge = isBendHingeSession(session);
        double rx = snap.rotX();
        double ry = snap.rotY();
        double rz = snap.rotZ();

        if (bendHinge && axis != AxisConstraint.Axis.X) {
            return TransformResult.absolute(
                    RiggedBoneRotationConstraints.clampBendHingeRotationX(rx), 0.0, 0.0);
        }

        double storedDelta = angleDeg * SubTargetOrientation.storedAxisSign(orientation, axis);
        switch (axis) {
            case X -> rx = class_3532.method_15393((float) (rx + storedDelta));
            case Y -> ry = class_3532.method_15393((float) (ry + storedDelta));
            case Z -> rz = class_3532.method_15393((float) (rz + storedDelta));
        }

        if (bendHinge) {
            rx = RiggedBoneRotationConstraints.clampBendHingeRotationX(rx);
            ry = 0.0;
            rz = 0.0;
        }
        return TransformResult.absolute(rx, ry, rz);
    }

    /**
     * True for BONE targets whose id RiggedBoneRotationConstraints marks as a bend hinge; false
     * for a null session or target.
     */
    private static boolean isBendHingeSession(TransformSession session) {
        TransformTarget target = session == null ? null : session.getTarget();
        return target != null
                && target.type() == TransformTarget.TargetType.BONE
                && RiggedBoneRotationConstraints.isBendHingeBone(target.id());
    }

    /**
     * Angle in degrees from total drag since the start. The preferred path projects the drag onto
     * the screen direction of a positive rotation. For sub-targets that projection is divided by
     * the larger unit-tangent component and HUD text is updated, so tangent (0.6, 0.8) and drag
     * (10, 0) give 6 / 0.8 × 0.4 = 3.0 degrees; global targets use the plain projection. Failing
     * that, a tangent built from camera forward and the axis is projected, with handedness and
     * facing signs applied.
     */
    private double computeAngleFromAxis(TransformSession session,
                                        double mouseX, double mouseY,
                                        net.minecraft.class_310 client,
                                        class_243 rotAxis) {
        if (session == null || client == null || rotAxis == null) return 0.0;
        double rotAxisLen = rotAxis.method_1033();
        if (rotAxisLen < 1e-6) return 0.0;
        rotAxis = rotAxis.method_1021(1.0 / rotAxisLen);

        class_243 camForward = getCameraForward(client);
        class_243 screenTangent = camForward.method_1036(rotAxis);
        double tangentLen = screenTangent.method_1033();
        double facingDot = camForward.method_1026(rotAxis);
        // Only global targets with a negative facingDot reverse the fallback results.
        double globalFacingSign = (session.getTarget().isGlobal() && facingDot < 0.0) ? -1.0 : 1.0;

        double[] rotationTangent = resolvePositiveRotationScreenTangent(session, client, rotAxis);
        if (rotationTangent != null) {
            double tangentScreenLen = Math.sqrt(rotationTangent[0] * rotationTangent[0]
                    + rotationTangent[1] * rotationTangent[1]);
            if (tangentScreenLen > 0.5) {
                double totalDx = mouseX - startMouseX;
                double totalDy = mouseY - startMouseY;
                if (!session.getTarget().isGlobal()) {
                    RalriLioEditorState.setRotationViewIndicator("Rotating: "
                            + classifyRotationView(session, client));
                    double tangentUnitX = rotationTangent[0] / tangentScreenLen;
                    double tangentUnitY = rotationTangent[1] / tangentScreenLen;
                    double directionDot = totalDx * tangentUnitX + totalDy * tangentUnitY;
                    // The larger component of a unit tangent lies between about 0.707 and 1, so
                    // dividing by it scales diagonal tangents up, by about 1.41 times when both
                    // components are equal.
                    double dominant = Math.max(0.35, Math.max(Math.abs(tangentUnitX), Math.abs(tangentUnitY)));
                    boolean diagonal = Math.abs(tangentUnitX) > 0.35 && Math.abs(tangentUnitY) > 0.35;
                    TransformDebug.setHudExtra(String.format(Locale.US,
                            "diag=%s tan=(%.2f,%.2f) d=(%.1f,%.1f) dot=%.2f",
                            diagonal ? "yes" : "no",
                            tangentUnitX,
                            tangentUnitY,
                            totalDx,
                            totalDy,
                            directionDot));
                    return (directionDot / dominant) * SENSITIVITY;
                }
                TransformDebug.clearHudExtra();
                double screenDot = (totalDx * rotationTangent[0] + totalDy * rotationTangent[1]) / tangentScreenLen;
                return screenDot * SENSITIVITY;
            }
        }

        // No usable positive-rotation tangent, so the HUD is cleared and the fallbacks below
        // apply.
        RalriLioEditorState.setRotationViewIndicator(null);
        TransformDebug.clearHudExtra();
        // tangentLen is the length of camForward.method_1036(rotAxis); below 0.01, only horizontal
        // drag is used.
        if (tangentLen < 0.01) return -(mouseX - startMouseX) * SENSITIVITY * globalFacingSign;

        class_243 tangentNorm = screenTangent.method_1021(1.0 / tangentLen);
        double[] pivotScreen = TranslateStrategy.projectToScreen(client, session.getStartPivot());
        double[] tangentEndScreen = TranslateStrategy.projectToScreen(client,
                session.getStartPivot().method_1019(tangentNorm));
        if (pivotScreen == null || tangentEndScreen == null) {
            return -(mouseX - startMouseX) * SENSITIVITY * globalFacingSign;
        }

        double screenTangentX = tangentEndScreen[0] - pivotScreen[0];
        double screenTangentY = tangentEndScreen[1] - pivotScreen[1];
        double screenTangentLen = Math.sqrt(screenTangentX * screenTangentX + screenTangentY * screenTangentY);
        if (screenTangentLen <= 0.5) {
            return -(mouseX - startMouseX) * SENSITIVITY * globalFacingSign;
        }

        double totalDx = mouseX - startMouseX;
        double totalDy = mouseY - startMouseY;

        // Both signs multiply in, so a mirrored projection and a global target facing away each
        // reverse the direction, and together they cancel.
        double screenSign = resolveScreenRotationSign(session, client, rotAxis);
        double screenDot = (totalDx * screenTangentX + totalDy * screenTangentY) / screenTangentLen;
        return screenDot * SENSITIVITY * screenSign * globalFacingSign;
    }

    /**
     * Screen vector of a unit tangent step from the pivot, multiplied by the handedness sign; null
     * when the tangent or either projection is unusable.
     */
    private double[] resolveSignedScreenTangent(TransformSession session,
                                                net.minecraft.class_310 client,
                                                class_243 rotAxis) {
        if (session == null || client == null || rotAxis == null || rotAxis.method_1027() < 1e-8) {
            return null;
        }

        class_243 pivot = session.getStartPivot();
        class_243 rotAxisNorm = rotAxis.method_1029();
        double rotAxisLen = rotAxis.method_1033();
        if (pivot == null || rotAxisLen < 1e-8) {
            return null;
        }

        class_243 camForward = getCameraForward(client);
        class_243 tangent = camForward.method_1036(rotAxisNorm);
        if (tangent.method_1027() < 1e-8) {
            return null;
        }
        tangent = tangent.method_1029();

        class_243 pivotScreenPoint = pivot;
        double[] pivotScreen = TranslateStrategy.projectToScreen(client, pivotScreenPoint);
        double[] tangentEndScreen = TranslateStrategy.projectToScreen(client, pivotScreenPoint.method_1019(tangent));
        if (pivotScreen == null || tangentEndScreen == null) {
            return null;
        }

        double screenSign = resolveScreenRotationSign(session, client, rotAxis);
        return new double[]{
                (tangentEndScreen[0] - pivotScreen[0]) * screenSign,
                (tangentEndScreen[1] - pivotScreen[1]) * screenSign
        };
    }

    /**
     * Screen direction in which a positive rotation about rotAxis moves a reference point. The
     * reference comes from cameraFacingReference, or from chooseRotationScreenReference when that
     * fails.
     */
    private double[] resolvePositiveRotationScreenTangent(TransformSession session,
                                                          net.minecraft.class_310 client,
                                                          class_243 rotAxis) {
        if (session == null || client == null || rotAxis == null || rotAxis.method_1027() < 1e-8) {
            return null;
        }

        class_243 pivot = session.getStartPivot();
        if (pivot == null) {
            return null;
        }

        // Prefer the camera-facing reference; fall back to one derived from the camera axes.
        class_243 reference = cameraFacingReference(client, pivot, rotAxis);
        if (reference == null) {
            reference = chooseRotationScreenReference(client, rotAxis);
        }
        if (reference == null || reference.method_1027() < 1e-8) {
            return null;
        }

        return projectPositiveRotationScreenTangent(client, pivot, rotAxis, reference);
    }

    /**
     * Unit vector from the pivot towards the camera, projected perpendicular to the axis.
     * Returns null if the camera is at the pivot or nearly on the axis.
     */
    private static class_243 cameraFacingReference(net.minecraft.class_310 client,
                                                   class_243 pivot, class_243 rotAxis) {
        if (client == null || pivot == null || rotAxis == null) return null;
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        class_243 toCam = cameraPos.method_1020(pivot);
        if (toCam.method_1027() < 1e-8) return null;
        class_243 axisNorm = rotAxis.method_1029();
        double along = toCam.method_1026(axisNorm);
        class_243 perp = toCam.method_1020(axisNorm.method_1021(along));
        if (perp.method_1027() < 1.0e-4) return null;
        return perp.method_1029();
    }

    /**
     * Tries each start axis of the target as the reference point and skips axes whose facing value
     * with rotAxis exceeds 0.85 in magnitude. It keeps the candidate with the longest projected 5°
     * step and returns null when none qualify.
     */
    private double[] resolveBasisRotationScreenTangent(TransformSession session,
                                                       net.minecraft.class_310 client,
                                                       class_243 rotAxis,
                                                       class_243 pivot) {
        double bestLenSq = 0.0;
        double[] best = null;
        for (AxisConstraint.Axis candidate : AxisConstraint.Axis.values()) {
            class_243 reference = resolveStartAxisWorld(session, candidate);
            if (reference == null || reference.method_1027() < 1e-8) continue;
            reference = reference.method_1029();

            if (Math.abs(reference.method_1026(rotAxis)) > 0.85) continue;

            double[] tangent = projectPositiveRotationScreenTangent(client, pivot, rotAxis, reference);
            if (tangent == null) continue;

            double lenSq = tangent[0] * tangent[0] + tangent[1] * tangent[1];
            if (lenSq > bestLenSq) {
                bestLenSq = lenSq;
                best = tangent;
            }
        }
        return best;
    }

    /**
     * Projects the point at pivot + reference and the same point turned 5° about rotAxis. Their
     * screen difference points the way a positive rotation moves on screen, so points projecting
     * to (100,50) and (103,54) give (3,4). The small fixed step keeps the sample close to the true
     * tangent.
     */
    private double[] projectPositiveRotationScreenTangent(net.minecraft.class_310 client,
                                                          class_243 pivot,
                                                          class_243 rotAxis,
                                                          class_243 reference) {
        if (client == null || pivot == null || rotAxis == null || reference == null) {
            return null;
        }

        reference = reference.method_1029();
        class_243 samplePoint = pivot.method_1019(reference);
        Quaternionf positiveStep = new Quaternionf().rotateAxis(
                (float) Math.toRadians(5.0),
                (float) rotAxis.field_1352,
                (float) rotAxis.field_1351,
                (float) rotAxis.field_1350);
        Vector3f rotatedReference = new Vector3f((float) reference.field_1352, (float) reference.field_1351, (float) reference.field_1350);
        positiveStep.transform(rotatedReference);
        class_243 rotatedPoint = pivot.method_1031(rotatedReference.x(), rotatedReference.y(), rotatedReference.z());

        double[] sampleScreen = TranslateStrategy.projectToScreen(client, samplePoint);
        double[] rotatedScreen = TranslateStrategy.projectToScreen(client, rotatedPoint);
        if (sampleScreen == null || rotatedScreen == null) {
            return null;
        }

        return new double[]{
                rotatedScreen[0] - sampleScreen[0],
                rotatedScreen[1] - sampleScreen[1]
        };
    }

    /**
     * Tries references in order: camera forward with the axis, then camera up with the axis, then
     * world up, then world X; null if all fall below 1e-6.
     */
    private class_243 chooseRotationScreenReference(net.minecraft.class_310 client, class_243 rotAxis) {
        if (client == null || rotAxis == null || rotAxis.method_1027() < 1e-8) {
            return null;
        }

        class_243 cameraForward = getCameraForward(client);
        class_243 reference = cameraForward.method_1036(rotAxis);
        if (reference.method_1027() < 1e-6) {
            reference = getCameraUp(client).method_1036(rotAxis);
        }
        if (reference.method_1027() < 1e-6) {
            reference = new class_243(0.0, 1.0, 0.0).method_1036(rotAxis);
        }
        if (reference.method_1027() < 1e-6) {
            reference = new class_243(1.0, 0.0, 0.0).method_1036(rotAxis);
        }
        if (reference.method_1027() < 1e-6) {
            return null;
        }
        return reference.method_1029();
    }

    /**
     * Labels the view for the HUD from the absolute facing values between camera forward and the
     * entity's Z and X axes. Both above 0.35 gives diagonal; otherwise the stronger one wins, with
     * ties going to front/back. Values 0.5 and 0.6 give diagonal, and 0.9 and 0.1 give front/back.
     */
    private String classifyRotationView(TransformSession session, net.minecraft.class_310 client) {
        if (session == null || client == null) {
            return "unknown";
        }
        class_243 camForward = getCameraForward(client);
        class_243 npcForward = resolveNpcAxisWorld(session, AxisConstraint.Axis.Z);
        class_243 npcRight = resolveNpcAxisWorld(session, AxisConstraint.Axis.X);
        if (camForward == null || npcForward == null || npcRight == null) {
            return "unknown";
        }
        double frontBack = Math.abs(camForward.method_1026(npcForward.method_1029()));
        double side = Math.abs(camForward.method_1026(npcRight.method_1029()));
        if (frontBack > 0.35 && side > 0.35) {
            return "diagonal";
        }
        return frontBack >= side ? "front/back" : "side";
    }

    /**
     * Same labels from a tangent's screen components: (0.9, 0.1) is front/back, (0.1, 0.9) is side
     * and (0.6, 0.6) is diagonal.
     */
    private String classifyRotationView(double tangentX, double tangentY) {
        double absX = Math.abs(tangentX);
        double absY = Math.abs(tangentY);
        if (absX > 0.35 && absY > 0.35) {
            return "diagonal";
        }
        return absX >= absY ? "front/back" : "side";
    }

    /**
     * Components of a world axis along the start frame axes, as a unit vector. It falls back to
     * worldAxisToNpcLocal when the start frame is missing or a result is too small, and for global
     * targets it returns the input as a unit vector.
     */
    private class_243 worldAxisToTargetStartLocal(TransformSession session, class_243 worldAxis) {
        if (worldAxis == null || worldAxis.method_1027() < 1e-6) {
            // Null or near-zero input returns class_243.field_1353.
            return class_243.field_1353;
        }
        if (session == null || session.getTarget().isGlobal()) {
            return worldAxis.method_1029();
        }
        if (startBasisX == null || startBasisY == null || startBasisZ == null) {
            return worldAxisToNpcLocal(session, worldAxis);
        }

        class_243 localX = startBasisX.method_1029();
        class_243 localY = startBasisY.method_1029();
        class_243 localZ = startBasisZ.method_1029();
        if (localX.method_1027() < 1e-6 || localY.method_1027() < 1e-6 || localZ.method_1027() < 1e-6) {
            return worldAxisToNpcLocal(session, worldAxis);
        }

        class_243 axisInStartBasis = new class_243(
                worldAxis.method_1026(localX),
                worldAxis.method_1026(localY),
                worldAxis.method_1026(localZ));

        if (axisInStartBasis.method_1027() < 1e-6) {
            return worldAxisToNpcLocal(session, worldAxis);
        }
        return axisInStartBasis.method_1029();
    }

    /**
     * Undoes the entity's current YXZ rotation by applying its conjugate; without entity data, or
     * when the result is too small, the world axis itself is returned.
     */
    private static class_243 worldAxisToNpcLocal(TransformSession session, class_243 worldAxis) {
        if (worldAxis == null || worldAxis.method_1027() < 1e-6) {
            return class_243.field_1353;
        }
        RalriLioEntity npc = session.getPrimaryNpc();
        if (npc == null || npc.getData() == null) {
            return worldAxis.method_1029();
        }
        Float3 rot = npc.getData().transform().rot();
        Quaternionf npcQuat = eulerToGlobalQuat(rot.x(), rot.y(), rot.z());
        Vector3f v = new Vector3f((float) worldAxis.field_1352, (float) worldAxis.field_1351, (float) worldAxis.field_1350);
        new Quaternionf(npcQuat).conjugate().transform(v);
        class_243 result = new class_243(v.x(), v.y(), v.z());
        return result.method_1027() < 1e-6 ? worldAxis.method_1029() : result.method_1029();
    }

    /**
     * Camera space looks down -Z, so forward is (0,0,-1) turned by the camera rotation.
     */
    private static class_243 getCameraForward(net.minecraft.class_310 client) {
        Vector3f forward = new Vector3f(0f, 0f, -1f);
        client.field_1773.method_19418().method_23767().transform(forward);
        return new class_243(forward.x(), forward.y(), forward.z());
    }

    /**
     * Camera up is (0,1,0) turned by the camera rotation.
     */
    private static class_243 getCameraUp(net.minecraft.class_310 client) {
        Vector3f up = new Vector3f(0f, 1f, 0f);
        client.field_1773.method_19418().method_23767().transform(up);
        return new class_243(up.x(), up.y(), up.z());
    }

    /**
     * Camera right is (1,0,0) turned by the camera rotation.
     */
    private static class_243 getCameraRight(net.minecraft.class_310 client) {
        Vector3f right = new Vector3f(1f, 0f, 0f);
        client.field_1773.method_19418().method_23767().transform(right);
        return new class_243(right.x(), right.y(), right.z());
    }

    private static class_243 screenToWorldRay(net.minecraft.class_310 client, double mouseX, double mouseY) {
        return EditorProjection.screenToWorldRay(client, mouseX, mouseY);
    }

    /**
     * Point where the cursor ray from the camera position meets the plane through planePoint.
     * Returns null for missing inputs, a missing ray, a denominator under 1e-6 in magnitude or a
     * non-finite t.
     */
    private static class_243 intersectRayPlane(net.minecraft.class_310 client,
                                               double mouseX, double mouseY,
                                               class_243 planePoint, class_243 planeNormal) {
        if (client == null || planePoint == null || planeNormal == null) return null;
        class_243 rayOrigin = client.field_1773.method_19418().method_71156();
        class_243 rayDir = screenToWorldRay(client, mouseX, mouseY);
        if (rayDir == null) return null;

        double denom = planeNormal.method_1026(rayDir);
        if (Math.abs(denom) < 1e-6) return null;
        // t is not checked for sign, so a plane behind the ray origin still yields a point.
        double t = planeNormal.method_1026(planePoint.method_1020(rayOrigin)) / denom;
        if (!Double.isFinite(t)) return null;
        return rayOrigin.method_1019(rayDir.method_1021(t));
    }

}
