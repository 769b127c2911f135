// Stand-in for Minecraft's VertexFormats (class_290): the vertex formats the mod's pipelines name.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;

public final class class_290 {
    public static final VertexFormat field_1592 = new VertexFormat(List.of("Position"));
    public static final VertexFormat field_1576 = new VertexFormat(List.of("Position", "Color"));
    public static final VertexFormat field_1580 = new VertexFormat(
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));

    private class_290() {
    }
}
