/*
 * Checks, after the one shared start, that the mod's registrations and networking behave as the
 * running game sees them. Payload classes are found by listing the compiled network package, then
 * checked against both payload registries; two payloads go through their registered codecs and
 * back. Other tests look up registry entries, run a client command, send a tool result from the
 * server and type commands whose effect must reach the client's world and renderer. All tests
 * share one game, so state they set, like the selection or the player's position, carries over
 * between them.
 */
package com.ralrilio;

import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.OpenEditorPayload;
import com.ralrilio.network.SetScalePayload;
import com.ralrilio.network.ToolResultPayload;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start, as the host runs it: fabric.mod.json, both entrypoints, the integrated server and the player typing. */
class StartTest {
    @BeforeAll
    static void start() {
        // ensureStarted starts the game only on its first call in the JVM, so this just makes sure
        // the registries and the integrated server exist before any test reads them.
        TestStart.ensureStarted();
    }

    @Test
    void everyPayloadTypeIsRegisteredInOneDirection() throws Exception {
        // The package directory comes from one payload's class file URL, which works when the
        // compiled classes are loose files on disk.
        Path network = Path.of(OpenEditorPayload.class.getResource("OpenEditorPayload.class").toURI()).getParent();
        List<Class<?>> payloads;
        try (Stream<Path> files = Files.list(network)) {
            payloads = files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith("Payload.class"))
                    .<Class<?>>map(name -> load("com.ralrilio.network." + name.substring(0, name.length() - 6)))
                    .filter(type -> class_8710.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers()))
                    .toList();
        }
        // The count pins the whole set: adding or removing a payload class fails this until the
        // number is changed.
        assertEquals(79, payloads.size());
        for (Class<?> payload : payloads) {
            // Each payload must have a public static ID field; get(null) reads it as static, and a
            // missing field throws, failing the test.
            class_8710.class_9154<?> id = (class_8710.class_9154<?>) payload.getField("ID").get(null);
            boolean c2s = PayloadTypeRegistry.playC2S().get(id.id()) != null;
            boolean s2c = PayloadTypeRegistry.playS2C().get(id.id()) != null;
            // The exclusive or is true only when exactly one lookup found the ID, so a payload
            // registered both ways or not at all fails.
            assertTrue(c2s ^ s2c, payload.getSimpleName() + " must be registered in exactly one direction");
            assertEquals("ralrilio", id.id().method_12836(), payload.getSimpleName());
        }
    }

    @Test
    void registeredCodecsRoundTripPayloads() {
        // Two IDs and differing flags, so a decoded value that dropped or swapped a field would
        // not be equal.
        SetScalePayload scale = new SetScalePayload(List.of(UUID.randomUUID(), UUID.randomUUID()), 1.75F, true, false);
        assertEquals(scale, roundTrip(PayloadTypeRegistry.playC2S().get(SetScalePayload.ID.id()), scale));

        OpenEditorPayload open = new OpenEditorPayload(UUID.randomUUID());
        assertEquals(open, roundTrip(PayloadTypeRegistry.playS2C().get(OpenEditorPayload.ID.id()), open));
    }

    @Test
    void registersTheModsContent() {
        assertEquals(RalriLioMod.PLAYER_NPC_ENTITY_TYPE, class_7923.field_41177.method_63535(class_2960.method_60655("ralrilio", "player_npc")));
        assertEquals(RalriLioMod.MOB_NPC_ENTITY_TYPE, class_7923.field_41177.method_63535(class_2960.method_60655("ralrilio", "mob_npc")));
        assertEquals(RalriLioMod.CAMERA_ENTITY_TYPE, class_7923.field_41177.method_63535(class_2960.method_60655("ralrilio", "camera")));
        assertEquals(RalriLioMod.FROZEN_NPC_BLOCK, class_7923.field_41175.method_63535(class_2960.method_60655("ralrilio", "frozen_npc")));
        assertEquals(RalriLioMod.FROZEN_NPC_BLOCK_ENTITY_TYPE, class_7923.field_41181.method_63535(class_2960.method_60655("ralrilio", "frozen_npc")));
        for (String tool : List.of("npc_wand", "npc_delete", "npc_camera", "npc_deactivator", "npc_rotator")) {
            assertTrue(class_7923.field_41178.method_10250(class_2960.method_60655("ralrilio", tool)), tool);
        }
        assertEquals(RalriLioMod.RALRILIO_ITEM_GROUP, class_7923.field_44687.method_63535(RalriLioMod.RALRILIO_ITEM_GROUP_ID));
    }

    @Test
    void clientCommandRunsOnTheClient() {
        // A selection is set first so that the clear is observable on the client's editor state.
        RalriLioEditorState.getSelection().setNpcSelection(UUID.randomUUID());
        TestStart.type("/ralrilio_select_clear");
        assertNull(RalriLioEditorState.getSelection().getSelectedNpcId());
    }

    @Test
    void toolResultFromTheServerSelectsTheCreatedNpcs() {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // A pending duplicate selection is set first; the assertions then expect the server's list
        // to become the selection, its first ID the primary one.
        RalriLioEditorState.setPendingDuplicateSelection(new RalriLioEditorState.PendingDuplicateSelection(List.of(), null, false, false));
        ServerPlayNetworking.send(TestStart.serverPlayer(), new ToolResultPayload(List.of(first, second)));
        assertEquals(List.of(first, second), RalriLioEditorState.getSelection().getSelectedNpcIds());
        assertEquals(first, RalriLioEditorState.getSelection().getSelectedNpcId());
    }

    @Test
    void typedArmorCommandGoesToTheServerAndTheDressedNpcIsRendered() {
        // Away from where other tests spawn, so the NPC spawned here is the one nearest the player.
        TestStart.serverPlayer().method_5808(5000.5, 64.0, 5000.5, 0.0F, 0.0F);
        TestStart.type("/ralrilio spawn minecraft:zombie");
        TestStart.type("/ralrilio armor full");

        class_310 client = TestStart.client();
        // The box spans ten blocks each way around the moved player, so only the NPC spawned here
        // should be in it.
        List<RalriLioEntity> npcs = client.field_1687.method_8390(RalriLioEntity.class,
                new class_238(4990.0, 54.0, 4990.0, 5010.0, 74.0, 5010.0), npc -> true);
        assertEquals(1, npcs.size());
        RalriLioEntity npc = npcs.get(0);
        assertEquals(RalriLioMod.MOB_NPC_ENTITY_TYPE, npc.method_5864());
        assertEquals(class_1802.field_8743, npc.getData().equipment().head().item().method_7909());
        assertEquals(class_1802.field_8660, npc.getData().equipment().feet().item().method_7909());
        assertInstanceOf(RalriLioRenderer.class, client.method_1561().method_3953(npc));
        TestStart.serverPlayer().method_5808(0.5, 64.0, 0.5, 0.0F, 0.0F);
    }

    @SuppressWarnings("unchecked")
    private static Object roundTrip(class_8710.class_9155<? super class_9129, ? extends class_8710> type, class_8710 payload) {
        // The cast goes through a wildcard because the registered codec's types are wildcards; the
        // unchecked warning is suppressed above.
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) (class_9139<?, ?>) type.codec();
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        Object decoded = codec.decode(buf);
        // Leftover bytes mean the decoder read less than the encoder wrote.
        assertEquals(0, buf.readableBytes(), "the codec must read all it wrote");
        return decoded;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked exception is wrapped so load can be called inside the stream's lambda.
            throw new IllegalStateException(e);
        }
    }
}
