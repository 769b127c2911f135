/*
 * Draws translucent, tinted previews of a scene preset's entities into the world; register() hooks
 * render into the AFTER_ENTITIES world render event. Each frame, render reads the computed ghosts
 * and the cached entities from ScenePresetGhostState and pairs them by ghost index. It moves each
 * cached entity to its ghost's world position and passes it to its RalriLioRenderer with a pulsing
 * alpha and a green or blue tint for primary or secondary ghosts. All ghosts share one lazily
 * created buffer source, which is flushed once after the loop.
 */
package com.ralrilio.client.editor;

import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.client.preset.ScenePresetGhostState;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.WorldRenderStateAccessor;
import com.ralrilio.mixin.WorldRendererAccessor;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11658;
import net.minecraft.class_12075;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;
import net.minecraft.class_9799;

public final class ScenePresetGhostRenderer {
    /**
     * Caps the ghosts drawn per frame; entries past the first 100 in the list are ignored.
     */
    private static final int MAX_GHOSTS = 100;
    private static final int PRIMARY_OVERLAY_R = 80;
    private static final int PRIMARY_OVERLAY_G = 220;
    private static final int PRIMARY_OVERLAY_B = 80;
    private static final int SECONDARY_OVERLAY_R = 60;
    private static final int SECONDARY_OVERLAY_G = 130;
    private static final int SECONDARY_OVERLAY_B = 255;
    private static final float BLEND_FACTOR = 0.55f;
    /**
     * Packed light value with block light in bits 4–7 and sky light in bits 20–23, matching the
     * shifts in render; both are 0xF here.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static class_9799 ghostBufferAllocator;
    /**
     * Created once by getGhostConsumers and reused on every later frame.
     */
    private static class_4597.class_4598 ghostConsumers;

    private ScenePresetGhostRenderer() {}

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(ScenePresetGhostRenderer::render);
    }

    private static void render(WorldRenderContext context) {
        if (!ScenePresetGhostState.isActive()) return;

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return;

        List<ScenePresetGhostState.ComputedGhost> ghosts = ScenePresetGhostState.getComputedGhosts();
        if (ghosts.isEmpty()) return;

        List<RalriLioEntity> cachedEntities = ScenePresetGhostState.getCachedGhostEntities();
        if (cachedEntities.isEmpty()) return;

        int count = Math.min(ghosts.size(), MAX_GHOSTS);
        class_4587 matrices = context.matrices();
        if (matrices == null) return;

        class_243 cameraPos = context.gameRenderer().method_19418().method_71156();
        float tickDelta = client.method_61966().method_60637(true);
        class_12075 cameraState = resolveCameraRenderState(client);

        long timeMs = System.currentTimeMillis();
        // Both alphas follow the same sine, with a period of about 2.1 seconds (2π / 0.003 ms).
        // Secondary ranges over 0.10..0.40 and primary over 0.20..0.50.
        float secondaryAlpha = 0.25f + 0.15f * (float) Math.sin(timeMs * 0.003);
        float primaryAlpha = 0.35f + 0.15f * (float) Math.sin(timeMs * 0.003);

        class_4597.class_4598 consumers = getGhostConsumers();
        matrices.method_22903();
        // The outer push shifts by minus the camera position, so each ghost can then be translated
        // by its absolute world coordinates.
        matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);

        for (int i = 0; i < count; i++) {
            ScenePresetGhostState.ComputedGhost ghost = ghosts.get(i);
            // The ghost index selects the cached entity; out-of-range indices are skipped.
            if (ghost.index() < 0 || ghost.index() >= cachedEntities.size()) continue;
            RalriLioEntity ghostEntity = cachedEntities.get(ghost.index());

            RalriLioRenderer renderer = getRenderer(ghostEntity);
            if (renderer == null) continue;

            RalriLioData data = ghost.data();
            if (data == null) data = RalriLioData.DEFAULT;

            class_243 pos = ghost.worldPos();
            // The shared cached entity is moved before its transform and light are read, so both
            // reflect this ghost; the entity keeps the last ghost's position afterwards.
            ghostEntity.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
            TransformD baseTransform = ghostEntity.getRenderTransform(tickDelta);
            Float3 baseRot = baseTransform.rot();
            // Keeps the base rotation's x and z but replaces y with the ghost's rotatedYaw.
            Float3 rotatedRot = new Float3(baseRot.x(), ghost.rotatedYaw(), baseRot.z());
            TransformD renderTransform = new TransformD(
                    baseTransform.pos(), rotatedRot, baseTransform.scale(), baseTransform.linkedScale(), baseTransform.rotQuat());

            int light = client.method_1561().method_23839(ghostEntity, tickDelta);
            // Dark spots are lifted to full brightness. If block and sky light are both below 8
            // (for example block 3 and sky 5), light becomes FULL_BRIGHT; if either level is 8 or
            // more, the value is kept.
            if (light < FULL_BRIGHT) {
                int block = (light >> 4) & 0xF;
                int sky = (light >> 20) & 0xF;
                if (block < 8 && sky < 8) light = FULL_BRIGHT;
            }

            boolean isPrimary = ghost.isPrimary();
            float alpha = isPrimary ? primaryAlpha : secondaryAlpha;
            int overlayR = isPrimary ? PRIMARY_OVERLAY_R : SECONDARY_OVERLAY_R;
            int overlayG = isPrimary ? PRIMARY_OVERLAY_G : SECONDARY_OVERLAY_G;
            int overlayB = isPrimary ? PRIMARY_OVERLAY_B : SECONDARY_OVERLAY_B;

            // The per-ghost push and pop confine this ghost's translation, so the next ghost
            // starts again from the camera-relative matrix.
            matrices.method_22903();
            matrices.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
            renderer.renderGhost(data, renderTransform, tickDelta, cameraState,
                    matrices, consumers, light,
                    alpha, overlayR, overlayG, overlayB, BLEND_FACTOR, ghostEntity);
            matrices.method_22909();
        }

        // Pops the camera translation, then flushes all ghost geometry in one batch.
        matrices.method_22909();
        consumers.method_22993();
    }

    /**
     * Allocates 786432 bytes on first use; the same buffer source serves every later call.
     */
    private static class_4597.class_4598 getGhostConsumers() {
        if (ghostConsumers == null) {
            ghostBufferAllocator = new class_9799(786432);
            ghostConsumers = class_4597.method_22991(ghostBufferAllocator);
        }
        return ghostConsumers;
    }

    /**
     * Returns null unless the entity's renderer is an RalriLioRenderer; that ghost is then
     * skipped.
     */
    private static RalriLioRenderer getRenderer(RalriLioEntity npc) {
        if (npc == null) return null;
        class_897<? super RalriLioEntity, ?> renderer =
                class_310.method_1551().method_1561().method_3953(npc);
        if (renderer instanceof RalriLioRenderer ralriLioRenderer) {
            return ralriLioRenderer;
        }
        return null;
    }

    private static class_12075 resolveCameraRenderState(class_310 client) {
        // Reaches the camera render state through the mixin accessors. It returns null if any link
        // is missing or is not the expected accessor type, and render passes that null on to
        // renderGhost.
        if (client == null || client.field_1769 == null) return null;
        if (!(client.field_1769 instanceof WorldRendererAccessor accessor)) return null;
        class_11658 renderState = accessor.ralrilio$getWorldRenderState();
        if (!(renderState instanceof WorldRenderStateAccessor stateAccessor)) return null;
        return stateAccessor.ralrilio$getCameraRenderState();
    }
}
