/*
 * Reads a JSON model file into a CustomModelDefinition whose bones form a tree. parse reads and
 * checks the root, picks the geometry object, reads description fields with defaults, then has
 * parseBones flatten flat and nested bone arrays into TempBone records. Within that walk, repeated
 * names are renamed and parent references are remapped. It then keys the bones by name, groups
 * them under their parents and uses resolveBoneTree to rebuild each root with its children
 * attached. The small getters return a default instead of throwing when a field is missing or has
 * the wrong JSON type.
 */
package com.ralrilio.client.custommodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;
import com.ralrilio.data.Float3;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members, and the private constructor keeps it from being instantiated.
 */
public final class CustomModelParser {

    private CustomModelParser() {
    }

    /**
     * Throws IOException for a null path, an unreadable file, a non-object root, missing geometry
     * or a missing bones array. Malformed JSON surfaces as Gson's unchecked parse exception
     * instead. Bad fields, blank names and unknown parents are skipped, defaulted or logged rather
     * than failing the load.
     */
    public static CustomModelDefinition parse(Path path) throws IOException {
        if (path == null) {
            throw new IOException("Custom model path is null.");
        }

        String json = Files.readString(path, StandardCharsets.UTF_8);
        JsonElement rootElement = JsonParser.parseString(json);
        if (!rootElement.isJsonObject()) {
            throw new IOException("Custom model JSON root is not an object: " + path);
        }

        JsonObject root = rootElement.getAsJsonObject();
        JsonObject geometry = resolveGeometryObject(root);
        if (geometry == null) {
            throw new IOException("Custom model JSON missing geometry: " + path);
        }

        // description may be null, and every getter below then returns its default: identifier "",
        // a 64x64 texture, zero bounds and a ZERO offset.
        JsonObject description = getObject(geometry, "description");
        String identifier = getString(description, "identifier", "");
        int textureWidth = getInt(description, "texture_width", 64);
        int textureHeight = getInt(description, "texture_height", 64);
        float visibleBoundsWidth = getFloat(description, "visible_bounds_width", 0.0f);
        float visibleBoundsHeight = getFloat(description, "visible_bounds_height", 0.0f);
        Float3 visibleBoundsOffset = parseVec3(description != null ? description.get("visible_bounds_offset") : null, Float3.ZERO);

        JsonArray bonesArray = getArray(geometry, "bones");
        if (bonesArray == null) {
            throw new IOException("Custom model JSON missing bones array: " + path);
        }

        // nameCounts and resolvedNames are shared by the whole recursive walk, so renaming and
        // parent remapping span every nesting level.
        List<TempBone> bones = new ArrayList<>();
        Map<String, Integer> nameCounts = new LinkedHashMap<>();
        Map<String, String> resolvedNames = new LinkedHashMap<>();
        parseBones(bonesArray, null, bones, nameCounts, resolvedNames);

        // Bones start childless and get children later because a child can precede its parent in
        // the flat list. Names are unique after dedupeName, so put never overwrites an entry.
        Map<String, CustomBoneDefinition> baseBones = new LinkedHashMap<>();
        for (TempBone bone : bones) {
            CustomBoneDefinition def = new CustomBoneDefinition(
                    bone.name,
                    bone.parent,
                    bone.pivot,
                    bone.rotation,
                    bone.translation,
                    bone.cubes,
                    List.of()
            );
            baseBones.put(bone.name, def);
        }

        // A bone becomes a child only when its parent name matches a parsed bone; a null or
        // unknown parent makes it a root. Bones whose parents only point at one another in a loop
        // never become roots, so they are reached by no tree and are absent from the result.
        Map<String, List<CustomBoneDefinition>> childrenMap = new LinkedHashMap<>();
        List<CustomBoneDefinition> roots = new ArrayList<>();
        for (CustomBoneDefinition bone : baseBones.values()) {
            String parent = bone.parentName();
            if (parent != null && baseBones.containsKey(parent)) {
                childrenMap.computeIfAbsent(parent, ignored -> new ArrayList<>()).add(bone);
            } else {
                if (parent != null && !parent.isBlank()) {
                            RalriLioMod.LOGGER.warn("Custom model missing parent {} for bone {}.", parent, bone.name());
                }
                roots.add(bone);
            }
        }

        // The shared resolvedBones map lets each bone be built once, and every root gets a fresh
        // set for cycle tracking.
        Map<String, CustomBoneDefinition> resolvedBones = new LinkedHashMap<>();
        List<CustomBoneDefinition> resolvedRoots = new ArrayList<>();
        for (CustomBoneDefinition rootBone : roots) {
            CustomBoneDefinition resolved = resolveBoneTree(rootBone, childrenMap, resolvedBones, new HashSet<>());
            if (resolved != null) {
                resolvedRoots.add(resolved);
            }
        }

        return new CustomModelDefinition(
                identifier,
                textureWidth,
                textureHeight,
                visibleBoundsWidth,
                visibleBoundsHeight,
                visibleBoundsOffset,
                resolvedRoots,
                resolvedBones
        );
    }

    /**
     * Depth-first: children are built before their parent, then withChildren creates the parent
     * and caches it by name. Example: body with children head and arm resolves head (no children),
     * then arm, then stores body.withChildren([head, arm]).
     */
    private static CustomBoneDefinition resolveBoneTree(
            CustomBoneDefinition bone,
            Map<String, List<CustomBoneDefinition>> childrenMap,
            Map<String, CustomBoneDefinition> resolved,
            Set<String> resolving
    ) {
        if (bone == null) {
            return null;
        }
        CustomBoneDefinition cached = resolved.get(bone.name());
        if (cached != null) {
            return cached;
        }
        // A bone already on the current path means a cycle; stop descending there.
        if (!resolving.add(bone.name())) {
            return bone;
        }

        List<CustomBoneDefinition> childBases = childrenMap.getOrDefault(bone.name(), List.of());
        List<CustomBoneDefinition> resolvedChildren = new ArrayList<>();
        for (CustomBoneDefinition child : childBases) {
            CustomBoneDefinition resolvedChild = resolveBoneTree(child, childrenMap, resolved, resolving);
            if (resolvedChild != null) {
                resolvedChildren.add(resolvedChild);
            }
        }
        // Leaving the path here lets the set hold only the bones on the current chain of
        // ancestors.
        resolving.remove(bone.name());

        CustomBoneDefinition resolvedBone = bone.withChildren(resolvedChildren);
        resolved.put(bone.name(), resolvedBone);
        return resolvedBone;
    }

    /**
     * Walks the array in order and recurses right after each bone, so a nested child is appended
     * after its parent and before that parent's later siblings. An explicit non-blank parent field
     * wins over the nesting.
     */
    private static void parseBones(
            JsonArray bonesArray,
            String nestedParent,
            List<TempBone> out,
            Map<String, Integer> nameCounts,
            Map<String, String> resolvedNames
    ) {
        if (bonesArray == null || out == null || nameCounts == null || resolvedNames == null) {
            return;
        }
        for (JsonElement element : bonesArray) {
            // Non-object entries and blank names are dropped together with any bones nested inside
            // them.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject boneObj = element.getAsJsonObject();
            String originalName = getString(boneObj, "name", "");
            if (originalName.isBlank()) {
                continue;
            }
            String name = dedupeName(originalName, nameCounts);
            if (!name.equals(originalName)) {
                        RalriLioMod.LOGGER.warn("Custom model duplicate bone name {} renamed to {}", originalName, name);
            }
            // putIfAbsent keeps the first bearer of a name, so a later parent reference to a
            // repeated name points at the first bone. Example: two bones named arm become arm and
            // arm#2, and a child with parent arm attaches to arm. A reference to a bone not seen
            // yet is kept unchanged and matched by name in parse.
            resolvedNames.putIfAbsent(originalName, name);
            String parent = getString(boneObj, "parent", null);
            if (parent != null && !parent.isBlank()) {
                parent = resolvedNames.getOrDefault(parent, parent);
            } else {
                parent = nestedParent;
            }
            Float3 pivot = parseVec3(boneObj.get("pivot"), Float3.ZERO);
            Float3 rotation = parseVec3(boneObj.get("rotation"), Float3.ZERO);
            Float3 translation = parseTranslation(boneObj);

            List<CustomCubeDefinition> cubes = parseCubes(boneObj);
            out.add(new TempBone(name, parent, pivot, rotation, translation, cubes));

            // The nested list is read from bones, else from children, and its bones get this
            // bone's renamed name as their default parent.
            JsonArray childArray = getArray(boneObj, "bones");
            if (childArray == null) {
                childArray = getArray(boneObj, "children");
            }
            if (childArray != null && !childArray.isEmpty()) {
                parseBones(childArray, name, out, nameCounts, resolvedNames);
            }
        }
    }

    /**
     * Only the first entry of the geometry array is used, read from either key. If that entry is
     * missing or not an object, a root that holds a bones array is treated as the geometry itself.
     */
    private static JsonObject resolveGeometryObject(JsonObject root) {
        if (root == null) {
            return null;
        }
        JsonArray geometries = getArray(root, "minecraft:geometry");
        if (geometries == null) {
            geometries = getArray(root, "geometry");
        }
        if (geometries != null && geometries.size() > 0) {
            JsonElement first = geometries.get(0);
            if (first != null && first.isJsonObject()) {
                return first.getAsJsonObject();
            }
        }
        if (root.has("bones") && root.get("bones").isJsonArray()) {
            return root;
        }
        return null;
    }

    /**
     * Cubes come from cubes, else elements. Each cube needs origin and size, or else from and to,
     * which become origin = from and size = to - from. Example: from [0,0,0] to [4,8,2] gives size
     * (4,8,2). Cubes with neither form are skipped. Pivot and rotation stay null when absent,
     * unlike bones, which default to ZERO.
     */
    private static List<CustomCubeDefinition> parseCubes(JsonObject boneObj) {
        JsonArray cubesArray = getArray(boneObj, "cubes");
        if (cubesArray == null) {
            cubesArray = getArray(boneObj, "elements");
        }
        if (cubesArray == null || cubesArray.isEmpty()) {
            return List.of();
        }
        List<CustomCubeDefinition> cubes = new ArrayList<>();
        for (JsonElement element : cubesArray) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject cubeObj = element.getAsJsonObject();
            Float3 origin = parseVec3(cubeObj.get("origin"), null);
            Float3 size = parseVec3(cubeObj.get("size"), null);
            if (origin == null || size == null) {
                Float3 from = parseVec3(cubeObj.get("from"), null);
                Float3 to = parseVec3(cubeObj.get("to"), null);
                if (from != null && to != null) {
                    origin = from;
                    size = new Float3(to.x() - from.x(), to.y() - from.y(), to.z() - from.z());
                }
            }
            if (origin == null || size == null) {
                continue;
            }
            float inflate = getFloat(cubeObj, "inflate", 0.0f);
            Float3 pivot = parseVec3(cubeObj.get("pivot"), null);
            Float3 rotation = parseVec3(cubeObj.get("rotation"), null);
            Map<CustomCubeDefinition.Face, CustomCubeDefinition.FaceUv> faces = parseFaceUvs(cubeObj, size);
            cubes.add(new CustomCubeDefinition(origin, size, pivot, rotation, inflate, faces));
        }
        return cubes;
    }

    /**
     * An object uv holds per-face entries: unknown face keys and entries without a uv pair are
     * skipped, and a missing uv_size gives width and height 0. An array uv is a single corner
     * expanded into a box layout, and anything else yields no faces.
     */
    private static Map<CustomCubeDefinition.Face, CustomCubeDefinition.FaceUv> parseFaceUvs(JsonObject cubeObj, Float3 size) {
        if (cubeObj == null || size == null) {
            return Map.of();
        }
        JsonElement uvElement = cubeObj.get("uv");
        if (uvElement != null && uvElement.isJsonObject()) {
            Map<CustomCubeDefinition.Face, CustomCubeDefinition.FaceUv> map = new LinkedHashMap<>();
            JsonObject uvObj = uvElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : uvObj.entrySet()) {
                CustomCubeDefinition.Face face = CustomCubeDefinition.Face.fromId(entry.getKey());
                if (face == null) {
                    continue;
                }
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject faceObj = entry.getValue().getAsJsonObject();
                Float3 uv = parseVec2AsVec3(faceObj.get("uv"));
                Float3 uvSize = parseVec2AsVec3(faceObj.get("uv_size"));
                if (uv == null) {
                    continue;
                }
                float w = uvSize != null ? uvSize.x() : 0.0f;
                float h = uvSize != null ? uvSize.y() : 0.0f;
                map.put(face, new CustomCubeDefinition.FaceUv(uv.x(), uv.y(), w, h));
            }
            return map;
        }
        if (uvElement != null && uvElement.isJsonArray()) {
            Float3 uv = parseVec2AsVec3(uvElement);
            if (uv == null) {
                return Map.of();
            }
            return buildLegacyFaceUvs(uv.x(), uv.y(), size);
        }
        return Map.of();
    }

    // Lays out the six faces in the classic box-UV pattern starting at (u, v).
    private static Map<CustomCubeDefinition.Face, CustomCubeDefinition.FaceUv> buildLegacyFaceUvs(float u, float v, Float3 size) {
        float w = size.x();
        float h = size.y();
        float d = size.z();
        Map<CustomCubeDefinition.Face, CustomCubeDefinition.FaceUv> faces = new LinkedHashMap<>();
        // Example: size w=4, h=8, d=2 at (0,0) gives north (2,2) 4x8, east (0,2) 2x8, south (8,2)
        // 4x8, west (6,2) 2x8, up (2,0) 4x2 and down (6,0) 4x2.
        faces.put(CustomCubeDefinition.Face.NORTH, new CustomCubeDefinition.FaceUv(u + d, v + d, w, h));
        faces.put(CustomCubeDefinition.Face.EAST, new CustomCubeDefinition.FaceUv(u, v + d, d, h));
        faces.put(CustomCubeDefinition.Face.SOUTH, new CustomCubeDefinition.FaceUv(u + d + w + d, v + d, w, h));
        faces.put(CustomCubeDefinition.Face.WEST, new CustomCubeDefinition.FaceUv(u + d + w, v + d, d, h));
        faces.put(CustomCubeDefinition.Face.UP, new CustomCubeDefinition.FaceUv(u + d, v, w, d));
        faces.put(CustomCubeDefinition.Face.DOWN, new CustomCubeDefinition.FaceUv(u + d + w, v, w, d));
        return faces;
    }

    /**
     * Takes the first of translation, position or pos that holds an array of at least three
     * entries, else ZERO.
     */
    private static Float3 parseTranslation(JsonObject boneObj) {
        Float3 translation = parseVec3(boneObj.get("translation"), null);
        if (translation != null) {
            return translation;
        }
        translation = parseVec3(boneObj.get("position"), null);
        if (translation != null) {
            return translation;
        }
        translation = parseVec3(boneObj.get("pos"), null);
        return translation != null ? translation : Float3.ZERO;
    }

    /**
     * Elements past the third are ignored, and non-numeric entries read as 0, so [1, "x", 3] gives
     * (1, 0, 3). Fewer than three entries returns the fallback, which callers pass as null when
     * absence must be detected.
     */
    private static Float3 parseVec3(JsonElement element, Float3 fallback) {
        if (element == null || !element.isJsonArray()) {
            return fallback;
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() < 3) {
            return fallback;
        }
        float x = getFloat(array, 0);
        float y = getFloat(array, 1);
        float z = getFloat(array, 2);
        return new Float3(x, y, z);
    }

    /**
     * Carries a UV pair in a Float3 with z fixed at 0, and returns null for a missing, non-array
     * or too-short value so callers can skip the face.
     */
    private static Float3 parseVec2AsVec3(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() < 2) {
            return null;
        }
        float x = getFloat(array, 0);
        float y = getFloat(array, 1);
        return new Float3(x, y, 0.0f);
    }

    private static JsonObject getObject(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        JsonElement element = obj.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray getArray(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        JsonElement element = obj.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Only a missing key or JSON null gives the fallback; a number comes back as its text.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        if (obj == null || key == null) {
            return fallback;
        }
        JsonElement element = obj.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        return element.getAsString();
    }

    /**
     * A primitive that cannot be read as an int, such as a non-numeric string, gives the fallback
     * instead of throwing.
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
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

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
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * An out-of-range index, a non-primitive or an unparsable entry reads as 0.
     */
    private static float getFloat(JsonArray array, int index) {
        if (array == null || index < 0 || index >= array.size()) {
            return 0.0f;
        }
        JsonElement element = array.get(index);
        if (element == null || !element.isJsonPrimitive()) {
            return 0.0f;
        }
        try {
            return element.getAsFloat();
        } catch (NumberFormatException ex) {
            return 0.0f;
        }
    }

    // Repeated names get a "#n" suffix, where n counts occurrences so far, skipping any name
    // already taken.
    private static String dedupeName(String name, Map<String, Integer> counts) {
        String key = name != null ? name : "";
        // Example: arm, arm, arm yields arm, arm#2, arm#3. If arm#2 is already taken, the second
        // arm becomes arm#3.
        int count = counts.getOrDefault(key, 0) + 1;
        counts.put(key, count);
        if (count <= 1) {
            return key;
        }
        String candidate = key + "#" + count;
        while (counts.containsKey(candidate)) {
            count++;
            candidate = key + "#" + count;
        }
        // Storing the raised count makes the next repeat start past any skipped suffix.
        // Registering the candidate makes a later bone literally named that way get renamed too.
        counts.put(key, count);
        counts.put(candidate, 1);
        return candidate;
    }

    /**
     * Holds one bone's parsed data, with its parent already remapped, until children are attached
     * in parse.
     */
    private record TempBone(
            String name,
            String parent,
            Float3 pivot,
            Float3 rotation,
            Float3 translation,
            List<CustomCubeDefinition> cubes
    ) {
    }
}
