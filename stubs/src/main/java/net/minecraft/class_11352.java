// Stand-in for Minecraft's NbtReadView (class_11352): a ReadView over an NBT compound.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.Optional;

public final class class_11352 implements class_11368 {
    private final class_2487 nbt;

    private class_11352(class_2487 nbt) {
        this.nbt = nbt;
    }

    public static class_11368 method_71417(class_8942 reporter, class_7225.class_7874 registries, class_2487 nbt) {
        return new class_11352(nbt);
    }

    @Override
    public <T> Optional<T> method_71426(String key, Codec<T> codec) {
        class_2520 element = nbt.method_10580(key);
        return element == null ? Optional.empty() : codec.parse(class_2509.field_11560, element).result();
    }
}
