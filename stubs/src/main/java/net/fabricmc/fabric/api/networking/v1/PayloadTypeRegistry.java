// Stand-in for Fabric API's PayloadTypeRegistry: which payload ids may travel in each direction,
// with the codec for each. The stand-in networking encodes and decodes every payload through it.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import java.util.HashMap;
import java.util.Map;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>("play C2S");
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>("play S2C");

    private final String name;
    private final Map<class_2960, class_8710.class_9155<? super B, ? extends class_8710>> types = new HashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    public <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (types.containsKey(id.id())) {
            throw new IllegalArgumentException("Packet type " + id.id() + " is already registered for " + name);
        }
        class_8710.class_9155<? super B, T> type = new class_8710.class_9155<>(id, codec);
        types.put(id.id(), type);
        return type;
    }

    /** The registered type of a payload id, or null when it may not travel in this direction. */
    public class_8710.class_9155<? super B, ? extends class_8710> get(class_2960 id) {
        return types.get(id);
    }
}
