/*
 * Keeps per-player undo and redo history for editor changes on the server and replays it on
 * request. Each record variant captures snapshots of NPCs, cameras, frozen NPC blocks, frozen
 * previews or plain blocks before and after running a caller's mutation. buildAction diffs the two
 * into an action holding only changed entries. That action is pushed onto the player's undo stack,
 * the redo stack is cleared and the client receives the action id. apply checks that the requested
 * id is on top of the right stack, replays the stored state with APPLYING set, then moves the
 * action to the opposite stack.
 */
package com.ralrilio.history;

import com.ralrilio.RalriLioMod;
import com.ralrilio.data.CameraRegistryState;
import com.ralrilio.data.CameraState;
import com.ralrilio.data.CrowdMetadata;
import com.ralrilio.data.CrowdRegistryState;
import com.ralrilio.data.FrozenBlockPreviewState;
import com.ralrilio.data.FrozenNpcRegistryState;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.CameraEntity;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.CameraSyncPayload;
import com.ralrilio.network.EditorHistoryApplyPayload;
import com.ralrilio.network.EditorHistoryApplyResultPayload;
import com.ralrilio.network.EditorHistoryConstants;
import com.ralrilio.network.EditorHistoryRecordedPayload;
import com.ralrilio.util.RalriLioPerf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_11352;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8942;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder: the private constructor prevents instances, and all history state lives in
 * the static SESSIONS map and the APPLYING thread-local.
 */
public final class EditorHistoryServer {
    /**
     * push trims each undo or redo deque back to this many entries by dropping from the tail,
     * which holds the oldest action.
     */
    private static final int MAX_STACK_SIZE = 100;
    /**
     * Caps both the selected NPC id list and the NPC position list sent after an apply. With 600
     * NPC snapshots, only the first 512 in map order are sent.
     */
    private static final int MAX_SELECTION_RESTORE_IDS = 512;
    /**
     * One Session per player UUID. session() creates it lazily on the first recorded action, while
     * apply() only reads it, so a player with no recorded action gets "No history session.". clear
     * and clearAll drop entries.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    // Set while undo/redo is being applied so the resulting changes are not recorded again.
    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);

    private EditorHistoryServer() {
    }

    /**
     * Chooses the scope buildAction may give an action. NPC_IF_SINGLE yields a single-NPC scope
     * only when exactly one NPC changed and nothing else did. GLOBAL always leaves the scope
     * global.
     */
    public enum ScopePreference {
        NPC_IF_SINGLE,
        GLOBAL
    }

    /**
     * Carries the full capture taken by beginDeferred until finishDeferred takes the "after"
     * capture. The stored playerId makes finishDeferred ignore the record when another player
     * passes it in.
     */
    public static final class DeferredRecord {
        private final UUID playerId;
        private final String label;
        private final ScopePreference preference;
        private final HistorySnapshots before;

        private DeferredRecord(UUID playerId, String label, ScopePreference preference, HistorySnapshots before) {
            this.playerId = playerId;
            this.label = label;
            this.preference = preference;
            this.before = before;
        }
    }

    /**
     * Unlike DeferredRecord, starts with empty snapshots and grows them across several
     * recordDeferredFrozenPreviewTargets batches. That is why before and after are mutable.
     * finishDeferredFrozenPreviewTargets turns the accumulated pair into one action.
     */
    public static final class DeferredFrozenPreviewRecord {
        private final UUID playerId;
        private final String label;
        private HistorySnapshots before;
        private HistorySnapshots after;

        private DeferredFrozenPreviewRecord(UUID playerId, String label) {
            this.playerId = playerId;
            this.label = label;
            this.before = emptySnapshots();
            this.after = emptySnapshots();
        }
    }

    /**
     * One crowd change that is stored on an action and handed to
     * CrowdRegistryState.appendOperation field by field when the action is undone or redone. An
     * entry with a null worldId, null crowdId, or null or blank type is dropped both when the
     * action is built and when it is applied.
     */
    public record CrowdHistoryOperation(
            class_2960 worldId,
            UUID crowdId,
            String type,
            double a,
            double b,
            double c,
            String payload
    ) {
    }

    /**
     * Runs the mutation between two full-server captures and records the difference as one action.
     * A null mutation does nothing. A null player, an active undo/redo, or a missing server runs
     * the mutation without recording. capture fills no block map, so plain block changes made by
     * the mutation are not part of the action.
     */
    public static void record(class_3222 player, String label, ScopePreference preference, Runnable mutation) {
        if (mutation == null) {
            return;
        }
        if (player == null || APPLYING.get()) {
            mutation.run();
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            mutation.run();
            return;
        }
        // Captures must bracket the mutation in this order. Capturing after it would give
        // identical before and after maps, and buildAction would then report no change.
        long totalStart = RalriLioPerf.start();
        HistorySnapshots before = capture(server);
        runTimedMutation(mutation, label, "global");
        HistorySnapshots after = capture(server);
        // When nothing differs, recordAction pushes nothing and leaves the redo stack as it was.
        recordAction(player, label, preference, before, after);
        RalriLioPerf.log("history.record", totalStart, () -> historyDetail(label, "global preference=" + preference));
    }

    /**
     * Adds snapshots of the listed block positions in one world to the full capture, so plain
     * block edits become undoable too. With no world or no positions it falls back to record with
     * GLOBAL, so NPC and camera changes are still recorded.
     */
    public static void recordWithBlockTargets(
            class_3222 player,
            String label,
            class_3218 world,
            List<class_2338> blockPositions,
            Runnable mutation
    ) {
        if (mutation == null) {
            return;
        }
        if (player == null || APPLYING.get()) {
            mutation.run();
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        // When the server is missing, the fallback record call also finds no server and just runs
        // the mutation.
        if (server == null || world == null || blockPositions == null || blockPositions.isEmpty()) {
            record(player, label, ScopePreference.GLOBAL, mutation);
            return;
        }
        long totalStart = RalriLioPerf.start();
        class_2960 worldId = world.method_27983().method_29177();
        // capture fills no block map and captureBlockTargets fills only the block map, so the
        // merge is a plain union of the two.
        HistorySnapshots before = mergeSnapshots(capture(server), captureBlockTargets(server, worldId, blockPositions));
        runTimedMutation(mutation, label, "global+blockTargets targets=" + blockPositions.size());
        HistorySnapshots after = mergeSnapshots(capture(server), captureBlockTargets(server, worldId, blockPositions));
        recordAction(player, label, ScopePreference.GLOBAL, before, after);
        RalriLioPerf.log(
                "history.recordWithBlockTargets",
                totalStart,
                () -> historyDetail(label, "global+blockTargets targets=" + blockPositions.size())
        );
    }

    /**
     * Captures only the listed block positions and preview anchors in one world, without the
     * full-server scan. NPC or camera changes made by the mutation are therefore not recorded.
     * Null lists become empty captures; if both are empty, buildAction sees no change and nothing
     * is recorded, although the mutation still ran.
     */
    public static void recordFrozenPreviewTargets(
            class_3222 player,
            String label,
            class_3218 world,
            List<class_2338> blockPositions,
            List<class_2338> previewAnchors,
            Runnable mutation
    ) {
        if (mutation == null) {
            return;
        }
        if (player == null || APPLYING.get()) {
            mutation.run();
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        // Unlike recordWithBlockTargets, a missing world does not fall back to a global capture;
        // the mutation simply runs unrecorded.
        if (server == null || world == null) {
            mutation.run();
            return;
        }
        long totalStart = RalriLioPerf.start();
        class_2960 worldId = world.method_27983().method_29177();
        HistorySnapshots before = mergeSnapshots(
                captureBlockTargets(server, worldId, blockPositions),
                captureFrozenPreviewTargets(server, worldId, previewAnchors)
        );
        runTimedMutation(
                mutation,
                label,
                "frozenPreview blockTargets=" + (blockPositions != null ? blockPositions.size() : 0)
                        + " anchors=" + (previewAnchors != null ? previewAnchors.size() : 0)
        );
        HistorySnapshots after = mergeSnapshots(
                captureBlockTargets(server, worldId, blockPositions),
                captureFrozenPreviewTargets(server, worldId, previewAnchors)
        );
        recordAction(player, label, ScopePreference.GLOBAL, before, after);
        RalriLioPerf.log(
                "history.recordFrozenPreviewTargets",
                totalStart,
                () -> historyDetail(
                        label,
                        "frozenPreview blockTargets=" + (blockPositions != null ? blockPositions.size() : 0)
                                + " anchors=" + (previewAnchors != null ? previewAnchors.size() : 0)
                )
        );
    }

    /**
     * Starts a multi-batch frozen preview record without capturing anything yet, because each
     * batch captures its own targets. It returns null when recording is off. The record and finish
     * calls treat a null record as "run the mutation unrecorded" or "do nothing".
     */
    public static DeferredFrozenPreviewRecord beginDeferredFrozenPreviewTargets(class_3222 player, String label, class_3218 world) {
        if (player == null || world == null || APPLYING.get()) {
            return null;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            return null;
        }
        return new DeferredFrozenPreviewRecord(player.method_5667(), label);
    }

    /**
     * Runs one batch of a deferred frozen preview edit and folds that batch's targeted
     * before/after captures into the deferred record. It records no action itself. A record
     * created for a different player makes the mutation run without folding anything in.
     */
    public static void recordDeferredFrozenPreviewTargets(
            class_3222 player,
            DeferredFrozenPreviewRecord deferred,
            class_3218 world,
            List<class_2338> blockPositions,
            List<class_2338> previewAnchors,
            Runnable mutation
    ) {
        if (mutation == null) {
            return;
        }
        if (player == null || deferred == null || world == null || APPLYING.get()) {
            mutation.run();
            return;
        }
        if (deferred.playerId != null && !deferred.playerId.equals(player.method_5667())) {
            mutation.run();
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            mutation.run();
            return;
        }
        long totalStart = RalriLioPerf.start();
        class_2960 worldId = world.method_27983().method_29177();
        // Worked example: batch 1 moves anchor P from state a0 to a1, and batch 2 moves P from a1
        // to a2. The before fold keeps a0, because deferred.before is the second argument and
        // overrides beforeBatch. The after fold keeps a2, because afterBatch is second. The
        // resulting action goes from a0 to a2.
        HistorySnapshots beforeBatch = mergeSnapshots(
                captureBlockTargets(server, worldId, blockPositions),
                captureFrozenPreviewTargets(server, worldId, previewAnchors)
        );
        runTimedMutation(
                mutation,
                deferred.label,
                "deferredFrozenPreview blockTargets=" + (blockPositions != null ? blockPositions.size() : 0)
                        + " anchors=" + (previewAnchors != null ? previewAnchors.size() : 0)
        );
        HistorySnapshots afterBatch = mergeSnapshots(
                captureBlockTargets(server, worldId, blockPositions),
                captureFrozenPreviewTargets(server, worldId, previewAnchors)
        );
        // Earlier batches win for "before", later batches win for "after".
        deferred.before = mergeSnapshots(beforeBatch, deferred.before);
        deferred.after = mergeSnapshots(deferred.after, afterBatch);
        RalriLioPerf.log(
                "history.recordDeferredFrozenPreviewTargets",
                totalStart,
                () -> historyDetail(
                        deferred.label,
                        "deferredFrozenPreview blockTargets=" + (blockPositions != null ? blockPositions.size() : 0)
                                + " anchors=" + (previewAnchors != null ? previewAnchors.size() : 0)
                )
        );
    }

    /**
     * Pushes the before/after pair accumulated by all batches as one action. If no batch ran, both
     * sides are still empty, buildAction finds no change and nothing is recorded.
     */
    public static void finishDeferredFrozenPreviewTargets(class_3222 player, DeferredFrozenPreviewRecord deferred) {
        if (player == null || deferred == null || APPLYING.get()) {
            return;
        }
        if (deferred.playerId != null && !deferred.playerId.equals(player.method_5667())) {
            return;
        }
        long start = RalriLioPerf.start();
        recordAction(player, deferred.label, ScopePreference.GLOBAL, deferred.before, deferred.after);
        RalriLioPerf.log("history.finishDeferredFrozenPreviewTargets", start, () -> historyDetail(deferred.label, "deferredFrozenPreview"));
    }

    /**
     * Captures only frozen NPC block state at the listed positions of one world around the
     * mutation. A position that becomes frozen has no "before" entry, so the action stores null
     * there and undo removes the frozen block. With no world or no positions the mutation runs
     * unrecorded, with no global fallback.
     */
    public static void recordFrozenTargets(
            class_3222 player,
            String label,
            class_3218 world,
            List<class_2338> frozenPositions,
            Runnable mutation
    ) {
        if (mutation == null) {
            return;
        }
        if (player == null || APPLYING.get()) {
            mutation.run();
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null || world == null || frozenPositions == null || frozenPositions.isEmpty()) {
            mutation.run();
            return;
        }
        long totalStart = RalriLioPerf.start();
        class_2960 worldId = world.method_27983().method_29177();
        HistorySnapshots before = captureFrozenTargets(server, worldId, frozenPositions);
        runTimedMutation(mutation, label, "frozenTargets targets=" + frozenPositions.size());
        HistorySnapshots after = captureFrozenTargets(server, worldId, frozenPositions);
        recordAction(player, label, ScopePreference.GLOBAL, before, after);
        RalriLioPerf.log("history.recordFrozenTargets", totalStart, () -> historyDetail(label, "frozenTargets targets=" + frozenPositions.size()));
    }

    /**
     * Merges a drag into one history entry. Each step with dragEnd false stores a full capture
     * only on the first step, runs the mutation and records nothing. The dragEnd call uses that
     * stored capture as "before", runs the last mutation and records. For three drag steps and an
     * end, the entry goes from the state before step 1 to the state after the end step.
     */
    public static void recordDragAware(class_3222 player, String label, ScopePreference preference, boolean dragEnd, Runnable mutation) {
        if (mutation == null) {
            return;
        }
        if (player == null || APPLYING.get()) {
            mutation.run();
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            mutation.run();
            return;
        }
        Session session = session(player.method_5667());
        // The draft key holds only the label and preference, so two drags with the same label and
        // preference by one player share one pending draft.
        String key = pendingKey(label, preference);
        PendingDraft pending = session.pendingDrafts.get(key);
        if (!dragEnd) {
            // Keep the state from the first drag step so the whole drag becomes one history entry.
            if (pending == null) {
                session.pendingDrafts.put(key, new PendingDraft(label, preference, capture(server)));
            }
            runTimedMutation(mutation, label, "dragAware end=false pending=" + (pending != null));
            return;
        }
        long totalStart = RalriLioPerf.start();
        // An end call with no pending draft (a drag that is a single step) takes a fresh capture
        // instead, which makes it behave like record.
        HistorySnapshots before = pending != null ? pending.before() : capture(server);
        // The draft is removed before the final mutation runs. If that mutation throws, the
        // exception propagates, nothing is recorded, and the next drag starts a fresh draft.
        session.pendingDrafts.remove(key);
        runTimedMutation(mutation, label, "dragAware end=" + dragEnd + " pending=" + (pending != null));
        HistorySnapshots after = capture(server);
        recordAction(player, label, preference, before, after);
        RalriLioPerf.log("history.recordDragAware", totalStart, () -> historyDetail(label, "dragAware end=" + dragEnd + " pending=" + (pending != null)));
    }

    /**
     * Captures only the listed NPCs, found by UUID in any world, around the mutation, using
     * NPC_IF_SINGLE scope. An NPC the mutation deletes has a "before" snapshot and no "after" one,
     * so redo removes it and undo respawns it. Ids not found in either capture drop out of the
     * action.
     */
    public static void recordNpcTargets(class_3222 player, String label, List<UUID> targetNpcIds, Runnable mutation) {
        if (mutation == null) {
            return;
        }
        if (player == null || APPLYING.get() || targetNpcIds == null || targetNpcIds.isEmpty()) {
            mutation.run();
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            mutation.run();
            return;
        }
        long totalStart = RalriLioPerf.start();
        HistorySnapshots before = captureNpcTargets(server, targetNpcIds);
        runTimedMutation(mutation, label, "npcTargets targets=" + targetNpcIds.size());
        HistorySnapshots after = captureNpcTargets(server, targetNpcIds);
        recordAction(player, label, ScopePreference.NPC_IF_SINGLE, before, after);
        RalriLioPerf.log("history.recordNpcTargets", totalStart, () -> historyDetail(label, "npcTargets targets=" + targetNpcIds.size()));
    }

    /**
     * Records NPCs that the supplier creates. The supplier runs first and returns their ids, and
     * those ids are captured only afterwards with an empty "before". Every created NPC therefore
     * has a null "before" entry, so undo removes it and redo respawns it from its snapshot. The
     * returned list is never null.
     */
    public static List<UUID> recordCreatedNpcTargets(class_3222 player, String label, Supplier<List<UUID>> mutation) {
        if (mutation == null) {
            return List.of();
        }
        if (player == null || APPLYING.get()) {
            List<UUID> result = mutation.get();
            return result != null ? result : List.of();
        }

        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            List<UUID> result = mutation.get();
            return result != null ? result : List.of();
        }

        long totalStart = RalriLioPerf.start();
        // The mutation is a Supplier here, and runTimedMutation takes a Runnable, so the timing is
        // done inline.
        long mutationStart = RalriLioPerf.start();
        List<UUID> created = mutation.get();
        RalriLioPerf.log("history.mutation", mutationStart, () -> historyDetail(label, "createdNpcTargets"));
        if (created == null || created.isEmpty()) {
            RalriLioPerf.log("history.recordCreatedNpcTargets", totalStart, () -> historyDetail(label, "createdNpcTargets targets=0"));
            return List.of();
        }

        // Uses the four-map constructor; the canonical constructor fills the block map with an
        // empty map.
        HistorySnapshots before = new HistorySnapshots(Map.of(), Map.of(), Map.of(), Map.of());
        HistorySnapshots after = captureNpcTargets(server, created);
        recordAction(player, label, ScopePreference.NPC_IF_SINGLE, before, after);
        RalriLioPerf.log("history.recordCreatedNpcTargets", totalStart, () -> historyDetail(label, "createdNpcTargets targets=" + created.size()));
        return created;
    }

    /**
     * Records frozen NPC blocks that already exist, so it takes no mutation. With an empty
     * "before", undo removes each captured block through removeFrozenBlockSnapshot, and redo
     * places it back from its snapshot.
     */
    public static void recordCreatedFrozenTargets(
            class_3222 player,
            String label,
            class_3218 world,
            List<class_2338> frozenPositions
    ) {
        if (player == null || APPLYING.get() || world == null || frozenPositions == null || frozenPositions.isEmpty()) {
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            return;
        }
        long totalStart = RalriLioPerf.start();
        class_2960 worldId = world.method_27983().method_29177();
        HistorySnapshots before = new HistorySnapshots(Map.of(), Map.of(), Map.of(), Map.of());
        HistorySnapshots after = captureFrozenTargets(server, worldId, frozenPositions);
        recordAction(player, label, ScopePreference.GLOBAL, before, after);
        RalriLioPerf.log("history.recordCreatedFrozenTargets", totalStart, () -> historyDetail(label, "createdFrozenTargets targets=" + frozenPositions.size()));
    }

    /**
     * Drag-aware version of recordNpcTargets. Each distinct target set gets its own pending draft,
     * so a drag over one selection becomes one entry holding the targeted NPCs' state from the
     * first drag step.
     */
    public static void recordNpcTargetsDragAware(
            class_3222 player,
            String label,
            List<UUID> targetNpcIds,
            boolean dragEnd,
            Runnable mutation
    ) {
        if (mutation == null) {
            return;
        }
        if (player == null || APPLYING.get() || targetNpcIds == null || targetNpcIds.isEmpty()) {
            mutation.run();
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            mutation.run();
            return;
        }
        Session session = session(player.method_5667());
        // The key lists the deduplicated ids in their first-seen order. Label "Move" with ids [A,
        // B, A] gives "Move|NPC_IF_SINGLE|targets|[A, B]", while [B, A] gives a different key and
        // a different draft.
        String key = pendingKey(label, ScopePreference.NPC_IF_SINGLE) + "|targets|" + String.valueOf(new LinkedHashSet<>(targetNpcIds));
        PendingDraft pending = session.pendingDrafts.get(key);
        if (!dragEnd) {
            if (pending == null) {
                session.pendingDrafts.put(key, new PendingDraft(label, ScopePreference.NPC_IF_SINGLE, captureNpcTargets(server, targetNpcIds)));
            }
            runTimedMutation(mutation, label, "npcTargetsDragAware end=false targets=" + targetNpcIds.size());
            return;
        }
        long totalStart = RalriLioPerf.start();
        HistorySnapshots before = pending != null ? pending.before() : captureNpcTargets(server, targetNpcIds);
        session.pendingDrafts.remove(key);
        runTimedMutation(mutation, label, "npcTargetsDragAware end=" + dragEnd + " targets=" + targetNpcIds.size());
        HistorySnapshots after = captureNpcTargets(server, targetNpcIds);
        recordAction(player, label, ScopePreference.NPC_IF_SINGLE, before, after);
        RalriLioPerf.log("history.recordNpcTargetsDragAware", totalStart, () -> historyDetail(label, "npcTargetsDragAware targets=" + targetNpcIds.size() + " pending=" + (pending != null)));
    }

    /**
     * Records crowd edits compactly. It snapshots only the given NPCs and frozen positions, and
     * stores the caller's undo and redo crowd operation lists on the action. apply replays those
     * lists through CrowdRegistryState. The action is kept even when no snapshot changed, as long
     * as either list still has a valid operation.
     */
    public static void recordCompactCrowdOperation(
            class_3222 player,
            String label,
            List<UUID> targetNpcIds,
            class_2960 frozenWorldId,
            List<class_2338> frozenPositions,
            List<CrowdHistoryOperation> undoCrowdOperations,
            List<CrowdHistoryOperation> redoCrowdOperations,
            Runnable mutation
    ) {
        if (mutation == null) {
            return;
        }
        if (player == null || APPLYING.get()) {
            mutation.run();
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            mutation.run();
            return;
        }
        long totalStart = RalriLioPerf.start();
        // Both captures accept null lists and return empty maps. A crowd edit touching only NPCs
        // or only frozen blocks still works with the other argument null.
        HistorySnapshots before = mergeSnapshots(
                captureNpcTargets(server, targetNpcIds),
                captureFrozenTargets(server, frozenWorldId, frozenPositions)
        );
        runTimedMutation(
                mutation,
                label,
                "compactCrowd npcs=" + (targetNpcIds != null ? targetNpcIds.size() : 0)
                        + " frozen=" + (frozenPositions != null ? frozenPositions.size() : 0)
        );
        HistorySnapshots after = mergeSnapshots(
                captureNpcTargets(server, targetNpcIds),
                captureFrozenTargets(server, frozenWorldId, frozenPositions)
        );
        recordAction(player, label, ScopePreference.GLOBAL, before, after, undoCrowdOperations, redoCrowdOperations);
        RalriLioPerf.log(
                "history.recordCompactCrowdOperation",
                totalStart,
                () -> historyDetail(
                        label,
                        "compactCrowd npcs=" + (targetNpcIds != null ? targetNpcIds.size() : 0)
                                + " frozen=" + (frozenPositions != null ? frozenPositions.size() : 0)
                )
        );
    }

    /**
     * Takes a full capture now for finishDeferred to diff against later. Anything that changes
     * between the two captures ends up in the action, whatever caused the change. Returns null
     * when recording is off.
     */
    public static DeferredRecord beginDeferred(class_3222 player, String label, ScopePreference preference) {
        if (player == null || APPLYING.get()) {
            return null;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            return null;
        }
        long start = RalriLioPerf.start();
        DeferredRecord deferred = new DeferredRecord(player.method_5667(), label, preference, capture(server));
        RalriLioPerf.log("history.beginDeferred", start, () -> historyDetail(label, "deferred preference=" + preference));
        return deferred;
    }

    /**
     * Takes the "after" full capture and records the action against the capture stored in the
     * record. It returns silently for a null record, an active undo/redo, a record owned by a
     * different player, or a missing server.
     */
    public static void finishDeferred(class_3222 player, DeferredRecord deferred) {
        if (player == null || deferred == null || APPLYING.get()) {
            return;
        }
        if (deferred.playerId != null && !deferred.playerId.equals(player.method_5667())) {
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            return;
        }
        long start = RalriLioPerf.start();
        HistorySnapshots after = capture(server);
        recordAction(player, deferred.label, deferred.preference, deferred.before, after);
        RalriLioPerf.log("history.finishDeferred", start, () -> historyDetail(deferred.label, "deferred preference=" + deferred.preference));
    }

    /**
     * Convenience overload for actions without crowd operations.
     */
    private static void recordAction(
            class_3222 player,
            String label,
            ScopePreference preference,
            HistorySnapshots before,
            HistorySnapshots after
    ) {
        recordAction(player, label, preference, before, after, List.of(), List.of());
    }

    /**
     * Single point where actions enter the history. A null result from buildAction (nothing
     * changed) is only logged. Otherwise the action goes onto the undo stack, the redo stack is
     * emptied, and the client receives the action id, scope, NPC id and label. The client needs
     * that id to ask apply for this entry later.
     */
    private static void recordAction(
            class_3222 player,
            String label,
            ScopePreference preference,
            HistorySnapshots before,
            HistorySnapshots after,
            List<CrowdHistoryOperation> undoCrowdOperations,
            List<CrowdHistoryOperation> redoCrowdOperations
    ) {
        long start = RalriLioPerf.start();
        ServerHistoryAction action = buildAction(label, preference, before, after, undoCrowdOperations, redoCrowdOperations);
        if (action == null) {
            RalriLioPerf.log("history.recordAction.noChange", start, () -> "label=" + historyLabel(label)
                    + " before={" + snapshotCounts(before) + "}"
                    + " after={" + snapshotCounts(after) + "}");
            return;
        }
        Session session = session(player.method_5667());
        push(session.globalUndo, action);
        // A new edit makes the old redo entries unreachable, so they are discarded once the new
        // action is on the undo stack.
        session.globalRedo.clear();
        ServerPlayNetworking.send(player, new EditorHistoryRecordedPayload(action.actionId(), action.scope(), action.npcId(), action.label()));
        RalriLioPerf.log("history.recordAction", start, () -> "label=" + historyLabel(label)
                + " changed={" + snapshotCounts(action.after()) + "}");
    }

    /**
     * A null label becomes an empty string, so a null label with GLOBAL gives the key "|GLOBAL".
     */
    private static String pendingKey(String label, ScopePreference preference) {
        return (label == null ? "" : label) + "|" + preference;
    }

    /**
     * Any exception from the mutation propagates and skips the log. Callers then neither take the
     * "after" capture nor record anything.
     */
    private static void runTimedMutation(Runnable mutation, String label, String mode) {
        long start = RalriLioPerf.start();
        mutation.run();
        RalriLioPerf.log("history.mutation", start, () -> historyDetail(label, mode));
    }

    private static String historyDetail(String label, String mode) {
        return "label=" + historyLabel(label) + " mode=" + mode;
    }

    /**
     * Used only for log text. A null or blank label shows as "Edit", the same fallback
     * cameraAwareLabel uses for the stored label.
     */
    private static String historyLabel(String label) {
        return label != null && !label.isBlank() ? label : "Edit";
    }

    /**
     * Gives sizes of each of the five snapshot categories for logs; a null argument reports all
     * zeros.
     */
    private static String snapshotCounts(HistorySnapshots snapshots) {
        if (snapshots == null) {
            return "npcs=0 cameras=0 frozen=0 previews=0 blocks=0";
        }
        return "npcs=" + snapshots.npcs().size()
                + " cameras=" + snapshots.cameras().size()
                + " frozen=" + snapshots.frozenBlocks().size()
                + " previews=" + snapshots.frozenPreviews().size()
                + " blocks=" + snapshots.blocks().size();
    }

    /**
     * Applies the undo or redo entry the client asked for. Any direction other than DIRECTION_REDO
     * is treated as undo. Only the entry on top of the matching stack can be applied, so a stale
     * id is rejected with a message and nothing changes. On success the entry moves to the
     * opposite stack, and a result payload is sent in every case.
     */
    public static void apply(class_3222 player, EditorHistoryApplyPayload payload) {
        if (player == null || payload == null || payload.actionId() == null) {
            return;
        }
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) {
            sendApplyResult(player, payload, false, "No history session.");
            return;
        }
        boolean redo = payload.direction() == EditorHistoryConstants.DIRECTION_REDO;
        Deque<ServerHistoryAction> from = sourceStack(session, redo);
        Deque<ServerHistoryAction> to = destinationStack(session, redo);
        ServerHistoryAction action = from != null ? from.peek() : null;
        if (action == null || !payload.actionId().equals(action.actionId())) {
            sendApplyResult(player, payload, false, "History entry is no longer current.");
            return;
        }
        MinecraftServer server = player.method_51469() != null ? player.method_51469().method_8503() : null;
        if (server == null) {
            sendApplyResult(player, payload, false, "Server is not available.");
            return;
        }
        // Redo restores the "after" side and the redo crowd operations; undo restores the "before"
        // side and the undo crowd operations.
        HistorySnapshots targetSnapshots = redo ? action.after() : action.before();
        List<CrowdHistoryOperation> targetCrowdOperations = redo ? action.redoCrowdOperations() : action.undoCrowdOperations();
        // APPLYING makes any record call triggered while state is restored just run its mutation.
        // The finally block clears the flag even when applying throws. Otherwise later record
        // calls on this thread would keep skipping recording.
        APPLYING.set(true);
        boolean applied;
        try {
            applied = applyCrowdHistoryOperations(server, targetCrowdOperations);
            // The non-short-circuit |= still runs applySnapshots when the crowd operations already
            // reported a change.
            applied |= applySnapshots(server, targetSnapshots);
        } finally {
            APPLYING.set(false);
        }
        // When nothing applied, the action stays on top of its source stack, so the client can
        // retry the same id.
        if (applied) {
            from.pop();
            push(to, action);
        }
        sendApplyResult(player, payload, applied, applied ? "" : "Could not apply history entry.", targetSnapshots);
    }

    public static void clear(UUID playerId) {
        if (playerId != null) {
            SESSIONS.remove(playerId);
        }
    }

    public static void clearAll() {
        SESSIONS.clear();
    }

    private static Session session(UUID playerId) {
        return SESSIONS.computeIfAbsent(playerId, ignored -> new Session());
    }

    private static Deque<ServerHistoryAction> sourceStack(Session session, boolean redo) {
        return redo ? session.globalRedo : session.globalUndo;
    }

    private static Deque<ServerHistoryAction> destinationStack(Session session, boolean redo) {
        return redo ? session.globalUndo : session.globalRedo;
    }

    private static void sendApplyResult(class_3222 player, EditorHistoryApplyPayload payload, boolean applied, String message) {
        sendApplyResult(player, payload, applied, message, null);
    }

    /**
     * On success, the selection and positions come from the NPC snapshots that were just applied,
     * not from live entities. Entries with a null snapshot (NPCs removed by this step) are
     * skipped, and the first selected id is sent as its own field. On failure both lists are
     * empty.
     */
    private static void sendApplyResult(class_3222 player, EditorHistoryApplyPayload payload, boolean applied, String message, HistorySnapshots appliedSnapshots) {
        Map<UUID, NpcSnapshot> appliedNpcSnapshots = appliedSnapshots != null ? appliedSnapshots.npcs() : null;
        List<UUID> selectedNpcIds = applied ? selectionIdsFor(appliedNpcSnapshots) : List.of();
        List<EditorHistoryApplyResultPayload.NpcPosition> npcPositions = applied ? positionsFor(appliedNpcSnapshots) : List.of();
        ServerPlayNetworking.send(player, new EditorHistoryApplyResultPayload(
                payload.actionId(),
                payload.scope(),
                payload.npcId(),
                payload.direction(),
                applied,
                message,
                selectedNpcIds,
                selectedNpcIds.isEmpty() ? null : selectedNpcIds.get(0),
                npcPositions
        ));
    }

    /**
     * Iterates the same map and skips the same null entries as selectionIdsFor, so its positions
     * line up index by index with the selected ids, under the same 512 cap.
     */
    private static List<EditorHistoryApplyResultPayload.NpcPosition> positionsFor(Map<UUID, NpcSnapshot> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) {
            return List.of();
        }
        List<EditorHistoryApplyResultPayload.NpcPosition> positions = new ArrayList<>();
        for (Map.Entry<UUID, NpcSnapshot> entry : snapshots.entrySet()) {
            UUID npcId = entry.getKey();
            NpcSnapshot snapshot = entry.getValue();
            if (npcId == null || snapshot == null) {
                continue;
            }
            positions.add(new EditorHistoryApplyResultPayload.NpcPosition(npcId, snapshot.x(), snapshot.y(), snapshot.z()));
            if (positions.size() >= MAX_SELECTION_RESTORE_IDS) {
                break;
            }
        }
        return positions;
    }

    /**
     * Returns NPC ids in the snapshot map's order, skipping null keys and values, and stops at
     * MAX_SELECTION_RESTORE_IDS.
     */
    private static List<UUID> selectionIdsFor(Map<UUID, NpcSnapshot> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) {
            return List.of();
        }
        List<UUID> selectedNpcIds = new ArrayList<>();
        for (Map.Entry<UUID, NpcSnapshot> entry : snapshots.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            selectedNpcIds.add(entry.getKey());
            if (selectedNpcIds.size() >= MAX_SELECTION_RESTORE_IDS) {
                break;
            }
        }
        return selectedNpcIds;
    }

    /**
     * New actions go on the head. With 100 entries, pushing a 101st removes the tail, which is the
     * oldest entry. A null stack or action is ignored.
     */
    private static void push(Deque<ServerHistoryAction> stack, ServerHistoryAction action) {
        if (stack == null || action == null) {
            return;
        }
        stack.push(action);
        while (stack.size() > MAX_STACK_SIZE) {
            stack.removeLast();
        }
    }

    /**
     * Diffs two snapshot sets category by category. It takes the union of keys and drops every key
     * whose before and after values are equal under the records' own equals. Map.get gives null
     * both for an absent key and for a stored null, so the two count as the same. Changed entries
     * are copied into before and after maps with identical key sets, where a null value means "did
     * not exist". Returns null when nothing changed and no crowd operation is present.
     */
    private static ServerHistoryAction buildAction(
            String label,
            ScopePreference preference,
            HistorySnapshots before,
            HistorySnapshots after,
            List<CrowdHistoryOperation> undoCrowdOperations,
            List<CrowdHistoryOperation> redoCrowdOperations
    ) {
        long start = RalriLioPerf.start();
        // Crowd operations are filtered first so entries that apply would skip cannot keep an
        // otherwise empty action alive.
        List<CrowdHistoryOperation> undoCrowdOps = normalizedCrowdOperations(undoCrowdOperations);
        List<CrowdHistoryOperation> redoCrowdOps = normalizedCrowdOperations(redoCrowdOperations);
        Map<UUID, NpcSnapshot> beforeNpcs = before != null ? before.npcs() : Map.of();
        Map<UUID, NpcSnapshot> afterNpcs = after != null ? after.npcs() : Map.of();
        Map<UUID, CameraSnapshot> beforeCameras = before != null ? before.cameras() : Map.of();
        Map<UUID, CameraSnapshot> afterCameras = after != null ? after.cameras() : Map.of();
        Map<FrozenBlockKey, FrozenBlockSnapshot> beforeFrozenBlocks = before != null ? before.frozenBlocks() : Map.of();
        Map<FrozenBlockKey, FrozenBlockSnapshot> afterFrozenBlocks = after != null ? after.frozenBlocks() : Map.of();
        Map<FrozenPreviewKey, FrozenPreviewSnapshot> beforeFrozenPreviews = before != null ? before.frozenPreviews() : Map.of();
        Map<FrozenPreviewKey, FrozenPreviewSnapshot> afterFrozenPreviews = after != null ? after.frozenPreviews() : Map.of();
        Map<BlockKey, BlockSnapshot> beforeBlocks = before != null ? before.blocks() : Map.of();
        Map<BlockKey, BlockSnapshot> afterBlocks = after != null ? after.blocks() : Map.of();

        Set<UUID> changedNpcIds = new LinkedHashSet<>();
        changedNpcIds.addAll(beforeNpcs.keySet());
        changedNpcIds.addAll(afterNpcs.keySet());
        // NpcSnapshot equality compares the NBT text, position, rotation, world, type and vehicle,
        // so a snapshot is kept only if one of these differs.
        changedNpcIds.removeIf(id -> Objects.equals(beforeNpcs.get(id), afterNpcs.get(id)));

        Set<UUID> changedCameraIds = new LinkedHashSet<>();
        changedCameraIds.addAll(beforeCameras.keySet());
        changedCameraIds.addAll(afterCameras.keySet());
        changedCameraIds.removeIf(id -> Objects.equals(beforeCameras.get(id), afterCameras.get(id)));

        Set<FrozenBlockKey> changedFrozenBlockKeys = new LinkedHashSet<>();
        changedFrozenBlockKeys.addAll(beforeFrozenBlocks.keySet());
        changedFrozenBlockKeys.addAll(afterFrozenBlocks.keySet());
        changedFrozenBlockKeys.removeIf(id -> Objects.equals(beforeFrozenBlocks.get(id), afterFrozenBlocks.get(id)));

        Set<FrozenPreviewKey> changedFrozenPreviewKeys = new LinkedHashSet<>();
        changedFrozenPreviewKeys.addAll(beforeFrozenPreviews.keySet());
        changedFrozenPreviewKeys.addAll(afterFrozenPreviews.keySet());
        changedFrozenPreviewKeys.removeIf(id -> Objects.equals(beforeFrozenPreviews.get(id), afterFrozenPreviews.get(id)));

        Set<BlockKey> changedBlockKeys = new LinkedHashSet<>();
        changedBlockKeys.addAll(beforeBlocks.keySet());
        changedBlockKeys.addAll(afterBlocks.keySet());
        changedBlockKeys.removeIf(id -> Objects.equals(beforeBlocks.get(id), afterBlocks.get(id)));

        // The seven-way check means an action exists whenever any category or either crowd
        // operation list is non-empty.
        if (changedNpcIds.isEmpty()
                && changedCameraIds.isEmpty()
                && changedFrozenBlockKeys.isEmpty()
                && changedFrozenPreviewKeys.isEmpty()
                && changedBlockKeys.isEmpty()
                && undoCrowdOps.isEmpty()
                && redoCrowdOps.isEmpty()) {
            RalriLioPerf.log("history.buildAction.noChange", start, () -> "label=" + historyLabel(label)
                    + " before={" + snapshotCounts(before) + "}"
                    + " after={" + snapshotCounts(after) + "}");
            return null;
        }

        // Each changed id gets an entry on both sides even when one side is null. apply relies on
        // the null to remove an NPC that did not exist in the target state.
        Map<UUID, NpcSnapshot> beforeChanged = new LinkedHashMap<>();
        Map<UUID, NpcSnapshot> afterChanged = new LinkedHashMap<>();
        for (UUID id : changedNpcIds) {
            beforeChanged.put(id, copySnapshot(beforeNpcs.get(id)));
            afterChanged.put(id, copySnapshot(afterNpcs.get(id)));
        }

        Map<UUID, CameraSnapshot> beforeCameraChanged = new LinkedHashMap<>();
        Map<UUID, CameraSnapshot> afterCameraChanged = new LinkedHashMap<>();
        for (UUID id : changedCameraIds) {
            beforeCameraChanged.put(id, copyCameraSnapshot(beforeCameras.get(id)));
            afterCameraChanged.put(id, copyCameraSnapshot(afterCameras.get(id)));
        }

        Map<FrozenBlockKey, FrozenBlockSnapshot> beforeFrozenChanged = new LinkedHashMap<>();
        Map<FrozenBlockKey, FrozenBlockSnapshot> afterFrozenChanged = new LinkedHashMap<>();
        for (FrozenBlockKey key : changedFrozenBlockKeys) {
            beforeFrozenChanged.put(key, copyFrozenSnapshot(beforeFrozenBlocks.get(key)));
            afterFrozenChanged.put(key, copyFrozenSnapshot(afterFrozenBlocks.get(key)));
        }

        Map<FrozenPreviewKey, FrozenPreviewSnapshot> beforeFrozenPreviewChanged = new LinkedHashMap<>();
        Map<FrozenPreviewKey, FrozenPreviewSnapshot> afterFrozenPreviewChanged = new LinkedHashMap<>();
        for (FrozenPreviewKey key : changedFrozenPreviewKeys) {
            beforeFrozenPreviewChanged.put(key, copyFrozenPreviewSnapshot(beforeFrozenPreviews.get(key)));
            afterFrozenPreviewChanged.put(key, copyFrozenPreviewSnapshot(afterFrozenPreviews.get(key)));
        }

        Map<BlockKey, BlockSnapshot> beforeBlockChanged = new LinkedHashMap<>();
        Map<BlockKey, BlockSnapshot> afterBlockChanged = new LinkedHashMap<>();
        for (BlockKey key : changedBlockKeys) {
            beforeBlockChanged.put(key, copyBlockSnapshot(beforeBlocks.get(key)));
            afterBlockChanged.put(key, copyBlockSnapshot(afterBlocks.get(key)));
        }

        // Scope 0 is global, scope 1 is a single-NPC entry.
        byte scope = EditorHistoryConstants.SCOPE_GLOBAL;
        UUID npcId = null;
        // Example: recordNpcTargets moving one NPC gives SCOPE_NPC with that NPC's id. Moving two
        // NPCs, or one NPC plus a camera, stays global. Crowd operations do not prevent the
        // single-NPC scope.
        if (preference == ScopePreference.NPC_IF_SINGLE && changedNpcIds.size() == 1 && changedCameraIds.isEmpty() && changedFrozenBlockKeys.isEmpty() && changedFrozenPreviewKeys.isEmpty() && changedBlockKeys.isEmpty()) {
            npcId = changedNpcIds.iterator().next();
            scope = EditorHistoryConstants.SCOPE_NPC;
        }
        // Replaces the generic camera label with a more specific one only in the narrow case
        // cameraAwareLabel checks; otherwise the caller's label, or "Edit", is kept.
        String actionLabel = cameraAwareLabel(label, changedNpcIds, changedCameraIds, beforeCameras, afterCameras);
        ServerHistoryAction action = new ServerHistoryAction(
                UUID.randomUUID(),
                scope,
                npcId,
                actionLabel,
                new HistorySnapshots(beforeChanged, beforeCameraChanged, beforeFrozenChanged, beforeFrozenPreviewChanged, beforeBlockChanged),
                new HistorySnapshots(afterChanged, afterCameraChanged, afterFrozenChanged, afterFrozenPreviewChanged, afterBlockChanged),
                undoCrowdOps,
                redoCrowdOps
        );
        RalriLioPerf.log("history.buildAction", start, () -> "label=" + historyLabel(label)
                + " changedNpcs=" + changedNpcIds.size()
                + " changedCameras=" + changedCameraIds.size()
                + " changedFrozen=" + changedFrozenBlockKeys.size()
                + " changedPreviews=" + changedFrozenPreviewKeys.size()
                + " changedBlocks=" + changedBlockKeys.size()
                + " crowdUndo=" + undoCrowdOps.size()
                + " crowdRedo=" + redoCrowdOps.size());
        return action;
    }

    /**
     * Applies the same validity test as applyCrowdHistoryOperations. The result is an unmodifiable
     * list, or List.of() when nothing survives, so callers can use isEmpty directly.
     */
    private static List<CrowdHistoryOperation> normalizedCrowdOperations(List<CrowdHistoryOperation> operations) {
        if (operations == null || operations.isEmpty()) {
            return List.of();
        }
        List<CrowdHistoryOperation> normalized = new ArrayList<>();
        for (CrowdHistoryOperation operation : operations) {
            if (operation == null || operation.worldId() == null || operation.crowdId() == null || operation.type() == null || operation.type().isBlank()) {
                continue;
            }
            normalized.add(operation);
        }
        return normalized.isEmpty() ? List.of() : List.copyOf(normalized);
    }

    /**
     * Only refines the label "Edit camera" when no NPC changed, exactly one camera changed, and
     * that camera exists on both sides. It counts four groups: position, aim (yaw or pitch), roll
     * and FOV, and names the group when exactly one changed. A yaw-only change gives "Aim camera";
     * yaw plus FOV stays "Edit camera".
     */
    private static String cameraAwareLabel(
            String label,
            Set<UUID> changedNpcIds,
            Set<UUID> changedCameraIds,
            Map<UUID, CameraSnapshot> beforeCameras,
            Map<UUID, CameraSnapshot> afterCameras
    ) {
        String fallback = label != null && !label.isBlank() ? label : "Edit";
        if (!"Edit camera".equals(fallback) || !changedNpcIds.isEmpty() || changedCameraIds.size() != 1) {
            return fallback;
        }
        UUID cameraId = changedCameraIds.iterator().next();
        CameraState before = stateFor(beforeCameras.get(cameraId));
        CameraState after = stateFor(afterCameras.get(cameraId));
        // A camera created or deleted by the action has a null side, so it keeps the generic
        // label.
        if (before == null || after == null) {
            return fallback;
        }
        boolean positionChanged = Double.compare(before.x(), after.x()) != 0
                || Double.compare(before.y(), after.y()) != 0
                || Double.compare(before.z(), after.z()) != 0;
        boolean aimChanged = Float.compare(before.yaw(), after.yaw()) != 0
                || Float.compare(before.pitch(), after.pitch()) != 0;
        boolean rollChanged = Float.compare(before.roll(), after.roll()) != 0;
        boolean fovChanged = Float.compare(before.fov(), after.fov()) != 0;
        int changedGroups = (positionChanged ? 1 : 0)
                + (aimChanged ? 1 : 0)
                + (rollChanged ? 1 : 0)
                + (fovChanged ? 1 : 0);
        if (changedGroups != 1) {
            return fallback;
        }
        if (rollChanged) {
            return "Roll camera";
        }
        if (positionChanged) {
            return "Move camera";
        }
        if (aimChanged) {
            return "Aim camera";
        }
        if (fovChanged) {
            return "Adjust camera FOV";
        }
        return fallback;
    }

    /**
     * Compares normalized states, so differences that normalized removes do not count as changes.
     */
    private static CameraState stateFor(CameraSnapshot snapshot) {
        return snapshot != null && snapshot.state() != null ? snapshot.state().normalized() : null;
    }

    /**
     * Full-server capture, used by record, the drag variants and deferred records. For every world
     * it snapshots each RalriLioEntity by UUID, every camera in that world's registry, frozen NPC
     * blocks in chunks near players, and every frozen preview. Plain blocks are never captured
     * here. If one UUID appears in two worlds, the later world's snapshot replaces the earlier
     * one.
     */
    private static HistorySnapshots capture(MinecraftServer server) {
        long start = RalriLioPerf.start();
        Map<UUID, NpcSnapshot> snapshots = new LinkedHashMap<>();
        Map<UUID, CameraSnapshot> cameraSnapshots = new LinkedHashMap<>();
        Map<FrozenBlockKey, FrozenBlockSnapshot> frozenBlockSnapshots = new LinkedHashMap<>();
        Map<FrozenPreviewKey, FrozenPreviewSnapshot> frozenPreviewSnapshots = new LinkedHashMap<>();
        if (server == null) {
            HistorySnapshots result = new HistorySnapshots(snapshots, cameraSnapshots, frozenBlockSnapshots, frozenPreviewSnapshots);
            RalriLioPerf.log("history.capture.all", start, () -> snapshotCounts(result));
            return result;
        }
        for (class_3218 world : server.method_3738()) {
            if (world == null) {
                continue;
            }
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof RalriLioEntity npc) {
                    snapshots.put(npc.method_5667(), snapshot(world, npc));
                }
            }
            // importLoadedCameras runs on the registry before it is read, so the snapshot covers
            // what that call puts into the registry.
            CameraRegistryState cameraState = CameraRegistryState.get(world);
            cameraState.importLoadedCameras(world);
            for (CameraState camera : cameraState.cameras()) {
                cameraSnapshots.put(camera.uuid(), snapshot(world, camera));
            }
            captureFrozenBlocks(world, frozenBlockSnapshots);
            captureFrozenPreviews(world, frozenPreviewSnapshots);
        }
        HistorySnapshots result = new HistorySnapshots(snapshots, cameraSnapshots, frozenBlockSnapshots, frozenPreviewSnapshots);
        RalriLioPerf.log("history.capture.all", start, () -> snapshotCounts(result));
        return result;
    }

    /**
     * Snapshots only the requested NPCs, each found by UUID in any world. Duplicate and null ids
     * are dropped first. An id found in one world is removed from the remaining set, so later
     * worlds are not searched for it. Ids never found are absent from the result rather than
     * stored as null.
     */
    private static HistorySnapshots captureNpcTargets(MinecraftServer server, List<UUID> targetNpcIds) {
        long start = RalriLioPerf.start();
        Map<UUID, NpcSnapshot> snapshots = new LinkedHashMap<>();
        if (server == null || targetNpcIds == null || targetNpcIds.isEmpty()) {
            HistorySnapshots result = new HistorySnapshots(snapshots, Map.of(), Map.of(), Map.of());
            RalriLioPerf.log("history.capture.npcTargets", start, () -> "targets=0 " + snapshotCounts(result));
            return result;
        }
        Set<UUID> remaining = new LinkedHashSet<>(targetNpcIds);
        remaining.remove(null);
        if (remaining.isEmpty()) {
            HistorySnapshots result = new HistorySnapshots(snapshots, Map.of(), Map.of(), Map.of());
            RalriLioPerf.log("history.capture.npcTargets", start, () -> "targets=" + targetNpcIds.size() + " " + snapshotCounts(result));
            return result;
        }
        for (class_3218 world : server.method_3738()) {
            // Once every id is found, the remaining worlds are skipped one by one rather than
            // breaking out of the loop.
            if (world == null || remaining.isEmpty()) {
                continue;
            }
            Iterator<UUID> iterator = remaining.iterator();
            while (iterator.hasNext()) {
                UUID targetId = iterator.next();
                class_1297 entity = world.method_66347(targetId);
                if (entity instanceof RalriLioEntity npc) {
                    snapshots.put(targetId, snapshot(world, npc));
                    iterator.remove();
                }
            }
        }
        HistorySnapshots result = new HistorySnapshots(snapshots, Map.of(), Map.of(), Map.of());
        RalriLioPerf.log("history.capture.npcTargets", start, () -> "targets=" + targetNpcIds.size() + " missing=" + remaining.size() + " " + snapshotCounts(result));
        return result;
    }

    /**
     * Snapshots frozen NPC blocks at the given positions of one world. A position holding a
     * FrozenNpcBlockEntity gets a snapshot. A position with FROZEN_NPC_BLOCK but no such block
     * entity gets an explicit null. Any other position is left out. An unknown world id or empty
     * input gives an empty frozen map.
     */
    private static HistorySnapshots captureFrozenTargets(MinecraftServer server, class_2960 worldId, List<class_2338> positions) {
        long start = RalriLioPerf.start();
        Map<FrozenBlockKey, FrozenBlockSnapshot> snapshots = new LinkedHashMap<>();
        if (server == null || worldId == null || positions == null || positions.isEmpty()) {
            HistorySnapshots result = new HistorySnapshots(Map.of(), Map.of(), snapshots, Map.of());
            RalriLioPerf.log("history.capture.frozenTargets", start, () -> "targets=0 world=" + worldId + " " + snapshotCounts(result));
            return result;
        }
        class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, worldId));
        if (world == null) {
            HistorySnapshots result = new HistorySnapshots(Map.of(), Map.of(), snapshots, Map.of());
            RalriLioPerf.log("history.capture.frozenTargets", start, () -> "targets=" + positions.size() + " world=" + worldId + " missingWorld=true " + snapshotCounts(result));
            return result;
        }
        // Positions are deduplicated after method_10062, so listing the same position twice yields
        // one snapshot.
        Set<class_2338> uniquePositions = new LinkedHashSet<>();
        for (class_2338 pos : positions) {
            if (pos != null) {
                uniquePositions.add(pos.method_10062());
            }
        }
        for (class_2338 pos : uniquePositions) {
            if (world.method_8321(pos) instanceof FrozenNpcBlockEntity frozen) {
                snapshots.put(new FrozenBlockKey(worldId, pos), snapshot(world, frozen));
            } else if (world.method_8320(pos).method_26204() == RalriLioMod.FROZEN_NPC_BLOCK) {
                snapshots.put(new FrozenBlockKey(worldId, pos), null);
            }
        }
        HistorySnapshots result = new HistorySnapshots(Map.of(), Map.of(), snapshots, Map.of());
        RalriLioPerf.log("history.capture.frozenTargets", start, () -> "targets=" + positions.size() + " unique=" + uniquePositions.size() + " world=" + worldId + " " + snapshotCounts(result));
        return result;
    }

    /**
     * Unlike the frozen and preview captures, every unique position gets a BlockSnapshot whatever
     * is there. The before and after captures of one call therefore cover the same keys.
     */
    private static HistorySnapshots captureBlockTargets(MinecraftServer server, class_2960 worldId, List<class_2338> positions) {
        long start = RalriLioPerf.start();
        Map<BlockKey, BlockSnapshot> snapshots = new LinkedHashMap<>();
        if (server == null || worldId == null || positions == null || positions.isEmpty()) {
            HistorySnapshots result = new HistorySnapshots(Map.of(), Map.of(), Map.of(), Map.of(), snapshots);
            RalriLioPerf.log("history.capture.blockTargets", start, () -> "targets=0 world=" + worldId + " " + snapshotCounts(result));
            return result;
        }
        class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, worldId));
        if (world == null) {
            HistorySnapshots result = new HistorySnapshots(Map.of(), Map.of(), Map.of(), Map.of(), snapshots);
            RalriLioPerf.log("history.capture.blockTargets", start, () -> "targets=" + positions.size() + " world=" + worldId + " missingWorld=true " + snapshotCounts(result));
            return result;
        }
        Set<class_2338> uniquePositions = new LinkedHashSet<>();
        for (class_2338 pos : positions) {
            if (pos != null) {
                uniquePositions.add(pos.method_10062());
            }
        }
        for (class_2338 pos : uniquePositions) {
            snapshots.put(new BlockKey(worldId, pos), snapshotBlock(world, pos));
        }
        HistorySnapshots result = new HistorySnapshots(Map.of(), Map.of(), Map.of(), Map.of(), snapshots);
        RalriLioPerf.log("history.capture.blockTargets", start, () -> "targets=" + positions.size() + " unique=" + uniquePositions.size() + " world=" + worldId + " " + snapshotCounts(result));
        return result;
    }

    /**
     * Snapshots the preview entries anchored at the given positions in one world. Anchors with no
     * entry are left out, so a preview created by the mutation shows up as absent before and
     * present after.
     */
    private static HistorySnapshots captureFrozenPreviewTargets(MinecraftServer server, class_2960 worldId, List<class_2338> positions) {
        long start = RalriLioPerf.start();
        Map<FrozenPreviewKey, FrozenPreviewSnapshot> snapshots = new LinkedHashMap<>();
        if (server == null || worldId == null || positions == null || positions.isEmpty()) {
            HistorySnapshots result = new HistorySnapshots(Map.of(), Map.of(), Map.of(), snapshots);
            RalriLioPerf.log("history.capture.previewTargets", start, () -> "targets=0 world=" + worldId + " " + snapshotCounts(result));
            return result;
        }
        class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, worldId));
        if (world == null) {
            HistorySnapshots result = new HistorySnapshots(Map.of(), Map.of(), Map.of(), snapshots);
            RalriLioPerf.log("history.capture.previewTargets", start, () -> "targets=" + positions.size() + " world=" + worldId + " missingWorld=true " + snapshotCounts(result));
            return result;
        }
        FrozenBlockPreviewState previewState = FrozenBlockPreviewState.get(world);
        Set<class_2338> uniquePositions = new LinkedHashSet<>();
        for (class_2338 pos : positions) {
            if (pos != null) {
                uniquePositions.add(pos.method_10062());
            }
        }
        for (class_2338 pos : uniquePositions) {
            FrozenBlockPreviewState.Entry entry = previewState.get(pos);
            if (entry != null) {
                snapshots.put(new FrozenPreviewKey(worldId, pos), snapshot(entry));
            }
        }
        HistorySnapshots result = new HistorySnapshots(Map.of(), Map.of(), Map.of(), snapshots);
        RalriLioPerf.log("history.capture.previewTargets", start, () -> "targets=" + positions.size() + " unique=" + uniquePositions.size() + " world=" + worldId + " " + snapshotCounts(result));
        return result;
    }

    /**
     * Combines two snapshot sets category by category. On a shared key the second argument's value
     * replaces the first's, while the first's keys keep their position in iteration order. A null
     * first argument yields the second, or an empty set. A null second argument returns the first
     * unchanged, without copying.
     */
    private static HistorySnapshots mergeSnapshots(HistorySnapshots first, HistorySnapshots second) {
        if (first == null) {
            return second != null ? second : emptySnapshots();
        }
        if (second == null) {
            return first;
        }
        Map<UUID, NpcSnapshot> npcs = new LinkedHashMap<>(first.npcs());
        npcs.putAll(second.npcs());
        Map<UUID, CameraSnapshot> cameras = new LinkedHashMap<>(first.cameras());
        cameras.putAll(second.cameras());
        Map<FrozenBlockKey, FrozenBlockSnapshot> frozenBlocks = new LinkedHashMap<>(first.frozenBlocks());
        frozenBlocks.putAll(second.frozenBlocks());
        Map<FrozenPreviewKey, FrozenPreviewSnapshot> frozenPreviews = new LinkedHashMap<>(first.frozenPreviews());
        frozenPreviews.putAll(second.frozenPreviews());
        Map<BlockKey, BlockSnapshot> blocks = new LinkedHashMap<>(first.blocks());
        blocks.putAll(second.blocks());
        return new HistorySnapshots(npcs, cameras, frozenBlocks, frozenPreviews, blocks);
    }

    private static HistorySnapshots emptySnapshots() {
        return new HistorySnapshots(Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    /**
     * Captures an NPC from its persistent data converted with toNbt. The compound from
     * method_10553 is stored alongside its text, which NpcSnapshot's equals compares. Also stores
     * the registry id of method_5864, coordinates, yaw, pitch, and the UUID of whatever
     * method_5854 returns as vehicleId, or null.
     */
    private static NpcSnapshot snapshot(class_3218 world, RalriLioEntity npc) {
        class_2487 data = npc.getPersistentData().toNbt(world.method_30349());
        return new NpcSnapshot(
                world.method_27983().method_29177(),
                class_7923.field_41177.method_10221(npc.method_5864()),
                data.method_10553(),
                data.toString(),
                npc.method_23317(),
                npc.method_23318(),
                npc.method_23321(),
                npc.method_36454(),
                npc.method_36455(),
                npc.method_5854() != null ? npc.method_5854().method_5667() : null
        );
    }

    /**
     * The normalized camera state is stored so that later comparisons and restores work from the
     * normalized form.
     */
    private static CameraSnapshot snapshot(class_3218 world, CameraState camera) {
        return new CameraSnapshot(
                world.method_27983().method_29177(),
                camera != null ? camera.normalized() : null
        );
    }

    // Only chunks within view distance of a player in this world are scanned for frozen NPC blocks.
    private static void captureFrozenBlocks(class_3218 world, Map<FrozenBlockKey, FrozenBlockSnapshot> snapshots) {
        // Scans a square of chunks of radius viewDistance around each player's chunk. The visited
        // set of packed chunk keys keeps overlapping squares from being scanned twice, and chunks
        // that method_21730 does not return are skipped. A world with no players contributes no
        // frozen blocks, so frozen blocks there stay out of both before and after captures.
        long start = RalriLioPerf.start();
        if (world == null || snapshots == null || world.method_8503() == null) {
            RalriLioPerf.log("history.capture.frozenScan", start, "world=null chunks=0 blockEntities=0 frozen=0");
            return;
        }
        // With a method_14568 value of 10 the radius is 12, so each player covers 25 × 25 = 625
        // chunk keys. A second player standing in the same chunk adds no new ones.
        int viewDistance = world.method_8503().method_3760().method_14568() + 2;
        Set<Long> visited = new HashSet<>();
        int chunks = 0;
        int blockEntities = 0;
        int frozenBlocks = 0;
        for (class_3222 player : world.method_18456()) {
            class_1923 center = player.method_31476();
            for (int dx = -viewDistance; dx <= viewDistance; dx++) {
                for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                    int cx = center.field_9181 + dx;
                    int cz = center.field_9180 + dz;
                    long key = class_1923.method_8331(cx, cz);
                    if (!visited.add(key)) {
                        continue;
                    }
                    class_2818 chunk = world.method_14178().method_21730(cx, cz);
                    if (chunk == null) {
                        continue;
                    }
                    chunks++;
                    for (class_2586 blockEntity : chunk.method_12214().values()) {
                        blockEntities++;
                        if (blockEntity instanceof FrozenNpcBlockEntity frozen) {
                            FrozenBlockKey frozenKey = new FrozenBlockKey(
                                    world.method_27983().method_29177(),
                                    frozen.method_11016()
                            );
                            snapshots.put(frozenKey, snapshot(world, frozen));
                            frozenBlocks++;
                        }
                    }
                }
            }
        }
        class_2960 worldId = world.method_27983().method_29177();
        int players = world.method_18456().size();
        // Lambdas may only capture effectively final locals, so the counters are copied before
        // logging.
        int finalChunks = chunks;
        int finalBlockEntities = blockEntities;
        int finalFrozenBlocks = frozenBlocks;
        RalriLioPerf.log("history.capture.frozenScan", start, () -> "world=" + worldId
                + " players=" + players
                + " viewDistance=" + viewDistance
                + " chunks=" + finalChunks
                + " blockEntities=" + finalBlockEntities
                + " frozen=" + finalFrozenBlocks);
    }

    /**
     * Keeps the block state at the block entity's own position together with the data from
     * method_38244 and its text. FrozenBlockSnapshot compares only the state and the text.
     */
    private static FrozenBlockSnapshot snapshot(class_3218 world, FrozenNpcBlockEntity frozen) {
        class_2487 data = frozen.method_38244(world.method_30349());
        return new FrozenBlockSnapshot(world.method_8320(frozen.method_11016()), data.method_10553(), data.toString());
    }

    /**
     * Unlike frozen blocks, previews are read from FrozenBlockPreviewState for the whole world,
     * not just near players, keyed by each entry's anchor.
     */
    private static void captureFrozenPreviews(class_3218 world, Map<FrozenPreviewKey, FrozenPreviewSnapshot> snapshots) {
        long start = RalriLioPerf.start();
        if (world == null || snapshots == null) {
            RalriLioPerf.log("history.capture.previewScan", start, "world=null previews=0");
            return;
        }
        class_2960 worldId = world.method_27983().method_29177();
        int previews = 0;
        for (FrozenBlockPreviewState.Entry entry : FrozenBlockPreviewState.get(world).entries()) {
            snapshots.put(new FrozenPreviewKey(worldId, entry.anchor()), snapshot(entry));
            previews++;
        }
        int finalPreviews = previews;
        RalriLioPerf.log("history.capture.previewScan", start, () -> "world=" + worldId + " previews=" + finalPreviews);
    }

    /**
     * The entry's toNbt text becomes the equality key of the snapshot; a null entry gives a null
     * snapshot.
     */
    private static FrozenPreviewSnapshot snapshot(FrozenBlockPreviewState.Entry entry) {
        if (entry == null) {
            return null;
        }
        class_2487 data = entry.toNbt();
        return new FrozenPreviewSnapshot(entry, data.toString());
    }

    /**
     * Always returns a snapshot. With no block entity the data is null and the text "". The
     * BlockSnapshot constructor also turns empty data into null.
     */
    private static BlockSnapshot snapshotBlock(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        class_2487 data = blockEntity != null ? blockEntity.method_38244(world.method_30349()) : null;
        return new BlockSnapshot(state, data != null ? data.method_10553() : null, data != null ? data.toString() : "");
    }

    /**
     * Builds a new snapshot with the data passed through method_10553 again, so the stored action
     * holds its own snapshot objects.
     */
    private static NpcSnapshot copySnapshot(NpcSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        return new NpcSnapshot(
                snapshot.worldId(),
                snapshot.typeId(),
                snapshot.data().method_10553(),
                snapshot.dataText(),
                snapshot.x(),
                snapshot.y(),
                snapshot.z(),
                snapshot.yaw(),
                snapshot.pitch(),
                snapshot.vehicleId()
        );
    }

    /**
     * Re-normalizes the state while copying, so stored camera snapshots always hold normalized
     * states.
     */
    private static CameraSnapshot copyCameraSnapshot(CameraSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        return new CameraSnapshot(
                snapshot.worldId(),
                snapshot.state() != null ? snapshot.state().normalized() : null
        );
    }

    private static FrozenBlockSnapshot copyFrozenSnapshot(FrozenBlockSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        return new FrozenBlockSnapshot(snapshot.blockState(), snapshot.data().method_10553(), snapshot.dataText());
    }

    /**
     * The FrozenPreviewSnapshot constructor rebuilds the entry from its parts, so the copy gets a
     * new Entry object.
     */
    private static FrozenPreviewSnapshot copyFrozenPreviewSnapshot(FrozenPreviewSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        return new FrozenPreviewSnapshot(snapshot.entry(), snapshot.dataText());
    }

    private static BlockSnapshot copyBlockSnapshot(BlockSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        return new BlockSnapshot(snapshot.blockState(), snapshot.data() != null ? snapshot.data().method_10553() : null, snapshot.dataText());
    }

    /**
     * Applies one side of an action in a fixed order. Blocks come first. NPCs are then removed or
     * restored, and mounts are set after every NPC is in place. Cameras, frozen blocks and
     * previews follow. The result is true if any step reported a change.
     */
    private static boolean applySnapshots(MinecraftServer server, HistorySnapshots snapshots) {
        if (server == null || snapshots == null) {
            return false;
        }
        boolean anyApplied = false;
        anyApplied |= applyBlockSnapshots(server, snapshots.blocks());
        for (Map.Entry<UUID, NpcSnapshot> entry : snapshots.npcs().entrySet()) {
            UUID npcId = entry.getKey();
            NpcSnapshot snapshot = entry.getValue();
            if (npcId == null) {
                continue;
            }
            // A null snapshot means the NPC did not exist in this state.
            if (snapshot == null) {
                RalriLioEntity existing = findNpc(server, npcId);
                if (existing != null) {
                    existing.method_31472();
                    anyApplied = true;
                }
                continue;
            }
            // Each NPC is restored independently; one that fails logs and returns false without
            // stopping the others.
            anyApplied |= restoreSnapshot(server, npcId, snapshot);
        }
        // Mounts are handled after the whole NPC loop, so a vehicle that is itself an NPC restored
        // in this same pass can already be found.
        anyApplied |= applyNpcMountSnapshots(server, snapshots.npcs());
        anyApplied |= applyCameraSnapshots(server, snapshots.cameras());
        anyApplied |= applyFrozenBlockSnapshots(server, snapshots.frozenBlocks());
        anyApplied |= applyFrozenPreviewSnapshots(server, snapshots.frozenPreviews());
        return anyApplied;
    }

    /**
     * Appends each valid crowd operation to its world's CrowdRegistryState. A non-null result from
     * appendOperation counts as applied and marks the world. applyLoadedCrowdOperationsNow then
     * runs once per marked world, after every operation is appended, rather than once per
     * operation. Operations for a missing world are logged and skipped.
     */
    private static boolean applyCrowdHistoryOperations(MinecraftServer server, List<CrowdHistoryOperation> operations) {
        if (server == null || operations == null || operations.isEmpty()) {
            return false;
        }
        boolean anyApplied = false;
        Set<class_3218> touchedWorlds = new LinkedHashSet<>();
        for (CrowdHistoryOperation operation : operations) {
            if (operation == null || operation.worldId() == null || operation.crowdId() == null || operation.type() == null || operation.type().isBlank()) {
                continue;
            }
            class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, operation.worldId()));
            if (world == null) {
                RalriLioMod.LOGGER.warn("[NPC studio] Cannot apply crowd history operation in missing world {}", operation.worldId());
                continue;
            }
            if (CrowdRegistryState.get(world).appendOperation(
                    operation.crowdId(),
                    operation.type(),
                    operation.a(),
                    operation.b(),
                    operation.c(),
                    operation.payload() != null ? operation.payload() : ""
            ) != null) {
                touchedWorlds.add(world);
                anyApplied = true;
            }
        }
        for (class_3218 world : touchedWorlds) {
            RalriLioMod.applyLoadedCrowdOperationsNow(world, 20_000);
        }
        return anyApplied;
    }

    /**
     * Restores one NPC from its snapshot. An existing NPC is reused only when it is in the
     * snapshot's world and has the same registered type. Otherwise it is removed with method_31472
     * and a new one is spawned. The data is loaded from the stored NBT, and the position, rotation
     * and hitbox are reapplied. Any exception while loading data is logged and gives false.
     */
    private static boolean restoreSnapshot(MinecraftServer server, UUID npcId, NpcSnapshot snapshot) {
        class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, snapshot.worldId()));
        if (world == null) {
            RalriLioMod.LOGGER.warn("[NPC studio] Cannot restore history snapshot in missing world {}", snapshot.worldId());
            return false;
        }

        RalriLioEntity npc = findNpc(server, npcId);
        // A missing NPC, one whose method_73183 is not the target world, or one of a different
        // type needs a fresh spawn.
        boolean needsSpawn = npc == null || npc.method_73183() != world || !sameHistoryType(npc, snapshot);
        if (npc != null && needsSpawn) {
            npc.method_31472();
            npc = null;
        }

        if (npc == null) {
            class_1299<? extends RalriLioEntity> type = historyType(snapshot);
            // historyType returns only the mob or player NPC type, so the spawned entity is always
            // one of those two.
            npc = type.method_5883(world, class_3730.field_16462);
            if (npc == null) {
                return false;
            }
            // The NPC gets the history UUID before it is added to the world, so later findNpc
            // lookups by that id find it.
            npc.method_5826(npcId);
            npc.method_5808(snapshot.x(), snapshot.y(), snapshot.z(), snapshot.yaw(), snapshot.pitch());
            world.method_8649(npc);
        }

        try {
            RalriLioData data = RalriLioData.fromNbt(snapshot.data().method_10553(), world.method_30349());
            npc.setData(data);
            // Position and rotation are set after setData for reused NPCs as well as new ones; for
            // a reused NPC this is the only place its transform is restored.
            npc.method_5808(snapshot.x(), snapshot.y(), snapshot.z(), snapshot.yaw(), snapshot.pitch());
            npc.method_36456(snapshot.yaw());
            npc.method_36457(snapshot.pitch());
            npc.updateHitboxFromTransform();
            return true;
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("[NPC studio] Failed to restore history snapshot for {}", npcId, ex);
            return false;
        }
    }

    /**
     * Restores riding from each snapshot's vehicleId. A null vehicleId detaches an NPC for which
     * method_5765 is true. Otherwise the vehicle is looked up in any world and skipped if it is
     * missing, is the NPC itself, or would close a riding loop. Only a real change of vehicle
     * calls method_5848 and then method_5873, which must return true to count.
     */
    private static boolean applyNpcMountSnapshots(MinecraftServer server, Map<UUID, NpcSnapshot> snapshots) {
        if (server == null || snapshots == null || snapshots.isEmpty()) {
            return false;
        }
        boolean anyApplied = false;
        for (Map.Entry<UUID, NpcSnapshot> entry : snapshots.entrySet()) {
            UUID npcId = entry.getKey();
            NpcSnapshot snapshot = entry.getValue();
            if (npcId == null || snapshot == null) {
                continue;
            }
            RalriLioEntity npc = findNpc(server, npcId);
            if (npc == null) {
                continue;
            }
            UUID vehicleId = snapshot.vehicleId();
            if (vehicleId == null) {
                if (npc.method_5765()) {
                    npc.method_5848();
                    anyApplied = true;
                }
                continue;
            }
            class_1297 vehicle = findEntity(server, vehicleId);
            if (vehicle == null || vehicle == npc || createsRidingCycle(npc, vehicle)) {
                continue;
            }
            // An NPC already on the right vehicle is left alone, so reapplying the same state
            // reports no change.
            if (vehicle.equals(npc.method_5854())) {
                continue;
            }
            npc.method_5848();
            if (npc.method_5873(vehicle, true, false)) {
                anyApplied = true;
            }
        }
        return anyApplied;
    }

    /**
     * Applies camera snapshots and then syncs each affected world once. A null snapshot deletes
     * the camera. The world is taken from the registry lookup, or from the camera entity's own
     * world when an entity is found, and both the entity removal and the registry delete count as
     * a change. Non-null snapshots go through restoreCameraSnapshot.
     */
    private static boolean applyCameraSnapshots(MinecraftServer server, Map<UUID, CameraSnapshot> snapshots) {
        if (server == null || snapshots == null || snapshots.isEmpty()) {
            return false;
        }
        boolean anyApplied = false;
        Set<class_3218> worldsToSync = new LinkedHashSet<>();
        for (Map.Entry<UUID, CameraSnapshot> entry : snapshots.entrySet()) {
            UUID cameraId = entry.getKey();
            CameraSnapshot snapshot = entry.getValue();
            if (cameraId == null) {
                continue;
            }
            if (snapshot == null) {
                class_3218 world = findCameraRegistryWorld(server, cameraId);
                CameraEntity existing = findCamera(server, cameraId);
                boolean deleted = false;
                if (existing != null && existing.method_73183() instanceof class_3218 entityWorld) {
                    world = entityWorld;
                    existing.method_31472();
                    deleted = true;
                }
                if (world != null && CameraRegistryState.get(world).delete(cameraId)) {
                    deleted = true;
                }
                if (world != null && deleted) {
                    worldsToSync.add(world);
                }
                anyApplied |= deleted;
                continue;
            }
            if (restoreCameraSnapshot(server, cameraId, snapshot, worldsToSync)) {
                anyApplied = true;
            }
        }
        for (class_3218 world : worldsToSync) {
            syncCamerasToWorld(world);
        }
        return anyApplied;
    }

    /**
     * Puts the camera state into the target world's registry and then spawns or updates the camera
     * entity with applyTo. A camera entity found in another world is first deleted from that
     * world's registry and removed, and both worlds are queued for sync. A null state or missing
     * world gives false.
     */
    private static boolean restoreCameraSnapshot(MinecraftServer server, UUID cameraId, CameraSnapshot snapshot, Set<class_3218> worldsToSync) {
        if (snapshot.state() == null) {
            return false;
        }
        class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, snapshot.worldId()));
        if (world == null) {
            RalriLioMod.LOGGER.warn("[NPC studio] Cannot restore camera history snapshot in missing world {}", snapshot.worldId());
            return false;
        }
        CameraState state = snapshot.state().normalized();
        CameraEntity camera = findCamera(server, cameraId);
        if (camera != null && camera.method_73183() != world) {
            if (camera.method_73183() instanceof class_3218 oldWorld) {
                CameraRegistryState.get(oldWorld).delete(cameraId);
                worldsToSync.add(oldWorld);
            }
            camera.method_31472();
            camera = null;
        }
        // The registry is updated before the entity exists, and applyTo is called before
        // method_8649 adds a new camera to the world.
        CameraRegistryState.get(world).put(state);
        if (camera == null) {
            camera = RalriLioMod.CAMERA_ENTITY_TYPE.method_5883(world, class_3730.field_16462);
            if (camera == null) {
                return false;
            }
            camera.method_5826(cameraId);
            state.applyTo(camera);
            world.method_8649(camera);
        } else {
            state.applyTo(camera);
        }
        worldsToSync.add(world);
        return true;
    }

    /**
     * Calls importLoadedCameras, then sends the world's full camera list to every player in that
     * world; players in other worlds receive nothing.
     */
    private static void syncCamerasToWorld(class_3218 world) {
        if (world == null) {
            return;
        }
        CameraRegistryState state = CameraRegistryState.get(world);
        state.importLoadedCameras(world);
        CameraSyncPayload payload = new CameraSyncPayload(state.cameras());
        for (class_3222 player : world.method_18456()) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Restores plain blocks one position at a time. Keys with a null world or position are
     * skipped, and a missing world is logged and skipped.
     */
    private static boolean applyBlockSnapshots(MinecraftServer server, Map<BlockKey, BlockSnapshot> snapshots) {
        if (server == null || snapshots == null || snapshots.isEmpty()) {
            return false;
        }
        boolean anyApplied = false;
        for (Map.Entry<BlockKey, BlockSnapshot> entry : snapshots.entrySet()) {
            BlockKey key = entry.getKey();
            if (key == null || key.worldId() == null || key.pos() == null) {
                continue;
            }
            class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, key.worldId()));
            if (world == null) {
                RalriLioMod.LOGGER.warn("[NPC studio] Cannot restore block history snapshot in missing world {}", key.worldId());
                continue;
            }
            if (restoreBlockSnapshot(world, key.pos(), entry.getValue())) {
                anyApplied = true;
            }
        }
        return anyApplied;
    }

    /**
     * Places the stored state, or field_10124's default state when it is null. Non-empty saved
     * data is loaded into whatever class_2586 sits at the position afterwards, which is then
     * marked with method_5431. Finally method_8413 is called with the old state and the new state.
     */
    private static boolean restoreBlockSnapshot(class_3218 world, class_2338 pos, BlockSnapshot snapshot) {
        if (world == null || pos == null || snapshot == null) {
            return false;
        }
        class_2680 oldState = world.method_8320(pos);
        class_2680 state = snapshot.blockState() != null ? snapshot.blockState() : class_2246.field_10124.method_9564();
        class_2487 data = snapshot.data();
        // Placement always returns true. A snapshot equal to the current block still counts as
        // applied. A block that air replaces loses its block entity first, so its contents are not
        // dropped (a redone block NPC conversion holds them already).
        if (state.method_26215()) {
            world.method_8544(pos);
        }
        world.method_8652(pos, state, 3);
        // Data is loaded only when a block entity exists after placement. Saved data for a
        // position whose restored state has no block entity is dropped.
        if (data != null && !data.method_33133() && world.method_8321(pos) instanceof class_2586 restoredBe) {
            restoredBe.method_58690(class_11352.method_71417(class_8942.field_60348, world.method_30349(), data.method_10553()));
            restoredBe.method_5431();
        }
        world.method_8413(pos, oldState, world.method_8320(pos), 3);
        return true;
    }

    /**
     * A null snapshot removes the frozen NPC at its position; a non-null one places it back.
     * syncFrozenNpcIndex runs once per world that changed, after all positions are processed.
     */
    private static boolean applyFrozenBlockSnapshots(MinecraftServer server, Map<FrozenBlockKey, FrozenBlockSnapshot> snapshots) {
        if (server == null || snapshots == null || snapshots.isEmpty()) {
            return false;
        }
        boolean anyApplied = false;
        Set<class_3218> indexSyncWorlds = new HashSet<>();
        for (Map.Entry<FrozenBlockKey, FrozenBlockSnapshot> entry : snapshots.entrySet()) {
            FrozenBlockKey key = entry.getKey();
            if (key == null || key.worldId() == null || key.pos() == null) {
                continue;
            }
            class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, key.worldId()));
            if (world == null) {
                RalriLioMod.LOGGER.warn("[NPC studio] Cannot restore frozen block history snapshot in missing world {}", key.worldId());
                continue;
            }
            FrozenBlockSnapshot snapshot = entry.getValue();
            boolean applied = snapshot == null
                    ? removeFrozenBlockSnapshot(world, key.pos())
                    : restoreFrozenBlockSnapshot(world, key.pos(), snapshot);
            if (applied) {
                anyApplied = true;
                indexSyncWorlds.add(world);
            }
        }
        for (class_3218 world : indexSyncWorlds) {
            RalriLioMod.syncFrozenNpcIndex(world);
        }
        return anyApplied;
    }

    /**
     * Handles three cases. With a FrozenNpcBlockEntity present, the replaced block state (or
     * field_10124's default) and the replaced block entity NBT are put back. With FROZEN_NPC_BLOCK
     * but no such block entity, field_10124's default state is placed. In either case the frozen
     * index and crowd membership are cleared. Otherwise only the index and membership are cleaned,
     * and the result says whether they held the position.
     */
    private static boolean removeFrozenBlockSnapshot(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) {
            return false;
        }
        if (world.method_8321(pos) instanceof FrozenNpcBlockEntity frozen) {
            // Put back whatever block the frozen NPC replaced.
            class_2680 restoreState = frozen.hasReplacedBlock() ? frozen.getReplacedBlockState() : class_2246.field_10124.method_9564();
            class_2487 restoreBlockEntityNbt = frozen.getReplacedBlockEntityNbt();
            world.method_8652(pos, restoreState != null ? restoreState : class_2246.field_10124.method_9564(), 3);
            if (restoreBlockEntityNbt != null && world.method_8321(pos) instanceof class_2586 restoredBe) {
                restoredBe.method_58690(class_11352.method_71417(class_8942.field_60348, world.method_30349(), restoreBlockEntityNbt.method_10553()));
            }
            removeFrozenIndexAndCrowdMember(world, pos);
            return true;
        }
        if (world.method_8320(pos).method_26204() == RalriLioMod.FROZEN_NPC_BLOCK) {
            world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            removeFrozenIndexAndCrowdMember(world, pos);
            return true;
        }
        return removeFrozenIndexAndCrowdMember(world, pos);
    }

    /**
     * Places a frozen NPC block and loads the snapshot NBT into its block entity. A stored state
     * that is null or of another block becomes FROZEN_NPC_BLOCK's default. If no
     * FrozenNpcBlockEntity appears after placement it returns false, with the block already
     * placed. On success the position is added to FrozenNpcRegistryState and to its crowd when the
     * NPC data names one.
     */
    private static boolean restoreFrozenBlockSnapshot(class_3218 world, class_2338 pos, FrozenBlockSnapshot snapshot) {
        if (world == null || pos == null || snapshot == null || snapshot.data() == null) {
            return false;
        }
        class_2680 state = snapshot.blockState();
        if (state == null || state.method_26204() != RalriLioMod.FROZEN_NPC_BLOCK) {
            state = RalriLioMod.FROZEN_NPC_BLOCK.method_9564();
        }
        world.method_8652(pos, state, 3);
        if (!(world.method_8321(pos) instanceof FrozenNpcBlockEntity frozen)) {
            return false;
        }
        frozen.method_58690(class_11352.method_71417(class_8942.field_60348, world.method_30349(), snapshot.data().method_10553()));
        frozen.method_5431();
        world.method_8413(pos, state, state, 3);
        FrozenNpcRegistryState.get(world).add(pos);
        registerFrozenCrowdMember(world, pos, frozen);
        return true;
    }

    /**
     * The non-short-circuit |= cleans both the crowd registry and the frozen registry, and reports
     * true if either held the position.
     */
    private static boolean removeFrozenIndexAndCrowdMember(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) {
            return false;
        }
        boolean changed = CrowdRegistryState.get(world).removeFrozenMember(pos);
        changed |= FrozenNpcRegistryState.get(world).remove(pos);
        return changed;
    }

    /**
     * Registers the block as a member of the crowd named in the NPC's crowd metadata. It does
     * nothing without data, visual modifiers or a crowd. A null memberId falls back to
     * getEffectiveNpcId.
     */
    private static void registerFrozenCrowdMember(class_3218 world, class_2338 pos, FrozenNpcBlockEntity frozen) {
        if (world == null || pos == null || frozen == null || frozen.getNpcData() == null || frozen.getNpcData().visualModifiers() == null) {
            return;
        }
        CrowdMetadata metadata = frozen.getNpcData().visualModifiers().crowdMetadata();
        if (metadata == null || !metadata.hasCrowd()) {
            return;
        }
        CrowdRegistryState.get(world).registerFrozenMember(
                metadata.crowdId(),
                metadata.memberId() != null ? metadata.memberId() : frozen.getEffectiveNpcId(),
                pos
        );
    }

    /**
     * A snapshot with an entry overwrites the preview at that anchor. A null snapshot removes it,
     * which counts only when something was there. Every changed world then gets both the preview
     * state sync and the frozen NPC index sync.
     */
    private static boolean applyFrozenPreviewSnapshots(MinecraftServer server, Map<FrozenPreviewKey, FrozenPreviewSnapshot> snapshots) {
        if (server == null || snapshots == null || snapshots.isEmpty()) {
            return false;
        }
        boolean anyApplied = false;
        Set<class_3218> syncedWorlds = new HashSet<>();
        for (Map.Entry<FrozenPreviewKey, FrozenPreviewSnapshot> entry : snapshots.entrySet()) {
            FrozenPreviewKey key = entry.getKey();
            if (key == null || key.worldId() == null || key.pos() == null) {
                continue;
            }
            class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, key.worldId()));
            if (world == null) {
                RalriLioMod.LOGGER.warn("[NPC studio] Cannot restore frozen preview history snapshot in missing world {}", key.worldId());
                continue;
            }
            FrozenBlockPreviewState state = FrozenBlockPreviewState.get(world);
            FrozenPreviewSnapshot snapshot = entry.getValue();
            if (snapshot != null && snapshot.entry() != null) {
                state.put(snapshot.entry());
                anyApplied = true;
                syncedWorlds.add(world);
            } else if (state.remove(key.pos()) != null) {
                anyApplied = true;
                syncedWorlds.add(world);
            }
        }
        for (class_3218 world : syncedWorlds) {
            RalriLioMod.syncFrozenBlockPreviewState(world);
            RalriLioMod.syncFrozenNpcIndex(world);
        }
        return anyApplied;
    }

    /**
     * Types are compared by registry id, so a null stored typeId never matches a live NPC and
     * forces a respawn.
     */
    private static boolean sameHistoryType(RalriLioEntity npc, NpcSnapshot snapshot) {
        class_2960 current = class_7923.field_41177.method_10221(npc.method_5864());
        return Objects.equals(current, snapshot.typeId());
    }

    /**
     * Maps the stored type id to one of two entity types. Only the id of MOB_NPC_ENTITY_TYPE gives
     * the mob type. Null, unknown or any other registered id gives PLAYER_NPC_ENTITY_TYPE.
     */
    private static class_1299<? extends RalriLioEntity> historyType(NpcSnapshot snapshot) {
        class_1299<?> raw = snapshot.typeId() != null && class_7923.field_41177.method_10250(snapshot.typeId())
                ? class_7923.field_41177.method_63535(snapshot.typeId())
                : RalriLioMod.PLAYER_NPC_ENTITY_TYPE;
        if (raw == RalriLioMod.MOB_NPC_ENTITY_TYPE) {
            return RalriLioMod.MOB_NPC_ENTITY_TYPE;
        }
        return RalriLioMod.PLAYER_NPC_ENTITY_TYPE;
    }

    /**
     * Returns the first world's match for the UUID that is a RalriLioEntity. A non-NPC entity with
     * that id is passed over and the search continues.
     */
    private static RalriLioEntity findNpc(MinecraftServer server, UUID npcId) {
        if (server == null || npcId == null) {
            return null;
        }
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_66347(npcId);
            if (entity instanceof RalriLioEntity npc) {
                return npc;
            }
        }
        return null;
    }

    /**
     * Returns the first entity with this UUID of any kind, since a vehicle need not be an NPC.
     */
    private static class_1297 findEntity(MinecraftServer server, UUID entityId) {
        if (server == null || entityId == null) {
            return null;
        }
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_66347(entityId);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Walks up the method_5854 chain from the vehicle and reports a cycle if it reaches the
     * passenger. Example: A rides B, and B is asked to ride A. The walk starts at A, moves to B,
     * and B is the passenger, so the call returns true. Null arguments also return true, so the
     * caller skips them.
     */
    private static boolean createsRidingCycle(class_1297 passenger, class_1297 vehicle) {
        if (passenger == null || vehicle == null) {
            return true;
        }
        class_1297 current = vehicle;
        while (current != null) {
            if (current == passenger) {
                return true;
            }
            current = current.method_5854();
        }
        return false;
    }

    /**
     * Finds the camera entity by UUID in any world; registry entries without a loaded entity are
     * not found here.
     */
    private static CameraEntity findCamera(MinecraftServer server, UUID cameraId) {
        if (server == null || cameraId == null) {
            return null;
        }
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_66347(cameraId);
            if (entity instanceof CameraEntity camera) {
                return camera;
            }
        }
        return null;
    }

    /**
     * Returns the first world whose CameraRegistryState holds the id, used when deleting a camera
     * that may have no entity.
     */
    private static class_3218 findCameraRegistryWorld(MinecraftServer server, UUID cameraId) {
        if (server == null || cameraId == null) {
            return null;
        }
        for (class_3218 world : server.method_3738()) {
            if (CameraRegistryState.get(world).get(cameraId) != null) {
                return world;
            }
        }
        return null;
    }

    /**
     * Per-player history. Both deques keep the most recent action at the head. pendingDrafts holds
     * the "before" captures of drags still in progress, under the keys built by the drag-aware
     * methods.
     */
    private static final class Session {
        private final Deque<ServerHistoryAction> globalUndo = new ArrayDeque<>();
        private final Deque<ServerHistoryAction> globalRedo = new ArrayDeque<>();
        private final Map<String, PendingDraft> pendingDrafts = new HashMap<>();
    }

    /**
     * Only before is read when a drag ends; the label and preference in the record are not
     * consulted.
     */
    private record PendingDraft(String label, ScopePreference preference, HistorySnapshots before) {
    }

    /**
     * An undoable entry. before and after hold only changed entries and share the same key sets,
     * with null meaning absent. The compact constructor stores crowd operation lists as
     * List.copyOf copies, or empty lists, so they are never null.
     */
    private record ServerHistoryAction(
            UUID actionId,
            byte scope,
            UUID npcId,
            String label,
            HistorySnapshots before,
            HistorySnapshots after,
            List<CrowdHistoryOperation> undoCrowdOperations,
            List<CrowdHistoryOperation> redoCrowdOperations
    ) {
        private ServerHistoryAction {
            undoCrowdOperations = undoCrowdOperations != null ? List.copyOf(undoCrowdOperations) : List.of();
            redoCrowdOperations = redoCrowdOperations != null ? List.copyOf(redoCrowdOperations) : List.of();
        }
    }

    /**
     * Groups the five snapshot categories. Null maps become empty maps, so callers never
     * null-check a category. The three- and four-map constructors leave the remaining categories
     * empty.
     */
    private record HistorySnapshots(
            Map<UUID, NpcSnapshot> npcs,
            Map<UUID, CameraSnapshot> cameras,
            Map<FrozenBlockKey, FrozenBlockSnapshot> frozenBlocks,
            Map<FrozenPreviewKey, FrozenPreviewSnapshot> frozenPreviews,
            Map<BlockKey, BlockSnapshot> blocks
    ) {
        private HistorySnapshots(Map<UUID, NpcSnapshot> npcs, Map<UUID, CameraSnapshot> cameras, Map<FrozenBlockKey, FrozenBlockSnapshot> frozenBlocks) {
            this(npcs, cameras, frozenBlocks, Map.of(), Map.of());
        }

        private HistorySnapshots(Map<UUID, NpcSnapshot> npcs, Map<UUID, CameraSnapshot> cameras, Map<FrozenBlockKey, FrozenBlockSnapshot> frozenBlocks, Map<FrozenPreviewKey, FrozenPreviewSnapshot> frozenPreviews) {
            this(npcs, cameras, frozenBlocks, frozenPreviews, Map.of());
        }

        private HistorySnapshots {
            npcs = npcs != null ? npcs : Map.of();
            cameras = cameras != null ? cameras : Map.of();
            frozenBlocks = frozenBlocks != null ? frozenBlocks : Map.of();
            frozenPreviews = frozenPreviews != null ? frozenPreviews : Map.of();
            blocks = blocks != null ? blocks : Map.of();
        }
    }

    /**
     * Uses the record's generated equals, so buildAction's camera diff depends on CameraState's
     * equals for the normalized states.
     */
    private record CameraSnapshot(class_2960 worldId, CameraState state) {
    }

    // Equality compares the NBT text instead of the compound so snapshots can be diffed cheaply.
    private record NpcSnapshot(
            class_2960 worldId,
            class_2960 typeId,
            class_2487 data,
            String dataText,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            UUID vehicleId
    ) {
        /**
         * Positions and angles use Double.compare and Float.compare, so 0.0 and -0.0 differ and
         * NaN equals NaN. The data compound itself is not compared.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof NpcSnapshot that)) {
                return false;
            }
            return Double.compare(x, that.x) == 0
                    && Double.compare(y, that.y) == 0
                    && Double.compare(z, that.z) == 0
                    && Float.compare(yaw, that.yaw) == 0
                    && Float.compare(pitch, that.pitch) == 0
                    && Objects.equals(worldId, that.worldId)
                    && Objects.equals(typeId, that.typeId)
                    && Objects.equals(dataText, that.dataText)
                    && Objects.equals(vehicleId, that.vehicleId);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields equals compares, leaving out data, so equal snapshots share a
            // hash.
            return Objects.hash(worldId, typeId, dataText, x, y, z, yaw, pitch, vehicleId);
        }
    }

    /**
     * Normalizes the position with method_10062 and replaces a null position with
     * class_2338.field_10980, so the key never holds null.
     */
    private record FrozenBlockKey(class_2960 worldId, class_2338 pos) {
        private FrozenBlockKey {
            pos = pos != null ? pos.method_10062() : class_2338.field_10980;
        }
    }

    /**
     * A null data compound becomes a new empty one, and a missing text is derived from the data.
     * Equality then rests on the block state and the text.
     */
    private record FrozenBlockSnapshot(class_2680 blockState, class_2487 data, String dataText) {
        private FrozenBlockSnapshot {
            data = data != null ? data.method_10553() : new class_2487();
            dataText = dataText != null ? dataText : data.toString();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof FrozenBlockSnapshot that)) {
                return false;
            }
            return Objects.equals(blockState, that.blockState)
                    && Objects.equals(dataText, that.dataText);
        }

        @Override
        public int hashCode() {
            return Objects.hash(blockState, dataText);
        }
    }

    private record FrozenPreviewKey(class_2960 worldId, class_2338 pos) {
        private FrozenPreviewKey {
            pos = pos != null ? pos.method_10062() : class_2338.field_10980;
        }
    }

    /**
     * The entry is rebuilt from its parts. Equality and hash depend only on the text, so two
     * previews whose toNbt text matches count as unchanged.
     */
    private record FrozenPreviewSnapshot(FrozenBlockPreviewState.Entry entry, String dataText) {
        private FrozenPreviewSnapshot {
            entry = entry != null
                    ? new FrozenBlockPreviewState.Entry(
                    entry.anchor(),
                    entry.frozenBlockState(),
                    entry.frozenBlockEntityNbt(),
                    entry.previewBlockState(),
                    entry.height(),
                    entry.cells()
            )
                    : null;
            dataText = dataText != null ? dataText : entry != null ? entry.toNbt().toString() : "";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof FrozenPreviewSnapshot that)) {
                return false;
            }
            return Objects.equals(dataText, that.dataText);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataText);
        }
    }

    /**
     * Same position normalization as the other key records.
     */
    private record BlockKey(class_2960 worldId, class_2338 pos) {
        private BlockKey {
            pos = pos != null ? pos.method_10062() : class_2338.field_10980;
        }
    }

    /**
     * A null state becomes field_10124's default state, empty data (method_33133) becomes null,
     * and missing text becomes the data's text or "". Two snapshots of the same state with no
     * block entity data both carry "" and compare equal.
     */
    private record BlockSnapshot(class_2680 blockState, class_2487 data, String dataText) {
        private BlockSnapshot {
            blockState = blockState != null ? blockState : class_2246.field_10124.method_9564();
            data = data != null && !data.method_33133() ? data.method_10553() : null;
            dataText = dataText != null ? dataText : data != null ? data.toString() : "";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof BlockSnapshot that)) {
                return false;
            }
            return Objects.equals(blockState, that.blockState)
                    && Objects.equals(dataText, that.dataText);
        }

        @Override
        public int hashCode() {
            return Objects.hash(blockState, dataText);
        }
    }
}
