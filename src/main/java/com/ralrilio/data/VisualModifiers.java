/*
 * Bundles a set of rendering and nametag settings as an immutable record with a compound round
 * trip. The compact constructor clamps burnFrame to 0..31, masks glowColor to 24 bits, turns both
 * string lists into trimmed, duplicate-free immutable lists and swaps a null crowd for
 * CrowdMetadata.NONE; the shorter constructors and every with method pass through it. fromNbt
 * reads most keys with DEFAULT's value as fallback, and toNbt leaves out several values that equal
 * those fallbacks, so the pair stays symmetric.
 */
package com.ralrilio.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_3532;

public record VisualModifiers(
        boolean hitTintEnabled,
        float hitTintStrength,
        boolean bodyInvisibleKeepGear,
        float bodyAlpha,
        boolean renderShadow,
        String nametag,
        Integer nametagColor,
        boolean nametagVisible,
        boolean nametagIsCustom,
        String autoName,
        boolean gravityEnabled,
        boolean burning,
        int burnFrame,
        boolean glowing,
        int glowColor,
        List<String> tags,
        List<String> hiddenParts,
        CrowdMetadata crowdMetadata
) {

    public static final String HIDDEN_PARTS_KEY = "hidden_parts";
    public static final String CROWD_METADATA_KEY = "crowd_metadata";
    public static final String BURNING_KEY = "burning";
    public static final String BURN_FRAME_KEY = "burn_frame";
    public static final String GLOWING_KEY = "glowing";
    public static final String GLOW_COLOR_KEY = "glowColor";
    /**
     * Glow colour used when none is set; toNbt omits glowColor when it equals this, and fromNbt
     * restores it from the fallback.
     */
    public static final int DEFAULT_GLOW_COLOR = 0xFFFFFF;
    /**
     * Upper bound of the 0..31 burn frame range enforced by sanitizeBurnFrame.
     */
    public static final int MAX_BURN_FRAME = 31;

    /**
     * Baseline for every fallback in fromNbt and the auxiliary constructors; it goes through the
     * compact constructor like any other instance.
     */
    public static final VisualModifiers DEFAULT = new VisualModifiers(
            false,
            1.0f,
            false,
            1.0f,
            true,
            "",
            null,
            false,
            false,
            "",
            false,
            false,
            0,
            false,
            DEFAULT_GLOW_COLOR,
            List.of(),
            List.of(),
            CrowdMetadata.NONE
    );

    /**
     * Only burnFrame, glowColor, both lists and crowdMetadata are normalized here; bodyAlpha,
     * nametag and nametagColor are cleaned only in fromNbt and toNbt, so a directly built instance
     * can hold an alpha outside 0..1 or an untrimmed nametag until it is serialized.
     */
    public VisualModifiers {
        burnFrame = sanitizeBurnFrame(burnFrame);
        glowColor = sanitizeGlowColor(glowColor);
        tags = sanitizeStringList(tags);
        hiddenParts = sanitizeStringList(hiddenParts);
        crowdMetadata = crowdMetadata != null ? crowdMetadata : CrowdMetadata.NONE;
    }

    /**
     * Leaves glow off with the default colour; each shorter constructor below fixes more trailing
     * fields to DEFAULT's values, the two shortest use CrowdMetadata.NONE, and the shortest also
     * an empty hidden-parts list.
     */
    public VisualModifiers(boolean hitTintEnabled,
                           float hitTintStrength,
                           boolean bodyInvisibleKeepGear,
                           float bodyAlpha,
                           boolean renderShadow,
                           String nametag,
                           Integer nametagColor,
                           boolean nametagVisible,
                           boolean nametagIsCustom,
                           String autoName,
                           boolean gravityEnabled,
                           boolean burning,
                           int burnFrame,
                           List<String> tags,
                           List<String> hiddenParts,
                           CrowdMetadata crowdMetadata) {
        this(hitTintEnabled, hitTintStrength, bodyInvisibleKeepGear, bodyAlpha, renderShadow, nametag, nametagColor,
                nametagVisible, nametagIsCustom, autoName, gravityEnabled, burning, burnFrame,
                DEFAULT.glowing(), DEFAULT.glowColor(), tags, hiddenParts, crowdMetadata);
    }

    public VisualModifiers(boolean hitTintEnabled,
                           float hitTintStrength,
                           boolean bodyInvisibleKeepGear,
                           float bodyAlpha,
                           boolean renderShadow,
                           String nametag,
                           Integer nametagColor,
                           boolean nametagVisible,
                           boolean nametagIsCustom,
                           String autoName,
                           boolean gravityEnabled,
                           List<String> tags,
                           List<String> hiddenParts,
                           CrowdMetadata crowdMetadata) {
        this(hitTintEnabled, hitTintStrength, bodyInvisibleKeepGear, bodyAlpha, renderShadow, nametag, nametagColor,
                nametagVisible, nametagIsCustom, autoName, gravityEnabled, DEFAULT.burning(), DEFAULT.burnFrame(),
                DEFAULT.glowing(), DEFAULT.glowColor(), tags, hiddenParts, crowdMetadata);
    }

    public VisualModifiers(boolean hitTintEnabled,
                           float hitTintStrength,
                           boolean bodyInvisibleKeepGear,
                           float bodyAlpha,
                           boolean renderShadow,
                           String nametag,
                           Integer nametagColor,
                           boolean nametagVisible,
                           boolean nametagIsCustom,
                           String autoName,
                           boolean gravityEnabled,
                           List<String> tags,
                           List<String> hiddenParts) {
        this(hitTintEnabled, hitTintStrength, bodyInvisibleKeepGear, bodyAlpha, renderShadow, nametag, nametagColor,
                nametagVisible, nametagIsCustom, autoName, gravityEnabled,
                DEFAULT.burning(), DEFAULT.burnFrame(), DEFAULT.glowing(), DEFAULT.glowColor(), tags, hiddenParts, CrowdMetadata.NONE);
    }

    public VisualModifiers(boolean hitTintEnabled,
                           float hitTintStrength,
                           boolean bodyInvisibleKeepGear,
                           float bodyAlpha,
                           boolean renderShadow,
                           String nametag,
                           Integer nametagColor,
                           boolean nametagVisible,
                           boolean nametagIsCustom,
                           String autoName,
                           boolean gravityEnabled,
                           List<String> tags) {
        this(hitTintEnabled, hitTintStrength, bodyInvisibleKeepGear, bodyAlpha, renderShadow, nametag, nametagColor,
                nametagVisible, nametagIsCustom, autoName, gravityEnabled,
                DEFAULT.burning(), DEFAULT.burnFrame(), DEFAULT.glowing(), DEFAULT.glowColor(), tags, List.of(), CrowdMetadata.NONE);
    }

    /**
     * A null compound returns the shared DEFAULT instance rather than a new one.
     */
    public static VisualModifiers fromNbt(class_2487 compound) {
        if (compound == null) {
            return DEFAULT;
        }

        boolean hitTintEnabled = RalriLioNbtHelper.getBoolean(compound, "hit_tint_enabled", DEFAULT.hitTintEnabled());
        float hitTintStrength = RalriLioNbtHelper.getFloat(compound, "hit_tint_strength", DEFAULT.hitTintStrength());
        boolean bodyInvisibleKeepGear = RalriLioNbtHelper.getBoolean(compound, "body_invisible_keep_gear", DEFAULT.bodyInvisibleKeepGear());
        float bodyAlpha = RalriLioNbtHelper.getFloat(compound, "body_alpha", DEFAULT.bodyAlpha());
        // Alpha read from storage is clamped here because the constructor does not clamp it.
        bodyAlpha = sanitizeAlpha(bodyAlpha);
        boolean renderShadow = RalriLioNbtHelper.getBoolean(compound, "renderShadow", DEFAULT.renderShadow());
        String rawNametag = sanitizeNametag(RalriLioNbtHelper.getString(compound, "nametag", DEFAULT.nametag()));
        // Null when the key is absent, which toNbt mirrors by writing nothing for a null colour.
        Integer nametagColor = readNametagColor(compound);
        boolean nametagVisible = RalriLioNbtHelper.getBoolean(compound, "nametagVisible", DEFAULT.nametagVisible());
        // Data without the nametagIsCustom key infers the flag from whether a trimmed nametag
        // exists: "  Guard " with no flag gives nametag "Guard" and the flag true, while the same
        // text with the flag stored as false leaves nametag empty.
        boolean hasCustomFlag = compound.method_10545("nametagIsCustom");
        boolean nametagIsCustom = hasCustomFlag
                ? RalriLioNbtHelper.getBoolean(compound, "nametagIsCustom", DEFAULT.nametagIsCustom())
                : !rawNametag.isEmpty();
        // After reading, nametag is non-empty only when nametagIsCustom is true; autoName is kept
        // separately whatever the flag.
        String nametag = nametagIsCustom ? rawNametag : "";
        String autoName = sanitizeNametag(RalriLioNbtHelper.getString(compound, "autoName", DEFAULT.autoName()));
        boolean gravityEnabled = RalriLioNbtHelper.getBoolean(compound, "gravity_enabled", DEFAULT.gravityEnabled());
        boolean burning = RalriLioNbtHelper.getBoolean(compound, BURNING_KEY, DEFAULT.burning());
        int burnFrame = sanitizeBurnFrame(RalriLioNbtHelper.getInt(compound, BURN_FRAME_KEY, DEFAULT.burnFrame()));
        boolean glowing = RalriLioNbtHelper.getBoolean(compound, GLOWING_KEY, DEFAULT.glowing());
        int glowColor = sanitizeGlowColor(RalriLioNbtHelper.getInt(compound, GLOW_COLOR_KEY, DEFAULT.glowColor()));
        List<String> tags = readStringList(compound, "tags");
        List<String> hiddenParts = readStringList(compound, HIDDEN_PARTS_KEY);

        // Crowd metadata is parsed only when its key is present, otherwise NONE, matching toNbt,
        // which writes it only when hasCrowd() is true.
        CrowdMetadata crowdMetadata = CrowdMetadata.NONE;
        if (compound.method_10545(CROWD_METADATA_KEY)) {
            crowdMetadata = CrowdMetadata.fromNbt(compound.method_68568(CROWD_METADATA_KEY));
        }

        return new VisualModifiers(hitTintEnabled, hitTintStrength, bodyInvisibleKeepGear, bodyAlpha,
                renderShadow, nametag, nametagColor, nametagVisible, nametagIsCustom, autoName, gravityEnabled,
                burning, burnFrame, glowing, glowColor, tags, hiddenParts, crowdMetadata);
    }

    public class_2487 toNbt() {
        class_2487 compound = new class_2487();
        // The leading flags and floats are written unconditionally; later entries are skipped when
        // empty, null or equal to DEFAULT's value, and fromNbt maps each missing key back to that
        // fallback.
        compound.method_10556("hit_tint_enabled", hitTintEnabled);
        compound.method_10548("hit_tint_strength", hitTintStrength);
        compound.method_10556("body_invisible_keep_gear", bodyInvisibleKeepGear);
        compound.method_10548("body_alpha", sanitizeAlpha(bodyAlpha));
        compound.method_10556("renderShadow", renderShadow);
        String sanitizedNametag = sanitizeNametag(nametag);
        if (!sanitizedNametag.isEmpty()) {
            compound.method_10582("nametag", sanitizedNametag);
        }
        Integer sanitizedColor = sanitizeNametagColor(nametagColor);
        if (sanitizedColor != null) {
            compound.method_10569("nametagColor", sanitizedColor);
        }
        compound.method_10556("nametagVisible", nametagVisible);
        // Because this flag is always written, reading the result back never takes the inference
        // path in fromNbt.
        compound.method_10556("nametagIsCustom", nametagIsCustom);
        String sanitizedAutoName = sanitizeNametag(autoName);
        if (!sanitizedAutoName.isEmpty()) {
            compound.method_10582("autoName", sanitizedAutoName);
        }
        compound.method_10556("gravity_enabled", gravityEnabled);
        // burning and glowing are written only when true; an absent key reads back as DEFAULT's
        // false.
        if (burning) {
            compound.method_10556(BURNING_KEY, true);
        }
        int sanitizedBurnFrame = sanitizeBurnFrame(burnFrame);
        // A frame of 0 and a glow colour of 0xFFFFFF are the defaults and are not stored.
        if (sanitizedBurnFrame != DEFAULT.burnFrame()) {
            compound.method_10569(BURN_FRAME_KEY, sanitizedBurnFrame);
        }
        if (glowing) {
            compound.method_10556(GLOWING_KEY, true);
        }
        int sanitizedGlowColor = sanitizeGlowColor(glowColor);
        if (sanitizedGlowColor != DEFAULT.glowColor()) {
            compound.method_10569(GLOW_COLOR_KEY, sanitizedGlowColor);
        }
        // Lists are written only when non-empty, each element as a string tag, and are read back
        // through readStringList.
        if (tags != null && !tags.isEmpty()) {
            class_2499 tagList = new class_2499();
            for (String t : tags) {
                tagList.add(class_2519.method_23256(t));
            }
            compound.method_10566("tags", tagList);
        }
        if (hiddenParts != null && !hiddenParts.isEmpty()) {
            class_2499 hiddenList = new class_2499();
            for (String part : hiddenParts) {
                hiddenList.add(class_2519.method_23256(part));
            }
            compound.method_10566(HIDDEN_PARTS_KEY, hiddenList);
        }
        
        if (crowdMetadata != null && crowdMetadata.hasCrowd()) {
            compound.method_10566(CROWD_METADATA_KEY, crowdMetadata.toNbt());
        }
        return compound;
    }

    /**
     * Each with method rebuilds the record through the canonical constructor, so the new value is
     * sanitized as at construction; hiddenParts here becomes a trimmed, de-duplicated copy.
     */
    public VisualModifiers withHiddenParts(List<String> hiddenParts) {
        return new VisualModifiers(hitTintEnabled, hitTintStrength, bodyInvisibleKeepGear, bodyAlpha, renderShadow,
                nametag, nametagColor, nametagVisible, nametagIsCustom, autoName, gravityEnabled,
                burning, burnFrame, glowing, glowColor, tags, hiddenParts, crowdMetadata);
    }

    public VisualModifiers withRenderShadow(boolean renderShadow) {
        return new VisualModifiers(hitTintEnabled, hitTintStrength, bodyInvisibleKeepGear, bodyAlpha, renderShadow,
                nametag, nametagColor, nametagVisible, nametagIsCustom, autoName, gravityEnabled,
            burning, burnFrame, glowing, glowColor, tags, hiddenParts, crowdMetadata);
    }

    /**
     * Keeps the current burnFrame; withBurnFrame likewise keeps the current burning flag, and both
     * go through withBurningState, where a frame such as 40 is clamped to 31.
     */
    public VisualModifiers withBurning(boolean burning) {
        return withBurningState(burning, burnFrame);
    }

    public VisualModifiers withBurnFrame(int burnFrame) {
        return withBurningState(burning, burnFrame);
    }

    public VisualModifiers withBurningState(boolean burning, int burnFrame) {
        return new VisualModifiers(hitTintEnabled, hitTintStrength, bodyInvisibleKeepGear, bodyAlpha, renderShadow,
                nametag, nametagColor, nametagVisible, nametagIsCustom, autoName, gravityEnabled,
            burning, burnFrame, glowing, glowColor, tags, hiddenParts, crowdMetadata);
    }

    public VisualModifiers withCrowdMetadata(CrowdMetadata crowdMetadata) {
        return new VisualModifiers(hitTintEnabled, hitTintStrength, bodyInvisibleKeepGear, bodyAlpha, renderShadow,
                nametag, nametagColor, nametagVisible, nametagIsCustom, autoName, gravityEnabled,
            burning, burnFrame, glowing, glowColor, tags, hiddenParts, crowdMetadata);
    }

    /**
     * Same pattern as the burning pair: the other glow field is kept, and the constructor masks
     * the colour, so 0xFF00FF00 is stored as 0x00FF00.
     */
    public VisualModifiers withGlowing(boolean glowing) {
        return withGlow(glowing, glowColor);
    }

    public VisualModifiers withGlowColor(int glowColor) {
        return withGlow(glowing, glowColor);
    }

    public VisualModifiers withGlow(boolean glowing, int glowColor) {
        return new VisualModifiers(hitTintEnabled, hitTintStrength, bodyInvisibleKeepGear, bodyAlpha, renderShadow,
                nametag, nametagColor, nametagVisible, nametagIsCustom, autoName, gravityEnabled,
            burning, burnFrame, glowing, glowColor, tags, hiddenParts, crowdMetadata);
    }

    /**
     * NaN or infinite alpha falls back to DEFAULT's 1.0; any finite value goes to
     * class_3532.method_15363 with bounds 0 and 1.
     */
    private static float sanitizeAlpha(float alpha) {
        if (Float.isNaN(alpha) || Float.isInfinite(alpha)) {
            return DEFAULT.bodyAlpha();
        }
        return class_3532.method_15363(alpha, 0.0f, 1.0f);
    }

    /**
     * Clamps into 0..MAX_BURN_FRAME: -5 becomes 0, 40 becomes 31, 12 stays 12.
     */
    public static int sanitizeBurnFrame(int frame) {
        return Math.max(0, Math.min(MAX_BURN_FRAME, frame));
    }

    /**
     * Keeps only the low 24 bits, dropping any top byte: 0xFF123456 becomes 0x123456.
     */
    public static int sanitizeGlowColor(int color) {
        return color & 0xFFFFFF;
    }

    /**
     * Null or blank input yields the empty string; anything else is returned trimmed.
     */
    private static String sanitizeNametag(String nametag) {
        if (nametag == null) {
            return "";
        }
        String trimmed = nametag.trim();
        return trimmed.isEmpty() ? "" : trimmed;
    }

    private static Integer readNametagColor(class_2487 compound) {
        if (compound == null || !compound.method_10545("nametagColor")) {
            return null;
        }
        return sanitizeNametagColor(RalriLioNbtHelper.getInt(compound, "nametagColor", 0));
    }

    /**
     * Same 24-bit mask as sanitizeGlowColor, but a null colour stays null to mean none set.
     */
    private static Integer sanitizeNametagColor(Integer color) {
        if (color == null) {
            return null;
        }
        return color & 0xFFFFFF;
    }

    /**
     * A missing key gives an empty list; elements that are not string tags, or are blank after
     * trimming, are skipped before the duplicate pass in sanitizeStringList.
     */
    private static List<String> readStringList(class_2487 compound, String key) {
        if (compound == null || key == null || !compound.method_10545(key)) {
            return List.of();
        }

        class_2499 list = compound.method_68569(key);
        List<String> mutable = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            class_2520 element = list.get(i);
            if (element instanceof class_2519 nbtStr) {
                String value = nbtStr.comp_3831().trim();
                if (!value.isEmpty()) {
                    mutable.add(value);
                }
            }
        }
        return sanitizeStringList(mutable);
    }

    /**
     * Drops null and blank entries, trims the rest and keeps only the first copy of each in order:
     * [" x", "y", "x", null, " "] becomes ["x", "y"]. The result is always immutable, and an empty
     * result is List.of().
     */
    private static List<String> sanitizeStringList(List<String> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }

        List<String> sanitized = new ArrayList<>();
        for (String value : source) {
            if (value == null) {
                continue;
            }
            String trimmed = value.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (!sanitized.contains(trimmed)) {
                sanitized.add(trimmed);
            }
        }
        return sanitized.isEmpty() ? List.of() : List.copyOf(sanitized);
    }
}
