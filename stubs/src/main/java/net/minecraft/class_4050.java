// Stand-in for Minecraft's EntityPose (class_4050): the posture an entity's size depends on.
package net.minecraft;

public enum class_4050 {
    field_18076
}
