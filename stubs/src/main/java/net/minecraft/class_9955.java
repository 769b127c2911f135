// Stand-in for Minecraft's CloudRenderer (class_9955): builds and draws the cloud mesh; with nothing
// drawn here, asking for a rebuild does nothing.
package net.minecraft;

public class class_9955 implements AutoCloseable {
    public void method_62166() {
    }

    @Override
    public void close() {
    }
}
