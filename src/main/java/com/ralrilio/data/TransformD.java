/*
 * Describes a placement with double-precision position, float rotation and scale, one linked scale
 * multiplier and an optional quaternion, and stores the first four in a compound. The compact
 * constructor replaces null vectors with zero or unit defaults and normalizes rotation, so
 * fromNbt, the four-argument constructor and the with methods all yield the same normalized form.
 * toNbt does not write the quaternion, so a round trip through toNbt and fromNbt always gives a
 * null rotQuat.
 */
package com.ralrilio.data;

import net.minecraft.class_2487;
import net.minecraft.class_3532;

import org.joml.Quaternionf;

public record TransformD(Double3 pos, Float3 rot, Float3 scale, float linkedScale, Quaternionf rotQuat) {

    public static final TransformD DEFAULT = new TransformD(Double3.ZERO, Float3.ZERO, Float3.ONE, 1.0F, null);

    public TransformD(Double3 pos, Float3 rot, Float3 scale, float linkedScale) {
        this(pos, rot, scale, linkedScale, null);
    }

    public TransformD {
        pos = pos != null ? pos : Double3.ZERO;
        Float3 baseRot = rot != null ? rot : Float3.ZERO;
        // Each angle goes through class_3532.method_15393 and is then rounded to a whole number,
        // so a component of 12.4 coming out of that call is stored as 12.0.
        rot = new Float3(
                Math.round(class_3532.method_15393(baseRot.x())),
                Math.round(class_3532.method_15393(baseRot.y())),
                Math.round(class_3532.method_15393(baseRot.z()))
        );
        scale = scale != null ? scale : Float3.ONE;
    }

    public boolean hasRotationQuaternion() {
        return rotQuat != null;
    }

    /**
     * Keeps the given Quaternionf reference as is, so later changes to that object show through
     * this record.
     */
    public TransformD withRotationQuaternion(Quaternionf quat) {
        return new TransformD(pos, rot, scale, linkedScale, quat);
    }

    public TransformD withoutRotationQuaternion() {
        return new TransformD(pos, rot, scale, linkedScale, null);
    }

    public static TransformD fromNbt(class_2487 compound) {
        if (compound == null) {
            return DEFAULT;
        }

        Double3 pos = RalriLioNbtHelper.readDouble3(compound, "pos", DEFAULT.pos());
        Float3 rot = RalriLioNbtHelper.readFloat3(compound, "rot", DEFAULT.rot());
        Float3 scale = RalriLioNbtHelper.readFloat3(compound, "scale", DEFAULT.scale());
        float linkedScale = RalriLioNbtHelper.getFloat(compound, "linked_scale", DEFAULT.linkedScale());

        return new TransformD(pos, rot, scale, linkedScale);
    }

    public class_2487 toNbt() {
        class_2487 compound = new class_2487();
        compound.method_10566("pos", RalriLioNbtHelper.writeDouble3(pos));
        compound.method_10566("rot", RalriLioNbtHelper.writeFloat3(rot));
        compound.method_10566("scale", RalriLioNbtHelper.writeFloat3(scale));
        compound.method_10548("linked_scale", linkedScale);
        return compound;
    }

    /**
     * Multiplies each axis by linkedScale: scale (2, 1, 0.5) with linkedScale 2 gives (4, 2, 1).
     */
    public Float3 combinedScale() {
        return new Float3(
                scale.x() * linkedScale,
                scale.y() * linkedScale,
                scale.z() * linkedScale
        );
    }
}
