/*
 * Keeps one pending apply-or-skip choice in a single process-wide atomic slot, and checks marker
 * files in a world folder to tell whether a choice was already recorded there. setPending stores
 * APPLY or SKIP, consume reads and empties the slot in one step, and clear empties it without
 * reading.
 */
package com.ralrilio.gamerule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

public final class GameruleJoinDecisionState {
    public static final String PROMPT_MARKER_FILE_NAME = "ralrilio_gamerules_prompted";
    public static final String APPLIED_MARKER_FILE_NAME = "ralrilio_gamerules_applied";

    public enum Choice {
        APPLY,
        SKIP,
        NONE
    }

    /**
     * A null value means no choice is waiting; since setPending rejects NONE, a NONE from consume
     * always means the slot was empty.
     */
    private static final AtomicReference<Choice> PENDING = new AtomicReference<>();

    private GameruleJoinDecisionState() {
    }

    public static void setPending(Choice choice) {
        if (choice == null) {
            throw new NullPointerException("choice");
        }
        if (choice == Choice.NONE) {
            throw new IllegalArgumentException("NONE cannot be stored as an explicit choice");
        }
        PENDING.set(choice);
    }

    public static Choice consume() {
        // getAndSet reads and empties the slot atomically, so two callers can never both receive
        // the same stored choice.
        Choice choice = PENDING.getAndSet(null);
        return choice == null ? Choice.NONE : choice;
    }

    /**
     * Only checks whether either marker file exists; their contents are not read.
     */
    public static boolean hasRecordedChoice(Path worldRoot) {
        return Files.exists(worldRoot.resolve(PROMPT_MARKER_FILE_NAME))
                || Files.exists(worldRoot.resolve(APPLIED_MARKER_FILE_NAME));
    }

    public static void clear() {
        PENDING.set(null);
    }
}
