// Stand-in for blaze3d's VertexFormat: the attributes one vertex carries, by name.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elementNames;

    public VertexFormat(List<String> elementNames) {
        this.elementNames = List.copyOf(elementNames);
    }

    @Override
    public String toString() {
        return "VertexFormat" + elementNames;
    }

    // Stand-in for VertexFormat.DrawMode (VertexFormat$class_5596): how vertices form primitives.
    public enum class_5596 {
        field_27379,
        field_27382
    }
}
