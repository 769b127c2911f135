/*
 * Runs /ralrilio commands as a player would send them. joinAWorld makes a server world in a
 * temporary folder, adds a player at (0.5, 64, 0.5) and wraps the player in a server play
 * connection, and type hands a command packet to that connection. npcAt places player NPCs along x
 * at the player's y and z, so an NPC's distance from the player is its x minus 0.5; the
 * nearest-NPC and range tests rely on this. Results are read from the NPCs' equipment, data and
 * persistent data.
 */
package com.ralrilio.server;

import com.mojang.authlib.GameProfile;
import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.EditorHistoryApplyPayload;
import com.ralrilio.network.EditorHistoryRecordedPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2535;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3730;
import net.minecraft.class_7472;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /ralrilio server commands, typed by a player and run by the command manager the server made. */
class ServerCommandsTest {
    @TempDir
    Path worldDir;

    private class_3218 world;
    private class_3222 player;
    private class_3244 connection;

    @BeforeEach
    void joinAWorld() {
        TestStart.ensureStarted();
        MinecraftServer server = new MinecraftServer(worldDir, () -> "test");
        world = server.method_30002();
        player = new class_3222(server, world, new GameProfile(UUID.randomUUID(), "Tester"));
        player.method_5808(0.5, 64.0, 0.5, 0.0F, 0.0F);
        world.method_8649(player);
        // The connection is built on a class_2535 made with null, so commands reach the server
        // only through type.
        connection = new class_3244(server, new class_2535(null), player);
    }

    /**
     * The command text is written without a leading slash, as every command in these tests is.
     */
    private void type(String command) {
        connection.receive(new class_7472(command));
    }

    private RalriLioEntity npcAt(double x) {
        RalriLioEntity npc = RalriLioMod.PLAYER_NPC_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
        npc.method_5808(x, 64.0, 0.5, 0.0F, 0.0F);
        world.method_8649(npc);
        return npc;
    }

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
    void armorFullDressesTheNearestNpc() {
        // near is 2 blocks from the player and far is 10, so only near should count as the nearest
        // NPC.
        RalriLioEntity near = npcAt(2.5);
        RalriLioEntity far = npcAt(10.5);

        type("ralrilio armor full");

        // Each of the four slots is checked for its piece of the full set, and the head item is
        // also checked in the NPC's data, since the test expects the command to set both the worn
        // item and the stored equipment.
        assertEquals(class_1802.field_8743, near.method_6118(class_1304.field_6169).method_7909());
        assertEquals(class_1802.field_8523, near.method_6118(class_1304.field_6174).method_7909());
        assertEquals(class_1802.field_8396, near.method_6118(class_1304.field_6172).method_7909());
        assertEquals(class_1802.field_8660, near.method_6118(class_1304.field_6166).method_7909());
        assertEquals(class_1802.field_8743, near.getData().equipment().head().item().method_7909());
        // far keeps an empty head slot, which shows the command changed only one NPC.
        assertTrue(far.method_6118(class_1304.field_6169).method_7960());
    }

    @Test
    void aDressingIsUndoneThroughTheHistoryPayload() {
        RalriLioEntity npc = npcAt(2.5);
        List<EditorHistoryRecordedPayload> recorded = new ArrayList<>();
        // The client receiver for the recorded-history payload is swapped for one that keeps every
        // payload; put returns the handler it replaced, or null if there was none.
        ClientPlayNetworking.PlayPayloadHandler<?> clientReceiver = PayloadTransport.CLIENT_RECEIVERS.put(EditorHistoryRecordedPayload.ID.id(),
                (ClientPlayNetworking.PlayPayloadHandler<EditorHistoryRecordedPayload>) (payload, context) -> recorded.add(payload));
        try {
            type("ralrilio armor helmet");
        } finally {
            PayloadTransport.CLIENT_RECEIVERS.remove(EditorHistoryRecordedPayload.ID.id());
            if (clientReceiver != null) {
                PayloadTransport.CLIENT_RECEIVERS.put(EditorHistoryRecordedPayload.ID.id(), clientReceiver);
            }
        }
        assertEquals(class_1802.field_8743, npc.method_6118(class_1304.field_6169).method_7909());

        EditorHistoryRecordedPayload armor = recorded.get(0);
        // The request repeats the scope, NPC id and action id from the recorded payload, and its
        // final byte is 0, the value these tests send to undo.
        PayloadTransport.toServer(player, new EditorHistoryApplyPayload(armor.scope(), armor.npcId(), armor.actionId(), (byte) 0));

        assertTrue(npc.method_6118(class_1304.field_6169).method_7960());
    }

    @Test
    void spawnCreatesAnNpcWithTheEntityModelAtThePlayer() {
        type("ralrilio spawn minecraft:zombie");

        RalriLioEntity npc = npcs().get(0);
        // The NPC is expected to keep the default player model, to be of the mob NPC type rather
        // than the player NPC type npcAt uses, and to stand at the player's y of 64.
        assertEquals(new ModelData(ModelData.ENTITY_TYPE, "minecraft:zombie", ModelData.DEFAULT_PLAYER_MODEL), npc.getData().model());
        assertEquals(RalriLioMod.MOB_NPC_ENTITY_TYPE, npc.method_5864());
        assertEquals(64.0, npc.method_23318());
    }

    @Test
    void holdPutsAKnownItemInTheHandAndRefusesAnUnknownOne() {
        RalriLioEntity npc = npcAt(2.5);

        type("ralrilio hold main minecraft:iron_sword");
        // The second command names an item that does not exist, so the sword from the first
        // command must stay in the main hand.
        type("ralrilio hold main minecraft:no_such_item");

        assertEquals(class_1802.field_8371, npc.method_6047().method_7909());
        // unhold on the same hand is expected to empty it again.
        type("ralrilio unhold main");
        assertTrue(npc.method_6047().method_7960());
    }

    @Test
    void elytraWithAPercentOpensItsWingsAndClearTakesItOff() {
        RalriLioEntity npc = npcAt(2.5);

        type("ralrilio elytra 50.0");

        assertEquals(class_1802.field_8833, npc.method_6118(class_1304.field_6174).method_7909());
        assertEquals(50.0F, npc.getElytraStagePercent());
        // The 50.0 percent is expected both on the entity and in its persistent data, read there
        // through resolveElytraStagePercent.
        assertEquals(50.0F, RalriLioEntity.resolveElytraStagePercent(npc.getPersistentData()));

        type("ralrilio elytra clear");

        assertTrue(npc.method_6118(class_1304.field_6174).method_7960());
    }

    @Test
    void anNpcBeyondThirtyBlocksIsLeftAlone() {
        // At x 40.5 the NPC is 40 blocks from the player, beyond the thirty blocks the test name
        // sets, so neither its data nor its main hand may change.
        RalriLioEntity npc = npcAt(40.5);
        RalriLioData before = npc.getData();

        type("ralrilio customitem main swords/blade");

        assertEquals(before, npc.getData());
        assertTrue(npc.method_6047().method_7960());
    }
}
