// Stand-in for blaze3d's GpuBuffer: a buffer on the GPU; the stand-in keeps only its size.
package com.mojang.blaze3d.buffers;

public abstract class GpuBuffer implements AutoCloseable {
    private final long size;
    private boolean closed;

    public GpuBuffer(int usage, long size) {
        this.size = size;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0L, size);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
