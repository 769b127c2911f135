/*
 * While a RalriLioEditorScreen is open and the focused entity is a class_1309, pins field_18721
 * and field_18722 to that entity's method_5751 value and smooths the jump this causes. The
 * method_19317 hook remembers the last field_18721 seen outside the editor. On the first editor
 * pass it stores the gap between that value and the target. The method_19321 hook then adds the
 * gap to the position's Y and shrinks it after each call, so the view eases to the new height.
 * Both hooks share the four ralrilio$ fields of each class_4184 instance.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.editor.RalriLioEditorScreen;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class CameraEditorEyeHeightMixin {
        /**
         * Multiplier applied to the remaining gap after each shifted call. For example, −0.35
         * becomes −0.2275, then about −0.148.
         */
        private static final float ENTRY_COMPENSATION_DECAY = 0.65f;
    /**
     * Gaps smaller than this are dropped. Starting from 0.35, that happens after sixteen shifted
     * calls.
     */
    private static final float ENTRY_COMPENSATION_EPSILON = 0.0005f;

    @Shadow
    private float field_18721;
    @Shadow
    private float field_18722;
    @Shadow
    private class_1297 field_18711;

    /**
     * Set on the first editor pass with a living focus and cleared only when the editor closes.
     * This keeps the gap from being captured more than once per entry.
     */
    private boolean ralrilio$wasEditorCameraActive;
    private boolean ralrilio$hasLastNonEditorCameraY;
    private float ralrilio$lastNonEditorCameraY;
    private float ralrilio$entryCompensationY;

    @Inject(method = "method_19317", at = @At("TAIL"))
    private void ralrilio$forceEditorEyeHeight(CallbackInfo ci) {
    class_310 client = class_310.method_1551();
    if (client == null || !(client.field_1755 instanceof RalriLioEditorScreen)) {
        ralrilio$wasEditorCameraActive = false;
        ralrilio$entryCompensationY = 0f;
        // Refreshed on every non-editor pass, so the entry gap is measured from the last height
        // used before the editor opened.
        ralrilio$lastNonEditorCameraY = field_18721;
        ralrilio$hasLastNonEditorCameraY = true;
        return;
    }
    if (field_18711 instanceof class_1309 living) {
        float target = living.method_5751();
        if (!ralrilio$wasEditorCameraActive) {
            // Falls back to the current field when the editor was already open on the first call
            // and no earlier value was recorded.
            float previousCameraY = ralrilio$hasLastNonEditorCameraY ? ralrilio$lastNonEditorCameraY : field_18721;
            ralrilio$entryCompensationY = previousCameraY - target;
        }
        field_18721 = target;
        field_18722 = target;
        ralrilio$wasEditorCameraActive = true;
    } else {
        // A non-living focus has no target height, so any pending gap is dropped. The active flag
        // keeps its value.
        ralrilio$entryCompensationY = 0f;
    }
    }

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void ralrilio$compensateEditorEntryEyeHeight(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickProgress, CallbackInfo ci) {
        // Checked before the client lookup, so most calls return here once the gap has decayed or
        // was never set.
        if (Math.abs(ralrilio$entryCompensationY) < ENTRY_COMPENSATION_EPSILON) {
            ralrilio$entryCompensationY = 0f;
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1755 instanceof RalriLioEditorScreen)) {
            ralrilio$entryCompensationY = 0f;
            return;
        }

        // Reads the position just set by method_19321 and writes it back through the invoker with
        // only Y shifted.
        class_243 pos = ((class_4184)(Object)this).method_71156();
        ((CameraAccessor) this).ralrilio$setPos(pos.field_1352, pos.field_1351 + ralrilio$entryCompensationY, pos.field_1350);
        ralrilio$entryCompensationY *= ENTRY_COMPENSATION_DECAY;
    }

}
