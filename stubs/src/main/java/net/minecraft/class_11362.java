// Stand-in for Minecraft's NbtWriteView (class_11362): a WriteView that fills an NBT compound.
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_11362 implements class_11372 {
    private final class_2487 nbt = new class_2487();

    private class_11362() {
    }

    /** create. */
    public static class_11362 method_71459(class_8942 reporter, class_7225.class_7874 registries) {
        return new class_11362();
    }

    @Override
    public <T> void method_71468(String key, Codec<T> codec, T value) {
        // Encodes with plain NbtOps and silently drops failures, unlike Minecraft, which uses the
        // registries' ops and reports them.
        codec.encodeStart(class_2509.field_11560, value).result().ifPresent(element -> nbt.method_10566(key, element));
    }

    @Override
    public void method_71464(String key, float value) {
        nbt.method_10548(key, value);
    }

    @Override
    public void method_71465(String key, int value) {
        nbt.method_10569(key, value);
    }

    @Override
    public void method_71469(String key, String value) {
        nbt.method_10582(key, value);
    }

    @Override
    public void method_71472(String key, boolean value) {
        nbt.method_10556(key, value);
    }

    /** getNbt: the compound written so far. */
    public class_2487 method_71475() {
        return nbt;
    }
}
