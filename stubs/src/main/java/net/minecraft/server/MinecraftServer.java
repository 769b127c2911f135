// Stand-in for Minecraft's MinecraftServer: the game server of one save. It holds the save folder and
// properties, its worlds (the overworld, loaded when the server is created, with Fabric's world-load
// event), the player manager, and the command manager (the mods' commands register when it is made).
// Once its worlds are loaded it has started (Fabric's server-started event; its save folder exists). A
// tick runs the tasks handed to it from other threads, ticks each world (unless the tick manager has
// frozen the game), then calls Fabric's end-of-world-tick and end-of-server-tick listeners.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5219;
import net.minecraft.class_5321;
import net.minecraft.class_7157;
import net.minecraft.class_8915;

public class MinecraftServer {
    private final Path worldDirectory;
    private final class_5219 saveProperties;
    private final class_3324 playerManager = new class_3324(this);
    private final class_2170 commandManager = new class_2170(class_2170.class_5364.field_25421, new class_7157() {
    });
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_8915 tickManager = new class_8915();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int ticks;

    public MinecraftServer(Path worldDirectory, class_5219 saveProperties) {
        this.worldDirectory = worldDirectory;
        this.saveProperties = saveProperties;
        class_3218 overworld = new class_3218(this, class_1937.field_25179);
        worlds.put(class_1937.field_25179, overworld);
        ServerWorldEvents.LOAD.invoker().onWorldLoad(this, overworld);
        try {
            Files.createDirectories(worldDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Runs the task now on the server's thread; from another thread, queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** getCommandManager */
    public class_2170 method_3734() {
        return commandManager;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    /** getWorld: the world of that key, or null. */
    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    /** getOverworld */
    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    /** getWorlds */
    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    /** getTicks */
    public int method_3780() {
        return ticks;
    }

    /** tick: each world ticks (its entities), then the end-of-tick listeners run. */
    public void method_3748(BooleanSupplier shouldKeepTicking) {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        ticks++;
        for (class_3218 world : worlds.values()) {
            if (tickManager.method_54751()) {
                world.method_18765(shouldKeepTicking);
            }
            ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** getTickManager */
    public class_8915 method_54833() {
        return tickManager;
    }

    /** getSavePath: a path inside this save's folder. */
    public Path method_27050(class_5218 savePath) {
        return worldDirectory.resolve(savePath.method_27423());
    }

    /** getSaveProperties. */
    public class_5219 method_27728() {
        return saveProperties;
    }

    /** getRunDirectory: the game folder the save lies in. */
    public Path method_3831() {
        return FabricLoader.getInstance().getGameDir();
    }
}
