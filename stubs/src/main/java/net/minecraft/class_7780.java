// Stand-in for Minecraft's CombinedDynamicRegistries (class_7780): the layered registries of a world;
// the stand-in host loads none.
package net.minecraft;

public final class class_7780<T> {
}
