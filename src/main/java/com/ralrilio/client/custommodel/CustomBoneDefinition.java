/*
 * Immutable bone node as read from a model definition, before baking scales its positions. The
 * constructor defaults a null name to empty, a blank parent name to null and missing vectors to
 * zero, and copies the cube and child lists.
 */
package com.ralrilio.client.custommodel;

import com.ralrilio.data.Float3;

import java.util.List;

public final class CustomBoneDefinition {
    private final String name;
    private final String parentName;
    private final Float3 pivot;
    private final Float3 rotation;
    private final Float3 translation;
    private final List<CustomCubeDefinition> cubes;
    private final List<CustomBoneDefinition> children;

    public CustomBoneDefinition(
            String name,
            String parentName,
            Float3 pivot,
            Float3 rotation,
            Float3 translation,
            List<CustomCubeDefinition> cubes,
            List<CustomBoneDefinition> children
    ) {
        this.name = name != null ? name : "";
        this.parentName = parentName != null && !parentName.isBlank() ? parentName : null;
        this.pivot = pivot != null ? pivot : Float3.ZERO;
        this.rotation = rotation != null ? rotation : Float3.ZERO;
        this.translation = translation != null ? translation : Float3.ZERO;
        this.cubes = cubes != null ? List.copyOf(cubes) : List.of();
        this.children = children != null ? List.copyOf(children) : List.of();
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

    public List<CustomCubeDefinition> cubes() {
        return cubes;
    }

    public List<CustomBoneDefinition> children() {
        return children;
    }

    /**
     * Returns a new bone with the same fields and only the children replaced; the receiver is left
     * unchanged. Its already-normalized values pass through the constructor again unchanged.
     */
    public CustomBoneDefinition withChildren(List<CustomBoneDefinition> nextChildren) {
        return new CustomBoneDefinition(name, parentName, pivot, rotation, translation, cubes, nextChildren);
    }
}
