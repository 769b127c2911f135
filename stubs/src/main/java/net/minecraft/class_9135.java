// Stand-in for Minecraft's PacketCodecs (class_9135): the basic packet codecs.
package net.minecraft;

import java.util.Collection;
import java.util.function.IntFunction;

/**
 * Holds only some of Minecraft's codecs (no SHORT or VAR_LONG, for example), and method_56376 has
 * no overload taking a maximum size, which the real class offers.
 */
public final class class_9135 {
    public static final class_9139<class_2540, Boolean> field_48547 = class_9139.method_56438((v, buf) -> buf.method_52964(v), class_2540::readBoolean);
    public static final class_9139<class_2540, Byte> field_48548 = class_9139.method_56438((v, buf) -> buf.method_52997(v), class_2540::readByte);
    public static final class_9139<class_2540, Integer> field_48550 = class_9139.method_56438((v, buf) -> buf.method_10804(v), class_2540::method_10816);
    public static final class_9139<class_2540, Integer> field_49675 = class_9139.method_56438((v, buf) -> buf.method_53002(v), class_2540::readInt);
    public static final class_9139<class_2540, Float> field_48552 = class_9139.method_56438((v, buf) -> buf.method_52941(v), class_2540::readFloat);
    public static final class_9139<class_2540, Double> field_48553 = class_9139.method_56438((v, buf) -> buf.method_52940(v), class_2540::readDouble);
    public static final class_9139<class_2540, String> field_48554 = class_9139.method_56438((v, buf) -> buf.method_10814(v), class_2540::method_19772);

    private class_9135() {
    }

    public static <B extends class_2540, V, C extends Collection<V>> class_9139<B, C> method_56376(IntFunction<C> factory,
                                                                                                 class_9139<? super B, V> elementCodec) {
        return class_9139.method_56438((collection, buf) -> {
            buf.method_10804(collection.size());
            for (V element : collection) {
                elementCodec.encode(buf, element);
            }
        }, buf -> {
            int size = buf.method_10816();
            C collection = factory.apply(Math.min(size, 65536));
            for (int i = 0; i < size; i++) {
                collection.add(elementCodec.decode(buf));
            }
            return collection;
        });
    }
}
