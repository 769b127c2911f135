// Stand-in for Fabric API's networking internals: the receivers of each side, and the stand-in
// connection between them. A payload crosses by being written with the codec that the direction's
// PayloadTypeRegistry holds for its id and read back, so the receiver gets a decoded copy as it
// would from the wire.
package net.fabricmc.fabric.impl.networking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import java.util.HashMap;
import java.util.Map;

public final class PayloadTransport {
    public static final Map<class_2960, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new HashMap<>();
    public static final Map<class_2960, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS = new HashMap<>();

    private PayloadTransport() {
    }

    /** Carries a client's payload to the server receiver for its id, if any, on behalf of the given player. */
    @SuppressWarnings("unchecked")
    public static void toServer(class_3222 player, class_8710 payload) {
        class_8710 received = transfer(PayloadTypeRegistry.playC2S(), payload);
        ServerPlayNetworking.PlayPayloadHandler<class_8710> handler =
                (ServerPlayNetworking.PlayPayloadHandler<class_8710>) SERVER_RECEIVERS.get(received.method_56479().id());
        if (handler != null) {
            handler.receive(received, new ServerPlayNetworking.Context(player));
        }
    }

    /**
     * Carries a server payload to the client receiver for its id, if any. As in Minecraft, where the
     * packets of what the server changed before (spawned entities, their data) come first, the
     * client's world is first brought up to date with the server's.
     */
    @SuppressWarnings("unchecked")
    public static void toClient(class_8710 payload) {
        class_8710 received = transfer(PayloadTypeRegistry.playS2C(), payload);
        ClientPlayNetworking.PlayPayloadHandler<class_8710> handler =
                (ClientPlayNetworking.PlayPayloadHandler<class_8710>) CLIENT_RECEIVERS.get(received.method_56479().id());
        if (handler != null) {
            class_310 client = class_310.method_1551();
            class_634 connection = client != null ? client.method_1562() : null;
            if (connection != null && client.field_1687 != null) {
                connection.syncWorld(connection.serverPlayer().method_51469(), client.field_1687);
            }
            handler.receive(received, new ClientPlayNetworking.Context(client, client != null ? client.field_1724 : null));
        }
    }

    @SuppressWarnings("unchecked")
    private static class_8710 transfer(PayloadTypeRegistry<class_9129> registry, class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_8710.class_9155<? super class_9129, ? extends class_8710> type = registry.get(id);
        if (type == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered for this direction");
        }
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) type.codec();
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }
}
