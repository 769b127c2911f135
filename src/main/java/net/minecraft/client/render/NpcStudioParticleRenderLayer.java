/*
 * Builds and caches the translucent layer for particle-model NPCs, one per particle texture, over
 * one shader pipeline built on first use. translucent looks the texture up and, on a miss, makes a
 * layer binding it as Sampler0 on that shared pipeline. Unlike the animated-block and outline-mask
 * pipelines, this one blends, adds a Sampler2, writes no depth and has no alpha cutout.
 */
package net.minecraft.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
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
 * The mod's render layer for particle-model NPCs (kept in Minecraft's render package): textured
 * billboards in the entity vertex format, blended translucently, depth tested without depth write
 * and with both faces shown. One layer per particle texture.
 */
public final class NpcStudioParticleRenderLayer {
    /**
     * Keyed by texture id, so each particle texture gets one layer instance; the concurrent map
     * allows lookups from more than one thread.
     */
    private static final Map<class_2960, class_1921> LAYERS = new ConcurrentHashMap<>();
    /**
     * Built by pipeline() when the first texture misses the cache, then shared by every layer.
     */
    private static RenderPipeline pipeline;

    private NpcStudioParticleRenderLayer() {
    }

    public static class_1921 translucent(class_2960 texture) {
        // All layers share the name and the pipeline; they differ only in the Sampler0 texture.
        return LAYERS.computeIfAbsent(texture, id -> class_1921.method_75940("ralrilio_particle_translucent",
                class_12247.method_75927(pipeline()).method_75934("Sampler0", id).method_75938()));
    }

    private static RenderPipeline pipeline() {
        if (pipeline == null) {
            // With blending on and no depth write, one translucent billboard does not hide another
            // drawn after it, while the depth test still hides billboards behind solid world
            // geometry; there is no ALPHA_CUTOUT define, so faint pixels are blended rather than
            // dropped.
            pipeline = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                    .withLocation(class_2960.method_60655("ralrilio", "pipeline/particle_translucent"))
                    .withVertexShader("core/entity")
                    .withFragmentShader("core/entity")
                    .withShaderDefine("NO_OVERLAY")
                    .withShaderDefine("NO_CARDINAL_LIGHTING")
                    .withUniform("DynamicTransforms", class_10789.field_60031)
                    .withUniform("Projection", class_10789.field_60031)
                    .withUniform("Fog", class_10789.field_60031)
                    .withUniform("Globals", class_10789.field_60031)
                    .withSampler("Sampler0")
                    .withSampler("Sampler2")
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
                    .withDepthWrite(false)
                    .withCull(false)
                    .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
                    .build();
        }
        return pipeline;
    }
}
