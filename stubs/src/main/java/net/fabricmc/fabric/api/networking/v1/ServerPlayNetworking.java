// Stand-in for Fabric API's ServerPlayNetworking: sends play payloads to a client and registers the
// server's receivers. A sent payload travels through its S2C codec to the client receiver for its id.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /** Registers the handler for payloads of this id that clients send; false if one is already registered. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playC2S().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler for " + type.id() + ": its payload type is not registered for C2S");
        }
        return PayloadTransport.SERVER_RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(class_3222 player, class_8710 payload) {
        PayloadTransport.toClient(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_3222 player) {
    }
}
