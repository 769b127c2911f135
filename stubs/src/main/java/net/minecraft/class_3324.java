// Stand-in for Minecraft's PlayerManager (class_3324): the server's list of players and its view
// distance.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private static final int DEFAULT_VIEW_DISTANCE = 10;

    private final int viewDistance = DEFAULT_VIEW_DISTANCE;

    public class_3324(MinecraftServer server) {
    }

    public int method_14568() {
        return viewDistance;
    }
}
