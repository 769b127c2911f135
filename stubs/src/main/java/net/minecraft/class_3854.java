// Stand-in for Minecraft's VillagerType (class_3854): the biome look of a villager; only carried
// inside VillagerData here.
package net.minecraft;

public final class class_3854 {
}
