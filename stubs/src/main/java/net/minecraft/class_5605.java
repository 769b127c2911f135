// Stand-in for Minecraft's Dilation (class_5605): how far a cuboid grows out of its box on each axis.
package net.minecraft;

public class class_5605 {
    public static final class_5605 field_27715 = new class_5605(0.0F);
    final float radiusX;
    final float radiusY;
    final float radiusZ;

    public class_5605(float radius) {
        this(radius, radius, radius);
    }

    public class_5605(float radiusX, float radiusY, float radiusZ) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.radiusZ = radiusZ;
    }

    public class_5605 method_32094(float amount) {
        return new class_5605(radiusX + amount, radiusY + amount, radiusZ + amount);
    }
}
