/*
 * Maps an equipped stack and a slot to a texture identifier derived from the stack's equippable
 * component. It returns null for null or empty input, for one excluded item, for a component bound
 * to a different slot, or for a component with no asset id. Otherwise the asset id's namespace and
 * path are placed under textures/entity/equipment/.
 */
package com.ralrilio.client.frozen;

import java.util.Optional;

import net.minecraft.class_10192;
import net.minecraft.class_10394;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_9334;

public final class EquipmentTextureResolver {

    private EquipmentTextureResolver() {}

    public static class_2960 resolve(class_1799 stack, class_1304 slot) {
        if (stack == null || stack.method_7960() || slot == null) {
            return null;
        }
        if (stack.method_7909() == class_1802.field_8833) {
            return null;
        }

        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        if (equippable == null || equippable.comp_3174() != slot) {
            return null;
        }

        Optional<class_5321<class_10394>> assetId = equippable.comp_3176();
        if (assetId.isEmpty()) {
            return null;
        }

        class_2960 assetIdentifier = assetId.get().method_29177();
        // field_6172 selects humanoid_leggings and every other slot uses humanoid, so asset ns:x
        // becomes ns:textures/entity/equipment/humanoid/x.png.
        String layerFolder = slot == class_1304.field_6172 ? "humanoid_leggings" : "humanoid";
        return class_2960.method_60655(
                assetIdentifier.method_12836(),
                "textures/entity/equipment/" + layerFolder + "/" + assetIdentifier.method_12832() + ".png");
    }
}
