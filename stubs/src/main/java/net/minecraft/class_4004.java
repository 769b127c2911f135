// Stand-in for Minecraft's VillagerHeldItemFeatureRenderer (class_4004): draws the item a villager
// holds in its crossed arms. Drawing is inert.
package net.minecraft;

public class class_4004<S extends class_10042, M extends class_583<S>> extends class_3887<S, M> {
    public class_4004(class_3883<S, M> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
        method_4208(matrices, queue, light, state, limbAngle, limbDistance);
    }

    /** render: the held item; nothing is drawn here. */
    public void method_4208(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
    }
}
