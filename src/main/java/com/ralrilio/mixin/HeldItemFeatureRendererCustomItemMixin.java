/*
 * Lets CustomItemRenderer draw items that class_989 renders for an entity, in place of the vanilla
 * item state. The hook fires at the call to method_65604 inside method_4192 and picks a display
 * context from the arm. When the custom renderer reports it drew the stack, the hook pops the
 * matrix stack and cancels the rest of the method.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.custom.CustomItemRenderer;

import net.minecraft.class_10426;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_989")
public abstract class HeldItemFeatureRendererCustomItemMixin {
    @Inject(
            method = "method_4192",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_10444;method_65604(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;III)V"
            ),
            cancellable = true
    )
    private void ralrilio$renderCustomFeatureHeldItem(
            class_10426 state,
            class_10444 itemState,
            class_1799 stack,
            class_1306 arm,
            class_4587 matrices,
            class_11659 queue,
            int light,
            CallbackInfo ci
    ) {
        // The field_6182 arm maps to field_4323; every other arm value maps to field_4320.
        class_811 displayContext = arm == class_1306.field_6182
                ? class_811.field_4323
                : class_811.field_4320;
        // The overlay is fixed at class_4608.field_21444, and a false return leaves the vanilla
        // call to go ahead unchanged.
        if (CustomItemRenderer.render(stack, displayContext, matrices, queue, light, class_4608.field_21444)) {
            // One matrix entry is popped before cancelling, because the cancel skips the whole
            // remainder of method_4192, including any pop it would have done.
            matrices.method_22909();
            ci.cancel();
        }
    }
}
