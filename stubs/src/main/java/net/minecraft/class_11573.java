// Stand-in for Minecraft's CopperGolemEntity (class_11573): a copper golem that ages through the oxidation levels.
package net.minecraft;

public class class_11573 extends class_1308 {
    private class_5955.class_5811 oxidationLevel;

    public class_11573(class_1299<? extends class_11573> type, class_1937 world) {
        super(type, world);
    }

    /** setOxidationLevel. */
    public void method_72461(class_5955.class_5811 level) {
        this.oxidationLevel = level;
    }
}
