package com.ralrilio.client;

import java.util.Locale;

/**
 * Composition guides drawn over a camera view by CameraGuideOverlay. OFF means no guide and never
 * stands in a set of enabled modes. The constant names are what CameraGuideConfig stores.
 */
public enum CameraGuideMode {
    OFF("Off"),
    RULE_OF_THIRDS("Rule of Thirds"),
    GREEK_CROSS("Greek Cross"),
    CUSTOM_IMAGE("Custom Image");

    private final String label;

    CameraGuideMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Never returns null. Null, blank or unknown names give OFF. The name is trimmed and matched
     * without regard to case, so " rule_of_thirds " gives RULE_OF_THIRDS.
     */
    public static CameraGuideMode fromName(String name) {
        if (name == null || name.isBlank()) {
            return OFF;
        }
        String normalized = name.trim().toUpperCase(Locale.ROOT);
        for (CameraGuideMode mode : values()) {
            if (mode.name().equals(normalized)) {
                return mode;
            }
        }
        return OFF;
    }
}
