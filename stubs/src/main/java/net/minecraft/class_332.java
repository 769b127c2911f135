// Stand-in for Minecraft's DrawContext (class_332): the GUI drawing surface with the scaled window
// size. Drawing is inert: the stand-in host renders nothing.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_332 {
    private final int scaledWidth;
    private final int scaledHeight;
    private final org.joml.Matrix3x2fStack matrices = new org.joml.Matrix3x2fStack(16);
    /** scissorStack */
    public final class_8214 field_44659 = new class_8214();
    /** state: the GUI elements of this frame */
    public final class_11246 field_59826 = new class_11246();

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

    /** getMatrices */
    public org.joml.Matrix3x2fStack method_51448() {
        return matrices;
    }

    /** enableScissor */
    public void method_44379(int x1, int y1, int x2, int y2) {
        field_44659.method_49700(new class_8030(x1, y1, x2 - x1, y2 - y1));
    }

    /** disableScissor */
    public void method_44380() {
        field_44659.method_49699();
    }

    /** drawCenteredTextWithShadow */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
    }

    /** drawText */
    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
    }

    /** drawStrokedRectangle */
    public void method_73198(int x, int y, int width, int height, int color) {
    }

    /** drawTexture (pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void method_25290(RenderPipeline pipeline, class_2960 sprite, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
    }

    /** drawTexture (pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight) */
    public void method_25302(RenderPipeline pipeline, class_2960 sprite, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    /** drawTextWithShadow (string) */
    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
    }

    /** setCursor: the cursor shape for this frame; the stand-in host has no window cursor. */
    public void method_74037(class_11875 cursor) {
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /** drawTextWithShadow */
    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
    }

    /** fillGradient */
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
    }

    /** drawItem */
    public void method_51427(class_1799 stack, int x, int y) {
    }

    /** drawGuiTexture */
    public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {
    }

    /** drawTooltip */
    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
    }

    /** drawItemTooltip */
    public void method_51446(class_327 textRenderer, class_1799 stack, int x, int y) {
    }

    /** drawDeferredElements: the frame's tooltips; inert. */
    public void method_73199() {
    }

    /** drawTexture (pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, color) */
    public void method_25293(RenderPipeline pipeline, class_2960 sprite, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
    }

    /** Draws a textured quad with the given pipeline; nothing is drawn in the stand-in host. */
    private void method_70847(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, com.mojang.blaze3d.textures.GpuTextureView texture,
                              class_12137 sampler, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2, int color) {
    }

    // Stand-in for DrawContext.ScissorStack (class_332$class_8214): the nested clip rectangles; each
    // pushed one is cut to the one below it.
    public static class class_8214 {
        private final java.util.Deque<class_8030> stack = new java.util.ArrayDeque<>();

        /** push */
        public class_8030 method_49700(class_8030 rect) {
            class_8030 below = stack.peekLast();
            if (below != null) {
                int x1 = Math.max(rect.x(), below.x());
                int y1 = Math.max(rect.y(), below.y());
                int x2 = Math.min(rect.x() + rect.width(), below.x() + below.width());
                int y2 = Math.min(rect.y() + rect.height(), below.y() + below.height());
                rect = new class_8030(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
            }
            stack.addLast(rect);
            return rect;
        }

        /** pop */
        public class_8030 method_49699() {
            if (stack.isEmpty()) {
                throw new IllegalStateException("Scissor stack underflow");
            }
            stack.removeLast();
            return stack.peekLast();
        }

        /** peekLast */
        public class_8030 method_70863() {
            return stack.peekLast();
        }
    }

    /** addEntity: an entity drawn into the GUI box (x1, y1)-(x2, y2); the stand-in host draws none. */
    public void method_70856(class_10017 state, float scale, org.joml.Vector3f translation, org.joml.Quaternionf rotation,
                             org.joml.Quaternionf overrideCameraAngle, int x1, int y1, int x2, int y2) {
    }
}
