// Stand-in for Minecraft's MatrixUtil (class_7837): matrix helpers.
package net.minecraft;

import org.joml.Matrix4f;

public final class class_7837 {
    private class_7837() {
    }

    /** Multiplies every element of the matrix by the scalar, in place. */
    public static Matrix4f method_46414(Matrix4f matrix, float scalar) {
        return matrix.set(matrix.m00() * scalar, matrix.m01() * scalar, matrix.m02() * scalar, matrix.m03() * scalar,
                matrix.m10() * scalar, matrix.m11() * scalar, matrix.m12() * scalar, matrix.m13() * scalar,
                matrix.m20() * scalar, matrix.m21() * scalar, matrix.m22() * scalar, matrix.m23() * scalar,
                matrix.m30() * scalar, matrix.m31() * scalar, matrix.m32() * scalar, matrix.m33() * scalar);
    }
}
