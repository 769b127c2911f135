package com.ralrilio.client.model;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A limb box that bends at its middle, where RiggedPlayerEntityModel puts the elbow or knee
 * joint (arm y -2..10 with the elbow at 4, leg y 0..12 with the knee at 6). Arguments and texture
 * layout are those of a vanilla model box: u/v of the box-UV layout, origin and size in model
 * units, a dilation that grows every side, and mirror. The box is drawn as two halves. The upper
 * half keeps its top in place, the lower half turns about the joint's x axis by the bend angle,
 * and the faces where they meet turn by half the angle, so the limb stays closed. A bend of 0
 * draws the plain box.
 */
public final class RalriLioBendableCuboid {
    private static final float DEFAULT_TEXTURE_SIZE = 64.0F;

    private final float minX;
    private final float minY;
    private final float minZ;
    private final float maxX;
    private final float maxY;
    private final float maxZ;
    private final float jointY;
    private final float jointZ;
    private final boolean mirror;
    private final float textureWidth;
    private final float textureHeight;
    // Box-UV columns and rows, in texels.
    private final float u0;
    private final float u1;
    private final float u2;
    private final float u3;
    private final float u4;
    private final float u5;
    private final float v0;
    private final float v1;
    private final float vMid;
    private final float v2;

    /**
     * Texture size 64x64, the skin size.
     */
    public RalriLioBendableCuboid(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
            float dilation, boolean mirror) {
        this(u, v, x, y, z, sizeX, sizeY, sizeZ, dilation, mirror, DEFAULT_TEXTURE_SIZE, DEFAULT_TEXTURE_SIZE);
    }

    public RalriLioBendableCuboid(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
            float dilation, boolean mirror, float textureWidth, float textureHeight) {
        this.minX = x - dilation;
        this.minY = y - dilation;
        this.minZ = z - dilation;
        this.maxX = x + sizeX + dilation;
        this.maxY = y + sizeY + dilation;
        this.maxZ = z + sizeZ + dilation;
        // The joint sits at the middle of the undilated box.
        this.jointY = y + sizeY * 0.5F;
        this.jointZ = z + sizeZ * 0.5F;
        this.mirror = mirror;
        this.textureWidth = textureWidth > 0.0F ? textureWidth : DEFAULT_TEXTURE_SIZE;
        this.textureHeight = textureHeight > 0.0F ? textureHeight : DEFAULT_TEXTURE_SIZE;
        this.u0 = u;
        this.u1 = u + sizeZ;
        this.u2 = u + sizeZ + sizeX;
        this.u3 = u + sizeZ + sizeX + sizeX;
        this.u4 = u + sizeZ + sizeX + sizeZ;
        this.u5 = u + sizeZ + sizeX + sizeZ + sizeX;
        this.v0 = v;
        this.v1 = v + sizeZ;
        this.vMid = v + sizeZ + sizeY * 0.5F;
        this.v2 = v + sizeZ + sizeY;
    }

    /**
     * Draws both halves into vertices with entry's matrices. bend is in radians (the joint's
     * pitch).
     */
    public void render(class_4587.class_4665 entry, class_4588 vertices, int light, int overlay, int color, float bend) {
        if (entry == null || vertices == null) {
            return;
        }
        Matrix4f position = entry.method_23761();
        Matrix3f normal = entry.method_23762();
        float half = bend * 0.5F;
        // Upper half: its top stays, its side rows take the upper half of the side texture; its
        // bottom face lies inside the limb and is not drawn.
        renderSegment(position, normal, vertices, light, overlay, color,
                minY, jointY, 0.0F, half, 0.0F, v1, vMid, true, false);
        // Lower half: its bottom face is drawn, its top face lies inside the limb.
        renderSegment(position, normal, vertices, light, overlay, color,
                jointY, maxY, half, bend, bend, vMid, v2, false, true);
    }

    private void renderSegment(Matrix4f position, Matrix3f normalMatrix, class_4588 vertices, int light, int overlay,
            int color, float top, float bottom, float topAngle, float bottomAngle, float normalAngle,
            float sideV1, float sideV2, boolean drawTop, boolean drawBottom) {
        float x0 = mirror ? maxX : minX;
        float x1 = mirror ? minX : maxX;
        // Corners: a = top, b = bottom; n = min z, s = max z; 0 = x0, 1 = x1.
        float[] a0n = bent(x0, top, minZ, topAngle);
        float[] a1n = bent(x1, top, minZ, topAngle);
        float[] b1n = bent(x1, bottom, minZ, bottomAngle);
        float[] b0n = bent(x0, bottom, minZ, bottomAngle);
        float[] a0s = bent(x0, top, maxZ, topAngle);
        float[] a1s = bent(x1, top, maxZ, topAngle);
        float[] b1s = bent(x1, bottom, maxZ, bottomAngle);
        float[] b0s = bent(x0, bottom, maxZ, bottomAngle);

        if (drawTop) {
            quad(position, normalMatrix, vertices, light, overlay, color, normalAngle, 0.0F, -1.0F, 0.0F,
                    a1s, a0s, a0n, a1n, u1, v0, u2, v1);
        }
        if (drawBottom) {
            quad(position, normalMatrix, vertices, light, overlay, color, normalAngle, 0.0F, 1.0F, 0.0F,
                    b1n, b0n, b0s, b1s, u2, v1, u3, v0);
        }
        quad(position, normalMatrix, vertices, light, overlay, color, normalAngle, -1.0F, 0.0F, 0.0F,
                a0n, a0s, b0s, b0n, u0, sideV1, u1, sideV2);
        quad(position, normalMatrix, vertices, light, overlay, color, normalAngle, 0.0F, 0.0F, -1.0F,
                a1n, a0n, b0n, b1n, u1, sideV1, u2, sideV2);
        quad(position, normalMatrix, vertices, light, overlay, color, normalAngle, 1.0F, 0.0F, 0.0F,
                a1s, a1n, b1n, b1s, u2, sideV1, u4, sideV2);
        quad(position, normalMatrix, vertices, light, overlay, color, normalAngle, 0.0F, 0.0F, 1.0F,
                a0s, a1s, b1s, b0s, u4, sideV1, u5, sideV2);
    }

    /**
     * Turns a corner about the joint's x axis (y = jointY, z = jointZ) by angle radians, the way a
     * part's pitch turns its children.
     */
    private float[] bent(float x, float y, float z, float angle) {
        if (angle == 0.0F) {
            return new float[] {x, y, z};
        }
        float dy = y - jointY;
        float dz = z - jointZ;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        return new float[] {x, jointY + dy * cos - dz * sin, jointZ + dy * sin + dz * cos};
    }

    /**
     * The corners come in box-UV order: the first gets (uB, vA), the second (uA, vA), the third
     * (uA, vB), the fourth (uB, vB). A mirrored box reverses the order and flips the normal's x.
     */
    private void quad(Matrix4f position, Matrix3f normalMatrix, class_4588 vertices, int light, int overlay, int color,
            float normalAngle, float nx, float ny, float nz, float[] c0, float[] c1, float[] c2, float[] c3,
            float uA, float vA, float uB, float vB) {
        float[][] corners = {c0, c1, c2, c3};
        float[][] uvs = {{uB, vA}, {uA, vA}, {uA, vB}, {uB, vB}};
        if (mirror) {
            nx = -nx;
        }
        float cos = (float) Math.cos(normalAngle);
        float sin = (float) Math.sin(normalAngle);
        Vector3f normal = new Vector3f(nx, ny * cos - nz * sin, ny * sin + nz * cos);
        normalMatrix.transform(normal);
        if (normal.lengthSquared() > 0.0F) {
            normal.normalize();
        }
        Vector3f pos = new Vector3f();
        for (int i = 0; i < 4; i++) {
            int index = mirror ? 3 - i : i;
            float[] corner = corners[index];
            position.transformPosition(corner[0] / 16.0F, corner[1] / 16.0F, corner[2] / 16.0F, pos);
            vertices.method_23919(pos.x(), pos.y(), pos.z(), color,
                    uvs[index][0] / textureWidth, uvs[index][1] / textureHeight,
                    overlay, light, normal.x(), normal.y(), normal.z());
        }
    }
}
