/*
 * Builds a RalriLioData from DEFAULT with a changed transform, entity model and visual modifiers,
 * writes it to NBT with toNbt, reads it back with fromNbt, and expects the result to equal the
 * original.
 */
package com.ralrilio.data;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RalriLioDataNbtTest {
    @Test
    void roundTripsThroughNbt() {
        RalriLioData data = RalriLioData.DEFAULT
                .withTransform(new TransformD(new Double3(1.5, 64.0, -3.25), new Float3(10.0F, 90.0F, 0.0F), new Float3(1.0F, 2.0F, 1.0F), 1.5F))
                .withModel(ModelData.DEFAULT.withEntityId("minecraft:zombie").withEntityVariant("baby"))
                .withVisualModifiers(VisualModifiers.DEFAULT.withHiddenParts(List.of("head", "left_arm")).withGlowing(true).withGlowColor(0x33CCFF));

        RalriLioData loaded = RalriLioData.fromNbt(data.toNbt(null), null);

        assertEquals(data, loaded);
    }
}
