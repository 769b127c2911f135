// Stand-in for Minecraft's ServerWorld (class_3218): the server's world, with its server, its saved
// data, its players and its chunks. Its server ticks it: the time advances, each entity ticks, then
// each block entity through its block's ticker.
// An entity added to it is announced through Fabric's entity-load event.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_26 persistentStateManager = new class_26();
    private final class_3215 chunkManager = new class_3215(this);

    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey) {
        super(false, registryKey);
        this.server = server;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    /** tick: the time advances, every entity that is still here and rides nothing ticks, then the block entities. */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        time++;
        for (class_1297 entity : List.copyOf(entities())) {
            if (!entity.method_31481() && entity.method_5854() == null) {
                entity.method_5773();
            }
        }
        method_18471();
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        if (!super.method_8649(entity)) {
            return false;
        }
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    public Iterable<class_1297> method_27909() {
        return List.copyOf(entities());
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    /** isChunkLoaded: the stand-in keeps every chunk loaded. */
    public boolean method_37116(long chunkPos) {
        return true;
    }

    /**
     * setBlockBreakingInfo: Minecraft sends the crack stage (0-9, or -1 to clear) of the block to the
     * players near it; the stand-in's clients draw no cracks, so nothing is sent.
     */
    public void method_8517(int entityId, class_2338 pos, int progress) {
    }

    /** getPlayers: the players in this world. */
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : entities()) {
            if (entity instanceof class_3222 player) {
                players.add(player);
            }
        }

        return players;
    }
}
