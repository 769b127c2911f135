/*
 * Lists bundled official skin PNGs for the slim and wide arm models. Both public methods pass a
 * fixed folder to listByPrefix. That method queries method_1478().method_14488, filters the
 * entries and returns a new list sorted case-insensitively.
 */
package com.ralrilio.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

public final class BundledSkinCatalog {
	private static final String OFFICIAL_SKIN_SLIM_PREFIX = "textures/official_skins/slim";
	private static final String OFFICIAL_SKIN_WIDE_PREFIX = "textures/official_skins/wide";

	private BundledSkinCatalog() {
	}

	public static List<class_2960> listBundledOfficialSlimSkins(class_310 client) {
		return listByPrefix(client, OFFICIAL_SKIN_SLIM_PREFIX);
	}

	public static List<class_2960> listBundledOfficialWideSkins(class_310 client) {
		return listByPrefix(client, OFFICIAL_SKIN_WIDE_PREFIX);
	}

	/**
	 * Matching requires prefix plus "/", so a sibling folder whose name only starts with the
	 * prefix, such as "slim2", is excluded.
	 */
	private static List<class_2960> listByPrefix(class_310 client, String prefix) {
		List<class_2960> results = new ArrayList<class_2960>();
		// A null client, a null method_1478 result, or a null or blank prefix each yields an empty
		// list.
		if (client == null || client.method_1478() == null || prefix == null || prefix.isBlank()) {
			return results;
		}
		// Only PNG textures shipped in this mod's namespace under the given folder
		Map<class_2960, class_3298> matches = client.method_1478().method_14488(
			prefix,
			id -> id != null
				&& "ralrilio".equals(id.method_12836())
				&& id.method_12832().startsWith(prefix + "/")
				&& id.method_12832().endsWith(".png")
		);
		if (matches.isEmpty()) {
			return results;
		}
		results.addAll(matches.keySet());
		// Case-insensitive string order puts "Alex.png" before "bob.png".
		results.sort(Comparator.comparing(class_2960::toString, String.CASE_INSENSITIVE_ORDER));
		return results;
	}
}
