/*
 * Exposes two static class_2940<Boolean> fields of class_6053 through static Mixin accessors, read
 * as the left and right horn keys.
 */
package com.ralrilio.mixin;

import net.minecraft.class_2940;
import net.minecraft.class_6053;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_6053.class)
public interface GoatEntityAccessor {
    @Accessor("field_39047")
    static class_2940<Boolean> ralrilio$getLeftHorn() {
        // Mixin replaces this body, so the throw is reached only if the accessor was never
        // applied.
        throw new AssertionError();
    }

    @Accessor("field_39048")
    static class_2940<Boolean> ralrilio$getRightHorn() {
        throw new AssertionError();
    }
}
