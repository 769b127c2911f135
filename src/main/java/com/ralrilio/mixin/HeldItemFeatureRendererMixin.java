/*
 * Cancels method_17162 of class_989 at its start whenever MobHeldItemFeatureSuppression reports
 * held items suppressed, so none of that method runs. The flag is read on every call, so a change
 * takes effect on the next call.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.render.MobHeldItemFeatureSuppression;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_989")
public abstract class HeldItemFeatureRendererMixin {
    @Inject(method = "method_17162", at = @At("HEAD"), cancellable = true)
    private void ralrilio$suppressHeldItems(CallbackInfo ci) {
        if (MobHeldItemFeatureSuppression.isHeldItemsSuppressed()) {
            ci.cancel();
        }
    }
}
