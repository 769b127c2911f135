// Stand-in for Minecraft's NbtWriteView (class_11362): a WriteView that fills an NBT compound.
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_11362 implements class_11372 {
    private final class_2487 nbt = new class_2487();

    public static class_11362 create(class_8942 reporter, class_7225.class_7874 registries) {
        return new class_11362();
    }

    @Override
    public <T> void method_71468(String key, Codec<T> codec, T value) {
        codec.encodeStart(class_2509.field_11560, value).result().ifPresent(element -> nbt.method_10566(key, element));
    }

    public class_2487 getNbt() {
        return nbt;
    }
}
