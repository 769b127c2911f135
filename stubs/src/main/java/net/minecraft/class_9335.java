// Stand-in for Minecraft's MergedComponentMap (class_9335): a base component map (an item's
// defaults) with changes on top (set or removed components), as an item stack holds them.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_9335 implements class_9323 {
    private final class_9323 base;
    private final Map<class_9331<?>, Optional<?>> changes = new LinkedHashMap<>();

    class_9335(class_9323 base) {
        this.base = base;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T method_57829(class_9331<? extends T> type) {
        Optional<?> change = changes.get(type);
        if (change != null) {
            return (T) change.orElse(null);
        }
        return base == null ? null : base.method_57829(type);
    }

    <T> T set(class_9331<? super T> type, T value) {
        @SuppressWarnings("unchecked")
        T previous = (T) method_57829(type);
        changes.put(type, Optional.ofNullable(value));
        return previous;
    }

    <T> T remove(class_9331<? extends T> type) {
        T previous = method_57829(type);
        // This stub always stores an empty change, even when the base has no such component;
        // Minecraft's map drops the entry instead in that case, so changes() here can list
        // removals that Minecraft's would not.
        changes.put(type, Optional.empty());
        return previous;
    }

    Map<class_9331<?>, Optional<?>> changes() {
        return changes;
    }

    class_9335 copy() {
        class_9335 copy = new class_9335(base);
        copy.changes.putAll(changes);
        return copy;
    }

    /** The components that hold a value, base and changes merged. */
    private Map<class_9331<?>, Object> effective() {
        Map<class_9331<?>, Object> values = new HashMap<>();
        if (base instanceof class_9335 merged) {
            values.putAll(merged.effective());
        }
        changes.forEach((type, value) -> {
            if (value.isPresent()) {
                values.put(type, value.get());
            } else {
                values.remove(type);
            }
        });
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9335 other && effective().equals(other.effective());
    }

    @Override
    public int hashCode() {
        return effective().hashCode();
    }

    @Override
    public String toString() {
        return effective().toString();
    }
}
