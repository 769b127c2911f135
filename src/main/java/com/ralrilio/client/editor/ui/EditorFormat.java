/*
 * Lenient parsing and fixed formatting of editor numbers. Blank or unparsable text gives null, and
 * positions print with two decimals using Locale.ROOT, so the separator is always a dot.
 */
package com.ralrilio.client.editor.ui;

import java.util.Locale;

public final class EditorFormat {

    private EditorFormat() {
    }

    public static Double parseDoubleLoose(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static String formatPosition(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
