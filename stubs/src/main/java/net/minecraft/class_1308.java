// Stand-in for Minecraft's MobEntity (class_1308): a living entity with a mind of its own.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    private boolean baby;
    private boolean attacking;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }

    public void method_7217(boolean baby) {
        this.baby = baby;
    }

    /** setAttacking: whether it shows its attack pose. */
    public void method_19540(boolean attacking) {
        this.attacking = attacking;
    }
}
