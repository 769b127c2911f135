// Stand-in for Minecraft's GhastEntity (class_1571): a ghast, about to shoot or not.
package net.minecraft;

public class class_1571 extends class_1308 {
    private boolean shooting;

    public class_1571(class_1299<? extends class_1571> type, class_1937 world) {
        super(type, world);
    }

    /** setShooting. */
    public void method_7048(boolean shooting) {
        this.shooting = shooting;
    }
}
