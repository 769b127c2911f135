/*
 * Shows a centred confirmation card with a message, an optional scrollable list of detail lines
 * and a cancel/confirm button pair, and delivers the choice to a Boolean callback only after a
 * closing animation ends. method_25426 builds a Layout through buildLayout, which also fits the
 * text and sets detailMaxScroll. Drawing and the wheel, click and drag handlers all read that
 * Layout and the shared scroll fields. Closing is split in two: startModalClose records the
 * pending result and disables the buttons, and finishModalClose, reached from renderScaled once
 * the popup is no longer visible, runs the callback once and passes parent to
 * field_22787.method_1507. Mouse input is converted with the adaptive helpers before any hit test.
 */
package com.ralrilio.client.preset;

import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.wsmoothie.WSmoothieAnimations;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_6382;
import org.lwjgl.glfw.GLFW;

/**
 * MIN_LAYOUT_WIDTH and MIN_LAYOUT_HEIGHT go to the base constructor, and every input handler
 * passes its coordinates through adaptiveMouse, adaptiveClick or adaptiveDelta, so all geometry
 * below is in the same space as the Layout.
 */
public class NpcPresetConfirmScreen extends RalriLioAdaptiveScreen {
    private static final int MIN_LAYOUT_WIDTH = 320;
    private static final int MIN_LAYOUT_HEIGHT = 220;
    private static final int PANEL_BG_TOP = 0xEE11151A;
    private static final int PANEL_BG_BOTTOM = 0xE60B0D10;
    private static final int PANEL_BORDER = 0xFF5A5F66;
    /**
     * Not final, unlike the other colours: this one, TEXT_PRIMARY and CONTROL_BORDER_ACTIVE are
     * copied again from EditorColors on every render, so they follow any later change to those
     * values.
     */
    private static int SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
    private static int TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    private static final int TEXT_MUTED = 0xFF9AA3AD;
    private static final int CONTROL_BG = 0xFF0D1015;
    private static final int CONTROL_BG_ACTIVE = 0xFF121A24;
    private static final int CONTROL_BORDER = 0xFF4C525A;
    private static final int CONTROL_BORDER_HOVER = 0xFF6B7480;
    private static int CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;
    private static final int CONTROL_DELETE_BG = 0xFF2C1114;
    private static final int CONTROL_DELETE_BG_HOVER = 0xFF35171B;
    private static final int CONTROL_DELETE_BORDER = 0xFFD14B4B;
    private static final int CONTROL_DELETE_BORDER_HOVER = 0xFFFF6A6A;
    /**
     * The card width is clamped between these two, except that on a narrow screen the lower bound
     * still wins, so the card is never narrower than 260 even if that exceeds the screen width
     * minus padding.
     */
    private static final int MODAL_MIN_WIDTH = 260;
    private static final int MODAL_MAX_WIDTH = 420;
    private static final int SCREEN_PADDING = 16;
    private static final int MODAL_PADDING = 12;
    private static final int BADGE_HEIGHT = 18;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_MIN_WIDTH = 86;
    private static final int BUTTON_GAP = 8;
    private static final int HEADER_MESSAGE_GAP = 6;
    private static final int MESSAGE_LIST_GAP = 10;
    private static final int LIST_HEADER_GAP = 4;
    private static final int LIST_BUTTON_GAP = 12;
    private static final int LIST_INNER_PADDING = 8;
    private static final int LIST_LINE_GAP = 2;
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SCROLLBAR_GAP = 4;

    private final class_437 parent;
    private final class_2561 message;
    private final class_2561 confirmLabel;
    private final class_2561 cancelLabel;
    private final Consumer<Boolean> onResult;
    private final List<String> detailLines;
    private StyledActionButton confirmButton;
    private StyledActionButton cancelButton;
    /**
     * One entry per detail line, each passed through the font's method_27523 with the list width,
     * so the list always has exactly as many rows as detailLines.
     */
    private List<String> formattedDetailLines = List.of();

    private Layout layout;
    private String messageLine = "";
    private String headerLabel = "";
    private String badgeLabel = "";
    /**
     * Pixel offset into the detail list, kept in 0..detailMaxScroll; a detailMaxScroll of 0
     * disables the scrollbar, wheel and drag handling.
     */
    private int detailScrollOffset;
    private int detailMaxScroll;
    /**
     * Drags are measured from the mouse Y and offset captured at press time, so each drag event
     * recomputes from the start instead of accumulating rounding.
     */
    private boolean draggingScrollbar;
    private double dragStartMouseY;
    private int dragStartScrollOffset;
    /**
     * modalVisualT is advanced every frame toward open or closed; modalClosing is set once and
     * never cleared; modalCloseFinished makes the callback run at most once; a null
     * modalPendingResult means the screen was dismissed without an answer.
     */
    private float modalVisualT;
    private long modalLastFrameNs;
    private boolean modalClosing;
    private boolean modalCloseFinished;
    private Boolean modalPendingResult;

    /**
     * Called at the start of each render so the three non-final colours are current before
     * anything is drawn.
     */
    private static void syncRuntimeThemeColors() {
        SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
        TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
        CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;
    }

    /**
     * Delegates with an empty detail list, so no badge, list header or scrollbar appears.
     */
    public NpcPresetConfirmScreen(class_437 parent, class_2561 message, class_2561 confirmLabel, class_2561 cancelLabel, Consumer<Boolean> onResult) {
        this(parent, message, confirmLabel, cancelLabel, onResult, List.of());
    }

    /**
     * A null detail list becomes empty; a non-null list is copied with List.copyOf, which throws
     * NullPointerException if any element is null.
     */
    public NpcPresetConfirmScreen(class_437 parent, class_2561 message, class_2561 confirmLabel, class_2561 cancelLabel, Consumer<Boolean> onResult, List<String> detailLines) {
        super(class_2561.method_43470("Confirm"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.cancelLabel = cancelLabel;
        this.onResult = onResult;
        this.detailLines = detailLines != null ? List.copyOf(detailLines) : List.of();
    }

    @Override
    protected void method_25426() {
        // Runs before buildLayout, which reads field_22789 and field_22790 for sizing and
        // centring.
        applyAdaptiveLayoutSize();
        method_37067();
        layout = buildLayout();
        // The rebuild may shrink detailMaxScroll, so the kept offset is clamped again; for example
        // an offset of 40 with a new maximum of 12 becomes 12.
        detailScrollOffset = class_3532.method_15340(detailScrollOffset, 0, detailMaxScroll);
        // Buttons are recreated at the new Layout positions each time; confirm takes the DELETE
        // style when its label contains "delete" in any letter case.
        confirmButton = new StyledActionButton(
                layout.confirmButtonX(),
                layout.buttonY(),
                layout.confirmButtonWidth(),
                BUTTON_HEIGHT,
                confirmLabel,
                button -> closeWith(true),
                isDestructiveAction() ? StyledActionButtonStyle.DELETE : StyledActionButtonStyle.NEUTRAL
        );
        cancelButton = new StyledActionButton(
                layout.cancelButtonX(),
                layout.buttonY(),
                layout.cancelButtonWidth(),
                BUTTON_HEIGHT,
                cancelLabel,
                button -> closeWith(false),
                StyledActionButtonStyle.NEUTRAL
        );
        method_37063(cancelButton);
        method_37063(confirmButton);
        method_48265(confirmButton);
        method_25395(confirmButton);
    }

    // The modal draws no background, darkening or blur of its own.
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
    }

    /**
     * Overridden with an empty body, so the inherited behaviour for this step is skipped as well.
     */
    @Override
    public void method_52752(class_332 context) {
    }

    @Override
    public void method_48267() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Colours are refreshed before renderAdaptive calls renderScaled, so both the card and the
        // buttons use the same values this frame.
        syncRuntimeThemeColors();
        renderAdaptive(context, mouseX, mouseY, delta, this::renderScaled);
    }

    private void renderScaled(class_332 context, int mouseX, int mouseY, float delta) {
        // The animation advances even when there is no layout yet, keeping the frame-time
        // bookkeeping continuous.
        advanceModalAnimation();
        if (layout == null) {
            return;
        }
        // Passing !modalClosing asks about the opening curve while open and the collapsing curve
        // while closing; once a closing popup is no longer visible, the close is completed here
        // without drawing.
        boolean visible = WSmoothieAnimations.popupVisible(modalVisualT, !modalClosing);
        if (!visible) {
            if (modalClosing) {
                finishModalClose();
            }
            return;
        }
        int popupMode = WSmoothieAnimations.beginPopup(context, modalVisualT, layout.cardX(), layout.cardY(), layout.cardWidth(), layout.cardHeight());
        if (popupMode == WSmoothieAnimations.POPUP_MODE_SKIP) {
            return;
        }
        // endPopup runs in finally so whatever beginPopup set up for this popupMode is undone even
        // if drawing throws.
        try {
            drawModal(context);
            super.method_25394(context, mouseX, mouseY, delta);
        } finally {
            WSmoothieAnimations.endPopup(context, popupMode);
        }
        // finishModalClose guards itself with modalCloseFinished, so reaching it from here and
        // from the earlier branch still runs the callback and parent hand-off once.
        if (modalClosing && !WSmoothieAnimations.popupVisible(modalVisualT, false)) {
            finishModalClose();
        }
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // While closing, every key is consumed so nothing reaches the disabled buttons or the base
        // screen.
        if (modalClosing) {
            return true;
        }
        // Either Enter key confirms no matter which button has focus; all other keys go to the
        // base handler.
        if (input.comp_4795() != GLFW.GLFW_KEY_ENTER && input.comp_4795() != GLFW.GLFW_KEY_KP_ENTER) {
            return super.method_25404(input);
        }
        closeWith(true);
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = adaptiveMouse(mouseX);
        mouseY = adaptiveMouse(mouseY);
        if (modalClosing) {
            return true;
        }
        // Only a scrollable list under the pointer takes the wheel. A positive amount lowers the
        // offset: with a line height of 11, one notch of +1.0 moves 11 pixels up, and +0.04 rounds
        // to 0 but is forced to a 1-pixel step.
        if (layout != null
                && detailMaxScroll > 0
                && isWithinRect(mouseX, mouseY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
            detailScrollOffset = class_3532.method_15340(
                    detailScrollOffset - resolveWheelDelta(verticalAmount, layout.lineHeight()),
                    0,
                    detailMaxScroll
            );
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        click = adaptiveClick(click);
        if (modalClosing) {
            return true;
        }
        // Only button 0 can grab the scrollbar, and only when the list can scroll.
        if (click.method_74245() == 0
                && layout != null
                && detailMaxScroll > 0) {
            double mouseX = click.comp_4798();
            double mouseY = click.comp_4799();
            // The track sits inside the list's right padding; the hit area is SCROLLBAR_WIDTH +
            // SCROLLBAR_GAP wide, so it reaches 4 pixels past the drawn track into the padding,
            // making the thin bar easier to hit.
            int trackX = layout.listX() + layout.listWidth() - LIST_INNER_PADDING - SCROLLBAR_WIDTH;
            int trackY = layout.listY() + LIST_INNER_PADDING;
            int trackHeight = Math.max(0, layout.listHeight() - LIST_INNER_PADDING * 2);
            if (trackHeight > 0
                    && mouseX >= trackX
                    && mouseX < trackX + SCROLLBAR_WIDTH + SCROLLBAR_GAP
                    && mouseY >= trackY
                    && mouseY < trackY + trackHeight) {
                int thumbHeight = getScrollbarThumbHeight(trackHeight, detailContentHeight());
                int thumbY = getScrollbarThumbY(trackY, trackHeight, detailScrollOffset, detailMaxScroll, thumbHeight);
                // Pressing on the thumb starts a drag from the current offset without moving it.
                if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                    draggingScrollbar = true;
                    dragStartMouseY = mouseY;
                    dragStartScrollOffset = detailScrollOffset;
                } else {
                    // A click on the bare track centres the thumb on the pointer, then starts a
                    // drag from there. With trackY 100, trackHeight 80, thumbHeight 20 and mouseY
                    // 150, the ratio is (150-100-10)/60 ≈ 0.667, so a maximum scroll of 90 gives
                    // an offset of 60.
                    float ratio = (float) ((mouseY - trackY - (thumbHeight / 2.0)) / Math.max(1, trackHeight - thumbHeight));
                    detailScrollOffset = class_3532.method_15340(Math.round(ratio * detailMaxScroll), 0, detailMaxScroll);
                    draggingScrollbar = true;
                    dragStartMouseY = mouseY;
                    dragStartScrollOffset = detailScrollOffset;
                }
                return true;
            }
        }
        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        click = adaptiveClick(click);
        deltaX = adaptiveDelta(deltaX);
        deltaY = adaptiveDelta(deltaY);
        if (modalClosing) {
            return true;
        }
        // The drag maps mouse travel to scroll in the same proportion as the thumb: with a thumb
        // travel of 60 and a maximum of 90, moving 20 pixels down adds 30 to the offset captured
        // at press time.
        if (draggingScrollbar && click.method_74245() == 0 && layout != null && detailMaxScroll > 0) {
            int trackHeight = Math.max(0, layout.listHeight() - LIST_INNER_PADDING * 2);
            int thumbHeight = getScrollbarThumbHeight(trackHeight, detailContentHeight());
            int thumbTravel = Math.max(1, trackHeight - thumbHeight);
            double mouseY = click.comp_4799();
            double mouseDelta = mouseY - dragStartMouseY;
            int scrollDelta = Math.round((float) (mouseDelta / thumbTravel) * detailMaxScroll);
            detailScrollOffset = class_3532.method_15340(dragStartScrollOffset + scrollDelta, 0, detailMaxScroll);
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        click = adaptiveClick(click);
        // Releasing button 0 ends a scrollbar drag and is consumed; other releases reach the base
        // handler.
        if (click.method_74245() == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Dismissing this way leaves the pending result null, so finishModalClose skips onResult but
     * still passes parent on.
     */
    @Override
    public void method_25419() {
        startModalClose(null);
    }

    private void closeWith(boolean confirmed) {
        startModalClose(confirmed);
    }

    /**
     * Only the first request counts; any later Enter, click or dismissal during the animation is
     * ignored, so the first answer wins.
     */
    private void startModalClose(Boolean result) {
        if (modalClosing) {
            return;
        }
        modalPendingResult = result;
        modalClosing = true;
        draggingScrollbar = false;
        // Freeze interaction while the modal collapses so stray clicks cannot
        // trigger the buttons again mid-animation.
        if (confirmButton != null) {
            confirmButton.field_22763 = false;
        }
        if (cancelButton != null) {
            cancelButton.field_22763 = false;
        }
    }

    /**
     * Runs from renderScaled after the collapse animation. The callback runs before parent is
     * passed to field_22787.method_1507, and only when a result was recorded.
     */
    private void finishModalClose() {
        if (modalCloseFinished) {
            return;
        }
        modalCloseFinished = true;
        if (modalPendingResult != null && onResult != null) {
            onResult.accept(modalPendingResult);
        }
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    private void advanceModalAnimation() {
        long nowNs = System.nanoTime();
        // The first frame assumes 0.016 s. Later gaps are capped at 0.1 s, so a 250 ms stall
        // advances the animation as if 100 ms had passed instead of jumping straight to the end.
        float dtSec = modalLastFrameNs == 0L ? 0.016f : Math.min(0.1f, (nowNs - modalLastFrameNs) / 1_000_000_000f);
        modalLastFrameNs = nowNs;
        modalVisualT = WSmoothieAnimations.advancePopupVisualT(modalVisualT, !modalClosing, dtSec);
    }

    private void drawModal(class_332 context) {
        if (layout == null) {
            return;
        }

        // Drawn back to front: card, header, badge, message, then the list, so later parts sit on
        // top of the card.
        new Panel(layout.cardX(), layout.cardY(), layout.cardWidth(), layout.cardHeight())
                .drawCard(context, PANEL_BG_TOP, PANEL_BG_BOTTOM, PANEL_BORDER);

        context.method_27535(field_22793, class_2561.method_43470(headerLabel), layout.contentX(), layout.headerY(), SECTION_TEXT_COLOR);

        if (!badgeLabel.isBlank()) {
            drawBadge(context, layout.badgeX(), layout.badgeY(), layout.badgeWidth(), BADGE_HEIGHT, badgeLabel, SECTION_TEXT_COLOR);
        }

        context.method_27535(field_22793, class_2561.method_43470(messageLine), layout.contentX(), layout.messageY(), TEXT_PRIMARY);

        if (!formattedDetailLines.isEmpty()) {
            context.method_27535(field_22793, class_2561.method_43470("Targets"), layout.contentX(), layout.listHeaderY(), SECTION_TEXT_COLOR);

            context.method_25294(
                    layout.listX(),
                    layout.listY(),
                    layout.listX() + layout.listWidth(),
                    layout.listY() + layout.listHeight(),
                    CONTROL_BG
            );
            drawRectangleBorder(context, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), CONTROL_BORDER);

            int clipLeft = layout.listX() + LIST_INNER_PADDING;
            int clipTop = layout.listY() + LIST_INNER_PADDING;
            // When the list scrolls, an extra LIST_INNER_PADDING is kept free on the right,
            // matching the 4-pixel bar plus its 4-pixel gap, so text does not run under the
            // scrollbar.
            int clipRight = layout.listX() + layout.listWidth() - LIST_INNER_PADDING - (detailMaxScroll > 0 ? LIST_INNER_PADDING : 0);
            int clipBottom = layout.listY() + layout.listHeight() - LIST_INNER_PADDING;
            if (clipRight > clipLeft && clipBottom > clipTop) {
                context.method_44379(clipLeft, clipTop, clipRight, clipBottom);
                try {
                    // Rows start above clipTop by the scroll offset. Rows outside the clip are
                    // skipped, but drawY still advances so later rows keep their positions. With
                    // an offset of 22, a line height of 11 and a font height of 9, the first two
                    // rows are skipped and the third lands exactly at clipTop.
                    int drawY = clipTop - detailScrollOffset;
                    for (String line : formattedDetailLines) {
                        if (drawY + field_22793.field_2000 < clipTop || drawY > clipBottom) {
                            drawY += layout.lineHeight();
                            continue;
                        }
                        context.method_27535(field_22793, class_2561.method_43470(line), clipLeft, drawY, TEXT_PRIMARY);
                        drawY += layout.lineHeight();
                    }
                } finally {
                    // The matching method_44380 sits in finally so the method_44379 call above is
                    // always paired, even if drawing a row throws.
                    context.method_44380();
                }
            }

            if (detailMaxScroll > 0) {
                drawScrollbar(
                        context,
                        layout.listX() + layout.listWidth() - LIST_INNER_PADDING - SCROLLBAR_WIDTH,
                        layout.listY() + LIST_INNER_PADDING,
                        SCROLLBAR_WIDTH,
                        Math.max(0, layout.listHeight() - LIST_INNER_PADDING * 2),
                        detailContentHeight(),
                        detailScrollOffset,
                        detailMaxScroll
                );
            }
        }
    }

    /**
     * Besides returning the Layout, this sets headerLabel, badgeLabel, messageLine,
     * formattedDetailLines and detailMaxScroll, so it must run before any drawing or scrolling
     * uses them.
     */
    private Layout buildLayout() {
        headerLabel = buildHeaderLabel();
        badgeLabel = buildBadgeLabel();

        int maxModalWidth = Math.max(MODAL_MIN_WIDTH, Math.min(MODAL_MAX_WIDTH, field_22789 - SCREEN_PADDING * 2));
        // Button width is the label width plus 22, with a floor of 86, so a 50-pixel label still
        // gets an 86-pixel button.
        int confirmButtonWidth = Math.max(BUTTON_MIN_WIDTH, field_22793.method_27525(confirmLabel) + 22);
        int cancelButtonWidth = Math.max(BUTTON_MIN_WIDTH, field_22793.method_27525(cancelLabel) + 22);
        int badgeWidth = badgeLabel.isBlank() ? 0 : Math.max(62, field_22793.method_1727(badgeLabel) + 14);
        int buttonRowWidth = cancelButtonWidth + BUTTON_GAP + confirmButtonWidth;

        // Desired content width is the largest of 200, the message, the widest raw detail line
        // plus list padding, the button row, and the header plus badge plus 12. For example, two
        // 86-pixel buttons give a 180-pixel row, so a 300-pixel message sets the width and the
        // card becomes 324 if the screen allows.
        int desiredContentWidth = Math.max(200, field_22793.method_1727(message.getString()));
        if (!detailLines.isEmpty()) {
            desiredContentWidth = Math.max(desiredContentWidth, getMaxDetailWidth() + LIST_INNER_PADDING * 2);
        }
        desiredContentWidth = Math.max(desiredContentWidth, buttonRowWidth);
        desiredContentWidth = Math.max(desiredContentWidth, field_22793.method_1727(headerLabel) + Math.max(0, badgeWidth + 12));

        int cardWidth = class_3532.method_15340(desiredContentWidth + MODAL_PADDING * 2, MODAL_MIN_WIDTH, maxModalWidth);
        // Content width never drops below 140, even if the card clamp would leave less.
        int contentWidth = Math.max(140, cardWidth - MODAL_PADDING * 2);
        int listWidth = contentWidth;

        int lineHeight = field_22793.field_2000 + LIST_LINE_GAP;
        // fixedHeight is everything in the card except the list box; subtracting it and the screen
        // padding from the height gives the room the list may use.
        int headerBlockHeight = MODAL_PADDING + Math.max(field_22793.field_2000, BADGE_HEIGHT) + HEADER_MESSAGE_GAP;
        int fixedHeight = headerBlockHeight
                + field_22793.field_2000
                + (detailLines.isEmpty() ? 0 : MESSAGE_LIST_GAP + field_22793.field_2000 + LIST_HEADER_GAP)
                + LIST_BUTTON_GAP
                + BUTTON_HEIGHT
                + MODAL_PADDING;
        int maxListHeight = Math.max(0, field_22790 - SCREEN_PADDING * 2 - fixedHeight);
        messageLine = field_22793.method_27523(message.getString(), contentWidth);
        detailMaxScroll = 0;
        formattedDetailLines = buildFormattedDetailLines(Math.max(120, listWidth - LIST_INNER_PADDING * 2));
        int detailsContentHeight = detailContentHeight();
        // If the rows at full width would overflow the available height, they are fitted again to
        // a width reduced by the scrollbar and its gap, with a 100-pixel floor.
        if (!formattedDetailLines.isEmpty() && maxListHeight > 0) {
            int maxVisibleContentHeight = Math.max(lineHeight, maxListHeight - LIST_INNER_PADDING * 2);
            if (detailsContentHeight > maxVisibleContentHeight) {
                // Rewrap narrower to leave room for the scrollbar.
                formattedDetailLines = buildFormattedDetailLines(Math.max(100, listWidth - LIST_INNER_PADDING * 2 - SCROLLBAR_WIDTH - SCROLLBAR_GAP));
                detailsContentHeight = detailContentHeight();
            }
        }
        int visibleContentHeight = 0;
        if (!formattedDetailLines.isEmpty()) {
            // The visible height is at least one line even when the screen leaves no room, so a
            // very short screen still shows one row and scrolls. Twelve rows of 11 pixels against
            // an 88-pixel limit give a visible height of 88 and a maximum scroll of 44.
            int maxVisibleContentHeight = Math.max(lineHeight, maxListHeight - LIST_INNER_PADDING * 2);
            visibleContentHeight = Math.min(detailsContentHeight, maxVisibleContentHeight);
            detailMaxScroll = Math.max(0, detailsContentHeight - visibleContentHeight);
        }
        int headerRowHeight = Math.max(field_22793.field_2000, BADGE_HEIGHT);
        int detailsHeight = formattedDetailLines.isEmpty() ? 0 : visibleContentHeight + LIST_INNER_PADDING * 2;
        // Built from the same parts as fixedHeight, but with the actual list box height, so the
        // card shrinks to fit a short list.
        int cardHeight = MODAL_PADDING
                + headerRowHeight
                + HEADER_MESSAGE_GAP
                + field_22793.field_2000
                + (formattedDetailLines.isEmpty() ? 0 : MESSAGE_LIST_GAP + field_22793.field_2000 + LIST_HEADER_GAP + detailsHeight)
                + LIST_BUTTON_GAP
                + BUTTON_HEIGHT
                + MODAL_PADDING;
        int cardX = (field_22789 - cardWidth) / 2;
        int cardY = (field_22790 - cardHeight) / 2;
        int contentX = cardX + MODAL_PADDING;
        // The header text is centred vertically in a row as tall as the badge; with a font height
        // of 9 and a badge of 18 it sits 4 pixels lower.
        int headerY = cardY + MODAL_PADDING + Math.max(0, (headerRowHeight - field_22793.field_2000) / 2);
        // Zero position fields for the badge and list mean absent; drawing checks badgeLabel and
        // formattedDetailLines rather than these values.
        int badgeX = badgeWidth > 0 ? cardX + cardWidth - MODAL_PADDING - badgeWidth : 0;
        int badgeY = cardY + MODAL_PADDING + Math.max(0, (headerRowHeight - BADGE_HEIGHT) / 2);
        int messageY = cardY + MODAL_PADDING + headerRowHeight + HEADER_MESSAGE_GAP;
        int listHeaderY = formattedDetailLines.isEmpty() ? 0 : messageY + field_22793.field_2000 + MESSAGE_LIST_GAP;
        int listX = contentX;
        int listY = formattedDetailLines.isEmpty() ? 0 : listHeaderY + field_22793.field_2000 + LIST_HEADER_GAP;
        int listHeight = formattedDetailLines.isEmpty() ? 0 : detailsHeight;
        // Buttons are pinned to the card's bottom padding, with confirm at the right edge and
        // cancel immediately to its left.
        int buttonY = cardY + cardHeight - MODAL_PADDING - BUTTON_HEIGHT;
        int confirmButtonX = cardX + cardWidth - MODAL_PADDING - confirmButtonWidth;
        int cancelButtonX = confirmButtonX - BUTTON_GAP - cancelButtonWidth;

        return new Layout(
                cardX,
                cardY,
                cardWidth,
                cardHeight,
                contentX,
                headerY,
                badgeX,
                badgeY,
                badgeWidth,
                messageY,
                listHeaderY,
                listX,
                listY,
                listWidth,
                listHeight,
                buttonY,
                cancelButtonX,
                confirmButtonX,
                cancelButtonWidth,
                confirmButtonWidth,
                lineHeight
        );
    }

    /**
     * Returns an immutable list with one fitted string per detail line, or an empty list when
     * there are no details or the width is not positive.
     */
    private List<String> buildFormattedDetailLines(int maxWidth) {
        if (detailLines.isEmpty() || maxWidth <= 0) {
            return List.of();
        }

        List<String> lines = new ArrayList<>();
        for (String line : detailLines) {
            lines.add(field_22793.method_27523(line, maxWidth));
        }
        return List.copyOf(lines);
    }

    /**
     * Rows multiplied by font height plus LIST_LINE_GAP; Math.max keeps the per-row height at
     * least 1.
     */
    private int detailContentHeight() {
        return formattedDetailLines.size() * Math.max(1, field_22793.field_2000 + LIST_LINE_GAP);
    }

    /**
     * Measures the raw, unfitted lines; used only to size the card.
     */
    private int getMaxDetailWidth() {
        int max = 0;
        for (String line : detailLines) {
            max = Math.max(max, field_22793.method_1727(line));
        }
        return max;
    }

    /**
     * Uses the confirm button's text as the card title, falling back to "Confirm" when it is
     * missing or blank.
     */
    private String buildHeaderLabel() {
        String label = confirmLabel != null ? confirmLabel.getString() : "";
        return label == null || label.isBlank() ? "Confirm" : label;
    }

    /**
     * Counts raw detail lines, using the singular form only for exactly one.
     */
    private String buildBadgeLabel() {
        if (detailLines.isEmpty()) {
            return "";
        }
        int count = detailLines.size();
        return count == 1 ? "1 Target" : count + " Targets";
    }

    /**
     * A case-insensitive substring test, so "Delete all" or "UNDELETE" both select the red button
     * style.
     */
    private boolean isDestructiveAction() {
        String label = confirmLabel != null ? confirmLabel.getString() : "";
        return label != null && label.toLowerCase().contains("delete");
    }

    private void drawBadge(class_332 context, int x, int y, int width, int height, String label, int borderColor) {
        if (width <= 0 || height <= 0 || label == null || label.isBlank()) {
            return;
        }
        context.method_25294(x, y, x + width, y + height, CONTROL_BG_ACTIVE);
        drawRectangleBorder(context, x, y, width, height, borderColor);
        // The text is centred, but never closer than 3 pixels to the left edge when the label is
        // wider than the badge.
        int textX = x + Math.max(3, (width - field_22793.method_1727(label)) / 2);
        int textY = y + Math.max(0, (height - field_22793.field_2000) / 2);
        context.method_27535(field_22793, class_2561.method_43470(label), textX, textY, TEXT_PRIMARY);
    }

    /**
     * Splits both ARGB colours into four 8-bit channels, combines each pair through method_48781
     * with t clamped to 0..1, then packs them back in the same order.
     */
    private static int lerpColor(int from, int to, float t) {
        float clamped = class_3532.method_15363(t, 0f, 1f);
        int fromA = (from >>> 24) & 0xFF;
        int fromR = (from >>> 16) & 0xFF;
        int fromG = (from >>> 8) & 0xFF;
        int fromB = from & 0xFF;

        int toA = (to >>> 24) & 0xFF;
        int toR = (to >>> 16) & 0xFF;
        int toG = (to >>> 8) & 0xFF;
        int toB = to & 0xFF;

        int alpha = class_3532.method_48781(clamped, fromA, toA);
        int red = class_3532.method_48781(clamped, fromR, toR);
        int green = class_3532.method_48781(clamped, fromG, toG);
        int blue = class_3532.method_48781(clamped, fromB, toB);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Four 1-pixel strips inside the rectangle's bounds; the corner pixels are painted twice,
     * which does not matter for opaque colours.
     */
    private static void drawRectangleBorder(class_332 context, int x, int y, int width, int height, int color) {
        if (context == null || width <= 0 || height <= 0) {
            return;
        }
        int x2 = x + width;
        int y2 = y + height;
        context.method_25294(x, y, x2, y + 1, color);
        context.method_25294(x, y2 - 1, x2, y2, color);
        context.method_25294(x, y, x + 1, y2, color);
        context.method_25294(x2 - 1, y, x2, y2, color);
    }

    private void drawScrollbar(class_332 context, int x, int y, int width, int height, int contentHeight, int scrollOffset, int maxScroll) {
        // Draws nothing when there is nothing to scroll; otherwise a translucent track with the
        // thumb in CONTROL_BORDER_ACTIVE.
        if (maxScroll <= 0 || contentHeight <= height || width <= 0 || height <= 0) {
            return;
        }
        context.method_25294(x, y, x + width, y + height, 0x33000000);
        int thumbHeight = getScrollbarThumbHeight(height, contentHeight);
        int thumbY = getScrollbarThumbY(y, height, scrollOffset, maxScroll, thumbHeight);
        context.method_25294(x, thumbY, x + width, thumbY + thumbHeight, CONTROL_BORDER_ACTIVE);
    }

    /**
     * Thumb height follows the visible share of the content, with an 18-pixel floor: a 72-pixel
     * viewport over 132 pixels of content gives round(72·72/132) = 39.
     */
    private int getScrollbarThumbHeight(int viewportHeight, int contentHeight) {
        return Math.max(18, Math.round((float) viewportHeight * viewportHeight / Math.max(viewportHeight, contentHeight)));
    }

    /**
     * Maps the offset linearly onto the free travel: with a 72-pixel viewport and a 39-pixel thumb
     * the travel is 33, so offset 30 of 60 gives 16.5, rounded to 17 below the track top.
     */
    private int getScrollbarThumbY(int viewportY, int viewportHeight, int scrollOffset, int maxScroll, int thumbHeight) {
        int thumbTravel = Math.max(0, viewportHeight - thumbHeight);
        return viewportY + (maxScroll <= 0 ? 0 : Math.round((float) scrollOffset / maxScroll * thumbTravel));
    }

    /**
     * Converts wheel notches to pixels. Any non-zero amount that rounds to 0 still yields a
     * 1-pixel step in its direction, so slow high-resolution wheels always move the list.
     */
    private int resolveWheelDelta(double verticalAmount, int pixelsPerStep) {
        if (verticalAmount == 0.0) {
            return 0;
        }

        int delta = (int) Math.round(verticalAmount * pixelsPerStep);
        if (delta != 0) {
            return delta;
        }
        return verticalAmount > 0.0 ? 1 : -1;
    }

    /**
     * Half-open bounds: the right and bottom edges belong outside, so adjacent rectangles never
     * both match.
     */
    private static boolean isWithinRect(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Absolute positions and sizes from buildLayout, in the adaptive coordinate space; the list
     * fields are 0 when there are no details.
     */
    private record Layout(
            int cardX,
            int cardY,
            int cardWidth,
            int cardHeight,
            int contentX,
            int headerY,
            int badgeX,
            int badgeY,
            int badgeWidth,
            int messageY,
            int listHeaderY,
            int listX,
            int listY,
            int listWidth,
            int listHeight,
            int buttonY,
            int cancelButtonX,
            int confirmButtonX,
            int cancelButtonWidth,
            int confirmButtonWidth,
            int lineHeight
    ) {
    }

    /**
     * Fills the card one pixel row at a time, blending from the top colour to the bottom colour,
     * then adds the border.
     */
    private static final class Panel {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        private Panel(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        private void drawCard(class_332 context, int topColor, int bottomColor, int borderColor) {
            if (width <= 0 || height <= 0) {
                return;
            }

            // Dividing by height minus 1 makes the last row use exactly the bottom colour; for a
            // height of 100, row 99 gets t = 1. The floor of 1 avoids dividing by zero for a
            // one-row panel.
            int denom = Math.max(1, height - 1);
            for (int row = 0; row < height; row++) {
                float t = row / (float) denom;
                context.method_25294(x, y + row, x + width, y + row + 1, NpcPresetConfirmScreen.lerpColor(topColor, bottomColor, t));
            }
            NpcPresetConfirmScreen.drawRectangleBorder(context, x, y, width, height, borderColor);
        }
    }

    private enum StyledActionButtonStyle {
        NEUTRAL,
        DELETE
    }

    /**
     * Acts only while field_22763 is true, which startModalClose clears. Being a static nested
     * class, it reads the font through class_310.method_1551() instead of the outer screen.
     */
    private static final class StyledActionButton extends class_339 {
        private final Consumer<StyledActionButton> onPress;
        private final StyledActionButtonStyle style;

        private StyledActionButton(int x, int y, int width, int height, class_2561 message, Consumer<StyledActionButton> onPress, StyledActionButtonStyle style) {
            super(x, y, width, height, message);
            this.onPress = onPress;
            this.style = style != null ? style : StyledActionButtonStyle.NEUTRAL;
        }

        /**
         * Presses are ignored while field_22763 is false, so clicks during the closing animation
         * do nothing.
         */
        @Override
        public void method_25348(class_11909 click, boolean doubleClick) {
            if (field_22763 && onPress != null) {
                onPress.accept(this);
            }
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int x = method_46426();
            int y = method_46427();
            int width = method_25368();
            int height = method_25364();
            boolean hovered = method_49606();
            boolean focused = method_25370();
            int fill;
            int border;
            // For DELETE, hover or focus brightens the fill, but only focus brightens the border.
            // For NEUTRAL, the border prefers focus, then hover, then the default.
            if (style == StyledActionButtonStyle.DELETE) {
                fill = hovered || focused ? CONTROL_DELETE_BG_HOVER : CONTROL_DELETE_BG;
                border = focused ? CONTROL_DELETE_BORDER_HOVER : CONTROL_DELETE_BORDER;
            } else {
                fill = hovered || focused ? CONTROL_BG_ACTIVE : CONTROL_BG;
                border = focused ? CONTROL_BORDER_ACTIVE : hovered ? CONTROL_BORDER_HOVER : CONTROL_BORDER;
            }
            context.method_25294(x, y, x + width, y + height, fill);
            drawRectangleBorder(context, x, y, width, height, border);

            class_310 client = class_310.method_1551();
            int textWidth = client.field_1772.method_27525(method_25369());
            // The label is centred, but kept at least 4 pixels from the left edge when it is wider
            // than the button, and drawn muted once the button is disabled.
            int textX = x + Math.max(4, (width - textWidth) / 2);
            int textY = y + Math.max(0, (height - client.field_1772.field_2000) / 2);
            context.method_27535(client.field_1772, method_25369(), textX, textY, field_22763 ? TEXT_PRIMARY : TEXT_MUTED);
        }

        /**
         * Passes the builder straight to the inherited method_37021.
         */
        @Override
        protected void method_47399(class_6382 builder) {
            method_37021(builder);
        }
    }
}
