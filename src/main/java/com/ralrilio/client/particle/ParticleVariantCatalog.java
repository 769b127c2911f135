/*
 * Offers per-particle colour choices. supports() names the minecraft particles that take a colour,
 * and variantsFor() picks one of three lists: potion effects, note pitches or dye colours. resolve
 * and resolveColor turn a stored id string into a Variant or an RGB value. Each list is built on
 * first use under a lock on the class, cached in a volatile field and shared as an immutable list.
 * Ids are compared after normalize, so case, surrounding spaces and blank input do not matter.
 */
package com.ralrilio.client.particle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1291;
import net.minecraft.class_1767;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

public final class ParticleVariantCatalog {
    public static final String DEFAULT_ID = "default";

    private static final String EFFECT_PREFIX = "effect:";
    private static final String NOTE_PREFIX = "note:";
    private static final String DYE_PREFIX = "dye:";
    /**
     * The first entry of the effect and dye lists, and the fallback when a particle has no list.
     */
    private static final Variant WHITE = new Variant(DEFAULT_ID, "White", 0xFFFFFF);

    private static volatile List<Variant> potionEffectVariants;
    private static volatile List<Variant> noteVariants;
    private static volatile List<Variant> dyeVariants;

    private ParticleVariantCatalog() {
    }

    public record Variant(String id, String label, int rgb) {
        /**
         * Ids are normalized here, so lookups in resolve match. Masking rgb keeps 24 bits, so
         * 0xFF123456 becomes 0x123456.
         */
        public Variant {
            id = normalize(id);
            label = label != null && !label.isBlank() ? label : "White";
            rgb &= 0xFFFFFF;
        }
    }

    public static boolean supports(class_2960 particle) {
        if (particle == null || !"minecraft".equals(particle.method_12836())) return false;
        return switch (particle.method_12832()) {
            case "effect", "instant_effect", "entity_effect", "note",
                    "dust", "dust_color_transition", "flash", "tinted_leaves", "trail" -> true;
            default -> false;
        };
    }

    public static List<Variant> variantsFor(class_2960 particle) {
        if (!supports(particle)) return List.of();
        return switch (particle.method_12832()) {
            case "effect", "instant_effect" -> potionEffectVariants();
            case "note" -> noteVariants();
            case "entity_effect", "dust", "dust_color_transition", "flash", "tinted_leaves", "trail" -> dyeVariants();
            default -> List.of();
        };
    }

    private static List<Variant> potionEffectVariants() {
        // Reading the volatile field once keeps the cached path to one read. The second null check
        // inside the lock stops two threads from both building the list.
        List<Variant> cached = potionEffectVariants;
        if (cached != null) return cached;
        synchronized (ParticleVariantCatalog.class) {
            if (potionEffectVariants == null) {
                potionEffectVariants = loadPotionEffectVariants();
            }
            return potionEffectVariants;
        }
    }

    private static List<Variant> loadPotionEffectVariants() {
        List<Variant> result = new ArrayList<>();
        result.add(WHITE);
        // Each entry of class_7923.field_41174 becomes a variant whose id is EFFECT_PREFIX plus
        // the key's id string. When method_5560 gives a blank label, the label falls back to the
        // humanized path.
        for (Map.Entry<class_5321<class_1291>, class_1291> entry : class_7923.field_41174.method_29722()) {
            class_2960 id = entry.getKey().method_29177();
            class_1291 effect = entry.getValue();
            String label = effect.method_5560().getString();
            if (label == null || label.isBlank()) label = humanize(id.method_12832());
            result.add(new Variant(EFFECT_PREFIX + id, label, effect.method_5556() & 0xFFFFFF));
        }
        // Keep the default entry first and sort the effects by label
        result.subList(1, result.size()).sort(Comparator.comparing(Variant::label, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    private static List<Variant> noteVariants() {
        List<Variant> cached = noteVariants;
        if (cached != null) return cached;
        synchronized (ParticleVariantCatalog.class) {
            if (noteVariants == null) {
                List<Variant> result = new ArrayList<>();
                // Notes 0 to 24 give 25 variants. Note 0 takes the default id, so a blank or
                // unknown stored id resolves to it.
                for (int note = 0; note <= 24; note++) {
                    String id = note == 0 ? DEFAULT_ID : NOTE_PREFIX + note;
                    result.add(new Variant(id, "Note " + note, vanillaNoteColor(note)));
                }
                noteVariants = List.copyOf(result);
            }
            return noteVariants;
        }
    }

    private static List<Variant> dyeVariants() {
        List<Variant> cached = dyeVariants;
        if (cached != null) return cached;
        synchronized (ParticleVariantCatalog.class) {
            if (dyeVariants == null) {
                List<Variant> result = new ArrayList<>();
                result.add(WHITE);
                for (class_1767 dye : class_1767.values()) {
                    // The id uses DYE_PREFIX plus method_7792, and the label is the humanized form
                    // of the same string.
                    result.add(new Variant(DYE_PREFIX + dye.method_7792(), humanize(dye.method_7792()), dye.method_7790()));
                }
                dyeVariants = List.copyOf(result);
            }
            return dyeVariants;
        }
    }

    public static Variant resolve(class_2960 particle, String rawId) {
        List<Variant> variants = variantsFor(particle);
        String id = normalize(rawId);
        for (Variant variant : variants) {
            if (variant.id().equals(id)) return variant;
        }
        // An unknown id falls back to the list's first entry: WHITE for effects and dyes, Note 0
        // for notes.
        return variants.isEmpty() ? WHITE : variants.getFirst();
    }

    public static int resolveColor(class_2960 particle, String id) {
        // Unsupported particles are always white, without building any list.
        return supports(particle) ? resolve(particle, id).rgb() : 0xFFFFFF;
    }

    private static String normalize(String id) {
        return id == null || id.isBlank() ? DEFAULT_ID : id.trim().toLowerCase(Locale.ROOT);
    }

    private static String humanize(String id) {
        // Example: "soul_fire" becomes "Soul Fire". Empty parts from doubled underscores are
        // skipped.
        String[] parts = id.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1));
        }
        return out.toString();
    }

    private static int vanillaNoteColor(int note) {
        // The note is clamped to 0..24 and scaled to 0..1, and each channel reads a sine wave
        // offset by a third of a cycle. For note 0, red is 0.35 → 89, green is sin(2π/3)·0.65 +
        // 0.35 ≈ 0.913 → 233, and blue goes negative and clamps to 0.
        float value = Math.max(0, Math.min(24, note)) / 24.0f;
        int r = noteComponent(value);
        int g = noteComponent(value + 0.33333334f);
        int b = noteComponent(value + 0.6666667f);
        return (r << 16) | (g << 8) | b;
    }

    private static int noteComponent(float value) {
        // The floor at zero flattens the negative half of the wave, so each channel stays dark for
        // part of the range.
        float c = Math.max(0.0f, (float) Math.sin(value * Math.PI * 2.0) * 0.65f + 0.35f);
        return Math.max(0, Math.min(255, Math.round(c * 255.0f)));
    }
}
