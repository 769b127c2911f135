/*
 * Spawns NPCs through commands and payloads and checks what the start's frames draw: a mob's model
 * entity and body tint, a zombie's main-hand tint, a player NPC with a sword, a husk with its body
 * hidden, two previews that must not share a texture, and the dropping of a broken frozen block's
 * dummy. Tint providers are registered only around the frames they observe, and tests relying on
 * the nearest NPC first remove all NPCs from the server world.
 */
package com.ralrilio.client;

import com.mojang.blaze3d.textures.GpuTextureView;
import com.ralrilio.TestStart;
import com.ralrilio.api.tint.NpcTintContext;
import com.ralrilio.api.tint.NpcTintProvider;
import com.ralrilio.api.tint.NpcTintProviders;
import com.ralrilio.client.render.IsometricPreviewRenderer;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.FreezeNpcPayload;
import com.ralrilio.network.SetVisualModifiersPayload;
import com.ralrilio.network.SpawnNpcPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_10034;
import net.minecraft.class_11241;
import net.minecraft.class_11246;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_5605;
import net.minecraft.class_5607;
import net.minecraft.class_5619;
import net.minecraft.class_572;
import net.minecraft.class_7923;
import net.minecraft.class_922;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NPCs drawn in the start's frames: a mob NPC through its model entity, a player NPC with a vanilla item in hand. */
class NpcRenderTest {
    /**
     * Returns the last RalriLioEntity in the client world's iteration order whose model entity id
     * matches, or null when none does; the tests take that last match as the one just spawned.
     */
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
        // The model entity's type, looked up in the registry, must have the zombie's id.
        assertEquals(class_2960.method_60656("zombie"), class_7923.field_41177.method_10221(model.method_5864()));

        List<class_2960> tinted = new CopyOnWriteArrayList<>();
        NpcTintProvider provider = new NpcTintProvider() {
            @Override
            public int getBodyTint(NpcTintContext ctx) {
                tinted.add(ctx.modelEntityId());
                // The returned colour is not checked; the test only asserts that the provider was
                // asked.
                return 0xFFFF8080;
            }
        };
        NpcTintProviders.register(provider);
        try {
            // One frame with the provider registered; it is unregistered in finally so no later
            // frame calls it.
            TestStart.type("");
        } finally {
            NpcTintProviders.unregister(provider);
        }
        assertTrue(tinted.contains(class_2960.method_60656("zombie")), "the zombie's body tint was asked: " + tinted);
    }

    /** The hold command dresses the NPC nearest the player: NPCs that earlier tests left are taken away first. */
    private static void removeEarlierNpcs() {
        // Gathered first and removed afterwards, so the world's entity collection is not changed
        // while it is walked.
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
                // Only calls for a zombie model are recorded; returning NO_TINT leaves the drawing
                // unchanged.
                if ("minecraft:zombie".equals(ctx.modelEntityId().toString())) {
                    asked.add(hand);
                }
                return NO_TINT;
            }
        };
        NpcTintProviders.register(provider);
        try {
            TestStart.type("/ralrilio spawn minecraft:zombie");
            // Both commands run while the provider is registered, so frames drawn after the sword
            // is put in hand reach it.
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
        // The NPC's method_6047 stack must carry class_1802.field_8371 before another frame is
        // drawn with it.
        assertEquals(class_1802.field_8371, npc.method_6047().method_7909());
        // A frame more, with the sword in hand.
        TestStart.type("");
    }

    /**
     * "Hide body, keep gear" on a husk NPC, as the editor's Look tab sends it, with the body alpha left at 1.
     * Minecraft's living renderer gives no body layer to a state that is invisible and invisible to the
     * player (its armour and held items still draw); the husk's renderer here notes each state it draws.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aMobNpcWithItsBodyHiddenKeepingItsGearDrawsNoBody() {
        removeEarlierNpcs();
        List<Boolean> bodyDrawn = new CopyOnWriteArrayList<>();
        // Cast unchecked so a renderer for class_1309 entities can be registered for the husk's
        // type.
        class_1299<class_1309> husk = (class_1299<class_1309>) class_7923.field_41177.method_63535(class_2960.method_60656("husk"));
        // A replacement husk renderer with a plain 64 by 64 model, a fresh state and the missingno
        // texture; only the render-layer choice is overridden, to observe each state.
        class_5619.method_32173(husk, context -> new class_922<class_1309, class_10034, class_572<class_10034>>(context,
                new class_572<>(class_5607.method_32110(class_572.method_32011(class_5605.field_27715, 0.0F), 64, 64).method_32109()), 0.5F) {
            @Override
            public class_10034 method_55269() {
                return new class_10034();
            }

            @Override
            public class_2960 method_3885(class_10034 state) {
                return class_2960.method_60656("missingno");
            }

            @Override
            protected class_1921 method_24302(class_10034 state, boolean showBody, boolean translucent, boolean showOutline) {
                // Records false only when field_53333 and field_53461 are both set, the invisible
                // and invisible-to-the-player case that gets no body layer.
                bodyDrawn.add(!state.field_53333 || !state.field_53461);
                return super.method_24302(state, showBody, translucent, showOutline);
            }
        });
        TestStart.type("/ralrilio spawn minecraft:husk");
        RalriLioEntity npc = newestNpc("minecraft:husk");
        assertNotNull(npc);
        // Spawning through a command already drew frames, so at least one visible body must have
        // been recorded.
        assertTrue(bodyDrawn.contains(true), "the husk's body is drawn before it is hidden");
        ClientPlayNetworking.send(new SetVisualModifiersPayload(List.of(npc.method_5667()), false, false, 0.0F,
                true, true, 1.0F, false, true, false, true, false, false, false, 0, true));
        TestStart.type("");
        // The frame before this let the payload land; clearing now keeps only records made after
        // the hide.
        bodyDrawn.clear();
        TestStart.type("");
        assertTrue(npc.getData().visualModifiers().bodyInvisibleKeepGear());
        // Fails both when the husk was not drawn at all, leaving the list empty, and when any
        // state still had its body drawn.
        assertFalse(bodyDrawn.isEmpty() || bodyDrawn.contains(true), "the husk's body is hidden: " + bodyDrawn);
    }

    /** Two previews of one frame with no texture of their own: the first blit keeps its own, open texture. */
    @Test
    void twoPreviewsOfOneFrameEachBlitTheirOwnImage() throws Exception {
        TestStart.type("/ralrilio spawn minecraft:zombie");
        RalriLioEntity npc = newestNpc("minecraft:zombie");
        class_332 context = new class_332(TestStart.client());
        IsometricPreviewRenderer.render(context, npc, 0, 0, 40, 60, 0.76F, 0.0F, 0.5F);
        IsometricPreviewRenderer.render(context, npc, 50, 0, 30, 30, 0.76F, 0.0F, 0.5F);
        // The frame's queued GUI elements, which are drawn only after the frame.
        Field elements = class_11246.class.getDeclaredField("simpleElements");
        elements.setAccessible(true);
        List<?> blits = (List<?>) elements.get(context.field_59826);
        // Each preview queues exactly one blit; the second must use another texture view, and the
        // first's must still be open when the queued elements are drawn after the frame.
        assertEquals(2, blits.size());
        GpuTextureView first = ((class_11241) blits.get(0)).textureSetup().texture0();
        assertNotSame(((class_11241) blits.get(1)).textureSetup().texture0(), first);
        assertFalse(first.isClosed());
    }

    /** An NPC spawned at the point and frozen, as the editor's Freeze does; the frozen block is drawn in the frames that follow. */
    private static class_2338 frozenNpcBlockAt(double x, double y, double z) {
        ClientPlayNetworking.send(new SpawnNpcPayload(x, y, z, 0.0F));
        // The new NPC is found on the server in a box 0.1 blocks around the point; getFirst throws
        // if none is there.
        RalriLioEntity npc = TestStart.serverWorld().method_8390(RalriLioEntity.class,
                new class_238(x - 0.1, y - 0.1, z - 0.1, x + 0.1, y + 0.1, z + 0.1), found -> true).getFirst();
        ClientPlayNetworking.send(new FreezeNpcPayload(List.of(npc.method_5667())));
        TestStart.type("");
        // The block holding the point: (-40.5, 64.0, 20.5) gives (-41, 64, 20), the block the test
        // later sets to air.
        return class_2338.method_49637(x, y, z);
    }

    @Test
    void aBrokenFrozenBlocksDummyIsDroppedWhenTheNextFrozenBlockIsDrawn() throws ReflectiveOperationException {
        class_2338 broken = frozenNpcBlockAt(-40.5, 64.0, 20.5);
        // The frozen block's renderer; its private dummyEntities map is read by reflection once
        // and kept, so later checks see that same map change.
        Object renderer = TestStart.client().method_31975().method_3550(TestStart.client().field_1687.method_8321(broken));
        Field field = FrozenNpcBlockEntityRenderer.class.getDeclaredField("dummyEntities");
        field.setAccessible(true);
        Map<?, ?> dummies = (Map<?, ?>) field.get(renderer);
        assertTrue(dummies.containsKey(broken));

        // Breaks the first frozen block; only after the next one at (-44.5, 64.0, 20.5) is drawn
        // must the broken block's entry be gone.
        TestStart.type("/setblock -41 64 20 minecraft:air");
        class_2338 next = frozenNpcBlockAt(-44.5, 64.0, 20.5);
        assertTrue(dummies.containsKey(next));
        assertFalse(dummies.containsKey(broken), "the broken block's dummy, with its level, is let go");
    }
}
