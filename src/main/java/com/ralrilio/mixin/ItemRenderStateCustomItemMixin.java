/*
 * Adds a custom item id and a glint flag to each class_10444 and lets CustomItemRenderer draw in
 * place of the normal path. Callers set both through the accessor interface. method_65605 clears
 * them at its start, so they do not carry over to later uses. method_65604 tries
 * CustomItemRenderer first and skips its own body only when that render succeeds.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.custom.CustomItemRenderer;
import com.ralrilio.custom.ItemRenderStateCustomItemAccessor;

import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10444.class)
public abstract class ItemRenderStateCustomItemMixin implements ItemRenderStateCustomItemAccessor {
	@Shadow
	private class_811 field_55337;

	@Unique
	private String ralrilio$customItemId = "";

	@Unique
	private boolean ralrilio$customItemGlint;

	@Override
	public void ralrilio$setCustomItemId(String customItemId) {
		// Null becomes the empty string and other ids are trimmed, so " abc " is stored as "abc"
		// and the blank check below never sees null.
		this.ralrilio$customItemId = customItemId != null ? customItemId.trim() : "";
	}

	@Override
	public String ralrilio$getCustomItemId() {
		return this.ralrilio$customItemId;
	}

	@Override
	public void ralrilio$setCustomItemGlint(boolean glint) {
		this.ralrilio$customItemGlint = glint;
	}

	@Override
	public boolean ralrilio$hasCustomItemGlint() {
		return this.ralrilio$customItemGlint;
	}

	@Inject(method = "method_65605", at = @At("HEAD"))
	private void ralrilio$clearCustomItemId(CallbackInfo ci) {
		this.ralrilio$customItemId = "";
		this.ralrilio$customItemGlint = false;
	}

	@Inject(method = "method_65604", at = @At("HEAD"), cancellable = true)
	private void ralrilio$renderCustomItem(
		class_4587 matrices,
		class_11659 queue,
		int light,
		int overlay,
		int seed,
		CallbackInfo ci
	) {
		// The && chain short-circuits, so render runs only for class_811.field_4317 with a
		// non-blank id, and a false return lets the original body run.
		if (
			this.field_55337 == class_811.field_4317
				&& !this.ralrilio$customItemId.isBlank()
				&& CustomItemRenderer.render(
					this.ralrilio$customItemId,
					this.field_55337,
					matrices,
					queue,
					light,
					overlay,
					this.ralrilio$customItemGlint
				)
		) {
			ci.cancel();
		}
	}
}
