// Stand-in for Minecraft's MatrixStack (class_4587): a stack of transform entries, each a position
// matrix and the normal matrix that goes with it. Real: transforms pass through it.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Keeps a deque whose last entry is the current transform: translate, scale and rotate change it
 * in place, push appends a copy, and the first entry is never popped.
 */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    public void method_46416(float x, float y, float z) {
        stack.getLast().method_67796(x, y, z);
    }

    public void method_22905(float x, float y, float z) {
        stack.getLast().method_67800(x, y, z);
    }

    public void method_22907(Quaternionf quaternion) {
        stack.getLast().method_67798(quaternion);
    }

    public void method_22903() {
        stack.addLast(stack.getLast().method_56822());
    }

    public void method_22909() {
        if (stack.size() <= 1) {
            throw new IllegalStateException("Pose stack is empty");
        }
        stack.removeLast();
    }

    public class_4665 method_23760() {
        return stack.getLast();
    }

    // Stand-in for MatrixStack.Entry (class_4587$class_4665): one position matrix and its normal matrix.
    public static final class class_4665 {
        final Matrix4f positionMatrix;
        final Matrix3f normalMatrix;

        class_4665(Matrix4f positionMatrix, Matrix3f normalMatrix) {
            this.positionMatrix = positionMatrix;
            this.normalMatrix = normalMatrix;
        }

        public Matrix4f method_23761() {
            return positionMatrix;
        }

        public Matrix3f method_23762() {
            return normalMatrix;
        }

        public Vector3f method_56821(Vector3fc normal, Vector3f dest) {
            return normalMatrix.transform(normal, dest).normalize();
        }

        public void method_67796(float x, float y, float z) {
            positionMatrix.translate(x, y, z);
        }

        public void method_67800(float x, float y, float z) {
            positionMatrix.scale(x, y, z);
            if (x == y && y == z) {
                // A uniform scale changes no normal's direction; a negative one flips them all.
                if (x < 0.0F) {
                    normalMatrix.scale(-1.0F);
                }
            } else {
                // Normals get the inverse scale here and are made unit length later by
                // method_56821.
                normalMatrix.scale(1.0F / x, 1.0F / y, 1.0F / z);
            }
        }

        public void method_67798(Quaternionfc rotation) {
            positionMatrix.rotate(rotation);
            normalMatrix.rotate(rotation);
        }

        public class_4665 method_56822() {
            return new class_4665(new Matrix4f(positionMatrix), new Matrix3f(normalMatrix));
        }
    }
}
