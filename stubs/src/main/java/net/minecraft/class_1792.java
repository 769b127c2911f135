// Stand-in for Minecraft's Item (class_1792): a kind of item. The slot it is worn in stands for
// Minecraft's equippable component.
package net.minecraft;

public class class_1792 implements class_1935 {
    private final class_1304 equipSlot;

    class_1792(class_1304 equipSlot) {
        this.equipSlot = equipSlot;
    }

    class_1304 equipSlot() {
        return equipSlot;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? super.toString() : id.toString();
    }
}
