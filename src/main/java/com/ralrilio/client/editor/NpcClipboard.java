/*
 * Keeps one process-wide clipboard of NPC entries in static fields, and each copy or cut replaces
 * it wholesale. A cut also records the source IDs twice: as an ordered list for callers and as a
 * set for isCutMarked lookups. clearCutState and resetOnDisconnect drop that marking, but
 * resetOnDisconnect keeps the stored entries. The paste-preview flag is tracked separately from
 * both.
 */
package com.ralrilio.client.editor;

import com.ralrilio.data.RalriLioData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2487;

/**
 * Client-side NPC clipboard for copy / cut / paste in the NPC Studio editor.
 * Holds NBT, resolved settings, relative world offsets and yaw per entry.
 */
public final class NpcClipboard {

    public record ClipboardEntry(class_2487 nbtData, RalriLioData resolvedData,
                                  class_243 offset, float yaw) {}

    /**
     * Always an unmodifiable list, so callers of getEntries receive it directly but cannot alter
     * the stored entries.
     */
    private static List<ClipboardEntry> entries = List.of();
    private static boolean cutOperation;
    private static List<UUID> cutSourceIds = List.of();
    /**
     * Mirrors cutSourceIds for quick membership checks, so every path that changes one replaces
     * the other with it.
     */
    private static Set<UUID> cutSourceIdSet = Set.of();
    private static boolean pastePreviewActive;

    private NpcClipboard() {
    }

    /**
     * Entries survive a disconnect and can still be pasted later, but cut marks and the preview
     * flag are cleared.
     */
    public static void resetOnDisconnect() {
        cutOperation = false;
        cutSourceIds = List.of();
        cutSourceIdSet = Set.of();
        pastePreviewActive = false;
    }

    public static void copy(List<ClipboardEntry> newEntries) {
        entries = List.copyOf(newEntries);
        cutOperation = false;
        cutSourceIds = List.of();
        cutSourceIdSet = Set.of();
    }

    public static void cut(List<ClipboardEntry> newEntries, List<UUID> sourceIds) {
        entries = List.copyOf(newEntries);
        cutOperation = true;
        cutSourceIds = List.copyOf(sourceIds);
        cutSourceIdSet = new HashSet<>(sourceIds);
    }

    public static boolean isEmpty() {
        return entries.isEmpty();
    }

    public static List<ClipboardEntry> getEntries() {
        return entries;
    }

    public static boolean isCutOperation() {
        return cutOperation;
    }

    public static List<UUID> getCutSourceIds() {
        return cutSourceIds;
    }

    public static boolean isPastePreviewActive() {
        return pastePreviewActive;
    }

    public static void setPastePreviewActive(boolean active) {
        pastePreviewActive = active;
    }

    public static void clearPastePreview() {
        pastePreviewActive = false;
    }

    public static boolean isCutMarked(UUID npcId) {
        // A null ID returns false before the set is consulted.
        return npcId != null && cutOperation && cutSourceIdSet.contains(npcId);
    }

    public static void clearCutState() {
        cutOperation = false;
        cutSourceIds = List.of();
        cutSourceIdSet = Set.of();
    }
}
