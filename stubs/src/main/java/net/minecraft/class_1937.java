// Stand-in for Minecraft's World (class_1937): a world that holds entities (by UUID and by id, in the
// order they were spawned), block states and block entities (by position; a position with nothing
// set is air), its time, its registries and which side it runs on; it ticks its block entities
// through their blocks' tickers. No chunk loading, lighting or physics: every position counts as loaded.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class class_1937 implements class_1920 {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(
            class_5321.method_29180(class_2960.method_60656("dimension")), class_2960.method_60656("overworld"));
    private static final int BOTTOM_Y = -64;

    private final boolean isClient;
    private final class_5321<class_1937> registryKey;
    private final class_5455 registryManager = new class_5455();
    private final Map<UUID, class_1297> entities = new LinkedHashMap<>();
    private final Map<Integer, class_1297> entitiesById = new HashMap<>();
    private final Map<class_2338, class_2680> blockStates = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    protected long time;

    protected class_1937(boolean isClient, class_5321<class_1937> registryKey) {
        this.isClient = isClient;
        this.registryKey = registryKey;
    }

    /** isClient. */
    public boolean method_8608() {
        return isClient;
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    public class_5455 method_30349() {
        return registryManager;
    }

    /** getTime: the ticks this world has run. */
    public long method_75260() {
        return time;
    }

    /** getTimeOfDay: the daylight cycle runs with the world's ticks. */
    public long method_8532() {
        return time;
    }

    /** getRainGradient: the stand-in world has no weather, so it never rains. */
    public float method_8430(float tickDelta) {
        return 0.0F;
    }

    public int method_31607() {
        return BOTTOM_Y;
    }

    /** isChunkLoaded: the stand-in keeps every position loaded. */
    public boolean method_22340(class_2338 pos) {
        return true;
    }

    // Entities.

    /** spawnEntity: false when an entity with the same UUID is already here. */
    public boolean method_8649(class_1297 entity) {
        if (entities.putIfAbsent(entity.method_5667(), entity) != null) {
            return false;
        }
        entitiesById.put(entity.method_5628(), entity);
        return true;
    }

    void removeEntity(class_1297 entity) {
        if (entities.remove(entity.method_5667(), entity)) {
            entitiesById.remove(entity.method_5628(), entity);
        }
    }

    Collection<class_1297> entities() {
        return entities.values();
    }

    /** getEntity: the entity with this UUID, or null. */
    public class_1297 method_66347(UUID uuid) {
        return entities.get(uuid);
    }

    public class_1297 method_8469(int id) {
        return entitiesById.get(id);
    }

    /** getEntitiesByClass: the entities of the class whose box meets the given box and that pass the filter. */
    public <T extends class_1297> List<T> method_8390(Class<T> entityClass, class_238 box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (class_1297 entity : List.copyOf(entities.values())) {
            if (entityClass.isInstance(entity) && intersects(entity.method_5829(), box)) {
                T typed = entityClass.cast(entity);
                if (predicate.test(typed)) {
                    result.add(typed);
                }
            }
        }
        return result;
    }

    private static boolean intersects(class_238 a, class_238 b) {
        return a != null && a.field_1323 < b.field_1320 && a.field_1320 > b.field_1323
                && a.field_1322 < b.field_1325 && a.field_1325 > b.field_1322
                && a.field_1321 < b.field_1324 && a.field_1324 > b.field_1321;
    }

    // Blocks and block entities.

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blockStates.get(pos);
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    /**
     * setBlockState: keeps the state at the position (air clears it). As in Minecraft's chunks, a
     * block entity stays when its block does (it gets the new state), is removed when the block
     * changes, and a block that holds one gets a new one made by the block. False when the state
     * was already there.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2338 key = pos.method_10062();
        class_2680 old = method_8320(key);
        if (old == state) {
            return false;
        }
        if (state.method_26215()) {
            blockStates.remove(key);
        } else {
            blockStates.put(key, state);
        }
        class_2586 existing = blockEntities.get(key);
        if (existing != null && old.method_26204() == state.method_26204()) {
            existing.method_31664(state);
        } else {
            if (existing != null) {
                blockEntities.remove(key);
                existing.method_11012();
            }
            if (state.method_26204() instanceof class_2343 provider) {
                class_2586 created = provider.method_10123(key, state);
                if (created != null) {
                    method_8438(created);
                }
            }
        }
        return true;
    }

    /** addBlockEntity: puts the block entity at its position in this world, replacing any there. */
    public void method_8438(class_2586 blockEntity) {
        class_2586 replaced = blockEntities.put(blockEntity.method_11016(), blockEntity);
        if (replaced != null && replaced != blockEntity) {
            replaced.method_11012();
        }
        blockEntity.method_31662(this);
        blockEntity.method_10996();
    }

    /** removeBlockEntity: takes the block entity at the position out of this world and marks it removed. */
    public void method_8544(class_2338 pos) {
        class_2586 removed = blockEntities.remove(pos.method_10062());
        if (removed != null) {
            removed.method_11012();
        }
    }

    /**
     * tickBlockEntities: each block entity still here runs the ticker its block hands out for this
     * world, its state and its type (a block entity provider's getTicker; none for other blocks).
     */
    @SuppressWarnings("unchecked")
    protected void method_18471() {
        for (class_2586 blockEntity : List.copyOf(blockEntities.values())) {
            class_2680 state = method_8320(blockEntity.method_11016());
            if (!blockEntity.method_11015() && state.method_26204() instanceof class_2343 provider) {
                class_5558<class_2586> ticker = provider.method_31645(this, state, (class_2591<class_2586>) blockEntity.method_11017());
                if (ticker != null) {
                    ticker.tick(this, blockEntity.method_11016(), state, blockEntity);
                }
            }
        }
    }

    /** updateListeners: nothing listens in the stand-in (no renderer, no clients). */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    /** The block states this world holds (air left out), by position. */
    Map<class_2338, class_2680> blockStates() {
        return blockStates;
    }

    /** The block entities this world holds, by position. */
    Map<class_2338, class_2586> blockEntities() {
        return blockEntities;
    }

    /** getEnabledFeatures: the stand-in has no experimental features. */
    public class_7699 method_45162() {
        return class_7699.method_45397();
    }
}
