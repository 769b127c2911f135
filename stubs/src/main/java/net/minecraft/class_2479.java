// Stand-in for Minecraft's NbtByteArray (class_2479): an NBT tag holding an array of bytes.
package net.minecraft;

import java.util.Arrays;

/**
 * Minecraft's NbtByteArray is also a list of byte tags with size, get and add; this stub exposes
 * only the whole array.
 */
public final class class_2479 implements class_2520 {
    private final byte[] values;

    public class_2479(byte[] values) {
        this.values = values;
    }

    public byte[] method_10521() {
        return values;
    }

    @Override
    public byte method_10711() {
        return 7;
    }

    @Override
    public class_2479 method_10707() {
        return new class_2479(values.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2479 other && Arrays.equals(values, other.values);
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
