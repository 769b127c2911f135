// Stand-in for Minecraft's IllagerEntity (class_1543): a villager turned hostile, with the pose it strikes.
package net.minecraft;

public abstract class class_1543 extends class_1308 {
    protected class_1543(class_1299<? extends class_1543> type, class_1937 world) {
        super(type, world);
    }

    // Stand-in for IllagerEntity.State (class_1544): the poses the mod names.
    public enum class_1544 {
        field_7207,
        field_7212
    }
}
