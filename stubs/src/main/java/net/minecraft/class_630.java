// Stand-in for Minecraft's ModelPart (class_630): one node of a model's part tree, with its pivot,
// rotation (radians), scale, visibility, boxes and named children. Real: the pose data; drawing is inert.
// Not final here (it is in Minecraft) so that the mod's casts to the interfaces its mixins add compile.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

public class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public float field_37938 = 1.0F;
    public float field_37939 = 1.0F;
    public float field_37940 = 1.0F;
    public boolean field_3665 = true;
    public boolean field_38456;
    private final List<class_628> field_3663;
    private final Map<String, class_630> field_3661;
    private class_5603 defaultTransform = class_5603.field_27701;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.field_3663 = cuboids;
        this.field_3661 = children;
    }

    public class_5603 method_32084() {
        return new class_5603(field_3657, field_3656, field_3655, field_3654, field_3675, field_3674,
                field_37938, field_37939, field_37940);
    }

    public class_5603 method_41921() {
        return defaultTransform;
    }

    public void method_41924(class_5603 transform) {
        this.defaultTransform = transform;
    }

    public void method_41923() {
        method_32085(defaultTransform);
    }

    public void method_32085(class_5603 transform) {
        this.field_3657 = transform.x();
        this.field_3656 = transform.y();
        this.field_3655 = transform.z();
        this.field_3654 = transform.comp_3000();
        this.field_3675 = transform.comp_3001();
        this.field_3674 = transform.comp_3002();
        this.field_37938 = transform.xScale();
        this.field_37939 = transform.yScale();
        this.field_37940 = transform.zScale();
    }

    public boolean method_41919(String name) {
        return field_3661.containsKey(name);
    }

    public class_630 method_32086(String name) {
        class_630 child = field_3661.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** This part followed by all its descendants, depth first. */
    public List<class_630> method_32088() {
        List<class_630> parts = new ArrayList<>();
        collect(parts);
        return parts;
    }

    private void collect(List<class_630> parts) {
        parts.add(this);
        for (class_630 child : field_3661.values()) {
            child.collect(parts);
        }
    }

    /** Moves the matrices to this part's pivot, then applies its rotation and scale. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1.0F || field_37939 != 1.0F || field_37940 != 1.0F) {
            matrices.method_22905(field_37938, field_37939, field_37940);
        }
    }

    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        method_22699(matrices, vertices, light, overlay, -1);
    }

    /** Drawing is inert in the stand-in: the part tree is walked with its transforms, no vertex is written. */
    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        if (!field_3665 || (field_3663.isEmpty() && field_3661.isEmpty())) {
            return;
        }
        matrices.method_22903();
        method_22703(matrices);
        if (!field_38456) {
            method_22702(matrices.method_23760(), vertices, light, overlay, color);
        }
        for (class_630 child : field_3661.values()) {
            child.method_22699(matrices, vertices, light, overlay, color);
        }
        matrices.method_22909();
    }

    public void method_22702(class_4587.class_4665 entry, class_4588 vertices, int light, int overlay, int color) {
    }

    // Stand-in for ModelPart.Cuboid (class_630$class_628): one box of a part, in model units.
    public static class class_628 {
        public final float field_3645;
        public final float field_3644;
        public final float field_3643;
        public final float field_3648;
        public final float field_3647;
        public final float field_3646;

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                float extraX, float extraY, float extraZ, boolean mirror, float textureWidth, float textureHeight) {
            this.field_3645 = x;
            this.field_3644 = y;
            this.field_3643 = z;
            this.field_3648 = x + sizeX;
            this.field_3647 = y + sizeY;
            this.field_3646 = z + sizeZ;
        }
    }
}
