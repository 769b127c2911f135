package com.ralrilio.client.editor;

import net.minecraft.class_11908;
import net.minecraft.class_11905;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import org.lwjgl.glfw.GLFW;

/**
 * Drives the open editor as a user does, through the screen's own handlers: clicks, drags, the wheel
 * and keys, at points given in the editor's layout units.
 */
final class EditorDriver {
    static final int CAMERA_TAB = RalriLioEditorScreen.CAMERA_CATEGORY_INDEX;
    static final int WORLD_TAB = 8;
    private static final int TAB_COUNT = 9;

    private final class_310 client;
    private final RalriLioEditorScreen editor;

    EditorDriver(class_310 client, RalriLioEditorScreen editor) {
        this.client = client;
        this.editor = editor;
    }

    void frame() {
        editor.method_25394(new class_332(client), 0, 0, 0.0F);
    }

    private class_11909 at(double x, double y) {
        double scale = (double) client.method_22683().method_4486() / editor.field_22789;
        return new class_11909(x * scale, y * scale, new class_11910(0, 0));
    }

    void press(double x, double y) {
        editor.method_25402(at(x, y), false);
    }

    void release(double x, double y) {
        editor.method_25406(at(x, y));
    }

    void click(double x, double y) {
        press(x, y);
        release(x, y);
    }

    /** The category tabs share the editor panel's header strip (6 px in from its left, 4 from its right). */
    void clickTab(int index) {
        int panelWidth = editor.getCameraPreviewContainerBounds().x();
        int tabWidth = Math.max(24, (panelWidth - 10) / TAB_COUNT);
        click(6 + index * tabWidth + tabWidth / 2.0, 9);
    }

    /** The shown widget with this message; the editor panel is scrolled down with the wheel until it shows. */
    class_339 widget(String message) {
        for (int turns = 0; turns < 200; turns++) {
            class_339 hidden = null;
            for (class_364 child : editor.method_25396()) {
                if (child instanceof class_339 widget && message.equals(widget.method_25369().getString())) {
                    if (widget.field_22764) {
                        return widget;
                    }
                    hidden = widget;
                }
            }
            if (hidden == null) {
                break;
            }
            double scale = (double) client.method_22683().method_4486() / editor.field_22789;
            editor.method_25401(20 * scale, 100 * scale, 0.0, -1.0);
        }
        throw new AssertionError("no widget " + message);
    }

    void clickWidget(String message) {
        class_339 widget = widget(message);
        click(widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0);
    }

    /** Focuses the field, replaces its text by typing, and presses Enter. */
    void enter(String fieldMessage, String text) {
        clickWidget(fieldMessage);
        key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        key(GLFW.GLFW_KEY_BACKSPACE, 0);
        text.codePoints().forEach(c -> editor.method_25400(new class_11905(c, 0)));
        key(GLFW.GLFW_KEY_ENTER, 0);
    }

    /** Presses on the field and drags its value to the right in the given moves, then lets go. */
    void scrub(String fieldMessage, double... moves) {
        class_339 field = widget(fieldMessage);
        double x = field.method_46426() + 4;
        double y = field.method_46427() + field.method_25364() / 2.0;
        press(x, y);
        for (double move : moves) {
            editor.method_25403(at(x + move, y), 0.0, 0.0);
        }
        release(x + moves[moves.length - 1], y);
    }

    void key(int key, int modifiers) {
        editor.method_25404(new class_11908(key, 0, modifiers));
    }
}
