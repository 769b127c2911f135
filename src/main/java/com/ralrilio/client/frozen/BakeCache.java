package com.ralrilio.client.frozen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2338;

/** Maps an entity position to its current {@link BakedGeometry}. */
public final class BakeCache {
    /**
     * Plain HashMap with no locking, so all calls must come from one thread.
     */
    private final Map<class_2338, BakedGeometry> bakes = new HashMap<>();

    public BakedGeometry get(class_2338 pos) { return bakes.get(pos); }

    public void put(class_2338 pos, BakedGeometry bake) { bakes.put(pos, bake); }

    public void invalidate(class_2338 pos) { bakes.remove(pos); }

    public void clear() { bakes.clear(); }

    public int size() { return bakes.size(); }

    /** True when the cached bake's stamp matches the entity's current data version (no rebake needed). */
    public boolean isFresh(class_2338 pos, long currentDataVersion) {
        // Also false when nothing is cached for the position.
        BakedGeometry cached = bakes.get(pos);
        return cached != null && cached.bakedAtDataVersion() == currentDataVersion;
    }
}
