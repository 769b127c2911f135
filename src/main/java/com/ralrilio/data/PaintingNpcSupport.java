/*
 * Supports NPCs drawn as painting entities. It detects such models, writes and reads a painting
 * variant inside a ';'-separated key=value token string, and builds a local bounding box sized
 * from the variant's registry entry. variantToken writes a single part that resolveVariantId can
 * scan for. resolveLocalBounds chains resolveVariantId with a registry lookup and falls back to a
 * 1x1 box when no variant can be found.
 */
package com.ralrilio.data;

import net.minecraft.class_1535;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7924;

public final class PaintingNpcSupport {
    public static final class_2960 ENTITY_TYPE_ID = class_2960.method_60656("painting");
    public static final class_2960 VARIANT_COMPONENT_ID = class_2960.method_60656("painting/variant");
    /**
     * Accepted as a key when reading a token, but variantToken only ever writes
     * VARIANT_COMPONENT_ID.
     */
    private static final class_2960 LEGACY_VARIANT_COMPONENT_ID = class_2960.method_60656("painting_variant");
    public static final class_2960 DEFAULT_VARIANT_ID = class_2960.method_60656("wasteland");
    /**
     * Half the box thickness along z; every box this class builds is centered on z = 0.
     */
    private static final double HALF_DEPTH = 0.03125D;

    private PaintingNpcSupport() {
    }

    /**
     * True only when the type is "entity" (ignoring case) and the entity id parses to
     * ENTITY_TYPE_ID. Player or other types never count.
     */
    public static boolean isPaintingModel(ModelData model) {
        if (model == null || !ModelData.ENTITY_TYPE.equalsIgnoreCase(model.type())) {
            return false;
        }
        return ENTITY_TYPE_ID.equals(class_2960.method_12829(model.entityId()));
    }

    public static String defaultVariantToken() {
        return variantToken(DEFAULT_VARIANT_ID);
    }

    public static String variantToken(class_2960 variantId) {
        class_2960 safeVariant = variantId == null ? DEFAULT_VARIANT_ID : variantId;
        // Joins the component id and the variant id, in their string forms, with '='. A null id is
        // replaced by the default variant.
        return VARIANT_COMPONENT_ID + "=" + safeVariant;
    }

    /**
     * Splits on ';' and returns the first part whose key is either component id and whose value
     * parses to a non-null id. If no part qualifies, the default id is returned.
     */
    public static class_2960 resolveVariantId(String token) {
        if (token == null || token.isBlank()) {
            return DEFAULT_VARIANT_ID;
        }

        for (String rawPart : token.split(";")) {
            if (rawPart == null) {
                continue;
            }
            int separator = rawPart.indexOf('=');
            // A separator of -1 means there is no '=', 0 means the key is empty, and the last
            // index means the value is empty. All three cases skip the part.
            if (separator <= 0 || separator >= rawPart.length() - 1) {
                continue;
            }
            class_2960 key = class_2960.method_12829(rawPart.substring(0, separator).trim());
            if (!VARIANT_COMPONENT_ID.equals(key) && !LEGACY_VARIANT_COMPONENT_ID.equals(key)) {
                continue;
            }
            class_2960 candidate = class_2960.method_12829(rawPart.substring(separator + 1).trim());
            if (candidate != null) {
                return candidate;
            }
        }

        return DEFAULT_VARIANT_ID;
    }

    /**
     * The box stands on y = 0 and is centered on x. Half of the variant's first accessor sets the
     * x extent, and the second accessor sets the top. For example, a value of 2 spans x from -1 to
     * 1.
     */
    public static class_238 resolveLocalBounds(class_5455 registries, String token) {
        class_1535 variant = resolveVariant(registries, resolveVariantId(token));
        if (variant == null) {
            return new class_238(-0.5D, 0.0D, -HALF_DEPTH, 0.5D, 1.0D, HALF_DEPTH);
        }

        double halfWidth = variant.comp_2670() * 0.5D;
        return new class_238(-halfWidth, 0.0D, -HALF_DEPTH, halfWidth, variant.comp_2671(), HALF_DEPTH);
    }

    /**
     * Returns null when registries or the painting registry are absent. Otherwise it tries the
     * requested id, then the default id, then the first key in the registry's iteration order that
     * yields a value.
     */
    private static class_1535 resolveVariant(class_5455 registries, class_2960 variantId) {
        if (registries == null) {
            return null;
        }

        class_2378<class_1535> registry = registries.method_46759(class_7924.field_41209).orElse(null);
        if (registry == null) {
            return null;
        }

        class_1535 selected = registry.method_63535(variantId);
        if (selected != null) {
            return selected;
        }

        class_1535 fallback = registry.method_63535(DEFAULT_VARIANT_ID);
        if (fallback != null) {
            return fallback;
        }

        // Last resort: the first registered variant
        for (class_5321<class_1535> key : registry.method_42021()) {
            class_1535 first = registry.method_29107(key);
            if (first != null) {
                return first;
            }
        }

        return null;
    }
}
