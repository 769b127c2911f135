// Stand-in for Minecraft's MoonPhase (class_12131, 1.21.11): the eight phases of the moon, in order.
package net.minecraft;

public enum class_12131 {
    FULL_MOON,
    WANING_GIBBOUS,
    THIRD_QUARTER,
    WANING_CRESCENT,
    NEW_MOON,
    WAXING_CRESCENT,
    FIRST_QUARTER,
    WAXING_GIBBOUS
}
