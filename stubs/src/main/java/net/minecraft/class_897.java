// Stand-in for Minecraft's EntityRenderer (class_897): turns an entity into its per-frame render state
// and submits that state for drawing. Real: state extraction (position, size, age, visibility, fire,
// name, shadow radius); submitting is inert (the label and shadow are not queued).
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected final class_898 field_4676;
    protected float field_4673;
    protected float field_4672 = 1.0F;

    protected class_897(class_5617.class_5618 context) {
        this.field_4676 = context.method_32166();
    }

    public abstract S method_55269();

    /** A new state filled from the entity at the given tick delta. */
    public final S method_62425(T entity, float tickDelta) {
        S state = method_55269();
        method_62354(entity, state, tickDelta);
        return state;
    }

    public void method_62354(T entity, S state, float tickDelta) {
        class_243 pos = entity.method_31166(tickDelta);
        state.field_53325 = pos.field_1352;
        state.field_53326 = pos.field_1351;
        state.field_53327 = pos.field_1350;
        state.field_53328 = entity.field_6012 + tickDelta;
        state.field_53329 = entity.method_17681();
        state.field_53330 = entity.method_17682();
        state.field_53333 = entity.method_5767();
        state.field_53335 = entity.method_5809();
        state.field_53337 = entity.method_5797();
        state.field_53338 = state.field_53337 != null ? new class_243(0.0, state.field_53330 + 0.5, 0.0) : null;
        state.field_61821 = 0;
        method_73154(entity, state);
    }

    /** Fills the shadow: its radius from method_55831; the pieces stay empty (no block shadow is traced). */
    protected void method_73154(T entity, S state) {
        state.field_61822 = method_55831(state);
        state.field_61823.clear();
    }

    protected float method_55831(S state) {
        return field_4673;
    }

    /** Whether the renderer may skip the entity when its box is outside the view. */
    protected boolean method_62406(T entity) {
        return true;
    }

    protected class_238 method_62358(T entity) {
        return entity.method_5829();
    }

    public class_243 method_23169(S state) {
        return class_243.field_1353;
    }

    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        if (state.field_53337 != null) {
            method_3926(state, matrices, queue, cameraState);
        }
    }

    /** Submits the name label; inert in the stand-in. */
    protected void method_3926(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
    }
}
