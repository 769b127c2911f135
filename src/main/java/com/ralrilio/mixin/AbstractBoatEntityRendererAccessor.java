/*
 * Mixin invoker interface that lets callers run method_64517 of class_10262 by casting an instance
 * to it, getting back a class_583 of any type argument.
 */
package com.ralrilio.mixin;

import net.minecraft.class_10262;
import net.minecraft.class_583;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_10262.class)
public interface AbstractBoatEntityRendererAccessor {
    @Invoker("method_64517")
    class_583<?> ralrilio$invokeGetModel();
}
