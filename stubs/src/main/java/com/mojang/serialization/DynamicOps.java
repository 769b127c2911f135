// Stand-in for DataFixerUpper's DynamicOps: a serialized form that codecs write to and read from.
// Only conversion between two forms is kept; the stand-in codecs go through Minecraft's NBT form.
package com.mojang.serialization;

public interface DynamicOps<T> {
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
