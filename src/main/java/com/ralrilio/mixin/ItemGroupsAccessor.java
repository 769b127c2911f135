/*
 * A static Mixin accessor that reads class_7706's static field_42466 as a class_1761.class_8128.
 */
package com.ralrilio.mixin;

import net.minecraft.class_1761;
import net.minecraft.class_7706;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7706.class)
public interface ItemGroupsAccessor {
    @Accessor("field_42466")
    static class_1761.class_8128 ralrilio$getDisplayContext() {
        // Mixin replaces this body; the exception fires only if the accessor was never applied.
        throw new UnsupportedOperationException("mixin");
    }
}
