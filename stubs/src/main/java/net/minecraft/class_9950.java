// Stand-in for Minecraft's PlayerCapeModel (class_9950): a biped model whose body carries the "cape" part,
// tilted from the cape values of a class_10055 state.
package net.minecraft;

public class class_9950 extends class_572<class_10055> {
    private static final float DEGREES = (float) (Math.PI / 180.0);
    private final class_630 cape;

    public class_9950(class_630 root) {
        super(root);
        this.cape = field_3391.method_32086("cape");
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
        super.method_17087(state);
        cape.field_3654 = (6.0F + state.field_53537 / 2.0F + state.field_53536) * DEGREES;
        cape.field_3674 = state.field_53538 / 2.0F * DEGREES;
    }
}
