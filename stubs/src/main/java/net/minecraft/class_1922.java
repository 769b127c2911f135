// Stand-in for Minecraft's BlockView (class_1922): read access to block states and block entities,
// and a ray cast that stops at the first block that is not air (every such block counts as a full
// cube in the stand-in).
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    class_2586 method_8321(class_2338 pos);

    /**
     * Fabric API's FabricBlockView.getBlockEntityRenderData, which Fabric adds to every block view:
     * the render data of the block entity at the position, or null.
     */
    default Object getBlockEntityRenderData(class_2338 pos) {
        class_2586 blockEntity = method_8321(pos);
        return blockEntity == null ? null : blockEntity.getRenderData();
    }

    /** raycast: walks the blocks the ray passes through, in order, and returns the first solid one. */
    default class_3965 method_17742(class_3959 context) {
        class_243 start = context.method_17750();
        class_243 end = context.method_17747();
        class_243 delta = end.method_1020(start);
        int x = class_3532.method_15357(start.field_1352);
        int y = class_3532.method_15357(start.field_1351);
        int z = class_3532.method_15357(start.field_1350);
        int stepX = (int) Math.signum(delta.field_1352);
        int stepY = (int) Math.signum(delta.field_1351);
        int stepZ = (int) Math.signum(delta.field_1350);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.field_1352);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.field_1351);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.field_1350);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - start.field_1352 : start.field_1352 - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - start.field_1351 : start.field_1351 - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - start.field_1350 : start.field_1350 - z);
        double t = 0.0;
        class_2350 side = class_2350.field_11036;
        while (t <= 1.0) {
            class_2338 pos = new class_2338(x, y, z);
            class_2680 state = method_8320(pos);
            if (state != null && !state.method_26215()) {
                return new class_3965(start.method_1019(delta.method_1021(t)), side, pos, t == 0.0);
            }
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
                side = stepX > 0 ? class_2350.field_11039 : class_2350.field_11034;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
                side = stepY > 0 ? class_2350.field_11033 : class_2350.field_11036;
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
                side = stepZ > 0 ? class_2350.field_11043 : class_2350.field_11035;
            }
        }
        // A miss faces the way the ray points most.
        double ax = Math.abs(delta.field_1352);
        double ay = Math.abs(delta.field_1351);
        double az = Math.abs(delta.field_1350);
        class_2350 facing = ax >= ay && ax >= az ? (delta.field_1352 >= 0 ? class_2350.field_11034 : class_2350.field_11039)
                : ay >= az ? (delta.field_1351 >= 0 ? class_2350.field_11036 : class_2350.field_11033)
                : (delta.field_1350 >= 0 ? class_2350.field_11035 : class_2350.field_11043);
        return class_3965.method_17778(end, facing, class_2338.method_49638(end));
    }
}
