// Stand-in for blaze3d's RenderPipeline: the shaders and fixed-function state a draw uses, built with
// a builder. Nothing is drawn here, so a pipeline keeps only its location; the builder accepts every
// setting and drops the rest.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.class_10789;
import net.minecraft.class_2960;

public class RenderPipeline {
    private final class_2960 location;

    protected RenderPipeline(class_2960 location) {
        this.location = location;
    }

    /**
     * Snippets are ignored here; blaze3d's builder starts from their settings.
     */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    // A reusable group of pipeline settings; none are kept here.
    public record Snippet() {
    }

    public static class Builder {
        private class_2960 location;

        Builder() {
        }

        public Builder withLocation(class_2960 location) {
            this.location = location;
            return this;
        }

        /**
         * Every setter but withLocation drops its value here, while blaze3d's builder keeps it for
         * the pipeline.
         */
        public Builder withVertexShader(class_2960 shader) {
            return this;
        }

        public Builder withVertexShader(String shader) {
            return this;
        }

        public Builder withFragmentShader(class_2960 shader) {
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return this;
        }

        public Builder withShaderDefine(String flag) {
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            return this;
        }

        public Builder withSampler(String sampler) {
            return this;
        }

        public Builder withUniform(String name, class_10789 type) {
            return this;
        }

        public Builder withBlend(BlendFunction blendFunction) {
            return this;
        }

        public Builder withoutBlend() {
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction depthTestFunction) {
            return this;
        }

        public Builder withDepthWrite(boolean writeDepth) {
            return this;
        }

        public Builder withColorWrite(boolean writeColor, boolean writeAlpha) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withVertexFormat(VertexFormat vertexFormat, VertexFormat.class_5596 drawMode) {
            return this;
        }

        public RenderPipeline build() {
            // blaze3d also throws without shaders or a vertex format; this stub checks only the
            // location.
            if (location == null) {
                throw new IllegalStateException("Missing location");
            }
            return new RenderPipeline(location);
        }
    }
}
