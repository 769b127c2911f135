// Stand-in for Minecraft's GameOptions (class_315): the option values and key bindings the mod reads,
// with the key bindings saved to and loaded from options.txt in the game folder ("key_<id>:<key>").
package net.minecraft;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import org.lwjgl.glfw.GLFW;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class class_315 {
    private static final class_304.class_11900 MOVEMENT = class_304.class_11900.method_74698(class_2960.method_60656("movement"));
    private static final class_304.class_11900 MISC = class_304.class_11900.method_74698(class_2960.method_60656("misc"));
    private static final class_304.class_11900 GAMEPLAY = class_304.class_11900.method_74698(class_2960.method_60656("gameplay"));
    private static final class_304.class_11900 INVENTORY = class_304.class_11900.method_74698(class_2960.method_60656("inventory"));

    /** attackKey */
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    /** useKey */
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    /** hotbarKeys: the number keys 1 to 9 select the hotbar's slots. */
    public final class_304[] field_1852 = new class_304[9];
    /** forwardKey, leftKey, backKey, rightKey: the movement keys, W A S D. */
    public final class_304 field_1894 = new class_304("key.forward", class_3675.class_307.field_1668, GLFW.GLFW_KEY_W, MOVEMENT);
    public final class_304 field_1913 = new class_304("key.left", class_3675.class_307.field_1668, GLFW.GLFW_KEY_A, MOVEMENT);
    public final class_304 field_1881 = new class_304("key.back", class_3675.class_307.field_1668, GLFW.GLFW_KEY_S, MOVEMENT);
    public final class_304 field_1849 = new class_304("key.right", class_3675.class_307.field_1668, GLFW.GLFW_KEY_D, MOVEMENT);
    /** sneakKey */
    public final class_304 field_1832 = new class_304("key.sneak", class_3675.class_307.field_1668, GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    /** advancementsKey */
    public final class_304 field_1844 = new class_304("key.advancements", class_3675.class_307.field_1668, GLFW.GLFW_KEY_L, MISC);
    /** togglePerspectiveKey */
    public final class_304 field_1824 = new class_304("key.togglePerspective", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F5, MISC);
    /** allKeys: the game's bindings, then those the mods registered before the options were created. */
    public final class_304[] field_1839;
    /** hudHidden */
    public boolean field_1842;

    /**
     * These options always start at their defaults and are never read from or written to
     * options.txt in this stub, unlike Minecraft, which loads and saves every option value there.
     */
    private final class_7172<Integer> fov = new class_7172<>("options.fov", 70);
    private final class_7172<Boolean> invertMouseX = new class_7172<>("options.invertMouseX", false);
    private final class_7172<Boolean> invertYMouse = new class_7172<>("options.invertMouse", false);
    private final class_7172<Double> mouseSensitivity = new class_7172<>("options.sensitivity", 0.5);
    private final class_7172<Double> glintStrength = new class_7172<>("options.glintStrength", 0.75);
    private final class_7172<class_12393> textureFiltering = new class_7172<>("options.textureFiltering", class_12393.field_64663);
    private final class_7172<Integer> menuBackgroundBlurriness = new class_7172<>("options.accessibility.menu_background_blurriness", 5);
    private final File optionsFile;

    public class_315(class_310 client, File optionsDir) {
        List<class_304> keys = new ArrayList<>(List.of(field_1886, field_1904, field_1894, field_1913, field_1881, field_1849, field_1832, field_1844, field_1824));
        for (int slot = 0; slot < field_1852.length; slot++) {
            field_1852[slot] = new class_304("key.hotbar." + (slot + 1), class_3675.class_307.field_1668, GLFW.GLFW_KEY_1 + slot, INVENTORY);
            keys.add(field_1852[slot]);
        }
        keys.addAll(KeyBindingHelper.registered());
        this.field_1839 = keys.toArray(new class_304[0]);
        this.optionsFile = new File(optionsDir, "options.txt");
        method_1636();
    }

    /** getFov */
    public class_7172<Integer> method_41808() {
        return fov;
    }

    /** the "invert mouse X" option (1.21.9+) */
    public class_7172<Boolean> method_72706() {
        return invertMouseX;
    }

    /** getInvertYMouse */
    public class_7172<Boolean> method_42438() {
        return invertYMouse;
    }

    /** getMouseSensitivity */
    public class_7172<Double> method_42495() {
        return mouseSensitivity;
    }

    /** getGlintStrength */
    public class_7172<Double> method_48581() {
        return glintStrength;
    }

    /** the texture filtering option (1.21.11) */
    public class_7172<class_12393> method_76747() {
        return textureFiltering;
    }

    /** getMenuBackgroundBlurrinessValue */
    public int method_57703() {
        return menuBackgroundBlurriness.method_41753();
    }

    /** write: saves the key bindings to options.txt. */
    public void method_1640() {
        // Only the key bindings are written here, one line each, unlike Minecraft's write, which
        // saves every option.
        List<String> lines = new ArrayList<>();
        for (class_304 key : field_1839) {
            lines.add("key_" + key.method_1431() + ":" + key.method_1428());
        }
        try {
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure is thrown as an unchecked exception in this stub, unlike Minecraft,
            // which logs the error and carries on.
            throw new UncheckedIOException("Failed to save options", e);
        }
    }

    /** load: reads the key bindings back from options.txt, as the start does. */
    public void method_1636() {
        if (!optionsFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                // Lines that are not key bindings are skipped, so any other option in the file is
                // ignored.
                if (!line.startsWith("key_") || colon < 0) {
                    continue;
                }
                String id = line.substring(4, colon);
                for (class_304 key : field_1839) {
                    if (key.method_1431().equals(id)) {
                        key.method_1422(class_3675.method_15981(line.substring(colon + 1)));
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is thrown in this stub, unlike Minecraft, which logs it and keeps the
            // defaults.
            throw new UncheckedIOException("Failed to load options", e);
        }
        class_304.method_1426();
    }
}
