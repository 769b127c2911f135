// Stand-in for Minecraft's UseAction (class_1839): the pose an entity takes while using an item. The
// stand-in holds the actions the mod names, and NONE.
package net.minecraft;

public enum class_1839 {
    field_8952,
    field_8949,
    field_8953,
    field_8951,
    field_8947,
    field_27079,
    field_39058,
    field_42717,
    field_63380
}
