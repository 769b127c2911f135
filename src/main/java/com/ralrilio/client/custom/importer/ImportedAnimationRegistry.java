/*
 * Keeps a process-wide map from model id to animation library, rebuilt from a folder tree on each
 * reload. reload clears the map and walks the subfolders. A folder that is not the root, is not
 * named "animations", and holds exactly one .geo.json or .bbmodel file becomes a model whose id is
 * its root-relative path. Its *.animation.json files, plus those in an "animations" subfolder,
 * feed that model. Animation files directly under the root then each become a model named after
 * the file, unless a folder model already took that id.
 */
package com.ralrilio.client.custom.importer;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.custom.CustomModelTextures;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ImportedAnimationRegistry {
	/**
	 * Guarded by the class lock, since every public method is synchronized. Insertion order
	 * follows the folder walk and decides which entry a case-insensitive lookup finds first.
	 */
	private static final Map<String, ImportedAnimationLibrary> LIBRARIES = new LinkedHashMap<>();
	/**
	 * Records whatever root was passed, even null or a non-directory.
	 */
	private static Path lastRoot;

	private ImportedAnimationRegistry() {
	}

	public static synchronized void reload(Path root) {
		LIBRARIES.clear();
		lastRoot = root;
		if (root == null || !Files.isDirectory(root)) {
			return;
		}
		try {
			// The walk uses the normalized absolute root because children are normalized the same
			// way, so the equals checks and relativize compare like with like.
			Path normalized = root.toAbsolutePath().normalize();
			loadModelFolderAnimations(normalized, normalized);
			loadFlatRootAnimations(root);
		} catch (Exception ex) {
			RalriLioMod.LOGGER.warn("Failed to reload imported animation registry from {}", root, ex);
		}
	}

	private static void loadModelFolderAnimations(Path root, Path folder) {
		if (root == null || folder == null || !Files.isDirectory(folder)) {
			return;
		}

		if (!folder.equals(root) && isReservedFolder(folder)) {
			return;
		}

		// Recursion continues below a model folder, so both "mobs" and "mobs/knight" can be
		// models. For example, root/mobs/knight/knight.geo.json gives the id "mobs/knight".
		if (!folder.equals(root) && isModelFolder(folder)) {
			String modelId = toRelativeModelId(root, folder);
			if (!modelId.isBlank()) {
				List<Path> files = listAnimationFiles(folder);
				ImportedAnimationLibrary library = ImportedAnimationLibrary.parseFiles(modelId, files, RalriLioMod.LOGGER);
				// Libraries with no clips are not stored, which leaves the id free for a flat root
				// file.
				if (!library.clips().isEmpty()) {
					LIBRARIES.put(modelId, library);
				}
			}
		}

		for (Path child : listFolders(folder)) {
			loadModelFolderAnimations(root, child.toAbsolutePath().normalize());
		}
	}

	private static void loadFlatRootAnimations(Path root) {
		// This also picks up files in the root's own "animations" folder.
		List<Path> files = listAnimationFiles(root);
		if (files.isEmpty()) {
			return;
		}
		for (Path file : files) {
			if (!Files.isRegularFile(file) || file.getFileName() == null) {
				continue;
			}
			String modelId = stripAnimationExtension(file.getFileName().toString());
			if (modelId.isBlank()) {
				continue;
			}
			ImportedAnimationLibrary library = ImportedAnimationLibrary.parseFiles(modelId, List.of(file), RalriLioMod.LOGGER);
			if (!library.clips().isEmpty()) {
				// Folder models take precedence over flat files. Among flat files with the same
				// stem, the first in sorted path order wins.
				LIBRARIES.putIfAbsent(modelId, library);
			}
		}
	}

	/**
	 * Only direct children are scanned, not deeper folders. The case-insensitive sort by full path
	 * fixes the file order passed to parseFiles, and so which file wins when clip names repeat.
	 */
	private static List<Path> listAnimationFiles(Path folder) {
		if (folder == null || !Files.isDirectory(folder)) {
			return List.of();
		}
		List<Path> files = new ArrayList<>();
		collectAnimationFiles(folder, files);
		Path legacyFolder = folder.resolve("animations");
		if (Files.isDirectory(legacyFolder)) {
			collectAnimationFiles(legacyFolder, files);
		}
		files.sort((left, right) -> left.toString().compareToIgnoreCase(right.toString()));
		return files;
	}

	private static List<Path> listFolders(Path folder) {
		if (folder == null || !Files.isDirectory(folder)) {
			return List.of();
		}
		List<Path> folders = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
			for (Path path : stream) {
				if (Files.isDirectory(path) && !isReservedFolder(path)) {
					folders.add(path);
				}
			}
		} catch (Exception ex) {
			RalriLioMod.LOGGER.warn("Failed to list custom model animation folders in {}", folder, ex);
		}
		folders.sort(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
		return folders;
	}

	/**
	 * Folders with zero or several model sources are not models but are still searched for nested
	 * models.
	 */
	private static boolean isModelFolder(Path folder) {
		return countModelSources(folder) == 1;
	}

	private static int countModelSources(Path folder) {
		if (folder == null || !Files.isDirectory(folder)) {
			return 0;
		}
		int count = 0;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
			for (Path path : stream) {
				if (!Files.isRegularFile(path) || path.getFileName() == null) {
					continue;
				}
				String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
				if (name.endsWith(".geo.json") || name.endsWith(".bbmodel")) {
					count++;
				}
			}
		} catch (Exception ex) {
			RalriLioMod.LOGGER.warn("Failed to inspect custom model animation folder {}", folder, ex);
		}
		return count;
	}

	private static boolean isReservedFolder(Path folder) {
		if (folder == null || folder.getFileName() == null) {
			return false;
		}
		return "animations".equalsIgnoreCase(folder.getFileName().toString());
	}

	/**
	 * Uses the root-relative path with forward slashes and falls back to the folder name when
	 * relativizing fails or gives an empty path.
	 */
	private static String toRelativeModelId(Path root, Path folder) {
		if (folder == null) {
			return "";
		}
		if (root != null) {
			try {
				Path relative = root.toAbsolutePath().normalize().relativize(folder.toAbsolutePath().normalize());
				String value = relative.toString().replace('\\', '/');
				if (!value.isBlank()) {
					return value;
				}
			} catch (Exception ignored) {
			}
		}
		return folder.getFileName() != null ? folder.getFileName().toString() : folder.toString();
	}

	private static void collectAnimationFiles(Path folder, List<Path> files) {
		if (folder == null || files == null || !Files.isDirectory(folder)) {
			return;
		}
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.animation.json")) {
			for (Path file : stream) {
				if (Files.isRegularFile(file)) {
					files.add(file);
				}
			}
		} catch (Exception ex) {
			RalriLioMod.LOGGER.warn("Failed to load custom model animations from {}", folder, ex);
		}
	}

	/**
	 * Matching runs in three passes: exact id, then ignoring case, then ids compared
	 * case-insensitively after both pass through CustomModelTextures.sanitizeModelId. Each pass
	 * returns the first match in insertion order.
	 */
	public static synchronized ImportedAnimationLibrary get(String modelId) {
		if (modelId == null || modelId.isBlank()) {
			return null;
		}
		ImportedAnimationLibrary direct = LIBRARIES.get(modelId);
		if (direct != null) {
			return direct;
		}
		for (Map.Entry<String, ImportedAnimationLibrary> entry : LIBRARIES.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(modelId)) {
				return entry.getValue();
			}
		}
		String sanitized = CustomModelTextures.sanitizeModelId(modelId);
		for (Map.Entry<String, ImportedAnimationLibrary> entry : LIBRARIES.entrySet()) {
			if (CustomModelTextures.sanitizeModelId(entry.getKey()).equalsIgnoreCase(sanitized)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public static synchronized List<String> clipNames(String modelId) {
		ImportedAnimationLibrary library = get(modelId);
		return library != null ? library.clipNames() : List.of();
	}

	public static synchronized Path getLastRoot() {
		return lastRoot;
	}

	/**
	 * The suffix is matched ignoring case, so "Knight.Animation.json" gives "Knight". A name that
	 * is only the suffix gives an empty id, which the caller skips.
	 */
	private static String stripAnimationExtension(String name) {
		if (name == null || name.isBlank()) {
			return "";
		}
		String suffix = ".animation.json";
		if (name.toLowerCase(Locale.ROOT).endsWith(suffix)) {
			return name.substring(0, name.length() - suffix.length());
		}
		return name;
	}
}
