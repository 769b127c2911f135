// Stand-in for Minecraft's VoxelShape (class_265): a block's shape, kept as a union of boxes in
// block-local coordinates.
package net.minecraft;

import java.util.List;

public abstract class class_265 {
    /**
     * Kept as the given boxes, not as a voxel grid like Minecraft's VoxelShape; bounds are their
     * union.
     */
    final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean method_1110() {
        return boxes.isEmpty();
    }

    public class_238 method_1107() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        class_238 bounds = boxes.get(0);
        for (int i = 1; i < boxes.size(); i++) {
            bounds = bounds.method_991(boxes.get(i));
        }
        return bounds;
    }

    public double method_1105(class_2350.class_2351 axis) {
        if (boxes.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        class_238 bounds = method_1107();
        return switch (axis) {
            case field_11048 -> bounds.field_1320;
            case field_11052 -> bounds.field_1325;
            case field_11051 -> bounds.field_1324;
        };
    }
}
