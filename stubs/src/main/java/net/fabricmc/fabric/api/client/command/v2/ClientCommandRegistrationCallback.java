// Stand-in for Fabric API's ClientCommandRegistrationCallback: called when the client joins a world,
// to register the mods' client commands into the client's fresh dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_7157;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(ClientCommandRegistrationCallback.class,
            listeners -> (dispatcher, registryAccess) -> {
                for (ClientCommandRegistrationCallback listener : listeners) {
                    listener.register(dispatcher, registryAccess);
                }
            });

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, class_7157 registryAccess);
}
