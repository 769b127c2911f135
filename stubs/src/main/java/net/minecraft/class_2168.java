// Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a server command, where and in
// which world. Feedback and errors go to the player (or entity) that ran it, else to the server log.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_2168 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private final class_1297 entity;
    private final class_243 position;
    private final class_3218 world;
    private final MinecraftServer server;

    public class_2168(class_1297 entity, class_243 position, class_3218 world, MinecraftServer server) {
        this.entity = entity;
        this.position = position;
        this.world = world;
        this.server = server;
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** getWorld */
    public class_3218 method_9225() {
        return world;
    }

    /** getPosition */
    public class_243 method_9222() {
        return position;
    }

    /** getEntity: null when no entity runs the command. */
    public class_1297 method_9228() {
        return entity;
    }

    /** getPlayer: null when no player runs the command. */
    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here", (StringReader) null);
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        send(feedbackSupplier.get());
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        send(message);
    }

    private void send(class_2561 message) {
        if (entity instanceof class_1657 player) {
            player.method_7353(message, false);
        } else {
            LOGGER.info("{}", message.getString());
        }
    }
}
