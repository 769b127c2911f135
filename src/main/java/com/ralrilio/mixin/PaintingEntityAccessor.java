/*
 * The generated invoker calls class_1534's method_43402 with a class_6880-wrapped class_1535, so
 * code outside that class can reach it through a cast.
 */
package com.ralrilio.mixin;

import net.minecraft.class_1534;
import net.minecraft.class_1535;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the painting entity's variant setter.
 */
@Mixin(class_1534.class)
public interface PaintingEntityAccessor {
    @Invoker("method_43402")
    void ralrilio$setVariant(class_6880<class_1535> variant);
}
