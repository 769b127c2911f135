/*
 * Reads one geometry JSON file and builds a CustomModelDefinition in one of two shapes: a bone
 * hierarchy for Bedrock geometry, or a node tree for Blockbench and Java-style element files.
 * parse opens the file, detectModelKind classifies the keys it finds, a debug override may force
 * either path, and parseBedrock or parseBlockbench builds the result; a Bedrock result can also be
 * rewritten as nodes. The Blockbench path resolves texture slots before parsing elements, walks
 * the outliner to group elements into nodes, and puts leftovers in a "root" bucket; modded_entity
 * files are mirrored. Both paths derive anchors from names and local bounds from the geometry.
 */
package com.ralrilio.client.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;
import com.ralrilio.data.Float3;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_238;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

public final class CustomModelParser {
    /**
     * Height that modded_entity Y values are reflected around when flipping: y becomes 24 minus y,
     * so a pivot at 10 lands at 14 and the base height itself lands at 0.
     */
    private static final float MODDED_ENTITY_FLIP_Y_BASE = 24.0F;

    /**
     * Holds only static parsing helpers, so it is never instantiated.
     */
    private CustomModelParser() {}

    /**
     * Shorthand for models with no emissive texture; delegates to the five-argument form.
     */
    public static CustomModelDefinition parse(Path geoPath, Path texturePath, String modelId, Logger logger) {
        return parse(geoPath, texturePath, null, modelId, logger);
    }

    /**
     * Passes an empty slot map, so the Blockbench path ends up with a single "main" slot built
     * from texturePath; the Bedrock path never reads slots.
     */
    public static CustomModelDefinition parse(Path geoPath, Path texturePath, Path emissiveTexturePath, String modelId, Logger logger) {
        return parse(geoPath, texturePath, emissiveTexturePath, Map.of(), modelId, logger);
    }

    /**
     * Returns null when either required path is null, when the file cannot be opened or parsed, or
     * when the top-level JSON is not an object; each failure is logged, not thrown. A null logger
     * is replaced by the mod logger so every later step can log without checks.
     */
    public static CustomModelDefinition parse(Path geoPath, Path texturePath, Path emissiveTexturePath,
                                              Map<String, CustomModelDefinition.TextureSlot> textureSlotsByRef,
                                              String modelId, Logger logger) {
        if (geoPath == null || texturePath == null) {
            return null;
        }
        if (logger == null) {
            logger = RalriLioMod.LOGGER;
        }
        JsonObject root;
        // Read and syntax errors both land in the catch below, and try-with-resources closes the
        // reader on every path.
        try (BufferedReader reader = Files.newBufferedReader(geoPath)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                logger.warn("Custom model {} geometry is not a JSON object: {}", modelId, geoPath);
                return null;
            }
            root = parsed.getAsJsonObject();
        } catch (Exception ex) {
            logger.warn("Failed to read custom model geometry {}", geoPath, ex);
            return null;
        }

        // Detection runs once and is reused: the Bedrock parser takes its geometry object from it
        // rather than looking it up again.
        DetectionInfo detection = detectModelKind(root);
        logDetection(logger, modelId, detection);

        // A debug override can bypass the detected kind.
        CustomModelDebug.ModelKindOverride override = CustomModelDebug.getModelKindOverride();
        // Forcing Blockbench on a Bedrock file still parses bones with the Bedrock rules and then
        // rewrites them as nodes; a non-Bedrock file goes straight to the Blockbench parser.
        if (override == CustomModelDebug.ModelKindOverride.FORCE_BLOCKBENCH) {
            if (detection.isBedrock()) {
                logger.warn("Custom model {} forcing BLOCKBENCH parsing on a BEDROCK source; hierarchy/cube transforms may diverge from Blockbench preview", modelId);
            }
            logger.info("Custom model {} forcing BLOCKBENCH parsing", modelId);
            if (detection.isBedrock()) {
                CustomModelDefinition bedrock = parseBedrock(root, detection, geoPath, texturePath, emissiveTexturePath, modelId, logger);
                return convertBedrockToBlockbench(bedrock, logger);
            }
            return parseBlockbench(root, detection, geoPath, texturePath, emissiveTexturePath, textureSlotsByRef, modelId, logger);
        }
        // Forcing Bedrock on a file with no geometry object returns null from parseBedrock; one
        // whose first geometry merely lacks bones parses to an empty bone set.
        if (override == CustomModelDebug.ModelKindOverride.FORCE_BEDROCK) {
            if (!detection.isBedrock()) {
                logger.warn("Custom model {} forcing BEDROCK parsing on a non-bedrock source; parse failures or transform mismatches are possible", modelId);
            }
            logger.info("Custom model {} forcing BEDROCK parsing", modelId);
            return parseBedrock(root, detection, geoPath, texturePath, emissiveTexturePath, modelId, logger);
        }
        // Without an override the detection result alone picks the parser.
        if (detection.isBedrock()) {
            return parseBedrock(root, detection, geoPath, texturePath, emissiveTexturePath, modelId, logger);
        }
        return parseBlockbench(root, detection, geoPath, texturePath, emissiveTexturePath, textureSlotsByRef, modelId, logger);
    }

    /**
     * Which top-level keys the file carries, plus the first geometry object; only isBedrock steers
     * parsing, the other flags feed the detection log line.
     */
    private record DetectionInfo(
        boolean hasFormatVersion,
        boolean hasMinecraftGeometry,
        boolean hasGeometryBones,
        boolean hasElements,
        boolean hasOutliner,
        boolean hasMeta,
        JsonObject geometry
    ) {
        /**
         * Needs a non-empty minecraft:geometry array whose first object entry has a non-empty
         * bones array; a geometry with "bones": [] is treated as Blockbench.
         */
        boolean isBedrock() {
            return hasMinecraftGeometry && hasGeometryBones && geometry != null;
        }
    }

    private static DetectionInfo detectModelKind(JsonObject root) {
        // format_version counts only when it is a non-empty primitive.
        boolean hasFormatVersion = getString(root, "format_version", "").length() > 0;
        JsonArray geometries = getArray(root, "minecraft:geometry");
        boolean hasMinecraftGeometry = geometries != null && !geometries.isEmpty();
        JsonObject geometry = null;
        boolean hasGeometryBones = false;
        if (hasMinecraftGeometry) {
            // Non-object entries are skipped and the loop stops at the first object, so any later
            // geometries in the same file are ignored.
            for (JsonElement element : geometries) {
                if (element != null && element.isJsonObject()) {
                    geometry = element.getAsJsonObject();
                    break;
                }
            }
            if (geometry != null) {
                JsonArray bonesArray = getArray(geometry, "bones");
                hasGeometryBones = bonesArray != null && !bonesArray.isEmpty();
            }
        }
        // elements and outliner count whenever they are arrays, even empty ones; meta must be an
        // object.
        boolean hasElements = getArray(root, "elements") != null;
        boolean hasOutliner = getArray(root, "outliner") != null;
        boolean hasMeta = getObject(root, "meta") != null;
        return new DetectionInfo(hasFormatVersion, hasMinecraftGeometry, hasGeometryBones, hasElements, hasOutliner, hasMeta, geometry);
    }

    /**
     * Logs each flag and the detected kind; the verdict shown is the detected one even when an
     * override later switches parsers.
     */
    private static void logDetection(Logger logger, String modelId, DetectionInfo detection) {
        if (logger == null || detection == null) {
            return;
        }
        logger.info("Custom model {} detect keys: format_version={} minecraft:geometry={} bones={} elements={} outliner={} meta={} -> {}",
            modelId,
            detection.hasFormatVersion(),
            detection.hasMinecraftGeometry(),
            detection.hasGeometryBones(),
            detection.hasElements(),
            detection.hasOutliner(),
            detection.hasMeta(),
            detection.isBedrock() ? "BEDROCK" : "BLOCKBENCH"
        );
    }

    /**
     * Builds a bone-based definition from the geometry found during detection: bones are named and
     * de-duplicated, cubes parsed per bone, then parent links validated and a children index and
     * root list derived.
     */
    private static CustomModelDefinition parseBedrock(JsonObject root,
                                                      DetectionInfo detection,
                                                      Path geoPath,
                                                      Path texturePath,
                                                      Path emissiveTexturePath,
                                                      String modelId,
                                                      Logger logger) {
        // A missing format_version is only warned about; parsing goes on with an empty string.
        String formatVersion = getString(root, "format_version", "");
        if (formatVersion.isBlank()) {
            logger.warn("Custom model {} missing format_version", modelId);
        }
        JsonObject geometry = detection != null ? detection.geometry() : null;
        if (geometry == null) {
            logger.warn("Custom model {} geometry missing object entry", modelId);
            return null;
        }
        // A missing description leaves the identifier empty and both texture sizes at 64, because
        // the getters fall back on a null object.
        JsonObject description = getObject(geometry, "description");
        String geometryId = getString(description, "identifier", "");
        int textureWidth = getInt(description, "texture_width", 64);
        int textureHeight = getInt(description, "texture_height", 64);

        List<CustomModelDefinition.CustomBone> boneList = new ArrayList<>();
        // nameCounts drives dedupeName; resolvedNames maps each original name to the name its
        // first bone received, so a parent reference "arm" binds to the first bone named arm even
        // if later ones became arm#2.
        Map<String, Integer> nameCounts = new HashMap<>();
        Map<String, String> resolvedNames = new HashMap<>();
        List<String> parsedBoneIds = new ArrayList<>();
        int cubeCount = 0;

        JsonArray bonesArray = getArray(geometry, "bones");
        if (bonesArray != null) {
            for (JsonElement element : bonesArray) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject boneObj = element.getAsJsonObject();
                String originalName = getString(boneObj, "name", "");
                // Nameless bones are dropped; bones that named them as parent become roots through
                // the missing-parent check below.
                if (originalName.isBlank()) {
                    logger.warn("Custom model {} bone missing name", modelId);
                    continue;
                }
                String name = dedupeName(originalName, nameCounts);
                if (!name.equals(originalName)) {
                    logger.warn("Custom model {} duplicate bone name {} renamed to {}", modelId, originalName, name);
                }
                resolvedNames.putIfAbsent(originalName, name);
                // A parent not yet seen keeps its raw name, which still matches a later bone whose
                // name needed no renaming.
                String parent = getString(boneObj, "parent", null);
                if (parent != null && !parent.isBlank()) {
                    parent = resolvedNames.getOrDefault(parent, parent);
                }
                // Absent or short pivot and rotation arrays become zero vectors.
                Float3 pivot = readFloat3(getArray(boneObj, "pivot"), Float3.ZERO);
                Float3 rotation = readFloat3(getArray(boneObj, "rotation"), Float3.ZERO);
                // The bone-level mirror flag is the default for cubes that omit their own.
                boolean boneMirror = getBoolean(boneObj, "mirror", false);

                List<CustomModelDefinition.CustomCube> cubes = new ArrayList<>();
                JsonArray cubesArray = getArray(boneObj, "cubes");
                if (cubesArray != null) {
                    // The index advances for skipped entries too, so ids follow array positions:
                    // cubes [obj, null, obj] on bone "body" become body_cube_0 and body_cube_2.
                    int cubeIndex = 0;
                    for (JsonElement cubeElement : cubesArray) {
                        if (cubeElement == null || !cubeElement.isJsonObject()) {
                            cubeIndex++;
                            continue;
                        }
                        String cubeId = name + "_cube_" + cubeIndex;
                        CustomModelDefinition.CustomCube cube = parseCube(cubeElement.getAsJsonObject(), cubeId, modelId, logger, boneMirror);
                        if (cube != null) {
                            cubes.add(cube);
                            cubeCount++;
                        }
                        cubeIndex++;
                    }
                }
                boneList.add(new CustomModelDefinition.CustomBone(name, parent, pivot, rotation, cubes));
                // Every resolved id is recorded in parse order for the debug view, before the
                // collision filter below.
                parsedBoneIds.add(name);
            }
        }

        if (boneList.isEmpty()) {
            logger.warn("Custom model {} has no bones", modelId);
        }
        if (cubeCount == 0) {
            logger.warn("Custom model {} has no cubes", modelId);
        }

        // Insertion order keeps file order, which later fixes the order of roots and of each
        // children list.
        Map<String, CustomModelDefinition.CustomBone> boneMap = new LinkedHashMap<>();
        for (CustomModelDefinition.CustomBone bone : boneList) {
            if (bone == null || bone.getName().isBlank()) {
                continue;
            }
            // dedupeName skips taken names, so bones "a","a","a#2" resolve to "a","a#2","a#2#2";
            // a resolved name that still collides is dropped here.
            if (boneMap.containsKey(bone.getName())) {
                logger.warn("Custom model {} duplicate resolved bone name {}", modelId, bone.getName());
                continue;
            }
            boneMap.put(bone.getName(), bone);
        }

        Map<String, String> parentMap = new HashMap<>();
        Map<String, List<String>> childrenMap = new LinkedHashMap<>();
        List<String> roots = new ArrayList<>();
        // Every bone gets a list up front; the get(parent) call below always finds one because
        // parents are first checked against boneMap.
        for (String boneId : boneMap.keySet()) {
            childrenMap.put(boneId, new ArrayList<>());
        }
        for (CustomModelDefinition.CustomBone bone : boneMap.values()) {
            // Blank parents become null, and a parent name not in boneMap is logged and the bone
            // kept as a root rather than dropped.
            String parent = normalizeParent(bone.getParentName());
            if (parent != null && !boneMap.containsKey(parent)) {
                logger.warn("Custom model {} missing parent {} for bone {}", modelId, parent, bone.getName());
                parent = null;
            }
            parentMap.put(bone.getName(), parent);
        }
        for (String boneId : boneMap.keySet()) {
            String parent = parentMap.get(boneId);
            if (parent == null) {
                roots.add(boneId);
            } else {
                childrenMap.get(parent).add(boneId);
            }
        }

        // Anchors match resolved names, so a renamed duplicate such as head#2 never becomes the
        // head anchor.
        CustomModelDefinition.CustomModelAnchors anchors = resolveAnchors(boneMap.keySet());
        if (anchors.hasAny()) {
            logger.info("Custom model {} anchors head={} right_hand={} left_hand={}",
                modelId,
                anchors.head(),
                anchors.rightHand(),
                anchors.leftHand());
        }

        if (CustomModelDebug.isEnabled()) {
            CustomModelDebug.updateParsedBones(modelId, parsedBoneIds);
        }

        // Bounds cover cube boxes only, in raw model units without bone pivots or rotations; null
        // when there are no cubes.
        class_238 localBounds = computeBounds(boneMap.values());
        String resourceKey = CustomModelTextures.sanitizeModelId(modelId);

        // Bedrock results fill the bone, parent, children and root arguments and leave texture
        // slots, nodes and node roots empty; the mesh count is 0, the unit scale 1/16, pivots
        // LOCAL and rotation order XYZ.
        return new CustomModelDefinition(
            modelId,
            formatVersion,
            geometryId,
            textureWidth,
            textureHeight,
            cubeCount,
            0,
            geoPath,
            texturePath,
            emissiveTexturePath,
            resourceKey,
            Map.of(),
            CustomModelDefinition.ModelKind.BEDROCK,
            1.0F / 16.0F,
            CustomModelDefinition.NodePivotMode.LOCAL,
            CustomModelDefinition.BlockbenchRotationOrder.XYZ,
            boneMap,
            parentMap,
            childrenMap,
            roots,
            Map.of(),
            List.of(),
            anchors,
            localBounds
        );
    }

    /**
     * Builds a node-based definition. Texture slots, aliases and the default key come first
     * because every element face binds to a key; then elements are parsed by uuid, the outliner
     * groups them into nodes, leftovers go to the root bucket, and modded-entity transforms,
     * anchors and bounds follow.
     */
    private static CustomModelDefinition parseBlockbench(JsonObject root,
                                                         DetectionInfo detection,
                                                         Path geoPath,
                                                         Path texturePath,
                                                         Path emissiveTexturePath,
                                                         Map<String, CustomModelDefinition.TextureSlot> textureSlotsByRef,
                                                         String modelId,
                                                         Logger logger) {
        // The root format_version wins; meta.format_version is used only when the root one is
        // blank.
        String formatVersion = getString(root, "format_version", "");
        JsonObject meta = getObject(root, "meta");
        if (formatVersion.isBlank() && meta != null) {
            formatVersion = getString(meta, "format_version", "");
        }
        // Geometry id is the name key, else the model id, else an empty string.
        String geometryId = getString(root, "name", modelId != null ? modelId : "");

        TextureInfo textureInfo = resolveTextureInfo(root);
        Map<String, CustomModelDefinition.TextureSlot> textureSlots = canonicalTextureSlots(textureSlotsByRef, texturePath, textureInfo);
        Map<String, CustomModelDefinition.TextureSlot> textureAliases = buildTextureAliases(textureSlotsByRef, textureSlots);
        String defaultTextureKey = resolveDefaultTextureKey(root, textureSlots, textureAliases, texturePath);
        float unitScale = resolveUnitScale(root, detection, modelId, logger);
        CustomModelDefinition.BlockbenchRotationOrder blockbenchRotationOrder = resolveBlockbenchRotationOrder(root, modelId, logger);
        CustomModelDefinition.NodePivotMode nodePivotMode = resolveBlockbenchNodePivotMode(root);
        // modded_entity files get LOCAL pivots above and the mirror transforms applied when nodes
        // are built below.
        boolean moddedEntityPreview = isModdedEntityFormat(root);
        if (logger != null) {
            logger.info("Custom model {} blockbench nodePivotMode={}", modelId, nodePivotMode);
            if (moddedEntityPreview) {
                logger.info("Custom model {} blockbench modded_entity preview transforms enabled", modelId);
            }
        }

        Map<String, CustomModelDefinition.CustomCube> elementMap = new LinkedHashMap<>();
        Map<String, CustomModelDefinition.CustomMeshElement> meshElementMap = new LinkedHashMap<>();
        MeshParseStats meshStats = new MeshParseStats();
        JsonArray elementsArray = getArray(root, "elements");
        if (elementsArray != null) {
            // The index counts skipped entries too, so a generated id element_3 always means the
            // fourth array entry.
            int index = 0;
            for (JsonElement element : elementsArray) {
                if (element == null || !element.isJsonObject()) {
                    index++;
                    continue;
                }
                JsonObject elementObj = element.getAsJsonObject();
                String uuid = getString(elementObj, "uuid", "element_" + index);
                String elementType = getString(elementObj, "type", "");
                // A mesh type or a vertices object makes a mesh; a blank or cube type or any
                // from/to array makes a cube; any other type is only counted as unsupported.
                if ("mesh".equalsIgnoreCase(elementType) || getObject(elementObj, "vertices") != null) {
                    CustomModelDefinition.CustomMeshElement mesh = parseElementMesh(elementObj, uuid, textureAliases, defaultTextureKey, meshStats);
                    if (mesh != null) {
                        // A repeated uuid replaces the earlier element but keeps the earlier
                        // position in the map.
                        meshElementMap.put(uuid, mesh);
                    }
                } else if (elementType.isBlank() || "cube".equalsIgnoreCase(elementType) || getArray(elementObj, "from") != null || getArray(elementObj, "to") != null) {
                    CustomModelDefinition.CustomCube cube = parseElementCube(elementObj, uuid, modelId, logger, textureAliases, defaultTextureKey);
                    if (cube != null) {
                        elementMap.put(uuid, cube);
                    }
                } else {
                    meshStats.unsupportedElements++;
                }
                index++;
            }
        }

        if (elementMap.isEmpty() && meshElementMap.isEmpty()) {
            logger.warn("Custom model {} has no supported elements", modelId);
        }
        if (logger != null && meshStats.hasWarnings()) {
            logger.warn("Custom model {} skipped unsupportedElements={} invalidMeshes={} invalidMeshFaces={}",
                    modelId,
                    meshStats.unsupportedElements,
                    meshStats.invalidElements,
                    meshStats.invalidFaces);
        }

        Map<String, JsonObject> groupMetadata = buildGroupMetadata(root);
        Map<String, NodeBuilder> nodeBuilders = new LinkedHashMap<>();
        List<String> nodeRoots = new ArrayList<>();
        Set<String> usedElements = new HashSet<>();
        // For modded_entity files the bucket pivot starts at (0,24,0), which the flipping point
        // transform later maps to (0,0,0).
        Float3 rootBucketPivot = moddedEntityPreview ? new Float3(0.0F, MODDED_ENTITY_FLIP_Y_BASE, 0.0F) : Float3.ZERO;
        // Registered first so it is always the first node built; it becomes a root only if
        // something lands in it.
        NodeBuilder rootBucket = new NodeBuilder("root", "root", rootBucketPivot, Float3.ZERO);
        nodeBuilders.put(rootBucket.id, rootBucket);

        JsonArray outliner = getArray(root, "outliner");
        if (outliner != null && !outliner.isEmpty()) {
            // One counter for the whole outliner walk, held in an array so recursive calls advance
            // it: the first inline element is inline_0 and the next inline_1 even in another
            // group.
            int[] inlineCounter = new int[] { 0 };
            for (JsonElement entry : outliner) {
                parseOutlinerEntry(entry, null, rootBucket, nodeBuilders, nodeRoots, elementMap, meshElementMap, usedElements, inlineCounter, groupMetadata, textureAliases, defaultTextureKey, logger);
            }
        }

        // Elements not referenced by the outliner are attached to the root bucket.
        int parsedElementCount = elementMap.size() + meshElementMap.size();
        // Orphans join the root bucket in elements-array order, cubes before meshes.
        if (usedElements.size() < parsedElementCount) {
            for (Map.Entry<String, CustomModelDefinition.CustomCube> entry : elementMap.entrySet()) {
                if (!usedElements.contains(entry.getKey())) {
                    rootBucket.cubes.add(entry.getValue());
                }
            }
            for (Map.Entry<String, CustomModelDefinition.CustomMeshElement> entry : meshElementMap.entrySet()) {
                if (!usedElements.contains(entry.getKey())) {
                    rootBucket.meshes.add(entry.getValue());
                }
            }
        }
        // Listed as a root only when it holds geometry; an outliner group whose id is "root"
        // reuses this builder and may already have added it, hence the contains check.
        if ((!rootBucket.cubes.isEmpty() || !rootBucket.meshes.isEmpty()) && !nodeRoots.contains(rootBucket.id)) {
            nodeRoots.add(rootBucket.id);
        }

        // Collects orphan ids only for the log; attachment already happened above.
        if (logger != null && usedElements.size() < parsedElementCount) {
            List<String> missing = new ArrayList<>();
            for (String elementId : elementMap.keySet()) {
                if (!usedElements.contains(elementId)) {
                    missing.add(elementId);
                }
            }
            for (String elementId : meshElementMap.keySet()) {
                if (!usedElements.contains(elementId)) {
                    missing.add(elementId);
                }
            }
            logger.warn("Custom model {} orphaned elements (attached to root): {}", modelId, missing);
        }

        // Absent means true, so modded_entity files flip Y unless modded_entity_flip_y is set to
        // false.
        boolean moddedEntityFlipY = resolveModdedEntityFlipY(root);
        Map<String, CustomModelDefinition.CustomNode> nodeMap = new LinkedHashMap<>();
        // Builders become nodes in insertion order; builders with blank ids are skipped.
        for (NodeBuilder builder : nodeBuilders.values()) {
            if (builder == null || builder.id == null || builder.id.isBlank()) {
                continue;
            }
            Float3 pivot = builder.pivot;
            Float3 rotation = builder.rotation;
            List<CustomModelDefinition.CustomCube> cubes = builder.cubes;
            // Only pivot, rotation and cubes pass through the modded-entity transforms; meshes and
            // child ids are carried over as built.
            if (moddedEntityPreview) {
                pivot = transformModdedEntityPoint(pivot, moddedEntityFlipY);
                rotation = transformModdedEntityRotation(rotation, moddedEntityFlipY);
                cubes = transformModdedEntityCubes(cubes, moddedEntityFlipY);
            }
            nodeMap.put(builder.id, new CustomModelDefinition.CustomNode(builder.id, builder.name, pivot, rotation, cubes, builder.meshes, builder.children));
        }

        // Anchors come from node display names, not from node ids, which may be uuids.
        CustomModelDefinition.CustomModelAnchors anchors = resolveAnchorsFromNodes(nodeMap.values());
        if (anchors.hasAny()) {
            logger.info("Custom model {} anchors head={} right_hand={} left_hand={}",
                modelId,
                anchors.head(),
                anchors.rightHand(),
                anchors.leftHand());
        }

        // Bounds use the cube boxes after any modded-entity transform plus mesh vertices rotated
        // with the chosen order; null when the model has no geometry.
        class_238 localBounds = computeNodeGeometryBounds(nodeMap, blockbenchRotationOrder);
        String resourceKey = CustomModelTextures.sanitizeModelId(modelId);

        // Blockbench results leave the bone arguments empty and fill nodes and node roots; counts
        // are parsed cube and mesh elements from the elements array, so inline outliner elements
        // are not counted.
        return new CustomModelDefinition(
            modelId,
            formatVersion,
            geometryId,
            textureInfo.width(),
            textureInfo.height(),
            elementMap.size(),
            meshElementMap.size(),
            geoPath,
            texturePath,
            emissiveTexturePath,
            resourceKey,
            textureSlots,
            CustomModelDefinition.ModelKind.BLOCKBENCH,
            unitScale,
            nodePivotMode,
            blockbenchRotationOrder,
            Map.of(),
            Map.of(),
            Map.of(),
            List.of(),
            nodeMap,
            nodeRoots,
            anchors,
            localBounds
        );
    }

    /**
     * Rewrites a Bedrock bone definition as Blockbench nodes keeping ids, names, pivots,
     * rotations, children and roots; null input gives null.
     */
    private static CustomModelDefinition convertBedrockToBlockbench(CustomModelDefinition bedrock, Logger logger) {
        if (bedrock == null) {
            return null;
        }
        Map<String, CustomModelDefinition.CustomNode> nodeMap = new LinkedHashMap<>();
        for (String boneId : bedrock.getBoneIds()) {
            CustomModelDefinition.CustomBone bone = bedrock.getBone(boneId).orElse(null);
            if (bone == null) {
                continue;
            }
            List<CustomModelDefinition.CustomCube> convertedCubes = new ArrayList<>();
            for (CustomModelDefinition.CustomCube cube : bone.getCubes()) {
                if (cube == null) {
                    continue;
                }
                // Each cube is rebuilt field by field, so nodes hold their own cube objects rather
                // than the Bedrock definition's.
                convertedCubes.add(new CustomModelDefinition.CustomCube(
                    cube.getId(),
                    cube.getOrigin(),
                    cube.getSize(),
                    cube.getRotation(),
                    cube.getPivot(),
                    cube.getUvByFace(),
                    cube.isMirror()
                ));
            }
            List<String> children = bedrock.getChildren(boneId);
            // The six-argument node form carries no mesh list, as Bedrock bones have none.
            nodeMap.put(boneId, new CustomModelDefinition.CustomNode(boneId, bone.getName(), bone.getPivot(), bone.getRotation(), convertedCubes, children));
        }
        List<String> nodeRoots = new ArrayList<>(bedrock.getRoots());
        // Anchors are recomputed from node names, which equal the resolved bone names.
        CustomModelDefinition.CustomModelAnchors anchors = resolveAnchorsFromNodes(nodeMap.values());
        class_238 localBounds = bedrock.getLocalBounds();
        if (logger != null) {
            logger.info("Custom model {} forced BLOCKBENCH from bedrock bones: nodes={} roots={}",
                bedrock.getId(),
                nodeMap.size(),
                nodeRoots.size());
        }
        // Everything but kind, pivot mode and rotation order is copied from the Bedrock result;
        // pivots become ABSOLUTE, order ZYX, and the bounds are reused unchanged.
        return new CustomModelDefinition(
            bedrock.getId(),
            bedrock.getFormatVersion(),
            bedrock.getGeometryId(),
            bedrock.getTextureWidth(),
            bedrock.getTextureHeight(),
            bedrock.getCubeCount(),
            bedrock.getMeshCount(),
            bedrock.getGeometryPath(),
            bedrock.getTexturePath(),
            bedrock.getEmissiveTexturePath(),
            bedrock.getResourceKey(),
            bedrock.getTextureSlots(),
            CustomModelDefinition.ModelKind.BLOCKBENCH,
            bedrock.getUnitScale(),
            CustomModelDefinition.NodePivotMode.ABSOLUTE,
            CustomModelDefinition.BlockbenchRotationOrder.ZYX,
            Map.of(),
            Map.of(),
            Map.of(),
            List.of(),
            nodeMap,
            nodeRoots,
            anchors,
            localBounds
        );
    }

    /**
     * Texture size in pixels that face UVs are measured against.
     */
    private record TextureInfo(int width, int height) {}

    /**
     * Precedence from lowest to highest: 64x64, the resolution object, root texture_width/height,
     * then outside Java UV space the first texture object's width/height and finally its
     * uv_width/uv_height. Example: resolution 16x16 and a first texture with width 64 and uv_width
     * 16 gives width 16.
     */
    private static TextureInfo resolveTextureInfo(JsonObject root) {
        int width = 64;
        int height = 64;
        JsonObject resolution = getObject(root, "resolution");
        if (resolution != null) {
            width = getInt(resolution, "width", width);
            height = getInt(resolution, "height", height);
        }
        width = getInt(root, "texture_width", width);
        height = getInt(root, "texture_height", height);
        // Java-style models keep the root or resolution size, clamped to at least 1 so a declared
        // width of 0 becomes 1; texture entries are not consulted.
        if (usesJavaModelUvSpace(root)) {
            return new TextureInfo(Math.max(1, width), Math.max(1, height));
        }
        JsonArray textures = getArray(root, "textures");
        if (textures != null && !textures.isEmpty()) {
            // Only the first texture object defines the UV space.
            for (JsonElement element : textures) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject texObj = element.getAsJsonObject();
                width = getInt(texObj, "width", width);
                height = getInt(texObj, "height", height);
                width = getInt(texObj, "uv_width", width);
                height = getInt(texObj, "uv_height", height);
                break;
            }
        }
        return new TextureInfo(width, height);
    }

    /**
     * True when meta.model_format contains "java" in any case, or when parent mentions
     * minecraft:block or minecraft:item, as in "minecraft:block/cube_all".
     */
    private static boolean usesJavaModelUvSpace(JsonObject root) {
        JsonObject meta = getObject(root, "meta");
        String modelFormat = meta != null ? getString(meta, "model_format", "") : "";
        if (!modelFormat.isBlank() && modelFormat.toLowerCase(Locale.ROOT).contains("java")) {
            return true;
        }
        String parent = getString(root, "parent", "");
        if (parent == null || parent.isBlank()) {
            return false;
        }
        String lowerParent = parent.toLowerCase(Locale.ROOT);
        return lowerParent.contains("minecraft:block") || lowerParent.contains("minecraft:item");
    }

    /**
     * Keeps one slot per canonical key, the first in the reference map's iteration order winning;
     * slots with a null or blank key are dropped.
     */
    private static Map<String, CustomModelDefinition.TextureSlot> canonicalTextureSlots(Map<String, CustomModelDefinition.TextureSlot> slotsByRef,
                                                                                        Path fallbackTexturePath,
                                                                                        TextureInfo fallbackInfo) {
        Map<String, CustomModelDefinition.TextureSlot> slots = new LinkedHashMap<>();
        if (slotsByRef != null) {
            for (CustomModelDefinition.TextureSlot slot : slotsByRef.values()) {
                if (slot == null || slot.key() == null || slot.key().isBlank()) {
                    continue;
                }
                slots.putIfAbsent(slot.key(), slot);
            }
        }
        // With no usable slots a single slot keyed "main" is built from the fallback path and the
        // resolved texture size.
        if (slots.isEmpty() && fallbackTexturePath != null) {
            int width = fallbackInfo != null ? fallbackInfo.width() : 64;
            int height = fallbackInfo != null ? fallbackInfo.height() : 64;
            slots.put("main", new CustomModelDefinition.TextureSlot("main", fallbackTexturePath, width, height, false));
        }
        return slots;
    }

    /**
     * Every original reference stays a key, then each canonical key is added bare and with a #
     * prefix unless already taken. Example: reference "0" for slot "skin" yields aliases "0",
     * "skin" and "#skin".
     */
    private static Map<String, CustomModelDefinition.TextureSlot> buildTextureAliases(Map<String, CustomModelDefinition.TextureSlot> slotsByRef,
                                                                                       Map<String, CustomModelDefinition.TextureSlot> canonicalSlots) {
        Map<String, CustomModelDefinition.TextureSlot> aliases = new LinkedHashMap<>();
        if (slotsByRef != null) {
            aliases.putAll(slotsByRef);
        }
        if (canonicalSlots != null) {
            for (CustomModelDefinition.TextureSlot slot : canonicalSlots.values()) {
                if (slot == null) {
                    continue;
                }
                aliases.putIfAbsent(slot.key(), slot);
                aliases.putIfAbsent("#" + slot.key(), slot);
            }
        }
        return aliases;
    }

    /**
     * Fallback chain: "main" when there are no slots; the Blockbench default texture; a slot keyed
     * "main"; a slot whose normalized absolute path equals the fallback path; the first
     * non-emissive slot; finally the first slot, which exists because the map is non-empty here.
     */
    private static String resolveDefaultTextureKey(JsonObject root,
                                                    Map<String, CustomModelDefinition.TextureSlot> textureSlots,
                                                    Map<String, CustomModelDefinition.TextureSlot> textureAliases,
                                                    Path fallbackTexturePath) {
        if (textureSlots == null || textureSlots.isEmpty()) {
            return "main";
        }
        CustomModelDefinition.TextureSlot blockbenchDefault = resolveBlockbenchDefaultTextureSlot(root, textureAliases);
        if (blockbenchDefault != null && blockbenchDefault.key() != null && !blockbenchDefault.key().isBlank()) {
            return blockbenchDefault.key();
        }
        CustomModelDefinition.TextureSlot main = textureSlots.get("main");
        if (main != null) {
            return main.key();
        }
        if (fallbackTexturePath != null) {
            // Both sides are made absolute and normalized, so "./tex/a.png" and "tex/a.png"
            // resolved from the same working directory compare equal.
            Path normalized = fallbackTexturePath.toAbsolutePath().normalize();
            for (CustomModelDefinition.TextureSlot slot : textureSlots.values()) {
                if (slot != null
                    && slot.path() != null
                    && slot.path().toAbsolutePath().normalize().equals(normalized)) {
                    return slot.key();
                }
            }
        }
        for (CustomModelDefinition.TextureSlot slot : textureSlots.values()) {
            if (slot != null && !slot.emissive()) {
                return slot.key();
            }
        }
        return textureSlots.values().iterator().next().key();
    }

    /**
     * Package-visible so other code can derive the mode from raw JSON: modded_entity files use
     * LOCAL pivots, every other file ABSOLUTE.
     */
    static CustomModelDefinition.NodePivotMode resolveBlockbenchNodePivotMode(JsonObject root) {
        if (isModdedEntityFormat(root)) {
            return CustomModelDefinition.NodePivotMode.LOCAL;
        }
        return CustomModelDefinition.NodePivotMode.ABSOLUTE;
    }

    /**
     * Exact match on meta.model_format ignoring case; no meta object gives false.
     */
    static boolean isModdedEntityFormat(JsonObject root) {
        JsonObject meta = getObject(root, "meta");
        String modelFormat = meta != null ? getString(meta, "model_format", "") : "";
        return "modded_entity".equalsIgnoreCase(modelFormat);
    }

    /**
     * Absent or non-primitive values give true.
     */
    private static boolean resolveModdedEntityFlipY(JsonObject root) {
        return getBoolean(root, "modded_entity_flip_y", true);
    }

    // Mirrors X and, when flipping, reflects Y around the modded_entity base height.
    private static Float3 transformModdedEntityPoint(Float3 point, boolean flipY) {
        if (point == null) {
            return Float3.ZERO;
        }
        // Example with flipping: (3,10,-2) becomes (-3,14,-2); without flipping it becomes
        // (-3,10,-2).
        return new Float3(
            -point.x(),
            flipY ? MODDED_ENTITY_FLIP_Y_BASE - point.y() : point.y(),
            point.z()
        );
    }

    /**
     * Covers the flipping case and null input, which becomes a zero rotation.
     */
    private static Float3 transformModdedEntityRotation(Float3 rotation) {
        if (rotation == null) {
            return Float3.ZERO;
        }
        // Negating X and Y while keeping Z matches the X and Y mirrors of the flipping point
        // transform. Example: (10,20,30) becomes (-10,-20,30).
        return new Float3(-rotation.x(), -rotation.y(), rotation.z());
    }

    // Without flipY only X is mirrored, so Y and Z rotations are negated instead.
    private static Float3 transformModdedEntityRotation(Float3 rotation, boolean flipY) {
        if (flipY || rotation == null) {
            return transformModdedEntityRotation(rotation);
        }
        // Example: (10,20,30) becomes (10,-20,-30).
        return new Float3(rotation.x(), -rotation.y(), -rotation.z());
    }

    /**
     * Returns a new list with null cubes dropped; a null or empty input gives an immutable empty
     * list.
     */
    private static List<CustomModelDefinition.CustomCube> transformModdedEntityCubes(List<CustomModelDefinition.CustomCube> cubes,
                                                                                      boolean flipY) {
        if (cubes == null || cubes.isEmpty()) {
            return List.of();
        }
        List<CustomModelDefinition.CustomCube> transformed = new ArrayList<>(cubes.size());
        for (CustomModelDefinition.CustomCube cube : cubes) {
            if (cube == null) {
                continue;
            }
            transformed.add(transformModdedEntityCube(cube, flipY));
        }
        return transformed;
    }

    /**
     * Mirrors the box itself: the new minimum X is minus the old maximum X and, when flipping, the
     * new minimum Y is 24 minus the old maximum Y, with size unchanged. Example: origin (1,2,0),
     * size (3,4,1) becomes origin (-4,18,0), spanning X -4..-1 and Y 18..22.
     */
    private static CustomModelDefinition.CustomCube transformModdedEntityCube(CustomModelDefinition.CustomCube cube,
                                                                               boolean flipY) {
        Float3 origin = cube.getOrigin();
        Float3 size = cube.getSize();
        float toX = origin.x() + size.x();
        float toY = origin.y() + size.y();
        Float3 transformedOrigin = new Float3(
            -toX,
            flipY ? MODDED_ENTITY_FLIP_Y_BASE - toY : origin.y(),
            origin.z()
        );
        // Absent pivot and rotation stay null instead of becoming zero, so "not set" stays
        // distinct.
        Float3 transformedPivot = cube.getPivot() != null
            ? transformModdedEntityPoint(cube.getPivot(), flipY)
            : null;
        Float3 transformedRotation = cube.getRotation() != null
            ? transformModdedEntityRotation(cube.getRotation(), flipY)
            : null;
        return new CustomModelDefinition.CustomCube(
            cube.getId(),
            transformedOrigin,
            size,
            transformedRotation,
            transformedPivot,
            transformModdedEntityFaceUvs(cube.getUvByFace(), flipY),
            cube.isMirror()
        );
    }

    /**
     * Builds a fresh map with faces swapped by transformModdedEntityFace; null keys or values are
     * skipped, and a null or empty source gives an empty map.
     */
    private static EnumMap<CustomModelDefinition.Face, CustomModelDefinition.FaceUv> transformModdedEntityFaceUvs(
        EnumMap<CustomModelDefinition.Face, CustomModelDefinition.FaceUv> source,
        boolean flipY
    ) {
        EnumMap<CustomModelDefinition.Face, CustomModelDefinition.FaceUv> transformed =
            new EnumMap<>(CustomModelDefinition.Face.class);
        if (source == null || source.isEmpty()) {
            return transformed;
        }
        for (Map.Entry<CustomModelDefinition.Face, CustomModelDefinition.FaceUv> entry : source.entrySet()) {
            CustomModelDefinition.Face face = entry.getKey();
            CustomModelDefinition.FaceUv uv = entry.getValue();
            if (face == null || uv == null) {
                continue;
            }
            transformed.put(transformModdedEntityFace(face, flipY), transformModdedEntityFaceUv(uv, flipY));
        }
        return transformed;
    }

    /**
     * Flipping turns the face texture by 180 degrees, e.g. rotation 90 becomes 270; without
     * flipping the same UV object is returned.
     */
    private static CustomModelDefinition.FaceUv transformModdedEntityFaceUv(CustomModelDefinition.FaceUv uv,
                                                                             boolean flipY) {
        if (uv == null) {
            return null;
        }
        if (!flipY) {
            return uv;
        }
        return new CustomModelDefinition.FaceUv(
            uv.u(),
            uv.v(),
            uv.uSize(),
            uv.vSize(),
            uv.textureKey(),
            uv.rotation() + 180
        );
    }

    /**
     * The X mirror always swaps east and west; up and down swap only when Y flips; north and south
     * never change.
     */
    private static CustomModelDefinition.Face transformModdedEntityFace(CustomModelDefinition.Face face,
                                                                         boolean flipY) {
        if (face == null) {
            return null;
        }
        return switch (face) {
            case EAST -> CustomModelDefinition.Face.WEST;
            case WEST -> CustomModelDefinition.Face.EAST;
            case UP -> flipY ? CustomModelDefinition.Face.DOWN : CustomModelDefinition.Face.UP;
            case DOWN -> flipY ? CustomModelDefinition.Face.UP : CustomModelDefinition.Face.DOWN;
            default -> face;
        };
    }

    /**
     * Returns the first texture marked use_as_default that has an alias for its array index, else
     * the slot used by the most faces, else null.
     */
    private static CustomModelDefinition.TextureSlot resolveBlockbenchDefaultTextureSlot(JsonObject root,
                                                                                         Map<String, CustomModelDefinition.TextureSlot> textureAliases) {
        if (root == null || textureAliases == null || textureAliases.isEmpty()) {
            return null;
        }
        JsonArray textures = getArray(root, "textures");
        if (textures != null) {
            for (int i = 0; i < textures.size(); i++) {
                JsonElement element = textures.get(i);
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject tex = element.getAsJsonObject();
                if (!getBoolean(tex, "use_as_default", false)) {
                    continue;
                }
                // Looks up the alias keyed by the texture's array index as a decimal string, e.g.
                // "2" for the third entry; a marked texture without such an alias is passed over.
                CustomModelDefinition.TextureSlot slot = textureAliases.get(Integer.toString(i));
                if (slot != null) {
                    return slot;
                }
            }
        }
        // Otherwise pick the non-emissive texture used by the most element faces.
        JsonArray elements = getArray(root, "elements");
        if (elements == null || elements.isEmpty()) {
            return null;
        }
        // Insertion order plus the strict comparison below sends ties to the slot seen first:
        // slots with four faces each go to whichever appeared first in element order.
        Map<CustomModelDefinition.TextureSlot, Integer> counts = new LinkedHashMap<>();
        for (JsonElement element : elements) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject elementObj = element.getAsJsonObject();
            JsonObject facesObj = getObject(elementObj, "faces");
            if (facesObj == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> faceEntry : facesObj.entrySet()) {
                JsonElement faceValue = faceEntry.getValue();
                if (faceValue == null || !faceValue.isJsonObject()) {
                    continue;
                }
                JsonObject faceObj = faceValue.getAsJsonObject();
                // Emissive slots never count, and faces whose reference matches no alias are
                // skipped.
                CustomModelDefinition.TextureSlot slot = resolveTextureSlotReference(faceObj.get("texture"), textureAliases);
                if (slot == null || slot.emissive()) {
                    continue;
                }
                counts.put(slot, counts.getOrDefault(slot, 0) + 1);
            }
        }
        CustomModelDefinition.TextureSlot best = null;
        int bestCount = -1;
        for (Map.Entry<CustomModelDefinition.TextureSlot, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    /**
     * Package-visible. An explicit euler_order, root first then meta, of xyz or zyx wins in any
     * case; otherwise modded_entity and bedrock formats use ZYX and everything else XYZ. Example:
     * meta.model_format "bedrock" with no euler_order gives ZYX.
     */
    static CustomModelDefinition.BlockbenchRotationOrder resolveBlockbenchRotationOrder(JsonObject root, String modelId, Logger logger) {
        JsonObject meta = getObject(root, "meta");
        String modelFormat = meta != null ? getString(meta, "model_format", "") : "";
        String explicitOrder = getString(root, "euler_order", "");
        if (explicitOrder.isBlank() && meta != null) {
            explicitOrder = getString(meta, "euler_order", "");
        }
        CustomModelDefinition.BlockbenchRotationOrder order;
        if ("xyz".equalsIgnoreCase(explicitOrder)) {
            order = CustomModelDefinition.BlockbenchRotationOrder.XYZ;
        } else if ("zyx".equalsIgnoreCase(explicitOrder)) {
            order = CustomModelDefinition.BlockbenchRotationOrder.ZYX;
        } else if ("modded_entity".equalsIgnoreCase(modelFormat) || "bedrock".equalsIgnoreCase(modelFormat)) {
            order = CustomModelDefinition.BlockbenchRotationOrder.ZYX;
        } else {
            order = CustomModelDefinition.BlockbenchRotationOrder.XYZ;
        }
        if (logger != null) {
            logger.info("Custom model {} blockbench rotationOrder={} model_format={} explicit_euler_order={}",
                modelId,
                order,
                modelFormat,
                explicitOrder);
        }
        return order;
    }

    /**
     * Returns 1/16 when Java units are implied and 1 otherwise; the first matching signal is
     * logged as the reason.
     */
    private static float resolveUnitScale(JsonObject root, DetectionInfo detection, String modelId, Logger logger) {
        String reason = "default";
        boolean javaUnits = false;
        JsonObject meta = getObject(root, "meta");
        String modelFormat = meta != null ? getString(meta, "model_format", "") : "";
        if (!modelFormat.isBlank() && modelFormat.toLowerCase(Locale.ROOT).contains("java")) {
            javaUnits = true;
            reason = "meta.model_format=" + modelFormat;
        }
        String parent = getString(root, "parent", "");
        if (!javaUnits && parent != null && !parent.isBlank()) {
            String lowerParent = parent.toLowerCase(Locale.ROOT);
            if (lowerParent.contains("minecraft:block") || lowerParent.contains("minecraft:item")) {
                javaUnits = true;
                reason = "parent=" + parent;
            }
        }
        // An elements array alone is enough, so any such file gets 1/16, where 16 model units map
        // to 1.0.
        if (!javaUnits && detection != null && detection.hasElements()) {
            javaUnits = true;
            reason = "elements";
        }
        float unitScale = javaUnits ? 1.0F / 16.0F : 1.0F;
        if (logger != null) {
            logger.info("Custom model {} non-bedrock unitScale={} reason={}", modelId, unitScale, reason);
        }
        return unitScale;
    }

    /**
     * Builds a cube from a Java or Blockbench element: corners become origin and size, rotation
     * comes from either the array or the axis/angle object form, and each face gets a UV and
     * texture key.
     */
    private static CustomModelDefinition.CustomCube parseElementCube(JsonObject elementObj,
                                                                     String elementId,
                                                                     String modelId,
                                                                     Logger logger,
                                                                     Map<String, CustomModelDefinition.TextureSlot> textureAliases,
                                                                     String defaultTextureKey) {
        // Missing corners become zero, and corners are sorted per axis so a reversed from/to still
        // gives a positive size.
        Float3 from = readFloat3(getArray(elementObj, "from"), Float3.ZERO);
        Float3 to = readFloat3(getArray(elementObj, "to"), Float3.ZERO);
        float minX = Math.min(from.x(), to.x());
        float minY = Math.min(from.y(), to.y());
        float minZ = Math.min(from.z(), to.z());
        float maxX = Math.max(from.x(), to.x());
        float maxY = Math.max(from.y(), to.y());
        float maxZ = Math.max(from.z(), to.z());
        // Inflate moves every face outward: from (0,0,0) to (4,8,2) with inflate 0.5 gives origin
        // (-0.5,-0.5,-0.5) and size (5,9,3). A negative value shrinks the box.
        float inflate = getFloat(elementObj, "inflate", 0.0F);
        if (inflate != 0.0F) {
            minX -= inflate;
            minY -= inflate;
            minZ -= inflate;
            maxX += inflate;
            maxY += inflate;
            maxZ += inflate;
        }
        Float3 origin = new Float3(minX, minY, minZ);
        Float3 size = new Float3(maxX - minX, maxY - minY, maxZ - minZ);

        // Array form: rotation as three Euler angles and origin as the pivot; both stay null when
        // absent.
        Float3 rotation = readFloat3(getArray(elementObj, "rotation"), null);
        Float3 pivot = readFloat3(getArray(elementObj, "origin"), null);
        // The object form replaces both: its origin overrides the pivot only when present, and a
        // non-blank axis turns the angle into a single-axis rotation; a blank axis leaves rotation
        // null, since an object is not an array.
        JsonObject rotationObj = getObject(elementObj, "rotation");
        if (rotationObj != null) {
            float angle = getFloat(rotationObj, "angle", 0.0F);
            String axis = getString(rotationObj, "axis", "");
            pivot = readFloat3(getArray(rotationObj, "origin"), pivot);
            if (!axis.isBlank()) {
                rotation = axisToRotation(axis, angle);
            }
        }

        EnumMap<CustomModelDefinition.Face, CustomModelDefinition.FaceUv> uvByFace = new EnumMap<>(CustomModelDefinition.Face.class);
        JsonObject facesObj = getObject(elementObj, "faces");
        if (facesObj != null) {
            // Faces are read by each Face's id key; faces absent from the JSON get no UV.
            for (CustomModelDefinition.Face face : CustomModelDefinition.Face.values()) {
                JsonObject faceObj = getObject(facesObj, face.id());
                if (faceObj == null) {
                    continue;
                }
                JsonArray uvArray = getArray(faceObj, "uv");
                JsonArray uvSizeArray = getArray(faceObj, "uv_size");
                // Four numbers are two corners, so sizes can be negative: uv [4,0,0,4] gives u 4,
                // v 0, uSize -4, vSize 4, keeping a mirrored mapping.
                if (uvArray != null && uvArray.size() >= 4) {
                    float u = uvArray.get(0).getAsFloat();
                    float v = uvArray.get(1).getAsFloat();
                    float uSize = uvArray.get(2).getAsFloat() - u;
                    float vSize = uvArray.get(3).getAsFloat() - v;
                    String textureKey = resolveFaceTextureKey(faceObj, textureAliases, defaultTextureKey);
                    // A face whose texture is missing, null or false resolves to null and is left
                    // out of the map.
                    if (textureKey != null) {
                        uvByFace.put(face, new CustomModelDefinition.FaceUv(u, v, uSize, vSize, textureKey, getInt(faceObj, "rotation", 0)));
                    }
                    // A four-number uv settles the face even when it was dropped; uv_size is not
                    // tried.
                    continue;
                }
                // Fallback form: a start corner plus an explicit uv_size.
                if (uvArray != null && uvArray.size() >= 2 && uvSizeArray != null && uvSizeArray.size() >= 2) {
                    float u = uvArray.get(0).getAsFloat();
                    float v = uvArray.get(1).getAsFloat();
                    float uSize = uvSizeArray.get(0).getAsFloat();
                    float vSize = uvSizeArray.get(1).getAsFloat();
                    String textureKey = resolveFaceTextureKey(faceObj, textureAliases, defaultTextureKey);
                    if (textureKey != null) {
                        uvByFace.put(face, new CustomModelDefinition.FaceUv(u, v, uSize, vSize, textureKey, getInt(faceObj, "rotation", 0)));
                    }
                }
            }
        } else if (logger != null) {
            logger.warn("Custom model {} element missing faces; UVs may be missing", modelId);
        }

        // mirror_uv wins when present; otherwise mirror, otherwise false.
        boolean mirror = getBoolean(elementObj, "mirror_uv", getBoolean(elementObj, "mirror", false));
        return new CustomModelDefinition.CustomCube(elementId, origin, size, rotation, pivot, uvByFace, mirror);
    }

    /**
     * Builds a polygon mesh from a vertices map of id to [x,y,z] and a faces map where each face
     * lists vertex ids and a uv map of id to [u,v]. Returns null and counts an invalid element
     * when either map is missing, no vertex parses, or no face survives.
     */
    private static CustomModelDefinition.CustomMeshElement parseElementMesh(JsonObject elementObj,
                                                                            String elementId,
                                                                            Map<String, CustomModelDefinition.TextureSlot> textureAliases,
                                                                            String defaultTextureKey,
                                                                            MeshParseStats stats) {
        JsonObject verticesObj = getObject(elementObj, "vertices");
        JsonObject facesObj = getObject(elementObj, "faces");
        if (verticesObj == null || facesObj == null) {
            stats.invalidElements++;
            return null;
        }
        Map<String, Float3> positions = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : verticesObj.entrySet()) {
            JsonElement value = entry.getValue();
            // Vertices with fewer than three coordinates or non-numeric values are skipped, so
            // faces that use them fail below.
            if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() < 3) {
                continue;
            }
            Float3 position = readFloat3(value.getAsJsonArray(), null);
            if (position != null) {
                positions.put(entry.getKey(), position);
            }
        }
        if (positions.isEmpty()) {
            stats.invalidElements++;
            return null;
        }
        List<CustomModelDefinition.CustomMeshFace> faces = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : facesObj.entrySet()) {
            if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                stats.invalidFaces++;
                continue;
            }
            JsonObject faceObj = entry.getValue().getAsJsonObject();
            JsonArray vertexIds = getArray(faceObj, "vertices");
            JsonObject uvObj = getObject(faceObj, "uv");
            // A face needs at least three vertex ids, a uv object and a texture key; each failed
            // face adds one to invalidFaces.
            if (vertexIds == null || vertexIds.size() < 3 || uvObj == null) {
                stats.invalidFaces++;
                continue;
            }
            String textureKey = resolveFaceTextureKey(faceObj, textureAliases, defaultTextureKey);
            if (textureKey == null) {
                stats.invalidFaces++;
                continue;
            }
            List<CustomModelDefinition.CustomMeshVertex> vertices = new ArrayList<>(vertexIds.size());
            boolean valid = true;
            // One unknown vertex id, or one vertex without a two-number uv, discards the whole
            // face.
            for (JsonElement vertexIdElement : vertexIds) {
                if (vertexIdElement == null || !vertexIdElement.isJsonPrimitive()) {
                    valid = false;
                    break;
                }
                String vertexId = vertexIdElement.getAsString();
                Float3 position = positions.get(vertexId);
                JsonArray uv = getArray(uvObj, vertexId);
                if (position == null || uv == null || uv.size() < 2) {
                    valid = false;
                    break;
                }
                vertices.add(new CustomModelDefinition.CustomMeshVertex(
                    vertexId,
                    position,
                    uv.get(0).getAsFloat(),
                    uv.get(1).getAsFloat()
                ));
            }
            if (!valid || vertices.size() < 3) {
                stats.invalidFaces++;
                continue;
            }
            faces.add(new CustomModelDefinition.CustomMeshFace(entry.getKey(), vertices, textureKey));
        }
        if (faces.isEmpty()) {
            stats.invalidElements++;
            return null;
        }
        // Origin defaults to zero and rotation stays null, which transformMeshVertex treats as no
        // rotation.
        Float3 origin = readFloat3(getArray(elementObj, "origin"), Float3.ZERO);
        Float3 rotation = readFloat3(getArray(elementObj, "rotation"), null);
        // Shading is flat unless the value is "smooth" in any case.
        boolean smoothShading = "smooth".equalsIgnoreCase(getString(elementObj, "shading", "flat"));
        return new CustomModelDefinition.CustomMeshElement(elementId, origin, rotation, faces, smoothShading);
    }

    /**
     * Counters for one parse pass; only the top-level elements pass reports them, since inline
     * outliner meshes use a throwaway instance.
     */
    private static final class MeshParseStats {
        private int unsupportedElements;
        private int invalidElements;
        private int invalidFaces;

        /**
         * Any non-zero counter triggers the summary warning.
         */
        private boolean hasWarnings() {
            return unsupportedElements > 0 || invalidElements > 0 || invalidFaces > 0;
        }
    }

    /**
     * Returns the canonical key of the slot a face references, the default key when the reference
     * matches nothing, or null when the face has no usable texture entry.
     */
    private static String resolveFaceTextureKey(JsonObject faceObj,
                                                Map<String, CustomModelDefinition.TextureSlot> textureAliases,
                                                String defaultTextureKey) {
        // A null or blank default collapses to "main".
        String fallback = defaultTextureKey != null && !defaultTextureKey.isBlank() ? defaultTextureKey : "main";
        if (faceObj == null) {
            return null;
        }
        JsonElement element = faceObj.get("texture");
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // An explicit false disables the face.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean() && !element.getAsBoolean()) {
            return null;
        }
        // With no aliases every present reference maps to the default.
        if (textureAliases == null || textureAliases.isEmpty()) {
            return fallback;
        }
        List<String> candidates = new ArrayList<>();
        try {
            // Numbers try "n" then "#n"; text tries itself then the other # form, so "#skin" also
            // tries "skin" and "skin" also tries "#skin". A lone "#" tries "#" and "##".
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                int index = element.getAsInt();
                candidates.add(Integer.toString(index));
                candidates.add("#" + index);
            } else {
                String text = element.getAsString();
                if (text != null && !text.isBlank()) {
                    candidates.add(text);
                    if (text.startsWith("#") && text.length() > 1) {
                        candidates.add(text.substring(1));
                    } else {
                        candidates.add("#" + text);
                    }
                }
            }
        } catch (Exception ignored) {
            // Conversion failures, such as an object value, fall back to the default key.
            return fallback;
        }
        // A blank string yields no candidates, so the face is dropped.
        if (candidates.isEmpty()) {
            return null;
        }
        for (String candidate : candidates) {
            CustomModelDefinition.TextureSlot slot = textureAliases.get(candidate);
            if (slot != null) {
                return slot.key();
            }
        }
        // Unknown references still get the default key, so the face keeps a texture.
        return fallback;
    }

    /**
     * Same candidate rules as resolveFaceTextureKey, but returns the slot itself and null instead
     * of a default, so unresolved faces count toward no slot.
     */
    private static CustomModelDefinition.TextureSlot resolveTextureSlotReference(JsonElement element,
                                                                                  Map<String, CustomModelDefinition.TextureSlot> textureAliases) {
        if (element == null || element.isJsonNull() || textureAliases == null || textureAliases.isEmpty()) {
            return null;
        }
        List<String> candidates = new ArrayList<>();
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                int index = element.getAsInt();
                candidates.add(Integer.toString(index));
                candidates.add("#" + index);
            } else {
                String text = element.getAsString();
                if (text != null && !text.isBlank()) {
                    candidates.add(text);
                    if (text.startsWith("#") && text.length() > 1) {
                        candidates.add(text.substring(1));
                    } else {
                        candidates.add("#" + text);
                    }
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        for (String candidate : candidates) {
            CustomModelDefinition.TextureSlot slot = textureAliases.get(candidate);
            if (slot != null) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Maps a single-axis rotation to Euler angles, e.g. axis "Y" with 22.5 gives (0,22.5,0); a
     * null or unknown axis gives no rotation.
     */
    private static Float3 axisToRotation(String axis, float angle) {
        if (axis == null) {
            return new Float3(0.0F, 0.0F, 0.0F);
        }
        return switch (axis.toLowerCase(Locale.ROOT)) {
            case "x" -> new Float3(angle, 0.0F, 0.0F);
            case "y" -> new Float3(0.0F, angle, 0.0F);
            case "z" -> new Float3(0.0F, 0.0F, angle);
            default -> new Float3(0.0F, 0.0F, 0.0F);
        };
    }

    /**
     * Recursively places one outliner entry under parent, which is null at the top level. An entry
     * is a uuid string naming a parsed element, an inline mesh or cube object, or a group object
     * with children; results go into the builders, the roots and usedElements.
     */
    private static void parseOutlinerEntry(JsonElement entry,
                                           NodeBuilder parent,
                                           NodeBuilder rootBucket,
                                           Map<String, NodeBuilder> nodeBuilders,
                                           List<String> nodeRoots,
                                           Map<String, CustomModelDefinition.CustomCube> elements,
                                           Map<String, CustomModelDefinition.CustomMeshElement> meshElements,
                                           Set<String> usedElements,
                                           int[] inlineCounter,
                                           Map<String, JsonObject> groupMetadata,
                                           Map<String, CustomModelDefinition.TextureSlot> textureAliases,
                                           String defaultTextureKey,
                                           Logger logger) {
        if (entry == null) {
            return;
        }
        // A primitive is an element uuid; unknown ids are ignored and logged only in transform
        // debug mode.
        if (entry.isJsonPrimitive()) {
            String elementId = entry.getAsString();
            CustomModelDefinition.CustomCube cube = elements.get(elementId);
            CustomModelDefinition.CustomMeshElement mesh = meshElements.get(elementId);
            if (cube == null && mesh == null) {
                if (logger != null && CustomModelDebug.isTransformDebugEnabled()) {
                    logger.warn("Custom model element {} referenced in outliner but missing from elements", elementId);
                }
                return;
            }
            // Top-level references attach to the root bucket; a uuid listed twice is attached
            // twice.
            if (parent != null) {
                if (cube != null) {
                    parent.cubes.add(cube);
                } else {
                    parent.meshes.add(mesh);
                }
            } else if (rootBucket != null) {
                if (cube != null) {
                    rootBucket.cubes.add(cube);
                } else {
                    rootBucket.meshes.add(mesh);
                }
            }
            if (logger != null && CustomModelDebug.isTransformDebugEnabled()) {
                String parentName = parent != null ? parent.name : "root";
                logger.info("Custom model element {} attached to group {}", elementId, parentName);
            }
            // Marks the element used so it is not attached again as an orphan.
            usedElements.add(elementId);
            return;
        }
        if (!entry.isJsonObject()) {
            return;
        }
        JsonObject obj = entry.getAsJsonObject();
        if ("mesh".equalsIgnoreCase(getString(obj, "type", "")) || getObject(obj, "vertices") != null) {
            // A private counter stands in when none is passed; the top-level call always passes
            // one.
            int[] counter = inlineCounter != null ? inlineCounter : new int[] { 0 };
            int inlineIndex = counter[0]++;
            String inlineId = getString(obj, "uuid", "inline_" + inlineIndex);
            // Inline meshes use their own stats, so their failures stay out of the summary
            // warning, and they never enter usedElements because they are not in the element maps.
            MeshParseStats stats = new MeshParseStats();
            CustomModelDefinition.CustomMeshElement mesh = parseElementMesh(obj, inlineId, textureAliases, defaultTextureKey, stats);
            if (mesh != null) {
                if (parent != null) {
                    parent.meshes.add(mesh);
                } else if (rootBucket != null) {
                    rootBucket.meshes.add(mesh);
                }
            }
            return;
        }
        // An object with from/to is an inline cube; anything else is a group.
        boolean hasCubeFields = getArray(obj, "from") != null || getArray(obj, "to") != null;
        if (hasCubeFields) {
            int[] counter = inlineCounter != null ? inlineCounter : new int[] { 0 };
            int inlineIndex = counter[0]++;
            String inlineId = getString(obj, "uuid", "inline_" + inlineIndex);
            // The model id argument is the literal "inline", which is what a missing-faces warning
            // will show.
            CustomModelDefinition.CustomCube cube = parseElementCube(obj, inlineId, "inline", logger, textureAliases, defaultTextureKey);
            if (cube != null) {
                if (parent != null) {
                    parent.cubes.add(cube);
                } else if (rootBucket != null) {
                    rootBucket.cubes.add(cube);
                }
                if (logger != null && CustomModelDebug.isTransformDebugEnabled()) {
                    String parentName = parent != null ? parent.name : "root";
                    logger.info("Custom model inline element {} attached to group {}", inlineId, parentName);
                }
            }
            return;
        }
        // Group fields come from the outliner object first and from the groups entry with the same
        // uuid second.
        JsonObject metadata = resolveGroupMetadata(obj, groupMetadata);
        String name = getString(obj, "name", null);
        if (name == null || name.isBlank()) {
            name = getString(metadata, "name", "group");
        }
        // Without a uuid the name becomes the id, so two unnamed groups both become "group" and
        // merge into one builder.
        String id = getString(obj, "uuid", getString(metadata, "uuid", name));
        String nodeName = name;
        // computeIfAbsent reuses the builder for a repeated id; its name is overwritten each time,
        // pivot and rotation only when given.
        NodeBuilder builder = nodeBuilders.computeIfAbsent(id, key -> new NodeBuilder(key, nodeName, Float3.ZERO, Float3.ZERO));
        builder.name = name;
        // Pivot precedence: outliner origin, group origin, outliner pivot, group pivot; a new
        // builder keeps (0,0,0) when none is present.
        Float3 pivot = readFloat3(getArray(obj, "origin"), null);
        if (pivot == null) {
            pivot = readFloat3(getArray(metadata, "origin"), null);
        }
        if (pivot == null) {
            pivot = readFloat3(getArray(obj, "pivot"), null);
        }
        if (pivot == null) {
            pivot = readFloat3(getArray(metadata, "pivot"), null);
        }
        if (pivot != null) {
            builder.pivot = pivot;
        }
        Float3 rotation = readFloat3(getArray(obj, "rotation"), null);
        if (rotation == null) {
            rotation = readFloat3(getArray(metadata, "rotation"), null);
        }
        if (rotation != null) {
            builder.rotation = rotation;
        }
        // A child id is appended under its parent each time it appears, while a top-level group is
        // added to the roots only once.
        if (parent != null) {
            parent.children.add(builder.id);
        } else if (!nodeRoots.contains(builder.id)) {
            nodeRoots.add(builder.id);
        }
        // Children come from the outliner object, or from the group entry when the object has
        // none, and are parsed with this builder as parent.
        JsonArray children = getArray(obj, "children");
        if (children == null) {
            children = getArray(metadata, "children");
        }
        if (children == null) {
            return;
        }
        for (JsonElement child : children) {
            parseOutlinerEntry(child, builder, rootBucket, nodeBuilders, nodeRoots, elements, meshElements, usedElements, inlineCounter, groupMetadata, textureAliases, defaultTextureKey, logger);
        }
    }

    /**
     * Indexes the groups array by uuid; entries without a uuid are skipped and a later duplicate
     * uuid replaces the earlier entry.
     */
    private static Map<String, JsonObject> buildGroupMetadata(JsonObject root) {
        JsonArray groups = getArray(root, "groups");
        if (groups == null || groups.isEmpty()) {
            return Map.of();
        }
        Map<String, JsonObject> result = new LinkedHashMap<>();
        for (JsonElement element : groups) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject group = element.getAsJsonObject();
            String uuid = getString(group, "uuid", "");
            if (uuid.isBlank()) {
                continue;
            }
            result.put(uuid, group);
        }
        return result;
    }

    /**
     * Null unless the outliner object has a uuid with a matching groups entry.
     */
    private static JsonObject resolveGroupMetadata(JsonObject outlinerObject, Map<String, JsonObject> groupMetadata) {
        if (outlinerObject == null || groupMetadata == null || groupMetadata.isEmpty()) {
            return null;
        }
        String uuid = getString(outlinerObject, "uuid", "");
        if (uuid.isBlank()) {
            return null;
        }
        return groupMetadata.get(uuid);
    }

    /**
     * Gathers non-blank node names into a set and matches anchors against it; with several
     * candidates such as Head and head, the winner follows the set's iteration order.
     */
    private static CustomModelDefinition.CustomModelAnchors resolveAnchorsFromNodes(Iterable<CustomModelDefinition.CustomNode> nodes) {
        if (nodes == null) {
            return CustomModelDefinition.CustomModelAnchors.EMPTY;
        }
        Set<String> names = new HashSet<>();
        for (CustomModelDefinition.CustomNode node : nodes) {
            if (node == null || node.getName() == null || node.getName().isBlank()) {
                continue;
            }
            names.add(node.getName());
        }
        return resolveAnchors(names);
    }

    /**
     * Node under construction: the id is fixed while name, pivot and rotation may change when the
     * same id is met again, and the lists grow during the outliner walk before being handed to
     * CustomNode.
     */
    private static final class NodeBuilder {
        private final String id;
        private String name;
        private Float3 pivot;
        private Float3 rotation;
        private final List<CustomModelDefinition.CustomCube> cubes = new ArrayList<>();
        private final List<CustomModelDefinition.CustomMeshElement> meshes = new ArrayList<>();
        private final List<String> children = new ArrayList<>();

        private NodeBuilder(String id, String name, Float3 pivot, Float3 rotation) {
            this.id = id;
            this.name = name;
            this.pivot = pivot;
            this.rotation = rotation;
        }
    }

    /**
     * Builds a cube from a Bedrock cube object: zero size axes are padded, inflate grows the box,
     * the bone's mirror flag applies unless the cube sets its own, and UVs come from per-face
     * objects or a box offset.
     */
    private static CustomModelDefinition.CustomCube parseCube(JsonObject cubeObj, String cubeId, String modelId, Logger logger, boolean boneMirror) {
        Float3 origin = readFloat3(getArray(cubeObj, "origin"), Float3.ZERO);
        Float3 declaredSize = readFloat3(getArray(cubeObj, "size"), Float3.ZERO);
        // declaredSize is kept for box UVs, so padding and inflate never shift the texture layout.
        Float3 size = fixZeroSizeCube(declaredSize);
        float inflate = getFloat(cubeObj, "inflate", 0.0F);
        // Example: origin (0,0,0), size (2,2,2), inflate 0.25 gives origin (-0.25,-0.25,-0.25) and
        // size (2.5,2.5,2.5).
        if (inflate != 0.0F) {
            origin = new Float3(origin.x() - inflate, origin.y() - inflate, origin.z() - inflate);
            size = new Float3(size.x() + inflate * 2.0F, size.y() + inflate * 2.0F, size.z() + inflate * 2.0F);
        }
        Float3 rotation = readFloat3(getArray(cubeObj, "rotation"), null);
        Float3 pivot = readFloat3(getArray(cubeObj, "pivot"), null);
        // An explicit mirror key wins even when it is JSON null, which reads as false.
        boolean mirror = cubeObj.has("mirror") ? getBoolean(cubeObj, "mirror", false) : boneMirror;

        EnumMap<CustomModelDefinition.Face, CustomModelDefinition.FaceUv> uvByFace = new EnumMap<>(CustomModelDefinition.Face.class);
        JsonElement uvElement = cubeObj.get("uv");
        // Per-face form: each face needs both a two-number uv and a uv_size, and faces lacking
        // either are left out.
        if (uvElement != null && uvElement.isJsonObject()) {
            JsonObject uvObj = uvElement.getAsJsonObject();
            for (CustomModelDefinition.Face face : CustomModelDefinition.Face.values()) {
                JsonObject faceObj = getObject(uvObj, face.id());
                if (faceObj == null) {
                    continue;
                }
                float[] uv = readFloat2(getArray(faceObj, "uv"), null);
                float[] uvSize = readFloat2(getArray(faceObj, "uv_size"), null);
                if (uv == null || uvSize == null) {
                    continue;
                }
                uvByFace.put(face, new CustomModelDefinition.FaceUv(uv[0], uv[1], uvSize[0], uvSize[1]));
            }
        } else if (uvElement != null && uvElement.isJsonArray()) {
            // Array form is a box UV offset [u,v] spread over all six faces.
            float[] uv = readFloat2(uvElement.getAsJsonArray(), null);
            if (uv != null) {
                uvByFace.putAll(buildLegacyBedrockFaceUvs(uv[0], uv[1], declaredSize));
            }
        }

        return new CustomModelDefinition.CustomCube(cubeId, origin, size, rotation, pivot, uvByFace, mirror);
    }

    /**
     * Replaces each zero axis with 0.01 so flat planes keep a sliver of thickness: (4,0,2) becomes
     * (4,0.01,2). Negative sizes are left alone, and null gives a zero size.
     */
    private static Float3 fixZeroSizeCube(Float3 size) {
        if (size == null) {
            return Float3.ZERO;
        }
        return new Float3(
            size.x() == 0.0F ? 0.01F : size.x(),
            size.y() == 0.0F ? 0.01F : size.y(),
            size.z() == 0.0F ? 0.01F : size.z()
        );
    }

    // Box UV layout derived from a single UV offset and the cube size.
    private static EnumMap<CustomModelDefinition.Face, CustomModelDefinition.FaceUv> buildLegacyBedrockFaceUvs(float u, float v, Float3 size) {
        EnumMap<CustomModelDefinition.Face, CustomModelDefinition.FaceUv> faces = new EnumMap<>(CustomModelDefinition.Face.class);
        if (size == null) {
            return faces;
        }
        // Sizes are floored to whole pixels, e.g. 4.5 becomes 4.
        float width = (float) Math.floor(size.x());
        float height = (float) Math.floor(size.y());
        float depth = (float) Math.floor(size.z());
        // Example u=0, v=0, size (4,8,2): north at (2,2) 4x8, east at (0,2) 2x8, south at (8,2)
        // 4x8, west at (6,2) 2x8, up at (2,0) 4x2, down at (6,2) with height -2, so it reads
        // upward toward v.
        faces.put(CustomModelDefinition.Face.NORTH, new CustomModelDefinition.FaceUv(u + depth, v + depth, width, height));
        faces.put(CustomModelDefinition.Face.EAST, new CustomModelDefinition.FaceUv(u, v + depth, depth, height));
        faces.put(CustomModelDefinition.Face.SOUTH, new CustomModelDefinition.FaceUv(u + depth + width + depth, v + depth, width, height));
        faces.put(CustomModelDefinition.Face.WEST, new CustomModelDefinition.FaceUv(u + depth + width, v + depth, depth, height));
        faces.put(CustomModelDefinition.Face.UP, new CustomModelDefinition.FaceUv(u + depth, v, width, depth));
        faces.put(CustomModelDefinition.Face.DOWN, new CustomModelDefinition.FaceUv(u + depth + width, v + depth, width, -depth));
        return faces;
    }

    /**
     * Matches whole names ignoring case: head, right_hand or righthand, left_hand or lefthand.
     * Each anchor takes the first match in iteration order and keeps the original spelling;
     * unmatched anchors stay null.
     */
    private static CustomModelDefinition.CustomModelAnchors resolveAnchors(Set<String> boneIds) {
        if (boneIds == null || boneIds.isEmpty()) {
            return CustomModelDefinition.CustomModelAnchors.EMPTY;
        }
        String head = null;
        String rightHand = null;
        String leftHand = null;
        for (String boneId : boneIds) {
            if (boneId == null || boneId.isBlank()) {
                continue;
            }
            String normalized = boneId.toLowerCase(Locale.ROOT);
            if (head == null && normalized.equals("head")) {
                head = boneId;
            }
            if (rightHand == null && (normalized.equals("right_hand") || normalized.equals("righthand"))) {
                rightHand = boneId;
            }
            if (leftHand == null && (normalized.equals("left_hand") || normalized.equals("lefthand"))) {
                leftHand = boneId;
            }
        }
        return new CustomModelDefinition.CustomModelAnchors(head, rightHand, leftHand);
    }

    /**
     * Takes the min and max of both corners of every cube, so negative sizes work: origin x 2 with
     * size -4 spans -2..2. Null input or no cubes gives null.
     */
    private static class_238 computeBounds(Iterable<CustomModelDefinition.CustomBone> bones) {
        if (bones == null) {
            return null;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        boolean found = false;
        for (CustomModelDefinition.CustomBone bone : bones) {
            if (bone == null) {
                continue;
            }
            for (CustomModelDefinition.CustomCube cube : bone.getCubes()) {
                if (cube == null) {
                    continue;
                }
                Float3 origin = cube.getOrigin();
                Float3 size = cube.getSize();
                double x1 = origin.x();
                double y1 = origin.y();
                double z1 = origin.z();
                double x2 = x1 + size.x();
                double y2 = y1 + size.y();
                double z2 = z1 + size.z();
                minX = Math.min(minX, Math.min(x1, x2));
                minY = Math.min(minY, Math.min(y1, y2));
                minZ = Math.min(minZ, Math.min(z1, z2));
                maxX = Math.max(maxX, Math.max(x1, x2));
                maxY = Math.max(maxY, Math.max(y1, y2));
                maxZ = Math.max(maxZ, Math.max(z1, z2));
                found = true;
            }
        }
        if (!found) {
            return null;
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Flattens the cubes of all nodes in map order.
     */
    private static List<CustomModelDefinition.CustomCube> collectNodeCubes(Map<String, CustomModelDefinition.CustomNode> nodeMap) {
        if (nodeMap == null || nodeMap.isEmpty()) {
            return List.of();
        }
        List<CustomModelDefinition.CustomCube> cubes = new ArrayList<>();
        for (CustomModelDefinition.CustomNode node : nodeMap.values()) {
            if (node == null) {
                continue;
            }
            cubes.addAll(node.getCubes());
        }
        return cubes;
    }

    /**
     * Same corner min/max as computeBounds, over a flat cube list.
     */
    private static class_238 computeCubeBounds(Iterable<CustomModelDefinition.CustomCube> cubes) {
        if (cubes == null) {
            return null;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        boolean found = false;
        for (CustomModelDefinition.CustomCube cube : cubes) {
            if (cube == null) {
                continue;
            }
            Float3 origin = cube.getOrigin();
            Float3 size = cube.getSize();
            double x1 = origin.x();
            double y1 = origin.y();
            double z1 = origin.z();
            double x2 = x1 + size.x();
            double y2 = y1 + size.y();
            double z2 = z1 + size.z();
            minX = Math.min(minX, Math.min(x1, x2));
            minY = Math.min(minY, Math.min(y1, y2));
            minZ = Math.min(minZ, Math.min(z1, z2));
            maxX = Math.max(maxX, Math.max(x1, x2));
            maxY = Math.max(maxY, Math.max(y1, y2));
            maxZ = Math.max(maxZ, Math.max(z1, z2));
            found = true;
        }
        if (!found) {
            return null;
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Starts from the cube box and widens it with every mesh vertex after its element rotation and
     * origin; node pivots, node rotations and cube rotations are not applied.
     */
    private static class_238 computeNodeGeometryBounds(Map<String, CustomModelDefinition.CustomNode> nodeMap,
                                                       CustomModelDefinition.BlockbenchRotationOrder rotationOrder) {
        class_238 cubeBounds = computeCubeBounds(collectNodeCubes(nodeMap));
        // With no cubes the infinite seeds let the first mesh vertex set the box; found stays
        // false only when there are neither cubes nor vertices.
        double minX = cubeBounds != null ? cubeBounds.field_1323 : Double.POSITIVE_INFINITY;
        double minY = cubeBounds != null ? cubeBounds.field_1322 : Double.POSITIVE_INFINITY;
        double minZ = cubeBounds != null ? cubeBounds.field_1321 : Double.POSITIVE_INFINITY;
        double maxX = cubeBounds != null ? cubeBounds.field_1320 : Double.NEGATIVE_INFINITY;
        double maxY = cubeBounds != null ? cubeBounds.field_1325 : Double.NEGATIVE_INFINITY;
        double maxZ = cubeBounds != null ? cubeBounds.field_1324 : Double.NEGATIVE_INFINITY;
        boolean found = cubeBounds != null;
        if (nodeMap != null) {
            for (CustomModelDefinition.CustomNode node : nodeMap.values()) {
                if (node == null) {
                    continue;
                }
                for (CustomModelDefinition.CustomMeshElement mesh : node.getMeshes()) {
                    if (mesh == null) {
                        continue;
                    }
                    for (CustomModelDefinition.CustomMeshFace face : mesh.getFaces()) {
                        if (face == null) {
                            continue;
                        }
                        for (CustomModelDefinition.CustomMeshVertex vertex : face.vertices()) {
                            if (vertex == null || vertex.position() == null) {
                                continue;
                            }
                            Float3 position = transformMeshVertex(vertex.position(), mesh.getOrigin(), mesh.getRotation(), rotationOrder);
                            minX = Math.min(minX, position.x());
                            minY = Math.min(minY, position.y());
                            minZ = Math.min(minZ, position.z());
                            maxX = Math.max(maxX, position.x());
                            maxY = Math.max(maxY, position.y());
                            maxZ = Math.max(maxZ, position.z());
                            found = true;
                        }
                    }
                }
            }
        }
        return found ? new class_238(minX, minY, minZ, maxX, maxY, maxZ) : null;
    }

    /**
     * Package-visible. Degrees become radians; ZYX uses rotationZYX(z,y,x), any other order
     * rotationXYZ(x,y,z); the vertex is rotated, then offset by origin. Example: vertex (1,0,0),
     * rotation (0,0,90), origin (0,2,0) gives (0,3,0) up to float rounding. A null vertex or
     * origin counts as zero.
     */
    static Float3 transformMeshVertex(Float3 vertex,
                                      Float3 origin,
                                      Float3 rotation,
                                      CustomModelDefinition.BlockbenchRotationOrder rotationOrder) {
        Float3 safeVertex = vertex != null ? vertex : Float3.ZERO;
        Float3 safeOrigin = origin != null ? origin : Float3.ZERO;
        Vector3f transformed = new Vector3f(safeVertex.x(), safeVertex.y(), safeVertex.z());
        if (rotation != null) {
            float x = (float) Math.toRadians(rotation.x());
            float y = (float) Math.toRadians(rotation.y());
            float z = (float) Math.toRadians(rotation.z());
            Quaternionf quaternion = rotationOrder == CustomModelDefinition.BlockbenchRotationOrder.ZYX
                ? new Quaternionf().rotationZYX(z, y, x)
                : new Quaternionf().rotationXYZ(x, y, z);
            transformed.rotate(quaternion);
        }
        return new Float3(
            transformed.x() + safeOrigin.x(),
            transformed.y() + safeOrigin.y(),
            transformed.z() + safeOrigin.z()
        );
    }

    /**
     * Treats a blank parent as no parent.
     */
    private static String normalizeParent(String parent) {
        if (parent == null || parent.isBlank()) {
            return null;
        }
        return parent;
    }

    private static String dedupeName(String name, Map<String, Integer> counts) {
        String base = name == null ? "" : name;
        // Counts are keyed by the original name, so the first occurrence keeps its name and later
        // ones get #2, #3 and so on, skipping any name already taken.
        int next = counts.getOrDefault(base, 0) + 1;
        counts.put(base, next);
        if (next <= 1) {
            return base;
        }
        // A second "leg" gives leg#2; if leg#2 is already taken, for instance by a bone literally
        // named so, it tries leg#3.
        String candidate = base + "#" + next;
        while (counts.containsKey(candidate)) {
            candidate = base + "#" + ++next;
        }
        counts.put(base, next);
        // The candidate is marked taken, so a later bone with that literal name is renamed in
        // turn.
        counts.put(candidate, 1);
        return candidate;
    }

    /**
     * Null for a null object, a missing key or a value of another type.
     */
    private static JsonArray getArray(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        JsonElement element = obj.get(key);
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        return element.getAsJsonArray();
    }

    private static JsonObject getObject(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        JsonElement element = obj.get(key);
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        return element.getAsJsonObject();
    }

    /**
     * Any primitive converts to text, so a number 5 yields "5"; JSON null, arrays and objects give
     * the fallback.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        if (obj == null || key == null) {
            return fallback;
        }
        JsonElement element = obj.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        return element.getAsString();
    }

    /**
     * Numeric strings such as "32" parse; non-numeric text gives the fallback.
     */
    private static int getInt(JsonObject obj, String key, int fallback) {
        if (obj == null || key == null) {
            return fallback;
        }
        JsonElement element = obj.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * A non-boolean primitive is read as text, so only "true" in any case gives true and numbers
     * give false.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        if (obj == null || key == null) {
            return fallback;
        }
        JsonElement element = obj.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsBoolean();
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * As with getInt, text that is not a number gives the fallback.
     */
    private static float getFloat(JsonObject obj, String key, float fallback) {
        if (obj == null || key == null) {
            return fallback;
        }
        JsonElement element = obj.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsFloat();
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Fewer than three entries or any non-numeric one gives the fallback; entries past the third
     * are ignored.
     */
    private static Float3 readFloat3(JsonArray array, Float3 fallback) {
        if (array == null || array.size() < 3) {
            return fallback;
        }
        try {
            float x = array.get(0).getAsFloat();
            float y = array.get(1).getAsFloat();
            float z = array.get(2).getAsFloat();
            return new Float3(x, y, z);
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Two-value form returning a new array, with the same fallback rules.
     */
    private static float[] readFloat2(JsonArray array, float[] fallback) {
        if (array == null || array.size() < 2) {
            return fallback;
        }
        try {
            float x = array.get(0).getAsFloat();
            float y = array.get(1).getAsFloat();
            return new float[] { x, y };
        } catch (Exception ex) {
            return fallback;
        }
    }
}
