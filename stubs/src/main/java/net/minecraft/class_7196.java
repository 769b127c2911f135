// Stand-in for Minecraft's IntegratedServerLoader (class_7196): opens a saved world in singleplayer.
// The stand-in host runs no integrated server, so starting a world only logs which one would open.
package net.minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_7196 {
    private static final Logger LOGGER = LoggerFactory.getLogger("IntegratedServerLoader");

    /** client */
    private final class_310 field_37914;

    public class_7196(class_310 client) {
        this.field_37914 = client;
    }

    /** start: opens the world saved under levelName; onCancel runs when it is not opened. */
    public void method_57784(String levelName, Runnable onCancel) {
        LOGGER.info("Opening world {} at {}", levelName, field_37914.method_1586().method_52238(levelName));
    }
}
