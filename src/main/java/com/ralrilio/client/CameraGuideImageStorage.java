/*
 * Turns a typed image path into a texture and remembers it per file. ensureLoaded resolves the
 * path against the game directory and checks the extension. It then returns the cached LoadedImage
 * while the file's modification time is unchanged. Otherwise it decodes the file through
 * readImage, passes the texture with an id from sanitizeTextureKey to the client's
 * method_1531().method_4616, and records the new time.
 */
package com.ralrilio.client;

import com.ralrilio.RalriLioMod;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CameraGuideImageStorage {
    /**
     * Both maps use the same key, the absolute normalized path, and are written together, so a
     * cached image always has its modification time beside it.
     */
    private static final Map<String, LoadedImage> LOADED = new LinkedHashMap<>();
    private static final Map<String, Long> LOADED_MODIFIED = new LinkedHashMap<>();

    private CameraGuideImageStorage() {
    }

    /**
     * Returns null rather than throwing for a missing client, blank path, non-file, unsupported
     * extension, unreadable timestamp or failed decode.
     */
    public static synchronized LoadedImage ensureLoaded(class_310 client, String rawPath) {
        if (client == null || rawPath == null || rawPath.isBlank()) {
            return null;
        }

        Path file = resolveImagePath(client, rawPath);
        if (file == null || !Files.isRegularFile(file) || !isSupportedImageFile(file)) {
            return null;
        }

        String key = file.toAbsolutePath().normalize().toString();
        long modified;
        try {
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (Exception ignored) {
            return null;
        }

        // Reuse the registered texture unless the file changed on disk
        Long cachedModified = LOADED_MODIFIED.get(key);
        LoadedImage cached = LOADED.get(key);
        // A changed timestamp loads the file again under the same texture id, since the id depends
        // only on the path.
        if (cached != null && cachedModified != null && cachedModified.longValue() == modified) {
            return cached;
        }

        try {
            class_1011 image = readImage(file);
            int width = image.method_4307();
            int height = image.method_4323();
            class_2960 textureId = class_2960.method_60655("ralrilio", "camera_guides/" + sanitizeTextureKey(key));
            Supplier<String> name = () -> "NPC studio camera guide " + file.getFileName();
            class_1043 texture = new class_1043(name, image);
            client.method_1531().method_4616(textureId, texture);
            LoadedImage loaded = new LoadedImage(textureId, width, height);
            LOADED.put(key, loaded);
            LOADED_MODIFIED.put(key, modified);
            return loaded;
        } catch (Exception e) {
            RalriLioMod.LOGGER.warn("Failed to load camera guide image {}", file, e);
            return null;
        }
    }

    private static Path resolveImagePath(class_310 client, String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return null;
        }
        String cleaned = rawPath.trim();
        // One pair of matching surrounding quotes is removed, so a pasted "guides/frame.png" with
        // its quotes resolves like the bare path.
        if ((cleaned.startsWith("\"") && cleaned.endsWith("\"")) || (cleaned.startsWith("'") && cleaned.endsWith("'"))) {
            cleaned = cleaned.substring(1, cleaned.length() - 1).trim();
        }
        if (cleaned.isBlank()) {
            return null;
        }
        try {
            Path path = Path.of(cleaned);
            // Relative paths resolve against the game directory, falling back to the working
            // directory only when client is null.
            if (!path.isAbsolute()) {
                Path gameDir = client != null ? client.field_1697.toPath() : Path.of(".");
                path = gameDir.resolve(path);
            }
            return path.toAbsolutePath().normalize();
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean isSupportedImageFile(Path file) {
        String name = file != null && file.getFileName() != null ? file.getFileName().toString() : "";
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    static class_1011 readImage(Path file) throws IOException {
        if (isPngFile(file)) {
            // PNGs are read from a stream by class_1011.method_4309; other files go through
            // ImageIO and a per-pixel copy.
            try (InputStream in = Files.newInputStream(file)) {
                return class_1011.method_4309(in);
            }
        }

        BufferedImage buffered = ImageIO.read(file.toFile());
        // ImageIO.read returns null when no reader recognizes the file, and that becomes an
        // IOException here.
        if (buffered == null || buffered.getWidth() <= 0 || buffered.getHeight() <= 0) {
            throw new IOException("Unsupported or unreadable camera guide image: " + file);
        }

        class_1011 image = new class_1011(buffered.getWidth(), buffered.getHeight(), false);
        try {
            for (int y = 0; y < buffered.getHeight(); y++) {
                for (int x = 0; x < buffered.getWidth(); x++) {
                    image.method_61941(x, y, buffered.getRGB(x, y));
                }
            }
        } catch (RuntimeException | Error e) {
            image.close();
            throw e;
        }
        return image;
    }

    private static boolean isPngFile(Path file) {
        String name = file != null && file.getFileName() != null ? file.getFileName().toString() : "";
        return name.toLowerCase(Locale.ROOT).endsWith(".png");
    }

    /**
     * Lowercases the key, maps every character other than a-z, 0-9, '/', '_', '-' and '.' to '_',
     * and drops an image extension. It then appends the hex hash of the original key, so paths
     * that collapse to the same text usually still get different ids. For example C:\Img\A.png
     * becomes c__img_a, then _ and the hash.
     */
    private static String sanitizeTextureKey(String key) {
        String lower = key == null ? "guide" : key.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(lower.length() + 12);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '/' || c == '_' || c == '-' || c == '.') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        String sanitized = out.toString();
        if (sanitized.endsWith(".jpeg")) {
            sanitized = sanitized.substring(0, sanitized.length() - 5);
        } else if (sanitized.endsWith(".png") || sanitized.endsWith(".jpg")) {
            sanitized = sanitized.substring(0, sanitized.length() - 4);
        }
        if (sanitized.isBlank()) {
            sanitized = "guide";
        }
        return sanitized + "_" + Integer.toUnsignedString(key.hashCode(), 16);
    }

    public record LoadedImage(class_2960 textureId, int width, int height) {
    }
}
