// Stand-in for Minecraft's RabbitEntity (class_1463): a rabbit in one of its coats.
package net.minecraft;

public class class_1463 extends class_1429 {
    public class_1463(class_1299<? extends class_1463> type, class_1937 world) {
        super(type, world);
    }

    // Stand-in for RabbitEntity.Variant (class_7990): the coats.
    public enum class_7990 implements class_3542 {
        field_41561("brown"),
        field_41562("white"),
        field_41563("black"),
        field_41564("white_splotched"),
        field_41565("gold"),
        field_41566("salt"),
        field_41567("evil");

        private final String id;

        class_7990(String id) {
            this.id = id;
        }

        @Override
        public String method_15434() {
            return id;
        }
    }
}
