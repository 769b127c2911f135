// Stand-in for Minecraft's Property (class_2769): a named block state property with a fixed,
// ordered set of values, each with a string form.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public abstract class class_2769<T extends Comparable<T>> {
    private final Class<T> type;
    private final String name;

    protected class_2769(String name, Class<T> type) {
        this.type = type;
        this.name = name;
    }

    public String method_11899() {
        return name;
    }

    public Class<T> method_11902() {
        return type;
    }

    /** The values, in order; the first is the one a fresh state manager starts from. */
    public abstract List<T> method_11898();

    /** The string form of a value, as block state NBT stores it. */
    public abstract String method_11901(T value);

    public abstract Optional<T> method_11900(String name);

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_2769<?> other && name.equals(other.name) && type == other.type
                && method_11898().equals(other.method_11898());
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + type + ", values=" + method_11898() + "}";
    }
}
