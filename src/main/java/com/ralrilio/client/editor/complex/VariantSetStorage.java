package com.ralrilio.client.editor.complex;

import com.ralrilio.RalriLioMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2522;

/**
 * File-backed persistence for named {@link Variant} sets. Each set is stored as
 * SNBT text in its own {@code <setName>.nbt} file inside the
 * {@code variant_sets} directory of the complex duplicate config directory.
 */
public final class VariantSetStorage {

    private static final String SETS_DIR = "variant_sets";
    private static final String EXT = ".nbt";
    /** Characters rejected in set names, since a set name becomes a file name. */
    private static final Pattern INVALID_NAME = Pattern.compile("[\\\\/:*?\"<>|]");

    private VariantSetStorage() {
    }

    public static Path getSetsDirectory() {
        return ComplexDuplicateConfig.getConfigDirectory().resolve(SETS_DIR);
    }

    /**
     * Trims the name, so " Army " and "Army" resolve to the same file.
     */
    private static Path setFile(String name) {
        return getSetsDirectory().resolve(name.trim() + EXT);
    }

    /**
     * Null, blank, longer than 64 characters after trimming, or containing a path or reserved
     * character makes the name invalid.
     */
    public static boolean isValidName(String name) {
        if (name == null) {
            return false;
        }
        String s = name.trim();
        if (s.isEmpty() || s.length() > 64) {
            return false;
        }
        return !INVALID_NAME.matcher(s).find();
    }

    /** Lists every saved set's name (without extension), alphabetical. */
    public static List<String> listSets() {
        List<String> out = new ArrayList<>();
        Path dir = getSetsDirectory();
        if (!Files.exists(dir)) {
            return out;
        }
        // The glob narrows the listing to set files; the suffix check decides which names are
        // stripped and kept.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*" + EXT)) {
            for (Path p : stream) {
                String fname = p.getFileName().toString();
                if (fname.endsWith(EXT)) {
                    out.add(fname.substring(0, fname.length() - EXT.length()));
                }
            }
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to list variant sets in {}", dir, ex);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public static boolean exists(String name) {
        // Invalid names report false without resolving a path.
        if (!isValidName(name)) {
            return false;
        }
        return Files.exists(setFile(name));
    }

    /**
     * Loads the raw NBT root for the named set, or returns {@code null} if missing /
     * unreadable. Callers that want {@link Variant} instances should use
     * {@link #variantsFromNbt}.
     */
    public static class_2487 loadSetNbt(String name) {
        if (!isValidName(name)) {
            return null;
        }
        Path path = setFile(name);
        if (!Files.exists(path)) {
            return null;
        }
        // Catching Exception covers read errors as well as malformed SNBT, and both yield null.
        try {
            String text = Files.readString(path, StandardCharsets.UTF_8);
            return class_2522.method_67315(text);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to load variant set {}", path, ex);
            return null;
        }
    }

    /** Reads the variants of the named set. Missing or unreadable set -> empty list. */
    public static List<Variant> readVariants(String name) {
        class_2487 root = loadSetNbt(name);
        return variantsFromNbt(root);
    }

    public static List<Variant> variantsFromNbt(class_2487 root) {
        List<Variant> out = new ArrayList<>();
        if (root == null) {
            return out;
        }
        class_2499 list = root.method_68569("variants");
        for (int i = 0; i < list.size(); i++) {
            class_2520 el = list.get(i);
            // Entries that are not compounds are skipped.
            if (el instanceof class_2487 c) {
                out.add(Variant.fromNbt(c));
            }
        }
        return out;
    }

    /** Wraps the live variant list in the same envelope format used by {@link #saveSet}. */
    public static class_2487 variantsToNbt(List<Variant> variants) {
        class_2487 root = new class_2487();
        class_2499 list = new class_2499();
        if (variants != null) {
            for (Variant v : variants) {
                if (v != null) {
                    list.add(v.toNbt());
                }
            }
        }
        root.method_10566("variants", list);
        return root;
    }

    /**
     * Saves a snapshot of {@code variants} under {@code name}, overwriting any
     * existing file. Returns {@code true} on success.
     */
    public static boolean saveSet(String name, List<Variant> variants) {
        if (!isValidName(name)) {
            return false;
        }
        try {
            // Creates the directory first so the first save works on a fresh install.
            Files.createDirectories(getSetsDirectory());
            String text = variantsToNbt(variants).toString();
            Files.writeString(setFile(name), text, StandardCharsets.UTF_8);
            return true;
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to save variant set {}", name, ex);
            return false;
        }
    }

    /**
     * Returns false when the file was already gone, not only on I/O errors.
     */
    public static boolean deleteSet(String name) {
        if (!isValidName(name)) {
            return false;
        }
        try {
            return Files.deleteIfExists(setFile(name));
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to delete variant set {}", name, ex);
            return false;
        }
    }
}
