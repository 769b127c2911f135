// Stand-in for Fabric API's KeyBindingHelper: collects the mods' key bindings, which the game
// options add to their list of all keys when they are created.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

import java.util.ArrayList;
import java.util.List;

public final class KeyBindingHelper {
    private static final List<class_304> MODDED = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        for (class_304 existing : MODDED) {
            if (existing == keyBinding) {
                throw new IllegalArgumentException("Attempted to register a key binding twice: " + keyBinding.method_1431());
            }
            if (existing.method_1431().equals(keyBinding.method_1431())) {
                throw new IllegalArgumentException("Attempted to register two key bindings with equal id: " + keyBinding.method_1431());
            }
        }
        MODDED.add(keyBinding);
        return keyBinding;
    }

    /** The registered bindings, in order (the stand-in options read them when they are created). */
    public static List<class_304> registered() {
        return List.copyOf(MODDED);
    }
}
