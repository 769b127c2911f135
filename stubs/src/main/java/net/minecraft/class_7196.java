// Stand-in for Minecraft's IntegratedServerLoader (class_7196): opens a saved world in singleplayer (the
// world list's Play, and the quick play launch option): the integrated server starts with it and the
// player joins, through the stand-in start's own world opening.
package net.minecraft;

import net.minecraft.client.main.Main;

public class class_7196 {
    /** client */
    private final class_310 field_37914;

    public class_7196(class_310 client) {
        this.field_37914 = client;
    }

    /** start: opens the world saved under levelName (created when missing); onCancel runs when it is not opened. */
    public void method_57784(String levelName, Runnable onCancel) {
        Main.openWorld(field_37914, levelName);
    }
}
