// Stand-in for Minecraft's OverlayTexture (class_4608): packs overlay texture coordinates (u: hurt
// flash progress 0..15, v: 3 when hurt, else 10; u in the low, v in the high 16 bits).
package net.minecraft;

public class class_4608 implements AutoCloseable {
    public static final int field_21444 = method_23625(0, 10);

    public static int method_23625(int u, int v) {
        return u | v << 16;
    }

    public static int method_23624(float whiteOverlayProgress, boolean hurt) {
        return method_23625((int) (whiteOverlayProgress * 15.0F), hurt ? 3 : 10);
    }

    @Override
    public void close() {
    }
}
