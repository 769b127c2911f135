// Stand-in for Minecraft's perspective projection matrix buffer (class_11279): a perspective
// projection for a given size and field of view, kept in a uniform buffer. The stand-in's buffer
// holds no data (no GPU here).
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class class_11279 implements AutoCloseable {
    private final GpuBuffer buffer;

    public class_11279(String name, float nearZ, float farZ) {
        this.buffer = new GpuBuffer(0, 64L) {
        };
    }

    /** set(width, height, fov): the projection for that size and vertical field of view in degrees. */
    public GpuBufferSlice method_71095(int width, int height, float fov) {
        return buffer.slice();
    }

    @Override
    public void close() {
        buffer.close();
    }
}
