/*
 * Base screen that replaces its width and height with a layout size from AdaptiveUi, renders
 * inside a scaled matrix, and divides mouse input by the same scale. Subclasses call
 * applyAdaptiveLayoutSize before building widgets, draw through renderAdaptive, and map clicks,
 * positions and deltas through the helpers. All of these depend on adaptiveRenderScale. The
 * vanilla background, darkening and blur hooks are left empty.
 */
package com.ralrilio.client.editor.ui;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Base screen that applies {@link AdaptiveUi} consistently. Subclasses author
 * their UI at a minimum layout size; this class scales rendering by the
 * adaptive scale and offers helpers that convert mouse input back into the
 * scaled coordinate space.
 */
public abstract class RalriLioAdaptiveScreen extends class_437 {

    private final int minLayoutWidth;
    private final int minLayoutHeight;

    protected RalriLioAdaptiveScreen(class_2561 title, int minLayoutWidth, int minLayoutHeight) {
        super(title);
        // Clamped to at least 1, so AdaptiveUi is not handed a zero or negative minimum from here.
        this.minLayoutWidth = Math.max(1, minLayoutWidth);
        this.minLayoutHeight = Math.max(1, minLayoutHeight);
    }

    /** Apply this immediately before creating or rebuilding widgets. */
    protected final void applyAdaptiveLayoutSize() {
        // Uses the global client when none has been set on the screen yet.
        class_310 activeClient = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        this.field_22789 = AdaptiveUi.scaledWidth(activeClient, minLayoutWidth, minLayoutHeight);
        this.field_22790 = AdaptiveUi.scaledHeight(activeClient, minLayoutWidth, minLayoutHeight);
    }

    protected final double adaptiveRenderScale() {
        class_310 activeClient = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        double scale = AdaptiveUi.renderScale(activeClient, minLayoutWidth, minLayoutHeight);
        // A non-positive, NaN or infinite scale falls back to 1.0, so the divisions in the helpers
        // stay finite.
        return scale > 0.0 && Double.isFinite(scale) ? scale : 1.0;
    }

    protected final int adaptiveMouseInt(int value) {
        // Example with scale 2: mouse 301 maps to 151, since 150.5 rounds up.
        return (int) Math.round(value / adaptiveRenderScale());
    }

    protected final double adaptiveMouse(double value) {
        return value / adaptiveRenderScale();
    }

    protected final double adaptiveDelta(double value) {
        return value / adaptiveRenderScale();
    }

    protected final class_11909 adaptiveClick(class_11909 click) {
        if (click == null) {
            return null;
        }
        double scale = adaptiveRenderScale();
        // A scale within 0.000001 of 1 returns the same click object. Otherwise a new click is
        // built with both coordinates divided and comp_4800 kept.
        if (Math.abs(scale - 1.0) < 0.000001) {
            return click;
        }
        return new class_11909(click.comp_4798() / scale, click.comp_4799() / scale, click.comp_4800());
    }

    protected final void renderAdaptive(class_332 context, int mouseX, int mouseY, float delta,
                                        RenderBody body) {
        double scale = adaptiveRenderScale();
        int scaledMouseX = adaptiveMouseInt(mouseX);
        int scaledMouseY = adaptiveMouseInt(mouseY);
        // The push, scale and pop are paired in try/finally, so the matrix stack stays balanced if
        // the body throws. method_73199 runs only when the body returns normally.
        if (Math.abs(scale - 1.0) > 0.000001) {
            context.method_51448().pushMatrix();
            context.method_51448().scale((float) scale, (float) scale);
            try {
                body.render(context, scaledMouseX, scaledMouseY, delta);
                context.method_73199();
            } finally {
                context.method_51448().popMatrix();
            }
        } else {
            body.render(context, scaledMouseX, scaledMouseY, delta);
        }
    }

    /** Draws no vanilla background. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Intentionally empty.
    }

    /** Draws no vanilla background darkening. */
    public void method_52752(class_332 context) {
        // Intentionally empty.
    }

    /** Applies no vanilla blur. */
    public void method_48267() {
        // Intentionally empty.
    }

    /**
     * Has the same shape as a render method, but the mouse coordinates it receives are already
     * divided by the scale.
     */
    @FunctionalInterface
    protected interface RenderBody {
        void render(class_332 context, int mouseX, int mouseY, float delta);
    }
}
