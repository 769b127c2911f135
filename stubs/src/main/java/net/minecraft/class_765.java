// Stand-in for Minecraft's LightmapTextureManager (class_765): packs block and sky light levels
// into one light coordinate (block level in bits 4..7, sky level in bits 20..23) and reads them back.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

public class class_765 implements AutoCloseable {
    /** the 16x16 light texture; it holds no pixels (no GPU here) */
    private final GpuTexture field_57927 = new GpuTexture("Light Texture", 16, 16, 1) {
    };
    /** dirty: the texture waits for an update */
    private boolean field_4135;

    /** update: recomputes the light texture when dirty; the stand-in has no light colours to compute. */
    public void method_3313(float tickProgress) {
        field_4135 = false;
    }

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
