// Stand-in for Minecraft's ParrotEntity (class_1453): a tameable bird in five colours.
package net.minecraft;

public class class_1453 extends class_1321 {
    public class_1453(class_1299<? extends class_1453> type, class_1937 world) {
        super(type, world);
    }

    // Stand-in for ParrotEntity.Variant (class_7989): the colours.
    public enum class_7989 implements class_3542 {
        field_41550("red_blue"),
        field_41551("blue"),
        field_41552("green"),
        field_41553("yellow_blue"),
        field_41554("gray");

        private final String id;

        class_7989(String id) {
            this.id = id;
        }

        @Override
        public String method_15434() {
            return id;
        }
    }
}
