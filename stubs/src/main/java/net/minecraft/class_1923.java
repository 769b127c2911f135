// Stand-in for Minecraft's ChunkPos (class_1923): a chunk's x and z, packed into a long.
package net.minecraft;

public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public static long method_8331(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static long method_37232(class_2338 pos) {
        return method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }
}
