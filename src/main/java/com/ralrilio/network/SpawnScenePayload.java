/*
 * Defines a payload that names a primary NPC by UUID, together with a scene id, an anchor
 * position, a yaw and a scene data string. The write and read methods, joined in CODEC, handle the
 * fields in one fixed order: the UUID, the scene id, three anchor doubles, the yaw, and finally
 * the scene data as raw bytes.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Packet to spawn a scene for the primary stage actor, identified by UUID.
 */
public record SpawnScenePayload(
        UUID primaryNpcUuid,
        String primarySceneId,
        double anchorX,
        double anchorY,
        double anchorZ,
        float yaw,
        String sceneData
) implements class_8710 {

    public static final class_8710.class_9154<SpawnScenePayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SPAWN_SCENE_PACKET);

    public static final class_9139<class_9129, SpawnScenePayload> CODEC =
            class_9139.method_56438(SpawnScenePayload::write, SpawnScenePayload::read);

    private static void write(SpawnScenePayload p, class_9129 buf) {
        // Nothing on the wire labels the fields, so this order must mirror read line for line.
        buf.method_10797(p.primaryNpcUuid());
        buf.method_10814(p.primarySceneId());
        buf.method_52940(p.anchorX());
        buf.method_52940(p.anchorY());
        buf.method_52940(p.anchorZ());
        buf.method_52941(p.yaw());
        // Scene data is sent as a UTF-8 byte array rather than a length-limited string.
        byte[] sceneBytes = p.sceneData().getBytes(StandardCharsets.UTF_8);
        buf.method_10813(sceneBytes);
    }

    private static SpawnScenePayload read(class_9129 buf) {
        // Each read below consumes the value written by the matching step in write, so inserting a
        // field in only one of the two methods shifts every later value.
        UUID primaryNpcUuid = buf.method_10790();
        String primarySceneId = buf.method_19772();
        double anchorX = buf.readDouble();
        double anchorY = buf.readDouble();
        double anchorZ = buf.readDouble();
        float yaw = buf.readFloat();
        byte[] sceneBytes = buf.method_10795();
        // Decodes with the same UTF-8 charset used in write, so multi-byte characters come back as
        // they were encoded.
        String sceneData = new String(sceneBytes, StandardCharsets.UTF_8);
        return new SpawnScenePayload(primaryNpcUuid, primarySceneId, anchorX, anchorY, anchorZ, yaw, sceneData);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
