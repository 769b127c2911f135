/*
 * Gives NPC data an automatic name, kept in VisualModifiers.autoName, that does not clash with
 * auto names already used in the server world. A base comes from the skin file name, or else from
 * the model type and id. Numbered variants such as "base.1" or "stone.001" are matched against
 * every RalriLioEntity, every FrozenNpcBlockEntity and its nested passengers in chunks around
 * players, and any caller-reserved names. applyAutoName scans once per call, while
 * BatchAutoNameAllocator scans once and then hands out names from its own set. getEffectiveName
 * prefers a custom nametag over the auto name.
 */
package com.ralrilio;

import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.SkinData;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class NametagDefaults {
    /**
     * Half-width of the entity search box on every axis, so the box spans 60,000,000 blocks per
     * side.
     */
    private static final double NAME_SCAN_LIMIT = 30_000_000.0D;

    private NametagDefaults() {
    }

    public static RalriLioData applyAutoName(RalriLioData data, class_3218 world, UUID excludeId, boolean forceUpdate) {
        return applyAutoName(data, world, excludeId, forceUpdate, null);
    }

    /**
     * Scans the world once, at construction, using the template's spec. Every later allocate call
     * uses that same base, whatever model the passed data has. Names are tracked only in this
     * object, so two allocators, or applyAutoName calls in between, can hand out the same name.
     */
    public static final class BatchAutoNameAllocator {
        private final AutoNameSpec spec;
        private final Set<Integer> used;
        private boolean baseUsed;
        private int nextIndex;

        public BatchAutoNameAllocator(RalriLioData template, class_3218 world) {
            // A null template gives an empty base, and allocate then returns each data unchanged.
            AutoNameSpec resolved = template != null ? resolveAutoNameSpec(template) : new AutoNameSpec("", false, false);
            this.spec = resolved;
            this.used = new HashSet<>();
            this.baseUsed = false;
            // No excludeId is passed, so every entity in the world counts as already named.
            if (world != null && !resolved.base.isEmpty()) {
                UsedNames scan = collectUsedNames(world, resolved.base, resolved.padded, null);
                used.addAll(scan.usedNumbers());
                baseUsed = scan.baseUsed();
            }
            nextIndex = nextAvailableIndex(used);
        }

        public RalriLioData allocate(RalriLioData data) {
            if (data == null) {
                return null;
            }
            if (spec.base.isEmpty()) {
                return data;
            }
            String name;
            // Only skin-based specs set optionalSuffix. For skin "bob.png" with no "bob" in the
            // world, successive calls give "bob", "bob.1", "bob.2".
            if (spec.optionalSuffix && !baseUsed) {
                name = spec.base;
                baseUsed = true;
            } else {
                int index = nextIndex;
                used.add(index);
                nextIndex = nextAvailableIndex(used);
                if (spec.padded) {
                    // %03d pads to at least three digits: index 7 gives "stone.007" and 1000 gives
                    // "stone.1000". Both forms are accepted back by parseAutoIndex.
                    name = String.format(Locale.ROOT, "%s.%03d", spec.base, index);
                } else {
                    name = spec.base + "." + index;
                }
            }
            // Unlike applyAutoName, this always overwrites an existing autoName. The nametag is
            // kept trimmed, and the flag after nametagVisible is recomputed from whether that
            // nametag is non-empty.
            VisualModifiers modifiers = data.visualModifiers() != null ? data.visualModifiers() : VisualModifiers.DEFAULT;
            String customName = normalizeName(modifiers.nametag());
            boolean customSet = !customName.isEmpty();
            VisualModifiers updated = new VisualModifiers(
                modifiers.hitTintEnabled(),
                modifiers.hitTintStrength(),
                modifiers.bodyInvisibleKeepGear(),
                modifiers.bodyAlpha(),
                modifiers.renderShadow(),
                customName,
                modifiers.nametagColor(),
                modifiers.nametagVisible(),
                customSet,
                name,
                modifiers.gravityEnabled(),
                modifiers.burning(),
                modifiers.burnFrame(),
                modifiers.glowing(),
                modifiers.glowColor(),
                modifiers.tags(),
                modifiers.hiddenParts(),
                modifiers.crowdMetadata()
            );
            // Only the visual modifiers change; every other component is passed through.
            return new RalriLioData(
                data.dataVersion(),
                data.transform(),
                data.model(),
                data.appearance(),
                data.pose(),
                data.equipment(),
                data.animationStates(),
                updated
            );
        }
    }

    /**
     * When reservedNames is given, it is both read and written. Every name this call keeps or
     * picks is added to it, so passing the same set to successive calls in one batch keeps them
     * from picking the same name. A null world leaves the data untouched.
     */
    public static RalriLioData applyAutoName(RalriLioData data, class_3218 world, UUID excludeId, boolean forceUpdate, Set<String> reservedNames) {
        if (data == null || world == null) {
            return data;
        }
        VisualModifiers modifiers = data.visualModifiers() != null ? data.visualModifiers() : VisualModifiers.DEFAULT;
        String currentAuto = normalizeName(modifiers.autoName());
        // An existing auto name is kept unless forceUpdate is set, and it is still reserved so
        // later calls avoid it.
        if (!forceUpdate && !currentAuto.isEmpty()) {
            if (reservedNames != null) {
                reservedNames.add(currentAuto);
            }
            return data;
        }
        String desired = resolveAutoName(data, world, excludeId, reservedNames);
        if (desired.isEmpty()) {
            return data;
        }
        // The name is reserved before the equality check, so a name that stays the same is still
        // recorded.
        if (reservedNames != null) {
            reservedNames.add(desired);
        }
        if (desired.equals(currentAuto)) {
            return data;
        }

        String customName = normalizeName(modifiers.nametag());
        boolean customSet = !customName.isEmpty();
        VisualModifiers updatedModifiers = new VisualModifiers(
            modifiers.hitTintEnabled(),
            modifiers.hitTintStrength(),
            modifiers.bodyInvisibleKeepGear(),
            modifiers.bodyAlpha(),
            modifiers.renderShadow(),
            customName,
            modifiers.nametagColor(),
            modifiers.nametagVisible(),
            customSet,
            desired,
            modifiers.gravityEnabled(),
            modifiers.burning(),
            modifiers.burnFrame(),
            modifiers.glowing(),
            modifiers.glowColor(),
            modifiers.tags(),
            modifiers.hiddenParts(),
            modifiers.crowdMetadata()
        );
        return new RalriLioData(
            data.dataVersion(),
            data.transform(),
            data.model(),
            data.appearance(),
            data.pose(),
            data.equipment(),
            data.animationStates(),
            updatedModifiers
        );
    }

    /**
     * Returns "" for a null entity; otherwise uses the same rule as the data overload.
     */
    public static String getEffectiveName(RalriLioEntity npc) {
        if (npc == null) {
            return "";
        }
        return getEffectiveName(npc.getData());
    }

    /**
     * A non-blank custom nametag wins; otherwise the trimmed auto name is used, and it may be "".
     */
    public static String getEffectiveName(RalriLioData data) {
        if (data == null || data.visualModifiers() == null) {
            return "";
        }
        VisualModifiers modifiers = data.visualModifiers();
        String customName = normalizeName(modifiers.nametag());
        if (!customName.isEmpty()) {
            return customName;
        }
        return normalizeName(modifiers.autoName());
    }

    private static String resolveAutoName(RalriLioData data, class_3218 world, UUID excludeId, Set<String> reservedNames) {
        AutoNameSpec spec = resolveAutoNameSpec(data);
        if (spec.base.isEmpty()) {
            return "";
        }
        // excludeId keeps the entity being renamed from counting its own current name as taken.
        UsedNames used = collectUsedNames(world, spec.base, spec.padded, excludeId);
        if (reservedNames != null) {
            for (String reserved : reservedNames) {
                String normalized = normalizeName(reserved);
                if (normalized.isEmpty()) {
                    continue;
                }
                if (normalized.equals(spec.base)) {
                    // The record is rebuilt because baseUsed cannot be changed. The number set is
                    // the same HashSet, which the next branch adds to in place.
                    used = new UsedNames(true, used.usedNumbers());
                    continue;
                }
                int parsed = parseAutoIndex(spec.base, spec.padded, normalized);
                if (parsed > 0) {
                    used.usedNumbers().add(parsed);
                }
            }
        }
        if (spec.optionalSuffix && !used.baseUsed()) {
            return spec.base;
        }
        // Picks the lowest free index, so gaps are reused: used {1, 2, 4} gives 3.
        int index = nextAvailableIndex(used.usedNumbers());
        if (spec.padded) {
            return String.format(Locale.ROOT, "%s.%03d", spec.base, index);
        }
        return spec.base + "." + index;
    }

    /**
     * The skin file takes priority over model type, so any data with a skin file name is named
     * after the skin and allowed a bare, unnumbered name. Player models, matched by a
     * case-sensitive "player" plus a supported entity id, use "steve" or "alex" with unpadded
     * numbers. Other types are compared ignoring case and use padded numbers.
     */
    private static AutoNameSpec resolveAutoNameSpec(RalriLioData data) {
        String skinBase = resolveSkinBaseName(data);
        if (!skinBase.isEmpty()) {
            return new AutoNameSpec(skinBase, false, true);
        }

        ModelData model = data.model() != null ? data.model() : ModelData.DEFAULT;
        boolean isPlayerModel = "player".equals(model.type()) && ModelData.isSupportedPlayerEntityId(model.entityId());
        if (isPlayerModel) {
            String base = model.playerModel() != null && model.playerModel().isSlim() ? "alex" : "steve";
            return new AutoNameSpec(base, false, false);
        }

        if ("block".equalsIgnoreCase(model.type())) {
            // "minecraft:oak_planks" becomes "oak_planks" and "a/b" becomes "a_b". If the colon is
            // the last character, as in "minecraft:", nothing is stripped.
            String base = model.entityId() != null ? model.entityId().trim() : "";
            int colon = base.indexOf(':');
            if (colon >= 0 && colon + 1 < base.length()) {
                base = base.substring(colon + 1);
            }
            base = base.replace('/', '_').replace('\\', '_');
            return new AutoNameSpec(base.isBlank() ? "block" : base, true, false);
        }
        if ("structure".equalsIgnoreCase(model.type())) {
            return new AutoNameSpec("structure", true, false);
        }
        if ("item".equalsIgnoreCase(model.type())) {
            String base = model.entityId() != null ? model.entityId().trim() : "";
            int colon = base.indexOf(':');
            if (colon >= 0 && colon + 1 < base.length()) {
                base = base.substring(colon + 1);
            }
            base = base.replace('/', '_').replace('\\', '_');
            return new AutoNameSpec(base.isBlank() ? "item" : base, true, false);
        }
        if ("particle".equalsIgnoreCase(model.type())) {
            String base = model.entityId() != null ? model.entityId().trim() : "";
            int colon = base.indexOf(':');
            if (colon >= 0 && colon + 1 < base.length()) {
                base = base.substring(colon + 1);
            }
            base = base.replace('/', '_').replace('\\', '_');
            return new AutoNameSpec(base.isBlank() ? "particle" : base, true, false);
        }

        // Keeps only the file name and drops a ".png" ending in any case, so "textures/Sign.PNG"
        // becomes "Sign".
        if ("image".equalsIgnoreCase(model.type())) {
            String base = model.entityId() != null ? model.entityId().trim() : "";
            int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
            if (slash >= 0 && slash + 1 < base.length()) {
                base = base.substring(slash + 1);
            }
            if (base.toLowerCase(Locale.ROOT).endsWith(".png")) {
                base = base.substring(0, base.length() - 4);
            }
            return new AutoNameSpec(base.isBlank() ? "image" : base, true, false);
        }
        return new AutoNameSpec("model", true, false);
    }

    private static UsedNames collectUsedNames(class_3218 world, String base, boolean padded, UUID excludeId) {
        class_238 search = new class_238(-NAME_SCAN_LIMIT, -NAME_SCAN_LIMIT, -NAME_SCAN_LIMIT, NAME_SCAN_LIMIT, NAME_SCAN_LIMIT, NAME_SCAN_LIMIT);
        Set<Integer> used = new HashSet<>();
        // A one-element array lets the helper methods set the flag for this call.
        boolean[] baseUsed = {false};

        for (RalriLioEntity npc : world.method_8390(RalriLioEntity.class, search, entity -> true)) {
            if (excludeId != null && excludeId.equals(npc.method_5667())) {
                continue;
            }
            accumulateAutoName(npc.getData(), base, padded, used, baseUsed);
        }
        // Frozen blocks are scanned after live entities. Both feed the same set and flag, so a
        // name used by either counts as taken.
        collectFrozenBlockUsedNames(world, base, padded, used, baseUsed);
        return new UsedNames(baseUsed[0], used);
    }

    private static void accumulateAutoName(RalriLioData data, String base, boolean padded, Set<Integer> used, boolean[] baseUsed) {
        if (data == null) {
            return;
        }
        VisualModifiers modifiers = data.visualModifiers();
        if (modifiers == null) {
            return;
        }
        String value = normalizeName(modifiers.autoName());
        if (value.isEmpty()) {
            return;
        }
        // An exact match of the bare base only sets the flag; it never adds an index.
        if (value.equals(base)) {
            baseUsed[0] = true;
            return;
        }
        int parsed = parseAutoIndex(base, padded, value);
        if (parsed > 0) {
            used.add(parsed);
        }
    }

    /**
     * Only chunks within the server's view distance plus 2 of some online player are checked. A
     * view distance of 10 gives a 25×25 area, so 625 chunk keys per player. The visited set keeps
     * overlapping player areas from being scanned twice, and chunks for which method_21730 returns
     * null are skipped.
     */
    private static void collectFrozenBlockUsedNames(class_3218 world, String base, boolean padded, Set<Integer> used, boolean[] baseUsed) {
        int viewDistance = world.method_8503().method_3760().method_14568() + 2;
        Set<Long> visited = new HashSet<>();
        for (class_3222 player : world.method_18456()) {
            class_1923 center = player.method_31476();
            for (int dx = -viewDistance; dx <= viewDistance; dx++) {
                for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                    int cx = center.field_9181 + dx;
                    int cz = center.field_9180 + dz;
                    long key = class_1923.method_8331(cx, cz);
                    if (!visited.add(key)) {
                        continue;
                    }
                    class_2818 chunk = world.method_14178().method_21730(cx, cz);
                    if (chunk == null) {
                        continue;
                    }
                    for (class_2586 be : chunk.method_12214().values()) {
                        if (be instanceof FrozenNpcBlockEntity fbe) {
                            accumulateAutoName(fbe.getNpcData(), base, padded, used, baseUsed);
                            for (FrozenNpcBlockEntity.FrozenPassenger p : fbe.getPassengers()) {
                                accumulateFrozenPassengerNames(p, base, padded, used, baseUsed);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Recurses through passengers of passengers, so names at any nesting depth count as taken.
     */
    private static void accumulateFrozenPassengerNames(FrozenNpcBlockEntity.FrozenPassenger passenger, String base, boolean padded, Set<Integer> used, boolean[] baseUsed) {
        if (passenger == null) {
            return;
        }
        accumulateAutoName(passenger.npcData(), base, padded, used, baseUsed);
        for (FrozenNpcBlockEntity.FrozenPassenger child : passenger.passengers()) {
            accumulateFrozenPassengerNames(child, base, padded, used, baseUsed);
        }
    }

    /**
     * Returns the index or -1. Padded names need three digits, or more without a leading zero: with base "stone",
     * "stone.007" gives 7 and "stone.7" gives -1. Zero is never an index, so "stone.000" gives -1.
     */
    private static int parseAutoIndex(String base, boolean padded, String value) {
        String prefix = base + ".";
        if (!value.startsWith(prefix)) {
            return -1;
        }
        String suffix = value.substring(prefix.length());
        if (suffix.isEmpty()) {
            return -1;
        }
        // Unpadded bases accept any digit run, so for base "steve" both "steve.7" and "steve.007"
        // give 7.
        if (padded && (suffix.length() < 3 || (suffix.length() > 3 && suffix.charAt(0) == '0'))) {
            return -1;
        }
        if (!isDigits(suffix)) {
            return -1;
        }
        int parsed = Integer.parseInt(suffix);
        return parsed > 0 ? parsed : -1;
    }

    /**
     * Counts up from 1, so the result is always at least 1 and is never an index already in the
     * set.
     */
    private static int nextAvailableIndex(Set<Integer> used) {
        int next = 1;
        while (used.contains(next)) {
            next++;
        }
        return next;
    }

    private static String resolveSkinBaseName(RalriLioData data) {
        AppearanceData appearance = data.appearance() != null ? data.appearance() : AppearanceData.DEFAULT;
        SkinData skin = appearance.skin() != null ? appearance.skin() : SkinData.DEFAULT;
        String file = skin.file();
        return extractFileBaseName(file);
    }

    /**
     * "skins/Bob.png" becomes "Bob". A name whose only dot is its first character, such as
     * ".hidden", keeps the dot. A trailing separator, as in "skins/", leaves an empty base, so the
     * skin is ignored.
     */
    private static String extractFileBaseName(String file) {
        if (file == null) {
            return "";
        }
        String trimmed = file.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        int slash = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
        String base = slash >= 0 ? trimmed.substring(slash + 1) : trimmed;
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        return base.trim();
    }

    private static boolean isDigits(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both null and whitespace-only input give "", so callers can test isEmpty alone.
     */
    private static String normalizeName(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? "" : trimmed;
    }

    /**
     * padded selects the %03d format; optionalSuffix allows the bare base to be used once before
     * any numbered name.
     */
    private record AutoNameSpec(String base, boolean padded, boolean optionalSuffix) {
    }

    /**
     * baseUsed is true when some scanned name equals the base exactly; usedNumbers holds every
     * positive index parsed.
     */
    private record UsedNames(boolean baseUsed, Set<Integer> usedNumbers) {
    }
}
