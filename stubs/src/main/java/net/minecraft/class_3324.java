// Stand-in for Minecraft's PlayerManager (class_3324): the server's list of players and its view
// distance. A player who connects is put into its world and announced through Fabric's join event;
// one who leaves, through the disconnect event.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private static final int DEFAULT_VIEW_DISTANCE = 10;

    private final MinecraftServer server;
    private final int viewDistance = DEFAULT_VIEW_DISTANCE;
    private final List<class_3222> players = new ArrayList<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public int method_14568() {
        return viewDistance;
    }

    /** onPlayerConnect: the player's play connection is made, the player enters its world and the join listeners run. */
    public void method_14570(class_2535 connection, class_3222 player) {
        class_3244 handler = new class_3244(server, connection, player);
        player.field_13987 = handler;
        players.add(player);
        player.method_51469().method_8649(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, payload -> ServerPlayNetworking.send(player, payload), server);
    }

    /** remove: the player leaves; the disconnect listeners run first. */
    public void method_14611(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        players.remove(player);
        player.method_31472();
    }

    /** getPlayerList */
    public List<class_3222> method_14571() {
        return players;
    }

    /** getPlayer: the connected player with this UUID, or null. */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }
}
