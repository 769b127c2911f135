/*
 * A 40 by 12 clickable widget that draws its own bevelled box and a centred "Custom" label, and
 * shows its message as a tooltip on hover. The click handler forwards to the callback given at
 * construction, which receives the button itself. The message text set in the constructor is used
 * only for that tooltip and for narration.
 */
package com.ralrilio.client.custom;

import java.util.function.Consumer;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

public final class CustomItemsFolderButton extends class_339 {
    /**
     * May be null; clicks then do nothing.
     */
    private final Consumer<CustomItemsFolderButton> onPress;

    public CustomItemsFolderButton(int x, int y, Consumer<CustomItemsFolderButton> onPress) {
        super(x, y, 40, 12, class_2561.method_43470("Open custom_items folder"));
        this.onPress = onPress;
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // Clicks are ignored while field_22763 is false.
        if (this.field_22763 && onPress != null) {
            onPress.accept(this);
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        int left = this.method_46426();
        int top = this.method_46427();
        boolean hovered = this.method_49606();

        // Hovering lightens the fill and both border colours.
        int backgroundColor = hovered ? 0xFFE0E0E0 : 0xFFC6C6C6;
        int borderLight = hovered ? 0xFFFFFFFF : 0xFFF5F5F5;
        int borderShadow = hovered ? 0xFF6A6A6A : 0xFF555555;

        // The fill covers the whole box; the top and left edges are then drawn one pixel wide in
        // the light colour.
        context.method_25294(left, top, left + this.field_22758, top + this.field_22759, backgroundColor);
        context.method_25294(left, top, left + this.field_22758, top + 1, borderLight);
        context.method_25294(left, top, left + 1, top + this.field_22759, borderLight);
        // The bottom and right edges are drawn last in the shadow colour, over the ends of the
        // light edges, which gives the raised look.
        context.method_25294(left, top + this.field_22759 - 1, left + this.field_22758, top + this.field_22759, borderShadow);
        context.method_25294(left + this.field_22758 - 1, top, left + this.field_22758, top + this.field_22759, borderShadow);

        class_310 client = class_310.method_1551();
        if (client != null) {
            class_2561 button = class_2561.method_43470("Custom");
            int textWidth = client.field_1772.method_27525(button);
            // Centres the label horizontally; for a text width of 30 it starts 5 pixels in from
            // the left.
            int textX = left + (this.field_22758 - textWidth) / 2;
            // Assumes a text height of 8, so in the 12-pixel-high box the label starts 2 pixels
            // below the top.
            int textY = top + (this.field_22759 - 8) / 2;
            int textColor = hovered ? 0xFF202020 : 0xFF404040;
            context.method_51439(client.field_1772, button, textX, textY, textColor, false);

            // The tooltip is drawn only while client.field_1755 is non-null.
            if (hovered && client.field_1755 != null) {
                context.method_51438(client.field_1772, this.method_25369(), mouseX, mouseY);
            }
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // Narration is delegated to method_37021.
        this.method_37021(builder);
    }
}
