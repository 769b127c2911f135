// Stand-in for Minecraft's RenderSetup (class_12247): the pipeline and named textures a render layer
// draws with, made with a builder. Vanilla layers from class_12249 are not tied to a modelled
// pipeline, so their setup's pipeline may be null.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_12247 {
    final RenderPipeline field_63986;
    final Map<String, class_2960> field_63987;
    final boolean field_63994;

    private class_12247(RenderPipeline pipeline, Map<String, class_2960> textures, boolean translucent) {
        this.field_63986 = pipeline;
        this.field_63987 = Map.copyOf(textures);
        this.field_63994 = translucent;
    }

    public static class_12248 method_75927(RenderPipeline pipeline) {
        return new class_12248(pipeline);
    }

    @Override
    public String toString() {
        return "RenderSetup[pipeline=" + field_63986 + ", textures=" + field_63987 + (field_63994 ? ", translucent" : "") + "]";
    }

    // Stand-in for RenderSetup.Builder (class_12247$class_12248).
    public static class class_12248 {
        private final RenderPipeline field_63997;
        private final Map<String, class_2960> field_64007 = new LinkedHashMap<>();
        private boolean field_64004;

        class_12248(RenderPipeline pipeline) {
            this.field_63997 = pipeline;
        }

        public class_12248 method_75934(String name, class_2960 id) {
            field_64007.put(name, id);
            return this;
        }

        public class_12248 method_75937() {
            field_64004 = true;
            return this;
        }

        public class_12247 method_75938() {
            return new class_12247(field_63997, field_64007, field_64004);
        }
    }
}
