/*
 * Turns a TransformD into a rotation for a particle model and a roll angle for a camera-facing
 * quad, giving identity or zero on null input. A stored quaternion is used when
 * hasRotationQuaternion() is set and rotQuat() is non-null. Otherwise rot() is read as degrees and
 * applied in Y, X, Z order. Non-finite degrees become zero through radians.
 */
package com.ralrilio.client.particle;

import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformD;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ParticleBillboardTransform {
    private ParticleBillboardTransform() {
    }

    public static Quaternionf resolveModelRotation(TransformD transform) {
        if (transform == null) {
            return new Quaternionf();
        }
        if (transform.hasRotationQuaternion() && transform.rotQuat() != null) {
            return new Quaternionf(transform.rotQuat());
        }
        Float3 rot = transform.rot() != null ? transform.rot() : Float3.ZERO;
        return new Quaternionf().rotationYXZ(
                radians(rot.y()),
                radians(rot.x()),
                radians(rot.z())
        );
    }

    /**
     * Roll is the Z angle. It comes from the quaternion's YXZ Euler decomposition, the same order
     * resolveModelRotation builds with, or from the raw z degrees.
     */
    public static float resolveBillboardRollRadians(TransformD transform) {
        if (transform == null) {
            return 0.0f;
        }
        if (transform.hasRotationQuaternion() && transform.rotQuat() != null) {
            Vector3f euler = transform.rotQuat().getEulerAnglesYXZ(new Vector3f());
            // A NaN or infinite angle from the decomposition falls back to no roll.
            return Float.isFinite(euler.z) ? euler.z : 0.0f;
        }
        Float3 rot = transform.rot() != null ? transform.rot() : Float3.ZERO;
        return radians(rot.z());
    }

    private static float radians(float degrees) {
        return Float.isFinite(degrees) ? (float) Math.toRadians(degrees) : 0.0f;
    }
}
