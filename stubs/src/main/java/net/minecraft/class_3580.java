// Stand-in for Minecraft's BlockStateFlattening (class_3580): turns a pre-1.13 block state id (block
// id << 4 | metadata) into the state's NBT form ({Name: ...}). The stand-in's table holds only the
// plain single-state blocks (metadata 0); any other id gives air, as Minecraft does for ids it does
// not know.
package net.minecraft;

import com.mojang.serialization.Dynamic;

import java.util.HashMap;
import java.util.Map;

public final class class_3580 {
    private static final Map<Integer, String> OLD_STATE_TO_NAME = new HashMap<>();

    static {
        String[] names = {
                "0:air", "1:stone", "3:dirt", "4:cobblestone", "7:bedrock", "12:sand", "13:gravel",
                "14:gold_ore", "15:iron_ore", "16:coal_ore", "20:glass", "41:gold_block", "42:iron_block",
                "45:bricks", "48:mossy_cobblestone", "49:obsidian", "56:diamond_ore", "57:diamond_block",
                "87:netherrack", "88:soul_sand", "89:glowstone", "121:end_stone"};
        for (String entry : names) {
            int colon = entry.indexOf(':');
            OLD_STATE_TO_NAME.put(Integer.parseInt(entry.substring(0, colon)) << 4, "minecraft:" + entry.substring(colon + 1));
        }
    }

    private class_3580() {
    }

    /** lookupState: the flattened state for an old state id, air when the id is unknown. */
    public static Dynamic<?> method_15594(int stateId) {
        class_2487 state = new class_2487();
        state.method_10582("Name", OLD_STATE_TO_NAME.getOrDefault(stateId, OLD_STATE_TO_NAME.get(0)));
        return new Dynamic<>(class_2509.field_11560, state);
    }
}
