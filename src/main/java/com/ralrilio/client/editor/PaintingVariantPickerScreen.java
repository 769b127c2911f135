/*
 * Lists the entries of the client world's painting variant registry as a sorted, scrollable list
 * and passes the clicked entry's id to a callback before returning to the parent editor screen.
 * The list is loaded once in the constructor. Init and layout compute the panel, list and footer
 * rectangles into fields that the render, click, scroll and drag handlers all read. Scroll state
 * is a pixel offset bounded by maxScroll; the scrollbar thumb's size and position are derived from
 * it, and dragging maps the thumb's top back to an offset. Mouse input goes through the adaptive
 * helpers first so it matches the drawing coordinates.
 */
package com.ralrilio.client.editor;

import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_11909;
import net.minecraft.class_1535;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class PaintingVariantPickerScreen extends RalriLioAdaptiveScreen
{
    private static final int MIN_LAYOUT_WIDTH = 310;
    private static final int MIN_LAYOUT_HEIGHT = 300;
    /**
     * Rows are uniform, so click hit-testing, wheel steps, maxScroll and the draw loop all divide
     * or multiply by this one value.
     */
    private static final int ROW_HEIGHT = 21;
    private static final int PADDING = 10;
    private static final int FOOTER_HEIGHT = 20;
    private static final int SCROLLBAR_WIDTH = 5;

    private final RalriLioEditorScreen parent;
    private final class_2960 selectedVariantId;
    private final Consumer<class_2960> onSelect;
    /**
     * Sorted and immutable from construction on; a row index from drawing or clicking maps
     * straight into it.
     */
    private final List<Variant> variants;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int contentPadding;
    private int footerHeight;
    /**
     * Pixels scrolled from the top of the list, kept within 0..maxScroll.
     */
    private int scrollOffset;
    private int maxScroll;
    private boolean scrollbarDragging;
    /**
     * Distance from the thumb's top to the grab point, kept for the whole drag so the thumb does
     * not jump under the cursor.
     */
    private int scrollbarDragOffset;

    public PaintingVariantPickerScreen(
        RalriLioEditorScreen parent,
        class_2960 selectedVariantId,
        Consumer<class_2960> onSelect)
    {
        super(class_2561.method_43470("Choose Painting"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
        this.selectedVariantId = selectedVariantId;
        this.onSelect = onSelect;
        // Loaded only here, so the list does not change while the screen is open; it is empty when
        // no world is loaded.
        this.variants = loadVariants();
    }

    @Override
    protected void method_25426()
    {
        // Layout reads the screen size, so it runs after the adaptive sizing and before the button
        // is placed from its results.
        applyAdaptiveLayoutSize();
        layout();

        // Clearing children first stops a second Cancel button from being added when init runs
        // again, for example on resize.
        method_37067();
        // The button is at most 66 wide, shrinks to the panel's inner width and never drops below
        // 1.
        int closeWidth = Math.max(1, Math.min(66, Math.max(1, panelWidth - contentPadding * 2)));
        int closeX = Math.max(panelX, panelX + panelWidth - contentPadding - closeWidth);
        int closeY = Math.max(panelY, panelY + panelHeight - contentPadding - footerHeight);
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Cancel"),
                button -> this.method_25419())
            .method_46434(closeX, closeY, closeWidth, footerHeight)
            .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta)
    {
        renderAdaptive(context, mouseX, mouseY, delta, (ctx, mx, my, dt) ->
        {
            ctx.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, EditorColors.PANEL_BORDER);
            ctx.method_25294(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, EditorColors.PANEL_BG_SOLID);

            String title = field_22793.method_27523(method_25440().getString(), Math.max(1, panelWidth - contentPadding * 2));
            ctx.method_27534(field_22793, class_2561.method_43470(title), panelX + panelWidth / 2, panelY + contentPadding, EditorColors.TEXT_PRIMARY);

            // Placed one font height plus 5 below the title; layout reserves two font heights plus
            // 12 above the list for these two lines.
            String help = field_22793.method_27523("Choose the artwork for this NPC.", Math.max(1, listWidth));
            ctx.method_27535(field_22793, class_2561.method_43470(help), listX, panelY + contentPadding + field_22793.field_2000 + 5, EditorColors.TEXT_MUTED);

            drawVariants(ctx, mx, my);
            // Called last, so widgets such as the Cancel button are drawn over the panel.
            super.method_25394(ctx, mx, my, dt);
        });
    }

    /**
     * Left with an empty body, so no default background is drawn under the panel.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta)
    {
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick)
    {
        click = adaptiveClick(click);

        // The scrollbar lies inside the list rectangle, so it must be tested before the list or a
        // click on it would pick a row.
        if (click.method_74245() == 0 && isOverScrollbar(click.comp_4798(), click.comp_4799()))
        {
            int thumbY = scrollbarThumbY();
            int thumbHeight = scrollbarThumbHeight();
            scrollbarDragging = true;
            // Grabbing the thumb keeps the grab point; clicking the bare track centres the thumb
            // on the cursor instead.
            if (click.comp_4799() >= thumbY && click.comp_4799() < thumbY + thumbHeight)
            {
                scrollbarDragOffset = class_3532.method_15340((int) click.comp_4799() - thumbY, 0, Math.max(0, thumbHeight - 1));
            }
            else
            {
                scrollbarDragOffset = thumbHeight / 2;
            }

            setScrollOffsetFromThumbTop((int) click.comp_4799() - scrollbarDragOffset);
            return true;
        }

        if (click.method_74245() == 0 && isOverList(click.comp_4798(), click.comp_4799()))
        {
            // Example: listY 90, scrollOffset 30, click at y 105 gives (105 - 90 + 30) / 21 = 2,
            // the third variant.
            int index = (int) ((click.comp_4799() - listY + scrollOffset) / ROW_HEIGHT);
            // A click below the last row of a short list selects nothing and falls through to the
            // default handling.
            if (index >= 0 && index < variants.size())
            {
                Variant variant = variants.get(index);
                if (onSelect != null)
                {
                    onSelect.accept(variant.id());
                }
                method_25419();
                return true;
            }
        }

        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount)
    {
        mouseX = adaptiveMouse(mouseX);
        mouseY = adaptiveMouse(mouseY);

        if (isOverList(mouseX, mouseY))
        {
            // One wheel notch moves one row; positive amounts scroll up. The int cast truncates,
            // so 0.5 moves 10 pixels, not 10.5.
            scrollOffset = class_3532.method_15340(scrollOffset - (int) (verticalAmount * ROW_HEIGHT), 0, maxScroll);
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25406(class_11909 click)
    {
        click = adaptiveClick(click);

        // Only ends a drag; other releases still reach the default handler.
        if (scrollbarDragging && click.method_74245() == 0)
        {
            scrollbarDragging = false;
            return true;
        }

        return super.method_25406(click);
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY)
    {
        click = adaptiveClick(click);

        if (scrollbarDragging)
        {
            // Uses the absolute cursor position rather than the deltas, so the thumb follows the
            // pointer exactly.
            setScrollOffsetFromThumbTop((int) click.comp_4799() - scrollbarDragOffset);
            return true;
        }

        return super.method_25403(click, adaptiveDelta(deltaX), adaptiveDelta(deltaY));
    }

    @Override
    public void method_25419()
    {
        // Cleared so a drag left open cannot continue if this screen object is shown again.
        scrollbarDragging = false;
        if (field_22787 != null)
        {
            field_22787.method_1507(parent);
        }
    }

    private void layout()
    {
        // Example for 854x480 with font height 9: margin 40, panel 360x380 at (247, 50), padding
        // 10, footer 20, footerY 400, listY 90, listHeight 306.
        int outerMargin = Math.min(40, Math.max(3, Math.min(field_22789, field_22790) / 12));
        panelWidth = Math.max(1, Math.min(360, field_22789 - outerMargin * 2));
        panelHeight = Math.max(1, Math.min(380, field_22790 - outerMargin * 2));
        panelX = (field_22789 - panelWidth) / 2;
        panelY = (field_22790 - panelHeight) / 2;
        contentPadding = Math.max(1, Math.min(PADDING, Math.min(panelWidth, panelHeight) / 12));
        footerHeight = Math.max(1, Math.min(FOOTER_HEIGHT, Math.max(1, panelHeight - contentPadding * 2)));

        int footerY = Math.max(panelY, panelY + panelHeight - contentPadding - footerHeight);
        listX = panelX + contentPadding;
        listWidth = Math.max(1, panelWidth - contentPadding * 2);
        int desiredListY = panelY + contentPadding + field_22793.field_2000 * 2 + 12;
        // Clamped between panelY and footerY - 1 so that on a tiny panel the list still starts
        // above the footer.
        listY = Math.max(panelY, Math.min(desiredListY, Math.max(panelY, footerY - 1)));
        listHeight = Math.max(1, footerY - listY - 4);

        // With 50 variants and the example height, maxScroll is 50 * 21 - 306 = 744.
        maxScroll = Math.max(0, variants.size() * ROW_HEIGHT - listHeight);
        // Re-clamped because a resize can shrink maxScroll below the current offset.
        scrollOffset = class_3532.method_15340(scrollOffset, 0, maxScroll);
    }

    private void drawVariants(class_332 context, int mouseX, int mouseY)
    {
        int endY = listY + listHeight;
        context.method_25294(listX, listY, listX + listWidth, endY, EditorColors.CONTROL_BG);

        // Example: scrollOffset 50 gives startIndex 2, drawn from listY - 8 so that row is partly
        // hidden above.
        int startIndex = scrollOffset / ROW_HEIGHT;
        int startY = listY - (scrollOffset % ROW_HEIGHT);
        int clipLeft = listX + 1;
        int clipRight = Math.max(clipLeft + 1, listX + listWidth - 1);
        int clipTop = listY + 1;
        int clipBottom = Math.max(clipTop + 1, endY - 1);
        // Clips to inside the 1-pixel border so partly visible rows are cut off at the list edges.
        context.method_44379(clipLeft, clipTop, clipRight, clipBottom);

        // The finally block removes the clip even if drawing a row throws.
        try
        {
            for (int index = startIndex; index < variants.size(); index++)
            {
                int rowY = startY + (index - startIndex) * ROW_HEIGHT;
                if (rowY >= endY)
                {
                    break;
                }
                if (rowY + ROW_HEIGHT <= listY)
                {
                    continue;
                }

                Variant variant = variants.get(index);
                boolean hovered = mouseX >= listX && mouseX < listX + listWidth && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT;
                boolean selected = variant.id().equals(selectedVariantId);
                // Selection wins over hover.
                int rowColor = selected ? EditorColors.ACCENT_FILL : hovered ? EditorColors.CONTROL_BG_ACTIVE : EditorColors.CONTROL_BG;
                context.method_25294(listX + 1, rowY, listX + listWidth - 1, Math.min(rowY + ROW_HEIGHT - 1, endY), rowColor);

                // The preview is up to 38 wide and drawn only when at least 12 fits and a parent
                // exists; the label then starts after it.
                int previewWidth = Math.min(38, Math.max(0, listWidth - 10));
                int labelX = listX + 4;
                if (previewWidth >= 12 && parent != null)
                {
                    int previewX = listX + 3;
                    parent.drawPaintingVariantPreview(context, variant.id(), previewX, rowY + 2, previewWidth, 17);
                    labelX = previewX + previewWidth + 5;
                }

                String dimensions = variant.width() + " x " + variant.height();
                // Dimensions are right-aligned, moved left of the scrollbar whenever it is shown.
                int dimensionsRight = maxScroll > 0 ? scrollbarX() - 4 : listX + listWidth - 7;
                int dimensionsX = dimensionsRight - field_22793.method_1727(dimensions);
                int labelWidth = Math.max(1, dimensionsX - labelX - 4);
                String label = field_22793.method_27523(variant.label(), labelWidth);
                context.method_27535(field_22793, class_2561.method_43470(label), labelX, rowY + (ROW_HEIGHT - field_22793.field_2000) / 2, EditorColors.TEXT_PRIMARY);
                // Dimensions are skipped when the row is too narrow to fit them right of the
                // label.
                if (dimensionsX > labelX)
                {
                    context.method_27535(field_22793, class_2561.method_43470(dimensions), dimensionsX, rowY + (ROW_HEIGHT - field_22793.field_2000) / 2, EditorColors.TEXT_MUTED);
                }
            }
        }
        finally
        {
            context.method_44380();
        }

        drawBorder(context, listX, listY, listWidth, listHeight, EditorColors.CONTROL_BORDER);
        // The scrollbar is drawn only when there is something to scroll.
        if (maxScroll > 0 && listHeight > 2)
        {
            int scrollbarX = scrollbarX();
            context.method_25294(scrollbarX, listY + 1, scrollbarX + SCROLLBAR_WIDTH, endY - 1, EditorColors.SURFACE_PANEL_ALT);
            context.method_25294(scrollbarX, scrollbarThumbY(), scrollbarX + SCROLLBAR_WIDTH, scrollbarThumbY() + scrollbarThumbHeight(), EditorColors.CONTROL_BORDER_ACTIVE);
        }
    }

    private static List<Variant> loadVariants()
    {
        class_310 client = class_310.method_1551();
        // Returns an empty list when there is no client or no world.
        if (client == null || client.field_1687 == null)
        {
            return List.of();
        }

        class_2378<class_1535> registry = client.field_1687.method_30349()
            .method_46759(class_7924.field_41209)
            .orElse(null);
        if (registry == null)
        {
            return List.of();
        }

        List<Variant> options = new ArrayList<>();
        for (class_5321<class_1535> key : registry.method_42021())
        {
            class_2960 id = key.method_29177();
            class_1535 variant = registry.method_29107(key);
            // Entries with a null id or value are skipped rather than shown.
            if (id != null && variant != null)
            {
                options.add(new Variant(id, formatLabel(id), variant.comp_2670(), variant.comp_2671()));
            }
        }

        // Equal labels are ordered by id so the list order is stable.
        options.sort(Comparator
            .comparing(Variant::label, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(item -> item.id().toString(), String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(options);
    }

    private static String formatLabel(class_2960 id)
    {
        String path = id != null ? id.method_12832() : "painting";
        StringBuilder label = new StringBuilder();
        // Splits the id path on runs of underscores, hyphens and slashes and capitalises each
        // part: "burning_skull" becomes "Burning Skull".
        for (String part : path.split("[_\\-/]+"))
        {
            // A leading separator yields an empty first part, which is skipped here.
            if (part == null || part.isBlank())
            {
                continue;
            }
            if (!label.isEmpty())
            {
                label.append(' ');
            }
            label.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        // Falls back to the raw path when no part survives, for example a path of only separators.
        return label.isEmpty() ? path : label.toString();
    }

    private boolean isOverList(double mouseX, double mouseY)
    {
        return mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listY + listHeight;
    }

    private boolean isOverScrollbar(double mouseX, double mouseY)
    {
        // Reports false whenever the list cannot scroll, so clicks there reach the list instead.
        return maxScroll > 0
            && mouseX >= scrollbarX() && mouseX < scrollbarX() + SCROLLBAR_WIDTH
            && mouseY >= listY && mouseY < listY + listHeight;
    }

    private int scrollbarX()
    {
        // The bar sits against the right border with a 1-pixel gap; the minimum of 1 keeps it
        // inside on very narrow lists.
        return listX + Math.max(1, listWidth - SCROLLBAR_WIDTH - 1);
    }

    private int scrollbarThumbHeight()
    {
        if (maxScroll <= 0 || listHeight <= 0)
        {
            return listHeight;
        }

        // Thumb height is the visible share of the content, at least 16: 306 * 306 / 1050 gives
        // 89.
        return Math.min(listHeight, Math.max(16, Math.round(listHeight * ((float) listHeight / (listHeight + maxScroll)))));
    }

    private int scrollbarThumbY()
    {
        int thumbHeight = scrollbarThumbHeight();
        int travel = Math.max(0, listHeight - thumbHeight);
        if (maxScroll <= 0 || travel == 0)
        {
            return listY;
        }

        // Example: travel 306 - 89 = 217 and scrollOffset 372 of 744 put the thumb 109 below listY
        // after rounding.
        return listY + Math.round(travel * ((float) scrollOffset / maxScroll));
    }

    /**
     * Inverse of scrollbarThumbY: the thumb's top is clamped to its track and its fraction of the
     * track is scaled to maxScroll, so a top at listY + 217 gives 744.
     */
    private void setScrollOffsetFromThumbTop(int thumbTop)
    {
        int thumbHeight = scrollbarThumbHeight();
        int travel = listHeight - thumbHeight;
        if (maxScroll <= 0 || travel <= 0)
        {
            scrollOffset = 0;
            return;
        }

        int clampedTop = class_3532.method_15340(thumbTop, listY, listY + travel);
        float progress = (float) (clampedTop - listY) / travel;
        scrollOffset = class_3532.method_15340(Math.round(progress * maxScroll), 0, maxScroll);
    }

    /**
     * Draws four 1-pixel edges inside the rectangle, not around it.
     */
    private static void drawBorder(class_332 context, int x, int y, int width, int height, int color)
    {
        context.method_25294(x, y, x + width, y + 1, color);
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        context.method_25294(x, y, x + 1, y + height, color);
        context.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Width and height come from the registry entry and are shown as "W x H".
     */
    private record Variant(class_2960 id, String label, int width, int height)
    {
    }
}
