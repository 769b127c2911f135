// Stand-in for Minecraft's PlayerLikeEntity (class_11890): what players and player-shaped entities
// share.
package net.minecraft;

public abstract class class_11890 extends class_1309 {
    /** Where a player-shaped rider sits relative to its feet. */
    public static final class_243 field_62512 = new class_243(0.0, 0.6, 0.0);

    protected class_11890(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }
}
