// Stand-in for Minecraft's ScreenHandler (class_1703): the server-synchronised contents behind a
// handled screen. The stand-in holds no slots of its own; its subclasses hold what they show.
package net.minecraft;

public abstract class class_1703 {
    /** slots */
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();

    /** addSlot */
    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }
}
