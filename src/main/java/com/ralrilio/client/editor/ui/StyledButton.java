/*
 * Draws a clickable editor button whose fill, border and text colors come from EditorColors,
 * chosen by its StyledButtonStyle, a caller-set selected flag, hover and field_22763. Callers
 * build it with a callback and a style, then call setSelected to mark tabs or toggles. The render
 * method reads that flag every frame. A click goes only to the callback, which receives the button
 * itself.
 */
package com.ralrilio.client.editor.ui;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

public final class StyledButton extends class_339 {
    /**
     * Receives this button on click; when null, clicks do nothing.
     */
    private final Consumer<StyledButton> onPress;
    private final StyledButtonStyle style;
    private boolean selected;

    public StyledButton(int x, int y, int width, int height, class_2561 message, Consumer<StyledButton> onPress, StyledButtonStyle style) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        // A null style falls back to PANEL, which the render method handles in its final else
        // branch.
        this.style = style != null ? style : StyledButtonStyle.PANEL;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean method_25367() {
        return this.selected;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubleClick) {
        // While field_22763 is false the click is ignored; passing the button itself lets one
        // callback serve several buttons or flip their selection.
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
        int fill;
        int border;
        if (style == StyledButtonStyle.TAB) {
            fill = selected ? EditorColors.TAB_FILL_ACTIVE : EditorColors.TAB_FILL;
            border = selected ? EditorColors.TAB_BORDER_ACTIVE : EditorColors.TAB_BORDER;
            // Hover changes only an unselected tab's border; a selected tab keeps its active
            // colors.
            if (hovered && !selected) {
                border = EditorColors.CONTROL_BORDER_HOVER;
            }
        } else if (style == StyledButtonStyle.PRIMARY) {
            fill = selected || hovered ? EditorColors.ACCENT_HOVER_FILL : EditorColors.ACCENT_SOFT;
            border = selected || hovered ? EditorColors.ACCENT_ALT : EditorColors.ACCENT;
        } else if (style == StyledButtonStyle.PILL) {
            fill = selected ? EditorColors.ACCENT_SOFT : EditorColors.SURFACE_RAISED;
            border = selected ? EditorColors.ACCENT_ALT : EditorColors.BORDER_STRONG;
            if (hovered && !selected) {
                fill = EditorColors.SURFACE_PILL_HOVER;
                border = EditorColors.CONTROL_BORDER_HOVER;
            }
        } else if (style == StyledButtonStyle.TOGGLE) {
            fill = selected ? EditorColors.ACCENT_SOFT : EditorColors.SURFACE_TOGGLE;
            border = selected ? EditorColors.ACCENT_ALT : EditorColors.BORDER_SUBTLE;
            // Unlike the other styles, toggle hover also applies while selected, switching to the
            // accent hover fill.
            if (hovered && field_22763) {
                border = selected ? EditorColors.ACCENT_ALT : EditorColors.CONTROL_BORDER_HOVER;
                fill = selected ? EditorColors.ACCENT_HOVER_FILL : EditorColors.SURFACE_TOGGLE_HOVER;
            }
        } else if (style == StyledButtonStyle.DANGER) {
            fill = hovered || selected ? EditorColors.CONTROL_DELETE_BG : EditorColors.CONTROL_BG;
            border = hovered || selected ? EditorColors.CONTROL_DELETE_BORDER : EditorColors.CONTROL_DELETE_BORDER_DIM;
        } else {
            fill = selected ? EditorColors.CONTROL_BG_ACTIVE : EditorColors.CONTROL_BG;
            border = selected ? EditorColors.CONTROL_BORDER_ACTIVE : EditorColors.CONTROL_BORDER;
            if (hovered && !selected) {
                border = EditorColors.CONTROL_BORDER_HOVER;
            }
        }
        // Runs after the style branches, so a disabled, unselected button shows the flat panel
        // look whatever its style, while a disabled but selected one keeps its style colors.
        if (!field_22763 && !selected) {
            fill = EditorColors.SURFACE_PANEL;
            border = EditorColors.BORDER_SUBTLE;
        }
        context.method_25294(x, y, x + width, y + height, fill);
        EditorDraw.drawRectangleBorder(context, x, y, width, height, border);
        class_2561 message = this.method_25369();
        if (message != null) {
            // Text is muted only when disabled and unselected; the style checks below override it
            // just for enabled buttons.
            int color = field_22763 || selected ? EditorColors.TEXT_PRIMARY : EditorColors.TEXT_MUTED;
            if (style == StyledButtonStyle.PRIMARY && field_22763) {
                color = EditorColors.TEXT_WHITE;
            } else if (style == StyledButtonStyle.TOGGLE && field_22763) {
                color = selected ? EditorColors.TEXT_WHITE : EditorColors.TEXT_MUTED;
            } else if (style == StyledButtonStyle.DANGER && field_22763) {
                color = hovered || selected ? EditorColors.TEXT_DANGER_HOVER : EditorColors.TEXT_DANGER;
            }
            class_327 textRenderer = class_310.method_1551().field_1772;
            // Leaves 4 pixels on each side; the floor of 1 keeps the trim width positive for
            // buttons 8 or fewer pixels wide.
            int maxTextWidth = Math.max(1, width - 8);
            // Rebuilds the label from its plain string cut to maxTextWidth, so formatting on the
            // original message is not kept.
            class_2561 shown = class_2561.method_43470(textRenderer.method_27523(message.getString(), maxTextWidth));
            int textWidth = textRenderer.method_27525(shown);
            // Centers the text but never nearer than 4 pixels to the left edge: width 60 with text
            // 30 gives x + 15, while text 56 gives (60 - 56) / 2 = 2, raised to 4.
            int textX = x + Math.max(4, (width - textWidth) / 2);
            int textY = y + Math.max(0, (height - textRenderer.field_2000) / 2);
            context.method_27535(textRenderer, shown, textX, textY, color);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }
}
