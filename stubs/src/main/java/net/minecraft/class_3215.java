// Stand-in for Minecraft's ServerChunkManager (class_3215): hands out the chunks of a server world.
package net.minecraft;

public class class_3215 {
    private final class_3218 world;

    class_3215(class_3218 world) {
        this.world = world;
    }

    /** getWorldChunk: the chunk at these chunk coordinates (every chunk counts as loaded). */
    public class_2818 method_21730(int chunkX, int chunkZ) {
        return new class_2818(world, new class_1923(chunkX, chunkZ));
    }
}
