// Stand-in for Minecraft's ClientChunkManager (class_631): the client world's chunks. The stand-in
// keeps every chunk loaded, each a view over the world's blocks and block entities.
package net.minecraft;

public class class_631 {
    private final class_638 world;

    public class_631(class_638 world) {
        this.world = world;
    }

    /** getWorldChunk */
    public class_2818 method_21730(int x, int z) {
        return new class_2818(world, new class_1923(x, z));
    }
}
