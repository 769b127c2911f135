// Stand-in for Minecraft's GameRules (class_1928, as 1.21.11 reworked them): the values of a save's game
// rules, each at its starting value until it is set. Only the rules the mod sets are here; the stand-in
// game does not simulate what they govern.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public final class class_1928 {
    /** ADVANCE_TIME: the time of day advances. */
    public static final class_12279<Boolean> field_19396 = new class_12279<>(true);
    /** ADVANCE_WEATHER: the weather changes. */
    public static final class_12279<Boolean> field_19406 = new class_12279<>(true);
    /** SPAWN_MOBS: mobs spawn naturally. */
    public static final class_12279<Boolean> field_19390 = new class_12279<>(true);
    /** FIRE_SPREAD_RADIUS_AROUND_PLAYER: how far from a player fire spreads; 0 stops it. */
    public static final class_12279<Integer> field_56559 = new class_12279<>(128);
    /** KEEP_INVENTORY: players keep their inventory when they die. */
    public static final class_12279<Boolean> field_19389 = new class_12279<>(false);
    /** BLOCK_DROPS: broken blocks drop their items. */
    public static final class_12279<Boolean> field_19392 = new class_12279<>(true);
    /** RANDOM_TICK_SPEED: random block ticks per chunk section and tick. */
    public static final class_12279<Integer> field_19399 = new class_12279<>(3);

    private final Map<class_12279<?>, Object> values = new HashMap<>();

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T> T method_76185(class_12279<T> rule) {
        return values.containsKey(rule) ? (T) values.get(rule) : rule.method_76156();
    }

    /** setValue: the rule takes the value (the server, told of the change in Minecraft, has no listeners here). */
    public <T> void method_76186(class_12279<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
    }
}
