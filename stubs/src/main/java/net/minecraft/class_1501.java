// Stand-in for Minecraft's LlamaEntity (class_1501): a llama in one of four coats.
package net.minecraft;

public class class_1501 extends class_1496 {
    public class_1501(class_1299<? extends class_1501> type, class_1937 world) {
        super(type, world);
    }

    // Stand-in for LlamaEntity.Variant (class_7993): the coats.
    public enum class_7993 implements class_3542 {
        field_41586("creamy"),
        field_41587("white"),
        field_41588("brown"),
        field_41589("gray");

        private final String id;

        class_7993(String id) {
            this.id = id;
        }

        @Override
        public String method_15434() {
            return id;
        }
    }
}
