// Stand-in for Minecraft's Permissions (class_12099), 1.21.11: the permissions that a player or a
// command source may hold, by operator level.
package net.minecraft;

public final class class_12099 {
    /** COMMANDS_GAMEMASTER: operator level 2. */
    public static final Level field_63210 = new Level(2);

    private class_12099() {
    }

    /** A permission held from this operator level on. */
    public record Level(int level) {
    }
}
