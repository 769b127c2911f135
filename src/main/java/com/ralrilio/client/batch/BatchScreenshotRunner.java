/*
 * Runs batch screenshot capture as a tick-driven state machine over every allowed shader, source
 * and group combination. tick() advances one phase handler per client tick, and onHudFrame()
 * starts the actual framebuffer or Fabrishot capture inside a rendered frame. For each shot the
 * runner sets NPC and frozen-block visibility through RalriLioDeactivatorState and pins the render
 * camera to a fixed pose. It may first capture a cutout mask with a separate shader, then writes
 * the output and undoes its visibility changes. start() records the HUD-hidden option, the Iris
 * shader state and a server tick freeze, and finishRun() puts all three back whether the run ended
 * normally or was aborted.
 */
package com.ralrilio.client.batch;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.CameraControlHandler;
import com.ralrilio.client.CameraManager;
import com.ralrilio.client.RalriLioDeactivatorState;
import com.ralrilio.data.CameraState;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.GameRendererAccessor;
import com.ralrilio.mixin.WorldRendererAccessor;
import com.ralrilio.network.BatchTickFreezePayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1011;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_4184;
import net.minecraft.class_5250;
import net.minecraft.class_638;

/**
 * Drives batch screenshot capture across a sequence of (shader, source, group)
 * combinations.
 *
 * <p>Shots are visited shader-first: one shader load, then every source/group
 * combination for that shader, then the next shader.
 *
 * <p>The runner is a singleton driven by client ticks and the HUD render event.
 * All NPC visibility manipulations route through {@link RalriLioDeactivatorState}
 * directly so we don't depend on the editor's UI selection model.
 */
public final class BatchScreenshotRunner {
    /**
     * Main path: PREPARING, LOADING_SHADER, SWITCHING_SOURCE, SETTLING_SOURCE, HIDING_NPCS,
     * WARMING_RENDER, CAPTURING, WAITING_CAPTURE, RESTORING_NPCS, ADVANCING, which loops back to
     * LOADING_SHADER or SWITCHING_SOURCE. WAITING_SHADER runs after HIDING_NPCS only when a shader
     * was just loaded. The WEM phases run between HIDING_NPCS and WARMING_RENDER when a cutout
     * mask is still needed, and they always end by reloading the shot's shader. DONE and ABORTED
     * are terminal, but start() accepts a new plan from them.
     */
    public enum Phase {
        IDLE,
        PREPARING,
        LOADING_SHADER,
        WAITING_SHADER,
        SWITCHING_SOURCE,
        SETTLING_SOURCE,
        HIDING_NPCS,
        LOADING_WEM_MASK_SHADER,
        WAITING_WEM_MASK_SHADER,
        WARMING_WEM_MASK_RENDER,
        CAPTURING_WEM_MASK,
        WAITING_WEM_MASK_CAPTURE,
        LOADING_NORMAL_SHADER_AFTER_WEM,
        WAITING_NORMAL_SHADER_AFTER_WEM,
        WARMING_RENDER,
        CAPTURING,
        WAITING_CAPTURE,
        RESTORING_NPCS,
        ADVANCING,
        DONE,
        ABORTED
    }

    /** Describes a single (shader) entry to visit. {@code id} is the shaderpack name; {@code label} for display. */
    public record ShaderSelection(String id, String label) {}

    /**
     * Describes a viewport REFERENCE entry to visit. {@link #cameraUuid()} null means use the
     * unmapped viewport; otherwise the runner selects the camera, initializes camera editing from
     * that camera, and uses its pose for capture.
     */
    public record SourceSelection(String id, String label, UUID cameraUuid, boolean isViewport) {
        /**
         * The id "viewport" goes into output filenames through sanitize() and into mask cache
         * keys, so two viewport entries in one plan share cached masks.
         */
        public static SourceSelection viewport() {
            return new SourceSelection("viewport", "Viewport", null, true);
        }
    }

    /** Describes a group of NPCs to render for a given shot. */
    public record GroupSelection(String name, List<UUID> npcUuids, List<class_2338> blockPositions, Set<String> shaderIds) {}

    /** Top-level batch plan. */
    public record Plan(
        List<ShaderSelection> shaders,
        List<SourceSelection> sources,
        List<GroupSelection> groups,
        BatchScreenshotConfig.ResolutionPreset resolution,
        int customWidth,
        int customHeight,
        int defaultDelayMs,
        int minFramesAfterShaderSwap,
        Map<String, Integer> perShaderDelayMs,
        String outputDirectoryPath,
        WemCutoutSupport.Profile wemCutoutProfile
    ) {}

    /**
     * The key holds no shader, so one captured mask serves every shader for the same source, group
     * and output size. describe() is only used in log lines.
     */
    private record MaskCacheKey(String sourceId, String groupName, int width, int height) {
        String describe() {
            return sourceId + "/" + groupName + " " + width + "x" + height;
        }
    }

    /**
     * matches() compares only the dimensions, not the source or group, because the key lookup has
     * already chosen the mask. keep holds one bit per pixel at index y * width + x.
     */
    private record CutoutMask(int width, int height, BitSet keep) {
        boolean matches(MaskCacheKey key) {
            return key != null && key.width() == width && key.height() == height;
        }
    }

    /**
     * Ticks spent in SETTLING_SOURCE: the handler sees counts 1 to 5 and returns, then moves on at
     * count 6.
     */
    private static final int FRAMES_AFTER_SOURCE_SWITCH = 6;
    /**
     * Consecutive isShaderStateReady() calls that must find the requested shader active before the
     * wait ends; any mismatch restarts the streak.
     */
    private static final int FRAMES_AFTER_SHADER_READY = 6;
    /**
     * Ticks spent in CAPTURING or CAPTURING_WEM_MASK before the runner moves to the waiting phase,
     * where the next HUD frame starts the capture.
     */
    private static final int FRAMES_BEFORE_CAPTURE = 5;
    /**
     * Warmup ticks that call applyWarmupPose(); the value also sets the period of warmupOffset(),
     * which defines exactly eight offsets.
     */
    private static final int RENDER_WARMUP_NUDGE_FRAMES = 8;
    /**
     * Extra ticks the exact pose is held after the nudge ticks: transition to capture happens at
     * count 8 + 3 = 11.
     */
    private static final int RENDER_WARMUP_STABLE_FRAMES = 3;
    /**
     * Length in blocks of each warmup offset; axis cases use it directly and diagonal cases scale
     * it so their length is the same.
     */
    private static final double RENDER_WARMUP_NUDGE_DISTANCE = 0.35D;
    /**
     * Radius in 16-block sections around the camera block: 1 schedules a 3 × 3 × 3 block of 27
     * sections.
     */
    private static final int RENDER_WARMUP_SECTION_RADIUS = 1;
    /**
     * Read once when the class loads, so changing the system property during a session has no
     * effect. Only the exact text "true", ignoring case, turns on the visible nudge.
     */
    private static final boolean RENDER_WARMUP_VISIBLE_NUDGE_FALLBACK =
        Boolean.parseBoolean(System.getProperty("ralrilio.batch.visibleWarmupNudge", "false"));
    /**
     * Counted only after captureStarted is set, so the limit covers the capture itself and not the
     * frames before it.
     */
    private static final int MAX_CAPTURE_POLL_TICKS = 1200;
    /**
     * Counted only on ticks after the bridge stops reporting an active capture; reaching it turns
     * a missing or unreadable output into a failure.
     */
    private static final int MAX_FABRISHOT_OUTPUT_WAIT_TICKS = 100;
    /**
     * The file size must repeat on this many further polls: sizes seen on three consecutive polls
     * count as stable.
     */
    private static final int FABRISHOT_STABLE_SIZE_TICKS = 2;
    /**
     * Used both for the run stamp in the output path and as the prefix of every shot filename.
     */
    private static final DateTimeFormatter SCREENSHOT_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    /**
     * Single instance; every run, pause and abort shares this object's fields, so two runs can
     * never overlap.
     */
    private static final BatchScreenshotRunner INSTANCE = new BatchScreenshotRunner();

    public static BatchScreenshotRunner get() {
        return INSTANCE;
    }

    // ── State ───────────────────────────────────────────────────────────────
    private Phase phase = Phase.IDLE;
    private Plan plan;
    private int shaderIdx;
    private int sourceIdx;
    private int groupIdx;
    private int totalShots;
    private int completedShots;
    private int skippedShots;
    private boolean paused;
    private boolean abortRequested;
    private Path outputDir;
    private long runStartedMillis;
    private long shotStartedMillis;
    /**
     * Holds at most AVG_WINDOW durations, oldest first; only completed shots are recorded, never
     * skipped ones.
     */
    private final Deque<Long> recentShotDurations = new ArrayDeque<>();
    private static final int AVG_WINDOW = 5;

    /**
     * Reset to 0 by transition() and incremented at the start of each tick() before the pause
     * check, so paused ticks also count toward the current phase.
     */
    private int framesInCurrentPhase;
    /**
     * Streak counter for isShaderStateReady(); transition() resets it so each wait phase starts
     * from zero.
     */
    private int shaderReadyFrames;
    /**
     * Shader delays are measured from this time, which transition() sets, so a wait starts when
     * its phase is entered and not when applyShader() ran.
     */
    private long phaseStartedMillis;
    /**
     * Reset to 0 in CAPTURING and CAPTURING_WEM_MASK before the waiting phase begins counting.
     */
    private int captureTimeoutTicks;
    /**
     * Set by the trigger methods on the first HUD frame of a waiting phase and cleared by every
     * transition(); onHudFrame() checks it so it triggers each capture only once.
     */
    private boolean captureStarted;
    /**
     * True from LOADING_SHADER until a shader wait has finished, so HIDING_NPCS knows whether
     * WAITING_SHADER still has to run for a newly loaded pack.
     */
    private boolean shaderWaitPending;
    /**
     * Pose taken once per warmup by beginRenderWarmup(); warmup, capture and pause handling all
     * pin the render camera to it, and clearRenderOverride() discards it.
     */
    private BatchRenderCameraOverride.Pose exactCapturePose;
    /**
     * These flags are written inside the screenshot callback and polled from tick();
     * captureComplete is set last, in a finally block, after the write outcome is known.
     */
    private final AtomicBoolean captureComplete = new AtomicBoolean(false);
    private final AtomicBoolean captureWriteFailed = new AtomicBoolean(false);
    /**
     * Holds the mask built by the vanilla mask callback until doWaitingWemMaskCapture() reads it;
     * null afterwards means the build failed.
     */
    private final AtomicReference<CutoutMask> maskCaptureResult = new AtomicReference<>();
    /**
     * Read by the vanilla capture callback when it writes, so it must be set before
     * class_318.method_1663 is called.
     */
    private Path windowCaptureTarget;
    private String currentShotFilename;
    private String currentOperationLabel = "";
    /**
     * Masks that passed invalidWemMaskReason(), kept for the whole run and cleared at start and on
     * disconnect.
     */
    private final Map<MaskCacheKey, CutoutMask> wemMaskCache = new HashMap<>();
    /**
     * Keys whose mask capture failed; shouldCaptureWemMaskForCurrentShot() skips them, so a failed
     * mask is not retried in the same run.
     */
    private final Set<MaskCacheKey> failedWemMaskKeys = new HashSet<>();
    /**
     * Key of the mask being captured now, or null when no mask capture is active; the WEM phases
     * leave the mask path when it is null.
     */
    private MaskCacheKey pendingMaskKey;
    /**
     * Fabrishot output polling state: the path is kept once found, and the size and streak fields
     * feed isFabrishotOutputStable(). resetFabrishotOutputPolling() clears all four.
     */
    private Path pendingFabrishotCapturePath;
    private int fabrishotOutputWaitTicks;
    private long pendingFabrishotLastSize = -1L;
    private int pendingFabrishotStableTicks;

    /** NPCs deactivated by the batch (so we can re-enable them at end). */
    private Set<UUID> deactivatedByBatch = new HashSet<>();
    /**
     * All four tracking sets record only state changes this runner made for the current shot.
     * restoreBatchVisibility() undoes them after every shot or skip, so they are empty between
     * shots.
     */
    private Set<UUID> activatedByBatch = new HashSet<>();
    /** Blocks deactivated/activated by the batch (so we can restore exact prior state at end). */
    private Set<class_2338> deactivatedBlocksByBatch = new HashSet<>();
    private Set<class_2338> activatedBlocksByBatch = new HashSet<>();

    /** Captured at start; restored at end. */
    private boolean priorHudHidden;
    /**
     * False when Iris was absent at start; restoreInitialShaderState() then leaves shader state
     * alone.
     */
    private boolean priorShaderStateCaptured;
    private boolean priorShaderPackInUse;
    private String priorShaderpackName;
    /**
     * Tracks whether the freeze packet was sent with true; setServerTickFreezeForBatch() compares
     * with it, so repeated calls send nothing.
     */
    private boolean serverTickFreezeHeld;

    private BatchScreenshotRunner() {}

    // ── Public API ──────────────────────────────────────────────────────────
    public boolean isRunning() {
        // PREPARING through ADVANCING all count as running; IDLE, DONE and ABORTED do not.
        return phase != Phase.IDLE && phase != Phase.DONE && phase != Phase.ABORTED;
    }

    public Phase phase() { return phase; }

    /**
     * Covers both the frames before a capture is triggered and the wait for its result, for output
     * captures and mask captures alike.
     */
    public boolean isInCaptureWindow() {
        return phase == Phase.CAPTURING
            || phase == Phase.WAITING_CAPTURE
            || phase == Phase.CAPTURING_WEM_MASK
            || phase == Phase.WAITING_WEM_MASK_CAPTURE;
    }

    public int totalShots() { return totalShots; }
    public int completedShots() { return completedShots; }
    public int skippedShots() { return skippedShots; }
    public boolean isPaused() { return paused; }
    public boolean isAbortRequested() { return abortRequested; }
    public String currentOperationLabel() { return currentOperationLabel; }

    /**
     * Input stays unlocked while paused, so the user can move during a pause.
     */
    public boolean shouldLockInput() {
        return isRunning() && !paused;
    }

    /**
     * Average of the last five shot durations times the shots left. Example: durations 2000, 3000
     * and 4000 ms average 3000; with 12 total, 3 completed and 1 skipped, 8 remain, giving 24000
     * ms. Returns 0 before the first completed shot.
     */
    public long etaMillis() {
        if (recentShotDurations.isEmpty()) return 0L;
        long sum = 0L;
        for (long d : recentShotDurations) sum += d;
        long avg = sum / recentShotDurations.size();
        int remaining = Math.max(0, totalShots - completedShots - skippedShots);
        return avg * remaining;
    }

    /**
     * Begins a run with the given plan. Returns false if a run is already in progress
     * or the plan has zero valid combinations after filtering.
     */
    public boolean start(Plan plan) {
        // Checks run before any state changes, so a rejected call leaves a running batch
        // untouched.
        if (isRunning()) return false;
        if (plan == null) return false;
        this.plan = plan;
        this.shaderIdx = 0;
        this.sourceIdx = 0;
        this.groupIdx = 0;
        // Counted before the HUD, shader or tick freeze are touched, so a plan with no valid shot
        // returns false without side effects.
        this.totalShots = countValidShots(plan);
        if (this.totalShots == 0) return false;
        this.completedShots = 0;
        this.skippedShots = 0;
        this.paused = false;
        this.abortRequested = false;
        this.recentShotDurations.clear();
        this.runStartedMillis = System.currentTimeMillis();
        this.priorShaderStateCaptured = false;
        this.priorShaderPackInUse = false;
        this.priorShaderpackName = null;
        this.serverTickFreezeHeld = false;
        this.exactCapturePose = null;
        this.pendingMaskKey = null;
        this.shaderWaitPending = false;
        maskCaptureResult.set(null);
        resetFabrishotOutputPolling();
        wemMaskCache.clear();
        failedWemMaskKeys.clear();
        BatchRenderCameraOverride.clear();

        // Hide the HUD for the duration so it doesn't end up baked into every screenshot.
        class_310 client = class_310.method_1551();
        // The HUD-hidden option is saved first so finishRun() and resetOnDisconnect() can restore
        // the user's choice instead of forcing the HUD back on.
        priorHudHidden = client != null && client.field_1690.field_1842;
        if (client != null) {
            client.field_1690.field_1842 = true;
        }
        // Shader state is recorded before PREPARING loads any pack; otherwise the batch's own
        // shader would be restored at the end.
        captureInitialShaderState();
        // The freeze is sent with the rest of start(); finishRun() releases it in its finally
        // block.
        setServerTickFreezeForBatch(true);
        phase = Phase.PREPARING;
        currentOperationLabel = "Preparing batch...";
        framesInCurrentPhase = 0;
        phaseStartedMillis = System.currentTimeMillis();
        return true;
    }

    /**
     * Each group contributes one shot per source for every shader it lists. Example: 2 shaders, 4
     * sources, group A listing both shaders, group B listing one and group C listing none gives (2
     * + 1) × 4 = 12.
     */
    private static int countValidShots(Plan plan) {
        int count = 0;
        for (ShaderSelection shader : plan.shaders) {
            for (GroupSelection group : plan.groups) {
                if (!group.shaderIds().contains(shader.id())) continue;
                count += plan.sources.size();
            }
        }
        return count;
    }

    /**
     * Also returns false for out-of-range indices, which lets advanceToNextValidShot() test a
     * freshly wrapped position.
     */
    private boolean isCurrentComboValid() {
        if (plan == null) return false;
        if (shaderIdx >= plan.shaders.size() || sourceIdx >= plan.sources.size() || groupIdx >= plan.groups.size()) {
            return false;
        }
        GroupSelection group = plan.groups.get(groupIdx);
        ShaderSelection shader = plan.shaders.get(shaderIdx);
        return group.shaderIds().contains(shader.id());
    }

    /**
     * Odometer order with the group innermost, then the source, then the shader, which yields the
     * shader-first visit order. It always steps at least once before checking, so it never returns
     * the current combination. It returns false once the shader index passes the end; the indices
     * are then left at group 0, source 0 and a shader index equal to the list size.
     */
    private boolean advanceToNextValidShot() {
        do {
            groupIdx++;
            if (groupIdx >= plan.groups.size()) {
                groupIdx = 0;
                sourceIdx++;
                if (sourceIdx >= plan.sources.size()) {
                    sourceIdx = 0;
                    shaderIdx++;
                    if (shaderIdx >= plan.shaders.size()) {
                        return false;
                    }
                }
            }
        } while (!isCurrentComboValid());
        return true;
    }

    /**
     * Only sets a flag: tick() finishes the run once no capture is in flight. Clearing paused
     * makes sure a paused batch can still end.
     */
    public void requestAbort() {
        if (!isRunning()) return;
        if (abortRequested) return;
        abortRequested = true;
        paused = false;
        currentOperationLabel = hasCaptureInFlight() ? "Cancelling after active capture..." : "Cancelling batch...";
        log("Cancellation requested.");
    }

    /**
     * Pausing during a triggered capture keeps the camera pinned; in any other phase the override
     * is cleared so the player can look around. Resuming restores whatever override the current
     * phase needs.
     */
    public void togglePause() {
        if (!isRunning()) return;
        paused = !paused;
        if (paused) {
            if ((phase == Phase.WAITING_CAPTURE || phase == Phase.WAITING_WEM_MASK_CAPTURE)
                && captureStarted && exactCapturePose != null) {
                // Keep the captured pose alive while paused so the pending window screenshot cannot
                // drift with player camera input and get overwritten with the wrong angle.
                BatchRenderCameraOverride.set(exactCapturePose);
            } else {
                BatchRenderCameraOverride.clear();
            }
        } else {
            reapplyRenderOverrideAfterPause();
        }
    }

    // ── Tick driver ─────────────────────────────────────────────────────────
    public void tick() {
        if (!isRunning()) {
            return;
        }
        // Counted before the abort and pause checks, so the frame thresholds of every phase
        // include paused ticks.
        framesInCurrentPhase++;
        // With a capture in flight the abort waits, and the waiting handler keeps running until
        // the capture completes or times out. The next transition clears captureStarted, and the
        // run then ends here.
        if (abortRequested && !hasCaptureInFlight()) {
            finishRun(Phase.ABORTED);
            return;
        }
        if (paused) {
            return;
        }
        // Several handlers also check abortRequested themselves, because the check above is
        // skipped while a capture is in flight.
        switch (phase) {
            case PREPARING -> doPreparing();
            case LOADING_SHADER -> doLoadingShader();
            case WAITING_SHADER -> doWaitingShader();
            case SWITCHING_SOURCE -> doSwitchingSource();
            case SETTLING_SOURCE -> doSettlingSource();
            case HIDING_NPCS -> doHidingNpcs();
            case LOADING_WEM_MASK_SHADER -> doLoadingWemMaskShader();
            case WAITING_WEM_MASK_SHADER -> doWaitingWemMaskShader();
            case WARMING_WEM_MASK_RENDER -> doWarmingWemMaskRender();
            case CAPTURING_WEM_MASK -> doCapturingWemMask();
            case WAITING_WEM_MASK_CAPTURE -> doWaitingWemMaskCapture();
            case LOADING_NORMAL_SHADER_AFTER_WEM -> doLoadingNormalShaderAfterWem();
            case WAITING_NORMAL_SHADER_AFTER_WEM -> doWaitingNormalShaderAfterWem();
            case WARMING_RENDER -> doWarmingRender();
            case CAPTURING -> doCapturing();
            case WAITING_CAPTURE -> doWaitingCapture();
            case RESTORING_NPCS -> doRestoringNpcs();
            case ADVANCING -> doAdvancing();
            default -> { /* idle, done, aborted */ }
        }
    }

    // ── Phase handlers ──────────────────────────────────────────────────────
    private void transition(Phase next) {
        // Every phase change goes through here so the frame counter, readiness streak, capture
        // flag and phase timer never carry over into the next phase.
        phase = next;
        framesInCurrentPhase = 0;
        shaderReadyFrames = 0;
        captureStarted = false;
        phaseStartedMillis = System.currentTimeMillis();
    }

    /**
     * Restores the render-camera override that was active when the runner was paused.
     * Without this, an in-progress warmup or mask warmup would resume driving off whatever the
     * editor camera is currently pointing at, since the override is only set by phase handlers
     * that observe exactCapturePose - which are gated by !paused.
     */
    private void reapplyRenderOverrideAfterPause() {
        // A warmup in its first eight ticks gets the nudge pose for the current count through the
        // one-argument overload, which never resets the renderer. Later warmup ticks and the
        // capture phases get the exact pose.
        if (exactCapturePose == null) return;
        if (phase == Phase.WARMING_RENDER || phase == Phase.WARMING_WEM_MASK_RENDER) {
            if (framesInCurrentPhase < RENDER_WARMUP_NUDGE_FRAMES) {
                applyWarmupPose(framesInCurrentPhase);
            } else {
                BatchRenderCameraOverride.set(exactCapturePose);
            }
        } else if (phase == Phase.CAPTURING || phase == Phase.WAITING_CAPTURE
            || phase == Phase.CAPTURING_WEM_MASK || phase == Phase.WAITING_WEM_MASK_CAPTURE) {
            BatchRenderCameraOverride.set(exactCapturePose);
        }
    }

    /**
     * Clearing the pose as well stops reapplyRenderOverrideAfterPause() and the pause handling
     * from pinning a stale camera after a shot ends.
     */
    private void clearRenderOverride() {
        BatchRenderCameraOverride.clear();
        exactCapturePose = null;
    }

    /**
     * Called from the HUD render callback (once per frame). Captures are triggered from here
     * rather than from the client tick so they run inside a rendered frame.
     */
    public void onHudFrame() {
        if (!isRunning()) return;
        if (paused) return;
        // After the first usable frame has been rendered, normal game rendering resumes while the
        // capture callback waits for the readback.
        if (captureStarted) return;
        // Both trigger methods set captureStarted, so at most one capture starts per waiting phase
        // even though this runs every frame.
        if (phase == Phase.WAITING_WEM_MASK_CAPTURE) {
            triggerWemMaskCaptureOnRenderedFrame();
        } else if (phase == Phase.WAITING_CAPTURE) {
            triggerCaptureOnRenderedFrame();
        }
    }

    /**
     * Creates the output directory and logs the plan, then moves to the first valid combination.
     * An I/O failure aborts the run before any shader is loaded.
     */
    private void doPreparing() {
        try {
            String stamp = SCREENSHOT_TIMESTAMP.format(LocalDateTime.now());
            class_310 client = class_310.method_1551();
            Path runDirectory = client.field_1697.toPath();
            // The stamp taken here also replaces time placeholders in the configured output path,
            // so each run can get its own folder.
            outputDir = resolveOutputDirectory(runDirectory, plan.outputDirectoryPath, stamp);
            Files.createDirectories(outputDir);
            log("Run started at " + stamp);
            log("Output: " + outputDir);
            log("Total shots planned: " + totalShots);
            log("Sources: " + joinLabels(plan.sources.stream().map(SourceSelection::label).toList()));
            log("Groups: " + joinLabels(plan.groups.stream().map(GroupSelection::name).toList()));
            log("Shaders: " + joinLabels(plan.shaders.stream().map(ShaderSelection::label).toList()));
            log("Resolution: " + plan.resolution.name() + " (" + effectiveWidth() + "×" + effectiveHeight() + ")");
            if (plan.wemCutoutProfile() != null) {
                WemCutoutSupport.Profile wem = plan.wemCutoutProfile();
                log("WEM cutout: " + wem.label() + " (keep " + wem.keepModeLabel() + ", threshold " + wem.whiteThreshold() + ")");
            } else {
                log("WEM cutout: disabled");
            }
            log("Initial shader state: " + describePriorShaderState());
            sendChat("Starting batch: " + totalShots + " shots");
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to create batch output directory", ex);
            abortWithReason("Failed to create output directory: " + ex.getMessage());
            return;
        }
        // The starting combination (0, 0, 0) may not be allowed for its group, so the runner steps
        // forward. This cannot find nothing after a successful start(), but the DONE branch covers
        // it.
        if (!isCurrentComboValid() && !advanceToNextValidShot()) {
            finishRun(Phase.DONE);
            return;
        }
        // Clears the phase counters; LOADING_SHADER then runs on the next tick.
        transition(Phase.LOADING_SHADER);
    }

    /**
     * The shader is only requested here; the wait for it happens later in WAITING_SHADER or in the
     * WEM path, after the source switch has settled.
     */
    private void doLoadingShader() {
        if (abortRequested) { finishRun(Phase.ABORTED); return; }
        ShaderSelection shader = plan.shaders.get(shaderIdx);
        currentOperationLabel = shotProgressLabel("Loading shader for");
        applyShader(shader);
        // Going straight to SWITCHING_SOURCE lets the pack compile while the camera switches;
        // shaderWaitPending makes HIDING_NPCS run the wait afterwards.
        shaderWaitPending = true;
        transition(Phase.SWITCHING_SOURCE);
    }

    /**
     * Only reached when a shader was just loaded and no mask capture was needed first.
     */
    private void doWaitingShader() {
        ShaderSelection shader = plan.shaders.get(shaderIdx);
        if (!isShaderWaitComplete(shader)) return;
        shaderWaitPending = false;
        beginOutputRenderWarmupOrSkip();
    }

    /**
     * Three gates in order: the per-shader delay, with defaultDelayMs when the map has no entry,
     * then the frame minimum, then the readiness streak. The streak is only counted once the first
     * two pass, so it adds at least six more ticks when Iris can switch packs by name.
     */
    private boolean isShaderWaitComplete(ShaderSelection shader) {
        int delayMs = plan.perShaderDelayMs.getOrDefault(shader.id(), plan.defaultDelayMs);
        long elapsed = System.currentTimeMillis() - phaseStartedMillis;
        int minFrames = plan.minFramesAfterShaderSwap;
        // "No shader" (Iris disabled): no replacement program to compile, so cap the frame wait at a
        // small floor still enough for viewport/source switching and scene updates to settle.
        if (shader.id().equals("__none__")) {
            minFrames = Math.min(minFrames, 4);
        }
        // Elapsed time and frame count both run from the last transition(), that is, from entering
        // the current wait phase.
        if (elapsed < delayMs) return false;
        if (framesInCurrentPhase < minFrames) return false;
        // Called once per tick after the gates pass, which keeps the readiness streak counting in
        // ticks.
        return isShaderStateReady(shader);
    }

    /**
     * A missing camera skips only this shot; the next source or group is still tried.
     */
    private void doSwitchingSource() {
        if (abortRequested) { finishRun(Phase.ABORTED); return; }
        SourceSelection src = plan.sources.get(sourceIdx);
        currentOperationLabel = shotProgressLabel("Switching camera for");
        if (src.isViewport()) {
            CameraManager.setViewedCameraId(null);
        } else if (src.cameraUuid() != null) {
            CameraState cam = CameraManager.findCameraByUuid(src.cameraUuid());
            // The lookup happens per shot, so a camera deleted during the run is caught here.
            if (cam == null) {
                skipCurrentShot("camera-missing: " + src.label());
                return;
            }
            CameraManager.setSelectedCameraId(cam.uuid());
            CameraManager.setViewedCameraId(src.cameraUuid());
            // Selecting, viewing and initializing editing from the camera all happen together so
            // the camera being edited matches the one captured.
            CameraControlHandler.initFromCamera(cam);
        }
        transition(Phase.SETTLING_SOURCE);
    }

    /**
     * Gives the view switch six ticks to take effect before visibility changes and pose capture
     * read the scene.
     */
    private void doSettlingSource() {
        if (framesInCurrentPhase < FRAMES_AFTER_SOURCE_SWITCH) return;
        transition(Phase.HIDING_NPCS);
    }

    /**
     * Applies the group's membership to every loaded NPC and frozen block: members are activated
     * and everything else is deactivated. Only changes actually made are recorded, so later
     * restoration returns each one to its exact prior state.
     */
    private void doHidingNpcs() {
        if (abortRequested) { finishRun(Phase.ABORTED); return; }
        GroupSelection group = plan.groups.get(groupIdx);
        currentOperationLabel = shotProgressLabel("Preparing");
        // Visibility from the previous shot was already restored and cleared, so this clear only
        // drops anything left over.
        clearVisibilityTracking();
        Set<UUID> allowed = new HashSet<>(group.npcUuids());
        Set<class_2338> allowedBlocks = new HashSet<>();
        for (class_2338 pos : group.blockPositions()) {
            if (pos != null) allowedBlocks.add(pos.method_10062());
        }

        class_310 client = class_310.method_1551();
        class_638 world = client != null ? client.field_1687 : null;
        if (world != null) {
            // The entity search is centered on the player, or on the fallback constant when there
            // is no player; the box spans 2048 blocks on each axis.
            class_243 center = client.field_1724 != null
                ? new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321())
                : class_243.field_1353;
            for (RalriLioEntity npc : world.method_8390(
                RalriLioEntity.class,
                class_238.method_30048(center, 2048.0D, 2048.0D, 2048.0D),
                e -> true
            )) {
                UUID id = npc.method_5667();
                // A change is recorded only when the state was different beforehand and the
                // activate or deactivate call reported success.
                if (allowed.contains(id)) {
                    if (RalriLioDeactivatorState.isDeactivated(id) && RalriLioDeactivatorState.activate(id)) {
                        activatedByBatch.add(id);
                    }
                } else {
                    if (!RalriLioDeactivatorState.isDeactivated(id) && RalriLioDeactivatorState.deactivate(id)) {
                        deactivatedByBatch.add(id);
                    }
                }
            }

            // Adding the group's own positions makes sure group blocks outside the 128-block scan
            // are still activated.
            Set<class_2338> frozenBlocks = new HashSet<>(loadedFrozenBlockPositions(world, center));
            frozenBlocks.addAll(allowedBlocks);
            for (class_2338 pos : frozenBlocks) {
                boolean allowedBlock = allowedBlocks.contains(pos);
                if (allowedBlock) {
                    if (RalriLioDeactivatorState.isBlockDeactivated(pos) && RalriLioDeactivatorState.activateBlock(pos)) {
                        activatedBlocksByBatch.add(pos.method_10062());
                    }
                } else {
                    if (!RalriLioDeactivatorState.isBlockDeactivated(pos) && RalriLioDeactivatorState.deactivateBlock(pos)) {
                        deactivatedBlocksByBatch.add(pos.method_10062());
                    }
                }
            }
        }
        // The mask path runs before any pending shader wait, because it loads its own shader and
        // then reloads and waits for the shot's shader.
        if (shouldCaptureWemMaskForCurrentShot()) {
            currentOperationLabel = shotProgressLabel("Preparing cutout mask for");
            transition(Phase.LOADING_WEM_MASK_SHADER);
            return;
        }
        // Without a mask, the wait for the just-loaded pack runs now that source and visibility
        // are set.
        if (shaderWaitPending) {
            currentOperationLabel = shotProgressLabel("Waiting for shader and scene for");
            transition(Phase.WAITING_SHADER);
            return;
        }
        // Shots after the first one for a shader have no pending wait and go straight to warmup.
        beginOutputRenderWarmupOrSkip();
    }

    /**
     * Sets pendingMaskKey as a side effect: null when no mask is needed, otherwise the key the WEM
     * phases will fill.
     */
    private boolean shouldCaptureWemMaskForCurrentShot() {
        if (plan == null || plan.wemCutoutProfile() == null || !currentGroupHasSubjects()) {
            pendingMaskKey = null;
            return false;
        }
        MaskCacheKey key = currentMaskKey();
        // A cached mask is reused and a failed key is not retried, so at most one mask capture
        // runs per source, group and size in a run.
        if (key == null || wemMaskCache.containsKey(key) || failedWemMaskKeys.contains(key)) {
            pendingMaskKey = null;
            return false;
        }
        pendingMaskKey = key;
        maskCaptureResult.set(null);
        return true;
    }

    /**
     * If the profile or key has disappeared, the runner goes straight to restoring the shot's
     * shader.
     */
    private void doLoadingWemMaskShader() {
        if (abortRequested) { finishRun(Phase.ABORTED); return; }
        WemCutoutSupport.Profile wem = plan.wemCutoutProfile();
        if (wem == null || pendingMaskKey == null) {
            transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
            return;
        }
        // The mask shader is wrapped as an ordinary selection, so perShaderDelayMs can hold a
        // delay for the mask shader's id as well.
        ShaderSelection shader = new ShaderSelection(wem.shaderId(), wem.label());
        currentOperationLabel = shotProgressLabel("Loading cutout shader for");
        applyShader(shader);
        transition(Phase.WAITING_WEM_MASK_SHADER);
    }

    /**
     * Uses the same delay, frame and readiness gates as an output shader.
     */
    private void doWaitingWemMaskShader() {
        WemCutoutSupport.Profile wem = plan.wemCutoutProfile();
        if (wem == null || pendingMaskKey == null) {
            transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
            return;
        }
        ShaderSelection shader = new ShaderSelection(wem.shaderId(), wem.label());
        if (!isShaderWaitComplete(shader)) return;
        // With no pose, mask capture is abandoned and marked failed, but the shot itself still
        // goes on to its normal shader.
        if (!beginRenderWarmup()) {
            markPendingWemMaskFailed("camera-pose-missing");
            transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
            return;
        }
        transition(Phase.WARMING_WEM_MASK_RENDER);
    }

    /**
     * Same timing as doWarmingRender(): nudge ticks 1 to 7 after the frame-0 pose set by
     * beginRenderWarmup(), then the exact pose on ticks 8 to 10, then capture at tick 11.
     */
    private void doWarmingWemMaskRender() {
        if (abortRequested) { finishRun(Phase.ABORTED); return; }
        if (exactCapturePose == null) {
            markPendingWemMaskFailed("camera-pose-missing");
            transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
            return;
        }
        currentOperationLabel = shotProgressLabel("Checking cutout mask for");
        int elapsedFrames = framesInCurrentPhase;
        // Passing true resets the renderer's camera history on every nudge tick unless the
        // visible-nudge property is on.
        if (elapsedFrames < RENDER_WARMUP_NUDGE_FRAMES) {
            applyWarmupPose(elapsedFrames, true);
            return;
        }
        // Set on each stable tick, not once, so the exact pose stays in place after the nudge
        // ticks.
        BatchRenderCameraOverride.set(exactCapturePose);
        if (elapsedFrames < RENDER_WARMUP_NUDGE_FRAMES + RENDER_WARMUP_STABLE_FRAMES) return;
        transition(Phase.CAPTURING_WEM_MASK);
    }

    /**
     * The capture itself starts in onHudFrame() once WAITING_WEM_MASK_CAPTURE is active.
     */
    private void doCapturingWemMask() {
        if (abortRequested) { finishRun(Phase.ABORTED); return; }
        if (framesInCurrentPhase < FRAMES_BEFORE_CAPTURE) return;
        if (pendingMaskKey == null) {
            transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
            return;
        }
        GroupSelection group = plan.groups.get(groupIdx);
        currentOperationLabel = shotProgressLabel("Capturing cutout mask for");
        captureTimeoutTicks = 0;
        transition(Phase.WAITING_WEM_MASK_CAPTURE);
    }

    /**
     * Every failure path here marks the key failed and moves on to restore the output shader; the
     * shot is never skipped because of its mask.
     */
    private void doWaitingWemMaskCapture() {
        if (!captureStarted) return;
        captureTimeoutTicks++;
        if (captureTimeoutTicks > MAX_CAPTURE_POLL_TICKS) {
            markPendingWemMaskFailed("mask-capture-timeout");
            resetFabrishotOutputPolling();
            transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
            return;
        }
        // A mask capture uses the same pipeline as the output capture, so at Fabrishot resolutions
        // the mask is read back from the file Fabrishot writes.
        if (plan.resolution.requiresFabrishot() && FabrishotBridge.isPresent()) {
            if (FabrishotBridge.isStillCapturing()) return;
            fabrishotOutputWaitTicks++;
            Path captured = resolvePendingFabrishotCapture();
            if (captured == null) {
                if (!isFabrishotOutputWaitExpired()) return;
                markPendingWemMaskFailed("mask-output-missing");
                resetFabrishotOutputPolling();
                transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
                return;
            }
            // Warnings are logged only once the wait has expired, so early reads of a half-written
            // file fail quietly and are retried next tick.
            CutoutMask mask = readMaskFromFile(captured, isFabrishotOutputWaitExpired());
            if (mask == null) {
                if (!isFabrishotOutputWaitExpired()) return;
                markPendingWemMaskFailed("mask-capture-unreadable");
                try { Files.deleteIfExists(captured); } catch (IOException ignored) {}
            } else {
                try { Files.deleteIfExists(captured); } catch (IOException ignored) {}
                finishWemMaskCapture(mask);
                return;
            }
            resetFabrishotOutputPolling();
            transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
            return;
        }
        // The vanilla path waits for the callback; a null result means the build failed and
        // finishWemMaskCapture() reports an empty mask.
        if (!captureComplete.get()) return;
        finishWemMaskCapture(maskCaptureResult.get());
    }

    /**
     * Reloads the shot's shader after the mask shader replaced it; this phase also runs when the
     * mask path was abandoned early.
     */
    private void doLoadingNormalShaderAfterWem() {
        if (abortRequested) { finishRun(Phase.ABORTED); return; }
        ShaderSelection shader = plan.shaders.get(shaderIdx);
        currentOperationLabel = shotProgressLabel("Restoring output shader for");
        applyShader(shader);
        transition(Phase.WAITING_NORMAL_SHADER_AFTER_WEM);
    }

    /**
     * Clearing shaderWaitPending here covers a shader loaded in LOADING_SHADER, since this wait
     * also meets that pack's readiness.
     */
    private void doWaitingNormalShaderAfterWem() {
        ShaderSelection shader = plan.shaders.get(shaderIdx);
        if (!isShaderWaitComplete(shader)) return;
        shaderWaitPending = false;
        beginOutputRenderWarmupOrSkip();
    }

    /**
     * A fresh pose is taken for every warmup, so the mask capture and the output capture each read
     * the source camera separately.
     */
    private void beginOutputRenderWarmupOrSkip() {
        if (!beginRenderWarmup()) {
            skipCurrentShot("camera-pose-missing");
            return;
        }
        transition(Phase.WARMING_RENDER);
    }

    /** Enumerate currently-loaded FrozenNpcBlockEntity positions within a radius of the center. */
    private List<class_2338> loadedFrozenBlockPositions(class_638 world, class_243 center) {
        // Scans whole chunks overlapping a 128-block square around center, then filters by
        // vertical distance. Only chunks the lookup returns are scanned; null ones are skipped.
        List<class_2338> out = new ArrayList<>();
        if (world == null || center == null) return out;

        int radius = 128;
        // The arithmetic shift maps block coordinates to 16-block chunk indices and rounds
        // negatives down. Example: x = 10.5 gives floor(-117.5) = -118 >> 4 = -8 and floor(138.5)
        // = 138 >> 4 = 8, so 17 chunk columns.
        int minCX = (int) Math.floor(center.field_1352 - radius) >> 4;
        int maxCX = (int) Math.floor(center.field_1352 + radius) >> 4;
        int minCZ = (int) Math.floor(center.field_1350 - radius) >> 4;
        int maxCZ = (int) Math.floor(center.field_1350 + radius) >> 4;
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                class_2818 chunk = world.method_2935().method_21730(cx, cz);
                if (chunk == null) continue;
                for (var e : chunk.method_12214().entrySet()) {
                    if (!(e.getValue() instanceof FrozenNpcBlockEntity)) continue;
                    class_2338 pos = e.getKey();
                    // Keeps only positions within the radius vertically, so the search covers a
                    // cube 256 blocks across.
                    if (Math.abs(pos.method_10264() - center.field_1351) > radius) continue;
                    out.add(pos.method_10062());
                }
            }
        }
        return out;
    }

    /**
     * Ticks 1 to 7 continue the nudge sequence that beginRenderWarmup() started at frame 0. Ticks
     * 8 to 10 hold the exact pose, and tick 11 moves to CAPTURING.
     */
    private void doWarmingRender() {
        if (abortRequested) { finishRun(Phase.ABORTED); return; }
        if (exactCapturePose == null) {
            skipCurrentShot("camera-pose-missing");
            return;
        }
        currentOperationLabel = shotProgressLabel("Waiting for scene update for");
        int elapsedFrames = framesInCurrentPhase;
        if (elapsedFrames < RENDER_WARMUP_NUDGE_FRAMES) {
            applyWarmupPose(elapsedFrames, true);
            return;
        }
        BatchRenderCameraOverride.set(exactCapturePose);
        if (elapsedFrames < RENDER_WARMUP_NUDGE_FRAMES + RENDER_WARMUP_STABLE_FRAMES) return;
        transition(Phase.CAPTURING);
    }

    /**
     * Sets exactCapturePose and returns false when the source gives no pose, leaving no override
     * behind. Otherwise it queues section rebuilds near the camera and applies warmup frame 0 at
     * once.
     */
    private boolean beginRenderWarmup() {
        exactCapturePose = captureCurrentSourcePose();
        if (exactCapturePose == null) {
            clearRenderOverride();
            return false;
        }
        forceTerrainRefreshAround(exactCapturePose.position());
        applyWarmupPose(0, true);
        return true;
    }

    /**
     * Camera sources use the stored camera fields, including roll and field of view. The viewport
     * uses the live camera position and angles with roll 0 and a field of view that may be null.
     */
    private BatchRenderCameraOverride.Pose captureCurrentSourcePose() {
        SourceSelection source = plan.sources.get(sourceIdx);
        if (!source.isViewport() && source.cameraUuid() != null) {
            CameraState cam = CameraManager.findCameraByUuid(source.cameraUuid());
            if (cam == null) return null;
            return new BatchRenderCameraOverride.Pose(
                new class_243(cam.x(), cam.y(), cam.z()),
                cam.yaw(),
                cam.pitch(),
                cam.roll(),
                cam.fov()
            );
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1773 == null) return null;
        class_4184 camera = client.field_1773.method_19418();
        // No rendered camera position yet means no pose; callers skip the shot or mark the mask
        // failed.
        if (camera == null || camera.method_71156() == null) return null;
        return new BatchRenderCameraOverride.Pose(
            camera.method_71156(),
            camera.method_19330(),
            camera.method_19329(),
            0.0F,
            readViewportFov(client, camera)
        );
    }

    /**
     * Any failure in the accessor call yields null instead of throwing, so pose capture continues
     * without a field of view.
     */
    private Float readViewportFov(class_310 client, class_4184 camera) {
        if (client == null || camera == null || !(client.field_1773 instanceof GameRendererAccessor accessor)) {
            return null;
        }
        try {
            // Calls the game renderer through the mixin accessor with 1.0 and true as the two
            // extra arguments.
            return accessor.ralrilio$invokeGetFov(camera, 1.0F, true);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Used only when resuming from pause.
     */
    private void applyWarmupPose(int frameIndex) {
        applyWarmupPose(frameIndex, false);
    }

    /**
     * In the default mode the camera stays on the exact pose and only the renderer's camera
     * history is faked. With the ralrilio.batch.visibleWarmupNudge property set to true, the
     * camera itself is moved by warmupOffset() and no history is faked. The one-argument overload,
     * used when resuming from pause, never fakes history.
     */
    private void applyWarmupPose(int frameIndex, boolean invalidateWorldRenderer) {
        if (exactCapturePose == null || exactCapturePose.position() == null) return;
        // The visible nudge moves the camera by up to 0.35 blocks per tick; the default path keeps
        // the exact pose and only fakes motion in the renderer.
        if (RENDER_WARMUP_VISIBLE_NUDGE_FALLBACK) {
            class_243 offset = warmupOffset(frameIndex);
            class_243 base = exactCapturePose.position();
            BatchRenderCameraOverride.set(exactCapturePose.withPosition(new class_243(
                base.field_1352 + offset.field_1352,
                base.field_1351 + offset.field_1351,
                base.field_1350 + offset.field_1350
            )));
        } else {
            // The override is set before the renderer is touched, so the rebuild it triggers
            // already sees the exact pose.
            BatchRenderCameraOverride.set(exactCapturePose);
            if (invalidateWorldRenderer) {
                invalidateRendererCameraHistory(exactCapturePose.position(), frameIndex);
            }
        }
    }

    /**
     * floorMod maps any index, including negative ones, onto the eight cases: ±x, ±z, ±y, then the
     * two diagonals in the horizontal plane.
     */
    private class_243 warmupOffset(int frameIndex) {
        double nudge = RENDER_WARMUP_NUDGE_DISTANCE;
        // Scaling by one over the square root of two gives the diagonals the same length: 0.35 ×
        // 0.7071 ≈ 0.2475 on each of two axes.
        double diagonal = nudge * 0.7071067811865476D;
        return switch (Math.floorMod(frameIndex, RENDER_WARMUP_NUDGE_FRAMES)) {
            case 0 -> new class_243(nudge, 0.0D, 0.0D);
            case 1 -> new class_243(-nudge, 0.0D, 0.0D);
            case 2 -> new class_243(0.0D, 0.0D, nudge);
            case 3 -> new class_243(0.0D, 0.0D, -nudge);
            case 4 -> new class_243(0.0D, nudge, 0.0D);
            case 5 -> new class_243(0.0D, -nudge, 0.0D);
            case 6 -> new class_243(diagonal, 0.0D, diagonal);
            default -> new class_243(-diagonal, 0.0D, -diagonal);
        };
    }

    /**
     * Makes the renderer think the camera moved a long way and crossed chunks, without moving the
     * real camera, so it rebuilds which sections are visible.
     */
    private void invalidateRendererCameraHistory(class_243 cameraPos, int frameIndex) {
        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1769 instanceof WorldRendererAccessor accessor) || cameraPos == null) return;

        class_243 offset = warmupOffset(frameIndex);
        // The fake previous position is eight times the nudge away. Example: frame 0 puts it 2.8
        // blocks along +x from the camera.
        class_243 fakePrevious = new class_243(
            cameraPos.field_1352 + offset.field_1352 * 8.0D,
            cameraPos.field_1351 + offset.field_1351 * 8.0D,
            cameraPos.field_1350 + offset.field_1350 * 8.0D
        );
        class_2338 actualBlock = class_2338.method_49638(cameraPos);
        int actualChunkX = actualBlock.method_10263() >> 4;
        int actualChunkY = actualBlock.method_10264() >> 4;
        int actualChunkZ = actualBlock.method_10260() >> 4;
        // The sign alternates with frame parity, so each tick reports a different fake chunk than
        // the one before. Example: frame 0 gives (cx + 1, cy + 1, cz - 1) and frame 1 gives (cx -
        // 1, cy, cz + 1).
        int direction = ((frameIndex & 1) == 0) ? 1 : -1;

        // Reset the renderer, then fake a previous camera position and chunk so the renderer's
        // section selection treats the camera as having moved and recomputes it.
        client.field_1769.method_3292();
        accessor.ralrilio$setLastCameraX(fakePrevious.field_1352);
        accessor.ralrilio$setLastCameraY(fakePrevious.field_1351);
        accessor.ralrilio$setLastCameraZ(fakePrevious.field_1350);
        accessor.ralrilio$setCameraChunkX(actualChunkX + direction);
        // The vertical chunk changes only on frames divisible by 3 (0, 3, 6), so the fake chunk
        // does not move on all three axes every tick.
        accessor.ralrilio$setCameraChunkY(actualChunkY + (frameIndex % 3 == 0 ? direction : 0));
        accessor.ralrilio$setCameraChunkZ(actualChunkZ - direction);
    }

    /**
     * The renderer reset runs even when the accessor cast fails; section scheduling needs the
     * accessor.
     */
    private void forceTerrainRefreshAround(class_243 cameraPos) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1769 == null || cameraPos == null) return;
        client.field_1769.method_3292();
        if (!(client.field_1769 instanceof WorldRendererAccessor accessor)) return;

        class_2338 origin = class_2338.method_49638(cameraPos);
        // Offsets step in whole sections (16 blocks) from the camera block, covering the camera's
        // section and its 26 neighbours.
        for (int sx = -RENDER_WARMUP_SECTION_RADIUS; sx <= RENDER_WARMUP_SECTION_RADIUS; sx++) {
            for (int sy = -RENDER_WARMUP_SECTION_RADIUS; sy <= RENDER_WARMUP_SECTION_RADIUS; sy++) {
                for (int sz = -RENDER_WARMUP_SECTION_RADIUS; sz <= RENDER_WARMUP_SECTION_RADIUS; sz++) {
                    accessor.ralrilio$invokeScheduleSectionRender(origin.method_10069(sx * 16, sy * 16, sz * 16), true);
                }
            }
        }
    }

    /**
     * Waits five ticks with the exact pose, then fixes the filename before WAITING_CAPTURE, so the
     * name does not depend on when the frame is captured.
     */
    private void doCapturing() {
        if (abortRequested) { finishRun(Phase.ABORTED); return; }
        if (framesInCurrentPhase < FRAMES_BEFORE_CAPTURE) return;

        // Build the filename now; the actual save happens on the next rendered frame from
        // onHudFrame().
        SourceSelection src = plan.sources.get(sourceIdx);
        ShaderSelection shader = plan.shaders.get(shaderIdx);
        GroupSelection group = plan.groups.get(groupIdx);
        // Tokens go through sanitize(), so empty or symbol-only ids become "x" and spaces become
        // underscores.
        String sourceToken = sanitize(src.id());
        String shaderLabel = sanitize(shader.id().equals("__none__") ? "no-shader" : shader.label());
        String groupToken = sanitize(group.name());
        String resolutionLabel = effectiveWidth() + "x" + effectiveHeight();
        // The name is timestamp, shader, resolution, source and group joined by underscores, with
        // no extension; uniqueOutputPath() or the Fabrishot move adds it.
        StringBuilder name = new StringBuilder(SCREENSHOT_TIMESTAMP.format(LocalDateTime.now()))
            .append("_").append(shaderLabel)
            .append("_").append(resolutionLabel)
            .append("_").append(sourceToken)
            .append("_").append(groupToken);
        currentShotFilename = name.toString();
        currentOperationLabel = shotProgressLabel("Saving");
        captureTimeoutTicks = 0;
        transition(Phase.WAITING_CAPTURE);
    }

    private void doWaitingCapture() {
        // Nothing is counted until onHudFrame() has triggered the capture, so the timeout does not
        // run during the frames before it.
        if (!captureStarted) return;
        captureTimeoutTicks++;
        if (captureTimeoutTicks > MAX_CAPTURE_POLL_TICKS) {
            resetFabrishotOutputPolling();
            skipCurrentShot("capture-timeout");
            return;
        }
        // Fabrishot writes its own file, so success here means the file was found and finalized,
        // not a callback flag.
        if (plan.resolution.requiresFabrishot() && FabrishotBridge.isPresent()) {
            if (FabrishotBridge.isStillCapturing()) return;
            fabrishotOutputWaitTicks++;
            Path captured = resolvePendingFabrishotCapture();
            if (captured == null) {
                if (!isFabrishotOutputWaitExpired()) return;
                log("Warning: Fabrishot reported done but no output file was found for " + currentShotFilename);
                resetFabrishotOutputPolling();
                skipCurrentShot("fabrishot-output-missing");
                return;
            }
            // A failed finalize is retried each tick until the output wait expires; only then is
            // the shot skipped.
            if (!tryFinalizeFabrishotCapture(captured, isFabrishotOutputWaitExpired())) {
                if (!isFabrishotOutputWaitExpired()) return;
                resetFabrishotOutputPolling();
                skipCurrentShot("fabrishot-output-unreadable");
                return;
            }
            resetFabrishotOutputPolling();
        } else {
            // On the vanilla path captureComplete comes from the callback's finally block, so a
            // failed write still completes and is reported through captureWriteFailed.
            if (!captureComplete.get()) return;
            if (captureWriteFailed.get()) {
                skipCurrentShot("capture-write-failed");
                return;
            }
        }

        // Duration runs from the capture trigger, not from the start of the shot's earlier phases,
        // so the ETA covers only capture time.
        long dur = System.currentTimeMillis() - shotStartedMillis;
        log(String.format("  %s  (%d ms)", currentShotFilename, dur));
        recordShotDuration(dur);
        completedShots++;
        transition(Phase.RESTORING_NPCS);
    }

    /**
     * Marks the capture started, resets the completion flags and starts either a Fabrishot capture
     * or a vanilla framebuffer readback. Any failure to start skips the shot.
     */
    private void triggerCaptureOnRenderedFrame() {
        class_310 client = class_310.method_1551();
        if (client == null) { skipCurrentShot("client-missing"); return; }
        // Set before anything can fail, so onHudFrame() does not retrigger on later frames; a
        // skip's transition() clears it again.
        captureStarted = true;
        shotStartedMillis = System.currentTimeMillis();
        captureComplete.set(false);
        captureWriteFailed.set(false);

        // Polling state is reset before the trigger so an earlier shot's file path is not mistaken
        // for this one's output.
        if (plan.resolution.requiresFabrishot() && FabrishotBridge.isPresent()) {
            resetFabrishotOutputPolling();
            FabrishotBridge.beginCapture();
            if (!FabrishotBridge.triggerCapture()) {
                skipCurrentShot("fabrishot-trigger-failed");
            }
            return;
        }

        // Vanilla capture: the framebuffer is read into an image, which the callback masks (if a
        // cutout mask is cached) and writes to the batch folder.
        CutoutMask mask = currentWemMask();
        // The mask and target are fixed before the readback, so the callback uses the values for
        // this shot even if it runs later.
        windowCaptureTarget = uniqueOutputPath(currentShotFilename, ".png");
        try {
            class_318.method_1663(client.method_1522(), image -> {
                try {
                    Path target = windowCaptureTarget;
                    // On a size mismatch the image is left unchanged and still written, so the
                    // shot is saved uncut.
                    if (mask != null && !applyCutoutMask(image, mask)) {
                        log("Warning: WEM mask size did not match " + currentShotFilename + "; writing uncut screenshot.");
                    }
                    image.method_4314(target);
                } catch (IOException ex) {
                    RalriLioMod.LOGGER.warn("Failed to write batch screenshot", ex);
                    captureWriteFailed.set(true);
                } finally {
                    image.close();
                    // Closing the image and signalling completion in finally means tick() always
                    // sees the capture end, even after a write error.
                    captureComplete.set(true);
                }
            });
        } catch (Throwable t) {
            RalriLioMod.LOGGER.warn("Vanilla capture failed", t);
            skipCurrentShot("vanilla-capture-failed");
        }
    }

    /**
     * Mirrors triggerCaptureOnRenderedFrame(), but a failure marks the mask failed and goes on to
     * the output shader instead of skipping the shot.
     */
    private void triggerWemMaskCaptureOnRenderedFrame() {
        class_310 client = class_310.method_1551();
        if (client == null) {
            markPendingWemMaskFailed("client-missing");
            transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
            return;
        }
        captureStarted = true;
        captureComplete.set(false);
        maskCaptureResult.set(null);
        // The Fabrishot mask file is read later by doWaitingWemMaskCapture(), which deletes it
        // afterwards.
        if (plan.resolution.requiresFabrishot() && FabrishotBridge.isPresent()) {
            resetFabrishotOutputPolling();
            FabrishotBridge.beginCapture();
            if (!FabrishotBridge.triggerCapture()) {
                markPendingWemMaskFailed("fabrishot-mask-trigger-failed");
                transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
            }
            return;
        }
        try {
            class_318.method_1663(client.method_1522(), image -> {
                try {
                    // A failure in building the mask leaves the result null;
                    // finishWemMaskCapture() then records "mask-capture-empty".
                    maskCaptureResult.set(buildWemMask(image));
                } catch (Throwable failure) {
                    RalriLioMod.LOGGER.warn("Failed to build WEM cutout mask", failure);
                } finally {
                    image.close();
                    captureComplete.set(true);
                }
            });
        } catch (Throwable t) {
            RalriLioMod.LOGGER.warn("WEM mask capture failed", t);
            markPendingWemMaskFailed("vanilla-mask-capture-failed");
            transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
        }
    }

    /**
     * Always logs read failures.
     */
    private CutoutMask readMaskFromFile(Path captured) {
        return readMaskFromFile(captured, true);
    }

    /**
     * Returns null for a missing path, an unreadable file or an image that cannot be decoded, so
     * callers treat all three as not ready yet.
     */
    private CutoutMask readMaskFromFile(Path captured, boolean logFailure) {
        if (captured == null) return null;
        // try-with-resources closes the decoded image and the stream even when buildWemMask()
        // throws.
        try (InputStream stream = Files.newInputStream(captured); class_1011 image = class_1011.method_4309(stream)) {
            return buildWemMask(image);
        } catch (Exception ex) {
            if (logFailure) {
                RalriLioMod.LOGGER.warn("Failed to read WEM mask capture {}", captured, ex);
            }
            return null;
        }
    }

    /**
     * Caches the mask only when it exists, a key is pending, its size matches the key and
     * invalidWemMaskReason() accepts it; every other case marks the key failed. In all cases the
     * runner then moves on to restore the output shader.
     */
    private void finishWemMaskCapture(CutoutMask mask) {
        // A size mismatch happens when the captured image is not the planned output size, such as
        // a window resized during the capture.
        if (mask == null || pendingMaskKey == null || !mask.matches(pendingMaskKey)) {
            markPendingWemMaskFailed(mask == null ? "mask-capture-empty" : "mask-size-mismatch");
        } else {
            String invalidReason = invalidWemMaskReason(mask);
            if (invalidReason == null) {
                // Later shots for every shader with this source, group and size then get the mask
                // through currentWemMask().
                wemMaskCache.put(pendingMaskKey, mask);
                log("  WEM mask captured for " + pendingMaskKey.describe() + " (keep " + formatMaskKeepPercent(mask) + ")");
            } else {
                markPendingWemMaskFailed(invalidReason);
            }
        }
        // Clearing these after caching, and not before, keeps markPendingWemMaskFailed() able to
        // record the key above.
        pendingMaskKey = null;
        maskCaptureResult.set(null);
        resetFabrishotOutputPolling();
        transition(Phase.LOADING_NORMAL_SHADER_AFTER_WEM);
    }

    /**
     * Called before each Fabrishot trigger and after each result, so a stale path or size streak
     * never carries into another capture.
     */
    private void resetFabrishotOutputPolling() {
        pendingFabrishotCapturePath = null;
        fabrishotOutputWaitTicks = 0;
        pendingFabrishotLastSize = -1L;
        pendingFabrishotStableTicks = 0;
    }

    /**
     * The counter rises only on ticks after the bridge reports it is no longer capturing.
     */
    private boolean isFabrishotOutputWaitExpired() {
        return fabrishotOutputWaitTicks >= MAX_FABRISHOT_OUTPUT_WAIT_TICKS;
    }

    /**
     * Keeps a remembered path while the file still exists; otherwise asks the bridge again. A
     * newly found path restarts size tracking, so stability is always measured on one file.
     */
    private Path resolvePendingFabrishotCapture() {
        if (pendingFabrishotCapturePath != null && Files.exists(pendingFabrishotCapturePath)) {
            return pendingFabrishotCapturePath;
        }

        Path captured = FabrishotBridge.findCapturedFile();
        // Returns the remembered path even when the bridge finds nothing, so the caller gets null
        // only before any file was found.
        if (captured != null && !captured.equals(pendingFabrishotCapturePath)) {
            pendingFabrishotCapturePath = captured;
            pendingFabrishotLastSize = -1L;
            pendingFabrishotStableTicks = 0;
        }
        return pendingFabrishotCapturePath;
    }

    /**
     * Returns true on the third consecutive poll that sees the same size above 8 bytes; a missing
     * file, a smaller size or a change in size restarts the streak.
     */
    private boolean isFabrishotOutputStable(Path captured) throws IOException {
        if (captured == null || !Files.isRegularFile(captured)) {
            pendingFabrishotLastSize = -1L;
            pendingFabrishotStableTicks = 0;
            return false;
        }

        long size = Files.size(captured);
        // Files of 8 bytes or fewer are treated as not yet written and never count as stable.
        if (size <= 8L) {
            pendingFabrishotLastSize = size;
            pendingFabrishotStableTicks = 0;
            return false;
        }
        // The first poll only records the size; two more equal readings are needed to reach
        // FABRISHOT_STABLE_SIZE_TICKS.
        if (size == pendingFabrishotLastSize) {
            pendingFabrishotStableTicks++;
        } else {
            pendingFabrishotLastSize = size;
            pendingFabrishotStableTicks = 0;
        }
        return pendingFabrishotStableTicks >= FABRISHOT_STABLE_SIZE_TICKS;
    }

    /**
     * Returns false while the output is not ready and on any exception; the caller retries until
     * the output wait expires and passes logFailure only at that point.
     */
    private boolean tryFinalizeFabrishotCapture(Path captured, boolean logFailure) {
        if (captured == null) return false;
        try {
            CutoutMask mask = currentWemMask();
            // With a mask the file is decoded right away without the size check; a half-written
            // file fails to decode and throws, which leads to a retry.
            if (mask != null) {
                writeMaskedFabrishotCapture(captured, mask);
                return true;
            }
            // Without a mask the file is moved whole, so the runner first waits for its size to
            // stop changing.
            if (isFabrishotOutputStable(captured)) {
                FabrishotBridge.moveToBatch(captured, outputDir, currentShotFilename);
                return true;
            }
            return false;
        } catch (Exception ex) {
            if (logFailure) {
                RalriLioMod.LOGGER.warn("Failed to finalize Fabrishot capture {}", captured, ex);
                log("Warning: Fabrishot output found but could not be finalized: " + ex.getMessage());
            }
            return false;
        }
    }

    /**
     * Returns a failure reason or null when the mask can be used. Width and height are multiplied
     * as longs, so large sizes do not overflow, for example 1920 × 1080 = 2,073,600.
     */
    private String invalidWemMaskReason(CutoutMask mask) {
        if (mask == null) return "mask-capture-empty";
        long total = (long) mask.width() * (long) mask.height();
        if (total <= 0L) return "mask-empty";
        int keep = mask.keep().cardinality();
        if (keep <= 0) return "mask-empty";
        // A mask that keeps every pixel is rejected only for groups with subjects; such a mask
        // would leave the screenshot uncut.
        if (keep >= total && currentGroupHasSubjects()) return "mask-all-keep";
        return null;
    }

    /**
     * A group with no NPC UUIDs and no block positions gets no mask, and displayGroupLabel() shows
     * it as background.
     */
    private boolean currentGroupHasSubjects() {
        if (plan == null || groupIdx < 0 || groupIdx >= plan.groups.size()) return false;
        GroupSelection group = plan.groups.get(groupIdx);
        return !group.npcUuids().isEmpty() || !group.blockPositions().isEmpty();
    }

    /**
     * Example: 518,400 kept pixels of 2,073,600 gives "25.0%". Locale.ROOT keeps the decimal point
     * a dot on every system.
     */
    private String formatMaskKeepPercent(CutoutMask mask) {
        if (mask == null) return "0%";
        long total = (long) mask.width() * (long) mask.height();
        if (total <= 0L) return "0%";
        double percent = mask.keep().cardinality() * 100.0D / total;
        return String.format(Locale.ROOT, "%.1f%%", percent);
    }

    /**
     * Builds the mask from the captured image under the current profile; returns null when there
     * is no image, plan or profile.
     */
    private CutoutMask buildWemMask(class_1011 image) {
        if (image == null || plan == null || plan.wemCutoutProfile() == null) return null;
        WemCutoutSupport.Profile profile = plan.wemCutoutProfile();
        int width = image.method_4307();
        int height = image.method_4323();
        BitSet keep = new BitSet(Math.max(0, width * height));
        // The threshold is clamped to 0–255 and mirrored for black. Example: 240 gives a black
        // threshold of 15, and 300 is clamped to 255, giving 0.
        int whiteThreshold = Math.max(0, Math.min(255, profile.whiteThreshold()));
        int blackThreshold = 255 - whiteThreshold;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = image.method_61940(x, y);
                int a = (argb >>> 24) & 0xFF;
                int r = (argb >>> 16) & 0xFF;
                int g = (argb >>> 8) & 0xFF;
                int b = argb & 0xFF;
                // Fully transparent pixels never match either test. Example with threshold 240:
                // opaque (255, 250, 245) is white and (10, 12, 3) is black.
                boolean white = a > 0 && r >= whiteThreshold && g >= whiteThreshold && b >= whiteThreshold;
                boolean black = a > 0 && r <= blackThreshold && g <= blackThreshold && b <= blackThreshold;
                boolean matches = profile.keepWhite() ? white : black;
                if (matches) {
                    // Same row-major index that applyCutoutMask() reads.
                    keep.set(y * width + x);
                }
            }
        }
        return new CutoutMask(width, height, keep);
    }

    /**
     * Returns null when WEM is off, the key cannot be built or no mask was cached; callers then
     * write uncut output.
     */
    private CutoutMask currentWemMask() {
        if (plan == null || plan.wemCutoutProfile() == null) return null;
        MaskCacheKey key = currentMaskKey();
        return key == null ? null : wemMaskCache.get(key);
    }

    /**
     * Returns null for out-of-range indices or a non-positive size, as with WINDOW resolution and
     * no client. That keeps masks from being cached under a zero size.
     */
    private MaskCacheKey currentMaskKey() {
        if (plan == null || sourceIdx >= plan.sources.size() || groupIdx >= plan.groups.size()) return null;
        int width = effectiveWidth();
        int height = effectiveHeight();
        if (width <= 0 || height <= 0) return null;
        SourceSelection source = plan.sources.get(sourceIdx);
        GroupSelection group = plan.groups.get(groupIdx);
        return new MaskCacheKey(source.id(), group.name(), width, height);
    }

    /**
     * The warning is logged even with no pending key, so every mask path that gives up leaves a
     * log line.
     */
    private void markPendingWemMaskFailed(String reason) {
        if (pendingMaskKey != null) {
            failedWemMaskKeys.add(pendingMaskKey);
        }
        pendingMaskKey = null;
        maskCaptureResult.set(null);
        log("Warning: WEM cutout mask unavailable (" + reason + "); writing uncut screenshot for this source/group.");
    }

    /**
     * Returns true and changes nothing when either argument is null; returns false and changes
     * nothing on a size mismatch.
     */
    private boolean applyCutoutMask(class_1011 image, CutoutMask mask) {
        if (image == null || mask == null) return true;
        if (image.method_4307() != mask.width() || image.method_4323() != mask.height()) {
            return false;
        }
        int width = image.method_4307();
        int height = image.method_4323();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                if (mask.keep().get(idx)) continue;
                // Pixels outside the mask keep their colour and get alpha 0, so the output PNG is
                // transparent there.
                image.method_61941(x, y, image.method_61940(x, y) & 0x00FFFFFF);
            }
        }
        return true;
    }

    /**
     * Writes the masked image to a new unique path, then deletes the Fabrishot original unless it
     * is that same path. On a size mismatch nothing is written and the original is moved
     * unchanged.
     */
    private void writeMaskedFabrishotCapture(Path captured, CutoutMask mask) throws IOException {
        if (captured == null) return;
        Path target = uniqueOutputPath(currentShotFilename, ".png");
        boolean mismatch = false;
        try (InputStream stream = Files.newInputStream(captured); class_1011 image = class_1011.method_4309(stream)) {
            if (!applyCutoutMask(image, mask)) {
                mismatch = true;
            } else {
                image.method_4314(target);
            }
        }
        // The unique path chosen above goes unused in this case; the move uses the plain shot
        // filename.
        if (mismatch) {
            log("Warning: WEM mask size did not match " + currentShotFilename + "; writing uncut screenshot.");
            FabrishotBridge.moveToBatch(captured, outputDir, currentShotFilename);
            return;
        }
        // Paths are compared after normalize() so the same location written two ways is not
        // deleted.
        if (!captured.normalize().equals(target.normalize())) {
            try { Files.deleteIfExists(captured); } catch (IOException ignored) {}
        }
    }

    /**
     * Adds _2, _3 and so on until the name is free. Example: with "shot.png" and "shot_2.png"
     * present it returns "shot_3.png". A blank extension falls back to ".png".
     */
    private Path uniqueOutputPath(String baseName, String extension) {
        String ext = extension == null || extension.isBlank() ? ".png" : extension;
        Path target = outputDir.resolve(baseName + ext);
        int suffix = 2;
        while (Files.exists(target)) {
            target = outputDir.resolve(baseName + "_" + (suffix++) + ext);
        }
        return target;
    }

    /**
     * The pose is cleared before visibility is restored, so later phases never render with the
     * previous shot's pinned camera.
     */
    private void doRestoringNpcs() {
        clearRenderOverride();
        restoreBatchVisibility();
        transition(Phase.ADVANCING);
    }

    /**
     * Checks for an abort before moving on, so a request made during the shot ends the run here.
     */
    private void doAdvancing() {
        if (abortRequested) { finishRun(Phase.ABORTED); return; }
        int prevShaderIdx = shaderIdx;
        if (!advanceToNextValidShot()) {
            finishRun(Phase.DONE);
            return;
        }
        // The pack is reloaded only when the shader index changed; otherwise only the source is
        // switched and settled again, even if it is the same source.
        if (shaderIdx != prevShaderIdx) {
            transition(Phase.LOADING_SHADER);
        } else {
            transition(Phase.SWITCHING_SOURCE);
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────
    private void restoreBatchVisibility() {
        // Each set receives the inverse of the change recorded in it; entities or blocks the batch
        // never changed are left as they were.
        for (UUID id : deactivatedByBatch) {
            RalriLioDeactivatorState.activate(id);
        }
        for (UUID id : activatedByBatch) {
            RalriLioDeactivatorState.deactivate(id);
        }
        for (class_2338 pos : deactivatedBlocksByBatch) {
            RalriLioDeactivatorState.activateBlock(pos);
        }
        for (class_2338 pos : activatedBlocksByBatch) {
            RalriLioDeactivatorState.deactivateBlock(pos);
        }
        clearVisibilityTracking();
    }

    /**
     * Called after restoration and at the start of HIDING_NPCS, so each shot starts with empty
     * tracking.
     */
    private void clearVisibilityTracking() {
        deactivatedByBatch.clear();
        activatedByBatch.clear();
        deactivatedBlocksByBatch.clear();
        activatedBlocksByBatch.clear();
    }

    /**
     * Needs the indices to point at the current combination, which is true in every phase that
     * calls it. The skip counts toward the ETA's remaining total and the progress label but adds
     * no duration.
     */
    private void skipCurrentShot(String reason) {
        clearRenderOverride();
        log(String.format("  SKIPPED (%s) at shader=%s source=%s group=%s",
            reason,
            plan.shaders.get(shaderIdx).label(),
            plan.sources.get(sourceIdx).label(),
            plan.groups.get(groupIdx).name()));
        skippedShots++;
        restoreBatchVisibility();
        transition(Phase.ADVANCING);
    }

    /**
     * Restores the camera, HUD option, visibility and shader state, logs a summary and posts chat
     * messages. The finally block releases the server freeze and sets the final phase even if
     * something before it throws.
     */
    private void finishRun(Phase ending) {
        try {
            clearRenderOverride();
            class_310 client = class_310.method_1551();
            if (client != null) {
                client.field_1690.field_1842 = priorHudHidden;
                CameraManager.setViewedCameraId(null);
            }
            restoreBatchVisibility();
            long totalMs = System.currentTimeMillis() - runStartedMillis;
            restoreInitialShaderState();
            log("");
            log("=== Summary ===");
            log("Completed: " + completedShots);
            log("Skipped: " + skippedShots);
            log("Total duration: " + formatDuration(totalMs));
            log("End state: " + ending.name());
            sendChat("Batch " + (ending == Phase.DONE ? "complete" : "ended") + ": "
                + completedShots + " captured, " + skippedShots + " skipped. ("
                + formatDuration(totalMs) + ")");
            sendOutputFolderLink();
        } finally {
            // Setting the phase last keeps isRunning() true during cleanup, so tick() will not run
            // handlers again after a failure here.
            setServerTickFreezeForBatch(false);
            phase = ending;
        }
    }

    /**
     * True only once a capture has actually been triggered in a waiting phase; the frames before
     * the trigger can still be aborted at once.
     */
    private boolean hasCaptureInFlight() {
        return captureStarted && (phase == Phase.WAITING_CAPTURE || phase == Phase.WAITING_WEM_MASK_CAPTURE);
    }

    /**
     * Logs the reason and posts it in chat, then takes the normal finishRun() path.
     */
    private void abortWithReason(String reason) {
        log("FATAL: " + reason);
        sendChat("Batch aborted: " + reason);
        finishRun(Phase.ABORTED);
    }

    /**
     * Aborts without touching network-bound cleanup (the {@link #finishRun} path
     * calls {@link #setServerTickFreezeForBatch}, which fires a server packet).
     * Called from the disconnect handler when the connection is already gone.
     */
    public void resetOnDisconnect() {
        // Captured before anything else because the HUD option is restored only when a run was
        // active; otherwise priorHudHidden may be stale.
        boolean wasRunning = isRunning();
        clearRenderOverride();
        restoreBatchVisibility();
        class_310 client = class_310.method_1551();
        if (client != null && wasRunning) {
            client.field_1690.field_1842 = priorHudHidden;
        }
        // The flag is cleared without sending, since the connection the release packet would need
        // is gone. Shader state recorded at start is not restored on this path.
        serverTickFreezeHeld = false;
        pendingMaskKey = null;
        maskCaptureResult.set(null);
        resetFabrishotOutputPolling();
        wemMaskCache.clear();
        failedWemMaskKeys.clear();
        shaderWaitPending = false;
        phase = Phase.IDLE;
        plan = null;
        currentOperationLabel = "";
    }

    /**
     * Records nothing without Iris, which leaves restoreInitialShaderState() as a no-op.
     */
    private void captureInitialShaderState() {
        if (!IrisBridge.isPresent()) return;
        priorShaderStateCaptured = true;
        priorShaderPackInUse = IrisBridge.isShaderPackInUse();
        priorShaderpackName = IrisBridge.getCurrentShaderpackName();
    }

    /**
     * Used only for the log line written in PREPARING.
     */
    private String describePriorShaderState() {
        if (!priorShaderStateCaptured) return "Iris unavailable";
        if (!priorShaderPackInUse) return "(disabled)";
        if (priorShaderpackName == null || priorShaderpackName.isBlank()) {
            return "(enabled, pack unknown)";
        }
        return priorShaderpackName;
    }

    /**
     * Chooses one of three restores: disable shaders, re-enable the named pack, or turn shaders on
     * when the pack name was unknown.
     */
    private void restoreInitialShaderState() {
        if (!priorShaderStateCaptured) return;
        if (!priorShaderPackInUse) {
            if (IrisBridge.disableShaders()) {
                log("Restored shader state: (disabled)");
            } else {
                log("Warning: failed to restore disabled shader state.");
            }
            return;
        }
        if (priorShaderpackName != null && !priorShaderpackName.isBlank()) {
            if (IrisBridge.setShaderpackAndEnable(priorShaderpackName)) {
                log("Restored shader state: " + priorShaderpackName);
            } else {
                log("Warning: failed to restore shader pack " + priorShaderpackName + ".");
            }
            return;
        }
        // No name was recorded, so the runner can only turn shaders back on with whatever pack is
        // loaded now.
        IrisBridge.setShadersEnabled(true);
        log("Restored shader state: enabled current pack (original pack name unavailable).");
    }

    /**
     * Sends nothing when the requested state is already held or there is no connection object; the
     * held flag changes only after a send that did not throw.
     */
    private void setServerTickFreezeForBatch(boolean frozen) {
        if (serverTickFreezeHeld == frozen) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1562() == null) return;
        try {
            ClientPlayNetworking.send(new BatchTickFreezePayload(frozen));
            // A failed send leaves serverTickFreezeHeld unchanged, so a later call will try again.
            serverTickFreezeHeld = frozen;
        } catch (RuntimeException ex) {
            RalriLioMod.LOGGER.warn("[NPC studio] Failed to update batch tick freeze state.", ex);
        }
    }

    /**
     * "__none__" means disable shaders. Without switching by name, any other id just turns shaders
     * on, and isShaderStateReady() then returns true at once.
     */
    private void applyShader(ShaderSelection shader) {
        if (!IrisBridge.isPresent()) {
            log("Iris not installed — running with no shader.");
            return;
        }
        if (shader.id().equals("__none__")) {
            IrisBridge.disableShaders();
            log("Shader: (disabled)");
            return;
        }
        // A failed switch is logged and the run goes on; the readiness check then never matches,
        // so the wait lasts until the capture phases are reached another way or the run is
        // aborted.
        if (IrisBridge.isByNameSupported()) {
            boolean ok = IrisBridge.setShaderpackAndEnable(shader.id());
            if (!ok) {
                log("Warning: failed to switch shader to " + shader.id() + "; continuing with current pack.");
            } else {
                log("Shader: " + shader.id());
            }
        } else {
            // Without by-name switching, we can only enable whatever pack the user had loaded.
            // Visiting one shader means: ensure shaders are on.
            IrisBridge.setShadersEnabled(true);
            log("Shader: (Iris by-name switching unavailable — using current pack) " + shader.id());
        }
    }

    /**
     * WINDOW reads the current window size each call, so masks keyed on it change if the window is
     * resized during a run.
     */
    private int effectiveWidth() {
        if (plan.resolution == BatchScreenshotConfig.ResolutionPreset.WINDOW) {
            class_310 c = class_310.method_1551();
            return c != null ? c.method_22683().method_4489() : 0;
        }
        if (plan.resolution == BatchScreenshotConfig.ResolutionPreset.CUSTOM) {
            // Prefer the capture size Fabrishot reports over the plan's custom value.
            int configured = FabrishotBridge.configuredCaptureWidth();
            return configured > 0 ? configured : plan.customWidth;
        }
        return plan.resolution.width();
    }

    /**
     * Returns true without checking when Iris is absent or cannot switch by name. Otherwise it
     * counts consecutive matching calls and returns true on the sixth.
     */
    private boolean isShaderStateReady(ShaderSelection shader) {
        if (!IrisBridge.isPresent() || !IrisBridge.isByNameSupported()) {
            return true;
        }

        boolean matchesRequestedState;
        if (shader.id().equals("__none__")) {
            matchesRequestedState = !IrisBridge.isShaderPackInUse();
        } else {
            String currentShader = IrisBridge.getCurrentShaderpackName();
            matchesRequestedState =
                IrisBridge.isShaderPackInUse()
                    && shader.id().equals(currentShader);
        }

        // A single mismatch, such as a pack still loading, restarts the streak from zero.
        if (!matchesRequestedState) {
            shaderReadyFrames = 0;
            return false;
        }

        // The count goes up once per call, so readiness needs six consecutive ticks that match.
        shaderReadyFrames++;
        return shaderReadyFrames >= FRAMES_AFTER_SHADER_READY;
    }

    private int effectiveHeight() {
        if (plan.resolution == BatchScreenshotConfig.ResolutionPreset.WINDOW) {
            class_310 c = class_310.method_1551();
            return c != null ? c.method_22683().method_4506() : 0;
        }
        if (plan.resolution == BatchScreenshotConfig.ResolutionPreset.CUSTOM) {
            // Same as effectiveWidth(): prefer Fabrishot's reported capture size.
            int configured = FabrishotBridge.configuredCaptureHeight();
            return configured > 0 ? configured : plan.customHeight;
        }
        return plan.resolution.height();
    }

    /**
     * Keeps the five most recent durations for etaMillis(), dropping the oldest first.
     */
    private void recordShotDuration(long ms) {
        recentShotDurations.addLast(ms);
        while (recentShotDurations.size() > AVG_WINDOW) recentShotDurations.removeFirst();
    }

    private void log(String line) {
        // Route through the mod logger at debug level.
        RalriLioMod.LOGGER.debug("[BatchScreenshot] {}", line);
    }

    /**
     * Skipped when there is no player, such as during a disconnect.
     */
    private void sendChat(String formatted) {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            RalriLioMod.sendStudioMessage(client.field_1724, formatted, false);
        }
    }

    /**
     * Overload for styled text, used by the output-folder link; a null message is ignored.
     */
    private void sendChat(class_2561 message) {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null && message != null) {
            RalriLioMod.sendStudioMessage(client.field_1724, message, false);
        }
    }

    /** Posts a clickable chat link that opens {@link #outputDir} in the OS file manager. */
    private void sendOutputFolderLink() {
        // Posts nothing when no directory was resolved or it no longer exists, such as after an
        // abort in PREPARING.
        if (outputDir == null) return;
        Path target = outputDir.toAbsolutePath().normalize();
        if (!Files.isDirectory(target)) return;

        final int LINK_COLOR = 0xF0C36A;
        final int LABEL_COLOR = 0xE4E8EE;
        final int MUTED_COLOR = 0x9AA3AD;

        // The link text gets its own colour, underline, click event and hover text; the
        // surrounding label and trailing period are appended as separately coloured pieces.
        class_5250 link = class_2561.method_43470("Open folder")
            .method_27694(style -> style
                .method_36139(LINK_COLOR)
                .method_30938(true)
                .method_10958(new class_2558.class_10607(target))
                .method_10949(new class_2568.class_10613(class_2561.method_43470("Open " + target))));

        sendChat(
            class_2561.method_43470("Export folder: ").method_27694(style -> style.method_36139(LABEL_COLOR))
                .method_10852(link)
                .method_10852(class_2561.method_43470(".").method_27694(style -> style.method_36139(MUTED_COLOR)))
        );
    }

    /**
     * Builds a label such as "Shot 5/12: Saving individual: guard (Viewport, No shader)". Empty
     * parts are left out, and a blank action becomes "Working on".
     */
    private String shotProgressLabel(String action) {
        StringBuilder out = new StringBuilder();
        if (totalShots > 0) {
            // Clamped to 1..totalShots, so a label built after the last shot still reads like
            // "12/12" and not "13/12".
            int currentShotNumber = Math.max(1, Math.min(totalShots, completedShots + skippedShots + 1));
            out.append("Shot ").append(currentShotNumber).append("/").append(totalShots).append(": ");
        }
        out.append(action == null || action.isBlank() ? "Working on" : action);

        GroupSelection group = currentGroupOrNull();
        if (group != null) {
            out.append(" ").append(displayGroupLabel(group));
        }

        List<String> details = new ArrayList<>(2);
        SourceSelection source = currentSourceOrNull();
        if (source != null && source.label() != null && !source.label().isBlank()) {
            details.add(source.label());
        }
        ShaderSelection shader = currentShaderOrNull();
        if (shader != null) {
            details.add(displayShaderLabel(shader));
        }
        if (!details.isEmpty()) {
            out.append(" (").append(String.join(", ", details)).append(")");
        }
        return out.toString();
    }

    private GroupSelection currentGroupOrNull() {
        if (plan == null || groupIdx < 0 || groupIdx >= plan.groups.size()) return null;
        return plan.groups.get(groupIdx);
    }

    private SourceSelection currentSourceOrNull() {
        if (plan == null || sourceIdx < 0 || sourceIdx >= plan.sources.size()) return null;
        return plan.sources.get(sourceIdx);
    }

    private ShaderSelection currentShaderOrNull() {
        if (plan == null || shaderIdx < 0 || shaderIdx >= plan.shaders.size()) return null;
        return plan.shaders.get(shaderIdx);
    }

    /**
     * The checks run in order, so a group with no subjects shows as background whatever its name.
     */
    private String displayGroupLabel(GroupSelection group) {
        if (group == null) return "selection";
        String name = group.name() == null ? "" : group.name();
        int subjectCount = group.npcUuids().size() + group.blockPositions().size();
        // "bg" is treated as background even if it lists subjects.
        if ("bg".equals(name) || subjectCount == 0) return "background";
        if ("remaining-visible".equals(name) || "merged-visible".equals(name)) return withSubjectCount("remaining NPCs", subjectCount);
        if (name.startsWith("tag-")) return withSubjectCount("tag: " + name.substring(4), subjectCount);
        // For "npc-" names the last dash and what follows are dropped. Example: "npc-guard-3"
        // becomes "guard", shown as "individual: guard".
        if (name.startsWith("npc-")) {
            String label = name.substring(4);
            int suffix = label.lastIndexOf('-');
            if (suffix > 0) label = label.substring(0, suffix);
            return label.isBlank() ? "individual NPC" : "individual: " + label;
        }
        if (subjectCount == 1) return "individual NPC";
        return withSubjectCount("NPC group", subjectCount);
    }

    /**
     * A count of 0 drops the parenthesized count.
     */
    private static String withSubjectCount(String label, int subjectCount) {
        return subjectCount > 0 ? label + " (" + subjectCount + ")" : label;
    }

    /**
     * A blank label falls back to the id; "__none__" always shows as "No shader".
     */
    private static String displayShaderLabel(ShaderSelection shader) {
        if (shader == null) return "";
        if ("__none__".equals(shader.id())) return "No shader";
        return shader.label() == null || shader.label().isBlank() ? shader.id() : shader.label();
    }

    /**
     * Keeps letters, digits, '-' and '.', turns spaces and underscores into '_' and drops
     * everything else. Example: "My Pack v1.2 (HD)" becomes "My_Pack_v1.2_HD".
     * Character.isLetterOrDigit also accepts non-ASCII letters.
     */
    private static String sanitize(String s) {
        if (s == null || s.isEmpty()) return "x";
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '.') {
                out.append(c);
            } else if (c == ' ' || c == '_') {
                out.append('_');
            }
            // skip other chars
        }
        String r = out.toString();
        return r.isEmpty() ? "x" : r;
    }

    /**
     * A blank path means "screenshots". Each of the three time placeholder spellings is replaced
     * with the stamp, and relative paths resolve against the run directory. Example:
     * "exports/{time}" becomes the run directory plus "exports/" plus the stamp.
     */
    public static Path resolveOutputDirectory(Path runDirectory, String rawPath, String stamp) {
        String pathText = rawPath == null || rawPath.isBlank()
            ? "screenshots"
            : rawPath.trim();
        pathText = pathText
            .replace("<time>", stamp)
            .replace("{time}", stamp)
            .replace("%time%", stamp);

        try {
            Path path = Path.of(pathText);
            if (!path.isAbsolute()) {
                path = runDirectory.resolve(path);
            }
            // normalize() drops "." and ".." segments, so the logged path and the folder link show
            // the resolved location.
            return path.normalize();
        } catch (InvalidPathException ex) {
            // The fallback uses "screenshots" with no time stamp, under the run directory.
            RalriLioMod.LOGGER.warn("Invalid batch screenshot output path '{}'; using screenshots", rawPath, ex);
            return runDirectory.resolve("screenshots");
        }
    }

    /**
     * Keeps an empty list from showing as a blank entry in the log.
     */
    private static String joinLabels(List<String> labels) {
        if (labels.isEmpty()) return "(none)";
        return String.join(", ", labels);
    }

    /**
     * Minutes are not carried into hours. Example: 125,400 ms gives "2:05" and 3,725,000 ms gives
     * "62:05"; leftover milliseconds are dropped.
     */
    public static String formatDuration(long ms) {
        long s = ms / 1000L;
        long m = s / 60L;
        s = s % 60L;
        return String.format("%d:%02d", m, s);
    }
}
