// Stand-in for Fabric Loader's mixin application (its Knot class loader driving the Mixin
// transformer). Loaded as a Java agent (-javaagent:ralrilio-stubs.jar), it reads the mixin configs
// that each mod's fabric.mod.json names and, as classes load, applies the parts of the mixins that
// add to a class: accessor and invoker interfaces (the target implements them), and the interfaces,
// fields, methods, accessors and invokers that mixin classes add (their field initialisers included).
// Injectors (@Inject, @Redirect, @ModifyArg …) change the game's own code and are not applied: the
// stand-in game has no such code to change. @Shadow members are the target's own.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MixinStandIn implements ClassFileTransformer {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String INJECTORS = "org/spongepowered/asm/mixin/injection/|com/llamalad7/mixinextras/";

    /** Target class (internal name) -> the mixins that apply to it. */
    private final Map<String, List<ClassNode>> byTarget = new HashMap<>();
    /** Accessor interfaces with static accessors -> their target. */
    private final Map<String, String> staticAccessorTargets = new HashMap<>();

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        MixinStandIn standIn = new MixinStandIn();
        standIn.loadConfigs(ClassLoader.getSystemClassLoader());
        instrumentation.addTransformer(standIn);
    }

    private void loadConfigs(ClassLoader loader) throws IOException {
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod = readJson(mods.nextElement().openStream());
            if (mod == null || !mod.has("mixins")) {
                continue;
            }
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
                InputStream in = loader.getResourceAsStream(name);
                JsonObject json = in == null ? null : readJson(in);
                if (json == null) {
                    continue;
                }
                String pkg = json.get("package").getAsString().replace('.', '/');
                for (String side : new String[]{"mixins", "client", "server"}) {
                    if (json.has(side)) {
                        for (JsonElement entry : json.getAsJsonArray(side)) {
                            register(loader, pkg + "/" + entry.getAsString().replace('.', '/'));
                        }
                    }
                }
            }
        }
    }

    private static JsonObject readJson(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private void register(ClassLoader loader, String mixinName) throws IOException {
        ClassNode mixin;
        try (InputStream in = loader.getResourceAsStream(mixinName + ".class")) {
            if (in == null) {
                return; // not built, or an optional mod's mixin
            }
            mixin = new ClassNode();
            new ClassReader(in).accept(mixin, 0);
        }
        for (String target : targets(mixin)) {
            byTarget.computeIfAbsent(target, key -> new ArrayList<>()).add(mixin);
            if ((mixin.access & Opcodes.ACC_INTERFACE) != 0) {
                for (MethodNode method : mixin.methods) {
                    if ((method.access & Opcodes.ACC_STATIC) != 0 && annotation(method.invisibleAnnotations, method.visibleAnnotations, ACCESSOR, INVOKER) != null) {
                        staticAccessorTargets.put(mixin.name, target);
                    }
                }
            }
        }
    }

    private static List<String> targets(ClassNode mixin) {
        List<String> targets = new ArrayList<>();
        AnnotationNode annotation = annotation(mixin.invisibleAnnotations, mixin.visibleAnnotations, MIXIN);
        if (annotation == null || annotation.values == null) {
            return targets;
        }
        for (int i = 0; i < annotation.values.size(); i += 2) {
            Object value = annotation.values.get(i + 1);
            if (value instanceof List<?> list) {
                for (Object item : list) {
                    targets.add(item instanceof Type type ? type.getInternalName() : item.toString().replace('.', '/'));
                }
            }
        }
        return targets;
    }

    private static AnnotationNode annotation(List<AnnotationNode> invisible, List<AnnotationNode> visible, String... descs) {
        for (List<AnnotationNode> list : List.of(invisible == null ? List.<AnnotationNode>of() : invisible, visible == null ? List.<AnnotationNode>of() : visible)) {
            for (AnnotationNode node : list) {
                for (String desc : descs) {
                    if (node.desc.equals(desc)) {
                        return node;
                    }
                }
            }
        }
        return null;
    }

    private static boolean isInjector(MethodNode method) {
        for (List<AnnotationNode> list : new List[]{method.invisibleAnnotations, method.visibleAnnotations}) {
            if (list != null) {
                for (AnnotationNode node : list) {
                    String type = node.desc.substring(1);
                    for (String prefix : INJECTORS.split("\\|")) {
                        if (type.startsWith(prefix) && !node.desc.equals(SHADOW)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        List<ClassNode> mixins = byTarget.get(className);
        String staticTarget = staticAccessorTargets.get(className);
        if (mixins == null && staticTarget == null) {
            return null;
        }
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, 0);
            if (staticTarget != null) {
                implementStaticAccessors(target, staticTarget, loader);
            }
            if (mixins != null) {
                for (ClassNode mixin : mixins) {
                    apply(target, mixin);
                }
            }
            ClassLoader resources = loader != null ? loader : ClassLoader.getSystemClassLoader();
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
                @Override
                protected String getCommonSuperClass(String a, String b) {
                    List<String> chain = superChain(resources, a);
                    for (String type = b; type != null; type = superName(resources, type)) {
                        if (chain.contains(type)) {
                            return type;
                        }
                    }
                    return "java/lang/Object";
                }
            };
            target.accept(writer);
            return writer.toByteArray();
        } catch (RuntimeException e) {
            System.err.println("[MixinStandIn] Could not apply mixins to " + className + ": " + e);
            return null;
        }
    }

    /** Superclasses are read from the class files, so that no class is loaded while another is transformed. */
    private static List<String> superChain(ClassLoader loader, String type) {
        List<String> chain = new ArrayList<>();
        for (String current = type; current != null; current = superName(loader, current)) {
            chain.add(current);
        }
        return chain;
    }

    private static String superName(ClassLoader loader, String type) {
        if (type.equals("java/lang/Object")) {
            return null;
        }
        try (InputStream in = loader.getResourceAsStream(type + ".class")) {
            InputStream source = in != null ? in : ClassLoader.getSystemResourceAsStream(type + ".class");
            return source == null ? "java/lang/Object" : new ClassReader(source).getSuperName();
        } catch (IOException e) {
            return "java/lang/Object";
        }
    }

    private void apply(ClassNode target, ClassNode mixin) {
        if ((mixin.access & Opcodes.ACC_INTERFACE) != 0) {
            if (target.interfaces.contains(mixin.name)) {
                return;
            }
            target.interfaces.add(mixin.name);
            for (MethodNode method : mixin.methods) {
                if ((method.access & Opcodes.ACC_STATIC) == 0) {
                    AnnotationNode accessor = annotation(method.invisibleAnnotations, method.visibleAnnotations, ACCESSOR);
                    AnnotationNode invoker = annotation(method.invisibleAnnotations, method.visibleAnnotations, INVOKER);
                    if (accessor != null) {
                        target.methods.add(accessorMethod(target, method, memberName(accessor, method.name)));
                    } else if (invoker != null) {
                        target.methods.add(invokerMethod(target, method, memberName(invoker, method.name)));
                    }
                } else if (annotation(method.invisibleAnnotations, method.visibleAnnotations, ACCESSOR) != null) {
                    // A static accessor's body lives in the interface and reads the field from there.
                    String field = memberName(annotation(method.invisibleAnnotations, method.visibleAnnotations, ACCESSOR), method.name);
                    target.fields.stream().filter(candidate -> candidate.name.equals(field)).forEach(candidate ->
                            candidate.access = candidate.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC);
                }
            }
            return;
        }
        mergeMembers(target, mixin);
    }

    private static String memberName(AnnotationNode annotation, String methodName) {
        if (annotation.values != null) {
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if ("value".equals(annotation.values.get(i))) {
                    return (String) annotation.values.get(i + 1);
                }
            }
        }
        String name = methodName.substring(methodName.indexOf('$') + 1).replaceFirst("^(get|set|is|call|invoke)", "");
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static MethodNode accessorMethod(ClassNode target, MethodNode method, String fieldName) {
        FieldNode field = target.fields.stream().filter(candidate -> candidate.name.equals(fieldName)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No field " + fieldName + " in " + target.name));
        Type type = Type.getMethodType(method.desc);
        boolean setter = type.getArgumentTypes().length == 1;
        boolean isStatic = (field.access & Opcodes.ACC_STATIC) != 0;
        MethodNode generated = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
        InsnList code = generated.instructions;
        if (!isStatic) {
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        }
        if (setter) {
            code.add(new VarInsnNode(type.getArgumentTypes()[0].getOpcode(Opcodes.ILOAD), 1));
            code.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target.name, field.name, field.desc));
            code.add(new InsnNode(Opcodes.RETURN));
        } else {
            code.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target.name, field.name, field.desc));
            code.add(new InsnNode(type.getReturnType().getOpcode(Opcodes.IRETURN)));
        }
        return generated;
    }

    private static MethodNode invokerMethod(ClassNode target, MethodNode method, String name) {
        MethodNode called = null;
        for (MethodNode candidate : target.methods) {
            if (candidate.name.equals(name) && (called == null || candidate.desc.equals(method.desc))) {
                called = candidate;
            }
        }
        if (called == null) {
            throw new IllegalStateException("No method " + name + " in " + target.name + " for invoker " + method.name);
        }
        Type type = Type.getMethodType(method.desc);
        MethodNode generated = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
        InsnList code = generated.instructions;
        boolean isStatic = (called.access & Opcodes.ACC_STATIC) != 0;
        if (!isStatic) {
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        }
        int slot = 1;
        for (Type argument : type.getArgumentTypes()) {
            code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            slot += argument.getSize();
        }
        int opcode = isStatic ? Opcodes.INVOKESTATIC : (called.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        code.add(new MethodInsnNode(opcode, target.name, called.name, called.desc, false));
        code.add(new InsnNode(type.getReturnType().getOpcode(Opcodes.IRETURN)));
        return generated;
    }

    /** Static accessors live in the accessor interface itself: their bodies read the target's static field. */
    private static void implementStaticAccessors(ClassNode accessorInterface, String targetName, ClassLoader loader) {
        ClassNode target = new ClassNode();
        try (InputStream in = (loader != null ? loader : ClassLoader.getSystemClassLoader()).getResourceAsStream(targetName + ".class")) {
            new ClassReader(in).accept(target, ClassReader.SKIP_CODE);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Accessor target " + targetName + " not found", e);
        }
        for (MethodNode method : accessorInterface.methods) {
            AnnotationNode accessor = annotation(method.invisibleAnnotations, method.visibleAnnotations, ACCESSOR);
            if ((method.access & Opcodes.ACC_STATIC) != 0 && accessor != null) {
                MethodNode generated = accessorMethod(target, method, memberName(accessor, method.name));
                method.instructions = generated.instructions;
                method.tryCatchBlocks.clear();
                method.localVariables = null;
            }
        }
    }

    /**
     * A mixin class adds its interfaces and its own members (its accessors and invokers get their bodies); its field
     * initialisers join the target's constructors.
     */
    private static void mergeMembers(ClassNode target, ClassNode original) {
        ClassNode mixin = new ClassNode();
        original.accept(new ClassRemapper(mixin, new SimpleRemapper(original.name, target.name)));
        for (String type : mixin.interfaces) {
            if (!target.interfaces.contains(type)) {
                target.interfaces.add(type);
            }
        }
        for (FieldNode field : mixin.fields) {
            if (annotation(field.invisibleAnnotations, field.visibleAnnotations, SHADOW) == null) {
                target.fields.add(field);
            }
        }
        for (MethodNode method : mixin.methods) {
            AnnotationNode accessor = annotation(method.invisibleAnnotations, method.visibleAnnotations, ACCESSOR);
            AnnotationNode invoker = annotation(method.invisibleAnnotations, method.visibleAnnotations, INVOKER);
            if (method.name.equals("<init>")) {
                copyInitializers(target, method);
            } else if (method.name.equals("<clinit>")) {
                appendStaticInitializer(target, method);
            } else if (accessor != null) {
                target.methods.add(accessorMethod(target, method, memberName(accessor, method.name)));
            } else if (invoker != null) {
                target.methods.add(invokerMethod(target, method, memberName(invoker, method.name)));
            } else if (annotation(method.invisibleAnnotations, method.visibleAnnotations, SHADOW) == null && !isInjector(method)) {
                target.methods.add(method);
            }
        }
    }

    /** The code after the mixin constructor's super() call (its field initialisers) runs after each target constructor's super(). */
    private static void copyInitializers(ClassNode target, MethodNode mixinInit) {
        AbstractInsnNode superCall = superCall(mixinInit, null);
        if (superCall == null) {
            return;
        }
        for (MethodNode init : target.methods) {
            AbstractInsnNode targetSuper = init.name.equals("<init>") ? superCall(init, target.superName) : null;
            if (targetSuper != null) {
                init.instructions.insert(targetSuper, copyBody(mixinInit, superCall.getNext()));
            }
        }
    }

    private static AbstractInsnNode superCall(MethodNode init, String superName) {
        for (AbstractInsnNode insn = init.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL && call.name.equals("<init>")
                    && (superName == null || call.owner.equals(superName))) {
                return call;
            }
        }
        return null;
    }

    private static void appendStaticInitializer(ClassNode target, MethodNode mixinClinit) {
        MethodNode clinit = null;
        for (MethodNode method : target.methods) {
            if (method.name.equals("<clinit>")) {
                clinit = method;
            }
        }
        if (clinit == null) {
            target.methods.add(mixinClinit);
            return;
        }
        clinit.instructions.insert(copyBody(mixinClinit, mixinClinit.instructions.getFirst()));
    }

    /** Copies instructions from start up to (not including) the final RETURN, with fresh labels. */
    private static InsnList copyBody(MethodNode method, AbstractInsnNode start) {
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof LabelNode label) {
                labels.put(label, new LabelNode());
            }
        }
        InsnList copy = new InsnList();
        for (AbstractInsnNode insn = start; insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.RETURN) {
                continue;
            }
            AbstractInsnNode cloned = insn.clone(labels);
            if (cloned != null) {
                copy.add(cloned);
            }
        }
        return copy;
    }
}
