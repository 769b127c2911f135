// Stand-in for Minecraft's NbtIntArray (class_2495): an NBT tag holding an array of ints.
package net.minecraft;

import java.util.Arrays;

/**
 * Minecraft's NbtIntArray is also a list of int tags with size, get and add; this stub exposes
 * only the whole array.
 */
public final class class_2495 implements class_2520 {
    private final int[] values;

    public class_2495(int[] values) {
        this.values = values;
    }

    public int[] method_10588() {
        return values;
    }

    @Override
    public byte method_10711() {
        return 11;
    }

    @Override
    public class_2495 method_10707() {
        return new class_2495(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2495 other && Arrays.equals(values, other.values);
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
