/*
 * Scans a model folder tree for .geo.json files, parses each with GeoModelParser, and bakes every
 * parsed geometry into a LoadedCustomModel held in a static map keyed by id. Each geometry passes
 * through id derivation and disambiguation, then bone name resolution and parent linking, then
 * per-cube quad baking in block units (1/16 scale), and last a bounds pass that walks the bone
 * tree with JOML matrices. reloadFromFolder empties the map and TextureLoader before loading,
 * while importFromPaths adds to the existing map. The public methods that touch the map are
 * synchronized on the class.
 */
package com.ralrilio.client.custommodel;

import com.ralrilio.CustomModelPaths;
import com.ralrilio.RalriLioMod;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class CustomModelRegistry {
    /**
     * Scale from model units to block units: 16 model units make one block, so a 16-unit edge
     * becomes 1.0.
     */
    private static final float MODEL_UNIT = 1.0F / 16.0F;
    /**
     * Baked models keyed by their final unique id. LinkedHashMap keeps load order, but listIds
     * sorts its own copy. Access goes through the synchronized public methods.
     */
    private static final Map<String, LoadedCustomModel> MODELS = new LinkedHashMap<>();
    /**
     * Gates the per-model info line written by logModelLoaded.
     */
    private static boolean debugEnabled = false;

    private CustomModelRegistry() {
    }

    /**
     * Rebuilds the registry from every .geo.json below folder. Returns the number of geometries
     * seen, the number of models built, and how many of those models have no texture id.
     */
    public static synchronized ReloadSummary reloadFromFolder(Path folder) {
        // The registry and TextureLoader are cleared first, so even a null folder or a failed
        // directory creation empties them. Models that importFromPaths holds only in memory are
        // dropped as well; the import command copies its files into the folder first.
        clear();
        // A null folder, for example from defaultFolder with no client, leaves the registry empty
        // and reports zero counts.
        if (folder == null) {
            return new ReloadSummary(0, 0, 0);
        }
        try {
            // Creating the folder lets a first run find an empty folder instead of failing the
            // directory listing.
            Files.createDirectories(folder);
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to create custom_models folder {}", folder, ex);
            return new ReloadSummary(0, 0, 0);
        }

        // The list is sorted case-insensitively by full path, so disambiguate hands out its
        // suffixes in the same order on every reload.
        List<Path> geoFiles = listGeoFiles(folder);
        int loaded = 0;
        int missingTexture = 0;
        int geometryCount = 0;
        // Starts empty because the map was just cleared. It collects the ids claimed in this pass,
        // so a later geometry with the same base id gets _2, _3 and so on.
        Set<String> usedIds = new LinkedHashSet<>();

        for (Path geoPath : geoFiles) {
            // Each file is matched only against the PNGs in its own directory, so models in
            // subfolders find textures beside them. Every geometry in the file shares that
            // texture.
            Path texturePath = resolveTextureForGeo(geoPath, listPngFiles(geoPath.getParent()));
            List<GeoModelParser.ParsedGeometry> geometries;
            try {
                geometries = GeoModelParser.parse(geoPath);
            } catch (Exception ex) {
                RalriLioMod.LOGGER.warn("Failed to parse custom model {}", geoPath, ex);
                continue;
            }

            for (GeoModelParser.ParsedGeometry geometry : geometries) {
                geometryCount++;
                String baseId = deriveBaseId(geometry, geoPath);
                String id = disambiguate(baseId, usedIds);
                LoadedCustomModel model = buildModel(id, geometry, geoPath, texturePath);
                // buildModel returns null only for a null geometry; such a geometry still counts
                // in geometryCount but not in loaded.
                if (model != null) {
                    MODELS.put(id, model);
                    usedIds.add(id);
                    // Counts models with a null texture id, whether no PNG was found or
                    // TextureLoader returned null for the one that was.
                    if (model.textureId() == null) {
                        missingTexture++;
                    }
                    loaded++;
                    logModelLoaded(model);
                }
            }
        }

        return new ReloadSummary(geometryCount, loaded, missingTexture);
    }

    /**
     * Adds the geometries of one file to the existing registry without clearing it. It uses
     * texturePng exactly as given, with no texture lookup. Returns the ids actually assigned,
     * which may carry _n suffixes when they clash with models already loaded.
     */
    public static synchronized ImportSummary importFromPaths(Path geoJson, Path texturePng) {
        int geometryCount = 0;
        int loadedCount = 0;
        List<String> ids = new ArrayList<>();
        // Unlike reload, a null or unparsable file leaves the registry untouched.
        if (geoJson == null) {
            return new ImportSummary(0, 0, ids);
        }
        List<GeoModelParser.ParsedGeometry> geometries;
        try {
            geometries = GeoModelParser.parse(geoJson);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to parse custom model {}", geoJson, ex);
            return new ImportSummary(0, 0, ids);
        }

        // Seeded with the current ids so an import never overwrites a model. For example,
        // importing a second "robot" while "robot" is loaded yields "robot_2".
        Set<String> usedIds = new LinkedHashSet<>(MODELS.keySet());
        for (GeoModelParser.ParsedGeometry geometry : geometries) {
            geometryCount++;
            String baseId = deriveBaseId(geometry, geoJson);
            String id = disambiguate(baseId, usedIds);
            LoadedCustomModel model = buildModel(id, geometry, geoJson, texturePng);
            if (model != null) {
                MODELS.put(id, model);
                usedIds.add(id);
                ids.add(id);
                loadedCount++;
                logModelLoaded(model);
            }
        }

        return new ImportSummary(geometryCount, loadedCount, ids);
    }

    /**
     * A null id returns null without a map lookup.
     */
    public static synchronized LoadedCustomModel get(String id) {
        if (id == null) {
            return null;
        }
        return MODELS.get(id);
    }

    /**
     * Returns a new list sorted case-insensitively, so callers may change it and it does not
     * follow later reloads.
     */
    public static synchronized List<String> listIds() {
        List<String> ids = new ArrayList<>(MODELS.keySet());
        ids.sort(String.CASE_INSENSITIVE_ORDER);
        return ids;
    }

    public static boolean isDebugEnabled() {
        return false;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = false;
    }

    /**
     * Returns null without a client. Otherwise the folder choice is left to
     * CustomModelPaths.resolveExistingOrPrimary, given client.field_1697 as a Path.
     */
    public static Path defaultFolder(class_310 client) {
        if (client == null) {
            return null;
        }
        return CustomModelPaths.resolveExistingOrPrimary(client.field_1697.toPath());
    }

    /**
     * Resets the model map and TextureLoader together, so neither keeps entries from the previous
     * load.
     */
    private static void clear() {
        MODELS.clear();
        TextureLoader.clear();
    }

    /**
     * The geometry's own identifier wins when it is present, and it is trimmed. Otherwise the file
     * name without its extension is used. For example "Robot.GEO.JSON" gives "Robot", because the
     * suffix test ignores case but the original case is kept, and "arm.json" gives "arm".
     * ".hidden" gives an empty string, which disambiguate turns into custom_model.
     */
    private static String deriveBaseId(GeoModelParser.ParsedGeometry geometry, Path geoPath) {
        String id = geometry.identifier();
        if (id != null && !id.isBlank()) {
            return id.trim();
        }
        String fileName = geoPath.getFileName() != null ? geoPath.getFileName().toString() : "model";
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".geo.json")) {
            return fileName.substring(0, fileName.length() - ".geo.json".length());
        }
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            return fileName.substring(0, dot);
        }
        return fileName;
    }

    // Taken ids get a numeric suffix starting at _2
    private static String disambiguate(String baseId, Set<String> usedIds) {
        // A blank base id falls back to custom_model. With custom_model and custom_model_2 already
        // taken, the loop tries _2 and then _3, and returns custom_model_3.
        if (baseId == null || baseId.isBlank()) {
            baseId = "custom_model";
        }
        String candidate = baseId;
        int counter = 1;
        while (usedIds.contains(candidate)) {
            counter++;
            candidate = baseId + "_" + counter;
        }
        return candidate;
    }

    /**
     * Recursive walk that returns every .geo.json file below folder, with each level's list sorted
     * by full path. If a directory cannot be read, a warning is logged and whatever was collected
     * from it before the error is kept.
     */
    private static List<Path> listGeoFiles(Path folder) {
        List<Path> results = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path path : stream) {
                // The model folders below the root (custom_models/<name>/, as CustomModelManager
                // reads them) are read too; "animations" folders hold no models.
                if (Files.isDirectory(path) && !"animations".equalsIgnoreCase(path.getFileName().toString())) {
                    results.addAll(listGeoFiles(path));
                }
                // Directories were handled above; this step skips them and any other non-regular
                // entries before the extension check.
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                String name = path.getFileName() != null ? path.getFileName().toString() : "";
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.endsWith(".geo.json")) {
                    results.add(path);
                }
            }
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to read custom_models folder {}", folder, ex);
        }
        results.sort(Comparator.comparing(Path::toString, String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    /**
     * Non-recursive: returns only the PNGs directly in folder, sorted by file name.
     * resolveTextureForGeo uses the list to see whether there is exactly one candidate.
     */
    private static List<Path> listPngFiles(Path folder) {
        List<Path> results = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                String name = path.getFileName() != null ? path.getFileName().toString() : "";
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.endsWith(".png")) {
                    results.add(path);
                }
            }
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to scan custom_models textures {}", folder, ex);
        }
        results.sort(Comparator.comparing(file -> file.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    /**
     * Checks <stem>.png, then <stem>_texture.png, then <stem>_tex.png beside the geo file, with
     * the stem keeping the file name's original case. For "Robot.geo.json" that means Robot.png,
     * then Robot_texture.png, then Robot_tex.png.
     */
    private static Path resolveTextureForGeo(Path geoPath, List<Path> pngFiles) {
        if (geoPath == null) {
            return null;
        }
        Path parent = geoPath.getParent();
        String fileName = geoPath.getFileName() != null ? geoPath.getFileName().toString() : "";
        String lower = fileName.toLowerCase(Locale.ROOT);
        // A file name that does not end in .geo.json keeps its full name as the stem, so "a.json"
        // would look for "a.json.png".
        String stem = lower.endsWith(".geo.json")
                ? fileName.substring(0, fileName.length() - ".geo.json".length())
                : fileName;
        if (parent != null) {
            Path direct = parent.resolve(stem + ".png");
            if (Files.exists(direct)) {
                return direct;
            }
            Path texture = parent.resolve(stem + "_texture.png");
            if (Files.exists(texture)) {
                return texture;
            }
            Path tex = parent.resolve(stem + "_tex.png");
            if (Files.exists(tex)) {
                return tex;
            }
        }

        // When none of the named candidates exists, a folder holding exactly one PNG uses that
        // PNG. With zero or several PNGs, no texture is chosen.
        if (pngFiles != null && pngFiles.size() == 1) {
            Path fallback = pngFiles.get(0);
            RalriLioMod.LOGGER.warn("Using fallback texture {} for {}", fallback, geoPath);
            return fallback;
        }
        return null;
    }

    /**
     * Turns one parsed geometry into a LoadedCustomModel: it loads the texture, scales bones to
     * block units, bakes their cubes into quads, links the bones into a tree and computes bounds.
     * Bones are linked only after all of them exist, so a parent may come after its child in the
     * bone list.
     */
    private static LoadedCustomModel buildModel(String id,
                                               GeoModelParser.ParsedGeometry geometry,
                                               Path geoPath,
                                               Path texturePath) {
        if (geometry == null) {
            return null;
        }
        // Missing or non-positive texture sizes fall back to 64, which keeps the UV divisions in
        // bakeFace away from zero.
        int textureWidth = geometry.textureWidth() > 0 ? geometry.textureWidth() : 64;
        int textureHeight = geometry.textureHeight() > 0 ? geometry.textureHeight() : 64;

        class_2960 textureId = null;
        if (texturePath != null) {
            // The texture is loaded per geometry, so a file with several geometries asks
            // TextureLoader once per geometry for the same PNG.
            textureId = TextureLoader.loadPngAsTextureId(texturePath);
        }

        Map<String, LoadedCustomModel.Bone> boneMap = new LinkedHashMap<>();
        List<LoadedCustomModel.Bone> boneOrder = new ArrayList<>();
        // nameCounts tracks how often each original name has been seen and also marks suffixed
        // names as taken. resolvedNames maps an original name to the name its first bone received.
        Map<String, Integer> nameCounts = new LinkedHashMap<>();
        Map<String, String> resolvedNames = new LinkedHashMap<>();
        int cubeCount = 0;
        int quadCount = 0;

        for (GeoModelParser.ParsedBone parsedBone : geometry.bones()) {
            String originalName = parsedBone.name();
            String name = originalName;
            if (originalName != null) {
                // Repeated bone names get "#n" suffixes. For example, a second "arm" becomes
                // "arm#2" and a third becomes "arm#3". The first bone keeps the plain name in
                // boneMap, so a parent name always resolves to that first bone. A suffixed name
                // that another bone already holds is skipped.
                int count = nameCounts.getOrDefault(originalName, 0) + 1;
                nameCounts.put(originalName, count);
                if (count > 1) {
                    name = originalName + "#" + count;
                    while (nameCounts.containsKey(name)) {
                        count++;
                        name = originalName + "#" + count;
                    }
                    // Storing the bumped count makes the next duplicate of originalName start
                    // after the suffix just used.
                    nameCounts.put(originalName, count);
                    nameCounts.put(name, 1);
                    RalriLioMod.LOGGER.warn("Duplicate custom model bone name {} -> {}", originalName, name);
                }
                // putIfAbsent keeps the first mapping; for a name seen for the first time, that
                // mapping is the name itself.
                resolvedNames.putIfAbsent(originalName, name);
            }
            GeoModelParser.Vec3 pivotRaw = parsedBone.pivot();
            GeoModelParser.Vec3 rotationRaw = parsedBone.rotation();
            // Pivots are scaled to block units, while rotations stay in degrees.
            LoadedCustomModel.Vec3 pivot = toBlockVec(pivotRaw);
            LoadedCustomModel.Vec3 rotation = toVec(rotationRaw);

            List<LoadedCustomModel.Cube> cubes = new ArrayList<>();
            // A null cube list gives a bone with no cubes. Null or incomplete cubes are dropped by
            // bakeCube and are not counted.
            if (parsedBone.cubes() != null) {
                for (GeoModelParser.ParsedCube cube : parsedBone.cubes()) {
                    LoadedCustomModel.Cube baked = bakeCube(cube, textureWidth, textureHeight);
                    if (baked != null) {
                        cubes.add(baked);
                        cubeCount++;
                        quadCount += baked.quads().size();
                    }
                }
            }

            String parentName = parsedBone.parent();
            if (parentName != null) {
                // Parent names go through resolvedNames, which leaves unchanged any name first
                // held by a bone. A parent that no earlier bone has named is kept as written and
                // looked up later in boneMap.
                parentName = resolvedNames.getOrDefault(parentName, parentName);
            }
            LoadedCustomModel.Bone bone = new LoadedCustomModel.Bone(
                    name,
                    parentName,
                    pivot,
                    rotation,
                    cubes,
                    new ArrayList<>()
            );
            // A bone with a null name is stored under the null key, so a later null-named bone
            // replaces it in boneMap but still stays in boneOrder.
            boneMap.put(name, bone);
            boneOrder.add(bone);
        }

        // A bone whose parent is null or not found in boneMap becomes a root, so a bad parent name
        // detaches that bone instead of failing the load.
        List<LoadedCustomModel.Bone> roots = new ArrayList<>();
        for (LoadedCustomModel.Bone bone : boneOrder) {
            String parent = bone.parentName();
            LoadedCustomModel.Bone parentBone = parent != null ? boneMap.get(parent) : null;
            if (parentBone != null) {
                // Children are appended in bone-list order into the mutable list created with each
                // Bone.
                parentBone.children().add(bone);
            } else {
                roots.add(bone);
            }
        }

        // Bounds are gathered by walking down from the roots, so bones that never reach a root
        // through their parents add nothing to them.
        class_238 bounds = computeBounds(geometry, roots);
        return new LoadedCustomModel(
                id,
                geometry.identifier(),
                geoPath,
                texturePath,
                textureWidth,
                textureHeight,
                textureId,
                roots,
                boneMap,
                cubeCount,
                quadCount,
                bounds
        );
    }

    /**
     * Returns null when the cube, its origin or its size is missing. Origin, size and pivot are
     * scaled to block units, while rotation stays in degrees.
     */
    private static LoadedCustomModel.Cube bakeCube(GeoModelParser.ParsedCube cube, int textureWidth, int textureHeight) {
        if (cube == null) {
            return null;
        }
        GeoModelParser.Vec3 originRaw = cube.origin();
        GeoModelParser.Vec3 sizeRaw = cube.size();
        if (originRaw == null || sizeRaw == null) {
            return null;
        }
        LoadedCustomModel.Vec3 origin = toBlockVec(originRaw);
        LoadedCustomModel.Vec3 size = toBlockVec(sizeRaw);
        LoadedCustomModel.Vec3 pivot = toBlockVec(cube.pivot());
        LoadedCustomModel.Vec3 rotation = toVec(cube.rotation());

        Map<String, GeoModelParser.FaceUv> faceUvs = cube.faceUvs();
        // Per-face UVs take priority. The box layout is built from the single legacy UV only when
        // no per-face UVs are given.
        if (faceUvs == null || faceUvs.isEmpty()) {
            faceUvs = buildLegacyFaceUvs(cube.legacyUv(), sizeRaw);
        }

        List<LoadedCustomModel.BakedQuad> quads = new ArrayList<>();
        // faceUvs stays null when neither UV form is present. That gives a cube with no quads,
        // which still counts toward the bounds.
        if (faceUvs != null) {
            for (Map.Entry<String, GeoModelParser.FaceUv> entry : faceUvs.entrySet()) {
                String face = entry.getKey();
                GeoModelParser.FaceUv uv = entry.getValue();
                // Quads are built in local cube space, from 0,0,0 to the scaled size. The cube
                // origin is kept separately in the Cube, and applyCubeTransform applies it for
                // bounds.
                LoadedCustomModel.BakedQuad quad = bakeFace(face, size, uv, textureWidth, textureHeight);
                if (quad != null) {
                    quads.add(quad);
                }
            }
        }

        return new LoadedCustomModel.Cube(origin, size, pivot, rotation, quads);
    }

    // Box UV layout: derives per-face UV rectangles from a single UV origin and the cube size
    private static Map<String, GeoModelParser.FaceUv> buildLegacyFaceUvs(GeoModelParser.ParsedUv legacyUv, GeoModelParser.Vec3 sizeRaw) {
        if (legacyUv == null || sizeRaw == null) {
            return null;
        }
        float u = legacyUv.u();
        float v = legacyUv.v();
        // Uses the raw size in model units, because UVs are measured in texture pixels, not in
        // blocks. For a 4x6x2 cube at u=0, v=0: north is at (2,2) sized 4x6, east at (0,2) sized
        // 2x6, west at (6,2), south at (8,2), up at (2,0) sized 4x2 and down at (6,0).
        float w = sizeRaw.x();
        float h = sizeRaw.y();
        float d = sizeRaw.z();

        Map<String, GeoModelParser.FaceUv> faces = new LinkedHashMap<>();
        faces.put("north", new GeoModelParser.FaceUv(u + d, v + d, w, h));
        faces.put("east", new GeoModelParser.FaceUv(u, v + d, d, h));
        faces.put("south", new GeoModelParser.FaceUv(u + d + w + d, v + d, w, h));
        faces.put("west", new GeoModelParser.FaceUv(u + d + w, v + d, d, h));
        faces.put("up", new GeoModelParser.FaceUv(u + d, v, w, d));
        faces.put("down", new GeoModelParser.FaceUv(u + d + w, v, w, d));
        return faces;
    }

    /**
     * Builds one quad for a named face of a cube that spans 0 to size on each axis. UVs are
     * normalized by the texture size. Face names not matched below return null, and bakeCube skips
     * them.
     */
    private static LoadedCustomModel.BakedQuad bakeFace(String face, LoadedCustomModel.Vec3 size, GeoModelParser.FaceUv uv, int textureWidth, int textureHeight) {
        if (face == null || size == null || uv == null) {
            return null;
        }
        float x0 = 0.0F;
        float y0 = 0.0F;
        float z0 = 0.0F;
        float x1 = size.x();
        float y1 = size.y();
        float z1 = size.z();
        float uStart = uv.u();
        float vStart = uv.v();
        float uEnd = uv.u() + uv.w();
        float vEnd = uv.v() + uv.h();

        // A negative w or h mirrors the face. For u=8 and w=-4 on a 64-wide texture, uStart is 8
        // and uEnd is 4, so flipU holds, uLeft is 8 and uRight is 4, which gives u0=0.125 and
        // u1=0.0625.
        boolean flipU = uEnd < uStart;
        boolean flipV = vEnd < vStart;
        float uMin = Math.min(uStart, uEnd);
        float uMax = Math.max(uStart, uEnd);
        float vMin = Math.min(vStart, vEnd);
        float vMax = Math.max(vStart, vEnd);
        float uLeft = flipU ? uMax : uMin;
        float uRight = flipU ? uMin : uMax;
        float vTop = flipV ? vMax : vMin;
        float vBottom = flipV ? vMin : vMax;

        // Dividing by the texture size turns pixel coordinates into the 0 to 1 range; for example
        // u=16 on a 64-wide texture becomes 0.25.
        float u0 = uLeft / (float) textureWidth;
        float v0 = vTop / (float) textureHeight;
        float u1 = uRight / (float) textureWidth;
        float v1 = vBottom / (float) textureHeight;
        LoadedCustomModel.BakedVertex[] vertices;
        // Every face gives its corners the same UV order, (u0,v0), (u0,v1), (u1,v1), (u1,v0), and
        // a fixed axis-aligned normal; only the corner positions differ. Face names match
        // regardless of case.
        switch (face.toLowerCase(Locale.ROOT)) {
            // North lies on z=0 with normal -Z. Its first corners are at x1, so u runs from high x
            // toward low x.
            case "north" -> vertices = quad(
                    x1, y1, z0,
                    x1, y0, z0,
                    x0, y0, z0,
                    x0, y1, z0,
                    u0, v0,
                    u0, v1,
                    u1, v1,
                    u1, v0,
                    0.0F, 0.0F, -1.0F
            );
            case "south" -> vertices = quad(
                    x0, y1, z1,
                    x0, y0, z1,
                    x1, y0, z1,
                    x1, y1, z1,
                    u0, v0,
                    u0, v1,
                    u1, v1,
                    u1, v0,
                    0.0F, 0.0F, 1.0F
            );
            case "west" -> vertices = quad(
                    x0, y1, z0,
                    x0, y0, z0,
                    x0, y0, z1,
                    x0, y1, z1,
                    u0, v0,
                    u0, v1,
                    u1, v1,
                    u1, v0,
                    -1.0F, 0.0F, 0.0F
            );
            case "east" -> vertices = quad(
                    x1, y1, z1,
                    x1, y0, z1,
                    x1, y0, z0,
                    x1, y1, z0,
                    u0, v0,
                    u0, v1,
                    u1, v1,
                    u1, v0,
                    1.0F, 0.0F, 0.0F
            );
            // Up lies on y=y1, with v0 at z0 and v1 at z1.
            case "up" -> vertices = quad(
                    x0, y1, z0,
                    x0, y1, z1,
                    x1, y1, z1,
                    x1, y1, z0,
                    u0, v0,
                    u0, v1,
                    u1, v1,
                    u1, v0,
                    0.0F, 1.0F, 0.0F
            );
            case "down" -> vertices = quad(
                    x0, y0, z1,
                    x0, y0, z0,
                    x1, y0, z0,
                    x1, y0, z1,
                    u0, v0,
                    u0, v1,
                    u1, v1,
                    u1, v0,
                    0.0F, -1.0F, 0.0F
            );
            default -> {
                return null;
            }
        }

        return new LoadedCustomModel.BakedQuad(vertices);
    }

    /**
     * Packs four corners with their UVs and one shared normal into vertices in argument order,
     * which fixes the corner order of the face.
     */
    private static LoadedCustomModel.BakedVertex[] quad(
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            float u1, float v1,
            float u2, float v2,
            float u3, float v3,
            float u4, float v4,
            float nx, float ny, float nz
    ) {
        return new LoadedCustomModel.BakedVertex[] {
                new LoadedCustomModel.BakedVertex(x1, y1, z1, u1, v1, nx, ny, nz),
                new LoadedCustomModel.BakedVertex(x2, y2, z2, u2, v2, nx, ny, nz),
                new LoadedCustomModel.BakedVertex(x3, y3, z3, u3, v3, nx, ny, nz),
                new LoadedCustomModel.BakedVertex(x4, y4, z4, u4, v4, nx, ny, nz)
        };
    }

    /**
     * Running axis-aligned minimum and maximum over the points included so far. If no point was
     * included, toBox gives a zero-size box at the origin.
     */
    private static final class BoundsAccumulator {
        private boolean initialized;
        private double minX;
        private double minY;
        private double minZ;
        private double maxX;
        private double maxY;
        private double maxZ;

        /**
         * The first point sets both min and max, so the box covers only included points and does
         * not grow to the origin.
         */
        private void include(double x, double y, double z) {
            if (!initialized) {
                initialized = true;
                minX = x;
                minY = y;
                minZ = z;
                maxX = x;
                maxY = y;
                maxZ = z;
                return;
            }
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        private class_238 toBox() {
            if (!initialized) {
                return new class_238(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    // Prefers the bounds of the baked cubes; falls back to the declared visible bounds
    private static class_238 computeBounds(GeoModelParser.ParsedGeometry geometry, List<LoadedCustomModel.Bone> roots) {
        Float width = geometry.visibleBoundsWidth();
        Float height = geometry.visibleBoundsHeight();
        GeoModelParser.Vec3 offset = geometry.visibleBoundsOffset();
        BoundsAccumulator accumulator = new BoundsAccumulator();
        Matrix4f identity = new Matrix4f().identity();
        LoadedCustomModel.Vec3 origin = new LoadedCustomModel.Vec3(0.0F, 0.0F, 0.0F);

        for (LoadedCustomModel.Bone bone : roots) {
            accumulateBounds(bone, identity, origin, accumulator);
        }
        class_238 cubeBounds = accumulator.toBox();

        // Cube bounds count as usable when at least one of method_17939, method_17940 or
        // method_17941 on the box exceeds 0.0001. A model with no cubes therefore falls through to
        // the declared visible bounds.
        boolean cubeValid = cubeBounds != null
                && (cubeBounds.method_17939() > 0.0001D
                || cubeBounds.method_17940() > 0.0001D
                || cubeBounds.method_17941() > 0.0001D);
        if (cubeValid) {
            return cubeBounds;
        }
        // Visible bounds are in model units and centered on the offset, and the width serves for
        // both X and Z. For width 16, height 32 and no offset, the box runs from -0.5,-1,-0.5 to
        // 0.5,1,0.5.
        if (width != null && height != null && width > 0.0F && height > 0.0F) {
            float halfWidth = width * MODEL_UNIT * 0.5F;
            float halfHeight = height * MODEL_UNIT * 0.5F;
            float offX = (offset != null ? offset.x() : 0.0F) * MODEL_UNIT;
            float offY = (offset != null ? offset.y() : 0.0F) * MODEL_UNIT;
            float offZ = (offset != null ? offset.z() : 0.0F) * MODEL_UNIT;
            return new class_238(
                    offX - halfWidth,
                    offY - halfHeight,
                    offZ - halfWidth,
                    offX + halfWidth,
                    offY + halfHeight,
                    offZ + halfWidth
            );
        }
        // With neither usable, the cube box is returned as it is; when no corner was included,
        // that is the all-zero box.
        return cubeBounds;
    }

    private static boolean isBoundsOutlier(class_238 visible, class_238 cube) {
        if (visible == null || cube == null) {
            return false;
        }
        double vX = visible.method_17939();
        double vY = visible.method_17940();
        double vZ = visible.method_17941();
        double cX = cube.method_17939();
        double cY = cube.method_17940();
        double cZ = cube.method_17941();
        if (cX < 0.0001D || cY < 0.0001D || cZ < 0.0001D) {
            return false;
        }
        double ratioX = vX / cX;
        double ratioY = vY / cY;
        double ratioZ = vZ / cZ;
        double maxRatio = Math.max(ratioX, Math.max(ratioY, ratioZ));
        double minRatio = Math.min(ratioX, Math.min(ratioY, ratioZ));
        return maxRatio > 2.5D || minRatio < 0.4D;
    }

    /**
     * Depth-first walk. Each bone's matrix is a copy of its parent's with the bone transform
     * appended, so siblings do not see each other's transforms. Roots are given a zero parent
     * pivot, so they translate by their full pivot.
     */
    private static void accumulateBounds(LoadedCustomModel.Bone bone,
                                         Matrix4f parent,
                                         LoadedCustomModel.Vec3 parentPivot,
                                         BoundsAccumulator accumulator) {
        if (bone == null) {
            return;
        }
        Matrix4f boneMatrix = new Matrix4f(parent);
        applyBoneTransform(boneMatrix, bone.pivot(), parentPivot, bone.rotation());

        if (bone.cubes() != null) {
            for (LoadedCustomModel.Cube cube : bone.cubes()) {
                // Cubes receive the bone pivot so that their model-space origins and pivots can be
                // made relative to the bone frame.
                accumulateCube(cube, bone.pivot(), boneMatrix, accumulator);
            }
        }
        if (bone.children() != null) {
            for (LoadedCustomModel.Bone child : bone.children()) {
                accumulateBounds(child, boneMatrix, bone.pivot(), accumulator);
            }
        }
    }

    /**
     * Transforms all eight corners of the cube's 0-to-size box through the cube matrix and adds
     * each one, so a rotated cube contributes its rotated corners.
     */
    private static void accumulateCube(LoadedCustomModel.Cube cube,
                                       LoadedCustomModel.Vec3 bonePivot,
                                       Matrix4f boneMatrix,
                                       BoundsAccumulator accumulator) {
        if (cube == null) {
            return;
        }
        // Copied so that this cube's transform does not leak into the bone matrix shared by
        // sibling cubes and child bones.
        Matrix4f cubeMatrix = new Matrix4f(boneMatrix);
        applyCubeTransform(cubeMatrix, cube, bonePivot);

        LoadedCustomModel.Vec3 origin = cube.origin();
        LoadedCustomModel.Vec3 size = cube.size();
        if (origin == null || size == null) {
            return;
        }
        float x1 = size.x();
        float y1 = size.y();
        float z1 = size.z();
        float[] xs = new float[] { 0.0F, x1 };
        float[] ys = new float[] { 0.0F, y1 };
        float[] zs = new float[] { 0.0F, z1 };
        Vector4f vec = new Vector4f();
        for (float x : xs) {
            for (float y : ys) {
                for (float z : zs) {
                    // Setting w to 1 makes the matrix's translation apply to the corner.
                    vec.set(x, y, z, 1.0F).mul(cubeMatrix);
                    accumulator.include(vec.x(), vec.y(), vec.z());
                }
            }
        }
    }

    /**
     * Translates from the parent pivot to this bone's pivot, then rotates there. X and Z angles
     * are negated while Y is kept. rotateZYX appends Z, then Y, then X, so a point is turned about
     * X first.
     */
    private static void applyBoneTransform(Matrix4f matrix,
                                           LoadedCustomModel.Vec3 pivot,
                                           LoadedCustomModel.Vec3 parentPivot,
                                           LoadedCustomModel.Vec3 rotation) {
        LoadedCustomModel.Vec3 safePivot = pivot != null ? pivot : new LoadedCustomModel.Vec3(0.0F, 0.0F, 0.0F);
        LoadedCustomModel.Vec3 safeParent = parentPivot != null ? parentPivot : new LoadedCustomModel.Vec3(0.0F, 0.0F, 0.0F);
        matrix.translate(
                safePivot.x() - safeParent.x(),
                safePivot.y() - safeParent.y(),
                safePivot.z() - safeParent.z()
        );
        if (rotation == null) {
            return;
        }
        float rx = -rotation.x();
        float ry = rotation.y();
        float rz = -rotation.z();
        // A null or all-zero rotation leaves only the translation.
        if (rx == 0.0F && ry == 0.0F && rz == 0.0F) {
            return;
        }
        matrix.rotateZYX(
                (float) Math.toRadians(rz),
                (float) Math.toRadians(ry),
                (float) Math.toRadians(rx)
        );
    }

    /**
     * When the cube has a pivot and a nonzero rotation, it rotates about that pivot taken relative
     * to the bone pivot: translate, rotate, translate back. Then it moves to the cube origin
     * relative to the bone pivot. For example, bone pivot 0.5,0,0 and cube origin 0.25,0,0 give
     * -0.25 along X.
     */
    private static void applyCubeTransform(Matrix4f matrix,
                                           LoadedCustomModel.Cube cube,
                                           LoadedCustomModel.Vec3 bonePivot) {
        if (cube == null) {
            return;
        }
        LoadedCustomModel.Vec3 bp = bonePivot != null ? bonePivot : new LoadedCustomModel.Vec3(0.0F, 0.0F, 0.0F);
        LoadedCustomModel.Vec3 cubePivot = cube.pivot();
        LoadedCustomModel.Vec3 rotation = cube.rotation();
        if (cubePivot != null && rotation != null) {
            float rx = -rotation.x();
            float ry = rotation.y();
            float rz = -rotation.z();
            if (rx != 0.0F || ry != 0.0F || rz != 0.0F) {
                float cpx = cubePivot.x() - bp.x();
                float cpy = cubePivot.y() - bp.y();
                float cpz = cubePivot.z() - bp.z();
                matrix.translate(cpx, cpy, cpz);
                matrix.rotateZYX(
                        (float) Math.toRadians(rz),
                        (float) Math.toRadians(ry),
                        (float) Math.toRadians(rx)
                );
                matrix.translate(-cpx, -cpy, -cpz);
            }
        }
        LoadedCustomModel.Vec3 origin = cube.origin();
        if (origin != null) {
            // Appended after the pivot rotation, so the whole cube, its origin offset included,
            // turns about the cube pivot.
            matrix.translate(origin.x() - bp.x(), origin.y() - bp.y(), origin.z() - bp.z());
        }
    }

    /**
     * Null becomes the zero vector, so a missing pivot places the bone or cube at the origin.
     * Example: 8 model units become 0.5.
     */
    private static LoadedCustomModel.Vec3 toBlockVec(GeoModelParser.Vec3 vec) {
        if (vec == null) {
            return new LoadedCustomModel.Vec3(0.0F, 0.0F, 0.0F);
        }
        return new LoadedCustomModel.Vec3(vec.x() * MODEL_UNIT, vec.y() * MODEL_UNIT, vec.z() * MODEL_UNIT);
    }

    /**
     * Copies the values unchanged, for rotations that stay in degrees; null becomes zero rotation.
     */
    private static LoadedCustomModel.Vec3 toVec(GeoModelParser.Vec3 vec) {
        if (vec == null) {
            return new LoadedCustomModel.Vec3(0.0F, 0.0F, 0.0F);
        }
        return new LoadedCustomModel.Vec3(vec.x(), vec.y(), vec.z());
    }

    /**
     * Writes one info line per model when debugEnabled is set. Bounds are printed with three
     * decimals in Locale.ROOT, which gives a dot as the decimal separator.
     */
    private static void logModelLoaded(LoadedCustomModel model) {
        if (!debugEnabled || model == null) {
            return;
        }
        String boundsLabel = model.bounds() != null
                ? String.format(Locale.ROOT, "[%.3f, %.3f, %.3f -> %.3f, %.3f, %.3f]",
                model.bounds().field_1323,
                model.bounds().field_1322,
                model.bounds().field_1321,
                model.bounds().field_1320,
                model.bounds().field_1325,
                model.bounds().field_1324)
                : "null";
        RalriLioMod.LOGGER.info("CustomModel loaded id={} geom={} bones={} cubes={} quads={} texture={} texSize={}x{} bounds={}",
                model.id(),
                model.geometryIdentifier(),
                model.boneCount(),
                model.cubeCount(),
                model.quadCount(),
                model.texturePath(),
                model.textureWidth(),
                model.textureHeight(),
                boundsLabel);
    }

    /**
     * Returned by reloadFromFolder: geometries parsed, models registered, and registered models
     * with a null texture id.
     */
    public record ReloadSummary(int geometryCount, int modelsLoaded, int missingTextures) {
    }

    /**
     * Returned by importFromPaths: the counts plus the ids assigned, in geometry order.
     */
    public record ImportSummary(int geometryCount, int modelsLoaded, List<String> modelIds) {
    }
}
