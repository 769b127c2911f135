/*
 * Keeps the editor's client-side undo/redo history as two bounded stacks that hold both local
 * entries (runnables executed on the client) and server entries (action IDs replayed by sending a
 * packet). Recording pushes onto the undo stack and clears redo; undo and redo pop one stack and
 * push the entry onto the other with a fresh order number. Server moves are optimistic: the entry
 * moves at once and stays pending until handleApplyResult applies the returned positions and
 * selection or reverts the move, and undo and redo are refused while anything is pending. A
 * one-shot request can auto-undo the next matching global server record, and uiRevision is bumped
 * on visible changes.
 */
package com.ralrilio.client.editor.history;

import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.RalriLioSelectionManager;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.EditorHistoryApplyPayload;
import com.ralrilio.network.EditorHistoryApplyResultPayload;
import com.ralrilio.network.EditorHistoryConstants;
import com.ralrilio.network.EditorHistoryRecordedPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_310;

public final class EditorHistoryClient {
    /**
     * Cap enforced by push, which trims from the bottom. With 100 entries stacked, the 101st push
     * drops the oldest entry.
     */
    private static final int MAX_STACK_SIZE = 100;
    /**
     * Both deques are used as stacks through push, pop and peek at the head, so iteration runs
     * newest first, which displayEntries relies on.
     */
    private static final Deque<Entry> GLOBAL_UNDO = new ArrayDeque<>();
    private static final Deque<Entry> GLOBAL_REDO = new ArrayDeque<>();
    /**
     * Keyed by server action ID. Any entry here blocks undo and redo until handleApplyResult
     * removes it.
     */
    private static final Map<UUID, PendingServerMove> PENDING_SERVER_MOVES = new HashMap<>();
    /**
     * Pre-incremented by nextOrder, so the first order after construction or clear is 1.
     */
    private static long nextEntryOrder;
    /**
     * True only while a local undo or redo runnable runs, so records that the runnable itself
     * triggers are ignored instead of pushing a new entry and clearing the redo stack.
     */
    private static boolean applying;
    /**
     * Counter that UI code can compare against a saved value to see whether history state changed.
     */
    private static int uiRevision;
    /**
     * Null when no auto-undo is waiting.
     */
    private static PendingRecordedUndo pendingRecordedUndo;
    private static String lastDebugEvent = "Ready";
    private static long lastDebugEventMillis;

    private EditorHistoryClient() {
    }

    public static boolean isApplying() {
        return applying;
    }

    /**
     * Pending server moves are dropped too, so a later failed apply result takes the no-pending
     * branch in handleApplyResult, while a successful one still applies its positions and
     * selection.
     */
    public static void clear() {
        GLOBAL_UNDO.clear();
        GLOBAL_REDO.clear();
        PENDING_SERVER_MOVES.clear();
        pendingRecordedUndo = null;
        nextEntryOrder = 0L;
        applying = false;
        setDebugEvent("Cleared history");
        uiRevision++;
    }

    public static int uiRevision() {
        return uiRevision;
    }

    public static boolean hasPendingServerMove() {
        return !PENDING_SERVER_MOVES.isEmpty();
    }

    public static void noteDebugEvent(String event) {
        setDebugEvent(event);
    }

    public static List<String> debugSummaryLines() {
        UUID selected = selectedSingleNpcId();
        List<String> lines = new ArrayList<>();
        lines.add("Selected: " + (selected == null ? "multi/none" : shortUuid(selected)) + "  undo=" + canUndo() + " redo=" + canRedo());
        lines.add("Global U/R: " + GLOBAL_UNDO.size() + "/" + GLOBAL_REDO.size());
        if (selected != null) {
            lines.add("Selected NPC filter U/R: " + matchingNpcEntryCount(GLOBAL_UNDO, selected) + "/" + matchingNpcEntryCount(GLOBAL_REDO, selected));
        }
        lines.add("Pending moves: " + PENDING_SERVER_MOVES.size() + "  applying=" + applying + "  autoUndo=" + (pendingRecordedUndo != null));
        if (lastDebugEvent != null && !lastDebugEvent.isBlank()) {
            lines.add("Last: " + lastDebugEvent + debugEventAgeSuffix());
        }
        return lines;
    }

    /**
     * A negative timeout is clamped to zero. An empty label list matches any label, and
     * List.copyOf throws NullPointerException if labels contains a null element. Expiry is checked
     * only when the next server record arrives.
     */
    public static void undoNextRecordedGlobalAction(List<String> labels, long timeoutMillis) {
        long expiresAtMillis = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
        pendingRecordedUndo = new PendingRecordedUndo(labels == null ? List.of() : List.copyOf(labels), expiresAtMillis);
        setDebugEvent("Waiting to auto-undo next global action");
        uiRevision++;
    }

    public static void cancelUndoNextRecordedAction() {
        if (pendingRecordedUndo != null) {
            pendingRecordedUndo = null;
            setDebugEvent("Canceled auto-undo wait");
            uiRevision++;
        }
    }

    public static List<HistoryDisplayEntry> undoDisplayEntries(int limit) {
        return displayEntries(selectedSingleNpcId(), false, limit);
    }

    public static List<HistoryDisplayEntry> redoDisplayEntries(int limit) {
        return displayEntries(selectedSingleNpcId(), true, limit);
    }

    public static void recordServerAction(EditorHistoryRecordedPayload payload) {
        if (payload == null || payload.actionId() == null) {
            setDebugEvent("Ignored malformed server history record");
            return;
        }
        if (applying) {
            setDebugEvent("Ignored server record while applying: " + safeLabel(payload.label()));
            return;
        }

        // Scope and NPC ID are kept so the undo or redo packet can name them and display filtering
        // can match on them.
        ServerEntry entry = new ServerEntry(payload.actionId(), nextOrder(), payload.scope(), payload.npcId(), payload.label());
        push(GLOBAL_UNDO, entry);
        // A new action invalidates the redo branch, as with any linear undo history.
        GLOBAL_REDO.clear();
        String scopeLabel = displayScope(entry);
        UUID displayId = entry.npcId() != null ? entry.npcId() : entry.actionId();
        setDebugEvent("Recorded " + safeLabel(entry.label()) + " (" + scopeLabel + " " + shortUuid(displayId) + ")");
        uiRevision++;
        // Runs after the push, so the new entry is on top of the undo stack when the auto-undo
        // check looks at it.
        undoRecordedActionIfRequested(entry);
    }

    /**
     * Silently ignored when a runnable is missing or when called from inside a local undo or redo.
     * The entry gets a random ID because no server action exists for it.
     */
    public static void recordLocalGlobal(String label, Runnable undo, Runnable redo) {
        if (applying || undo == null || redo == null) {
            return;
        }

        push(GLOBAL_UNDO, new LocalEntry(UUID.randomUUID(), nextOrder(), label, undo, redo));
        GLOBAL_REDO.clear();
        setDebugEvent("Recorded local " + safeLabel(label));
        uiRevision++;
    }

    public static boolean undo() {
        // Refusing while a move is pending means a rollback in handleApplyResult puts the entry
        // back on top of its source stack with no other move in between.
        if (!PENDING_SERVER_MOVES.isEmpty()) {
            setDebugEvent("Undo blocked: pending server move");
            return false;
        }

        StackRoute route = undoRoute();
        if (route == null) {
            setDebugEvent("Undo blocked: no action");
            return false;
        }
        return move(route.source(), route.destination(), EditorHistoryConstants.DIRECTION_UNDO);
    }

    public static boolean redo() {
        if (!PENDING_SERVER_MOVES.isEmpty()) {
            setDebugEvent("Redo blocked: pending server move");
            return false;
        }

        StackRoute route = redoRoute();
        if (route == null) {
            setDebugEvent("Redo blocked: no action");
            return false;
        }
        return move(route.source(), route.destination(), EditorHistoryConstants.DIRECTION_REDO);
    }

    /**
     * Mirrors the checks in undo without touching the debug event.
     */
    public static boolean canUndo() {
        if (!PENDING_SERVER_MOVES.isEmpty()) {
            return false;
        }
        return undoRoute() != null;
    }

    public static boolean canRedo() {
        if (!PENDING_SERVER_MOVES.isEmpty()) {
            return false;
        }
        return redoRoute() != null;
    }

    /**
     * The pending move is removed before the outcome is checked, so both success and failure
     * release the undo/redo block for this action ID.
     */
    public static void handleApplyResult(EditorHistoryApplyResultPayload payload) {
        if (payload == null || payload.actionId() == null) {
            setDebugEvent("Ignored malformed apply result");
            return;
        }

        PendingServerMove pending = PENDING_SERVER_MOVES.remove(payload.actionId());
        if (payload.applied()) {
            // Positions and selection from a successful result are applied even when no pending
            // move was found, for example after clear.
            applyLocalPositions(payload.npcPositions());
            applySelection(payload.selectedNpcIds(), payload.selectedPrimaryNpcId());
            setDebugEvent("Apply ok " + directionLabel(payload.direction()) + " " + shortUuid(payload.actionId()));
            uiRevision++;
            return;
        }

        if (pending == null) {
            setDebugEvent("Apply failed without pending move " + shortUuid(payload.actionId()));
            return;
        }
        // Roll the optimistic stack move back
        pending.destination().remove(pending.destinationEntry());
        // The original entry, with its old order, goes back on top of the stack it came from. The
        // removal before this matches by record equality, and the unique order number means it
        // matches only the moved copy.
        push(pending.source(), pending.sourceEntry());
        setDebugEvent("Apply failed " + directionLabel(payload.direction()) + " " + shortUuid(payload.actionId()));
        uiRevision++;
    }

    /**
     * For each position, scans the loaded entities until it finds the RalriLioEntity with that
     * UUID and moves it. Returns early when the client or its field_1687 is null, and skips null
     * positions or IDs.
     */
    private static void applyLocalPositions(List<EditorHistoryApplyResultPayload.NpcPosition> positions) {
        if (positions == null || positions.isEmpty()) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return;
        }

        for (EditorHistoryApplyResultPayload.NpcPosition position : positions) {
            if (position == null || position.npcId() == null) {
                continue;
            }

            for (class_1297 entity : client.field_1687.method_18112()) {
                if (!(entity instanceof RalriLioEntity npc) || !position.npcId().equals(npc.method_5667())) {
                    continue;
                }

                npc.applyEditorPosition(position.x(), position.y(), position.z());
                break;
            }
        }
    }

    /**
     * An empty or null list clears the NPC selection. Otherwise the server's selection replaces
     * the NPC selection while keeping any sub-selection.
     */
    private static void applySelection(List<UUID> selectedNpcIds, UUID primaryNpcId) {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selectedNpcIds == null || selectedNpcIds.isEmpty()) {
            selection.setNpcSelection((UUID) null);
            return;
        }

        selection.setNpcSelectionPreservingSubSelection(selectedNpcIds, primaryNpcId);
    }

    /**
     * Returns false only when a stack is null, the source is empty, or the popped entry is of
     * neither known type.
     */
    private static boolean move(Deque<Entry> source, Deque<Entry> destination, byte direction) {
        if (source == null || destination == null || source.isEmpty()) {
            return false;
        }

        Entry entry = source.pop();
        if (entry instanceof LocalEntry local) {
            // The finally block resets the flag even if the runnable throws.
            applying = true;
            try {
                if (direction == EditorHistoryConstants.DIRECTION_REDO) {
                    local.redo().run();
                } else {
                    local.undo().run();
                }
            } finally {
                applying = false;
            }
            // The entry moves with a new order so its position reflects the latest move.
            push(destination, entry.withOrder(nextOrder()));
            setDebugEvent(directionLabel(direction) + " local " + safeLabel(local.label()));
            uiRevision++;
            return true;
        }

        if (entry instanceof ServerEntry server) {
            // Move optimistically; the server's apply result confirms or reverts it
            Entry moved = entry.withOrder(nextOrder());
            push(destination, moved);
            // Both the original and the moved entry are kept with their stacks, so a failed result
            // can undo exactly this move.
            PENDING_SERVER_MOVES.put(server.actionId(), new PendingServerMove(entry, moved, source, destination));
            setDebugEvent(directionLabel(direction) + " sent " + safeLabel(server.label()) + " " + shortUuid(server.actionId()));
            uiRevision++;
            // Bookkeeping is done before sending, so the pending move is registered before any
            // result for it can be handled.
            ClientPlayNetworking.send(new EditorHistoryApplyPayload(server.scope(), server.npcId(), server.actionId(), direction));
            return true;
        }

        return false;
    }

    /**
     * Expiry is checked first, so an expired request is cleared even when this entry would not
     * match. If the labels are ["Move"] and the entry is labeled "Rotate", the request stays
     * waiting for a later record.
     */
    private static void undoRecordedActionIfRequested(ServerEntry entry) {
        if (entry == null || pendingRecordedUndo == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now > pendingRecordedUndo.expiresAtMillis()) {
            pendingRecordedUndo = null;
            uiRevision++;
            return;
        }

        if (entry.scope() != EditorHistoryConstants.SCOPE_GLOBAL) {
            return;
        }

        List<String> labels = pendingRecordedUndo.labels();
        if (!labels.isEmpty() && !labels.contains(entry.label())) {
            return;
        }

        // Only undoes if this entry is still the top of the undo stack.
        Entry top = GLOBAL_UNDO.peek();
        if (top == null || !entry.actionId().equals(top.actionId())) {
            return;
        }

        pendingRecordedUndo = null;
        // For a server entry this sends an undo packet and leaves the entry pending like a manual
        // undo.
        move(GLOBAL_UNDO, GLOBAL_REDO, EditorHistoryConstants.DIRECTION_UNDO);
    }

    /**
     * Undo always works from the global stacks; filtering by the selected NPC affects only what is
     * displayed.
     */
    private static StackRoute undoRoute() {
        if (GLOBAL_UNDO.isEmpty()) {
            return null;
        }
        return new StackRoute(GLOBAL_UNDO, GLOBAL_REDO);
    }

    private static StackRoute redoRoute() {
        if (GLOBAL_REDO.isEmpty()) {
            return null;
        }
        return new StackRoute(GLOBAL_REDO, GLOBAL_UNDO);
    }

    /**
     * When exactly one NPC is selected, only NPC-scoped server entries for that NPC are listed, so
     * local and global entries are hidden. A limit of zero or less yields an empty list.
     */
    private static List<HistoryDisplayEntry> displayEntries(UUID selected, boolean redo, int limit) {
        if (limit <= 0) {
            return List.of();
        }

        Deque<Entry> source = redo ? GLOBAL_REDO : GLOBAL_UNDO;
        List<HistoryDisplayEntry> entries = new ArrayList<>(Math.min(limit, source.size()));
        for (Entry entry : source) {
            if (selected != null && !entryMatchesNpc(entry, selected)) {
                continue;
            }

            entries.add(new HistoryDisplayEntry(displayLabel(entry), displayScope(entry)));
            if (entries.size() >= limit) {
                break;
            }
        }
        return entries;
    }

    /**
     * Local entries never match, since they carry no scope or NPC ID.
     */
    private static boolean entryMatchesNpc(Entry entry, UUID npcId) {
        return entry instanceof ServerEntry server
            && (server.scope() == EditorHistoryConstants.SCOPE_NPC && npcId != null && npcId.equals(server.npcId()));
    }

    private static String displayLabel(Entry entry) {
        if (entry == null || entry.label() == null || entry.label().isBlank()) {
            return "Edit";
        }
        return entry.label();
    }

    private static String displayScope(Entry entry) {
        if (entry instanceof ServerEntry server && server.scope() == EditorHistoryConstants.SCOPE_NPC) {
            return "NPC";
        }
        return "Global";
    }

    /**
     * Trims from the tail, so the oldest entries are discarded first.
     */
    private static void push(Deque<Entry> stack, Entry entry) {
        stack.push(entry);
        while (stack.size() > MAX_STACK_SIZE) {
            stack.removeLast();
        }
    }

    private static long nextOrder() {
        return ++nextEntryOrder;
    }

    /**
     * Returns null for no selection or for several selected NPCs, which turns off display
     * filtering.
     */
    private static UUID selectedSingleNpcId() {
        if (RalriLioEditorState.getSelection().getSelectedNpcCount() != 1) {
            return null;
        }
        return RalriLioEditorState.getSelection().getSelectedNpcId();
    }

    private static int matchingNpcEntryCount(Deque<Entry> stack, UUID npcId) {
        int total = 0;
        for (Entry entry : stack) {
            if (entryMatchesNpc(entry, npcId)) {
                total++;
            }
        }
        return total;
    }

    /**
     * A null or blank event falls back to "Ready". The timestamp is updated either way.
     */
    private static void setDebugEvent(String event) {
        lastDebugEvent = event == null || event.isBlank() ? "Ready" : event;
        lastDebugEventMillis = System.currentTimeMillis();
    }

    /**
     * No suffix until the first event is set, since the timestamp starts at zero. An age of 2500
     * ms gives " 2s ago" through integer division.
     */
    private static String debugEventAgeSuffix() {
        if (lastDebugEventMillis <= 0L) {
            return "";
        }
        long ageMillis = Math.max(0L, System.currentTimeMillis() - lastDebugEventMillis);
        if (ageMillis < 1000L) {
            return " just now";
        }
        return " " + (ageMillis / 1000L) + "s ago";
    }

    /**
     * Any direction other than redo is labeled Undo.
     */
    private static String directionLabel(byte direction) {
        return direction == EditorHistoryConstants.DIRECTION_REDO ? "Redo" : "Undo";
    }

    private static String safeLabel(String label) {
        return label == null || label.isBlank() ? "Edit" : label;
    }

    /**
     * Keeps the first 8 characters of the canonical UUID string.
     */
    private static String shortUuid(UUID id) {
        if (id == null) {
            return "-";
        }
        String value = id.toString();
        return value.length() <= 8 ? value : value.substring(0, 8);
    }

    /**
     * The order number is replaced through withOrder each time an entry changes stacks, while the
     * action ID stays the same.
     */
    private interface Entry {
        UUID actionId();

        long order();

        String label();

        Entry withOrder(long order);
    }

    /**
     * Record equality compares all fields, including order, which handleApplyResult uses to remove
     * the moved copy.
     */
    private record ServerEntry(UUID actionId, long order, byte scope, UUID npcId, String label) implements Entry {
        @Override
        public Entry withOrder(long order) {
            return new ServerEntry(actionId, order, scope, npcId, label);
        }
    }

    private record LocalEntry(UUID actionId, long order, String label, Runnable undo, Runnable redo) implements Entry {
        @Override
        public Entry withOrder(long order) {
            return new LocalEntry(actionId, order, label, undo, redo);
        }
    }

    /**
     * Label and scope text ("NPC" or "Global") for one row of the history list.
     */
    public record HistoryDisplayEntry(String label, String scope) {
    }

    /**
     * Links an optimistic server move to the original entry and stacks so that a failed apply
     * result can reverse it.
     */
    private record PendingServerMove(
        Entry sourceEntry,
        Entry destinationEntry,
        Deque<Entry> source,
        Deque<Entry> destination
    ) {
    }

    private record StackRoute(Deque<Entry> source, Deque<Entry> destination) {
    }

    /**
     * Labels to match (empty matches any) and the wall-clock time after which the request is
     * dropped.
     */
    private record PendingRecordedUndo(List<String> labels, long expiresAtMillis) {
    }
}
