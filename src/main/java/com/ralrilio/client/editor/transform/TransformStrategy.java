/*
 * Defines per-mode drag behaviour for a TransformSession. onStart runs when a drag begins, and
 * onMouseMove returns a TransformResult for each cursor move.
 */
package com.ralrilio.client.editor.transform;

import net.minecraft.class_310;

public interface TransformStrategy {
	void onStart(TransformSession session, double screenX, double screenY, class_310 client);

	TransformResult onMouseMove(TransformSession session, double screenX, double screenY,
							   double lastScreenX, double lastScreenY, class_310 client);

	/**
	 * By default, a change of axis restarts the drag from the current cursor position through
	 * onStart.
	 */
	default void onAxisChanged(TransformSession session, AxisConstraint oldConstraint,
							   AxisConstraint newConstraint, double screenX, double screenY,
							   class_310 client) {
		onStart(session, screenX, screenY, client);
	}
}
