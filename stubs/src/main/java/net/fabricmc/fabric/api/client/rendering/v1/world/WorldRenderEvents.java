// Stand-in for Fabric API's WorldRenderEvents: events fired by the world renderer during a frame.
// Nothing renders a world here, so no frame fires them; listeners are kept as Fabric keeps them.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WorldRenderEvents {
    public static final Event<StartMain> START_MAIN = EventFactory.createArrayBacked(StartMain.class, listeners -> context -> {
        for (StartMain listener : listeners) {
            listener.startMain(context);
        }
    });

    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class, listeners -> context -> {
        for (AfterEntities listener : listeners) {
            listener.afterEntities(context);
        }
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface StartMain {
        void startMain(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }
}
