package com.ralrilio;

import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.data.HammerOverlayState;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.AttachNpcPayload;
import com.ralrilio.network.DetachNpcPayload;
import com.ralrilio.network.FreezeNpcPayload;
import com.ralrilio.network.SpawnNpcPayload;
import com.ralrilio.network.UpdateFrozenBlockGravityPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * What the stand-in game does between the mod's parts, as the start runs it: a right click through
 * the client's interaction manager reaches the server's item use, the client's world learns of an
 * entity before a payload that names it, riding reaches the client, and block entities tick.
 * Each test works away from the player's spawn, so NPCs "nearest the player" elsewhere stay so.
 */
class StandInGameTest {
    private final class_310 client = TestStart.ensureStarted();

    @AfterEach
    void emptyTheHandAndCloseTheScreen() {
        TestStart.serverPlayer().method_6122(class_1268.field_5808, class_1799.field_8037);
        client.method_1507(null);
        TestStart.type("");
    }

    @Test
    void hammerRightClickedOnABlockStepsItsOverlay() {
        class_2338 pos = new class_2338(40, 63, 0);
        TestStart.serverWorld().method_8501(pos, class_2246.field_10340.method_9564());
        hold(RalriLioMod.HAMMER);

        rightClick(pos);
        assertEquals(9, HammerOverlayState.get(TestStart.serverWorld()).get(pos).stage());
        rightClick(pos);
        assertEquals(8, HammerOverlayState.get(TestStart.serverWorld()).get(pos).stage());
    }

    @Test
    void blockNpcItemOpensTheEditorOnTheNpcItMade() {
        class_2338 pos = new class_2338(50, 64, 0);
        TestStart.serverWorld().method_8501(pos, class_2246.field_10340.method_9564());
        hold(RalriLioMod.BLOCK_NPC);

        rightClick(pos);

        RalriLioEntity made = npcsAround(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5).getFirst();
        assertInstanceOf(RalriLioEditorScreen.class, client.field_1755);
        assertEquals(made.method_5667(), RalriLioEditorState.getSelection().getSelectedNpcId());
    }

    @Test
    void frozenNpcWithGravityComesToRestOnTheFloor() {
        TestStart.serverWorld().method_8501(new class_2338(70, 60, 0), class_2246.field_10340.method_9564());
        RalriLioEntity npc = spawnNpc(70.5, 70.0, 0.5);
        ClientPlayNetworking.send(new FreezeNpcPayload(List.of(npc.method_5667())));
        ClientPlayNetworking.send(new UpdateFrozenBlockGravityPayload(List.of(new class_2338(70, 70, 0)), true));

        TestStart.type("");

        assertInstanceOf(FrozenNpcBlockEntity.class, TestStart.serverWorld().method_8321(new class_2338(70, 61, 0)));
        assertNull(TestStart.serverWorld().method_8321(new class_2338(70, 70, 0)));
    }

    @Test
    void ridingReachesTheClientWorld() {
        RalriLioEntity rider = spawnNpc(80.5, 64.0, 0.5);
        RalriLioEntity vehicle = spawnNpc(84.5, 64.0, 0.5);

        ClientPlayNetworking.send(new AttachNpcPayload(rider.method_5667(), vehicle.method_5667()));
        TestStart.type("");
        class_1297 shownRider = client.field_1687.method_66347(rider.method_5667());
        assertSame(client.field_1687.method_66347(vehicle.method_5667()), shownRider.method_5854());

        ClientPlayNetworking.send(new DetachNpcPayload(rider.method_5667()));
        TestStart.type("");
        assertNull(shownRider.method_5854());
    }

    /** The server gives the player the item (as /give does); the client's hand follows. */
    private static void hold(class_1792 item) {
        TestStart.serverPlayer().method_6122(class_1268.field_5808, new class_1799(item));
        TestStart.type("");
    }

    /** A right click on the top of the block, through the client's interaction manager. */
    private void rightClick(class_2338 pos) {
        class_3965 hit = new class_3965(new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5),
                class_2350.field_11036, pos, false);
        client.field_1761.method_2896(client.field_1724, class_1268.field_5808, hit);
    }

    /** An NPC spawned as the wand spawns one, on the server. */
    private static RalriLioEntity spawnNpc(double x, double y, double z) {
        ClientPlayNetworking.send(new SpawnNpcPayload(x, y, z, 0.0F));
        return npcsAround(x, y, z).getFirst();
    }

    private static List<RalriLioEntity> npcsAround(double x, double y, double z) {
        return TestStart.serverWorld().method_8390(RalriLioEntity.class, new class_238(x - 1, y - 1, z - 1, x + 1, y + 2, z + 1), npc -> true);
    }
}
