/*
 * Exposes the private class_1011 field field_40539 of class_7764 through the generated getter
 * ralrilio$getImage.
 */
package com.ralrilio.mixin;

import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7764.class)
public interface SpriteContentsAccessor {
    @Accessor("field_40539")
    class_1011 ralrilio$getImage();
}
