// Stand-in for Minecraft's RenderDispatcher (class_11684): replays the commands submitted to its
// queue through the command renderers, then clears the queue. The stand-in host draws nothing, so
// rendering only clears what was submitted.
package net.minecraft;

public class class_11684 {
    private final class_11661 queue = new class_11661();

    /** render */
    public void method_73002() {
        queue.method_72953();
        queue.method_72954();
    }

    /** getQueue */
    public class_11661 method_73003() {
        return queue;
    }
}
