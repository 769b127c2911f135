// Stand-in for blaze3d's GpuDevice: the graphics device; hands out command encoders, textures and
// texture views (which hold no pixels here: there is no GPU).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;

public interface GpuDevice {
    CommandEncoder createCommandEncoder();

    default GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height,
                                     int depthOrLayers, int mipLevels) {
        return new GpuTexture(label.get(), width, height, mipLevels) {
        };
    }

    default GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        return new GpuBuffer(usage, size) {
        };
    }

    default GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels()) {
        };
    }
}
