/*
 * Dims the color that method_60895 passes to method_71106 for the two glint layers when the
 * world-tab setting for matching item glint to armor is on. The layer's name field decides the
 * match; other layers, or a disabled setting, pass the color through unchanged.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.WorldTabSettingsStore;

import net.minecraft.class_1921;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(class_1921.class)
public abstract class RenderLayerGlintBalanceMixin {
    /**
     * Applied to red, green and blue only, with alpha kept, so a channel of 1.0 becomes 0.55.
     */
    @Unique
    private static final float RALRILIO_ITEM_GLINT_BALANCE_FACTOR = 0.55f;

    @Shadow
    @Final
    protected String field_64011;

    /**
     * index = 1 targets the Vector4fc argument; a new vector is returned rather than the given one
     * being edited.
     */
    @ModifyArg(
            method = "method_60895",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11282;method_71106(Lorg/joml/Matrix4fc;Lorg/joml/Vector4fc;Lorg/joml/Vector3fc;Lorg/joml/Matrix4fc;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"),
            index = 1
    )
    private Vector4fc ralrilio$reduceItemGlintColor(Vector4fc color) {
        if (!WorldTabSettingsStore.isEnchantmentItemGlintMatchingArmor() || !ralrilio$isItemGlintLayer()) {
            return color;
        }
        return new Vector4f(
                color.x() * RALRILIO_ITEM_GLINT_BALANCE_FACTOR,
                color.y() * RALRILIO_ITEM_GLINT_BALANCE_FACTOR,
                color.z() * RALRILIO_ITEM_GLINT_BALANCE_FACTOR,
                color.w()
        );
    }

    @Unique
    private boolean ralrilio$isItemGlintLayer() {
        return "glint".equals(field_64011) || "glint_translucent".equals(field_64011);
    }
}
