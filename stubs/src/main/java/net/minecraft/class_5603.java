// Stand-in for Minecraft's ModelTransform (class_5603): a part's pivot, rotation (radians) and scale.
package net.minecraft;

public record class_5603(float x, float y, float z, float comp_3000, float comp_3001, float comp_3002,
        float xScale, float yScale, float zScale) {
    public static final class_5603 field_27701 = new class_5603(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);

    public static class_5603 method_32090(float x, float y, float z) {
        return new class_5603(x, y, z, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
    }

    public static class_5603 method_32091(float x, float y, float z, float pitch, float yaw, float roll) {
        return new class_5603(x, y, z, pitch, yaw, roll, 1.0F, 1.0F, 1.0F);
    }
}
