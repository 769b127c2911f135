// Stand-in for Fabric API's FabricItemGroup: builds a mod's creative tab. Fabric places such tabs on
// its own pages, so the builder carries no row or column.
package net.fabricmc.fabric.api.itemgroup.v1;

import net.minecraft.class_1761;

public final class FabricItemGroup {
    private FabricItemGroup() {
    }

    public static class_1761.class_7913 builder() {
        return class_1761.method_47307(null, -1);
    }
}
