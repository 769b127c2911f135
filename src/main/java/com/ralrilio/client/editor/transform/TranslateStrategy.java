/*
 * Turns mouse motion during a gizmo drag into translation deltas for a transform session. onStart
 * resets the per-drag fields and, when there is no axis constraint, records where the cursor ray
 * meets a camera-facing plane through the start pivot. onMouseMove then picks one of three paths:
 * terrain-following drag, plane drag, or axis-locked drag. Each path returns an incremental delta
 * rather than an absolute position, or TransformResult.NONE when nothing should move. The instance
 * fields carry state between calls, so onStart must run before the first onMouseMove of each drag.
 */
package com.ralrilio.client.editor.transform;

import com.ralrilio.client.editor.EditorProjection;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.RalriLioGizmoController;
import com.ralrilio.data.Float3;
import com.ralrilio.entity.RalriLioEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TranslateStrategy implements TransformStrategy {

    /**
     * Compared against squared lengths; its square root, 0.001, is the threshold used for scalar
     * axis deltas.
     */
    private static final double EPSILON_SQ = 1e-6;

    // Free-move state
    private net.minecraft.class_243 lastIntersectionPoint;

    // Axis-locked state
    private double accumulatedT;
    /**
     * accumulatedT is the unsnapped running total of axis movement in world units since onStart.
     * lastEmittedT is the total already returned as deltas, so each emitted step is the gap
     * between a target total and this value.
     */
    private double lastEmittedT;

    /**
     * Clears all three fields so totals or hit points from a previous drag never carry over.
     * lastIntersectionPoint stays null for axis-locked drags and when the start ray misses the
     * plane.
     */
    @Override
    public void onStart(TransformSession session, double mouseX, double mouseY, net.minecraft.class_310 client) {
        this.lastIntersectionPoint = null;
        this.accumulatedT = 0.0;
        this.lastEmittedT = 0.0;

        if (session.getAxisConstraint() == null) {
            // Initialize ray-plane intersection for free-move
            net.minecraft.class_243 pivot = session.getStartPivot();
            // The camera's forward direction is the plane normal, so the plane through the pivot
            // faces the camera and plane drags move parallel to the screen.
            net.minecraft.class_243 camForward = getCameraForward(client);
            net.minecraft.class_243 point = intersectRayPlane(client, mouseX, mouseY, pivot, camForward);
            this.lastIntersectionPoint = point;
        }
    }

    /**
     * Free moves on whole-entity targets go through terrain snapping when floating is off.
     * Sub-targets, and free moves with floating on, use the plane drag. Any axis constraint uses
     * the axis-locked path.
     */
    @Override
    public TransformResult onMouseMove(TransformSession session, double mouseX, double mouseY,
                                       double lastMouseX, double lastMouseY,
                                       net.minecraft.class_310 client) {

        AxisConstraint constraint = session.getAxisConstraint();

        if (constraint == null) {
            // Free-move with snap-to-terrain when available. Otherwise fall back to mount-aware ray-plane drag.
            if (session.getTarget().isGlobal() && !RalriLioEditorState.isAllowFloating()) {
                // With no ground-snap anchor for the selection, the plane drag is used instead; it
                // still applies its own constraint check.
                RalriLioEntity npc = session.getPrimaryNpc();
                RalriLioEntity groundAnchor = MountedTransformConstraints.resolveGroundSnapAnchor(
                        npc,
                        session.getTargetNpcIds());
                if (groundAnchor == null) {
                    return computeFreeDrag(session, mouseX, mouseY, client);
                }
                return computeConstrainedDrag(session, mouseX, mouseY, client);
            }
            return computeFreeDrag(session, mouseX, mouseY, client);
        } else {
            return computeAxisLocked(session, mouseX, mouseY, lastMouseX, lastMouseY, constraint, client);
        }
    }

    /**
     * Constrained free-drag: raycast for terrain snap, then project onto walkable surface.
     * Keeps NPCs (and mounts/riders) on the ground while following the mouse across terrain.
     */
    private TransformResult computeConstrainedDrag(TransformSession session, double mouseX, double mouseY,
                                                    net.minecraft.class_310 client) {
        // Keeps no state between calls: each move recomputes the target from the cursor alone, so
        // it neither reads nor advances lastIntersectionPoint.
        RalriLioEntity npc = session.getPrimaryNpc();
        // The client's field_1687 performs the raycast below, so without it, or without a primary
        // entity, no delta is produced.
        if (npc == null || client.field_1687 == null) return TransformResult.NONE;

        // Raycast to find where the cursor meets terrain
        net.minecraft.class_243 rayOrigin = client.field_1773.method_19418().method_71156();
        net.minecraft.class_243 rayDir = screenToWorldRay(client, mouseX, mouseY);
        if (rayDir == null) return TransformResult.NONE;

        // Caps the terrain ray at 256 units; anything farther counts as a miss and uses the plane
        // fallback.
        double maxDist = 256.0;
        net.minecraft.class_243 rayEnd = rayOrigin.method_1019(rayDir.method_1021(maxDist));

        // The raycast context entity is the client's field_1724 when present, otherwise the
        // primary NPC.
        net.minecraft.class_1297 contextEntity = client.field_1724 != null ? client.field_1724 : npc;
        net.minecraft.class_3965 hit = client.field_1687.method_17742(new net.minecraft.class_3959(
                rayOrigin, rayEnd,
                net.minecraft.class_3959.class_3960.field_17558,
                net.minecraft.class_3959.class_242.field_1348,
                contextEntity));

        net.minecraft.class_243 targetPos;
        if (hit.method_17783() == net.minecraft.class_239.class_240.field_1332) {
            // Hit terrain — use block hit directly
            targetPos = hit.method_17784();
        } else {
            // No terrain hit — fall back to ray-plane projection to prevent flying off
            net.minecraft.class_243 pivot = session.getStartPivot();
            net.minecraft.class_243 camForward = getCameraForward(client);
            targetPos = intersectRayPlane(client, mouseX, mouseY, pivot, camForward);
            if (targetPos == null) return TransformResult.NONE;
        }

        // The anchor may be the primary NPC itself or another entity in the selection; a null here
        // means there is nothing to keep grounded.
        RalriLioEntity anchor = MountedTransformConstraints.resolveGroundSnapAnchor(npc, session.getTargetNpcIds());
        if (anchor == null) {
            return TransformResult.NONE;
        }

        net.minecraft.class_243 desiredAnchorPos = targetPos;
        // When the anchor is a different entity, the primary's current offset from it is kept.
        // With the primary at (0,65,0), the anchor at (0,64,0) and a hit at (5,64,5), the offset
        // is (0,1,0) and the anchor is aimed at (5,63,5).
        if (!anchor.method_5667().equals(npc.method_5667())) {
            net.minecraft.class_243 primaryCurrent = MountedTransformConstraints.currentRenderedWorldPos(npc);
            net.minecraft.class_243 anchorCurrent = MountedTransformConstraints.currentRenderedWorldPos(anchor);
            desiredAnchorPos = targetPos.method_1020(primaryCurrent.method_1020(anchorCurrent));
        }

        // Returns the allowed movement for the anchor toward the desired spot, or null when none
        // is allowed.
        net.minecraft.class_243 delta = MountedTransformConstraints.computeConstrainedDelta(npc,
                session.getTargetNpcIds(),
                desiredAnchorPos);
        if (delta == null) {
            return TransformResult.NONE;
        }

        if (delta.method_1027() < EPSILON_SQ) {
            return TransformResult.NONE;
        }

        return TransformResult.delta(delta.field_1352, delta.field_1351, delta.field_1350);
    }

    /**
     * Emits the difference between this plane hit and the previous emitted one. Whole-entity
     * targets may have that difference replaced by a ground-constrained delta.
     */
    private TransformResult computeFreeDrag(TransformSession session, double mouseX, double mouseY,
                                            net.minecraft.class_310 client) {
        net.minecraft.class_243 pivot = session.getStartPivot();
        net.minecraft.class_243 camForward = getCameraForward(client);

        net.minecraft.class_243 point = intersectRayPlane(client, mouseX, mouseY, pivot, camForward);
        // Both the current and previous hits are needed; on a miss the stored point is left
        // unchanged.
        if (point == null || lastIntersectionPoint == null) {
            return TransformResult.NONE;
        }

        // Snaps the hit point using the pivot as the reference, so the deltas move the target by
        // the grid step.
        if (TransformSnap.isSnapActive(client)) {
            point = TransformSnap.snapPointToPivot(point, pivot, RalriLioEditorState.getGizmoSnapStep());
        }

        net.minecraft.class_243 delta = point.method_1020(lastIntersectionPoint);
        if (delta.method_1027() < EPSILON_SQ) {
            return TransformResult.NONE;
        }

        // The ground constraint applies to whole-entity targets unless clipping and floating are
        // both allowed.
        if (!(RalriLioEditorState.isAllowClipping() && RalriLioEditorState.isAllowFloating()) && session.getTarget().isGlobal()) {
            RalriLioEntity npc = session.getPrimaryNpc();
            if (npc != null) {
                RalriLioEntity groundAnchor = MountedTransformConstraints.resolveGroundSnapAnchor(
                        npc,
                        session.getTargetNpcIds());
                if (groundAnchor != null) {
                    net.minecraft.class_243 current = MountedTransformConstraints.currentRenderedWorldPos(groundAnchor);
                    // The constraint is asked for the anchor's current position plus the raw
                    // delta; a null answer keeps the raw delta unchanged.
                    net.minecraft.class_243 desired = current.method_1019(delta);
                    net.minecraft.class_243 constrainedDelta = MountedTransformConstraints.computeConstrainedDelta(
                            npc,
                            session.getTargetNpcIds(),
                            desired);
                    if (constrainedDelta != null) {
                        delta = constrainedDelta;
                    }
                }
                // Checked again because the constrained delta can be smaller than the raw one.
                if (delta.method_1027() < EPSILON_SQ) {
                    return TransformResult.NONE;
                }
            }
        }

        // The stored hit advances only when a delta is emitted, so small moves build up against
        // the older hit until they pass the threshold.
        this.lastIntersectionPoint = point;

        return TransformResult.delta(delta.field_1352, delta.field_1351, delta.field_1350);
    }

    /**
     * Converts mouse pixels along the axis's on-screen direction into world units and keeps a
     * running total, so that snapping and tiny moves are emitted in steps.
     */
    private TransformResult computeAxisLocked(TransformSession session, double mouseX, double mouseY,
                                              double lastMouseX, double lastMouseY,
                                              AxisConstraint constraint,
                                              net.minecraft.class_310 client) {
        double mouseDx = mouseX - lastMouseX;
        double mouseDy = mouseY - lastMouseY;
        if (mouseDx == 0.0 && mouseDy == 0.0) {
            return TransformResult.NONE;
        }

        net.minecraft.class_243 axisDir = resolveAxisDir(constraint, session);
        if (axisDir.method_1027() < EPSILON_SQ) {
            return TransformResult.NONE;
        }
        // Normalized so that t counts world units along the axis.
        axisDir = axisDir.method_1029();

        net.minecraft.class_243 pivot = session.getStartPivot();
        // The pivot and a point one world unit along the axis are both projected; their difference
        // is the on-screen direction and length of one unit of travel.
        double[] pivotScreen = projectToScreen(client, pivot);
        double[] axisEndScreen = projectToScreen(client, pivot.method_1019(axisDir));

        // Either projection can be null, and then the ray-plane fallback measures t directly.
        if (pivotScreen == null || axisEndScreen == null) {
            // Axis could not be projected to screen — fall back to ray-plane projection
            return computeAxisFallback(session, mouseX, mouseY, axisDir, client);
        }

        double axisScreenX = axisEndScreen[0] - pivotScreen[0];
        double axisScreenY = axisEndScreen[1] - pivotScreen[1];
        double axisScreenLen = Math.sqrt(axisScreenX * axisScreenX + axisScreenY * axisScreenY);

        if (axisScreenLen < 0.5) {
            // Axis nearly parallel to the view direction — ignore the movement
            return TransformResult.NONE;
        }

        // Pixel motion projected onto the axis's screen direction. For a mouse move of (10,0) and
        // an axis drawn as (20,0), screenDot = 10*20/20 = 10 pixels; at 0.05 world units per
        // pixel, deltaT is 0.5.
        double screenDot = (mouseDx * axisScreenX + mouseDy * axisScreenY) / axisScreenLen;
        // World size of one pixel at the pivot's depth, so drag speed follows the distance to the
        // camera.
        double worldPerPixel = computeWorldPerPixel(client, pivot);

        double deltaT = screenDot * worldPerPixel;
        // The unsnapped total is kept so snapping can be applied to it as a whole rather than to
        // each small move.
        this.accumulatedT += deltaT;

        double emitDeltaT;
        if (TransformSnap.isSnapActive(client)) {
            double snapped = TransformSnap.snapValue(this.accumulatedT,
                    RalriLioEditorState.getGizmoSnapStep());
            // If snapValue gives 0.5 and 0.25 was already emitted, 0.25 is sent now.
            emitDeltaT = snapped - this.lastEmittedT;
        } else {
            // Emits the part of the total not yet sent while unsnapped. If snap turns on mid-drag,
            // the first snapped delta then moves straight onto the grid.
            emitDeltaT = this.accumulatedT - this.lastEmittedT;
        }

        // Emitted deltas below 0.001 units are held back until the total grows. While snapped,
        // this means nothing moves until the total crosses a step.
        if (Math.abs(emitDeltaT) < Math.sqrt(EPSILON_SQ)) {
            return TransformResult.NONE;
        }
        // Advanced only on emission, so held-back movement is not lost.
        this.lastEmittedT += emitDeltaT;

        // Scaled along the unit axis; a negative emitDeltaT moves the target backwards along it.
        net.minecraft.class_243 delta = axisDir.method_1021(emitDeltaT);
        return TransformResult.delta(delta.field_1352, delta.field_1351, delta.field_1350);
    }

    /** Plane-intersection fallback when the axis cannot be projected to screen. */
    private TransformResult computeAxisFallback(TransformSession session, double mouseX, double mouseY,
                                                net.minecraft.class_243 axisDir,
                                                net.minecraft.class_310 client) {
        // Intersects the cursor ray with a plane that contains the axis and faces the camera as
        // far as it can, then reads the hit's position along the axis.
        net.minecraft.class_243 pivot = session.getStartPivot();
        net.minecraft.class_243 planeNormal = axisPlaneNormal(client, axisDir);
        if (planeNormal == null) {
            return TransformResult.NONE;
        }

        net.minecraft.class_243 point = intersectRayPlane(client, mouseX, mouseY, pivot, planeNormal);
        if (point == null) {
            return TransformResult.NONE;
        }

        // Signed distance along the unit axis from the start pivot to the hit point.
        double t = axisDir.method_1026(point.method_1020(pivot));

        if (TransformSnap.isSnapActive(client)) {
            t = TransformSnap.snapValue(t, RalriLioEditorState.getGizmoSnapStep());
        }

        // The fallback measures t absolutely from the start pivot, so the delta is taken against
        // the total already emitted. Both fields are then set to t, so the screen-projection path
        // continues from the same total.
        double deltaT = t - this.lastEmittedT;
        if (Math.abs(deltaT) < Math.sqrt(EPSILON_SQ)) {
            return TransformResult.NONE;
        }

        this.accumulatedT = t;
        this.lastEmittedT = t;

        net.minecraft.class_243 delta = axisDir.method_1021(deltaT);
        return TransformResult.delta(delta.field_1352, delta.field_1351, delta.field_1350);
    }

    /**
     * GLOBAL space uses the world axis. Whole-entity targets rotate the unit axis by the NPC's
     * rotation. Sub-targets use the gizmo frame and fall back to the parent basis. Every branch
     * except GLOBAL falls back to the world axis when there is no NPC or data.
     */
    private net.minecraft.class_243 resolveAxisDir(AxisConstraint constraint, TransformSession session) {
        if (constraint.space() == AxisConstraint.CoordSpace.GLOBAL) {
            return constraint.toGlobalDir();
        }
        if (session.getTarget().isGlobal()) {
            RalriLioEntity npc = session.getPrimaryNpc();
            if (npc == null || npc.getData() == null) {
                return constraint.toGlobalDir();
            }
            // Rotation angles are stored in degrees and composed in Y, then X, then Z order.
            Float3 rot = npc.getData().transform().rot();
            Vector3f axis = switch (constraint.axis()) {
                case X -> new Vector3f(1F, 0F, 0F);
                case Y -> new Vector3f(0F, 1F, 0F);
                case Z -> new Vector3f(0F, 0F, 1F);
            };
            Quaternionf npcRot = new Quaternionf()
                    .rotateY((float) Math.toRadians(rot.y()))
                    .rotateX((float) Math.toRadians(rot.x()))
                    .rotateZ((float) Math.toRadians(rot.z()));
            npcRot.transform(axis);
            return new net.minecraft.class_243(axis.x(), axis.y(), axis.z()).method_1029();
        }

        RalriLioEntity npc = session.getPrimaryNpc();
        if (npc == null || npc.getData() == null) {
            return constraint.toGlobalDir();
        }

        // Each frame axis is normalized so that t stays in world units.
        RalriLioGizmoController.GizmoFrame parentFrame = RalriLioGizmoController.computeSubTargetPositionFrame(
                npc,
                PivotResolver.toLegacyTargetType(session.getTarget().type()),
                session.getTarget().id(),
                1F);
        if (parentFrame != null) {
            return switch (constraint.axis()) {
                case X -> parentFrame.axisX().method_1029();
                case Y -> parentFrame.axisY().method_1029();
                case Z -> parentFrame.axisZ().method_1029();
            };
        }

        // Used only when no sub-target frame can be computed.
        Quaternionf parentBasis = RalriLioGizmoController.subTargetParentBasis(npc.getData());
        Vector3f axis = switch (constraint.axis()) {
            case X -> new Vector3f(1F, 0F, 0F);
            case Y -> new Vector3f(0F, 1F, 0F);
            case Z -> new Vector3f(0F, 0F, 1F);
        };
        parentBasis.transform(axis);
        return new net.minecraft.class_243(axis.x(), axis.y(), axis.z()).method_1029();
    }

    /**
     * Rotates -Z by the camera's orientation quaternion, giving the direction the camera looks.
     */
    private static net.minecraft.class_243 getCameraForward(net.minecraft.class_310 client) {
        Vector3f forward = new Vector3f(0, 0, -1);
        client.field_1773.method_19418().method_23767().transform(forward);
        return new net.minecraft.class_243(forward.x(), forward.y(), forward.z());
    }

    /**
     * Used only by axisPlaneNormal, when the camera looks along the axis itself.
     */
    private static net.minecraft.class_243 getCameraUp(net.minecraft.class_310 client) {
        Vector3f up = new Vector3f(0, 1, 0);
        client.field_1773.method_19418().method_23767().transform(up);
        return new net.minecraft.class_243(up.x(), up.y(), up.z());
    }

    private static net.minecraft.class_243 screenToWorldRay(net.minecraft.class_310 client,
                                                            double mouseX, double mouseY) {
        return EditorProjection.screenToWorldRay(client, mouseX, mouseY);
    }

    /**
     * Solves origin + dir*t on the plane: t = normal·(planePoint - origin) / normal·dir. Returns
     * null when there is no ray, when the ray runs parallel to the plane, or when t is not finite.
     */
    private static net.minecraft.class_243 intersectRayPlane(net.minecraft.class_310 client,
                                                             double mouseX, double mouseY,
                                                             net.minecraft.class_243 planePoint,
                                                             net.minecraft.class_243 planeNormal) {
        net.minecraft.class_243 rayOrigin = client.field_1773.method_19418().method_71156();
        net.minecraft.class_243 rayDir = screenToWorldRay(client, mouseX, mouseY);
        if (rayDir == null) {
            return null;
        }

        double denom = planeNormal.method_1026(rayDir);
        // A near-zero denominator means the ray runs almost along the plane, where t would be huge
        // or undefined.
        if (Math.abs(denom) < 1e-6) {
            return null;
        }

        double t = planeNormal.method_1026(planePoint.method_1020(rayOrigin)) / denom;
        if (!Double.isFinite(t)) {
            return null;
        }

        return rayOrigin.method_1019(rayDir.method_1021(t));
    }

    /**
     * Package-private wrapper; it returns a screen position array, or null when the point cannot
     * be projected.
     */
    static double[] projectToScreen(net.minecraft.class_310 client, net.minecraft.class_243 worldPos) {
        return EditorProjection.projectToScreen(client, worldPos);
    }

    private static double computeWorldPerPixel(net.minecraft.class_310 client,
                                               net.minecraft.class_243 worldPos) {
        return EditorProjection.worldPerPixel(client, worldPos);
    }

    private static net.minecraft.class_243 axisPlaneNormal(net.minecraft.class_310 client,
                                                           net.minecraft.class_243 axisDir) {
        net.minecraft.class_243 camForward = getCameraForward(client);

        // Double cross product: axisDir x (camForward x axisDir) gives a normal perpendicular to
        // the axis that faces the camera as much as possible
        net.minecraft.class_243 normal = axisDir.method_1036(camForward.method_1036(axisDir));
        double len = normal.method_1033();

        if (len < 1e-6) {
            // Camera forward is parallel to the axis; try camera up instead
            net.minecraft.class_243 up = getCameraUp(client);
            // up × axis is perpendicular to the axis, so the plane still contains the axis.
            normal = up.method_1036(axisDir);
            len = normal.method_1033();
            if (len < 1e-6) return null;
        }

        // Divided by the length already computed, giving a unit normal.
        return normal.method_1021(1.0 / len);
    }
}
