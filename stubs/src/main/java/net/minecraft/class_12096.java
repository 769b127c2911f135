// Stand-in for Minecraft's permission set (class_12096), 1.21.11: which permissions its holder has.
package net.minecraft;

@FunctionalInterface
public interface class_12096 {
    boolean hasPermission(class_12099.Level permission);
}
