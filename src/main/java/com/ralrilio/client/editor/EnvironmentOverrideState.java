/*
 * Holds the client's environment overrides as static fields shared by every caller. These cover
 * time of day, lighting rotation, sun and moon visuals, full-bright toggles, cloud freeze, seed
 * and height, and rain visuals, with setters that clamp or wrap their input. Every public setter
 * ends in mutate, which snapshots all setting fields before and after the change. If the two
 * snapshots differ, mutate records an undo/redo pair in EditorHistoryClient and marks
 * WorldTabSettingsStore dirty. beginHistoryCoalesce and endHistoryCoalesce, or recordCoalesced,
 * fold a run of setter calls into one history entry. State moves to and from storage through
 * Snapshot, toNbt and fromNbt, and reset restores the defaults.
 */
package com.ralrilio.client.editor;

import com.ralrilio.client.WorldTabSettingsStore;
import com.ralrilio.client.editor.history.EditorHistoryClient;

import java.util.Random;

import net.minecraft.class_2487;

/**
 * Not instantiable; all access goes through static methods, so there is exactly one copy of this
 * state on the client.
 */
public final class EnvironmentOverrideState {
    /**
     * Stored master flag. setEnabled(false) clears every section toggle, but isEnabled and the
     * saved "enabled" key are derived from the section toggles instead. This field mostly travels
     * inside Snapshot and decides whether fromNbt restores the section toggles.
     */
    private static boolean enabled = false;
    private static boolean timeOverrideEnabled = false;
    /**
     * Default 6000, also used by reset and as the fromNbt fallback; setOverrideTimeOfDay keeps it
     * within 0..23999.
     */
    private static long overrideTimeOfDay = 6000L;

    private static boolean lightingRotationEnabled = false;
    private static float lightingRotation = 0.0f;

    private static boolean sunVisualEnabled = false;
    private static float sunVisualElevation = 0.0f;
    private static float sunRotation = 0.0f;
    private static float sunScale = 1.0f;
    private static float sunIntensity = 1.0f;

    private static boolean moonVisualEnabled = false;
    private static float moonVisualElevation = 0.0f;
    private static float moonRotation = 0.0f;
    private static float moonScale = 1.0f;
    private static float moonIntensity = 1.0f;
    /**
     * Default -1, also used by reset and as the fromNbt fallback.
     */
    private static int moonPhaseOverride = -1;

    private static boolean fullBrightNpcs = false;
    private static boolean fullBrightAll = false;

    private static boolean cloudFreezeEnabled = false;
    /**
     * Written only by captureCloudTicks and stored whether or not cloud freezing is on.
     */
    private static long cloudFrozenTicks = 0L;
    private static float cloudFrozenTickDelta = 0.0f;
    private static boolean cloudSeedEnabled = false;
    private static long cloudSeed = 0L;
    /**
     * Derived only by recomputeCloudOffset; toNbt omits them and fromNbt rebuilds them from the
     * seed.
     */
    private static double cloudSeedOffsetX = 0.0;
    private static double cloudSeedOffsetZ = 0.0;
    private static boolean cloudHeightManual = false;
    /**
     * Default 192, also used by reset and as the fromNbt fallback.
     */
    private static float cloudHeightY = 192.0f;

    private static boolean rainVisualEnabled = false;
    private static float rainStrength = 1.0f;
    private static float rainTiltDegrees = 0.0f;
    private static float rainDirectionDegrees = 0.0f;

    /**
     * Coalescing state: the snapshot taken by the outermost beginHistoryCoalesce, its label, and
     * the nesting depth. While the depth is above zero, mutate applies changes without recording
     * them.
     */
    private static Snapshot coalesceBefore;
    private static String coalesceLabel;
    private static int coalesceDepth;

    private EnvironmentOverrideState() {
    }

    /**
     * Wraps the mutation in a begin/end pair, so any number of setter calls inside it produce at
     * most one history entry. The finally keeps coalesceDepth balanced even if the mutation
     * throws. A null mutation does nothing. While history is being applied, the mutation runs
     * directly and mutate still marks the store dirty for each change.
     */
    public static void recordCoalesced(String label, Runnable mutation) {
        if (mutation == null) {
            return;
        }
        if (EditorHistoryClient.isApplying()) {
            mutation.run();
            return;
        }
        beginHistoryCoalesce(label);
        try {
            mutation.run();
        } finally {
            endHistoryCoalesce(label);
        }
    }

    /**
     * Only the outermost call, which moves the depth from 0 to 1, captures the before snapshot and
     * label; nested calls only raise the depth and their labels are ignored. Each call must be
     * matched by endHistoryCoalesce, or later setter calls stay unrecorded.
     */
    public static void beginHistoryCoalesce(String label) {
        if (EditorHistoryClient.isApplying()) {
            return;
        }
        if (coalesceDepth++ == 0) {
            coalesceBefore = snapshot();
            coalesceLabel = label;
        }
    }

    /**
     * An end with no open coalesce clears any leftover state and returns. Otherwise only the call
     * that brings the depth back to zero diffs the opening snapshot against the current one and
     * records a single entry. It uses this call's label unless that is null or blank: begin("A"),
     * begin("B"), end(null), end("") records under "A".
     */
    public static void endHistoryCoalesce(String label) {
        if (EditorHistoryClient.isApplying()) {
            return;
        }
        if (coalesceDepth <= 0) {
            coalesceDepth = 0;
            coalesceBefore = null;
            coalesceLabel = null;
            return;
        }
        if (--coalesceDepth > 0) {
            return;
        }
        // The coalesce fields are cleared before recording, so the next begin always starts from a
        // fresh snapshot.
        Snapshot before = coalesceBefore;
        coalesceBefore = null;
        String finalLabel = (label == null || label.isBlank()) ? coalesceLabel : label;
        coalesceLabel = null;
        Snapshot after = snapshot();
        recordSnapshot(finalLabel, before, after);
        markPersistedIfChanged(before, after);
    }

    /**
     * Every setter takes this path. While history is applying, the change is still diffed so the
     * store is marked dirty, but no new entry is pushed. Inside an open coalesce, the change just
     * runs and endHistoryCoalesce does the recording and dirty marking later. Otherwise the change
     * is diffed on its own, so setting a value equal to the current one leaves no entry.
     */
    private static void mutate(String label, Runnable mutation) {
        if (mutation == null) {
            return;
        }
        if (EditorHistoryClient.isApplying()) {
            Snapshot before = snapshot();
            mutation.run();
            markPersistedIfChanged(before, snapshot());
            return;
        }
        if (coalesceDepth > 0) {
            mutation.run();
            return;
        }
        Snapshot before = snapshot();
        mutation.run();
        Snapshot after = snapshot();
        recordSnapshot(label, before, after);
        markPersistedIfChanged(before, after);
    }

    /**
     * The undo and redo actions hold the two immutable snapshots and restore them through the
     * public applySnapshot, which also marks the store dirty when it changes anything. Equal
     * snapshots are skipped, so no empty steps reach the history.
     */
    private static void recordSnapshot(String label, Snapshot before, Snapshot after) {
        if (before == null || after == null) {
            return;
        }
        if (before.equals(after)) {
            return;
        }
        EditorHistoryClient.recordLocalGlobal(
                label,
                () -> applySnapshot(before),
                () -> applySnapshot(after));
    }

    /**
     * One place where every change path (mutate, endHistoryCoalesce, applySnapshot and fromNbt)
     * reports a real difference to WorldTabSettingsStore.
     */
    private static void markPersistedIfChanged(Snapshot before, Snapshot after) {
        if (before == null || after == null || before.equals(after)) {
            return;
        }
        WorldTabSettingsStore.markDirty();
    }

    /**
     * Derived from the section toggles, not from the enabled field. It becomes true as soon as any
     * section is switched on and false once all are off, whatever setEnabled last stored.
     */
    public static boolean isEnabled() {
        return timeOverrideEnabled || lightingRotationEnabled || sunVisualEnabled
            || moonVisualEnabled || fullBrightNpcs || fullBrightAll || cloudFreezeEnabled
            || rainVisualEnabled;
    }

    /**
     * Turning off clears every section toggle in one history step but keeps all values such as
     * scales and seeds. Turning on only sets the flag, so isEnabled stays false until some section
     * is enabled.
     */
    public static void setEnabled(boolean value) {
        mutate("Environment", () -> {
            enabled = value;
            if (!value) {
                timeOverrideEnabled = false;
                lightingRotationEnabled = false;
                sunVisualEnabled = false;
                moonVisualEnabled = false;
                fullBrightNpcs = false;
                fullBrightAll = false;
                cloudFreezeEnabled = false;
                rainVisualEnabled = false;
            }
        });
    }

    public static boolean isTimeOverrideEnabled() {
        return timeOverrideEnabled;
    }

    public static void setTimeOverrideEnabled(boolean value) {
        mutate("Environment time", () -> timeOverrideEnabled = value);
    }

    public static long getOverrideTimeOfDay() {
        return overrideTimeOfDay;
    }

    public static void setOverrideTimeOfDay(long value) {
        // floorMod wraps negative input too: 30000 becomes 6000 and -1000 becomes 23000.
        mutate("Environment time", () -> overrideTimeOfDay = Math.floorMod(value, 24000L));
    }

    public static boolean isLightingRotationEnabled() {
        return lightingRotationEnabled;
    }

    public static void setLightingRotationEnabled(boolean value) {
        mutate("Environment lighting", () -> lightingRotationEnabled = value);
    }

    public static float getLightingRotation() {
        return lightingRotation;
    }

    public static void setLightingRotation(float value) {
        mutate("Environment lighting", () -> lightingRotation = value);
    }

    public static boolean isSunVisualEnabled() {
        return sunVisualEnabled;
    }

    /**
     * Like the other Raw getters for the sun, moon, brightness, cloud freeze and rain toggles,
     * this returns the same field as its plain getter. Only the cloud seed and cloud height pairs
     * differ.
     */
    public static boolean isSunVisualEnabledRaw() {
        return sunVisualEnabled;
    }

    public static void setSunVisualEnabled(boolean value) {
        mutate("Environment sun", () -> sunVisualEnabled = value);
    }

    /**
     * Alias methods like this one and the elevation and azimuth pairs below delegate to one
     * setter, so history and dirty handling stay in one place.
     */
    public static boolean isSunOverrideEnabledRaw() {
        return isSunVisualEnabledRaw();
    }

    public static void setSunOverrideEnabled(boolean value) {
        setSunVisualEnabled(value);
    }

    public static float getSunVisualElevation() {
        return sunVisualElevation;
    }

    public static void setSunVisualElevation(float value) {
        mutate("Environment sun", () -> sunVisualElevation = value);
    }

    public static float getSunElevation() {
        return getSunVisualElevation();
    }

    public static void setSunElevation(float value) {
        setSunVisualElevation(value);
    }

    /**
     * Elevation is stored in degrees and converted on each call; 90 gives about 1.5708.
     */
    public static float getSunVisualElevationRadians() {
        return (float) Math.toRadians(sunVisualElevation);
    }

    public static float getSunRotation() {
        return sunRotation;
    }

    public static void setSunRotation(float value) {
        mutate("Environment sun", () -> sunRotation = value);
    }

    public static float getSunAzimuth() {
        return getSunRotation();
    }

    public static void setSunAzimuth(float value) {
        setSunRotation(value);
    }

    public static float getSunScale() {
        return sunScale;
    }

    public static void setSunScale(float value) {
        // Scale is clamped to 0.1..3.0 (5 becomes 3.0, 0 becomes 0.1) and intensity below to
        // 0.0..2.0; the moon setters use the same ranges.
        mutate("Environment sun", () -> sunScale = Math.max(0.1f, Math.min(3.0f, value)));
    }

    public static float getSunIntensity() {
        return sunIntensity;
    }

    public static void setSunIntensity(float value) {
        mutate("Environment sun", () -> sunIntensity = Math.max(0.0f, Math.min(2.0f, value)));
    }

    public static boolean isMoonVisualEnabled() {
        return moonVisualEnabled;
    }

    public static boolean isMoonVisualEnabledRaw() {
        return moonVisualEnabled;
    }

    public static void setMoonVisualEnabled(boolean value) {
        mutate("Environment moon", () -> moonVisualEnabled = value);
    }

    public static float getMoonVisualElevation() {
        return moonVisualElevation;
    }

    public static void setMoonVisualElevation(float value) {
        mutate("Environment moon", () -> moonVisualElevation = value);
    }

    public static float getMoonVisualElevationRadians() {
        return (float) Math.toRadians(moonVisualElevation);
    }

    public static float getMoonRotation() {
        return moonRotation;
    }

    public static void setMoonRotation(float value) {
        mutate("Environment moon", () -> moonRotation = value);
    }

    public static float getMoonScale() {
        return moonScale;
    }

    public static void setMoonScale(float value) {
        mutate("Environment moon", () -> moonScale = Math.max(0.1f, Math.min(3.0f, value)));
    }

    public static float getMoonIntensity() {
        return moonIntensity;
    }

    public static void setMoonIntensity(float value) {
        mutate("Environment moon", () -> moonIntensity = Math.max(0.0f, Math.min(2.0f, value)));
    }

    public static int getMoonPhaseOverride() {
        return moonPhaseOverride;
    }

    public static void setMoonPhaseOverride(int value) {
        // Clamped to -1..7: 9 becomes 7 and -5 becomes -1.
        mutate("Environment moon", () -> moonPhaseOverride = Math.max(-1, Math.min(7, value)));
    }

    public static boolean isFullBrightNpcs() {
        return fullBrightNpcs;
    }

    public static boolean isFullBrightNpcsRaw() {
        return fullBrightNpcs;
    }

    public static void setFullBrightNpcs(boolean value) {
        mutate("Environment brightness", () -> fullBrightNpcs = value);
    }

    public static boolean isFullBrightAll() {
        return fullBrightAll;
    }

    public static boolean isFullBrightAllRaw() {
        return fullBrightAll;
    }

    public static void setFullBrightAll(boolean value) {
        mutate("Environment brightness", () -> fullBrightAll = value);
    }

    public static boolean isCloudFreezeEnabled() {
        return cloudFreezeEnabled;
    }

    public static boolean isCloudFreezeEnabledRaw() {
        return cloudFreezeEnabled;
    }

    public static void setCloudFreezeEnabled(boolean value) {
        mutate("Environment clouds", () -> cloudFreezeEnabled = value);
    }

    public static long getCloudFrozenTicks() {
        return cloudFrozenTicks;
    }

    public static float getCloudFrozenTickDelta() {
        return cloudFrozenTickDelta;
    }

    /**
     * Stores both values as one history step. It records an entry whenever either value changes
     * and does not itself turn freezing on.
     */
    public static void captureCloudTicks(long ticks, float tickDelta) {
        mutate("Environment clouds", () -> {
            cloudFrozenTicks = ticks;
            cloudFrozenTickDelta = tickDelta;
        });
    }

    public static boolean isCloudSeedEnabled() {
        // The seed only counts while cloud freeze is on. toNbt and fromNbt use the stored flag,
        // and fromNbt restores it without the applySections gate.
        return cloudFreezeEnabled && cloudSeedEnabled;
    }

    public static boolean isCloudSeedEnabledRaw() {
        return cloudSeedEnabled;
    }

    public static void setCloudSeedEnabled(boolean value) {
        mutate("Environment clouds", () -> cloudSeedEnabled = value);
    }

    public static long getCloudSeed() {
        return cloudSeed;
    }

    /**
     * The seed and its derived offsets change inside one mutation, so one undo restores all three
     * together from the snapshot.
     */
    public static void setCloudSeed(long seed) {
        mutate("Environment clouds", () -> {
            cloudSeed = seed;
            recomputeCloudOffset();
        });
    }

    public static void shuffleCloudSeed() {
        // An unseeded Random picks the new seed, which is then recorded as an ordinary
        // setCloudSeed step.
        setCloudSeed(new Random().nextLong());
    }

    public static double getCloudSeedOffsetX() {
        return cloudSeedOffsetX;
    }

    public static double getCloudSeedOffsetZ() {
        return cloudSeedOffsetZ;
    }

    public static boolean isCloudHeightManual() {
        // Same gating as isCloudSeedEnabled: a manual height only takes effect while cloud freeze
        // is on.
        return cloudFreezeEnabled && cloudHeightManual;
    }

    public static boolean isCloudHeightManualRaw() {
        return cloudHeightManual;
    }

    public static void setCloudHeightManual(boolean value) {
        mutate("Environment clouds", () -> cloudHeightManual = value);
    }

    public static float getCloudHeightY() {
        return cloudHeightY;
    }

    public static void setCloudHeightY(float value) {
        mutate("Environment clouds", () -> cloudHeightY = value);
    }

    /**
     * A Random seeded with cloudSeed always yields the same two values, so the offsets can be
     * rebuilt from the seed alone. Each is (nextDouble - 0.5) * 20000, so 0.75 gives 5000 and 0.25
     * gives -5000, always within [-10000, 10000).
     */
    private static void recomputeCloudOffset() {
        Random rng = new Random(cloudSeed);
        cloudSeedOffsetX = (rng.nextDouble() - 0.5) * 20000.0;
        cloudSeedOffsetZ = (rng.nextDouble() - 0.5) * 20000.0;
    }

    public static boolean isRainVisualEnabled() {
        return rainVisualEnabled;
    }

    public static boolean isRainVisualEnabledRaw() {
        return rainVisualEnabled;
    }

    public static void setRainVisualEnabled(boolean value) {
        mutate("Environment rain", () -> rainVisualEnabled = value);
    }

    public static float getRainStrength() {
        return rainStrength;
    }

    public static void setRainStrength(float value) {
        // The rain setters clamp: strength to 0..1, tilt to -45..45 and direction to 0..360.
        // Direction is clamped rather than wrapped, so 370 becomes 360, unlike time of day.
        mutate("Environment rain", () -> rainStrength = clamp(value, 0.0f, 1.0f));
    }

    public static float getRainTiltDegrees() {
        return rainTiltDegrees;
    }

    public static void setRainTiltDegrees(float value) {
        mutate("Environment rain", () -> rainTiltDegrees = clamp(value, -45.0f, 45.0f));
    }

    public static float getRainDirectionDegrees() {
        return rainDirectionDegrees;
    }

    public static void setRainDirectionDegrees(float value) {
        mutate("Environment rain", () -> rainDirectionDegrees = clamp(value, 0.0f, 360.0f));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Copies every setting field, including the derived cloud offsets, but not the coalescing
     * fields. A new setting field has to appear here, in the record, in applySnapshot and in
     * reset; otherwise undo and change detection miss it.
     */
    public static Snapshot snapshot() {
        return new Snapshot(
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
                rainDirectionDegrees);
    }

    /**
     * Undo and redo entries call this restore. It marks the store dirty if anything changed and,
     * because it writes fields directly, never records history itself.
     */
    public static void applySnapshot(Snapshot snapshot) {
        applySnapshot(snapshot, true);
    }

    /**
     * Same restore, but WorldTabSettingsStore is not marked dirty.
     */
    public static void applyPersistedSnapshot(Snapshot snapshot) {
        applySnapshot(snapshot, false);
    }

    /**
     * A null snapshot is ignored. Values are copied as stored, without the setters' clamping, and
     * the cloud offsets are copied rather than recomputed, so a snapshot restores exactly.
     */
    private static void applySnapshot(Snapshot snapshot, boolean markDirty) {
        if (snapshot == null) {
            return;
        }
        Snapshot before = snapshot();
        enabled = snapshot.enabled();
        timeOverrideEnabled = snapshot.timeOverrideEnabled();
        overrideTimeOfDay = snapshot.overrideTimeOfDay();
        lightingRotationEnabled = snapshot.lightingRotationEnabled();
        lightingRotation = snapshot.lightingRotation();
        sunVisualEnabled = snapshot.sunVisualEnabled();
        sunVisualElevation = snapshot.sunVisualElevation();
        sunRotation = snapshot.sunRotation();
        sunScale = snapshot.sunScale();
        sunIntensity = snapshot.sunIntensity();
        moonVisualEnabled = snapshot.moonVisualEnabled();
        moonVisualElevation = snapshot.moonVisualElevation();
        moonRotation = snapshot.moonRotation();
        moonScale = snapshot.moonScale();
        moonIntensity = snapshot.moonIntensity();
        moonPhaseOverride = snapshot.moonPhaseOverride();
        fullBrightNpcs = snapshot.fullBrightNpcs();
        fullBrightAll = snapshot.fullBrightAll();
        cloudFreezeEnabled = snapshot.cloudFreezeEnabled();
        cloudFrozenTicks = snapshot.cloudFrozenTicks();
        cloudFrozenTickDelta = snapshot.cloudFrozenTickDelta();
        cloudSeedEnabled = snapshot.cloudSeedEnabled();
        cloudSeed = snapshot.cloudSeed();
        cloudSeedOffsetX = snapshot.cloudSeedOffsetX();
        cloudSeedOffsetZ = snapshot.cloudSeedOffsetZ();
        cloudHeightManual = snapshot.cloudHeightManual();
        cloudHeightY = snapshot.cloudHeightY();
        rainVisualEnabled = snapshot.rainVisualEnabled();
        rainStrength = snapshot.rainStrength();
        rainTiltDegrees = snapshot.rainTiltDegrees();
        rainDirectionDegrees = snapshot.rainDirectionDegrees();
        if (markDirty) {
            markPersistedIfChanged(before, snapshot());
        }
    }

    /**
     * Immutable value of every setting. Its generated equals compares all components, with floats
     * and doubles compared through their wrapper compare, and that equality is how mutate and
     * recordSnapshot decide whether anything changed.
     */
    public record Snapshot(
            boolean enabled,
            boolean timeOverrideEnabled,
            long overrideTimeOfDay,
            boolean lightingRotationEnabled,
            float lightingRotation,
            boolean sunVisualEnabled,
            float sunVisualElevation,
            float sunRotation,
            float sunScale,
            float sunIntensity,
            boolean moonVisualEnabled,
            float moonVisualElevation,
            float moonRotation,
            float moonScale,
            float moonIntensity,
            int moonPhaseOverride,
            boolean fullBrightNpcs,
            boolean fullBrightAll,
            boolean cloudFreezeEnabled,
            long cloudFrozenTicks,
            float cloudFrozenTickDelta,
            boolean cloudSeedEnabled,
            long cloudSeed,
            double cloudSeedOffsetX,
            double cloudSeedOffsetZ,
            boolean cloudHeightManual,
            float cloudHeightY,
            boolean rainVisualEnabled,
            float rainStrength,
            float rainTiltDegrees,
            float rainDirectionDegrees) {
    }

    /**
     * Clears only the coalescing state, so an unfinished begin cannot keep later changes
     * unrecorded; the setting values stay as they are.
     */
    public static void resetOnDisconnect() {
        coalesceBefore = null;
        coalesceLabel = null;
        coalesceDepth = 0;
    }

    /**
     * Clears coalescing first, then assigns the defaults directly, so no history entry is recorded
     * and the store is not marked dirty.
     */
    public static void reset() {
        resetOnDisconnect();
        enabled = false;
        timeOverrideEnabled = false;
        overrideTimeOfDay = 6000L;
        lightingRotationEnabled = false;
        lightingRotation = 0.0f;
        sunVisualEnabled = false;
        sunVisualElevation = 0.0f;
        sunRotation = 0.0f;
        sunScale = 1.0f;
        sunIntensity = 1.0f;
        moonVisualEnabled = false;
        moonVisualElevation = 0.0f;
        moonRotation = 0.0f;
        moonScale = 1.0f;
        moonIntensity = 1.0f;
        moonPhaseOverride = -1;
        fullBrightNpcs = false;
        fullBrightAll = false;
        cloudFreezeEnabled = false;
        cloudFrozenTicks = 0L;
        cloudFrozenTickDelta = 0.0f;
        cloudSeedEnabled = false;
        cloudSeed = 0L;
        cloudSeedOffsetX = 0.0;
        cloudSeedOffsetZ = 0.0;
        cloudHeightManual = false;
        cloudHeightY = 192.0f;
        rainVisualEnabled = false;
        rainStrength = 1.0f;
        rainTiltDegrees = 0.0f;
        rainDirectionDegrees = 0.0f;
    }

    /**
     * Writes every setting except the derived cloud offsets. "enabled" holds isEnabled() rather
     * than the stored field, so the saved flag always agrees with the saved section toggles.
     */
    public static class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10556("enabled", isEnabled());
        nbt.method_10556("timeOverride", timeOverrideEnabled);
        nbt.method_10544("overrideTimeOfDay", overrideTimeOfDay);
        nbt.method_10556("lightingRotation", lightingRotationEnabled);
        nbt.method_10548("lightingRotationDeg", lightingRotation);
        nbt.method_10556("sunVisual", sunVisualEnabled);
        nbt.method_10548("sunVisualElevation", sunVisualElevation);
        nbt.method_10548("sunRotation", sunRotation);
        nbt.method_10548("sunScale", sunScale);
        nbt.method_10548("sunIntensity", sunIntensity);
        nbt.method_10556("moonVisual", moonVisualEnabled);
        nbt.method_10548("moonVisualElevation", moonVisualElevation);
        nbt.method_10548("moonRotation", moonRotation);
        nbt.method_10548("moonScale", moonScale);
        nbt.method_10548("moonIntensity", moonIntensity);
        nbt.method_10569("moonPhaseOverride", moonPhaseOverride);
        nbt.method_10556("fullBrightNpcs", fullBrightNpcs);
        nbt.method_10556("fullBrightAll", fullBrightAll);
        nbt.method_10556("cloudFreeze", cloudFreezeEnabled);
        nbt.method_10544("cloudFrozenTicks", cloudFrozenTicks);
        nbt.method_10548("cloudFrozenTickDelta", cloudFrozenTickDelta);
        nbt.method_10556("cloudSeed", cloudSeedEnabled);
        nbt.method_10544("cloudSeedValue", cloudSeed);
        nbt.method_10556("cloudHeightManual", cloudHeightManual);
        nbt.method_10548("cloudHeightY", cloudHeightY);
        nbt.method_10556("rainVisual", rainVisualEnabled);
        nbt.method_10548("rainStrength", rainStrength);
        nbt.method_10548("rainTiltDegrees", rainTiltDegrees);
        nbt.method_10548("rainDirectionDegrees", rainDirectionDegrees);
        return nbt;
    }

    /**
     * Loads every setting from the tag, using the reset defaults for missing keys. It then marks
     * the store dirty only if the result differs, and records no history entry. Value fields,
     * cloudSeedEnabled and cloudHeightManual load whatever applySections is.
     */
    public static void fromNbt(class_2487 nbt) {
        Snapshot before = snapshot();
        enabled = nbt.method_68566("enabled", false);
        // Section toggles are only restored when the saved state was enabled or predates the "enabled" key.
        boolean applySections = enabled || !nbt.method_10545("enabled");
        // When applySections is false, each section toggle is forced off even if it was saved as
        // true, while that section's values still load.
        timeOverrideEnabled = applySections && nbt.method_68566("timeOverride", false);
        overrideTimeOfDay = nbt.method_68080("overrideTimeOfDay", 6000L);
        lightingRotationEnabled = applySections && nbt.method_68566("lightingRotation", false);
        lightingRotation = nbt.method_66563("lightingRotationDeg", 0.0f);
        sunVisualEnabled = applySections && nbt.method_68566("sunVisual", false);
        sunVisualElevation = nbt.method_66563("sunVisualElevation", 0.0f);
        sunRotation = nbt.method_66563("sunRotation", 0.0f);
        sunScale = nbt.method_66563("sunScale", 1.0f);
        sunIntensity = nbt.method_66563("sunIntensity", 1.0f);
        moonVisualEnabled = applySections && nbt.method_68566("moonVisual", false);
        moonVisualElevation = nbt.method_66563("moonVisualElevation", 0.0f);
        moonRotation = nbt.method_66563("moonRotation", 0.0f);
        moonScale = nbt.method_66563("moonScale", 1.0f);
        moonIntensity = nbt.method_66563("moonIntensity", 1.0f);
        moonPhaseOverride = nbt.method_68083("moonPhaseOverride", -1);
        fullBrightNpcs = applySections && nbt.method_68566("fullBrightNpcs", false);
        fullBrightAll = applySections && nbt.method_68566("fullBrightAll", false);
        cloudFreezeEnabled = applySections && nbt.method_68566("cloudFreeze", false);
        cloudFrozenTicks = nbt.method_68080("cloudFrozenTicks", 0L);
        cloudFrozenTickDelta = nbt.method_66563("cloudFrozenTickDelta", 0.0f);
        cloudSeedEnabled = nbt.method_68566("cloudSeed", false);
        cloudSeed = nbt.method_68080("cloudSeedValue", 0L);
        // The offsets are not stored, so they are rebuilt here from the loaded seed.
        recomputeCloudOffset();
        cloudHeightManual = nbt.method_68566("cloudHeightManual", false);
        cloudHeightY = nbt.method_66563("cloudHeightY", 192.0f);
        // Rain values fall back to the older "weather" keys.
        rainVisualEnabled = applySections && nbt.method_68566("rainVisual", nbt.method_68566("weatherVisual", false));
        // Clamped to the same ranges as the setters, because stored values bypass those setters;
        // the other loaded values are taken as stored.
        rainStrength = clamp(nbt.method_66563("rainStrength", nbt.method_66563("weatherStrength", 1.0f)), 0.0f, 1.0f);
        rainTiltDegrees = clamp(nbt.method_66563("rainTiltDegrees", nbt.method_66563("weatherTiltDegrees", 0.0f)), -45.0f, 45.0f);
        rainDirectionDegrees = clamp(nbt.method_66563("rainDirectionDegrees", nbt.method_66563("weatherDirectionDegrees", 0.0f)), 0.0f, 360.0f);
        markPersistedIfChanged(before, snapshot());
    }
}
