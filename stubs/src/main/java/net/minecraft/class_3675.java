// Stand-in for Minecraft's InputUtil (class_3675): the keyboard and mouse inputs a key binding can
// name, each by its translation key ("key.keyboard.b", "key.mouse.left"), and whether a key is down:
// on a real window's keyboard (GLFW), or held by the stand-in host's input lines.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

public class class_3675 {
    private static final Map<String, class_306> KEYS = new HashMap<>();
    /** UNKNOWN_KEY: the "no input" key of an unbound binding. */
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);
    // The keyboard keys (GLFW key codes) the host's input lines hold down.
    private static final Set<Integer> HOST_HELD_KEYS = new HashSet<>();

    /** isKeyPressed: whether the key is down on the window's keyboard or held by the host's input. */
    public static boolean method_15987(class_1041 window, int key) {
        return HOST_HELD_KEYS.contains(key)
                || window.method_4490() != 0L && GLFW.glfwGetKey(window.method_4490(), key) == GLFW.GLFW_PRESS;
    }

    /** The stand-in host's keyboard presses or lets go of the key (stand-in host only). */
    public static void hostKey(int key, boolean down) {
        if (down) {
            HOST_HELD_KEYS.add(key);
        } else {
            HOST_HELD_KEYS.remove(key);
        }
    }

    /** fromTranslationKey: the key of that translation key (any keyboard key or mouse button, by name or code); throws for a name no input has. */
    public static class_306 method_15981(String translationKey) {
        class_306 known = KEYS.get(translationKey);
        if (known != null) {
            return known;
        }
        for (class_307 type : class_307.values()) {
            if (translationKey.startsWith(type.prefix + ".")) {
                Integer code = type.code(translationKey.substring(type.prefix.length() + 1));
                if (code != null) {
                    return type.method_1447(code);
                }
                break;
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + translationKey);
    }

    // Stand-in for InputUtil.Key (class_3675$class_306): one input, by type and code.
    public static final class class_306 {
        private final String translationKey;
        private final class_307 type;
        private final int code;

        private class_306(String translationKey, class_307 type, int code) {
            this.translationKey = translationKey;
            this.type = type;
            this.code = code;
        }

        /** getTranslationKey */
        public String method_1441() {
            return translationKey;
        }

        /** getCategory */
        public class_307 method_1442() {
            return type;
        }

        /** getCode */
        public int method_1444() {
            return code;
        }

        /** getLocalizedText */
        public class_2561 method_27445() {
            return class_2561.method_43471(translationKey);
        }

        @Override
        public String toString() {
            return translationKey;
        }
    }

    // Stand-in for InputUtil.Type (class_3675$class_307): keyboard key, scan code or mouse button.
    public enum class_307 {
        /** KEYSYM */
        field_1668("key.keyboard"),
        /** SCANCODE */
        field_1671("scancode"),
        /** MOUSE */
        field_1672("key.mouse");

        private static final Map<Integer, String> KEYBOARD_NAMES = keyboardNames();
        private static final List<String> MOUSE_NAMES = List.of("left", "right", "middle");
        private final String prefix;
        private final Map<Integer, class_306> byCode = new HashMap<>();

        class_307(String prefix) {
            this.prefix = prefix;
        }

        /** createFromCode: the one key object of this type and code. */
        public class_306 method_1447(int code) {
            class_306 key = byCode.get(code);
            if (key == null) {
                key = new class_306(name(code), this, code);
                byCode.put(code, key);
                KEYS.put(key.method_1441(), key);
            }
            return key;
        }

        /** The code of the key of this type with that name (the part after the type's prefix), or null. */
        private Integer code(String name) {
            if (this == field_1668) {
                for (Map.Entry<Integer, String> entry : KEYBOARD_NAMES.entrySet()) {
                    if (entry.getValue().equals(name)) {
                        return entry.getKey();
                    }
                }
            } else if (this == field_1672 && MOUSE_NAMES.contains(name)) {
                return MOUSE_NAMES.indexOf(name);
            }
            try {
                int code = Integer.parseInt(name);
                return this == field_1672 ? code - 1 : code;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private String name(int code) {
            return switch (this) {
                case field_1668 -> prefix + "." + KEYBOARD_NAMES.getOrDefault(code, code < 0 ? "unknown" : String.valueOf(code));
                case field_1671 -> prefix + "." + code;
                case field_1672 -> prefix + "." + (code >= 0 && code < MOUSE_NAMES.size() ? MOUSE_NAMES.get(code) : String.valueOf(code + 1));
            };
        }

        private static Map<Integer, String> keyboardNames() {
            Map<Integer, String> names = new HashMap<>();
            for (char c = 'A'; c <= 'Z'; c++) {
                names.put((int) c, String.valueOf(c).toLowerCase(Locale.ROOT));
            }
            for (int d = 0; d <= 9; d++) {
                names.put(48 + d, String.valueOf(d));
                names.put(320 + d, "keypad." + d);
            }
            for (int f = 1; f <= 25; f++) {
                names.put(289 + f, "f" + f);
            }
            String[][] named = {{"32", "space"}, {"39", "apostrophe"}, {"44", "comma"}, {"45", "minus"}, {"46", "period"},
                    {"47", "slash"}, {"59", "semicolon"}, {"61", "equal"}, {"91", "left.bracket"}, {"92", "backslash"},
                    {"93", "right.bracket"}, {"96", "grave.accent"}, {"256", "escape"}, {"257", "enter"}, {"258", "tab"},
                    {"259", "backspace"}, {"260", "insert"}, {"261", "delete"}, {"262", "right"}, {"263", "left"},
                    {"264", "down"}, {"265", "up"}, {"266", "page.up"}, {"267", "page.down"}, {"268", "home"},
                    {"269", "end"}, {"280", "caps.lock"}, {"281", "scroll.lock"}, {"282", "num.lock"},
                    {"283", "print.screen"}, {"284", "pause"}, {"330", "keypad.decimal"}, {"331", "keypad.divide"},
                    {"332", "keypad.multiply"}, {"333", "keypad.subtract"}, {"334", "keypad.add"},
                    {"335", "keypad.enter"}, {"336", "keypad.equal"}, {"340", "left.shift"}, {"341", "left.control"},
                    {"342", "left.alt"}, {"343", "left.win"}, {"344", "right.shift"}, {"345", "right.control"},
                    {"346", "right.alt"}, {"347", "right.win"}, {"348", "menu"}};
            for (String[] entry : named) {
                names.put(Integer.parseInt(entry[0]), entry[1]);
            }
            names.put(GLFW.GLFW_KEY_WORLD_1, "world.1");
            names.put(GLFW.GLFW_KEY_WORLD_2, "world.2");
            return names;
        }
    }
}
