/*
 * Loads keyframed bone animations from JSON files and samples them as per-bone transforms.
 * parseFiles reads each file's "animations" object and turns every bone's position, rotation and
 * scale entries into time-sorted keyframe tracks. It unwraps large rotation jumps, then builds an
 * immutable library indexed by clip name. Callers look clips up by exact or case-insensitive name
 * and call sampleFrame, which clamps the time to the clip length and asks each BoneTrack for an
 * interpolated TransformF. Values that cannot be read as plain numbers, such as expressions, are
 * dropped rather than evaluated.
 */
package com.ralrilio.client.custom.importer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformF;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public final class ImportedAnimationLibrary {
	private final String modelId;
	private final List<AnimationClip> clips;
	/**
	 * Index from clip name to clip. Blank-named clips are left out, and when two clips share a
	 * name the later one replaces the earlier here while clips still lists both.
	 */
	private final Map<String, AnimationClip> byName;

	public ImportedAnimationLibrary(String modelId, List<AnimationClip> clips) {
		this.modelId = modelId != null ? modelId : "";
		List<AnimationClip> safe = clips == null ? List.of() : List.copyOf(clips);
		this.clips = safe;
		Map<String, AnimationClip> index = new LinkedHashMap<>();
		for (AnimationClip clip : safe) {
			if (clip != null && clip.name() != null && !clip.name().isBlank()) {
				index.put(clip.name(), clip);
			}
		}
		this.byName = Collections.unmodifiableMap(index);
	}

	public static ImportedAnimationLibrary empty(String modelId) {
		return new ImportedAnimationLibrary(modelId, List.of());
	}

	public String modelId() {
		return modelId;
	}

	public List<AnimationClip> clips() {
		return clips;
	}

	/**
	 * Returns a fresh list on each call, sorted case-insensitively, so callers may modify it
	 * without affecting the index.
	 */
	public List<String> clipNames() {
		List<String> names = new ArrayList<>(byName.keySet());
		names.sort(String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/**
	 * An exact match wins first. Otherwise the first name in insertion order that matches ignoring
	 * case is returned, so "walk" finds "Walk" unless a clip named "walk" exists.
	 */
	public AnimationClip getClip(String name) {
		if (name == null || name.isBlank()) {
			return null;
		}
		AnimationClip direct = byName.get(name);
		if (direct != null) {
			return direct;
		}
		for (Map.Entry<String, AnimationClip> entry : byName.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Returns an empty map for an unknown or boneless clip; otherwise it returns one transform per
	 * named bone, in the clip's bone order.
	 */
	public Map<String, TransformF> sampleFrame(String clipName, float timeSec) {
		AnimationClip clip = getClip(clipName);
		if (clip == null || clip.bones() == null || clip.bones().isEmpty()) {
			return Map.of();
		}

		// A missing or non-positive length disables clamping. With length 2, a time of 3.5 samples
		// at 2 and -1 samples at 0; there is no looping.
		float length = clip.lengthSec() > 0f ? clip.lengthSec() : 0f;
		float t = timeSec;
		if (length > 0f) {
			t = Math.max(0f, Math.min(length, timeSec));
		}

		Map<String, TransformF> sampled = new LinkedHashMap<>();
		for (Map.Entry<String, BoneTrack> entry : clip.bones().entrySet()) {
			String boneName = entry.getKey();
			BoneTrack track = entry.getValue();
			if (boneName == null || boneName.isBlank() || track == null) {
				continue;
			}
			sampled.put(boneName, track.sample(t));
		}
		return sampled;
	}

	/**
	 * Lists every clip, duplicates included, with its bone names sorted case-insensitively.
	 */
	public List<AnimationClipMeta> metadata() {
		List<AnimationClipMeta> result = new ArrayList<>();
		for (AnimationClip clip : clips) {
			if (clip == null) {
				continue;
			}
			List<String> bones = clip.bones() == null ? new ArrayList<>() : new ArrayList<>(clip.bones().keySet());
			bones.sort(String.CASE_INSENSITIVE_ORDER);
			result.add(new AnimationClipMeta(clip.name(), clip.lengthSec(), bones));
		}
		return result;
	}

	/**
	 * Files are read in the given order and clips are keyed by name, so a clip repeated in a later
	 * file replaces the earlier one. If a file fails partway, the clips already taken from it are
	 * kept, the error is logged, and the next file is read.
	 */
	public static ImportedAnimationLibrary parseFiles(String modelId, List<Path> animationFiles, Logger logger) {
		if (animationFiles == null || animationFiles.isEmpty()) {
			return empty(modelId);
		}

		Map<String, AnimationClip> clips = new LinkedHashMap<>();
		for (Path file : animationFiles) {
			if (file == null || !Files.isRegularFile(file)) {
				continue;
			}
			try {
				String json = Files.readString(file);
				JsonElement parsed = JsonParser.parseString(json);
				if (!parsed.isJsonObject()) {
					continue;
				}
				JsonObject root = parsed.getAsJsonObject();
				JsonObject animations = getObject(root, "animations");
				if (animations == null) {
					continue;
				}

				for (Map.Entry<String, JsonElement> clipEntry : animations.entrySet()) {
					if (!clipEntry.getValue().isJsonObject()) {
						continue;
					}
					String clipName = clipEntry.getKey();
					JsonObject clipObj = clipEntry.getValue().getAsJsonObject();

					// A missing or non-numeric length becomes 0, which later makes sampleFrame
					// skip clamping.
					float lengthSec = getFloat(clipObj, "animation_length", 0f);
					JsonObject bonesObj = getObject(clipObj, "bones");
					Map<String, BoneTrack> boneTracks = new LinkedHashMap<>();
					if (bonesObj != null) {
						for (Map.Entry<String, JsonElement> boneEntry : bonesObj.entrySet()) {
							if (!boneEntry.getValue().isJsonObject()) {
								continue;
							}
							JsonObject boneObj = boneEntry.getValue().getAsJsonObject();
							ChannelTrack position = parseChannelTrack(boneObj.get("position"));
							ChannelTrack rotation = normalizeRotationTrack(parseChannelTrack(boneObj.get("rotation")));
							ChannelTrack scale = parseChannelTrack(boneObj.get("scale"));
							// A bone with no readable channel is dropped rather than stored as an
							// all-default track.
							if (position == null && rotation == null && scale == null) {
								continue;
							}
							boneTracks.put(boneEntry.getKey(), new BoneTrack(position, rotation, scale));
						}
					}

					if (clipName == null || clipName.isBlank()) {
						continue;
					}
					clips.put(clipName, new AnimationClip(clipName, lengthSec, Collections.unmodifiableMap(boneTracks)));
				}
			} catch (Exception ex) {
				if (logger != null) {
					logger.warn("Failed to parse animation file {}", file, ex);
				}
			}
		}

		List<AnimationClip> clipList = new ArrayList<>(clips.values());
		// The final order is case-insensitive by name, independent of file order.
		clipList.sort(Comparator.comparing(AnimationClip::name, String.CASE_INSENSITIVE_ORDER));
		return new ImportedAnimationLibrary(modelId, clipList);
	}

	/**
	 * A bare array becomes a single keyframe at time 0. An object is first read as one pose, and
	 * only then are its keys treated as times in seconds. Keys that are not numbers and values
	 * that are not vectors are skipped, and null is returned when nothing usable remains.
	 */
	private static ChannelTrack parseChannelTrack(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}

		List<Keyframe> keyframes = new ArrayList<>();
		if (element.isJsonArray()) {
			Float3 vec = parseVec(element);
			if (vec != null) {
				keyframes.add(new Keyframe(0f, vec));
			}
		} else if (element.isJsonObject()) {
			JsonObject object = element.getAsJsonObject();
			// A channel object may hold the pose directly (vector/post/value/x,y,z).
			// Try that pose payload before treating object keys as timestamps.
			Float3 direct = parseVec(object);
			if (direct != null) {
				keyframes.add(new Keyframe(0f, direct));
			} else {
				for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
					float time;
					try {
						time = Float.parseFloat(entry.getKey());
					} catch (Exception ignored) {
						continue;
					}
					Float3 vec = parseVec(entry.getValue());
					if (vec != null) {
						// Negative times are pulled to 0, so they collapse onto the start of the
						// track.
						keyframes.add(new Keyframe(Math.max(0f, time), vec));
					}
				}
			}
		}

		if (keyframes.isEmpty()) {
			return null;
		}
		// The sort is stable, so keyframes with equal times keep their file order.
		keyframes.sort(Comparator.comparing(Keyframe::timeSec));
		return new ChannelTrack(List.copyOf(keyframes));
	}

	/**
	 * Tracks with fewer than two keyframes have nothing to unwrap. Each axis is unwrapped on its
	 * own, using the gap to the previous keyframe.
	 */
	private static ChannelTrack normalizeRotationTrack(ChannelTrack track) {
		if (track == null || track.keyframes() == null || track.keyframes().size() < 2) {
			return track;
		}

		List<Keyframe> source = track.keyframes();
		List<Keyframe> normalized = new ArrayList<>(source.size());
		Keyframe first = source.get(0);
		normalized.add(first);
		AxisUnwrap x = new AxisUnwrap(first.value().x());
		AxisUnwrap y = new AxisUnwrap(first.value().y());
		AxisUnwrap z = new AxisUnwrap(first.value().z());

		for (int i = 1; i < source.size(); i++) {
			Keyframe current = source.get(i);
			float dt = Math.max(0f, current.timeSec() - source.get(i - 1).timeSec());
			Float3 value = current.value();
			Float3 adjusted = new Float3(
					x.adjust(value.x(), dt),
					y.adjust(value.y(), dt),
					z.adjust(value.z(), dt));
			normalized.add(new Keyframe(current.timeSec(), adjusted));
		}
		return new ChannelTrack(List.copyOf(normalized));
	}

	/**
	 * Tracks one rotation axis across keyframes. offset is the whole-turn correction applied to
	 * every later raw value, and previous is the last adjusted value.
	 */
	private static final class AxisUnwrap {
		private static final float SHORT_RESET_SECONDS = (1f / 12f);
		private static final float RESET_DELTA_DEGREES = 720f;
		private static final float EPSILON = 0.0001f;

		private float offset;
		private float previous;

		private AxisUnwrap(float first) {
			this.previous = first;
		}

		/**
		 * With previous 10, raw 730 and dt 0.05, the nearest equivalent is 10. The jump is treated
		 * as a reset, offset becomes -720, and 10 is returned; later raw values on this axis also
		 * get -720.
		 */
		private float adjust(float raw, float dt) {
			float current = raw + offset;
			float delta = current - previous;
			float nearest = nearestEquivalent(current, previous);
			float nearestDelta = nearest - previous;

			if (isLikelyAuthoredReset(delta, nearestDelta, dt)) {
				offset += nearest - current;
				current = nearest;
				delta = nearestDelta;
			}

			previous = current;
			return current;
		}

		/**
		 * All three must hold. The gap is at most 1/12 s, the raw jump is at least 720 degrees,
		 * and the nearest-equivalent jump is under a quarter of the raw one. A 720-degree spin
		 * over a full second is therefore kept as authored.
		 */
		private static boolean isLikelyAuthoredReset(float rawDelta, float nearestDelta, float dt) {
			return dt <= SHORT_RESET_SECONDS
					&& Math.abs(rawDelta) >= RESET_DELTA_DEGREES
					&& Math.abs(nearestDelta) + EPSILON < Math.abs(rawDelta) * 0.25f;
		}

		/**
		 * Shifts value by whole turns to lie within about 180 degrees of target; for example,
		 * value 730 and target 10 give 730 - 2*360 = 10.
		 */
		private static float nearestEquivalent(float value, float target) {
			return value + Math.round((target - value) / 360f) * 360f;
		}
	}

	/**
	 * Each wrapper key ("vector", then "post", then "value") is unwrapped recursively and used
	 * only if it yields a vector; otherwise the next form is tried, ending with separate x, y and
	 * z fields.
	 */
	private static Float3 parseVec(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (element.isJsonArray()) {
			return parseVecArray(element.getAsJsonArray());
		}
		if (!element.isJsonObject()) {
			return null;
		}

		JsonObject object = element.getAsJsonObject();
		if (object.has("vector")) {
			Float3 fromVector = parseVec(object.get("vector"));
			if (fromVector != null) {
				return fromVector;
			}
		}
		if (object.has("post")) {
			Float3 fromPost = parseVec(object.get("post"));
			if (fromPost != null) {
				return fromPost;
			}
		}
		if (object.has("value")) {
			Float3 fromValue = parseVec(object.get("value"));
			if (fromValue != null) {
				return fromValue;
			}
		}

		if (object.has("x") && object.has("y") && object.has("z")) {
			Float x = parseFloat(object.get("x"));
			Float y = parseFloat(object.get("y"));
			Float z = parseFloat(object.get("z"));
			if (x != null && y != null && z != null) {
				return new Float3(x, y, z);
			}
		}
		return null;
	}

	/**
	 * Only the first three elements are read; shorter arrays and any non-numeric element give
	 * null.
	 */
	private static Float3 parseVecArray(JsonArray array) {
		if (array == null || array.size() < 3) {
			return null;
		}
		Float x = parseFloat(array.get(0));
		Float y = parseFloat(array.get(1));
		Float z = parseFloat(array.get(2));
		if (x == null || y == null || z == null) {
			return null;
		}
		return new Float3(x, y, z);
	}

	/**
	 * Numbers and numeric strings become floats. Blank strings, non-primitives and anything that
	 * fails to convert give null instead of throwing.
	 */
	private static Float parseFloat(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		try {
			if (!element.isJsonPrimitive()) {
				return null;
			}
			if (element.getAsJsonPrimitive().isString()) {
				String text = element.getAsString();
				if (text == null || text.isBlank()) {
					return null;
				}
				if (text.toLowerCase(Locale.ROOT).contains("query") || text.contains("(")) {
					// MoLang expressions are not evaluated.
					return null;
				}
				return Float.parseFloat(text);
			}
			return element.getAsFloat();
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Returns null unless the key exists and holds a JSON object.
	 */
	private static JsonObject getObject(JsonObject object, String key) {
		if (object == null || key == null || !object.has(key) || !object.get(key).isJsonObject()) {
			return null;
		}
		return object.getAsJsonObject(key);
	}

	/**
	 * Any value that cannot be read as a float, such as an object or array, yields the fallback.
	 */
	private static float getFloat(JsonObject object, String key, float fallback) {
		if (object == null || key == null || !object.has(key)) {
			return fallback;
		}
		try {
			return object.get(key).getAsFloat();
		} catch (Exception ignored) {
			return fallback;
		}
	}

	public record AnimationClip(String name, float lengthSec, Map<String, BoneTrack> bones) {
	}

	public record AnimationClipMeta(String name, float lengthSec, List<String> bones) {
	}

	public record ChannelTrack(List<Keyframe> keyframes) {
		/**
		 * Keyframes must be sorted by time, as parseChannelTrack leaves them. Times before the
		 * first or after the last keyframe hold the end values. Otherwise the first keyframe at or
		 * after the time is found. With keyframes 0 s at (0,0,0) and 1 s at (90,0,0), a time of
		 * 0.25 gives (22.5,0,0).
		 */
		public Float3 sample(float timeSec, Float3 defaultValue) {
			if (keyframes == null || keyframes.isEmpty()) {
				return defaultValue;
			}
			if (keyframes.size() == 1) {
				return keyframes.get(0).value();
			}

			Keyframe first = keyframes.get(0);
			if (timeSec <= first.timeSec()) {
				return first.value();
			}
			Keyframe last = keyframes.get(keyframes.size() - 1);
			if (timeSec >= last.timeSec()) {
				return last.value();
			}

			int i = 1;
			while (i < keyframes.size()) {
				Keyframe right = keyframes.get(i);
				if (timeSec <= right.timeSec()) {
					Keyframe left = keyframes.get(i - 1);
					float dt = right.timeSec() - left.timeSec();
					// Two keyframes at the same time would divide by zero, so the later one is
					// returned.
					if (dt <= 0.000001f) {
						return right.value();
					}
					float t = (timeSec - left.timeSec()) / dt;
					return lerp(left.value(), right.value(), t);
				}
				i++;
			}
			return last.value();
		}

		private static Float3 lerp(Float3 a, Float3 b, float t) {
			float clamped = Math.max(0f, Math.min(1f, t));
			return new Float3(
					a.x() + (b.x() - a.x()) * clamped,
					a.y() + (b.y() - a.y()) * clamped,
					a.z() + (b.z() - a.z()) * clamped);
		}
	}

	public record Keyframe(float timeSec, Float3 value) {
	}

	public record BoneTrack(ChannelTrack position, ChannelTrack rotation, ChannelTrack scale) {
		/**
		 * An absent or empty channel falls back to zero for position and rotation and to one for
		 * scale, giving a neutral transform.
		 */
		public TransformF sample(float timeSec) {
			Float3 pos = position != null ? position.sample(timeSec, Float3.ZERO) : Float3.ZERO;
			Float3 rot = rotation != null ? rotation.sample(timeSec, Float3.ZERO) : Float3.ZERO;
			Float3 scaleVec = scale != null ? scale.sample(timeSec, Float3.ONE) : Float3.ONE;
			return new TransformF(pos, rot, scaleVec);
		}
	}
}
