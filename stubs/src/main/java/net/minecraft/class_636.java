// Stand-in for Minecraft's ClientPlayerInteractionManager (class_636): the client's side of attacking,
// using and breaking. It tracks whether a block is being broken.
package net.minecraft;

public class class_636 {
    /** breakingBlock */
    private boolean field_3717;

    /** isBreakingBlock */
    public boolean method_2923() {
        return field_3717;
    }

    /** cancelBlockBreaking: stops breaking the current block. */
    public void method_2925() {
        field_3717 = false;
    }
}
