// Stand-in for Minecraft's PlayerEntity (class_1657): a player (its UUID from its profile) and its right to
// change the world. Messages to a player go nowhere here; the client's player shows them.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_11890 {
    private final boolean allowModifyWorld = true;
    private final class_1656 abilities = new class_1656();
    private final class_1661 inventory = new class_1661(this);

    public class_1657(class_1937 world, GameProfile gameProfile) {
        super(class_1299.field_6097, world);
        if (gameProfile != null && gameProfile.id() != null) {
            method_5826(gameProfile.id());
        }
    }

    /** getInventory */
    public class_1661 method_31548() {
        return inventory;
    }

    /** getAbilities */
    public class_1656 method_31549() {
        return abilities;
    }

    /** sendMessage: to the chat, or to the overlay above the hotbar. */
    public void method_7353(class_2561 message, boolean overlay) {
    }

    /** canModifyBlocks: the ability to build. */
    public boolean method_7294() {
        return allowModifyWorld;
    }

    /** isBlockBreakingRestricted: adventure and spectator players may not break blocks. */
    public boolean method_21701(class_1937 world, class_2338 pos, class_1934 gameMode) {
        return gameMode.method_8388();
    }
}
