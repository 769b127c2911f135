/*
 * Shows a scrollable list of colour variants for one particle, each row drawn as a swatch and a
 * label, and reports the clicked variant's id through a callback before returning to the parent
 * screen. The init method computes panel and list geometry from the current screen size and adds a
 * Cancel button. The render, click, wheel, release and drag handlers all read that geometry and
 * the shared scrollOffset and maxScroll fields. Scroll state is held in pixels and clamped to
 * 0..maxScroll, and the scrollbar helpers convert between that offset and a thumb position on the
 * track. Incoming mouse values first pass through the base class's adaptive helpers, so they match
 * the layout's coordinate space.
 */
package com.ralrilio.client.editor;

import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.particle.ParticleVariantCatalog;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Lets the user pick a colour variant for a particle. */
public final class ParticleVariantPickerScreen extends RalriLioAdaptiveScreen {
    /**
     * Minimum layout size handed to the adaptive base class; layout() separately clamps the panel
     * to 260..340 wide and 220..340 tall.
     */
    private static final int MIN_LAYOUT_WIDTH = 280;
    private static final int MIN_LAYOUT_HEIGHT = 280;
    /**
     * Pixel height of one variant row; it is used for hit-testing (y / ROW_HEIGHT), for drawing,
     * and as the wheel step per notch.
     */
    private static final int ROW_HEIGHT = 21;
    private static final int PADDING = 10;
    private static final int FOOTER_HEIGHT = 20;
    /**
     * The scrollbar track sits SCROLLBAR_INSET pixels inside the list's right, top and bottom
     * edges, and the thumb never gets shorter than MIN_SCROLLBAR_THUMB_HEIGHT unless the track
     * itself is shorter.
     */
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SCROLLBAR_INSET = 2;
    private static final int MIN_SCROLLBAR_THUMB_HEIGHT = 18;

    private final class_437 parent;
    /**
     * Id highlighted as the current choice; a null from the caller becomes "default".
     */
    private final String selectedVariantId;
    private final Consumer<String> onSelect;
    /**
     * Fetched once at construction; row index i always maps to variants.get(i).
     */
    private final List<ParticleVariantCatalog.Variant> variants;

    /**
     * Geometry recomputed by layout() on each init; every hit test and draw call reads these
     * fields.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    /**
     * Pixels scrolled from the top of the list, kept within 0..maxScroll. maxScroll is 0 when all
     * rows fit, which also hides the scrollbar and disables its hit zone.
     */
    private int scrollOffset;
    private int maxScroll;
    /**
     * The mouse y and scrollOffset are captured at press time, so each drag event computes its
     * offset from that start point instead of adding up per-event deltas.
     */
    private boolean draggingScrollbar;
    private double scrollbarDragStartY;
    private int scrollbarDragStartOffset;

    public ParticleVariantPickerScreen(class_437 parent, class_2960 particleId, String selectedVariantId,
                                       Consumer<String> onSelect) {
        super(class_2561.method_43470("Particle Variant"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
        this.selectedVariantId = selectedVariantId != null ? selectedVariantId : "default";
        this.onSelect = onSelect;
        this.variants = ParticleVariantCatalog.variantsFor(particleId);
    }

    protected void method_25426() {
        // layout() must run before the button is created, because the button's position is derived
        // from the panel fields it sets.
        applyAdaptiveLayoutSize();
        layout();
        method_37067();
        // The Cancel button is anchored to the panel's bottom-right corner, inside the padding and
        // the footer strip that layout() reserves.
        int closeWidth = 66;
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
                .method_46434(
                        panelX + panelWidth - PADDING - closeWidth,
                        panelY + panelHeight - PADDING - FOOTER_HEIGHT,
                        closeWidth,
                        FOOTER_HEIGHT)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        renderAdaptive(context, mouseX, mouseY, delta, (ctx, mx, my, dt) -> {
            // The second fill is inset by one pixel, which leaves a one-pixel frame of the first
            // colour around the dark panel body.
            ctx.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF5A5F66);
            ctx.method_25294(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, 0xE6101318);

            ctx.method_27534(field_22793, method_25440(), panelX + panelWidth / 2, panelY + PADDING,
                    EditorColors.TEXT_PRIMARY);
            // The subtitle sits one font line plus 5px below the title; layout() reserves two font
            // lines plus 12px above the list for these two lines.
            ctx.method_27535(field_22793, class_2561.method_43470("Choose the colour carried by this particle."),
                    listX, panelY + PADDING + field_22793.field_2000 + 5, 0xFF9AA3AD);

            drawVariants(ctx, mx, my);
            // Called after the list, so whatever the base class draws, including the Cancel
            // button, lands on top of the rows.
            super.method_25394(ctx, mx, my, dt);
        });
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Intentionally empty: no background is drawn behind the picker.
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        click = adaptiveClick(click);
        // The scrollbar zone is tested first. A press there starts a drag and never selects a row.
        if (click.method_74245() == 0 && isOverScrollbarTrack(click.comp_4798(), click.comp_4799())) {
            int thumbHeight = getScrollbarThumbHeight();
            int thumbY = getScrollbarThumbY(thumbHeight);
            // Pressing the track outside the thumb jumps so that the thumb centres on the cursor.
            // For example, with track height 200, thumb 40 and a click 120px below the track top,
            // ratio = (120 - 20) / 160 = 0.625; with maxScroll 300 the offset becomes round(187.5)
            // = 188.
            if (click.comp_4799() < thumbY || click.comp_4799() >= thumbY + thumbHeight) {
                float ratio = (float) (click.comp_4799() - scrollbarTrackY() - thumbHeight / 2.0)
                        / Math.max(1, scrollbarTrackHeight() - thumbHeight);
                scrollOffset = class_3532.method_15340(Math.round(ratio * maxScroll), 0, maxScroll);
            }
            // Whether the press jumped or hit the thumb itself, the resulting offset becomes the
            // drag origin.
            draggingScrollbar = true;
            scrollbarDragStartY = click.comp_4799();
            scrollbarDragStartOffset = scrollOffset;
            return true;
        }
        if (click.method_74245() == 0 && isOverListContent(click.comp_4798(), click.comp_4799())) {
            // Row index = (click y inside the list + scrollOffset) / ROW_HEIGHT. For example,
            // scrollOffset 30 and a click 15px below listY give 45 / 21 = 2, which is the third
            // variant.
            int index = (int) ((click.comp_4799() - listY + scrollOffset) / (double) ROW_HEIGHT);
            // Clicks below the last row fall through to the base handler.
            if (index >= 0 && index < variants.size()) {
                ParticleVariantCatalog.Variant variant = variants.get(index);
                // The callback runs before closing, and the screen closes back to the parent
                // whether or not a callback was given.
                if (onSelect != null) {
                    onSelect.accept(variant.id());
                }
                method_25419();
                return true;
            }
        }
        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = adaptiveMouse(mouseX);
        mouseY = adaptiveMouse(mouseY);
        if (isOverListViewport(mouseX, mouseY)) {
            // Each wheel notch moves one row height, and positive verticalAmount scrolls up, hence
            // the subtraction. Fractions are truncated, so half a notch moves (int) 10.5 = 10px.
            scrollOffset = class_3532.method_15340(scrollOffset - (int) (verticalAmount * ROW_HEIGHT), 0, maxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        click = adaptiveClick(click);
        // Only ends a drag this screen started; any other release goes to the base class.
        if (click.method_74245() == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        click = adaptiveClick(click);
        deltaX = adaptiveDelta(deltaX);
        deltaY = adaptiveDelta(deltaY);
        // Offset = start offset + (cursor travel / free thumb travel) × maxScroll. For example,
        // 40px of movement over 160px of travel with maxScroll 300 adds 0.25 × 300 = 75.
        if (draggingScrollbar && click.method_74245() == 0 && maxScroll > 0) {
            int thumbTravel = Math.max(1, scrollbarTrackHeight() - getScrollbarThumbHeight());
            int scrollDelta = Math.round((float) ((click.comp_4799() - scrollbarDragStartY) / thumbTravel) * maxScroll);
            scrollOffset = class_3532.method_15340(scrollbarDragStartOffset + scrollDelta, 0, maxScroll);
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public void method_25419() {
        // Returns to the parent screen rather than closing outright; if field_22787 is null,
        // nothing happens.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    private void layout() {
        // Panel size is the screen size minus a margin, then clamped. A 400px-wide screen gives
        // min(340, max(260, 320)) = 320, centred at x 40.
        panelWidth = Math.min(340, Math.max(260, field_22789 - 80));
        panelHeight = Math.min(340, Math.max(220, field_22790 - 100));
        panelX = (field_22789 - panelWidth) / 2;
        panelY = (field_22790 - panelHeight) / 2;

        listX = panelX + PADDING;
        // The list starts below the title and subtitle: two font lines plus 12px of spacing.
        listY = panelY + PADDING + field_22793.field_2000 * 2 + 12;
        listWidth = panelWidth - PADDING * 2;
        // The list height leaves room for the bottom padding, the footer button and an 8px gap
        // above it.
        listHeight = panelHeight - (listY - panelY) - PADDING - FOOTER_HEIGHT - 8;
        // Content height minus viewport height. For example, 20 variants take 420px, so a 200px
        // list gives maxScroll 220; the value is 0 whenever everything fits.
        maxScroll = Math.max(0, variants.size() * ROW_HEIGHT - listHeight);
        // Re-clamped because a resize can lower maxScroll below the offset kept from before.
        scrollOffset = class_3532.method_15340(scrollOffset, 0, maxScroll);
    }

    private void drawVariants(class_332 context, int mouseX, int mouseY) {
        context.method_25294(listX, listY, listX + listWidth, listY + listHeight, 0xFF0D1015);
        int clipBottom = listY + listHeight;
        int contentRight = listContentRight();
        // The clip region covers only the list interior left of the scrollbar; the finally block
        // releases it even if drawing a row throws.
        context.method_44379(listX + 1, listY + 1, contentRight, clipBottom - 1);
        try {
            // Drawing starts at the first partly visible row. scrollOffset 50 gives startIndex 2,
            // drawn 8px above listY (50 % 21 = 8); rows then follow every 21px until one starts at
            // or below the clip bottom.
            int startIndex = scrollOffset / ROW_HEIGHT;
            int startY = listY - (scrollOffset % ROW_HEIGHT);
            for (int index = startIndex; index < variants.size(); index++) {
                int rowY = startY + (index - startIndex) * ROW_HEIGHT;
                if (rowY >= clipBottom) {
                    break;
                }
                if (rowY + ROW_HEIGHT <= listY) {
                    continue;
                }
                ParticleVariantCatalog.Variant variant = variants.get(index);
                boolean hovered = isOverListContent(mouseX, mouseY) && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT;
                boolean selected = variant.id().equals(selectedVariantId);
                // The selected colour takes precedence over the hover colour.
                int rowColor = selected ? EditorColors.ACCENT_FILL : (hovered ? 0xFF121A24 : 0xFF0D1015);
                // The row fill stops one pixel short of the next row, leaving a separator line in
                // the list background colour.
                context.method_25294(listX + 1, rowY, contentRight, rowY + ROW_HEIGHT - 1, rowColor);

                int swatchX = listX + 5;
                int swatchY = rowY + 4;
                // The variant's rgb is ORed with an opaque alpha byte, so the swatch is fully
                // opaque whatever the top byte of rgb holds.
                context.method_25294(swatchX, swatchY, swatchX + 13, swatchY + 13, 0xFF000000 | variant.rgb());
                drawBorder(context, swatchX, swatchY, 13, 13, 0xFF5A5F66);
                // The label is centred vertically in the row and placed 19px right of the swatch
                // (a 13px swatch plus a 6px gap).
                context.method_27535(field_22793, class_2561.method_43470(variant.label()), swatchX + 19,
                        rowY + (ROW_HEIGHT - field_22793.field_2000) / 2, EditorColors.TEXT_PRIMARY);
            }
        } finally {
            context.method_44380();
        }
        // Drawn after the clip is released, because the border pixels lie outside the clipped
        // interior.
        drawBorder(context, listX, listY, listWidth, listHeight, 0xFF4C525A);

        // The track and thumb are drawn only when the content overflows; the thumb's y comes from
        // scrollOffset.
        if (maxScroll > 0) {
            int trackX = scrollbarTrackX();
            int trackY = scrollbarTrackY();
            int trackHeight = scrollbarTrackHeight();
            int thumbHeight = getScrollbarThumbHeight();
            context.method_25294(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackHeight, 0xFF121A24);
            context.method_25294(trackX, getScrollbarThumbY(thumbHeight),
                    trackX + SCROLLBAR_WIDTH, getScrollbarThumbY(thumbHeight) + thumbHeight,
                    EditorColors.CONTROL_BORDER_ACTIVE);
        }
    }

    /**
     * Excludes the scrollbar strip when one is shown, so presses there are never read as row
     * picks.
     */
    private boolean isOverListContent(double mouseX, double mouseY) {
        return mouseX >= listX && mouseX < listContentRight()
                && mouseY >= listY && mouseY < listY + listHeight;
    }

    /**
     * Unlike the content area, the viewport includes the scrollbar strip, so the wheel also
     * scrolls when the cursor is over the bar.
     */
    private boolean isOverListViewport(double mouseX, double mouseY) {
        return mouseX >= listX && mouseX < listX + listWidth
                && mouseY >= listY && mouseY < listY + listHeight;
    }

    /**
     * The hit zone widens the 4px track by SCROLLBAR_INSET on each side, and it never matches when
     * maxScroll is 0.
     */
    private boolean isOverScrollbarTrack(double mouseX, double mouseY) {
        return maxScroll > 0
                && mouseX >= scrollbarTrackX() - SCROLLBAR_INSET
                && mouseX < scrollbarTrackX() + SCROLLBAR_WIDTH + SCROLLBAR_INSET
                && mouseY >= scrollbarTrackY()
                && mouseY < scrollbarTrackY() + scrollbarTrackHeight();
    }

    private int listContentRight() {
        // Without a scrollbar, the content stops one pixel inside the right border.
        return maxScroll > 0 ? scrollbarTrackX() - SCROLLBAR_INSET : listX + listWidth - 1;
    }

    private int scrollbarTrackX() {
        return listX + listWidth - SCROLLBAR_INSET - SCROLLBAR_WIDTH;
    }

    private int scrollbarTrackY() {
        return listY + SCROLLBAR_INSET;
    }

    private int scrollbarTrackHeight() {
        // Kept at least 1, so a list shorter than both insets still yields a positive track and
        // avoids a zero divisor in the thumb formulas.
        return Math.max(1, listHeight - SCROLLBAR_INSET * 2);
    }

    /**
     * Thumb length is proportional to the visible fraction. A track of 200 with 420px of content
     * gives round(200 × 200 / 420) = 95; the result is floored at 18 and capped at the track
     * height.
     */
    private int getScrollbarThumbHeight() {
        int contentHeight = variants.size() * ROW_HEIGHT;
        return Math.min(scrollbarTrackHeight(), Math.max(MIN_SCROLLBAR_THUMB_HEIGHT,
                Math.round(scrollbarTrackHeight() * (float) scrollbarTrackHeight()
                        / Math.max(scrollbarTrackHeight(), contentHeight))));
    }

    /**
     * The thumb top moves linearly with scrollOffset across the track minus the thumb. Offset 110
     * of maxScroll 220 with 105px of travel gives round(52.5) = 53px below the track top.
     */
    private int getScrollbarThumbY(int thumbHeight) {
        int travel = Math.max(0, scrollbarTrackHeight() - thumbHeight);
        return scrollbarTrackY() + (maxScroll <= 0 ? 0 : Math.round((float) scrollOffset / maxScroll * travel));
    }

    /**
     * Four one-pixel fills along the inside of the rectangle; the bottom and right edges fall on
     * its last row and column.
     */
    private static void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
        context.method_25294(x, y, x + width, y + 1, color);
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        context.method_25294(x, y, x + 1, y + height, color);
        context.method_25294(x + width - 1, y, x + width, y + height, color);
    }
}
