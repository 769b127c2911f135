// Stand-in for Fabric API's ResourceManagerHelper: the reload listeners registered for one resource
// type (client resources or server data). The host reloads them, in order, when it loads that type's
// resources.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4013;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    /** Adds the listener; false when one with its id is already registered. */
    public boolean registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener registered : listeners) {
            if (registered.getFabricId().equals(listener.getFabricId())) {
                return false;
            }
        }
        return listeners.add(listener);
    }

    /** Reloads every registered synchronous listener from the manager (stand-in host only). */
    public void reload(class_3300 manager) {
        for (IdentifiableResourceReloadListener listener : listeners) {
            if (listener instanceof class_4013 synchronous) {
                synchronous.method_14491(manager);
            }
        }
    }
}
