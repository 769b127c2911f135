/*
 * Gives read access to the list in field_3663 of class_630, holding class_630.class_628 elements,
 * through a getter generated by Mixin.
 */
package com.ralrilio.mixin;

import java.util.List;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_630.class)
public interface ModelPartCuboidsAccessor {
	@Accessor("field_3663")
	List<class_630.class_628> ralrilio$getCuboids();
}
