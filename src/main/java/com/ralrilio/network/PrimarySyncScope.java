/*
 * Enumerates sync scopes, each pairing a lowercase lookup id with a label and a message name;
 * fromId turns free text into a scope and never returns null.
 */
package com.ralrilio.network;

import java.util.Locale;

public enum PrimarySyncScope {
	/**
	 * ALL is the only scope whose message name differs from its id.
	 */
	ALL("all", "Sync to Primary", "full"),
	INVENTORY("inventory", "Sync Inventory", "inventory"),
	ANIMATION("animation", "Sync Animation", "animation"),
	ROTATION("rotation", "Sync Rotation", "rotation"),
	SKIN("skin", "Sync Skin", "skin");

	private final String id;
	private final String label;
	private final String messageName;

	PrimarySyncScope(String id, String label, String messageName) {
		this.id = id;
		this.label = label;
		this.messageName = messageName;
	}

	public String id() {
		return id;
	}

	public String label() {
		return label;
	}

	public String messageName() {
		return messageName;
	}

	public static PrimarySyncScope fromId(String value) {
		if (value == null || value.isBlank()) {
			return ALL;
		}
		// The root locale keeps lowercasing independent of the default locale, so " Skin " becomes
		// "skin" and matches SKIN; unknown text falls through to ALL.
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		for (PrimarySyncScope scope : values()) {
			if (scope.id.equals(normalized)) {
				return scope;
			}
		}
		return ALL;
	}
}
