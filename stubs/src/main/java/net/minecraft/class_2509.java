// Stand-in for Minecraft's NbtOps (class_2509): NBT as a serialized form for codecs.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.function.Function;

public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    private class_2509() {
    }

    /** The stand-in codecs: each value goes through its NBT form, whatever NBT-based ops it is given. */
    static <A> Codec<A> codec(Function<A, class_2520> write, Function<class_2520, DataResult<A>> read) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success(field_11560.convertTo(ops, write.apply(input)));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return read.apply(ops.convertTo(field_11560, input));
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, class_2520 input) {
        if (outOps instanceof class_2509 || outOps instanceof class_6903<?> registryOps && registryOps.isNbt()) {
            return (U) input;
        }
        throw new UnsupportedOperationException("The stand-in converts NBT only to NBT");
    }
}
