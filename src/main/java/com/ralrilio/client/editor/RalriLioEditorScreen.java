package com.ralrilio.client.editor;

import com.ralrilio.client.editor.panels.EditorPanelHost;
import com.ralrilio.client.editor.ui.AdaptiveUi;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.EditorDraw;
import com.ralrilio.data.PaintingNpcSupport;

import java.util.UUID;

import net.minecraft.class_10799;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The NPC editor screen, opened on one NPC (its UUID) or on none (null). This part holds what the
 * rest of the mod reads from it: the editor's own UI scale, the category it opens on, its viewport
 * (where the camera preview sits and where viewport camera input is taken) and the fade drawn after
 * it closes. Its panels and tabs come with the editor issue.
 */
public class RalriLioEditorScreen extends class_437 {
    /**
     * Index of the camera category among the editor's category tabs.
     */
    public static final int CAMERA_CATEGORY_INDEX = 5;
    /**
     * The editor's layout is authored at this size; AdaptiveUi shrinks the UI scale so it still
     * fits a smaller window.
     */
    private static final int MIN_LAYOUT_WIDTH = 640;
    private static final int MIN_LAYOUT_HEIGHT = 360;
    /**
     * After a normal close the world fades in from the editor's overlay tint over this time.
     */
    private static final long CLOSING_FADE_NANOS = 180_000_000L;

    /**
     * Set before the screen is built; the next editor takes it and clears it. -1 means none, and
     * the editor opens on its first category.
     */
    private static int nextInitialCategoryIndex = -1;
    /**
     * System.nanoTime() of the last normal close, or -1 when no closing fade runs.
     */
    private static long closingStartNanos = -1L;

    // The NPC the editor opened on (null for none) and the category tab it opens on; the panels
    // that show them come with the editor issue.
    private final UUID npcId;
    private final int initialCategoryIndex;

    public RalriLioEditorScreen(UUID npcId) {
        super(class_2561.method_43470("RalriLio"));
        this.npcId = npcId;
        this.initialCategoryIndex = Math.max(0, nextInitialCategoryIndex);
        nextInitialCategoryIndex = -1;
        // A new editor ends the fade of the previous one.
        closingStartNanos = -1L;
    }

    /**
     * Negative indices are stored as 0.
     */
    public static void setNextInitialCategoryByIndex(int index) {
        nextInitialCategoryIndex = Math.max(0, index);
    }

    /**
     * Factor from Minecraft's GUI units to the editor's units (editor = GUI / factor). Never zero,
     * NaN or infinite; 1 without a client or window.
     */
    public static double getEditorUiRenderScale(class_310 client) {
        double scale = AdaptiveUi.renderScale(client, MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        return scale > 0.0D && Double.isFinite(scale) ? scale : 1.0D;
    }

    public static int getEditorScaledWidth(class_310 client) {
        return AdaptiveUi.scaledWidth(client, MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
    }

    public static int getEditorScaledHeight(class_310 client) {
        return AdaptiveUi.scaledHeight(client, MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
    }

    /**
     * Converts a raw window x (the mouse's method_1603) to editor units: one editor unit is the
     * window's scale factor times the editor's render scale in pixels.
     */
    public static double toEditorScaledMouseX(class_310 client, double rawX) {
        return rawX / editorPixelsPerUnit(client);
    }

    public static double toEditorScaledMouseY(class_310 client, double rawY) {
        return rawY / editorPixelsPerUnit(client);
    }

    private static double editorPixelsPerUnit(class_310 client) {
        if (client == null || client.method_22683() == null) {
            return 1.0D;
        }
        double pixels = Math.max(1, client.method_22683().method_4495()) * getEditorUiRenderScale(client);
        return pixels > 0.0D && Double.isFinite(pixels) ? pixels : 1.0D;
    }

    /**
     * The viewport in editor units: the part of the screen the editor's UI leaves to the world,
     * which holds the camera preview. Until the panels come this is the whole editor area.
     */
    public EditorPanelHost.Rect getCameraPreviewContainerBounds() {
        class_310 client = activeClient();
        return new EditorPanelHost.Rect(0, 0, getEditorScaledWidth(client), getEditorScaledHeight(client));
    }

    /**
     * Viewport camera input (orbit drags, the camera preview's handles) is taken only while this is
     * the current screen and the mouse is over the viewport, not over the editor's UI.
     */
    public boolean isViewportCameraInputBlocked() {
        class_310 client = activeClient();
        if (client == null || client.field_1755 != this || client.field_1729 == null) {
            return true;
        }
        EditorPanelHost.Rect viewport = getCameraPreviewContainerBounds();
        double mouseX = toEditorScaledMouseX(client, client.field_1729.method_1603());
        double mouseY = toEditorScaledMouseY(client, client.field_1729.method_1604());
        return viewport == null || viewport.isEmpty() || !viewport.contains(mouseX, mouseY);
    }

    /**
     * A normal close starts the closing fade that renderClosingOverlay draws over the HUD.
     */
    @Override
    public void method_25419() {
        closingStartNanos = System.nanoTime();
        super.method_25419();
    }

    /**
     * Closes at once, without the closing fade (used when the connection ends).
     */
    public void closeImmediately() {
        closingStartNanos = -1L;
        class_310 client = activeClient();
        if (client != null && client.field_1755 == this) {
            client.method_1507(null);
        }
    }

    /**
     * Drawn from the HUD after the editor has closed: the editor's overlay tint, fading out over
     * CLOSING_FADE_NANOS. Draws nothing while an editor is open or once the fade has ended.
     */
    public static void renderClosingOverlay(class_332 context) {
        if (context == null || closingStartNanos < 0L) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1755 instanceof RalriLioEditorScreen) {
            return;
        }
        long elapsed = System.nanoTime() - closingStartNanos;
        if (elapsed >= CLOSING_FADE_NANOS || elapsed < 0L) {
            closingStartNanos = -1L;
            return;
        }
        float remaining = 1.0F - (float) elapsed / (float) CLOSING_FADE_NANOS;
        int baseAlpha = (EditorColors.SURFACE_OVERLAY >>> 24) & 0xFF;
        int alpha = Math.round(baseAlpha * remaining * remaining);
        if (alpha <= 0) {
            return;
        }
        int color = (alpha << 24) | (EditorColors.SURFACE_OVERLAY & 0x00FFFFFF);
        context.method_25294(0, 0, context.method_51421(), context.method_51443(), color);
    }

    /**
     * A painting variant's picture fitted into the box (for PaintingVariantPickerScreen's rows),
     * on a dark backing; its size in blocks comes from the world's painting variant registry.
     */
    public void drawPaintingVariantPreview(class_332 context, class_2960 variantId, int x, int y, int width, int height) {
        if (context == null || variantId == null || width <= 0 || height <= 0) {
            return;
        }
        context.method_25294(x, y, x + width, y + height, EditorColors.SURFACE_DARK);
        class_310 client = activeClient();
        class_238 bounds = PaintingNpcSupport.resolveLocalBounds(client != null && client.field_1687 != null
                ? client.field_1687.method_30349() : null, PaintingNpcSupport.variantToken(variantId));
        double blocksWide = Math.max(1.0D, bounds.field_1320 - bounds.field_1323);
        double blocksHigh = Math.max(1.0D, bounds.field_1325 - bounds.field_1322);
        double scale = Math.min((width - 2) / blocksWide, (height - 2) / blocksHigh);
        int drawWidth = Math.max(1, (int) (blocksWide * scale));
        int drawHeight = Math.max(1, (int) (blocksHigh * scale));
        int drawX = x + (width - drawWidth) / 2;
        int drawY = y + (height - drawHeight) / 2;
        int textureWidth = (int) blocksWide * 16;
        int textureHeight = (int) blocksHigh * 16;
        class_2960 texture = class_2960.method_60655(variantId.method_12836(), "textures/painting/" + variantId.method_12832() + ".png");
        context.method_25302(class_10799.field_56883, texture, drawX, drawY, 0.0F, 0.0F, drawWidth, drawHeight,
                textureWidth, textureHeight, textureWidth, textureHeight);
        EditorDraw.drawRectangleBorder(context, drawX - 1, drawY - 1, drawWidth + 2, drawHeight + 2, EditorColors.BORDER_DEFAULT);
    }

    private class_310 activeClient() {
        return this.field_22787 != null ? this.field_22787 : class_310.method_1551();
    }
}
