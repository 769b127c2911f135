// Stand-in for Minecraft's BuiltBuffer (class_9801): the finished vertices of one draw; there is no
// GPU to upload them to.
package net.minecraft;

public class class_9801 implements AutoCloseable {
    @Override
    public void close() {
    }
}
