/*
 * Applies the dropped-entity gravity setting to each class_1542 at the start of method_5773. The
 * setting is passed to method_5875 on every call, so switching it off takes effect on the next
 * call, and while it is on the velocity is also set to class_243.field_1353 each time.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.DroppedEntitiesSettings;

import net.minecraft.class_1542;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1542.class)
public abstract class ItemEntityGravityMixin {
    @Inject(method = "method_5773", at = @At("HEAD"))
    private void ralrilio$applyGravityToggle(CallbackInfo ci) {
        class_1542 self = (class_1542) (Object) this;
        boolean disable = DroppedEntitiesSettings.isDisableGravity();

        self.method_5875(disable);
        if (disable) {
            // Velocity is overwritten on every call while the setting is on, not only when it
            // changes.
            self.method_18799(class_243.field_1353);
        }
    }
}
