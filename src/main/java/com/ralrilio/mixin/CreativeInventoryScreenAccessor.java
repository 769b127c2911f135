/*
 * Mixin invoker interface that lets callers run method_2466 of class_481 with a class_1761
 * argument by casting an instance to it.
 */
package com.ralrilio.mixin;

import net.minecraft.class_1761;
import net.minecraft.class_481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_481.class)
public interface CreativeInventoryScreenAccessor {
    @Invoker("method_2466")
    void ralrilio$setSelectedTab(class_1761 group);
}
