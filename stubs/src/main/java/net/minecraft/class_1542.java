// Stand-in for Minecraft's ItemEntity (class_1542): an item lying in the world. It ticks as an entity;
// a player touching it would take the item, but the stand-in player has no slots to take it into, so
// the collision changes nothing.
package net.minecraft;

public class class_1542 extends class_1297 {
    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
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

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }

    @Override
    public void method_5773() {
        super.method_5773();
    }

    /** onPlayerCollision */
    public void method_5694(class_1657 player) {
    }
}
