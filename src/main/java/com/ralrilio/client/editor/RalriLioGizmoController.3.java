package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import java.util.Locale;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Controlador local del gizmo de transformacion (traslacion, rotacion, escala).
 */
public final class RalriLioGizmoController {

    /**
     * Ids are fixed bytes separate from declaration order, so reordering constants does not change
     * id().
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
     * NONE is -1 so X, Y and Z keep 0 to 2. NONE marks a free rotation with no axis.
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
     * Drag state is static and shared, so only one gizmo drag can be tracked at a time.
     */
    private static Axis dragAxis = Axis.NONE;
    private static TargetType dragTargetType = TargetType.GLOBAL;
    private static boolean dragging;
    private static class_243 dragPivot;
    private static double lastMouseX;
    private static double lastMouseY;
    private static DragSnapshot dragStartSnapshot;
    private static RotationMode rotationMode = RotationMode.VIEW;
    private static long rotatePendingStartMs;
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
    private static long lastGizmoDebugLogMs;

    private enum RotationMode {
        PENDING,
        VIEW,
        TRACKBALL
    }

    /**
     * Values at drag start. The rotations are read directly as Euler degrees.
     */
    private record DragSnapshot(double posX, double posY, double posZ, double rotX, double rotY, double rotZ, double scaleX, double scaleY, double scaleZ, double linkedScale) {}

    private static boolean lastDecompWasAlt = false;

    /**
     * Rotation is computed from the drag start (start quaternion, start mouse) each tick, not
     * stacked per frame, so rounding cannot drift. Sub-targets and most global paths send an
     * absolute Euler pose and return. Only a selected axis on the GLOBAL target reaches the delta
     * send at the end.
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

        // Lazy init on the first tick of a rotate drag. Rebasing later keeps these fields
        // non-null.
        if (rotateStartQuat == null || rotateCurrentQuat == null || rotateLastEulerDeg == null) {
            initRotateDragState(client, mouseX, mouseY);
        }

        // Resolved every tick even with an axis selected, so the PENDING timeout and the indicator
        // keep updating.
        RotationMode activeMode = resolveRotationMode();

        if (applied != Axis.NONE) {
            // --- Eje seleccionado: rotar solo alrededor del eje elegido ---
            class_243 rotAxisDir = getRotateAxisDir(applied);
            class_243 camForward = getCameraForward(client);
            double screenPerp = camForward.method_1036(rotAxisDir).method_1033();

            double totalAngle;
            // A value near zero means the axis points almost along the view, so a screen tangent
            // would be degenerate. The angle is taken around the projected pivot instead.
            if (screenPerp < 0.01D) {
                // Eje alineado con la vista: usar angular atan2 con delta incremental
                double[] pivotScreen = projectToScreen(client, dragPivot);
                if (pivotScreen != null) {
                    double currentAngle = Math.atan2(mouseY - pivotScreen[1], mouseX - pivotScreen[0]);
                    double angleDelta = currentAngle - rotateAngularLastAngle;
                    // Unwraps across the ±π seam. For example, going from 3.1 to -3.1 rad gives
                    // 6.2, corrected to about -0.08, not a jump of nearly a full turn.
                    if (angleDelta > Math.PI) angleDelta -= Math.PI * 2.0D;
                    if (angleDelta < -Math.PI) angleDelta += Math.PI * 2.0D;
                    rotateAngularAccum += angleDelta;
                    rotateAngularLastAngle = currentAngle;
                    // The sum over ticks lets turns beyond 180 degrees keep growing. It is negated
                    // so the screen direction matches the applied sign.
                    totalAngle = -Math.toDegrees(rotateAngularAccum);
                } else {
                    // Used when the pivot cannot be projected: 0.4 degrees per pixel of horizontal
                    // travel, so 50 px gives 20 degrees.
                    double totalDx = mouseX - rotateStartMouseX;
                    totalAngle = totalDx * 0.4000000059604645;
                }
            } else {
                // Eje visible: rotar perpendicularmente al eje en espacio de pantalla
                class_243 screenTangent = camForward.method_1036(rotAxisDir);
                double tangentLen = screenTangent.method_1033();
                // The division is nonzero here because this branch only runs when the same length
                // is at least 0.01.
                screenTangent = screenTangent.method_1021(1.0D / tangentLen);

                double[] pivotScreen = projectToScreen(client, dragPivot);
                // Projecting pivot plus one unit of tangent gives the on-screen direction in which
                // dragging rotates.
                double[] tangentEndScreen = projectToScreen(client, dragPivot.method_1019(screenTangent));

                if (pivotScreen != null && tangentEndScreen != null) {
                    double tDirX = tangentEndScreen[0] - pivotScreen[0];
                    double tDirY = tangentEndScreen[1] - pivotScreen[1];
                    double tLen = Math.sqrt(tDirX * tDirX + tDirY * tDirY);
                    // A projected tangent of 0.5 px or less is too short to trust, so horizontal
                    // travel is used instead.
                    if (tLen > 0.5D) {
                        tDirX /= tLen;
                        tDirY /= tLen;
                        double totalMouseDx = mouseX - rotateStartMouseX;
                        double totalMouseDy = mouseY - rotateStartMouseY;
                        // Total mouse travel is projected onto the screen tangent at 0.4 degrees
                        // per pixel. With tangent (1,0) and travel (50,30), the result is 20
                        // degrees.
                        totalAngle = (totalMouseDx * tDirX + totalMouseDy * tDirY) * 0.4000000059604645;
                    } else {
                        totalAngle = (mouseX - rotateStartMouseX) * 0.4000000059604645;
                    }
                } else {
                    totalAngle = (mouseX - rotateStartMouseX) * 0.4000000059604645;
                }
            }

            // Diagnostico de axis drag: logea el axis de rotacion que se aplica.
            if (RalriLioEditorState.isGizmoDebugEnabled()) {
                long dbgNow = System.currentTimeMillis();
                // Throttled to at most one log line every 200 ms.
                if (dbgNow - lastGizmoDebugLogMs >= 200L) {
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

            // Snapping runs before the dead zone, so a value snapped to 0 counts as a return to
            // the start pose.
            if (snap) {
                totalAngle = snapValue(totalAngle, getRotateSnapStep());
            }
            // Below 0.01 degrees the target is put back to the start orientation.
            if (Math.abs(totalAngle) < 0.009999999776482582) {
                Quaternionf next = new Quaternionf(rotateStartQuat);
                Vector3f nextEulerDeg = eulerDegFromQuatContinuous(next, rotateLastEulerDeg);
                // Sub-targets always get the absolute pose, even when it is unchanged.
                if (dragging && dragTargetType != TargetType.GLOBAL) {
                    rotateCurrentQuat = next;
                    rotateLastEulerDeg.set(nextEulerDeg);
                    sendRotateAbsoluteSubTarget(nextEulerDeg);
                    return;
                } else {
                    // The global target gets a delta against the last sent angles. Nothing is sent
                    // if all three are under 0.01 degrees.
                    deltaX = class_3532.method_15393(nextEulerDeg.x - rotateLastEulerDeg.x);
                    deltaY = class_3532.method_15393(nextEulerDeg.y - rotateLastEulerDeg.y);
                    deltaZ = class_3532.method_15393(nextEulerDeg.z - rotateLastEulerDeg.z);
                    if (Math.abs(deltaX) < 0.009999999776482582 && Math.abs(deltaY) < 0.009999999776482582 && Math.abs(deltaZ) < 0.009999999776482582) {
                        return;
                    }
                    rotateCurrentQuat = next;
                    rotateLastEulerDeg.set(nextEulerDeg);
                }
            } else {
                if (dragging && dragTargetType != TargetType.GLOBAL) {
                    // With no start snapshot there is nothing to rotate from, so the tick is
                    // ignored.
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
                        // Only X and Y are negated when this is set; Z always uses the angle as
                        // is.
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
                    Quaternionf next = quatFromEulerDeg(nextEulerDeg.x, nextEulerDeg.y, nextEulerDeg.z);
                    rotateCurrentQuat = next;
                    rotateLastEulerDeg.set(nextEulerDeg);
                    sendRotateAbsoluteSubTarget(nextEulerDeg);
                    return;
                } else {
                    class_243 axisDir = getRotateAxisDir(applied);
                    // A near-zero axis direction would give an undefined rotation, so the tick is
                    // skipped.
                    if (axisDir.method_1027() < 1.0E-6D) {
                        return;
                    }
                    Quaternionf axisDelta = new Quaternionf().rotateAxis(
                        (float) Math.toRadians(totalAngle),
                        (float) axisDir.field_1352,
                        (float) axisDir.field_1351,
                        (float) axisDir.field_1350);
                    // The delta is multiplied on the left, so it rotates about axisDir as given,
                    // on top of the start orientation.
                    Quaternionf next = new Quaternionf(axisDelta).mul(rotateStartQuat);
                    // Continuous conversion against the last angles avoids jumps between
                    // equivalent Euler triples.
                    Vector3f nextEulerDeg = eulerDegFromQuatContinuous(next, rotateLastEulerDeg);
                    // This path sends per-tick angle deltas rather than an absolute pose.
                    deltaX = class_3532.method_15393(nextEulerDeg.x - rotateLastEulerDeg.x);
                    deltaY = class_3532.method_15393(nextEulerDeg.y - rotateLastEulerDeg.y);
                    deltaZ = class_3532.method_15393(nextEulerDeg.z - rotateLastEulerDeg.z);
                    if (Math.abs(deltaX) < 0.009999999776482582 && Math.abs(deltaY) < 0.009999999776482582 && Math.abs(deltaZ) < 0.009999999776482582) {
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
                angleDeg = -viewDx * 0.4000000059604645;
            }
            if (snap) angleDeg = snapValue(angleDeg, getRotateSnapStep());
            if (Math.abs(angleDeg) < 0.009999999776482582) {
                return;
            }
            // The camera forward is mapped into the sub-target's local axes. The angle is scaled
            // by 0.35, so 90 degrees of mouse turn rotates the part 31.5 degrees.
            if (dragging && dragTargetType != TargetType.GLOBAL) {
                class_243 localForwardAxis = mapWorldAxisToSubTargetLocalAxis(client, getCameraForward(client));
                // A degenerate mapped axis skips the tick.
                if (localForwardAxis.method_1027() <= 1.0E-6D) return;
                Quaternionf localDelta = new Quaternionf().rotateAxis(
                    (float) Math.toRadians(angleDeg * 0.3499999940395355),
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
            // Trackball uses 0.4 × 1.2 = 0.48 degrees per pixel, so 100 px of travel gives 48
            // degrees.
            double totalYaw = (mouseX - rotateStartMouseX) * 0.4000000059604645 * 1.2000000476837158;
            double totalPitch = (mouseY - rotateStartMouseY) * 0.4000000059604645 * 1.2000000476837158;
            if (snap) {
                totalYaw = snapValue(totalYaw, getRotateSnapStep());
                totalPitch = snapValue(totalPitch, getRotateSnapStep());
            }
            // When both angles are in the dead zone, the start pose is sent again as an absolute
            // value for either target type.
            if (Math.abs(totalYaw) < 0.009999999776482582 && Math.abs(totalPitch) < 0.009999999776482582) {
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
                // A degenerate camera basis would give an undefined axis, so the tick is skipped.
                if (up.method_1027() <= 1.0E-6D || right.method_1027() <= 1.0E-6D) {
                    return;
                }
                Quaternionf yawQuat = new Quaternionf().rotateAxis((float) Math.toRadians(totalYaw), (float) up.field_1352, (float) up.field_1351, (float) up.field_1350);
                Quaternionf pitchQuat = new Quaternionf().rotateAxis((float) Math.toRadians(totalPitch), (float) right.field_1352, (float) right.field_1351, (float) right.field_1350);
                // Pitch is applied first, then yaw, both about camera axes, and then both on top
                // of the start orientation.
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

        // Reached only from the selected-axis path on the GLOBAL target.
        maybeLogRotateDebug(client, applied, absDx, absDy, dx, dy, deltaX, deltaY, deltaZ);
        sendEditOperation(Mode.ROTATE, applied, deltaX, deltaY, deltaZ);

    }

    /**
     * Captures the drag baseline: start mouse, start orientation from the snapshot, and the pivot
     * angle of the mouse. Accumulators are reset so the first tick starts at zero.
     */
    private static void initRotateDragState(class_310 client, double mouseX, double mouseY) {
        rotateStartMouseX = mouseX;
        rotateStartMouseY = mouseY;
        rotateStartQuat = quatFromSnapshot(dragStartSnapshot);
        rotateCurrentQuat = new Quaternionf(rotateStartQuat);
        rotateLastEulerDeg = eulerDegFromQuat(rotateCurrentQuat);
        double[] pivotScreen = projectToScreen(client, dragPivot);
        if (pivotScreen != null) {
            // If the pivot cannot be projected, the reference angle is 0. The atan2 path is not
            // used in that case anyway.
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
     * Uses the current scaled mouse position. With no client it does nothing.
     */
    private static void rebaseRotateDragState(class_310 client) {
        if (client == null) {
            return;
        }
        rebaseRotateDragState(client, getScaledMouseX(client), getScaledMouseY(client));
    }

    /**
     * Keeps the rotation reached so far as the new start. Later ticks measure only from the
     * current mouse position, which prevents a jump when the drag context changes.
     */
    private static void rebaseRotateDragState(class_310 client, double mouseX, double mouseY) {
        if (client == null) {
            return;
        }
        // Rebasamos al frame actual: la rotacion acumulada pasa a ser el nuevo punto de partida.
        rotateStartMouseX = mouseX;
        rotateStartMouseY = mouseY;
        // Before any tick has run, the snapshot provides the orientation.
        if (rotateCurrentQuat == null) {
            rotateCurrentQuat = quatFromSnapshot(dragStartSnapshot);
        }
        rotateStartQuat = new Quaternionf(rotateCurrentQuat);
        // Existing angles are kept so the continuous Euler conversion stays on the same branch.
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
     * PENDING acts as VIEW while it waits. After 300 ms without a choice, it is committed to VIEW.
     * A PENDING state with no start time never times out but is still treated as VIEW.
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

    private static void logRotateModeSelection(String reason, long deltaMs) {
        // A negative delta is logged as n/a.
        String deltaText = deltaMs < 0 ? "n/a" : String.valueOf(deltaMs);
        RalriLioMod.LOGGER.debug("GIZMO_ROTATE_MODE mode={} reason={} dtMs={}", rotationMode, reason, deltaText);
    }

    private static void updateRotationModeIndicator(RotationMode active) {
        refreshViewportIndicator();
    }

}
