/*
 * Keeps one set of editor settings per world or server in a single JSON file under the game
 * directory, and swaps those settings in as the client moves between worlds. The settings cover
 * environment overrides, dropped-entity settings, enchantment glint and world rules. activate
 * builds a scope key from the current singleplayer save path or server address, then finds or
 * creates the matching Profile. It pushes that profile's data into EnvironmentOverrideState,
 * DroppedEntitiesSettings and this class's own glint and world-rule fields. Setters change those
 * live fields and call markDirty; tick then counts ticks, and after FLUSH_DELAY_TICKS flushNow
 * copies the live state back into the profile and rewrites the whole file. deactivate flushes
 * first and then resets the live state, and every public method except maxEnchantmentGlintStrength
 * is synchronized on the class.
 */
package com.ralrilio.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.editor.EnvironmentOverrideState;
import com.ralrilio.client.settings.RalriLioConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1928;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.minecraft.class_642;
import net.minecraft.server.MinecraftServer;

public final class WorldTabSettingsStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_DIR = "config/ralrilio";
    private static final String CONFIG_FILE = "world-tab-settings.json";
    private static final int SCHEMA_CURRENT = 1;
    /**
     * Number of tick calls with no new change before pending changes are written. Each change
     * resets the count, so a run of edits is saved once, 20 ticks after the last of them.
     */
    private static final int FLUSH_DELAY_TICKS = 20;
    private static final double DEFAULT_GLINT_STRENGTH = 1.0d;
    private static final double DEFAULT_GLINT_PHASE = 0.0d;
    private static final int DEFAULT_WORLD_TICK_SPEED = 20;
    private static final int MIN_WORLD_TICK_SPEED = 0;
    private static final int MAX_WORLD_TICK_SPEED = 100;

    /**
     * Every known profile by scope key, in file order followed by creation order. save writes the
     * whole map, so profiles for worlds that are not active stay on disk.
     */
    private static final Map<String, Profile> PROFILES = new LinkedHashMap<>();

    private static boolean loaded;
    /**
     * True while saved or default state is being pushed into the live settings. markDirty ignores
     * calls in that window, so loading a profile never counts as an edit.
     */
    private static boolean applyingPersistedState;
    /**
     * dirty marks live state that has not been written since it changed. dirtyTicks counts tick
     * calls since the latest change and is set back to 0 by each change.
     */
    private static boolean dirty;
    private static int dirtyTicks;
    /**
     * Scope key and profile of the world now shown. Both are null when no world or server could be
     * identified, and then markDirty, flushNow and the tick counter do nothing.
     */
    private static String activeKey;
    private static Profile activeProfile;
    /**
     * False until the glint fields have been filled, either from RalriLioConfig or from a profile.
     * Until then, each glint getter and setter first copies the config values in.
     */
    private static boolean glintInitialized;
    private static double enchantmentGlintStrength = DEFAULT_GLINT_STRENGTH;
    private static boolean enchantmentGlintFrozen;
    private static double enchantmentGlintPhase = DEFAULT_GLINT_PHASE;
    private static boolean enchantmentItemGlintMatchesArmor;
    /**
     * Live world-rule values edited by the world tab. Their starting values match
     * WorldRulesData.defaults, and each activated profile replaces them.
     */
    private static boolean wrDaylightCycle;
    private static boolean wrWeatherCycle;
    private static boolean wrMobSpawn;
    private static boolean wrFireTick;
    private static boolean wrKeepInventory = true;
    private static boolean wrBlockDrops;
    private static int wrTickSpeed = DEFAULT_WORLD_TICK_SPEED;

    private WorldTabSettingsStore() {
    }

    /**
     * The flush runs first, while activeProfile still points to the previous world, so that
     * world's pending edits are written under its own key before activeKey changes. A new profile,
     * a changed label or raw scope, or a new dimension each mark the profile dirty so the change
     * reaches disk. With no identifiable world, the live settings are reset and nothing is saved.
     */
    public static synchronized void activate(class_310 client) {
        ensureLoaded();
        ensureGlintInitialized();
        flushNow();

        ProfileIdentity identity = resolveProfileIdentity(client);
        if (identity == null) {
            deactivateRuntimeOnly();
            return;
        }

        activeKey = identity.key();
        activeProfile = PROFILES.get(activeKey);
        if (activeProfile == null) {
            activeProfile = Profile.create(identity);
            PROFILES.put(activeKey, activeProfile);
            dirty = true;
            dirtyTicks = 0;
        } else if (activeProfile.updateIdentity(identity)) {
            dirty = true;
            dirtyTicks = 0;
        }
        String dimension = currentDimension(client);
        if (dimension != null && !dimension.equals(activeProfile.lastSeenDimension)) {
            activeProfile.lastSeenDimension = dimension;
            dirty = true;
            dirtyTicks = 0;
        }
        // Applied after the identity and dimension updates so the live state matches the stored
        // profile, even when the profile is brand new and holds only defaults.
        applyProfile(activeProfile);
    }

    /**
     * Runs once per client tick, and a dimension change counts as an edit that restarts the delay.
     * While dirty, each call adds one to dirtyTicks, and flushNow runs at 20. If the save fails,
     * dirty stays set and dirtyTicks stays at 20 or above, so the write is tried again on every
     * following tick.
     */
    public static synchronized void tick(class_310 client) {
        if (activeProfile != null && client != null && client.field_1687 != null) {
            String dimension = currentDimension(client);
            if (dimension != null && !dimension.equals(activeProfile.lastSeenDimension)) {
                activeProfile.lastSeenDimension = dimension;
                dirty = true;
                dirtyTicks = 0;
            }
        }
        if (!dirty || activeProfile == null) {
            return;
        }
        dirtyTicks++;
        if (dirtyTicks >= FLUSH_DELAY_TICKS) {
            flushNow();
        }
    }

    /**
     * The flush must come first, because deactivateRuntimeOnly clears dirty and the active profile
     * without saving.
     */
    public static synchronized void deactivate() {
        flushNow();
        deactivateRuntimeOnly();
    }

    /**
     * Entry point for edits made elsewhere. With no active profile it does nothing, so edits made
     * outside a world stay live only and are never stored.
     */
    public static synchronized void markDirty() {
        if (applyingPersistedState || activeProfile == null) {
            return;
        }
        dirty = true;
        dirtyTicks = 0;
    }

    /**
     * Writes only when the file was read, a profile is active and something changed. The live
     * state is copied into the profile, then the whole map is saved, and the flags are cleared
     * only if the save succeeds.
     */
    public static synchronized void flushNow() {
        if (!loaded || activeProfile == null || !dirty) {
            return;
        }
        captureActiveProfile();
        if (save()) {
            dirty = false;
            dirtyTicks = 0;
        }
    }

    /**
     * Sanitized on read as well as on write because the upper bound is read from RalriLioConfig on
     * every call, so a value stored under a higher limit is clamped to the current one.
     */
    public static synchronized double getEnchantmentGlintStrength() {
        ensureGlintInitialized();
        return sanitizeGlintStrength(enchantmentGlintStrength);
    }

    /**
     * Scales a caller's base strength by the stored multiplier, clamping both inputs and the
     * product to [0, max]. For example, with a max of 2.0, a base of 1.5 and a multiplier of 1.6
     * give 2.4, which is returned as 2.0. A NaN base counts as 1.0.
     */
    public static synchronized double composeEnchantmentGlintStrength(double baseStrength) {
        ensureGlintInitialized();
        double sanitizedBase = sanitizeGlintStrength(baseStrength);
        double multiplier = sanitizeGlintStrength(enchantmentGlintStrength);
        return sanitizeGlintStrength(sanitizedBase * multiplier);
    }

    /**
     * The stored value is always the sanitized one, so a request above the max stores the max.
     * Only a real change after sanitizing marks the profile dirty.
     */
    public static synchronized void setEnchantmentGlintStrength(double strength) {
        ensureGlintInitialized();
        double sanitized = sanitizeGlintStrength(strength);
        if (Double.compare(enchantmentGlintStrength, sanitized) == 0) {
            return;
        }
        enchantmentGlintStrength = sanitized;
        markDirty();
    }

    /**
     * Not synchronized; it reads the limit straight from RalriLioConfig.
     */
    public static double maxEnchantmentGlintStrength() {
        return RalriLioConfig.maxEnchantmentGlintStrength();
    }

    /**
     * Goes through the setter, so 1.0 is still clamped by the configured max and marks the profile
     * dirty only if the value changes.
     */
    public static synchronized void resetEnchantmentGlintStrength() {
        setEnchantmentGlintStrength(DEFAULT_GLINT_STRENGTH);
    }

    public static synchronized boolean isEnchantmentGlintFrozen() {
        ensureGlintInitialized();
        return enchantmentGlintFrozen;
    }

    public static synchronized void setEnchantmentGlintFrozen(boolean frozen) {
        ensureGlintInitialized();
        if (enchantmentGlintFrozen == frozen) {
            return;
        }
        enchantmentGlintFrozen = frozen;
        markDirty();
    }

    public static synchronized double getEnchantmentGlintPhase() {
        ensureGlintInitialized();
        return sanitizeGlintPhase(enchantmentGlintPhase);
    }

    /**
     * Phase is kept in [0, 1], so 1.7 is stored as 1.0 and NaN as 0.0. Only a real change marks
     * the profile dirty.
     */
    public static synchronized void setEnchantmentGlintPhase(double phase) {
        ensureGlintInitialized();
        double sanitized = sanitizeGlintPhase(phase);
        if (Double.compare(enchantmentGlintPhase, sanitized) == 0) {
            return;
        }
        enchantmentGlintPhase = sanitized;
        markDirty();
    }

    public static synchronized void resetEnchantmentGlintPhase() {
        setEnchantmentGlintPhase(DEFAULT_GLINT_PHASE);
    }

    public static synchronized boolean isEnchantmentItemGlintMatchingArmor() {
        ensureGlintInitialized();
        return enchantmentItemGlintMatchesArmor;
    }

    public static synchronized void setEnchantmentItemGlintMatchesArmor(boolean matchesArmor) {
        ensureGlintInitialized();
        if (enchantmentItemGlintMatchesArmor == matchesArmor) {
            return;
        }
        enchantmentItemGlintMatchesArmor = matchesArmor;
        markDirty();
    }

    /**
     * World-rule accessors need no lazy setup and change only the live fields. Each setter marks
     * the profile dirty only when the value differs, and the server sees the new values the next
     * time applyWorldRules(MinecraftServer) runs.
     */
    public static synchronized boolean isWorldRuleDaylightCycle() { return wrDaylightCycle; }
    public static synchronized void setWorldRuleDaylightCycle(boolean v) { if (wrDaylightCycle == v) return; wrDaylightCycle = v; markDirty(); }
    public static synchronized boolean isWorldRuleWeatherCycle() { return wrWeatherCycle; }
    public static synchronized void setWorldRuleWeatherCycle(boolean v) { if (wrWeatherCycle == v) return; wrWeatherCycle = v; markDirty(); }
    public static synchronized boolean isWorldRuleMobSpawn() { return wrMobSpawn; }
    public static synchronized void setWorldRuleMobSpawn(boolean v) { if (wrMobSpawn == v) return; wrMobSpawn = v; markDirty(); }
    public static synchronized boolean isWorldRuleFireTick() { return wrFireTick; }
    public static synchronized void setWorldRuleFireTick(boolean v) { if (wrFireTick == v) return; wrFireTick = v; markDirty(); }
    public static synchronized boolean isWorldRuleKeepInventory() { return wrKeepInventory; }
    public static synchronized void setWorldRuleKeepInventory(boolean v) { if (wrKeepInventory == v) return; wrKeepInventory = v; markDirty(); }
    public static synchronized boolean isWorldRuleBlockDrops() { return wrBlockDrops; }
    public static synchronized void setWorldRuleBlockDrops(boolean v) { if (wrBlockDrops == v) return; wrBlockDrops = v; markDirty(); }
    public static synchronized int getWorldTickSpeed() { return wrTickSpeed; }
    /**
     * Clamped before the comparison, so 150 is stored as 100 and -5 as 0.
     */
    public static synchronized void setWorldTickSpeed(int v) {
        int s = sanitizeWorldTickSpeed(v);
        if (wrTickSpeed == s) return;
        wrTickSpeed = s;
        markDirty();
    }

    /**
     * Sets the world rules on the server's game rules, on the server's thread: the rules being
     * edited while the server's world is the active profile, else those saved for that world, else
     * the defaults a new world gets. Fire tick off is a fire spread radius of 0; tick speed is the
     * random tick speed.
     */
    public static synchronized void applyWorldRules(MinecraftServer server) {
        ensureLoaded();
        // Builds the same key that resolveProfileIdentity makes for a singleplayer save, so this
        // server's world maps to the profile the client activated for it.
        Path saveRoot = server.method_27050(class_5218.field_24188).toAbsolutePath().normalize();
        String key = hashScope("singleplayer:" + normalizePath(saveRoot));
        Profile profile = PROFILES.get(key);
        // The rules object is chosen while the class lock is held, and the lambda reads only that
        // object, not the live fields.
        WorldRulesData rules = key.equals(activeKey) ? WorldRulesData.current()
            : profile != null ? profile.worldRules : WorldRulesData.defaults();
        server.execute(() -> {
            class_1928 gameRules = server.method_30002().method_64395();
            gameRules.method_76186(class_1928.field_19396, rules.daylightCycle, server);
            gameRules.method_76186(class_1928.field_19406, rules.weatherCycle, server);
            gameRules.method_76186(class_1928.field_19390, rules.mobSpawn, server);
            gameRules.method_76186(class_1928.field_56559, rules.fireTick ? class_1928.field_56559.method_76156() : 0, server);
            gameRules.method_76186(class_1928.field_19389, rules.keepInventory, server);
            gameRules.method_76186(class_1928.field_19392, rules.blockDrops, server);
            // Clamped again because a profile read from the file keeps whatever tickSpeed it held,
            // and normalize does not clamp it.
            gameRules.method_76186(class_1928.field_19399, sanitizeWorldTickSpeed(rules.tickSpeed), server);
        });
    }

    /**
     * Pushes each section of the profile into its live holder. The flag is cleared in finally, so
     * a failure part way through cannot leave markDirty disabled.
     */
    private static void applyProfile(Profile profile) {
        applyingPersistedState = true;
        try {
            // toSnapshot builds new snapshot objects, so later live changes reach the stored
            // profile only when captureActiveProfile copies them back.
            EnvironmentOverrideState.applyPersistedSnapshot(profile.environment.toSnapshot());
            DroppedEntitiesSettings.applyPersistedSnapshot(profile.dropped.toSnapshot());
            applyGlint(profile.glint);
            applyWorldRules(profile.worldRules);
        } finally {
            applyingPersistedState = false;
        }
    }

    /**
     * Forgets the active profile without saving it and returns every live setting to its no-world
     * value. Environment and dropped settings are reset by their owners, glint goes back to the
     * RalriLioConfig values, and world rules go back to the defaults. Pending edits are dropped,
     * so callers that want them kept must flush first, as deactivate does.
     */
    private static void deactivateRuntimeOnly() {
        activeKey = null;
        activeProfile = null;
        dirty = false;
        dirtyTicks = 0;

        applyingPersistedState = true;
        try {
            EnvironmentOverrideState.reset();
            DroppedEntitiesSettings.reset();
            resetGlintToLegacyDefaults();
            applyWorldRules(WorldRulesData.defaults());
        } finally {
            applyingPersistedState = false;
        }
    }

    /**
     * Replaces each stored section with a fresh copy rather than changing it in place, so an
     * object already picked up, such as the rules read by applyWorldRules, does not change.
     * GlintData.current calls the synchronized getters, which is allowed here because Java
     * monitors are re-entrant for the thread already holding the lock.
     */
    private static void captureActiveProfile() {
        if (activeProfile == null) {
            return;
        }
        activeProfile.environment = EnvironmentData.fromSnapshot(EnvironmentOverrideState.snapshot());
        activeProfile.dropped = DroppedData.fromSnapshot(DroppedEntitiesSettings.snapshot());
        activeProfile.glint = GlintData.current();
        activeProfile.worldRules = WorldRulesData.current();
        activeProfile.updatedAt = System.currentTimeMillis();

        // flushNow has no client argument, so the dimension is re-read from the instance returned
        // by method_1551, but only while that instance still shows the active profile's world. A
        // null result keeps the last stored value.
        class_310 client = class_310.method_1551();
        ProfileIdentity identity = resolveProfileIdentity(client);
        String dimension = identity != null && identity.key().equals(activeKey) ? currentDimension(client) : null;
        if (dimension != null) {
            activeProfile.lastSeenDimension = dimension;
        }
    }

    /**
     * The profile's place in the map comes from the key it has in the file, not from its own key
     * field.
     */
    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // loaded is set before reading, so a missing file is not retried. If reading throws,
        // loaded is cleared again, so no save rewrites the file from a partial map and the next
        // call retries.
        loaded = true;
        PROFILES.clear();

        Path file = configFile();
        // Without a file the map stays empty, and the first successful flush creates the directory
        // and the file.
        if (!Files.exists(file)) {
            return;
        }

        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(text);
            // A file whose top level is not a JSON object is treated like an empty one, and loaded
            // stays true.
            if (parsed == null || !parsed.isJsonObject()) {
                return;
            }
            JsonObject root = parsed.getAsJsonObject();
            // A missing or non-object profiles member gives no profiles. The schema number is not
            // read.
            JsonObject profiles = root.has("profiles") && root.get("profiles").isJsonObject()
                ? root.getAsJsonObject("profiles")
                : new JsonObject();

            for (Map.Entry<String, JsonElement> entry : profiles.entrySet()) {
                if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }
                // Profile has a no-argument constructor, so fields missing from the JSON keep
                // their initializer defaults. normalize then replaces any that came back null.
                Profile profile = GSON.fromJson(entry.getValue(), Profile.class);
                if (profile == null) {
                    continue;
                }
                profile.normalize(entry.getKey());
                PROFILES.put(entry.getKey(), profile);
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("[NPC studio] Failed to load world tab settings", ex);
            loaded = false;
        }
    }

    /**
     * Writes the schema number and every profile, active or not, replacing the file's whole
     * contents. It returns false on an I/O failure so that flushNow keeps the edit pending.
     */
    private static boolean save() {
        try {
            Files.createDirectories(configDirectory());
            Root root = new Root();
            root.schema = SCHEMA_CURRENT;
            root.profiles.putAll(PROFILES);
            Files.writeString(configFile(), GSON.toJson(root), StandardCharsets.UTF_8);
            return true;
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("[NPC studio] Failed to save world tab settings", ex);
            return false;
        }
    }

    /**
     * Lazy first fill from RalriLioConfig, so the glint getters return the configured values even
     * before any profile has been activated.
     */
    private static void ensureGlintInitialized() {
        if (glintInitialized) {
            return;
        }
        resetGlintToLegacyDefaults();
        glintInitialized = true;
    }

    /**
     * Copies the four glint values from RalriLioConfig, clamping strength and phase. It runs every
     * time it is called and does not touch glintInitialized.
     */
    private static void resetGlintToLegacyDefaults() {
        RalriLioConfig config = RalriLioConfig.get();
        enchantmentGlintStrength = sanitizeGlintStrength(config.getEnchantmentGlintStrength());
        enchantmentGlintFrozen = config.isEnchantmentGlintFrozen();
        enchantmentGlintPhase = sanitizeGlintPhase(config.getEnchantmentGlintPhase());
        enchantmentItemGlintMatchesArmor = config.isEnchantmentItemGlintMatchingArmor();
    }

    /**
     * A null section falls back to the config values, and values from the file are clamped here.
     * Setting glintInitialized stops a later ensureGlintInitialized from overwriting profile
     * values with config ones.
     */
    private static void applyGlint(GlintData glint) {
        GlintData safe = glint != null ? glint : GlintData.fromLegacyConfig();
        enchantmentGlintStrength = sanitizeGlintStrength(safe.strength);
        enchantmentGlintFrozen = safe.frozen;
        enchantmentGlintPhase = sanitizeGlintPhase(safe.phase);
        enchantmentItemGlintMatchesArmor = safe.itemMatchesArmor;
        glintInitialized = true;
    }

    /**
     * A null section gives the defaults. Only tickSpeed needs clamping, since the other rules are
     * booleans.
     */
    private static void applyWorldRules(WorldRulesData worldRules) {
        WorldRulesData safe = worldRules != null ? worldRules : WorldRulesData.defaults();
        wrDaylightCycle = safe.daylightCycle;
        wrWeatherCycle = safe.weatherCycle;
        wrMobSpawn = safe.mobSpawn;
        wrFireTick = safe.fireTick;
        wrKeepInventory = safe.keepInventory;
        wrBlockDrops = safe.blockDrops;
        wrTickSpeed = sanitizeWorldTickSpeed(safe.tickSpeed);
    }

    private static int sanitizeWorldTickSpeed(int speed) {
        return Math.max(MIN_WORLD_TICK_SPEED, Math.min(MAX_WORLD_TICK_SPEED, speed));
    }

    /**
     * Returns null when the client is null, or when the server branch finds no address. If
     * method_1496 is true and method_1576 gives a server, the scope is that server's save root
     * path. Otherwise the scope is field_3761 from method_1558, or, if that is blank, the string
     * of the connection's method_10755, with any RuntimeException from that chain ignored.
     */
    private static ProfileIdentity resolveProfileIdentity(class_310 client) {
        if (client == null) {
            return null;
        }

        if (client.method_1496() && client.method_1576() != null) {
            Path saveRoot = client.method_1576().method_27050(class_5218.field_24188).toAbsolutePath().normalize();
            String rawScope = "singleplayer:" + normalizePath(saveRoot);
            String label = safeSingleplayerLabel(client);
            return new ProfileIdentity(hashScope(rawScope), label, rawScope);
        }

        class_642 serverInfo = client.method_1558();
        String address = serverInfo != null ? serverInfo.field_3761 : null;
        if (address == null || address.isBlank()) {
            try {
                if (client.method_1562() != null
                    && client.method_1562().method_48296() != null
                    && client.method_1562().method_48296().method_10755() != null) {
                    address = client.method_1562().method_48296().method_10755().toString();
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (address == null || address.isBlank()) {
            return null;
        }
        // The address is trimmed and lower-cased so differences in case or spacing give one key.
        // For example, "  MyHost " gives the scope "server:myhost", while the label stays "MyHost"
        // when field_3752 is blank.
        String rawScope = "server:" + address.trim().toLowerCase(Locale.ROOT);
        String label = serverInfo != null && serverInfo.field_3752 != null && !serverInfo.field_3752.isBlank()
            ? serverInfo.field_3752
            : address.trim();
        return new ProfileIdentity(hashScope(rawScope), label, rawScope);
    }

    /**
     * Falls back to the text Singleplayer when the name is null or blank, or when reading it
     * throws.
     */
    private static String safeSingleplayerLabel(class_310 client) {
        try {
            if (client.method_1576() == null || client.method_1576().method_27728() == null) {
                return "Singleplayer";
            }
            String label = client.method_1576().method_27728().method_150();
            if (label == null || label.isBlank()) {
                return "Singleplayer";
            }
            return label;
        } catch (RuntimeException ignored) {
            return "Singleplayer";
        }
    }

    /**
     * Returns null when there is no world, so callers keep the dimension already stored.
     */
    private static String currentDimension(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return null;
        }
        return client.field_1687.method_27983().method_29177().toString();
    }

    /**
     * Backslashes become forward slashes, so a path such as C:\saves\w is hashed as C:/saves/w.
     * Both places that build a singleplayer key use this form.
     */
    private static String normalizePath(Path path) {
        return path.toString().replace('\\', '/');
    }

    /**
     * A key is the first 24 hex digits (96 bits) of the SHA-256 of the raw scope. If SHA-256 is
     * unavailable, the hex of String.hashCode is used instead, at most 8 digits, and such keys
     * differ from SHA-256 keys for the same scope.
     */
    private static String hashScope(String rawScope) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(rawScope.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hashed).substring(0, 24);
        } catch (NoSuchAlgorithmException ex) {
            return Integer.toHexString(rawScope.hashCode());
        }
    }

    /**
     * NaN or infinite input gives 1.0. Any other value is clamped to [0, configured max], so -0.5
     * becomes 0.0.
     */
    private static double sanitizeGlintStrength(double strength) {
        if (Double.isNaN(strength) || Double.isInfinite(strength)) {
            return DEFAULT_GLINT_STRENGTH;
        }
        return Math.max(0.0d, Math.min(maxEnchantmentGlintStrength(), strength));
    }

    /**
     * Same rules as sanitizeGlintStrength, except that the upper bound is fixed at 1.0 and NaN or
     * infinity gives 0.0.
     */
    private static double sanitizeGlintPhase(double phase) {
        if (Double.isNaN(phase) || Double.isInfinite(phase)) {
            return DEFAULT_GLINT_PHASE;
        }
        return Math.max(0.0d, Math.min(1.0d, phase));
    }

    /**
     * Resolved against the game directory that Fabric reports, not against the working directory.
     */
    private static Path configDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve(CONFIG_DIR);
    }

    private static Path configFile() {
        return configDirectory().resolve(CONFIG_FILE);
    }

    /**
     * key is the hashed scope used as the map key, and rawScope is the unhashed text it came from.
     * label is display text only and does not affect the key.
     */
    private record ProfileIdentity(String key, String label, String rawScope) {
    }

    /**
     * Top-level shape of the file: a schema number and the profiles keyed by scope key.
     */
    private static final class Root {
        int schema = SCHEMA_CURRENT;
        Map<String, Profile> profiles = new LinkedHashMap<>();
    }

    /**
     * One world's stored settings. Every section starts at its defaults, so a profile created in
     * code, or one with missing fields in the file, still has all its sections. updatedAt is set
     * on creation and on each capture.
     */
    private static final class Profile {
        int schema = SCHEMA_CURRENT;
        String key = "";
        String label = "";
        String rawScope = "";
        String lastSeenDimension = "";
        long updatedAt;
        EnvironmentData environment = EnvironmentData.defaults();
        DroppedData dropped = DroppedData.defaults();
        /**
         * These initializers also run for every Gson-built profile, so each load reads
         * RalriLioConfig for the glint default.
         */
        GlintData glint = GlintData.fromLegacyConfig();
        WorldRulesData worldRules = WorldRulesData.defaults();

        /**
         * A new profile starts with empty identity strings, so updateIdentity fills in all three
         * from the identity.
         */
        static Profile create(ProfileIdentity identity) {
            Profile profile = new Profile();
            profile.updateIdentity(identity);
            profile.updatedAt = System.currentTimeMillis();
            return profile;
        }

        /**
         * Repairs a profile read from the file. A blank key takes the map key it was stored under,
         * and null strings or sections become empty strings or defaults. Numbers and flags inside
         * the sections are not checked here.
         */
        void normalize(String fallbackKey) {
            if (key == null || key.isBlank()) {
                key = fallbackKey;
            }
            if (label == null) {
                label = "";
            }
            if (rawScope == null) {
                rawScope = "";
            }
            if (lastSeenDimension == null) {
                lastSeenDimension = "";
            }
            if (environment == null) {
                environment = EnvironmentData.defaults();
            }
            if (dropped == null) {
                dropped = DroppedData.defaults();
            }
            if (glint == null) {
                glint = GlintData.fromLegacyConfig();
            }
            if (worldRules == null) {
                worldRules = WorldRulesData.defaults();
            }
        }

        /**
         * Copies the identity in and reports whether any of the three values changed. activate
         * therefore marks the profile dirty only on a real difference, such as a server entry
         * renamed while keeping its address.
         */
        boolean updateIdentity(ProfileIdentity identity) {
            boolean changed = false;
            if (!identity.key().equals(key)) {
                key = identity.key();
                changed = true;
            }
            if (!identity.label().equals(label)) {
                label = identity.label();
                changed = true;
            }
            if (!identity.rawScope().equals(rawScope)) {
                rawScope = identity.rawScope();
                changed = true;
            }
            return changed;
        }
    }

    /**
     * Stored mirror of EnvironmentOverrideState.Snapshot. A new field has to be added to
     * fromSnapshot and toSnapshot as well, and toSnapshot passes values by position, so its order
     * must follow the Snapshot constructor's parameters.
     */
    private static final class EnvironmentData {
        boolean enabled;
        boolean timeOverrideEnabled;
        long overrideTimeOfDay = 6000L;
        boolean lightingRotationEnabled;
        float lightingRotation;
        boolean sunVisualEnabled;
        float sunVisualElevation;
        float sunRotation;
        float sunScale = 1.0F;
        float sunIntensity = 1.0F;
        boolean moonVisualEnabled;
        float moonVisualElevation;
        float moonRotation;
        float moonScale = 1.0F;
        float moonIntensity = 1.0F;
        int moonPhaseOverride = -1;
        boolean fullBrightNpcs;
        boolean fullBrightAll;
        boolean cloudFreezeEnabled;
        long cloudFrozenTicks;
        float cloudFrozenTickDelta;
        boolean cloudSeedEnabled;
        long cloudSeed;
        double cloudSeedOffsetX;
        double cloudSeedOffsetZ;
        boolean cloudHeightManual;
        float cloudHeightY = 192.0F;
        boolean rainVisualEnabled;
        float rainStrength = 1.0F;
        float rainTiltDegrees;
        float rainDirectionDegrees;

        static EnvironmentData defaults() {
            return new EnvironmentData();
        }

        static EnvironmentData fromSnapshot(EnvironmentOverrideState.Snapshot snapshot) {
            EnvironmentData data = new EnvironmentData();
            data.enabled = snapshot.enabled();
            data.timeOverrideEnabled = snapshot.timeOverrideEnabled();
            data.overrideTimeOfDay = snapshot.overrideTimeOfDay();
            data.lightingRotationEnabled = snapshot.lightingRotationEnabled();
            data.lightingRotation = snapshot.lightingRotation();
            data.sunVisualEnabled = snapshot.sunVisualEnabled();
            data.sunVisualElevation = snapshot.sunVisualElevation();
            data.sunRotation = snapshot.sunRotation();
            data.sunScale = snapshot.sunScale();
            data.sunIntensity = snapshot.sunIntensity();
            data.moonVisualEnabled = snapshot.moonVisualEnabled();
            data.moonVisualElevation = snapshot.moonVisualElevation();
            data.moonRotation = snapshot.moonRotation();
            data.moonScale = snapshot.moonScale();
            data.moonIntensity = snapshot.moonIntensity();
            data.moonPhaseOverride = snapshot.moonPhaseOverride();
            data.fullBrightNpcs = snapshot.fullBrightNpcs();
            data.fullBrightAll = snapshot.fullBrightAll();
            data.cloudFreezeEnabled = snapshot.cloudFreezeEnabled();
            data.cloudFrozenTicks = snapshot.cloudFrozenTicks();
            data.cloudFrozenTickDelta = snapshot.cloudFrozenTickDelta();
            data.cloudSeedEnabled = snapshot.cloudSeedEnabled();
            data.cloudSeed = snapshot.cloudSeed();
            data.cloudSeedOffsetX = snapshot.cloudSeedOffsetX();
            data.cloudSeedOffsetZ = snapshot.cloudSeedOffsetZ();
            data.cloudHeightManual = snapshot.cloudHeightManual();
            data.cloudHeightY = snapshot.cloudHeightY();
            data.rainVisualEnabled = snapshot.rainVisualEnabled();
            data.rainStrength = snapshot.rainStrength();
            data.rainTiltDegrees = snapshot.rainTiltDegrees();
            data.rainDirectionDegrees = snapshot.rainDirectionDegrees();
            return data;
        }

        EnvironmentOverrideState.Snapshot toSnapshot() {
            // Several neighbouring arguments share a type, such as sunScale and sunIntensity, so
            // swapping them would still compile and would silently mix up stored values.
            return new EnvironmentOverrideState.Snapshot(
                enabled,
                timeOverrideEnabled,
                overrideTimeOfDay,
                lightingRotationEnabled,
                lightingRotation,
                sunVisualEnabled,
                sunVisualElevation,
                sunRotation,
                sunScale,
                sunIntensity,
                moonVisualEnabled,
                moonVisualElevation,
                moonRotation,
                moonScale,
                moonIntensity,
                moonPhaseOverride,
                fullBrightNpcs,
                fullBrightAll,
                cloudFreezeEnabled,
                cloudFrozenTicks,
                cloudFrozenTickDelta,
                cloudSeedEnabled,
                cloudSeed,
                cloudSeedOffsetX,
                cloudSeedOffsetZ,
                cloudHeightManual,
                cloudHeightY,
                rainVisualEnabled,
                rainStrength,
                rainTiltDegrees,
                rainDirectionDegrees
            );
        }
    }

    /**
     * Stored mirror of DroppedEntitiesSettings.Snapshot. Every flag defaults to false and
     * manualRotation to 0.
     */
    private static final class DroppedData {
        boolean disableBobbing;
        boolean disableRotation;
        float manualRotation;
        boolean disablePickup;
        boolean disableGravity;

        static DroppedData defaults() {
            return new DroppedData();
        }

        static DroppedData fromSnapshot(DroppedEntitiesSettings.Snapshot snapshot) {
            DroppedData data = new DroppedData();
            data.disableBobbing = snapshot.disableBobbing();
            data.disableRotation = snapshot.disableRotation();
            data.manualRotation = snapshot.manualRotation();
            data.disablePickup = snapshot.disablePickup();
            data.disableGravity = snapshot.disableGravity();
            return data;
        }

        DroppedEntitiesSettings.Snapshot toSnapshot() {
            return new DroppedEntitiesSettings.Snapshot(
                disableBobbing,
                disableRotation,
                manualRotation,
                disablePickup,
                disableGravity
            );
        }
    }

    /**
     * Stored glint section. fromLegacyConfig reads RalriLioConfig and is the fallback for new
     * profiles and null sections. current copies the live fields through the synchronized getters,
     * which sanitize them.
     */
    private static final class GlintData {
        double strength = DEFAULT_GLINT_STRENGTH;
        boolean frozen;
        double phase = DEFAULT_GLINT_PHASE;
        boolean itemMatchesArmor;

        static GlintData fromLegacyConfig() {
            RalriLioConfig config = RalriLioConfig.get();
            GlintData data = new GlintData();
            data.strength = sanitizeGlintStrength(config.getEnchantmentGlintStrength());
            data.frozen = config.isEnchantmentGlintFrozen();
            data.phase = sanitizeGlintPhase(config.getEnchantmentGlintPhase());
            data.itemMatchesArmor = config.isEnchantmentItemGlintMatchingArmor();
            return data;
        }

        static GlintData current() {
            GlintData data = new GlintData();
            data.strength = getEnchantmentGlintStrength();
            data.frozen = isEnchantmentGlintFrozen();
            data.phase = getEnchantmentGlintPhase();
            data.itemMatchesArmor = isEnchantmentItemGlintMatchingArmor();
            return data;
        }
    }

    /**
     * Stored world rules. The defaults (keepInventory on, tick speed 20, the rest off) also apply
     * when no world is active and to a server world that has no profile.
     */
    private static final class WorldRulesData {
        boolean daylightCycle;
        boolean weatherCycle;
        boolean mobSpawn;
        boolean fireTick;
        boolean keepInventory = true;
        boolean blockDrops;
        int tickSpeed = DEFAULT_WORLD_TICK_SPEED;

        static WorldRulesData defaults() {
            return new WorldRulesData();
        }

        /**
         * Reads the static fields directly, so the copy is consistent only under the class lock.
         * Both callers here, captureActiveProfile through flushNow and applyWorldRules, hold that
         * lock.
         */
        static WorldRulesData current() {
            WorldRulesData data = new WorldRulesData();
            data.daylightCycle = wrDaylightCycle;
            data.weatherCycle = wrWeatherCycle;
            data.mobSpawn = wrMobSpawn;
            data.fireTick = wrFireTick;
            data.keepInventory = wrKeepInventory;
            data.blockDrops = wrBlockDrops;
            data.tickSpeed = wrTickSpeed;
            return data;
        }
    }
}
