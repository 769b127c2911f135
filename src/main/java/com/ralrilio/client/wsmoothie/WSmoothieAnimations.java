/*
 * Computes time-driven scale and slide transforms for popups, checkbox fills, whole screens and a
 * sidebar that slides in from the left, applying them through the draw context's matrix stack
 * rather than changing geometry. Popups and checkboxes are stepped per frame: callers keep a
 * float, advance it with elapsed seconds, then draw with it. Screens and sidebars run on
 * wall-clock time: callers store an open or close time in milliseconds and progress() turns it
 * into a 0 to 1 fraction. Each push must be matched by one pop on the same context after drawing.
 */
package com.ralrilio.client.wsmoothie;

import com.ralrilio.client.editor.panels.EditorEasing;

import net.minecraft.class_332;
import net.minecraft.class_3532;

// Animation helpers for WSmoothie-style popups, checkboxes, screens and sidebars,
// built on EditorEasing and the draw context's matrix stack.
public final class WSmoothieAnimations {

	public static final int POPUP_MODE_NONE = 0;
	public static final int POPUP_MODE_MATRIX = 1;
	public static final int POPUP_MODE_SKIP = -1;

	/**
	 * The 0.005 threshold passed alongside this constant in advancePopupVisualT is the same one
	 * popupVisible uses to decide when a closing popup stops drawing.
	 */
	private static final float POPUP_TIME_CONSTANT = 0.032f;
	/**
	 * A popup at t=0 is drawn at 92% of its size.
	 */
	private static final float POPUP_ZOOM_MIN_SCALE = 0.92f;

	// Checkbox never uses scale.  It just glides its fill using the same easing model.
	private static final float CHECKBOX_TIME_CONSTANT = 0.022f;

	// Screen / sidebar / popup composition tuning.
	private static final long SCREEN_ENTRY_DURATION_MS = 160L;
	private static final long SCREEN_EXIT_DURATION_MS = 120L;
	private static final float SCREEN_ZOOM_ENTRY_MIN_SCALE = 0.94f;
	private static final float SCREEN_ZOOM_EXIT_MIN_SCALE = 0.94f;

	private static final long SIDEBAR_ENTRY_DURATION_MS = 180L;
	private static final long SIDEBAR_EXIT_DURATION_MS = 140L;

	private WSmoothieAnimations() {
	}

	// ── Popup helpers ─────────────────────────────────────────────────────────
	// Popup rendering is wrapped with a matrix transform that scales around the popup center.
	public static float advancePopupVisualT(float currentT, boolean openTarget, float dtSec) {
		float target = openTarget ? 1.0f : 0.0f;
		return EditorEasing.advance(currentT, target, dtSec, POPUP_TIME_CONSTANT, 0.005f);
	}

	/**
	 * While opening, the popup is drawn even at t=0 so its first frame appears; while closing, it
	 * is drawn until visualT falls to 0.005 or below.
	 */
	public static boolean popupVisible(float visualT, boolean openTarget) {
		if (openTarget) return true;
		return visualT > 0.005f;
	}

	public static int beginPopup(class_332 ctx, float visualT, int popupX, int popupY, int popupWidth, int popupHeight) {
		float t = class_3532.method_15363(visualT, 0.0f, 1.0f);
		// A nearly open popup draws untransformed, so nothing is pushed and the caller passes
		// POPUP_MODE_NONE to endPopup.
		if (t >= 0.999f) return POPUP_MODE_NONE;

		float e = EditorEasing.easeOutCubic(t);
		// Interpolates from 0.92 at e=0 to full size at e=1.
		float scale = class_3532.method_16439(e, POPUP_ZOOM_MIN_SCALE, 1.0f);

		if (scale <= 0.01f) return POPUP_MODE_SKIP;

		float cx = popupX + popupWidth * 0.5f;
		float cy = popupY + popupHeight * 0.5f;

		// Scale around the popup center.
		ctx.method_51448().pushMatrix();
		// Translate, scale and translate back keeps the center fixed: with x=100 and width 200,
		// cx=200 and the left edge maps to 200-100*0.92=108.
		ctx.method_51448().translate(cx, cy);
		ctx.method_51448().scale(scale, scale);
		ctx.method_51448().translate(-cx, -cy);

		return POPUP_MODE_MATRIX;
	}

	public static void endPopup(class_332 ctx, int mode) {
		// Pops when the mode's lowest bit is set, as POPUP_MODE_MATRIX from beginPopup is.
		if ((mode & POPUP_MODE_MATRIX) != 0) {
			ctx.method_51448().popMatrix();
		}

	}

	// ── Checkbox helpers ──────────────────────────────────────────────────────
	public static float advanceCheckboxFill(float currentFill, boolean toggled, float dtSec) {
		float target = toggled ? 1.0f : 0.0f;
		float next = EditorEasing.advance(currentFill, target, dtSec, CHECKBOX_TIME_CONSTANT, 0.020f);

		// When closing, values under 0.04 snap to exactly 0 so no faint sliver lingers; opening
		// has no such snap.
		if (target == 0.0f && next < 0.04f) return 0.0f;
		return next;
	}

	// Returns the clamped fill amount and a fixed scale of 1.
	public static float[] checkboxFillVisual(float fill) {
		return new float[] {
				class_3532.method_15363(fill, 0.0f, 1.0f),
				1.0f
		};
	}

	// ── Screen / panel composition helpers ────────────────────────────────────
	// These are "transform stack" based rather than altering each screen's draw geometry.
	public static boolean screenEntryActive(long openTimeMs) {
		// A time in the future gives a negative difference and counts as active.
		return System.currentTimeMillis() - openTimeMs < SCREEN_ENTRY_DURATION_MS;
	}

	public static boolean screenExitActive(long closeTimeMs) {
		return System.currentTimeMillis() - closeTimeMs < SCREEN_EXIT_DURATION_MS;
	}

	public static boolean pushScreenTransform(class_332 ctx, long openTimeMs, int width, int height) {
		float t = progress(openTimeMs, SCREEN_ENTRY_DURATION_MS);
		// Once 160 ms have passed, nothing is pushed and false is returned, so callers pop only on
		// true.
		if (t >= 1.0f) return false;

		float e = EditorEasing.easeOutCubic(t);
		// Grows from 0.94 at e=0 to 1 at e=1.
		float scale = SCREEN_ZOOM_ENTRY_MIN_SCALE + (e * (1.0f - SCREEN_ZOOM_ENTRY_MIN_SCALE));

		// Over the last 10% of the animation, blend the scale toward exactly 1.
		if (t > 0.90f) {
			// For example t=0.95 gives k=0.5, halfway between the eased scale and 1.
			float k = (t - 0.90f) / 0.10f;
			scale = class_3532.method_16439(k, scale, 1.0f);
		}

		// Scales within 0.001 of 1 skip the push and return false.
		if (Math.abs(scale - 1.0f) >= 0.001f) {
			ctx.method_51448().pushMatrix();
			float cx = width * 0.5f;
			float cy = height * 0.5f;
			ctx.method_51448().translate(cx, cy);
			ctx.method_51448().scale(scale, scale);
			ctx.method_51448().translate(-cx, -cy);
			return true;
		}
		return false;
	}

	public static boolean pushScreenExitTransform(class_332 ctx, long closeTimeMs, int width, int height) {
		float t = progress(closeTimeMs, SCREEN_EXIT_DURATION_MS);
		float cx = width * 0.5f;
		float cy = height * 0.5f;

		// After the exit ends, the content is scaled to zero about the center, so it vanishes, and
		// true is still returned so the caller pops.
		if (t >= 1.0f) {
			ctx.method_51448().pushMatrix();
			ctx.method_51448().translate(cx, cy);
			ctx.method_51448().scale(0.0f, 0.0f);
			ctx.method_51448().translate(-cx, -cy);
			return true;
		}

		float e = EditorEasing.easeOutCubic(t);
		// Shrinks from full size at e=0 to 0.94 at e=1, before collapsing to zero once the exit
		// finishes.
		float scale = class_3532.method_16439(e, 1.0f, SCREEN_ZOOM_EXIT_MIN_SCALE);
		ctx.method_51448().pushMatrix();
		ctx.method_51448().translate(cx, cy);
		ctx.method_51448().scale(scale, scale);
		ctx.method_51448().translate(-cx, -cy);
		return true;
	}

	public static void popScreenTransform(class_332 ctx) {
		// Pops unconditionally, so call it only after a push method returned true.
		ctx.method_51448().popMatrix();
	}

	// ── Sidebar / right panel helpers ─────────────────────────────────────────
	public static boolean sidebarEntryActive(long openTimeMs) {
		return System.currentTimeMillis() - openTimeMs < SIDEBAR_ENTRY_DURATION_MS;
	}

	public static boolean sidebarExitActive(long closeTimeMs) {
		return System.currentTimeMillis() - closeTimeMs < SIDEBAR_EXIT_DURATION_MS;
	}

	public static boolean pushSidebarEntryTransform(class_332 ctx, long openTimeMs, int panelWidth) {
		float t = progress(openTimeMs, SIDEBAR_ENTRY_DURATION_MS);
		if (t >= 1.0f) return false;

		float e = EditorEasing.easeOutCubic(t);
		// Starts hidden at -panelWidth, e.g. -200 for a 200-wide panel, and slides to 0.
		float offsetX = class_3532.method_16439(e, -panelWidth, 0.0f);

		// Offsets under half a pixel skip the push and return false.
		if (Math.abs(offsetX) < 0.5f) return false;

		ctx.method_51448().pushMatrix();
		ctx.method_51448().translate(offsetX, 0.0f);
		return true;
	}

	public static boolean pushSidebarExitTransform(class_332 ctx, long closeTimeMs, int panelWidth) {
		float t = progress(closeTimeMs, SIDEBAR_EXIT_DURATION_MS);
		// The matrix is pushed before branching, so this method always returns true and always
		// needs a pop.
		ctx.method_51448().pushMatrix();

		if (t >= 1.0f) {
			// After the exit, the panel stays a full width to the left of its normal position.
			ctx.method_51448().translate(-panelWidth, 0.0f);
			return true;
		}

		float e = EditorEasing.easeOutCubic(t);
		float offsetX = class_3532.method_16439(e, 0.0f, -(float) panelWidth);
		ctx.method_51448().translate(offsetX, 0.0f);
		return true;
	}

	// ── Shared helpers ────────────────────────────────────────────────────────
	private static float progress(long openTimeMs, long durationMs) {
		long now = System.currentTimeMillis();
		long dt = now - openTimeMs;
		// A start time in the future reads as not started.
		if (dt < 0L) return 0.0f;
		if (dt >= durationMs) return 1.0f;
		// For example a screen opened 80 ms ago with a 160 ms duration gives 0.5.
		return (float) dt / (float) durationMs;
	}
}
