// Stand-in for Minecraft's Registry (class_2378): ids to values, both ways.
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface class_2378<T> extends class_2359<T> {
    class_5321<? extends class_2378<T>> method_46765();

    class_2960 method_10221(T value);

    T method_63535(class_2960 id);

    T method_29107(class_5321<T> key);

    boolean method_10250(class_2960 id);

    Set<class_5321<T>> method_42021();

    Set<Map.Entry<class_5321<T>, T>> method_29722();

    Optional<class_6880.class_6883<T>> method_10223(class_2960 id);

    default Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(method_63535(id));
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        // Casts to class_2370, so other registries throw ClassCastException; Minecraft casts to
        // its mutable registry interface.
        return ((class_2370<V>) registry).add(id, value);
    }

    static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T value) {
        return method_10230(registry, key.method_29177(), value);
    }
}
