// Stand-in for Minecraft's RegistryPair (class_9791; LazyRegistryEntryReference in newer mappings): a registry entry named by its
// key, looked up in the registries when it is used.
package net.minecraft;

public final class class_9791<T> {
    private final class_5321<T> key;

    public class_9791(class_5321<T> key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9791<?> other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "LazyEntry[" + key + "]";
    }
}
