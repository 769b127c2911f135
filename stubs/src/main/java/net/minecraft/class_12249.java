// Stand-in for Minecraft's RenderLayers (class_12249, 1.21.11): the factories for the render layers
// entities, items and effects draw with. Each factory hands out one shared layer per distinct
// argument set, as Minecraft's memoized factories do; a layer carries only the name of the factory
// that made it and its texture.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_12249 {
    private static final Map<String, class_1921> LAYERS = new ConcurrentHashMap<>();

    private class_12249() {
    }

    private static class_1921 layer(String name, class_2960 texture) {
        String key = texture == null ? name : name + "|" + texture;
        return LAYERS.computeIfAbsent(key, ignored -> {
            class_12247.class_12248 setup = class_12247.method_75927(null);
            if (texture != null) {
                setup.method_75934("Sampler0", texture);
            }
            return class_1921.method_75940(name, setup.method_75938());
        });
    }

    public static class_1921 method_75969(class_2960 texture, boolean outline) {
        return layer("method_75969" + (outline ? "_outline" : ""), texture);
    }

    public static class_1921 method_75980(class_2960 texture, boolean outline) {
        return layer("method_75980" + (outline ? "_outline" : ""), texture);
    }

    public static class_1921 method_75982(class_2960 texture) {
        return layer("method_75982", texture);
    }

    public static class_1921 method_76000(class_2960 texture) {
        return layer("method_76000", texture);
    }

    public static class_1921 method_75972() {
        return layer("method_75972", null);
    }

    public static class_1921 method_75989() {
        return layer("method_75989", null);
    }

    public static class_1921 method_75993() {
        return layer("method_75993", null);
    }

    public static class_1921 method_75995() {
        return layer("method_75995", null);
    }

    public static class_1921 method_75997() {
        return layer("method_75997", null);
    }

    public static class_1921 method_76003() {
        return layer("method_76003", null);
    }

    public static class_1921 method_76668() {
        return layer("method_76668", null);
    }

    public static class_1921 method_76016(class_2960 texture) {
        return layer("method_76016", texture);
    }
}
