/*
 * Lays out a centred panel on each init: a title line, two rows of swatch buttons, a hex field
 * with Apply, then Default and Cancel, all placed from the size constants. Every choice ends in
 * pick, and Enter in the hex field takes the same path as Apply. The colour passed in selects the
 * matching swatch and fills the field. Rendering draws the panel behind the widgets and the swatch
 * colours on top of them, pairing each swatch button with PALETTE by index.
 */
package com.ralrilio.client.editor;

import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.editor.ui.StyledButton;
import com.ralrilio.client.editor.ui.StyledButtonStyle;
import com.ralrilio.client.editor.ui.StyledTextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Picks an RGB colour: one of the sixteen text colours, or six hex digits typed in the field.
 * Default passes null (no colour of its own); Cancel and Escape return without a callback. The
 * parent is shown again before the callback runs.
 */
public final class NametagColorPickerScreen extends RalriLioAdaptiveScreen {
    private static final int[] PALETTE = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };
    private static final int COLUMNS = 8;
    private static final int SWATCH = 20;
    private static final int GAP = 4;
    private static final int PADDING = 10;
    private static final int CONTROL_HEIGHT = 20;
    /**
     * Eight 20-pixel swatches with seven 4-pixel gaps plus padding on both sides gives 10 + 160 +
     * 28 + 10 = 208.
     */
    private static final int PANEL_WIDTH = PADDING * 2 + COLUMNS * SWATCH + (COLUMNS - 1) * GAP;
    /**
     * The 9 pixels after the top padding hold the title, which render draws at panelY + PADDING.
     * Then come the two swatch rows and two control rows: 20 + 9 + 4 + 40 + 4 + 48 = 125.
     */
    private static final int PANEL_HEIGHT = PADDING * 2 + 9 + GAP + 2 * SWATCH + GAP + (CONTROL_HEIGHT + GAP) * 2;

    private final class_437 parent;
    private final Integer currentColor;
    private final Consumer<Integer> onPicked;
    private final List<StyledButton> swatches = new ArrayList<>();
    private StyledTextField hexField;
    private int panelX;
    private int panelY;

    public NametagColorPickerScreen(class_437 parent, Integer currentColor, Consumer<Integer> onPicked) {
        super(class_2561.method_43470("Choose Colour"), PANEL_WIDTH + 40, PANEL_HEIGHT + 40);
        this.parent = parent;
        // Only the low 24 bits are kept, so a value such as 0xFF55FF55 still matches the 0x55FF55
        // swatch.
        this.currentColor = currentColor != null ? currentColor & 0xFFFFFF : null;
        this.onPicked = onPicked;
    }

    @Override
    protected void method_25426() {
        applyAdaptiveLayoutSize();
        method_37067();
        // Init can run again on the same screen. Without this clear the list would grow to 32
        // buttons, and render would then read PALETTE[16], past the end of the array.
        swatches.clear();
        panelX = (field_22789 - PANEL_WIDTH) / 2;
        panelY = (field_22790 - PANEL_HEIGHT) / 2;
        int top = panelY + PADDING + 9 + GAP;
        for (int i = 0; i < PALETTE.length; i++) {
            int color = PALETTE[i];
            // Swatch i sits in column i % 8 and row i / 8. For example, i = 9 lands at panelX + 10
            // + 24 and top + 24.
            StyledButton swatch = new StyledButton(panelX + PADDING + (i % COLUMNS) * (SWATCH + GAP),
                    top + (i / COLUMNS) * (SWATCH + GAP), SWATCH, SWATCH, class_2561.method_43473(),
                    b -> pick(color), StyledButtonStyle.TOGGLE);
            swatch.setSelected(currentColor != null && currentColor == color);
            swatches.add(method_37063(swatch));
        }
        // The second swatch row ends at top + 24 + 20, so the hex row starts right below it at top
        // + 44.
        int rowY = top + 2 * SWATCH + GAP;
        int innerWidth = PANEL_WIDTH - PADDING * 2;
        int applyWidth = 60;
        hexField = new StyledTextField(field_22793, panelX + PADDING, rowY, innerWidth - applyWidth - GAP,
                CONTROL_HEIGHT, class_2561.method_43470("Hex colour"));
        hexField.method_1880(6);
        // The field accepts at most six hex digits, so the parseInt in applyHex always succeeds
        // and gives at most 0xFFFFFF.
        hexField.method_1890(text -> text.matches("[0-9a-fA-F]*"));
        // Zero padding keeps leading digits, so 0x00AA00 shows as "00AA00".
        hexField.method_1852(currentColor != null ? String.format(Locale.ROOT, "%06X", currentColor) : "");
        method_37063(hexField);
        method_37063(new StyledButton(panelX + PANEL_WIDTH - PADDING - applyWidth, rowY, applyWidth, CONTROL_HEIGHT,
                class_2561.method_43470("Apply"), b -> applyHex(), StyledButtonStyle.PRIMARY));
        int buttonY = rowY + CONTROL_HEIGHT + GAP;
        // (188 - 4) / 2 = 92, so the two buttons fill the inner width with one gap between them.
        int half = (innerWidth - GAP) / 2;
        method_37063(new StyledButton(panelX + PADDING, buttonY, half, CONTROL_HEIGHT,
                class_2561.method_43470("Default"), b -> pick(null), StyledButtonStyle.PANEL));
        method_37063(new StyledButton(panelX + PADDING + half + GAP, buttonY, half, CONTROL_HEIGHT,
                class_2561.method_43470("Cancel"), b -> method_25419(), StyledButtonStyle.PANEL));
    }

    /** Six hex digits pick that colour; anything shorter is refused and the screen stays open. */
    private void applyHex() {
        String hex = hexField.method_1882();
        if (hex.length() == 6) {
            pick(Integer.parseInt(hex, 16));
        }
    }

    private void pick(Integer color) {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
        if (onPicked != null) {
            onPicked.accept(color);
        }
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Enter in the hex field applies it.
        if ((input.comp_4795() == 257 || input.comp_4795() == 335) && method_25399() == hexField) {
            applyHex();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // The click is passed through adaptiveClick before the base screen routes it to widgets.
        // The release below is handled the same way.
        return super.method_25402(adaptiveClick(click), doubleClick);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return super.method_25406(adaptiveClick(click));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        renderAdaptive(context, mouseX, mouseY, delta, (ctx, mx, my, dt) -> {
            ctx.method_25294(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 0xFF5A5F66);
            // The inner fill is inset by one pixel, which leaves a 1-pixel border of the first
            // colour.
            ctx.method_25294(panelX + 1, panelY + 1, panelX + PANEL_WIDTH - 1, panelY + PANEL_HEIGHT - 1, 0xE6101318);
            ctx.method_27534(field_22793, method_25440(), panelX + PANEL_WIDTH / 2, panelY + PADDING,
                    EditorColors.TEXT_PRIMARY);
            // Widgets are drawn after the panel so they sit on top of it.
            super.method_25394(ctx, mx, my, dt);
            // Each swatch shows its colour inside the button's border.
            for (int i = 0; i < swatches.size(); i++) {
                StyledButton swatch = swatches.get(i);
                int x = swatch.method_46426();
                int y = swatch.method_46427();
                // Palette entries carry no alpha, so full opacity is ORed in. The 3-pixel inset
                // leaves a 14 by 14 square inside the button.
                ctx.method_25294(x + 3, y + 3, x + SWATCH - 3, y + SWATCH - 3, 0xFF000000 | PALETTE[i]);
            }
        });
    }
}
