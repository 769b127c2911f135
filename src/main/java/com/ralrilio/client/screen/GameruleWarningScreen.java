/*
 * Shows a warning with apply, skip and cancel buttons and reports the choice to the caller's
 * callback as a Result. Every exit (a button, the key checked in method_25404, or method_25419)
 * goes through complete, so only the first choice reaches the callback.
 */
package com.ralrilio.client.screen;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_8667;

/** Warning modal for gamerule changes. */
public final class GameruleWarningScreen extends class_410 {
    /**
     * Receives the single chosen Result; it must be non-null at construction.
     */
    private final Consumer<Result> resultCallback;

    public enum Result {
        APPLY,
        SKIP,
        CANCEL
    }

    /**
     * Set by the first complete call and never reset, so later clicks or closes are ignored.
     */
    private boolean completed;

    public GameruleWarningScreen(Consumer<Result> resultCallback) {
        // The parent's own consumer does nothing; choices are delivered only through
        // resultCallback.
        super(
            ignored -> {},
            class_2561.method_43471("screen.ralrilio.gamerules_warning.title"),
            class_2561.method_43471("screen.ralrilio.gamerules_warning.message")
        );
        this.resultCallback = Objects.requireNonNull(resultCallback, "resultCallback");
    }

    protected void method_37051(class_8667 buttonRow) {
        // The width is field_22789 minus 40, clamped to 100..240: 200 gives 160, 500 gives 240,
        // 120 gives 100.
        int buttonWidth = Math.max(100, Math.min(240, this.field_22789 - 40));
        class_8667 buttons = class_8667.method_52741().method_52735(4);
        buttons.method_52736(class_4185
            .method_46430(class_2561.method_43471("screen.ralrilio.gamerules_warning.apply"), button -> complete(Result.APPLY))
            .method_46432(buttonWidth)
            .method_46431());
        buttons.method_52736(class_4185
            .method_46430(class_2561.method_43471("screen.ralrilio.gamerules_warning.skip"), button -> complete(Result.SKIP))
            .method_46432(buttonWidth)
            .method_46431());
        buttons.method_52736(class_4185
            .method_46430(class_2561.method_43471("screen.ralrilio.gamerules_warning.cancel"), button -> complete(Result.CANCEL))
            .method_46432(buttonWidth)
            .method_46431());
        buttonRow.method_52736(buttons);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Escape key
        if (input.comp_4795() == 256) {
            complete(Result.CANCEL);
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25419() {
        // Any other close counts as a cancel.
        complete(Result.CANCEL);
    }

    private void complete(Result result) {
        if (this.completed) {
            return;
        }
        this.completed = true;
        this.resultCallback.accept(result);
    }
}
