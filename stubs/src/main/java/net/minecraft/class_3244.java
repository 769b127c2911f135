// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): the server's end of a player's play
// connection. Of the packets a client sends, the stand-in host carries the typed commands here, and
// they run as the player through the server's command manager; packets for the client go out through
// the connection.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    private final MinecraftServer server;
    private final class_2535 connection;
    /** player */
    public class_3222 field_14140;

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player) {
        this.server = server;
        this.connection = connection;
        this.field_14140 = player;
    }

    /** Handles a packet the client sent: a command runs as the player. */
    public void receive(class_2596<?> packet) {
        if (packet instanceof class_7472 command) {
            class_2168 source = new class_2168(field_14140, field_14140.method_73189(), field_14140.method_51469(), server);
            server.method_3734().method_44252(source, command.command());
        }
    }

    /** sendPacket */
    public void method_14364(class_2596<?> packet) {
        connection.method_10752(packet, null);
    }

    /** getPlayer */
    public class_3222 method_32311() {
        return field_14140;
    }
}
