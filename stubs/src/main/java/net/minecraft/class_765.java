// Stand-in for Minecraft's LightmapTextureManager (class_765): packs block and sky light levels
// into one light coordinate (block level in bits 4..7, sky level in bits 20..23) and reads them back.
package net.minecraft;

public class class_765 implements AutoCloseable {
    public static int method_23687(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int method_24186(int light) {
        return (light & 0xFFFF) >> 4;
    }

    public static int method_24187(int light) {
        return light >> 20 & 0xFFFF;
    }

    @Override
    public void close() {
    }
}
