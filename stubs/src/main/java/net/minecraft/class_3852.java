// Stand-in for Minecraft's VillagerProfession (class_3852): a villager's job; the mod only names it
// through its registry.
package net.minecraft;

public final class class_3852 {
}
