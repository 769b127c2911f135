// Stand-in for Minecraft's AbstractHorseEntity (class_1496).
package net.minecraft;

/**
 * The tame flag is a plain field here, while Minecraft keeps it in the horse's synced flags.
 */
public abstract class class_1496 extends class_1429 {
    private boolean tame;

    protected class_1496(class_1299<? extends class_1496> type, class_1937 world) {
        super(type, world);
    }

    public void method_6766(boolean tame) {
        this.tame = tame;
    }
}
