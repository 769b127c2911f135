// Stand-in for Minecraft's PlayerEntity (class_1657): a player (its UUID from its profile), its right to
// change the world, its reach, and its inventory, whose selected hotbar slot is the main hand; each tick
// it touches the entities beside it (an item entity's pickup). Messages to a player go nowhere here;
// the client's player shows them.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_11890 {
    private final boolean allowModifyWorld = true;
    private final class_1656 abilities = new class_1656();
    private final class_1661 inventory = new class_1661(this);
    private final GameProfile gameProfile;

    public class_1657(class_1937 world, GameProfile gameProfile) {
        super(class_1299.field_6097, world);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.id() != null) {
            method_5826(gameProfile.id());
        }
    }

    /** tick: as in its movement tick, the player touches each other entity its box, grown by 1, 0.5 and 1 blocks, meets. */
    @Override
    public void method_5773() {
        super.method_5773();
        for (class_1297 entity : method_73183().method_8390(class_1297.class, method_5829().method_1009(1.0, 0.5, 1.0), other -> other != this)) {
            if (!entity.method_31481()) {
                entity.method_5694(this);
            }
        }
    }

    /** getInventory */
    public class_1661 method_31548() {
        return inventory;
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return gameProfile;
    }

    /** The main hand holds the inventory's selected stack. */
    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.method_7391() : super.method_6118(slot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) {
            inventory.method_5447(inventory.method_67532(), stack);
        } else {
            super.method_5673(slot, stack);
        }
    }

    /** getBlockInteractionRange: the attribute's base value (the stand-in applies no attribute modifiers). */
    public double method_55754() {
        return class_5134.field_47758.comp_349().method_6143();
    }

    /** getEntityInteractionRange: the attribute's base value. */
    public double method_55755() {
        return class_5134.field_47759.comp_349().method_6143();
    }

    /** getAbilities */
    public class_1656 method_31549() {
        return abilities;
    }

    /** sendMessage: to the chat, or to the overlay above the hotbar. */
    public void method_7353(class_2561 message, boolean overlay) {
    }

    /** interact: the stack in the hand is used on the entity, when that is a living one (entities take no use themselves here). */
    public class_1269 method_7287(class_1297 entity, class_1268 hand) {
        class_1799 stack = method_5998(hand);
        return entity instanceof class_1309 living ? stack.method_7909().method_7847(stack, this, living, hand) : class_1269.field_5811;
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
