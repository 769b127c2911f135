// Stand-in for Minecraft's KeyBinding (class_304), in its 1.21.9+ form with categories as
// identified records: a named action bound to an input, counting the presses that the keyboard and
// mouse report (Keyboard class_309, Mouse class_312).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_304 {
    private static final Map<String, class_304> KEYS_BY_ID = new HashMap<>();
    private static final Map<class_3675.class_306, List<class_304>> KEY_TO_BINDINGS = new HashMap<>();

    private final String translationKey;
    private final class_3675.class_306 defaultKey;
    private final class_11900 category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.defaultKey = type.method_1447(code);
        this.boundKey = defaultKey;
        this.category = category;
        KEYS_BY_ID.put(translationKey, this);
        KEY_TO_BINDINGS.computeIfAbsent(boundKey, k -> new ArrayList<>()).add(this);
    }

    /** onKeyPressed: counts one press for every binding on that key. */
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 binding : KEY_TO_BINDINGS.getOrDefault(key, List.of())) {
            binding.timesPressed++;
        }
    }

    /** setKeyPressed: whether that key is held now. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 binding : KEY_TO_BINDINGS.getOrDefault(key, List.of())) {
            binding.pressed = pressed;
        }
    }

    /** unpressAll: every binding is let go and forgets its counted presses (a screen opens). */
    public static void method_1437() {
        for (class_304 binding : KEYS_BY_ID.values()) {
            binding.pressed = false;
            binding.timesPressed = 0;
        }
    }

    /** updateKeysByCode: re-indexes every binding by its bound key after a rebind. */
    public static void method_1426() {
        KEY_TO_BINDINGS.clear();
        for (class_304 binding : KEYS_BY_ID.values()) {
            KEY_TO_BINDINGS.computeIfAbsent(binding.boundKey, k -> new ArrayList<>()).add(binding);
        }
    }

    /** isUnbound */
    public boolean method_1415() {
        return boundKey.equals(class_3675.field_16237);
    }

    /** isPressed */
    public boolean method_1434() {
        return pressed;
    }

    /** wasPressed: consumes one counted press. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** getTranslationKey */
    public String method_1431() {
        return translationKey;
    }

    /** getCategory */
    public class_11900 method_1423() {
        return category;
    }

    /** getDefaultKey */
    public class_3675.class_306 method_1429() {
        return defaultKey;
    }

    /** getBoundKeyTranslationKey */
    public String method_1428() {
        return boundKey.method_1441();
    }

    /** getBoundKeyLocalizedText */
    public class_2561 method_16007() {
        return boundKey.method_27445();
    }

    /** setBoundKey */
    public void method_1422(class_3675.class_306 boundKey) {
        this.boundKey = boundKey;
    }

    // Stand-in for KeyBinding.Category (class_304$class_11900): a key binding category, by id.
    public record class_11900(class_2960 comp_4879) {
        private static final List<class_11900> CATEGORIES = new ArrayList<>();

        /** create: registers a new category; an id may be registered once. */
        public static class_11900 method_74698(class_2960 id) {
            class_11900 category = new class_11900(id);
            if (CATEGORIES.contains(category)) {
                throw new IllegalArgumentException("Category '" + id + "' is already registered.");
            }
            CATEGORIES.add(category);
            return category;
        }
    }
}
