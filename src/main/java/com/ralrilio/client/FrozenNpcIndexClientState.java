/*
 * Holds a static, insertion-ordered set of positions, replaced wholesale by replaceAll and queried
 * through contains and positions. Duplicates collapse.
 */
package com.ralrilio.client;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2338;

public final class FrozenNpcIndexClientState {
    private static final Set<class_2338> POSITIONS = new LinkedHashSet<>();

    private FrozenNpcIndexClientState() {
    }

    /**
     * The set is cleared first, so a null list empties it. Null entries are skipped, and each
     * position is stored from method_10062.
     */
    public static void replaceAll(List<class_2338> positions) {
        POSITIONS.clear();
        if (positions == null) {
            return;
        }

        for (class_2338 pos : positions) {
            if (pos != null) {
                POSITIONS.add(pos.method_10062());
            }
        }
    }

    public static void clear() {
        POSITIONS.clear();
    }

    public static boolean contains(class_2338 pos) {
        return pos != null && POSITIONS.contains(pos);
    }

    /**
     * Returns a snapshot copy, so it doesn't follow later updates.
     */
    public static List<class_2338> positions() {
        return List.copyOf(POSITIONS);
    }
}
