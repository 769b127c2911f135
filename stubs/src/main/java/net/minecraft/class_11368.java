// Stand-in for Minecraft's ReadView (class_11368): read access to saved entity or block entity data.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.Optional;

public interface class_11368 {
    /** getRegistries. */
    class_7225.class_7874 method_71414();

    /** read: the value under the key, decoded by the codec; empty when absent or not decodable. */
    <T> Optional<T> method_71426(String key, Codec<T> codec);

    float method_71423(String key, float fallback);

    int method_71424(String key, int fallback);

    String method_71428(String key, String fallback);

    boolean method_71433(String key, boolean fallback);
}
