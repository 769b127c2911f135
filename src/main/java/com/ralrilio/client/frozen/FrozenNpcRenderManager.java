package com.ralrilio.client.frozen;

import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.entity.RalriLioEntity;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;

/**
 * Entry point for the frozen bake pipeline.
 *
 * <h3>Frame lifecycle</h3>
 * Per-frame mutable state is owned by this singleton and reset at
 * {@link WorldRenderEvents#START_MAIN}:
 * <ul>
 *   <li>{@link #bakesThisFrame} — per-frame bake budget counter.</li>
 * </ul>
 * Per-client-instance state:
 * <ul>
 *   <li>{@link #lastWorldClient} — tracking reference to the active client
 *       instance.  When it differs from the current one, the comparison in
 *       {@link #tryRenderViaBake} clears the cache.</li>
 * </ul>
 *
 * All static read state ({@link #cache}, {@link #useBakes}) persists across
 * frames by design.
 */
public final class FrozenNpcRenderManager {

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    /** Maximum number of captures allowed per frame. */
    private static final int MAX_BAKES_PER_FRAME = 8;

    /**
     * Keyed by block position and kept across frames. It is emptied on toggle, on a client change
     * and by clearCache.
     */
    private static final BakeCache cache = new BakeCache();
    /**
     * Declared volatile, so a write from one thread is visible to readers on other threads without
     * locking.
     */
    private static volatile boolean useBakes = false;

    /**
     * Last client instance observed by {@link #tryRenderViaBake}.  When this
     * differs from the instance returned by {@link class_310#method_1551()},
     * the cache is cleared.
     */
    private static class_310 lastWorldClient = null;

    /** Per-frame capture counter — reset by {@link WorldRenderEvents#START_MAIN}. */
    private static int bakesThisFrame;

    private FrozenNpcRenderManager() {}

    // -----------------------------------------------------------------------
    // Fabric registration
    // -----------------------------------------------------------------------

    /**
     * Registers all active Fabric render events.  Call once during client init.
     */
    public static void register() {
        // Reset the per-frame bake budget at the start of each frame.
        WorldRenderEvents.START_MAIN.register((WorldRenderEvents.StartMain) ctx ->
                bakesThisFrame = 0);
    }

    // -----------------------------------------------------------------------
    // Toggle
    // -----------------------------------------------------------------------

    /** Returns {@code true} when frozen baking is active. */
    public static boolean useBakes() { return useBakes; }

    /** Toggles frozen baking and clears the cache. */
    public static boolean toggleUseBakes() {
        // Clearing on every toggle means geometry captured before the switch is never replayed
        // after it.
        useBakes = !useBakes;
        cache.clear();
        return useBakes;
    }

    /** Clears all baked geometry; forces a fresh bake on the next capture frame. */
    public static void clearCache() { cache.clear(); }

    /** Number of entries currently in the geometry cache. */
    public static int cacheSize() { return cache.size(); }

    // -----------------------------------------------------------------------
    // Render integration
    // -----------------------------------------------------------------------

    /**
     * Attempts to render an NPC dummy via the frozen bake pipeline.
     *
     * <p>If the bake for {@code blockPos} is missing or stale, a capture is
     * performed first when the per-frame budget allows.  The bake is then
     * replayed into the current render-command queue with camera-offset
     * translation.
     *
     * @param blockPos          NPC block position (cache key)
     * @param dataVersion       current NPC data version (invalidation key)
     * @param dummyEntity       dummy NPC entity to capture from
     * @param renderer          existing renderer used as capture source
     * @param matrices          current frame pose stack
     * @param cameraRenderState current frame camera state (used only during capture)
     * @return {@code true} if the bake was replayed; {@code false} if no
     *         client/world is loaded, the bake budget is exhausted, or the
     *         capture recorded nothing
     */
    public static boolean tryRenderViaBake(
            class_2338 blockPos, long dataVersion,
            RalriLioEntity dummyEntity, RalriLioRenderer renderer,
            class_4587 matrices, class_11659 renderCommands,
            class_12075 cameraRenderState) {

        class_310 client = class_310.method_1551();
        // With no client or no world (field_1687), returns before the cache is read or the budget
        // is spent.
        if (client == null || client.field_1687 == null) return false;

        // Clear all baked geometry when the client instance changes.
        if (lastWorldClient != client) {
            // Compared by reference. Any other instance empties the whole cache.
            cache.clear();
            lastWorldClient = client;
        }

        BakedGeometry cached = cache.get(blockPos);
        // Read on every call. It is stored with a new bake and used as the reference for the
        // replay offset.
        class_243 currentCameraPos = client.field_1773.method_19418().method_71156();

        // A bake is reused only when its version equals dataVersion. Any other version, higher or
        // lower, triggers a recapture.
        if (cached == null || cached.bakedAtDataVersion() != dataVersion) {
            // Cache miss or stale — capture if budget allows.
            if (bakesThisFrame >= MAX_BAKES_PER_FRAME) return false;
            // Counted before capturing, so an empty capture still uses a slot. After 8 captures,
            // the remaining misses in the frame return false until START_MAIN resets the counter.
            bakesThisFrame++;

            float tickDelta = client.method_61966().method_60637(true);
            RalriLioRenderer.State capState = renderer.method_55269();
            renderer.method_62354(dummyEntity, capState, tickDelta);

            BakingRenderQueue bakeQueue = new BakingRenderQueue();
            // Rendering goes into a recording queue instead of renderCommands, so nothing reaches
            // the frame during capture. Only the replay below submits.
            renderer.method_3936(capState, matrices, bakeQueue.asQueue(), cameraRenderState);

            RecordingProvider recorded = bakeQueue.getProvider();
            // An empty recording is not cached, so the next call captures again and spends budget
            // again.
            if (recorded.isEmpty()) return false;

            cached = new BakedGeometry(recorded, dataVersion, currentCameraPos);
            cache.put(blockPos, cached);
        }

        // Replay the baked geometry into the current frame.
        class_243 capCam = cached.captureCameraPos();
        // Shift from the capture camera to the current one. For example, capture at x=10 and
        // current at x=12 gives dx=-2.
        float dx = (float) (capCam.field_1352 - currentCameraPos.field_1352);
        float dy = (float) (capCam.field_1351 - currentCameraPos.field_1351);
        float dz = (float) (capCam.field_1350 - currentCameraPos.field_1350);

        RecordingProvider provider = cached.provider();
        // Only one glint layer is held back, matched by identity.
        class_1921 armorGlintLayer = null;

        for (class_1921 layer : provider.capturedLayers()) {
            // Deferred so that it is queued after every other captured layer.
            if (isArmorEntityGlint(layer)) {
                armorGlintLayer = layer;
                continue;
            }
            submitCapturedLayer(provider, renderCommands, matrices, layer, dx, dy, dz);
        }

        if (armorGlintLayer != null) {
            // Armor glint is replayed after every other layer.
            submitCapturedLayer(provider, renderCommands, matrices, armorGlintLayer, dx, dy, dz);
        }

        return true;
    }

    private static boolean isArmorEntityGlint(class_1921 layer) {
        return layer == class_12249.method_75989();
    }

    private static void submitCapturedLayer(RecordingProvider provider, class_11659 renderCommands,
                                            class_4587 matrices, class_1921 layer, float dx, float dy, float dz) {
        // The cast requires the provider to return a RecordingVertexConsumer for each captured
        // layer. Any other type throws ClassCastException.
        RecordingVertexConsumer rvc = (RecordingVertexConsumer) provider.method_73477(layer);
        renderCommands.method_73483(matrices, layer, (entry, consumer) -> {
            // The queue invokes this callback. The offsets are captured when the callback is
            // created, not when it runs.
            OffsetVertexConsumer offsetConsumer = new OffsetVertexConsumer(consumer, dx, dy, dz);
            rvc.replay(offsetConsumer);
        });
    }
}
