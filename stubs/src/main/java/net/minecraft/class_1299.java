// Stand-in for Minecraft's EntityType (class_1299): creates the entities of one kind through its
// factory, and gives their size. Built with EntityType.Builder (class_1299.class_1300)
// and registered in Registries.ENTITY_TYPE as Minecraft does: the armor stand, the player, the item, and each
// other living entity type of Minecraft 1.21.11 by its id, which makes a plain mob.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

public class class_1299<T extends class_1297> {
    public static final class_1299<class_1531> field_6131 = method_5895("armor_stand",
            class_1300.method_5903(class_1531::new, class_1311.field_17715).method_17687(0.5F, 1.975F).method_55687(1.7775F));
    public static final class_1299<class_1657> field_6097 = method_5895("player",
            class_1300.<class_1657>method_5902(class_1311.field_17715).method_17687(0.6F, 1.8F).method_55687(1.62F));
    public static final class_1299<class_1542> field_6052 = method_5895("item",
            class_1300.method_5903(class_1542::new, class_1311.field_17715).method_17687(0.25F, 0.25F).method_55687(0.2125F));
    /** Minecraft's other living entity types; the stand-in draws each with the renderer class_5619 gives its id. */
    static final List<class_1299<PlainMob>> MOBS = Stream.of("allay", "armadillo", "axolotl", "bat", "bee", "blaze",
            "bogged", "breeze", "camel", "camel_husk", "cat", "cave_spider", "chicken", "cod", "copper_golem", "cow",
            "creaking", "creeper", "dolphin", "donkey", "drowned", "elder_guardian", "enderman", "endermite",
            "ender_dragon", "evoker", "fox", "frog", "ghast", "happy_ghast", "giant", "glow_squid", "goat", "guardian",
            "hoglin", "horse", "husk", "illusioner", "iron_golem", "llama", "magma_cube", "mannequin", "mooshroom",
            "mule", "nautilus", "ocelot", "panda", "parched", "parrot", "phantom", "pig", "piglin", "piglin_brute",
            "pillager", "polar_bear", "pufferfish", "rabbit", "ravager", "salmon", "sheep", "shulker", "silverfish",
            "skeleton", "skeleton_horse", "slime", "sniffer", "snow_golem", "spider", "squid", "stray", "strider",
            "tadpole", "trader_llama", "tropical_fish", "turtle", "vex", "villager", "vindicator", "wandering_trader",
            "warden", "witch", "wither", "wither_skeleton", "wolf", "zoglin", "zombie", "zombie_horse",
            "zombie_nautilus", "zombie_villager", "zombified_piglin")
            .map(id -> method_5895(id, class_1300.method_5903(PlainMob::new, class_1311.field_17715)))
            .toList();

    private final class_4049<T> factory;
    private final class_4048 dimensions;

    class_1299(class_4049<T> factory, class_4048 dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends class_1297> class_1299<T> method_5895(String id, class_1300<T> builder) {
        class_5321<class_1299<?>> key = class_5321.method_29179(class_7923.field_41177.method_46765(), class_2960.method_60656(id));
        return class_2378.method_10230(class_7923.field_41177, key.method_29177(), builder.method_5905(key));
    }

    /** create: a new entity of this type in the world, or null for a type that cannot be made (the player). */
    public T method_5883(class_1937 world, class_3730 reason) {
        return factory.create(this, world);
    }

    public class_4048 method_18386() {
        return dimensions;
    }

    float width() {
        return dimensions.comp_2185();
    }

    float height() {
        return dimensions.comp_2186();
    }

    // A plain mob: the entity of a Minecraft living entity type that has no class of its own here.
    static final class PlainMob extends class_1308 {
        PlainMob(class_1299<PlainMob> type, class_1937 world) {
            super(type, world);
        }
    }

    // Stand-in for EntityType.EntityFactory (class_1299.class_4049).
    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    // Stand-in for EntityType.Builder (class_1299.class_1300): collects a type's factory, group and
    // size, and builds the type.
    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;
        private Float eyeHeight;

        private class_1300(class_4049<T> factory, class_1311 spawnGroup) {
            this.factory = factory;
        }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 spawnGroup) {
            return new class_1300<>(factory, spawnGroup);
        }

        public static <T extends class_1297> class_1300<T> method_5902(class_1311 spawnGroup) {
            return new class_1300<>((type, world) -> null, spawnGroup);
        }

        /** dimensions: the width and height of the entity's box. */
        public class_1300<T> method_17687(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** eyeHeight. */
        public class_1300<T> method_55687(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /** build: the entity type, for the registry key it will be registered under. */
        public class_1299<T> method_5905(class_5321<class_1299<?>> key) {
            class_4048 dimensions = class_4048.method_18385(width, height);
            if (eyeHeight != null) {
                dimensions = dimensions.method_55685(eyeHeight);
            }
            return new class_1299<>(factory, dimensions);
        }
    }
}
