/*
 * Hides parts of the HUD drawn by class_329. method_1736 is skipped while RalriLioEditorScreen is
 * the current screen, and method_55805 is skipped whenever CameraManager reports that a camera is
 * being viewed; both cancel at HEAD, so the whole method is skipped.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.CameraManager;
import com.ralrilio.client.editor.RalriLioEditorScreen;

import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public final class InGameHudMixin {
    @Inject(method = "method_1736", at = @At("HEAD"), cancellable = true)
    private void ralrilio$hideCrosshairInEditor(class_332 drawContext, class_9779 tickCounter, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // Checks the client for null before reading its current screen from field_1755.
        if (client != null && client.field_1755 instanceof RalriLioEditorScreen) {
            ci.cancel();
        }
    }

    @Inject(method = "method_55805", at = @At("HEAD"), cancellable = true)
    private void ralrilio$hideHudInCameraView(class_332 drawContext, class_9779 tickCounter, CallbackInfo ci) {
        if (CameraManager.isViewingCamera()) {
            ci.cancel();
        }
    }
}
