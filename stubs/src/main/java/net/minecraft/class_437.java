// Stand-in for Minecraft's Screen (class_437), in its 1.21.9+ form: a GUI screen opened with
// MinecraftClient.setScreen, sized to the scaled window, taking key and mouse events
// (KeyInput class_11908, Click class_11909). Its children (widgets) take the clicks, keys and typed
// characters as a parent element hands them on (ParentElement class_4069); drawing is inert.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public abstract class class_437 extends class_362 implements class_4068 {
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
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();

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
        method_37067();
        method_25395(null);
        method_25426();
    }

    /** addDrawableChild: the widget is drawn and takes input. */
    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** clearChildren */
    protected void method_37067() {
        drawables.clear();
        children.clear();
    }

    /** children */
    @Override
    public List<? extends class_364> method_25396() {
        return children;
    }

    /** setInitialFocus */
    protected void method_48265(class_364 element) {
        method_25395(element);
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
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : drawables) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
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

    /** keyPressed: Escape closes the screen when it allows that; other keys go to the focused child. */
    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        return super.method_25404(input);
    }
}
