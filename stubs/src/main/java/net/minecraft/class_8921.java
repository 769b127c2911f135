// Stand-in for Minecraft's TickManager (class_8921): whether the game's ticking is frozen.
package net.minecraft;

public class class_8921 {
    protected boolean frozen;

    /** setFrozen. */
    public void method_54675(boolean frozen) {
        this.frozen = frozen;
    }

    /** isFrozen. */
    public boolean method_54754() {
        return frozen;
    }

    /** shouldTick: false while frozen. */
    public boolean method_54751() {
        return !frozen;
    }
}
