/*
 * Sends payloads from the client side with ClientPlayNetworking.send and checks what the server's
 * receivers did in the world that TestStart.serverWorld returns. received swaps the client's
 * handler for one payload type with a handler that collects what arrives, and it remembers the
 * handler it replaced. restoreClientReceivers puts those handlers back after each test. added
 * compares the world's NPCs before and after a send to find the ones the payload created, so NPCs
 * already in the world do not count. spawnNpc uses added with a SpawnNpcPayload at y 64.
 */
package com.ralrilio.server;

import com.ralrilio.RalriLioMod;
import com.ralrilio.TestStart;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.ConvertBlockNpcPayload;
import com.ralrilio.network.ConvertStructureNpcPayload;
import com.ralrilio.network.DuplicateInPlacePayload;
import com.ralrilio.network.EditOperationPayload;
import com.ralrilio.network.DuplicateInPlaceResultPayload;
import com.ralrilio.network.EditorHistoryApplyPayload;
import com.ralrilio.network.EditorHistoryApplyResultPayload;
import com.ralrilio.network.EditorHistoryRecordedPayload;
import com.ralrilio.network.FreezeNpcPayload;
import com.ralrilio.network.FrozenNpcIndexSyncPayload;
import com.ralrilio.network.SetNametagPayload;
import com.ralrilio.network.SetPositionPayload;
import com.ralrilio.network.SpawnNpcPayload;
import com.ralrilio.network.SpawnPresetPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_8710;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server's receivers, each reached as the client reaches it: a payload through the registered receiver. */
class ServerReceiversTest {
    private class_3218 world;
    /**
     * Maps each payload type id that received has touched to the client handler that was there
     * first, or to null when there was none.
     */
    private final Map<class_2960, ClientPlayNetworking.PlayPayloadHandler<?>> replacedReceivers = new HashMap<>();

    @BeforeEach
    void join() {
        TestStart.ensureStarted();
        world = TestStart.serverWorld();
    }

    @AfterEach
    void restoreClientReceivers() {
        replacedReceivers.forEach((id, handler) -> {
            // A null entry means the type had no client receiver before, so the capture is removed
            // instead of being left in place.
            if (handler != null) {
                PayloadTransport.CLIENT_RECEIVERS.put(id, handler);
            } else {
                PayloadTransport.CLIENT_RECEIVERS.remove(id);
            }
        });
    }

    /** What the client receives of this payload type from now on. */
    private <T extends class_8710> List<T> received(class_8710.class_9154<T> type) {
        List<T> received = new ArrayList<>();
        ClientPlayNetworking.PlayPayloadHandler<T> capture = (payload, context) -> received.add(payload);
        // putIfAbsent keeps the first original handler when a test captures the same type twice,
        // so the restore never puts a capture back.
        replacedReceivers.putIfAbsent(type.id(), PayloadTransport.CLIENT_RECEIVERS.get(type.id()));
        PayloadTransport.CLIENT_RECEIVERS.put(type.id(), capture);
        return received;
    }

    private static void send(class_8710 payload) {
        // The asserts that follow each call expect the server receiver to have run by the time
        // this returns.
        ClientPlayNetworking.send(payload);
    }

    private Set<RalriLioEntity> npcs() {
        Set<RalriLioEntity> npcs = new HashSet<>();
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof RalriLioEntity npc) {
                npcs.add(npc);
            }
        }
        return npcs;
    }

    /** The NPCs that the payload adds to the world. */
    private Set<RalriLioEntity> added(class_8710 payload) {
        Set<RalriLioEntity> before = npcs();
        send(payload);
        Set<RalriLioEntity> added = npcs();
        // Removing the earlier set leaves only the NPCs this send added.
        added.removeAll(before);
        return added;
    }

    private RalriLioEntity spawnNpc(double x, double z) {
        // The spawn is expected to add exactly one NPC; on an empty set, next throws
        // NoSuchElementException.
        return added(new SpawnNpcPayload(x, 64.0, z, 0.0F)).iterator().next();
    }

    @Test
    void aSpawnPayloadCreatesAnNpcWithTheSentModel() {
        RalriLioData zombie = RalriLioData.DEFAULT.withModel(new ModelData(ModelData.ENTITY_TYPE, "minecraft:zombie", ModelData.DEFAULT_PLAYER_MODEL));
        // The preset's data travels as the string form of its NBT, which is built with the world's
        // method_30349 result.
        RalriLioEntity npc = added(new SpawnPresetPayload(4.5, 65.0, -2.5, 90.0F, zombie.toNbt(world.method_30349()).toString())).iterator().next();

        assertEquals("minecraft:zombie", npc.getData().model().entityId());
        assertEquals(RalriLioMod.MOB_NPC_ENTITY_TYPE, npc.method_5864());
        assertEquals(4.5, npc.method_23317());
        assertEquals(65.0, npc.method_23318());
    }

    @Test
    void aPositionEditMovesTheNpcAndUndoPutsItBack() {
        RalriLioEntity npc = spawnNpc(1.5, 1.5);
        List<EditorHistoryRecordedPayload> recorded = received(EditorHistoryRecordedPayload.ID);

        // With the fourth flag false, the coordinates are absolute, giving x 8 and y 70, unlike
        // the offsets in the drag test; the fifth flag true makes the edit recorded.
        send(new SetPositionPayload(List.of(npc.method_5667()), 8.0, 70.0, -4.0, false, true));
        assertEquals(8.0, npc.method_23317());
        assertEquals(70.0, npc.method_23318());

        // The newest recorded entry is taken as the move and is undone with byte 0.
        EditorHistoryRecordedPayload move = recorded.get(recorded.size() - 1);
        send(new EditorHistoryApplyPayload(move.scope(), move.npcId(), move.actionId(), (byte) 0));
        // After the undo, the NPC is looked up again by its id.
        RalriLioEntity restored = (RalriLioEntity) world.method_66347(npc.method_5667());
        assertEquals(1.5, restored.method_23317());
        assertEquals(64.0, restored.method_23318());
        assertEquals(1.5, restored.method_23321());
    }

    @Test
    void aFreezePayloadTurnsTheNpcIntoAFrozenBlockAndTheIndexReachesTheClient() {
        RalriLioEntity npc = spawnNpc(3.5, 3.5);
        List<FrozenNpcIndexSyncPayload> index = received(FrozenNpcIndexSyncPayload.ID);

        send(new FreezeNpcPayload(List.of(npc.method_5667())));

        // The NPC at (3.5, 3.5) is expected to freeze into the block at (3, 64, 3), the block that
        // holds its x and z at y 64.
        class_2338 pos = new class_2338(3, 64, 3);
        FrozenNpcBlockEntity frozen = assertInstanceOf(FrozenNpcBlockEntity.class, world.method_8321(pos));
        assertEquals(npc.method_5667(), frozen.getNpcId());
        assertNull(world.method_66347(npc.method_5667()));
        // The last index sync the client received must list the frozen block.
        assertTrue(index.get(index.size() - 1).positions().contains(pos));
    }

    @Test
    void aDuplicateInPlaceRequestCreatesTheCopiesAndAnswersWithTheirIds() {
        RalriLioEntity first = spawnNpc(1.5, 1.5);
        RalriLioEntity second = spawnNpc(5.5, 1.5);
        List<DuplicateInPlaceResultPayload> results = received(DuplicateInPlaceResultPayload.ID);
        UUID request = UUID.randomUUID();

        // The ids are sent as second then first, with second as the primary, and the answer's
        // first created id must be the primary, so the created ids follow the request's order.
        Set<RalriLioEntity> copies = added(new DuplicateInPlacePayload(request, List.of(second.method_5667(), first.method_5667()), second.method_5667()));

        DuplicateInPlaceResultPayload result = results.get(0);
        assertEquals(request, result.requestId());
        assertEquals(2, result.createdIds().size());
        assertEquals(result.createdIds().get(0), result.primaryCreatedId());
        RalriLioEntity copy = (RalriLioEntity) world.method_66347(result.primaryCreatedId());
        assertNotEquals(second.method_5667(), copy.method_5667());
        // The copy has a new id but matches second on method_73189.
        assertEquals(second.method_73189(), copy.method_73189());
        assertEquals(2, copies.size());
    }

    @Test
    void anEditNamingAnUnknownNpcChangesNothing() {
        RalriLioEntity npc = spawnNpc(1.5, 1.5);
        RalriLioData before = npc.getData();
        List<EditorHistoryRecordedPayload> recorded = received(EditorHistoryRecordedPayload.ID);

        // Both payloads name random ids that no NPC has, so the nametag and position must not
        // change and no history entry may be sent.
        send(new SetNametagPayload(List.of(UUID.randomUUID()), "Ghost"));
        send(new SetPositionPayload(List.of(UUID.randomUUID()), 9.0, 9.0, 9.0, false, true));

        assertEquals(before, npc.getData());
        assertEquals(1.5, npc.method_23317());
        assertTrue(recorded.isEmpty());
    }

    @Test
    void aDragIsOneHistoryEntryThatUndoesToWhereItStarted() {
        RalriLioEntity npc = spawnNpc(1.5, 1.5);
        List<EditorHistoryRecordedPayload> recorded = received(EditorHistoryRecordedPayload.ID);
        List<EditorHistoryApplyResultPayload> results = received(EditorHistoryApplyResultPayload.ID);

        // With the fourth flag true, the values are offsets: 1.0, 1.0 and 0.0 take x from 1.5 to
        // 2.5, 3.5 and 3.5. Only the last payload, with the fifth flag true, records, which gives
        // one entry.
        send(new SetPositionPayload(List.of(npc.method_5667()), 1.0, 0.0, 0.0, true, false));
        send(new SetPositionPayload(List.of(npc.method_5667()), 1.0, 0.0, 0.0, true, false));
        send(new SetPositionPayload(List.of(npc.method_5667()), 0.0, 0.0, 0.0, true, true));
        assertEquals(3.5, npc.method_23317());
        assertEquals(1, recorded.size());

        EditorHistoryRecordedPayload drag = recorded.get(0);
        send(new EditorHistoryApplyPayload(drag.scope(), drag.npcId(), drag.actionId(), (byte) 0));
        // results collects answers in order, so index 0 is the answer to the first undo.
        assertTrue(results.get(0).applied());
        assertEquals(1.5, ((RalriLioEntity) world.method_66347(npc.method_5667())).method_23317());
        // The entry has moved to the redo side, so undoing it again is refused.
        send(new EditorHistoryApplyPayload(drag.scope(), drag.npcId(), drag.actionId(), (byte) 0));
        assertFalse(results.get(1).applied());
    }

    @Test
    void gizmoEditsMoveTheModelInBlocksAndWrapAPartsTurn() {
        RalriLioEntity npc = spawnNpc(1.5, 1.5);

        // The first edit moves the model 0.5 blocks, which is stored as 8.0, sixteen per block.
        // The second turns the head by 190 degrees about y, which is stored wrapped as 190 − 360 =
        // −170.
        send(new EditOperationPayload(npc.method_5628(), (byte) 0, "", (byte) 0, (byte) 0, 0.5, 0.0, 0.0, 0, 0, 0, 0, 0, 0, 1, 1, 1, true));
        send(new EditOperationPayload(npc.method_5628(), (byte) 1, "head", (byte) 1, (byte) 1, 0.0, 190.0, 0.0, 0, 0, 0, 0, 0, 0, 1, 1, 1, true));

        assertEquals(8.0, npc.getData().transform().pos().x());
        assertEquals(-170.0F, npc.getData().pose().parts().head().rot().y());
    }

    @Test
    void aDuplicateOfAnUnknownSourceAnswersAFailureAndCopiesNothing() {
        RalriLioEntity npc = spawnNpc(1.5, 1.5);
        List<DuplicateInPlaceResultPayload> results = received(DuplicateInPlaceResultPayload.ID);

        // One id is known and one is random, and the answer must be a failure with no NPC added,
        // not even a copy of the known one.
        Set<RalriLioEntity> copies = added(new DuplicateInPlacePayload(UUID.randomUUID(), List.of(npc.method_5667(), UUID.randomUUID()), npc.method_5667()));

        assertFalse(results.get(0).succeeded());
        assertTrue(copies.isEmpty());
    }

    @Test
    void undoingAFreezeBringsTheNpcBackAndClearsItsBlock() {
        RalriLioEntity npc = spawnNpc(-6.5, 6.5);
        List<EditorHistoryRecordedPayload> recorded = received(EditorHistoryRecordedPayload.ID);
        // The NPC at (-6.5, 6.5) freezes into block (-7, 64, 6), since -6.5 rounds down to -7.
        send(new FreezeNpcPayload(List.of(npc.method_5667())));

        EditorHistoryRecordedPayload freeze = recorded.get(0);
        send(new EditorHistoryApplyPayload(freeze.scope(), freeze.npcId(), freeze.actionId(), (byte) 0));

        // After the undo, that block holds no block entity and the NPC is back at x -6.5.
        assertNull(world.method_8321(new class_2338(-7, 64, 6)));
        assertEquals(-6.5, world.method_66347(npc.method_5667()).method_23317());
    }

    @Test
    void blocksConvertedPastTheNineHundredAndNinetyNinthGetNamesOfTheirOwn() {
        List<class_2338> positions = new ArrayList<>();
        // The 1001 positions form a grid ten wide along x from i % 10, with z from 100 to 200 from
        // i / 10; for example, i = 1000 gives (100, 80, 200).
        for (int i = 0; i < 1001; i++) {
            class_2338 pos = new class_2338(100 + i % 10, 80, 100 + i / 10);
            world.method_8501(pos, class_2246.field_10340.method_9564());
            positions.add(pos);
        }

        Set<RalriLioEntity> created = added(new ConvertBlockNpcPayload(positions, true));
        Set<String> names = new HashSet<>();
        created.forEach(npc -> names.add(npc.getData().visualModifiers().autoName()));
        created.forEach(class_1297::method_31472);

        assertEquals(1001, created.size());
        // 1001 distinct automatic names show that names stay unique past the 999th.
        assertEquals(1001, names.size());
    }

    @Test
    void aStructureRequestThatANewOneFollowsIsDroppedUnfinished() {
        class_2338 first = new class_2338(120, 80, 120);
        class_2338 second = new class_2338(122, 80, 120);
        world.method_8501(first, class_2246.field_10340.method_9564());
        world.method_8501(second, class_2246.field_10340.method_9564());
        UUID unfinished = UUID.randomUUID();

        // The first request announces two parts, with index 0 of 2 under the id unfinished, and
        // sends only its first part.
        send(new ConvertStructureNpcPayload(unfinished, 0, 2, List.of(first), false));
        // A new request with a fresh id and index 0 of 1 completes at once and adds one NPC.
        assertEquals(1, added(new ConvertStructureNpcPayload(UUID.randomUUID(), 0, 1, List.of(second), false)).size());
        // The second part of the first request then adds nothing, since the newer request has
        // dropped it.
        assertTrue(added(new ConvertStructureNpcPayload(unfinished, 1, 2, List.of(first), false)).isEmpty());
    }
}
