// Stand-in for Minecraft's StringIdentifiable (class_3542): a value with a stable string id.
package net.minecraft;

public interface class_3542 {
    String method_15434();
}
