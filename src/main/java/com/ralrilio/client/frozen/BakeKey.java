/*
 * Bundles the model, appearance, pose, equipment, animation states, visual modifiers and part of
 * the transform into one record; the generated equals and hashCode compare all nine components.
 */
package com.ralrilio.client.frozen;

import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.VisualModifiers;

/** Every input that, if changed, should invalidate the cached bake. */
public record BakeKey(
    ModelData model,
    AppearanceData appearance,
    PoseData pose,
    EquipmentData equipment,
    AnimationStates animationStates,
    VisualModifiers visualModifiers,
    Float3 rotation,
    Float3 scale,
    float linkedScale
) {
    public static BakeKey from(RalriLioData data) {
        // From the transform, only rot, scale and linkedScale enter the key.
        TransformD t = data.transform();
        return new BakeKey(
            data.model(),
            data.appearance(),
            data.pose(),
            data.equipment(),
            data.animationStates(),
            data.visualModifiers(),
            t.rot(),
            t.scale(),
            t.linkedScale()
        );
    }
}
