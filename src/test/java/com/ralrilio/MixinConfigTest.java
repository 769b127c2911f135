package com.ralrilio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixins;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The mixin config as the stand-in loader hands it to Mixin, against the built mixin classes and the stand-in
 * game: each mixin listed once, and each applied by Mixin to its Minecraft targets when they load.
 */
class MixinConfigTest {
    @Test
    void everyMixinIsListedOnceAndAppliedToItsTargets() throws Exception {
        JsonObject config;
        try (Reader reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream("ralrilio.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        List<String> listed = new ArrayList<>();
        for (String side : new String[]{"mixins", "client", "server"}) {
            if (config.has(side)) {
                for (JsonElement entry : config.getAsJsonArray(side)) {
                    listed.add(pkg + "." + entry.getAsString());
                }
            }
        }
        assertEquals(listed.size(), new TreeSet<>(listed).size(), "a mixin is listed twice: " + listed);

        // Read as files: a mixin class may not be loaded.
        Path root = Path.of(ClassLoader.getSystemResource(pkg.replace('.', '/') + "/CameraAccessor.class").toURI()).getParent();
        TreeSet<String> built = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.map(file -> root.relativize(file).toString())
                    .filter(name -> name.endsWith(".class") && !name.contains("$"))
                    .forEach(name -> built.add(pkg + "." + name.substring(0, name.length() - 6).replace('/', '.').replace('\\', '.')));
        }
        List<String> problems = new ArrayList<>();
        built.stream().filter(name -> !listed.contains(name)).forEach(name -> problems.add(name + " is not listed"));
        listed.stream().filter(name -> !built.contains(name)).forEach(name -> problems.add(name + " is listed but not built"));
        // Each target loads with its mixins applied (a mixin that fails to apply stops the game); Mixin records
        // each mixin applied on its own class info.
        for (String name : built) {
            List<String> targets = minecraftTargets(read(name.replace('.', '/')));
            for (String target : targets) {
                Class.forName(target, true, ClassLoader.getSystemClassLoader());
            }
            if (!targets.isEmpty() && Mixins.getMixinsForClass(name.replace('.', '/')).isEmpty()) {
                problems.add(name + " is not applied to " + targets);
            }
        }
        assertEquals(List.of(), problems);
    }

    /** The mixin's targets in the game (an optional mod's targets are absent: the stand-in host runs no such mod). */
    private static List<String> minecraftTargets(ClassNode mixin) {
        List<String> targets = new ArrayList<>();
        List<AnnotationNode> annotations = mixin.invisibleAnnotations != null ? mixin.invisibleAnnotations : List.of();
        for (AnnotationNode node : annotations) {
            for (int i = 0; node.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && i < node.values.size(); i += 2) {
                if (!(node.values.get(i + 1) instanceof List<?> values)) {
                    continue; // remap, priority
                }
                for (Object target : values) {
                    String name = target instanceof Type type ? type.getClassName() : target.toString().replace('/', '.');
                    if (name.startsWith("net.minecraft.")) {
                        targets.add(name);
                    }
                }
            }
        }
        return targets;
    }

    private static ClassNode read(String internalName) throws IOException {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(internalName + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }
}
