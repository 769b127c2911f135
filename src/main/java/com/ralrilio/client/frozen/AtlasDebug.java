/*
 * Keeps a bounded, newest-first in-memory list of atlas debug events, mirrors each one to the mod
 * logger, and can draw the newest ones as a screen overlay. The info, warn and error entry points
 * all go through record. record trims the inputs, stamps a sequence number and time under LOCK,
 * and drops events while debugging is off unless markBug forces them. render shows a summary of
 * SkinAtlasManager, ArmorAtlasManager and ItemSpriteAtlasManager plus the latest events, but only
 * when both enabled and overlayEnabled are set.
 */
package com.ralrilio.client.frozen;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.editor.ui.EditorColors;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class AtlasDebug {
	/**
	 * Cap on retained events; once the deque grows past 96, record evicts the oldest from its
	 * tail.
	 */
	private static final int MAX_EVENTS = 96;
	/**
	 * The overlay lists at most this many of the newest events, below its title and summary rows.
	 */
	private static final int MAX_OVERLAY_EVENTS = 12;
	private static final int PANEL_MARGIN = 6;
	private static final int PANEL_PADDING = 5;
	private static final int TEXT_MUTED = 0xFF9AA3AD;
	private static final int TEXT_WARN = 0xFFFFD166;
	private static final int TEXT_ERROR = 0xFFFF6B6B;
	private static final int PANEL_BG = 0xB8000000;
	private static final int PANEL_BORDER = 0x884ADE80;
	/**
	 * Guards EVENTS and nextSequence together; the two flags are volatile instead and are read
	 * without it.
	 */
	private static final Object LOCK = new Object();
	private static final ArrayDeque<Event> EVENTS = new ArrayDeque<>();

	private static volatile boolean enabled;
	private static volatile boolean overlayEnabled = true;
	/**
	 * Only incremented inside LOCK, so sequence numbers are unique and rise in insertion order;
	 * the first event gets 1.
	 */
	private static long nextSequence;

	private AtlasDebug() {
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean value) {
		boolean before = enabled;
		if (before == value) return;
		// The order matters because record drops events while enabled is false: enabling sets the
		// flag before logging, and disabling logs before clearing it, so both transition events
		// are kept.
		if (value) {
			enabled = true;
			info("System", "debug enabled", "overlay=" + overlayEnabled);
		} else {
			info("System", "debug disabled", "");
			enabled = false;
		}
	}

	public static boolean isOverlayEnabled() {
		return overlayEnabled;
	}

	public static void setOverlayEnabled(boolean value) {
		boolean before = overlayEnabled;
		overlayEnabled = value;
		// The flag always changes, but the event is logged only on an actual change and, through
		// record, only while debugging is on.
		if (before != value) info("System", "overlay " + (value ? "enabled" : "disabled"), "");
	}

	public static void clear() {
		synchronized (LOCK) {
			EVENTS.clear();
		}
		// Logged after the clear, so with debugging on the deque holds just this event afterwards;
		// with debugging off it is empty.
		info("System", "events cleared", "");
	}

	public static int eventCount() {
		synchronized (LOCK) {
			return EVENTS.size();
		}
	}

	public static String statusLine() {
		return String.format(Locale.ROOT,
			"enabled=%s overlay=%s events=%d | skin slots=%d assigned=%d pending=%d gen=%d | armor slots=%d assigned=%d pending=%d gen=%d | item slots=%d assigned=%d pending=%d gen=%d",
			enabled ? "on" : "off",
			overlayEnabled ? "on" : "off",
			eventCount(),
			SkinAtlasManager.slotsUsed(),
			SkinAtlasManager.assignedCount(),
			SkinAtlasManager.pendingUploadCount(),
			SkinAtlasManager.generation(),
			ArmorAtlasManager.slotsUsed(),
			ArmorAtlasManager.assignedCount(),
			ArmorAtlasManager.pendingUploadCount(),
			ArmorAtlasManager.generation(),
			ItemSpriteAtlasManager.slotsUsed(),
			ItemSpriteAtlasManager.assignedCount(),
			ItemSpriteAtlasManager.pendingUploadCount(),
			ItemSpriteAtlasManager.generation());
	}

	public static void info(String atlas, String action, String detail) {
		record(Level.INFO, atlas, action, detail, null);
	}

	public static void warn(String atlas, String action, String detail) {
		record(Level.WARN, atlas, action, detail, null);
	}

	public static void warn(String atlas, String action, String detail, Throwable throwable) {
		record(Level.WARN, atlas, action, detail, throwable);
	}

	public static void error(String atlas, String action, String detail, Throwable throwable) {
		record(Level.ERROR, atlas, action, detail, throwable);
	}

	public static void markBug(String detail) {
		String safeDetail = detail == null || detail.isBlank() ? "user reported atlas bug" : detail.trim();
		// Passes force=true so the marker is recorded even with debugging off. A null or blank
		// detail becomes the default text, and a status snapshot is appended, e.g. "  x " gives "x
		// | enabled=off overlay=on ...".
		record(Level.ERROR, "Marker", "BUG OCCURRED", safeDetail + " | " + statusLine(), null, true);
	}

	public static void render(class_332 context) {
		if (!enabled || !overlayEnabled || context == null) return;
		class_310 client = class_310.method_1551();
		// Skips drawing when method_1551 returns null, when field_1724 is null, or when
		// field_1690.field_1842 is true.
		if (client == null || client.field_1724 == null || client.field_1690.field_1842) return;

		class_327 textRenderer = client.field_1772;
		List<String> lines = new ArrayList<>();
		List<Integer> colors = new ArrayList<>();
		lines.add("Atlas Debug");
		colors.add(EditorColors.TEXT_PRIMARY);
		lines.add(summaryForOverlay());
		colors.add(TEXT_MUTED);

		for (Event event : latestEvents(MAX_OVERLAY_EVENTS)) {
			lines.add(overlayLine(event));
			colors.add(colorFor(event.level()));
		}

		int screenW = context.method_51421();
		// Clamps text width to 120..430, e.g. screenW 854 gives 854-12-10=832, capped to 430;
		// screenW 200 gives 178, raised to 120.
		int maxTextW = Math.max(120, Math.min(430, screenW - PANEL_MARGIN * 2 - PANEL_PADDING * 2));
		int contentW = 0;
		for (String line : lines) {
			// Each line is cut to maxTextW with method_27523 and measured with method_1727, so
			// contentW is the widest trimmed row.
			String trimmed = textRenderer.method_27523(line, maxTextW);
			contentW = Math.max(contentW, textRenderer.method_1727(trimmed));
		}

		int rowH = textRenderer.field_2000 + 3;
		int panelW = Math.min(screenW - PANEL_MARGIN * 2, contentW + PANEL_PADDING * 2);
		int panelH = PANEL_PADDING * 2 + lines.size() * rowH;
		// Right-aligns the panel and never lets it start left of the margin, e.g. screenW 854 with
		// panelW 310 gives x=538.
		int x = Math.max(PANEL_MARGIN, screenW - panelW - PANEL_MARGIN);
		int y = PANEL_MARGIN;

		context.method_25294(x, y, x + panelW, y + panelH, PANEL_BG);
		// One-pixel strip in PANEL_BORDER across the top edge of the filled background.
		context.method_25294(x, y, x + panelW, y + 1, PANEL_BORDER);
		int textX = x + PANEL_PADDING;
		int textY = y + PANEL_PADDING;
		for (int i = 0; i < lines.size(); i++) {
			// Cut again to the panel's inner width, because panelW can be narrower than maxTextW
			// on small screens; Math.max keeps the width at least 1.
			String shown = textRenderer.method_27523(lines.get(i), Math.max(1, panelW - PANEL_PADDING * 2));
			context.method_27535(textRenderer, class_2561.method_43470(shown), textX, textY, colors.get(i));
			textY += rowH;
		}
	}

	private static void record(Level level, String atlas, String action, String detail, Throwable throwable) {
		record(level, atlas, action, detail, throwable, false);
	}

	private static void record(Level level, String atlas, String action, String detail, Throwable throwable,
							   boolean force) {
		// Unforced events are discarded entirely, so nothing reaches the deque or the logger while
		// debugging is off.
		if (!enabled && !force) return;
		String safeAtlas = clean(atlas, "Atlas");
		String safeAction = clean(action, "event");
		String safeDetail = detail == null ? "" : detail.trim();
		Event event;
		synchronized (LOCK) {
			// The sequence number and deque insertion happen under the same lock, so deque order
			// always matches sequence order.
			event = new Event(++nextSequence, System.currentTimeMillis(), level, safeAtlas, safeAction, safeDetail);
			EVENTS.addFirst(event);
			while (EVENTS.size() > MAX_EVENTS) EVENTS.removeLast();
		}
		// Logging happens outside the lock so slow logger output does not block other threads
		// recording or rendering.
		String message = event.logLine();
		// When a throwable is given, it is passed to the logger at the event's own level, and the
		// plain call below is skipped.
		if (throwable != null) {
			switch (level) {
				case INFO -> RalriLioMod.LOGGER.info(message, throwable);
				case WARN -> RalriLioMod.LOGGER.warn(message, throwable);
				case ERROR -> RalriLioMod.LOGGER.error(message, throwable);
			}
			return;
		}
		switch (level) {
			case INFO -> RalriLioMod.LOGGER.info(message);
			case WARN -> RalriLioMod.LOGGER.warn(message);
			case ERROR -> RalriLioMod.LOGGER.error(message);
		}
	}

	private static String clean(String value, String fallback) {
		// Null or blank values become the fallback, and anything else is trimmed, so atlas and
		// action labels are never empty.
		return value == null || value.isBlank() ? fallback : value.trim();
	}

	private static List<Event> latestEvents(int limit) {
		synchronized (LOCK) {
			// Copies up to limit newest events under the lock so render can iterate without
			// holding it; limit 12 with 5 stored events returns 5.
			List<Event> out = new ArrayList<>(Math.min(limit, EVENTS.size()));
			int count = 0;
			for (Event event : EVENTS) {
				out.add(event);
				if (++count >= limit) break;
			}
			return out;
		}
	}

	private static String summaryForOverlay() {
		// Each atlas shows slotsUsed over a fixed 256, then pending uploads after p and generation
		// after g.
		return String.format(Locale.ROOT,
			"skin %d/%d p%d g%d | armor %d/%d p%d g%d | item %d/%d p%d g%d",
			SkinAtlasManager.slotsUsed(),
			256,
			SkinAtlasManager.pendingUploadCount(),
			SkinAtlasManager.generation(),
			ArmorAtlasManager.slotsUsed(),
			256,
			ArmorAtlasManager.pendingUploadCount(),
			ArmorAtlasManager.generation(),
			ItemSpriteAtlasManager.slotsUsed(),
			256,
			ItemSpriteAtlasManager.pendingUploadCount(),
			ItemSpriteAtlasManager.generation());
	}

	private static String overlayLine(Event event) {
		// Produces rows like "14:05:09.120 W Skin.upload detail"; the space and detail are omitted
		// when the detail is blank.
		return String.format(Locale.ROOT, "%s %s %s.%s%s",
			time(event.timestampMs()),
			event.level().label,
			event.atlas(),
			event.action(),
			event.detail().isBlank() ? "" : " " + event.detail());
	}

	private static int colorFor(Level level) {
		return switch (level) {
			case INFO -> EditorColors.TEXT_PRIMARY;
			case WARN -> TEXT_WARN;
			case ERROR -> TEXT_ERROR;
		};
	}

	private static String time(long timestampMs) {
		// A long argument to these %t conversions is read as epoch milliseconds and formatted in
		// the JVM's default time zone.
		return String.format(Locale.ROOT, "%1$tH:%1$tM:%1$tS.%1$tL", timestampMs);
	}

	/**
	 * The one-letter label is used only in overlay rows; log lines express the level through the
	 * logger call instead.
	 */
	private enum Level {
		INFO("I"),
		WARN("W"),
		ERROR("E");

		private final String label;

		Level(String label) {
			this.label = label;
		}
	}

	private record Event(long sequence, long timestampMs, Level level, String atlas, String action, String detail) {
		private String logLine() {
			String suffix = detail.isBlank() ? "" : " | " + detail;
			// Gives lines like "[AtlasDebug] #7 [Skin] assign | slot 3", with the " | detail"
			// suffix dropped when detail is blank.
			return "[AtlasDebug] #" + sequence + " [" + atlas + "] " + action + suffix;
		}
	}
}
