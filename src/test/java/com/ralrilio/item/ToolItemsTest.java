/*
 * Exercises the hammer, teleporter, NPC stamp and block NPC items on a fresh server world for each
 * test. joinAWorld builds the server in a temporary folder, places a player at (0.5, 64, 0.5) and
 * sets a block state at BLOCK. useOnBlock puts a stack in the player's main hand and uses it on a
 * block through a built use context. Results are read back from HammerOverlayState, from the
 * player's position and from the NPCs that npcs lists.
 */
package com.ralrilio.item;

import com.mojang.authlib.GameProfile;
import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.data.HammerOverlayState;
import com.ralrilio.data.ModelData;
import com.ralrilio.entity.RalriLioEntity;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The four tool items the start registers, used by a server player as the game uses them. */
class ToolItemsTest {
    /**
     * Five blocks along z from where the player is placed, at the player's y of 64.
     */
    private static final class_2338 BLOCK = new class_2338(0, 64, 5);

    @TempDir
    Path worldDir;

    private MinecraftServer server;
    private class_3218 world;
    private class_3222 player;

    @BeforeEach
    void joinAWorld() {
        TestStart.ensureStarted();
        server = new MinecraftServer(worldDir, () -> "test");
        world = server.method_30002();
        player = new class_3222(server, world, new GameProfile(UUID.randomUUID(), "Tester"));
        player.method_5808(0.5, 64.0, 0.5, 0.0F, 0.0F);
        world.method_8649(player);
        world.method_8652(BLOCK, class_2246.field_10340.method_9564(), 3);
    }

    /**
     * The hit point is the block's x centre, hitY and the block's own z, so it lies on the block's
     * low-z face; the stack is put in the main hand and then taken back from the hand, so a stack
     * that an earlier call changed, like the stamp, is the one used.
     */
    private void useOnBlock(class_1799 stack, class_2338 pos, double hitY) {
        player.method_6122(class_1268.field_5808, stack);
        class_1838 context = new class_1838(player, class_1268.field_5808,
                new class_3965(new class_243(pos.method_10263() + 0.5, hitY, pos.method_10260()), class_2350.field_11043, pos, false));
        player.method_5998(class_1268.field_5808).method_7981(context);
    }

    /**
     * Collects each RalriLioEntity in the order the world iterates them; tests that pick an NPC by
     * index depend on that order.
     */
    private List<RalriLioEntity> npcs() {
        List<RalriLioEntity> npcs = new ArrayList<>();
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof RalriLioEntity npc) {
                npcs.add(npc);
            }
        }
        return npcs;
    }

    @Test
    void hammerUsedOnABlockStepsItsOverlayStage() {
        useOnBlock(new class_1799(RalriLioMod.HAMMER), BLOCK, 64.5);
        // The first use on an unmarked block gives stage 9, and each further use gives one less,
        // so the second use gives 8.
        assertEquals(9, HammerOverlayState.get(world).get(BLOCK).stage());

        useOnBlock(new class_1799(RalriLioMod.HAMMER), BLOCK, 64.5);
        assertEquals(8, HammerOverlayState.get(world).get(BLOCK).stage());
    }

    @Test
    void hammerSteppedPastTheFirstStageClearsTheOverlay() {
        // Ten uses take the stage from 9 after the first down to 0 after the tenth.
        for (int use = 0; use < 10; use++) {
            useOnBlock(new class_1799(RalriLioMod.HAMMER), BLOCK, 64.5);
        }
        assertEquals(0, HammerOverlayState.get(world).get(BLOCK).stage());

        // An eleventh use, past stage 0, is expected to remove the entry rather than go below 0.
        useOnBlock(new class_1799(RalriLioMod.HAMMER), BLOCK, 64.5);

        assertNull(HammerOverlayState.get(world).get(BLOCK));
    }

    @Test
    void theServerTickDropsTheOverlayOfABlockThatIsGone() {
        useOnBlock(new class_1799(RalriLioMod.HAMMER), BLOCK, 64.5);
        // The block is replaced with the same state the block NPC test expects after a conversion,
        // so BLOCK no longer holds the block the hammer marked.
        world.method_8652(BLOCK, class_2246.field_10124.method_9564(), 3);

        // A single server tick, given a callback that always returns true, must notice the changed
        // block and drop its overlay entry.
        server.method_3748(() -> true);

        assertNull(HammerOverlayState.get(world).get(BLOCK));
    }

    @Test
    void teleporterMovesThePlayerToTheBlockItLooksAt() {
        // A column three blocks high, at y 64 to 66, at the same x and z as BLOCK.
        for (int y = 64; y <= 66; y++) {
            world.method_8652(new class_2338(0, y, 5), class_2246.field_10340.method_9564(), 3);
        }

        RalriLioMod.TELEPORTER.method_7836(world, player, class_1268.field_5808);

        // z of 5.0 is the near face of the column, which spans z 5 to 6, and x stays at the
        // player's 0.5.
        assertEquals(5.0, player.method_23321(), 1.0E-9);
        assertEquals(0.5, player.method_23317(), 1.0E-9);
    }

    @Test
    void teleporterMovesThePlayerToAnEntityTwentyBlocksAway() {
        RalriLioEntity npc = RalriLioMod.MOB_NPC_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
        // The NPC stands at z 20.5, twenty blocks along z from the player's 0.5.
        npc.method_5808(0.5, 64.0, 20.5, 0.0F, 0.0F);
        world.method_8649(npc);

        RalriLioMod.TELEPORTER.method_7836(world, player, class_1268.field_5808);

        // One block of difference is allowed, so the player has to end near the NPC, not exactly
        // on its z.
        assertEquals(npc.method_23321(), player.method_23321(), 1.0);
    }

    @Test
    void stampCopiesAnNpcAndPastesItOnABlock() {
        RalriLioEntity npc = RalriLioMod.MOB_NPC_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
        // The source gets an entity model that differs from the default, so the model can show
        // that the paste is a copy.
        npc.setData(npc.getData().withModel(new ModelData(ModelData.ENTITY_TYPE, "minecraft:zombie", ModelData.DEFAULT_PLAYER_MODEL)));
        npc.method_5808(2.5, 64.0, 0.5, 0.0F, 0.0F);
        world.method_8649(npc);
        class_1799 stamp = new class_1799(RalriLioMod.NPC_STAMP);

        // method_7847 is called with the NPC, so the stamp copies it into this stack; the same
        // stack is then used on a block to paste.
        RalriLioMod.NPC_STAMP.method_7847(stamp, player, npc, class_1268.field_5808);
        // The stamp is used on the block at (10, 63, 10) with a hit at y 64, its top face, and the
        // paste is expected at the top centre, (10.5, 64.0, 10.5).
        useOnBlock(stamp, new class_2338(10, 63, 10), 64.0);

        // Index 1 is taken as the paste, on the expectation that the world lists the source NPC
        // first.
        RalriLioEntity pasted = npcs().get(1);
        assertEquals(npc.getData().model(), pasted.getData().model());
        assertEquals(new class_243(10.5, 64.0, 10.5), new class_243(pasted.method_23317(), pasted.method_23318(), pasted.method_23321()));
    }

    @Test
    void blockNpcConvertsTheBlockIntoAnNpc() {
        // After the use on BLOCK, the world's only NPC is expected to carry a block model, and
        // BLOCK is expected to hold the same state the tick test uses to remove a block.
        useOnBlock(new class_1799(RalriLioMod.BLOCK_NPC), BLOCK, 64.5);

        RalriLioEntity npc = npcs().get(0);
        assertEquals(ModelData.BLOCK_TYPE, npc.getData().model().type());
        assertEquals(class_2246.field_10124, world.method_8320(BLOCK).method_26204());
    }
}
