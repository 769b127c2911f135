// Stand-in for Minecraft's SwingAnimationType (class_12122): how an arm swings with an item. The
// stand-in holds the two kinds the mod names (the plain swing, and the spear's stab).
package net.minecraft;

public enum class_12122 {
    field_63399,
    field_63400
}
