// Stand-in for Minecraft's Items (class_1802): the vanilla items the mod names, registered under
// their vanilla ids. Worn items carry their equippable component; items with a use carry its
// action and use time (Minecraft's item subclasses give these).
package net.minecraft;

import java.util.function.Function;

public final class class_1802 {
    public static final class_1792 field_8162 = register("air");
    /**
     * Of these items only the elytra gets a max damage. In Minecraft the helmets, chestplates,
     * leggings, boots, sword, shield, bow, crossbow and trident wear down too, but here their max
     * damage reads as 0, so their damage always clamps to 0.
     */
    public static final class_1792 field_8743 = register("iron_helmet", worn(class_1304.field_6169));
    public static final class_1792 field_8523 = register("iron_chestplate", worn(class_1304.field_6174));
    public static final class_1792 field_8396 = register("iron_leggings", worn(class_1304.field_6172));
    public static final class_1792 field_8660 = register("iron_boots", worn(class_1304.field_6166));
    public static final class_1792 field_8267 = register("leather_helmet", worn(class_1304.field_6169));
    public static final class_1792 field_8577 = register("leather_chestplate", worn(class_1304.field_6174));
    public static final class_1792 field_8570 = register("leather_leggings", worn(class_1304.field_6172));
    public static final class_1792 field_8370 = register("leather_boots", worn(class_1304.field_6166));
    public static final class_1792 field_8833 = register("elytra", worn(class_1304.field_6174).method_57349(class_9334.field_50072, 432));
    public static final class_1792 field_8807 = register("iron_horse_armor", worn(class_1304.field_48824));
    public static final class_1792 field_18138 = register("leather_horse_armor", worn(class_1304.field_48824));
    public static final class_1792 field_47831 = register("wolf_armor", worn(class_1304.field_48824));
    public static final class_1792 field_59724 = register("white_harness", worn(class_1304.field_48824));
    public static final class_1792 field_8850 = register("white_carpet", worn(class_1304.field_48824));
    public static final class_1792 field_63391 = register("iron_nautilus_armor", worn(class_1304.field_48824));
    public static final class_1792 field_8175 = register("saddle", worn(class_1304.field_55946));
    public static final class_1792 field_8371 = register("iron_sword");
    public static final class_1792 field_8255 = register("shield", used(worn(class_1304.field_6171), class_1839.field_8949, 72000));
    public static final class_1792 field_8102 = register("bow", used(new class_1792.class_1793(), class_1839.field_8953, 72000));
    /**
     * The crossbow's use time is fixed at 28 ticks here. Minecraft's shortens with Quick Charge.
     */
    public static final class_1792 field_8399 = register("crossbow", class_1764::new, used(new class_1792.class_1793(), class_1839.field_8947, 28));
    public static final class_1792 field_8547 = register("trident", used(new class_1792.class_1793(), class_1839.field_8951, 72000));
    public static final class_1792 field_27070 = register("spyglass", used(new class_1792.class_1793(), class_1839.field_27079, 1200));
    public static final class_1792 field_8107 = register("arrow");
    public static final class_1792 field_8639 = register("firework_rocket");
    public static final class_1792 field_8600 = register("stick");
    public static final class_1792 field_8251 = register("compass");
    public static final class_1792 field_8557 = register("clock");
    public static final class_1792 field_8895 = register("map");
    public static final class_1792 field_8204 = register("filled_map");

    private class_1802() {
    }

    private static class_1792.class_1793 worn(class_1304 slot) {
        return new class_1792.class_1793().method_57349(class_9334.field_54196, class_10192.method_64202(slot).method_64203());
    }

    private static class_1792.class_1793 used(class_1792.class_1793 settings, class_1839 action, int maxUseTime) {
        settings.useAction = action;
        settings.maxUseTime = maxUseTime;
        return settings;
    }

    private static class_1792 register(String id) {
        return register(id, new class_1792.class_1793());
    }

    private static class_1792 register(String id, class_1792.class_1793 settings) {
        return register(id, class_1792::new, settings);
    }

    private static class_1792 register(String id, Function<class_1792.class_1793, class_1792> factory, class_1792.class_1793 settings) {
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, class_2960.method_60656(id));
        return class_2378.method_39197(class_7923.field_41178, key, factory.apply(settings.method_63686(key)));
    }
}
