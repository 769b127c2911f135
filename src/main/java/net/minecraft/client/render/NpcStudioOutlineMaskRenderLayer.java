/*
 * Builds and caches the selection-outline mask layer, one per texture, all sharing one lazily
 * built shader pipeline. entityMask checks the cache by texture and, on a miss, makes a layer
 * binding that texture as Sampler0 on the shared pipeline. The pipeline matches the animated-block
 * one except that it has no EMISSIVE define.
 */
package net.minecraft.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_10789;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;

/**
 * The mod's render layer for the selection-outline mask (kept in Minecraft's render package): an
 * entity model drawn with its texture's cut-out alpha, without lighting or blending, into the
 * mask the outline pass reads. One layer per texture.
 */
public final class NpcStudioOutlineMaskRenderLayer {
    /**
     * One layer per texture id: repeated calls for the same texture return the same instance, and
     * the concurrent map allows lookups from more than one thread.
     */
    private static final Map<class_2960, class_1921> LAYERS = new ConcurrentHashMap<>();
    /**
     * Built by pipeline() on the first cache miss, then reused by every layer in LAYERS.
     */
    private static RenderPipeline pipeline;

    private NpcStudioOutlineMaskRenderLayer() {
    }

    public static class_1921 entityMask(class_2960 texture) {
        // Every layer here has the same name and pipeline; only the Sampler0 texture differs.
        return LAYERS.computeIfAbsent(texture, id -> class_1921.method_75940("ralrilio_outline_mask",
                class_12247.method_75927(pipeline()).method_75934("Sampler0", id).method_75938()));
    }

    private static RenderPipeline pipeline() {
        if (pipeline == null) {
            // Depth is tested and written, so the mask keeps only the model's nearest surfaces,
            // and fragments under alpha 0.1 are cut out, so the texture's holes stay out of the
            // mask.
            pipeline = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                    .withLocation(class_2960.method_60655("ralrilio", "pipeline/outline_mask"))
                    .withVertexShader("core/entity")
                    .withFragmentShader("core/entity")
                    .withShaderDefine("NO_OVERLAY")
                    .withShaderDefine("NO_CARDINAL_LIGHTING")
                    .withShaderDefine("ALPHA_CUTOUT", 0.1F)
                    .withUniform("DynamicTransforms", class_10789.field_60031)
                    .withUniform("Projection", class_10789.field_60031)
                    .withUniform("Fog", class_10789.field_60031)
                    .withUniform("Globals", class_10789.field_60031)
                    .withSampler("Sampler0")
                    .withoutBlend()
                    .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
                    .withDepthWrite(true)
                    .withCull(false)
                    .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
                    .build();
        }
        return pipeline;
    }
}
