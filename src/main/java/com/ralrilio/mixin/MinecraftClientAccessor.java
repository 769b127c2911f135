/*
 * Exposes the static field_1738 of class_310 as an int getter. Mixin replaces the body, so the
 * throw runs only if the mixin is not applied.
 */
package com.ralrilio.mixin;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_310.class)
public interface MinecraftClientAccessor {
	@Accessor("field_1738")
	static int ralrilio$getCurrentFps() {
		throw new UnsupportedOperationException("mixin");
	}
}
