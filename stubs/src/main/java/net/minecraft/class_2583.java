// Stand-in for Minecraft's Style (class_2583): an immutable text style (colour, underline, click and
// hover events); each "with" returns a changed copy.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null);

    private final class_5251 color;
    private final Boolean underlined;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_5251 color, Boolean underlined, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** getColor */
    public class_5251 method_10973() {
        return color;
    }

    /** withColor */
    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, underlined, clickEvent, hoverEvent);
    }

    /** withColor */
    public class_2583 method_36139(int rgb) {
        return method_27703(class_5251.method_27717(rgb));
    }

    /** withUnderline */
    public class_2583 method_30938(Boolean underlined) {
        return new class_2583(color, underlined, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, underlined, clickEvent, hoverEvent);
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, underlined, clickEvent, hoverEvent);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_2583 other && Objects.equals(color, other.color)
                && Objects.equals(underlined, other.underlined) && Objects.equals(clickEvent, other.clickEvent)
                && Objects.equals(hoverEvent, other.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, underlined, clickEvent, hoverEvent);
    }
}
