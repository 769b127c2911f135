/*
 * Mixin setter accessors that write seven class_1577 fields directly: five floats, one int and one
 * class_1309 reference. A setter only stores its value, so nothing else on the entity is updated
 * alongside it.
 */
package com.ralrilio.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_1577;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1577.class)
public interface GuardianEntityAccessor {
    /**
     * field_7286 and field_7284 form a current/last pair, as do field_7285 and field_7287; each
     * setter writes one field only, so setting just one of a pair leaves the other at its old
     * value.
     */
    @Accessor("field_7286")
    void ralrilio$setTailAngle(float tailAngle);

    @Accessor("field_7284")
    void ralrilio$setLastTailAngle(float lastTailAngle);

    @Accessor("field_7285")
    void ralrilio$setSpikesExtension(float spikesExtension);

    @Accessor("field_7287")
    void ralrilio$setLastSpikesExtension(float lastSpikesExtension);

    @Accessor("field_7281")
    void ralrilio$setSpikesExtensionRate(float spikesExtensionRate);

    @Accessor("field_7282")
    void ralrilio$setBeamTicks(int beamTicks);

    @Accessor("field_7288")
    void ralrilio$setCachedBeamTarget(class_1309 cachedBeamTarget);
}
