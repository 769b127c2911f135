// Stand-in for Minecraft's Box (class_238): an axis-aligned bounding box.
package net.minecraft;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public static class_238 method_30048(class_243 center, double dx, double dy, double dz) {
        return new class_238(center.field_1352 - dx / 2.0, center.field_1351 - dy / 2.0, center.field_1350 - dz / 2.0,
                center.field_1352 + dx / 2.0, center.field_1351 + dy / 2.0, center.field_1350 + dz / 2.0);
    }

    public double method_17939() {
        return field_1320 - field_1323;
    }

    public double method_17940() {
        return field_1325 - field_1322;
    }

    public double method_17941() {
        return field_1324 - field_1321;
    }

    public class_238 method_1014(double value) {
        return new class_238(field_1323 - value, field_1322 - value, field_1321 - value, field_1320 + value, field_1325 + value, field_1324 + value);
    }

    /** expand: grown by x, y and z on each side. */
    public class_238 method_1009(double x, double y, double z) {
        return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public class_238 method_989(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public class_238 method_991(class_238 other) {
        return new class_238(Math.min(field_1323, other.field_1323), Math.min(field_1322, other.field_1322), Math.min(field_1321, other.field_1321),
                Math.max(field_1320, other.field_1320), Math.max(field_1325, other.field_1325), Math.max(field_1324, other.field_1324));
    }

    public class_238 method_18804(class_243 scale) {
        double minX = field_1323 + Math.min(0.0, scale.field_1352);
        double maxX = field_1320 + Math.max(0.0, scale.field_1352);
        double minY = field_1322 + Math.min(0.0, scale.field_1351);
        double maxY = field_1325 + Math.max(0.0, scale.field_1351);
        double minZ = field_1321 + Math.min(0.0, scale.field_1350);
        double maxZ = field_1324 + Math.max(0.0, scale.field_1350);
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public boolean equals(Object o) {
        // This uses ==, so 0.0 and -0.0 count as equal and a NaN bound never matches. Minecraft's
        // Box compares each bound with Double.compare.
        return o instanceof class_238 b && field_1323 == b.field_1323 && field_1322 == b.field_1322 && field_1321 == b.field_1321
                && field_1320 == b.field_1320 && field_1325 == b.field_1325 && field_1324 == b.field_1324;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(field_1323, field_1322, field_1321, field_1320, field_1325, field_1324);
    }

    @Override
    public String toString() {
        return "AABB[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
