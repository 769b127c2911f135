package com.ralrilio.client.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Resolves which Studio NPCs participate in duplication.
 * Returns an empty list when nothing is selected.
 */
public final class DuplicateTargets {

    private DuplicateTargets() {
    }

    public static List<UUID> forDuplicate() {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        UUID primary = selection.getSelectedNpcId();
        // Without a primary id nothing is duplicated, even if other ids are selected.
        if (primary == null) {
            return List.of();
        }

        if (selection.getSelectedNpcCount() > 1) {
            // Use every selected NPC, with the primary selection first.
            List<UUID> selected = new ArrayList<>(selection.getSelectedNpcIds());
            // Removing and re-inserting the primary avoids listing it twice; the others keep the
            // order from getSelectedNpcIds.
            selected.remove(primary);
            selected.add(0, primary);
            return selected;
        }

        return List.of(primary);
    }
}
