// Stand-in for Minecraft's FoxEntity (class_4019): a red or snow fox.
package net.minecraft;

public class class_4019 extends class_1429 {
    public class_4019(class_1299<? extends class_4019> type, class_1937 world) {
        super(type, world);
    }

    // Stand-in for FoxEntity.Variant (class_4039): the two coats.
    public enum class_4039 implements class_3542 {
        field_17996("red"),
        field_17997("snow");

        private final String id;

        class_4039(String id) {
            this.id = id;
        }

        @Override
        public String method_15434() {
            return id;
        }
    }
}
