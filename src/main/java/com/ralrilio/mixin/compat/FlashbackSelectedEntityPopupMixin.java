/*
 * Appends NPC controls to the end of a static popup render method in an optional class by passing
 * its entity and editor state to FlashbackPopupCompat.
 */
package com.ralrilio.mixin.compat;

import com.ralrilio.compat.FlashbackPopupCompat;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/moulberry/flashback/editor/ui/windows/SelectedEntityPopup", remap = false)
public abstract class FlashbackSelectedEntityPopupMixin {
    @Inject(method = "render", at = @At("TAIL"), require = 0, remap = false)
    private static void ralrilio$renderNpcControls(class_1297 entity, @Coerce Object editorState, CallbackInfo ci) {
        FlashbackPopupCompat.renderNpcControls(entity, editorState);
    }
}
