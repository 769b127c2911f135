/*
 * Sorts a block state into one Kind by testing its block class in a fixed order, and answers
 * rendering questions by matching registry ids in the "minecraft" namespace against name lists and
 * prefixes or suffixes. The single-type predicates all reject a null state and any state for which
 * method_26215 is true before testing the class. The respawn anchor helpers read and write the
 * anchor's charge property, clamped to 0 through 4. usesBlockEntityRenderer builds on kind, so the
 * order of the tests in kind also decides its result.
 */
package com.ralrilio.util;

import net.minecraft.class_11583;
import net.minecraft.class_11586;
import net.minecraft.class_2215;
import net.minecraft.class_2238;
import net.minecraft.class_2244;
import net.minecraft.class_2248;
import net.minecraft.class_2260;
import net.minecraft.class_2269;
import net.minecraft.class_2281;
import net.minecraft.class_2286;
import net.minecraft.class_2288;
import net.minecraft.class_2289;
import net.minecraft.class_2309;
import net.minecraft.class_2315;
import net.minecraft.class_2323;
import net.minecraft.class_2325;
import net.minecraft.class_2331;
import net.minecraft.class_2334;
import net.minecraft.class_2336;
import net.minecraft.class_2343;
import net.minecraft.class_2349;
import net.minecraft.class_2377;
import net.minecraft.class_2387;
import net.minecraft.class_2401;
import net.minecraft.class_2428;
import net.minecraft.class_2440;
import net.minecraft.class_2462;
import net.minecraft.class_2478;
import net.minecraft.class_2480;
import net.minecraft.class_2484;
import net.minecraft.class_2496;
import net.minecraft.class_2515;
import net.minecraft.class_2530;
import net.minecraft.class_2533;
import net.minecraft.class_2557;
import net.minecraft.class_2665;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3708;
import net.minecraft.class_3709;
import net.minecraft.class_3715;
import net.minecraft.class_3748;
import net.minecraft.class_3865;
import net.minecraft.class_3922;
import net.minecraft.class_4770;
import net.minecraft.class_4969;
import net.minecraft.class_7923;
import net.minecraft.class_8168;
import net.minecraft.class_8170;
import net.minecraft.class_8886;
import net.minecraft.class_8960;
import net.minecraft.class_9197;

public final class BlockNpcSpecials {
    /**
     * NONE covers a null state, a state for which method_26215 is true, and a block that matches
     * no test. BLOCK_ENTITY is the fallback for class_2343 blocks that no earlier test claimed.
     */
    public enum Kind {
        NONE,
        CHEST,
        SHULKER_BOX,
        FURNACE,
        TNT,
        CAMPFIRE,
        FIRE,
        BREWING_STAND,
        ENCHANTING_TABLE,
        BEACON,
        SPAWNER,
        SIGN,
        BANNER,
        BED,
        BELL,
        LECTERN,
        DECORATED_POT,
        JUKEBOX,
        COMMAND_BLOCK,
        STRUCTURE_BLOCK,
        JIGSAW,
        REDSTONE_INTERACTIVE,
        REDSTONE_MACHINE,
        DISPLAY_ENTITY,
        BLOCK_ENTITY
    }

    private BlockNpcSpecials() {
    }

    /**
     * Each test returns at once, so a block that matches several tests gets the earliest Kind. For
     * example, a class_2343 block that is also in isDisplayBlockEntity is DISPLAY_ENTITY and never
     * BLOCK_ENTITY, and any test added below the class_2343 check can never be reached by such
     * blocks.
     */
    public static Kind kind(class_2680 state) {
        if (state == null || state.method_26215()) {
            return Kind.NONE;
        }
        class_2248 block = state.method_26204();
        // This test takes the state rather than the block and counts both class_2281 and
        // class_2336 as CHEST.
        if (isChestLike(state)) {
            return Kind.CHEST;
        }
        if (block instanceof class_2480) {
            return Kind.SHULKER_BOX;
        }
        if (block instanceof class_3865) {
            return Kind.FURNACE;
        }
        if (block instanceof class_2530) {
            return Kind.TNT;
        }
        if (block instanceof class_3922) {
            return Kind.CAMPFIRE;
        }
        if (block instanceof class_4770) {
            return Kind.FIRE;
        }
        if (block instanceof class_2260) {
            return Kind.BREWING_STAND;
        }
        if (block instanceof class_2331) {
            return Kind.ENCHANTING_TABLE;
        }
        if (block instanceof class_2238) {
            return Kind.BEACON;
        }
        // Three separate block classes share the SPAWNER kind.
        if (block instanceof class_2496 || block instanceof class_8960 || block instanceof class_9197) {
            return Kind.SPAWNER;
        }
        if (block instanceof class_2478) {
            return Kind.SIGN;
        }
        if (block instanceof class_2215) {
            return Kind.BANNER;
        }
        if (block instanceof class_2244) {
            return Kind.BED;
        }
        if (block instanceof class_3709) {
            return Kind.BELL;
        }
        if (block instanceof class_3715) {
            return Kind.LECTERN;
        }
        if (block instanceof class_8168) {
            return Kind.DECORATED_POT;
        }
        if (block instanceof class_2387) {
            return Kind.JUKEBOX;
        }
        if (block instanceof class_2288) {
            return Kind.COMMAND_BLOCK;
        }
        if (block instanceof class_2515) {
            return Kind.STRUCTURE_BLOCK;
        }
        if (block instanceof class_3748) {
            return Kind.JIGSAW;
        }
        // The grouped helpers run in this order (interactive, then machine, then display), so a
        // class listed in two helpers takes the first group.
        if (isRedstoneInteractiveBlock(block)) {
            return Kind.REDSTONE_INTERACTIVE;
        }
        if (isRedstoneMachineBlock(block)) {
            return Kind.REDSTONE_MACHINE;
        }
        if (isDisplayBlockEntity(block)) {
            return Kind.DISPLAY_ENTITY;
        }
        if (block instanceof class_2343) {
            return Kind.BLOCK_ENTITY;
        }
        return Kind.NONE;
    }

    /**
     * True for every Kind except NONE, including the BLOCK_ENTITY fallback.
     */
    public static boolean needsSpecialTreatment(class_2680 state) {
        return kind(state) != Kind.NONE;
    }

    public static boolean isChestLike(class_2680 state) {
        return state != null && !state.method_26215() && (state.method_26204() instanceof class_2281 || state.method_26204() instanceof class_2336);
    }

    public static boolean isTntLike(class_2680 state) {
        return state != null && !state.method_26215() && state.method_26204() instanceof class_2530;
    }

    public static boolean isCampfireLike(class_2680 state) {
        return state != null && !state.method_26215() && state.method_26204() instanceof class_3922;
    }

    public static boolean isFireLike(class_2680 state) {
        return state != null && !state.method_26215() && state.method_26204() instanceof class_4770;
    }

    public static boolean isRespawnAnchorLike(class_2680 state) {
        return state != null && !state.method_26215() && state.method_26204() instanceof class_4969;
    }

    /**
     * A state that is not an anchor or lacks the charge property is returned unchanged. Otherwise
     * the charge is clamped: 7 becomes 4, -2 becomes 0 and 3 stays 3.
     */
    public static class_2680 withRespawnAnchorCharge(class_2680 state, int charge) {
        if (!isRespawnAnchorLike(state) || !state.method_28498(class_4969.field_23153)) {
            return state;
        }
        int clampedCharge = Math.max(0, Math.min(4, charge));
        return state.method_11657(class_4969.field_23153, clampedCharge);
    }

    /**
     * A state that is not an anchor also reads 0, so a result of 0 does not show whether the state
     * is an anchor.
     */
    public static int respawnAnchorCharge(class_2680 state) {
        if (!isRespawnAnchorLike(state) || !state.method_28498(class_4969.field_23153)) {
            return 0;
        }
        return state.method_11654(class_4969.field_23153);
    }

    /**
     * Must stay equal to the upper bound of the clamp in withRespawnAnchorCharge.
     */
    public static int maxRespawnAnchorCharge() {
        return 4;
    }

    /**
     * The path is matched only when the registry id's namespace is "minecraft"; any other
     * namespace gives false whatever its path. Outside the exact list, prefix and suffix rules
     * apply: "waxed_exposed_copper_lantern" ends with "copper_lantern" and is true,
     * "prismarine_bricks" starts with "prismarine" and is true, and "dark_prismarine" matches
     * neither and is false.
     */
    public static boolean supportsTextureFrameControl(class_2680 state) {
        if (state == null || state.method_26215()) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        if (id == null || !"minecraft".equals(id.method_12836())) {
            return false;
        }
        return switch (id.method_12832()) {
            case "fire", "soul_fire", "campfire", "soul_campfire", "nether_portal", "water", "lava", "magma_block", "sea_lantern", "lantern", "soul_lantern", "stonecutter", "kelp", "kelp_plant", "seagrass", "tall_seagrass", "firefly_bush", "furnace", "blast_furnace", "smoker", "respawn_anchor", "sculk", "sculk_vein", "sculk_sensor", "calibrated_sculk_sensor", "sculk_catalyst", "sculk_shrieker", "command_block", "chain_command_block", "repeating_command_block", "crimson_stem", "stripped_crimson_stem", "warped_stem", "stripped_warped_stem" -> true;
            default -> id.method_12832().startsWith("prismarine") || id.method_12832().endsWith("copper_lantern") || id.method_12832().startsWith("waxed_") && id.method_12832().endsWith("copper_lantern");
        };
    }

    /**
     * True when any of the three texture tests accepts the state; each test looks up the registry
     * id again.
     */
    public static boolean supportsTextureOverrideRendering(class_2680 state) {
        return BlockNpcSpecials.supportsTextureFrameControl(state) || BlockNpcSpecials.supportsEmissiveTextureRendering(state) || BlockNpcSpecials.supportsBiomeTintRendering(state);
    }

    /**
     * Same namespace rule as supportsTextureFrameControl. In the fallback, "waxed_copper_bulb" is
     * accepted because it ends with "copper_bulb", while "copper_wall_torch" already matches the
     * exact list.
     */
    public static boolean supportsEmissiveTextureRendering(class_2680 state) {
        if (state == null || state.method_26215()) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        if (id == null || !"minecraft".equals(id.method_12836())) {
            return false;
        }
        return switch (id.method_12832()) {
            case "fire", "soul_fire", "campfire", "soul_campfire", "lava", "magma_block", "sea_lantern", "lantern", "soul_lantern", "firefly_bush", "furnace", "blast_furnace", "smoker", "respawn_anchor", "glowstone", "shroomlight", "ochre_froglight", "pearlescent_froglight", "verdant_froglight", "jack_o_lantern", "redstone_lamp", "torch", "wall_torch", "soul_torch", "soul_wall_torch", "redstone_torch", "redstone_wall_torch", "copper_torch", "copper_wall_torch", "end_rod", "glow_lichen", "cave_vines", "cave_vines_plant" -> true;
            default -> id.method_12832().endsWith("copper_lantern") || id.method_12832().startsWith("waxed_") && id.method_12832().endsWith("copper_lantern") || id.method_12832().endsWith("copper_bulb") || id.method_12832().startsWith("waxed_") && id.method_12832().endsWith("copper_bulb") || id.method_12832().endsWith("copper_torch") || id.method_12832().endsWith("copper_wall_torch") || id.method_12832().startsWith("waxed_") && id.method_12832().endsWith("copper_torch");
        };
    }

    /**
     * Only exact "minecraft" paths count, with no prefix or suffix fallback: "birch_leaves" and
     * "potted_fern" are true, but a leaves block from another namespace, or one not listed, is
     * false.
     */
    public static boolean supportsBiomeTintRendering(class_2680 state) {
        if (state == null || state.method_26215()) {
            return false;
        }
        class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
        if (id == null || !"minecraft".equals(id.method_12836())) {
            return false;
        }
        return switch (id.method_12832()) {
            case "grass_block", "short_grass", "tall_grass", "fern", "large_fern", "potted_fern", "bush", "dead_bush", "potted_dead_bush", "short_dry_grass", "tall_dry_grass", "sugar_cane", "vine", "cave_vines", "cave_vines_plant", "weeping_vines", "weeping_vines_plant", "twisting_vines", "twisting_vines_plant", "oak_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "azalea_leaves", "flowering_azalea_leaves", "birch_leaves", "spruce_leaves", "cherry_leaves", "pale_oak_leaves", "water", "water_cauldron", "seagrass", "tall_seagrass", "kelp", "kelp_plant", "lily_pad", "melon_stem", "pumpkin_stem", "attached_melon_stem", "attached_pumpkin_stem" -> true;
            default -> false;
        };
    }

    public static boolean isShulkerBoxLike(class_2680 state) {
        return state != null && !state.method_26215() && state.method_26204() instanceof class_2480;
    }

    public static boolean isBeaconLike(class_2680 state) {
        return state != null && !state.method_26215() && state.method_26204() instanceof class_2238;
    }

    public static boolean isBarrelLike(class_2680 state) {
        return state != null && !state.method_26215() && state.method_26204() instanceof class_3708;
    }

    public static boolean isPistonLike(class_2680 state) {
        return state != null && !state.method_26215() && state.method_26204() instanceof class_2665;
    }

    /**
     * NONE, CHEST, SHULKER_BOX and BEACON are excluded outright, and the block must also be a
     * class_2343. So a TNT-kind state gives true only if its block is also a class_2343, while
     * every BLOCK_ENTITY-kind state passes. A null state already yields NONE from kind.
     */
    public static boolean usesBlockEntityRenderer(class_2680 state) {
        Kind kind = BlockNpcSpecials.kind(state);
        return kind != Kind.NONE && kind != Kind.CHEST && kind != Kind.SHULKER_BOX && kind != Kind.BEACON && state != null && state.method_26204() instanceof class_2343;
    }

    /**
     * Membership in any of these seven classes gives REDSTONE_INTERACTIVE; kind checks it before
     * the machine and display groups.
     */
    private static boolean isRedstoneInteractiveBlock(class_2248 block) {
        return block instanceof class_2323 || block instanceof class_2533 || block instanceof class_2349 || block instanceof class_2401 || block instanceof class_2269 || block instanceof class_2440 || block instanceof class_2557;
    }

    /**
     * These eight classes give REDSTONE_MACHINE only when the block has not already matched the
     * interactive group or an earlier named Kind.
     */
    private static boolean isRedstoneMachineBlock(class_2248 block) {
        return block instanceof class_2286 || block instanceof class_2462 || block instanceof class_2309 || block instanceof class_2315 || block instanceof class_2325 || block instanceof class_2377 || block instanceof class_8886 || block instanceof class_2428;
    }

    /**
     * class_3708 and class_2665 are also tested by isBarrelLike and isPistonLike, and because of
     * this group, kind sorts them as DISPLAY_ENTITY.
     */
    private static boolean isDisplayBlockEntity(class_2248 block) {
        return block instanceof class_3708 || block instanceof class_2484 || block instanceof class_2665 || block instanceof class_2334 || block instanceof class_2289 || block instanceof class_8170 || block instanceof class_11586 || block instanceof class_11583;
    }
}
