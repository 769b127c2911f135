/*
 * Injects a folder button into the class_481 screen, keeps its flags in step with the shadowed
 * static field_2896, and lets callers rebuild the ralrilio group's listing.
 * ralrilio$addImportButton builds the button after method_25426 finishes.
 * ralrilio$updateImportButtonVisibility then re-applies the flags at the start of every
 * method_25394 call. A click resolves the custom items folder, creates it if needed and opens it
 * through the desktop or an OS command. ralrilio$refreshCustomItems replaces the old custom stacks
 * in field_2797.field_2897 with freshly built ones and resets field_2890.
 */
package com.ralrilio.mixin;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.custom.CustomItemCreativeInventoryRefresh;
import com.ralrilio.client.custom.CustomItemManager;
import com.ralrilio.client.custom.CustomItemsFolderButton;
import com.ralrilio.custom.CustomItemStacks;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1661;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a folder button to the target screen that shows only while the ralrilio item group is
 * selected, and rebuilds that group's custom items on request.
 */
@Mixin(class_481.class)
public abstract class CreativeInventoryScreenImportButtonMixin extends class_465<class_481.class_483>
	implements CustomItemCreativeInventoryRefresh {
	@Shadow private static class_1761 field_2896;
	@Shadow private float field_2890;

	/**
	 * Stays null until ralrilio$addImportButton runs, which is why ralrilio$updateImportButton
	 * checks for null first.
	 */
	@Unique private CustomItemsFolderButton ralrilio$folderButton;

	private CreativeInventoryScreenImportButtonMixin(class_481.class_483 screenHandler,
											   class_1661 playerInventory,
											   class_2561 title) {
		super(screenHandler, playerInventory, title);
	}

	@Inject(method = "method_25426", at = @At("TAIL"))
	private void ralrilio$addImportButton(CallbackInfo ci) {
		// The button sits at field_2776 plus field_2792 minus 74 across, and field_2800 plus 4
		// down. It is recomputed every time method_25426 runs.
		int buttonX = this.field_2776 + this.field_2792 - 74;
		int buttonY = this.field_2800 + 4;
		this.ralrilio$folderButton = new CustomItemsFolderButton(
			buttonX,
			buttonY,
			(button) -> {
				class_310 client = class_310.method_1551();
				// A null client makes the click do nothing.
				if (client != null) {
					ralrilio$openCustomItemsFolder(client);
				}
			}
		);
		this.method_37063(this.ralrilio$folderButton);
		// Sets the flags right away, so the button's first state matches field_2896 before any
		// method_25394 call.
		this.ralrilio$updateImportButton();
	}

	@Inject(method = "method_25394", at = @At("HEAD"))
	private void ralrilio$updateImportButtonVisibility(CallbackInfo ci) {
		// Runs at HEAD of every method_25394 call, so a change of field_2896 shows up on the next
		// call.
		this.ralrilio$updateImportButton();
	}

	@Unique
	private void ralrilio$updateImportButton() {
		if (this.ralrilio$folderButton == null) {
			return;
		}
		boolean visible = field_2896 == RalriLioMod.RALRILIO_ITEM_GROUP;
		// Both flags always get the same value and are only true while field_2896 is the ralrilio
		// group.
		this.ralrilio$folderButton.field_22764 = visible;
		this.ralrilio$folderButton.field_22763 = visible;
	}

	@Override
	public void ralrilio$refreshCustomItems() {
		// Does nothing unless the ralrilio group is the one in field_2896, so other groups'
		// listings are never replaced.
		if (field_2896 != RalriLioMod.RALRILIO_ITEM_GROUP) {
			return;
		}
		class_1761.class_8128 displayContext = ItemGroupsAccessor.ralrilio$getDisplayContext();
		// Without a display context, method_47306 is skipped and whatever method_47313 already
		// holds is used.
		if (displayContext != null) {
			RalriLioMod.RALRILIO_ITEM_GROUP.method_47306(displayContext);
		}
		// The copy lets custom stacks be removed without touching the group's own list. Non-custom
		// stacks keep their order.
		List<class_1799> stacks = new ArrayList<>(RalriLioMod.RALRILIO_ITEM_GROUP.method_47313());
		java.util.Iterator<class_1799> iterator = stacks.iterator();
		while (iterator.hasNext()) {
			if (CustomItemStacks.isCustomItem(iterator.next())) {
				iterator.remove();
			}
		}
		// Custom stacks are appended in listItemIds order, and stacks that report method_7960 are
		// dropped. For example, group [A, oldCustom, B] with ids x and y, where y builds an empty
		// stack, becomes [A, B, x].
		for (String id : CustomItemManager.listItemIds()) {
			class_1799 stack = CustomItemManager.createStack(id);
			if (!stack.method_7960()) {
				stacks.add(stack);
			}
		}
		// Clears the list and refills it rather than assigning a new one, so any holder of the
		// same list sees the new contents.
		this.field_2797.field_2897.clear();
		this.field_2797.field_2897.addAll(stacks);
		// field_2890 and method_2473 are both reset to 0 after the list changes.
		this.field_2890 = 0.0f;
		this.field_2797.method_2473(0.0f);
	}

	@Unique
	private static void ralrilio$openCustomItemsFolder(class_310 client) {
		Path root = CustomItemManager.resolveRootPath(client);
		if (root == null) {
			return;
		}
		// createDirectories also succeeds when the folder already exists. Any failure is logged
		// and the open step is skipped.
		try {
			Files.createDirectories(root);
		} catch (Exception ex) {
			RalriLioMod.LOGGER.warn("Failed to create custom_items folder {}", root, ex);
			return;
		}
		if (ralrilio$openPath(root)) {
			return;
		}
		// Reached only when both the desktop open and the OS command fail.
		RalriLioMod.LOGGER.warn("Failed to open custom_items folder {}", root.toAbsolutePath());
	}

	@Unique
	private static boolean ralrilio$openPath(Path target) {
		if (target == null) {
			return false;
		}
		try {
			// An unsupported desktop or a thrown exception both fall through to the OS command.
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(target.toFile());
				return true;
			}
		} catch (Exception ignored) {
			// Fallback handled below.
		}

		// The os.name match picks the command: "win" runs explorer.exe, "mac" runs open, and
		// anything else, including a missing property, runs xdg-open.
		String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		java.util.List<String> command;
		if (osName.contains("win")) {
			command = java.util.List.of("explorer.exe", target.toAbsolutePath().toString());
		} else if (osName.contains("mac")) {
			command = java.util.List.of("open", target.toAbsolutePath().toString());
		} else {
			command = java.util.List.of("xdg-open", target.toAbsolutePath().toString());
		}

		try {
			new ProcessBuilder(command).start();
			// True means only that the process started, not that a folder window appeared.
			return true;
		} catch (Exception ex) {
			RalriLioMod.LOGGER.warn("Failed to open custom_items folder with command {}", command, ex);
			return false;
		}
	}
}
