/*
 * Pairs skin and cape data, stored as "skin" and "cape" sub-compounds. fromNbt returns DEFAULT for
 * a null compound and otherwise passes each part to its own fromNbt.
 */
package com.ralrilio.data;

import net.minecraft.class_2487;

public record AppearanceData(SkinData skin, CapeData cape) {
    public static final AppearanceData DEFAULT = new AppearanceData(SkinData.DEFAULT, CapeData.DEFAULT);

    public static AppearanceData fromNbt(class_2487 compound) {
        if (compound == null) {
            return DEFAULT;
        }

        // Whatever RalriLioNbtHelper.getCompound returns for a missing key goes straight to that
        // part's parser.
        SkinData skin = SkinData.fromNbt(RalriLioNbtHelper.getCompound(compound, "skin"));
        CapeData cape = CapeData.fromNbt(RalriLioNbtHelper.getCompound(compound, "cape"));
        return new AppearanceData(skin, cape);
    }

    public class_2487 toNbt() {
        class_2487 compound = new class_2487();
        compound.method_10566("skin", skin.toNbt());
        compound.method_10566("cape", cape.toNbt());
        return compound;
    }
}
