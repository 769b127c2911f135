// Stand-in for Minecraft's BufferAllocator (class_9799): native memory for vertex buffers. The
// stand-in reserves nothing, since nothing is drawn; it only records its size and closing.
package net.minecraft;

public class class_9799 implements AutoCloseable {
    private final int size;
    private boolean closed;

    public class_9799(int size) {
        this.size = size;
    }

    @Override
    public void close() {
        closed = true;
    }
}
