/*
 * Holds five static options for dropped entities; each setter marks WorldTabSettingsStore dirty
 * only when its value actually changes. Snapshot captures all five values at once. applySnapshot
 * restores them and marks dirty only if something differed. applyPersistedSnapshot and reset write
 * the values without marking dirty, so they leave the dirty flag untouched.
 */
package com.ralrilio.client;

public final class DroppedEntitiesSettings {

    private static boolean disableBobbing = false;
    private static boolean disableRotation = false;
    private static float manualRotation = 0.0F;
    private static boolean disablePickup = false;
    private static boolean disableGravity = false;

    private DroppedEntitiesSettings() {
    }

    public static boolean isDisableBobbing() {
        return disableBobbing;
    }

    public static void setDisableBobbing(boolean value) {
        if (disableBobbing == value) {
            return;
        }

        disableBobbing = value;
        WorldTabSettingsStore.markDirty();
    }

    public static boolean isDisableRotation() {
        return disableRotation;
    }

    public static void setDisableRotation(boolean value) {
        if (disableRotation == value) {
            return;
        }

        disableRotation = value;
        WorldTabSettingsStore.markDirty();
    }

    public static float getManualRotation() {
        return manualRotation;
    }

    public static void setManualRotation(float value) {
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so setting NaN
        // twice marks dirty once, while switching between the two zeros counts as a change.
        if (Float.compare(manualRotation, value) == 0) {
            return;
        }

        manualRotation = value;
        WorldTabSettingsStore.markDirty();
    }

    public static boolean isDisablePickup() {
        return disablePickup;
    }

    public static void setDisablePickup(boolean value) {
        if (disablePickup == value) {
            return;
        }

        disablePickup = value;
        WorldTabSettingsStore.markDirty();
    }

    public static boolean isDisableGravity() {
        return disableGravity;
    }

    public static void setDisableGravity(boolean value) {
        if (disableGravity == value) {
            return;
        }

        disableGravity = value;
        WorldTabSettingsStore.markDirty();
    }

    public static Snapshot snapshot() {
        return new Snapshot(disableBobbing, disableRotation, manualRotation, disablePickup, disableGravity);
    }

    /**
     * Null is ignored. Dirtiness is decided by comparing record snapshots taken before and after;
     * record equality compares the float with Float.compare semantics, the same rule the setter
     * uses.
     */
    public static void applySnapshot(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        Snapshot before = snapshot();
        disableBobbing = snapshot.disableBobbing();
        disableRotation = snapshot.disableRotation();
        manualRotation = snapshot.manualRotation();
        disablePickup = snapshot.disablePickup();
        disableGravity = snapshot.disableGravity();

        if (!before.equals(snapshot())) {
            WorldTabSettingsStore.markDirty();
        }
    }

    /**
     * Same writes as applySnapshot but never marks dirty, so restoring stored values does not flag
     * them as unsaved.
     */
    public static void applyPersistedSnapshot(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        disableBobbing = snapshot.disableBobbing();
        disableRotation = snapshot.disableRotation();
        manualRotation = snapshot.manualRotation();
        disablePickup = snapshot.disablePickup();
        disableGravity = snapshot.disableGravity();
    }

    /**
     * Restores the defaults without marking dirty.
     */
    public static void reset() {
        disableBobbing = false;
        disableRotation = false;
        manualRotation = 0.0F;
        disablePickup = false;
        disableGravity = false;
    }

    /**
     * Immutable value of all five settings. Its value equality is what applySnapshot uses to
     * detect a change.
     */
    public record Snapshot(
            boolean disableBobbing,
            boolean disableRotation,
            float manualRotation,
            boolean disablePickup,
            boolean disableGravity
    ) {
    }
}
