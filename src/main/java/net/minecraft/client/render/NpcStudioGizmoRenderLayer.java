package net.minecraft.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.class_10789;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;

/**
 * The mod's own render layers for the editor's gizmos, highlights and duplicate previews (kept in
 * Minecraft's render package beside the game's layers). All take position-and-colour quads, blend
 * translucently and draw both faces; they differ in how they meet the world's depth.
 */
public final class NpcStudioGizmoRenderLayer {
    private static class_1921 gizmoOverlay;
    private static class_1921 gizmoDepth;
    private static class_1921 overflowShape;

    private NpcStudioGizmoRenderLayer() {
    }

    /**
     * Drawn over everything: no depth test and no depth write.
     */
    public static class_1921 gizmoOverlay() {
        if (gizmoOverlay == null) {
            gizmoOverlay = layer("gizmo_overlay", DepthTestFunction.NO_DEPTH_TEST);
        }
        return gizmoOverlay;
    }

    /**
     * Hidden where the world is in front: depth tested, but no depth write.
     */
    public static class_1921 gizmoDepth() {
        if (gizmoDepth == null) {
            gizmoDepth = layer("gizmo_depth", DepthTestFunction.LEQUAL_DEPTH_TEST);
        }
        return gizmoDepth;
    }

    /**
     * The translucent shape that marks duplicates past the placement limit; depth tested like
     * gizmoDepth.
     */
    public static class_1921 overflowShape() {
        if (overflowShape == null) {
            overflowShape = layer("overflow_shape", DepthTestFunction.LEQUAL_DEPTH_TEST);
        }
        return overflowShape;
    }

    private static class_1921 layer(String name, DepthTestFunction depthTest) {
        RenderPipeline pipeline = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(class_2960.method_60655("ralrilio", "pipeline/" + name))
                .withVertexShader("core/position_color")
                .withFragmentShader("core/position_color")
                .withUniform("DynamicTransforms", class_10789.field_60031)
                .withUniform("Projection", class_10789.field_60031)
                .withBlend(BlendFunction.TRANSLUCENT)
                .withDepthTestFunction(depthTest)
                .withDepthWrite(false)
                .withCull(false)
                .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_27382)
                .build();
        return class_1921.method_75940("ralrilio_" + name, class_12247.method_75927(pipeline).method_75938());
    }
}
