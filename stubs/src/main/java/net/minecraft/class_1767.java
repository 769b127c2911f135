// Stand-in for Minecraft's DyeColor (class_1767): the sixteen dye colours, with their ids and
// firework colours.
package net.minecraft;

public enum class_1767 implements class_3542 {
    /**
     * Only the id and firework colour are kept here. Minecraft's dye colours also carry an index,
     * a map colour and a text colour.
     */
    field_7952("white", 0xF0F0F0),
    field_7946("orange", 0xEB8844),
    field_7958("magenta", 0xC354CD),
    field_7951("light_blue", 0x6689D3),
    field_7947("yellow", 0xDECF2A),
    field_7961("lime", 0x41CD34),
    field_7954("pink", 0xD88198),
    field_7944("gray", 0x434343),
    field_7967("light_gray", 0xABABAB),
    field_7955("cyan", 0x287697),
    field_7945("purple", 0x7B2FBE),
    field_7966("blue", 0x253192),
    field_7957("brown", 0x51301A),
    field_7942("green", 0x3B511A),
    field_7964("red", 0xB3312C),
    field_7963("black", 0x1E1B1B);

    private final String id;
    private final int fireworkColor;

    class_1767(String id, int fireworkColor) {
        this.id = id;
        this.fireworkColor = fireworkColor;
    }

    public String method_7792() {
        return id;
    }

    public int method_7790() {
        return fireworkColor;
    }

    public static class_1767 method_7793(String id, class_1767 fallback) {
        for (class_1767 color : values()) {
            if (color.id.equals(id)) {
                return color;
            }
        }
        return fallback;
    }

    @Override
    public String method_15434() {
        return id;
    }
}
