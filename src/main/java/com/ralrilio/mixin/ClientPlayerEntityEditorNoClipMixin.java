/*
 * Sets the flag behind EntityAccessor's ralrilio$setNoClip to true on class_746, both before and
 * after method_5773 runs. This happens only while a RalriLioEditorScreen is open and the client's
 * camera entity is this instance or null. Setting it at the tail as well overrides any change
 * method_5773 makes to the flag during the tick.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.editor.RalriLioEditorScreen;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_746.class)
public abstract class ClientPlayerEntityEditorNoClipMixin {
    @Inject(method = "method_5773", at = @At("HEAD"))
    private void ralrilio$forceEditorNoClipHead(CallbackInfo ci) {
        forceEditorNoClip();
    }

    @Inject(method = "method_5773", at = @At("TAIL"))
    private void ralrilio$forceEditorNoClipTail(CallbackInfo ci) {
        forceEditorNoClip();
    }

    private void forceEditorNoClip() {
        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1755 instanceof RalriLioEditorScreen)) {
            return;
        }

        class_1297 cameraEntity = client.method_1560();
        // When some other entity is the camera, this instance's flag is left unchanged.
        if (cameraEntity != null && cameraEntity != (Object) this) {
            return;
        }

        if (this instanceof EntityAccessor accessor) {
            accessor.ralrilio$setNoClip(true);
        }
    }
}
