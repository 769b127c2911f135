/*
 * Offers each vertical scroll amount to CameraControlHandler first; when onScroll returns true,
 * method_1598 is cancelled at its head, otherwise it runs normally. The horizontal amount and
 * window handle are ignored.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.CameraControlHandler;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public class MouseScrollMixin {
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void ralrilio$interceptCameraScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        if (CameraControlHandler.onScroll(vertical)) {
            ci.cancel();
        }
    }
}
