// Stand-in for Minecraft's ConfirmScreen (class_410): a title, a message and a row of buttons (Yes and
// No unless a subclass adds its own), centred below the middle of the screen; the callback gets the
// choice. Drawing is inert.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_410 extends class_437 {
    protected final BooleanConsumer callback;
    private final class_2561 message;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void method_25426() {
        class_8667 buttons = class_8667.method_52742().method_52735(8);
        method_37051(buttons);
        buttons.method_46421((field_22789 - buttons.method_25368()) / 2);
        buttons.method_46419(field_22790 / 2 + 20);
        buttons.forEachWidget(widget -> {
            if (widget instanceof class_339 clickable) {
                method_37063(clickable);
            }
        });
    }

    /** addButtons */
    protected void method_37051(class_8667 layout) {
        layout.method_52736(class_4185.method_46430(class_2561.method_43471("gui.yes"), button -> callback.accept(true)).method_46431());
        layout.method_52736(class_4185.method_46430(class_2561.method_43471("gui.no"), button -> callback.accept(false)).method_46431());
    }
}
