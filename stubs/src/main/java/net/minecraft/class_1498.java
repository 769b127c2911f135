// Stand-in for Minecraft's HorseEntity (class_1498): a horse, with its coat colour and markings.
package net.minecraft;

public class class_1498 extends class_1496 {
    private class_5149 color = class_5149.field_23816;

    public class_1498(class_1299<? extends class_1498> type, class_1937 world) {
        super(type, world);
    }

    /** getHorseColor. */
    public class_5149 method_27077() {
        return color;
    }
}
