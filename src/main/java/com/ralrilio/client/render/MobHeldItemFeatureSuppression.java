/*
 * Counts, per thread, how deeply held-item suppression is nested, and isHeldItemsSuppressed is
 * true while that count is above zero. The villager variants delegate to the same counter, so they
 * nest together with the plain calls.
 */
package com.ralrilio.client.render;

public final class MobHeldItemFeatureSuppression {
    private static final ThreadLocal<Integer> SUPPRESS_HELD_ITEMS = ThreadLocal.withInitial(() -> 0);

    private MobHeldItemFeatureSuppression() {
    }

    public static void pushHeldItems() {
        SUPPRESS_HELD_ITEMS.set(SUPPRESS_HELD_ITEMS.get() + 1);
    }

    public static void popHeldItems() {
        int depth = SUPPRESS_HELD_ITEMS.get() - 1;
        // An extra pop clamps at zero by removing the value, after which withInitial supplies 0
        // again.
        if (depth <= 0) {
            SUPPRESS_HELD_ITEMS.remove();
        } else {
            SUPPRESS_HELD_ITEMS.set(depth);
        }
    }

    public static boolean isHeldItemsSuppressed() {
        return SUPPRESS_HELD_ITEMS.get() > 0;
    }

    public static void pushVillagerHeldItems() {
        pushHeldItems();
    }

    public static void popVillagerHeldItems() {
        popHeldItems();
    }

    public static boolean isVillagerHeldItemsSuppressed() {
        return isHeldItemsSuppressed();
    }
}
