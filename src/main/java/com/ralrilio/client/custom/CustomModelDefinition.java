/*
 * Holds one parsed custom model as an immutable definition: texture metadata and slots, a bone
 * hierarchy (bones plus parent and children maps and roots), a separate node tree whose nodes
 * carry cubes and meshes, anchor names and local bounds. The package-private constructor replaces
 * nulls with defaults, clamps counts and wraps or copies the incoming collections, so the getters
 * can return fields directly. Texture queries resolve a key to a TextureSlot, falling back to the
 * "main" slot. Ids are built from resourceKey under the "ralrilio" namespace and passed with the
 * slot to CustomModelTextures for loading. Subtree and ancestor queries walk childrenMap and
 * parentMap with a visited set, so they end even on cyclic data.
 */
package com.ralrilio.client.custom;

import com.ralrilio.client.FileBackedAssetIds;
import com.ralrilio.data.Float3;

import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CustomModelDefinition {
    /**
     * Equals 0.0625. The constructor also uses it as the unitScale fallback when the given scale
     * is not positive.
     */
    public static final float MODEL_UNIT = 1.0F / 16.0F;
    public static final String MAIN_TEXTURE_KEY = "main";
    private final String id;
    private final String formatVersion;
    private final String geometryId;
    private final int textureWidth;
    private final int textureHeight;
    private final int cubeCount;
    private final int meshCount;
    private final Path geometryPath;
    private final Path texturePath;
    private final Path emissiveTexturePath;
    private final String resourceKey;
    /**
     * Insertion-ordered and unmodifiable, built by buildTextureSlots; it is empty when no slots
     * were supplied and texturePath is null.
     */
    private final Map<String, TextureSlot> textureSlots;
    private final ModelKind modelKind;
    private final float unitScale;
    private final NodePivotMode nodePivotMode;
    private final BlockbenchRotationOrder blockbenchRotationOrder;
    private final Map<String, CustomBone> bones;
    /**
     * Maps a bone id to its parent id; childrenMap holds the reverse direction, and the two are
     * stored as given without any consistency check.
     */
    private final Map<String, String> parentMap;
    private final Map<String, List<String>> childrenMap;
    private final List<String> roots;
    private final Map<String, CustomNode> nodes;
    private final List<String> nodeRoots;
    private final CustomModelAnchors anchors;
    /**
     * Stored exactly as passed, so getLocalBounds can return null.
     */
    private final class_238 localBounds;

    public enum ModelKind {
        BEDROCK,
        BLOCKBENCH
    }

    public enum NodePivotMode {
        LOCAL,
        ABSOLUTE
    }

    public enum BlockbenchRotationOrder {
        XYZ,
        ZYX
    }

    /**
     * Bones, parentMap and nodes are wrapped with Collections.unmodifiableMap, which is a view, so
     * later changes to the caller's maps still show through. The lists go through List.copyOf,
     * which throws on null elements.
     */
    CustomModelDefinition(String id, String formatVersion, String geometryId, int textureWidth, int textureHeight, int cubeCount, int meshCount, Path geometryPath, Path texturePath, Path emissiveTexturePath, String resourceKey, Map<String, TextureSlot> textureSlots, ModelKind modelKind, float unitScale, NodePivotMode nodePivotMode, BlockbenchRotationOrder blockbenchRotationOrder, Map<String, CustomBone> bones, Map<String, String> parentMap, Map<String, List<String>> childrenMap, List<String> roots, Map<String, CustomNode> nodes, List<String> nodeRoots, CustomModelAnchors anchors, class_238 localBounds) {
        this.id = id;
        this.formatVersion = formatVersion != null ? formatVersion : "";
        this.geometryId = geometryId;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        // Negative counts clamp to zero, e.g. -3 becomes 0, so getElementCount never sums
        // negatives.
        this.cubeCount = Math.max(0, cubeCount);
        this.meshCount = Math.max(0, meshCount);
        this.geometryPath = geometryPath;
        this.texturePath = texturePath;
        this.emissiveTexturePath = emissiveTexturePath;
        this.resourceKey = resourceKey;
        // Gets the raw, unclamped texture size; any clamping to at least 1 happens inside
        // TextureSlot.
        this.textureSlots = buildTextureSlots(textureSlots, texturePath, emissiveTexturePath, textureWidth, textureHeight);
        this.modelKind = modelKind != null ? modelKind : ModelKind.BEDROCK;
        // A scale of zero, a negative scale or NaN fails the > 0 test and falls back to
        // MODEL_UNIT.
        this.unitScale = unitScale > 0.0F ? unitScale : MODEL_UNIT;
        this.nodePivotMode = nodePivotMode != null ? nodePivotMode : NodePivotMode.LOCAL;
        this.blockbenchRotationOrder = blockbenchRotationOrder != null ? blockbenchRotationOrder : BlockbenchRotationOrder.ZYX;
        this.bones = bones != null ? Collections.unmodifiableMap(bones) : Map.of();
        this.parentMap = parentMap != null ? Collections.unmodifiableMap(parentMap) : Map.of();
        // Each child list is copied per entry, and a null list becomes an empty list, so
        // getChildren never yields null for a key that is present.
        Map<String, List<String>> finalChildren = new LinkedHashMap<>();
        if (childrenMap != null) {
            for (Map.Entry<String, List<String>> entry : childrenMap.entrySet()) {
                List<String> children = entry.getValue();
                finalChildren.put(entry.getKey(), children != null ? List.copyOf(children) : List.of());
            }
        }
        this.childrenMap = Collections.unmodifiableMap(finalChildren);
        this.roots = roots != null ? List.copyOf(roots) : List.of();
        this.nodes = nodes != null ? Collections.unmodifiableMap(nodes) : Map.of();
        this.nodeRoots = nodeRoots != null ? List.copyOf(nodeRoots) : List.of();
        this.anchors = anchors != null ? anchors : CustomModelAnchors.EMPTY;
        this.localBounds = localBounds;
    }

    public String getId() {
        return this.id;
    }

    public String getFormatVersion() {
        return this.formatVersion;
    }

    public String getGeometryId() {
        return this.geometryId;
    }

    public int getTextureWidth() {
        return this.textureWidth;
    }

    public int getTextureHeight() {
        return this.textureHeight;
    }

    public int getCubeCount() {
        return this.cubeCount;
    }

    public int getMeshCount() {
        return this.meshCount;
    }

    public int getElementCount() {
        return this.cubeCount + this.meshCount;
    }

    public Path getGeometryPath() {
        return this.geometryPath;
    }

    public Path getTexturePath() {
        return this.texturePath;
    }

    public Path getEmissiveTexturePath() {
        return this.emissiveTexturePath;
    }

    public String getResourceKey() {
        return this.resourceKey;
    }

    public Map<String, TextureSlot> getTextureSlots() {
        return this.textureSlots;
    }

    /**
     * Returns a snapshot in slot insertion order. A main slot synthesized by buildTextureSlots
     * comes last, while a main slot from the source map keeps its source position.
     */
    public List<TextureSlot> getRenderableTextureSlots() {
        if (this.textureSlots.isEmpty()) {
            return List.of();
        }
        return List.copyOf(this.textureSlots.values());
    }

    /**
     * True whenever two or more slots exist, whichever keys they have.
     */
    public boolean hasAdditionalTextureSlots() {
        return this.textureSlots.size() > 1;
    }

    /**
     * A null, blank or unknown key falls back to the main slot. The result is null only when no
     * main slot exists either.
     */
    public TextureSlot getTextureSlot(String textureKey) {
        if (textureKey != null && !textureKey.isBlank()) {
            TextureSlot slot = this.textureSlots.get(textureKey);
            if (slot != null) {
                return slot;
            }
        }
        return this.textureSlots.get(MAIN_TEXTURE_KEY);
    }

    public ModelKind getModelKind() {
        return this.modelKind;
    }

    public boolean isBedrock() {
        return this.modelKind == ModelKind.BEDROCK;
    }

    public boolean isBlockbench() {
        return this.modelKind == ModelKind.BLOCKBENCH;
    }

    public float getUnitScale() {
        return this.unitScale;
    }

    public NodePivotMode getNodePivotMode() {
        return this.nodePivotMode;
    }

    public BlockbenchRotationOrder getBlockbenchRotationOrder() {
        return this.blockbenchRotationOrder;
    }

    /**
     * A non-blank resourceKey gives path "custom_models/<resourceKey>", with
     * "custom_models/unknown" as the fallback inside identifierOrFallback. A null or blank key
     * goes straight to the unknown id.
     */
    public class_2960 getTextureId() {
        if (this.resourceKey != null && !this.resourceKey.isBlank()) {
            return FileBackedAssetIds.identifierOrFallback("ralrilio", "custom_models/" + this.resourceKey, "custom_models/unknown");
        }
        return class_2960.method_60655("ralrilio", "custom_models/unknown");
    }

    public class_2960 getTextureId(String textureKey) {
        // The main key and blank keys share the plain id, so the main slot never gets a "/main"
        // suffix.
        if (textureKey == null || textureKey.isBlank() || MAIN_TEXTURE_KEY.equals(textureKey)) {
            return getTextureId();
        }
        // After sanitizeModelId, every '/' becomes '_', so the key adds exactly one path segment
        // under the resourceKey directory.
        String safeKey = CustomModelTextures.sanitizeModelId(textureKey).replace('/', '_');
        if (this.resourceKey != null && !this.resourceKey.isBlank()) {
            return FileBackedAssetIds.identifierOrFallback("ralrilio", "custom_models/" + this.resourceKey + "/" + safeKey, "custom_models/unknown/" + safeKey);
        }
        return class_2960.method_60655("ralrilio", "custom_models/unknown/" + safeKey);
    }

    /**
     * Returns null when no emissive path was given. Otherwise the id is the main path with
     * "_emissive" appended, which keeps it out of the per-slot subdirectory.
     */
    public class_2960 getEmissiveTextureId() {
        if (this.emissiveTexturePath == null) {
            return null;
        }
        if (this.resourceKey != null && !this.resourceKey.isBlank()) {
            return FileBackedAssetIds.identifierOrFallback("ralrilio", "custom_models/" + this.resourceKey + "_emissive", "custom_models/unknown_emissive");
        }
        return class_2960.method_60655("ralrilio", "custom_models/unknown_emissive");
    }

    /**
     * Loads from texturePath rather than from a slot, under the main id, and passes isBlockbench
     * so the loader can tell the two model kinds apart.
     */
    public class_2960 ensureTextureLoaded(class_310 client) {
        class_2960 id = getTextureId();
        CustomModelTextures.ensureTextureLoaded(client, id, this.texturePath, isBlockbench());
        return id;
    }

    /**
     * Only a main slot reporting more than one frame uses the frame-specific load. Otherwise
     * animationFrame is ignored and the static main texture is loaded.
     */
    public class_2960 ensureTextureLoaded(class_310 client, int animationFrame) {
        TextureSlot slot = getTextureSlot(MAIN_TEXTURE_KEY);
        if (slot != null && CustomModelTextures.getAnimationFrameCount(slot) > 1) {
            return CustomModelTextures.ensureTextureFrameLoaded(client, getTextureId(), slot, isBlockbench(), animationFrame);
        }
        return ensureTextureLoaded(client);
    }

    /**
     * A null slot falls back to the main texture. A slot keyed "main" resolves through
     * getTextureId(String) to the same id as the main texture.
     */
    public class_2960 ensureTextureLoaded(class_310 client, TextureSlot slot) {
        if (slot == null) {
            return ensureTextureLoaded(client);
        }
        class_2960 id = getTextureId(slot.key());
        CustomModelTextures.ensureTextureLoaded(client, id, slot, isBlockbench());
        return id;
    }

    /**
     * Unlike the two-argument form with a non-null slot, this always goes through the frame
     * loader, whatever the slot's frame count.
     */
    public class_2960 ensureTextureLoaded(class_310 client, TextureSlot slot, int animationFrame) {
        if (slot == null) {
            return ensureTextureLoaded(client, animationFrame);
        }
        return CustomModelTextures.ensureTextureFrameLoaded(client, getTextureId(slot.key()), slot, isBlockbench(), animationFrame);
    }

    /**
     * Takes the largest frame count across all slots, e.g. slots with 1 and 4 frames give 4. With
     * no slots the result is 0.
     */
    public int getTextureAnimationFrameCount() {
        int frameCount = 0;
        for (TextureSlot slot : this.textureSlots.values()) {
            if (slot != null) {
                frameCount = Math.max(frameCount, CustomModelTextures.getAnimationFrameCount(slot));
            }
        }
        return frameCount;
    }

    /**
     * Loads without the Blockbench flag, unlike the main texture, and returns null when the model
     * has no emissive texture.
     */
    public class_2960 ensureEmissiveTextureLoaded(class_310 client) {
        if (this.emissiveTexturePath == null) {
            return null;
        }
        class_2960 id = getEmissiveTextureId();
        if (id == null) {
            return null;
        }
        CustomModelTextures.ensureTextureLoaded(client, id, this.emissiveTexturePath);
        return id;
    }

    /**
     * The width() of a resolved slot is its uvWidth, which TextureSlot clamps to at least 1. The
     * definition's own width is used only when no slot resolves at all.
     */
    public int getTextureWidth(String textureKey) {
        TextureSlot slot = getTextureSlot(textureKey);
        return slot != null && slot.width() > 0 ? slot.width() : this.textureWidth;
    }

    public int getTextureHeight(String textureKey) {
        TextureSlot slot = getTextureSlot(textureKey);
        return slot != null && slot.height() > 0 ? slot.height() : this.textureHeight;
    }

    public int getBoneCount() {
        return this.bones.size();
    }

    public boolean hasBone(String boneId) {
        return boneId != null && this.bones.containsKey(boneId);
    }

    public Optional<CustomBone> getBone(String boneId) {
        if (boneId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(this.bones.get(boneId));
    }

    public List<String> getRoots() {
        return this.roots;
    }

    /**
     * Returns null for null ids, for roots and for ids that parentMap does not contain.
     */
    public String getParent(String boneId) {
        if (boneId == null) {
            return null;
        }
        return this.parentMap.get(boneId);
    }

    /**
     * Unknown ids and leaf bones both give an empty immutable list.
     */
    public List<String> getChildren(String boneId) {
        if (boneId == null) {
            return List.of();
        }
        return this.childrenMap.getOrDefault(boneId, List.of());
    }

    /**
     * A key-set view of the unmodifiable bones map, so callers cannot remove ids through it.
     */
    public Set<String> getBoneIds() {
        return this.bones.keySet();
    }

    public int getNodeCount() {
        return this.nodes.size();
    }

    public Optional<CustomNode> getNode(String nodeId) {
        if (nodeId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(this.nodes.get(nodeId));
    }

    public Map<String, CustomNode> getNodes() {
        return this.nodes;
    }

    public List<String> getNodeRoots() {
        return this.nodeRoots;
    }

    public CustomModelAnchors getAnchors() {
        return this.anchors;
    }

    public class_238 getLocalBounds() {
        return this.localBounds;
    }

    /**
     * The result includes boneId itself, and an id that has no children is returned alone, e.g. an
     * unknown "x" gives {"x"}. Blank input returns an immutable empty set, while any other input
     * returns a fresh HashSet.
     */
    public Set<String> collectSubtree(String boneId) {
        if (boneId == null || boneId.isBlank()) {
            return Set.of();
        }
        Set<String> collected = new HashSet<>();
        collectSubtree(boneId, collected);
        return collected;
    }

    /**
     * add returns false for a bone already seen, which stops cycles and avoids walking a child
     * listed under two parents twice. The recursion depth equals the depth of the tree.
     */
    private void collectSubtree(String boneId, Set<String> out) {
        if (boneId == null || out == null || !out.add(boneId)) {
            return;
        }
        for (String child : getChildren(boneId)) {
            collectSubtree(child, out);
        }
    }

    /**
     * The result includes the starting bone. For a chain a→b→c, collectAncestors("a") returns {a,
     * b, c}.
     */
    public Set<String> collectAncestors(String boneId) {
        if (boneId == null || boneId.isBlank()) {
            return Set.of();
        }
        Set<String> collected = new HashSet<>();
        String current = boneId;
        // Stops at the root or when a parent cycle revisits a bone.
        while (current != null && collected.add(current)) {
            current = getParent(current);
        }
        return collected;
    }

    public enum Face {
        NORTH("north"),
        SOUTH("south"),
        EAST("east"),
        WEST("west"),
        UP("up"),
        DOWN("down");

        private final String id;

        Face(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }

        /**
         * Matching ignores case, e.g. "North" gives NORTH. Unknown ids and null both return null
         * instead of throwing.
         */
        public static Face fromId(String id) {
            if (id == null) {
                return null;
            }
            for (Face face : values()) {
                if (face.id.equalsIgnoreCase(id)) {
                    return face;
                }
            }
            return null;
        }
    }

    /**
     * Carries three size pairs: uv, frame and upload. width() and height() report the uv pair. The
     * five-argument constructor sets all three pairs to one size, and the seven-argument one
     * copies the uv pair into the upload pair.
     */
    public record TextureSlot(String key, Path path, int uvWidth, int uvHeight, int frameWidth, int frameHeight, int uploadWidth, int uploadHeight, boolean emissive) {
        public TextureSlot(String key, Path path, int width, int height, boolean emissive) {
            this(key, path, width, height, width, height, width, height, emissive);
        }

        public TextureSlot(String key, Path path, int uvWidth, int uvHeight, int frameWidth, int frameHeight, boolean emissive) {
            this(key, path, uvWidth, uvHeight, frameWidth, frameHeight, uvWidth, uvHeight, emissive);
        }

        /**
         * A blank or null key becomes "main", and every size is clamped to at least 1, e.g. a
         * width of 0 becomes 1. The path may stay null.
         */
        public TextureSlot {
            key = key != null && !key.isBlank() ? key : MAIN_TEXTURE_KEY;
            uvWidth = Math.max(1, uvWidth);
            uvHeight = Math.max(1, uvHeight);
            frameWidth = Math.max(1, frameWidth);
            frameHeight = Math.max(1, frameHeight);
            uploadWidth = Math.max(1, uploadWidth);
            uploadHeight = Math.max(1, uploadHeight);
        }

        public int width() {
            return this.uvWidth;
        }

        public int height() {
            return this.uvHeight;
        }
    }

    /**
     * A null or blank textureKey becomes "main", and rotation is always stored normalized, so
     * equal quarter turns compare equal.
     */
    public record FaceUv(float u, float v, float uSize, float vSize, String textureKey, int rotation) {
        public FaceUv(float u, float v, float uSize, float vSize) {
            this(u, v, uSize, vSize, MAIN_TEXTURE_KEY, 0);
        }

        public FaceUv(float u, float v, float uSize, float vSize, String textureKey) {
            this(u, v, uSize, vSize, textureKey, 0);
        }

        public FaceUv {
            textureKey = textureKey != null && !textureKey.isBlank() ? textureKey : MAIN_TEXTURE_KEY;
            rotation = normalizeRotation(rotation);
        }

        // Wraps into [0, 360) and snaps to the nearest quarter turn.
        private static int normalizeRotation(int value) {
            int normalized = value % 360;
            if (normalized < 0) {
                normalized += 360;
            }
            // Example: -100 wraps to 260, 260/90 ≈ 2.89 rounds to 3, giving 270. 315 gives 3.5,
            // which rounds up to 4 and so 360, and the final % 360 turns that into 0.
            int snapped = Math.round(normalized / 90.0F) * 90;
            return snapped % 360;
        }
    }

    /**
     * Slots are keyed by their own key() rather than by the source map's keys, and putIfAbsent
     * keeps the first slot seen for a duplicate key. A non-emissive main slot is synthesized from
     * texturePath only when no main slot is present and the path is non-null.
     */
    private static Map<String, TextureSlot> buildTextureSlots(Map<String, TextureSlot> source, Path texturePath, Path emissiveTexturePath, int textureWidth, int textureHeight) {
        Map<String, TextureSlot> slots = new LinkedHashMap<>();
        if (source != null) {
            for (TextureSlot slot : source.values()) {
                if (slot != null && slot.key() != null && !slot.key().isBlank()) {
                    slots.putIfAbsent(slot.key(), slot);
                }
            }
        }
        if (!slots.containsKey(MAIN_TEXTURE_KEY) && texturePath != null) {
            slots.put(MAIN_TEXTURE_KEY, new TextureSlot(MAIN_TEXTURE_KEY, texturePath, textureWidth, textureHeight, false));
        }
        return Collections.unmodifiableMap(slots);
    }

    /**
     * Origin and size default to ZERO, while rotation and pivot stay null when not given. The face
     * map is copied on construction, but getUvByFace returns the cube's own EnumMap rather than a
     * fresh copy.
     */
    public static final class CustomCube {
        private final String id;
        private final Float3 origin;
        private final Float3 size;
        private final Float3 rotation;
        private final Float3 pivot;
        private final EnumMap<Face, FaceUv> uvByFace;
        private final boolean mirror;

        public CustomCube(String id, Float3 origin, Float3 size, Float3 rotation, Float3 pivot, EnumMap<Face, FaceUv> uvByFace) {
            this(id, origin, size, rotation, pivot, uvByFace, false);
        }

        public CustomCube(String id, Float3 origin, Float3 size, Float3 rotation, Float3 pivot, EnumMap<Face, FaceUv> uvByFace, boolean mirror) {
            this.id = id != null ? id : "";
            this.origin = origin != null ? origin : Float3.ZERO;
            this.size = size != null ? size : Float3.ZERO;
            this.rotation = rotation;
            this.pivot = pivot;
            this.uvByFace = uvByFace != null ? new EnumMap<>(uvByFace) : new EnumMap<>(Face.class);
            this.mirror = mirror;
        }

        public String getId() {
            return this.id;
        }

        public Float3 getOrigin() {
            return this.origin;
        }

        public Float3 getSize() {
            return this.size;
        }

        public Float3 getRotation() {
            return this.rotation;
        }

        public Float3 getPivot() {
            return this.pivot;
        }

        public EnumMap<Face, FaceUv> getUvByFace() {
            return this.uvByFace;
        }

        public boolean isMirror() {
            return this.mirror;
        }

        /**
         * A null face gives false; faces with no UV entry are reported as absent.
         */
        public boolean hasUv(Face face) {
            return face != null && this.uvByFace.containsKey(face);
        }
    }

    /**
     * A null key becomes the empty string and a null position becomes ZERO; u and v are kept as
     * given.
     */
    public record CustomMeshVertex(String key, Float3 position, float u, float v) {
        public CustomMeshVertex {
            key = key != null ? key : "";
            position = position != null ? position : Float3.ZERO;
        }
    }

    /**
     * Vertices are copied, so List.copyOf rejects null entries, and a missing texture key defaults
     * to "main".
     */
    public record CustomMeshFace(String id, List<CustomMeshVertex> vertices, String textureKey) {
        public CustomMeshFace {
            id = id != null ? id : "";
            vertices = vertices != null ? List.copyOf(vertices) : List.of();
            textureKey = textureKey != null && !textureKey.isBlank() ? textureKey : MAIN_TEXTURE_KEY;
        }
    }

    /**
     * Faces are copied and origin defaults to ZERO, but rotation stays null when not given.
     */
    public static final class CustomMeshElement {
        private final String id;
        private final Float3 origin;
        private final Float3 rotation;
        private final List<CustomMeshFace> faces;
        private final boolean smoothShading;

        public CustomMeshElement(String id, Float3 origin, Float3 rotation, List<CustomMeshFace> faces, boolean smoothShading) {
            this.id = id != null ? id : "";
            this.origin = origin != null ? origin : Float3.ZERO;
            this.rotation = rotation;
            this.faces = faces != null ? List.copyOf(faces) : List.of();
            this.smoothShading = smoothShading;
        }

        public String getId() {
            return this.id;
        }

        public Float3 getOrigin() {
            return this.origin;
        }

        public Float3 getRotation() {
            return this.rotation;
        }

        public List<CustomMeshFace> getFaces() {
            return this.faces;
        }

        public boolean isSmoothShading() {
            return this.smoothShading;
        }
    }

    /**
     * Equality and hashing use the same five fields. Cubes are compared by list equality, and
     * CustomCube does not override equals, so two bones are equal only when they share the same
     * cube instances.
     */
    public static final class CustomBone {
        private final String name;
        private final String parentName;
        private final Float3 pivot;
        private final Float3 rotation;
        private final List<CustomCube> cubes;

        public CustomBone(String name, String parentName, Float3 pivot, Float3 rotation, List<CustomCube> cubes) {
            this.name = name != null ? name : "";
            this.parentName = parentName;
            this.pivot = pivot != null ? pivot : Float3.ZERO;
            this.rotation = rotation != null ? rotation : Float3.ZERO;
            this.cubes = cubes != null ? List.copyOf(cubes) : List.of();
        }

        public String getName() {
            return this.name;
        }

        public String getParentName() {
            return this.parentName;
        }

        public Float3 getPivot() {
            return this.pivot;
        }

        public Float3 getRotation() {
            return this.rotation;
        }

        public List<CustomCube> getCubes() {
            return this.cubes;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.name, this.parentName, this.pivot, this.rotation, this.cubes);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof CustomBone other) {
                return Objects.equals(this.name, other.name) && Objects.equals(this.parentName, other.parentName) && Objects.equals(this.pivot, other.pivot) && Objects.equals(this.rotation, other.rotation) && Objects.equals(this.cubes, other.cubes);
            }
            return false;
        }
    }

    /**
     * Children are held as node ids rather than objects. The six-argument constructor gives a node
     * with no meshes.
     */
    public static final class CustomNode {
        private final String id;
        private final String name;
        private final Float3 pivot;
        private final Float3 rotation;
        private final List<CustomCube> cubes;
        private final List<CustomMeshElement> meshes;
        private final List<String> children;

        public CustomNode(String id, String name, Float3 pivot, Float3 rotation, List<CustomCube> cubes, List<String> children) {
            this(id, name, pivot, rotation, cubes, List.of(), children);
        }

        public CustomNode(String id, String name, Float3 pivot, Float3 rotation, List<CustomCube> cubes, List<CustomMeshElement> meshes, List<String> children) {
            this.id = id != null ? id : "";
            this.name = name != null ? name : "";
            this.pivot = pivot != null ? pivot : Float3.ZERO;
            this.rotation = rotation != null ? rotation : Float3.ZERO;
            this.cubes = cubes != null ? List.copyOf(cubes) : List.of();
            this.meshes = meshes != null ? List.copyOf(meshes) : List.of();
            this.children = children != null ? List.copyOf(children) : List.of();
        }

        public String getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public Float3 getPivot() {
            return this.pivot;
        }

        public Float3 getRotation() {
            return this.rotation;
        }

        public List<CustomCube> getCubes() {
            return this.cubes;
        }

        public List<CustomMeshElement> getMeshes() {
            return this.meshes;
        }

        public List<String> getChildren() {
            return this.children;
        }
    }

    /**
     * Holds optional names for head, right-hand and left-hand anchors. EMPTY leaves all three
     * null, and hasAny is true as soon as one of them is non-blank.
     */
    public record CustomModelAnchors(String head, String rightHand, String leftHand) {
        public static final CustomModelAnchors EMPTY = new CustomModelAnchors(null, null, null);

        public boolean hasAny() {
            return !isBlank(this.head) || !isBlank(this.rightHand) || !isBlank(this.leftHand);
        }

        private static boolean isBlank(String value) {
            return value == null || value.isBlank();
        }
    }
}
