/*
 * Builds a screen titled "NPC studio Settings" that stores its parent and, whenever method_25426
 * runs with field_22787 set, passes that parent to method_1507.
 */
package com.ralrilio.client.settings;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class RalriLioSettingsScreen extends class_437 {
    private final class_437 parent;

    public RalriLioSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("NPC studio Settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }
}
