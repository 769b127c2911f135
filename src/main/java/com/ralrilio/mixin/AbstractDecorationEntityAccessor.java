/*
 * Mixin invoker interface that lets callers pass a class_2350 value into method_6892 of class_1530
 * by casting an instance to it.
 */
package com.ralrilio.mixin;

import net.minecraft.class_1530;
import net.minecraft.class_2350;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1530.class)
public interface AbstractDecorationEntityAccessor {
    @Invoker("method_6892")
    void ralrilio$setFacing(class_2350 facing);
}
