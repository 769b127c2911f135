/*
 * Hooks the after-entities world render event to draw a wireframe model for each loaded
 * CameraEntity except the one being viewed. Each frame it stops early when the client, its
 * options, the world, the render context or the matrices are missing, when option flag field_1842
 * is set, or during a preview pass. Otherwise it shifts the matrices into camera-relative space
 * and draws each camera with its yaw, pitch, roll and fov through CameraEntityRenderer. Drawing
 * runs inside RalriLioEditorHighlighter.withEditorOverlayTarget, into a lazily created buffer
 * source that is flushed at the end.
 */
package com.ralrilio.client;

import com.ralrilio.client.editor.RalriLioEditorHighlighter;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.entity.CameraEntity;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_9799;

public final class CameraWorldOverlayRenderer {

    /**
     * Created on first need by getCameraConsumers and reused every frame.
     */
    private static class_9799 cameraBufferAllocator;
    private static class_4597.class_4598 cameraConsumers;

    private CameraWorldOverlayRenderer() {
    }

    /**
     * Each call adds another listener, so calling this twice would draw every camera twice per
     * frame.
     */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(CameraWorldOverlayRenderer::render);
    }

    private static void render(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client == null
                || client.field_1690 == null
                || client.field_1690.field_1842
                || RalriLioCameraToolState.isRenderingPreviewPass()) {
            return;
        }

        class_638 world = client.field_1687;
        if (world == null
                || context == null
                || context.gameRenderer() == null) {
            return;
        }

        class_4587 matrices = context.matrices();
        if (matrices == null) {
            return;
        }

        UUID viewedCameraId = CameraManager.getViewedCameraId();
        // Runs whenever the current screen is not the editor, before the renderable check, so it
        // happens even on frames with nothing to draw.
        if (!(client.field_1755 instanceof RalriLioEditorScreen)) {
            RalriLioEditorHighlighter.beginEditorOverlayFrame(client);
        }
        // Avoids pushing matrices and flushing buffers when every loaded camera is the viewed one,
        // or when there are none.
        if (!hasRenderableCamera(world, viewedCameraId)) {
            return;
        }

        class_243 cameraPos = context.gameRenderer().method_19418().method_71156();
        float tickDelta = client.method_61966().method_60637(true);

        class_4597.class_4598 consumers = getCameraConsumers();
        RalriLioEditorHighlighter.withEditorOverlayTarget(() -> {
            matrices.method_22903();
            try {
                // Subtracting the view position makes every world-space translation in
                // renderCamera relative to the view.
                matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
                for (class_1297 entity : world.method_18112()) {
                    if (!(entity instanceof CameraEntity camera)) {
                        continue;
                    }

                    UUID cameraId = camera.method_5667();
                    if (cameraId != null && cameraId.equals(viewedCameraId)) {
                        continue;
                    }

                    renderCamera(camera, matrices, consumers, tickDelta);
                }
            } finally {
                matrices.method_22909();
                consumers.method_22993();
            }
        });
    }

    /**
     * Returns true at the first camera that is not the viewed one; a camera with a null id counts
     * as renderable.
     */
    private static boolean hasRenderableCamera(class_638 world, UUID viewedCameraId) {
        for (class_1297 entity : world.method_18112()) {
            if (!(entity instanceof CameraEntity camera)) {
                continue;
            }

            UUID cameraId = camera.method_5667();
            if (cameraId == null || !cameraId.equals(viewedCameraId)) {
                return true;
            }
        }

        return false;
    }

    private static void renderCamera(
            CameraEntity camera,
            class_4587 matrices,
            class_4597 consumers,
            float tickDelta
    ) {
        // Position interpolated at tickDelta, so the model moves smoothly between ticks.
        class_243 pos = camera.method_30950(tickDelta);

        matrices.method_22903();
        try {
            // Raises the model by 0.175 on y. Rotations follow in the order negated yaw, pitch,
            // then roll, each about its own axis constant.
            matrices.method_22904(pos.field_1352, pos.field_1351 + 0.175F, pos.field_1350);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-camera.getCameraYaw()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(camera.getCameraPitch()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(camera.getCameraRoll()));

            CameraEntityRenderer.renderWireCamera(
                    matrices,
                    consumers,
                    camera.getCameraFov(),
                    CameraEntityRenderer.accentColor(camera)
            );
        } finally {
            matrices.method_22909();
        }
    }

    private static class_4597.class_4598 getCameraConsumers() {
        if (cameraConsumers == null) {
            // Initial capacity 786_432, that is 768 × 1024.
            cameraBufferAllocator = new class_9799(786_432);
            cameraConsumers = class_4597.method_22991(cameraBufferAllocator);
        }
        return cameraConsumers;
    }
}
