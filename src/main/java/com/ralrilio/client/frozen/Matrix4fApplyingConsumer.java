/*
 * Forwards each call to a wrapped target, first moving positions through a 4x4 matrix and normals
 * through a 3x3 matrix, then renormalizing the normals. Every other value passes through
 * untouched, and every method returns this wrapper so chained calls keep going through the
 * transform.
 */
package com.ralrilio.client.frozen;

import net.minecraft.class_4588;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Wraps a real {@link class_4588} and applies a position +
 * normal transform before passing through.
 */
public final class Matrix4fApplyingConsumer implements class_4588 {

    private final class_4588 target;
    /**
     * Stored by reference, not copied, so later changes the caller makes to these matrices affect
     * subsequent vertices.
     */
    private final Matrix4f   positionMatrix;
    private final Matrix3f   normalMatrix;

    /**
     * Scratch vectors reused by every call, so one instance must not be driven from two threads at
     * once.
     */
    private final Vector3f tempPos  = new Vector3f();
    private final Vector3f tempNorm = new Vector3f();

    public Matrix4fApplyingConsumer(class_4588 target, Matrix4f positionMatrix, Matrix3f normalMatrix) {
        this.target         = target;
        this.positionMatrix = positionMatrix;
        this.normalMatrix   = normalMatrix;
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        tempPos.set(x, y, z);
        // transformPosition includes translation (w = 1); a matrix translating by (1,0,0) turns
        // (2,3,4) into (3,3,4).
        positionMatrix.transformPosition(tempPos);
        target.method_22912(tempPos.x, tempPos.y, tempPos.z);
        return this;
    }

    @Override
    public class_4588 method_1336(int r, int g, int b, int a) {
        target.method_1336(r, g, b, a);
        return this;
    }

    @Override
    public class_4588 method_39415(int rgba) {
        target.method_39415(rgba);
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        target.method_22913(u, v);
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        target.method_60796(u, v);
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        target.method_22921(u, v);
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        tempNorm.set(x, y, z);
        normalMatrix.transform(tempNorm);
        // Restores unit length when the normal matrix scales; a uniform 2x scale turns (0,1,0)
        // into (0,2,0), which becomes (0,1,0) again.
        tempNorm.normalize();
        target.method_22914(tempNorm.x, tempNorm.y, tempNorm.z);
        return this;
    }

    @Override
    public class_4588 method_75298(float w) {
        target.method_75298(w);
        return this;
    }
}
