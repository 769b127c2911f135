/*
 * Exposes class_332's method_70847, which takes a pipeline, a texture view, a class_12137, corners
 * x1,y1 and x2,y2, UV bounds u0,v0 to u1,v1, and a color.
 */
package com.ralrilio.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_12137;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_332.class)
public interface DrawContextAccessor {
	@Invoker("method_70847")
	void ralrilio$drawTexturedQuad(RenderPipeline pipeline, GpuTextureView textureView,
	 class_12137 setup, int x1, int y1, int x2, int y2,
	 float u0, float v0, float u1, float v1, int color);
}
