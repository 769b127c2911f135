/*
 * Immutable snapshot of one camera entity, with conversions to and from the entity and to and from
 * NBT. normalized() is the one place that enforces ranges. fromEntity, every with* method and
 * fromNbt all return normalized copies, and applyTo and toNbt normalize again before use.
 * CameraRegistryState stores these records and calls applyTo to push a stored pose onto a loaded
 * entity.
 */
package com.ralrilio.data;

import com.ralrilio.entity.CameraEntity;

import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_3532;

public record CameraState(UUID uuid, int order, double x, double y, double z,
                          float yaw, float pitch, float roll, float fov, boolean locked) {
    public static final float MIN_FOV = 1.0f;
    public static final float MAX_FOV = 170.0f;
    public static final float DEFAULT_FOV = 70.0f;

    public static CameraState fromEntity(CameraEntity camera, int order) {
        return new CameraState(camera.method_5667(), order, camera.method_23317(), camera.method_23318(), camera.method_23321(),
                camera.getCameraYaw(), camera.getCameraPitch(), camera.getCameraRoll(),
                camera.getCameraFov(), camera.isLocked()).normalized();
    }

    public CameraState withPose(double x, double y, double z, float yaw, float pitch, float roll, float fov) {
        return new CameraState(this.uuid, this.order, x, y, z, yaw, pitch, roll, fov, this.locked).normalized();
    }

    public CameraState withLocked(boolean locked) {
        return new CameraState(this.uuid, this.order, this.x, this.y, this.z,
                this.yaw, this.pitch, this.roll, this.fov, locked).normalized();
    }

    public CameraState withOrder(int order) {
        return new CameraState(this.uuid, order, this.x, this.y, this.z,
                this.yaw, this.pitch, this.roll, this.fov, this.locked).normalized();
    }

    /**
     * Order is raised to at least 1, non-finite numbers fall back to 0, and pitch is clamped to
     * -90..90. Yaw and roll are kept as given, without wrapping.
     */
    public CameraState normalized() {
        return new CameraState(this.uuid, Math.max(1, this.order),
                finite(this.x, 0.0), finite(this.y, 0.0), finite(this.z, 0.0),
                finite(this.yaw, 0.0f),
                class_3532.method_15363(finite(this.pitch, 0.0f), -90.0f, 90.0f),
                finite(this.roll, 0.0f),
                normalizeFov(this.fov), this.locked);
    }

    /**
     * A NaN or infinite FOV becomes 70, then it is clamped to 1..170 and rounded to whole degrees:
     * 55.6 gives 56 and 200 gives 170.
     */
    public static float normalizeFov(float fov) {
        float safeFov = finite(fov, DEFAULT_FOV);
        return Math.round(class_3532.method_15363(safeFov, MIN_FOV, MAX_FOV));
    }

    public void applyTo(CameraEntity camera) {
        if (camera == null) {
            return;
        }
        CameraState state = normalized();
        // The same yaw and pitch go both to the entity's own rotation and to its camera fields, so
        // the two agree.
        camera.method_5808(state.x(), state.y(), state.z(), state.yaw(), state.pitch());
        camera.setCameraYaw(state.yaw());
        camera.setCameraPitch(state.pitch());
        camera.setCameraRoll(state.roll());
        camera.setCameraFov(state.fov());
        camera.setLocked(state.locked());
    }

    public class_2487 toNbt() {
        CameraState state = normalized();
        class_2487 nbt = new class_2487();
        nbt.method_10582("uuid", state.uuid().toString());
        nbt.method_10569("order", state.order());
        nbt.method_10549("x", state.x());
        nbt.method_10549("y", state.y());
        nbt.method_10549("z", state.z());
        nbt.method_10548("yaw", state.yaw());
        nbt.method_10548("pitch", state.pitch());
        nbt.method_10548("roll", state.roll());
        nbt.method_10548("fov", state.fov());
        nbt.method_10556("locked", state.locked());
        return nbt;
    }

    public static CameraState fromNbt(class_2487 nbt) {
        if (nbt == null) {
            return null;
        }
        try {
            // A missing or malformed uuid makes UUID.fromString throw, and the entry then yields
            // null. Other missing keys fall back to the defaults shown and are normalized.
            UUID uuid = UUID.fromString(nbt.method_68564("uuid", ""));
            return new CameraState(uuid,
                    nbt.method_68083("order", 1),
                    nbt.method_68563("x", 0.0),
                    nbt.method_68563("y", 0.0),
                    nbt.method_68563("z", 0.0),
                    nbt.method_66563("yaw", 0.0f),
                    nbt.method_66563("pitch", 0.0f),
                    nbt.method_66563("roll", 0.0f),
                    nbt.method_66563("fov", DEFAULT_FOV),
                    nbt.method_68566("locked", false)).normalized();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static float finite(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }
}
