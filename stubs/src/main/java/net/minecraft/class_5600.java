// Stand-in for Minecraft's EntityModels (class_5600): the model description of each vanilla entity model
// layer. The stand-in holds only the layers the mod names (player, slim player, cape, elytra, and the
// player armour sets), and, as Fabric adds them, the layers the mods registered with its
// EntityModelLayerRegistry.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;

public final class class_5600 {
    private class_5600() {
    }

    /**
     * Returns a mutable HashMap with no check, unlike Minecraft, which returns an immutable map
     * and throws if any known layer lacks a model.
     */
    public static Map<class_5601, class_5607> method_32073() {
        Map<class_5601, class_5607> models = new HashMap<>();
        models.put(class_5602.field_27577, class_5607.method_32110(class_591.method_32028(class_5605.field_27715, false), 64, 64));
        models.put(class_5602.field_27581, class_5607.method_32110(class_591.method_32028(class_5605.field_27715, true), 64, 64));
        models.put(class_5602.field_52980, cape());
        models.put(class_5602.field_27559, elytra());
        putArmor(models, class_5602.field_61701);
        putArmor(models, class_5602.field_61697);
        models.putAll(EntityModelLayerRegistry.createModels());
        return models;
    }

    private static class_5607 cape() {
        class_5609 data = class_572.method_32011(class_5605.field_27715, 0.0F);
        data.method_32111().method_32116("body").method_32117("cape",
                class_5606.method_32108().method_32101(0, 0).method_32097(-5.0F, 0.0F, -1.0F, 10.0F, 16.0F, 1.0F),
                class_5603.method_32091(0.0F, 0.0F, 2.0F, 0.0F, (float) Math.PI, 0.0F));
        return class_5607.method_32110(data, 64, 64);
    }

    private static class_5607 elytra() {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        class_5605 dilation = new class_5605(1.0F);
        root.method_32117("left_wing",
                class_5606.method_32108().method_32101(22, 0).method_32098(-10.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F, dilation),
                class_5603.method_32091(5.0F, 0.0F, 0.0F, 0.2617994F, 0.0F, -0.2617994F));
        root.method_32117("right_wing",
                class_5606.method_32108().method_32101(22, 0).method_32106(true).method_32098(0.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F, dilation),
                class_5603.method_32091(-5.0F, 0.0F, 0.0F, 0.2617994F, 0.0F, 0.2617994F));
        return class_5607.method_32110(data, 64, 32);
    }

    /** One armour model per slot: a biped with the player's (empty) overlay parts, kept to that slot's parts. */
    private static void putArmor(Map<class_5601, class_5607> models, class_11677<class_5601> layers) {
        models.put(layers.comp_4542(), armor(1.0F, Set.of("head"), true));
        models.put(layers.comp_4543(), armor(1.0F, Set.of("body", "left_arm", "right_arm"), false));
        models.put(layers.comp_4544(), armor(0.5F, Set.of("body", "left_leg", "right_leg"), false));
        models.put(layers.comp_4545(), armor(1.0F, Set.of("left_leg", "right_leg"), false));
    }

    private static class_5607 armor(float dilation, Set<String> parts, boolean withChildren) {
        class_5609 data = class_572.method_32011(new class_5605(dilation), 0.0F);
        class_5610 root = data.method_32111();
        root.method_32116("body").method_32117("jacket", class_5606.method_32108(), class_5603.field_27701);
        root.method_32116("left_arm").method_32117("left_sleeve", class_5606.method_32108(), class_5603.field_27701);
        root.method_32116("right_arm").method_32117("right_sleeve", class_5606.method_32108(), class_5603.field_27701);
        root.method_32116("left_leg").method_32117("left_pants", class_5606.method_32108(), class_5603.field_27701);
        root.method_32116("right_leg").method_32117("right_pants", class_5606.method_32108(), class_5603.field_27701);
        if (withChildren) {
            root.method_72896(parts);
        } else {
            root.method_72897(parts);
        }
        return class_5607.method_32110(data, 64, 32);
    }
}
