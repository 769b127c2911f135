// Stand-in for Minecraft's CrossbowPosing (class_4896): arm poses for holding and charging a crossbow.
package net.minecraft;

public final class class_4896 {
    private class_4896() {
    }

    /** Pulls the string: the holding arm points forward, the pulling arm moves back as use time grows. */
    public static void method_25446(class_630 holdingArm, class_630 pullingArm, float pullTime, float useTime, boolean rightArmed) {
        class_630 main = rightArmed ? holdingArm : pullingArm;
        class_630 other = rightArmed ? pullingArm : holdingArm;
        main.field_3675 = rightArmed ? -0.8F : 0.8F;
        main.field_3654 = -0.97079635F;
        other.field_3654 = main.field_3654;
        float progress = pullTime > 0.0F ? Math.max(0.0F, Math.min(useTime, pullTime)) / pullTime : 0.0F;
        other.field_3675 = (0.4F + (0.85F - 0.4F) * progress) * (rightArmed ? 1.0F : -1.0F);
        other.field_3654 = other.field_3654 + (-(float) Math.PI / 2.0F - other.field_3654) * progress;
    }

    /** Aims a loaded crossbow along the head's look. */
    public static void method_25447(class_630 holdingArm, class_630 pullingArm, class_630 head, boolean rightArmed) {
        class_630 main = rightArmed ? holdingArm : pullingArm;
        class_630 other = rightArmed ? pullingArm : holdingArm;
        main.field_3675 = (rightArmed ? -0.3F : 0.3F) + head.field_3675;
        other.field_3675 = (rightArmed ? 0.6F : -0.6F) + head.field_3675;
        main.field_3654 = -(float) Math.PI / 2.0F + head.field_3654 + 0.1F;
        other.field_3654 = -1.5F + head.field_3654;
    }
}
