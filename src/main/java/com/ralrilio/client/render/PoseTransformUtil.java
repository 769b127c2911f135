/*
 * Applies a TransformF to a class_4587 in a fixed order: translation first, then rotations in
 * degrees about the axes class_7833 provides for rot.x, rot.y and rot.z in turn, then scale. Each
 * later step acts in the frame already moved and rotated by the earlier ones.
 */
package com.ralrilio.client.render;

import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformF;

import net.minecraft.class_4587;
import net.minecraft.class_7833;

public final class PoseTransformUtil {
    public static final float MODEL_UNIT = 0.0625f;

    private PoseTransformUtil() {
    }

    public static void applyPoseTransform(class_4587 matrices, TransformF transform) {
        if (matrices == null || transform == null) {
            return;
        }

        Float3 pos = transform.pos();
        // Positions are in model units, where 16 units make 1.0, so a pos.x of 8 moves 0.5.
        matrices.method_46416(pos.x() * MODEL_UNIT, pos.y() * MODEL_UNIT, pos.z() * MODEL_UNIT);

        Float3 rot = transform.rot();
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));

        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }
}
