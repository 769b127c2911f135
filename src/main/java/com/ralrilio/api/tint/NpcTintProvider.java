package com.ralrilio.api.tint;

import net.minecraft.class_1268;
import net.minecraft.class_1304;

/** Render-time tint hook for NPC Studio NPCs. */
public interface NpcTintProvider {
    /**
     * All four channels are 255. Multiplying by this in multiplyArgb leaves any value unchanged,
     * and the resolver starts from it.
     */
    int NO_TINT = 0xFFFFFFFF;

    /** Returns an ARGB multiplier for the NPC body. Return {@link #NO_TINT} for no change. */
    default int getBodyTint(NpcTintContext ctx) {
        return NO_TINT;
    }

    /** Returns an ARGB multiplier for an armor slot. Return {@link #NO_TINT} for no change. */
    default int getArmorTint(NpcTintContext ctx, class_1304 slot) {
        return NO_TINT;
    }

    /** Returns an ARGB multiplier for a held item. Return {@link #NO_TINT} for no change. */
    default int getHeldItemTint(NpcTintContext ctx, class_1268 hand) {
        return NO_TINT;
    }

}
