/*
 * Draws the heads-up display shown while the player looks through a placed camera, and draws
 * nothing otherwise. render checks the client state, then renderMinimalHud sorts the cameras by
 * order and finds the viewed camera's 1-based position. It uses that position for a top-left badge
 * with an optional LOCKED tag and a centred row of up to nine dots. It then draws the optional
 * history debug panel at the top right and the bottom strips. The strips are built from the
 * current keybind labels as text segments and wrapped greedily to the screen width. If the
 * detailed wording needs more than two rows, a compact wording is used instead. Nothing is cached
 * between calls, so every frame rebuilds all text and layout from the managers and keybinds.
 */
package com.ralrilio.client;

import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.history.EditorHistoryClient;
import com.ralrilio.client.editor.history.EditorHistoryClient.HistoryDisplayEntry;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.data.CameraState;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_1;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT;

/**
 * Viewer-mode HUD overlay for NPC Studio camera mode.
 * Renders a compact camera badge and position dots at the top,
 * plus bottom strips with control hints and camera transform data.
 */
public final class CameraListOverlay {

    // Colors
    private static final int TEXT_MUTED = 0xFF9AA3AD;
    /**
     * Shared highlight colour for the current camera's dot, the Applying/Recording status word and
     * the live draft row in the debug panel.
     */
    private static final int ACCENT_VIEWED = 0xFF4ADE80;
    private static final int PANEL_BG = 0xB0000000;

    // Layout
    private static final int HISTORY_UNDO_ROWS = 4;
    private static final int HISTORY_REDO_ROWS = 2;
    /**
     * Inset from the screen edges used by the badge, the dots' left clamp, the strips and the
     * debug panel.
     */
    private static final int HUD_MARGIN = 6;
    private static final int STRIP_PADDING_X = 4;
    private static final int STRIP_PADDING_Y = 2;
    private static final int STRIP_ROW_GAP = 2;
    private static final int STRIP_GROUP_GAP = 3;
    /**
     * Row limit for the detailed hint wording; if wrapping produces more rows than this, the
     * compact wording replaces it.
     */
    private static final int MAX_DETAILED_HINT_ROWS = 2;

    /**
     * Static-only holder; no instances are created.
     */
    private CameraListOverlay() {}

    /**
     * Entry point called with the frame's draw context. It returns without drawing when the
     * client, the context or client.field_1724 is null, when the options flag field_1842 is set,
     * or when CameraManager reports no camera is being viewed.
     */
    public static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client == null || context == null || client.field_1724 == null) return;
        if (client.field_1690.field_1842) return;
        if (!CameraManager.isViewingCamera()) return;

        renderMinimalHud(context, client);
    }

    private static void renderMinimalHud(class_332 context, class_310 client) {
        class_327 textRenderer = client.field_1772;
        int screenW = context.method_51421();
        int screenH = context.method_51443();

        // Get camera info
        java.util.List<CameraState> cameras = CameraManager.getAllCameras();
        // Sorting happens before the search so that camNum, the badge number and the highlighted
        // dot all reflect the order value rather than the list's original order.
        cameras.sort(Comparator.comparingInt(CameraState::order));
        UUID viewedId = CameraManager.getViewedCameraId();

        // camNum stays 0 and viewedCam stays null when no camera's uuid equals viewedId, including
        // when viewedId is null. In that case the badge reads "Camera 0", no dot is highlighted
        // and no LOCKED tag is drawn.
        int camNum = 0;
        CameraState viewedCam = null;
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).uuid().equals(viewedId)) {
                camNum = i + 1;
                viewedCam = cameras.get(i);
                break;
            }
        }

        // --- Camera badge (top-left) ---
        int badgeY = HUD_MARGIN;
        int badgeX = HUD_MARGIN;

        boolean isLocked = viewedCam != null && viewedCam.locked();

        // "Camera X" label with darker background
        String camLabel = "Camera " + camNum;
        int labelW = textRenderer.method_1727(camLabel);
        // The background spans from badgeX - 2 to badgeX + labelW + 4, giving 2 px of padding on
        // the left and 4 px on the right, and extends 2 px above and below the text line.
        int badgeW = labelW + 4;
        context.method_25294(badgeX - 2, badgeY - 2, badgeX + badgeW, badgeY + textRenderer.field_2000 + 2, 0xC0000000);
        context.method_27535(textRenderer, class_2561.method_43470(camLabel), badgeX, badgeY, EditorColors.TEXT_PRIMARY);

        // LOCKED tag if locked
        if (isLocked) {
            // Starting 8 px past the label leaves a 4 px gap after the badge background, which
            // ends at labelW + 4.
            int lockTagX = badgeX + labelW + 8;
            String lockTag = "LOCKED";
            int lockTagW = textRenderer.method_1727(lockTag) + 6;
            context.method_25294(lockTagX, badgeY - 2, lockTagX + lockTagW, badgeY + textRenderer.field_2000 + 2, 0xFFC084FC);
            context.method_27535(textRenderer, class_2561.method_43470(lockTag), lockTagX + 3, badgeY, 0xFF0B0D10);
        }

        // --- Camera position indicator dots (top-center) ---
        int dotsY = badgeY;
        // Cameras past the ninth get no dot, so if the viewed camera sorts tenth or later, no dot
        // is highlighted. Each dot slot is 10 px wide.
        int dotCount = Math.min(cameras.size(), 9);
        int totalDotsW = dotCount * 10;
        // The row is centred on the screen but clamped to the margin. For example, a 320 px screen
        // with 5 cameras gives totalDotsW 50 and a start of 160 - 25 = 135.
        int dotsStartX = Math.max(HUD_MARGIN, screenW / 2 - totalDotsW / 2);

        for (int i = 0; i < dotCount; i++) {
            int dx = dotsStartX + i * 10;
            boolean isCurrent = (i + 1) == camNum;
            int dotColor = isCurrent ? ACCENT_VIEWED : 0x80FFFFFF;
            // The current dot is 5x5 at offset 0 and the others are 3x3 at offset 1, so both sizes
            // share the same centre inside their slot.
            int dotSize = isCurrent ? 5 : 3;
            int dotOff = isCurrent ? 0 : 1;
            context.method_25294(dx + dotOff, dotsY + dotOff, dx + dotSize + dotOff, dotsY + dotSize + dotOff, dotColor);
        }

        // The debug panel is drawn before the strips, so a strip that overlaps it is painted on
        // top.
        renderHistoryDebugPanel(context, textRenderer, screenW);

        renderBottomControlStrips(context, textRenderer, screenW, screenH);
    }

    private static void renderBottomControlStrips(class_332 context, class_327 textRenderer, int screenW, int screenH) {
        // Lays out the bottom of the screen. The hint rows are stacked directly above the info
        // rows, and the whole group is aligned to the bottom margin.
        int maxTextW = maxStripTextWidth(screenW);

        List<String> hintLines = wrapSegments(textRenderer, buildDetailedHintSegments(), maxTextW);
        // The detailed wording is always tried first. The compact wording is used without any
        // further row check, so it may still wrap to more than two rows.
        if (hintLines.size() > MAX_DETAILED_HINT_ROWS) {
            hintLines = wrapSegments(textRenderer, buildCompactHintSegments(), maxTextW);
        }

        List<String> infoLines = List.of();
        // The transform and speed row appears only while the control handler holds local state;
        // otherwise infoLines stays empty and takes no height.
        if (CameraControlHandler.hasLocalState()) {
            infoLines = wrapSegments(textRenderer, buildInfoSegments(), maxTextW);
        }

        int hintsHeight = stripHeight(textRenderer, hintLines.size());
        int infoHeight = stripHeight(textRenderer, infoLines.size());
        // The gap between groups is only counted when both groups are present, so a lone group
        // sits flush with the bottom margin.
        int groupGap = hintsHeight > 0 && infoHeight > 0 ? STRIP_GROUP_GAP : 0;
        // For example, with a font height of 9, each row is 13 px. Two hint rows give 13 * 2 + 2 =
        // 28, one info row gives 13, and the gap is 3. On a 240 px screen, topY is 240 - 6 - 28 -
        // 3 - 13 = 190. If the content is too tall, topY is clamped to the top margin and the rows
        // run past the bottom instead.
        int topY = Math.max(HUD_MARGIN, screenH - HUD_MARGIN - hintsHeight - groupGap - infoHeight);

        if (!hintLines.isEmpty()) {
            renderStripLines(context, textRenderer, hintLines, screenW, topY, TEXT_MUTED);
            topY += hintsHeight + groupGap;
        }
        if (!infoLines.isEmpty()) {
            renderStripLines(context, textRenderer, infoLines, screenW, topY, TEXT_MUTED);
        }
    }

    /**
     * Five fixed-format segments covering position, orientation, roll, field of view and speed.
     * They are wrapped like the hints, so narrow screens split them across rows.
     */
    private static List<String> buildInfoSegments() {
        return List.of(
                String.format("XYZ: %.1f, %.1f, %.1f",
                        CameraControlHandler.getLocalX(),
                        CameraControlHandler.getLocalY(),
                        CameraControlHandler.getLocalZ()),
                String.format("Yaw: %.1f  Pitch: %.1f",
                        CameraControlHandler.getLocalYaw(),
                        CameraControlHandler.getLocalPitch()),
                String.format("Roll: %.1f", CameraControlHandler.getLocalRoll()),
                String.format("FOV: %.0f", CameraControlHandler.getLocalFov()),
                String.format("Speed: %.1fx", CameraControlHandler.getSpeedMultiplier())
        );
    }

    /**
     * Uses the "key action" phrasing. Segments whose keys are all unbound come back blank and are
     * dropped by addIfPresent or skipped by the add helpers.
     */
    private static List<String> buildDetailedHintSegments() {
        List<String> segments = new java.util.ArrayList<>();
        addIfPresent(segments, movementHint(false));
        segments.add("Mouse Look");
        addIfPresent(segments, rollHint(false));
        segments.add("Scroll FOV");
        segments.add("Ctrl+Scroll Speed");
        segments.add("=/- FOV");
        addKeyActionHint(segments, RalriLioKeybinds.cameraLockToggle, "Lock", false);
        addIfPresent(segments, cameraSelectHint(false));
        addKeyActionHint(segments, RalriLioKeybinds.cameraDelete, "Delete", false);
        addGuideHint(segments);
        addExitHint(segments, false);
        return segments;
    }

    /**
     * Uses the "Action: key" phrasing, merges the two FOV hints into one segment and folds the
     * roll reset into the roll key list to save width.
     */
    private static List<String> buildCompactHintSegments() {
        List<String> segments = new java.util.ArrayList<>();
        addIfPresent(segments, movementHint(true));
        segments.add("Look: Mouse");
        addIfPresent(segments, rollHint(true));
        segments.add("FOV: Scroll =/-");
        segments.add("Speed: Ctrl+Scroll");
        addKeyActionHint(segments, RalriLioKeybinds.cameraLockToggle, "Lock", true);
        addIfPresent(segments, cameraSelectHint(true));
        addKeyActionHint(segments, RalriLioKeybinds.cameraDelete, "Delete", true);
        addGuideHint(segments);
        addExitHint(segments, true);
        return segments;
    }

    /**
     * Collects the labels of the six movement bindings plus the raw right-shift key, with
     * duplicates removed, for example "W/S/A/D/Space/Left Shift/Right Shift". It returns an empty
     * string when no label is found.
     */
    private static String movementHint(boolean compact) {
        List<String> keys = new java.util.ArrayList<>();
        addUniqueKey(keys, keyLabel(RalriLioKeybinds.cameraMoveForward));
        addUniqueKey(keys, keyLabel(RalriLioKeybinds.cameraMoveBack));
        addUniqueKey(keys, keyLabel(RalriLioKeybinds.cameraStrafeLeft));
        addUniqueKey(keys, keyLabel(RalriLioKeybinds.cameraStrafeRight));
        addUniqueKey(keys, keyLabel(RalriLioKeybinds.cameraMoveUp));
        addUniqueKey(keys, keyLabel(RalriLioKeybinds.cameraMoveDown));
        // Right shift is added by raw key code through the int overload of keyLabel, not through a
        // binding, so it is not affected by rebinding.
        addUniqueKey(keys, keyLabel(GLFW_KEY_RIGHT_SHIFT));
        String keyText = joinKeys(keys);
        if (keyText.isBlank()) {
            return "";
        }
        return compact ? "Move: " + keyText : keyText + " Move";
    }

    /**
     * The compact form adds the reset key to the slash list. The detailed form picks one of three
     * wordings depending on whether the roll keys, the reset key or both have labels.
     */
    private static String rollHint(boolean compact) {
        String left = keyLabel(RalriLioKeybinds.cameraRollLeft);
        String right = keyLabel(RalriLioKeybinds.cameraRollRight);
        String reset = keyLabel(RalriLioKeybinds.cameraResetRoll);
        List<String> rollKeys = new java.util.ArrayList<>();
        addUniqueKey(rollKeys, left);
        addUniqueKey(rollKeys, right);
        String rollText = joinKeys(rollKeys);
        if (compact) {
            List<String> keys = new java.util.ArrayList<>(rollKeys);
            addUniqueKey(keys, reset);
            String keyText = joinKeys(keys);
            return keyText.isBlank() ? "" : "Roll: " + keyText;
        }
        if (!rollText.isBlank() && !reset.isBlank()) {
            return rollText + " Roll (Shift fine, " + reset + " reset)";
        }
        if (!rollText.isBlank()) {
            return rollText + " Roll (Shift fine)";
        }
        return reset.isBlank() ? "" : reset + " Reset roll";
    }

    private static String cameraSelectHint(boolean compact) {
        // If the select bindings are still on their number-key defaults, the hint collapses to the
        // range "1-9"; otherwise it lists each bound key joined by slashes.
        String keyText = defaultCameraSelectKeysBound() ? "1-9" : joinKeys(cameraSelectKeyLabels());
        if (keyText.isBlank()) {
            return "";
        }
        return compact ? "Switch: " + keyText : keyText + " Switch";
    }

    /**
     * Checks binding i against GLFW_KEY_1 + i and returns false at the first mismatch. It returns
     * true only when every binding matches and at least one binding exists, because the final
     * count check makes zero bindings count as not default.
     */
    private static boolean defaultCameraSelectKeysBound() {
        for (int i = 0; i < RalriLioKeybinds.cameraSelectCount(); i++) {
            class_304 binding = RalriLioKeybinds.cameraSelect(i);
            if (RalriLioKeybinds.boundKeyCode(binding) != GLFW_KEY_1 + i) {
                return false;
            }
        }
        return RalriLioKeybinds.cameraSelectCount() > 0;
    }

    private static List<String> cameraSelectKeyLabels() {
        List<String> keys = new java.util.ArrayList<>();
        for (int i = 0; i < RalriLioKeybinds.cameraSelectCount(); i++) {
            addUniqueKey(keys, keyLabel(RalriLioKeybinds.cameraSelect(i)));
        }
        return keys;
    }

    /**
     * Adds one key/action segment in the chosen phrasing, or nothing when the binding's label is
     * blank.
     */
    private static void addKeyActionHint(List<String> segments, class_304 binding, String action, boolean compact) {
        String key = keyLabel(binding);
        if (key.isBlank()) return;
        segments.add(compact ? action + ": " + key : key + " " + action);
    }

    /**
     * The guide hint uses the same "key Guide" wording in both the compact and detailed forms.
     */
    private static void addGuideHint(List<String> segments) {
        String guideKey = keyLabel(RalriLioKeybinds.cameraGuideToggle);
        if (!guideKey.isBlank()) {
            segments.add(guideKey + " Guide");
        }
    }

    /**
     * The exit key label comes from the camera tool state rather than a camera binding, and it is
     * skipped when null or blank.
     */
    private static void addExitHint(List<String> segments, boolean compact) {
        String key = RalriLioCameraToolState.enterCameraKeyLabel();
        if (key != null && !key.isBlank()) {
            segments.add(compact ? "Exit: " + key : key + " Exit");
        }
    }

    private static void addIfPresent(List<String> segments, String segment) {
        if (segment != null && !segment.isBlank()) {
            segments.add(segment);
        }
    }

    /**
     * Duplicates are removed by exact label text, so two bindings on the same key appear only once
     * in the joined list.
     */
    private static void addUniqueKey(List<String> keys, String key) {
        if (key != null && !key.isBlank() && !keys.contains(key)) {
            keys.add(key);
        }
    }

    /**
     * Joins labels with "/", and returns "" for a null or empty list so that callers can test with
     * isBlank.
     */
    private static String joinKeys(List<String> keys) {
        return keys == null || keys.isEmpty() ? "" : String.join("/", keys);
    }

    /**
     * Looks up the display name for a raw key code through the class_3675 key-type lookup; the
     * binding overload at the bottom of the class is used for keybinds.
     */
    private static String keyLabel(int keyCode) {
        return class_3675.class_307.field_1668.method_1447(keyCode).method_27445().getString();
    }

    /**
     * Greedy line packing. Each segment is appended to the current line with "  |  " while the
     * text still fits maxWidth. When a segment does not fit, the current line is flushed and the
     * segment starts a new line. A segment that is too wide on its own is trimmed and emitted as a
     * line by itself, leaving the current line empty. A null renderer, null segments or a
     * non-positive width yields an empty list.
     */
    private static List<String> wrapSegments(class_327 textRenderer, List<String> segments, int maxWidth) {
        List<String> lines = new java.util.ArrayList<>();
        if (textRenderer == null || segments == null || maxWidth <= 0) {
            return lines;
        }

        StringBuilder current = new StringBuilder();
        for (String rawSegment : segments) {
            // Null and blank segments are skipped, so they never produce an empty "|" slot.
            if (rawSegment == null || rawSegment.isBlank()) continue;
            String segment = rawSegment.trim();
            String candidate = current.isEmpty() ? segment : current + "  |  " + segment;
            if (textRenderer.method_1727(candidate) <= maxWidth) {
                current.setLength(0);
                current.append(candidate);
                continue;
            }
            if (!current.isEmpty()) {
                lines.add(current.toString());
                current.setLength(0);
            }
            if (textRenderer.method_1727(segment) <= maxWidth) {
                current.append(segment);
            } else {
                lines.add(textRenderer.method_27523(segment, maxWidth));
            }
        }
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }

    private static void renderStripLines(class_332 context, class_327 textRenderer, List<String> lines, int screenW, int topY, int fallbackColor) {
        int rowH = stripRowHeight(textRenderer);
        int maxTextW = maxStripTextWidth(screenW);
        for (String line : lines) {
            // A blank line still uses up one row of height, keeping the rows in line with the
            // height stripHeight reserved.
            if (line == null || line.isBlank()) {
                topY += rowH + STRIP_ROW_GAP;
                continue;
            }
            // Lines wider than the strip are trimmed again here, so callers can pass lines that
            // did not come from wrapSegments.
            String shown = textRenderer.method_1727(line) <= maxTextW ? line : textRenderer.method_27523(line, maxTextW);
            int lineW = textRenderer.method_1727(shown);
            // The text is centred but never starts left of the margin plus padding. Its background
            // panel extends STRIP_PADDING_X on each side, with the right edge capped at the screen
            // margin.
            int textX = Math.max(HUD_MARGIN + STRIP_PADDING_X, (screenW - lineW) / 2);
            int panelX = textX - STRIP_PADDING_X;
            int panelRight = Math.min(screenW - HUD_MARGIN, textX + lineW + STRIP_PADDING_X);
            context.method_25294(panelX, topY, panelRight, topY + rowH, 0xA0000000);
            context.method_27535(textRenderer, class_2561.method_43470(shown), textX, topY + STRIP_PADDING_Y, fallbackColor);
            topY += rowH + STRIP_ROW_GAP;
        }
    }

    /**
     * Height of a strip with n rows and the gaps between them. For example, 3 rows of 13 px give
     * 39 + 2 * 2 = 43, and 0 rows give 0 so that an absent group takes no space.
     */
    private static int stripHeight(class_327 textRenderer, int lineCount) {
        if (lineCount <= 0) {
            return 0;
        }
        return (lineCount * stripRowHeight(textRenderer)) + ((lineCount - 1) * STRIP_ROW_GAP);
    }

    private static int stripRowHeight(class_327 textRenderer) {
        return textRenderer.field_2000 + (STRIP_PADDING_Y * 2);
    }

    /**
     * Width available for text inside a strip. For example, a 320 px screen gives 320 - 12 - 8 =
     * 300. The result is at least 1, so wrapSegments never receives a non-positive width from
     * here.
     */
    private static int maxStripTextWidth(int screenW) {
        return Math.max(1, screenW - (HUD_MARGIN * 2) - (STRIP_PADDING_X * 2));
    }

    /**
     * Drawn only when the editor's history debug overlay is enabled. lineCount must follow exactly
     * the rows drawn below, because the background height is derived from it before anything is
     * drawn.
     */
    private static void renderHistoryDebugPanel(class_332 context, class_327 textRenderer, int screenW) {
        if (!RalriLioEditorState.isHistoryDebugOverlayEnabled()) {
            return;
        }

        List<HistoryDisplayEntry> undoEntries = EditorHistoryClient.undoDisplayEntries(HISTORY_UNDO_ROWS);
        List<HistoryDisplayEntry> redoEntries = EditorHistoryClient.redoDisplayEntries(HISTORY_REDO_ROWS);
        List<String> debugLines = EditorHistoryClient.debugSummaryLines();
        boolean recording = CameraControlHandler.hasPendingHistoryDraft();
        boolean applying = EditorHistoryClient.hasPendingServerMove();

        int rowH = textRenderer.field_2000 + 3;
        // The 2 covers the title row and the "Undo" header. Math.max reserves one row for the "No
        // undo steps" placeholder when the undo list is empty.
        int lineCount = 2 + Math.max(1, undoEntries.size());
        if (recording) lineCount += 1;
        if (!redoEntries.isEmpty()) {
            lineCount += 1 + redoEntries.size();
        }
        if (!debugLines.isEmpty()) {
            lineCount += 1 + debugLines.size();
        }

        int padding = 5;
        // The panel width is kept between 144 and 250 px. For example, a 320 px screen gives 250
        // and x = 320 - 250 - 6 = 64; on very narrow screens the minimum of 144 can push the panel
        // past the left margin.
        int panelW = Math.min(250, Math.max(144, screenW - HUD_MARGIN * 2));
        int panelH = padding * 2 + lineCount * rowH + 2;
        int x = Math.max(HUD_MARGIN, screenW - panelW - HUD_MARGIN);
        // A fixed top offset that places the panel below the badge and dot row.
        int y = 22;
        int right = x + panelW - padding;
        int textX = x + padding;
        int cursorY = y + padding;

        context.method_25294(x, y, x + panelW, y + panelH, PANEL_BG);
        context.method_25294(x, y, x + panelW, y + 1, EditorColors.withAlpha(EditorColors.ACCENT, 0x66));
        context.method_27535(textRenderer, class_2561.method_43470("History Debug"), textX, cursorY, EditorColors.TEXT_PRIMARY);
        // Applying takes precedence over Recording when both are true, and both use the accent
        // colour.
        String status = applying ? "Applying" : (recording ? "Recording" : "Ready");
        int statusW = textRenderer.method_1727(status);
        context.method_27535(textRenderer, class_2561.method_43470(status), right - statusW, cursorY,
                applying || recording ? ACCENT_VIEWED : TEXT_MUTED);
        cursorY += rowH;

        if (recording) {
            drawHistoryEntryRow(context, textRenderer, textX, right, cursorY,
                    CameraControlHandler.pendingHistoryLabel(), "Live", ACCENT_VIEWED);
            cursorY += rowH;
        }

        context.method_27535(textRenderer, class_2561.method_43470("Undo"), textX, cursorY, undoEntries.isEmpty() ? TEXT_MUTED : EditorColors.TEXT_PRIMARY);
        cursorY += rowH;
        if (undoEntries.isEmpty()) {
            drawHistoryEntryRow(context, textRenderer, textX, right, cursorY, "No undo steps", "", TEXT_MUTED);
            cursorY += rowH;
        } else {
            for (int i = 0; i < undoEntries.size(); i++) {
                HistoryDisplayEntry entry = undoEntries.get(i);
                // The first listed entry is drawn in the primary text colour and the rest in a
                // dimmer grey.
                int color = i == 0 ? EditorColors.TEXT_PRIMARY : 0xFFC3CDD8;
                drawHistoryEntryRow(context, textRenderer, textX, right, cursorY, entry.label(), entry.scope(), color);
                cursorY += rowH;
            }
        }

        if (!redoEntries.isEmpty()) {
            context.method_27535(textRenderer, class_2561.method_43470("Redo"), textX, cursorY, EditorColors.TEXT_PRIMARY);
            cursorY += rowH;
            for (int i = 0; i < redoEntries.size(); i++) {
                HistoryDisplayEntry entry = redoEntries.get(i);
                int color = i == 0 ? EditorColors.TEXT_PRIMARY : 0xFFC3CDD8;
                drawHistoryEntryRow(context, textRenderer, textX, right, cursorY, entry.label(), entry.scope(), color);
                cursorY += rowH;
            }
        }
        if (!debugLines.isEmpty()) {
            context.method_27535(textRenderer, class_2561.method_43470("State"), textX, cursorY, TEXT_MUTED);
            cursorY += rowH;
            for (String line : debugLines) {
                // Each state line is trimmed to the space between textX and the right padding, and
                // a null line becomes empty.
                String trimmed = textRenderer.method_27523(line == null ? "" : line, Math.max(0, right - textX));
                context.method_27535(textRenderer, class_2561.method_43470(trimmed), textX, cursorY, 0xFF9FB4CA);
                cursorY += rowH;
            }
        }
    }

    private static void drawHistoryEntryRow(class_332 context, class_327 textRenderer, int x, int right, int y,
                                            String label, String scope, int color) {
        // The scope chip has a fixed width of 36 px. When the scope is null or blank, the chip is
        // omitted and the label starts at x.
        int scopeW = scope == null || scope.isBlank() ? 0 : 36;
        if (scopeW > 0) {
            context.method_25294(x, y - 1, x + scopeW, y + textRenderer.field_2000 + 1, 0x66000000);
            int scopeTextW = textRenderer.method_1727(scope);
            // Scope text is centred in the chip with at least a 2 px inset. Text wider than the
            // chip is not trimmed and runs past it.
            context.method_27535(textRenderer, class_2561.method_43470(scope), x + Math.max(2, (scopeW - scopeTextW) / 2), y, TEXT_MUTED);
        }
        // The label starts 5 px after the chip and is trimmed to end at right.
        int labelX = x + scopeW + (scopeW > 0 ? 5 : 0);
        String trimmed = textRenderer.method_27523(label == null ? "" : label, Math.max(0, right - labelX));
        context.method_27535(textRenderer, class_2561.method_43470(trimmed), labelX, y, color);
    }

    /**
     * Returns the localized name of the key currently bound to the binding, as supplied by
     * RalriLioKeybinds; a blank result makes the callers above skip that hint.
     */
    private static String keyLabel(class_304 binding) {
        return RalriLioKeybinds.localizedBoundName(binding);
    }
}
