// Stand-in for Minecraft's PersistentStateManager (class_26): creates each kind of saved data once
// per world and keeps it for the session (nothing is written to disk).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_26 {
    private final Map<String, class_18> loaded = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(class_10741<T> type) {
        return (T) loaded.computeIfAbsent(type.id, id -> type.constructor.get());
    }
}
