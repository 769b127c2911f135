/*
 * Byte codes for history scope, global or NPC, and direction, undo or redo; instances cannot be
 * created.
 */
package com.ralrilio.network;

public final class EditorHistoryConstants {

    public static final byte SCOPE_GLOBAL = 0;
    public static final byte SCOPE_NPC = 1;

    public static final byte DIRECTION_UNDO = 0;
    public static final byte DIRECTION_REDO = 1;

    private EditorHistoryConstants() {
    }
}
