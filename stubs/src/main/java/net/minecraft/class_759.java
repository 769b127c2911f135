// Stand-in for Minecraft's HeldItemRenderer (class_759): draws the items an entity holds. Drawing is
// inert.
package net.minecraft;

public class class_759 {
    /** renderItem */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 displayContext, class_4587 matrices,
                            class_11659 queue, int light) {
    }
}
