// Stand-in for Minecraft's DataFixTypes (class_4284): which data fixer upgrades a saved file.
package net.minecraft;

public enum class_4284 {
    field_19212
}
