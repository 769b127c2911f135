// Stand-in for Minecraft's MooshroomEntity (class_1438): a cow of the mushroom fields, red or brown.
package net.minecraft;

public class class_1438 extends class_1429 {
    public class_1438(class_1299<? extends class_1438> type, class_1937 world) {
        super(type, world);
    }

    // Stand-in for MooshroomEntity.Variant (class_4053): the two colours.
    public enum class_4053 implements class_3542 {
        field_18109("red"),
        field_18110("brown");

        private final String id;

        class_4053(String id) {
            this.id = id;
        }

        @Override
        public String method_15434() {
            return id;
        }
    }
}
