// Stand-in for Minecraft's LivingEntityRenderer (class_922): an entity renderer with a model and feature
// layers. Real: the living state extraction (body/head rotation, limb swing, scale) and the model's
// submission to the render queue; drawing is inert.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<? super S>>
        extends class_897<T, S> implements class_3883<S, M> {
    protected M field_4737;
    protected final List<class_3887<S, M>> field_4738 = new ArrayList<>();

    public class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.field_4737 = model;
        this.field_4673 = shadowRadius;
    }

    protected final boolean method_4046(class_3887<S, M> feature) {
        return field_4738.add(feature);
    }

    @Override
    public M method_4038() {
        return field_4737;
    }

    public abstract class_2960 method_3885(S state);

    @Override
    public void method_62354(T entity, S state, float tickDelta) {
        super.method_62354(entity, state, tickDelta);
        state.field_53446 = entity.field_6283;
        state.field_53447 = entity.method_5791() - entity.field_6283;
        state.field_53448 = entity.method_36455();
        state.field_53453 = 1.0F;
        state.field_53454 = 1.0F;
    }

    /** render: the model goes to the queue with its layer, light and outline, turned and scaled as Minecraft does. */
    @Override
    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        matrices.method_22903();
        method_4058(state, matrices, state.field_53446, state.field_53453);
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        method_4042(state, matrices);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
        class_1921 layer = method_24302(state, !state.field_53333, false, false);
        if (layer != null) {
            queue.method_73489(field_4737, state, matrices, layer, state.field_61820, class_4608.field_21444, state.field_61821, null);
        }
        matrices.method_22909();
        super.method_3936(state, matrices, queue, cameraState);
    }

    protected void method_4058(S state, class_4587 matrices, float bodyYaw, float baseHeight) {
        matrices.method_22907(new org.joml.Quaternionf().rotationY((180.0F - bodyYaw) * (float) (Math.PI / 180.0)));
    }

    protected void method_4042(S state, class_4587 matrices) {
    }

    protected class_1921 method_24302(S state, boolean showBody, boolean translucent, boolean showOutline) {
        return field_4737.method_23500(method_3885(state));
    }

    protected int method_62484(S state) {
        return -1;
    }
}
