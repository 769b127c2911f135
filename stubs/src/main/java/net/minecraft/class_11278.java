// Stand-in for Minecraft's orthographic ProjectionMatrix2 (class_11278): a projection matrix for
// a given size, kept in a uniform buffer. The stand-in's buffer holds no data (no GPU here).
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class class_11278 implements AutoCloseable {
    private final GpuBuffer buffer;

    public class_11278(String name, float nearZ, float farZ, boolean invertY) {
        this.buffer = new GpuBuffer(0, 64L) {
        };
    }

    /** set(width, height): the projection for that size. */
    public GpuBufferSlice method_71092(float width, float height) {
        return buffer.slice();
    }

    @Override
    public void close() {
        buffer.close();
    }
}
