/*
 * Works out how to show an NPC in a compact list: a text label, its tag strings with a stable
 * colour for each, and a square icon. drawIcon tries three sources in order: the skin face from
 * resolveFaceTexture, then a mob icon image from resolveMobIconTexture, then a plain grey square.
 * Player-model NPCs use their stored skin file, or a file found by username, and fall back to the
 * default wide or slim skin. Other models look under the mod's mob_icons folder, trying
 * variant-specific file names before the plain entity name. Resource checks go through the current
 * client and give null or the fallback when there is none.
 */
package com.ralrilio.client.batch;

import com.ralrilio.NametagDefaults;
import com.ralrilio.client.FileBackedAssetIds;
import com.ralrilio.client.MojangSkinResolver;
import com.ralrilio.client.NpcSkinStorage;
import com.ralrilio.client.settings.RalriLioConfig;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.SkinData;
import com.ralrilio.entity.RalriLioEntity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_7532;

public final class NpcIconProvider {
    private NpcIconProvider() {}

    private static final class_2960 STEVE_SKIN_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    private static final class_2960 ALEX_SKIN_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/slim/alex.png");
    private static final String MOB_ICON_PREFIX = "textures/gui/mob_icons/";
    private static final class_2960 MOB_ICON_FALLBACK = class_2960.method_60655("ralrilio", MOB_ICON_PREFIX + "_fallback.png");
    private static final class_2960 MOB_ICON_CUSTOM = class_2960.method_60655("ralrilio", MOB_ICON_PREFIX + "custom.png");
    /**
     * Holds the pixel width and height of each mob icon id, filled by resolveTextureSize so a file
     * is decoded only once. Failed reads are not stored, so they are retried on the next draw.
     */
    private static final Map<class_2960, int[]> TEXTURE_SIZE_CACHE = new HashMap<>();

    /**
     * Holds opaque ARGB colours picked by hash for tags with no configured colour. The order fixes
     * which colour each tag gets, so reordering or resizing the array recolours existing tags.
     */
    private static final int[] TAG_PALETTE = {
            0xFFFF6B6B,
            0xFF4ECDC4,
            0xFFFFD93D,
            0xFF6C5CE7,
            0xFFFF8A5C,
            0xFF48DBFB,
            0xFFA29BFE,
            0xFF55E6C1,
            0xFFFF6F91,
            0xFFF8B500
    };

    /**
     * A null or blank tag gets a neutral grey. A colour from the config wins, with its alpha
     * forced to opaque: an override of 0x123456 becomes 0xFF123456. Otherwise floorMod keeps even
     * a negative hashCode in the range 0 to 9, so the same trimmed tag text always maps to the
     * same palette entry.
     */
    public static int tagColor(String tag) {
        String normalized = tag == null ? "" : tag.trim();
        if (normalized.isEmpty()) {
            return 0xFF9AA3AD;
        }
        Integer override = RalriLioConfig.get().getTagColor(normalized);
        if (override != null) {
            return 0xFF000000 | (override & 0xFFFFFF);
        }
        int index = Math.floorMod(normalized.hashCode(), TAG_PALETTE.length);
        return TAG_PALETTE[index];
    }

    public static List<String> tagsOf(RalriLioEntity npc) {
        return npc == null ? List.of() : tagsOf(npc.getData());
    }

    /**
     * Never returns null: missing data, missing visual modifiers or a null tag list all give an
     * empty immutable list. Otherwise the data's list is returned as is, with no copy made here.
     */
    public static List<String> tagsOf(RalriLioData data) {
        if (data == null || data.visualModifiers() == null) {
            return List.of();
        }
        List<String> tags = data.visualModifiers().tags();
        return tags != null ? tags : List.of();
    }

    /**
     * Prefers the effective name. When that is null or empty, the label is "NPC " plus the first
     * eight characters of the UUID string, such as "NPC 1a2b3c4d".
     */
    public static String labelFor(RalriLioEntity npc) {
        if (npc == null) {
            return "";
        }
        String name = NametagDefaults.getEffectiveName(npc);
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return "NPC " + shortUuid(npc);
    }

    /**
     * Follows the same rule as the entity overload, but the UUID comes from the caller. A null
     * UUID yields just "NPC ", because substring(0, 0) of the empty string is empty.
     */
    public static String labelFor(RalriLioData data, java.util.UUID fallbackUuid) {
        if (data == null) {
            return "";
        }
        String name = NametagDefaults.getEffectiveName(data);
        if (name != null && !name.isEmpty()) {
            return name;
        }
        String id = fallbackUuid != null ? fallbackUuid.toString() : "";
        return "NPC " + id.substring(0, Math.min(8, id.length()));
    }

    private static String shortUuid(RalriLioEntity npc) {
        String id = npc.method_5667().toString();
        return id.substring(0, Math.min(8, id.length()));
    }

    public static void drawIcon(class_332 ctx, RalriLioEntity npc, int x, int y, int size) {
        drawIcon(ctx, npc == null ? null : npc.getData(), x, y, size);
    }

    /**
     * Fills the square from (x, y) to (x + size, y + size). The face and mob paths never both
     * apply, because the face needs a player model and the mob lookup rejects one. A null data
     * gets a darker square than a model with no icon.
     */
    public static void drawIcon(class_332 ctx, RalriLioData data, int x, int y, int size) {
        if (data == null) {
            ctx.method_25294(x, y, x + size, y + size, 0xFF2A2A2A);
            return;
        }
        class_2960 face = resolveFaceTexture(data);
        if (face != null) {
            class_7532.method_44445(ctx, face, x, y, size, true, false, 0xFFFFFFFF);
            return;
        }
        class_2960 mob = resolveMobIconTexture(data);
        if (mob != null) {
            int[] dim = resolveTextureSize(mob);
            // The image's real pixel size is passed as both source region and texture size, so the
            // whole file maps onto the size-by-size square. An unreadable image is treated as 16
            // by 16.
            ctx.method_25302(class_10799.field_56883, mob, x, y, 0f, 0f, size, size, dim[0], dim[1], dim[0], dim[1]);
            return;
        }
        // Reached only for a non-player model when no variant, base, custom or fallback icon
        // resource exists.
        ctx.method_25294(x, y, x + size, y + size, 0xFF3A3A3A);
    }

    public static class_2960 resolveFaceTexture(RalriLioEntity npc) {
        return npc == null ? null : resolveFaceTexture(npc.getData());
    }

    /**
     * Returns null only for null data or a non-player model. Past that check it always returns
     * either a usable skin id or a default skin, so a non-null result can be drawn. A missing
     * model or player model falls back to the default model's settings to choose slim or wide.
     */
    public static class_2960 resolveFaceTexture(RalriLioData data) {
        if (data == null || !isPlayerModel(data)) {
            return null;
        }

        ModelData.PlayerModel playerModel = data.model() == null || data.model().playerModel() == null
                ? ModelData.DEFAULT.playerModel()
                : data.model().playerModel();
        class_2960 fallback = playerModel.isSlim() ? ALEX_SKIN_TEXTURE : STEVE_SKIN_TEXTURE;

        SkinData skin = data.appearance() != null ? data.appearance().skin() : null;
        String file = skin != null ? skin.file() : null;
        class_310 client = class_310.method_1551();
        // With no client, nothing can be checked or loaded, so the default skin is used.
        if (client == null) {
            return fallback;
        }

        // A stored file wins. The username is used to look up a file only when no file is set.
        if ((file == null || file.isBlank()) && skin != null && skin.username() != null && !skin.username().isBlank()) {
            file = MojangSkinResolver.findStoredSkinFileForUsername(client, skin.username());
        }
        if (file == null || file.isBlank()) {
            return fallback;
        }

        class_2960 resolved = parseSkinIdentifier(file);
        if (resolved == null) {
            return fallback;
        }
        // Ids that NpcSkinStorage recognises are always loaded through it rather than checked as
        // resources. Any other id is accepted if it exists as a resource, and otherwise is also
        // handed to NpcSkinStorage to load. When loading fails, the default skin is returned.
        if (NpcSkinStorage.isSkinIdentifier(resolved)) {
            return NpcSkinStorage.ensureTextureLoaded(client, resolved) ? resolved : fallback;
        }
        if (client.method_1478().method_14486(resolved).isPresent()) {
            return resolved;
        }
        return NpcSkinStorage.ensureTextureLoaded(client, resolved) ? resolved : fallback;
    }

    public static class_2960 resolveMobIconTexture(RalriLioEntity npc) {
        return npc == null ? null : resolveMobIconTexture(npc.getData());
    }

    /**
     * Tries candidates in this order: each variant file, the plain entity file, custom.png for
     * custom models, then _fallback.png; it returns null when none exists. For entity "cat" with
     * variant "black", mob_icons/cat_black.png is tried before mob_icons/cat.png.
     */
    public static class_2960 resolveMobIconTexture(RalriLioData data) {
        if (data == null || isPlayerModel(data)) {
            return null;
        }
        if (data.model() == null) {
            return resourceExists(MOB_ICON_FALLBACK) ? MOB_ICON_FALLBACK : null;
        }

        String path = normalizeMobIconPath(data.model().entityId());
        // A blank entity path skips both entity-specific lookups, but the custom and fallback
        // icons can still be used.
        if (!path.isBlank()) {
            for (String variant : buildMobIconVariantCandidates(data.model().entityVariant())) {
                class_2960 variantId = class_2960.method_60655(
                        "ralrilio",
                        MOB_ICON_PREFIX + path + "_" + variant + ".png"
                );
                if (resourceExists(variantId)) {
                    return variantId;
                }
            }

            class_2960 baseId = class_2960.method_60655("ralrilio", MOB_ICON_PREFIX + path + ".png");
            if (resourceExists(baseId)) {
                return baseId;
            }
        }

        if ("custom".equalsIgnoreCase(data.model().type()) && resourceExists(MOB_ICON_CUSTOM)) {
            return MOB_ICON_CUSTOM;
        }
        return resourceExists(MOB_ICON_FALLBACK) ? MOB_ICON_FALLBACK : null;
    }

    /**
     * Missing data or a missing model counts as a player. A type of "custom" is never a player,
     * even with a player entity id. Otherwise a blank type, "player", "minecraft:player", or an
     * entity id of "minecraft:player" (all case-insensitive) mean a player.
     */
    private static boolean isPlayerModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return true;
        }
        ModelData model = data.model();
        String type = model.type();
        String entityId = model.entityId();
        if ("custom".equalsIgnoreCase(type)) {
            return false;
        }
        return type == null
                || type.isBlank()
                || "player".equalsIgnoreCase(type)
                || "minecraft:player".equalsIgnoreCase(type)
                || "minecraft:player".equalsIgnoreCase(entityId);
    }

    /**
     * When the value parses as an id, only its path is kept and the namespace is dropped;
     * otherwise the raw text is used. The result is trimmed and lower-cased, and each character
     * outside a-z, 0-9, '_', '.', '/' and '-' becomes '_', so it fits inside the icon file path.
     */
    private static String normalizeMobIconPath(String entityIdValue) {
        class_2960 entityId = class_2960.method_12829(entityIdValue);
        String path = entityId != null ? entityId.method_12832() : entityIdValue;
        if (path == null) {
            return "";
        }
        String normalized = path.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return "";
        }
        return normalized.replaceAll("[^a-z0-9_./-]", "_");
    }

    /**
     * Cleans the value the same way as the entity path but without id parsing, so a colon or '='
     * becomes '_'.
     */
    private static String normalizeMobIconVariant(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return "";
        }
        return normalized.replaceAll("[^a-z0-9_./-]", "_");
    }

    private static boolean isTrueMobIconVariantValue(String value) {
        if (value == null) {
            return false;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "1", "yes", "on" -> true;
            default -> false;
        };
    }

    /**
     * Builds file-name suffixes in trial order with duplicates removed. The list holds the whole
     * cleaned variant, then each ';'-separated value with any namespace removed, then the key of
     * each pair whose value means true, then the '_'-joined values in order and reversed. For
     * "color=red;pattern=minecraft:stripe" it gives "color_red_pattern_minecraft_stripe", "red",
     * "stripe", "red_stripe", "stripe_red".
     */
    private static List<String> buildMobIconVariantCandidates(String entityVariant) {
        List<String> out = new ArrayList<>();
        if (entityVariant == null || entityVariant.isBlank()) {
            return out;
        }

        String raw = entityVariant.trim().toLowerCase(Locale.ROOT);
        if (raw.isBlank()) {
            return out;
        }

        Set<String> unique = new LinkedHashSet<>();

        String normalized = normalizeMobIconVariant(raw);
        if (!normalized.isBlank()) {
            unique.add(normalized);
        }

        List<String> values = new ArrayList<>();
        for (String part : raw.split(";")) {
            if (part == null || part.isBlank()) {
                continue;
            }
            int eq = part.indexOf('=');
            // Skips parts with no '=', with '=' first (an empty key) or with '=' last (an empty
            // value).
            if (eq <= 0 || eq >= part.length() - 1) {
                continue;
            }

            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if (value.isBlank()) {
                continue;
            }

            if (value.contains(":")) {
                value = value.substring(value.indexOf(':') + 1);
            }
            value = normalizeMobIconVariant(value);
            if (!value.isBlank()) {
                values.add(value);
                unique.add(value);
            }

            String keyPath = key.contains(":") ? key.substring(key.indexOf(':') + 1) : key;
            keyPath = normalizeMobIconVariant(keyPath);
            // The true test runs on the already cleaned value, so "sheared=true" adds both "true"
            // and "sheared" as candidates.
            if (!keyPath.isBlank() && isTrueMobIconVariantValue(value)) {
                unique.add(keyPath);
            }
        }

        if (values.size() >= 2) {
            String joined = normalizeMobIconVariant(String.join("_", values));
            if (!joined.isBlank()) {
                unique.add(joined);
            }
            List<String> reversedValues = new ArrayList<>(values);
            Collections.reverse(reversedValues);
            String reversed = normalizeMobIconVariant(String.join("_", reversedValues));
            if (!reversed.isBlank()) {
                unique.add(reversed);
            }
        }

        out.addAll(unique);
        return out;
    }

    private static class_2960 parseSkinIdentifier(String value) {
        return FileBackedAssetIds.parseStoredIdentifier(value, "ralrilio");
    }

    /**
     * Returns false with no client, so icon lookups made before a client exists resolve to null.
     */
    private static boolean resourceExists(class_2960 id) {
        if (id == null) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }
        return client.method_1478().method_14486(id).isPresent();
    }

    /**
     * Decodes the resource once to learn its width and height, each at least 1, and caches the
     * pair. A null id, no client, a missing resource or a read error returns 16 by 16 without
     * caching.
     */
    private static int[] resolveTextureSize(class_2960 id) {
        int[] cached = TEXTURE_SIZE_CACHE.get(id);
        if (cached != null) {
            return cached;
        }
        int[] fallback = new int[]{16, 16};
        if (id == null) {
            return fallback;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return fallback;
        }

        class_3298 resource = client.method_1478().method_14486(id).orElse(null);
        if (resource == null) {
            return fallback;
        }
        try (InputStream stream = resource.method_14482()) {
            class_1011 image = class_1011.method_4309(stream);
            int[] size = new int[]{Math.max(1, image.method_4307()), Math.max(1, image.method_4323())};
            // The decoded image is closed as soon as its size is read, and only the two numbers
            // are kept.
            image.close();
            TEXTURE_SIZE_CACHE.put(id, size);
            return size;
        } catch (Exception ex) {
            return fallback;
        }
    }
}
