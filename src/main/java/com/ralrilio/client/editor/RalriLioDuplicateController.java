/*
 * Runs a duplicate in two stages. requestDuplicate checks the editor selection, puts the primary
 * NPC first and sends one request. handleResult matches the reply by request ID and, if the
 * selection is unchanged, queues a pending move. tick then waits until every duplicate is found
 * near the player before it selects them and starts a global translate session. At most one
 * request or move is pending at a time, each with its own deadline checked on client ticks, and a
 * disconnect clears both.
 */
package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.network.DuplicateInPlacePayload;
import com.ralrilio.network.DuplicateInPlaceResultPayload;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Requests an in-place NPC duplicate from the server and, once the duplicates
 * are loaded on the client, selects them and starts a global move session.
 */
public final class RalriLioDuplicateController {

    /**
     * Applied to each stage separately: the request has five seconds to get a reply, and the move
     * gets a fresh five seconds counted from when that reply is handled.
     */
    private static final long REQUEST_TIMEOUT_MS = 5_000L;

    private static PendingRequest pendingRequest;
    private static PendingMove pendingMove;
    /**
     * Prevents the receiver and the tick and disconnect listeners from being registered twice.
     */
    private static boolean registered;

    private RalriLioDuplicateController() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        ClientPlayNetworking.registerGlobalReceiver(DuplicateInPlaceResultPayload.ID,
                (payload, context) -> {
                    class_310 client = context.client();
                    // The result is applied through client.execute, so it runs on the client
                    // thread alongside tick.
                    client.execute(() -> handleResult(client, payload));
                });

        ClientTickEvents.END_CLIENT_TICK.register(RalriLioDuplicateController::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /**
     * Returns false only when there is no world, player or editor screen. Every other outcome
     * returns true, including rejections that are reported to the user.
     */
    public static boolean requestDuplicate(List<UUID> sourceIds, UUID primarySourceId) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null
                || !(client.field_1755 instanceof RalriLioEditorScreen)) {
            return false;
        }
        if (pendingRequest != null || pendingMove != null) {
            notifyUser(client, "Duplicate is already in progress.");
            return true;
        }
        if (sourceIds == null || sourceIds.isEmpty() || primarySourceId == null) {
            notifyUser(client, "Select at least one live NPC to duplicate.");
            return true;
        }

        // Drops null and repeated IDs but keeps selection order; for example, [A, null, B, A]
        // becomes [A, B].
        LinkedHashSet<UUID> selected = new LinkedHashSet<>();
        for (UUID id : sourceIds) {
            if (id != null) {
                selected.add(id);
            }
        }
        if (!selected.contains(primarySourceId)) {
            notifyUser(client, "The primary NPC is not part of the selection.");
            return true;
        }

        if (RalriLioGizmoController.isDragging()) {
            notifyUser(client, "Finish the current mouse transform before duplicating.");
            return true;
        }
        // Only reached when no drag is in progress, so any open gizmo session is committed before
        // the request goes out.
        RalriLioGizmoController.confirmActiveSession();

        // Puts the primary first, then the rest in selection order: with selection [B, A, C] and
        // primary A, the request carries [A, B, C].
        List<UUID> orderedSources = new ArrayList<>(selected.size());
        orderedSources.add(primarySourceId);
        for (UUID id : selected) {
            if (!primarySourceId.equals(id)) {
                orderedSources.add(id);
            }
        }

        // The random ID lets handleResult ignore replies to a request that has since been reset or
        // has timed out.
        UUID requestId = UUID.randomUUID();
        pendingRequest = new PendingRequest(requestId, List.copyOf(orderedSources), primarySourceId,
                System.currentTimeMillis() + REQUEST_TIMEOUT_MS);
        ClientPlayNetworking.send(new DuplicateInPlacePayload(requestId, orderedSources, primarySourceId));
        return true;
    }

    public static void reset() {
        pendingRequest = null;
        pendingMove = null;
    }

    private static void handleResult(class_310 client, DuplicateInPlaceResultPayload payload) {
        PendingRequest request = pendingRequest;
        // Unmatched replies return early and leave the current request in place.
        if (request == null || payload == null || !request.requestId().equals(payload.requestId())) {
            return;
        }
        pendingRequest = null;

        // The server must create exactly one duplicate per source, and the primary it reports must
        // be among the created IDs.
        if (!payload.succeeded()
                || payload.createdIds().size() != request.sourceIds().size()
                || !payload.createdIds().contains(payload.primaryCreatedId())) {
            notifyUser(client, "Could not duplicate the selected NPCs.");
            return;
        }
        // The duplicates already exist on the server at this point; only the automatic move is
        // skipped.
        if (!(client.field_1755 instanceof RalriLioEditorScreen) || !selectionStillMatches(request)) {
            notifyUser(client, "NPCs duplicated, but movement was not started because the selection changed.");
            return;
        }

        pendingMove = new PendingMove(request.sourceIds(), request.primarySourceId(),
                List.copyOf(payload.createdIds()), payload.primaryCreatedId(),
                System.currentTimeMillis() + REQUEST_TIMEOUT_MS);
    }

    private static void tick(class_310 client) {
        long now = System.currentTimeMillis();
        PendingRequest request = pendingRequest;
        // Once an expired request is cleared, a late reply fails the null check in handleResult
        // and is ignored.
        if (request != null && now > request.expiresAtMillis()) {
            pendingRequest = null;
            notifyUser(client, "Duplicate request timed out.");
        }

        PendingMove move = pendingMove;
        if (move == null) {
            return;
        }
        if (now > move.expiresAtMillis()) {
            pendingMove = null;
            notifyUser(client, "NPCs duplicated, but the move tool could not start.");
            return;
        }
        // Without a world, player or editor screen the move waits instead of cancelling, and only
        // its deadline ends it.
        if (client.field_1687 == null || client.field_1724 == null
                || !(client.field_1755 instanceof RalriLioEditorScreen)) {
            return;
        }

        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        // If the user has changed the selection since the reply, the move is dropped without a
        // message.
        if (!move.primarySourceId().equals(selection.getSelectedNpcId())
                || !sameIds(move.sourceIds(), selection.getSelectedNpcIds())) {
            pendingMove = null;
            return;
        }

        class_243 searchPos = new class_243(
                client.field_1724.method_23317(),
                client.field_1724.method_23318(),
                client.field_1724.method_23321());
        // Every created NPC must be found client-side within 256 of the player; if any is missing,
        // the whole check repeats on the next tick.
        for (UUID createdId : move.createdIds()) {
            if (RalriLioClientUtil.findNpcByUuid(client.field_1687, createdId, searchPos, 256.0) == null) {
                return;
            }
        }

        // Select the duplicates with the server-reported primary, then try to start the move.
        selection.setNpcSelection(move.createdIds(), move.primaryCreatedId());
        // Clearing the pending move on success ensures the session is started only once.
        if (RalriLioGizmoController.startGlobalTranslateSession()) {
            pendingMove = null;
        } else {
            // Restore the original selection and retry on a later tick until the move expires.
            selection.setNpcSelection(move.sourceIds(), move.primarySourceId());
        }
    }

    private static boolean selectionStillMatches(PendingRequest request) {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        return request.primarySourceId().equals(selection.getSelectedNpcId())
                && sameIds(request.sourceIds(), selection.getSelectedNpcIds());
    }

    /**
     * Compares as sets after an equal-size check, so order does not matter: [A, B] matches [B, A],
     * while [A, A] against [A, B] passes the size check but fails set equality.
     */
    private static boolean sameIds(List<UUID> expected, List<UUID> actual) {
        if (expected == null || actual == null || expected.size() != actual.size()) {
            return false;
        }
        LinkedHashSet<UUID> expectedSet = new LinkedHashSet<>(expected);
        LinkedHashSet<UUID> actualSet = new LinkedHashSet<>(actual);
        return expectedSet.equals(actualSet);
    }

    /**
     * Messages are skipped when there is no player to receive them.
     */
    private static void notifyUser(class_310 client, String message) {
        if (client != null && client.field_1724 != null) {
            RalriLioMod.sendStudioMessage(client.field_1724, message, false);
        }
    }

    private record PendingRequest(UUID requestId, List<UUID> sourceIds, UUID primarySourceId,
                                  long expiresAtMillis) {
    }

    /**
     * Keeps the original selection so tick can check it and restore it while waiting for the
     * duplicates to load.
     */
    private record PendingMove(List<UUID> sourceIds, UUID primarySourceId, List<UUID> createdIds,
                               UUID primaryCreatedId, long expiresAtMillis) {
    }
}
