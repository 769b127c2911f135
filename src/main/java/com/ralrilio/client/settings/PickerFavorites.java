/*
 * Builds string keys for picker entries and reads or flips their favorite state through
 * RalriLioConfig.get(), grouped under the category names held by the constants below. Every key
 * builder trims its input and gives null for null or blank parts, so callers must handle a null
 * key. Composite keys join a type tag and two parts with "|". sortFavoritesFirst reorders a list
 * into ranked bands, and collectFavoriteItems scans every group from class_7706.method_47335 for
 * stacks whose key is a favorite under ITEMS.
 */
package com.ralrilio.client.settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class PickerFavorites {
    public static final String SKINS = "skins";
    public static final String CLOAKS = "cloaks";
    public static final String MOBS = "mobs";
    public static final String PRESETS = "presets";
    public static final String PROP_NPCS = "prop_npcs";
    public static final String BLOCKS = "blocks";
    public static final String ITEMS = "items";
    public static final String PARTICLES = "particles";
    public static final String CUSTOM_MODELS = "custom_models";
    public static final String ENTITY_PROPS = "entity_props";
    public static final String VARIANT_SETS = "variant_sets";
    public static final String ANIMATIONS = "animations";

    private PickerFavorites() {
    }

    public static boolean isFavorite(String category, String key) {
        return RalriLioConfig.get().isPickerFavorite(category, key);
    }

    public static boolean toggle(String category, String key) {
        return RalriLioConfig.get().togglePickerFavorite(category, key);
    }

    public static String identifierKey(class_2960 id) {
        return id != null ? id.toString() : null;
    }

    /**
     * Gives null when the stack is null or method_7960 reports true; otherwise the id that
     * class_7923.field_41178 holds for the stack's method_7909 result becomes the key.
     */
    public static String itemKey(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        return identifierKey(id);
    }

    public static String customModelKey(String modelId) {
        return clean(modelId);
    }

    public static String variantSetKey(String name) {
        return clean(name);
    }

    /**
     * Example: importedAnimationKey(" robot ", "walk") trims to "imported|robot|walk", while a
     * blank clip name makes the whole key null.
     */
    public static String importedAnimationKey(String modelId, String clipName) {
        return composite("imported", modelId, clipName);
    }

    public static String mobAnimationKey(String entityPath, String stateLabel) {
        return composite("mob", entityPath, stateLabel);
    }

    public static <T> void sortFavoritesFirst(List<T> values, String category, Function<T, String> keyProvider,
                                              Predicate<T> prefixPredicate) {
        // Lists with fewer than two entries, or no key provider, are left as they are.
        if (values == null || values.size() < 2 || keyProvider == null) {
            return;
        }
        // A missing prefix predicate matches nothing, so only favorites are moved forward.
        Predicate<T> safePrefix = prefixPredicate != null ? prefixPredicate : value -> false;
        // Ranks each value 0 when the prefix predicate holds, 1 when its key is a favorite in the
        // category, 2 otherwise; for example [plain, favorite, prefixed] becomes [prefixed,
        // favorite, plain]. isFavorite is asked again for each comparison.
        values.sort(Comparator.comparingInt(value -> {
            if (safePrefix.test(value)) {
                return 0;
            }
            String key = keyProvider.apply(value);
            return key != null && isFavorite(category, key) ? 1 : 2;
        }));
    }

    public static List<class_1799> collectFavoriteItems(Predicate<class_1799> filter) {
        // Keyed by the stack's method_7909 result, so an item listed in several groups yields one
        // entry.
        Map<class_1792, class_1799> unique = new LinkedHashMap<>();
        for (class_1761 group : class_7706.method_47335()) {
            for (class_1799 stack : group.method_47313()) {
                if (stack == null || stack.method_7960()) {
                    continue;
                }
                String key = itemKey(stack);
                if (key == null || !isFavorite(ITEMS, key)) {
                    continue;
                }
                if (filter != null && !filter.test(stack)) {
                    continue;
                }
                // putIfAbsent keeps the first match found and stores the result of
                // method_46651(1), not the listed stack itself.
                unique.putIfAbsent(stack.method_7909(), stack.method_46651(1));
            }
        }
        List<class_1799> favorites = new ArrayList<>(unique.values());
        // Orders the result by id string ignoring case; a stack with no id sorts as the empty
        // string, ahead of the rest.
        favorites.sort(Comparator.comparing(stack -> {
            class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
            return id != null ? id.toString() : "";
        }, String.CASE_INSENSITIVE_ORDER));
        return favorites;
    }

    private static String composite(String type, String first, String second) {
        String safeType = clean(type);
        String safeFirst = clean(first);
        String safeSecond = clean(second);
        // Any blank part voids the whole key rather than producing a key with an empty segment.
        if (safeType == null || safeFirst == null || safeSecond == null) {
            return null;
        }
        return safeType + "|" + safeFirst + "|" + safeSecond;
    }

    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        // Surrounding whitespace is dropped, so "  " yields null like an empty string.
        String cleaned = value.trim();
        return cleaned.isEmpty() ? null : cleaned;
    }
}
