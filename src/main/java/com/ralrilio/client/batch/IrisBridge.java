package com.ralrilio.client.batch;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.RalriLioCameraToolState;

import java.lang.reflect.Method;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Wrapper over the Iris / Oculus mod.
 *
 * <p>Two parallel APIs are reachable:
 *
 * <ol>
 *   <li><b>Public {@code IrisApi}</b>: only exposes
 *       {@code areShadersEnabled()} / {@code setShadersEnabledAndApply(boolean)}
 *       / {@code isShaderPackInUse()}. No way to switch by name through this.</li>
 *   <li><b>Internal {@code Iris} class + {@code IrisConfig}</b>: set shaderpack
 *       name by string, set enabled flag, then trigger a reload. We reach this
 *       via reflection only — never import directly, so the mod still loads if
 *       Iris isn't installed.</li>
 * </ol>
 *
 * <p>Failures are logged and reported through return values.
 */
public final class IrisBridge {

    // ── Reflection cache ────────────────────────────────────────────────────

    private static Boolean presentCache;
    /**
     * Cached apart from the public-API lookup, so a by-name failure does not block the public
     * toggle path.
     */
    private static Boolean byNameSupportedCache;

    // Public IrisApi reflection
    private static Method irisApiGetInstance;
    private static Method irisApiIsShaderPackInUse;
    private static Method irisApiGetConfig;
    private static Method irisApiConfigAreShadersEnabled;
    private static Method irisApiConfigSetShadersEnabledAndApply;

    // ── Internal Iris / IrisConfig reflection ───────────────────────────────

    private static Method irisLoadShaderpack;
    private static Method irisReload;
    private static Method irisGetCurrentPackName;
    /**
     * Captured once at probe time; every later call reuses this instance instead of calling
     * getIrisConfig again.
     */
    private static Object irisConfigInstance;        // Iris.getIrisConfig()
    private static Method irisConfigSetShaderPackName;
    private static Method irisConfigGetShaderPackName;
    private static Method irisConfigSetShadersEnabled;
    private static Method irisConfigSave;            // optional, may not exist

    private IrisBridge() {}

    public static boolean isPresent() {
        if (presentCache != null) return presentCache;
        // Either mod id counts as present; the same net.irisshaders class names are then looked up
        // for both.
        presentCache = FabricLoader.getInstance().isModLoaded("iris")
                || FabricLoader.getInstance().isModLoaded("oculus");
        return presentCache;
    }

    /**
     * Probes the internal Iris class for the by-name API. Cached. Returns
     * {@code false} when the internal API can't be reached.
     */
    public static boolean isByNameSupported() {
        // Probed at most once; success, failure and a null config are all cached and never
        // retried.
        if (byNameSupportedCache != null) return byNameSupportedCache;
        if (!isPresent()) {
            byNameSupportedCache = false;
            return false;
        }
        try {
            Class<?> irisCls = Class.forName("net.irisshaders.iris.Iris");
            irisLoadShaderpack = irisCls.getMethod("loadShaderpack");
            irisReload = irisCls.getMethod("reload");
            irisGetCurrentPackName = irisCls.getMethod("getCurrentPackName");
            Method getIrisConfig = irisCls.getMethod("getIrisConfig");
            // getIrisConfig is static, hence the null receiver.
            Object cfg = getIrisConfig.invoke(null);
            if (cfg == null) {
                byNameSupportedCache = false;
                return false;
            }
            irisConfigInstance = cfg;
            irisConfigSetShaderPackName = cfg.getClass().getMethod("setShaderPackName", String.class);
            irisConfigGetShaderPackName = cfg.getClass().getMethod("getShaderPackName");
            irisConfigSetShadersEnabled = cfg.getClass().getMethod("setShadersEnabled", boolean.class);
            try {
                // Only this lookup is optional; any other missing method fails the whole probe.
                irisConfigSave = cfg.getClass().getMethod("save");
            } catch (NoSuchMethodException ignored) {
                irisConfigSave = null; // saving is skipped, reload still happens
            }
            byNameSupportedCache = true;
        } catch (Throwable t) {
            // Logged at info level; shaders can still be toggled through the public API.
            RalriLioMod.LOGGER.info("Iris by-name shaderpack switching not available: {}", t.toString());
            byNameSupportedCache = false;
        }
        return byNameSupportedCache;
    }

    private static boolean ensurePublicApi() {
        if (!isPresent()) return false;
        // A failed public-API lookup is not cached, so each call retries it and logs the warning
        // again.
        if (irisApiGetInstance != null) return true;
        try {
            Class<?> apiCls = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisApiGetInstance = apiCls.getMethod("getInstance");
            irisApiIsShaderPackInUse = apiCls.getMethod("isShaderPackInUse");
            irisApiGetConfig = apiCls.getMethod("getConfig");
            Class<?> apiConfigCls = Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig");
            irisApiConfigAreShadersEnabled = apiConfigCls.getMethod("areShadersEnabled");
            irisApiConfigSetShadersEnabledAndApply = apiConfigCls.getMethod("setShadersEnabledAndApply", boolean.class);
            return true;
        } catch (Throwable t) {
            irisApiGetInstance = null;
            RalriLioMod.LOGGER.warn("Iris public API not reachable", t);
            return false;
        }
    }

    // ── Public API: query state ──────────────────────────────────────────────

    public static boolean isShaderPackInUse() {
        if (!ensurePublicApi()) return false;
        try {
            // The IrisApi instance is fetched on every call rather than cached.
            Object api = irisApiGetInstance.invoke(null);
            // The cast unboxes the result; a null result throws and is reported as false.
            return (boolean) irisApiIsShaderPackInUse.invoke(api);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean areShadersEnabled() {
        if (!ensurePublicApi()) return false;
        try {
            Object api = irisApiGetInstance.invoke(null);
            Object cfg = irisApiGetConfig.invoke(api);
            return (boolean) irisApiConfigAreShadersEnabled.invoke(cfg);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Toggle Iris shaders through the public API. The preview camera override is
     * applied before the reload, and all terrain is marked dirty afterwards so it
     * is rebuilt against the new shader state.
     */
    public static void setShadersEnabled(boolean enabled) {
        if (!ensurePublicApi()) return;
        try {
            syncCameraViewBeforeShaderReload();
            Object api = irisApiGetInstance.invoke(null);
            Object cfg = irisApiGetConfig.invoke(api);
            irisApiConfigSetShadersEnabledAndApply.invoke(cfg, enabled);
            // Reached only if the apply call returned normally; on a throw, terrain is not marked
            // dirty.
            scheduleTerrainRefreshAfterShaderReload();
        } catch (Throwable t) {
            RalriLioMod.LOGGER.warn("Iris setShadersEnabled failed", t);
        }
    }

    /** Read the currently-loaded shaderpack name (internal API path). Returns null if unavailable. */
    public static String getCurrentShaderpackName() {
        if (!isByNameSupported()) return null;
        try {
            // The live pack name wins; the config name is used when it is null, blank or not a
            // String.
            if (irisGetCurrentPackName != null) {
                Object current = irisGetCurrentPackName.invoke(null);
                if (current instanceof String s && !s.isBlank()) return s;
            }
            Object opt = irisConfigGetShaderPackName.invoke(irisConfigInstance);
            // getShaderPackName() may return either an Optional<String> or a plain String.
            if (opt instanceof Optional<?> o) {
                // An empty Optional gives null, the same result as "unavailable".
                return (String) o.orElse(null);
            }
            return (String) opt;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Set the active shaderpack to a specific name and enable shaders, then
     * trigger a pipeline reload.
     *
     * <p>Returns {@code false} if the internal API is unavailable or any call
     * in the chain throws (the failure is logged).
     */
    public static boolean setShaderpackAndEnable(String name) {
        if (!isByNameSupported()) return false;
        try {
            // 1. Update IrisConfig field directly.
            irisConfigSetShaderPackName.invoke(irisConfigInstance, name);
            irisConfigSetShadersEnabled.invoke(irisConfigInstance, true);
            // 2. Persist (if available) and reload — that's what makes the
            //    new pack actually take effect.
            applyConfigAndReload();
            return true;
        } catch (Throwable t) {
            RalriLioMod.LOGGER.warn("Iris setShaderpackAndEnable({}) failed", name, t);
            return false;
        }
    }

    /**
     * Disable shaders only. Falls back to public-API path if internal API
     * isn't reachable or fails.
     */
    public static boolean disableShaders() {
        // With no Iris loaded there is nothing to disable, so this counts as success.
        if (!isPresent()) return true;
        if (isByNameSupported()) {
            try {
                irisConfigSetShadersEnabled.invoke(irisConfigInstance, false);
                applyConfigAndReload();
                return true;
            } catch (Throwable t) {
                RalriLioMod.LOGGER.warn("Iris disableShaders failed via internal API", t);
            }
        }
        // Reached when by-name switching is unsupported or the internal path threw; returns true
        // only if the public API is reachable and reports shaders as disabled.
        setShadersEnabled(false);
        return ensurePublicApi() && !areShadersEnabled();
    }

    private static void applyConfigAndReload() throws Exception {
        // Persist the config if IrisConfig.save() exists, then trigger reload.
        if (irisConfigSave != null) {
            // Saving comes first, so a throw here skips the reload and propagates to the caller.
            irisConfigSave.invoke(irisConfigInstance);
        }
        // Apply the preview camera override before Iris rebuilds the pipeline.
        syncCameraViewBeforeShaderReload();
        if (irisReload != null) {
            irisReload.invoke(null);
            scheduleTerrainRefreshAfterShaderReload();
        } else {
            irisLoadShaderpack.invoke(null);
            scheduleTerrainRefreshAfterShaderReload();
        }
    }

    /**
     * Apply the preview camera override to the game renderer's current camera
     * before Iris reloads its pipeline.
     */
    private static void syncCameraViewBeforeShaderReload() {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        // If the client or field_1773 is null, the override is skipped silently and the reload
        // still proceeds.
        if (client.field_1773 == null) return;
        RalriLioCameraToolState.applyPreviewCameraOverride(client.field_1773.method_19418());
    }

    /** Mark all terrain dirty so it is rebuilt against the new shader state. */
    private static void scheduleTerrainRefreshAfterShaderReload() {
        class_310 client = class_310.method_1551();
        // If either is null, no refresh is scheduled and no error is raised.
        if (client == null || client.field_1769 == null) return;
        client.field_1769.method_3292();
    }
}
