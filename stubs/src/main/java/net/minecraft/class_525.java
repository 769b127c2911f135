// Stand-in for Minecraft's CreateWorldScreen (class_525): the screen that creates a new world, named
// when it opens. Its Create New World button creates the level: the integrated server starts with it
// through the stand-in start's own world opening (its save folder is made then) and the player joins.
// Drawing is inert.
package net.minecraft;

import java.io.UncheckedIOException;

import net.minecraft.client.main.Main;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_525 extends class_437 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    /** The screen that shows again when this one closes. */
    private final class_437 parent;
    /** The name of the world's save folder. */
    private final String levelName;

    public class_525(class_437 parent, String levelName) {
        super(class_2561.method_43471("selectWorld.create"));
        this.parent = parent;
        this.levelName = levelName;
    }

    /** init: the footer's row at the bottom, Create New World on the left of Cancel (150 x 20 each, 8 apart). */
    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("selectWorld.create"), button -> method_2736())
                .method_46434(field_22789 / 2 - 154, field_22790 - 27, 150, 20).method_46431());
    }

    /** close: back to the parent screen. */
    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /** createLevel: starts the new world's server with its registries and save properties. */
    private void method_2736() {
        method_41847(null, null);
    }

    /** startServer: whether the integrated server started; a save folder that cannot be made starts none. */
    private boolean method_41847(class_7780<class_7659> registries, class_5219 saveProperties) {
        try {
            Main.openWorld(field_22787, levelName);
        } catch (UncheckedIOException e) {
            LOGGER.error("Failed to create the world {}", levelName, e);
            return false;
        }
        return true;
    }
}
