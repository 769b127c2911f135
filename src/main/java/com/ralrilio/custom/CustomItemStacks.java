/*
 * Builds and reads item stacks tagged with a custom item id. create cleans the id and builds a
 * class_1802.field_8600 stack with a literal display text. For armor slots it also adds a
 * field_54196 component. It stores the id under CUSTOM_ITEM_ID_KEY in the field_49628 data.
 * getCustomItemId reads that key back, and both isCustomItem and clearGeneratedModelComponent
 * depend on it.
 */
package com.ralrilio.custom;

import net.minecraft.class_10192;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class CustomItemStacks {
    public static final String CUSTOM_ITEM_ID_KEY = "RalriLioCustomItemId";

    private CustomItemStacks() {
    }

    public static class_1799 create(String customItemId) {
        return create(customItemId, null);
    }

    public static class_1799 create(String customItemId, class_1304 equipmentSlot) {
        String safeId = sanitizeId(customItemId);
        // An id that is null or reduces to nothing, such as " // ", yields class_1799.field_8037
        // instead of a tagged stack.
        if (safeId.isBlank()) {
            return class_1799.field_8037;
        }

        class_1799 stack = new class_1799(class_1802.field_8600);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(displayName(safeId)));
        // Only the four slots listed in isArmorSlot get the field_54196 component. A null slot, as
        // passed by the one-argument create, skips it.
        if (isArmorSlot(equipmentSlot)) {
            stack.method_57379(class_9334.field_54196,
                class_10192.method_64202(equipmentSlot).method_64210(false).method_64203());
        }
        class_9279.method_57452(class_9334.field_49628, stack, nbt -> nbt.method_10582(CUSTOM_ITEM_ID_KEY, safeId));
        return stack;
    }

    public static String getCustomItemId(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }

        class_9279 customData = stack.method_58695(class_9334.field_49628, class_9279.field_49302);
        class_2487 tag = customData.method_57461();
        // A stack without the key reads as "". The stored value is trimmed, so a whitespace-only
        // id counts as not custom.
        return tag.method_68564(CUSTOM_ITEM_ID_KEY, "").trim();
    }

    public static boolean isCustomItem(class_1799 stack) {
        return !getCustomItemId(stack).isBlank();
    }

    public static void clearGeneratedModelComponent(class_1799 stack) {
        if (isCustomItem(stack)) {
            stack.method_57381(class_9334.field_54199);
        }
    }

    private static String sanitizeId(String raw) {
        if (raw == null) {
            return "";
        }

        // Example: " \weapons\sword/ " is trimmed, its backslashes become slashes to give
        // "/weapons/sword/", and its outer slashes are stripped to leave "weapons/sword".
        String trimmed = raw.trim().replace('\\', '/');
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static boolean isArmorSlot(class_1304 slot) {
        return slot == class_1304.field_6169
            || slot == class_1304.field_6174
            || slot == class_1304.field_6172
            || slot == class_1304.field_6166;
    }

    private static String displayName(String id) {
        String normalized = id.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        // Takes the last path segment, so "weapons/sword" displays as "Custom Item: sword". The
        // bounds check stops a trailing slash from producing an empty name.
        String name = slash >= 0 && slash + 1 < normalized.length()
            ? normalized.substring(slash + 1)
            : normalized;
        if (name.isBlank()) {
            name = normalized;
        }
        return "Custom Item: " + name;
    }
}
