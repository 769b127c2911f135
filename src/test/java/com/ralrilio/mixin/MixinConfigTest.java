package com.ralrilio.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The mixin config as the stand-in loader reads it from the class path, against the built mixin classes and
 * the stand-in game: each mixin listed once, each target holding what the mixin names, and the agent's part
 * (accessor interfaces, added members) applied to the loaded target.
 */
class MixinConfigTest {
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String INJECTION = "Lorg/spongepowered/asm/mixin/injection/";
    private static final String CALLBACK = "org/spongepowered/asm/mixin/injection/callback/";

    @Test
    void everyMixinIsListedOnceAndItsTargetHoldsWhatItNames() throws Exception {
        JsonObject config;
        try (Reader reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream("ralrilio.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        List<String> listed = new ArrayList<>();
        for (String side : new String[]{"mixins", "client", "server"}) {
            if (config.has(side)) {
                for (JsonElement entry : config.getAsJsonArray(side)) {
                    listed.add(config.get("package").getAsString() + "." + entry.getAsString());
                }
            }
        }
        assertEquals(listed.size(), new TreeSet<>(listed).size(), "a mixin is listed twice: " + listed);

        Path root = Path.of(CameraAccessor.class.getResource("CameraAccessor.class").toURI()).getParent();
        TreeSet<String> built = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.map(file -> root.relativize(file).toString())
                    .filter(name -> name.endsWith(".class") && !name.contains("$"))
                    .forEach(name -> built.add("com.ralrilio.mixin." + name.substring(0, name.length() - 6).replace('/', '.').replace('\\', '.')));
        }
        List<String> problems = new ArrayList<>();
        built.stream().filter(name -> !listed.contains(name)).forEach(name -> problems.add(name + " is not listed"));
        listed.stream().filter(name -> !built.contains(name)).forEach(name -> problems.add(name + " is listed but not built"));
        for (String name : built) {
            checkMixin(read(name.replace('.', '/')), problems);
        }
        assertEquals(List.of(), problems);
    }

    private static void checkMixin(ClassNode mixin, List<String> problems) throws Exception {
        AnnotationNode annotation = annotation(all(mixin.invisibleAnnotations, mixin.visibleAnnotations), "Lorg/spongepowered/asm/mixin/Mixin;");
        List<String> targets = new ArrayList<>();
        boolean remap = true;
        for (int i = 0; i < annotation.values.size(); i += 2) {
            Object value = annotation.values.get(i + 1);
            switch ((String) annotation.values.get(i)) {
                case "value" -> ((List<?>) value).forEach(type -> targets.add(((Type) type).getInternalName()));
                case "targets" -> ((List<?>) value).forEach(target -> targets.add(((String) target).replace('.', '/')));
                case "remap" -> remap = (Boolean) value;
                default -> {
                }
            }
        }
        for (String targetName : targets) {
            ClassNode target = read(targetName);
            if (target == null) {
                // Only an optional mod's class (not remapped) may be absent: the stand-in host runs no such mod.
                if (remap || targetName.startsWith("net/minecraft/")) {
                    problems.add(mixin.name + ": no target " + targetName);
                }
                continue;
            }
            String where = mixin.name + " -> " + targetName + ": ";
            for (FieldNode field : mixin.fields) {
                if (annotation(all(field.invisibleAnnotations, field.visibleAnnotations), SHADOW) != null && !hasField(target, field.name, field.desc)) {
                    problems.add(where + "no shadowed field " + field.name + " " + field.desc);
                }
            }
            for (MethodNode method : mixin.methods) {
                checkMethod(target, method, where, problems);
            }
            checkApplied(mixin, targetName, where, problems);
        }
    }

    private static void checkMethod(ClassNode target, MethodNode method, String where, List<String> problems) {
        for (AnnotationNode node : all(method.invisibleAnnotations, method.visibleAnnotations)) {
            if (node.desc.equals(SHADOW) && !hasMethod(target, method.name, method.desc)) {
                problems.add(where + "no shadowed method " + method.name + method.desc);
            } else if (node.desc.equals(ACCESSOR)) {
                Type type = Type.getMethodType(method.desc);
                String fieldDesc = type.getArgumentTypes().length == 1 ? type.getArgumentTypes()[0].getDescriptor() : type.getReturnType().getDescriptor();
                if (!hasField(target, (String) value(node, "value"), fieldDesc)) {
                    problems.add(where + "no accessed field " + value(node, "value") + " " + fieldDesc);
                }
            } else if (node.desc.equals(INVOKER) && !hasMethod(target, (String) value(node, "value"), method.desc)) {
                problems.add(where + "no invoked method " + value(node, "value") + method.desc);
            } else if (node.desc.startsWith(INJECTION) && value(node, "method") instanceof List<?> targetMethods) {
                for (Object targetMethod : targetMethods) {
                    if (!hasInjectionTarget(target, (String) targetMethod, node.desc.equals(INJECT) ? method.desc : null)) {
                        problems.add(where + "no injected method " + targetMethod + " for " + method.name + method.desc);
                    }
                }
            }
        }
    }

    /**
     * The agent's part: the loaded target implements an accessor interface (whose static getters read), or holds a
     * mixin class's own members (with bodies).
     */
    private static void checkApplied(ClassNode mixin, String targetName, String where, List<String> problems) throws Exception {
        Class<?> target = Class.forName(targetName.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
        if ((mixin.access & Opcodes.ACC_INTERFACE) != 0) {
            Class<?> accessor = Class.forName(mixin.name.replace('/', '.'));
            if (!accessor.isAssignableFrom(target)) {
                problems.add(where + "the target does not implement the accessor");
            }
            for (MethodNode method : mixin.methods) {
                if ((method.access & Opcodes.ACC_STATIC) != 0 && method.desc.startsWith("()")
                        && annotation(all(method.invisibleAnnotations, method.visibleAnnotations), ACCESSOR) != null) {
                    try {
                        accessor.getDeclaredMethod(method.name).invoke(null);
                    } catch (InvocationTargetException e) {
                        problems.add(where + "the static accessor " + method.name + " fails: " + e.getCause());
                    }
                }
            }
            return;
        }
        List<String> declared = new ArrayList<>();
        Arrays.stream(target.getDeclaredMethods()).filter(method -> !Modifier.isAbstract(method.getModifiers()))
                .forEach(method -> declared.add(method.getName()));
        Arrays.stream(target.getDeclaredFields()).forEach(field -> declared.add(field.getName()));
        for (MethodNode method : mixin.methods) {
            boolean injector = all(method.invisibleAnnotations, method.visibleAnnotations).stream()
                    .anyMatch(node -> node.desc.equals(SHADOW) || node.desc.startsWith(INJECTION));
            if (!injector && !method.name.startsWith("<") && !declared.contains(method.name)) {
                problems.add(where + "the agent did not add " + method.name);
            }
        }
        for (FieldNode field : mixin.fields) {
            if (annotation(all(field.invisibleAnnotations, field.visibleAnnotations), SHADOW) == null && !declared.contains(field.name)) {
                problems.add(where + "the agent did not add " + field.name);
            }
        }
    }

    /**
     * "name(desc)" must match exactly; a bare name must match a method whose arguments lead an @Inject handler's
     * (a handler may also take none of them).
     */
    private static boolean hasInjectionTarget(ClassNode target, String reference, String handlerDesc) {
        int paren = reference.indexOf('(');
        if (paren >= 0) {
            return hasMethod(target, reference.substring(0, paren), reference.substring(paren));
        }
        for (MethodNode candidate : target.methods) {
            if (candidate.name.equals(reference) && (handlerDesc == null || argumentsLead(candidate.desc, handlerDesc))) {
                return true;
            }
        }
        return false;
    }

    private static boolean argumentsLead(String targetDesc, String handlerDesc) {
        Type[] targetArguments = Type.getArgumentTypes(targetDesc);
        Type[] handlerArguments = Type.getArgumentTypes(handlerDesc);
        int count = 0;
        while (count < handlerArguments.length && !handlerArguments[count].getInternalName().startsWith(CALLBACK)) {
            count++;
        }
        return count == 0 || count == targetArguments.length && Arrays.equals(targetArguments, Arrays.copyOf(handlerArguments, count));
    }

    private static boolean hasField(ClassNode target, String name, String desc) {
        return target.fields.stream().anyMatch(field -> field.name.equals(name) && field.desc.equals(desc));
    }

    private static boolean hasMethod(ClassNode target, String name, String desc) {
        return target.methods.stream().anyMatch(method -> method.name.equals(name) && method.desc.equals(desc));
    }

    private static Object value(AnnotationNode node, String key) {
        for (int i = 0; node.values != null && i < node.values.size(); i += 2) {
            if (node.values.get(i).equals(key)) {
                return node.values.get(i + 1);
            }
        }
        return null;
    }

    private static List<AnnotationNode> all(List<AnnotationNode> invisible, List<AnnotationNode> visible) {
        List<AnnotationNode> all = new ArrayList<>();
        if (invisible != null) {
            all.addAll(invisible);
        }
        if (visible != null) {
            all.addAll(visible);
        }
        return all;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        return annotations.stream().filter(node -> node.desc.equals(desc)).findFirst().orElse(null);
    }

    /** The class file as built (read as a resource, so before any agent sees it); null when absent. */
    private static ClassNode read(String internalName) throws IOException {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(internalName + ".class")) {
            if (in == null) {
                return null;
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }
}
