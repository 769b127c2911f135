// Stand-in for Minecraft's Arm (class_1306): the left or the right arm.
package net.minecraft;

public enum class_1306 implements class_3542 {
    field_6182("left"),
    field_6183("right");

    private final String name;

    class_1306(String name) {
        this.name = name;
    }

    public class_1306 method_5928() {
        return this == field_6182 ? field_6183 : field_6182;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
