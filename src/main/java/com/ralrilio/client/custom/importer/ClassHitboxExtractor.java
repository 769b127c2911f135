/*
 * Reads the class files of a jar with ASM and estimates entity hitbox sizes from constants in
 * their bytecode. extract lists every .class entry and scores each class whose path mentions
 * entity or registry by the float pairs passed to calls on an owner containing EntityType$Builder.
 * Separately, it ranks class names to pick one entity class, whose Pose-to-EntityDimensions
 * methods supply the crouching and crawling sizes. If no standing size was found, that same entity
 * class is searched again for a builder call. Every scan walks backwards from a call through a
 * bounded window of instructions.
 */
package com.ralrilio.client.custom.importer;

import com.ralrilio.data.Float3;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;

public final class ClassHitboxExtractor {
    /**
     * Maximum number of instructions searched backwards from a call for its float arguments, a
     * nearby string or a pose field name. A value further back than this is not found.
     */
    private static final int LOOKBACK_LIMIT = 48;

    private ClassHitboxExtractor() {
    }

    /**
     * Jar problems never escape as exceptions. Any exception while opening or scanning is logged
     * when logger is non-null and recorded as a warning, and profiles found before it are kept.
     * The result's source is NONE when no profile was found and CLASS otherwise, and its offset is
     * always zero. A null jarPath returns the empty result with no warnings.
     */
    public static HitboxExtractionResult extract(Path jarPath, String entityHint, Logger logger) {
        if (jarPath == null) {
            return HitboxExtractionResult.empty();
        }

        // The hint is lowercased and only a-z and 0-9 are kept, so "Giant_Slime" becomes
        // "giantslime" and the later contains checks ignore case and punctuation. A null or blank
        // hint becomes "", which disables every hint bonus.
        String hint = normalize(entityHint);
        HitboxProfile standing = null;
        HitboxProfile crouching = null;
        HitboxProfile crawling = null;
        List<String> warnings = new ArrayList<>();

        try (ZipFile zip = new ZipFile(jarPath.toFile())) {
            List<String> classEntries = listClassEntries(zip);
            ClassCandidate bestStanding = findStandingCandidate(zip, classEntries, hint);
            if (bestStanding != null) {
                standing = bestStanding.profile;
            }

            ClassCandidate bestEntity = findEntityCandidate(zip, classEntries, hint);
            if (bestEntity != null) {
                PoseProfiles profiles = extractPoseProfiles(zip, bestEntity.entryName);
                if (profiles != null) {
                    crouching = profiles.crouching;
                    crawling = profiles.crawling;
                }
            }

            // The fallback runs the builder-call scan on the chosen entity class itself,
            // unweighted. It runs only when no entity or registry class yielded a standing size.
            if (standing == null && bestEntity != null) {
                ClassCandidate fallbackStanding = extractStandingFromClass(zip, bestEntity.entryName, hint, 1.0F);
                if (fallbackStanding != null) {
                    standing = fallbackStanding.profile;
                }
            }
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to extract class hitboxes from {}", jarPath, ex);
            }
            warnings.add("class extraction failed: " + ex.getClass().getSimpleName());
        }

        if (standing == null && crouching == null && crawling == null) {
            return new HitboxExtractionResult(HitboxExtractionResult.Source.NONE, null, null, null, Float3.ZERO, warnings);
        }

        return new HitboxExtractionResult(HitboxExtractionResult.Source.CLASS, standing, crouching, crawling, Float3.ZERO, warnings);
    }

    private static List<String> listClassEntries(ZipFile zip) {
        List<String> classes = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry == null || entry.isDirectory()) {
                continue;
            }
            String name = entry.getName();
            if (name != null && name.endsWith(".class")) {
                classes.add(name);
            }
        }
        return classes;
    }

    /**
     * Ranks classes by name alone, without reading them. A path containing "/entities/" adds 20, a
     * simple name ending in "entity" in any case adds 20, and a normalized simple name containing
     * the hint adds 80. With hint "slime", "mod/entities/SlimeEntity.class" scores 120 and
     * "mod/entities/Helper.class" scores 20. Classes scoring 0 are dropped.
     */
    private static ClassCandidate findEntityCandidate(ZipFile zip, List<String> classEntries, String hint) {
        List<ClassCandidate> ranked = new ArrayList<>();
        for (String entry : classEntries) {
            String simple = simpleClassName(entry);
            String normSimple = normalize(simple);
            int score = 0;
            if (entry.toLowerCase(Locale.ROOT).contains("/entities/")) {
                score += 20;
            }
            if (simple.toLowerCase(Locale.ROOT).endsWith("entity")) {
                score += 20;
            }
            if (!hint.isBlank() && normSimple.contains(hint)) {
                score += 80;
            }
            if (score <= 0) {
                continue;
            }

            ranked.add(new ClassCandidate(entry, null, score));
        }

        if (ranked.isEmpty()) {
            return null;
        }

        // List.sort is stable, so among equal scores the entry listed first in the jar wins.
        ranked.sort(Comparator.comparingInt((ClassCandidate c) -> c.score).reversed());
        return ranked.get(0);
    }

    /**
     * Only entries whose lowercased path contains "entity" or "registry" are read. Paths
     * containing "registry" get a 1.4 score multiplier. The highest-scoring class wins, and ties
     * go to the earlier jar entry.
     */
    private static ClassCandidate findStandingCandidate(ZipFile zip, List<String> classEntries, String hint) {
        List<ClassCandidate> candidates = new ArrayList<>();
        for (String entry : classEntries) {
            String lower = entry.toLowerCase(Locale.ROOT);
            if (!lower.contains("entity") && !lower.contains("registry")) {
                continue;
            }
            ClassCandidate candidate = extractStandingFromClass(
                    zip,
                    entry,
                    hint,
                    lower.contains("registry") ? 1.4F : 1.0F
            );
            if (candidate != null && candidate.profile != null) {
                candidates.add(candidate);
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }

        candidates.sort(Comparator.comparingDouble((ClassCandidate c) -> c.score).reversed());
        return candidates.get(0);
    }

    /**
     * Picks the highest-scoring builder call across all methods; a tie keeps the first one found
     * because the comparison is strict. The base score is 10. It gains 120 if the nearest
     * non-blank string constant within LOOKBACK_LIMIT contains the hint, 50 if the internal class
     * name contains the hint, and 15 if that name contains "registry". The total is then
     * multiplied and rounded. For example, a registry class matched only by the string scores
     * (10+120+15)*1.4 = 203.
     */
    private static ClassCandidate extractStandingFromClass(ZipFile zip, String entryName, String hint, float scoreMultiplier) {
        ClassNode classNode = readClass(zip, entryName);
        if (classNode == null || classNode.methods == null) {
            return null;
        }

        HitboxProfile best = null;
        int bestScore = Integer.MIN_VALUE;

        for (MethodNode method : classNode.methods) {
            if (method == null || method.instructions == null || method.instructions.size() == 0) {
                continue;
            }

            List<AbstractInsnNode> instructions = toInsnList(method);
            for (int i = 0; i < instructions.size(); i++) {
                AbstractInsnNode insn = instructions.get(i);
                if (!(insn instanceof MethodInsnNode call)) {
                    continue;
                }

                // Look for EntityType.Builder calls taking (width, height) float arguments
                if (call.desc == null || !call.desc.contains("(FF)")) {
                    continue;
                }

                String owner = call.owner == null ? "" : call.owner;
                if (!owner.contains("EntityType$Builder")) {
                    continue;
                }

                // The second float argument is pushed last, so the nearest float constant is taken
                // as height and the one before it as width. A non-constant argument makes the
                // search fall back to an earlier constant.
                Float height = findPreviousFloat(instructions, i, 1);
                Float width = findPreviousFloat(instructions, i, 2);
                // Both sizes must lie in (0, 50]. A missing constant or any value outside that
                // range skips this call.
                if (width == null || height == null || width <= 0.0F || height <= 0.0F || width > 50.0F || height > 50.0F) {
                    continue;
                }

                int score = 10;
                String nearbyString = findNearbyString(instructions, i, LOOKBACK_LIMIT);
                if (!hint.isBlank() && nearbyString != null && normalize(nearbyString).contains(hint)) {
                    score += 120;
                }

                String className = classNode.name == null ? "" : classNode.name;
                if (!hint.isBlank() && normalize(className).contains(hint)) {
                    score += 50;
                }
                if (className.toLowerCase(Locale.ROOT).contains("registry")) {
                    score += 15;
                }

                score = Math.round(score * scoreMultiplier);
                if (score > bestScore) {
                    bestScore = score;
                    best = new HitboxProfile(width, height, true);
                }
            }
        }

        if (best == null) {
            return null;
        }
        return new ClassCandidate(entryName, best, bestScore);
    }

    /**
     * Only methods whose descriptor mentions Pose and returns EntityDimensions are examined, and
     * only the EntityDimensions constructor calls with (FFZ) inside them. Each size is labelled by
     * the nearest static field read whose name contains crawl, crouch or sneak. A later labelled
     * constructor replaces an earlier one for the same pose.
     */
    private static PoseProfiles extractPoseProfiles(ZipFile zip, String entryName) {
        ClassNode classNode = readClass(zip, entryName);
        if (classNode == null || classNode.methods == null) {
            return null;
        }

        HitboxProfile crouching = null;
        HitboxProfile crawling = null;
        List<HitboxProfile> unknown = new ArrayList<>();

        for (MethodNode method : classNode.methods) {
            if (method == null || method.desc == null || method.instructions == null) {
                continue;
            }

            // Only methods mapping a Pose to EntityDimensions
            if (!method.desc.contains("Pose;") || !method.desc.endsWith("EntityDimensions;")) {
                continue;
            }

            List<AbstractInsnNode> instructions = toInsnList(method);
            for (int i = 0; i < instructions.size(); i++) {
                AbstractInsnNode insn = instructions.get(i);
                if (!(insn instanceof MethodInsnNode ctor)) {
                    continue;
                }
                if (!"<init>".equals(ctor.name) || ctor.desc == null || !ctor.desc.contains("(FFZ)") || ctor.owner == null || !ctor.owner.contains("EntityDimensions")) {
                    continue;
                }

                Float height = findPreviousFloat(instructions, i, 1);
                Float width = findPreviousFloat(instructions, i, 2);
                // The boolean is pushed last, so the ICONST_0 or ICONST_1 nearest the call within
                // eight instructions is taken. If none is found, the profile is not fixed.
                Boolean fixed = findPreviousBoolean(instructions, i);
                if (width == null || height == null) {
                    continue;
                }

                HitboxProfile profile = new HitboxProfile(width, height, fixed != null && fixed);
                String state = findNearbyStateName(instructions, i);
                if (state != null && state.contains("crawl")) {
                    crawling = profile;
                } else if (state != null && (state.contains("crouch") || state.contains("sneak"))) {
                    crouching = profile;
                } else {
                    unknown.add(profile);
                }
            }
        }

        // Unlabelled dimensions: shortest becomes crawling, tallest becomes crouching
        if ((crouching == null || crawling == null) && !unknown.isEmpty()) {
            // Sorting ascending by height puts the shortest size first and the tallest last. A
            // single unlabelled size fills both missing poses. With heights 0.6, 1.5 and 1.8,
            // crawling gets 0.6 and crouching gets 1.8.
            unknown.sort(Comparator.comparingDouble(HitboxProfile::height));
            if (crawling == null) {
                crawling = unknown.get(0);
            }
            if (crouching == null) {
                HitboxProfile best = unknown.get(unknown.size() - 1);
                if (best == crawling && unknown.size() > 1) {
                    best = unknown.get(unknown.size() - 2);
                }
                crouching = best;
            }
        }

        return new PoseProfiles(crouching, crawling);
    }

    /**
     * Returns null when the entry is missing or cannot be parsed, so one bad class is skipped
     * instead of aborting the scan. Debug info and frames are skipped because only instructions
     * and names are used.
     */
    private static ClassNode readClass(ZipFile zip, String entryName) {
        try {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            try (InputStream stream = zip.getInputStream(entry)) {
                ClassReader reader = new ClassReader(stream);
                ClassNode node = new ClassNode();
                reader.accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                return node;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Copies the linked instruction list into an indexable list so lookbacks can step by index.
     * Label nodes stay in the list and count toward each lookback distance.
     */
    private static List<AbstractInsnNode> toInsnList(MethodNode method) {
        List<AbstractInsnNode> result = new ArrayList<>();
        if (method == null || method.instructions == null) {
            return result;
        }
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            result.add(insn);
        }
        return result;
    }

    /**
     * Walks back from fromIndex, counting only instructions parseFloatConstant recognises, and
     * returns the nthValueBack-th one. For "ldc 0.6F, ldc 1.8F, invoke", n=1 gives 1.8 and n=2
     * gives 0.6. Returns null if fewer constants lie within LOOKBACK_LIMIT.
     */
    private static Float findPreviousFloat(List<AbstractInsnNode> instructions, int fromIndex, int nthValueBack) {
        int found = 0;
        for (int i = fromIndex - 1; i >= 0 && (fromIndex - i) <= LOOKBACK_LIMIT; i--) {
            Float value = parseFloatConstant(instructions.get(i));
            if (value == null) {
                continue;
            }
            found++;
            if (found == nthValueBack) {
                return value;
            }
        }
        return null;
    }

    private static Boolean findPreviousBoolean(List<AbstractInsnNode> instructions, int fromIndex) {
        for (int i = fromIndex - 1; i >= 0 && (fromIndex - i) <= 8; i--) {
            AbstractInsnNode insn = instructions.get(i);
            int op = insn.getOpcode();
            if (op == Opcodes.ICONST_0) {
                return false;
            }
            if (op == Opcodes.ICONST_1) {
                return true;
            }
        }
        return null;
    }

    /**
     * Returns the closest non-blank String constant loaded by LDC within distance instructions
     * before fromIndex, or null if there is none.
     */
    private static String findNearbyString(List<AbstractInsnNode> instructions, int fromIndex, int distance) {
        for (int i = fromIndex - 1; i >= 0 && (fromIndex - i) <= distance; i--) {
            AbstractInsnNode insn = instructions.get(i);
            if (!(insn instanceof LdcInsnNode ldc)) {
                continue;
            }
            if (ldc.cst instanceof String s && !s.isBlank()) {
                return s;
            }
        }
        return null;
    }

    /**
     * Only GETSTATIC field reads count. The lowercased field name is returned so callers can test
     * it with substring checks.
     */
    private static String findNearbyStateName(List<AbstractInsnNode> instructions, int fromIndex) {
        for (int i = fromIndex - 1; i >= 0 && (fromIndex - i) <= LOOKBACK_LIMIT; i--) {
            AbstractInsnNode insn = instructions.get(i);
            if (!(insn instanceof FieldInsnNode field)) {
                continue;
            }
            if (field.getOpcode() != Opcodes.GETSTATIC) {
                continue;
            }
            String name = field.name == null ? "" : field.name.toLowerCase(Locale.ROOT);
            if (name.contains("crawl") || name.contains("crouch") || name.contains("sneak")) {
                return name;
            }
        }
        return null;
    }

    /**
     * Recognises float, double and int LDC constants, FCONST_0 to FCONST_2, and IntInsnNode
     * operands such as BIPUSH and SIPUSH values, all converted to float. Anything else, including
     * local variable loads and ICONST, yields null.
     */
    private static Float parseFloatConstant(AbstractInsnNode insn) {
        if (insn == null) {
            return null;
        }

        if (insn instanceof LdcInsnNode ldc) {
            if (ldc.cst instanceof Float f) {
                return f;
            }
            if (ldc.cst instanceof Double d) {
                return d.floatValue();
            }
            if (ldc.cst instanceof Integer i) {
                return i.floatValue();
            }
        }

        if (insn instanceof InsnNode) {
            return switch (insn.getOpcode()) {
                case Opcodes.FCONST_0 -> 0.0F;
                case Opcodes.FCONST_1 -> 1.0F;
                case Opcodes.FCONST_2 -> 2.0F;
                default -> null;
            };
        }

        if (insn instanceof IntInsnNode intInsn) {
            return (float) intInsn.operand;
        }

        if (insn instanceof VarInsnNode) {
            return null;
        }

        return null;
    }

    /**
     * Strips the directory part and the trailing ".class", so "a/b/FooEntity.class" gives
     * "FooEntity". Null or blank input gives "".
     */
    private static String simpleClassName(String entryName) {
        if (entryName == null || entryName.isBlank()) {
            return "";
        }
        int slash = entryName.lastIndexOf('/');
        String simple = slash >= 0 ? entryName.substring(slash + 1) : entryName;
        return simple.endsWith(".class") ? simple.substring(0, simple.length() - ".class".length()) : simple;
    }

    /**
     * Returns "" for null, blank, or input with no ASCII letters or digits. Non-ASCII letters are
     * dropped.
     */
    private static String normalize(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String lower = value.toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * profile is null for the name-ranked candidates built by findEntityCandidate. Otherwise score
     * holds the rounded, weighted value.
     */
    private record ClassCandidate(String entryName, HitboxProfile profile, int score) {
    }

    private record PoseProfiles(HitboxProfile crouching, HitboxProfile crawling) {
    }
}
