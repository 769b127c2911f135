/*
 * Cancels method_5694 of class_1542 at HEAD while DroppedEntitiesSettings has pickup disabled. The
 * flag is global and read on every call, so it applies to every class_1657 passed in and every
 * item alike.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.DroppedEntitiesSettings;

import net.minecraft.class_1542;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1542.class)
public abstract class ItemEntityPickupMixin {
    @Inject(method = "method_5694", at = @At("HEAD"), cancellable = true)
    private void ralrilio$blockPickup(class_1657 player, CallbackInfo ci) {
        if (DroppedEntitiesSettings.isDisablePickup()) {
            ci.cancel();
        }
    }
}
