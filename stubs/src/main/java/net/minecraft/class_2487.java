// Stand-in for Minecraft's NbtCompound (class_2487): string keys to NBT tags, with typed accessors.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class class_2487 implements class_2520 {
    public static final Codec<class_2487> field_25128 = class_2509.codec(compound -> compound,
            tag -> tag instanceof class_2487 compound ? DataResult.success(compound) : DataResult.error(() -> "Not a compound tag: " + tag));

    private final Map<String, class_2520> entries = new HashMap<>();

    @Override
    public byte method_10711() {
        return 10;
    }

    @Override
    public class_2487 method_10707() {
        return method_10553();
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((key, value) -> copy.entries.put(key, value.method_10707()));
        return copy;
    }

    /**
     * A null element is stored as given; Minecraft's NbtCompound throws IllegalArgumentException
     * for a null value.
     */
    public class_2520 method_10566(String key, class_2520 element) {
        return entries.put(key, element);
    }

    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public Set<Map.Entry<String, class_2520>> method_59874() {
        return entries.entrySet();
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    public void method_10569(String key, int value) {
        entries.put(key, class_2497.of(value));
    }

    public void method_10544(String key, long value) {
        entries.put(key, class_2503.of(value));
    }

    public void method_10548(String key, float value) {
        entries.put(key, class_2494.method_23244(value));
    }

    public void method_10549(String key, double value) {
        entries.put(key, class_2489.method_23241(value));
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, class_2481.of((byte) (value ? 1 : 0)));
    }

    private Optional<Number> number(String key) {
        return entries.get(key) instanceof class_2514 number ? Optional.of(number.number()) : Optional.empty();
    }

    public String method_68564(String key, String fallback) {
        return entries.get(key) instanceof class_2519 text ? text.comp_3831() : fallback;
    }

    public int method_68083(String key, int fallback) {
        return number(key).map(Number::intValue).orElse(fallback);
    }

    public long method_68080(String key, long fallback) {
        return number(key).map(Number::longValue).orElse(fallback);
    }

    public float method_66563(String key, float fallback) {
        return number(key).map(Number::floatValue).orElse(fallback);
    }

    public double method_68563(String key, double fallback) {
        return number(key).map(Number::doubleValue).orElse(fallback);
    }

    public boolean method_68566(String key, boolean fallback) {
        return number(key).map(n -> n.byteValue() != 0).orElse(fallback);
    }

    public Optional<Float> method_10583(String key) {
        return number(key).map(Number::floatValue);
    }

    public Optional<class_2487> method_10562(String key) {
        return entries.get(key) instanceof class_2487 compound ? Optional.of(compound) : Optional.empty();
    }

    public Optional<class_2499> method_10554(String key) {
        return entries.get(key) instanceof class_2499 list ? Optional.of(list) : Optional.empty();
    }

    public Optional<byte[]> method_10547(String key) {
        return entries.get(key) instanceof class_2479 array ? Optional.of(array.method_10521()) : Optional.empty();
    }

    public Optional<int[]> method_10561(String key) {
        return entries.get(key) instanceof class_2495 array ? Optional.of(array.method_10588()) : Optional.empty();
    }

    public Optional<long[]> method_10565(String key) {
        return entries.get(key) instanceof class_2501 array ? Optional.of(array.method_10615()) : Optional.empty();
    }

    public class_2487 method_68568(String key) {
        return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    public class_2499 method_68569(String key) {
        return entries.get(key) instanceof class_2499 list ? list : new class_2499();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 other && entries.equals(other.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return class_2522.write(this);
    }
}
