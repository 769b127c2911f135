// Stand-in for Minecraft's SynchronousResourceReloader (class_4013): a resource reload listener that
// reloads in one step from the resource manager.
package net.minecraft;

public interface class_4013 {
    /** reload */
    void method_14491(class_3300 manager);
}
