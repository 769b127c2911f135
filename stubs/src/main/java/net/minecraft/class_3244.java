// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): the server's end of a player's play
// connection. Of the packets a client sends, the stand-in host carries the typed commands here, and
// they run as the player through the server's command manager; the player's moves and looks, which
// the server player takes; and its item uses, which the server player makes with the stack in its own
// hand, in its world, as Minecraft's server does (on a block, in the air at the look it was made with,
// on an entity). Packets for the client go out through the connection.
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
        } else if (packet instanceof class_2828 move) {
            field_14140.method_5808(move.x(), move.y(), move.z(), move.yaw(), move.pitch());
        } else if (packet instanceof class_2885 use) {
            field_14140.method_5998(use.hand()).method_7981(new class_1838(field_14140, use.hand(), use.blockHitResult()));
        } else if (packet instanceof class_2886 use) {
            field_14140.method_36456(use.yaw());
            field_14140.method_36457(use.pitch());
            field_14140.method_5998(use.hand()).method_7909().method_7836(field_14140.method_51469(), field_14140, use.hand());
        } else if (packet instanceof class_2824 use && field_14140.method_51469().method_8469(use.entityId()) instanceof class_1297 entity) {
            field_14140.method_7287(entity, use.hand());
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
