/*
 * While WorldTabSettingsStore reports the glint frozen, this replaces the matrix method_76031
 * returns with one built from a stored phase, so the glint holds still. When the glint is not
 * frozen, the method runs as normal.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.WorldTabSettingsStore;

import net.minecraft.class_12250;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_12250.class)
public final class TextureTransformMixin {
    private static final long RALRILIO_GLINT_U_PERIOD = 110000L;
    private static final long RALRILIO_GLINT_V_PERIOD = 30000L;
    /**
     * 330000 is the least common multiple of 110000 (3 × 110000) and 30000 (11 × 30000). A phase
     * from 0 to 1 therefore walks through every U/V offset combination once before repeating.
     */
    private static final long RALRILIO_GLINT_FULL_PERIOD = 330000L;

    @Inject(method = "method_76031", at = @At("HEAD"), cancellable = true)
    private static void ralrilio$freezeGlintTransformation(float scale, CallbackInfoReturnable<Matrix4f> cir) {
        if (!WorldTabSettingsStore.isEnchantmentGlintFrozen()) {
            return;
        }

        // floorMod wraps negative or above-1 phases into [0, 330000). For example, phase 0.5 gives
        // 165000, so u = 55000/110000 = 0.5 and v = 15000/30000 = 0.5.
        long phaseTime = Math.floorMod(Math.round(WorldTabSettingsStore.getEnchantmentGlintPhase() * (double) RALRILIO_GLINT_FULL_PERIOD), RALRILIO_GLINT_FULL_PERIOD);
        float u = (float) (phaseTime % RALRILIO_GLINT_U_PERIOD) / RALRILIO_GLINT_U_PERIOD;
        float v = (float) (phaseTime % RALRILIO_GLINT_V_PERIOD) / RALRILIO_GLINT_V_PERIOD;

        // Translation first, then the fixed Z rotation, then the uniform scale. Setting the return
        // value cancels the original body, so only this matrix is used.
        Matrix4f matrix = new Matrix4f().translation(-u, v, 0.0f);
        matrix.rotateZ(0.17453292f).scale(scale);
        cir.setReturnValue(matrix);
    }
}
