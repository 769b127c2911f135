/*
 * Exposes the private class_12075 field field_63082 of class_11658 through the generated getter
 * ralrilio$getCameraRenderState.
 */
package com.ralrilio.mixin;

import net.minecraft.class_11658;
import net.minecraft.class_12075;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_11658.class)
public interface WorldRenderStateAccessor {
    @Accessor("field_63082")
    class_12075 ralrilio$getCameraRenderState();
}
