package com.ralrilio.bones;

import com.ralrilio.data.Float3;

import net.minecraft.class_3532;

/** Hinge rotation constraints for the elbow and knee bones of {@code ralrilio:rigged_player}. */
public final class RiggedBoneRotationConstraints {
    /** Maximum absolute X rotation of elbow and knee bones. */
    public static final float BEND_HINGE_MAX_X_DEGREES = 90.0F;

    /** Elbow clamp, same as {@link #BEND_HINGE_MAX_X_DEGREES}. */
    public static final float ELBOW_MAX_X_DEGREES = BEND_HINGE_MAX_X_DEGREES;

    private RiggedBoneRotationConstraints() {}

    public static boolean isElbowBone(String boneId) {
        // Ids must match exactly, and a null id returns false.
        return "elbow_l".equals(boneId) || "elbow_r".equals(boneId);
    }

    public static boolean isKneeBone(String boneId) {
        return "knee_l".equals(boneId) || "knee_r".equals(boneId);
    }

    public static boolean isBendHingeBone(String boneId) {
        return isElbowBone(boneId) || isKneeBone(boneId);
    }

    public static float clampBendHingeRotationX(double rotX) {
        // Wrapping happens before clamping, so the clamp sees the wrapped angle rather than the
        // raw input.
        float value = class_3532.method_15393((float) rotX);
        // The bounds are -BEND_HINGE_MAX_X_DEGREES and BEND_HINGE_MAX_X_DEGREES, that is -90 and
        // 90.
        return class_3532.method_15363(value, -BEND_HINGE_MAX_X_DEGREES, BEND_HINGE_MAX_X_DEGREES);
    }

    /** Same as {@link #clampBendHingeRotationX(double)}. */
    public static float clampElbowRotationX(double rotX) {
        return clampBendHingeRotationX(rotX);
    }

    /** Hinge bones keep only a clamped X rotation; other bones get all three axes wrapped to degrees. */
    public static Float3 constrainBoneRotation(String boneId, double rotX, double rotY, double rotZ) {
        if (isBendHingeBone(boneId)) {
            // Y and Z inputs are discarded. Knees share the elbow limit.
            return new Float3(clampBendHingeRotationX(rotX), 0.0F, 0.0F);
        }
        return new Float3(
                class_3532.method_15393((float) rotX),
                class_3532.method_15393((float) rotY),
                class_3532.method_15393((float) rotZ)
        );
    }
}
