/*
 * Prompts for one line of text and hands it to a callback supplied by the caller. Layout is
 * rebuilt in method_25426 from the screen centre after the adaptive size is applied, with the
 * field above a confirm and a cancel button. Mouse clicks, releases and drags pass through
 * adaptiveClick and adaptiveDelta before the base handling, so their coordinates match the
 * adaptive rendering. Confirming, by button or Enter, first passes the raw field text to the
 * callback and then returns to the parent screen. Cancelling or closing only returns to the
 * parent.
 */
package com.ralrilio.client.preset;

import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;

import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class NpcPresetInputScreen extends RalriLioAdaptiveScreen {
	/**
	 * Minimum sizes handed to the adaptive base screen. The 200-wide field and the two 90-wide
	 * buttons span 100 pixels either side of centre, which fits inside 260.
	 */
	private static final int MIN_LAYOUT_WIDTH = 260;
	private static final int MIN_LAYOUT_HEIGHT = 160;

	private final class_437 parent;
	private final class_2561 title;
	private final class_2561 confirmLabel;
	private final Consumer<String> onConfirm;
	/**
	 * Only assigned in method_25426, so confirm relies on the screen having been initialised.
	 */
	private class_342 nameField;

	public NpcPresetInputScreen(class_437 parent, class_2561 title, class_2561 confirmLabel, Consumer<String> onConfirm) {
		super(title, MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
		this.parent = parent;
		this.title = title;
		this.confirmLabel = confirmLabel;
		this.onConfirm = onConfirm;
	}

	@Override
	protected void method_25426() {
		applyAdaptiveLayoutSize();
		int centerX = this.field_22789 / 2;
		int centerY = this.field_22790 / 2;
		// The field runs from centerY-10 to centerY+10, and the buttons start at centerY+20,
		// leaving a 10-pixel gap below it.
		this.nameField = new class_342(this.field_22793, centerX - 100, centerY - 10, 200, 20, class_2561.method_43470(""));
		this.method_37063(this.nameField);
		int buttonWidth = 90;
		this.method_37063(class_4185.method_46430(this.confirmLabel, button -> this.confirm())
			.method_46434(centerX - 100, centerY + 20, buttonWidth, 20)
			.method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> this.method_25419())
			.method_46434(centerX + 10, centerY + 20, buttonWidth, 20)
			.method_46431());
		this.method_48265(this.nameField);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		renderAdaptive(context, mouseX, mouseY, delta, (nestedContext, nestedMouseX, nestedMouseY, nestedDelta) -> {
			super.method_25394(nestedContext, nestedMouseX, nestedMouseY, nestedDelta);
			// Drawn inside the adaptive callback so the title uses the same transformed context,
			// 24 pixels above the field's top edge.
			nestedContext.method_27534(this.field_22793, this.title, this.field_22789 / 2, this.field_22790 / 2 - 34, 0xFFFFFF);
		});
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubleClick) {
		return super.method_25402(adaptiveClick(click), doubleClick);
	}

	@Override
	public boolean method_25406(class_11909 click) {
		return super.method_25406(adaptiveClick(click));
	}

	@Override
	public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
		return super.method_25403(adaptiveClick(click), adaptiveDelta(deltaX), adaptiveDelta(deltaY));
	}

	@Override
	public boolean method_25404(class_11908 input) {
		// Enter or keypad Enter confirms the input
		if (input.comp_4795() == 257 || input.comp_4795() == 335) {
			// confirm already leaves the screen, so the key is consumed rather than passed on.
			this.confirm();
			return true;
		}
		return super.method_25404(input);
	}

	@Override
	public void method_25419() {
		// With no client reference there is nowhere to return, so the screen stays open.
		if (this.field_22787 != null) {
			this.field_22787.method_1507(this.parent);
		}
	}

	/**
	 * The callback runs before the switch back to parent, so any screen the callback opens is
	 * replaced by the parent. The text is passed unsanitised, and a null callback only closes the
	 * screen.
	 */
	private void confirm() {
		if (this.onConfirm != null) {
			this.onConfirm.accept(this.nameField.method_1882());
		}
		this.method_25419();
	}
}
