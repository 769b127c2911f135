/*
 * Holds one camera's guide state as an immutable record: the enabled modes, the opacity, an
 * optional image key, and the modes to bring back when the guide is switched on again. The compact
 * constructor is where every value is cleaned. Mode sets become unmodifiable copies without null
 * or OFF, opacity is clamped, blank keys become null, and the restore fields are always filled.
 * Each with-method and toggle builds a new record through that constructor, and normalized()
 * simply reruns it on the current values. Among several modes, the first non-OFF one in enum
 * declaration order counts as primary.
 */
package com.ralrilio.client;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public record CameraGuideSettings(UUID uuid, Set<CameraGuideMode> enabledModes, float opacity, String imageKey, CameraGuideMode lastEnabledMode, Set<CameraGuideMode> lastEnabledModes) {
    /**
     * This value is also the fallback clamp uses for NaN or infinite input.
     */
    public static final float DEFAULT_OPACITY = 0.35F;

    public CameraGuideSettings {
        enabledModes = immutableModes(enabledModes);
        opacity = clamp(opacity, 0.0F, 1.0F);
        imageKey = normalizeImageKey(imageKey);

        // Always keep a non-empty set of modes to restore when the guide is toggled back on.
        CameraGuideMode primary = primaryMode(enabledModes);
        // A null or OFF restore mode is treated as absent.
        lastEnabledMode = sanitizeEnabledMode(lastEnabledMode);
        lastEnabledModes = immutableModes(lastEnabledModes);
        // Example: with enabledModes {GREEK_CROSS} and no restore info, both restore fields become
        // GREEK_CROSS; with nothing enabled either, they fall back to RULE_OF_THIRDS.
        if (lastEnabledModes.isEmpty()) {
            lastEnabledMode = lastEnabledMode != null ? lastEnabledMode : (primary != null ? primary : CameraGuideMode.RULE_OF_THIRDS);
            lastEnabledModes = singletonMode(lastEnabledMode);
        } else if (lastEnabledMode == null) {
            lastEnabledMode = primaryMode(lastEnabledModes);
        }
        if (lastEnabledMode == null) {
            lastEnabledMode = CameraGuideMode.RULE_OF_THIRDS;
        }
    }

    public CameraGuideSettings(UUID uuid, Set<CameraGuideMode> enabledModes, float opacity, String imageKey) {
        // The restore state is derived from the enabled modes, and an empty set restores
        // RULE_OF_THIRDS.
        this(uuid, enabledModes, opacity, imageKey, defaultLastEnabledMode(enabledModes), defaultLastEnabledModes(enabledModes));
    }

    public CameraGuideSettings(UUID uuid, Set<CameraGuideMode> enabledModes, float opacity, String imageKey, CameraGuideMode lastEnabledMode) {
        // With no modes enabled, the given lastEnabledMode becomes the restore set unless it is
        // null or OFF.
        this(uuid, enabledModes, opacity, imageKey, lastEnabledMode, defaultLastEnabledModes(enabledModes, lastEnabledMode));
    }

    public CameraGuideSettings(UUID uuid, CameraGuideMode mode, float opacity, String imageKey) {
        // A null or OFF mode yields an empty enabled set.
        this(uuid, singletonMode(mode), opacity, imageKey);
    }

    public CameraGuideSettings(UUID uuid, CameraGuideMode mode, float opacity, String imageKey, CameraGuideMode lastEnabledMode) {
        this(uuid, singletonMode(mode), opacity, imageKey, lastEnabledMode, defaultLastEnabledModes(singletonMode(mode), lastEnabledMode));
    }

    public static CameraGuideSettings defaults(UUID uuid) {
        // New cameras start with every guide off but ready to restore the rule of thirds on the
        // first toggle.
        return new CameraGuideSettings(uuid, Collections.emptySet(), DEFAULT_OPACITY, null, CameraGuideMode.RULE_OF_THIRDS, singletonMode(CameraGuideMode.RULE_OF_THIRDS));
    }

    public CameraGuideSettings normalized() {
        return new CameraGuideSettings(uuid, enabledModes, opacity, imageKey, lastEnabledMode, lastEnabledModes);
    }

    public CameraGuideMode mode() {
        // Returns OFF when nothing is enabled; with several modes, the earliest in enum order
        // wins.
        CameraGuideMode primary = primaryMode(enabledModes);
        return primary != null ? primary : CameraGuideMode.OFF;
    }

    public boolean hasAnyMode() {
        return !enabledModes.isEmpty();
    }

    public boolean hasMode(CameraGuideMode mode) {
        return mode != null && mode != CameraGuideMode.OFF && enabledModes.contains(mode);
    }

    public String label() {
        if (enabledModes.isEmpty()) {
            return CameraGuideMode.OFF.label();
        }
        StringBuilder label = new StringBuilder();
        // Iterating values() instead of the set fixes the label order to enum declaration order,
        // joining names with " + ".
        for (CameraGuideMode mode : CameraGuideMode.values()) {
            if (mode == CameraGuideMode.OFF || !enabledModes.contains(mode)) {
                continue;
            }
            if (!label.isEmpty()) {
                label.append(" + ");
            }
            label.append(mode.label());
        }
        return label.toString();
    }

    /**
     * Replaces all modes with nextMode alone. Switching to OFF records what was on, or keeps the
     * earlier restore state if the guide was already off, so toggledEnabled can bring it back.
     */
    public CameraGuideSettings withMode(CameraGuideMode nextMode) {
        Set<CameraGuideMode> nextModes = singletonMode(nextMode);
        CameraGuideMode nextLastEnabledMode = nextModes.isEmpty()
                ? (hasAnyMode() ? mode() : lastEnabledMode)
                : primaryMode(nextModes);
        Set<CameraGuideMode> nextLastEnabledModes = nextModes.isEmpty()
                ? (hasAnyMode() ? enabledModes : lastEnabledModes)
                : nextModes;
        return new CameraGuideSettings(uuid, nextModes, opacity, imageKey, nextLastEnabledMode, nextLastEnabledModes);
    }

    /**
     * Flips one mode in or out of the set, and OFF or null switches everything off through
     * withMode. Example: toggling RULE_OF_THIRDS on {RULE_OF_THIRDS} gives an empty set whose
     * restore set is {RULE_OF_THIRDS}.
     */
    public CameraGuideSettings withModeToggled(CameraGuideMode mode) {
        if (mode == null || mode == CameraGuideMode.OFF) {
            return withMode(CameraGuideMode.OFF);
        }
        // copyModes returns a mutable EnumSet, because enabledModes itself is unmodifiable.
        EnumSet<CameraGuideMode> next = copyModes(enabledModes);
        // remove returns false when the mode is absent, so this one call handles both removing and
        // adding.
        if (!next.remove(mode)) {
            next.add(mode);
        }
        CameraGuideMode nextLastEnabledMode = next.isEmpty() ? mode : primaryMode(next);
        Set<CameraGuideMode> nextLastEnabledModes = next.isEmpty() ? singletonMode(mode) : next;
        return new CameraGuideSettings(uuid, next, opacity, imageKey, nextLastEnabledMode, nextLastEnabledModes);
    }

    public CameraGuideSettings withOpacity(float nextOpacity) {
        // The constructor clamps the value, so 1.7 becomes 1.0 and NaN becomes 0.35.
        return new CameraGuideSettings(uuid, enabledModes, nextOpacity, imageKey, lastEnabledMode, lastEnabledModes);
    }

    public CameraGuideSettings withImageKey(String nextImageKey) {
        return new CameraGuideSettings(uuid, enabledModes, opacity, nextImageKey, lastEnabledMode, lastEnabledModes);
    }

    /**
     * Switching off saves the current set and its primary mode as restore state, and switching on
     * restores lastEnabledModes. Calling this twice returns to the same enabled set.
     */
    public CameraGuideSettings toggledEnabled() {
        CameraGuideSettings safe = normalized();
        if (!safe.enabledModes.isEmpty()) {
            return new CameraGuideSettings(
                safe.uuid,
                Collections.emptySet(),
                safe.opacity,
                safe.imageKey,
                safe.mode(),
                safe.enabledModes
            );
        }
        Set<CameraGuideMode> restoreModes = safe.lastEnabledModes.isEmpty()
                ? singletonMode(safe.lastEnabledMode)
                : safe.lastEnabledModes;
        return new CameraGuideSettings(
            safe.uuid,
            restoreModes,
            safe.opacity,
            safe.imageKey,
            primaryMode(restoreModes),
            restoreModes
        );
    }

    private static CameraGuideMode defaultLastEnabledMode(Set<CameraGuideMode> modes) {
        CameraGuideMode primary = primaryMode(modes);
        return primary != null ? primary : CameraGuideMode.RULE_OF_THIRDS;
    }

    private static Set<CameraGuideMode> defaultLastEnabledModes(Set<CameraGuideMode> modes) {
        return defaultLastEnabledModes(modes, null);
    }

    private static Set<CameraGuideMode> defaultLastEnabledModes(Set<CameraGuideMode> modes, CameraGuideMode fallbackMode) {
        Set<CameraGuideMode> normalized = immutableModes(modes);
        if (!normalized.isEmpty()) {
            return normalized;
        }
        // An OFF or null fallback is replaced by RULE_OF_THIRDS instead of producing an empty set.
        return singletonMode(sanitizeEnabledMode(fallbackMode) != null ? fallbackMode : CameraGuideMode.RULE_OF_THIRDS);
    }

    private static CameraGuideMode sanitizeEnabledMode(CameraGuideMode mode) {
        return mode == null || mode == CameraGuideMode.OFF ? null : mode;
    }

    private static Set<CameraGuideMode> singletonMode(CameraGuideMode mode) {
        if (mode == null || mode == CameraGuideMode.OFF) {
            return Collections.emptySet();
        }
        // EnumSet.of throws on null, which is why the check above comes first.
        return Collections.unmodifiableSet(EnumSet.of(mode));
    }

    private static Set<CameraGuideMode> immutableModes(Set<CameraGuideMode> modes) {
        EnumSet<CameraGuideMode> normalized = copyModes(modes);
        // The result is a fresh copy, so later changes to the caller's set do not reach the
        // record.
        return normalized.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(normalized);
    }

    private static EnumSet<CameraGuideMode> copyModes(Set<CameraGuideMode> modes) {
        EnumSet<CameraGuideMode> normalized = EnumSet.noneOf(CameraGuideMode.class);
        if (modes == null) {
            return normalized;
        }
        for (CameraGuideMode mode : modes) {
            if (mode != null && mode != CameraGuideMode.OFF) {
                normalized.add(mode);
            }
        }
        return normalized;
    }

    /**
     * The scan follows enum declaration order, not the set's iteration order, and never returns
     * OFF.
     */
    private static CameraGuideMode primaryMode(Set<CameraGuideMode> modes) {
        if (modes == null || modes.isEmpty()) {
            return null;
        }
        for (CameraGuideMode mode : CameraGuideMode.values()) {
            if (mode != CameraGuideMode.OFF && modes.contains(mode)) {
                return mode;
            }
        }
        return null;
    }

    private static String normalizeImageKey(String key) {
        if (key == null) {
            return null;
        }
        String trimmed = key.trim();
        // A key with surrounding spaces is trimmed, and a key made only of spaces becomes null.
        return trimmed.isEmpty() ? null : trimmed;
    }

    // Non-finite values fall back to the default opacity.
    private static float clamp(float value, float min, float max) {
        if (!Float.isFinite(value)) {
            return DEFAULT_OPACITY;
        }
        // Example: -0.2 clamps to 0.0 and 1.4 clamps to 1.0.
        return Math.max(min, Math.min(max, value));
    }
}
