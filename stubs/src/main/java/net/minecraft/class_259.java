// Stand-in for Minecraft's VoxelShapes (class_259): the empty shape, the full cube, and cuboids.
package net.minecraft;

import java.util.List;

public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of()) {
    };
    private static final class_265 FULL_CUBE = new class_265(List.of(new class_238(0.0, 0.0, 0.0, 1.0, 1.0, 1.0))) {
    };

    private class_259() {
    }

    public static class_265 method_1073() {
        return EMPTY;
    }

    public static class_265 method_1077() {
        return FULL_CUBE;
    }

    public static class_265 method_1081(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        class_238 box = new class_238(minX, minY, minZ, maxX, maxY, maxZ);
        // Minecraft's cuboid throws when a minimum exceeds its maximum. This stub makes no such
        // check.
        if (box.field_1320 - box.field_1323 <= 1.0E-7 || box.field_1325 - box.field_1322 <= 1.0E-7 || box.field_1324 - box.field_1321 <= 1.0E-7) {
            return EMPTY;
        }
        return new class_265(List.of(box)) {
        };
    }
}
