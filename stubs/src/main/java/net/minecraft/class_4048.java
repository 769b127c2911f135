// Stand-in for Minecraft's EntityDimensions (class_4048): an entity's width, height, eye height
// and attachment points.
package net.minecraft;

public record class_4048(float comp_2185, float comp_2186, float comp_2187, class_9066 comp_2188, boolean comp_2189) {
    private static final float DEFAULT_EYE_HEIGHT_RATIO = 0.85F;

    /** changing: a size that scales with the entity (not fixed). */
    public static class_4048 method_18385(float width, float height) {
        return new class_4048(width, height, height * DEFAULT_EYE_HEIGHT_RATIO, class_9066.method_55673(width, height), false);
    }

    /** withEyeHeight. */
    public class_4048 method_55685(float eyeHeight) {
        return new class_4048(comp_2185, comp_2186, eyeHeight, comp_2188, comp_2189);
    }
}
