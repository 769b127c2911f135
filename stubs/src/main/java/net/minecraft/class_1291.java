// Stand-in for Minecraft's StatusEffect (class_1291): a kind of potion effect, with its colour and
// a name looked up from its registry id.
package net.minecraft;

public class class_1291 {
    private final int color;

    protected class_1291(int color) {
        this.color = color;
    }

    /** getColor. */
    public int method_5556() {
        return color;
    }

    /** getName: "effect.<namespace>.<path>" as a translatable text. */
    public class_2561 method_5560() {
        class_2960 id = class_7923.field_41174.method_10221(this);
        return class_2561.method_43471(id == null ? "effect.unregistered" : "effect." + id.method_12836() + "." + id.method_12832());
    }
}
