/*
 * Builds the list of shader choices from the shaderpacks folder in the game directory, always
 * starting with a "No shader" entry. Each Entry keeps the folder or file name as its id, a display
 * label, and whether it came from a zip; WemCutoutSupport resolves ids against the same folder.
 */
package com.ralrilio.client.batch;

import com.ralrilio.RalriLioMod;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

/**
 * Discovers shaderpacks: each direct child of {@code <gameDir>/shaderpacks/}
 * that is either a directory or a {@code .zip} counts as one pack.
 */
public final class ShaderpackDiscovery {

    /**
     * isNone compares against this id, so any entry carrying it is treated as the no-shader
     * choice.
     */
    public static final String NONE_ID = "__none__";
    public static final String NONE_LABEL = "No shader";

    public record Entry(String id, String label, boolean zip) {
        public boolean isNone() {
            return NONE_ID.equals(id);
        }
    }

    private ShaderpackDiscovery() {}

    public static Path getShaderpacksDirectory() {
        class_310 client = class_310.method_1551();
        // Uses the working directory when no client exists.
        Path base = client != null ? client.field_1697.toPath() : Path.of(".");
        return base.resolve("shaderpacks");
    }

    /** Returns the full list: "No shader" first, then discovered packs sorted by label. */
    public static List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        out.add(new Entry(NONE_ID, NONE_LABEL, false));

        Path dir = getShaderpacksDirectory();
        if (!Files.isDirectory(dir)) return out;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            List<Entry> found = new ArrayList<>();
            for (Path child : stream) {
                String name = child.getFileName().toString();
                // Skips names starting with a dot; plain files that are not .zip are ignored.
                if (name.startsWith(".")) continue;
                if (Files.isDirectory(child)) {
                    found.add(new Entry(name, name, false));
                } else if (Files.isRegularFile(child) && name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
                    // The label drops the four-character ".zip" suffix whatever its case, so
                    // "Pack.ZIP" shows as "Pack" while the id keeps the full file name.
                    found.add(new Entry(name, name.substring(0, name.length() - 4), true));
                }
            }
            found.sort((a, b) -> a.label().compareToIgnoreCase(b.label()));
            out.addAll(found);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to list shaderpacks directory", ex);
        }
        return out;
    }

}
