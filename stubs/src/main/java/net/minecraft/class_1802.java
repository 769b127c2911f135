// Stand-in for Minecraft's Items (class_1802): the vanilla items the mod names, registered under
// their vanilla ids.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = register("air", null);
    public static final class_1792 field_8743 = register("iron_helmet", class_1304.field_6169);
    public static final class_1792 field_8523 = register("iron_chestplate", class_1304.field_6174);
    public static final class_1792 field_8396 = register("iron_leggings", class_1304.field_6172);
    public static final class_1792 field_8660 = register("iron_boots", class_1304.field_6166);
    public static final class_1792 field_8807 = register("iron_horse_armor", class_1304.field_48824);
    public static final class_1792 field_47831 = register("wolf_armor", class_1304.field_48824);
    public static final class_1792 field_59724 = register("white_harness", class_1304.field_48824);
    public static final class_1792 field_8850 = register("white_carpet", class_1304.field_48824);
    public static final class_1792 field_63391 = register("iron_nautilus_armor", class_1304.field_48824);
    public static final class_1792 field_8175 = register("saddle", class_1304.field_55946);
    public static final class_1792 field_8371 = register("iron_sword", null);
    public static final class_1792 field_8255 = register("shield", class_1304.field_6171);

    private class_1802() {
    }

    private static class_1792 register(String id, class_1304 slot) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), new class_1792(slot));
    }
}
