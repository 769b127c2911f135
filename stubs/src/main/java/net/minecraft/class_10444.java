// Stand-in for Minecraft's ItemRenderState (class_10444): an item's resolved model for one draw, as
// layers of quads. The item model manager fills it; rendering submits each layer to the command queue.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3fc;

public class class_10444 {
    public class_811 field_55337;
    private final List<class_10446> layers = new ArrayList<>();
    private boolean animated;
    private final List<Object> modelKeys = new ArrayList<>();

    public void method_65604(class_4587 matrices, class_11659 queue, int light, int overlay, int outlineColor) {
        for (class_10446 layer : layers) {
            queue.method_73480(matrices, field_55337, light, overlay, outlineColor, layer.field_55349,
                    layer.field_56964, layer.field_55347, layer.field_55348);
        }
    }

    public void method_65605() {
        field_55337 = null;
        layers.clear();
        animated = false;
        modelKeys.clear();
    }

    /** addModelKey: a part of the key that tells this model apart from others. */
    public void method_70946(Object key) {
        modelKeys.add(key);
    }

    public boolean method_65606() {
        return layers.isEmpty();
    }

    public boolean method_70948() {
        return animated;
    }

    // The box around every quad corner of every layer; a zero box at the origin when there are none.
    public class_238 method_72173() {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (class_10446 layer : layers) {
            for (class_777 quad : layer.field_56964) {
                for (int corner = 0; corner < 4; corner++) {
                    Vector3fc position = quad.method_76648(corner);
                    minX = Math.min(minX, position.x());
                    minY = Math.min(minY, position.y());
                    minZ = Math.min(minZ, position.z());
                    maxX = Math.max(maxX, position.x());
                    maxY = Math.max(maxY, position.y());
                    maxZ = Math.max(maxZ, position.z());
                }
            }
        }
        if (minX > maxX) {
            return new class_238(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    // Stand-in for ItemRenderState.Glint (class_10444$class_10445): none, standard or special glint.
    public enum class_10445 {
        field_55341,
        field_55342,
        field_55343
    }

    // Stand-in for ItemRenderState.LayerRenderState (class_10444$class_10446): one layer's quads,
    // render layer, glint and tint colours.
    public static class class_10446 {
        class_1921 field_55347;
        class_10445 field_55348 = class_10445.field_55341;
        int[] field_55349 = new int[0];
        final List<class_777> field_56964 = new ArrayList<>();
    }
}
