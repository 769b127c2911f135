// Stand-in for Minecraft's Registry (class_2378): ids to values, both ways.
package net.minecraft;

import java.util.Set;

public interface class_2378<T> {
    class_5321<? extends class_2378<T>> method_46765();

    class_2960 method_10221(T value);

    T method_63535(class_2960 id);

    T method_29107(class_5321<T> key);

    boolean method_10250(class_2960 id);

    Set<class_5321<T>> method_42021();

    @SuppressWarnings("unchecked")
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        return ((class_2370<V>) registry).add(id, value);
    }
}
