package com.ralrilio.client.frozen;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_811;

/**
 * Classifies whether an item stack's baked model can be meshed.
 *
 * <p>Results come from {@link HeldItemBakeCapture} and are cached per item id, component hash, display
 * context, state index and hand. Clearing the cache also bumps a generation counter so keys built before
 * the clear no longer match.</p>
 */
public final class ItemBakeClassifier {
    private static final ConcurrentMap<CacheKey, HeldItemBakeResult> CACHE = new ConcurrentHashMap<>();
    /**
     * Read into every key. A probe that finishes after a clear is stored under the old generation,
     * which no later key carries, so it is never returned.
     */
    private static volatile int generation;

    private ItemBakeClassifier() {}

    /**
     * Shorthand for display context class_811.field_4320, state index 0 and hand
     * class_1268.field_5808.
     */
    public static boolean isChunkMeshable(class_1799 stack) {
        return classify(stack, class_811.field_4320, 0, class_1268.field_5808).meshable();
    }

    public static boolean isChunkMeshable(class_1799 stack, class_811 displayContext, int stateIndex,
            class_1268 hand) {
        return classify(stack, displayContext, stateIndex, hand).meshable();
    }

    /** Returns the cached probe result for the given stack and context. */
    public static HeldItemBakeResult classify(class_1799 stack, class_811 displayContext, int stateIndex,
            class_1268 hand) {
        // Invalid input gets a fresh rejection that is never cached.
        if (stack == null || stack.method_7960() || displayContext == null) {
            return HeldItemBakeResult.rejected("invalid_stack_or_context");
        }
        CacheKey key = CacheKey.of(stack, displayContext, stateIndex, hand, generation);
        // The probe runs at most once per key. It must not update CACHE, since ConcurrentHashMap
        // forbids changing the map from inside computeIfAbsent.
        return CACHE.computeIfAbsent(key, ignored -> HeldItemBakeCapture.probe(stack, displayContext, stateIndex, hand));
    }

    public static void clearCache() {
        CACHE.clear();
        generation++;
    }

    private record CacheKey(class_2960 itemId, int componentsHash, class_811 displayContext,
            int stateIndex, class_1268 hand, int generation) {
        private static CacheKey of(class_1799 stack, class_811 displayContext, int stateIndex, class_1268 hand,
                int generation) {
            // Negative state indices share the key of index 0, and a null hand shares the
            // class_1268.field_5808 key, matching the defaults above.
            return new CacheKey(class_7923.field_41178.method_10221(stack.method_7909()), Objects.hashCode(stack.method_57353()),
                    displayContext, Math.max(0, stateIndex), hand != null ? hand : class_1268.field_5808, generation);
        }
    }
}
