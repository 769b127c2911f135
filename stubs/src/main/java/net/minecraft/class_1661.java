// Stand-in for Minecraft's PlayerInventory (class_1661): the inventory of a player. The stand-in
// keeps only its owner; no slots are simulated.
package net.minecraft;

public class class_1661 {
    /** player */
    public final class_1657 field_7546;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }
}
