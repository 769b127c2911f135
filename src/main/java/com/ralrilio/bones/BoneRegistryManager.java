/*
 * Loads the bone registries bundled as classpath JSON resources and keeps them in a static map
 * keyed by model id. loadRegistries clears the map and reloads both resources, so getRegistry
 * finds nothing until it has run, and each later call replaces the earlier results.
 * loadFromResource parses a resource through the private JSON holder classes into bone definitions
 * and anchors, then hands validation to BoneRegistry.build. Any failure yields null, and that
 * registry is simply left out.
 */
package com.ralrilio.bones;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrilio.RalriLioMod;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class BoneRegistryManager {
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Keyed by the model id each registry reports. If both resources report the same id, the one
     * loaded later replaces the earlier.
     */
    private static final Map<String, BoneRegistry> REGISTRIES = new HashMap<>();
    private static final String PLAYER_MODEL_ID = "minecraft:player";
    private static final String RIGGED_PLAYER_MODEL_ID = "ralrilio:rigged_player";
    private static final String PLAYER_RESOURCE = "assets/ralrilio/bones/minecraft_player.json";
    private static final String RIGGED_PLAYER_RESOURCE = "assets/ralrilio/bones/rigged_player.json";

    private BoneRegistryManager() {
    }

    public static void loadRegistries() {
        REGISTRIES.clear();
        BoneRegistry playerRegistry = loadFromResource(PLAYER_RESOURCE, PLAYER_MODEL_ID);
        if (playerRegistry != null) {
            REGISTRIES.put(playerRegistry.getModelId(), playerRegistry);
        }
        BoneRegistry riggedPlayerRegistry = loadFromResource(RIGGED_PLAYER_RESOURCE, RIGGED_PLAYER_MODEL_ID);
        if (riggedPlayerRegistry != null) {
            REGISTRIES.put(riggedPlayerRegistry.getModelId(), riggedPlayerRegistry);
        }
        // An empty map only logs a warning; lookups then return empty Optionals.
        if (REGISTRIES.isEmpty()) {
            RalriLioMod.LOGGER.warn("No bone registries loaded.");
            return;
        }
        for (BoneRegistry registry : REGISTRIES.values()) {
        }
        if (!REGISTRIES.containsKey(PLAYER_MODEL_ID)) {
            RalriLioMod.LOGGER.warn("Player bone registry missing.");
        }
    }

    /**
     * Empty for a null id or for a model whose resource failed to load.
     */
    public static Optional<BoneRegistry> getRegistry(String modelId) {
        if (modelId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(REGISTRIES.get(modelId));
    }

    private static BoneRegistry loadFromResource(String resourcePath, String fallbackModelId) {
        try (InputStream stream = BoneRegistryManager.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (stream == null) {
                RalriLioMod.LOGGER.error("Missing bone registry resource: {}", resourcePath);
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                BoneRegistryJson json = GSON.fromJson(reader, BoneRegistryJson.class);
                if (json == null) {
                    RalriLioMod.LOGGER.error("Failed to parse bone registry resource: {}", resourcePath);
                    return null;
                }
                // A missing model_id falls back to the id passed in for this resource.
                String modelId = json.model_id != null ? json.model_id : fallbackModelId;
                EquipmentAnchors anchors = json.equipment_anchors != null ? json.equipment_anchors.toAnchors()
                        : new EquipmentAnchors(null, null, null, null, null, null);
                List<BoneDefinition> bones = new ArrayList<>();
                if (json.bones != null) {
                    // Null array entries are skipped silently; per-bone problems are left to
                    // BoneRegistry.build to log.
                    for (BoneJson bone : json.bones) {
                        if (bone == null) {
                            continue;
                        }
                        bones.add(bone.toDefinition());
                    }
                }
                return BoneRegistry.build(modelId, bones, anchors, RalriLioMod.LOGGER);
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.error("Failed to load bone registry {}.", resourcePath, ex);
            return null;
        }
    }

    /**
     * Field names mirror the snake_case JSON keys, because the Gson instance uses no naming
     * policy.
     */
    private static final class BoneRegistryJson {
        String model_id;
        EquipmentAnchorsJson equipment_anchors;
        List<BoneJson> bones;
    }

    private static final class BoneJson {
        String bone_id;
        String display_name;
        String parent_id;
        /**
         * Stays false when the key is absent from the JSON.
         */
        boolean editable;
        List<String> aliases;

        BoneDefinition toDefinition() {
            return new BoneDefinition(bone_id, display_name, parent_id, editable, aliases);
        }
    }

    private static final class EquipmentAnchorsJson {
        String mainhand_anchor_bone_id;
        String offhand_anchor_bone_id;
        String head_anchor_bone_id;
        String chest_anchor_bone_id;
        String legs_anchor_bone_id;
        String feet_anchor_bone_id;

        EquipmentAnchors toAnchors() {
            return new EquipmentAnchors(mainhand_anchor_bone_id, offhand_anchor_bone_id, head_anchor_bone_id,
                    chest_anchor_bone_id, legs_anchor_bone_id, feet_anchor_bone_id);
        }
    }
}
