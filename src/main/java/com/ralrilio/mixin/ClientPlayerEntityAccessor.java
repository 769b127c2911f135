/*
 * Mixin accessor interface with setters only for nine fields of class_746: three doubles and six
 * floats. Each setter assigns its field directly with no other effect, and no getters are
 * declared, so callers can overwrite these values but not read them through it.
 */
package com.ralrilio.mixin;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_746.class)
public interface ClientPlayerEntityAccessor {
    @Accessor("field_3926")
    void ralrilio$setLastXClient(double lastX);

    @Accessor("field_3940")
    void ralrilio$setLastYClient(double lastY);

    @Accessor("field_3924")
    void ralrilio$setLastZClient(double lastZ);

    @Accessor("field_3941")
    void ralrilio$setLastYawClient(float lastYaw);

    @Accessor("field_3925")
    void ralrilio$setLastPitchClient(float lastPitch);

    @Accessor("field_3932")
    void ralrilio$setRenderYaw(float renderYaw);

    @Accessor("field_3916")
    void ralrilio$setRenderPitch(float renderPitch);

    @Accessor("field_3931")
    void ralrilio$setLastRenderYaw(float lastRenderYaw);

    @Accessor("field_3914")
    void ralrilio$setLastRenderPitch(float lastRenderPitch);
}
