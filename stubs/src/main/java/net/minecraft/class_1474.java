// Stand-in for Minecraft's TropicalFishEntity (class_1474): a tropical fish, drawn from a pattern
// and two dye colours.
package net.minecraft;

import java.util.List;

public class class_1474 extends class_1308 {
    /** COMMON_VARIANTS: the 22 named fish that spawn most often. */
    public static final List<class_7992> field_41573 = List.of(
            new class_7992(class_1475.field_6884, class_1767.field_7946, class_1767.field_7944),
            new class_7992(class_1475.field_6885, class_1767.field_7944, class_1767.field_7944),
            new class_7992(class_1475.field_6885, class_1767.field_7944, class_1767.field_7966),
            new class_7992(class_1475.field_6886, class_1767.field_7952, class_1767.field_7944),
            new class_7992(class_1475.field_6877, class_1767.field_7966, class_1767.field_7944),
            new class_7992(class_1475.field_6879, class_1767.field_7946, class_1767.field_7952),
            new class_7992(class_1475.field_6878, class_1767.field_7954, class_1767.field_7951),
            new class_7992(class_1475.field_6889, class_1767.field_7945, class_1767.field_7947),
            new class_7992(class_1475.field_6886, class_1767.field_7952, class_1767.field_7964),
            new class_7992(class_1475.field_6878, class_1767.field_7952, class_1767.field_7947),
            new class_7992(class_1475.field_6876, class_1767.field_7952, class_1767.field_7944),
            new class_7992(class_1475.field_6886, class_1767.field_7952, class_1767.field_7946),
            new class_7992(class_1475.field_6880, class_1767.field_7955, class_1767.field_7954),
            new class_7992(class_1475.field_6881, class_1767.field_7961, class_1767.field_7951),
            new class_7992(class_1475.field_6883, class_1767.field_7964, class_1767.field_7952),
            new class_7992(class_1475.field_6882, class_1767.field_7944, class_1767.field_7964),
            new class_7992(class_1475.field_6889, class_1767.field_7964, class_1767.field_7952),
            new class_7992(class_1475.field_6885, class_1767.field_7952, class_1767.field_7947),
            new class_7992(class_1475.field_6879, class_1767.field_7964, class_1767.field_7952),
            new class_7992(class_1475.field_6877, class_1767.field_7944, class_1767.field_7952),
            new class_7992(class_1475.field_6880, class_1767.field_7955, class_1767.field_7947),
            new class_7992(class_1475.field_6885, class_1767.field_7947, class_1767.field_7947)
    );

    public class_1474(class_1299<? extends class_1474> type, class_1937 world) {
        super(type, world);
    }

    // Stand-in for TropicalFishEntity.Pattern (class_1474.class_1475): the body patterns.
    public enum class_1475 implements class_3542 {
        /**
         * Each pattern here carries only its id, whereas Minecraft's pattern also carries a body
         * size (small or large) and an index.
         */
        field_6879("kob"),
        field_6877("sunstreak"),
        field_6882("snooper"),
        field_6880("dasher"),
        field_6881("brinely"),
        field_6878("spotty"),
        field_6885("flopper"),
        field_6884("stripey"),
        field_6876("glitter"),
        field_6889("blockfish"),
        field_6883("betty"),
        field_6886("clayfish");

        private final String id;

        class_1475(String id) {
            this.id = id;
        }

        @Override
        public String method_15434() {
            return id;
        }
    }

    // Stand-in for TropicalFishEntity.Variant (class_1474.class_7992): a pattern with its base and
    // pattern colours.
    public record class_7992(class_1475 comp_1177, class_1767 comp_1178, class_1767 comp_1179) {
    }
}
