// Stand-in for Minecraft's HeldItemFeatureRenderer (class_989): draws the items in an entity's hands.
// Drawing is inert.
package net.minecraft;

public class class_989<S extends class_10426, M extends class_583<S>> extends class_3887<S, M> {
    public class_989(class_3883<S, M> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
        method_17162(matrices, queue, light, state, limbAngle, limbDistance);
    }

    /** render: the item of each arm; nothing is drawn here. */
    public void method_17162(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
    }

    /** renderItem: one arm's item; nothing is drawn here. */
    protected void method_4192(S state, class_10444 itemState, class_1799 stack, class_1306 arm, class_4587 matrices,
                               class_11659 queue, int light) {
    }
}
