// Stand-in for Minecraft's IllagerEntityModel (class_575): an illager's head and arms, posed from a
// class_10035 state (head look only in the stand-in).
package net.minecraft;

public class class_575<S extends class_10035> extends class_583<S> {
    private static final float DEGREES = (float) (Math.PI / 180.0);
    private final class_630 head;
    private final class_630 rightArm;
    private final class_630 leftArm;

    public class_575(class_630 root) {
        super(root);
        this.head = root.method_32086("head");
        this.rightArm = root.method_32086("right_arm");
        this.leftArm = root.method_32086("left_arm");
    }

    @Override
    public void method_2819(Object state) {
        super.method_2819(state);
        class_10035 illager = (class_10035) state;
        head.field_3675 = illager.field_53447 * DEGREES;
        head.field_3654 = illager.field_53448 * DEGREES;
    }

    /** Moves the matrices into the given arm's space: the root transform, then the arm's. */
    public void method_72855(class_10035 state, class_1306 arm, class_4587 matrices) {
        method_63512().method_22703(matrices);
        (arm == class_1306.field_6182 ? leftArm : rightArm).method_22703(matrices);
    }
}
