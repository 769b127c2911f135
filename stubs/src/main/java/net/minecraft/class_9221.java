// Stand-in for Minecraft's DataTracked (class_9221): an object whose synced values can change.
package net.minecraft;

public interface class_9221 {
    void method_5674(class_2940<?> data);
}
