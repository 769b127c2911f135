/*
 * Identifies what a transform edits: the whole entity (GLOBAL, with an empty id) or a sub-part
 * named by id.
 */
package com.ralrilio.client.editor.transform;

public record TransformTarget(TargetType type, String id) {
	public enum TargetType {
		GLOBAL,
		POSE_PART,
		BONE,
		EQUIPMENT
	}

	public static final TransformTarget GLOBAL = new TransformTarget(TargetType.GLOBAL, "");

	public boolean isGlobal() {
		return type == TargetType.GLOBAL;
	}

	public boolean needsPlayerBaseInversion() {
		// True for every type except GLOBAL.
		return type == TargetType.POSE_PART || type == TargetType.BONE || type == TargetType.EQUIPMENT;
	}

	/**
	 * Fixed codes 0 to 3. Reordering them changes the bytes this method produces.
	 */
	public byte legacyTargetTypeByte() {
		return switch (type) {
			case GLOBAL -> 0;
			case POSE_PART -> 1;
			case BONE -> 2;
			case EQUIPMENT -> 3;
		};
	}
}
