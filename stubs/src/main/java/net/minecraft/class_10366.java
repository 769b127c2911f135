// Stand-in for blaze3d's ProjectionType (class_10366): perspective or orthographic projection.
package net.minecraft;

public enum class_10366 {
    field_54953,
    field_54954
}
