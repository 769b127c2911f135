// Stand-in for Minecraft's PlayerModelPart (class_1664): the parts of a player's skin that can be
// shown or hidden.
package net.minecraft;

public enum class_1664 {
    field_7559,
    field_7564,
    field_7568,
    field_7570,
    field_7566,
    field_7565,
    field_7563
}
