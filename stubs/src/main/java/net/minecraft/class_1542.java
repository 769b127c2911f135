// Stand-in for Minecraft's ItemEntity (class_1542): an item stack lying in the world (its stack a synced
// value, saved as "Item"). Each tick an item with an empty stack is removed; otherwise it falls unless it
// has no gravity (0.04 a tick, slowed by the air's drag; no block stops it, as the stand-in world has no
// collisions). A player touching it on the server takes the stack into its inventory, when it has room.
package net.minecraft;

public class class_1542 extends class_1297 {
    /** STACK */
    private static final class_2940<class_1799> field_7199 = class_2945.method_12791(class_1542.class, class_2943.field_13322);

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        builder.method_56912(field_7199, class_1799.field_8037);
    }

    @Override
    protected void method_5749(class_11368 view) {
        method_6979(view.method_71426("Item", class_1799.field_24671).orElse(class_1799.field_8037));
    }

    @Override
    protected void method_5652(class_11372 view) {
        if (!method_6983().method_7960()) {
            view.method_71468("Item", class_1799.field_24671, method_6983());
        }
    }

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }

    /** tick: gravity, the move by the velocity, then the air's drag. */
    @Override
    public void method_5773() {
        if (method_6983().method_7960()) {
            method_31472();
            return;
        }
        super.method_5773();
        if (!method_5740()) {
            method_18799(method_18798().method_1031(0.0, -0.04, 0.0));
        }
        class_243 velocity = method_18798();
        method_5814(method_23317() + velocity.field_1352, method_23318() + velocity.field_1351, method_23321() + velocity.field_1350);
        method_18799(velocity.method_1021(0.98));
    }

    /** onPlayerCollision: on the server, the player takes the stack when its inventory has room for it. */
    @Override
    public void method_5694(class_1657 player) {
        if (!method_73183().method_8608() && player.method_31548().method_7394(method_6983())) {
            method_31472();
        }
    }

    /** getStack */
    public class_1799 method_6983() {
        return field_6011.method_12789(field_7199);
    }

    /** setStack */
    public void method_6979(class_1799 stack) {
        field_6011.method_12778(field_7199, stack);
    }
}
