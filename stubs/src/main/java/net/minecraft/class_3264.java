// Stand-in for Minecraft's ResourceType (class_3264): client resources (resource packs) or server data
// (data packs).
package net.minecraft;

public enum class_3264 {
    /** CLIENT_RESOURCES */
    field_14188,
    /** SERVER_DATA */
    field_14190
}
