/*
 * Mixin invoker interface for class_10255: casting an instance to it lets callers run
 * method_64499, which returns a float, and method_64489, which takes class_4048 dimensions and
 * returns a double.
 */
package com.ralrilio.mixin;

import net.minecraft.class_10255;
import net.minecraft.class_4048;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_10255.class)
public interface AbstractBoatEntityPassengerAccessor {
    @Invoker("method_64499")
    float ralrilio$invokeGetPassengerHorizontalOffset();

    @Invoker("method_64489")
    double ralrilio$invokeGetPassengerAttachmentY(class_4048 dimensions);
}
