/*
 * Gates editor transform logging and the gizmo debug HUD text on the gizmo debug flag in
 * RalriLioEditorState. Messages are formatted with Locale.US. Throttled calls share one timestamp
 * across every tag. hudExtra is static and carries over between setHud calls until it is cleared
 * or replaced.
 */
package com.ralrilio.client.editor.transform;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.editor.RalriLioEditorState;

import java.util.Locale;

public final class TransformDebug {
	private static final long LOG_INTERVAL_MS = 200L;

	private static long lastLogMs;
	private static String hudExtra;

	private TransformDebug() {
	}

	public static boolean isEnabled() {
		return RalriLioEditorState.isGizmoDebugEnabled();
	}

	public static void logThrottled(String tag, String format, Object... args) {
		if (!isEnabled()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Messages inside the 200 ms window are dropped, not queued. A call under one tag can
		// therefore suppress a call under another.
		if (now - lastLogMs < LOG_INTERVAL_MS) {
			return;
		}
		lastLogMs = now;
		RalriLioMod.LOGGER.info("[XFORM:{}] {}", tag, String.format(Locale.US, format, args));
	}

	public static void log(String tag, String format, Object... args) {
		if (!isEnabled()) {
			return;
		}
		RalriLioMod.LOGGER.info("[XFORM:{}] {}", tag, String.format(Locale.US, format, args));
	}

	public static String fmt(double x, double y, double z) {
		return String.format(Locale.US, "(%.3f, %.3f, %.3f)", x, y, z);
	}

	/**
	 * A null extra keeps the previous hudExtra. Example output: "extra\nMOVE | X LOCAL", or "MOVE
	 * | FREE" when there is no axis constraint and the extra is blank.
	 */
	public static void setHud(TransformSession session, String extra) {
		if (!isEnabled() || session == null) {
			hudExtra = null;
			RalriLioEditorState.setGizmoDebug(null);
			return;
		}
		if (extra != null) {
			hudExtra = extra;
		}
		String mode = session.getMode().name();
		AxisConstraint ac = session.getAxisConstraint();
		String axis = ac != null ? ac.axis().name() + " " + ac.space().name() : "FREE";
		String base = mode + " | " + axis;
		RalriLioEditorState.setGizmoDebug(hudExtra != null && !hudExtra.isBlank() ? hudExtra + "\n" + base : base);
	}

	public static void setHudExtra(String extra) {
		// While debugging is off, stored text is discarded so it cannot reappear later.
		if (!isEnabled()) {
			hudExtra = null;
			return;
		}
		hudExtra = extra;
	}

	public static String getHudExtra() {
		return hudExtra;
	}

	public static void clearHudExtra() {
		hudExtra = null;
	}
}
