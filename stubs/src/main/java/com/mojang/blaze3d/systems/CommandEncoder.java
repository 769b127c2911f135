// Stand-in for blaze3d's CommandEncoder: records GPU commands. There is no GPU here, so every
// command is a no-op.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.OptionalInt;
import java.util.function.Supplier;
import net.minecraft.class_1011;

public interface CommandEncoder {
    void clearColorTexture(GpuTexture texture, int color);

    void clearColorAndDepthTextures(GpuTexture colorTexture, int color, GpuTexture depthTexture, double clearDepth);

    /**
     * Arguments are ignored here; blaze3d opens a pass on the target, cleared when clearColor is
     * present.
     */
    default RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, OptionalInt clearColor) {
        return new RenderPass() {
        };
    }

    void writeToBuffer(GpuBufferSlice target, ByteBuffer source);

    void writeToTexture(GpuTexture target, class_1011 source, int mipLevel, int depth, int destX, int destY,
                        int width, int height, int skipPixels, int skipRows);
}
