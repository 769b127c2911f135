// Stand-in for Minecraft's PlayerEntityModel (class_591): the biped player model with its skin overlay
// parts (jacket, sleeves, pants) and wide or slim arms. method_62110 is the player setAngles; the
// biped and erased setAngles route to it, as the bridges in the intermediary jar do.
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    public final class_630 field_3484;
    public final class_630 field_3486;
    public final class_630 field_3482;
    public final class_630 field_3479;
    public final class_630 field_3483;
    private final boolean thinArms;

    public class_591(class_630 root, boolean thinArms) {
        super(root);
        this.thinArms = thinArms;
        this.field_3484 = field_27433.method_32086("left_sleeve");
        this.field_3486 = field_3401.method_32086("right_sleeve");
        this.field_3482 = field_3397.method_32086("left_pants");
        this.field_3479 = field_3392.method_32086("right_pants");
        this.field_3483 = field_3391.method_32086("jacket");
    }

    /** The biped parts plus jacket, sleeves and pants; slim arms are 3 wide instead of 4. */
    public static class_5609 method_32028(class_5605 dilation, boolean slim) {
        class_5609 data = class_572.method_32011(dilation, 0.0F);
        class_5610 root = data.method_32111();
        class_5605 overlay = dilation.method_32094(0.25F);
        float armWidth = slim ? 3.0F : 4.0F;
        // Minecraft pivots slim arms at y 2.5, but here both arm widths pivot at y 2.
        class_5610 leftArm = root.method_32117("left_arm",
                class_5606.method_32108().method_32101(32, 48).method_32098(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, dilation),
                class_5603.method_32090(5.0F, 2.0F, 0.0F));
        leftArm.method_32117("left_sleeve",
                class_5606.method_32108().method_32101(48, 48).method_32098(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, overlay),
                class_5603.field_27701);
        float rightX = slim ? -2.0F : -3.0F;
        class_5610 rightArm = root.method_32117("right_arm",
                class_5606.method_32108().method_32101(40, 16).method_32098(rightX, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, dilation),
                class_5603.method_32090(-5.0F, 2.0F, 0.0F));
        rightArm.method_32117("right_sleeve",
                class_5606.method_32108().method_32101(40, 32).method_32098(rightX, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, overlay),
                class_5603.field_27701);
        class_5610 leftLeg = root.method_32117("left_leg",
                class_5606.method_32108().method_32101(16, 48).method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32090(1.9F, 12.0F, 0.0F));
        leftLeg.method_32117("left_pants",
                class_5606.method_32108().method_32101(0, 48).method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, overlay),
                class_5603.field_27701);
        class_5610 rightLeg = root.method_32116("right_leg");
        rightLeg.method_32117("right_pants",
                class_5606.method_32108().method_32101(0, 32).method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, overlay),
                class_5603.field_27701);
        root.method_32116("body").method_32117("jacket",
                class_5606.method_32108().method_32101(16, 32).method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, overlay),
                class_5603.field_27701);
        return data;
    }

    @Override
    public void method_2819(Object state) {
        method_62110((class_10055) state);
    }

    @Override
    public void method_17087(class_10034 state) {
        method_62110((class_10055) state);
    }

    public void method_62110(class_10055 state) {
        // Only the biped pose is set here, while Minecraft's player pose also shows or hides the
        // hat, jacket, sleeves and pants from the state's skin-part flags.
        super.method_17087(state);
    }

    /** Like the biped arm transform; a slim arm's pivot is moved half a pixel toward the body first. */
    public void method_72859(class_10055 state, class_1306 arm, class_4587 matrices) {
        method_63512().method_22703(matrices);
        class_630 part = method_2808(arm);
        if (thinArms) {
            float shift = 0.5F * (arm == class_1306.field_6183 ? 1.0F : -1.0F);
            part.field_3657 += shift;
            part.method_22703(matrices);
            part.field_3657 -= shift;
        } else {
            part.method_22703(matrices);
        }
    }
}
