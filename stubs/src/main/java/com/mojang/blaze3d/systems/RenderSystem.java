// Stand-in for blaze3d's RenderSystem: the global render state. It holds the values set on it
// (projection, fog, lights, output overrides, model-view stack) so they read back as written;
// the device draws nothing. The render thread is the thread that first used this class.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import net.minecraft.class_10366;
import net.minecraft.class_1011;
import net.minecraft.class_12136;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Thread RENDER_THREAD = Thread.currentThread();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final class_12136 SAMPLER_CACHE = new class_12136();
    private static final GpuDevice DEVICE = () -> new CommandEncoder() {
        @Override
        public void clearColorTexture(GpuTexture texture, int color) {
        }

        @Override
        public void clearColorAndDepthTextures(GpuTexture colorTexture, int color, GpuTexture depthTexture, double clearDepth) {
        }

        @Override
        public void writeToBuffer(GpuBufferSlice target, ByteBuffer source) {
        }

        @Override
        public void writeToTexture(GpuTexture target, class_1011 source, int mipLevel, int depth, int destX, int destY,
                                   int width, int height, int skipPixels, int skipRows) {
        }
    };

    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private static GpuBufferSlice projectionMatrixBuffer;
    private static class_10366 projectionType = class_10366.field_54953;
    private static GpuBufferSlice savedProjectionMatrixBuffer;
    private static class_10366 savedProjectionType = class_10366.field_54953;
    private static GpuBufferSlice shaderFog;
    private static GpuBufferSlice shaderLights;

    private RenderSystem() {
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == RENDER_THREAD;
    }

    /** Binds the projection, fog and light uniforms to the pass; nothing to bind without a GPU. */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    /**
     * Always returns this stub device; blaze3d throws when called before its device is
     * initialized.
     */
    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static class_12136 getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_STACK;
    }

    public static void setProjectionMatrix(GpuBufferSlice buffer, class_10366 type) {
        projectionMatrixBuffer = buffer;
        projectionType = type;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrixBuffer = projectionMatrixBuffer;
        savedProjectionType = projectionType;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrixBuffer = savedProjectionMatrixBuffer;
        projectionType = savedProjectionType;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionMatrixBuffer;
    }

    public static class_10366 getProjectionType() {
        return projectionType;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    public static GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderLights(GpuBufferSlice lights) {
        shaderLights = lights;
    }

    public static GpuBufferSlice getShaderLights() {
        return shaderLights;
    }
}
