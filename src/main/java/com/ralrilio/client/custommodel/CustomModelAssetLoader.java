/*
 * Loads one custom model from a geometry JSON file and a texture file, both given as file system
 * paths. load checks that both files exist, then hands the JSON to CustomModelParser and the
 * texture to CustomModelTextureLoader. It returns the results in a LoadedAssets record together
 * with each file's modification time.
 */
package com.ralrilio.client.custommodel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2960;

public final class CustomModelAssetLoader {

	private CustomModelAssetLoader() {
	}

	/**
	 * Both paths are checked before any parsing, so a missing texture fails fast without the JSON
	 * being parsed. Each failure is an IOException whose message CustomModelCache logs.
	 */
	public static LoadedAssets load(Path geoPath, Path texturePath) throws IOException {
		if (geoPath == null) {
			throw new IOException("Custom model JSON path is null.");
		}
		if (!Files.exists(geoPath)) {
			throw new IOException("Custom model JSON not found: " + geoPath);
		}
		if (texturePath == null) {
			throw new IOException("Custom model texture path is null.");
		}
		if (!Files.exists(texturePath)) {
			throw new IOException("Custom model texture not found: " + texturePath);
		}

		CustomModelDefinition definition = CustomModelParser.parse(geoPath);
		class_2960 textureId = CustomModelTextureLoader.loadTexture(texturePath);
		// Times are read after loading. A file whose time cannot be read reports -1.
		long geoModified = lastModified(geoPath);
		long textureModified = lastModified(texturePath);
		return new LoadedAssets(geoPath, texturePath, geoModified, textureModified, definition, textureId);
	}

	private static long lastModified(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (Exception ex) {
			return -1L;
		}
	}

	public record LoadedAssets(
			Path geoPath,
			Path texturePath,
			long geoLastModified,
			long textureLastModified,
			CustomModelDefinition definition,
			class_2960 textureId
	) {
	}
}
