// Stand-in for Minecraft's OutlineVertexConsumerProvider (class_4618): draws entity outlines in a
// set colour; with no GPU its consumers keep nothing and draw() is a no-op.
package net.minecraft;

public class class_4618 implements class_4597 {
    @Override
    public class_4588 method_73477(class_1921 layer) {
        return InertVertexConsumer.INSTANCE;
    }

    public void method_23286(int color) {
    }

    public void method_23285() {
    }
}
