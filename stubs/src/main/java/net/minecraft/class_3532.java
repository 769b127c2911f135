// Stand-in for Minecraft's MathHelper (class_3532): the game's math helpers.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class class_3532 {
    public static final Vector3f field_46242 = new Vector3f(0.0F, 1.0F, 0.0F);

    private class_3532() {
    }

    /**
     * Math.sin here and Math.cos below give exact values, unlike Minecraft's MathHelper, which
     * reads sine and cosine from a precomputed table and so returns only close approximations.
     */
    public static float method_15374(float value) {
        return (float) Math.sin(value);
    }

    public static float method_15362(float value) {
        return (float) Math.cos(value);
    }

    public static int method_15375(float value) {
        return (int) Math.floor(value);
    }

    public static int method_15357(double value) {
        return (int) Math.floor(value);
    }

    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float method_15393(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) {
            f -= 360.0F;
        }
        if (f < -180.0F) {
            f += 360.0F;
        }
        return f;
    }

    public static double method_15338(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        }
        if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }

    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double method_16436(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int method_48781(float delta, int start, int end) {
        return start + (int) Math.floor(delta * (float) (end - start));
    }

    public static float method_17821(float delta, float start, float end) {
        return start + delta * method_15393(end - start);
    }

    public static double method_41189(double a, double b) {
        return a * a + b * b;
    }

    public static Quaternionf method_53948(Vector3f axis, Quaternionf rotation, Quaternionf result) {
        float projection = axis.dot(rotation.x, rotation.y, rotation.z);
        return result.set(axis.x * projection, axis.y * projection, axis.z * projection, rotation.w).normalize();
    }
}
