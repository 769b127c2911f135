/*
 * Generated getters expose class_312's field_1789 and field_1787 as doubles; MouseCameraInputMixin
 * reads both by casting the instance to this interface.
 */
package com.ralrilio.mixin;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor to read raw mouse deltas.
 */
@Mixin(class_312.class)
public interface MouseAccessor {
    @Accessor("field_1789")
    double ralrilio$getCursorDeltaX();

    @Accessor("field_1787")
    double ralrilio$getCursorDeltaY();
}
