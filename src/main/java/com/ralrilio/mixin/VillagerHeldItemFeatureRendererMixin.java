/*
 * Cancels method_4208 of class_4004 at its start whenever MobHeldItemFeatureSuppression reports
 * suppression, so none of its body runs. Otherwise the method continues unchanged.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.render.MobHeldItemFeatureSuppression;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips rendering of the items held by villagers while held-item suppression is active.
 */
@Mixin(targets = "net/minecraft/class_4004")
public abstract class VillagerHeldItemFeatureRendererMixin {
    /**
     * Suppression is read on every call, so toggling it affects the very next invocation.
     */
    @Inject(method = "method_4208", at = @At("HEAD"), cancellable = true)
    private void ralrilio$suppressVillagerHeldItems(CallbackInfo ci) {
        if (MobHeldItemFeatureSuppression.isHeldItemsSuppressed()) {
            ci.cancel();
        }
    }
}
