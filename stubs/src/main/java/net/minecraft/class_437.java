// Stand-in for Minecraft's Screen (class_437), in its 1.21.9+ form: a GUI screen opened with
// MinecraftClient.setScreen, sized to the scaled window, taking key and mouse events
// (KeyInput class_11908, Click class_11909). Drawing is inert.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public abstract class class_437 {
    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** textRenderer */
    protected class_327 field_22793;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** getTitle */
    public class_2561 method_25440() {
        return field_22785;
    }

    /** init(client, width, height): sizes the screen and builds it. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    /** init: builds the screen's content. */
    protected void method_25426() {
    }

    /** tick */
    public void method_25393() {
    }

    /** removed: called when another screen replaces this one. */
    public void method_25432() {
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** render */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
    }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22787 != null && field_22787.field_1687 != null) {
            method_52752(context);
        }
    }

    /** renderInGameBackground */
    public void method_52752(class_332 context) {
    }

    /** blur */
    public void method_48267() {
    }

    /** keyPressed: Escape closes the screen when it allows that. */
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    /** mouseClicked */
    public boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    /** mouseReleased */
    public boolean method_25406(class_11909 click) {
        return false;
    }

    /** mouseDragged */
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    /** mouseScrolled */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }
}
