// Stand-in for Minecraft's NbtReadView (class_11352): a ReadView over an NBT compound.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.Optional;

public final class class_11352 implements class_11368 {
    private final class_7225.class_7874 registries;
    private final class_2487 nbt;

    private class_11352(class_7225.class_7874 registries, class_2487 nbt) {
        this.registries = registries;
        this.nbt = nbt;
    }

    /** create. */
    public static class_11368 method_71417(class_8942 reporter, class_7225.class_7874 registries, class_2487 nbt) {
        return new class_11352(registries, nbt);
    }

    @Override
    public class_7225.class_7874 method_71414() {
        return registries;
    }

    @Override
    public <T> Optional<T> method_71426(String key, Codec<T> codec) {
        class_2520 element = nbt.method_10580(key);
        // Decodes with plain NbtOps and reports nothing, unlike Minecraft, which decodes with the
        // registries' ops and reports failures to the reporter.
        return element == null ? Optional.empty() : codec.parse(class_2509.field_11560, element).result();
    }

    @Override
    public float method_71423(String key, float fallback) {
        return nbt.method_66563(key, fallback);
    }

    @Override
    public int method_71424(String key, int fallback) {
        return nbt.method_68083(key, fallback);
    }

    @Override
    public String method_71428(String key, String fallback) {
        return nbt.method_68564(key, fallback);
    }

    @Override
    public boolean method_71433(String key, boolean fallback) {
        return nbt.method_68566(key, fallback);
    }
}
