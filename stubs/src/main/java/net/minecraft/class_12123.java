// Stand-in for Minecraft's KineticWeaponComponent (class_12123): a charged weapon's timing; the
// stand-in keeps the ticks before it acts, which the mod reads.
package net.minecraft;

public record class_12123(int comp_4957) {
}
