// Stand-in for Minecraft's TextureSetup (class_11231): the textures and samplers a GUI element is
// drawn with.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

public record class_11231(GpuTextureView texture0, class_12137 sampler0) {
    /** withoutGlTexture: a setup with a single texture. */
    public static class_11231 method_70900(GpuTextureView texture, class_12137 sampler) {
        return new class_11231(texture, sampler);
    }
}
