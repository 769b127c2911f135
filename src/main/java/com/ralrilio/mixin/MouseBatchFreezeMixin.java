/*
 * Cancels method_1606 at its head whenever BatchScreenshotRunner reports input locked, so its body
 * is skipped for that call. The cursor deltas that MouseCameraInputMixin reads just before that
 * call are still captured.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.batch.BatchScreenshotRunner;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Freezes mouse polling during batch screenshots.
 */
@Mixin(class_312.class)
public class MouseBatchFreezeMixin {
    @Inject(method = "method_1606", at = @At("HEAD"), cancellable = true)
    private void ralrilio$freezeMouseDuringBatch(CallbackInfo ci) {
        if (BatchScreenshotRunner.get().shouldLockInput()) {
            ci.cancel();
        }
    }
}
