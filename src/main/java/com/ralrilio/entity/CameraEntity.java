/*
 * Models a camera as an ordinary entity. Its yaw, pitch, roll, field of view, and active and
 * locked flags live in tracked data, so they ride the normal entity sync. Setters clean their
 * input before storing it, copy yaw and pitch into the entity's own rotation, and rebuild the
 * hitbox. The tracked-data change hook repeats that work when values change by other routes. The
 * hitbox is an axis-aligned box around the rotated vertices of the camera's visual shape, and its
 * depth follows the field of view. On server worlds each update also reconciles the entity with
 * CameraRegistryState.
 */
package com.ralrilio.entity;

import com.ralrilio.data.CameraRegistryState;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3231;
import net.minecraft.class_3532;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * NPC Studio 简单摄影机实体。
 * <p>
 * 摄影机本体仍然是一个普通实体，以便客户端通过常规的实体同步流程知道它的存在。
 */
public class CameraEntity extends class_1297 {
    /**
     * Key of the compound that holds every saved camera field; reading and writing must use the
     * same key.
     */
    private static final String NBT_TAG = "ralrilio_camera";

    // ===== 同步数据访问器 =====
    private static final class_2940<Float> CAMERA_YAW = class_2945.method_12791(CameraEntity.class, class_2943.field_13320);
    private static final class_2940<Float> CAMERA_PITCH = class_2945.method_12791(CameraEntity.class, class_2943.field_13320);
    private static final class_2940<Float> CAMERA_ROLL = class_2945.method_12791(CameraEntity.class, class_2943.field_13320);
    private static final class_2940<Float> CAMERA_FOV = class_2945.method_12791(CameraEntity.class, class_2943.field_13320);
    /**
     * The two flags are synced like the angles but play no part in the hitbox shape, and the
     * active flag is never saved.
     */
    private static final class_2940<Boolean> IS_ACTIVE = class_2945.method_12791(CameraEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> IS_LOCKED = class_2945.method_12791(CameraEntity.class, class_2943.field_13323);
    private static final float DEFAULT_FOV = 70.0F;
    /** 摄影机视觉模型的高度。 */
    public static final float VISUAL_BODY_HEIGHT = 0.25F;
    /** 视觉几何中心相对实体原点的竖直偏移。 */
    public static final float VISUAL_ORIGIN_Y_OFFSET = 0.175F;
    /** 感光面的半宽与高宽比（16:9）。 */
    public static final float VISUAL_SENSOR_HALF_WIDTH = 0.25F;
    /**
     * Sensor half height is the half width times this ratio: 0.25 × 0.5625 = 0.140625, so the face
     * is 0.5 wide and about 0.28 tall.
     */
    public static final float VISUAL_SENSOR_HEIGHT_RATIO = 0.5625F;
    /**
     * Limits for the sensor face distance computed in visualDepthForFov, so very wide or very
     * narrow fields of view still give a usable shape.
     */
    public static final float VISUAL_MIN_DEPTH = 0.14F;
    public static final float VISUAL_MAX_DEPTH = 1.2F;
    public static final float VISUAL_UP_TRI_SIZE = 0.14F;
    public static final float VISUAL_UP_TRI_HEIGHT = 0.18F;
    /**
     * Added on every side of the vertex bounds, so the box is slightly larger than the drawn
     * shape.
     */
    private static final double HITBOX_PADDING = 0.08D;
    public static final double SEARCH_RANGE = 1024.0D;
    /**
     * While false, refreshCameraHitbox does nothing and box building falls back to the superclass;
     * no code in this class sets it back to false.
     */
    private boolean useVisualHitbox;

    public CameraEntity(class_1299<?> type, class_1937 world) {
        super((class_1299) type, world);
        this.method_5875(true);
        // During the superclass constructor this field still holds its default false, so any box
        // built then uses the inherited shape; setting it and refreshing here replaces that box.
        this.useVisualHitbox = true;
        this.refreshCameraHitbox();
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Only on server worlds, and after the inherited update, the registry is reconciled with
        // this entity on every call.
        if (method_73183() instanceof class_3218 serverLevel) {
            CameraRegistryState.reconcileLoadedEntity(serverLevel, this);
        }
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // Initial synced values are level angles, DEFAULT_FOV, inactive and unlocked; they stay in
        // force when no saved tag exists.
        builder.method_56912(CAMERA_YAW, 0.0F);
        builder.method_56912(CAMERA_PITCH, 0.0F);
        builder.method_56912(CAMERA_ROLL, 0.0F);
        builder.method_56912(CAMERA_FOV, DEFAULT_FOV);
        builder.method_56912(IS_ACTIVE, false);
        builder.method_56912(IS_LOCKED, false);
    }

    @Override
    protected void method_5749(class_11368 view) {
        // A missing compound yields null, which leaves the synced defaults untouched.
        class_2487 nbt = view.method_71426(NBT_TAG, class_2487.field_25128).orElse(null);
        if (nbt != null) {
            this.field_6011.method_12778(CAMERA_YAW, nbt.method_66563("yaw", 0.0F));
            this.field_6011.method_12778(CAMERA_PITCH, nbt.method_66563("pitch", 0.0F));
            this.field_6011.method_12778(CAMERA_ROLL, nbt.method_66563("roll", 0.0F));
            // A saved field of view goes through normalizeFov, so a stored 200.4 comes back as 170
            // and a non-finite one as 70.
            this.field_6011.method_12778(CAMERA_FOV, normalizeFov(nbt.method_66563("fov", DEFAULT_FOV)));
            this.field_6011.method_12778(IS_LOCKED, nbt.method_68566("locked", false));
        }
        // Runs even without a tag, so the entity rotation and the hitbox match the synced values
        // after loading.
        syncEntityRotationFromCamera();
        this.refreshCameraHitbox();
    }

    @Override
    protected void method_5652(class_11372 view) {
        class_2487 nbt = new class_2487();
        nbt.method_10548("yaw", this.getCameraYaw());
        nbt.method_10548("pitch", this.getCameraPitch());
        nbt.method_10548("roll", this.getCameraRoll());
        nbt.method_10548("fov", this.getCameraFov());
        nbt.method_10556("locked", this.isLocked());
        // The active flag is not written, so a reloaded camera starts inactive from its
        // tracked-data default.
        view.method_71468(NBT_TAG, class_2487.field_25128, nbt);
    }

    @Override
    public class_2596<class_2602> method_18002(class_3231 entity) {
        return new class_2604(this, entity);
    }

    @Override public boolean method_5863() { return true; }
    @Override public boolean method_73187() { return true; }
    @Override public boolean method_5810() { return false; }
    @Override public boolean method_64397(class_3218 world, class_1282 source, float amount) { return false; }
    @Override public boolean method_5655() { return true; }

    @Override
    public void method_5674(class_2940<?> data) {
        // Receives the key of a changed value. Only the yaw and pitch keys update the entity
        // rotation, while any of the four angle and lens keys rebuild the box.
        super.method_5674(data);
        if (CAMERA_YAW.equals(data) || CAMERA_PITCH.equals(data)) {
            syncEntityRotationFromCamera();
        }
        if (CAMERA_YAW.equals(data) || CAMERA_PITCH.equals(data)
            || CAMERA_ROLL.equals(data) || CAMERA_FOV.equals(data)) {
            refreshCameraHitbox();
        }
    }

    @Override
    protected class_238 method_65341(class_243 pos) {
        // 可见几何是定向棱柱体；使用包围其全部顶点的轴对齐包围盒。
        if (useVisualHitbox) {
            // Built around the given position rather than the current one, so a box can be made
            // for a position the entity has not reached yet.
            return makeCameraHitbox(pos);
        }
        return super.method_65341(pos);
    }

    // ===== Synced Property Accessors =====

    public float getCameraYaw() {
        return this.field_6011.method_12789(CAMERA_YAW);
    }

    public void setCameraYaw(float yaw) {
        // A non-finite yaw becomes 0. Finite values are not wrapped, so 450 is stored as 450.
        float safeYaw = Float.isFinite(yaw) ? yaw : 0.0F;
        this.field_6011.method_12778(CAMERA_YAW, safeYaw);
        // Copied into the entity rotation directly, in addition to the change hook.
        this.method_36456(safeYaw);
        this.refreshCameraHitbox();
    }

    public float getCameraPitch() {
        return this.field_6011.method_12789(CAMERA_PITCH);
    }

    public void setCameraPitch(float pitch) {
        // A non-finite pitch becomes 0 and a finite pitch is clamped, so 120 is stored as 90.
        float safePitch = Float.isFinite(pitch) ? class_3532.method_15363(pitch, -90.0F, 90.0F) : 0.0F;
        this.field_6011.method_12778(CAMERA_PITCH, safePitch);
        this.method_36457(safePitch);
        this.refreshCameraHitbox();
    }

    public float getCameraRoll() {
        return this.field_6011.method_12789(CAMERA_ROLL);
    }

    public void setCameraRoll(float roll) {
        // Roll only feeds the hitbox rotation; it is not copied into the entity's own rotation.
        this.field_6011.method_12778(CAMERA_ROLL, Float.isFinite(roll) ? roll : 0.0F);
        this.refreshCameraHitbox();
    }

    public float getCameraFov() {
        return this.field_6011.method_12789(CAMERA_FOV);
    }

    public void setCameraFov(float fov) {
        this.field_6011.method_12778(CAMERA_FOV, normalizeFov(fov));
        this.refreshCameraHitbox();
    }

    private static float normalizeFov(float fov) {
        float safeFov = Float.isFinite(fov) ? fov : DEFAULT_FOV;
        // Clamps to 1..170, then rounds to a whole degree: 70.6 gives 71, 0.2 gives 1, and NaN
        // gives 70.
        return Math.round(class_3532.method_15363(safeFov, 1.0F, 170.0F));
    }

    public boolean isActive() {
        return this.field_6011.method_12789(IS_ACTIVE);
    }

    public void setActive(boolean active) {
        // Only the synced flag changes, because the hitbox does not depend on it.
        this.field_6011.method_12778(IS_ACTIVE, active);
    }

    public boolean isLocked() {
        return this.field_6011.method_12789(IS_LOCKED);
    }

    public void setLocked(boolean locked) {
        this.field_6011.method_12778(IS_LOCKED, locked);
    }

    /**
     * 根据视场角计算感光面相对原点的视觉深度，并限制在最小与最大深度之间。
     */
    public static float visualDepthForFov(float fov) {
        // Clamped like normalizeFov but not rounded.
        float safeFov = Float.isFinite(fov) ? class_3532.method_15363(fov, 1.0F, 170.0F) : DEFAULT_FOV;
        float fovRad = (float) Math.toRadians(safeFov * 0.5F);
        // This is the distance at which a 0.25 half width spans half the field of view. At 70°,
        // tan 35° ≈ 0.700 gives about 0.357, inside the limits. At 10°, tan 5° ≈ 0.0875 gives
        // about 2.86, which is clamped to 1.2. At 170° the result of about 0.022 is raised to
        // 0.14. The lower bound on the tangent avoids dividing by zero.
        float rawDepth = VISUAL_SENSOR_HALF_WIDTH / Math.max((float) Math.tan(fovRad), 0.0001F);
        return class_3532.method_15363(rawDepth, VISUAL_MIN_DEPTH, VISUAL_MAX_DEPTH);
    }

    private void syncEntityRotationFromCamera() {
        this.method_36456(this.getCameraYaw());
        this.method_36457(this.getCameraPitch());
    }

    private void refreshCameraHitbox() {
        if (!useVisualHitbox) return;
        // Builds the box at the entity's current coordinates and installs it.
        this.method_5857(makeCameraHitbox(new class_243(this.method_23317(), this.method_23318(), this.method_23321())));
    }

    private class_238 makeCameraHitbox(class_243 basePos) {
        Quaternionf rotation = makeVisualRotation();
        float spreadW = VISUAL_SENSOR_HALF_WIDTH;
        float spreadH = spreadW * VISUAL_SENSOR_HEIGHT_RATIO;
        float depth = visualDepthForFov(this.getCameraFov());
        // Holds min x, y, z, then max x, y, z, seeded with infinities so the first point sets
        // every bound.
        double[] bounds = new double[] {
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
        };

        // The points are the origin, then the four sensor face corners at the computed depth, then
        // the three corners of the small upward triangle above the top edge.
        includeVisualPoint(bounds, rotation, basePos, 0.0F, 0.0F, 0.0F);
        includeVisualPoint(bounds, rotation, basePos, -spreadW, -spreadH, depth);
        includeVisualPoint(bounds, rotation, basePos, spreadW, -spreadH, depth);
        includeVisualPoint(bounds, rotation, basePos, spreadW, spreadH, depth);
        includeVisualPoint(bounds, rotation, basePos, -spreadW, spreadH, depth);
        includeVisualPoint(bounds, rotation, basePos, -VISUAL_UP_TRI_SIZE, spreadH, depth);
        includeVisualPoint(bounds, rotation, basePos, VISUAL_UP_TRI_SIZE, spreadH, depth);
        includeVisualPoint(bounds, rotation, basePos, 0.0F, spreadH + VISUAL_UP_TRI_HEIGHT, depth);

        // Padding widens the exact vertex bounds on all six sides.
        return new class_238(
            bounds[0] - HITBOX_PADDING,
            bounds[1] - HITBOX_PADDING,
            bounds[2] - HITBOX_PADDING,
            bounds[3] + HITBOX_PADDING,
            bounds[4] + HITBOX_PADDING,
            bounds[5] + HITBOX_PADDING);
    }

    /**
     * 将摄影机欧拉角转换为定向四元数。
     */
    private Quaternionf makeVisualRotation() {
        Quaternionf rotation = new Quaternionf();
        // Yaw is negated, then pitch and roll are applied about the already rotated axes, so a
        // local point is rolled first, then pitched, then yawed.
        rotation.rotateY((float) Math.toRadians(-this.getCameraYaw()));
        rotation.rotateX((float) Math.toRadians(this.getCameraPitch()));
        rotation.rotateZ((float) Math.toRadians(this.getCameraRoll()));
        return rotation;
    }

    /**
     * 将一个相对于方向棱柱体中心的局部点包含到轴对齐包围盒中。
     */
    private static void includeVisualPoint(double[] bounds, Quaternionf rotation, class_243 basePos, float localX, float localY, float localZ) {
        Vector3f local = new Vector3f(localX, localY, localZ);
        rotation.transform(local);
        double x = basePos.field_1352 + local.x();
        // Points are measured from the visual center, which sits VISUAL_ORIGIN_Y_OFFSET above the
        // entity position; only y carries this offset.
        double y = basePos.field_1351 + VISUAL_ORIGIN_Y_OFFSET + local.y();
        double z = basePos.field_1350 + local.z();
        // Grows the running bounds to include this point.
        bounds[0] = Math.min(bounds[0], x); bounds[1] = Math.min(bounds[1], y); bounds[2] = Math.min(bounds[2], z);
        bounds[3] = Math.max(bounds[3], x); bounds[4] = Math.max(bounds[4], y); bounds[5] = Math.max(bounds[5], z);
    }
}
