// Stand-in for Minecraft's BipedEntityModel (class_572): the head, body, arms and legs of a two-legged
// model, posed from a class_10034 state. Real: a small pose (head look, limb swing, riding, sneaking,
// held-item arm poses); drawing is inert. method_17087 is the biped setAngles; method_2819 routes to it,
// as the bridge in the intermediary jar does.
package net.minecraft;

import java.util.function.Function;

public class class_572<T extends class_10034> extends class_583<T> {
    private static final float DEGREES = (float) (Math.PI / 180.0);
    public final class_630 field_3398;
    public final class_630 field_3394;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392;
    public final class_630 field_3397;

    public class_572(class_630 root) {
        // Render layers come out null here, while Minecraft's one-argument constructor gives the
        // entity cutout no-cull layer.
        this(root, texture -> null);
    }

    public class_572(class_630 root, Function<class_2960, class_1921> layerFactory) {
        super(root, layerFactory);
        this.field_3398 = root.method_32086("head");
        this.field_3394 = field_3398.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    /** Head (with hat), body, arms and legs, their pivots lowered by pivotOffsetY. */
    public static class_5609 method_32011(class_5605 dilation, float pivotOffsetY) {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        class_5610 head = root.method_32117("head",
                class_5606.method_32108().method_32101(0, 0).method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, dilation),
                class_5603.method_32090(0.0F, pivotOffsetY, 0.0F));
        head.method_32117("hat",
                class_5606.method_32108().method_32101(32, 0).method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, dilation.method_32094(0.5F)),
                class_5603.field_27701);
        root.method_32117("body",
                class_5606.method_32108().method_32101(16, 16).method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32090(0.0F, pivotOffsetY, 0.0F));
        root.method_32117("right_arm",
                class_5606.method_32108().method_32101(40, 16).method_32098(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32090(-5.0F, 2.0F + pivotOffsetY, 0.0F));
        root.method_32117("left_arm",
                class_5606.method_32108().method_32101(40, 16).method_32106(true).method_32098(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32090(5.0F, 2.0F + pivotOffsetY, 0.0F));
        root.method_32117("right_leg",
                class_5606.method_32108().method_32101(0, 16).method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32090(-1.9F, 12.0F + pivotOffsetY, 0.0F));
        root.method_32117("left_leg",
                class_5606.method_32108().method_32101(0, 16).method_32106(true).method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation),
                class_5603.method_32090(1.9F, 12.0F + pivotOffsetY, 0.0F));
        return data;
    }

    @Override
    public void method_2819(Object state) {
        method_17087((class_10034) state);
    }

    public void method_17087(class_10034 state) {
        super.method_2819(state);
        field_3398.field_3675 = state.field_53447 * DEGREES;
        // Head pitch always follows the look pitch here, while Minecraft fixes it at minus a
        // quarter pi while gliding and leans it while swimming.
        field_3398.field_3654 = state.field_53448 * DEGREES;
        float swing = state.field_53450 * 0.6662F;
        float amplitude = state.field_53451 / Math.max(1.0F, state.field_53405);
        field_3401.field_3654 = (float) Math.cos(swing + Math.PI) * amplitude;
        field_27433.field_3654 = (float) Math.cos(swing) * amplitude;
        field_3392.field_3654 = (float) Math.cos(swing) * 1.4F * amplitude;
        field_3397.field_3654 = (float) Math.cos(swing + Math.PI) * 1.4F * amplitude;
        if (state.field_53413) {
            field_3401.field_3654 -= (float) Math.PI / 5.0F;
            field_27433.field_3654 -= (float) Math.PI / 5.0F;
            field_3392.field_3654 = -1.4137167F;
            field_3392.field_3675 = (float) Math.PI / 10.0F;
            field_3392.field_3674 = 0.07853982F;
            field_3397.field_3654 = -1.4137167F;
            field_3397.field_3675 = -(float) Math.PI / 10.0F;
            field_3397.field_3674 = -0.07853982F;
        }
        method_30154(state);
        method_30155(state);
        // Minecraft also swings the arms on attack, sways them idly and leans the body while
        // swimming, and none of that is done here.
        if (state.field_53410) {
            field_3391.field_3654 = 0.5F;
            field_3401.field_3654 += 0.4F;
            field_27433.field_3654 += 0.4F;
            field_3392.field_3655 += 4.0F;
            field_3397.field_3655 += 4.0F;
            field_3398.field_3656 += 4.2F;
            field_3391.field_3656 += 3.2F;
            field_3401.field_3656 += 3.2F;
            field_27433.field_3656 += 3.2F;
            field_3392.field_3656 += 0.2F;
            field_3397.field_3656 += 0.2F;
        }
    }

    private void method_30154(class_10034 state) {
        positionArm(state.field_55304, true, state);
    }

    private void method_30155(class_10034 state) {
        positionArm(state.field_55306, false, state);
    }

    private void positionArm(class_573 pose, boolean right, class_10034 state) {
        if (pose == null) {
            return;
        }
        class_630 arm = right ? field_3401 : field_27433;
        float side = right ? 1.0F : -1.0F;
        switch (pose) {
            case field_3410 -> {
                arm.field_3654 = arm.field_3654 * 0.5F - (float) Math.PI / 10.0F;
                arm.field_3675 = 0.0F;
            }
            case field_3406 -> {
                arm.field_3654 = arm.field_3654 * 0.5F - 0.9424779F;
                arm.field_3675 = -side * (float) Math.PI / 6.0F;
            }
            case field_3403 -> {
                class_630 other = right ? field_27433 : field_3401;
                arm.field_3675 = -side * 0.1F + field_3398.field_3675;
                other.field_3675 = side * 0.5F + field_3398.field_3675;
                arm.field_3654 = -(float) Math.PI / 2.0F + field_3398.field_3654;
                other.field_3654 = -(float) Math.PI / 2.0F + field_3398.field_3654;
            }
            case field_63542, field_63543 -> {
                arm.field_3654 = arm.field_3654 * 0.5F - (float) Math.PI;
                arm.field_3675 = 0.0F;
            }
            case field_3405 -> class_4896.method_25446(field_3401, field_27433, state.field_53406, state.field_53407, right);
            case field_3408 -> class_4896.method_25447(field_3401, field_27433, field_3398, right);
            case field_27434 -> {
                // Minecraft lowers this pitch by a further 0.2617994 while sneaking, but here
                // sneaking is ignored.
                arm.field_3654 = Math.max(-2.4F, Math.min(3.3F, field_3398.field_3654 - 1.9198622F));
                arm.field_3675 = field_3398.field_3675 - side * 0.2617994F;
            }
            case field_39071 -> {
                arm.field_3654 = Math.max(-1.2F, Math.min(1.2F, field_3398.field_3654)) - 1.4835298F;
                arm.field_3675 = field_3398.field_3675 - side * 0.5235988F;
            }
            case field_42877 -> {
                arm.field_3654 = arm.field_3654 * 0.5F - (float) Math.PI / 5.0F;
                arm.field_3675 = 0.0F;
            }
            default -> {
            }
        }
    }

    public class_630 method_2808(class_1306 arm) {
        return arm == class_1306.field_6182 ? field_27433 : field_3401;
    }

    /** Moves the matrices into the given arm's space: the root transform, then the arm's. */
    public void method_72852(class_10034 state, class_1306 arm, class_4587 matrices) {
        method_63512().method_22703(matrices);
        method_2808(arm).method_22703(matrices);
    }

    // Stand-in for BipedEntityModel.ArmPose (class_572$class_573): how an arm holds its item.
    public enum class_573 {
        field_3409(false, false),
        field_3410(false, false),
        field_3406(false, false),
        field_3403(true, true),
        field_3405(true, true),
        field_3408(true, true),
        field_27434(false, false),
        field_39071(false, false),
        field_42877(false, false),
        field_63542(false, true),
        field_63543(false, true);

        private final boolean twoHanded;
        private final boolean blocksOtherArm;

        class_573(boolean twoHanded, boolean blocksOtherArm) {
            this.twoHanded = twoHanded;
            this.blocksOtherArm = blocksOtherArm;
        }

        public boolean method_30156() {
            return twoHanded;
        }

        /** Whether this pose keeps the other arm from taking its own item pose. */
        public boolean method_76639() {
            return blocksOtherArm;
        }

        /** The extra item transform of a pose while its item is in use: none in the stand-in. */
        public void method_75382(class_10055 state, class_4587 matrices, float itemUseTime, class_1306 arm, class_1799 stack) {
        }
    }
}
