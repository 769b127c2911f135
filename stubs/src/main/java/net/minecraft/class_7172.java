// Stand-in for Minecraft's SimpleOption (class_7172): one option value of the game options.
package net.minecraft;

public final class class_7172<T> {
    private final String key;
    private T value;

    public class_7172(String key, T defaultValue) {
        this.key = key;
        this.value = defaultValue;
    }

    /** getValue */
    public T method_41753() {
        return value;
    }

    /** setValue */
    public void method_41748(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key;
    }
}
