// Stand-in for Fabric API's ClientCommandManager: builds client command nodes, holds the dispatcher
// of the world the client is in, and runs a typed command on the client as Fabric does: a command the
// client dispatcher does not know (unknown or incomplete at any node) is left to the server.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientCommandManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientCommands");
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandManager() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The dispatcher of the world the client is in, or null outside a world. */
    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return activeDispatcher;
    }

    /** On joining a world: a fresh dispatcher, filled by the registration callback. */
    public static void createDispatcher(class_7157 registryAccess) {
        activeDispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(activeDispatcher, registryAccess);
    }

    /** Runs the command (without its slash) on the client; false when the client has no such command. */
    public static boolean executeCommand(class_310 client, String command) {
        if (activeDispatcher == null) {
            return false;
        }
        FabricClientCommandSource source = new ClientSource(client);
        try {
            activeDispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            if (e.isUnknownCommand()) {
                return false;
            }
            source.sendError(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.warn("Error running client command /{}", command, e);
            source.sendError(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
        return true;
    }

    private record ClientSource(class_310 getClient) implements FabricClientCommandSource {
        @Override
        public void sendFeedback(class_2561 message) {
            getClient.field_1724.method_7353(message, false);
        }

        @Override
        public void sendError(class_2561 message) {
            getClient.field_1724.method_7353(message, false);
        }

        @Override
        public class_746 getPlayer() {
            return getClient.field_1724;
        }

        @Override
        public class_638 getWorld() {
            return getClient.field_1687;
        }
    }
}
