/*
 * Picks a lighting profile for a particle id and folds it into a packed light value. resolve
 * checks ids whose method_12836 is "minecraft" against fixed path lists, and every other id gets
 * WORLD. apply returns a fixed constant for FULLBRIGHT and forces block light to 15 for
 * BLOCK_GLOW. It then raises both channels toward 15 by the emissive amount, clamped to 0..1.
 */
package com.ralrilio.client.particle;

import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_765;

public final class ParticleLightingProfiles {
    public enum Profile {
        WORLD,
        BLOCK_GLOW,
        FULLBRIGHT
    }

    private ParticleLightingProfiles() {
    }

    public static Profile resolve(class_2960 particle) {
        if (particle == null || !"minecraft".equals(particle.method_12836())) {
            return Profile.WORLD;
        }
        return switch (particle.method_12832()) {
            case "flame", "small_flame", "soul_fire_flame", "copper_fire_flame" -> Profile.BLOCK_GLOW;
            case "explosion", "sonic_boom", "gust", "small_gust" -> Profile.FULLBRIGHT;
            default -> Profile.WORLD;
        };
    }

    public static int apply(class_2960 particle, int sampledLight, float emissive) {
        Profile profile = resolve(particle);
        if (profile == Profile.FULLBRIGHT) return 15728880;
        int blockLight = class_765.method_24186(sampledLight);
        int skyLight = class_765.method_24187(sampledLight);
        if (profile == Profile.BLOCK_GLOW) {
            blockLight = 15;
        }
        float blend = class_3532.method_15363(emissive, 0.0f, 1.0f);
        // Example: block light 5 with emissive 0.5 becomes round(5 + 10 × 0.5) = 10. An emissive
        // of 0 leaves the sampled values unchanged.
        blockLight = Math.round(blockLight + (15 - blockLight) * blend);
        skyLight = Math.round(skyLight + (15 - skyLight) * blend);
        return class_765.method_23687(blockLight, skyLight);
    }
}
