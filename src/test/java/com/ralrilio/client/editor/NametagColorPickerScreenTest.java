/*
 * Opens the picker as the current screen and drives it with the key, char and mouse events the
 * game sends, then checks the hex field's text and what the callback received. Clicking the field
 * gives it focus so typing and Enter reach it; with a null parent the picker closes to no screen
 * once a colour or Default is picked.
 */
package com.ralrilio.client.editor;

import com.ralrilio.TestStart;
import com.ralrilio.client.editor.ui.StyledButton;
import com.ralrilio.client.editor.ui.StyledTextField;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The colour picker behind the nametag and theme colours: six typed hex digits pick a colour, anything else is refused. */
class NametagColorPickerScreenTest {
    /**
     * GLFW's key code for Enter, pressed to confirm the typed hex.
     */
    private static final int ENTER = 257;

    @Test
    void sixHexDigitsArePickedShorterOrNonHexEntryIsRefusedAndDefaultPicksNone() {
        class_310 client = TestStart.ensureStarted();
        List<Integer> picked = new ArrayList<>();
        NametagColorPickerScreen picker = new NametagColorPickerScreen(null, 0xAA0000, picked::add);
        client.method_1507(picker);
        StyledTextField hex = (StyledTextField) child(picker, StyledTextField.class, null);
        assertEquals("AA0000", hex.method_1882());

        click(client, picker, hex);
        // Ctrl+A (2 is GLFW's control modifier) selects the prefilled AA0000, so the typing
        // replaces it; the x is refused, leaving 12ab.
        picker.method_25404(new class_11908('A', 0, 2));
        type(picker, "12xab");
        picker.method_25404(new class_11908(ENTER, 0, 0));
        assertEquals("12ab", hex.method_1882());
        assertTrue(picked.isEmpty());
        assertSame(picker, client.field_1755);

        // Two more digits make six, 12abcd, so Enter now reports 0x12ABCD and closes the picker.
        type(picker, "cd");
        picker.method_25404(new class_11908(ENTER, 0, 0));
        assertEquals(List.of(0x12ABCD), picked);
        assertNull(client.field_1755);

        // With no starting colour the field starts empty, and Default hands the callback null as
        // its second entry.
        picker = new NametagColorPickerScreen(null, null, picked::add);
        client.method_1507(picker);
        assertEquals("", ((StyledTextField) child(picker, StyledTextField.class, null)).method_1882());
        click(client, picker, child(picker, StyledButton.class, "Default"));
        assertEquals(2, picked.size());
        assertNull(picked.get(1));
    }

    /**
     * Returns the first child of the given type whose message equals the label, or the first of
     * that type when the label is null, and fails the test if none matches.
     */
    private static class_339 child(NametagColorPickerScreen screen, Class<?> type, String label) {
        for (class_364 child : screen.method_25396()) {
            if (type.isInstance(child) && (label == null || label.equals(((class_339) child).method_25369().getString()))) {
                return (class_339) child;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + label);
    }

    /** Clicks the widget's centre in window coordinates, as the mouse would. */
    private static void click(class_310 client, NametagColorPickerScreen screen, class_339 widget) {
        // Scales from the screen's width to the width read from the window so the event lands
        // where a real cursor would; press and release share the point.
        double scale = client.method_22683().method_4486() / (double) screen.field_22789;
        double x = (widget.method_46426() + widget.method_25368() / 2.0) * scale;
        double y = (widget.method_46427() + widget.method_25364() / 2.0) * scale;
        class_11909 click = new class_11909(x, y, new class_11910(0, 0));
        screen.method_25402(click, false);
        screen.method_25406(click);
    }

    private static void type(NametagColorPickerScreen screen, String text) {
        text.codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
    }
}
