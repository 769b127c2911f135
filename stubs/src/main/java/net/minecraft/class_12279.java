// Stand-in for Minecraft's GameRule (class_12279, as 1.21.11 has it): one game rule, with the value it
// starts at.
package net.minecraft;

public final class class_12279<T> {
    private final T value;

    class_12279(T value) {
        this.value = value;
    }

    /** getValue: the value the rule starts at in a new save. */
    public T method_76156() {
        return value;
    }
}
