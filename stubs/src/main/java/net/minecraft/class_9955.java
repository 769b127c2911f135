// Stand-in for Minecraft's CloudRenderer (class_9955): builds and draws the cloud mesh; with nothing
// drawn here, asking for a rebuild does nothing.
package net.minecraft;

public class class_9955 implements AutoCloseable {
    public void method_62166() {
    }

    /** renderClouds: the clouds at the given height, drifted by the ticks; nothing is drawn here. */
    public void method_62168(int color, class_4063 mode, float cloudHeight, class_243 cameraPos, long ticks, float tickDelta) {
    }

    @Override
    public void close() {
    }
}
