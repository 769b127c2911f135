// Stand-in for Minecraft's DrawContext (class_332): the GUI drawing surface with the scaled window
// size. Drawing is inert: the stand-in host renders nothing.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_332 {
    private final int scaledWidth;
    private final int scaledHeight;

    public class_332(class_310 client) {
        this.scaledWidth = client.method_22683().method_4486();
        this.scaledHeight = client.method_22683().method_4502();
    }

    /** getScaledWindowWidth */
    public int method_51421() {
        return scaledWidth;
    }

    /** getScaledWindowHeight */
    public int method_51443() {
        return scaledHeight;
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /** drawTextWithShadow */
    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
    }

    /** drawTexture (pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, color) */
    public void method_25293(RenderPipeline pipeline, class_2960 sprite, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
    }

    /** Draws a textured quad with the given pipeline; nothing is drawn in the stand-in host. */
    private void method_70847(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, com.mojang.blaze3d.textures.GpuTextureView texture,
                              class_12137 sampler, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2, int color) {
    }
}
