package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.editor.transform.AxisConstraint;
import com.ralrilio.client.editor.transform.TransformDebug;
import com.ralrilio.client.editor.transform.TransformSession;
import com.ralrilio.data.Float3;
import com.ralrilio.entity.RalriLioEntity;
import java.util.Locale;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalriLioGizmoController {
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
       * Pivot plus the three axis directions the gizmo is drawn along. A debug caller falls back
       * to zero vectors when no frame can be computed.
       */
      public record GizmoFrame(class_243 pivot, class_243 axisX, class_243 axisY, class_243 axisZ) {}
  
      /**
       * All drag state is static, so there is exactly one gizmo drag for the whole client at a
       * time.
       */
      private static Mode currentMode = Mode.TRANSLATE;
      private static Axis axisLock = Axis.NONE;
      private static Axis dragAxis = Axis.NONE;
      private static TargetType dragTargetType = TargetType.GLOBAL;
      private static String dragTargetId = "";
      private static boolean dragging = false;
      private static double lastMouseX = 0.0D;
      private static boolean dragSpaceTemporary = false;
      private static RotationMode rotationMode = RotationMode.VIEW;
      private static Vector3f rotateLastEulerDeg = null;
      /**
       * Held in radians: the debug overlay passes it through Math.toDegrees before display.
       */
      private static double rotateAngularAccum = 0.0D;
      /**
       * Running product of every raw multiplier in the current drag, so it starts at 1.0. With
       * snapping on, scaleLastSnap holds the last snapped product already sent.
       */
      private static double scaleAccum = 1.0D;
      private static double scaleLastSnap = 1.0D;
      private static long lastGizmoDebugLogMs;
      private static boolean dragManualAxisOverride;
      private static TransformSession activeSession;
  
      /**
       * Rotation fields are Euler degrees; quatFromSnapshot converts them with the X-Y-Z order.
       */
      private record DragSnapshot(double posX, double posY, double posZ,
                                  double rotX, double rotY, double rotZ,
                                  double scaleX, double scaleY, double scaleZ,
                                  double linkedScale) {}
  
    /**
     * Rebuilds both HUD strings. It clears them whenever the editor or the gizmo is hidden, so
     * stale text never stays on screen.
     */
    private static void refreshViewportIndicator() {
        class_310 mc = class_310.method_1551();
        if (!isEditorActive(mc) || !RalriLioEditorState.isGizmoVisible()) {
           RalriLioEditorState.setRotationViewIndicator(null);
           RalriLioEditorState.setRotationModeIndicator(null);
           return;
        }
  
        Mode displayMode = currentMode;
        // A live transform session takes priority over the gizmo's own mode. Both session rotate
        // variants show as Rotate.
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
           // This must run before the label is built, because the "Rot Mode" part below reads this
           // indicator back.
           RalriLioEditorState.setRotationViewIndicator(computeRotationViewIndicator(mc));
        }
  
        // The axis being dragged wins over the lock, but only while a drag is in progress.
        Axis activeAxis = dragging && dragAxis != Axis.NONE ? dragAxis : axisLock;
        RalriLioEditorState.TransformSpace space = resolveTransformSpaceForStatus();
        boolean sessionDrivenAxis = false;
  
        // A session overrides both the axis and the space. With no constraint it forces Free, even
        // if an axis lock is set.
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
        // The temporary-space marker applies only to gizmo drags, never to session-driven
        // constraints.
        if (!sessionDrivenAxis && dragging && dragSpaceTemporary) {
           label.append(" (Temp)");
        }
        if (displayMode == Mode.ROTATE) {
           String viewIndicator = RalriLioEditorState.getRotationViewIndicator();
           String viewMode = "unknown";
           // Relies on the exact "Rotating: " prefix written by computeRotationViewIndicator. Any
           // other text shows as "unknown".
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
     * Classifies the view by how the camera looks at the NPC. The result is always prefixed
     * "Rotating: " and falls back to "unknown" when there is no usable transform.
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
       // Applies yaw (rot.y) first, then pitch, then roll. This is a different order from
       // quatFromEulerDeg's X-Y-Z.
       Quaternionf npcQuat = new Quaternionf().rotationYXZ(
          (float) Math.toRadians(rot.y()),
          (float) Math.toRadians(rot.x()),
          (float) Math.toRadians(rot.z())
       );
       npcQuat.transform(npcForward);
       npcQuat.transform(npcRight);
  
       // Absolute dot products, so viewing from the back counts the same as from the front.
       double frontBack = Math.abs(cameraForward.x * npcForward.x + cameraForward.y * npcForward.y + cameraForward.z * npcForward.z);
       double side = Math.abs(cameraForward.x * npcRight.x + cameraForward.y * npcRight.y + cameraForward.z * npcRight.z);
       String mode;
       // Both alignments above 0.35 means diagonal. For a camera halfway between front and right,
       // each dot is about 0.707. Looking straight down the NPC's up axis gives 0 and 0, and the
       // tie falls to front/back.
       if (frontBack > 0.35D && side > 0.35D) {
          mode = "diagonal";
       } else if (frontBack >= side) {
          mode = "front/back";
       } else {
          mode = "side";
       }
       return "Rotating: " + mode;
    }
  
       private static Quaternionf quatFromSnapshot(DragSnapshot snapshot) {
          // A missing snapshot yields the identity rotation.
          if (snapshot == null) {
             return new Quaternionf();
          }
          return quatFromEulerDeg(snapshot.rotX(), snapshot.rotY(), snapshot.rotZ());
       }
      
      private static Quaternionf quatFromEulerDeg(double xDeg, double yDeg, double zDeg) {
          return new Quaternionf().rotationXYZ(
             (float) Math.toRadians(xDeg),
             (float) Math.toRadians(yDeg),
             (float) Math.toRadians(zDeg)
          );
       }
      
      private static Vector3f eulerDegFromQuat(Quaternionf q) {
          Vector3f euler = new Vector3f();
          // A null quaternion decomposes as zero angles instead of throwing.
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
         Vector3f primary = eulerDegFromQuat(q);
         if (refDeg == null) {
            return primary;
         }
         // (x+180, 180-y, z+180) describes the same orientation as the primary triple. Choosing
         // between them keeps angles from jumping between frames.
         Vector3f alt = new Vector3f(
            class_3532.method_15393(primary.x + 180.0f),
            class_3532.method_15393(180.0f - primary.y),
            class_3532.method_15393(primary.z + 180.0f)
         );
         float primaryDist = wrappedAngleDistSq(primary, refDeg);
         float altDist = wrappedAngleDistSq(alt, refDeg);
         boolean useAlt = altDist < primaryDist;
         // Side effect read by the rotate diagnostics. A null reference returns early and leaves
         // the previous value untouched.
         RalriLioGizmoController.lastDecompWasAlt = useAlt;
         return useAlt ? alt : primary;
      }
      
      private static boolean lastDecompWasAlt = false;
  
         /**
          * ref and chosen must be non-null. Any delta over 10 degrees bypasses the 200 ms
          * throttle.
          */
         private static void logRotateDiagIfEnabled(String path, Quaternionf next, Vector3f ref,
                                                     Vector3f chosen, boolean wasAlt,
                                                     double da, double db, double dc) {
            if (!RalriLioEditorState.isGizmoDebugEnabled()) {
               return;
            }
            boolean isLarge = Math.abs(da) > 10.0 || Math.abs(db) > 10.0 || Math.abs(dc) > 10.0;
            long now = System.currentTimeMillis();
            // lastGizmoDebugLogMs is shared with the other debug loggers, so output from one
            // throttles the rest.
            boolean rateOk = now - lastGizmoDebugLogMs >= 200;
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
        * Compared only against another squared distance, so no square root is needed.
        */
       private static float wrappedAngleDistSq(Vector3f a, Vector3f b) {
       float dx = class_3532.method_15393(a.x - b.x);
       float dy = class_3532.method_15393(a.y - b.y);
       float dz = class_3532.method_15393(a.z - b.z);
       return dx * dx + dy * dy + dz * dz;
    }
  
    private static Quaternionf viewToWorldRotation(class_310 mc, Quaternionf viewRotation) {
       if (mc == null || viewRotation == null) {
          return new Quaternionf();
       }
       Quaternionf cameraRotation = mc.field_1773.method_19418().method_23767();
       // Re-expresses a camera-space rotation in world space as C * V * C⁻¹. Copies are made so
       // the camera's own quaternion is not mutated.
       return new Quaternionf(cameraRotation)
           .mul(viewRotation)
           .mul(new Quaternionf(cameraRotation).conjugate());
    }

      private static void tickScale(class_310 mc, double mouseX) {
         // Sub-0.01 pixel motion is ignored outright.
         double dx = mouseX - lastMouseX;
         if (Math.abs(dx) < 0.01D) {
            return;
         }
         // Exponential in mouse distance. +100 px gives about 2.718, -100 px about 0.368, and
         // equal moves back and forth cancel, so scale never reaches zero or goes negative.
         double multiplier = Math.exp(dx * 0.01D);
         if (Math.abs(multiplier - 1.0D) < 1.0E-4D) {
            return;
         }
         boolean snap = isSnapActive(mc);
         scaleAccum *= multiplier;
         double sendMult;
         if (snap) {
            // Sends only the ratio between snapped totals, so the products sent so far equal the
            // snapped value. For example, going from 1.25 to 1.5 sends 1.2.
            double snapped = snapMultiplier(scaleAccum, getScaleSnapStep());
            double delta = snapped / scaleLastSnap;
            if (Math.abs(delta - 1.0D) < 1.0E-4D) {
               return;
            }
            scaleLastSnap = snapped;
            sendMult = delta;
         } else {
            // Keeping this in step while unsnapped means turning snap on mid-drag sends just the
            // jump to the snap grid.
            scaleLastSnap = scaleAccum;
            sendMult = multiplier;
            if (Math.abs(sendMult - 1.0D) < 1.0E-4D) {
               return;
            }
         }
  
         Axis applied = dragAxis;
         boolean linked = RalriLioEditorState.isScaleLinked();
         // With linking on, an explicit drag axis still scales that one axis. With no axis,
         // scaling is uniform and flagged as overall.
         boolean axisOverride = linked && applied != Axis.NONE;
         boolean scaleOverall = linked && !axisOverride;
         if (scaleOverall) {
            applied = Axis.NONE;
         }
  
         double sx = 1.0D;
         double sy = 1.0D;
         double sz = 1.0D;
         boolean useLocalSpace = isUsingLocalSpaceForDrag();
         // An unlinked drag with no axis also scales uniformly, but is sent without the overall
         // flag.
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
            // For a global axis, the mapper returns the x, y, z multipliers in that order.
            double[] globalMult = mapGlobalAxisScaleToLocal(applied, sendMult);
            sx = globalMult[0];
            sy = globalMult[1];
            sz = globalMult[2];
         }
  
         sendEditOperation(Mode.SCALE, applied, sx, sy, sz, scaleOverall);
         maybeLogScaleDebug(mc, linked, applied, multiplier, sendMult, sx, sy, sz);
      }

   private static void maybeLogRotateDebug(class_310 mc, Axis appliedAxis, double absDx, double absDy, double dx, double dy, double pitchDelta, double yawDelta, double rollDelta) {
      // Disabling debug clears the overlay. Enabled but idle, or in another mode, leaves the
      // overlay as the last writer set it.
      if (!RalriLioEditorState.isGizmoDebugEnabled() || !dragging || currentMode != Mode.ROTATE) {
         if (!RalriLioEditorState.isGizmoDebugEnabled()) {
            RalriLioEditorState.setGizmoDebug(null);
         }
         return;
      }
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
      // The overlay updates on every call; only the log line is throttled to once per 200 ms.
      RalriLioEditorState.setGizmoDebug(overlay);
      long now = System.currentTimeMillis();
      if (now - lastGizmoDebugLogMs < 200) {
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
      if (now - lastGizmoDebugLogMs < 200) {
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
      // Multiplies the world delta by 16 (divides by 0.0625), so a 0.125 world delta logs as 2.
      class_243 modelDelta = new class_243(
         deltaWorld.field_1352 / 0.0625D,
         deltaWorld.field_1351 / 0.0625D,
         deltaWorld.field_1350 / 0.0625D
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
      // Display only: it predicts the new scale by multiplying each component, without reading the
      // result back.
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
      if (now - lastGizmoDebugLogMs < 200) {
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

}
