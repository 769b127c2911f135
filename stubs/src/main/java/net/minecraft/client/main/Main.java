// Stand-in for Minecraft's client launcher (net.minecraft.client.main.Main) with Fabric Loader's
// part of the start: it reads each mod's fabric.mod.json from the class path, creates and calls the
// "main" then the "client" entrypoints, runs a few client ticks (each ends with the registered end-of-tick
// listeners), and ends. No window, world or server is started.
package net.minecraft.client.main;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final int TICKS = 20;

    private Main() {
    }

    public static void main(String[] args) {
        FabricLoader loader = FabricLoader.getInstance();
        for (ModInitializer initializer : loader.getEntrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }
        // As in Fabric, the client entrypoints run while the client is being created, before its options.
        class_310 client = new class_310(() -> {
            for (ClientModInitializer initializer : loader.getEntrypoints("client", ClientModInitializer.class)) {
                initializer.onInitializeClient();
            }
        });
        for (int tick = 0; tick < TICKS; tick++) {
            client.method_1574();
        }
        LOGGER.info("Stopping after {} client ticks", TICKS);
    }
}
