// Stand-in for Fabric API's FabricDefaultAttributeRegistry: the default attributes of mod entity
// types, by type. (The stand-in living entities simulate no attributes, so the game reads none.)
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_5132;

import java.util.HashMap;
import java.util.Map;

public final class FabricDefaultAttributeRegistry {
    private static final Map<class_1299<? extends class_1309>, class_5132> DEFAULTS = new HashMap<>();

    private FabricDefaultAttributeRegistry() {
    }

    public static void register(class_1299<? extends class_1309> type, class_5132.class_5133 builder) {
        DEFAULTS.put(type, builder.method_26866());
    }
}
