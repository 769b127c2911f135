// Stand-in for Minecraft's VertexConsumer (class_4588): receives vertices one attribute at a time.
// The abstract members are the ones every implementation writes; the defaults reduce to them as
// Minecraft's do (matrix transforms, packed light/overlay, whole vertices and whole quads).
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Implementations write the abstract members; every default here ends in those calls, with
 * method_23919 sending one vertex's attributes in a fixed order ending with the normal.
 */
public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    class_4588 method_1336(int red, int green, int blue, int alpha);

    /**
     * Abstract here, so each implementation handles packed colour itself; in Minecraft it is a
     * default that splits the value into channels for the four-int call.
     */
    class_4588 method_39415(int argb);

    class_4588 method_22913(float u, float v);

    class_4588 method_60796(int u, int v);

    class_4588 method_22921(int u, int v);

    class_4588 method_22914(float x, float y, float z);

    class_4588 method_75298(float width);

    default class_4588 method_22915(float red, float green, float blue, float alpha) {
        return method_1336((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default class_4588 method_60803(int light) {
        return method_22921(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    default class_4588 method_22922(int overlay) {
        return method_60796(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f position = matrix.transformPosition(x, y, z, new Vector3f());
        return method_22912(position.x(), position.y(), position.z());
    }

    default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
        return method_22918(entry.method_23761(), x, y, z);
    }

    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
        Vector3f normal = entry.method_56821(new Vector3f(x, y, z), new Vector3f());
        return method_22914(normal.x(), normal.y(), normal.z());
    }

    default void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
                              float normalX, float normalY, float normalZ) {
        method_22912(x, y, z);
        method_39415(color);
        method_22913(u, v);
        method_22922(overlay);
        method_60803(light);
        method_22914(normalX, normalY, normalZ);
    }

    default void method_22919(class_4587.class_4665 entry, class_777 quad, float red, float green, float blue,
                              float alpha, int light, int overlay) {
        Vector3f normal = new Vector3f(0.0F, 1.0F, 0.0F);
        if (quad.comp_3723() != null) {
            entry.method_56821(quad.comp_3723().method_68072(), normal);
        }
        int color = ((int) (alpha * 255.0F) & 0xFF) << 24 | ((int) (red * 255.0F) & 0xFF) << 16
                | ((int) (green * 255.0F) & 0xFF) << 8 | ((int) (blue * 255.0F) & 0xFF);
        Matrix4f matrix = entry.method_23761();
        for (int corner = 0; corner < 4; corner++) {
            Vector3fc local = quad.method_76648(corner);
            Vector3f position = matrix.transformPosition(local, new Vector3f());
            long uv = quad.method_76649(corner);
            method_23919(position.x(), position.y(), position.z(), color, class_5611.method_76641(uv),
                    class_5611.method_76642(uv), overlay, light, normal.x(), normal.y(), normal.z());
        }
    }
}
