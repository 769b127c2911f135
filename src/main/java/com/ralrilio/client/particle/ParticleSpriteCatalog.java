/*
 * Loads particle sprite definitions from JSON files under the particles resource folder. reload
 * builds a new map and swaps it into a volatile field in one step, so readers see either the old
 * set or the new one. Each file's textures array names images looked up as
 * textures/particle/<path>.png. Each image adds one frame, or several when it is a vertical strip
 * of square frames. get and definitions read whatever map was last published, which is empty until
 * reload runs with a resource manager.
 */
package com.ralrilio.client.particle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

public final class ParticleSpriteCatalog {
    /**
     * The UVs always span the full width and one vertical slice of the image. Sizes are in pixels.
     */
    public record Frame(
            class_2960 texture,
            float u0,
            float v0,
            float u1,
            float v1,
            int textureWidth,
            int textureHeight,
            int frameWidth,
            int frameHeight
    ) {
    }

    public record Definition(class_2960 id, List<Frame> frames) {
        public int frameCount() {
            return frames != null ? frames.size() : 0;
        }

        /**
         * The index wraps with floorMod, so a growing counter or a negative value still picks a
         * frame. With 5 frames, 7 gives frame 2 and -1 gives frame 4. Returns null when there are
         * no frames.
         */
        public Frame frame(int index) {
            if (frames == null || frames.isEmpty()) return null;
            return frames.get(Math.floorMod(index, frames.size()));
        }
    }

    /**
     * reload replaces this map and never changes it in place. It starts empty.
     */
    private static volatile Map<class_2960, Definition> definitions = Map.of();

    private ParticleSpriteCatalog() {
    }

    public static void reload(class_3300 resourceManager) {
        // A null manager clears every definition.
        if (resourceManager == null) {
            definitions = Map.of();
            return;
        }

        List<Map.Entry<class_2960, class_3298>> entries = new ArrayList<>(resourceManager.method_14488(
                "particles",
                id -> id.method_12832().endsWith(".json")
        ).entrySet());
        // Sorting by id string fixes the LinkedHashMap's insertion order, and so the order
        // definitions() returns, whatever order the manager's map has.
        entries.sort(Map.Entry.comparingByKey(Comparator.comparing(class_2960::toString)));

        Map<class_2960, Definition> next = new LinkedHashMap<>();
        for (Map.Entry<class_2960, class_3298> entry : entries) {
            class_2960 particleId = toDefinitionId(entry.getKey());
            if (particleId == null) continue;
            try (InputStream input = entry.getValue().method_14482();
                 InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                // Non-object roots and a missing or empty textures array are skipped without a
                // log. A textures member that is not an array makes getAsJsonArray throw, and the
                // catch below logs it.
                if (!parsed.isJsonObject()) continue;
                JsonArray textures = parsed.getAsJsonObject().getAsJsonArray("textures");
                if (textures == null || textures.isEmpty()) continue;

                List<Frame> frames = new ArrayList<>();
                for (JsonElement element : textures) {
                    // Non-primitive entries and strings that method_12829 turns into null are
                    // skipped.
                    if (element == null || !element.isJsonPrimitive()) continue;
                    class_2960 texturePath = class_2960.method_12829(element.getAsString());
                    if (texturePath == null) continue;
                    class_2960 texture = class_2960.method_60655(
                            texturePath.method_12836(),
                            "textures/particle/" + texturePath.method_12832() + ".png"
                    );
                    appendTextureFrames(resourceManager, texture, frames);
                }
                // A file whose textures all failed to load gets no definition, so get returns null
                // for it.
                if (!frames.isEmpty()) {
                    next.put(particleId, new Definition(particleId, List.copyOf(frames)));
                }
            } catch (Exception ex) {
                // A failure is logged for this file only, and the loop goes on to the next one.
                RalriLioMod.LOGGER.warn("Failed to read particle sprite definition {}", entry.getKey(), ex);
            }
        }

        definitions = Collections.unmodifiableMap(next);
        RalriLioMod.LOGGER.info("Loaded {} ParticleNPC sprite definitions", next.size());
    }

    public static Definition get(class_2960 particleId) {
        return particleId != null ? definitions.get(particleId) : null;
    }

    public static List<Definition> definitions() {
        // Callers get a snapshot copy, so a later reload does not change it.
        return List.copyOf(definitions.values());
    }

    /**
     * Maps particles/foo.json to an id with the same namespace and the path foo. Any other shape
     * gives null.
     */
    private static class_2960 toDefinitionId(class_2960 resourceId) {
        if (resourceId == null) return null;
        String path = resourceId.method_12832();
        if (!path.startsWith("particles/") || !path.endsWith(".json")) return null;
        return class_2960.method_60655(
                resourceId.method_12836(),
                path.substring("particles/".length(), path.length() - ".json".length())
        );
    }

    private static void appendTextureFrames(class_3300 resourceManager, class_2960 texture, List<Frame> frames) {
        class_3298 resource = resourceManager.method_14486(texture).orElse(null);
        if (resource == null) return;

        int textureWidth = 16;
        int textureHeight = 16;
        try (InputStream input = resource.method_14482();
             class_1011 image = class_1011.method_4309(input)) {
            textureWidth = Math.max(1, image.method_4307());
            textureHeight = Math.max(1, image.method_4323());
        } catch (Exception ignored) {
            return;
        }

        // A vertical strip of square frames is treated as an animation sheet
        boolean animatedSheet = textureHeight > textureWidth && textureHeight % textureWidth == 0;
        int frameHeight = animatedSheet ? textureWidth : textureHeight;
        int frameCount = animatedSheet ? Math.max(1, textureHeight / frameHeight) : 1;
        for (int frame = 0; frame < frameCount; frame++) {
            float v0 = (float) (frame * frameHeight) / textureHeight;
            float v1 = (float) Math.min(textureHeight, (frame + 1) * frameHeight) / textureHeight;
            frames.add(new Frame(
                    texture,
                    0.0f,
                    v0,
                    1.0f,
                    v1,
                    textureWidth,
                    textureHeight,
                    textureWidth,
                    frameHeight
            ));
        }
    }
}
