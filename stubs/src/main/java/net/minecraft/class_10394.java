// Stand-in for Minecraft's EquipmentAsset (class_10394): the look of worn equipment, named by a
// registry key.
package net.minecraft;

public interface class_10394 {
}
