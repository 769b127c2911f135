// Stand-in for blaze3d's GpuTexture: a texture on the GPU. The stand-in keeps only its label and
// size (no pixels live on a GPU here); each mip level halves the size, never below 1.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width;
    private final int height;
    private final int mipLevels;
    private boolean closed;

    public GpuTexture(String label, int width, int height, int mipLevels) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getMipLevels() {
        return mipLevels;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return label + " (" + width + "x" + height + ")";
    }

    @Override
    public void close() {
        closed = true;
    }
}
