// Stand-in for Minecraft's WitherEntity (class_1528): the wither boss.
package net.minecraft;

public class class_1528 extends class_1308 {
    private int invulTimer;

    public class_1528(class_1299<? extends class_1528> type, class_1937 world) {
        super(type, world);
    }

    /** setInvulTimer: the ticks of the spawn shield left. */
    public void method_6875(int invulTimer) {
        this.invulTimer = invulTimer;
    }
}
