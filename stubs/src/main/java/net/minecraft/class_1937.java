// Stand-in for Minecraft's World (class_1937): a world that holds entities, by UUID, in the order
// they were spawned.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public abstract class class_1937 {
    private final Map<UUID, class_1297> entities = new LinkedHashMap<>();

    public boolean method_8649(class_1297 entity) {
        return entities.putIfAbsent(entity.method_5667(), entity) == null;
    }

    void removeEntity(class_1297 entity) {
        entities.remove(entity.method_5667(), entity);
    }

    Collection<class_1297> entities() {
        return entities.values();
    }
}
