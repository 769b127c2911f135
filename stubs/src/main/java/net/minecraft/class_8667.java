// Stand-in for Minecraft's DirectionalLayoutWidget (class_8667): widgets laid out one after another in a
// column (vertical) or a row (horizontal), with the spacing between them; moving the layout moves them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class class_8667 implements class_8021 {
    private final boolean vertical;
    private final List<class_8021> widgets = new ArrayList<>();
    private int spacing;
    private int x;
    private int y;

    private class_8667(boolean vertical) {
        this.vertical = vertical;
    }

    /** vertical */
    public static class_8667 method_52741() {
        return new class_8667(true);
    }

    /** horizontal */
    public static class_8667 method_52742() {
        return new class_8667(false);
    }

    /** spacing */
    public class_8667 method_52735(int spacing) {
        this.spacing = spacing;
        layOut();
        return this;
    }

    /** add */
    public <T extends class_8021> T method_52736(T widget) {
        widgets.add(widget);
        layOut();
        return widget;
    }

    /** Each widget of the layout, those of nested layouts included (stand-in helper for the screens). */
    public void forEachWidget(Consumer<class_8021> consumer) {
        for (class_8021 widget : widgets) {
            if (widget instanceof class_8667 nested) {
                nested.forEachWidget(consumer);
            } else {
                consumer.accept(widget);
            }
        }
    }

    private void layOut() {
        int offset = 0;
        for (class_8021 widget : widgets) {
            widget.method_46421(vertical ? x : x + offset);
            widget.method_46419(vertical ? y + offset : y);
            offset += (vertical ? widget.method_25364() : widget.method_25368()) + spacing;
        }
    }

    @Override
    public void method_46421(int x) {
        this.x = x;
        layOut();
    }

    @Override
    public void method_46419(int y) {
        this.y = y;
        layOut();
    }

    @Override
    public int method_46426() {
        return x;
    }

    @Override
    public int method_46427() {
        return y;
    }

    @Override
    public int method_25368() {
        return extent(!vertical, class_8021::method_25368);
    }

    @Override
    public int method_25364() {
        return extent(vertical, class_8021::method_25364);
    }

    /** Along the layout's direction the sizes and spacings add up; across it the largest counts. */
    private int extent(boolean along, java.util.function.ToIntFunction<class_8021> size) {
        int total = 0;
        for (class_8021 widget : widgets) {
            total = along ? total + size.applyAsInt(widget) : Math.max(total, size.applyAsInt(widget));
        }
        return along && !widgets.isEmpty() ? total + spacing * (widgets.size() - 1) : total;
    }
}
