// Stand-in for blaze3d's RenderPass: the draw calls into one render target. There is no GPU here,
// so every call is a no-op.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import net.minecraft.class_12137;

public interface RenderPass extends AutoCloseable {
    default void setPipeline(RenderPipeline pipeline) {
    }

    default void bindTexture(String name, GpuTextureView texture, class_12137 sampler) {
    }

    default void setUniform(String name, GpuBufferSlice buffer) {
    }

    default void draw(int first, int count) {
    }

    @Override
    default void close() {
    }
}
