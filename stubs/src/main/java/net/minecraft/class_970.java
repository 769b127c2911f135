// Stand-in for Minecraft's ArmorFeatureRenderer (class_970): draws worn armour with the armour models of
// each slot. Real: which stacks have an armour model (method_64081); drawing is inert.
package net.minecraft;

public class class_970<S extends class_10034, M extends class_572<S>, A extends class_572<S>> extends class_3887<S, M> {
    private final class_11677<A> modelData;
    private final class_10197 equipmentRenderer;

    public class_970(class_3883<S, M> context, class_11677<A> modelData, class_10197 equipmentRenderer) {
        super(context);
        this.modelData = modelData;
        this.equipmentRenderer = equipmentRenderer;
    }

    /** True when the stack is equippable in that slot and names an equipment asset to draw. */
    public static boolean method_64081(class_1799 stack, class_1304 slot) {
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        return equippable != null && equippable.comp_3174() == slot && equippable.comp_3176().isPresent();
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
        method_17157(matrices, queue, light, state, limbAngle, limbDistance);
    }

    /** Submits the armour of the four slots; inert in the stand-in. */
    public void method_17157(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
    }
}
