/*
 * Gives CustomItemRenderer first chance to draw an item passed to method_3233 of class_759, before
 * any vanilla work in that method. Two checks must both pass: the display context must be one the
 * renderer supports for vanilla hand overrides, and render must report that it drew the stack.
 * Only then is the vanilla method cancelled.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.custom.CustomItemRenderer;

import net.minecraft.class_11659;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class HeldItemRendererCustomItemMixin {
    @Inject(
            method = "method_3233(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ralrilio$renderCustomHeldItem(
            class_1309 entity,
            class_1799 stack,
            class_811 displayContext,
            class_4587 matrices,
            class_11659 queue,
            int light,
            CallbackInfo ci
    ) {
        // && short-circuits, so unsupported contexts never reach render. The overlay is passed as
        // 0 here, unlike the feature-renderer path.
        if (CustomItemRenderer.supportsVanillaHandOverrideContext(displayContext) && CustomItemRenderer.render(stack, displayContext, matrices, queue, light, 0)) {
            ci.cancel();
        }
    }
}
