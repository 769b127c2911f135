// Stand-in for Minecraft's DataComponentTypes (class_9334): the data component types the mod names,
// registered under their vanilla ids. Types whose values a save keeps carry a codec (through NBT);
// the others are kept in memory only. Mob variant registries are not modelled, so their entries are
// typed with Object.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = register("custom_data",
            class_2509.codec(component -> component.method_57461(), tag -> tag instanceof class_2487 compound
                    ? DataResult.success(class_9279.method_57456(compound)) : DataResult.error(() -> "Not a compound: " + tag)));
    /**
     * Each int type uses intCodec, which accepts any int; Minecraft's codecs bound these values
     * (max stack size 1 to 99, max damage positive, damage not negative), and this stub checks
     * none of these ranges.
     */
    public static final class_9331<Integer> field_50071 = register("max_stack_size", intCodec());
    public static final class_9331<Integer> field_50072 = register("max_damage", intCodec());
    public static final class_9331<Integer> field_49629 = register("damage", intCodec());
    /**
     * Registered without a codec, so this stub keeps a custom name in memory only, while Minecraft
     * saves it with its text codec.
     */
    public static final class_9331<class_2561> field_49631 = register("custom_name", null);
    public static final class_9331<Boolean> field_49641 = register("enchantment_glint_override",
            class_2509.codec(value -> class_2481.of((byte) (value ? 1 : 0)), tag -> tag instanceof class_2514 number
                    ? DataResult.success(number.number().byteValue() != 0) : DataResult.error(() -> "Not a boolean: " + tag)));
    public static final class_9331<class_9282> field_49644 = register("dyed_color",
            intCodec().xmap(class_9282::new, class_9282::comp_2384));
    public static final class_9331<class_9278> field_49649 = register("charged_projectiles", null);
    public static final class_9331<class_8053> field_49607 = register("trim", null);
    public static final class_9331<class_9296> field_49617 = register("profile", null);
    public static final class_9331<class_2960> field_54199 = register("item_model",
            class_2509.codec(id -> class_2519.method_23256(id.toString()), tag -> {
                class_2960 id = tag instanceof class_2519 text ? class_2960.method_12829(text.comp_3831()) : null;
                return id != null ? DataResult.success(id) : DataResult.error(() -> "Not an id: " + tag);
            }));
    public static final class_9331<class_10192> field_54196 = register("equippable",
            class_2509.codec(equippable -> {
                // Only the slot and damage_on_hurt are written, so the asset id and the other
                // equippable fields are lost when a save is read back, unlike Minecraft, whose
                // codec keeps them.
                class_2487 tag = new class_2487();
                tag.method_10582("slot", equippable.comp_3174().method_5923());
                tag.method_10556("damage_on_hurt", equippable.comp_3181());
                return tag;
            }, tag -> {
                if (tag instanceof class_2487 compound) {
                    String name = compound.method_68564("slot", "");
                    for (class_1304 slot : class_1304.values()) {
                        if (slot.method_5923().equals(name)) {
                            return DataResult.success(class_10192.method_64202(slot)
                                    .method_64210(compound.method_68566("damage_on_hurt", true)).method_64203());
                        }
                    }
                }
                return DataResult.error(() -> "Not an equippable: " + tag);
            }));
    public static final class_9331<class_12123> field_63632 = register("kinetic_weapon", null);
    public static final class_9331<class_12126> field_63633 = register("swing_animation", null);

    public static final class_9331<class_6880<Object>> field_56145 = register("villager/variant", null);
    public static final class_9331<class_6880<Object>> field_56146 = register("wolf/variant", null);
    public static final class_9331<class_6880<Object>> field_57109 = register("wolf/sound_variant", null);
    public static final class_9331<class_1767> field_56147 = register("wolf/collar", null);
    public static final class_9331<class_4019.class_4039> field_56148 = register("fox/variant", null);
    public static final class_9331<class_1462.class_9869> field_56149 = register("salmon/size", null);
    public static final class_9331<class_1453.class_7989> field_56150 = register("parrot/variant", null);
    public static final class_9331<class_1474.class_1475> field_56151 = register("tropical_fish/pattern", null);
    public static final class_9331<class_1767> field_56152 = register("tropical_fish/base_color", null);
    public static final class_9331<class_1767> field_56132 = register("tropical_fish/pattern_color", null);
    public static final class_9331<class_1438.class_4053> field_56133 = register("mooshroom/variant", null);
    public static final class_9331<class_1463.class_7990> field_56134 = register("rabbit/variant", null);
    public static final class_9331<class_6880<Object>> field_56135 = register("pig/variant", null);
    public static final class_9331<class_6880<Object>> field_56508 = register("cow/variant", null);
    public static final class_9331<class_9791<Object>> field_56595 = register("chicken/variant", null);
    public static final class_9331<class_9791<Object>> field_64474 = register("zombie_nautilus/variant", null);
    public static final class_9331<class_6880<Object>> field_56136 = register("frog/variant", null);
    public static final class_9331<class_5149> field_56137 = register("horse/variant", null);
    public static final class_9331<class_6880<class_1535>> field_56138 = register("painting/variant", null);
    public static final class_9331<class_1501.class_7993> field_56139 = register("llama/variant", null);
    public static final class_9331<class_5762.class_5767> field_56140 = register("axolotl/variant", null);
    public static final class_9331<class_6880<Object>> field_56141 = register("cat/variant", null);
    public static final class_9331<class_1767> field_56142 = register("cat/collar", null);
    public static final class_9331<class_1767> field_56143 = register("sheep/color", null);
    public static final class_9331<class_1767> field_56144 = register("shulker/color", null);

    private class_9334() {
    }

    private static <T> class_9331<T> register(String id, Codec<T> codec) {
        return class_2378.method_10230(class_7923.field_49658, class_2960.method_60656(id), new Type<>(codec));
    }

    private static Codec<Integer> intCodec() {
        return class_2509.codec(value -> class_2497.of(value), tag -> tag instanceof class_2514 number
                ? DataResult.success(number.number().intValue()) : DataResult.error(() -> "Not a number: " + tag));
    }

    /** A component type; its codec is null when the stand-in keeps its values in memory only. */
    static final class Type<T> implements class_9331<T> {
        final Codec<T> codec;

        Type(Codec<T> codec) {
            this.codec = codec;
        }

        @Override
        public String toString() {
            return String.valueOf(class_7923.field_49658.method_10221(this));
        }
    }
}
