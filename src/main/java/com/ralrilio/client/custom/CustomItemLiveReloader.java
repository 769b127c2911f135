/*
 * Watches the custom items folder from the client tick and reloads custom items once the folder
 * has stopped changing. Each tick resolves the root through CustomItemManager; every
 * SCAN_INTERVAL_TICKS ticks it builds a text fingerprint of every file and compares it with a
 * pending and a known fingerprint. A countdown in quietTicks delays the reload until scans stop
 * finding new changes. After a successful reload, the client's field_1755 object is told to
 * refresh, and the baseline is taken again from a fresh scan.
 */
package com.ralrilio.client.custom;

import com.ralrilio.RalriLioMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

public final class CustomItemLiveReloader {
    private static final int SCAN_INTERVAL_TICKS = 20;
    // Reload after the folder has not visibly changed for ~2 seconds.
    private static final int QUIET_TICKS = 2 * 20;

    private static Path watchedRoot;
    /**
     * knownFingerprint is the folder state the loaded items match; pendingFingerprint is the
     * latest scanned state, and it differs from known while a reload is waiting.
     */
    private static String knownFingerprint = "";
    private static String pendingFingerprint = "";
    private static int scanTicks;
    private static int quietTicks;
    private static boolean initialized;
    /**
     * Set while reload runs; tick returns at once while it is true.
     */
    private static boolean reloading;

    private CustomItemLiveReloader() {}

    /**
     * Each call registers tick again, so this is meant to be called once.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(CustomItemLiveReloader::tick);
    }

    /**
     * Does nothing when client is null or its field_1755 does not implement
     * CustomItemCreativeInventoryRefresh; a null field_1755 also fails the instanceof test.
     */
    public static void refreshOpenCreativeInventory(class_310 client) {
        if (client != null
                && client.field_1755 instanceof CustomItemCreativeInventoryRefresh) {
            ((CustomItemCreativeInventoryRefresh) client.field_1755).ralrilio$refreshCustomItems();
        }
    }

    private static void tick(class_310 client) {
        if (client == null || reloading) return;

        Path root = CustomItemManager.resolveRootPath(client);
        if (root == null) return;

        root = root.toAbsolutePath().normalize();
        // A new or moved root only records a baseline and returns without reloading, so files
        // already present when a root is first seen are not treated as a change.
        if (!root.equals(watchedRoot)) {
            watchedRoot = root;
            knownFingerprint = fingerprint(watchedRoot);
            pendingFingerprint = knownFingerprint;
            scanTicks = 0;
            quietTicks = 0;
            initialized = true;
            return;
        }

        if (!initialized) {
            knownFingerprint = fingerprint(watchedRoot);
            pendingFingerprint = knownFingerprint;
            initialized = true;
            return;
        }

        // scanTicks counts up to SCAN_INTERVAL_TICKS, so the folder is fingerprinted once every 20
        // ticks rather than on every tick.
        if (++scanTicks >= SCAN_INTERVAL_TICKS) {
            scanTicks = 0;
            String currentFingerprint = fingerprint(watchedRoot);

            if (!currentFingerprint.equals(pendingFingerprint)) {
                // The folder is still changing. Keep waiting until it has been quiet
                // for QUIET_TICKS before touching the cache.
                pendingFingerprint = currentFingerprint;
                quietTicks = QUIET_TICKS;
            } else if (!currentFingerprint.equals(knownFingerprint) && quietTicks <= 0) {
                // Reached when the scan matches pending but the loaded items are still behind and
                // no countdown is running, as after a failed reload; this starts a new 40-tick
                // wait, so the reload is tried again.
                quietTicks = QUIET_TICKS;
            }
        }

        // The scan runs before this decrement in the same tick. A change seen at tick T sets 40,
        // drops to 39 at once and reaches 0 at T+39, where the reload fires unless the scan at
        // T+20 saw further changes and reset the countdown.
        if (quietTicks > 0) {
            quietTicks--;

            if (quietTicks == 0 && !pendingFingerprint.equals(knownFingerprint)) {
                reload(client);
            }
        }
    }

    private static void reload(class_310 client) {
        reloading = true;
        RalriLioMod.LOGGER.info("[NPC studio] Detected custom_items change; reloading custom items.");

        try {
            CustomItemManager.reload(client);
            refreshOpenCreativeInventory(client);
        } catch (Exception e) {
            // The fingerprints are left untouched on failure, so pending still differs from known
            // and a later scan schedules another attempt.
            reloading = false;
            RalriLioMod.LOGGER.warn("Failed to live reload custom items", e);
            return;
        }

        // The new baseline comes from a fresh scan after the reload, not from pendingFingerprint.
        knownFingerprint = fingerprint(watchedRoot);
        pendingFingerprint = knownFingerprint;
        reloading = false;
    }

    /**
     * Returns an empty string for a null or missing root, so a deleted folder differs from any
     * non-empty fingerprint and counts as a change.
     */
    private static String fingerprint(Path root) {
        if (root == null || !Files.exists(root)) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorting by relative path makes the string independent of the order Files.walk
            // returns entries in, so only changes to the files themselves alter it.
            for (Path path : walk.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(item -> root.relativize(item).toString()))
                    .toList()) {
                try {
                    // One line per file: relative path, size in bytes and last-modified time in
                    // milliseconds, separated by '|'; editing a file changes its size or its time.
                    result.append(root.relativize(path))
                            .append('|')
                            .append(Files.size(path))
                            .append('|')
                            .append(Files.getLastModifiedTime(path).toMillis())
                            .append('\n');
                } catch (Exception ignored) {
                    // If the size or time cannot be read, the path alone is recorded, so the file
                    // still counts toward the fingerprint.
                    result.append(root.relativize(path)).append('\n');
                }
            }
        } catch (Exception e) {
            // A failed walk is logged, and the lines built so far are still returned.
            RalriLioMod.LOGGER.warn("Failed to scan custom_items for live reload", e);
        }
        return result.toString();
    }
}
