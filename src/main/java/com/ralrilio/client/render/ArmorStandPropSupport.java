/*
 * Pins a class_9998 render state to fixed values: two fields to STABLE_YAW_DEGREES, one to zero,
 * one to NO_HIT_WOBBLE_TICKS and one flag to true.
 */
package com.ralrilio.client.render;

import net.minecraft.class_10017;
import net.minecraft.class_9998;

public final class ArmorStandPropSupport {
    public static final float STABLE_YAW_DEGREES = 180.0F;
    public static final float NO_HIT_WOBBLE_TICKS = 5.0F;

    private ArmorStandPropSupport() {
    }

    public static void stabilizeRenderState(class_10017 state) {
        // Any other class_10017 subtype passes through unchanged.
        if (state instanceof class_9998 armorStandState) {
            armorStandState.field_53245 = STABLE_YAW_DEGREES;
            armorStandState.field_53446 = STABLE_YAW_DEGREES;
            armorStandState.field_53447 = 0.0F;
            armorStandState.field_53246 = NO_HIT_WOBBLE_TICKS;
            armorStandState.field_53249 = true;
        }
    }
}
