// Stand-in for Minecraft's RegistryKeys (class_7924): the keys of the game's registries. The mob
// variant registries hold value classes that the stand-ins do not model; their keys are typed
// with Object.
package net.minecraft;

/**
 * Holds only some of the game's registry keys; the real class declares many more, such as those
 * for biomes and sound events.
 */
public final class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = of("item");
    public static final class_5321<class_2378<class_2248>> field_41254 = of("block");
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = of("entity_type");
    public static final class_5321<class_2378<class_2591<?>>> field_41255 = of("block_entity_type");
    public static final class_5321<class_2378<class_1291>> field_41208 = of("mob_effect");
    public static final class_5321<class_2378<class_1761>> field_44688 = of("creative_mode_tab");
    public static final class_5321<class_2378<class_9331<?>>> field_49659 = of("data_component_type");
    public static final class_5321<class_2378<class_1937>> field_41223 = of("dimension");
    public static final class_5321<class_2378<class_1535>> field_41209 = of("painting_variant");
    public static final class_5321<class_2378<class_3852>> field_41234 = of("villager_profession");
    public static final class_5321<class_2378<Object>> field_41235 = of("villager_type");
    public static final class_5321<class_2378<Object>> field_41259 = of("cat_variant");
    public static final class_5321<class_2378<Object>> field_41272 = of("frog_variant");
    public static final class_5321<class_2378<Object>> field_49772 = of("wolf_variant");
    public static final class_5321<class_2378<Object>> field_57110 = of("wolf_sound_variant");
    public static final class_5321<class_2378<Object>> field_55883 = of("pig_variant");
    public static final class_5321<class_2378<Object>> field_56510 = of("cow_variant");
    public static final class_5321<class_2378<Object>> field_56596 = of("chicken_variant");
    public static final class_5321<class_2378<Object>> field_64475 = of("zombie_nautilus_variant");

    private class_7924() {
    }

    private static <T> class_5321<class_2378<T>> of(String id) {
        return class_5321.method_29180(class_2960.method_60656(id));
    }
}
