/*
 * Returns the sorted locations of bundled official cloak PNGs: it asks
 * client.method_1478().method_14488 for everything under the cloak folder and keeps only
 * "ralrilio" entries ending in ".png".
 */
package com.ralrilio.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

public final class BundledCloakCatalog {
	private static final String OFFICIAL_CLOAK_PREFIX = "textures/cloaks/official";

	private BundledCloakCatalog() {
	}

	public static List<class_2960> listBundledOfficialCloaks(class_310 client) {
		List<class_2960> results = new ArrayList<class_2960>();
		// A null client or null method_1478 result gives an empty mutable list instead of an
		// exception.
		if (client == null || client.method_1478() == null) {
			return results;
		}
		// Only PNG textures shipped in this mod's namespace under the cloak folder
		Map<class_2960, class_3298> matches = client.method_1478().method_14488(
			OFFICIAL_CLOAK_PREFIX,
			id -> id != null
				&& "ralrilio".equals(id.method_12836())
				&& id.method_12832().startsWith(OFFICIAL_CLOAK_PREFIX + "/")
				&& id.method_12832().endsWith(".png")
		);
		if (matches.isEmpty()) {
			return results;
		}
		results.addAll(matches.keySet());
		// Ordering compares toString ignoring case, so "B.png" sorts after "a.png".
		results.sort(Comparator.comparing(class_2960::toString, String.CASE_INSENSITIVE_ORDER));
		return results;
	}
}
