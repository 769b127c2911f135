/*
 * Gives outside code direct access to private members of class_761: getters for field_61737,
 * field_4112 and field_45614, and an invoker for method_16037. It also has getter and setter pairs
 * for the fields the accessor names describe as last camera position, pitch and yaw, camera chunk
 * coordinates and last translucency-sort position. Each body is generated by Mixin against the
 * live renderer field.
 */
package com.ralrilio.mixin;

import net.minecraft.class_11658;
import net.minecraft.class_2338;
import net.minecraft.class_761;
import net.minecraft.class_769;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_761.class)
public interface WorldRendererAccessor {
    @Accessor("field_61737")
    class_11658 ralrilio$getWorldRenderState();

    @Accessor("field_4112")
    class_769 ralrilio$getChunks();

    @Accessor("field_45614")
    class_846 ralrilio$getChunkBuilder();

    @Invoker("method_16037")
    void ralrilio$invokeScheduleSectionRender(class_2338 sectionPos, boolean important);

    /**
     * Each field has a getter and a setter bound to the same name, so a caller can save a value
     * and restore it afterwards.
     */
    @Accessor("field_4069")
    double ralrilio$getLastCameraX();

    @Accessor("field_4069")
    void ralrilio$setLastCameraX(double value);

    @Accessor("field_4081")
    double ralrilio$getLastCameraY();

    @Accessor("field_4081")
    void ralrilio$setLastCameraY(double value);

    @Accessor("field_4096")
    double ralrilio$getLastCameraZ();

    @Accessor("field_4096")
    void ralrilio$setLastCameraZ(double value);

    @Accessor("field_4115")
    double ralrilio$getLastCameraPitch();

    @Accessor("field_4115")
    void ralrilio$setLastCameraPitch(double value);

    @Accessor("field_4064")
    double ralrilio$getLastCameraYaw();

    @Accessor("field_4064")
    void ralrilio$setLastCameraYaw(double value);

    @Accessor("field_4084")
    int ralrilio$getCameraChunkX();

    @Accessor("field_4084")
    void ralrilio$setCameraChunkX(int value);

    @Accessor("field_4105")
    int ralrilio$getCameraChunkY();

    @Accessor("field_4105")
    void ralrilio$setCameraChunkY(int value);

    @Accessor("field_4121")
    int ralrilio$getCameraChunkZ();

    @Accessor("field_4121")
    void ralrilio$setCameraChunkZ(int value);

    @Accessor("field_54160")
    class_2338 ralrilio$getLastTranslucencySortCameraPos();

    @Accessor("field_54160")
    void ralrilio$setLastTranslucencySortCameraPos(class_2338 value);
}
