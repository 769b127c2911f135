// Stand-in for Minecraft's RaycastContext (class_3959): the two ends of a ray and what it may hit.
package net.minecraft;

public class class_3959 {
    private final class_243 start;
    private final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    public class_243 method_17750() {
        return start;
    }

    public class_243 method_17747() {
        return end;
    }

    // Stand-in for RaycastContext.FluidHandling (class_3959.class_242): which fluids stop the ray.
    public enum class_242 {
        field_1348
    }

    // Stand-in for RaycastContext.ShapeType (class_3959.class_3960): which shape of a block stops the ray.
    public enum class_3960 {
        field_17558,
        field_17559
    }
}
