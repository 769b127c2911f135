/*
 * Keeps one process-wide settings object that is filled from a JSON file under the game directory
 * on the first get() and rewritten in full by save(). load() passes each known key through a typed
 * reader that falls back to the current field value, clamps the numbers, and rebuilds the color
 * and favorites maps from scratch. save() applies the same sanitizers and leaves out empty maps.
 * Instance getters clamp the public fields again on every read. get, load and save lock on the
 * class, and togglePickerFavorite writes to disk at once through save().
 */
package com.ralrilio.client.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Single shared settings object, read lazily from config/ralrilio/settings.json under the game
 * directory. Values are sanitized again on load, on save and in the getters, so out-of-range
 * writes to the public fields do not reach the file.
 */
public final class RalriLioConfig {
    /**
     * Created eagerly, so its field initializers are the values used when the file is missing or a
     * key is absent or of the wrong type.
     */
    private static final RalriLioConfig INSTANCE = new RalriLioConfig();
    /**
     * Pretty printing makes save() write indented, multi-line JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String CONFIG_DIR = "config/ralrilio";
    private static final String CONFIG_FILE = "settings.json";

    private static final double DEFAULT_ENCHANTMENT_GLINT_STRENGTH = 1.0D;
    private static final double MAX_ENCHANTMENT_GLINT_STRENGTH = 4.0D;
    private static final double DEFAULT_ENCHANTMENT_GLINT_PHASE = 0.0D;
    private static final double DEFAULT_CAMERA_SPEED_MULTIPLIER = 1.0D;
    private static final double MIN_CAMERA_SPEED_MULTIPLIER = 0.1D;
    private static final double MAX_CAMERA_SPEED_MULTIPLIER = 10.0D;
    /**
     * The default equals the infinite sentinel, so a fresh config and a NaN or infinite stored
     * reach both read as infinite.
     */
    private static final double DEFAULT_WAND_REACH_BLOCKS = 0.0D;
    /**
     * Wand reach uses its sign as a mode: any negative value becomes -1 and means vanilla, exactly
     * zero means infinite, and positive values are clamped to 1..2048.
     */
    private static final double VANILLA_WAND_REACH_BLOCKS = -1.0D;
    private static final double INFINITE_WAND_REACH_BLOCKS = 0.0D;
    private static final double MIN_WAND_REACH_BLOCKS = 1.0D;
    private static final double MAX_WAND_REACH_BLOCKS = 2048.0D;

    /**
     * Guarded by the class lock. It is set before any reading, so a missing or broken file is not
     * retried on every get().
     */
    private static boolean loaded;

    public MovementType movementType = MovementType.BLENDER;
    public boolean tutorialKeys = false;
    public boolean hideDebug = true;
    public boolean npcAutoEquip = true;
    /**
     * 0 means default scale, and 1..4 are explicit multipliers.
     */
    public int modGuiScale = 0;
    public double enchantmentGlintStrength = DEFAULT_ENCHANTMENT_GLINT_STRENGTH;
    public boolean enchantmentGlintFrozen = false;
    /**
     * Kept within 0..1 by its sanitizer.
     */
    public double enchantmentGlintPhase = DEFAULT_ENCHANTMENT_GLINT_PHASE;
    public boolean enchantmentItemGlintMatchesArmor = false;
    public boolean editorAllowClipping = true;
    public boolean editorAllowFloating = true;
    public double cameraSpeedMultiplier = DEFAULT_CAMERA_SPEED_MULTIPLIER;
    public double wandReachBlocks = DEFAULT_WAND_REACH_BLOCKS;
    /**
     * Keys are trimmed tag names, and values are 24-bit RGB with the alpha byte masked off.
     */
    public Map<String, Integer> tagColors = new LinkedHashMap<>();
    /**
     * Holds only the three keys accepted by isThemeColorKey, stored as 24-bit RGB.
     */
    public Map<String, Integer> themeColors = new LinkedHashMap<>();
    /**
     * Keys are trimmed, lowercased categories mapping to insertion-ordered item ids. Empty sets
     * are skipped when saving.
     */
    public Map<String, Set<String>> pickerFavorites = new LinkedHashMap<>();

    private RalriLioConfig() {
    }

    /**
     * Lazy entry point: the first call reads the file, and later calls return the same instance
     * without touching disk.
     */
    public static synchronized RalriLioConfig get() {
        if (!loaded) load();
        return INSTANCE;
    }

    public static synchronized void load() {
        // A missing file returns before any assignment, so an explicit reload keeps the in-memory
        // values instead of resetting them.
        loaded = true;
        Path file = configFile();
        if (!Files.exists(file)) return;
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(text);
            // A root that is not an object, such as an array or a bare number, leaves every field
            // unchanged.
            if (parsed == null || !parsed.isJsonObject()) return;
            JsonObject root = parsed.getAsJsonObject();
            // Each reader gets the current value as its fallback, so a missing or mistyped key
            // keeps what is already in memory.
            INSTANCE.movementType = readMovementType(root, "movementType", INSTANCE.movementType);
            INSTANCE.tutorialKeys = readBoolean(root, "tutorialKeys", INSTANCE.tutorialKeys);
            INSTANCE.hideDebug = readBoolean(root, "hideDebug", INSTANCE.hideDebug);
            INSTANCE.npcAutoEquip = readBoolean(root, "npcAutoEquip", INSTANCE.npcAutoEquip);
            INSTANCE.modGuiScale = sanitizeGuiScale(readInt(root, "modGuiScale", INSTANCE.modGuiScale));
            INSTANCE.enchantmentGlintStrength = sanitizeEnchantmentGlintStrength(readDouble(root, "enchantmentGlintStrength", INSTANCE.enchantmentGlintStrength));
            INSTANCE.enchantmentGlintFrozen = readBoolean(root, "enchantmentGlintFrozen", INSTANCE.enchantmentGlintFrozen);
            INSTANCE.enchantmentGlintPhase = sanitizeEnchantmentGlintPhase(readDouble(root, "enchantmentGlintPhase", INSTANCE.enchantmentGlintPhase));
            INSTANCE.enchantmentItemGlintMatchesArmor = readBoolean(root, "enchantmentItemGlintMatchesArmor", INSTANCE.enchantmentItemGlintMatchesArmor);
            INSTANCE.editorAllowClipping = readBoolean(root, "editorAllowClipping", INSTANCE.editorAllowClipping);
            INSTANCE.editorAllowFloating = readBoolean(root, "editorAllowFloating", INSTANCE.editorAllowFloating);
            INSTANCE.cameraSpeedMultiplier = sanitizeCameraSpeedMultiplier(readDouble(root, "cameraSpeedMultiplier", INSTANCE.cameraSpeedMultiplier));
            INSTANCE.wandReachBlocks = sanitizeWandReachBlocks(readDouble(root, "wandReachBlocks", INSTANCE.wandReachBlocks));
            // The maps are replaced, not merged: an absent or non-object key yields an empty map
            // and discards the in-memory entries.
            INSTANCE.tagColors = readTagColors(root, "tagColors");
            INSTANCE.themeColors = readThemeColors(root, "themeColors");
            INSTANCE.pickerFavorites = readPickerFavorites(root, "pickerFavorites");
            // Runs after the favorites are read, so ids moved here reach the file on the next
            // save().
            migrateLegacyCustomModelFavorites(INSTANCE.pickerFavorites);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("[NPC studio] Failed to load settings config", ex);
        }
    }

    public static synchronized void save() {
        // Marks the config as loaded so that a later get() does not replace the values just
        // written with an older file read.
        loaded = true;
        try {
            Files.createDirectories(configDirectory());
            JsonObject root = new JsonObject();
            root.addProperty("movementType", INSTANCE.movementType.name());
            root.addProperty("tutorialKeys", INSTANCE.tutorialKeys);
            root.addProperty("hideDebug", INSTANCE.hideDebug);
            root.addProperty("npcAutoEquip", INSTANCE.npcAutoEquip);
            root.addProperty("modGuiScale", sanitizeGuiScale(INSTANCE.modGuiScale));
            root.addProperty("enchantmentGlintStrength", sanitizeEnchantmentGlintStrength(INSTANCE.enchantmentGlintStrength));
            root.addProperty("enchantmentGlintFrozen", INSTANCE.enchantmentGlintFrozen);
            root.addProperty("enchantmentGlintPhase", sanitizeEnchantmentGlintPhase(INSTANCE.enchantmentGlintPhase));
            root.addProperty("enchantmentItemGlintMatchesArmor", INSTANCE.enchantmentItemGlintMatchesArmor);
            root.addProperty("editorAllowClipping", INSTANCE.editorAllowClipping);
            root.addProperty("editorAllowFloating", INSTANCE.editorAllowFloating);
            root.addProperty("cameraSpeedMultiplier", sanitizeCameraSpeedMultiplier(INSTANCE.cameraSpeedMultiplier));
            root.addProperty("wandReachBlocks", sanitizeWandReachBlocks(INSTANCE.wandReachBlocks));
            JsonObject tagColors = new JsonObject();
            for (Map.Entry<String, Integer> entry : INSTANCE.tagColors.entrySet()) {
                String tag = sanitizeTagKey(entry.getKey());
                Integer color = sanitizeColor(entry.getValue());
                // Colors are written as six uppercase hex digits, e.g. 0x00FF8800 becomes
                // "#FF8800". If two raw keys trim to the same tag, the later one replaces the
                // earlier.
                if (!tag.isEmpty() && color != null) tagColors.addProperty(tag, String.format("#%06X", color));
            }
            // An empty map leaves the key out, and load() then builds an empty map for it.
            if (tagColors.size() > 0) root.add("tagColors", tagColors);
            JsonObject themeColorsJson = new JsonObject();
            for (Map.Entry<String, Integer> entry : INSTANCE.themeColors.entrySet()) {
                String key = entry.getKey();
                Integer color = sanitizeColor(entry.getValue());
                if (isThemeColorKey(key) && color != null) themeColorsJson.addProperty(key, String.format("#%06X", color));
            }
            if (themeColorsJson.size() > 0) root.add("themeColors", themeColorsJson);
            JsonObject pickerFavoritesJson = new JsonObject();
            for (Map.Entry<String, Set<String>> entry : INSTANCE.pickerFavorites.entrySet()) {
                String category = sanitizeFavoriteCategory(entry.getKey());
                // Blank categories and null or empty sets are not written.
                if (category.isEmpty() || entry.getValue() == null || entry.getValue().isEmpty()) continue;
                JsonArray favorites = new JsonArray();
                for (String rawId : entry.getValue()) {
                    String id = sanitizeFavoriteId(rawId);
                    if (!id.isEmpty()) favorites.add(id);
                }
                // A category whose ids all trim to blank is dropped entirely.
                if (favorites.size() > 0) pickerFavoritesJson.add(category, favorites);
            }
            if (pickerFavoritesJson.size() > 0) root.add("pickerFavorites", pickerFavoritesJson);
            // Replaces the whole file with the newly built JSON.
            Files.writeString(configFile(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("[NPC studio] Failed to save settings config", ex);
        }
    }

    public boolean isNpcAutoEquipEnabled() {
        return this.npcAutoEquip;
    }

    public void setNpcAutoEquip(boolean enabled) {
        this.npcAutoEquip = enabled;
    }

    public int getModGuiScale() {
        return sanitizeGuiScale(this.modGuiScale);
    }

    public void setModGuiScale(int scale) {
        this.modGuiScale = sanitizeGuiScale(scale);
    }

    /**
     * Steps 0→1→2→3→4→0. A stored value above 4 is clamped first, so 7 reads as 4 and cycles to 0.
     */
    public void cycleModGuiScale() {
        int current = getModGuiScale();
        this.modGuiScale = current >= 4 ? 0 : current + 1;
    }

    /**
     * For example, 0 gives "Default" and 2 gives "2x".
     */
    public String modGuiScaleLabel() {
        int scale = getModGuiScale();
        return scale <= 0 ? "Default" : scale + "x";
    }

    public double getEnchantmentGlintStrength() {
        return sanitizeEnchantmentGlintStrength(this.enchantmentGlintStrength);
    }

    public void setEnchantmentGlintStrength(double strength) {
        this.enchantmentGlintStrength = sanitizeEnchantmentGlintStrength(strength);
    }

    /**
     * Assigns directly, since the default is already inside the clamp range.
     */
    public void resetEnchantmentGlintStrength() {
        this.enchantmentGlintStrength = DEFAULT_ENCHANTMENT_GLINT_STRENGTH;
    }

    /**
     * Returns the upper clamp bound that the strength setter and getter enforce.
     */
    public static double maxEnchantmentGlintStrength() {
        return MAX_ENCHANTMENT_GLINT_STRENGTH;
    }

    public boolean isEnchantmentGlintFrozen() {
        return this.enchantmentGlintFrozen;
    }

    public void setEnchantmentGlintFrozen(boolean frozen) {
        this.enchantmentGlintFrozen = frozen;
    }

    /**
     * The value is clamped to 0..1, and NaN or infinite values read as 0.
     */
    public double getEnchantmentGlintPhase() {
        return sanitizeEnchantmentGlintPhase(this.enchantmentGlintPhase);
    }

    public void setEnchantmentGlintPhase(double phase) {
        this.enchantmentGlintPhase = sanitizeEnchantmentGlintPhase(phase);
    }

    public void resetEnchantmentGlintPhase() {
        this.enchantmentGlintPhase = DEFAULT_ENCHANTMENT_GLINT_PHASE;
    }

    public boolean isEnchantmentItemGlintMatchingArmor() {
        return this.enchantmentItemGlintMatchesArmor;
    }

    public void setEnchantmentItemGlintMatchesArmor(boolean matchesArmor) {
        this.enchantmentItemGlintMatchesArmor = matchesArmor;
    }

    public boolean isEditorAllowClipping() {
        return this.editorAllowClipping;
    }

    public void setEditorAllowClipping(boolean allowClipping) {
        this.editorAllowClipping = allowClipping;
    }

    public boolean isEditorAllowFloating() {
        return this.editorAllowFloating;
    }

    public void setEditorAllowFloating(boolean allowFloating) {
        this.editorAllowFloating = allowFloating;
    }

    public double getCameraSpeedMultiplier() {
        return sanitizeCameraSpeedMultiplier(this.cameraSpeedMultiplier);
    }

    public void setCameraSpeedMultiplier(double speedMultiplier) {
        this.cameraSpeedMultiplier = sanitizeCameraSpeedMultiplier(speedMultiplier);
    }

    public double getWandReachBlocks() {
        return sanitizeWandReachBlocks(this.wandReachBlocks);
    }

    public void setWandReachBlocks(double reachBlocks) {
        this.wandReachBlocks = sanitizeWandReachBlocks(reachBlocks);
    }

    /**
     * The cycle is infinite → vanilla → 16 → 32 → 64 → 128 → 256 → 512 → infinite. Values in
     * between jump to the next step, e.g. 40 → 64, 1.5 → 32 and 1000 → infinite.
     */
    public void cycleWandReachBlocks() {
        double current = getWandReachBlocks();
        if (isInfiniteWandReach(current)) this.wandReachBlocks = VANILLA_WAND_REACH_BLOCKS;
        else if (isVanillaWandReach(current)) this.wandReachBlocks = 16.0D;
        else if (current < 32.0D) this.wandReachBlocks = 32.0D;
        else if (current < 64.0D) this.wandReachBlocks = 64.0D;
        else if (current < 128.0D) this.wandReachBlocks = 128.0D;
        else if (current < 256.0D) this.wandReachBlocks = 256.0D;
        else if (current < 512.0D) this.wandReachBlocks = 512.0D;
        else this.wandReachBlocks = INFINITE_WAND_REACH_BLOCKS;
    }

    /**
     * Values are rounded for display, e.g. 16.4 gives "16 blocks".
     */
    public String wandReachLabel() {
        double reach = getWandReachBlocks();
        if (isVanillaWandReach(reach)) return "Vanilla";
        if (isInfiniteWandReach(reach)) return "Infinite";
        return (int) Math.round(reach) + " blocks";
    }

    public boolean isWandReachVanilla() {
        return isVanillaWandReach(getWandReachBlocks());
    }

    public boolean isWandReachInfinite() {
        return isInfiniteWandReach(getWandReachBlocks());
    }

    /**
     * Tests only the sign, so it gives the mode correctly for any value, sanitized or not.
     */
    public static boolean isVanillaWandReach(double reachBlocks) {
        return reachBlocks < 0.0D;
    }

    public static boolean isInfiniteWandReach(double reachBlocks) {
        return reachBlocks == 0.0D;
    }

    /**
     * Infinite reach still needs a finite ray length, so it uses the largest allowed reach, 2048
     * blocks.
     */
    public static double infiniteWandReachRaycastBlocks() {
        return MAX_WAND_REACH_BLOCKS;
    }

    /**
     * Looks up the trimmed tag. It returns null for a blank or null tag and for a tag with no
     * stored color.
     */
    public Integer getTagColor(String tag) {
        String key = sanitizeTagKey(tag);
        if (key.isEmpty()) return null;
        return this.tagColors.get(key);
    }

    /**
     * A null color removes the entry. Any other color has its alpha byte stripped before it is
     * stored.
     */
    public void setTagColor(String tag, Integer color) {
        String key = sanitizeTagKey(tag);
        if (key.isEmpty()) return;
        Integer sanitized = sanitizeColor(color);
        if (sanitized == null) this.tagColors.remove(key);
        else this.tagColors.put(key, sanitized);
    }

    /**
     * Stored colors get full alpha added, e.g. stored 0x336699 returns 0xFF336699. A null key or
     * unset entry returns defaultColor as given.
     */
    public int getThemeColor(String key, int defaultColor) {
        if (key == null) return defaultColor;
        Integer stored = this.themeColors.get(key);
        if (stored == null) return defaultColor;
        return 0xFF000000 | (stored & 0x00FFFFFF);
    }

    /**
     * Keys outside the three theme keys are ignored without error.
     */
    public void setThemeColor(String key, int color) {
        if (!isThemeColorKey(key)) return;
        this.themeColors.put(key, color & 0x00FFFFFF);
    }

    /**
     * Removes any key it is given, without checking the theme-key list.
     */
    public void removeThemeColor(String key) {
        if (key != null) this.themeColors.remove(key);
    }

    public void resetThemeColors() {
        this.themeColors.clear();
    }

    /**
     * Inputs are normalized before lookup, so " Mobs " and "mobs" name the same category. A blank
     * category or id is never a favorite.
     */
    public boolean isPickerFavorite(String category, String itemId) {
        String safeCategory = sanitizeFavoriteCategory(category);
        String safeItemId = sanitizeFavoriteId(itemId);
        if (safeCategory.isEmpty() || safeItemId.isEmpty()) return false;
        Set<String> favorites = this.pickerFavorites.get(safeCategory);
        return favorites != null && favorites.contains(safeItemId);
    }

    /**
     * Returns the new state, true if the id is now a favorite. Removing the last id also removes
     * its category, so no empty sets remain, and every valid toggle saves at once. Blank inputs
     * return false without saving.
     */
    public boolean togglePickerFavorite(String category, String itemId) {
        String safeCategory = sanitizeFavoriteCategory(category);
        String safeItemId = sanitizeFavoriteId(itemId);
        if (safeCategory.isEmpty() || safeItemId.isEmpty()) return false;
        Set<String> favorites = this.pickerFavorites.computeIfAbsent(safeCategory, ignored -> new LinkedHashSet<>());
        boolean favorite;
        if (favorites.remove(safeItemId)) {
            favorite = false;
            if (favorites.isEmpty()) this.pickerFavorites.remove(safeCategory);
        } else {
            favorites.add(safeItemId);
            favorite = true;
        }
        save();
        return favorite;
    }

    private static Path configDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve(CONFIG_DIR);
    }

    private static Path configFile() {
        return configDirectory().resolve(CONFIG_FILE);
    }

    private static boolean readBoolean(JsonObject root, String key, boolean fallback) {
        // Objects, arrays and JSON null fall back. The catch also covers primitives that cannot
        // convert to a boolean.
        if (root == null || key == null || !root.has(key) || !root.get(key).isJsonPrimitive()) return fallback;
        try {
            return root.get(key).getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int readInt(JsonObject root, String key, int fallback) {
        // A string such as "abc" fails conversion and returns the fallback, which load() then
        // clamps.
        if (root == null || key == null || !root.has(key) || !root.get(key).isJsonPrimitive()) return fallback;
        try {
            return root.get(key).getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double readDouble(JsonObject root, String key, double fallback) {
        // Returns the parsed value unclamped. load() passes it through the matching sanitizer.
        if (root == null || key == null || !root.has(key) || !root.get(key).isJsonPrimitive()) return fallback;
        try {
            return root.get(key).getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Values of 0 or below become 0, and values above 4 become 4, e.g. -3 → 0 and 9 → 4.
     */
    private static int sanitizeGuiScale(int scale) {
        if (scale <= 0) return 0;
        return Math.min(4, scale);
    }

    /**
     * The value is clamped to 0..4, e.g. 5.5 → 4 and -1 → 0. NaN or infinite values become 1.
     */
    private static double sanitizeEnchantmentGlintStrength(double strength) {
        if (Double.isNaN(strength) || Double.isInfinite(strength)) return DEFAULT_ENCHANTMENT_GLINT_STRENGTH;
        return Math.max(0.0D, Math.min(MAX_ENCHANTMENT_GLINT_STRENGTH, strength));
    }

    private static double sanitizeEnchantmentGlintPhase(double phase) {
        if (Double.isNaN(phase) || Double.isInfinite(phase)) return DEFAULT_ENCHANTMENT_GLINT_PHASE;
        return Math.max(0.0D, Math.min(1.0D, phase));
    }

    /**
     * The value is clamped to 0.1..10, e.g. 0 → 0.1 and 25 → 10. NaN or infinite values become 1.
     */
    private static double sanitizeCameraSpeedMultiplier(double speedMultiplier) {
        if (Double.isNaN(speedMultiplier) || Double.isInfinite(speedMultiplier)) return DEFAULT_CAMERA_SPEED_MULTIPLIER;
        return Math.max(MIN_CAMERA_SPEED_MULTIPLIER, Math.min(MAX_CAMERA_SPEED_MULTIPLIER, speedMultiplier));
    }

    /**
     * The order matters because zero and negative values are modes, not distances. NaN becomes 0
     * (infinite), -7 becomes -1, 0 stays 0, 0.5 becomes 1 and 5000 becomes 2048.
     */
    private static double sanitizeWandReachBlocks(double reachBlocks) {
        if (Double.isNaN(reachBlocks) || Double.isInfinite(reachBlocks)) return DEFAULT_WAND_REACH_BLOCKS;
        if (reachBlocks < 0.0D) return VANILLA_WAND_REACH_BLOCKS;
        if (reachBlocks == 0.0D) return INFINITE_WAND_REACH_BLOCKS;
        return Math.max(MIN_WAND_REACH_BLOCKS, Math.min(MAX_WAND_REACH_BLOCKS, reachBlocks));
    }

    /**
     * Builds a new map from a JSON object. Entries with a blank trimmed key or an unreadable color
     * are skipped.
     */
    private static Map<String, Integer> readTagColors(JsonObject root, String key) {
        Map<String, Integer> colors = new LinkedHashMap<>();
        if (root == null || key == null || !root.has(key) || !root.get(key).isJsonObject()) return colors;
        JsonObject object = root.getAsJsonObject(key);
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String tag = sanitizeTagKey(entry.getKey());
            Integer color = readColor(entry.getValue());
            if (!tag.isEmpty() && color != null) colors.put(tag, color);
        }
        return colors;
    }

    /**
     * Reuses the tag parser, which trims keys, so " accent " is kept as "accent". It then drops
     * any key that is not a theme key.
     */
    private static Map<String, Integer> readThemeColors(JsonObject root, String key) {
        Map<String, Integer> colors = readTagColors(root, key);
        colors.entrySet().removeIf(entry -> !isThemeColorKey(entry.getKey()));
        return colors;
    }

    /**
     * Categories whose value is not an array are skipped, and so are array elements that are not
     * primitives. A number or boolean element is kept as its string form.
     */
    private static Map<String, Set<String>> readPickerFavorites(JsonObject root, String key) {
        Map<String, Set<String>> favorites = new LinkedHashMap<>();
        if (root == null || key == null || !root.has(key) || !root.get(key).isJsonObject()) return favorites;
        JsonObject object = root.getAsJsonObject(key);
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String category = sanitizeFavoriteCategory(entry.getKey());
            JsonElement value = entry.getValue();
            if (category.isEmpty() || value == null || !value.isJsonArray()) continue;
            Set<String> ids = new LinkedHashSet<>();
            for (JsonElement element : value.getAsJsonArray()) {
                if (element == null || !element.isJsonPrimitive()) continue;
                try {
                    String id = sanitizeFavoriteId(element.getAsString());
                    if (!id.isEmpty()) ids.add(id);
                } catch (RuntimeException ignored) {
                }
            }
            // Categories with no usable ids are not stored.
            if (!ids.isEmpty()) favorites.put(category, ids);
        }
        return favorites;
    }

    private static String sanitizeFavoriteCategory(String category) {
        if (category == null) return "";
        return category.trim().toLowerCase(Locale.ROOT);
    }

    private static String sanitizeFavoriteId(String itemId) {
        return itemId == null ? "" : itemId.trim();
    }

    /**
     * Moves every "mobs" favorite without a "mob|" or "rigged_player|" prefix into
     * "custom_models". For example, mobs ["mob|zombie","statue"] becomes mobs ["mob|zombie"] and
     * custom_models ["statue"]. custom_models is created even if nothing moves, and save() then
     * skips it while it is empty.
     */
    private static void migrateLegacyCustomModelFavorites(Map<String, Set<String>> favorites) {
        if (favorites == null) return;
        Set<String> mobFavorites = favorites.get("mobs");
        if (mobFavorites == null || mobFavorites.isEmpty()) return;

        Set<String> customModels = favorites.computeIfAbsent("custom_models", ignored -> new LinkedHashSet<>());
        mobFavorites.removeIf(id -> {
            boolean customModel = id != null && !id.startsWith("mob|") && !id.startsWith("rigged_player|");
            if (customModel) customModels.add(id);
            return customModel;
        });
        // Removes the mobs category once every id has moved out of it.
        if (mobFavorites.isEmpty()) favorites.remove("mobs");
    }

    /**
     * The only keys accepted for theme colors. The match is exact and case-sensitive.
     */
    private static boolean isThemeColorKey(String key) {
        return "accent".equals(key) || "selectionPrimary".equals(key) || "selectionSecondary".equals(key);
    }

    /**
     * JSON numbers are read as ints. A string has one leading '#' removed; exactly six hex digits
     * are parsed as hex, and any other text as decimal. So "123456" is 0x123456, "255" is
     * 0x0000FF, and "red" gives null.
     */
    private static Integer readColor(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) return null;
        try {
            if (element.getAsJsonPrimitive().isNumber()) return sanitizeColor(element.getAsInt());
            String text = element.getAsString();
            if (text == null) return null;
            String normalized = text.trim();
            if (normalized.startsWith("#")) normalized = normalized.substring(1);
            if (normalized.matches("[0-9A-Fa-f]{6}")) return sanitizeColor(Integer.parseInt(normalized, 16));
            return sanitizeColor(Integer.parseInt(normalized));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String sanitizeTagKey(String tag) {
        if (tag == null) return "";
        return tag.trim();
    }

    /**
     * Keeps only the low 24 bits, e.g. 0xFF336699 → 0x336699, so alpha and the sign bit are
     * dropped.
     */
    private static Integer sanitizeColor(Integer color) {
        if (color == null) return null;
        return color & 0x00FFFFFF;
    }

    /**
     * valueOf needs the exact, case-sensitive constant name that save() writes with name(). An
     * unknown name throws and returns the fallback.
     */
    private static MovementType readMovementType(JsonObject root, String key, MovementType fallback) {
        if (root == null || key == null || !root.has(key) || !root.get(key).isJsonPrimitive()) return fallback;
        try {
            return MovementType.valueOf(root.get(key).getAsString());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
