/*
 * Aggregates all saved NPC state (transform, model, appearance, pose, equipment, animation states
 * and visual modifiers) under a data version. It converts this to and from one NBT compound
 * holding a sub-compound per part. fromNbt and toNbt use the same key strings, so the two must be
 * changed together. Registries are passed only to the model and equipment parts. copy round-trips
 * through NBT, and each with-method replaces one part.
 */
package com.ralrilio.data;

import net.minecraft.class_2487;
import net.minecraft.class_7225;

public record RalriLioData(
    int dataVersion,
    TransformD transform,
    ModelData model,
    AppearanceData appearance,
    PoseData pose,
    EquipmentData equipment,
    AnimationStates animationStates,
    VisualModifiers visualModifiers
) {
    /**
     * Written into every saved compound and used when a compound lacks data_version. No branch in
     * fromNbt depends on the value read.
     */
    public static final int DATA_VERSION = 1;
    public static final RalriLioData DEFAULT = new RalriLioData(
        DATA_VERSION,
        TransformD.DEFAULT,
        ModelData.DEFAULT,
        AppearanceData.DEFAULT,
        PoseData.DEFAULT,
        EquipmentData.DEFAULT,
        AnimationStates.DEFAULT,
        VisualModifiers.DEFAULT
    );

    /**
     * A null compound returns the shared DEFAULT. How an absent sub-compound is treated is left to
     * each part's own reader.
     */
    public static RalriLioData fromNbt(class_2487 compound, class_7225.class_7874 registries) {
        if (compound == null) {
            return DEFAULT;
        }

        int dataVersion = RalriLioNbtHelper.getInt(compound, "data_version", DATA_VERSION);
        TransformD transform = TransformD.fromNbt(RalriLioNbtHelper.getCompound(compound, "transform"));
        ModelData model = ModelData.fromNbt(RalriLioNbtHelper.getCompound(compound, "model"), registries);
        AppearanceData appearance = AppearanceData.fromNbt(RalriLioNbtHelper.getCompound(compound, "appearance"));
        PoseData pose = PoseData.fromNbt(RalriLioNbtHelper.getCompound(compound, "pose"));
        EquipmentData equipment = EquipmentData.fromNbt(RalriLioNbtHelper.getCompound(compound, "equipment"), registries);
        AnimationStates animationStates = AnimationStates.fromNbt(RalriLioNbtHelper.getCompound(compound, "animation_states"));
        VisualModifiers visualModifiers = VisualModifiers.fromNbt(RalriLioNbtHelper.getCompound(compound, "visual_modifiers"));

        return new RalriLioData(
            dataVersion,
            transform,
            model,
            appearance,
            pose,
            equipment,
            animationStates,
            visualModifiers
        );
    }

    /**
     * Calls toNbt on every part without null checks, so each part must be non-null when this runs.
     */
    public class_2487 toNbt(class_7225.class_7874 registries) {
        class_2487 compound = new class_2487();
        compound.method_10569("data_version", dataVersion);
        compound.method_10566("transform", transform.toNbt());
        compound.method_10566("model", model.toNbt(registries));
        compound.method_10566("appearance", appearance.toNbt());
        compound.method_10566("pose", pose.toNbt());
        compound.method_10566("equipment", equipment.toNbt(registries));
        compound.method_10566("animation_states", animationStates.toNbt());
        compound.method_10566("visual_modifiers", visualModifiers.toNbt());
        return compound;
    }

    /**
     * The result is a fresh read of the written compound, so it passes through every part's
     * normalization. For example, ModelData drops default sub-records on write and restores them
     * on read.
     */
    public RalriLioData copy(class_7225.class_7874 registries) {
        return fromNbt(toNbt(registries), registries);
    }

    /**
     * Every with-method keeps dataVersion unchanged and passes the new part through without
     * checks.
     */
    public RalriLioData withTransform(TransformD transform) {
        return new RalriLioData(dataVersion, transform, model, appearance, pose, equipment, animationStates, visualModifiers);
    }

    public RalriLioData withModel(ModelData model) {
        return new RalriLioData(dataVersion, transform, model, appearance, pose, equipment, animationStates, visualModifiers);
    }

    public RalriLioData withAppearance(AppearanceData appearance) {
        return new RalriLioData(dataVersion, transform, model, appearance, pose, equipment, animationStates, visualModifiers);
    }

    public RalriLioData withPose(PoseData pose) {
        return new RalriLioData(dataVersion, transform, model, appearance, pose, equipment, animationStates, visualModifiers);
    }

    public RalriLioData withEquipment(EquipmentData equipment) {
        return new RalriLioData(dataVersion, transform, model, appearance, pose, equipment, animationStates, visualModifiers);
    }

    public RalriLioData withAnimationStates(AnimationStates animationStates) {
        return new RalriLioData(dataVersion, transform, model, appearance, pose, equipment, animationStates, visualModifiers);
    }

    public RalriLioData withVisualModifiers(VisualModifiers visualModifiers) {
        return new RalriLioData(dataVersion, transform, model, appearance, pose, equipment, animationStates, visualModifiers);
    }
}
