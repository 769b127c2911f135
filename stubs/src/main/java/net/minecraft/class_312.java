// Stand-in for Minecraft's Mouse (class_312): the cursor position in window pixels, kept apart from
// the cursor's movement since the last frame (the deltas), and the buttons. Its handlers take the
// window's cursor, button and scroll callbacks (GLFW's, registered in setup when the window has a
// handle; the stand-in host's input lines call the same handlers). A button goes to the open screen
// at the cursor's scaled position, else to the key bindings; each frame the cursor's movement drags
// on the open screen, or, while the cursor is locked in the game, turns the player.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_312 {
    /** client */
    private final class_310 field_1779;
    /** x, y: the cursor position */
    private double field_1795;
    private double field_1794;
    /** cursorDeltaX, cursorDeltaY: the cursor's movement since the last frame */
    private double field_1789;
    private double field_1787;
    /** activeButton: the button held down, -1 for none */
    private int field_1780 = -1;
    private int activeModifiers;
    /** cursorLocked */
    private boolean field_1783;
    /** lastTickTime, in seconds */
    private double field_47842 = System.nanoTime() / 1.0E9;

    public class_312(class_310 client) {
        this.field_1779 = client;
    }

    /** setup: takes the window's cursor, button and scroll callbacks, each handled on the client thread. */
    public void method_1607(long window) {
        if (window == 0L) {
            return;
        }
        GLFW.glfwSetCursorPosCallback(window, (handle, x, y) -> field_1779.execute(() -> method_1600(handle, x, y)));
        GLFW.glfwSetMouseButtonCallback(window, (handle, button, action, modifiers) -> {
            class_11910 input = new class_11910(button, modifiers);
            field_1779.execute(() -> method_1601(handle, input, action));
        });
        GLFW.glfwSetScrollCallback(window, (handle, horizontal, vertical) -> field_1779.execute(() -> method_1598(handle, horizontal, vertical)));
    }

    /** onMouseButton: a press locks the cursor in the game or clicks on the open screen; unless the screen took it, the key bindings get it. */
    public void method_1601(long window, class_11910 input, int action) {
        if (window != field_1779.method_22683().method_4490()) {
            return;
        }
        boolean pressed = action == GLFW.GLFW_PRESS;
        int button = input.comp_4801();
        if (pressed) {
            field_1780 = button;
            activeModifiers = input.comp_4802();
        } else {
            field_1780 = -1;
        }
        class_437 screen = field_1779.field_1755;
        if (screen == null) {
            if (!field_1783 && pressed) {
                method_1612();
            }
        } else {
            class_11909 click = new class_11909(scaledX(), scaledY(), input);
            if (pressed ? screen.method_25402(click, false) : screen.method_25406(click)) {
                return;
            }
        }
        if (field_1779.field_1755 == null) {
            class_3675.class_306 key = class_3675.class_307.field_1672.method_1447(button);
            class_304.method_1416(key, pressed);
            if (pressed) {
                class_304.method_1420(key);
            }
        }
    }

    /** onCursorPos: the cursor moved there; its movement adds to the deltas. */
    public void method_1600(long window, double x, double y) {
        if (window != field_1779.method_22683().method_4490()) {
            return;
        }
        field_1789 += x - field_1795;
        field_1787 += y - field_1794;
        field_1795 = x;
        field_1794 = y;
    }

    /** tick: once a frame, the cursor's movement drags on the open screen or turns the player, then the deltas start again. */
    public void method_55793() {
        double now = System.nanoTime() / 1.0E9;
        double timeDelta = now - field_47842;
        field_47842 = now;
        class_437 screen = field_1779.field_1755;
        if (screen != null && field_1780 != -1 && (field_1789 != 0.0 || field_1787 != 0.0)) {
            class_1041 window = field_1779.method_22683();
            screen.method_25403(new class_11909(scaledX(), scaledY(), new class_11910(field_1780, activeModifiers)),
                    field_1789 * window.method_4486() / window.method_4489(), field_1787 * window.method_4502() / window.method_4506());
        }
        if (field_1783 && field_1779.field_1724 != null) {
            method_1606(timeDelta);
        }
        field_1789 = 0.0;
        field_1787 = 0.0;
    }

    /** updateMouse: turns the player by the cursor's movement, at the options' sensitivity (0.15 degrees a pixel at the default). */
    public void method_1606(double timeDelta) {
        class_315 options = field_1779.field_1690;
        double sensitivity = options.method_42495().method_41753() * 0.6 + 0.2;
        double factor = sensitivity * sensitivity * sensitivity * 8.0;
        double yawChange = field_1789 * factor * (options.method_72706().method_41753() ? -1 : 1) * 0.15;
        double pitchChange = field_1787 * factor * (options.method_42438().method_41753() ? -1 : 1) * 0.15;
        class_746 player = field_1779.field_1724;
        player.method_36456(player.method_36454() + (float) yawChange);
        player.method_36457(class_3532.method_15363(player.method_36455() + (float) pitchChange, -90.0F, 90.0F));
        player.field_5982 += (float) yawChange;
        player.field_6004 = class_3532.method_15363(player.field_6004 + (float) pitchChange, -90.0F, 90.0F);
    }

    /** onMouseScroll: scrolls the open screen under the cursor, else the hotbar. */
    public void method_1598(long window, double horizontal, double vertical) {
        if (window != field_1779.method_22683().method_4490()) {
            return;
        }
        class_437 screen = field_1779.field_1755;
        if (screen != null) {
            screen.method_25401(scaledX(), scaledY(), horizontal, vertical);
        } else if (field_1779.field_1724 != null && vertical != 0.0) {
            class_1661 inventory = field_1779.field_1724.method_31548();
            inventory.method_61496(Math.floorMod(inventory.method_67532() - (int) Math.signum(vertical), class_1661.method_7368()));
        }
    }

    /** isCursorLocked: the cursor is held in the game (no screen open), where its movement turns the player. */
    public boolean method_1613() {
        return field_1783;
    }

    /** lockCursor: the cursor is held at the window's centre. */
    public void method_1612() {
        if (!field_1783) {
            field_1783 = true;
            centre(GLFW.GLFW_CURSOR_DISABLED);
        }
    }

    /** unlockCursor: the cursor is shown again, at the window's centre. */
    public void method_1610() {
        if (field_1783) {
            field_1783 = false;
            centre(GLFW.GLFW_CURSOR_NORMAL);
        }
    }

    private void centre(int cursorMode) {
        class_1041 window = field_1779.method_22683();
        field_1795 = window.method_4489() / 2.0;
        field_1794 = window.method_4506() / 2.0;
        if (window.method_4490() != 0L) {
            GLFW.glfwSetInputMode(window.method_4490(), GLFW.GLFW_CURSOR, cursorMode);
            GLFW.glfwSetCursorPos(window.method_4490(), field_1795, field_1794);
        }
    }

    private double scaledX() {
        class_1041 window = field_1779.method_22683();
        return field_1795 * window.method_4486() / window.method_4489();
    }

    private double scaledY() {
        class_1041 window = field_1779.method_22683();
        return field_1794 * window.method_4502() / window.method_4506();
    }

    /** getX */
    public double method_1603() {
        return field_1795;
    }

    /** getY */
    public double method_1604() {
        return field_1794;
    }
}
