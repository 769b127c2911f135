/*
 * Mixin accessor interface with a getter and setter for each of five fields of class_12075: a
 * Quaternionf orientation, two class_243 positions, a class_2338 block position and an initialized
 * flag. The setters only assign their field and run no class_12075 code.
 */
package com.ralrilio.mixin;

import net.minecraft.class_12075;
import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_12075.class)
public interface CameraRenderStateAccessor {
    /**
     * The orientation getter returns the stored Quaternionf itself, so changing it in place
     * reaches the target without calling the setter.
     */
    @Accessor("field_63081")
    void ralrilio$setOrientation(Quaternionf orientation);

    @Accessor("field_63081")
    Quaternionf ralrilio$getOrientation();

    @Accessor("field_63078")
    void ralrilio$setPos(class_243 pos);

    @Accessor("field_63078")
    class_243 ralrilio$getPos();

    @Accessor("field_63077")
    void ralrilio$setBlockPos(class_2338 blockPos);

    @Accessor("field_63077")
    class_2338 ralrilio$getBlockPos();

    @Accessor("field_63080")
    void ralrilio$setEntityPos(class_243 entityPos);

    @Accessor("field_63080")
    class_243 ralrilio$getEntityPos();

    @Accessor("field_63079")
    void ralrilio$setInitialized(boolean initialized);

    @Accessor("field_63079")
    boolean ralrilio$isInitialized();
}
