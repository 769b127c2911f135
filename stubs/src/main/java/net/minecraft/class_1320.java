// Stand-in for Minecraft's EntityAttribute (class_1320): a kind of entity attribute, with its
// default value and the range it is kept in.
package net.minecraft;

public class class_1320 {
    private final String translationKey;
    private final double fallback;
    private final double min;
    private final double max;

    protected class_1320(String translationKey, double fallback, double min, double max) {
        this.translationKey = translationKey;
        this.fallback = fallback;
        this.min = min;
        this.max = max;
    }

    /** getDefaultValue. */
    public double method_6143() {
        return fallback;
    }

    @Override
    public String toString() {
        return translationKey;
    }
}
