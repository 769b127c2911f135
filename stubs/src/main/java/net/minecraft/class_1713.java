// Stand-in for Minecraft's SlotActionType (class_1713): what a click on a slot does.
package net.minecraft;

public enum class_1713 {
    /** PICKUP */
    field_7790
}
