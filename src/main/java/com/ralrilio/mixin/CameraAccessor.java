/*
 * Mixin interface for class_4184 that callers reach by casting an instance to it. The two @Invoker
 * methods run the target's own position and angle methods. The @Accessor methods read or assign
 * single fields directly: a quaternion, three Vector3f values, an entity, a world, two flags and
 * several floats. An accessor setter only stores its value and runs none of class_4184's code, so
 * any state the target derives from that field is left as it was.
 */
package com.ralrilio.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_4184.class)
public interface CameraAccessor {
    /**
     * Runs the target's own method_19327, unlike the field setters below.
     * CameraEditorEyeHeightMixin uses it to re-set the position with a shifted Y.
     */
    @Invoker("method_19327")
    void ralrilio$setPos(double x, double y, double z);

    @Invoker("method_19325")
    void ralrilio$setRotation(float yaw, float pitch);

    /**
     * Returns the stored Quaternionf reference itself, so changing its components changes the
     * target's state. The three Vector3f getters below work the same way.
     */
    @Accessor("field_21518")
    Quaternionf ralrilio$getRotationQuaternion();

    @Accessor("field_18714")
    Vector3f ralrilio$getHorizontalPlane();

    @Accessor("field_18715")
    Vector3f ralrilio$getVerticalPlane();

    @Accessor("field_18716")
    Vector3f ralrilio$getDiagonalPlane();

    @Accessor("field_18719")
    boolean ralrilio$isThirdPerson();

    @Accessor("field_18719")
    void ralrilio$setThirdPerson(boolean thirdPerson);

    @Accessor("field_18711")
    class_1297 ralrilio$getFocusedEntity();

    @Accessor("field_18711")
    void ralrilio$setFocusedEntity(class_1297 focusedEntity);

    @Accessor("field_18709")
    boolean ralrilio$isReady();

    @Accessor("field_18709")
    void ralrilio$setReady(boolean ready);

    @Accessor("field_18710")
    class_1937 ralrilio$getArea();

    @Accessor("field_18710")
    void ralrilio$setArea(class_1937 area);

    /**
     * Pitch and yaw are write-only here. No getter is declared for field_18717 or field_18718.
     */
    @Accessor("field_18717")
    void ralrilio$setPitch(float pitch);

    @Accessor("field_18718")
    void ralrilio$setYaw(float yaw);

    @Accessor("field_18721")
    float ralrilio$getCameraY();

    @Accessor("field_18721")
    void ralrilio$setCameraY(float cameraY);

    @Accessor("field_18722")
    float ralrilio$getLastCameraY();

    @Accessor("field_18722")
    void ralrilio$setLastCameraY(float lastCameraY);

    @Accessor("field_47549")
    float ralrilio$getLastTickProgress();

    @Accessor("field_47549")
    void ralrilio$setLastTickProgress(float lastTickProgress);

}
