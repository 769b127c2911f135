// Stand-in for Minecraft's HorseColor (class_5149): the base coat of a horse.
package net.minecraft;

public enum class_5149 implements class_3542 {
    field_23816("white"),
    field_23817("creamy"),
    field_23818("chestnut"),
    field_23819("brown"),
    field_23820("black"),
    field_23821("gray"),
    field_23822("dark_brown");

    private final String id;

    class_5149(String id) {
        this.id = id;
    }

    @Override
    public String method_15434() {
        return id;
    }
}
