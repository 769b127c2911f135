/*
 * Decides whether snapping is active and rounds values, scale multipliers and points to multiples
 * of a step.
 */
package com.ralrilio.client.editor.transform;

import com.ralrilio.client.editor.RalriLioEditorState;

import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

public final class TransformSnap {
	private TransformSnap() {
	}

	/**
	 * A null client falls back to the editor toggle alone. Otherwise either Shift key, the
	 * field_1690.field_1832 check or the toggle enables snapping, and a window handle of 0 skips
	 * the GLFW key queries.
	 */
	public static boolean isSnapActive(class_310 client) {
		if (client == null) {
			return RalriLioEditorState.isGizmoSnapEnabled();
		}
		long window = client.method_22683().method_4490();
		boolean shift = window != 0L && (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
				|| GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS);
		boolean sneak = client.field_1690 != null && client.field_1690.field_1832 != null
				&& client.field_1690.field_1832.method_1434();
		return shift || sneak || RalriLioEditorState.isGizmoSnapEnabled();
	}

	public static double snapValue(double value, double step) {
		if (step <= 0.0) {
			return value;
		}
		// Example: value 0.37 with step 0.25 gives round(1.48) = 1, so 0.25. A step that is not
		// positive returns the value unchanged.
		return Math.round(value / step) * step;
	}

	public static double snapMultiplier(double multiplier, double step) {
		if (step <= 0.0) {
			return multiplier;
		}
		// The offset from 1 is snapped rather than the multiplier itself. Example: 1.37 with step
		// 0.25 gives 1 + 1 * 0.25 = 1.25.
		return 1.0 + Math.round((multiplier - 1.0) / step) * step;
	}

	public static class_243 snapPointToPivot(class_243 point, class_243 pivot, double step) {
		// The point is returned unchanged, even if null, when either input is null or step is not
		// positive.
		if (point == null || pivot == null || step <= 0.0) {
			return point;
		}
		class_243 offset = point.method_1020(pivot);
		// Each component of offset is snapped on its own with snapValue.
		double x = snapValue(offset.field_1352, step);
		double y = snapValue(offset.field_1351, step);
		double z = snapValue(offset.field_1350, step);
		return pivot.method_1031(x, y, z);
	}
}
