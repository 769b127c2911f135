package com.ralrilio.api.tint;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_1268;
import net.minecraft.class_1304;

/** Resolves all registered NPC tint providers deterministically in registration order. */
public final class NpcTintResolver {
    private NpcTintResolver() {
    }

    /** Resolves body tint by multiplying providers in registration order, ignoring provider failures. */
    public static int resolveBodyTint(NpcTintContext ctx) {
        // Starting from NO_TINT means that with no providers, or only failing ones, the result is
        // NO_TINT.
        int result = NpcTintProvider.NO_TINT;
        for (NpcTintProvider provider : NpcTintProviders.providers()) {
            try {
                result = multiplyArgb(result, provider.getBodyTint(ctx));
            } catch (RuntimeException ex) {
                RalriLioMod.LOGGER.warn("NpcTintProvider failed in getBodyTint", ex);
            }
        }
        return result;
    }

    /** Resolves armor tint by multiplying providers in registration order, ignoring provider failures. */
    public static int resolveArmorTint(NpcTintContext ctx, class_1304 slot) {
        int result = NpcTintProvider.NO_TINT;
        for (NpcTintProvider provider : NpcTintProviders.providers()) {
            try {
                result = multiplyArgb(result, provider.getArmorTint(ctx, slot));
            } catch (RuntimeException ex) {
                RalriLioMod.LOGGER.warn("NpcTintProvider failed in getArmorTint for {}", slot, ex);
            }
        }
        return result;
    }

    /** Resolves held item tint by multiplying providers in registration order, ignoring provider failures. */
    public static int resolveHeldItemTint(NpcTintContext ctx, class_1268 hand) {
        int result = NpcTintProvider.NO_TINT;
        for (NpcTintProvider provider : NpcTintProviders.providers()) {
            try {
                result = multiplyArgb(result, provider.getHeldItemTint(ctx, hand));
            } catch (RuntimeException ex) {
                RalriLioMod.LOGGER.warn("NpcTintProvider failed in getHeldItemTint for {}", hand, ex);
            }
        }
        return result;
    }

    /** Returns true if any registered policy provider asks to suppress implicit NPC Studio effects. */
    public static boolean shouldSuppressExternalShaderNpcEffects(NpcTintContext ctx) {
        for (NpcShaderPolicyProvider provider : NpcTintProviders.shaderPolicyProviders()) {
            try {
                // The first provider returning true wins, and later ones are not consulted.
                if (provider.shouldSuppressExternalShaderNpcEffects(ctx)) {
                    return true;
                }
            } catch (RuntimeException ex) {
                RalriLioMod.LOGGER.warn("NpcShaderPolicyProvider failed", ex);
            }
        }
        return false;
    }

    /** Multiplies two ARGB tint values with rounded byte channel multiplication. */
    public static int multiplyArgb(int left, int right) {
        // The unsigned shift with the 0xFF mask extracts each 8-bit channel regardless of the sign
        // bit.
        int a = multiplyChannel((left >>> 24) & 0xFF, (right >>> 24) & 0xFF);
        int r = multiplyChannel((left >>> 16) & 0xFF, (right >>> 16) & 0xFF);
        int g = multiplyChannel((left >>> 8) & 0xFF, (right >>> 8) & 0xFF);
        int b = multiplyChannel(left & 0xFF, right & 0xFF);
        // Each channel is at most 255, so no channel spills into another. With alpha above 127,
        // the int is negative.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int multiplyChannel(int left, int right) {
        // Rounded product of two 0..255 values, scaled back to 0..255. For example, 200 and 128
        // give (25600 + 127) / 255 = 100. 255 leaves the other value unchanged and 0 zeroes the
        // channel.
        return (left * right + 127) / 255;
    }
}
