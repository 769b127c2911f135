// Stand-in for Minecraft's WeatherRendering (class_9976): draws rain and snow as columns of quads
// around the camera. Each column faces the camera: its quad runs along the unit normal of the line from
// the camera, which the two tables hold for the 32 by 32 columns around it. Drawing is inert.
package net.minecraft;

import java.util.List;

public class class_9976 {
    /** NORMAL_LINE_DX */
    private final float[] field_53155 = new float[1024];
    /** NORMAL_LINE_DZ */
    private final float[] field_53156 = new float[1024];

    public class_9976() {
        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
                float dx = x - 16;
                float dz = z - 16;
                float length = (float) Math.sqrt(dx * dx + dz * dz);
                field_53155[z * 32 + x] = length == 0.0F ? 0.0F : -dz / length;
                field_53156[z * 32 + x] = length == 0.0F ? 0.0F : dx / length;
            }
        }
    }

    /** renderPieces */
    private void method_62318(class_4588 vertexConsumer, List<class_9977> pieces, class_243 pos, float opacity,
                              int radius, float intensity) {
    }

    // Stand-in for WeatherRendering.Piece (class_9976$class_9977): one column of falling rain or snow.
    public record class_9977(int comp_3042, int comp_3043, int comp_3044, int comp_3045, float comp_3046,
                             float comp_3047, int comp_3048) {
    }
}
