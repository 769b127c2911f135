/*
 * Holds a model after loading: its source paths, texture size and id, a bone tree reachable both
 * from rootBones and by name through boneMap, precomputed cube and quad counts, and a class_238
 * bounds value. Every field is final and set once by the package-private constructor, so instances
 * are built only by code in this package. Bones hold cubes, and each cube holds quads whose
 * vertices carry eight floats each. The tree can be walked from rootBones down through each bone's
 * children.
 */
package com.ralrilio.client.custommodel;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.class_238;
import net.minecraft.class_2960;

public final class LoadedCustomModel {
    private final String id;
    private final String geometryIdentifier;
    private final Path geoPath;
    private final Path texturePath;
    private final int textureWidth;
    private final int textureHeight;
    private final class_2960 textureId;
    private final List<Bone> rootBones;
    private final Map<String, Bone> boneMap;
    private final int cubeCount;
    private final int quadCount;
    private final class_238 bounds;

    /**
     * Null bone collections become empty ones. Non-null ones are wrapped, not copied, in read-only
     * views, so callers of the getters cannot modify them.
     */
    LoadedCustomModel(String id,
                      String geometryIdentifier,
                      Path geoPath,
                      Path texturePath,
                      int textureWidth,
                      int textureHeight,
                      class_2960 textureId,
                      List<Bone> rootBones,
                      Map<String, Bone> boneMap,
                      int cubeCount,
                      int quadCount,
                      class_238 bounds) {
        this.id = id;
        this.geometryIdentifier = geometryIdentifier;
        this.geoPath = geoPath;
        this.texturePath = texturePath;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.textureId = textureId;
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

    public List<Bone> rootBones() {
        return rootBones;
    }

    public Map<String, Bone> boneMap() {
        return boneMap;
    }

    /**
     * Counts the named bones in the map, while cubeCount and quadCount are returned as the
     * constructor received them.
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
     * A model with no textureId or with zero quads is not renderable, e.g. a geometry whose cubes
     * produced no quads.
     */
    public boolean isRenderable() {
        return textureId != null && quadCount > 0;
    }

    /**
     * Unlike the outer class's collections, cubes and children are stored as passed, without a
     * read-only wrapper.
     */
    public static final class Bone {
        private final String name;
        private final String parentName;
        private final Vec3 pivot;
        private final Vec3 rotation;
        private final List<Cube> cubes;
        private final List<Bone> children;

        Bone(String name, String parentName, Vec3 pivot, Vec3 rotation, List<Cube> cubes, List<Bone> children) {
            this.name = name;
            this.parentName = parentName;
            this.pivot = pivot;
            this.rotation = rotation;
            this.cubes = cubes;
            this.children = children;
        }

        public String name() {
            return name;
        }

        public String parentName() {
            return parentName;
        }

        public Vec3 pivot() {
            return pivot;
        }

        public Vec3 rotation() {
            return rotation;
        }

        public List<Cube> cubes() {
            return cubes;
        }

        public List<Bone> children() {
            return children;
        }
    }

    public static final class Cube {
        private final Vec3 origin;
        private final Vec3 size;
        private final Vec3 pivot;
        private final Vec3 rotation;
        private final List<BakedQuad> quads;

        Cube(Vec3 origin, Vec3 size, Vec3 pivot, Vec3 rotation, List<BakedQuad> quads) {
            this.origin = origin;
            this.size = size;
            this.pivot = pivot;
            this.rotation = rotation;
            this.quads = quads;
        }

        public Vec3 origin() {
            return origin;
        }

        public Vec3 size() {
            return size;
        }

        public Vec3 pivot() {
            return pivot;
        }

        public Vec3 rotation() {
            return rotation;
        }

        public List<BakedQuad> quads() {
            return quads;
        }
    }

    /**
     * Holds its vertices in a plain array.
     */
    public record BakedQuad(BakedVertex[] vertices) {
    }

    public record BakedVertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
    }

    /**
     * This is a separate type from GeoModelParser.Vec3 with the same components, so parsed vectors
     * must be rebuilt as this type.
     */
    public record Vec3(float x, float y, float z) {
    }
}
