/*
 * Holds the client-wide settings for complex duplication: a list of Variant entries, the name of
 * the variant set they were last synced with, and the duplicate layout parameters (mode, counts,
 * offsets, spacing, radius and noise bounds). get() creates one instance lazily and reads
 * config/ralrilio/complex-duplicate.nbt under the client run directory once. Setters change that
 * instance only in memory, and only save() writes it back. readFromNbt and writeToNbt share the
 * same key names and defaults, so a saved file reads back to the same values.
 */
package com.ralrilio.client.editor.complex;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.RalriLioEditorState.DuplicateMode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_310;

public final class ComplexDuplicateConfig {
	private static final String CONFIG_DIR = "config/ralrilio";
	private static final String CONFIG_FILE = "complex-duplicate.nbt";
	/**
	 * Assigned only by get() and not replaced anywhere else in this class.
	 */
	private static ComplexDuplicateConfig instance;

	private final List<Variant> variants = new ArrayList<>();
	/**
	 * Name of the stored set the variants came from, or null when the list is not tied to a set.
	 * currentSetSnapshot holds the reference form of that set for isCurrentSetModified and may be
	 * null until it is loaded on demand.
	 */
	private String currentSetName;
	private class_2487 currentSetSnapshot;

	private DuplicateMode mode = DuplicateMode.SQUARE;
	private int countX = 1;
	private int countZ = 1;
	private double dx = 1, dy = 0, dz = 0;
	private double spacing = 1;
	private double radius = 3;
	private double noiseMinX, noiseMaxX, noiseMinY, noiseMaxY, noiseMinZ, noiseMaxZ;

	private ComplexDuplicateConfig() {
	}

	/**
	 * Synchronized so that concurrent first calls create and load only one instance; later calls
	 * return the same object without rereading the file.
	 */
	public static synchronized ComplexDuplicateConfig get() {
		if (instance == null) instance = load();
		return instance;
	}

	public static Path getConfigDirectory() {
		class_310 client = class_310.method_1551();
		// Falls back to the working directory when no client instance is available, giving
		// ./config/ralrilio.
		Path base = client != null ? client.field_1697.toPath() : Path.of(".");
		return base.resolve(CONFIG_DIR);
	}

	public static Path getConfigFile() {
		return getConfigDirectory().resolve(CONFIG_FILE);
	}

	/**
	 * Returns the live backing list rather than a copy, so edits made through it skip the null
	 * filtering done by the mutators below.
	 */
	public List<Variant> variants() {
		return variants;
	}

	/**
	 * Replaces the contents in place. A null list just empties it, and null elements are dropped,
	 * so [a, null, b] leaves [a, b].
	 */
	public void setVariants(List<Variant> newVariants) {
		variants.clear();
		if (newVariants != null) {
			for (Variant v : newVariants) {
				if (v != null) variants.add(v);
			}
		}
	}

	public void addVariant(Variant v) {
		if (v != null) variants.add(v);
	}

	/**
	 * Out-of-range indexes are ignored rather than throwing; replaceVariant also ignores a null
	 * variant.
	 */
	public void removeVariant(int index) {
		if (index >= 0 && index < variants.size()) variants.remove(index);
	}

	public void replaceVariant(int index, Variant v) {
		if (index >= 0 && index < variants.size() && v != null) variants.set(index, v);
	}

	public String currentSetName() {
		return currentSetName;
	}

	/**
	 * A blank name is stored as null and other names are trimmed, so "  Tower " becomes "Tower".
	 * The snapshot is kept as given and becomes the reference that isCurrentSetModified compares
	 * against.
	 */
	public void markSetSynced(String name, class_2487 snapshot) {
		this.currentSetName = name == null || name.isBlank() ? null : name.trim();
		this.currentSetSnapshot = snapshot;
	}

	public void clearCurrentSet() {
		this.currentSetName = null;
		this.currentSetSnapshot = null;
	}

	/**
	 * With no set name, any variant at all counts as a change. Otherwise the snapshot is fetched
	 * from VariantSetStorage on first use, since it is null after loading the config. A set that
	 * cannot be loaded counts as modified. Otherwise the current variants, serialized by
	 * variantsToNbt, are compared with the snapshot.
	 */
	public boolean isCurrentSetModified() {
		if (currentSetName == null) return !variants.isEmpty();
		if (currentSetSnapshot == null) {
			currentSetSnapshot = VariantSetStorage.loadSetNbt(currentSetName);
			if (currentSetSnapshot == null) return true;
		}
		return !VariantSetStorage.variantsToNbt(variants).equals(currentSetSnapshot);
	}

	public DuplicateMode mode() {
		return mode;
	}

	/**
	 * A null mode falls back to SQUARE, the same default used by the field and by readFromNbt.
	 */
	public void setMode(DuplicateMode m) {
		this.mode = m != null ? m : DuplicateMode.SQUARE;
	}

	public int countX() {
		return countX;
	}

	/**
	 * Counts are clamped to at least 1, so 0 and -3 both store 1.
	 */
	public void setCountX(int v) {
		countX = Math.max(1, v);
	}

	public int countZ() {
		return countZ;
	}

	public void setCountZ(int v) {
		countZ = Math.max(1, v);
	}

	public double dx() {
		return dx;
	}

	/**
	 * Offsets and the other doubles pass through sanitize, so NaN or an infinity is stored as 0.0.
	 */
	public void setDx(double v) {
		dx = sanitize(v);
	}

	public double dy() {
		return dy;
	}

	public void setDy(double v) {
		dy = sanitize(v);
	}

	public double dz() {
		return dz;
	}

	public void setDz(double v) {
		dz = sanitize(v);
	}

	public double spacing() {
		return spacing;
	}

	public void setSpacing(double v) {
		spacing = sanitize(v);
	}

	public double radius() {
		return radius;
	}

	public void setRadius(double v) {
		radius = sanitize(v);
	}

	public double noiseMinX() {
		return noiseMinX;
	}

	public double noiseMaxX() {
		return noiseMaxX;
	}

	public double noiseMinY() {
		return noiseMinY;
	}

	public double noiseMaxY() {
		return noiseMaxY;
	}

	public double noiseMinZ() {
		return noiseMinZ;
	}

	public double noiseMaxZ() {
		return noiseMaxZ;
	}

	/**
	 * Each bound is sanitized on its own; nothing keeps a minimum below its maximum.
	 */
	public void setNoise(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
		this.noiseMinX = sanitize(minX);
		this.noiseMaxX = sanitize(maxX);
		this.noiseMinY = sanitize(minY);
		this.noiseMaxY = sanitize(maxY);
		this.noiseMinZ = sanitize(minZ);
		this.noiseMaxZ = sanitize(maxZ);
	}

	/**
	 * Copies mode, spacing, radius and the six noise bounds from the editor state as they are,
	 * without sanitize or the null-mode fallback. countX, countZ and dx/dy/dz keep their current
	 * values.
	 */
	public void seedDuplicateSettingsFromEditorState() {
		mode = RalriLioEditorState.getDuplicateMode();
		spacing = RalriLioEditorState.getDuplicateSpacing();
		radius = RalriLioEditorState.getDuplicateRadius();
		noiseMinX = RalriLioEditorState.getDuplicateNoiseMinX();
		noiseMaxX = RalriLioEditorState.getDuplicateNoiseMaxX();
		noiseMinY = RalriLioEditorState.getDuplicateNoiseMinY();
		noiseMaxY = RalriLioEditorState.getDuplicateNoiseMaxY();
		noiseMinZ = RalriLioEditorState.getDuplicateNoiseMinZ();
		noiseMaxZ = RalriLioEditorState.getDuplicateNoiseMaxZ();
	}

	/**
	 * A missing file yields the field-initializer defaults. Any exception while reading or parsing
	 * is logged, and the config built so far is returned, so get() never fails.
	 */
	private static ComplexDuplicateConfig load() {
		ComplexDuplicateConfig cfg = new ComplexDuplicateConfig();
		Path path = getConfigFile();
		if (!Files.exists(path)) return cfg;
		try {
			String text = Files.readString(path, StandardCharsets.UTF_8);
			class_2487 root = class_2522.method_67315(text);
			cfg.readFromNbt(root);
		} catch (Exception ex) {
			RalriLioMod.LOGGER.warn("Failed to load complex-duplicate config; using defaults.", ex);
		}
		return cfg;
	}

	/**
	 * Creating the directory first lets the first save work when no config folder exists yet. Only
	 * I/O errors are caught, and they are only logged, so callers are not told that a write
	 * failed.
	 */
	public synchronized void save() {
		try {
			Path dir = getConfigDirectory();
			Files.createDirectories(dir);
			Path file = getConfigFile();
			String text = writeToNbt().toString();
			Files.writeString(file, text, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			RalriLioMod.LOGGER.warn("Failed to save complex-duplicate config.", ex);
		}
	}

	/**
	 * Replaces the variants and skips list elements that are not compounds. An empty or absent
	 * current_set becomes null. The snapshot is cleared so that isCurrentSetModified reloads it
	 * from storage.
	 */
	private void readFromNbt(class_2487 compound) {
		if (compound == null) return;
		variants.clear();
		if (compound.method_10545("variants")) {
			class_2499 list = compound.method_68569("variants");
			for (int i = 0; i < list.size(); i++) {
				class_2520 el = list.get(i);
				if (el instanceof class_2487 c) variants.add(Variant.fromNbt(c));
			}
		}
		String setName = compound.method_68564("current_set", "");
		currentSetName = setName.isEmpty() ? null : setName;
		currentSetSnapshot = null;
		class_2487 ds = compound.method_68568("duplicate_settings");
		// An unknown mode string falls back to SQUARE instead of failing the whole load.
		String modeStr = ds.method_68564("mode", DuplicateMode.SQUARE.name());
		try {
			mode = DuplicateMode.valueOf(modeStr);
		} catch (IllegalArgumentException e) {
			mode = DuplicateMode.SQUARE;
		}
		// These defaults mirror the field initializers. Counts are still clamped to 1, but doubles
		// read here do not pass through sanitize.
		countX = Math.max(1, ds.method_68083("countX", 1));
		countZ = Math.max(1, ds.method_68083("countZ", 1));
		dx = ds.method_68563("dx", 1);
		dy = ds.method_68563("dy", 0);
		dz = ds.method_68563("dz", 0);
		spacing = ds.method_68563("spacing", 1);
		radius = ds.method_68563("radius", 3);
		noiseMinX = ds.method_68563("noiseMinX", 0);
		noiseMaxX = ds.method_68563("noiseMaxX", 0);
		noiseMinY = ds.method_68563("noiseMinY", 0);
		noiseMaxY = ds.method_68563("noiseMaxY", 0);
		noiseMinZ = ds.method_68563("noiseMinZ", 0);
		noiseMaxZ = ds.method_68563("noiseMaxZ", 0);
	}

	private class_2487 writeToNbt() {
		class_2487 compound = new class_2487();
		class_2499 list = new class_2499();
		for (Variant v : variants) list.add(v.toNbt());
		compound.method_10566("variants", list);
		// current_set is left out when null; readFromNbt reads the absence as an empty string and
		// turns it back into null.
		if (currentSetName != null) compound.method_10582("current_set", currentSetName);
		class_2487 ds = new class_2487();
		ds.method_10582("mode", mode.name());
		ds.method_10569("countX", countX);
		ds.method_10569("countZ", countZ);
		ds.method_10549("dx", dx);
		ds.method_10549("dy", dy);
		ds.method_10549("dz", dz);
		ds.method_10549("spacing", spacing);
		ds.method_10549("radius", radius);
		ds.method_10549("noiseMinX", noiseMinX);
		ds.method_10549("noiseMaxX", noiseMaxX);
		ds.method_10549("noiseMinY", noiseMinY);
		ds.method_10549("noiseMaxY", noiseMaxY);
		ds.method_10549("noiseMinZ", noiseMinZ);
		ds.method_10549("noiseMaxZ", noiseMaxZ);
		compound.method_10566("duplicate_settings", ds);
		return compound;
	}

	/**
	 * Maps NaN and both infinities to 0.0 and leaves every finite value unchanged, negatives
	 * included.
	 */
	private static double sanitize(double v) {
		return Double.isNaN(v) || Double.isInfinite(v) ? 0.0 : v;
	}
}
