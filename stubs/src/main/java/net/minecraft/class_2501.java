// Stand-in for Minecraft's NbtLongArray (class_2501): an NBT tag holding an array of longs.
package net.minecraft;

import java.util.Arrays;

/**
 * Minecraft's NbtLongArray is also a list of long tags with size, get and add; this stub exposes
 * only the whole array.
 */
public final class class_2501 implements class_2520 {
    private final long[] values;

    public class_2501(long[] values) {
        this.values = values;
    }

    public long[] method_10615() {
        return values;
    }

    @Override
    public byte method_10711() {
        return 12;
    }

    @Override
    public class_2501 method_10707() {
        return new class_2501(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2501 other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return class_2522.write(this);
    }
}
