// Stand-in for Minecraft's HeadFeatureRenderer (class_976): draws the item or skull worn on the head.
// Real: the head transform (method_32798); drawing is inert.
package net.minecraft;

public class class_976<S extends class_10042, M extends class_583<S>> extends class_3887<S, M> {
    private final class_5599 entityModels;
    private final class_11786 skinCache;

    public class_976(class_3883<S, M> context, class_5599 entityModels, class_11786 skinCache) {
        super(context);
        this.entityModels = entityModels;
        this.skinCache = skinCache;
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
        method_17159(matrices, queue, light, state, limbAngle, limbDistance);
    }

    /** Submits the head item; inert in the stand-in. */
    public void method_17159(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
    }

    /** Moves from the head's pivot to where a worn skull sits, lowered by the transformation's offset. */
    public static void method_32798(class_4587 matrices, class_9994 transformation) {
        matrices.method_46416(0.0F, -0.25F + transformation.yOffset(), 0.0F);
        matrices.method_22905(1.1875F * transformation.horizontalScale(), -1.1875F, -1.1875F * transformation.horizontalScale());
        matrices.method_46416(0.0F, -0.5F, 0.0F);
    }

    // Stand-in for HeadFeatureRenderer.HeadTransformation (class_976$class_9994): the y offset and the
    // horizontal scale of a worn head item.
    public record class_9994(float yOffset, float horizontalScale) {
        public static final class_9994 field_53212 = new class_9994(0.0F, 1.0F);
    }
}
