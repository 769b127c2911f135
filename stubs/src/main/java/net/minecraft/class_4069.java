// Stand-in for Minecraft's ParentElement (class_4069), 1.21.9+: an element holding child elements.
// A click goes to the child under the mouse, which then takes the focus; keys and typed characters
// go to the focused child; a drag and the release after it go to the focused child.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_4069 extends class_364 {
    /** children */
    List<? extends class_364> method_25396();

    /** isDragging */
    boolean method_25397();

    /** setDragging */
    void method_25398(boolean dragging);

    /** getFocused */
    class_364 method_25399();

    /** setFocused */
    void method_25395(class_364 focused);

    /** hoveredElement */
    default Optional<class_364> method_19355(double mouseX, double mouseY) {
        for (class_364 child : method_25396()) {
            if (child.method_25405(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    @Override
    default boolean method_25402(class_11909 click, boolean doubled) {
        Optional<class_364> hovered = method_19355(click.comp_4798(), click.comp_4799());
        if (hovered.isEmpty()) {
            return false;
        }
        class_364 child = hovered.get();
        if (child.method_25402(click, doubled)) {
            method_25395(child);
            if (click.method_74245() == 0) {
                method_25398(true);
            }
        }
        return true;
    }

    @Override
    default boolean method_25406(class_11909 click) {
        if (click.method_74245() == 0 && method_25397()) {
            method_25398(false);
            class_364 focused = method_25399();
            if (focused != null) {
                return focused.method_25406(click);
            }
        }
        return false;
    }

    @Override
    default boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        class_364 focused = method_25399();
        return focused != null && method_25397() && click.method_74245() == 0
                && focused.method_25403(click, deltaX, deltaY);
    }

    @Override
    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        Optional<class_364> hovered = method_19355(mouseX, mouseY);
        return hovered.isPresent() && hovered.get().method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    default boolean method_25404(class_11908 input) {
        class_364 focused = method_25399();
        return focused != null && focused.method_25404(input);
    }

    @Override
    default boolean method_25400(class_11905 input) {
        class_364 focused = method_25399();
        return focused != null && focused.method_25400(input);
    }

    /**
     * Passing false clears nothing in this stub, unlike Minecraft's ParentElement, which sets the
     * focused child to null when focus is turned off.
     */
    @Override
    default void method_25365(boolean focused) {
    }

    @Override
    default boolean method_25370() {
        return method_25399() != null;
    }
}
