// Stand-in for Minecraft's Sprite (class_1058): a sprite placed in an atlas; its uv bounds are its
// pixel rectangle divided by the atlas size.
package net.minecraft;

public class class_1058 {
    private final class_2960 atlasId;
    private final class_7764 contents;
    private final int x;
    private final int y;
    private final float minU;
    private final float maxU;
    private final float minV;
    private final float maxV;

    public class_1058(class_2960 atlasId, class_7764 contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasId = atlasId;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.minU = (float) x / atlasWidth;
        this.maxU = (float) (x + contents.method_45807()) / atlasWidth;
        this.minV = (float) y / atlasHeight;
        this.maxV = (float) (y + contents.method_45815()) / atlasHeight;
    }

    public class_7764 method_45851() {
        return contents;
    }

    public float method_4594() {
        return minU;
    }

    public float method_4577() {
        return maxU;
    }

    public float method_4593() {
        return minV;
    }

    public float method_4575() {
        return maxV;
    }

    public float method_4580(float frameU) {
        return minU + (maxU - minU) * frameU;
    }

    public float method_4570(float frameV) {
        return minV + (maxV - minV) * frameV;
    }

    public class_4588 method_24108(class_4588 consumer) {
        return new class_4723(consumer, this);
    }

    @Override
    public String toString() {
        return "Sprite{contents='" + contents.method_45816() + "', u0=" + minU + ", u1=" + maxU + ", v0=" + minV + ", v1=" + maxV + "}";
    }
}
