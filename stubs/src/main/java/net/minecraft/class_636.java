// Stand-in for Minecraft's ClientPlayerInteractionManager (class_636): the client's side of attacking,
// using and breaking. It tracks whether a block is being broken. Each use or attack first asks
// Fabric's use/attack callbacks, as Fabric does on the client. A use they pass on (PASS) goes on as in
// Minecraft: the client's player uses the stack in its hand in the client's world (that result is the
// use's), and the use is sent to the server, where the server's player uses its own stack. The stand-in
// game does nothing more with an attack they pass on.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

public class class_636 {
    /** breakingBlock */
    private boolean field_3717;

    /** isBreakingBlock */
    public boolean method_2923() {
        return field_3717;
    }

    /** cancelBlockBreaking: stops breaking the current block. */
    public void method_2925() {
        field_3717 = false;
    }

    /** interactItem: the item in the hand is used, aimed at nothing. */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        class_1269 result = UseItemCallback.EVENT.invoker().interact(player, player.method_73183(), hand);
        if (result != class_1269.field_5811) {
            return result;
        }
        result = player.method_5998(hand).method_7909().method_7836(player.method_73183(), player, hand);
        class_310.method_1551().method_1562().method_52787(new class_2886(hand, player.method_36454(), player.method_36455()));
        return result;
    }

    /** interactBlock: the item in the hand is used on the block hit. */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hitResult) {
        class_1269 result = UseBlockCallback.EVENT.invoker().interact(player, player.method_73183(), hand, hitResult);
        if (result != class_1269.field_5811) {
            return result;
        }
        result = player.method_5998(hand).method_7981(new class_1838(player, hand, hitResult));
        player.field_3944.method_52787(new class_2885(hand, hitResult));
        return result;
    }

    /** interactEntity: the item in the hand is used on the entity. */
    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        class_1269 result = UseEntityCallback.EVENT.invoker().interact(player, player.method_73183(), hand, entity, null);
        if (result != class_1269.field_5811) {
            return result;
        }
        result = player.method_7287(entity, hand);
        class_310.method_1551().method_1562().method_52787(new class_2824(entity.method_5628(), hand));
        return result;
    }

    /** attackEntity: the player attacks the entity with the main hand. */
    public void method_2918(class_1657 player, class_1297 target) {
        AttackEntityCallback.EVENT.invoker().interact(player, player.method_73183(), class_1268.field_5808, target, null);
    }

    /** attackBlock: the player starts breaking the block; true when a listener took the attack. */
    public boolean method_2910(class_2338 pos, class_2350 direction) {
        class_746 player = class_310.method_1551().field_1724;
        return AttackBlockCallback.EVENT.invoker().interact(player, player.method_73183(), class_1268.field_5808, pos, direction)
                != class_1269.field_5811;
    }
}
