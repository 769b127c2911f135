/*
 * Rewrites three arguments of method_62168 on class_9955 at its head, using
 * EnvironmentOverrideState. While cloud freezing is on, the first long and the second float are
 * replaced with stored values. The first class_243 is shifted by the seed offsets on X and Z and
 * by a manual height term on Y.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.editor.EnvironmentOverrideState;

import net.minecraft.class_243;
import net.minecraft.class_9955;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_9955.class)
public final class CloudRendererMixin {

    /**
     * Ordinal counts only arguments of the handler's type, so 0 selects the first long parameter
     * here and the first class_243 in the third handler.
     */
    @ModifyVariable(method = "method_62168", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private long ralrilio$freezeCloudTicks(long ticks) {
        if (EnvironmentOverrideState.isCloudFreezeEnabled()) {
            return EnvironmentOverrideState.getCloudFrozenTicks();
        }
        return ticks;
    }

    /**
     * Ordinal 1 selects the second float parameter, not the first.
     */
    @ModifyVariable(method = "method_62168", at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private float ralrilio$freezeCloudTickDelta(float tickDelta) {
        if (EnvironmentOverrideState.isCloudFreezeEnabled()) {
            return EnvironmentOverrideState.getCloudFrozenTickDelta();
        }
        return tickDelta;
    }

    @ModifyVariable(method = "method_62168", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private class_243 ralrilio$offsetCloudPosition(class_243 cameraPos) {
        double xOff = EnvironmentOverrideState.isCloudSeedEnabled()
            ? EnvironmentOverrideState.getCloudSeedOffsetX() : 0.0;
        double zOff = EnvironmentOverrideState.isCloudSeedEnabled()
            ? EnvironmentOverrideState.getCloudSeedOffsetZ() : 0.0;
        // yOff is 192 minus the chosen height. For example, a height of 250 gives −58, so the
        // position passed on is 58 lower, and a height of 192 adds nothing.
        double yOff = EnvironmentOverrideState.isCloudHeightManual()
            ? (192.0 - EnvironmentOverrideState.getCloudHeightY()) : 0.0;
        // With all three offsets zero, the incoming object is returned unchanged.
        if (xOff == 0.0 && zOff == 0.0 && yOff == 0.0) {
            return cameraPos;
        }
        return cameraPos.method_1031(xOff, yOff, zOff);
    }
}
