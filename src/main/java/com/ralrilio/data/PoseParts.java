/*
 * Groups one transform for each of six fixed body parts and maps them to the NBT keys head, body,
 * arm_l, arm_r, leg_l and leg_r. fromNbt and toNbt use the same keys, and a null compound loads as
 * DEFAULT, with every part set to TransformF.DEFAULT.
 */
package com.ralrilio.data;

import net.minecraft.class_2487;

public record PoseParts(TransformF head, TransformF body, TransformF armL, TransformF armR, TransformF legL, TransformF legR) {

    public static final PoseParts DEFAULT = new PoseParts(TransformF.DEFAULT, TransformF.DEFAULT, TransformF.DEFAULT, TransformF.DEFAULT, TransformF.DEFAULT, TransformF.DEFAULT);

    /**
     * Each part is read from its own sub-compound, so a change to one key name has to be made here
     * and in toNbt together.
     */
    public static PoseParts fromNbt(class_2487 compound) {
        if (compound == null) {
            return DEFAULT;
        }
        TransformF head = TransformF.fromNbt(RalriLioNbtHelper.getCompound(compound, "head"));
        TransformF body = TransformF.fromNbt(RalriLioNbtHelper.getCompound(compound, "body"));
        TransformF armL = TransformF.fromNbt(RalriLioNbtHelper.getCompound(compound, "arm_l"));
        TransformF armR = TransformF.fromNbt(RalriLioNbtHelper.getCompound(compound, "arm_r"));
        TransformF legL = TransformF.fromNbt(RalriLioNbtHelper.getCompound(compound, "leg_l"));
        TransformF legR = TransformF.fromNbt(RalriLioNbtHelper.getCompound(compound, "leg_r"));
        return new PoseParts(head, body, armL, armR, legL, legR);
    }

    public class_2487 toNbt() {
        class_2487 compound = new class_2487();
        compound.method_10566("head", head.toNbt());
        compound.method_10566("body", body.toNbt());
        compound.method_10566("arm_l", armL.toNbt());
        compound.method_10566("arm_r", armR.toNbt());
        compound.method_10566("leg_l", legL.toNbt());
        compound.method_10566("leg_r", legR.toNbt());
        return compound;
    }
}
