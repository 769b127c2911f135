// Stand-in for Minecraft's PistonType (class_2764): a plain or a sticky piston's head.
package net.minecraft;

public enum class_2764 implements class_3542 {
    field_12637("normal"),
    field_12634("sticky");

    private final String name;

    class_2764(String name) {
        this.name = name;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
