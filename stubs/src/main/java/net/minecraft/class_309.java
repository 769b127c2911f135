// Stand-in for Minecraft's Keyboard (class_309): takes the window's key and character callbacks
// (GLFW's, registered in setup when the window has a handle; the stand-in host's input lines call
// the same handlers). A key goes to the open screen, else to the key bindings; a typed character goes
// to the open screen.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_309 {
    /** client */
    private final class_310 field_1678;

    public class_309(class_310 client) {
        this.field_1678 = client;
    }

    /** setup: takes the window's key and character callbacks, each handled on the client thread. */
    public void method_1472(long window) {
        if (window == 0L) {
            return;
        }
        GLFW.glfwSetKeyCallback(window, (handle, key, scancode, action, modifiers) -> {
            class_11908 input = new class_11908(key, scancode, modifiers);
            field_1678.execute(() -> method_1466(handle, action, input));
        });
        GLFW.glfwSetCharModsCallback(window, (handle, codePoint, modifiers) -> {
            class_11905 input = new class_11905(codePoint, modifiers);
            field_1678.execute(() -> method_1457(handle, input));
        });
    }

    /** onKey: a press goes to the open screen; unless the screen took it, the key bindings get it (a press only with no screen open). */
    public void method_1466(long window, int action, class_11908 input) {
        if (window != field_1678.method_22683().method_4490()) {
            return;
        }
        class_437 screen = field_1678.field_1755;
        if (screen != null && action != GLFW.GLFW_RELEASE && screen.method_25404(input)) {
            return;
        }
        class_3675.class_306 key = class_3675.class_307.field_1668.method_1447(input.comp_4795());
        if (action == GLFW.GLFW_RELEASE) {
            class_304.method_1416(key, false);
        } else if (field_1678.field_1755 == null) {
            class_304.method_1416(key, true);
            class_304.method_1420(key);
        }
    }

    /** onChar: the typed character goes to the open screen. */
    public void method_1457(long window, class_11905 input) {
        if (window == field_1678.method_22683().method_4490() && field_1678.field_1755 != null) {
            field_1678.field_1755.method_25400(input);
        }
    }
}
