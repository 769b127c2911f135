// Stand-in for Minecraft's PersistentState (class_18): world data saved beside the level.
package net.minecraft;

public abstract class class_18 {
    private boolean dirty;

    public void method_80() {
        this.dirty = true;
    }

    boolean isDirty() {
        return dirty;
    }
}
