// Stand-in for Minecraft's HorseMarking (class_5148): the white or black marks on a horse's coat.
package net.minecraft;

public enum class_5148 {
    field_23808,
    field_23809,
    field_23810,
    field_23811,
    field_23812
}
