// Stand-in for Minecraft's Slot (class_1735): one inventory slot shown at a position in a handled
// screen's panel.
package net.minecraft;

public class class_1735 {
    private final int index;
    /** inventory */
    public final class_1263 field_7871;
    /** id: the slot's number in its screen handler */
    public int field_7874;
    /** x */
    public final int field_7873;
    /** y */
    public final int field_7872;

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.index = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    /** getStack */
    public class_1799 method_7677() {
        return field_7871.method_5438(index);
    }

    /** hasStack */
    public boolean method_7681() {
        return !method_7677().method_7960();
    }
}
