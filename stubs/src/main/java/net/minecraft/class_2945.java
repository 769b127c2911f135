// Stand-in for Minecraft's DataTracker (class_2945): an entity's synced values, keyed by ids
// numbered per class hierarchy as Minecraft numbers them. A changed value is marked dirty until the
// server has sent it to the client's copy of the entity.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final class_9221 trackedEntity;
    private final class_2940<?>[] keys;
    private final Object[] values;
    private final boolean[] dirty;

    private class_2945(class_9221 trackedEntity, class_2940<?>[] keys, Object[] values) {
        this.trackedEntity = trackedEntity;
        this.keys = keys;
        this.values = values;
        this.dirty = new boolean[values.length];
    }

    public static synchronized <T> class_2940<T> method_12791(Class<? extends class_9221> entityClass, class_2941<T> handler) {
        int id;
        if (LAST_ID.containsKey(entityClass)) {
            id = LAST_ID.get(entityClass) + 1;
        } else {
            int last = -1;
            for (Class<?> type = entityClass.getSuperclass(); type != null; type = type.getSuperclass()) {
                if (LAST_ID.containsKey(type)) {
                    last = LAST_ID.get(type);
                    break;
                }
            }
            id = last + 1;
        }
        LAST_ID.put(entityClass, id);
        return new class_2940<>(id, handler);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) {
        return (T) values[key.id()];
    }

    public <T> void method_12778(class_2940<T> key, T value) {
        if (!java.util.Objects.equals(values[key.id()], value)) {
            values[key.id()] = value;
            dirty[key.id()] = true;
            trackedEntity.method_5674(key);
        }
    }

    /**
     * The server's update of a client copy (stand-in host only): the dirty values (every value when
     * all) are set on the target, whose entity is told of each, and are no longer dirty. Item stacks
     * are copied, as they would be read from the wire.
     */
    public void copyTo(class_2945 target, boolean all) {
        for (int id = 0; id < values.length; id++) {
            if ((all || dirty[id]) && keys[id] != null) {
                target.values[id] = values[id] instanceof class_1799 stack ? stack.method_7972() : values[id];
                target.trackedEntity.method_5674(keys[id]);
            }
            dirty[id] = false;
        }
    }

    // Stand-in for DataTracker.Builder (class_2945.class_9222).
    public static class class_9222 {
        private final class_9221 entity;
        private final Map<Integer, Object> entries = new HashMap<>();
        private final Map<Integer, class_2940<?>> keys = new HashMap<>();

        public class_9222(class_9221 entity) {
            this.entity = entity;
        }

        public <T> class_9222 method_56912(class_2940<T> key, T value) {
            if (entries.containsKey(key.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            }
            entries.put(key.id(), value);
            keys.put(key.id(), key);
            return this;
        }

        public class_2945 method_56914() {
            int size = entries.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            Object[] values = new Object[size];
            class_2940<?>[] keyArray = new class_2940<?>[size];
            entries.forEach((id, value) -> values[id] = value);
            keys.forEach((id, key) -> keyArray[id] = key);
            return new class_2945(entity, keyArray, values);
        }
    }
}
