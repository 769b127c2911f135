// Stand-in for Minecraft's VillagerDataContainer (class_3851): an entity that has villager data
// (villagers and zombie villagers).
package net.minecraft;

public interface class_3851 {
    class_3850 method_7231();

    void method_7195(class_3850 villagerData);
}
