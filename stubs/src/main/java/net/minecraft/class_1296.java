// Stand-in for Minecraft's PassiveEntity (class_1296): a mob that grows up.
package net.minecraft;

public abstract class class_1296 extends class_1308 {
    private int breedingAge;

    protected class_1296(class_1299<? extends class_1296> type, class_1937 world) {
        super(type, world);
    }

    public void method_5614(int age) {
        this.breedingAge = age;
    }
}
