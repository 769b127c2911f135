/*
 * Holds a class_746 still under three conditions: while a batch screenshot run locks input, while
 * CameraManager reports a camera view, or while a RalriLioEditorScreen is open and this player is
 * the client's camera entity or none is set. At the head of method_5773 it clears the swing state.
 * At the head of method_6007 it zeroes velocity and field_6017, then cancels the rest of that
 * method. Both hooks ask shouldFreeze, which decides fresh on each call and keeps no state.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.CameraManager;
import com.ralrilio.client.batch.BatchScreenshotRunner;
import com.ralrilio.client.editor.RalriLioEditorScreen;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_746.class)
public abstract class ClientPlayerEntityEditorFreezeMixin {
    @Inject(method = "method_5773", at = @At("HEAD"))
    private void ralrilio$freezeEditorSwing(CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (!shouldFreeze(client)) {
            return;
        }

        clearEditorAnimation((class_1297) (Object) this);
    }

    @Inject(method = "method_6007", at = @At("HEAD"), cancellable = true)
    private void ralrilio$freezeEditorMovement(CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (!shouldFreeze(client)) {
            return;
        }

        class_1297 self = (class_1297) (Object) this;
        self.method_18799(class_243.field_1353);
        self.field_6017 = 0.0;
        // Cancelling skips the remainder of method_6007, so this tick's only effect is the zeroed
        // velocity and field_6017.
        ci.cancel();
    }

    /**
     * Checks run in a fixed order: missing client, batch input lock, camera view, editor screen,
     * then camera entity. The first two conditions freeze the player even when no editor is open.
     */
    private boolean shouldFreeze(class_310 client) {
        if (client == null) {
            return false;
        }
        if (BatchScreenshotRunner.get().shouldLockInput()) {
            return true;
        }
        if (CameraManager.isViewingCamera()) {
            return true;
        }
        if (!(client.field_1755 instanceof RalriLioEditorScreen)) {
            return false;
        }
        class_1297 cameraEntity = client.method_1560();
        // A null camera entity counts as this player, so the freeze still applies before one is
        // set. Any other entity as camera leaves this player free.
        return cameraEntity == null || cameraEntity == (Object) this;
    }

    private void clearEditorAnimation(class_1297 self) {
        if (self instanceof class_1309 living) {
            // The four swing fields are reset only through LivingEntityAccessor, while method_6021
            // runs for every class_1309. Non-living entities are left untouched.
            if (living instanceof LivingEntityAccessor accessor) {
                accessor.ralrilio$setHandSwinging(false);
                accessor.ralrilio$setHandSwingProgress(0.0f);
                accessor.ralrilio$setLastHandSwingProgress(0.0f);
                accessor.ralrilio$setHandSwingTicks(0);
            }
            living.method_6021();
            return;
        }
    }
}
