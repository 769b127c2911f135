// Stand-in for Minecraft's PersistentStateType (class_10741): how a kind of saved data is named and
// created.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

public final class class_10741<T extends class_18> {
    final String id;
    final Supplier<T> constructor;

    public class_10741(String id, Supplier<T> constructor, Codec<T> codec, class_4284 dataFixType) {
        this.id = id;
        this.constructor = constructor;
    }
}
