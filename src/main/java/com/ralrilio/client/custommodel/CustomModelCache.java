/*
 * Keeps one baked model per pair of geometry and texture paths and reloads it when either file's
 * modification time changes. getOrLoad normalises the paths, compares the stored times, and on a
 * miss loads through CustomModelAssetLoader and bakes with BakedCustomModel.bake. Failures are
 * stored too, so an unchanged broken pair returns null without another load attempt. Every public
 * method is synchronized on the class, which guards the shared map.
 */
package com.ralrilio.client.custommodel;

import com.ralrilio.RalriLioMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_238;
import net.minecraft.class_310;

public final class CustomModelCache {
	/**
	 * This is a plain HashMap, so it must only be touched inside the synchronized methods.
	 */
	private static final Map<PathPair, CacheEntry> CACHE = new HashMap<>();

	private CustomModelCache() {
	}

	public static synchronized BakedCustomModel getOrLoad(String geoPath, String texturePath) {
		Path geo = resolvePath(geoPath);
		Path texture = resolvePath(texturePath);
		if (geo == null || texture == null) {
			return null;
		}
		return getOrLoad(geo, texture);
	}

	public static synchronized BakedCustomModel getOrLoad(Path geoPath, Path texturePath) {
		if (geoPath == null || texturePath == null) {
			return null;
		}
		// Normalising makes "a/../b.json" and "b.json" map to the same cache key.
		Path geo = geoPath.toAbsolutePath().normalize();
		Path texture = texturePath.toAbsolutePath().normalize();
		long geoModified = lastModified(geo);
		long textureModified = lastModified(texture);
		PathPair key = new PathPair(geo, texture);
		CacheEntry cached = CACHE.get(key);
		// A stored failure also matches here, so this returns its null model until one of the
		// files changes. For example, when the geometry time moves from 1000 to 2000 the entry no
		// longer matches and the pair is loaded again.
		if (cached != null && cached.matches(geoModified, textureModified)) {
			return cached.model;
		}
		try {
			CustomModelAssetLoader.LoadedAssets assets = CustomModelAssetLoader.load(geo, texture);
			BakedCustomModel baked = BakedCustomModel.bake(assets.definition(), assets.geoPath(), assets.texturePath(), assets.textureId());
			CacheEntry entry = new CacheEntry(assets.geoLastModified(), assets.textureLastModified(), baked);
			CACHE.put(key, entry);
			logModelBuilt(baked);
			return baked;
		} catch (Exception ex) {
			// The warning is logged only when there is no earlier failure entry, so repeated
			// failures do not flood the log.
			if (cached == null || cached.lastError == null) {
				RalriLioMod.LOGGER.warn("Custom model load failed for {} / {}: {}", geo, texture, ex.getMessage());
			}
			// The times read before the attempt are stored with the null model. Those are the
			// times the next call compares against.
			CacheEntry entry = new CacheEntry(geoModified, textureModified, null);
			entry.lastError = ex.getMessage();
			CACHE.put(key, entry);
			return null;
		}
	}

	public static synchronized void clear() {
		CACHE.clear();
		CustomModelTextureLoader.clear();
	}

	private static void logModelBuilt(BakedCustomModel model) {
		if (model == null) {
			return;
		}
		class_238 b = model.bounds();
		String bounds = b != null
				? String.format(Locale.ROOT, "[%.3f, %.3f, %.3f] -> [%.3f, %.3f, %.3f]",
				b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324)
				: "none";
		RalriLioMod.LOGGER.info(
				"BakedCustomModel built id={} bones={} cubes={} quads={} bounds={}",
				model.id(), model.boneCount(), model.cubeCount(), model.quadCount(), bounds
		);
	}

	private static Path resolvePath(String path) {
		if (path == null || path.isBlank()) {
			return null;
		}
		// A relative path is resolved against the directory in client.field_1697 when that is
		// available. Otherwise toAbsolutePath resolves it against the working directory.
		Path resolved = Paths.get(path);
		if (!resolved.isAbsolute()) {
			class_310 client = class_310.method_1551();
			if (client != null && client.field_1697 != null) {
				resolved = client.field_1697.toPath().resolve(resolved);
			}
		}
		return resolved.toAbsolutePath().normalize();
	}

	private static long lastModified(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (Exception ex) {
			return -1L;
		}
	}

	private record PathPair(Path geoPath, Path texturePath) {
	}

	private static final class CacheEntry {
		private final long geoModified;
		private final long textureModified;
		private final BakedCustomModel model;
		private String lastError;

		private CacheEntry(long geoModified, long textureModified, BakedCustomModel model) {
			this.geoModified = geoModified;
			this.textureModified = textureModified;
			this.model = model;
		}

		private boolean matches(long geoModified, long textureModified) {
			return this.geoModified == geoModified && this.textureModified == textureModified;
		}
	}
}
