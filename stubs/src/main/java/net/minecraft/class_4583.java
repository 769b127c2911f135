// Stand-in for Minecraft's OverlayVertexConsumer (class_4583): draws a texture overlay (glint,
// breaking cracks) over geometry. Each vertex is passed on white, with uvs taken from its position in
// the given entry's space times the texture scale; it is sent when its normal, the last attribute,
// arrives.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class class_4583 implements class_4588 {
    private final class_4588 delegate;
    private final Matrix4f inverseTextureMatrix;
    private final float textureScale;
    private float x;
    private float y;
    private float z;
    private int overlay = class_4608.field_21444;
    private int light;

    public class_4583(class_4588 delegate, class_4587.class_4665 textureEntry, float textureScale) {
        this.delegate = delegate;
        this.inverseTextureMatrix = new Matrix4f(textureEntry.method_23761()).invert();
        this.textureScale = textureScale;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public class_4588 method_39415(int argb) {
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        this.overlay = u & 0xFFFF | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        this.light = u & 0xFFFF | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public class_4588 method_22914(float normalX, float normalY, float normalZ) {
        Vector4f local = inverseTextureMatrix.transform(new Vector4f(x, y, z, 1.0F));
        delegate.method_23919(x, y, z, -1, -local.x() * textureScale, -local.y() * textureScale, overlay, light,
                normalX, normalY, normalZ);
        return this;
    }

    @Override
    public class_4588 method_75298(float width) {
        return this;
    }
}
