package com.ralrilio.client.frozen;

/**
 * Holds the name of the bone currently being rendered so emitted quads can be
 * tagged with the bone they came from.
 *
 * <p>Render thread only; no synchronization.
 */
public final class BoneScope {

    private static String current;

    private BoneScope() {}

    /**
     * The name stays set until clear(); a null name means no bone is active.
     */
    public static void set(String name) {
        current = name;
    }

    public static void clear() {
        current = null;
    }

    public static String current() {
        return current;
    }
}
