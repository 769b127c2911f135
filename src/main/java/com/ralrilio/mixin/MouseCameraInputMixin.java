/*
 * Just before method_55793 calls method_1606, reads the two cursor delta fields through
 * MouseAccessor and hands them to CameraControlHandler. The cast works because MouseAccessor is
 * also mixed into class_312, and the capture happens even if method_1606 is then cancelled.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.CameraControlHandler;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public final class MouseCameraInputMixin {
    @Inject(method = "method_55793", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_312;method_1606(D)V"))
    private void ralrilio$captureCameraMouseDelta(CallbackInfo ci) {
        MouseAccessor accessor = (MouseAccessor) (Object) this;
        CameraControlHandler.captureMouseDelta(accessor.ralrilio$getCursorDeltaX(), accessor.ralrilio$getCursorDeltaY());
    }
}
