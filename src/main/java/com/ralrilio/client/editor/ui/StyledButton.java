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

/**
 * Fill, border and text colours come from the style plus the selected flag; a click passes this
 * button to onPress.
 */
public final class StyledButton extends class_339 {
    private final Consumer<StyledButton> onPress;
    private final StyledButtonStyle style;
    private boolean selected;

    public StyledButton(int x, int y, int width, int height, class_2561 message, Consumer<StyledButton> onPress, StyledButtonStyle style) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        // A null style falls back to PANEL, so the final else branch in rendering always has a
        // style to stand for.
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
        // Clicks do nothing while field_22763 is false or when no callback was given.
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
            fill = selected ? 0xFF141B25 : 0xFF0E1116;
            border = selected ? 0xFF8D98A6 : 0xFF646A73;
            if (hovered && !selected) {
                border = 0xFF6B7480;
            }
        } else if (style == StyledButtonStyle.PRIMARY) {
            fill = selected || hovered ? EditorColors.ACCENT_HOVER_FILL : EditorColors.ACCENT_SOFT;
            border = selected || hovered ? EditorColors.ACCENT_ALT : EditorColors.ACCENT;
        } else if (style == StyledButtonStyle.PILL) {
            fill = selected ? EditorColors.ACCENT_SOFT : 0xFF151E28;
            border = selected ? EditorColors.ACCENT_ALT : 0xFF3E4A58;
            if (hovered && !selected) {
                fill = 0xFF1A2530;
                border = 0xFF6B7480;
            }
        } else if (style == StyledButtonStyle.TOGGLE) {
            fill = selected ? EditorColors.ACCENT_SOFT : 0xFF141922;
            border = selected ? EditorColors.ACCENT_ALT : 0xFF26313C;
            if (hovered && field_22763) {
                border = selected ? EditorColors.ACCENT_ALT : 0xFF6B7480;
                fill = selected ? EditorColors.ACCENT_HOVER_FILL : 0xFF1A202A;
            }
        } else if (style == StyledButtonStyle.DANGER) {
            fill = hovered || selected ? 0xFF2C1114 : 0xFF0D1015;
            border = hovered || selected ? 0xFFFF7474 : 0xFF6E343A;
        } else {
            fill = selected ? 0xFF121A24 : 0xFF0D1015;
            border = selected ? EditorColors.CONTROL_BORDER_ACTIVE : 0xFF4C525A;
            if (hovered && !selected) {
                border = 0xFF6B7480;
            }
        }
        // This overrides every style's colours, but only for unselected buttons; a selected one
        // keeps its style colours.
        if (!field_22763 && !selected) {
            fill = EditorColors.SURFACE_PANEL;
            border = 0xFF26313C;
        }
        context.method_25294(x, y, x + width, y + height, fill);
        EditorDraw.drawRectangleBorder(context, x, y, width, height, border);
        class_2561 message = this.method_25369();
        if (message != null) {
            // This is the default text colour; the branches below replace it only while
            // field_22763 is true.
            int color = field_22763 || selected ? EditorColors.TEXT_PRIMARY : 0xFF9AA3AD;
            if (style == StyledButtonStyle.PRIMARY && field_22763) {
                color = 0xFFFFFFFF;
            } else if (style == StyledButtonStyle.TOGGLE && field_22763) {
                color = selected ? 0xFFFFFFFF : 0xFF9AA3AD;
            } else if (style == StyledButtonStyle.DANGER && field_22763) {
                color = hovered || selected ? 0xFFFFB8B8 : 0xFFFF8F8F;
            }
            class_327 textRenderer = class_310.method_1551().field_1772;
            // Leaves 4 px on each side. Math.max keeps the limit at least 1 when the button is 8
            // px wide or less. For example, width 60 trims text to 52 px.
            int maxTextWidth = Math.max(1, width - 8);
            class_2561 shown = class_2561.method_43470(textRenderer.method_27523(message.getString(), maxTextWidth));
            int textWidth = textRenderer.method_27525(shown);
            // Centres the text, but never starts it closer than 4 px to the left edge. For
            // example, width 60 and text width 40 give x + 10.
            int textX = x + Math.max(4, (width - textWidth) / 2);
            // Clamped to 0, so text shorter than the button is centred and taller text starts at
            // the top edge.
            int textY = y + Math.max(0, (height - textRenderer.field_2000) / 2);
            context.method_27535(textRenderer, shown, textX, textY, color);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }
}
