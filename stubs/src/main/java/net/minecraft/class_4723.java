// Stand-in for Minecraft's SpriteTexturedVertexConsumer (class_4723): forwards vertices to its
// delegate, mapping each 0..1 uv into the sprite's region of the atlas.
package net.minecraft;

/**
 * Passes each attribute to the delegate and returns itself; only uv changes, through the sprite,
 * in both the single-attribute call and the whole-vertex override.
 */
public class class_4723 implements class_4588 {
    private final class_4588 delegate;
    private final class_1058 sprite;

    public class_4723(class_4588 delegate, class_1058 sprite) {
        this.delegate = delegate;
        this.sprite = sprite;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        delegate.method_22912(x, y, z);
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        delegate.method_1336(red, green, blue, alpha);
        return this;
    }

    @Override
    public class_4588 method_39415(int argb) {
        delegate.method_39415(argb);
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        delegate.method_22913(sprite.method_4580(u), sprite.method_4570(v));
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        delegate.method_60796(u, v);
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        delegate.method_22921(u, v);
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        delegate.method_22914(x, y, z);
        return this;
    }

    @Override
    public class_4588 method_75298(float width) {
        delegate.method_75298(width);
        return this;
    }

    @Override
    public void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
                             float normalX, float normalY, float normalZ) {
        delegate.method_23919(x, y, z, color, sprite.method_4580(u), sprite.method_4570(v), overlay, light,
                normalX, normalY, normalZ);
    }
}
