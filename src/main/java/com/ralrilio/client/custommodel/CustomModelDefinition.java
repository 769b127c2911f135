/*
 * Immutable description of a parsed custom model: its identifier, texture size, visible bounds and
 * bone tree. The constructor fills in defaults for missing values and copies the collections it is
 * given, so later changes to the caller's list or map do not reach this object.
 */
package com.ralrilio.client.custommodel;

import com.ralrilio.data.Float3;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CustomModelDefinition {
	private final String identifier;
	private final int textureWidth;
	private final int textureHeight;
	private final float visibleBoundsWidth;
	private final float visibleBoundsHeight;
	private final Float3 visibleBoundsOffset;
	private final List<CustomBoneDefinition> rootBones;
	private final Map<String, CustomBoneDefinition> boneMap;

	public CustomModelDefinition(String identifier, int textureWidth, int textureHeight,
			float visibleBoundsWidth, float visibleBoundsHeight, Float3 visibleBoundsOffset,
			List<CustomBoneDefinition> rootBones, Map<String, CustomBoneDefinition> boneMap) {
		this.identifier = identifier != null ? identifier : "";
		// A texture size of zero or below falls back to 64, so 0 becomes 64 and -5 becomes 64. The
		// visible bounds width and height below are kept as given, with no check.
		this.textureWidth = textureWidth > 0 ? textureWidth : 64;
		this.textureHeight = textureHeight > 0 ? textureHeight : 64;
		this.visibleBoundsWidth = visibleBoundsWidth;
		this.visibleBoundsHeight = visibleBoundsHeight;
		this.visibleBoundsOffset = visibleBoundsOffset != null ? visibleBoundsOffset : Float3.ZERO;
		// List.copyOf throws NullPointerException if any root bone is null. A null list becomes an
		// empty one.
		this.rootBones = rootBones != null ? List.copyOf(rootBones) : List.of();
		if (boneMap == null || boneMap.isEmpty()) {
			this.boneMap = Collections.emptyMap();
		} else {
			// The LinkedHashMap copy keeps the source map's iteration order, so bone lookups by
			// name iterate in the order they were supplied.
			this.boneMap = Collections.unmodifiableMap(new LinkedHashMap<>(boneMap));
		}
	}

	public String identifier() {
		return identifier;
	}

	public int textureWidth() {
		return textureWidth;
	}

	public int textureHeight() {
		return textureHeight;
	}

	public float visibleBoundsWidth() {
		return visibleBoundsWidth;
	}

	public float visibleBoundsHeight() {
		return visibleBoundsHeight;
	}

	public Float3 visibleBoundsOffset() {
		return visibleBoundsOffset;
	}

	public List<CustomBoneDefinition> rootBones() {
		return rootBones;
	}

	public Map<String, CustomBoneDefinition> boneMap() {
		return boneMap;
	}
}
