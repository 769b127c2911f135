// Stand-in for Minecraft's ComponentMap (class_9323): data components by type.
package net.minecraft;

public interface class_9323 {
    <T> T method_57829(class_9331<? extends T> type);
}
