// Stand-in for Minecraft's WriteView (class_11372): write access to saved entity or block entity data.
package net.minecraft;

import com.mojang.serialization.Codec;

public interface class_11372 {
    /** put: the value encoded by the codec under the key. */
    <T> void method_71468(String key, Codec<T> codec, T value);

    void method_71464(String key, float value);

    void method_71465(String key, int value);

    void method_71469(String key, String value);

    void method_71472(String key, boolean value);
}
