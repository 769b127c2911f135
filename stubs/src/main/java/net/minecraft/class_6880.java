// Stand-in for Minecraft's RegistryEntry (class_6880): a registry value, with its key when it is
// held by a registry (a Reference, class_6883).
package net.minecraft;

public interface class_6880<T> {
    T comp_349();

    // Stand-in for RegistryEntry.Reference (class_6880$class_6883): an entry a registry holds, with its key.
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T comp_349() {
            return value;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
