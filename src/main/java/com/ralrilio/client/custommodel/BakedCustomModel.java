/*
 * Turns a parsed CustomModelDefinition into an immutable tree ready for rendering. bake walks the
 * root bones; bakeBone recurses through cubes and child bones; bakeCube inflates each cube and
 * scales it from model pixels to blocks; bakeFace emits one four-vertex quad per face UV. One
 * BakeCounts and one LinkedHashMap of bones are passed through the whole recursion and become the
 * model's totals and name index. Cube and bone boxes are kept in their bone's local frame, while
 * the model box is rebuilt by walking the baked tree again with accumulated JOML matrices.
 */
package com.ralrilio.client.custommodel;

import com.ralrilio.data.Float3;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_238;
import net.minecraft.class_2960;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Immutable result of bake; the only way to build one is the private constructor reached through
 * bake.
 */
public final class BakedCustomModel {

    /**
     * Scale from model pixels to block units: 16 model units span one block, so a 4-unit cube edge
     * becomes 0.25.
     */
    public static final float MODEL_UNIT = 1.0f / 16.0f;

    private final String id;
    private final String geometryIdentifier;
    private final Path geoPath;
    private final Path texturePath;
    private final int textureWidth;
    private final int textureHeight;
    private final class_2960 textureId;
    /**
     * Top of the bone tree in definition order; every other bone is reachable only through
     * children lists.
     */
    private final List<BakedBone> rootBones;
    /**
     * Name index over every baked bone, including nested ones. A later bone with the same name
     * replaces the earlier entry.
     */
    private final Map<String, BakedBone> boneMap;
    private final int cubeCount;
    private final int quadCount;
    /**
     * Model-space box over all cube corners after bone and cube transforms; null when no finite
     * corner was found.
     */
    private final class_238 bounds;

    private BakedCustomModel(
            String id,
            String geometryIdentifier,
            Path geoPath,
            Path texturePath,
            int textureWidth,
            int textureHeight,
            class_2960 textureId,
            List<BakedBone> rootBones,
            Map<String, BakedBone> boneMap,
            int cubeCount,
            int quadCount,
            class_238 bounds
    ) {
        this.id = id != null ? id : "";
        this.geometryIdentifier = geometryIdentifier != null ? geometryIdentifier : "";
        this.geoPath = geoPath;
        this.texturePath = texturePath;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.textureId = textureId;
        // The lists and maps handed in by bake are wrapped read-only rather than copied.
        this.rootBones = rootBones != null ? Collections.unmodifiableList(rootBones) : List.of();
        this.boneMap = boneMap != null ? Collections.unmodifiableMap(boneMap) : Map.of();
        this.cubeCount = cubeCount;
        this.quadCount = quadCount;
        this.bounds = bounds;
    }

    public String id() {
        return id;
    }

    public String geometryIdentifier() {
        return geometryIdentifier;
    }

    public Path geoPath() {
        return geoPath;
    }

    public Path texturePath() {
        return texturePath;
    }

    public int textureWidth() {
        return textureWidth;
    }

    public int textureHeight() {
        return textureHeight;
    }

    public class_2960 textureId() {
        return textureId;
    }

    public List<BakedBone> rootBones() {
        return rootBones;
    }

    public Map<String, BakedBone> boneMap() {
        return boneMap;
    }

    /**
     * Counts distinct names, so duplicate bone names make this smaller than the number of bones in
     * the tree.
     */
    public int boneCount() {
        return boneMap.size();
    }

    public int cubeCount() {
        return cubeCount;
    }

    public int quadCount() {
        return quadCount;
    }

    public class_238 bounds() {
        return bounds;
    }

    /**
     * Returns null only for a null definition. Bones that bake to null are dropped, and an empty
     * root list gives a model with null bounds.
     */
    public static BakedCustomModel bake(CustomModelDefinition definition, Path geoPath, Path texturePath, class_2960 textureId) {
        if (definition == null) {
            return null;
        }
        // Shared mutable tally that every bakeBone call adds to, so the totals cover nested bones
        // as well.
        BakeCounts counts = new BakeCounts();
        Map<String, BakedBone> boneMap = new LinkedHashMap<>();
        List<BakedBone> roots = new ArrayList<>();
        for (CustomBoneDefinition root : definition.rootBones()) {
            BakedBone baked = bakeBone(root, boneMap, definition.textureWidth(), definition.textureHeight(), counts);
            if (baked != null) {
                roots.add(baked);
            }
        }
        // Must run after all roots are baked, because it walks the finished BakedBone tree rather
        // than the definitions.
        class_238 bounds = computeBounds(roots);
        String id = buildId(geoPath, definition.identifier());
        return new BakedCustomModel(
                id,
                definition.identifier(),
                geoPath,
                texturePath,
                definition.textureWidth(),
                definition.textureHeight(),
                textureId,
                roots,
                boneMap,
                counts.cubeCount,
                counts.quadCount,
                bounds
        );
    }

    /**
     * A non-blank identifier wins. Otherwise the geometry file's name is used, so
     * "models/foo.geo.json" gives "foo.geo.json". With no path the fixed fallback is used.
     * getFileName returns null for a root path, hence the toString fallback.
     */
    private static String buildId(Path geoPath, String identifier) {
        if (identifier != null && !identifier.isBlank()) {
            return identifier;
        }
        if (geoPath == null) {
            return "custom_model";
        }
        Path fileName = geoPath.getFileName();
        return fileName != null ? fileName.toString() : geoPath.toString();
    }

    /**
     * Cubes are baked before children, and the bone is registered in boneMap only after its whole
     * subtree. The map therefore lists children ahead of their parents.
     */
    private static BakedBone bakeBone(
            CustomBoneDefinition bone,
            Map<String, BakedBone> boneMap,
            int textureWidth,
            int textureHeight,
            BakeCounts counts
    ) {
        if (bone == null) {
            return null;
        }
        List<BakedCube> cubes = new ArrayList<>();
        for (CustomCubeDefinition cube : bone.cubes()) {
            BakedCube baked = bakeCube(cube, textureWidth, textureHeight);
            if (baked != null) {
                cubes.add(baked);
                counts.cubeCount++;
                // Adds the quads actually produced, which can be fewer than six if a face or its
                // UV was null.
                counts.quadCount += baked.quads().length;
            }
        }
        List<BakedBone> children = new ArrayList<>();
        for (CustomBoneDefinition child : bone.children()) {
            BakedBone bakedChild = bakeBone(child, boneMap, textureWidth, textureHeight, counts);
            if (bakedChild != null) {
                children.add(bakedChild);
            }
        }
        // Pivot and translation are scaled to blocks, but rotation is left as authored angles
        // because only positions take the 1/16 scale.
        Float3 pivot = toBlockVec(bone.pivot());
        Float3 rotation = bone.rotation();
        Float3 translation = toBlockVec(bone.translation());
        // Unions the cubes' own boxes, which are in this bone's local frame without the bone's
        // pivot, rotation or translation applied; null when the bone has no cubes.
        class_238 bounds = computeBoneBounds(cubes);
        BakedBone baked = new BakedBone(
                bone.name(),
                bone.parentName(),
                pivot,
                rotation,
                translation,
                cubes,
                children,
                bounds
        );
        boneMap.put(baked.name(), baked);
        return baked;
    }

    /**
     * Returns null for a null cube or a missing origin or size; such cubes are skipped and not
     * counted.
     */
    private static BakedCube bakeCube(CustomCubeDefinition cube, int textureWidth, int textureHeight) {
        if (cube == null) {
            return null;
        }
        Float3 originRaw = cube.origin();
        Float3 sizeRaw = cube.size();
        if (originRaw == null || sizeRaw == null) {
            return null;
        }
        float inflate = cube.inflate();
        // Inflation grows the cube by the same amount on every side. Origin (0,0,0), size (4,4,4)
        // and inflate 0.5 give origin (-0.5,-0.5,-0.5) and size (5,5,5), which become -0.03125 and
        // 0.3125 in blocks.
        Float3 originInflated = inflate != 0.0f
                ? new Float3(originRaw.x() - inflate, originRaw.y() - inflate, originRaw.z() - inflate)
                : originRaw;
        Float3 sizeInflated = inflate != 0.0f
                ? new Float3(sizeRaw.x() + inflate * 2.0f, sizeRaw.y() + inflate * 2.0f, sizeRaw.z() + inflate * 2.0f)
                : sizeRaw;

        Float3 origin = toBlockVec(originInflated);
        Float3 size = toBlockVec(sizeInflated);
        // Unlike bones, a cube with no pivot keeps null, so the transform helpers then rotate
        // about the bone frame's origin instead.
        Float3 pivot = cube.pivot() != null ? toBlockVec(cube.pivot()) : null;
        Float3 rotation = cube.rotation();
        Map<CustomCubeDefinition.Face, CustomCubeDefinition.FaceUv> faceUvs = cube.faceUvs();
        if (faceUvs == null || faceUvs.isEmpty()) {
            // Fallback UVs use the inflated size in pixels, not the block-scaled size, because UVs
            // are measured in texture pixels.
            faceUvs = buildFallbackUvs(sizeInflated);
        }
        List<BakedQuad> quads = new ArrayList<>();
        if (faceUvs != null) {
            for (Map.Entry<CustomCubeDefinition.Face, CustomCubeDefinition.FaceUv> entry : faceUvs.entrySet()) {
                // Vertex positions use the block-scaled size; the cube's origin and rotation are
                // not baked into vertices but applied later through a matrix.
                BakedQuad quad = bakeFace(entry.getKey(), size, entry.getValue(), textureWidth, textureHeight);
                if (quad != null) {
                    quads.add(quad);
                }
            }
        }
        // This box is in the owning bone's local frame: it holds the cube's own transform only.
        class_238 bounds = computeCubeBounds(origin, size, pivot, rotation);
        return new BakedCube(origin, size, pivot, rotation, quads.toArray(new BakedQuad[0]), bounds);
    }

    /**
     * Lays the six faces out in a box-UV strip anchored at 0,0, so every fallback cube reads the
     * same top-left texture area. Example for size (4,6,2): UP (2,0,4,2), DOWN (6,0,4,2), EAST
     * (0,2,2,6), NORTH (2,2,4,6), WEST (6,2,2,6), SOUTH (8,2,4,6).
     */
    private static Map<CustomCubeDefinition.Face, CustomCubeDefinition.FaceUv> buildFallbackUvs(Float3 sizeRaw) {
        if (sizeRaw == null) {
            return Map.of();
        }
        float u = 0.0f;
        float v = 0.0f;
        float w = sizeRaw.x();
        float h = sizeRaw.y();
        float d = sizeRaw.z();
        Map<CustomCubeDefinition.Face, CustomCubeDefinition.FaceUv> faces = new LinkedHashMap<>();
        faces.put(CustomCubeDefinition.Face.NORTH, new CustomCubeDefinition.FaceUv(u + d, v + d, w, h));
        faces.put(CustomCubeDefinition.Face.EAST, new CustomCubeDefinition.FaceUv(u, v + d, d, h));
        faces.put(CustomCubeDefinition.Face.SOUTH, new CustomCubeDefinition.FaceUv(u + d + w + d, v + d, w, h));
        faces.put(CustomCubeDefinition.Face.WEST, new CustomCubeDefinition.FaceUv(u + d + w, v + d, d, h));
        faces.put(CustomCubeDefinition.Face.UP, new CustomCubeDefinition.FaceUv(u + d, v, w, d));
        faces.put(CustomCubeDefinition.Face.DOWN, new CustomCubeDefinition.FaceUv(u + d + w, v, w, d));
        return faces;
    }

    /**
     * Builds one quad spanning 0..size in cube-local space; returns null if any input is null, so
     * that face is skipped.
     */
    private static BakedQuad bakeFace(
            CustomCubeDefinition.Face face,
            Float3 size,
            CustomCubeDefinition.FaceUv uv,
            int textureWidth,
            int textureHeight
    ) {
        if (face == null || size == null || uv == null) {
            return null;
        }
        float x0 = 0.0f;
        float y0 = 0.0f;
        float z0 = 0.0f;
        float x1 = size.x();
        float y1 = size.y();
        float z1 = size.z();

        float uStart = uv.u();
        float vStart = uv.v();
        float uEnd = uv.u() + uv.w();
        float vEnd = uv.v() + uv.h();

        // Together these lines always give uLeft = uStart and uRight = uEnd, so a negative width
        // or height mirrors the face. For u=8, w=-4 on a 64-wide texture: u0 = 8/64 = 0.125 and u1
        // = 4/64 = 0.0625.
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

        // A texture size of zero or less collapses every coordinate to 0 rather than dividing by
        // it.
        float u0 = textureWidth > 0 ? (uLeft / (float) textureWidth) : 0.0f;
        float v0 = textureHeight > 0 ? (vTop / (float) textureHeight) : 0.0f;
        float u1 = textureWidth > 0 ? (uRight / (float) textureWidth) : 0.0f;
        float v1 = textureHeight > 0 ? (vBottom / (float) textureHeight) : 0.0f;

        BakedVertex[] vertices;
        // Every face lists its corners in the same UV order: top-left, bottom-left, bottom-right,
        // top-right of the texture rectangle. Each face's normal points out along its axis.
        switch (face) {
            case NORTH -> {
                vertices = quad(
                        x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0,
                        u0, v0, u0, v1, u1, v1, u1, v0,
                        0.0f, 0.0f, -1.0f
                );
            }
            case SOUTH -> {
                vertices = quad(
                        x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1,
                        u0, v0, u0, v1, u1, v1, u1, v0,
                        0.0f, 0.0f, 1.0f
                );
            }
            case WEST -> {
                vertices = quad(
                        x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1,
                        u0, v0, u0, v1, u1, v1, u1, v0,
                        -1.0f, 0.0f, 0.0f
                );
            }
            case EAST -> {
                vertices = quad(
                        x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0,
                        u0, v0, u0, v1, u1, v1, u1, v0,
                        1.0f, 0.0f, 0.0f
                );
            }
            case UP -> {
                vertices = quad(
                        x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0,
                        u0, v0, u0, v1, u1, v1, u1, v0,
                        0.0f, 1.0f, 0.0f
                );
            }
            case DOWN -> {
                vertices = quad(
                        x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1,
                        u0, v0, u0, v1, u1, v1, u1, v0,
                        0.0f, -1.0f, 0.0f
                );
            }
            // Any face value outside these six yields no quad.
            default -> {
                return null;
            }
        }
        return new BakedQuad(vertices);
    }

    /**
     * All four vertices share the one face normal passed in; the corner order given here is kept
     * as is in the returned array.
     */
    private static BakedVertex[] quad(
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            float u1, float v1,
            float u2, float v2,
            float u3, float v3,
            float u4, float v4,
            float nx,
            float ny,
            float nz
    ) {
        return new BakedVertex[]{
                new BakedVertex(x1, y1, z1, u1, v1, nx, ny, nz),
                new BakedVertex(x2, y2, z2, u2, v2, nx, ny, nz),
                new BakedVertex(x3, y3, z3, u3, v3, nx, ny, nz),
                new BakedVertex(x4, y4, z4, u4, v4, nx, ny, nz)
        };
    }

    /**
     * A null vector becomes Float3.ZERO, so a missing pivot or translation on a bone turns into no
     * offset.
     */
    private static Float3 toBlockVec(Float3 vec) {
        if (vec == null) {
            return Float3.ZERO;
        }
        return new Float3(vec.x() * MODEL_UNIT, vec.y() * MODEL_UNIT, vec.z() * MODEL_UNIT);
    }

    private static class_238 computeBoneBounds(List<BakedCube> cubes) {
        if (cubes == null || cubes.isEmpty()) {
            return null;
        }
        BoundsAccumulator accumulator = new BoundsAccumulator();
        for (BakedCube cube : cubes) {
            class_238 bounds = cube != null ? cube.bounds() : null;
            if (bounds != null) {
                accumulator.include(bounds);
            }
        }
        return accumulator.toBox();
    }

    /**
     * Each root starts from the identity matrix, so the result is in model space, unlike the
     * per-bone and per-cube boxes.
     */
    private static class_238 computeBounds(List<BakedBone> roots) {
        if (roots == null || roots.isEmpty()) {
            return null;
        }
        BoundsAccumulator accumulator = new BoundsAccumulator();
        Matrix4f identity = new Matrix4f().identity();
        for (BakedBone bone : roots) {
            accumulateBounds(bone, identity, accumulator);
        }
        return accumulator.toBox();
    }

    private static void accumulateBounds(BakedBone bone, Matrix4f parent, BoundsAccumulator accumulator) {
        if (bone == null) {
            return;
        }
        // Copies the parent matrix so that one bone's transform never reaches its siblings; the
        // cube matrix is copied for the same reason.
        Matrix4f boneMatrix = new Matrix4f(parent);
        applyBoneTransform(boneMatrix, bone);
        for (BakedCube cube : bone.cubes()) {
            if (cube == null) {
                continue;
            }
            Matrix4f cubeMatrix = new Matrix4f(boneMatrix);
            applyCubeTransform(cubeMatrix, cube);
            accumulateCubeVertices(cubeMatrix, cube, accumulator);
        }
        for (BakedBone child : bone.children()) {
            accumulateBounds(child, boneMatrix, accumulator);
        }
    }

    /**
     * Transforms all eight cube corners; the box around the rotated corners encloses the whole
     * rotated cube.
     */
    private static void accumulateCubeVertices(Matrix4f matrix, BakedCube cube, BoundsAccumulator accumulator) {
        Float3 size = cube.size();
        if (size == null) {
            return;
        }
        float x0 = 0.0f;
        float y0 = 0.0f;
        float z0 = 0.0f;
        float x1 = size.x();
        float y1 = size.y();
        float z1 = size.z();
        float[] xs = new float[]{x0, x1};
        float[] ys = new float[]{y0, y1};
        float[] zs = new float[]{z0, z1};
        Vector3f pos = new Vector3f();
        for (float x : xs) {
            for (float y : ys) {
                for (float z : zs) {
                    pos.set(x, y, z);
                    matrix.transformPosition(pos);
                    accumulator.include(pos.x, pos.y, pos.z);
                }
            }
        }
    }

    /**
     * Same corner walk as accumulateCubeVertices, but starting from identity and applying only the
     * cube's own transform.
     */
    private static class_238 computeCubeBounds(Float3 origin, Float3 size, Float3 pivot, Float3 rotation) {
        if (origin == null || size == null) {
            return null;
        }
        Matrix4f matrix = new Matrix4f().identity();
        applyCubeTransform(matrix, origin, pivot, rotation);
        BoundsAccumulator accumulator = new BoundsAccumulator();
        float x0 = 0.0f;
        float y0 = 0.0f;
        float z0 = 0.0f;
        float x1 = size.x();
        float y1 = size.y();
        float z1 = size.z();
        float[] xs = new float[]{x0, x1};
        float[] ys = new float[]{y0, y1};
        float[] zs = new float[]{z0, z1};
        Vector3f pos = new Vector3f();
        for (float x : xs) {
            for (float y : ys) {
                for (float z : zs) {
                    pos.set(x, y, z);
                    matrix.transformPosition(pos);
                    accumulator.include(pos.x, pos.y, pos.z);
                }
            }
        }
        return accumulator.toBox();
    }

    /**
     * The matrix ends up as parent * T(pivot) * Rz * Ry * Rx * T(-pivot) * T(translation). A point
     * is therefore shifted by the translation first, then rotated about the pivot.
     */
    private static void applyBoneTransform(Matrix4f matrix, BakedBone bone) {
        if (bone == null || matrix == null) {
            return;
        }
        Float3 pivot = bone.pivot();
        Float3 rotation = bone.rotation();
        Float3 translation = bone.translation();
        if (pivot != null) {
            matrix.translate(pivot.x(), pivot.y(), pivot.z());
        }
        if (rotation != null) {
            // Each angle is scaled by π/180 (degrees to radians). X and Z are negated while Y
            // keeps its sign. Zero angles skip their rotate call.
            float rx = -rotation.x() * 0.017453292F;
            float ry = rotation.y() * 0.017453292F;
            float rz = -rotation.z() * 0.017453292F;
            if (rz != 0.0f) {
                matrix.rotateZ(rz);
            }
            if (ry != 0.0f) {
                matrix.rotateY(ry);
            }
            if (rx != 0.0f) {
                matrix.rotateX(rx);
            }
        }
        if (pivot != null) {
            matrix.translate(-pivot.x(), -pivot.y(), -pivot.z());
        }
        if (translation != null) {
            matrix.translate(translation.x(), translation.y(), translation.z());
        }
    }

    /**
     * Reads from a baked cube, whose origin is never null. It must match the field-based overload
     * below so that stored cube boxes agree with the model box.
     */
    private static void applyCubeTransform(Matrix4f matrix, BakedCube cube) {
        if (matrix == null || cube == null) {
            return;
        }
        Float3 pivot = cube.pivot();
        Float3 rotation = cube.rotation();
        if (pivot != null) {
            matrix.translate(pivot.x(), pivot.y(), pivot.z());
        }
        if (rotation != null) {
            float rx = -rotation.x() * 0.017453292F;
            float ry = rotation.y() * 0.017453292F;
            float rz = -rotation.z() * 0.017453292F;
            if (rz != 0.0f) {
                matrix.rotateZ(rz);
            }
            if (ry != 0.0f) {
                matrix.rotateY(ry);
            }
            if (rx != 0.0f) {
                matrix.rotateX(rx);
            }
        }
        if (pivot != null) {
            matrix.translate(-pivot.x(), -pivot.y(), -pivot.z());
        }
        Float3 origin = cube.origin();
        if (origin != null) {
            matrix.translate(origin.x(), origin.y(), origin.z());
        }
    }

    /**
     * Used while the BakedCube is still being built; applies the same pivot, rotation and origin
     * steps as the overload above.
     */
    private static void applyCubeTransform(Matrix4f matrix, Float3 origin, Float3 pivot, Float3 rotation) {
        if (matrix == null) {
            return;
        }
        if (pivot != null) {
            matrix.translate(pivot.x(), pivot.y(), pivot.z());
        }
        if (rotation != null) {
            float rx = -rotation.x() * 0.017453292F;
            float ry = rotation.y() * 0.017453292F;
            float rz = -rotation.z() * 0.017453292F;
            if (rz != 0.0f) {
                matrix.rotateZ(rz);
            }
            if (ry != 0.0f) {
                matrix.rotateY(ry);
            }
            if (rx != 0.0f) {
                matrix.rotateX(rx);
            }
        }
        if (pivot != null) {
            matrix.translate(-pivot.x(), -pivot.y(), -pivot.z());
        }
        if (origin != null) {
            matrix.translate(origin.x(), origin.y(), origin.z());
        }
    }

    /**
     * Mutable running totals for one bake call; never shared between bakes.
     */
    private static final class BakeCounts {
        private int cubeCount;
        private int quadCount;
    }

    /**
     * Running min/max box that ignores NaN and infinite points; the hasValues flag tells an empty
     * accumulator apart from a real box.
     */
    private static final class BoundsAccumulator {
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;
        private boolean hasValues;

        void include(float x, float y, float z) {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                return;
            }
            // The first finite point sets both min and max, so a single point gives a box of zero
            // size.
            if (!hasValues) {
                hasValues = true;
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

        void include(class_238 box) {
            if (box == null) {
                return;
            }
            // Feeds in two opposite corners of the box; the box around those two points is the box
            // itself.
            include((float) box.field_1323, (float) box.field_1322, (float) box.field_1321);
            include((float) box.field_1320, (float) box.field_1325, (float) box.field_1324);
        }

        /**
         * Returns null when no finite point was ever included.
         */
        class_238 toBox() {
            if (!hasValues) {
                return null;
            }
            return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    public static final class BakedBone {
        private final String name;
        private final String parentName;
        private final Float3 pivot;
        private final Float3 rotation;
        private final Float3 translation;
        private final List<BakedCube> cubes;
        private final List<BakedBone> children;
        private final class_238 bounds;

        private BakedBone(
                String name,
                String parentName,
                Float3 pivot,
                Float3 rotation,
                Float3 translation,
                List<BakedCube> cubes,
                List<BakedBone> children,
                class_238 bounds
        ) {
            this.name = name != null ? name : "";
            // A blank parent name is stored as null, so callers only need to test for null.
            this.parentName = parentName != null && !parentName.isBlank() ? parentName : null;
            this.pivot = pivot != null ? pivot : Float3.ZERO;
            this.rotation = rotation != null ? rotation : Float3.ZERO;
            this.translation = translation != null ? translation : Float3.ZERO;
            // List.copyOf rejects null elements; the baking loops drop nulls before building these
            // lists.
            this.cubes = cubes != null ? List.copyOf(cubes) : List.of();
            this.children = children != null ? List.copyOf(children) : List.of();
            this.bounds = bounds;
        }

        public String name() {
            return name;
        }

        public String parentName() {
            return parentName;
        }

        public Float3 pivot() {
            return pivot;
        }

        public Float3 rotation() {
            return rotation;
        }

        public Float3 translation() {
            return translation;
        }

        public List<BakedCube> cubes() {
            return cubes;
        }

        public List<BakedBone> children() {
            return children;
        }

        public class_238 bounds() {
            return bounds;
        }
    }

    public static final class BakedCube {
        private final Float3 origin;
        private final Float3 size;
        private final Float3 pivot;
        private final Float3 rotation;
        private final BakedQuad[] quads;
        private final class_238 bounds;

        private BakedCube(Float3 origin, Float3 size, Float3 pivot, Float3 rotation, BakedQuad[] quads, class_238 bounds) {
            this.origin = origin != null ? origin : Float3.ZERO;
            this.size = size != null ? size : Float3.ZERO;
            this.pivot = pivot;
            this.rotation = rotation;
            // The quads array is stored and returned as is, without a copy.
            this.quads = quads != null ? quads : new BakedQuad[0];
            this.bounds = bounds;
        }

        public Float3 origin() {
            return origin;
        }

        public Float3 size() {
            return size;
        }

        public Float3 pivot() {
            return pivot;
        }

        public Float3 rotation() {
            return rotation;
        }

        public BakedQuad[] quads() {
            return quads;
        }

        public class_238 bounds() {
            return bounds;
        }
    }

    /**
     * Always holds the four vertices built by quad, in the order that quad received them.
     */
    public record BakedQuad(BakedVertex[] vertices) {
    }

    /**
     * Position in block units, local to the cube; u and v are normalized by the texture size; nx,
     * ny and nz form the unit face normal.
     */
    public record BakedVertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
    }
}
