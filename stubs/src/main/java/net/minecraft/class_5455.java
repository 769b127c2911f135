// Stand-in for Minecraft's DynamicRegistryManager (class_5455): the registries a world loads.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_5455 implements class_7225.class_7874 {
    private final Map<class_5321<?>, class_2378<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E> Optional<class_2378<E>> method_46759(class_5321<? extends class_2378<? extends E>> key) {
        // Nothing fills this map, so every lookup is empty.
        return Optional.ofNullable((class_2378<E>) registries.get(key));
    }
}
