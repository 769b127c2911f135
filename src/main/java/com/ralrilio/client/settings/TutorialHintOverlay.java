/*
 * Holds a static render hook that takes a context and client and does nothing.
 */
package com.ralrilio.client.settings;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class TutorialHintOverlay {
    private TutorialHintOverlay() {
    }

    public static void render(class_332 context, class_310 client) {
    }
}
