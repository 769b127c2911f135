// Stand-in for Minecraft's PacketCodec (class_9139): a paired encoder and decoder, and the tuple
// builders that compose record codecs field by field.
package net.minecraft;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Unlike Minecraft's PacketCodec, this stub interface has no default methods such as xmap or
 * collect, so mapping a codec to another type goes through method_56434 here instead.
 */
public interface class_9139<B, V> extends class_9141<B, V>, class_9142<B, V> {

    static <B, V> class_9139<B, V> method_56438(class_9143<B, V> encoder, class_9141<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V decode(B buf) {
                return decoder.decode(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.encode(value, buf);
            }
        };
    }

    static <B, C, T1> class_9139<B, C> method_56434(class_9139<? super B, T1> codec1, Function<C, T1> from1,
                                                    Function<T1, C> to) {
        return method_56438((value, buf) -> codec1.encode(buf, from1.apply(value)), buf -> to.apply(codec1.decode(buf)));
    }

    static <B, C, T1, T2> class_9139<B, C> method_56435(class_9139<? super B, T1> codec1, Function<C, T1> from1,
                                                        class_9139<? super B, T2> codec2, Function<C, T2> from2,
                                                        BiFunction<T1, T2, C> to) {
        return method_56438((value, buf) -> {
            codec1.encode(buf, from1.apply(value));
            codec2.encode(buf, from2.apply(value));
        }, buf -> to.apply(codec1.decode(buf), codec2.decode(buf)));
    }

    static <B, C, T1, T2, T3> class_9139<B, C> method_56436(class_9139<? super B, T1> codec1, Function<C, T1> from1,
                                                            class_9139<? super B, T2> codec2, Function<C, T2> from2,
                                                            class_9139<? super B, T3> codec3, Function<C, T3> from3,
                                                            Function3<T1, T2, T3, C> to) {
        return method_56438((value, buf) -> {
            codec1.encode(buf, from1.apply(value));
            codec2.encode(buf, from2.apply(value));
            codec3.encode(buf, from3.apply(value));
        }, buf -> to.apply(codec1.decode(buf), codec2.decode(buf), codec3.decode(buf)));
    }

    static <B, C, T1, T2, T3, T4> class_9139<B, C> method_56905(class_9139<? super B, T1> codec1, Function<C, T1> from1,
                                                                class_9139<? super B, T2> codec2, Function<C, T2> from2,
                                                                class_9139<? super B, T3> codec3, Function<C, T3> from3,
                                                                class_9139<? super B, T4> codec4, Function<C, T4> from4,
                                                                Function4<T1, T2, T3, T4, C> to) {
        return method_56438((value, buf) -> {
            codec1.encode(buf, from1.apply(value));
            codec2.encode(buf, from2.apply(value));
            codec3.encode(buf, from3.apply(value));
            codec4.encode(buf, from4.apply(value));
        }, buf -> to.apply(codec1.decode(buf), codec2.decode(buf), codec3.decode(buf), codec4.decode(buf)));
    }

    static <B, C, T1, T2, T3, T4, T5> class_9139<B, C> method_56906(class_9139<? super B, T1> codec1, Function<C, T1> from1,
                                                                    class_9139<? super B, T2> codec2, Function<C, T2> from2,
                                                                    class_9139<? super B, T3> codec3, Function<C, T3> from3,
                                                                    class_9139<? super B, T4> codec4, Function<C, T4> from4,
                                                                    class_9139<? super B, T5> codec5, Function<C, T5> from5,
                                                                    Function5<T1, T2, T3, T4, T5, C> to) {
        return method_56438((value, buf) -> {
            codec1.encode(buf, from1.apply(value));
            codec2.encode(buf, from2.apply(value));
            codec3.encode(buf, from3.apply(value));
            codec4.encode(buf, from4.apply(value));
            codec5.encode(buf, from5.apply(value));
        }, buf -> to.apply(codec1.decode(buf), codec2.decode(buf), codec3.decode(buf), codec4.decode(buf), codec5.decode(buf)));
    }

    static <B, C, T1, T2, T3, T4, T5, T6> class_9139<B, C> method_58025(class_9139<? super B, T1> codec1, Function<C, T1> from1,
                                                                        class_9139<? super B, T2> codec2, Function<C, T2> from2,
                                                                        class_9139<? super B, T3> codec3, Function<C, T3> from3,
                                                                        class_9139<? super B, T4> codec4, Function<C, T4> from4,
                                                                        class_9139<? super B, T5> codec5, Function<C, T5> from5,
                                                                        class_9139<? super B, T6> codec6, Function<C, T6> from6,
                                                                        Function6<T1, T2, T3, T4, T5, T6, C> to) {
        return method_56438((value, buf) -> {
            codec1.encode(buf, from1.apply(value));
            codec2.encode(buf, from2.apply(value));
            codec3.encode(buf, from3.apply(value));
            codec4.encode(buf, from4.apply(value));
            codec5.encode(buf, from5.apply(value));
            codec6.encode(buf, from6.apply(value));
        }, buf -> to.apply(codec1.decode(buf), codec2.decode(buf), codec3.decode(buf), codec4.decode(buf), codec5.decode(buf),
                codec6.decode(buf)));
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7> class_9139<B, C> method_64265(class_9139<? super B, T1> codec1, Function<C, T1> from1,
                                                                            class_9139<? super B, T2> codec2, Function<C, T2> from2,
                                                                            class_9139<? super B, T3> codec3, Function<C, T3> from3,
                                                                            class_9139<? super B, T4> codec4, Function<C, T4> from4,
                                                                            class_9139<? super B, T5> codec5, Function<C, T5> from5,
                                                                            class_9139<? super B, T6> codec6, Function<C, T6> from6,
                                                                            class_9139<? super B, T7> codec7, Function<C, T7> from7,
                                                                            Function7<T1, T2, T3, T4, T5, T6, T7, C> to) {
        return method_56438((value, buf) -> {
            codec1.encode(buf, from1.apply(value));
            codec2.encode(buf, from2.apply(value));
            codec3.encode(buf, from3.apply(value));
            codec4.encode(buf, from4.apply(value));
            codec5.encode(buf, from5.apply(value));
            codec6.encode(buf, from6.apply(value));
            codec7.encode(buf, from7.apply(value));
        }, buf -> to.apply(codec1.decode(buf), codec2.decode(buf), codec3.decode(buf), codec4.decode(buf), codec5.decode(buf),
                codec6.decode(buf), codec7.decode(buf)));
    }
}
