// Stand-in for Minecraft's ItemModelManager (class_10442): resolves an item stack's model into an
// item render state. No item models are loaded here, so each update leaves the state cleared (empty)
// apart from the display context.
package net.minecraft;

public class class_10442 {
    public void method_65595(class_10444 state, class_1799 stack, class_811 displayContext, class_1309 entity) {
        update(state, displayContext);
    }

    public void method_65596(class_10444 state, class_1799 stack, class_811 displayContext, class_1937 world,
                             class_11566 heldItemContext, int seed) {
        update(state, displayContext);
    }

    public void method_65597(class_10444 state, class_1799 stack, class_811 displayContext, class_1309 entity) {
        update(state, displayContext);
    }

    public void method_65598(class_10444 state, class_1799 stack, class_811 displayContext, class_1937 world,
                             class_11566 heldItemContext, int seed) {
        update(state, displayContext);
    }

    private static void update(class_10444 state, class_811 displayContext) {
        state.method_65605();
        state.field_55337 = displayContext;
    }
}
