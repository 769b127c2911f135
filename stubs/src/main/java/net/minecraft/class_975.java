// Stand-in for Minecraft's EndermanBlockFeatureRenderer (class_975): draws the block an enderman
// carries. Drawing is inert.
package net.minecraft;

public class class_975 extends class_3887<class_10016, class_583<class_10016>> {
    public class_975(class_3883<class_10016, class_583<class_10016>> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, class_10016 state, float limbAngle, float limbDistance) {
        method_4179(matrices, queue, light, state, limbAngle, limbDistance);
    }

    /** render: the carried block, moved into the enderman's hands; nothing is drawn here. */
    public void method_4179(class_4587 matrices, class_11659 queue, int light, class_10016 state, float limbAngle, float limbDistance) {
    }
}
