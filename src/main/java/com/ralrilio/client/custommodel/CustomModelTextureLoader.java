/*
 * Registers PNG files from disk as client textures and caches the generated id per normalized
 * absolute path together with the file's modification time. A repeated call returns the cached id
 * unless the time changed, in which case the image is read again and registered under the same id,
 * so callers holding the id see the new image. clear releases every registered texture from the
 * texture manager and empties the cache.
 */
package com.ralrilio.client.custommodel;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.FileBackedAssetIds;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CustomModelTextureLoader {
	private static final String TEXTURE_PREFIX = "custom_model/";
	private static final Map<Path, LoadedTexture> LOADED = new HashMap<>();

	private CustomModelTextureLoader() {}

	/**
	 * Returns null for a null or missing path, or when reading or registering fails. After a
	 * failed reload the old cache entry stays in place with its old time, so the next call tries
	 * again.
	 */
	public static class_2960 loadTexture(Path pngPath) {
		if (pngPath == null) return null;
		Path normalized = pngPath.toAbsolutePath().normalize();
		if (!Files.exists(normalized)) return null;

		// An unreadable time is -1, and a cached -1 then matches it, so such a file is not
		// reloaded.
		long modified = lastModified(normalized);
		LoadedTexture cached = LOADED.get(normalized);
		if (cached != null && cached.lastModified == modified) return cached.id;

		class_2960 id = cached != null ? cached.id : buildIdentifier(normalized);
		if (!loadTexture(id, normalized)) return null;

		LOADED.put(normalized, new LoadedTexture(id, modified));
		return id;
	}

	/**
	 * When no client instance exists, entries are dropped without releasing their textures from
	 * the texture manager.
	 */
	public static void clear() {
		if (LOADED.isEmpty()) return;
		class_310 client = class_310.method_1551();
		if (client != null) {
			class_1060 textureManager = client.method_1531();
			for (LoadedTexture texture : LOADED.values()) {
				if (texture != null && texture.id != null) {
					textureManager.method_4615(texture.id);
				}
			}
		}
		LOADED.clear();
	}

	private static boolean loadTexture(class_2960 id, Path pngPath) {
		if (id == null || pngPath == null) return false;
		class_310 client = class_310.method_1551();
		if (client == null) return false;
		// The decoded image is wrapped in a texture and registered under id. Registering an id
		// that is already in use is how a changed file replaces its earlier texture.
		try (InputStream stream = Files.newInputStream(pngPath)) {
			class_1011 image = class_1011.method_4309(stream);
			class_1043 texture = new class_1043(() -> "NPC studio custom model " + id, image);
			client.method_1531().method_4616(id, texture);
			return true;
		} catch (Exception ex) {
			RalriLioMod.LOGGER.warn("Failed to load custom model texture {}", pngPath, ex);
			return false;
		}
	}

	/**
	 * Builds "custom_model/<sanitized file name>_<hex hash of the absolute path>", so files with
	 * the same name in different folders get different ids. The hash-only
	 * "custom_model/model_<hash>" path is passed as the alternative for when the name-based path
	 * is not used.
	 */
	private static class_2960 buildIdentifier(Path path) {
		String fileName = path.getFileName() != null ? path.getFileName().toString() : "model";
		String sanitized = FileBackedAssetIds.sanitizeTextureFileName(fileName);
		String hash = Integer.toHexString(path.toAbsolutePath().toString().hashCode());
		String idPath = TEXTURE_PREFIX + sanitized + "_" + hash;
		return FileBackedAssetIds.identifierOrFallback(
			"ralrilio",
			idPath,
			TEXTURE_PREFIX + "model_" + hash);
	}

	private static long lastModified(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (Exception ex) {
			return -1L;
		}
	}

	private record LoadedTexture(class_2960 id, long lastModified) {}
}
