// Stand-in for Minecraft's IndexedIterable (class_2359): values with raw int ids.
package net.minecraft;

public interface class_2359<T> {
    /** The value's raw id, or -1 when it has none. */
    int method_10206(T value);
}
