// Stand-in for Minecraft's ReadView (class_11368): read access to saved entity or block entity data.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.Optional;

public interface class_11368 {
    <T> Optional<T> method_71426(String key, Codec<T> codec);
}
