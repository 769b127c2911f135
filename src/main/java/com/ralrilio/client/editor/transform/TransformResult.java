/*
 * Carries the outcome of one transform step. type tells the caller which fields matter: x, y and z
 * for DELTA, ABSOLUTE and SCALE_ABSOLUTE, and quaternion only for QUATERNION.
 */
package com.ralrilio.client.editor.transform;

import org.joml.Quaternionf;

public record TransformResult(
	Type type,
	double x,
	double y,
	double z,
	double linkedScale,
	Quaternionf quaternion
) {
	public enum Type {
		NONE,
		DELTA,
		ABSOLUTE,
		QUATERNION,
		SCALE_ABSOLUTE
	}

	/**
	 * The zero vector, a linkedScale of 1.0 and a null quaternion form the no-op result; isNone
	 * tests only the type.
	 */
	public static final TransformResult NONE = new TransformResult(Type.NONE, 0.0, 0.0, 0.0, 1.0, null);

	public static TransformResult delta(double x, double y, double z) {
		return new TransformResult(Type.DELTA, x, y, z, 1.0, null);
	}

	public static TransformResult absolute(double x, double y, double z) {
		return new TransformResult(Type.ABSOLUTE, x, y, z, 1.0, null);
	}

	/**
	 * linkedScale defaults to 1.0 in every factory that does not take it.
	 */
	public static TransformResult absolute(double x, double y, double z, double linkedScale) {
		return new TransformResult(Type.ABSOLUTE, x, y, z, linkedScale, null);
	}

	public static TransformResult quaternion(Quaternionf quat) {
		return new TransformResult(Type.QUATERNION, 0.0, 0.0, 0.0, 1.0, quat);
	}

	public static TransformResult scaleAbsolute(double sx, double sy, double sz, double linkedScale) {
		return new TransformResult(Type.SCALE_ABSOLUTE, sx, sy, sz, linkedScale, null);
	}

	public boolean isNone() {
		return type == Type.NONE;
	}
}
