package com.ralrilio.client.batch;

import net.minecraft.class_243;

/**
 * Global holder for the camera pose used while batch rendering.
 * The override is active whenever a pose has been set.
 */
public final class BatchRenderCameraOverride {

    /** The pose requested for the capture frame. Null when the camera override is disabled. */
    private static Pose pose;

    private BatchRenderCameraOverride() {}

    public static boolean isActive() {
        return pose != null;
    }

    public static Pose get() {
        return pose;
    }

    /**
     * Passing null disables the override, the same as clear().
     */
    public static void set(Pose nextPose) {
        pose = nextPose;
    }

    public static void clear() {
        pose = null;
    }

    /**
     * fovDeg is a boxed Float, so a pose may carry no field-of-view value at all.
     */
    public record Pose(class_243 position, float yaw, float pitch, float roll, Float fovDeg) {
        public Pose withPosition(class_243 nextPosition) {
            return new Pose(nextPosition, this.yaw, this.pitch, this.roll, this.fovDeg);
        }
    }
}
