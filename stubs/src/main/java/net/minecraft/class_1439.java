// Stand-in for Minecraft's IronGolemEntity (class_1439): a village guard; its cracks show its lost health.
package net.minecraft;

public class class_1439 extends class_1308 {
    private static final float MAX_HEALTH = 100.0F;

    public class_1439(class_1299<? extends class_1439> type, class_1937 world) {
        super(type, world);
    }

    /** An iron golem has 100 health at most, as its attributes give it in Minecraft. */
    @Override
    public float method_6063() {
        return MAX_HEALTH;
    }
}
