/*
 * Runs on each after-entities world render event while toggled on. It finds the nearest
 * RalriLioEntity within 16 units of the player and has its RalriLioRenderer render into a
 * BakingRenderQueue instead of a live queue. It then replays that recording through offset
 * wrappers into a lazily created consumer set kept by the class. The whole capture is drawn once
 * at OFFSET_X, and each of six named bones is drawn again at its own further X offset. A report is
 * logged once per toggle, gated by statsLoggedThisToggle, which toggle() resets; nothing runs
 * until register() has been called.
 */
package com.ralrilio.client.frozen;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.IrisCompat;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.WorldRenderStateAccessor;
import com.ralrilio.mixin.WorldRendererAccessor;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11658;
import net.minecraft.class_12075;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_9799;

/**
 * Dev-only, opt-in spike: captures the nearest NPC's render output through a
 * recording queue and replays it offset beside the live NPC, logging capture
 * statistics once per toggle.
 */
public final class BakingSpikeRenderer {

    /**
     * Shift applied to every vertex of the whole-capture replay; the per-bone replays add a
     * further 5 plus 1.5 per bone to the X value.
     */
    private static final float OFFSET_X = 3.0f;
    private static final float OFFSET_Y = 0.0f;
    private static final float OFFSET_Z = 0.0f;
    /**
     * Maximum distance from the player for an NPC to be captured; findNearestNpc compares squared
     * distances, so it squares this once.
     */
    private static final double SEARCH_RADIUS = 16.0;

    /**
     * Set by toggle(); onRenderFrame returns immediately while this is false.
     */
    private static boolean active;
    /**
     * Limits each toggle to one report, either the empty-capture warning or the full statistics.
     */
    private static boolean statsLoggedThisToggle;
    /**
     * Created on first use by getReplayConsumers and kept from then on; replayConsumers is built
     * on top of it.
     */
    private static class_9799 replayAllocator;
    private static class_4597.class_4598 replayConsumers;

    private BakingSpikeRenderer() {}

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(BakingSpikeRenderer::onRenderFrame);
    }

    /**
     * Flips the spike and returns the new state; clearing the log flag lets the next capture after
     * either transition report again.
     */
    public static boolean toggle() {
        active = !active;
        statsLoggedThisToggle = false;
        return active;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Each missing prerequisite (world, player, NPC, renderer, matrix stack, camera state) returns
     * early, so such a frame simply skips the spike.
     */
    private static void onRenderFrame(WorldRenderContext context) {
        if (!active) {
            return;
        }

        var client = class_310.method_1551();
        var world = client.field_1687;
        if (world == null || client.field_1724 == null) {
            return;
        }

        var playerPos = new class_243(
                client.field_1724.method_23317(),
                client.field_1724.method_23318(),
                client.field_1724.method_23321());
        var target = findNearestNpc(world, playerPos);
        if (target == null) {
            return;
        }

        var renderer = getRenderer(target);
        if (renderer == null) {
            return;
        }

        var matrices = context.matrices();
        if (matrices == null) {
            return;
        }

        var cameraPos = context.gameRenderer().method_19418().method_71156();
        // The same tickDelta is passed to method_62354 and getEntityRenderPos, so the extracted
        // state and the translation are computed for one point in time.
        float tickDelta = client.method_61966().method_60637(true);
        var cameraState = resolveCameraRenderState(client);
        if (cameraState == null) {
            return;
        }

        // A new recording queue each frame, so captures do not accumulate across frames.
        var bakeQueue = new BakingRenderQueue();
        var npcState = renderer.method_55269();
        // method_62354 receives the target and npcState before method_3936 reads npcState below,
        // so this order must be kept.
        renderer.method_62354(target, npcState, tickDelta);

        var targetPos = RalriLioClientUtil.getEntityRenderPos(target, tickDelta);
        // Balanced by method_22909 in the outer finally, so the shared matrix stack is restored
        // even if rendering throws.
        matrices.method_22903();
        try {
            // Translates by NPC position minus camera position; an NPC at x=105 seen from a camera
            // at x=100 shifts by 5.
            matrices.method_22904(
                    targetPos.field_1352 - cameraPos.field_1352,
                    targetPos.field_1351 - cameraPos.field_1351,
                    targetPos.field_1350 - cameraPos.field_1350);
            // beginEntity reports whether it opened a scope; endEntity is called only in that
            // case, and from a finally so an exception cannot leave the scope open.
            boolean irisEntityActive = IrisCompat.beginEntity(target);
            try {
                // Renders into the recording queue rather than a live queue, so this pass only
                // captures and draws nothing on its own.
                renderer.method_3936(npcState, matrices, bakeQueue.asQueue(), cameraState);
            } finally {
                if (irisEntityActive) {
                    IrisCompat.endEntity();
                }
            }
        } finally {
            matrices.method_22909();
        }

        var recorded = bakeQueue.getProvider();
        // An empty capture warns once per toggle and skips the replay, since there is nothing to
        // draw or count.
        if (recorded.isEmpty()) {
            if (!statsLoggedThisToggle) {
                RalriLioMod.LOGGER.warn(
                        "BAKE_SPIKE captured nothing for npc={} — proxy dispatch missed all submit paths",
                        target.method_5667());
                statsLoggedThisToggle = true;
            }
            return;
        }

        // Replay the capture through an offset wrapper so it draws 3 blocks along +X
        // from the live NPC.
        var liveConsumers = getReplayConsumers();
        boolean replayIrisEntityActive = IrisCompat.beginEntity(target);
        try {
            // Every layer lookup is routed to that layer's live consumer wrapped in an
            // OffsetVertexConsumer, so the replayed geometry is shifted by the three offsets.
            class_4597 offsetWrapper = renderLayer -> new OffsetVertexConsumer(
                    liveConsumers.method_73477(renderLayer), OFFSET_X, OFFSET_Y, OFFSET_Z);
            recorded.replayInto(offsetWrapper);

            // Replay each diagnostic bone's segments at its own X offset.
            String[] diagnosticBones = {"head", "body", "arm_l", "arm_r", "leg_l", "leg_r"};
            // Bone i goes to OFFSET_X + 5 + 1.5*i: head at 8.0, body at 9.5, and so on up to leg_r
            // at 15.5.
            for (int i = 0; i < diagnosticBones.length; i++) {
                float xOff = OFFSET_X + 5.0f + i * 1.5f;
                String bone = diagnosticBones[i];
                for (var layer : recorded.capturedLayers()) {
                    // The consumer of each captured layer is cast to reach replayBone; any other
                    // consumer type would throw ClassCastException here.
                    var recording = (RecordingVertexConsumer) recorded.method_73477(layer);
                    recording.replayBone(
                            new OffsetVertexConsumer(liveConsumers.method_73477(layer), xOff, OFFSET_Y, OFFSET_Z),
                            bone);
                }
            }

            // Called once, after the whole-capture replay and all six bone replays, and inside the
            // try, so it runs before endEntity.
            liveConsumers.method_22993();
        } finally {
            if (replayIrisEntityActive) {
                IrisCompat.endEntity();
            }
        }

        // One-shot diagnostics on the first successful capture per toggle.
        if (!statsLoggedThisToggle) {
            RalriLioMod.LOGGER.info(
                    "BAKE_SPIKE captured npc={} layers={} opcodes={} vertices={} submissions={}",
                    target.method_5667(),
                    recorded.layerCount(),
                    recorded.totalOpcodes(),
                    recorded.totalVertices(),
                    recorded.submissions().size());
            int idx = 0;
            // Caps the per-submission lines at 40; with 55 submissions, 40 lines are logged and
            // the truncation line reports 15 more.
            int max = Math.min(recorded.submissions().size(), 40);
            for (var s : recorded.submissions()) {
                if (idx >= max) {
                    RalriLioMod.LOGGER.info("BAKE_SPIKE   ... ({} more submissions truncated)",
                            recorded.submissions().size() - max);
                    break;
                }
                RalriLioMod.LOGGER.info(
                        "BAKE_SPIKE   #{} kind={} verts={} ops={} layer={}",
                        idx, s.kind(), s.vertices(), s.opcodes(), s.layer());
                idx++;
            }

            // Per-bone segment summary across all captured layers.
            int totalBoneSegments = 0;
            for (var entry : recorded.capturedLayers()) {
                var consumer = (RecordingVertexConsumer) recorded.method_73477(entry);
                // Reached only on the reporting frame, after replayBone has already used the same
                // consumers this frame.
                var segs = consumer.finishBoneSegments();
                if (segs.isEmpty()) continue;
                for (var seg : segs) {
                    RalriLioMod.LOGGER.info(
                            "BAKE_SPIKE   bone={} verts={} ops={} layer={}",
                            seg.bone(), seg.vertexCount(), seg.opcodeCount(), entry);
                    totalBoneSegments++;
                }
            }
            if (totalBoneSegments == 0) {
                RalriLioMod.LOGGER.info("BAKE_SPIKE   (no bone segments — toggle /ralrilio_perbone_test to tag captures)");
            }

            // Set only after a non-empty capture has been reported, which gives one report per
            // toggle.
            statsLoggedThisToggle = true;
        }
    }

    /**
     * Linear scan over world.method_18112(). Because bestDistSq starts at 256, only NPCs strictly
     * closer than 16 units qualify; the closest one wins, and on a tie the one seen first is kept.
     */
    private static RalriLioEntity findNearestNpc(class_638 world, class_243 origin) {
        RalriLioEntity nearest = null;
        double bestDistSq = SEARCH_RADIUS * SEARCH_RADIUS;
        for (var entity : world.method_18112()) {
            if (!(entity instanceof RalriLioEntity npc)) {
                continue;
            }
            double distSq = origin.method_1028(npc.method_23317(), npc.method_23318(), npc.method_23321());
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                nearest = npc;
            }
        }
        return nearest;
    }

    private static RalriLioRenderer getRenderer(RalriLioEntity npc) {
        // Any renderer that is not a RalriLioRenderer yields null, which makes onRenderFrame skip
        // the frame.
        var dispatcherRenderer = class_310.method_1551().method_1561().method_3953(npc);
        return dispatcherRenderer instanceof RalriLioRenderer r ? r : null;
    }

    /**
     * Reads the camera state through mixin accessors on field_1769 and its world render state; any
     * missing link yields null, so the frame is skipped.
     */
    private static class_12075 resolveCameraRenderState(class_310 client) {
        if (client == null || client.field_1769 == null) {
            return null;
        }
        if (!(client.field_1769 instanceof WorldRendererAccessor wrAccessor)) {
            return null;
        }
        class_11658 renderState = wrAccessor.ralrilio$getWorldRenderState();
        if (renderState instanceof WorldRenderStateAccessor stateAccessor) {
            return stateAccessor.ralrilio$getCameraRenderState();
        }
        return null;
    }

    /**
     * Builds the allocator and consumers on the first replay and reuses them on every later frame;
     * there is no locking, so it relies on being called only from the render callback.
     */
    private static class_4597.class_4598 getReplayConsumers() {
        if (replayConsumers == null) {
            replayAllocator = new class_9799(786432);
            replayConsumers = class_4597.method_22991(replayAllocator);
        }
        return replayConsumers;
    }

}
