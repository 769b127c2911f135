/*
 * Draws a one-line text overlay describing the last custom model handed to updateLastRendered,
 * showing its id, bone count, cube count and bounds. register hooks renderOverlay into the Fabric
 * HUD render event. Nothing is drawn unless debug is enabled in CustomModelRegistry and a model
 * and client.field_1772 are present.
 */
package com.ralrilio.client.custommodel;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class CustomModelDebugHud {
	/**
	 * Holds only the most recent model passed in; each call to updateLastRendered replaces it.
	 */
	private static LoadedCustomModel lastRendered;

	private CustomModelDebugHud() {
	}

	public static void register() {
		HudRenderCallback.EVENT.register(CustomModelDebugHud::renderOverlay);
	}

	public static void updateLastRendered(LoadedCustomModel model) {
		lastRendered = model;
	}

	private static void renderOverlay(class_332 drawContext, class_9779 tickCounter) {
		if (!CustomModelRegistry.isDebugEnabled()) {
			return;
		}
		LoadedCustomModel model = lastRendered;
		if (model == null) {
			return;
		}
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1772 == null) {
			return;
		}
		String bounds = formatBounds(model.bounds());
		String line = "CustomModel: " + model.id()
				+ " bones=" + model.boneCount()
				+ " cubes=" + model.cubeCount()
				+ " bounds=" + bounds;
		drawContext.method_25303(client.field_1772, line, 8, 20, 0xFF55FF55);
	}

	/**
	 * Prints the six class_238 fields with two decimals, in the same order CustomModelCache logs
	 * them with three.
	 */
	private static String formatBounds(class_238 box) {
		if (box == null) {
			return "null";
		}
		return String.format(Locale.ROOT, "[%.2f, %.2f, %.2f -> %.2f, %.2f, %.2f]",
				box.field_1323, box.field_1322, box.field_1321, box.field_1320, box.field_1325, box.field_1324);
	}
}
