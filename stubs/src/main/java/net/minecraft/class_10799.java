// Stand-in for Minecraft's RenderPipelines (class_10799): the built-in render pipelines, here only
// by their location names.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_10799 {
    public static final RenderPipeline field_56883 = RenderPipeline.builder()
            .withLocation(class_2960.method_60656("pipeline/gui_textured")).build();
    public static final RenderPipeline field_56887 = RenderPipeline.builder()
            .withLocation(class_2960.method_60656("pipeline/gui_textured_premultiplied_alpha")).build();
    public static final RenderPipeline field_59968 = RenderPipeline.builder()
            .withLocation(class_2960.method_60656("pipeline/gui_textured_premultiplied_alpha")).build();

    private class_10799() {
    }
}
