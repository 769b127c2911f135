// Stand-in for Minecraft's Blocks (class_2246): the vanilla blocks the mod names, registered under
// their vanilla ids.
package net.minecraft;

import java.util.function.Function;

/**
 * Registers air as a plain block, unlike Minecraft's AirBlock, and stone with default settings,
 * without vanilla's hardness.
 */
public final class class_2246 {
    public static final class_2248 field_10124 = register("air", class_2248::new,
            class_4970.class_2251.method_9637().method_51371().method_9634().method_26250());
    public static final class_2248 field_10340 = register("stone", class_2248::new, class_4970.class_2251.method_9637());
    public static final class_2248 field_10615 = register("sticky_piston", settings -> new class_2665(true, settings),
            class_4970.class_2251.method_9637());
    public static final class_2248 field_10379 = register("piston_head", class_2671::new, class_4970.class_2251.method_9637());

    private class_2246() {
    }

    private static class_2248 register(String id, Function<class_4970.class_2251, class_2248> factory, class_4970.class_2251 settings) {
        class_5321<class_2248> key = class_5321.method_29179(class_7923.field_41175.method_46765(), class_2960.method_60656(id));
        return class_2378.method_10230(class_7923.field_41175, key.method_29177(), factory.apply(settings.method_63500(key)));
    }
}
