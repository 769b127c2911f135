/*
 * Float-only position, rotation and scale triple stored under the keys pos, rot and scale, with
 * DEFAULT's components as fallbacks for a null compound or missing entries.
 */
package com.ralrilio.data;

import net.minecraft.class_2487;

/**
 * Has no compact constructor, so null components are stored as given and handed unchanged to the
 * helper by toNbt.
 */
public record TransformF(Float3 pos, Float3 rot, Float3 scale) {

    public static final TransformF DEFAULT = new TransformF(Float3.ZERO, Float3.ZERO, Float3.ONE);

    public static TransformF fromNbt(class_2487 compound) {
        if (compound == null) {
            return DEFAULT;
        }

        Float3 pos = RalriLioNbtHelper.readFloat3(compound, "pos", DEFAULT.pos());
        Float3 rot = RalriLioNbtHelper.readFloat3(compound, "rot", DEFAULT.rot());
        Float3 scale = RalriLioNbtHelper.readFloat3(compound, "scale", DEFAULT.scale());

        return new TransformF(pos, rot, scale);
    }

    public class_2487 toNbt() {
        class_2487 compound = new class_2487();
        compound.method_10566("pos", RalriLioNbtHelper.writeFloat3(pos));
        compound.method_10566("rot", RalriLioNbtHelper.writeFloat3(rot));
        compound.method_10566("scale", RalriLioNbtHelper.writeFloat3(scale));
        return compound;
    }
}
