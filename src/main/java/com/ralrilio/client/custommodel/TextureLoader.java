/*
 * Loads PNG files from disk as textures keyed by a class_2960 id and caches them per normalized
 * absolute path in LOADED, which is shared static state. loadPngAsTextureId returns the cached id
 * while the file's modification time is unchanged; otherwise it reloads the image under the same
 * id, so a changed file keeps its id. On the render thread the load runs directly. From any other
 * thread the image is decoded at once and the method_4616 step is queued with client.execute.
 * clear passes each cached id to method_4615 and empties the cache.
 */
package com.ralrilio.client.custommodel;

import com.mojang.blaze3d.systems.RenderSystem;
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

public final class TextureLoader {
    private static final String TEXTURE_PREFIX = "custom_model/";
    private static final Map<Path, LoadedTexture> LOADED = new HashMap<>();

    private TextureLoader() {
    }

    public static class_2960 loadPngAsTextureId(Path pngPath) {
        if (pngPath == null) {
            return null;
        }
        // Normalizing first makes a relative path and an absolute path to the same file share one
        // cache entry.
        Path normalized = pngPath.toAbsolutePath().normalize();
        if (!Files.exists(normalized)) {
            return null;
        }
        long modified = lastModified(normalized);
        LoadedTexture cached = LOADED.get(normalized);
        // Both times come from lastModified, which gives -1 on failure, so two failed reads also
        // match and return the cached id.
        if (cached != null && cached.lastModified() == modified) {
            return cached.id();
        }
        class_2960 id = cached != null ? cached.id() : buildIdentifier(normalized);
        // If loading fails, the old entry and its old time stay in LOADED, so the next call sees a
        // mismatch and tries again.
        if (!loadTexture(id, normalized)) {
            return null;
        }
        LOADED.put(normalized, new LoadedTexture(id, modified));
        return id;
    }

    public static void clear() {
        if (LOADED.isEmpty()) {
            return;
        }
        // Without a client instance nothing is passed to method_4615, but the cache is still
        // emptied.
        class_310 client = class_310.method_1551();
        if (client != null) {
            class_1060 textureManager = client.method_1531();
            for (LoadedTexture texture : LOADED.values()) {
                if (texture != null && texture.id() != null) {
                    textureManager.method_4615(texture.id());
                }
            }
        }
        LOADED.clear();
    }

    private static boolean loadTexture(class_2960 id, Path pngPath) {
        if (id == null || pngPath == null) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }
        // Off the render thread this returns true once the upload is queued, before it runs, so
        // the caller caches the id and a failure inside the queued task is only logged.
        if (!RenderSystem.isOnRenderThread()) {
            // The file is read and decoded here; only the upload is deferred to the render thread.
            class_1011 image;
            try (InputStream stream = Files.newInputStream(pngPath)) {
                image = class_1011.method_4309(stream);
            } catch (Exception ex) {
                RalriLioMod.LOGGER.warn("Failed to load custom model texture {}", pngPath, ex);
                return false;
            }
            client.execute(() -> {
                try {
                    class_1043 texture = new class_1043(() -> "NPC studio custom model " + id, image);
                    client.method_1531().method_4616(id, texture);
                } catch (Exception ex) {
                    RalriLioMod.LOGGER.warn("Failed to load custom model texture {}", pngPath, ex);
                }
            });
            return true;
        }
        return loadTextureOnRenderThread(id, pngPath);
    }

    private static boolean loadTextureOnRenderThread(class_2960 id, Path pngPath) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }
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
     * The id path joins the sanitized file name and the hex hash of the absolute path; a hash of
     * -1, for example, gives the suffix ffffffff. Same-named files in different folders therefore
     * get different ids, and the model_ form is passed as the fallback.
     */
    private static class_2960 buildIdentifier(Path path) {
        String fileName = path.getFileName() != null ? path.getFileName().toString() : "model";
        String sanitized = FileBackedAssetIds.sanitizeTextureFileName(fileName);
        String hash = Integer.toHexString(path.toAbsolutePath().toString().hashCode());
        String idPath = TEXTURE_PREFIX + sanitized + "_" + hash;
        return FileBackedAssetIds.identifierOrFallback("ralrilio", idPath, TEXTURE_PREFIX + "model_" + hash);
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (Exception ex) {
            return -1L;
        }
    }

    private record LoadedTexture(class_2960 id, long lastModified) {
    }
}
