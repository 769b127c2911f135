// Stand-in for Minecraft's BakedQuad (class_777): one baked model face, four corner positions
// with packed uvs (see class_5611), tint index, face, sprite, shading and light emission.
package net.minecraft;

import org.joml.Vector3fc;

public record class_777(
        Vector3fc position0,
        Vector3fc position1,
        Vector3fc position2,
        Vector3fc position3,
        long packedUv0,
        long packedUv1,
        long packedUv2,
        long packedUv3,
        int comp_3722,
        class_2350 comp_3723,
        class_1058 comp_3724,
        boolean comp_3725,
        int comp_3726) {

    public Vector3fc method_76648(int corner) {
        return switch (corner) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }

    public long method_76649(int corner) {
        return switch (corner) {
            case 0 -> packedUv0;
            case 1 -> packedUv1;
            case 2 -> packedUv2;
            case 3 -> packedUv3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }

    public boolean method_3360() {
        return comp_3722 != -1;
    }
}
