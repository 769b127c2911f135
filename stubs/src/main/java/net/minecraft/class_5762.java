// Stand-in for Minecraft's AxolotlEntity (class_5762): an axolotl in one of its colours.
package net.minecraft;

public class class_5762 extends class_1429 {
    public class_5762(class_1299<? extends class_5762> type, class_1937 world) {
        super(type, world);
    }

    // Stand-in for AxolotlEntity.Variant (class_5767): the colours.
    public enum class_5767 implements class_3542 {
        field_28345("lucy"),
        field_28346("wild"),
        field_28347("gold"),
        field_28348("cyan"),
        field_28349("blue");

        private final String id;

        class_5767(String id) {
            this.id = id;
        }

        @Override
        public String method_15434() {
            return id;
        }
    }
}
