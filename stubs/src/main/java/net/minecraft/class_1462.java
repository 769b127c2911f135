// Stand-in for Minecraft's SalmonEntity (class_1462): a salmon, in three sizes.
package net.minecraft;

public class class_1462 extends class_1308 {
    public class_1462(class_1299<? extends class_1462> type, class_1937 world) {
        super(type, world);
    }

    // Stand-in for SalmonEntity.Variant (class_9869): the sizes.
    public enum class_9869 implements class_3542 {
        field_52460("small"),
        field_52461("medium"),
        field_52462("large");

        private final String id;

        class_9869(String id) {
            this.id = id;
        }

        @Override
        public String method_15434() {
            return id;
        }
    }
}
