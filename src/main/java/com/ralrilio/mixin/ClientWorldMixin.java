/*
 * Replaces the results of method_8532 and method_8430 on class_1937 with values from
 * EnvironmentOverrideState. This applies only to instances that are class_638, and only while the
 * matching override is enabled. Both hooks run at RETURN, so the original method still runs and
 * its result is discarded when an override applies.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.editor.EnvironmentOverrideState;

import net.minecraft.class_1937;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
public abstract class ClientWorldMixin {
        @Inject(method = "method_8532", at = @At("RETURN"), cancellable = true)
    private void ralrilio$overrideTimeOfDay(CallbackInfoReturnable<Long> cir) {
        // The mixin targets class_1937, so instances that are not class_638 also reach this hook
        // and keep their computed value.
        if (!((Object) this instanceof class_638)) {
            return;
        }
        if (EnvironmentOverrideState.isTimeOverrideEnabled()) {
            cir.setReturnValue(EnvironmentOverrideState.getOverrideTimeOfDay());
        }
    }

    @Inject(method = "method_8430", at = @At("RETURN"), cancellable = true)
    private void ralrilio$overrideRainGradient(float tickDelta, CallbackInfoReturnable<Float> cir) {
        if (!((Object) this instanceof class_638)) {
            return;
        }
        if (EnvironmentOverrideState.isRainVisualEnabled()) {
            cir.setReturnValue(EnvironmentOverrideState.getRainStrength());
        }
    }

}
