// Stand-in for Minecraft's ElytraEntityModel (class_563): the two elytra wings, angled from the wing
// values of a class_10034 state.
package net.minecraft;

public class class_563 extends class_583<class_10034> {
    private final class_630 leftWing;
    private final class_630 rightWing;

    public class_563(class_630 root) {
        super(root);
        this.leftWing = root.method_32086("left_wing");
        this.rightWing = root.method_32086("right_wing");
    }

    @Override
    public void method_2819(Object state) {
        method_17079((class_10034) state);
    }

    public void method_17079(class_10034 state) {
        super.method_2819(state);
        leftWing.field_3654 = state.field_53415;
        leftWing.field_3675 = state.field_53416;
        leftWing.field_3674 = state.field_53417;
        rightWing.field_3654 = state.field_53415;
        rightWing.field_3675 = -state.field_53416;
        rightWing.field_3674 = -state.field_53417;
        if (state.field_53410) {
            leftWing.field_3656 += 3.0F;
            rightWing.field_3656 += 3.0F;
        }
    }
}
