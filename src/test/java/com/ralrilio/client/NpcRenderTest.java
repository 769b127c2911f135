package com.ralrilio.client;

import com.ralrilio.TestStart;
import com.ralrilio.api.tint.NpcTintContext;
import com.ralrilio.api.tint.NpcTintProvider;
import com.ralrilio.api.tint.NpcTintProviders;
import com.ralrilio.entity.RalriLioEntity;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NPCs drawn in the start's frames: a mob NPC through its model entity, a player NPC with a vanilla item in hand. */
class NpcRenderTest {
    private static RalriLioEntity newestNpc(String entityId) {
        RalriLioEntity found = null;
        for (class_1297 entity : TestStart.client().field_1687.method_18112()) {
            if (entity instanceof RalriLioEntity npc && entityId.equals(npc.getData().model().entityId())) {
                found = npc;
            }
        }
        return found;
    }

    @Test
    void mobNpcIsDrawnThroughItsModelEntityWithItsTint() {
        TestStart.type("/ralrilio spawn minecraft:zombie");
        RalriLioEntity npc = newestNpc("minecraft:zombie");
        assertNotNull(npc);
        RalriLioRenderer renderer = (RalriLioRenderer) TestStart.client().method_1561().method_3953(npc);
        class_1297 model = renderer.getOrCreateModelEntity(npc, class_2960.method_60656("zombie"), "");
        assertNotNull(model, "a model entity for minecraft:zombie");
        assertEquals(class_2960.method_60656("zombie"), class_7923.field_41177.method_10221(model.method_5864()));

        List<class_2960> tinted = new CopyOnWriteArrayList<>();
        NpcTintProvider provider = new NpcTintProvider() {
            @Override
            public int getBodyTint(NpcTintContext ctx) {
                tinted.add(ctx.modelEntityId());
                return 0xFFFF8080;
            }
        };
        NpcTintProviders.register(provider);
        try {
            TestStart.type("");
        } finally {
            NpcTintProviders.unregister(provider);
        }
        assertTrue(tinted.contains(class_2960.method_60656("zombie")), "the zombie's body tint was asked: " + tinted);
    }

    /** The hold command dresses the NPC nearest the player: NPCs that earlier tests left are taken away first. */
    private static void removeEarlierNpcs() {
        List<class_1297> earlier = new java.util.ArrayList<>();
        TestStart.serverWorld().method_27909().forEach(entity -> {
            if (entity instanceof RalriLioEntity) {
                earlier.add(entity);
            }
        });
        earlier.forEach(class_1297::method_31472);
    }

    @Test
    void aZombieNpcsHeldItemAsksTheTintProviderForItsMainHand() {
        removeEarlierNpcs();
        List<class_1268> asked = new CopyOnWriteArrayList<>();
        NpcTintProvider provider = new NpcTintProvider() {
            @Override
            public int getHeldItemTint(NpcTintContext ctx, class_1268 hand) {
                if ("minecraft:zombie".equals(ctx.modelEntityId().toString())) {
                    asked.add(hand);
                }
                return NO_TINT;
            }
        };
        NpcTintProviders.register(provider);
        try {
            TestStart.type("/ralrilio spawn minecraft:zombie");
            TestStart.type("/ralrilio hold main minecraft:iron_sword");
        } finally {
            NpcTintProviders.unregister(provider);
        }
        assertTrue(asked.contains(class_1268.field_5808), "the zombie's main hand was asked: " + asked);
    }

    @Test
    void playerNpcHoldingAVanillaItemIsDrawn() {
        removeEarlierNpcs();
        TestStart.type("/ralrilio spawn minecraft:player");
        TestStart.type("/ralrilio hold main minecraft:iron_sword");
        RalriLioEntity npc = newestNpc("minecraft:player");
        assertNotNull(npc);
        assertEquals(class_1802.field_8371, npc.method_6047().method_7909());
        // A frame more, with the sword in hand.
        TestStart.type("");
    }
}
