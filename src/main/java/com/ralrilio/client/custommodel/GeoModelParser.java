/*
 * Reads a geometry JSON file into plain records. parse walks each entry of the top-level
 * "minecraft:geometry" array, then its bones, then each bone's cubes, and builds ParsedGeometry,
 * ParsedBone and ParsedCube values in file order. Small static helpers read optional fields and
 * turn absent or wrong-shaped values into null or a default, so many malformed entries are dropped
 * or left partly empty instead of failing the whole file. Cube UVs come in two shapes: a single
 * [u, v] array kept as legacyUv, or a per-face object kept in faceUvs. No state is kept between
 * calls.
 */
package com.ralrilio.client.custommodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeoModelParser {
    private GeoModelParser() {
    }

    /**
     * Returns an empty list for a null path or for a file without a "minecraft:geometry" key. Read
     * failures surface as IOException, and JSON syntax errors as unchecked Gson exceptions.
     */
    public static List<ParsedGeometry> parse(Path geoJson) throws IOException {
        if (geoJson == null) {
            return List.of();
        }
        String json = Files.readString(geoJson);
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray geometryArray = root.getAsJsonArray("minecraft:geometry");
        if (geometryArray == null) {
            return List.of();
        }

        List<ParsedGeometry> results = new ArrayList<>();
        for (JsonElement element : geometryArray) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject geometry = element.getAsJsonObject();
            // A missing or non-object description becomes an empty object, so every field below
            // falls back: identifier null, texture size 64 by 64, and the visible bounds values
            // null.
            JsonObject description = geometry.has("description") && geometry.get("description").isJsonObject()
                ? geometry.getAsJsonObject("description")
                : new JsonObject();
            String identifier = getString(description, "identifier");
            int textureWidth = getInt(description, "texture_width", 64);
            int textureHeight = getInt(description, "texture_height", 64);
            Float visibleBoundsWidth = getFloat(description, "visible_bounds_width");
            Float visibleBoundsHeight = getFloat(description, "visible_bounds_height");
            Vec3 visibleBoundsOffset = getVec3(description, "visible_bounds_offset");

            List<ParsedBone> bones = new ArrayList<>();
            JsonArray boneArray = geometry.has("bones") && geometry.get("bones").isJsonArray()
                ? geometry.getAsJsonArray("bones")
                : null;
            // A geometry without a bones array is still added, with an empty bone list.
            if (boneArray != null) {
                for (JsonElement boneElement : boneArray) {
                    if (!boneElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject boneObj = boneElement.getAsJsonObject();
                    String boneName = getString(boneObj, "name");
                    // A bone needs a non-blank name; a bone named "  " is skipped together with
                    // its cubes. parent, pivot and rotation may each stay null.
                    if (boneName == null || boneName.isBlank()) {
                        continue;
                    }
                    String parent = getString(boneObj, "parent");
                    Vec3 pivot = getVec3(boneObj, "pivot");
                    Vec3 rotation = getVec3(boneObj, "rotation");

                    List<ParsedCube> cubes = new ArrayList<>();
                    JsonArray cubeArray = boneObj.getAsJsonArray("cubes");
                    if (cubeArray != null) {
                        for (JsonElement cubeElement : cubeArray) {
                            if (!cubeElement.isJsonObject()) {
                                continue;
                            }
                            JsonObject cubeObj = cubeElement.getAsJsonObject();
                            Vec3 origin = getVec3(cubeObj, "origin");
                            Vec3 size = getVec3(cubeObj, "size");
                            // origin and size are required, each as an array of at least three
                            // numbers; pivot and rotation stay null when absent.
                            if (origin == null || size == null) {
                                continue;
                            }
                            Vec3 cubePivot = getVec3(cubeObj, "pivot");
                            Vec3 cubeRotation = getVec3(cubeObj, "rotation");
                            ParsedUv legacyUv = null;
                            Map<String, FaceUv> faceUvs = new LinkedHashMap<>();
                            // When uv is an array, e.g. [16, 0], it becomes legacyUv (16, 0) and
                            // faceUvs stays empty. When it is an object, faceUvs is filled per
                            // face. Any other shape leaves both empty.
                            if (cubeObj.has("uv")) {
                                JsonElement uvElement = cubeObj.get("uv");
                                if (uvElement.isJsonArray()) {
                                    legacyUv = readUvArray(uvElement.getAsJsonArray());
                                } else if (uvElement.isJsonObject()) {
                                    JsonObject uvObj = uvElement.getAsJsonObject();
                                    // Faces are tried in a fixed order and the LinkedHashMap keeps
                                    // that order. A face absent from the object is simply not in
                                    // the map.
                                    parseFaceUv(uvObj, faceUvs, "north");
                                    parseFaceUv(uvObj, faceUvs, "south");
                                    parseFaceUv(uvObj, faceUvs, "east");
                                    parseFaceUv(uvObj, faceUvs, "west");
                                    parseFaceUv(uvObj, faceUvs, "up");
                                    parseFaceUv(uvObj, faceUvs, "down");
                                }
                            }
                            cubes.add(new ParsedCube(origin, size, cubePivot, cubeRotation, legacyUv, faceUvs));
                        }
                    }
                    bones.add(new ParsedBone(boneName, parent, pivot, rotation, cubes));
                }
            }

            results.add(new ParsedGeometry(identifier, textureWidth, textureHeight, visibleBoundsWidth, visibleBoundsHeight, visibleBoundsOffset, bones));
        }
        return results;
    }

    /**
     * Adds an entry only when the face object has both uv and uv_size arrays of at least two
     * numbers. For example, uv [8, 4] with uv_size [2, 3] yields FaceUv(8, 4, 2, 3).
     */
    private static void parseFaceUv(JsonObject uvObj, Map<String, FaceUv> faceUvs, String key) {
        if (!uvObj.has(key) || !uvObj.get(key).isJsonObject()) {
            return;
        }
        JsonObject face = uvObj.getAsJsonObject(key);
        JsonArray uv = face.has("uv") && face.get("uv").isJsonArray() ? face.getAsJsonArray("uv") : null;
        JsonArray uvSize = face.has("uv_size") && face.get("uv_size").isJsonArray() ? face.getAsJsonArray("uv_size") : null;
        if (uv == null || uvSize == null) {
            return;
        }
        ParsedUv base = readUvArray(uv);
        ParsedUv size = readUvArray(uvSize);
        if (base == null || size == null) {
            return;
        }
        faceUvs.put(key, new FaceUv(base.u(), base.v(), size.u(), size.v()));
    }

    /**
     * Reads the first two elements as floats. Extra elements are ignored, and fewer than two gives
     * null.
     */
    private static ParsedUv readUvArray(JsonArray array) {
        if (array == null || array.size() < 2) {
            return null;
        }
        float u = array.get(0).getAsFloat();
        float v = array.get(1).getAsFloat();
        return new ParsedUv(u, v);
    }

    /**
     * Objects, arrays and JSON null give null. A number or boolean comes back as its text, e.g. 5
     * as "5".
     */
    private static String getString(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key)) {
            return null;
        }
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive()) {
            return null;
        }
        return element.getAsString();
    }

    /**
     * Any conversion failure yields the fallback, so "texture_width": "wide" gives 64 at the call
     * site.
     */
    private static int getInt(JsonObject object, String key, int fallback) {
        if (object == null || key == null || !object.has(key)) {
            return fallback;
        }
        try {
            return object.get(key).getAsInt();
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Follows the same pattern as getInt, but signals an absent or bad value with null, which is
     * why it returns the boxed Float.
     */
    private static Float getFloat(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key)) {
            return null;
        }
        try {
            return object.get(key).getAsFloat();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Needs an array of at least three elements and reads only the first three, so [1, 2, 3, 4]
     * gives (1, 2, 3) and [1, 2] gives null.
     */
    private static Vec3 getVec3(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key)) {
            return null;
        }
        JsonElement element = object.get(key);
        if (!element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() < 3) {
            return null;
        }
        float x = array.get(0).getAsFloat();
        float y = array.get(1).getAsFloat();
        float z = array.get(2).getAsFloat();
        return new Vec3(x, y, z);
    }

    public record Vec3(float x, float y, float z) {
    }

    public record ParsedUv(float u, float v) {
    }

    /**
     * w and h carry the uv_size values set by parseFaceUv.
     */
    public record FaceUv(float u, float v, float w, float h) {
    }

    public record ParsedGeometry(
        String identifier,
        int textureWidth,
        int textureHeight,
        Float visibleBoundsWidth,
        Float visibleBoundsHeight,
        Vec3 visibleBoundsOffset,
        List<ParsedBone> bones
    ) {
    }

    public record ParsedBone(String name, String parent, Vec3 pivot, Vec3 rotation, List<ParsedCube> cubes) {
    }

    /**
     * legacyUv and faceUvs come from exclusive shapes of the uv field, so at most one of them
     * holds data.
     */
    public record ParsedCube(Vec3 origin, Vec3 size, Vec3 pivot, Vec3 rotation, ParsedUv legacyUv, Map<String, FaceUv> faceUvs) {
    }
}
