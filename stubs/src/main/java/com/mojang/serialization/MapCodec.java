// Stand-in for DataFixerUpper's MapCodec: a codec for a value kept as fields of a map. The stand-in
// holds the value's factory; the game's block codecs (which nothing here serializes) are made with it.
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            A create() {
                return value.get();
            }
        };
    }

    abstract A create();
}
