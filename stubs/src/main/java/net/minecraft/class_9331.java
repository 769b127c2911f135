// Stand-in for Minecraft's ComponentType (class_9331): the key of one kind of data component (on
// item stacks and entities). DataComponentTypes (class_9334) makes and registers them.
package net.minecraft;

public interface class_9331<T> {
}
