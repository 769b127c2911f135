// Stand-in for Minecraft's Framebuffer (class_276): a render target with a colour and an optional
// depth texture. The textures stand for GPU objects and carry only their size; nothing is drawn.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_276 {
    public int field_1482;
    public int field_1481;
    private final String name;
    private final boolean useDepthAttachment;
    private GpuTexture colorAttachment;
    private GpuTextureView colorAttachmentView;
    private GpuTexture depthAttachment;
    private GpuTextureView depthAttachmentView;

    public class_276(String name, boolean useDepthAttachment) {
        this.name = name;
        this.useDepthAttachment = useDepthAttachment;
    }

    /**
     * Any width and height are taken here, zero or negative included, unlike Minecraft's
     * Framebuffer, which throws IllegalArgumentException for a size outside one to the device's
     * maximum texture size.
     */
    public void method_1234(int width, int height) {
        release();
        this.field_1482 = width;
        this.field_1481 = height;
        this.colorAttachment = new StandInTexture(name + " / Color", width, height);
        this.colorAttachmentView = new StandInTextureView(colorAttachment);
        if (useDepthAttachment) {
            this.depthAttachment = new StandInTexture(name + " / Depth", width, height);
            this.depthAttachmentView = new StandInTextureView(depthAttachment);
        }
    }

    /** delete: releases the colour and depth textures. */
    public void method_1238() {
        release();
    }

    private void release() {
        if (colorAttachmentView != null) {
            colorAttachmentView.close();
            colorAttachmentView = null;
        }
        if (colorAttachment != null) {
            colorAttachment.close();
            colorAttachment = null;
        }
        if (depthAttachmentView != null) {
            depthAttachmentView.close();
            depthAttachmentView = null;
        }
        if (depthAttachment != null) {
            depthAttachment.close();
            depthAttachment = null;
        }
    }

    public GpuTexture method_30277() {
        return colorAttachment;
    }

    public GpuTextureView method_71639() {
        return colorAttachmentView;
    }

    public GpuTexture method_30278() {
        return depthAttachment;
    }

    /** getDepthAttachmentView */
    public GpuTextureView method_71640() {
        return depthAttachmentView;
    }

    /** drawBlit: copies the colour onto the target; nothing is drawn. */
    public void method_68445(GpuTextureView target) {
    }

    private static final class StandInTexture extends GpuTexture {
        StandInTexture(String label, int width, int height) {
            super(label, width, height, 1);
        }
    }

    private static final class StandInTextureView extends GpuTextureView {
        StandInTextureView(GpuTexture texture) {
            super(texture, 0, 1);
        }
    }
}
