package com.ralrilio.client.batch;

import com.ralrilio.RalriLioMod;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Soft bridge to the Fabrishot screenshot mod
 * ({@code me.ramidzkh.fabrishot.Fabrishot}).
 *
 * <p>This bridge is fully reflection-based. If Fabrishot isn't installed,
 * every method returns false / 0 / no-op.
 */
public final class FabrishotBridge {

    /**
     * Boxed so null means "not checked yet"; the loaded-mod answer is computed once and reused for
     * the rest of the process.
     */
    private static Boolean presentCache;
    private static Method startCapture;
    private static Method isInCapture;
    private static Field configCaptureWidth;
    private static Field configCaptureHeight;
    /** Filenames present in {@code .minecraft/screenshots} before the capture was triggered. */
    private static Set<String> preCaptureScreenshotFiles;
    /**
     * Once set, ensure() returns false without repeating the lookups or logging the warning again.
     */
    private static boolean reflectionFailed;

    private FabrishotBridge() {}

    public static boolean isPresent() {
        if (presentCache != null) return presentCache;
        presentCache = FabricLoader.getInstance().isModLoaded("fabrishot");
        return presentCache;
    }

    private static boolean ensure() {
        if (!isPresent()) return false;
        if (startCapture != null) return true;
        if (reflectionFailed) return false;
        try {
            // Looked up by name so this class still loads when Fabrishot is absent.
            Class<?> fabrishot = Class.forName("me.ramidzkh.fabrishot.Fabrishot");
            startCapture = fabrishot.getMethod("startCapture");
            isInCapture = fabrishot.getMethod("isInCapture");
            Class<?> cfg = Class.forName("me.ramidzkh.fabrishot.config.Config");
            configCaptureWidth = cfg.getField("CAPTURE_WIDTH");
            configCaptureHeight = cfg.getField("CAPTURE_HEIGHT");
            return true;
        } catch (Throwable t) {
            reflectionFailed = true;
            startCapture = null;
            RalriLioMod.LOGGER.warn("Fabrishot detected but reflection failed", t);
            return false;
        }
    }

    /**
     * Set the Fabrishot capture resolution (each dimension clamped to at least 1).
     */
    public static boolean setResolution(int width, int height) {
        if (!ensure()) return false;
        try {
            // The config fields are static, so the receiver is null; sizes below 1 become 1, e.g.
            // (0, -5) sets 1x1.
            configCaptureWidth.setInt(null, Math.max(1, width));
            configCaptureHeight.setInt(null, Math.max(1, height));
            return true;
        } catch (Throwable t) {
            RalriLioMod.LOGGER.warn("Fabrishot setResolution({},{}) failed", width, height, t);
            return false;
        }
    }

    public static int configuredCaptureWidth() {
        if (!ensure()) return 0;
        return readConfigInt(configCaptureWidth);
    }

    public static int configuredCaptureHeight() {
        if (!ensure()) return 0;
        return readConfigInt(configCaptureHeight);
    }

    /**
     * Returns 0 for a missing field or a failed read and otherwise at least 1, so 0 always means
     * "unknown" to callers.
     */
    private static int readConfigInt(Field field) {
        if (field == null) return 0;
        try {
            return Math.max(1, field.getInt(null));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Snapshot the current contents of {@code .minecraft/screenshots/} so the
     * caller can later detect which file Fabrishot wrote (that file = new
     * file not in the snapshot). Call this BEFORE triggering the capture.
     */
    public static void beginCapture() {
        // Replaces any earlier snapshot; if the directory is missing or listing fails, the set
        // stays empty or partial and more files count as new.
        preCaptureScreenshotFiles = new HashSet<>();
        Path dir = screenshotsDir();
        if (dir == null || !Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) preCaptureScreenshotFiles.add(p.getFileName().toString());
        } catch (IOException ignored) {
        }
    }

    /**
     * Trigger Fabrishot's capture.
     */
    public static boolean triggerCapture() {
        if (!ensure()) return false;
        try {
            startCapture.invoke(null);
            return true;
        } catch (Throwable t) {
            RalriLioMod.LOGGER.warn("Fabrishot startCapture failed", t);
            return false;
        }
    }

    /**
     * Returns {@code true} while Fabrishot reports a capture in progress.
     */
    public static boolean isStillCapturing() {
        if (!ensure()) return false;
        try {
            // Any failure, including a null result that fails to unbox, reads as "not capturing",
            // so a caller polling this sees the capture as finished.
            return (Boolean) isInCapture.invoke(null);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Scan {@code .minecraft/screenshots/} for the file Fabrishot wrote during
     * this capture (= the newest file that wasn't in {@link #beginCapture()}).
     * Returns its path or null if not found yet.
     */
    public static Path findCapturedFile() {
        Path dir = screenshotsDir();
        if (dir == null || !Files.isDirectory(dir)) return null;
        Path newest = null;
        FileTime newestTime = null;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                String name = p.getFileName().toString();
                // If beginCapture was never called, every regular file is a candidate and the
                // newest screenshot overall is returned.
                if (preCaptureScreenshotFiles != null && preCaptureScreenshotFiles.contains(name)) continue;
                if (!Files.isRegularFile(p)) continue;
                FileTime mtime = Files.getLastModifiedTime(p);
                // Strict greater-than keeps the first file seen on equal timestamps; directory
                // order is unspecified.
                if (newest == null || mtime.compareTo(newestTime) > 0) {
                    newest = p;
                    newestTime = mtime;
                }
            }
        } catch (IOException ignored) {
        }
        // An IOException partway through the scan still returns the newest file found so far, or
        // null.
        return newest;
    }

    /**
     * Move the captured file into {@code targetDir} under {@code targetBaseName},
     * keeping its extension and appending {@code _2}, {@code _3}, ... if the name is taken.
     *
     * @return the new path, or null if {@code captured} is null
     */
    public static Path moveToBatch(Path captured, Path targetDir, String targetBaseName) throws IOException {
        if (captured == null) return null;
        Files.createDirectories(targetDir);
        String original = captured.getFileName().toString();
        String ext = "";
        int dot = original.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole, e.g. "shot.png" gives ".png", "shot" gives ""
        // and ".png" gives "".
        if (dot > 0) ext = original.substring(dot);
        Path target = targetDir.resolve(targetBaseName + ext);
        // Numbering starts at 2, e.g. with "npc.png" and "npc_2.png" taken the target becomes
        // "npc_3.png".
        int suffix = 2;
        while (Files.exists(target)) {
            target = targetDir.resolve(targetBaseName + "_" + (suffix++) + ext);
        }
        Files.move(captured, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    public static Path screenshotsDir() {
        class_310 client = class_310.method_1551();
        if (client == null) return null;
        return client.field_1697.toPath().resolve("screenshots");
    }
}
