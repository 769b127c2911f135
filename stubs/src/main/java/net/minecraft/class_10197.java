// Stand-in for Minecraft's EquipmentRenderer (class_10197): draws worn equipment layers; inert here.
package net.minecraft;

public class class_10197 {
}
