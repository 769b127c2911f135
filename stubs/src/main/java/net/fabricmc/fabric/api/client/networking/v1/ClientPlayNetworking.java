// Stand-in for Fabric API's ClientPlayNetworking: sends play payloads to the server and registers the
// client's receivers. A sent payload travels through its C2S codec to the server receiver for its id,
// with the server player at the other end of the client's connection.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /** Registers the handler for payloads of this id that the server sends; false if one is already registered. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playS2C().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler for " + type.id() + ": its payload type is not registered for S2C");
        }
        return PayloadTransport.CLIENT_RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(class_8710 payload) {
        class_310 client = class_310.method_1551();
        class_634 connection = client != null ? client.method_1562() : null;
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        PayloadTransport.toServer(connection.serverPlayer(), payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client, class_746 player) {
    }
}
