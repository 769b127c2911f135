// Stand-in for Minecraft's BlockRenderType (class_2464): whether a block's model is drawn.
package net.minecraft;

public enum class_2464 {
    field_11455,
    field_11458
}
