/*
 * Static lookups over the entities a client world yields from method_18112: the nearest NPC, the
 * NPC with a given id, or every RalriLioEntity. It also provides a tick-interpolated render
 * position and the configured field of view. None of them keep state, and each entity lookup walks
 * the whole list.
 */
package com.ralrilio.client;

import com.ralrilio.data.CameraState;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.EntityAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;

public final class RalriLioClientUtil {
    private RalriLioClientUtil() {}

    /**
     * Keeps the closest NPC whose squared distance is within radius squared; ties keep the first
     * one found, and none in range gives null. Radius 4 allows squared distances up to 16.
     */
    public static RalriLioEntity findNearestNpc(class_638 world, class_243 pos, double radius) {
        double radiusSq = radius * radius;
        RalriLioEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (class_1297 entity : world.method_18112()) {
            if (entity instanceof RalriLioEntity npc) {
                double dist = npc.method_5707(pos);
                if (dist <= radiusSq && dist < nearestDist) {
                    nearestDist = dist;
                    nearest = npc;
                }
            }
        }
        return nearest;
    }

    /**
     * Returns the first NPC whose id equals npcId; a null id or no match gives null.
     */
    public static RalriLioEntity findNpcByUuid(class_638 world, UUID npcId, class_243 pos, double radius) {
        if (npcId == null) return null;

        for (class_1297 entity : world.method_18112()) {
            if (entity instanceof RalriLioEntity npc && npcId.equals(npc.method_5667())) {
                return npc;
            }
        }
        return null;
    }

    public static List<RalriLioEntity> getAllLoadedNpcs(class_638 world) {
        List<RalriLioEntity> result = new ArrayList<>();
        for (class_1297 entity : world.method_18112()) {
            if (entity instanceof RalriLioEntity npc) {
                result.add(npc);
            }
        }
        return result;
    }

    /**
     * Interpolates each axis from the accessor's last render coordinate to the current one; with
     * tickDelta 0.5, last X 10 and current X 12 give 11. Entities without the accessor use
     * method_30950, and null gives class_243.field_1353.
     */
    public static class_243 getEntityRenderPos(class_1297 entity, float tickDelta) {
        if (entity == null) {
            return class_243.field_1353;
        }
        if (entity instanceof EntityAccessor accessor) {
            double delta = tickDelta;
            return new class_243(
                    class_3532.method_16436(delta, accessor.ralrilio$getLastRenderX(), entity.method_23317()),
                    class_3532.method_16436(delta, accessor.ralrilio$getLastRenderY(), entity.method_23318()),
                    class_3532.method_16436(delta, accessor.ralrilio$getLastRenderZ(), entity.method_23321())
            );
        }
        return entity.method_30950(tickDelta);
    }

    public static float getConfiguredFovDegrees(class_310 client) {
        // Each link of the chain is checked, so a missing client, options or option gives the
        // fixed 70 rather than an exception.
        if (client != null
                && client.field_1690 != null
                && client.field_1690.method_41808() != null) {
            return CameraState.normalizeFov(client.field_1690.method_41808().method_41753());
        }
        return 70.0f;
    }
}
