// Stand-in for Minecraft's PlayerInventory (class_1661): the 36 main slots of a player, the first 9 of
// them the hotbar, of which the selected one is the main hand. Armour and the off hand stay the
// entity's equipment.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1661 {
    private static final int MAIN_SIZE = 36;
    private static final int HOTBAR_SIZE = 9;
    private static final int DEFAULT_MAX_COUNT = 64;

    /** player */
    public final class_1657 field_7546;
    /** main */
    private final List<class_1799> field_7547 = new ArrayList<>(Collections.nCopies(MAIN_SIZE, class_1799.field_8037));
    /** selectedSlot */
    private int field_7545;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    /** getHotbarSize */
    public static int method_7368() {
        return HOTBAR_SIZE;
    }

    /** getSelectedSlot */
    public int method_67532() {
        return field_7545;
    }

    /** setSelectedSlot: one of the hotbar's slots. */
    public void method_61496(int slot) {
        if (slot < 0 || slot >= HOTBAR_SIZE) {
            throw new IllegalArgumentException("Invalid selected slot");
        }
        field_7545 = slot;
    }

    /** getSelectedStack */
    public class_1799 method_7391() {
        return field_7547.get(field_7545);
    }

    /** getStack */
    public class_1799 method_5438(int slot) {
        return field_7547.get(slot);
    }

    /** setStack */
    public void method_5447(int slot, class_1799 stack) {
        field_7547.set(slot, stack);
    }

    /** size */
    public int method_5439() {
        return MAIN_SIZE;
    }

    /**
     * insertStack: the stack joins the selected slot or the first slot that holds the same item with
     * room for it, else goes to the first empty slot; false when it finds no place.
     */
    public boolean method_7394(class_1799 stack) {
        int maxCount = stack.method_58695(class_9334.field_50071, DEFAULT_MAX_COUNT);
        List<Integer> order = new ArrayList<>();
        order.add(field_7545);
        for (int slot = 0; slot < MAIN_SIZE; slot++) {
            order.add(slot);
        }
        for (int slot : order) {
            class_1799 held = field_7547.get(slot);
            if (!held.method_7960() && class_1799.method_31577(held, stack) && held.method_7947() + stack.method_7947() <= maxCount) {
                field_7547.set(slot, held.method_46651(held.method_7947() + stack.method_7947()));
                return true;
            }
        }
        for (int slot = 0; slot < MAIN_SIZE; slot++) {
            if (field_7547.get(slot).method_7960()) {
                field_7547.set(slot, stack);
                return true;
            }
        }
        return false;
    }
}
