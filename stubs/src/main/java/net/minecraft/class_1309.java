// Stand-in for Minecraft's LivingEntity (class_1309): an entity that can wear and hold items.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    @Override
    protected void method_5749(class_11368 view) {
    }

    @Override
    protected void method_5652(class_11372 view) {
    }

    /** The stand-in keeps no health: damage is refused. */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }

    public boolean method_56991(class_1304 slot) {
        return true;
    }

    /** As in Minecraft: an item goes in the slot it is made for (the main hand when it names none). */
    public boolean method_63623(class_1799 stack, class_1304 slot) {
        class_1304 itemSlot = stack.method_7909().equipSlot();
        return slot == (itemSlot != null ? itemSlot : class_1304.field_6173) && method_56991(slot);
    }
}
