/*
 * Draws a camera as a floating wireframe: four edges from an apex to a 16:9 frame, the frame's
 * four edges, and a small lid triangle. Each edge is built as a thin square tube of six colored
 * quads. renderWireCamera lays out the points in the current matrix space, drawStrut turns each
 * edge into tube corners, and quad and vertex feed them to the one shared geometry layer.
 * accentColor picks the tint from the selection in CameraManager and the camera's lock flag; the
 * render state type carries no fields.
 */
package com.ralrilio.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.ralrilio.entity.CameraEntity;

import net.minecraft.class_10017;
import net.minecraft.class_10789;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Vector3f;

public class CameraEntityRenderer extends class_897<CameraEntity, CameraEntityRenderer.State> {
    private static final class_1921 GEOMETRY_LAYER = buildGeometryLayer();

    private static final int COLOR_SELECTED = argb(0xFF, 0x40, 0xB2, 0xFF);
    private static final int COLOR_LOCKED = argb(0xFF, 0xCA, 0x92, 0xFF);
    /**
     * Alpha 0xE1 is 225 of 255, so idle cameras draw slightly see-through under the layer's
     * translucent blend.
     */
    private static final int COLOR_IDLE = argb(0xE1, 0x96, 0x96, 0x96);
    /**
     * Full side length of a strut's square cross-section in block units; drawStrut offsets each
     * corner by half of it, 0.007, along two side axes.
     */
    private static final float STRUT_THICKNESS = 0.014f;

    public CameraEntityRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.0F;
    }

    @Override
    public State method_55269() {
        return new State();
    }

    public static final class State extends class_10017 {
    }

    /**
     * Does nothing when either argument is null. The apex sits at the origin of the current matrix
     * and the frame lies on the plane z = visualDepthForFov(fov), so changing fov moves the frame
     * nearer or farther while its size stays fixed.
     */
    public static void renderWireCamera(class_4587 matrices, class_4597 vertexConsumers, float fov, int color) {
        if (matrices == null || vertexConsumers == null) {
            return;
        }

        float nearHalfWidth = 0.25f;
        // 0.25 * 0.5625 = 0.140625, giving a frame 0.5 wide and 0.28125 tall, a 16:9 shape.
        float nearHalfHeight = nearHalfWidth * 0.5625f;
        float nearDistance = CameraEntity.visualDepthForFov(fov);

        Vector3f apex = new Vector3f(0.0f, 0.0f, 0.0f);
        Vector3f nearBL = new Vector3f(-nearHalfWidth, -nearHalfHeight, nearDistance);
        Vector3f nearBR = new Vector3f(nearHalfWidth, -nearHalfHeight, nearDistance);
        Vector3f nearTR = new Vector3f(nearHalfWidth, nearHalfHeight, nearDistance);
        Vector3f nearTL = new Vector3f(-nearHalfWidth, nearHalfHeight, nearDistance);

        // Triangle above the frame marks which way is up
        float lidBaseY = nearHalfHeight;
        // The lid base lies on the frame's top edge at y 0.140625 and its peak rises to 0.320625;
        // with half width 0.14 it is narrower than the frame's 0.25.
        float lidPeakY = nearHalfHeight + 0.18f;
        float lidHalfW = 0.14f;
        Vector3f lidBL = new Vector3f(-lidHalfW, lidBaseY, nearDistance);
        Vector3f lidBR = new Vector3f(lidHalfW, lidBaseY, nearDistance);
        Vector3f lidPeak = new Vector3f(0.0f, lidPeakY, nearDistance);

        class_4587.class_4665 entry = matrices.method_23760();
        class_4588 consumer = vertexConsumers.method_73477(GEOMETRY_LAYER);

        // Eleven struts in all: apex to each frame corner, the four frame edges, then the three
        // lid edges, whose base overlaps part of the top frame edge.
        drawStrut(consumer, entry, apex, nearBL, color);
        drawStrut(consumer, entry, apex, nearBR, color);
        drawStrut(consumer, entry, apex, nearTR, color);
        drawStrut(consumer, entry, apex, nearTL, color);

        drawStrut(consumer, entry, nearBL, nearBR, color);
        drawStrut(consumer, entry, nearBR, nearTR, color);
        drawStrut(consumer, entry, nearTR, nearTL, color);
        drawStrut(consumer, entry, nearTL, nearBL, color);

        drawStrut(consumer, entry, lidBL, lidBR, color);
        drawStrut(consumer, entry, lidBR, lidPeak, color);
        drawStrut(consumer, entry, lidPeak, lidBL, color);
    }

    /**
     * Builds a box around the segment from two side axes perpendicular to it: four corners at each
     * end, four side quads and two end caps. Every corner is a new vector, so the caller's points
     * are never changed.
     */
    private static void drawStrut(class_4588 consumer, class_4587.class_4665 entry, Vector3f from, Vector3f to, int color) {
        Vector3f dir = new Vector3f(to).sub(from);
        // Segments shorter than 1e-4 (squared length under 1e-8) are skipped, since normalize
        // would divide by a length near zero.
        if (dir.lengthSquared() < 1.0e-8f) {
            return;
        }
        dir.normalize();
        // World up is the helper axis unless the segment is within about 32 degrees of vertical
        // (|y| at least 0.85), where the cross product would be short and unstable; the X axis is
        // used then.
        Vector3f reference = Math.abs(dir.y()) < 0.85f ? new Vector3f(0.0f, 1.0f, 0.0f) : new Vector3f(1.0f, 0.0f, 0.0f);
        Vector3f sideA = new Vector3f(dir).cross(reference).normalize();
        Vector3f sideB = new Vector3f(dir).cross(sideA).normalize();

        float r = STRUT_THICKNESS * 0.5f;
        Vector3f aU = sideA.mul(r, new Vector3f());
        Vector3f aV = sideB.mul(r, new Vector3f());

        Vector3f f1 = offset(from, aU, aV);
        Vector3f f2 = offset(from, aU.negate(new Vector3f()), aV);
        Vector3f f3 = offset(from, aU.negate(new Vector3f()), aV.negate(new Vector3f()));
        Vector3f f4 = offset(from, aU, aV.negate(new Vector3f()));
        Vector3f t1 = offset(to, aU, aV);
        Vector3f t2 = offset(to, aU.negate(new Vector3f()), aV);
        Vector3f t3 = offset(to, aU.negate(new Vector3f()), aV.negate(new Vector3f()));
        Vector3f t4 = offset(to, aU, aV.negate(new Vector3f()));

        quad(consumer, entry, f1, t1, t2, f2, color);
        quad(consumer, entry, f2, t2, t3, f3, color);
        quad(consumer, entry, f3, t3, t4, f4, color);
        quad(consumer, entry, f4, t4, t1, f1, color);
        // The last two quads cap the ends. The layer turns culling off, so quad winding never
        // hides a face.
        quad(consumer, entry, f4, f3, f2, f1, color);
        quad(consumer, entry, t1, t2, t3, t4, color);
    }

    private static Vector3f offset(Vector3f base, Vector3f a, Vector3f b) {
        return new Vector3f(base).add(a).add(b);
    }

    private static void quad(class_4588 consumer, class_4587.class_4665 entry,
            Vector3f v1, Vector3f v2, Vector3f v3, Vector3f v4, int color) {
        vertex(consumer, entry, v1, color);
        vertex(consumer, entry, v2, color);
        vertex(consumer, entry, v3, color);
        vertex(consumer, entry, v4, color);
    }

    private static void vertex(class_4588 consumer, class_4587.class_4665 entry, Vector3f v, int color) {
        consumer.method_22918(entry.method_23761(), v.x(), v.y(), v.z()).method_39415(color);
    }

    /**
     * Selection wins over the lock flag, so a selected locked camera gets the selected tint. A
     * camera whose method_5667 value is null is never treated as selected, and a null camera gets
     * the idle tint.
     */
    public static int accentColor(CameraEntity camera) {
        if (camera != null && camera.method_5667() != null
                && camera.method_5667().equals(CameraManager.getSelectedCameraId())) {
            return COLOR_SELECTED;
        }
        return camera != null && camera.isLocked() ? COLOR_LOCKED : COLOR_IDLE;
    }

    private static int argb(int a, int r, int g, int b) {
        // Each component is masked to 8 bits before shifting, so argb(0xE1, 0x96, 0x96, 0x96)
        // gives 0xE1969696 and values above 255 keep only their low byte.
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    private static class_1921 buildGeometryLayer() {
        // Position-and-color shaders with translucent blending, and no depth test, depth write or
        // face culling. The wireframe therefore draws over whatever is already on screen and shows
        // from both sides.
        RenderPipeline pipeline = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(class_2960.method_60655("ralrilio", "pipeline/camera_geometry"))
                .withVertexShader("core/position_color")
                .withFragmentShader("core/position_color")
                .withUniform("DynamicTransforms", class_10789.field_60031)
                .withUniform("Projection", class_10789.field_60031)
                .withBlend(BlendFunction.TRANSLUCENT)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withDepthWrite(false)
                .withCull(false)
                .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_27382)
                .build();
        class_12247 setup = class_12247.method_75927(pipeline)
                .method_75937()
                .method_75938();
        return class_1921.method_75940("ralrilio_camera_geometry", setup);
    }
}
