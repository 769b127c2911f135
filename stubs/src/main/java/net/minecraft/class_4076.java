// Stand-in for Minecraft's ChunkSectionPos (class_4076): the 16x16x16 section that holds a position.
package net.minecraft;

public class class_4076 extends class_2382 {
    private class_4076(int x, int y, int z) {
        super(x, y, z);
    }

    public static class_4076 method_18680(class_2374 pos) {
        return new class_4076(class_3532.method_15357(pos.method_10216()) >> 4,
                class_3532.method_15357(pos.method_10214()) >> 4, class_3532.method_15357(pos.method_10215()) >> 4);
    }
}
