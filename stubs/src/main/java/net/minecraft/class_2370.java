// Stand-in for Minecraft's SimpleRegistry (class_2370): the registry that holds entries in order.
package net.minecraft;

import java.util.AbstractMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2370<T> implements class_7922<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idOf = new LinkedHashMap<>();
    private final Map<T, Integer> rawIds = new IdentityHashMap<>();
    /** Tag contents; the stand-in loads no data packs, so no tag holds anything. */
    private final Map<class_6862<T>, Set<T>> tags = new LinkedHashMap<>();

    public class_2370(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    @Override
    public class_5321<? extends class_2378<T>> method_46765() {
        return key;
    }

    <V extends T> V add(class_2960 id, V value) {
        // Only a repeated id is refused here. Minecraft's registry also refuses a value that is
        // already registered, refuses null keys and values, and throws once the registry is
        // frozen; this class is never frozen.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.method_29177());
        }
        byId.put(id, value);
        idOf.put(value, id);
        rawIds.put(value, rawIds.size());
        return value;
    }

    boolean isIn(T value, class_6862<T> tag) {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }

    @Override
    public int method_10206(T value) {
        return rawIds.getOrDefault(value, -1);
    }

    @Override
    public class_2960 method_10221(T value) {
        return idOf.get(value);
    }

    @Override
    public T method_63535(class_2960 id) {
        return byId.get(id);
    }

    @Override
    public T method_29107(class_5321<T> entryKey) {
        return byId.get(entryKey.method_29177());
    }

    @Override
    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    @Override
    public Optional<class_6880.class_6883<T>> method_10223(class_2960 id) {
        T value = byId.get(id);
        return value == null ? Optional.empty() : Optional.of(new class_6880.class_6883<>(class_5321.method_29179(key, id), value));
    }

    @Override
    public Set<Map.Entry<class_5321<T>, T>> method_29722() {
        Set<Map.Entry<class_5321<T>, T>> entries = new LinkedHashSet<>();
        byId.forEach((id, value) -> entries.add(new AbstractMap.SimpleImmutableEntry<>(class_5321.method_29179(key, id), value)));
        return entries;
    }

    @Override
    public Set<class_5321<T>> method_42021() {
        Set<class_5321<T>> keys = new LinkedHashSet<>();
        for (class_2960 id : byId.keySet()) {
            keys.add(class_5321.method_29179(key, id));
        }
        return keys;
    }
}
