/*
 * Converts between the stored Euler angles (in degrees) of an edited sub-target and a quaternion,
 * following a convention chosen per target. resolve picks the convention from the target type and
 * the entity's custom model. storedToQuat maps stored angles to rendered angles and builds a
 * quaternion in ZYX or XYZ order. quatToStored and quatToStoredNear go the other way; the Near
 * variant picks, from two Euler solutions, the one closest to a reference. BEDROCK negates X and
 * Y, BLOCKBENCH offsets by the node's base rotation, and the other kinds pass angles through.
 */
package com.ralrilio.client.editor.transform;

import com.ralrilio.client.custom.BedrockDebugConfig;
import com.ralrilio.client.custom.CustomModelDebug;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelTransforms;
import com.ralrilio.client.editor.RalriLioGizmoController;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;

import net.minecraft.class_3532;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SubTargetOrientation {
	public enum Kind {
		MODELPART_ZYX,
		EQUIPMENT_XYZ,
		BEDROCK,
		BLOCKBENCH
	}

	/**
	 * zyxOrder selects the Euler order for both directions of conversion. baseRotation is only
	 * read for BLOCKBENCH. MODEL_PART is also the fallback for any null convention passed in.
	 */
	public record Convention(Kind kind, boolean zyxOrder, Float3 baseRotation) {
		public static final Convention MODEL_PART = new Convention(Kind.MODELPART_ZYX, true, Float3.ZERO);
	}

	private SubTargetOrientation() {
	}

	/**
	 * EQUIPMENT gets XYZ even when npc is null. Null npc, GLOBAL targets, non-custom models,
	 * unknown models and blank ids all fall back to MODEL_PART.
	 */
	public static Convention resolve(RalriLioEntity npc, TransformTarget.TargetType targetType, String targetId) {
		if (targetType == TransformTarget.TargetType.EQUIPMENT) {
			return new Convention(Kind.EQUIPMENT_XYZ, false, Float3.ZERO);
		}
		if (npc == null || (targetType != TransformTarget.TargetType.BONE && targetType != TransformTarget.TargetType.POSE_PART)) {
			return Convention.MODEL_PART;
		}

		RalriLioData data = npc.getData();
		if (data == null || !RalriLioGizmoController.isCustomModel(data)) {
			return Convention.MODEL_PART;
		}

		CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
		if (model == null || targetId == null || targetId.isBlank()) {
			return Convention.MODEL_PART;
		}

		// The Blockbench branch is tested before the bone lookup, so a Blockbench model with nodes
		// never reaches the BEDROCK case.
		if (model.isBlockbench() && model.getNodeCount() > 0) {
			CustomModelDefinition.CustomNode node = CustomModelTransforms
					.findBlockbenchNodeByPoseKey(model, targetId)
					.orElse(null);
			// A non-null debug override replaces the model's own rotation order.
			CustomModelDebug.RotationOrder override = CustomModelDebug.getBlockbenchRotationOrderOverride();
			boolean zyx;
			if (override != null) {
				zyx = override == CustomModelDebug.RotationOrder.ZYX;
			} else {
				zyx = model.getBlockbenchRotationOrder() == CustomModelDefinition.BlockbenchRotationOrder.ZYX;
			}
			// If no node matches the pose key, the base is zero, which makes BLOCKBENCH behave
			// like a pass-through.
			Float3 base = node != null && node.getRotation() != null
					? node.getRotation()
					: Float3.ZERO;
			return new Convention(Kind.BLOCKBENCH, zyx, base);
		}

		if (model.hasBone(targetId)) {
			// The global debug order is the default that the per-target resolution starts from.
			BedrockDebugConfig.RotationOrder order = CustomModelDebug.resolveBedrockPoseRotationOrder(
					targetId,
					BedrockDebugConfig.getRotationOrder()
			);
			return new Convention(Kind.BEDROCK, order == BedrockDebugConfig.RotationOrder.ZYX, Float3.ZERO);
		}

		return Convention.MODEL_PART;
	}

	public static Quaternionf storedToQuat(RalriLioEntity npc, TransformTarget.TargetType targetType, String targetId,
										   double rx, double ry, double rz) {
		return storedToQuat(resolve(npc, targetType, targetId), rx, ry, rz);
	}

	/**
	 * Example for BEDROCK: stored (10, 20, 30) becomes rendered (-10, -20, 30) before the
	 * quaternion is built.
	 */
	public static Quaternionf storedToQuat(Convention convention, double rx, double ry, double rz) {
		Convention c = convention != null ? convention : Convention.MODEL_PART;
		Vector3f rendered = storedToRenderedEuler(c, (float) rx, (float) ry, (float) rz);
		return quatFromEulerDeg(c.zyxOrder(), rendered.x, rendered.y, rendered.z);
	}

	/**
	 * Reverses storedToQuat. Each stored component is then passed through class_3532.method_15393
	 * before it is returned.
	 */
	public static Vector3f quatToStored(Convention convention, Quaternionf quat) {
		Convention c = convention != null ? convention : Convention.MODEL_PART;
		Vector3f rendered = eulerDegFromQuat(c.zyxOrder(), quat);
		Vector3f stored = renderedToStoredEuler(c, rendered);
		return new Vector3f(
				class_3532.method_15393(stored.x),
				class_3532.method_15393(stored.y),
				class_3532.method_15393(stored.z)
		);
	}

	public static Vector3f quatToStoredNear(Convention convention, Quaternionf quat, Vector3f referenceStored) {
		Convention c = convention != null ? convention : Convention.MODEL_PART;
		Vector3f rendered = eulerDegFromQuat(c.zyxOrder(), quat);
		// The other Euler triple that yields the same orientation
		Vector3f renderedDual = new Vector3f(rendered.x + 180.0f, 180.0f - rendered.y, rendered.z + 180.0f);
		Vector3f primary = renderedToStoredEuler(c, rendered);
		Vector3f alternate = renderedToStoredEuler(c, renderedDual);
		// Without a reference, the result matches quatToStored and the dual solution is ignored.
		if (referenceStored == null) {
			return new Vector3f(
					class_3532.method_15393(primary.x),
					class_3532.method_15393(primary.y),
					class_3532.method_15393(primary.z)
			);
		}
		// Pick whichever solution lies closest to the reference angles
		Vector3f primaryUnwrapped = unwrapNear(primary, referenceStored);
		Vector3f alternateUnwrapped = unwrapNear(alternate, referenceStored);
		// On a tie, the primary solution wins.
		return distanceSq(primaryUnwrapped, referenceStored) <= distanceSq(alternateUnwrapped, referenceStored)
				? primaryUnwrapped
				: alternateUnwrapped;
	}

	/**
	 * Returns -1 for X and Y under BEDROCK, matching the negation in storedToRenderedEuler. Z and
	 * every other kind return 1.
	 */
	public static double storedAxisSign(Convention convention, AxisConstraint.Axis axis) {
		Convention c = convention != null ? convention : Convention.MODEL_PART;
		if (c.kind() == Kind.BEDROCK && (axis == AxisConstraint.Axis.X || axis == AxisConstraint.Axis.Y)) {
			return -1.0;
		}
		return 1.0;
	}

	/**
	 * Example for BLOCKBENCH with base (0, 90, 0): stored (10, 0, 0) renders as (10, 90, 0).
	 */
	private static Vector3f storedToRenderedEuler(Convention c, float rx, float ry, float rz) {
		return switch (c.kind()) {
			case BEDROCK -> new Vector3f(-rx, -ry, rz);
			case BLOCKBENCH -> {
				Float3 base = c.baseRotation() != null ? c.baseRotation() : Float3.ZERO;
				yield new Vector3f(base.x() + rx, base.y() + ry, base.z() + rz);
			}
			case MODELPART_ZYX, EQUIPMENT_XYZ -> new Vector3f(rx, ry, rz);
		};
	}

	/**
	 * Exact inverse of storedToRenderedEuler, so a round trip returns the input up to float error.
	 */
	private static Vector3f renderedToStoredEuler(Convention c, Vector3f rendered) {
		return switch (c.kind()) {
			case BEDROCK -> new Vector3f(-rendered.x, -rendered.y, rendered.z);
			case BLOCKBENCH -> {
				Float3 base = c.baseRotation() != null ? c.baseRotation() : Float3.ZERO;
				yield new Vector3f(rendered.x - base.x(), rendered.y - base.y(), rendered.z - base.z());
			}
			case MODELPART_ZYX, EQUIPMENT_XYZ -> new Vector3f(rendered);
		};
	}

	/**
	 * Degrees are converted to radians, and the three angles are handed to JOML in the argument
	 * order each method expects.
	 */
	private static Quaternionf quatFromEulerDeg(boolean zyxOrder, float xDeg, float yDeg, float zDeg) {
		float x = (float) Math.toRadians(xDeg);
		float y = (float) Math.toRadians(yDeg);
		float z = (float) Math.toRadians(zDeg);
		return zyxOrder
				? new Quaternionf().rotationZYX(z, y, x)
				: new Quaternionf().rotationXYZ(x, y, z);
	}

	/**
	 * A null quaternion yields (0, 0, 0).
	 */
	private static Vector3f eulerDegFromQuat(boolean zyxOrder, Quaternionf quat) {
		Vector3f eulerRad = new Vector3f();
		if (quat != null) {
			if (zyxOrder) {
				quat.getEulerAnglesZYX(eulerRad);
			} else {
				quat.getEulerAnglesXYZ(eulerRad);
			}
		}
		return new Vector3f(
				(float) Math.toDegrees(eulerRad.x),
				(float) Math.toDegrees(eulerRad.y),
				(float) Math.toDegrees(eulerRad.z)
		);
	}

	private static Vector3f unwrapNear(Vector3f value, Vector3f reference) {
		return new Vector3f(
				unwrapAngleNear(value.x, reference.x),
				unwrapAngleNear(value.y, reference.y),
				unwrapAngleNear(value.z, reference.z)
		);
	}

	// Shifts the angle by whole turns until it is within 180 degrees of the reference
	private static float unwrapAngleNear(float value, float reference) {
		float result = value;
		// Example: value 350 with reference 0 gives 350 - 360 = -10. A value several turns away
		// loops more than once.
		while (result - reference > 180.0f) {
			result -= 360.0f;
		}
		while (result - reference < -180.0f) {
			result += 360.0f;
		}
		return result;
	}

	/**
	 * The squared distance is only compared, so no square root is needed.
	 */
	private static float distanceSq(Vector3f a, Vector3f b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		float dz = a.z - b.z;
		return dx * dx + dy * dy + dz * dz;
	}
}
