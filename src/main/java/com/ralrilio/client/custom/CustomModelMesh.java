package com.ralrilio.client.custom;

import com.ralrilio.data.Float3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds baked quads for every cube and mesh element of one model, looked up by the element object
 * itself; bake builds the whole instance at once and afterwards it is only read through getQuads
 * and getQuadCount.
 */
public final class CustomModelMesh {
    /**
     * Shared zero-length array returned for null input, unknown keys and elements that produced
     * nothing, so callers get an empty array and never null.
     */
    private static final BakedQuad[] EMPTY_QUADS = new BakedQuad[0];

    /**
     * bake passes IdentityHashMap instances here, so lookups match by reference: only the exact
     * cube object that was baked finds its quads, and an equal but distinct object gets
     * EMPTY_QUADS.
     */
    private final Map<CustomModelDefinition.CustomCube, BakedQuad[]> cubeQuads;
    private final Map<CustomModelDefinition.CustomMeshElement, BakedQuad[]> meshQuads;
    /**
     * Running total of quad array lengths added while baking, summed over bone cubes, node cubes
     * and node meshes.
     */
    private final int quadCount;

    private CustomModelMesh(Map<CustomModelDefinition.CustomCube, BakedQuad[]> cubeQuads,
                            Map<CustomModelDefinition.CustomMeshElement, BakedQuad[]> meshQuads,
                            int quadCount) {
        // A null map becomes an empty immutable map, so the getters can call getOrDefault without
        // a null check.
        this.cubeQuads = cubeQuads != null ? cubeQuads : Map.of();
        this.meshQuads = meshQuads != null ? meshQuads : Map.of();
        this.quadCount = quadCount;
    }

    /**
     * Returns null for a null model. Bones are walked before nodes; the node pass skips any cube
     * or mesh already in its map, so an element reached from a bone and from several nodes is
     * baked and counted once there.
     */
    public static CustomModelMesh bake(CustomModelDefinition model) {
        if (model == null) {
            return null;
        }

        // Identity maps keep two distinct elements apart even if they compare equal, so each gets
        // its own quads.
        IdentityHashMap<CustomModelDefinition.CustomCube, BakedQuad[]> quadMap = new IdentityHashMap<>();
        IdentityHashMap<CustomModelDefinition.CustomMeshElement, BakedQuad[]> meshMap = new IdentityHashMap<>();
        int totalQuads = 0;
        for (String boneId : model.getBoneIds()) {
            // An id whose bone lookup comes back empty is skipped rather than failing the whole
            // bake.
            CustomModelDefinition.CustomBone bone = model.getBone(boneId).orElse(null);
            if (bone == null) {
                continue;
            }
            for (CustomModelDefinition.CustomCube cube : bone.getCubes()) {
                if (cube == null) {
                    continue;
                }
                BakedQuad[] quads = bakeCube(cube, model);
                quadMap.put(cube, quads);
                totalQuads += quads.length;
            }
        }

        for (CustomModelDefinition.CustomNode node : model.getNodes().values()) {
            if (node == null) {
                continue;
            }
            for (CustomModelDefinition.CustomCube cube : node.getCubes()) {
                // The containsKey check is what stops a cube already baked through a bone or an
                // earlier node from being baked again and counted twice.
                if (cube != null && !quadMap.containsKey(cube)) {
                    BakedQuad[] quads = bakeCube(cube, model);
                    quadMap.put(cube, quads);
                    totalQuads += quads.length;
                }
            }
            // Mesh elements are reached only through nodes, never through bones.
            for (CustomModelDefinition.CustomMeshElement mesh : node.getMeshes()) {
                if (mesh != null && !meshMap.containsKey(mesh)) {
                    BakedQuad[] quads = bakeMesh(mesh, model);
                    meshMap.put(mesh, quads);
                    totalQuads += quads.length;
                }
            }
        }

        return new CustomModelMesh(quadMap, meshMap, totalQuads);
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes what later calls
     * return.
     */
    public BakedQuad[] getQuads(CustomModelDefinition.CustomCube cube) {
        if (cube == null) {
            return EMPTY_QUADS;
        }
        return cubeQuads.getOrDefault(cube, EMPTY_QUADS);
    }

    public BakedQuad[] getQuads(CustomModelDefinition.CustomMeshElement mesh) {
        if (mesh == null) {
            return EMPTY_QUADS;
        }
        return meshQuads.getOrDefault(mesh, EMPTY_QUADS);
    }

    public int getQuadCount() {
        return quadCount;
    }

    /**
     * Runs in two passes. The first triangulates each face, drops degenerate triangles and, in
     * smooth mode, sums raw normals per vertex key. The second needs those sums complete before
     * any vertex is built, then resolves one normal per corner and scales UVs by the texture size.
     * Faces with fewer than three vertices are skipped.
     */
    private static BakedQuad[] bakeMesh(CustomModelDefinition.CustomMeshElement mesh, CustomModelDefinition model) {
        if (mesh == null || model == null || mesh.getFaces().isEmpty()) {
            return EMPTY_QUADS;
        }

        List<PendingTriangle> triangles = new ArrayList<>();
        Map<String, Float3> smoothNormalSums = new HashMap<>();
        for (CustomModelDefinition.CustomMeshFace face : mesh.getFaces()) {
            if (face == null || face.vertices().size() < 3) {
                continue;
            }

            for (int[] triangle : triangulate(face.vertices())) {
                CustomModelDefinition.CustomMeshVertex a = face.vertices().get(triangle[0]);
                CustomModelDefinition.CustomMeshVertex b = face.vertices().get(triangle[1]);
                CustomModelDefinition.CustomMeshVertex c = face.vertices().get(triangle[2]);
                // The cross product of the two edges has a length of twice the triangle's area and
                // is kept unnormalized, so larger triangles weigh more in smooth sums; e.g.
                // a=(0,0,0), b=(1,0,0), c=(0,1,0) gives (0,0,1).
                Float3 rawNormal = cross(subtract(b.position(), a.position()), subtract(c.position(), a.position()));
                // Skip degenerate (zero-area) triangles
                if (lengthSquared(rawNormal) <= 0.000000000001F) {
                    continue;
                }

                triangles.add(new PendingTriangle(a, b, c, face.textureKey(), rawNormal));
                if (mesh.isSmoothShading()) {
                    // Corners that share a key share one sum, which blends normals across faces;
                    // corners at the same position with different keys stay separate.
                    accumulate(smoothNormalSums, a.key(), rawNormal);
                    accumulate(smoothNormalSums, b.key(), rawNormal);
                    accumulate(smoothNormalSums, c.key(), rawNormal);
                }
            }
        }

        if (triangles.isEmpty()) {
            return EMPTY_QUADS;
        }

        List<BakedQuad> quads = new ArrayList<>(triangles.size());
        for (PendingTriangle triangle : triangles) {
            String textureKey = triangle.textureKey();
            // Texture size is looked up per triangle because each face may name its own texture
            // key.
            int textureWidth = model.getTextureWidth(textureKey);
            int textureHeight = model.getTextureHeight(textureKey);
            BakedVertex a = bakeMeshVertex(triangle.a(), resolveNormal(mesh, smoothNormalSums, triangle.a().key(), triangle.normal()), textureWidth, textureHeight);
            BakedVertex b = bakeMeshVertex(triangle.b(), resolveNormal(mesh, smoothNormalSums, triangle.b().key(), triangle.normal()), textureWidth, textureHeight);
            BakedVertex c = bakeMeshVertex(triangle.c(), resolveNormal(mesh, smoothNormalSums, triangle.c().key(), triangle.normal()), textureWidth, textureHeight);
            // Triangle emitted as a quad with the last vertex repeated
            quads.add(new BakedQuad(new BakedVertex[] {a, b, c, c}, textureKey));
        }

        return quads.toArray(new BakedQuad[0]);
    }

    /**
     * UVs arrive in texture pixels and are divided by the texture size, e.g. u=8 on a 16-wide
     * texture gives 0.5; a size of zero or less yields 0 instead of dividing by zero.
     */
    private static BakedVertex bakeMeshVertex(CustomModelDefinition.CustomMeshVertex vertex, Float3 normal, int width, int height) {
        Float3 position = vertex.position();
        float u = width > 0 ? vertex.u() / width : 0.0F;
        float v = height > 0 ? vertex.v() / height : 0.0F;
        return new BakedVertex(position.x(), position.y(), position.z(), u, v, normal.x(), normal.y(), normal.z());
    }

    /**
     * Smooth mode takes the summed normal for the key and falls back to the triangle's own normal
     * if the key has no sum; flat mode uses the triangle normal. normalize returns Float3.ZERO if
     * opposing normals cancel out.
     */
    private static Float3 resolveNormal(CustomModelDefinition.CustomMeshElement mesh,
                                         Map<String, Float3> smoothNormalSums,
                                         String vertexKey,
                                         Float3 faceNormal) {
        Float3 source = mesh.isSmoothShading() ? smoothNormalSums.get(vertexKey) : faceNormal;
        return normalize(source != null ? source : faceNormal);
    }

    /**
     * The first value for a key is stored as is; later ones are added component-wise into a new
     * Float3.
     */
    private static void accumulate(Map<String, Float3> sums, String key, Float3 value) {
        Float3 current = sums.get(key);
        sums.put(key, current == null
                ? value
                : new Float3(current.x() + value.x(), current.y() + value.y(), current.z() + value.z()));
    }

    // Ear-clipping triangulation in the polygon's dominant plane; falls back to a fan if clipping fails
    static List<int[]> triangulate(List<CustomModelDefinition.CustomMeshVertex> vertices) {
        // Fewer than three vertices give no triangles, and exactly three give the single triangle
        // with no projection work.
        if (vertices == null || vertices.size() < 3) {
            return List.of();
        }
        if (vertices.size() == 3) {
            return List.of(new int[] {0, 1, 2});
        }

        // Dropping the largest component of the Newell normal projects onto the coordinate plane
        // most nearly parallel to the polygon, which distorts it least.
        Float3 polygonNormal = newellNormal(vertices);
        int dropAxis = dominantAxis(polygonNormal);
        List<Integer> remaining = new ArrayList<>(vertices.size());
        for (int i = 0; i < vertices.size(); i++) {
            remaining.add(i);
        }
        float area = signedArea(vertices, remaining, dropAxis);
        // The sign of the projected area gives the winding; multiplying the later tests by it lets
        // one code path handle both windings. Zero area is treated as positive.
        float orientation = area >= 0.0F ? 1.0F : -1.0F;
        List<int[]> result = new ArrayList<>(vertices.size() - 2);

        // Caps the outer loop at n squared passes; each successful pass removes one vertex, so n-3
        // passes are enough when clipping works.
        int guard = vertices.size() * vertices.size();
        while (remaining.size() > 3 && guard-- > 0) {
            boolean clipped = false;
            for (int i = 0; i < remaining.size(); i++) {
                // Adding remaining.size() before subtracting keeps the index non-negative when i
                // is 0, so the first vertex wraps to the last.
                int previous = remaining.get((i + remaining.size() - 1) % remaining.size());
                int current = remaining.get(i);
                int next = remaining.get((i + 1) % remaining.size());

                if (!isConvex(vertices, previous, current, next, dropAxis, orientation)) {
                    continue;
                }
                // An ear with another remaining vertex inside it or on its edges would overlap the
                // rest of the polygon, so it is not clipped.
                if (containsOtherVertex(vertices, remaining, previous, current, next, dropAxis, orientation)) {
                    continue;
                }

                result.add(new int[] {previous, current, next});
                // The ear tip is removed and the scan restarts from the front of the shortened
                // list.
                remaining.remove(i);
                clipped = true;
                break;
            }
            // A full pass with no ear ends clipping; the count check below then decides whether to
            // use the fan.
            if (!clipped) {
                break;
            }
        }

        if (remaining.size() == 3) {
            result.add(new int[] {remaining.get(0), remaining.get(1), remaining.get(2)});
        }
        // A polygon of n vertices must give n-2 triangles; any other count discards the clipped
        // result and fans from vertex 0, e.g. five vertices give {0,1,2}, {0,2,3}, {0,3,4}.
        if (result.size() != vertices.size() - 2) {
            result.clear();
            for (int i = 1; i + 1 < vertices.size(); i++) {
                result.add(new int[] {0, i, i + 1});
            }
        }
        return result;
    }

    /**
     * Newell's method: each edge adds to all three components, giving a normal whose length is
     * twice the polygon's area even for slightly non-planar input. The square (0,0,0), (1,0,0),
     * (1,1,0), (0,1,0) gives (0,0,2).
     */
    private static Float3 newellNormal(List<CustomModelDefinition.CustomMeshVertex> vertices) {
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;
        for (int i = 0; i < vertices.size(); i++) {
            Float3 current = vertices.get(i).position();
            Float3 next = vertices.get((i + 1) % vertices.size()).position();
            x += (current.y() - next.y()) * (current.z() + next.z());
            y += (current.z() - next.z()) * (current.x() + next.x());
            z += (current.x() - next.x()) * (current.y() + next.y());
        }
        return new Float3(x, y, z);
    }

    /**
     * Returns 0, 1 or 2 for the x, y or z axis; ties favour x, then y.
     */
    private static int dominantAxis(Float3 normal) {
        float x = Math.abs(normal.x());
        float y = Math.abs(normal.y());
        float z = Math.abs(normal.z());
        if (x >= y && x >= z) {
            return 0;
        }
        return y >= z ? 1 : 2;
    }

    /**
     * Shoelace formula over the projected corners; positive for counterclockwise in the projected
     * plane, e.g. the unit square above gives 1.
     */
    private static float signedArea(List<CustomModelDefinition.CustomMeshVertex> vertices, List<Integer> indices, int dropAxis) {
        float area = 0.0F;
        for (int i = 0; i < indices.size(); i++) {
            float[] a = project(vertices.get(indices.get(i)).position(), dropAxis);
            float[] b = project(vertices.get(indices.get((i + 1) % indices.size())).position(), dropAxis);
            area += a[0] * b[1] - b[0] * a[1];
        }
        return area * 0.5F;
    }

    /**
     * The tip b is convex when the turn a to b to c has the polygon's winding; the small positive
     * threshold also rejects collinear triples.
     */
    private static boolean isConvex(List<CustomModelDefinition.CustomMeshVertex> vertices,
                                    int a,
                                    int b,
                                    int c,
                                    int dropAxis,
                                    float orientation) {
        float[] pa = project(vertices.get(a).position(), dropAxis);
        float[] pb = project(vertices.get(b).position(), dropAxis);
        float[] pc = project(vertices.get(c).position(), dropAxis);
        return cross2(pa, pb, pc) * orientation > 0.0000001F;
    }

    /**
     * A candidate lies inside when it is on the inner side of all three edges. The negative
     * tolerance counts points on an edge as inside too. Candidates are skipped by index, so a
     * different index at a corner's position still counts.
     */
    private static boolean containsOtherVertex(List<CustomModelDefinition.CustomMeshVertex> vertices,
                                               List<Integer> remaining,
                                               int a,
                                               int b,
                                               int c,
                                               int dropAxis,
                                               float orientation) {
        float[] pa = project(vertices.get(a).position(), dropAxis);
        float[] pb = project(vertices.get(b).position(), dropAxis);
        float[] pc = project(vertices.get(c).position(), dropAxis);

        for (int candidate : remaining) {
            if (candidate == a || candidate == b || candidate == c) {
                continue;
            }
            float[] point = project(vertices.get(candidate).position(), dropAxis);
            float ab = cross2(pa, pb, point) * orientation;
            float bc = cross2(pb, pc, point) * orientation;
            float ca = cross2(pc, pa, point) * orientation;
            if (ab >= -0.0000001F && bc >= -0.0000001F && ca >= -0.0000001F) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the given axis: 0 keeps (y,z), 1 keeps (x,z), any other value keeps (x,y).
     */
    private static float[] project(Float3 point, int dropAxis) {
        return switch (dropAxis) {
            case 0 -> new float[] {point.y(), point.z()};
            case 1 -> new float[] {point.x(), point.z()};
            default -> new float[] {point.x(), point.y()};
        };
    }

    /**
     * Z component of (b-a) cross (c-a) in 2D: positive for a counterclockwise turn, zero for
     * collinear points.
     */
    private static float cross2(float[] a, float[] b, float[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    private static Float3 subtract(Float3 a, Float3 b) {
        return new Float3(a.x() - b.x(), a.y() - b.y(), a.z() - b.z());
    }

    private static Float3 cross(Float3 a, Float3 b) {
        return new Float3(
                a.y() * b.z() - a.z() * b.y(),
                a.z() * b.x() - a.x() * b.z(),
                a.x() * b.y() - a.y() * b.x()
        );
    }

    private static float lengthSquared(Float3 value) {
        return value.x() * value.x() + value.y() * value.y() + value.z() * value.z();
    }

    /**
     * Lengths at or below the tolerance return Float3.ZERO rather than dividing by a near-zero
     * value.
     */
    private static Float3 normalize(Float3 value) {
        float length = (float) Math.sqrt(lengthSquared(value));
        if (length <= 0.0000001F) {
            return Float3.ZERO;
        }
        return new Float3(value.x() / length, value.y() / length, value.z() / length);
    }

    /**
     * Builds faces in cube-local space from the origin to the scaled size; cube position is not
     * applied here. Only an all-zero size is rejected, so a flat cube with one zero side still
     * bakes.
     */
    private static BakedQuad[] bakeCube(CustomModelDefinition.CustomCube cube, CustomModelDefinition model) {
        if (cube == null) {
            return EMPTY_QUADS;
        }

        Float3 sizeRaw = cube.getSize();
        if (sizeRaw == null) {
            return EMPTY_QUADS;
        }

        // Model units are 1/16 of a block
        float sx = sizeRaw.x() * 0.0625F;
        float sy = sizeRaw.y() * 0.0625F;
        float sz = sizeRaw.z() * 0.0625F;
        if (sx == 0.0F && sy == 0.0F && sz == 0.0F) {
            return EMPTY_QUADS;
        }

        List<BakedQuad> quads = new ArrayList<>();
        // Faces are tried in Face declaration order, and any face without a UV entry is left out.
        for (CustomModelDefinition.Face face : CustomModelDefinition.Face.values()) {
            CustomModelDefinition.FaceUv uv = cube.getUvByFace().get(face);
            if (uv == null) {
                continue;
            }
            // The texture size comes from this face's own texture key, so faces of one cube may
            // use different textures.
            BakedQuad quad = bakeFace(face, sx, sy, sz, uv, model.getTextureWidth(uv.textureKey()), model.getTextureHeight(uv.textureKey()), cube.isMirror());
            if (quad != null) {
                quads.add(quad);
            }
        }
        if (quads.isEmpty()) {
            return EMPTY_QUADS;
        }
        return quads.toArray(new BakedQuad[0]);
    }

    private static BakedQuad bakeFace(CustomModelDefinition.Face face,
                                      float sx,
                                      float sy,
                                      float sz,
                                      CustomModelDefinition.FaceUv uv,
                                      int textureWidth,
                                      int textureHeight,
                                      boolean mirror) {
        if (face == null || uv == null) {
            return null;
        }

        UvCorner[] uvCorners = uvCorners(uv, textureWidth, textureHeight, mirror);
        BakedVertex[] vertices = verticesForQuad(face, mirror, sx, sy, sz, uvCorners);

        float normalX = normalX(face);
        float normalY = normalY(face);
        float normalZ = normalZ(face);
        // Mirroring swaps the WEST and EAST geometry in verticesForQuad, so the x normal is
        // negated to match the side the quad actually ends up on.
        if (mirror) {
            normalX = -normalX;
        }

        return new BakedQuad(new BakedVertex[] {
                withNormal(vertices[0], normalX, normalY, normalZ),
                withNormal(vertices[1], normalX, normalY, normalZ),
                withNormal(vertices[2], normalX, normalY, normalZ),
                withNormal(vertices[3], normalX, normalY, normalZ)
        }, uv.textureKey());
    }

    /**
     * Unless mirrored, the u range is reversed, e.g. u=0, uSize=4 on a 16-wide texture gives
     * uStart 0.25 and uEnd 0; mirrored, they stay 0 and 0.25.
     */
    private static UvCorner[] uvCorners(CustomModelDefinition.FaceUv uv, int textureWidth, int textureHeight, boolean mirror) {
        float uStart = textureWidth > 0 ? uv.u() / (float) textureWidth : 0.0F;
        float vStart = textureHeight > 0 ? uv.v() / (float) textureHeight : 0.0F;
        float uEnd = textureWidth > 0 ? (uv.u() + uv.uSize()) / (float) textureWidth : 0.0F;
        float vEnd = textureHeight > 0 ? (uv.v() + uv.vSize()) / (float) textureHeight : 0.0F;

        if (!mirror) {
            float tmp = uEnd;
            uEnd = uStart;
            uStart = tmp;
        }

        UvCorner[] corners = new UvCorner[] {
                new UvCorner(uStart, vStart),
                new UvCorner(uEnd, vStart),
                new UvCorner(uEnd, vEnd),
                new UvCorner(uStart, vEnd)
        };

        // floorMod keeps negative angles valid: -90 becomes 270, giving 3 steps. Angles that are
        // not multiples of 90 round down, so 100 gives 1 step.
        int steps = Math.floorMod(uv.rotation(), 360) / 90;
        if (steps == 0) {
            return corners;
        }

        UvCorner[] rotated = new UvCorner[4];
        for (int i = 0; i < rotated.length; i++) {
            // Vertex i takes corner i+steps, wrapped by the mask; with steps=1 vertex 0 gets
            // corner 1 and vertex 3 gets corner 0.
            rotated[i] = corners[(i + steps) & 3];
        }
        return rotated;
    }

    /**
     * Each case lists the corners in the order the UV corners are indexed, and side faces list
     * their top edge first. Under mirror the WEST and EAST textures land on the opposite x planes.
     */
    private static BakedVertex[] verticesForQuad(CustomModelDefinition.Face face,
                                                 boolean mirror,
                                                 float sx,
                                                 float sy,
                                                 float sz,
                                                 UvCorner[] uv) {
        CustomModelDefinition.Face geometryFace = mirror ? mirroredBoxUvFace(face) : face;
        return switch (geometryFace) {
            case WEST -> vertices(
                    0.0F, sy, sz, uv[0].u(), uv[0].v(),
                    0.0F, sy, 0.0F, uv[1].u(), uv[1].v(),
                    0.0F, 0.0F, 0.0F, uv[2].u(), uv[2].v(),
                    0.0F, 0.0F, sz, uv[3].u(), uv[3].v()
            );
            case EAST -> vertices(
                    sx, sy, 0.0F, uv[0].u(), uv[0].v(),
                    sx, sy, sz, uv[1].u(), uv[1].v(),
                    sx, 0.0F, sz, uv[2].u(), uv[2].v(),
                    sx, 0.0F, 0.0F, uv[3].u(), uv[3].v()
            );
            case NORTH -> vertices(
                    0.0F, sy, 0.0F, uv[0].u(), uv[0].v(),
                    sx, sy, 0.0F, uv[1].u(), uv[1].v(),
                    sx, 0.0F, 0.0F, uv[2].u(), uv[2].v(),
                    0.0F, 0.0F, 0.0F, uv[3].u(), uv[3].v()
            );
            case SOUTH -> vertices(
                    sx, sy, sz, uv[0].u(), uv[0].v(),
                    0.0F, sy, sz, uv[1].u(), uv[1].v(),
                    0.0F, 0.0F, sz, uv[2].u(), uv[2].v(),
                    sx, 0.0F, sz, uv[3].u(), uv[3].v()
            );
            case UP -> vertices(
                    0.0F, sy, sz, uv[0].u(), uv[0].v(),
                    sx, sy, sz, uv[1].u(), uv[1].v(),
                    sx, sy, 0.0F, uv[2].u(), uv[2].v(),
                    0.0F, sy, 0.0F, uv[3].u(), uv[3].v()
            );
            case DOWN -> vertices(
                    0.0F, 0.0F, 0.0F, uv[0].u(), uv[0].v(),
                    sx, 0.0F, 0.0F, uv[1].u(), uv[1].v(),
                    sx, 0.0F, sz, uv[2].u(), uv[2].v(),
                    0.0F, 0.0F, sz, uv[3].u(), uv[3].v()
            );
        };
    }

    /**
     * Normals start at zero and are filled in later by withNormal in bakeFace.
     */
    private static BakedVertex[] vertices(float x1, float y1, float z1, float u1, float v1,
                                          float x2, float y2, float z2, float u2, float v2,
                                          float x3, float y3, float z3, float u3, float v3,
                                          float x4, float y4, float z4, float u4, float v4) {
        return new BakedVertex[] {
                new BakedVertex(x1, y1, z1, u1, v1, 0.0F, 0.0F, 0.0F),
                new BakedVertex(x2, y2, z2, u2, v2, 0.0F, 0.0F, 0.0F),
                new BakedVertex(x3, y3, z3, u3, v3, 0.0F, 0.0F, 0.0F),
                new BakedVertex(x4, y4, z4, u4, v4, 0.0F, 0.0F, 0.0F)
        };
    }

    /**
     * Records are immutable, so setting a normal means building a new vertex.
     */
    private static BakedVertex withNormal(BakedVertex vertex, float nx, float ny, float nz) {
        return new BakedVertex(vertex.x(), vertex.y(), vertex.z(), vertex.u(), vertex.v(), nx, ny, nz);
    }

    private static CustomModelDefinition.Face mirroredBoxUvFace(CustomModelDefinition.Face face) {
        return switch (face) {
            case WEST -> CustomModelDefinition.Face.EAST;
            case EAST -> CustomModelDefinition.Face.WEST;
            default -> face;
        };
    }

    /**
     * Each face has exactly one nonzero axis among normalX, normalY and normalZ, with a value of
     * plus or minus one.
     */
    private static float normalX(CustomModelDefinition.Face face) {
        return switch (face) {
            case WEST -> -1.0F;
            case EAST -> 1.0F;
            default -> 0.0F;
        };
    }

    private static float normalY(CustomModelDefinition.Face face) {
        return switch (face) {
            case UP -> 1.0F;
            case DOWN -> -1.0F;
            default -> 0.0F;
        };
    }

    private static float normalZ(CustomModelDefinition.Face face) {
        return switch (face) {
            case NORTH -> -1.0F;
            case SOUTH -> 1.0F;
            default -> 0.0F;
        };
    }

    /**
     * Position in block units after the 1/16 cube scaling or raw mesh coordinates, UV scaled by
     * texture size, and a unit normal or zero.
     */
    public record BakedVertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
    }

    /**
     * Always four vertices; mesh triangles repeat their third vertex. The one-argument constructor
     * uses the "main" texture key.
     */
    public record BakedQuad(BakedVertex[] vertices, String textureKey) {
        public BakedQuad(BakedVertex[] vertices) {
            this(vertices, "main");
        }
    }

    /**
     * The normal is the raw cross product and is normalized only when vertices are resolved.
     */
    private record PendingTriangle(CustomModelDefinition.CustomMeshVertex a,
                                   CustomModelDefinition.CustomMeshVertex b,
                                   CustomModelDefinition.CustomMeshVertex c,
                                   String textureKey,
                                   Float3 normal) {
    }

    /**
     * One texture corner; uvCorners builds four in order start-start, end-start, end-end,
     * start-end.
     */
    private record UvCorner(float u, float v) {
    }
}
