// Stand-in for Minecraft's HeldItemContext (class_11566): what an item is held by, for item model
// selection (world, position, body yaw, and the living entity if there is one).
package net.minecraft;

public interface class_11566 {
    class_1937 method_73183();

    class_243 method_73189();

    float method_73188();

    default class_1309 method_72393() {
        return null;
    }
}
