// Stand-in for Minecraft's texture filtering option values (class_12393), 1.21.11.
package net.minecraft;

public enum class_12393 {
    /** NONE */
    field_64663,
    /** RGSS */
    field_64664,
    /** ANISOTROPIC */
    field_64665
}
