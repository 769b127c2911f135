package com.ralrilio;

import com.ralrilio.network.OpenEditorPayload;
import com.ralrilio.network.SetScalePayload;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start, as the host runs it: fabric.mod.json, the main entrypoint, then client ticks. */
class StartTest {
    @BeforeAll
    static void start() {
        TestStart.ensureStarted();
    }

    @Test
    void everyPayloadTypeIsRegisteredInOneDirection() throws Exception {
        Path network = Path.of(OpenEditorPayload.class.getResource("OpenEditorPayload.class").toURI()).getParent();
        List<Class<?>> payloads;
        try (Stream<Path> files = Files.list(network)) {
            payloads = files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith("Payload.class"))
                    .<Class<?>>map(name -> load("com.ralrilio.network." + name.substring(0, name.length() - 6)))
                    .filter(type -> class_8710.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers()))
                    .toList();
        }
        assertEquals(79, payloads.size());
        for (Class<?> payload : payloads) {
            class_8710.class_9154<?> id = (class_8710.class_9154<?>) payload.getField("ID").get(null);
            boolean c2s = PayloadTypeRegistry.playC2S().get(id.id()) != null;
            boolean s2c = PayloadTypeRegistry.playS2C().get(id.id()) != null;
            assertTrue(c2s ^ s2c, payload.getSimpleName() + " must be registered in exactly one direction");
            assertEquals("ralrilio", id.id().method_12836(), payload.getSimpleName());
        }
    }

    @Test
    void registeredCodecsRoundTripPayloads() {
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

    @SuppressWarnings("unchecked")
    private static Object roundTrip(class_8710.class_9155<? super class_9129, ? extends class_8710> type, class_8710 payload) {
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) (class_9139<?, ?>) type.codec();
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        Object decoded = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "the codec must read all it wrote");
        return decoded;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
