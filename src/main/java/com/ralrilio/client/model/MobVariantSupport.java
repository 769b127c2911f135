/*
 * Builds a menu of look options for a mob type and writes a chosen option back onto an entity,
 * with both sides using one text token of sorted key=value pairs. getVariantOptions maps the path
 * of a type id to add* helpers. Each helper pushes pairs through addVariantOption, which
 * normalizes and de-duplicates them, and the list is then sorted by label behind a leading default
 * entry. applyVariant normalizes a token, splits it back into pairs and sends each pair, by key,
 * to one apply* helper that parses the value and sets a component, tracked data or a setter on the
 * entity. normalizeVariantToken is the shared canonical form, so a token built for the menu and
 * the same pairs typed in another order normalize to the same string; the only mutable state is a
 * reflective horse setter cached in two static fields.
 */
package com.ralrilio.client.model;

import com.ralrilio.mixin.CreeperEntityAccessor;
import com.ralrilio.mixin.GoatEntityAccessor;
import com.ralrilio.mixin.PaintingEntityAccessor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import net.minecraft.class_11573;
import net.minecraft.class_1297;
import net.minecraft.class_1321;
import net.minecraft.class_1438;
import net.minecraft.class_1439;
import net.minecraft.class_1440;
import net.minecraft.class_1453;
import net.minecraft.class_1454;
import net.minecraft.class_1462;
import net.minecraft.class_1463;
import net.minecraft.class_1472;
import net.minecraft.class_1473;
import net.minecraft.class_1474;
import net.minecraft.class_1493;
import net.minecraft.class_1498;
import net.minecraft.class_1501;
import net.minecraft.class_1528;
import net.minecraft.class_1534;
import net.minecraft.class_1535;
import net.minecraft.class_1548;
import net.minecraft.class_1571;
import net.minecraft.class_1593;
import net.minecraft.class_1621;
import net.minecraft.class_1634;
import net.minecraft.class_1767;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3542;
import net.minecraft.class_3850;
import net.minecraft.class_3851;
import net.minecraft.class_3852;
import net.minecraft.class_4019;
import net.minecraft.class_4466;
import net.minecraft.class_4985;
import net.minecraft.class_5148;
import net.minecraft.class_5149;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_5762;
import net.minecraft.class_5955;
import net.minecraft.class_6053;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9254;
import net.minecraft.class_9331;
import net.minecraft.class_9334;
import net.minecraft.class_9791;

/**
 * Lists and applies mob variants encoded as a token.
 *
 * Format: key=value pairs joined with ';', where each key is an identifier.
 */
public final class MobVariantSupport {

    /**
     * These separators both build and split tokens, so a value cannot carry ';'. An '=' inside a
     * value survives, because only the first '=' of a pair splits key from value.
     */
    private static final String PAIR_SEPARATOR = ";";
    private static final String KV_SEPARATOR = "=";
    private static final String DEFAULT_LABEL = "Default";
    /**
     * The per-value cap used by normalizeVariantToken: a longer value is cut to its first 128
     * characters before the pair is stored. It is separate from the 1024-character cap on the
     * whole token.
     */
    private static final int MAX_ASSIGNMENT_VALUE_LENGTH = 128;
    /**
     * The ralrilio keys name states that applyVariant handles with its own code rather than a
     * component lookup. Each is matched with equals against the parsed key, so the text written by
     * assignment must parse back through class_2960.method_12829 to this same id.
     */
    private static final class_2960 HORSE_MARKING_KEY = class_2960.method_60655("ralrilio", "horse_marking");
    private static final class_2960 VILLAGER_PROFESSION_KEY = class_2960.method_60655("ralrilio", "villager_profession");
    private static final class_2960 VILLAGER_LEVEL_KEY = class_2960.method_60655("ralrilio", "villager_level");
    private static final class_2960 SNOW_GOLEM_PUMPKIN_KEY = class_2960.method_60655("ralrilio", "snow_golem_pumpkin");
    private static final class_2960 IRON_GOLEM_CRACK_LEVEL_KEY = class_2960.method_60655("ralrilio", "iron_golem_crack_level");
    private static final class_2960 BABY_KEY = class_2960.method_60655("ralrilio", "baby");
    private static final class_2960 CREEPER_CHARGED_KEY = class_2960.method_60655("ralrilio", "charged");
    private static final class_2960 PUFFERFISH_PUFF_STATE_KEY = class_2960.method_60655("ralrilio", "pufferfish_puff_state");
    private static final class_2960 BEE_ANGRY_KEY = class_2960.method_60655("ralrilio", "bee_angry");
    private static final class_2960 PANDA_GENE_KEY = class_2960.method_60655("ralrilio", "panda_gene");
    private static final class_2960 COPPER_GOLEM_OXIDATION_KEY = class_2960.method_60655("ralrilio", "copper_golem_oxidation");
    private static final class_2960 SHEARED_KEY = class_2960.method_60655("ralrilio", "sheared");
    private static final class_2960 GOAT_HORNS_KEY = class_2960.method_60655("ralrilio", "goat_horns");
    private static final class_2960 STRIDER_COLD_KEY = class_2960.method_60655("ralrilio", "strider_cold");
    private static final class_2960 SLIME_SIZE_KEY = class_2960.method_60655("ralrilio", "slime_size");
    private static final class_2960 PHANTOM_SIZE_KEY = class_2960.method_60655("ralrilio", "phantom_size");
    private static final class_2960 WOLF_ANGRY_KEY = class_2960.method_60655("ralrilio", "wolf_angry");
    private static final class_2960 GHAST_SHOOTING_KEY = class_2960.method_60655("ralrilio", "ghast_shooting");
    private static final class_2960 VEX_CHARGING_KEY = class_2960.method_60655("ralrilio", "vex_charging");
    private static final class_2960 WITHER_INVULNERABLE_KEY = class_2960.method_60655("ralrilio", "wither_invulnerable");
    /**
     * Set to true before the first lookup of the horse setter, so a failed lookup is not repeated.
     * After a failure horseSetVariantMethod stays null, and every later horse-marking pair is
     * ignored.
     */
    private static boolean horseSetterResolved = false;
    private static Method horseSetVariantMethod;

    private MobVariantSupport() {
    }

    /**
     * Always returns a list whose first entry has an empty token and the label Default, which
     * stands for leaving the entity unchanged. A null id, an id outside the minecraft namespace or
     * a blank path gets only that entry. registries may be null; the registry-backed helpers then
     * add nothing, and only enum, dye and fixed options appear.
     */
    public static List<VariantOption> getVariantOptions(class_2960 entityTypeId, class_5455 registries) {
        List<VariantOption> options = new ArrayList<>();
        options.add(new VariantOption("", DEFAULT_LABEL));
        if (entityTypeId == null || !"minecraft".equals(entityTypeId.method_12836())) {
            return options;
        }

        // Holds every normalized token already added. addVariantOption checks it, so a token
        // produced twice lands once and keeps its first label.
        Set<String> seen = new HashSet<>();
        seen.add("");

        String path = entityTypeId.method_12832();
        if (path == null || path.isBlank()) {
            return options;
        }

        // Each case picks the helpers for one type. Several ids share a case (villager and
        // zombie_villager, llama and trader_llama, slime and magma_cube) and so get identical
        // menus. Any other path falls to default and keeps only the default entry.
        switch (path) {
            case "cat" -> addCatVariants(options, seen, registries);
            case "frog" -> addRegistryVariants(options, seen, registries, componentId(class_9334.field_56136, "frog_variant"), class_7924.field_41272, "");
            case "wolf" -> addWolfVariants(options, seen, registries);
            case "pig" -> addRegistryVariants(options, seen, registries, componentId(class_9334.field_56135, "pig_variant"), class_7924.field_55883, "");
            case "cow" -> addRegistryVariants(options, seen, registries, componentId(class_9334.field_56508, "cow_variant"), class_7924.field_56510, "");
            case "chicken" -> addRegistryVariants(options, seen, registries, componentId(class_9334.field_56595, "chicken_variant"), class_7924.field_56596, "");
            case "zombie_nautilus" -> addRegistryVariants(options, seen, registries, componentId(class_9334.field_64474, "zombie_nautilus_variant"), class_7924.field_64475, "");
            case "villager", "zombie_villager" -> addVillagerVariants(options, seen, registries);
            case "painting" -> addRegistryVariants(options, seen, registries, componentId(class_9334.field_56138, "painting/variant"), class_7924.field_41209, "");
            case "fox" -> addEnumVariants(options, seen, componentId(class_9334.field_56148, "fox_variant"), class_4019.class_4039.values(), "");
            case "salmon" -> addEnumVariants(options, seen, componentId(class_9334.field_56149, "salmon_size"), class_1462.class_9869.values(), "");
            case "parrot" -> addEnumVariants(options, seen, componentId(class_9334.field_56150, "parrot_variant"), class_1453.class_7989.values(), "");
            case "mooshroom" -> addEnumVariants(options, seen, componentId(class_9334.field_56133, "mooshroom_variant"), class_1438.class_4053.values(), "");
            case "rabbit" -> addEnumVariants(options, seen, componentId(class_9334.field_56134, "rabbit_variant"), class_1463.class_7990.values(), "");
            case "horse" -> addHorseVariants(options, seen);
            case "llama", "trader_llama" -> addEnumVariants(options, seen, componentId(class_9334.field_56139, "llama_variant"), class_1501.class_7993.values(), "");
            case "axolotl" -> addEnumVariants(options, seen, componentId(class_9334.field_56140, "axolotl_variant"), class_5762.class_5767.values(), "");
            case "sheep" -> addSheepVariants(options, seen);
            case "shulker" -> addDyeColorVariants(options, seen, componentId(class_9334.field_56144, "shulker_color"), "");
            case "snow_golem" -> addSnowGolemVariants(options, seen);
            case "iron_golem" -> addIronGolemVariants(options, seen);
            case "creeper" -> addCreeperVariants(options, seen);
            case "pufferfish" -> addPufferfishVariants(options, seen);
            case "bee" -> addBeeVariants(options, seen);
            case "panda" -> addPandaVariants(options, seen);
            case "copper_golem" -> addCopperGolemVariants(options, seen);
            case "bogged" -> addShearedVariants(options, seen);
            case "goat" -> addGoatVariants(options, seen);
            case "strider" -> addStriderVariants(options, seen);
            case "slime", "magma_cube" -> addSlimeSizeVariants(options, seen);
            case "phantom" -> addPhantomSizeVariants(options, seen);
            case "ghast" -> addGhastVariants(options, seen);
            case "vex" -> addVexVariants(options, seen);
            case "wither" -> addWitherVariants(options, seen);
            case "tropical_fish" -> addTropicalFishVariants(options, seen);
            default -> {
            }
        }

        // Two entries or fewer means at most one real option, which needs no sorting.
        if (options.size() <= 2) {
            return options;
        }

        // Only the entries after index 0 are copied and sorted, so the default stays first
        // whatever its label. Labels are compared ignoring case, with the token as tie-breaker,
        // and the comparison is on text, not numbers: the phantom sizes come out as "Size: 0",
        // "Size: 1", "Size: 10" … with "Size: 2" after "Size: 19".
        List<VariantOption> sorted = new ArrayList<>(options.subList(1, options.size()));
        sorted.sort((left, right) -> {
            int byLabel = left.label.compareToIgnoreCase(right.label);
            if (byLabel != 0) {
                return byLabel;
            }
            return left.token.compareToIgnoreCase(right.token);
        });
        // The tail is replaced through the subList view, so the list returned is the same object
        // the default entry was added to.
        options.subList(1, options.size()).clear();
        options.addAll(sorted);
        return options;
    }

    /**
     * Produces the canonical token: pairs are trimmed and their keys and values lower-cased with
     * Locale.ROOT; pairs that are malformed or have an unparseable key are dropped; the first
     * occurrence of each key is kept; and the rest are sorted case-insensitively and joined with
     * ';'. Example: " ralrilio:BABY = Yes ; junk ; ralrilio:baby=no " drops "junk" (no '='), keeps
     * the first baby pair with value "yes" and drops the second as a repeat. Null or blank input
     * gives "", and every caller treats that as nothing to offer or apply.
     */
    public static String normalizeVariantToken(String token) {
        if (token == null) {
            return "";
        }
        String trimmed = token.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        List<String> normalizedParts = new ArrayList<>();
        Set<String> seenKeys = new HashSet<>();
        // Empty pieces, from ";;" or a leading ';', are caught by the blank check below.
        for (String rawPart : trimmed.split(PAIR_SEPARATOR)) {
            if (rawPart == null) {
                continue;
            }
            String part = rawPart.trim();
            if (part.isEmpty()) {
                continue;
            }
            int equalsIndex = part.indexOf(KV_SEPARATOR);
            // An index of -1 (no '=') or 0 (no key) and an '=' in last place (no value) all skip
            // the pair. So "a=" and "=b" are dropped, and so is "a = ", because trimming turns it
            // into "a =".
            if (equalsIndex <= 0 || equalsIndex >= part.length() - 1) {
                continue;
            }

            // The key is trimmed and lower-cased before parsing, so differently cased spellings of
            // one key collapse. A null from class_2960.method_12829 drops the pair. The stored key
            // is key.toString(), so both the duplicate check and the output use the parsed form,
            // not the raw text.
            class_2960 key = class_2960.method_12829(part.substring(0, equalsIndex).trim().toLowerCase(Locale.ROOT));
            if (key == null) {
                continue;
            }

            String value = part.substring(equalsIndex + 1).trim().toLowerCase(Locale.ROOT);
            if (value.isEmpty()) {
                continue;
            }
            // The cut is a plain substring of the lower-cased value, for example a 200-character
            // value keeps characters 0 to 127.
            if (value.length() > MAX_ASSIGNMENT_VALUE_LENGTH) {
                value = value.substring(0, MAX_ASSIGNMENT_VALUE_LENGTH);
            }

            String keyString = key.toString();
            // add returns false for a key already seen, so with "a:b=1;a:b=2" only "a:b=1"
            // survives. This check runs before sorting, so the pair that wins is decided by input
            // order.
            if (!seenKeys.add(keyString)) {
                continue;
            }
            normalizedParts.add(keyString + KV_SEPARATOR + value);
        }

        if (normalizedParts.isEmpty()) {
            return "";
        }
        // Sorting after de-duplication makes the result independent of input order. The three
        // tropical fish pairs joined in addTropicalFishVariants, for example, come out in sorted
        // order however they were concatenated.
        normalizedParts.sort(String.CASE_INSENSITIVE_ORDER);
        StringJoiner joiner = new StringJoiner(PAIR_SEPARATOR);
        for (String part : normalizedParts) {
            joiner.add(part);
        }
        String normalized = joiner.toString();
        // The cap on the whole token is applied after joining, on the finished string.
        if (normalized.length() > 1024) {
            normalized = normalized.substring(0, 1024);
        }
        return normalized;
    }

    /**
     * A null entity, or a token that normalizes to "", changes nothing. Each key id is rebuilt on
     * every call through componentId with the same arguments the add* helpers use, so it equals
     * what getVariantOptions wrote. Pairs run in the sorted order of the normalized token. Keys
     * that match no branch are skipped silently, as are pairs whose handler rejects the entity's
     * type.
     */
    public static void applyVariant(class_1297 entity, String token) {
        if (entity == null) {
            return;
        }
        String normalized = normalizeVariantToken(token);
        if (normalized.isEmpty()) {
            return;
        }

        class_2960 catVariant = componentId(class_9334.field_56141, "cat_variant");
        class_2960 catCollar = componentId(class_9334.field_56142, "cat_collar");
        class_2960 frogVariant = componentId(class_9334.field_56136, "frog_variant");
        class_2960 wolfVariant = componentId(class_9334.field_56146, "wolf_variant");
        class_2960 wolfSoundVariant = componentId(class_9334.field_57109, "wolf_sound_variant");
        class_2960 wolfCollar = componentId(class_9334.field_56147, "wolf_collar");
        class_2960 pigVariant = componentId(class_9334.field_56135, "pig_variant");
        class_2960 cowVariant = componentId(class_9334.field_56508, "cow_variant");
        class_2960 villagerVariant = componentId(class_9334.field_56145, "villager_variant");
        class_2960 chickenVariant = componentId(class_9334.field_56595, "chicken_variant");
        class_2960 zombieNautilusVariant = componentId(class_9334.field_64474, "zombie_nautilus_variant");
        class_2960 paintingVariant = componentId(class_9334.field_56138, "painting/variant");
        // A second accepted key, built from "painting_variant" by class_2960.method_60656, goes to
        // the same painting handler as paintingVariant. getVariantOptions only ever writes
        // paintingVariant.
        class_2960 legacyPaintingVariant = class_2960.method_60656("painting_variant");
        class_2960 foxVariant = componentId(class_9334.field_56148, "fox_variant");
        class_2960 salmonSize = componentId(class_9334.field_56149, "salmon_size");
        class_2960 parrotVariant = componentId(class_9334.field_56150, "parrot_variant");
        class_2960 tropicalFishPattern = componentId(class_9334.field_56151, "tropical_fish_pattern");
        class_2960 tropicalFishBaseColor = componentId(class_9334.field_56152, "tropical_fish_base_color");
        class_2960 tropicalFishPatternColor = componentId(class_9334.field_56132, "tropical_fish_pattern_color");
        class_2960 mooshroomVariant = componentId(class_9334.field_56133, "mooshroom_variant");
        class_2960 rabbitVariant = componentId(class_9334.field_56134, "rabbit_variant");
        class_2960 horseVariant = componentId(class_9334.field_56137, "horse_variant");
        class_2960 llamaVariant = componentId(class_9334.field_56139, "llama_variant");
        class_2960 axolotlVariant = componentId(class_9334.field_56140, "axolotl_variant");
        class_2960 sheepColor = componentId(class_9334.field_56143, "sheep_color");
        class_2960 shulkerColor = componentId(class_9334.field_56144, "shulker_color");

        // The token is already normalized, so values here are trimmed and lower-case, and the
        // checks below only guard the split pieces.
        for (String part : normalized.split(PAIR_SEPARATOR)) {
            int equalsIndex = part.indexOf(KV_SEPARATOR);
            if (equalsIndex <= 0 || equalsIndex >= part.length() - 1) {
                continue;
            }

            class_2960 key = class_2960.method_12829(part.substring(0, equalsIndex));
            if (key == null) {
                continue;
            }
            String value = part.substring(equalsIndex + 1);
            if (value.isBlank()) {
                continue;
            }

            // Each branch ends with continue, so a pair reaches exactly one handler. If two
            // computed ids were ever equal, the earlier branch would take the pair.
            if (key.equals(catVariant)) {
                applyRegistryVariant(entity, class_9334.field_56141, class_7924.field_41259, value);
                continue;
            }
            if (key.equals(catCollar)) {
                applyTameableCollarColor(entity, class_9334.field_56142, value);
                continue;
            }
            if (key.equals(frogVariant)) {
                applyRegistryVariant(entity, class_9334.field_56136, class_7924.field_41272, value);
                continue;
            }
            if (key.equals(wolfVariant)) {
                applyRegistryVariant(entity, class_9334.field_56146, class_7924.field_49772, value);
                continue;
            }
            if (key.equals(wolfSoundVariant)) {
                applyRegistryVariant(entity, class_9334.field_57109, class_7924.field_57110, value);
                continue;
            }
            if (key.equals(wolfCollar)) {
                applyTameableCollarColor(entity, class_9334.field_56147, value);
                continue;
            }
            if (key.equals(pigVariant)) {
                applyRegistryVariant(entity, class_9334.field_56135, class_7924.field_55883, value);
                continue;
            }
            if (key.equals(cowVariant)) {
                applyRegistryVariant(entity, class_9334.field_56508, class_7924.field_56510, value);
                continue;
            }
            if (key.equals(villagerVariant)) {
                applyRegistryVariant(entity, class_9334.field_56145, class_7924.field_41235, value);
                continue;
            }
            if (key.equals(VILLAGER_PROFESSION_KEY)) {
                applyVillagerProfession(entity, value);
                continue;
            }
            if (key.equals(VILLAGER_LEVEL_KEY)) {
                applyVillagerLevel(entity, value);
                continue;
            }
            if (key.equals(SNOW_GOLEM_PUMPKIN_KEY)) {
                applySnowGolemPumpkin(entity, value);
                continue;
            }
            if (key.equals(IRON_GOLEM_CRACK_LEVEL_KEY)) {
                applyIronGolemCrackLevel(entity, value);
                continue;
            }
            if (key.equals(BABY_KEY)) {
                applyBabyVariant(entity, value);
                continue;
            }
            if (key.equals(CREEPER_CHARGED_KEY)) {
                applyChargedCreeperVariant(entity, value);
                continue;
            }
            if (key.equals(PUFFERFISH_PUFF_STATE_KEY)) {
                applyPufferfishPuffState(entity, value);
                continue;
            }
            if (key.equals(BEE_ANGRY_KEY)) {
                applyAngryBeeVariant(entity, value);
                continue;
            }
            if (key.equals(PANDA_GENE_KEY)) {
                applyPandaGeneVariant(entity, value);
                continue;
            }
            if (key.equals(COPPER_GOLEM_OXIDATION_KEY)) {
                applyCopperGolemOxidationVariant(entity, value);
                continue;
            }
            if (key.equals(SHEARED_KEY)) {
                applyShearedVariant(entity, value);
                continue;
            }
            if (key.equals(GOAT_HORNS_KEY)) {
                applyGoatHornsVariant(entity, value);
                continue;
            }
            if (key.equals(STRIDER_COLD_KEY)) {
                applyColdStriderVariant(entity, value);
                continue;
            }
            if (key.equals(SLIME_SIZE_KEY)) {
                applySlimeSizeVariant(entity, value);
                continue;
            }
            if (key.equals(PHANTOM_SIZE_KEY)) {
                applyPhantomSizeVariant(entity, value);
                continue;
            }
            if (key.equals(WOLF_ANGRY_KEY)) {
                applyAngryWolfVariant(entity, value);
                continue;
            }
            if (key.equals(GHAST_SHOOTING_KEY)) {
                applyShootingGhastVariant(entity, value);
                continue;
            }
            if (key.equals(VEX_CHARGING_KEY)) {
                applyChargingVexVariant(entity, value);
                continue;
            }
            if (key.equals(WITHER_INVULNERABLE_KEY)) {
                applyInvulnerableWitherVariant(entity, value);
                continue;
            }
            // Chicken and zombie nautilus keys use applyLazyRegistryVariant, which writes the id
            // without looking it up in a registry, unlike the registry-backed keys above.
            if (key.equals(chickenVariant)) {
                applyLazyRegistryVariant(entity, class_9334.field_56595, class_7924.field_56596, value);
                continue;
            }
            if (key.equals(zombieNautilusVariant)) {
                applyLazyRegistryVariant(entity, class_9334.field_64474, class_7924.field_64475, value);
                continue;
            }
            if (key.equals(paintingVariant) || key.equals(legacyPaintingVariant)) {
                applyPaintingVariant(entity, value);
                continue;
            }
            if (key.equals(foxVariant)) {
                applyEnumVariant(entity, class_9334.field_56148, value, class_4019.class_4039.values());
                continue;
            }
            if (key.equals(salmonSize)) {
                applyEnumVariant(entity, class_9334.field_56149, value, class_1462.class_9869.values());
                continue;
            }
            if (key.equals(parrotVariant)) {
                applyEnumVariant(entity, class_9334.field_56150, value, class_1453.class_7989.values());
                continue;
            }
            if (key.equals(tropicalFishPattern)) {
                applyEnumVariant(entity, class_9334.field_56151, value, class_1474.class_1475.values());
                continue;
            }
            if (key.equals(tropicalFishBaseColor)) {
                applyDyeColor(entity, class_9334.field_56152, value);
                continue;
            }
            if (key.equals(tropicalFishPatternColor)) {
                applyDyeColor(entity, class_9334.field_56132, value);
                continue;
            }
            if (key.equals(mooshroomVariant)) {
                applyEnumVariant(entity, class_9334.field_56133, value, class_1438.class_4053.values());
                continue;
            }
            if (key.equals(rabbitVariant)) {
                applyEnumVariant(entity, class_9334.field_56134, value, class_1463.class_7990.values());
                continue;
            }
            // horseVariant is set as a plain enum component. HORSE_MARKING_KEY goes through
            // applyHorseMarking, which reads the entity's current color and rewrites color and
            // marking together, so that read sees the token's color only if the horse_variant pair
            // sorted ahead of the marking pair.
            if (key.equals(horseVariant)) {
                applyEnumVariant(entity, class_9334.field_56137, value, class_5149.values());
                continue;
            }
            if (key.equals(HORSE_MARKING_KEY)) {
                applyHorseMarking(entity, value);
                continue;
            }
            if (key.equals(llamaVariant)) {
                applyEnumVariant(entity, class_9334.field_56139, value, class_1501.class_7993.values());
                continue;
            }
            if (key.equals(axolotlVariant)) {
                applyEnumVariant(entity, class_9334.field_56140, value, class_5762.class_5767.values());
                continue;
            }
            if (key.equals(sheepColor)) {
                applyDyeColor(entity, class_9334.field_56143, value);
                continue;
            }
            if (key.equals(shulkerColor)) {
                applyDyeColor(entity, class_9334.field_56144, value);
            }
        }
    }

    /**
     * The cat menu holds registry types labelled "Type: …" and every dye color labelled "Collar:
     * …". Each is a one-pair option, so choosing one leaves the other aspect as it is.
     */
    private static void addCatVariants(List<VariantOption> options, Set<String> seen, class_5455 registries) {
        addRegistryVariants(
            options,
            seen,
            registries,
            componentId(class_9334.field_56141, "cat_variant"),
            class_7924.field_41259,
            "Type: "
        );
        addDyeColorVariants(options, seen, componentId(class_9334.field_56142, "cat_collar"), "Collar: ");
    }

    /**
     * Types, sound variants and collar colors come from three separate components, plus a single
     * angry option under the ralrilio key. Each option carries one pair and changes only that
     * aspect of the wolf.
     */
    private static void addWolfVariants(List<VariantOption> options, Set<String> seen, class_5455 registries) {
        addRegistryVariants(
            options,
            seen,
            registries,
            componentId(class_9334.field_56146, "wolf_variant"),
            class_7924.field_49772,
            "Type: "
        );
        addRegistryVariants(
            options,
            seen,
            registries,
            componentId(class_9334.field_57109, "wolf_sound_variant"),
            class_7924.field_57110,
            "Sound: "
        );
        addDyeColorVariants(options, seen, componentId(class_9334.field_56147, "wolf_collar"), "Collar: ");
        addVariantOption(options, seen, assignment(WOLF_ANGRY_KEY, "true"), "Angry");
    }

    /**
     * Only the value true is offered here; there is no false option, and the default entry stands
     * for leaving the flag as it is.
     */
    private static void addCreeperVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(CREEPER_CHARGED_KEY, "true"), "Charged");
    }

    /**
     * "full" is one of the spellings that applyPufferfishPuffState maps to puff state 2.
     */
    private static void addPufferfishVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(PUFFERFISH_PUFF_STATE_KEY, "full"), "Puffed Up");
    }

    private static void addBeeVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(BEE_ANGRY_KEY, "true"), "Angry");
    }

    /**
     * One option per gene constant, keyed by its serialized id from safeVariantId. Constants whose
     * id is blank are skipped. applyPandaGeneVariant also accepts the constant name.
     */
    private static void addPandaVariants(List<VariantOption> options, Set<String> seen) {
        for (class_1440.class_1443 gene : class_1440.class_1443.values()) {
            if (gene == null) {
                continue;
            }
            String id = safeVariantId(gene);
            if (!id.isBlank()) {
                addVariantOption(options, seen, assignment(PANDA_GENE_KEY, id), "Gene: " + formatVariantLabel(id));
            }
        }
    }

    /**
     * Follows the panda pattern over the class_5955.class_5811 constants, with labels prefixed
     * "Oxidation: ".
     */
    private static void addCopperGolemVariants(List<VariantOption> options, Set<String> seen) {
        for (class_5955.class_5811 level : class_5955.class_5811.values()) {
            if (level == null) {
                continue;
            }
            String id = safeVariantId(level);
            if (!id.isBlank()) {
                addVariantOption(options, seen, assignment(COPPER_GOLEM_OXIDATION_KEY, id), "Oxidation: " + formatVariantLabel(id));
            }
        }
    }

    private static void addShearedVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(SHEARED_KEY, "true"), "Sheared");
    }

    /**
     * Dye colors are added with no prefix, so the labels are bare color names, followed by the
     * sheared option.
     */
    private static void addSheepVariants(List<VariantOption> options, Set<String> seen) {
        addDyeColorVariants(options, seen, componentId(class_9334.field_56143, "sheep_color"), "");
        addShearedVariants(options, seen);
    }

    /**
     * Four options that cover every combination of the two horn flags; the values are among the
     * spellings in applyGoatHornsVariant's switch.
     */
    private static void addGoatVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(GOAT_HORNS_KEY, "both"), "Horns: Both");
        addVariantOption(options, seen, assignment(GOAT_HORNS_KEY, "left"), "Horns: Left Only");
        addVariantOption(options, seen, assignment(GOAT_HORNS_KEY, "right"), "Horns: Right Only");
        addVariantOption(options, seen, assignment(GOAT_HORNS_KEY, "none"), "Horns: None");
    }

    private static void addStriderVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(STRIDER_COLD_KEY, "true"), "Cold");
    }

    /**
     * Only sizes 1, 2 and 4 are offered, while applySlimeSizeVariant accepts any integer and
     * clamps it to 1..127.
     */
    private static void addSlimeSizeVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(SLIME_SIZE_KEY, "1"), "Size: Small");
        addVariantOption(options, seen, assignment(SLIME_SIZE_KEY, "2"), "Size: Medium");
        addVariantOption(options, seen, assignment(SLIME_SIZE_KEY, "4"), "Size: Large");
    }

    /**
     * Adds 65 options, sizes 0 through 64 inclusive, which is the same range
     * applyPhantomSizeVariant clamps to.
     */
    private static void addPhantomSizeVariants(List<VariantOption> options, Set<String> seen) {
        for (int size = 0; size <= 64; size++) {
            addVariantOption(options, seen, assignment(PHANTOM_SIZE_KEY, Integer.toString(size)), "Size: " + size);
        }
    }

    private static void addGhastVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(GHAST_SHOOTING_KEY, "true"), "Shooting");
    }

    private static void addVexVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(VEX_CHARGING_KEY, "true"), "Charging");
    }

    private static void addWitherVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(WITHER_INVULNERABLE_KEY, "true"), "Invulnerable");
    }

    /**
     * Both values are offered so either state can be set explicitly; applySnowGolemPumpkin accepts
     * "true" and "false" among its spellings.
     */
    private static void addSnowGolemVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(SNOW_GOLEM_PUMPKIN_KEY, "true"), "Pumpkin: On");
        addVariantOption(options, seen, assignment(SNOW_GOLEM_PUMPKIN_KEY, "false"), "Pumpkin: Off");
    }

    /**
     * Four levels; applying one sets health to a fixed fraction of maximum health (see
     * applyIronGolemCrackLevel).
     */
    private static void addIronGolemVariants(List<VariantOption> options, Set<String> seen) {
        addVariantOption(options, seen, assignment(IRON_GOLEM_CRACK_LEVEL_KEY, "none"), "Cracks: None");
        addVariantOption(options, seen, assignment(IRON_GOLEM_CRACK_LEVEL_KEY, "low"), "Cracks: Low");
        addVariantOption(options, seen, assignment(IRON_GOLEM_CRACK_LEVEL_KEY, "medium"), "Cracks: Medium");
        addVariantOption(options, seen, assignment(IRON_GOLEM_CRACK_LEVEL_KEY, "high"), "Cracks: High");
    }

    /**
     * Adds the single-aspect options first: pattern, base color and pattern color. It then adds
     * one combined three-pair option for each entry of class_1474.field_41573, skipping entries
     * with any blank part. A pattern id "x_y" with colors "white" and "light_blue" is labelled
     * "Common: X Y (White/Light Blue)".
     */
    private static void addTropicalFishVariants(List<VariantOption> options, Set<String> seen) {
        class_2960 patternComponent = componentId(class_9334.field_56151, "tropical_fish_pattern");
        class_2960 baseColorComponent = componentId(class_9334.field_56152, "tropical_fish_base_color");
        class_2960 patternColorComponent = componentId(class_9334.field_56132, "tropical_fish_pattern_color");

        addEnumVariants(options, seen, patternComponent, class_1474.class_1475.values(), "Pattern: ");
        addDyeColorVariants(options, seen, baseColorComponent, "Base Color: ");
        addDyeColorVariants(options, seen, patternColorComponent, "Pattern Color: ");

        for (class_1474.class_7992 variant : class_1474.field_41573) {
            if (variant == null) {
                continue;
            }

            String pattern = safeVariantId(variant.comp_1177());
            // A null color yields "", which makes the blank check below skip that entry.
            String baseColor = variant.comp_1178() != null ? variant.comp_1178().method_15434() : "";
            String patternColor = variant.comp_1179() != null ? variant.comp_1179().method_15434() : "";
            if (pattern.isBlank() || baseColor.isBlank() || patternColor.isBlank()) {
                continue;
            }

            addVariantOption(
                options,
                seen,
                assignment(patternComponent, pattern)
                    + PAIR_SEPARATOR
                    + assignment(baseColorComponent, baseColor)
                    + PAIR_SEPARATOR
                    + assignment(patternColorComponent, patternColor),
                "Common: " + formatVariantLabel(pattern)
                    + " (" + formatVariantLabel(baseColor) + "/" + formatVariantLabel(patternColor) + ")"
            );
        }
    }

    /**
     * Crosses every color with every marking and adds each pair as a two-pair token of the
     * horse_variant component and HORSE_MARKING_KEY. Marking ids come from safeEnumId, the
     * constant name, because parseHorseMarking matches only that. The "none" marking gets the bare
     * color label ("White"), and any other marking appends " - " and the marking, as in "White -
     * X".
     */
    private static void addHorseVariants(List<VariantOption> options, Set<String> seen) {
        class_2960 colorComponent = componentId(class_9334.field_56137, "horse_variant");
        for (class_5149 color : class_5149.values()) {
            if (color == null) {
                continue;
            }
            String colorId = safeVariantId(color);
            if (colorId.isBlank()) {
                continue;
            }

            for (class_5148 marking : class_5148.values()) {
                if (marking == null) {
                    continue;
                }
                String markingId = safeEnumId(marking);
                if (markingId.isBlank()) {
                    continue;
                }
                String label = isNoHorseMarking(marking)
                    ? formatVariantLabel(colorId)
                    : formatVariantLabel(colorId) + " - " + formatVariantLabel(markingId);
                addVariantOption(
                    options,
                    seen,
                    assignment(colorComponent, colorId) + PAIR_SEPARATOR + assignment(HORSE_MARKING_KEY, markingId),
                    label
                );
            }
        }
    }

    /**
     * Registry types are added first. Then, for each profession key, come one profession-only
     * option and five profession-plus-level options, and last come five level-only options. With
     * registries null, only the level-only options are added. Profession ids are written as full
     * id strings, so a namespace other than minecraft is kept.
     */
    private static void addVillagerVariants(List<VariantOption> options, Set<String> seen, class_5455 registries) {
        class_2960 typeComponent = componentId(class_9334.field_56145, "villager_variant");
        addRegistryVariants(options, seen, registries, typeComponent, class_7924.field_41235, "");

        // The profession registry is fetched under class_7924.field_41234, the same key
        // applyVillagerProfession uses to look the id back up.
        class_2378<class_3852> professionRegistry = registries != null
            ? registries.method_46759(class_7924.field_41234).orElse(null)
            : null;
        if (professionRegistry != null) {
            for (class_5321<class_3852> key : professionRegistry.method_42021()) {
                class_2960 id = key.method_29177();
                if (id == null) {
                    continue;
                }
                String professionId = id.toString();
                String professionLabel = formatIdentifierLabel(id);
                addVariantOption(options, seen, assignment(VILLAGER_PROFESSION_KEY, professionId), "Profession: " + professionLabel);
                for (int level = 1; level <= 5; level++) {
                    addVariantOption(
                        options,
                        seen,
                        assignment(VILLAGER_PROFESSION_KEY, professionId)
                            + PAIR_SEPARATOR
                            + assignment(VILLAGER_LEVEL_KEY, Integer.toString(level)),
                        "Profession: " + professionLabel + " - " + villagerLevelLabel(level)
                    );
                }
            }
        }

        for (int level = 1; level <= 5; level++) {
            addVariantOption(options, seen, assignment(VILLAGER_LEVEL_KEY, Integer.toString(level)), villagerLevelLabel(level));
        }
    }

    /**
     * Adds one option per key in the registry found under registryKey. The token is "<component
     * id>=<value id>", and the label comes from formatIdentifierLabel with the prefix in front
     * when one is given. A null registries, a registry that is absent or a null component id adds
     * nothing, and keys with a null id are skipped.
     */
    private static <T> void addRegistryVariants(
        List<VariantOption> options,
        Set<String> seen,
        class_5455 registries,
        class_2960 componentId,
        class_5321<class_2378<T>> registryKey,
        String labelPrefix
    ) {
        if (componentId == null || registries == null) {
            return;
        }
        class_2378<T> registry = registries.method_46759(registryKey).orElse(null);
        if (registry == null) {
            return;
        }
        for (class_5321<T> valueKey : registry.method_42021()) {
            class_2960 valueId = valueKey.method_29177();
            if (valueId == null) {
                continue;
            }
            String label = formatIdentifierLabel(valueId);
            if (labelPrefix != null && !labelPrefix.isBlank()) {
                label = labelPrefix + label;
            }
            addVariantOption(options, seen, assignment(componentId, valueId.toString()), label);
        }
    }

    /**
     * Uses each constant's serialized id for both token and label. Constants with a blank id or
     * the id "default" are skipped, and there is no registry lookup, so this works even when
     * registries is null.
     */
    private static <T extends Enum<T> & class_3542> void addEnumVariants(
        List<VariantOption> options,
        Set<String> seen,
        class_2960 componentId,
        T[] variants,
        String labelPrefix
    ) {
        if (componentId == null || variants == null) {
            return;
        }
        for (T variant : variants) {
            if (variant == null) {
                continue;
            }
            String id = safeVariantId(variant);
            if (id.isBlank() || "default".equals(id)) {
                continue;
            }
            String label = formatVariantLabel(id);
            if (labelPrefix != null && !labelPrefix.isBlank()) {
                label = labelPrefix + label;
            }
            addVariantOption(options, seen, assignment(componentId, id), label);
        }
    }

    /**
     * Labels come from the color's method_15434 id, so "light_blue" with the prefix "Collar: "
     * becomes "Collar: Light Blue".
     */
    private static void addDyeColorVariants(List<VariantOption> options, Set<String> seen, class_2960 componentId, String labelPrefix) {
        if (componentId == null) {
            return;
        }
        for (class_1767 color : class_1767.values()) {
            if (color == null) {
                continue;
            }
            String id = color.method_15434();
            if (id == null || id.isBlank()) {
                continue;
            }
            String label = formatVariantLabel(id);
            if (labelPrefix != null && !labelPrefix.isBlank()) {
                label = labelPrefix + label;
            }
            addVariantOption(options, seen, assignment(componentId, id), label);
        }
    }

    /**
     * Returns "" for a null key or a null or blank value, and addVariantOption then discards it.
     * Otherwise the result is key.toString() + "=" + value, not yet normalized.
     */
    private static String assignment(class_2960 key, String value) {
        if (key == null || value == null || value.isBlank()) {
            return "";
        }
        return key + KV_SEPARATOR + value;
    }

    /**
     * The token is normalized first, so de-duplication compares canonical forms. Blank tokens and
     * repeats are dropped and the first label kept. A null or blank label falls back to
     * formatVariantLabel of the token.
     */
    private static void addVariantOption(List<VariantOption> options, Set<String> seen, String rawToken, String label) {
        String token = normalizeVariantToken(rawToken);
        if (token.isBlank() || !seen.add(token)) {
            return;
        }
        String resolvedLabel = label == null || label.isBlank() ? formatVariantLabel(token) : label;
        options.add(new VariantOption(token, resolvedLabel));
    }

    /**
     * The value is parsed into an id and looked up in the registry returned by the entity's own
     * method_56673(), so only ids known to that entity's registries take effect. An unparseable
     * id, a missing registry or an unknown entry leaves the entity unchanged. A found entry is
     * written through method_66653 under the given component.
     */
    private static <T> void applyRegistryVariant(
        class_1297 entity,
        class_9331<class_6880<T>> component,
        class_5321<class_2378<T>> registryKey,
        String value
    ) {
        class_2960 valueId = class_2960.method_12829(value);
        if (valueId == null) {
            return;
        }
        class_2378<T> registry = entity.method_56673().method_46759(registryKey).orElse(null);
        if (registry == null) {
            return;
        }
        registry.method_10223(valueId).ifPresent(entry -> entity.method_66653(component, entry));
    }

    /**
     * Only acts on class_1534 entities. It looks the id up under class_7924.field_41209, the same
     * key getVariantOptions lists paintings from, and hands the entry to the ralrilio$setVariant
     * accessor rather than to method_66653.
     */
    private static void applyPaintingVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_1534 painting)) {
            return;
        }
        class_2960 valueId = class_2960.method_12829(value);
        if (valueId == null) {
            return;
        }
        class_2378<class_1535> registry = entity.method_56673().method_46759(class_7924.field_41209).orElse(null);
        if (registry == null) {
            return;
        }
        registry.method_10223(valueId).ifPresent(variant -> ((PaintingEntityAccessor) painting).ralrilio$setVariant(variant));
    }

    /**
     * Builds a key with class_5321.method_29179 and wraps it in class_9791 without consulting any
     * registry, so every id that parses is written, whether or not an entry with that id exists.
     */
    private static <T> void applyLazyRegistryVariant(
        class_1297 entity,
        class_9331<class_9791<T>> component,
        class_5321<class_2378<T>> registryKey,
        String value
    ) {
        class_2960 valueId = class_2960.method_12829(value);
        if (valueId == null) {
            return;
        }
        class_5321<T> key = class_5321.method_29179(registryKey, valueId);
        entity.method_66653(component, new class_9791<>(key));
    }

    /**
     * The value matches either the serialized id or the lower-cased constant name; the first
     * constant that matches is written. No match changes nothing, and so does a null or blank
     * value.
     */
    private static <T extends Enum<T> & class_3542> void applyEnumVariant(
        class_1297 entity,
        class_9331<T> component,
        String value,
        T[] variants
    ) {
        if (variants == null || value == null || value.isBlank()) {
            return;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (T variant : variants) {
            if (variant == null) {
                continue;
            }
            String id = safeVariantId(variant);
            if (normalized.equals(id) || normalized.equals(variant.name().toLowerCase(Locale.ROOT))) {
                entity.method_66653(component, variant);
                return;
            }
        }
    }

    /**
     * class_1767.method_7793 is given null as its fallback, so an unknown color name yields null
     * and nothing is written.
     */
    private static void applyDyeColor(class_1297 entity, class_9331<class_1767> component, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        class_1767 color = class_1767.method_7793(value.trim().toLowerCase(Locale.ROOT), null);
        if (color != null) {
            entity.method_66653(component, color);
        }
    }

    /**
     * Entities that are not class_1321 get no color at all. When method_6181() returns false,
     * method_6173(true, false) is called before the color is written.
     */
    private static void applyTameableCollarColor(class_1297 entity, class_9331<class_1767> component, String value) {
        if (!(entity instanceof class_1321 tameable)) {
            return;
        }
        if (!tameable.method_6181()) {
            tameable.method_6173(true, false);
        }
        applyDyeColor(entity, component, value);
    }

    /**
     * Reads the current value through method_7231 and writes back
     * current.method_16921(profession), so every other field of the new value is derived from the
     * current one. An unknown profession id or a null current value changes nothing.
     */
    private static void applyVillagerProfession(class_1297 entity, String value) {
        if (!(entity instanceof class_3851 container)) {
            return;
        }

        class_2960 professionId = class_2960.method_12829(value);
        if (professionId == null) {
            return;
        }

        class_2378<class_3852> registry = entity.method_56673().method_46759(class_7924.field_41234).orElse(null);
        if (registry == null) {
            return;
        }

        registry.method_10223(professionId).ifPresent(profession -> {
            class_3850 current = container.method_7231();
            if (current != null) {
                container.method_7195(current.method_16921(profession));
            }
        });
    }

    /**
     * Parses an integer and clamps it to 1..5: "0" becomes 1, "9" becomes 5, and "x" returns
     * without a change. The new value is current.method_16920(level), derived from the current one
     * as in applyVillagerProfession.
     */
    private static void applyVillagerLevel(class_1297 entity, String value) {
        if (!(entity instanceof class_3851 container)) {
            return;
        }
        int level;
        try {
            level = Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return;
        }
        level = Math.max(1, Math.min(5, level));

        class_3850 current = container.method_7231();
        if (current != null) {
            container.method_7195(current.method_16920(level));
        }
    }

    /**
     * Accepts only true/on/1 and false/off/0. Words such as "yes", which parseBooleanValue would
     * accept, are ignored here.
     */
    private static void applySnowGolemPumpkin(class_1297 entity, String value) {
        if (!(entity instanceof class_1473 snowGolem)) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(normalized) || "on".equals(normalized) || "1".equals(normalized)) {
            snowGolem.method_6642(true);
            return;
        }
        if ("false".equals(normalized) || "off".equals(normalized) || "0".equals(normalized)) {
            snowGolem.method_6642(false);
        }
    }

    /**
     * Sets health to a fraction of maximum health. With a maximum of 100, "none" gives 100, "low"
     * 74, "medium" 49 and "high" 24. The result is clamped to [1, max], so with a maximum of 2,
     * "high" gives 0.48, which is raised to 1. The negated comparison also returns early when the
     * maximum is NaN, and unknown words map to NaN and are skipped.
     */
    private static void applyIronGolemCrackLevel(class_1297 entity, String value) {
        if (!(entity instanceof class_1439 golem)) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        float maxHealth = golem.method_6063();
        if (!(maxHealth > 0.0F)) {
            return;
        }

        float targetHealth = switch (normalized) {
            case "none", "0", "full", "clean" -> maxHealth;
            case "low", "1" -> maxHealth * 0.74F;
            case "medium", "2", "mid" -> maxHealth * 0.49F;
            case "high", "3" -> maxHealth * 0.24F;
            default -> Float.NaN;
        };
        if (Float.isFinite(targetHealth)) {
            golem.method_6033(Math.max(1.0F, Math.min(maxHealth, targetHealth)));
        }
    }

    /**
     * The marking is parsed from the constant name. The color is read from method_27077, falling
     * back to class_5149.field_23816 when it is null, and both go to the reflective setter. The
     * setter is called even when no horse_variant pair was present.
     */
    private static void applyHorseMarking(class_1297 entity, String value) {
        if (!(entity instanceof class_1498 horse)) {
            return;
        }
        class_5148 marking = parseHorseMarking(value);
        if (marking == null) {
            return;
        }
        class_5149 color = horse.method_27077();
        if (color == null) {
            color = class_5149.field_23816;
        }
        invokeHorseVariantSetter(horse, color, marking);
    }

    /**
     * Tries setters by name on the runtime class and stops at the first that exists and returns:
     * setBaby(boolean), then setBaby() only when making a baby, then setBreedingAge(-24000 for a
     * baby, 0 otherwise), then setChild(boolean). For "adult" the value is false, so the no-arg
     * step is skipped and setBreedingAge(0) is tried after setBaby(false).
     */
    private static void applyBabyVariant(class_1297 entity, String value) {
        if (entity == null) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Boolean baby = parseBooleanValue(normalized);
        if (baby == null) {
            return;
        }

        if (tryInvokeBooleanSetter(entity, "setBaby", baby)) {
            return;
        }
        if (baby && tryInvokeNoArg(entity, "setBaby")) {
            return;
        }
        if (tryInvokeIntSetter(entity, "setBreedingAge", baby ? -24000 : 0)) {
            return;
        }
        tryInvokeBooleanSetter(entity, "setChild", baby);
    }

    /**
     * The parsed boolean is written into method_5841() under the key that CreeperEntityAccessor
     * returns; an unrecognized value writes nothing.
     */
    private static void applyChargedCreeperVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_1548 creeper)) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Boolean charged = parseBooleanValue(normalized);
        if (charged != null) {
            creeper.method_5841().method_12778(CreeperEntityAccessor.ralrilio$getCharged(), charged);
        }
    }

    /**
     * Groups many spellings into puff states 0, 1 and 2; -1 marks an unrecognized value and leaves
     * the fish unchanged. For example "half" gives 1, while "true" gives 2, not 1.
     */
    private static void applyPufferfishPuffState(class_1297 entity, String value) {
        if (!(entity instanceof class_1454 pufferfish)) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        int puffState = switch (normalized) {
            case "none", "not_puffed", "small", "default", "0", "false", "off" -> 0;
            case "semi", "semi_puffed", "medium", "half", "1" -> 1;
            case "full", "fully_puffed", "puffed", "puffed_up", "big", "large", "2", "true", "on" -> 2;
            default -> -1;
        };
        if (puffState >= 0) {
            pufferfish.method_6596(puffState);
        }
    }

    /**
     * true passes Long.MAX_VALUE to method_75132 and false passes -1L; an unrecognized value makes
     * no call. The angry wolf handler uses the same pair of numbers.
     */
    private static void applyAngryBeeVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_4466 bee)) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Boolean angry = parseBooleanValue(normalized);
        if (angry != null) {
            bee.method_75132(angry ? Long.MAX_VALUE : -1L);
        }
    }

    /**
     * Matches either the serialized id or the constant name, and on a match passes the same gene
     * to both method_6529 and method_6547.
     */
    private static void applyPandaGeneVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_1440 panda) || value == null || value.isBlank()) {
            return;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (class_1440.class_1443 gene : class_1440.class_1443.values()) {
            if (gene == null) {
                continue;
            }
            if (normalized.equals(safeVariantId(gene)) || normalized.equals(safeEnumId(gene))) {
                panda.method_6529(gene);
                panda.method_6547(gene);
                return;
            }
        }
    }

    /**
     * Matches either the serialized id or the constant name, like the panda handler, and passes
     * the first matching constant to method_72461.
     */
    private static void applyCopperGolemOxidationVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_11573 copperGolem) || value == null || value.isBlank()) {
            return;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (class_5955.class_5811 level : class_5955.class_5811.values()) {
            if (level == null) {
                continue;
            }
            if (normalized.equals(safeVariantId(level)) || normalized.equals(safeEnumId(level))) {
                copperGolem.method_72461(level);
                return;
            }
        }
    }

    /**
     * Parses the value before any type check, then tries class_1472 and class_9254 in that order.
     * An entity of any other type is left unchanged.
     */
    private static void applyShearedVariant(class_1297 entity, String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Boolean sheared = parseBooleanValue(normalized);
        if (sheared == null) {
            return;
        }
        if (entity instanceof class_1472 sheep) {
            sheep.method_6635(sheared);
            return;
        }
        if (entity instanceof class_9254 bogged) {
            bogged.method_57310(sheared);
        }
    }

    /**
     * Maps spellings to the two horn flags, with "1" and "one" meaning the right horn only and "2"
     * and "two" meaning both. An unrecognized value returns before any write. Otherwise both flags
     * are written through the GoatEntityAccessor keys, so a pair always sets them together.
     */
    private static void applyGoatHornsVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_6053 goat) || value == null || value.isBlank()) {
            return;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        boolean left;
        boolean right;
        switch (normalized) {
            case "both", "all", "two", "2", "true", "on" -> {
                left = true;
                right = true;
            }
            case "left", "left_only" -> {
                left = true;
                right = false;
            }
            case "right", "right_only", "one", "1" -> {
                left = false;
                right = true;
            }
            case "none", "neither", "zero", "0", "false", "off" -> {
                left = false;
                right = false;
            }
            default -> {
                return;
            }
        }
        goat.method_5841().method_12778(GoatEntityAccessor.ralrilio$getLeftHorn(), left);
        goat.method_5841().method_12778(GoatEntityAccessor.ralrilio$getRightHorn(), right);
    }

    /**
     * The parsed boolean goes straight to method_26349; an unrecognized value makes no call.
     */
    private static void applyColdStriderVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_4985 strider)) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Boolean cold = parseBooleanValue(normalized);
        if (cold != null) {
            strider.method_26349(cold);
        }
    }

    /**
     * Clamps to 1..127 before calling method_7161 with false: "0" gives 1, "500" gives 127, "-3"
     * gives 1. A value that is not a number makes no call.
     */
    private static void applySlimeSizeVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_1621 slime)) {
            return;
        }
        Integer size = parseIntegerValue(value);
        if (size != null) {
            slime.method_7161(Math.max(1, Math.min(127, size)), false);
        }
    }

    /**
     * Clamps to 0..64, the same range addPhantomSizeVariants offers, so "100" gives 64.
     */
    private static void applyPhantomSizeVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_1593 phantom)) {
            return;
        }
        Integer size = parseIntegerValue(value);
        if (size != null) {
            phantom.method_7091(Math.max(0, Math.min(64, size)));
        }
    }

    private static void applyAngryWolfVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_1493 wolf)) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Boolean angry = parseBooleanValue(normalized);
        if (angry != null) {
            wolf.method_75132(angry ? Long.MAX_VALUE : -1L);
        }
    }

    /**
     * The parsed boolean goes straight to method_7048; an unrecognized value makes no call.
     */
    private static void applyShootingGhastVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_1571 ghast)) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Boolean shooting = parseBooleanValue(normalized);
        if (shooting != null) {
            ghast.method_7048(shooting);
        }
    }

    /**
     * The parsed boolean goes straight to method_7177; an unrecognized value makes no call.
     */
    private static void applyChargingVexVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_1634 vex)) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Boolean charging = parseBooleanValue(normalized);
        if (charging != null) {
            vex.method_7177(charging);
        }
    }

    /**
     * true passes 220 to method_6875 and false passes 0; an unrecognized value makes no call.
     */
    private static void applyInvulnerableWitherVariant(class_1297 entity, String value) {
        if (!(entity instanceof class_1528 wither)) {
            return;
        }
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        Boolean invulnerable = parseBooleanValue(normalized);
        if (invulnerable != null) {
            wither.method_6875(invulnerable ? 220 : 0);
        }
    }

    /**
     * Returns null for null, blank, non-numeric or out-of-int-range text, such as "99999999999".
     * Surrounding spaces are trimmed, and Integer.parseInt also accepts a leading '+'.
     */
    private static Integer parseIntegerValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Expects text that is already trimmed and lower-cased. A switch on a null string throws, so
     * every caller passes non-null text. "baby" and "child" map to true and "adult" and "grown" to
     * false, letting the baby key share this parser. Any other word gives null, which callers
     * treat as no change.
     */
    private static Boolean parseBooleanValue(String normalized) {
        return switch (normalized) {
            case "true", "1", "yes", "on", "baby", "child" -> Boolean.TRUE;
            case "false", "0", "no", "off", "adult", "grown" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * First tries getMethod, which finds public methods including inherited ones, then
     * getDeclaredMethod on the runtime class alone, made accessible. Any
     * ReflectiveOperationException counts as a miss, including an exception thrown by the setter
     * itself, which arrives wrapped as InvocationTargetException. The method returns true only
     * after an invoke has returned.
     */
    private static boolean tryInvokeBooleanSetter(class_1297 entity, String methodName, boolean value) {
        try {
            Method method = entity.getClass().getMethod(methodName, boolean.class);
            method.invoke(entity, value);
            return true;
        } catch (ReflectiveOperationException ignored) {
            try {
                Method method = entity.getClass().getDeclaredMethod(methodName, boolean.class);
                method.setAccessible(true);
                method.invoke(entity, value);
                return true;
            } catch (ReflectiveOperationException ignoredToo) {
                return false;
            }
        }
    }

    /**
     * Follows the same two-step lookup as tryInvokeBooleanSetter, for a single int parameter.
     */
    private static boolean tryInvokeIntSetter(class_1297 entity, String methodName, int value) {
        try {
            Method method = entity.getClass().getMethod(methodName, int.class);
            method.invoke(entity, value);
            return true;
        } catch (ReflectiveOperationException ignored) {
            try {
                Method method = entity.getClass().getDeclaredMethod(methodName, int.class);
                method.setAccessible(true);
                method.invoke(entity, value);
                return true;
            } catch (ReflectiveOperationException ignoredToo) {
                return false;
            }
        }
    }

    /**
     * Follows the same two-step lookup as tryInvokeBooleanSetter, for a method with no parameters.
     */
    private static boolean tryInvokeNoArg(class_1297 entity, String methodName) {
        try {
            Method method = entity.getClass().getMethod(methodName);
            method.invoke(entity);
            return true;
        } catch (ReflectiveOperationException ignored) {
            try {
                Method method = entity.getClass().getDeclaredMethod(methodName);
                method.setAccessible(true);
                method.invoke(entity);
                return true;
            } catch (ReflectiveOperationException ignoredToo) {
                return false;
            }
        }
    }

    /**
     * Matches only the lower-cased constant name, which is the form addHorseVariants writes.
     * Unknown or blank text gives null.
     */
    private static class_5148 parseHorseMarking(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (class_5148 marking : class_5148.values()) {
            if (marking == null) {
                continue;
            }
            if (normalized.equals(safeEnumId(marking))) {
                return marking;
            }
        }
        return null;
    }

    /**
     * Looks up a method named "setHorseVariant" declared on class_1498 with a (class_5149,
     * class_5148) signature, makes it accessible and caches it in the static fields. Failures
     * while invoking are swallowed, so a marking pair that cannot be applied leaves the horse
     * unchanged.
     */
    private static void invokeHorseVariantSetter(class_1498 horse, class_5149 color, class_5148 marking) {
        if (horse == null || color == null || marking == null) {
            return;
        }

        if (!horseSetterResolved) {
            horseSetterResolved = true;
            try {
                horseSetVariantMethod = class_1498.class.getDeclaredMethod(
                    "setHorseVariant",
                    class_5149.class,
                    class_5148.class
                );
                horseSetVariantMethod.setAccessible(true);
            } catch (ReflectiveOperationException ignored) {
                horseSetVariantMethod = null;
            }
        }

        if (horseSetVariantMethod == null) {
            return;
        }

        try {
            horseSetVariantMethod.invoke(horse, color, marking);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Decides on the constant name "none"; that marking is the one whose label omits the marking
     * suffix.
     */
    private static boolean isNoHorseMarking(class_5148 marking) {
        return marking != null && "none".equals(safeEnumId(marking));
    }

    /**
     * Returns the lower-cased constant name, unlike safeVariantId, which returns the serialized id
     * from method_15434. The two can differ for one constant.
     */
    private static String safeEnumId(Enum<?> value) {
        if (value == null) {
            return "";
        }
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Levels 1 to 5 get named labels; any other level falls back to the number, for example
     * "Level: 7".
     */
    private static String villagerLevelLabel(int level) {
        return switch (level) {
            case 1 -> "Level: Novice";
            case 2 -> "Level: Apprentice";
            case 3 -> "Level: Journeyman";
            case 4 -> "Level: Expert";
            case 5 -> "Level: Master";
            default -> "Level: " + level;
        };
    }

    /**
     * Takes the component's id from class_7923.field_49658. When the component or the lookup
     * result is null, it builds an id from fallbackPath with class_2960.method_60656, so token
     * keys still resolve.
     */
    private static class_2960 componentId(class_9331<?> component, String fallbackPath) {
        if (component != null) {
            class_2960 registered = class_7923.field_49658.method_10221(component);
            if (registered != null) {
                return registered;
            }
        }
        return class_2960.method_60656(fallbackPath);
    }

    /**
     * Returns "" for a null value or a null id; otherwise the trimmed, lower-cased method_15434
     * id.
     */
    private static String safeVariantId(class_3542 value) {
        if (value == null) {
            return "";
        }
        String id = value.method_15434();
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Formats only the path. The namespace is dropped for minecraft and otherwise kept raw in
     * front, so "minecraft:light_blue" gives "Light Blue" and "somemod:big_cat" gives "somemod:Big
     * Cat".
     */
    private static String formatIdentifierLabel(class_2960 id) {
        if (id == null) {
            return DEFAULT_LABEL;
        }
        String base = formatVariantLabel(id.method_12832());
        if ("minecraft".equals(id.method_12836())) {
            return base;
        }
        return id.method_12836() + ":" + base;
    }

    /**
     * Splits on runs of '_', '-', '/' and ':', upper-cases the first character of each piece,
     * leaves the rest as it is and joins the pieces with spaces. "light_blue" gives "Light Blue"
     * and "painting/variant" gives "Painting Variant". Text made only of separators, such as "__",
     * is returned unchanged, and null or blank text gives "Default".
     */
    private static String formatVariantLabel(String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT_LABEL;
        }
        String[] parts = raw.split("[_\\-/:]+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            if (part.length() == 1) {
                builder.append(part.toUpperCase(Locale.ROOT));
            } else {
                builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
                builder.append(part.substring(1));
            }
        }
        return builder.isEmpty() ? raw : builder.toString();
    }

    /**
     * token is the normalized string to hand back to applyVariant, with "" meaning no change;
     * label is the text shown for it.
     */
    public record VariantOption(String token, String label) {
    }
}
