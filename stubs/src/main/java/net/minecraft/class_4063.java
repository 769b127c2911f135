// Stand-in for Minecraft's CloudRenderMode (class_4063): off, fast or fancy clouds.
package net.minecraft;

public enum class_4063 {
    field_18162,
    field_18163,
    field_18164
}
