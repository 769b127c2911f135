/*
 * Client-side static controller for the camera tool: it registers the enter-camera key, runs
 * per-tick shortcuts while a camera is viewed, and draws a draggable, resizable live preview of
 * the selected camera on the HUD. The preview is a second world render into an offscreen
 * framebuffer. During that render, renderingPreviewPass and previewPassPose are set, so hook
 * methods such as getFovOverride, applyPreviewCameraOverride and the Distant Horizons hooks answer
 * for the preview camera. Camera, render-state, RenderSystem, raw GL, Distant Horizons (by
 * reflection) and Axiom state are captured before the render and restored after it.
 * renderHudOverlay stores lastPreviewRect, which the mouse handlers hit-test; all state is static
 * and unsynchronized.
 */
package com.ralrilio.client;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.batch.BatchRenderCameraOverride;
import com.ralrilio.client.batch.BatchScreenshotRunner;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.OrbitController;
import com.ralrilio.client.editor.panels.EditorPanelHost;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.compat.AxiomCompat;
import com.ralrilio.data.CameraState;
import com.ralrilio.mixin.CameraAccessor;
import com.ralrilio.mixin.CameraRenderStateAccessor;
import com.ralrilio.mixin.DrawContextAccessor;
import com.ralrilio.mixin.GameRendererAccessor;
import com.ralrilio.mixin.WorldRenderStateAccessor;
import com.ralrilio.mixin.WorldRendererAccessor;
import com.ralrilio.network.DeleteCameraPayload;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10366;
import net.minecraft.class_10799;
import net.minecraft.class_11658;
import net.minecraft.class_12075;
import net.minecraft.class_12393;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_4076;
import net.minecraft.class_4184;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class RalriLioCameraToolState {
    /**
     * Identifier for the keybinding category; it is wrapped into CAMERA_KEYBIND_CATEGORY, which
     * registerKeybinds attaches to the enter-camera binding.
     */
    private static final class_2960 CAMERA_KEY_CATEGORY_ID = class_2960.method_60655("ralrilio", "camera_tool");
    static final class_304.class_11900 CAMERA_KEYBIND_CATEGORY = class_304.class_11900.method_74698(CAMERA_KEY_CATEGORY_ID);
    /**
     * Translation key of the enter-camera binding; registerKeybinds gives it GLFW_KEY_H as the
     * default key.
     */
    private static final String ENTER_CAMERA_KEY_ID = "key.ralrilio.camera_tool.enter_camera";
    /**
     * Each flag below is read from a JVM system property once, when the class loads, so changing
     * the property later has no effect. This one turns on the PREVIEW_DIAG and PREVIEW_TERRAIN log
     * lines, each limited to one per PREVIEW_DIAGNOSTIC_INTERVAL_NANOS.
     */
    private static final boolean PREVIEW_DIAGNOSTICS =
            Boolean.parseBoolean(System.getProperty("ralrilio.preview.debug", "false"));
    /**
     * When true, clearFramebuffer fills the preview with opaque magenta (0xFFFF00FF) instead of
     * opaque black, so any area the world render leaves untouched stands out.
     * isPreviewMagentaClearEnabled returns the same value.
     */
    private static final boolean PREVIEW_DEBUG_MAGENTA_CLEAR =
            Boolean.parseBoolean(System.getProperty("ralrilio.preview.debug.magentaClear", "false"));
    /**
     * When true, renderLivePreview disables the GL scissor test just before the world render.
     * Either way, the scissor state captured in PreviewGlState is written back afterwards.
     */
    private static final boolean PREVIEW_DEBUG_DISABLE_SCISSOR =
            Boolean.parseBoolean(System.getProperty("ralrilio.preview.debug.disableScissor", "false"));
    private static final boolean PREVIEW_LOCAL_PLAYER_DISTANCE_FADE =
            Boolean.parseBoolean(System.getProperty("ralrilio.preview.localPlayerDistanceFade", "true"));
    /**
     * Force wins over disable: shouldSuppressLivePreviewWorldRender returns false whenever this is
     * set, even if ralrilio.preview.disableLiveWorldRender is also true.
     */
    private static final boolean PREVIEW_FORCE_LIVE_WORLD_RENDER =
            Boolean.parseBoolean(System.getProperty("ralrilio.preview.forceLiveWorldRender", "false"));
    /**
     * When true and force is not set, renderHudOverlay skips the preview entirely and logs the
     * reason once.
     */
    private static final boolean PREVIEW_DISABLE_LIVE_WORLD_RENDER =
            Boolean.parseBoolean(System.getProperty("ralrilio.preview.disableLiveWorldRender", "false"));
    // Distant Horizons preview terrain is enabled by default.
    private static final boolean PREVIEW_ENABLE_DISTANT_HORIZONS_RENDER =
            Boolean.parseBoolean(System.getProperty("ralrilio.preview.enableDistantHorizons", "true"));
    /**
     * Every Distant Horizons preview check tests DISABLE || !ENABLE. The DH preview layer
     * therefore runs only with enable true and disable false, and disable wins when both are set.
     */
    private static final boolean PREVIEW_DISABLE_DISTANT_HORIZONS_RENDER =
            Boolean.parseBoolean(System.getProperty("ralrilio.preview.disableDistantHorizons", "false"));
    // Preview-only DH near distance in 16-block chunks, at least one.
    private static final int PREVIEW_DISTANT_HORIZONS_NEAR_CHUNKS =
            Math.max(1, Integer.getInteger("ralrilio.preview.distantHorizonsNearChunks", 4));
    /**
     * 250 ms between diagnostic log lines. It is measured with System.nanoTime, so it is a
     * monotonic interval, not wall-clock time.
     */
    private static final long PREVIEW_DIAGNOSTIC_INTERVAL_NANOS = 250_000_000L;
    private static final boolean PREVIEW_RENDER_LOCAL_PLAYER = false;
    /**
     * Largest width or height ensurePreviewFramebuffer will allocate. A larger window framebuffer
     * skips the preview, with one warning per distinct size.
     */
    private static final int MAX_FRAMEBUFFER_DIMENSION = 16_384;
    private static final int PANEL_W = 236;
    /**
     * Cap on the default preview height. Until the user picks a width, defaultPreviewWidth fits
     * the camera aspect into at most 224 × 100.
     */
    private static final int PREVIEW_MAX_H = 100;

    /**
     * Opaque ARGB colour of the one-pixel preview border drawn by drawBorder.
     */
    private static final int PANEL_BORDER = 0xFF58616C;

    /**
     * Minimum preview size. resolvePreviewSize lowers these values to the container size when the
     * container is smaller, so the container maximum always wins.
     */
    private static final int PREVIEW_MIN_W = 120;
    private static final int PREVIEW_MIN_H = 68;
    /**
     * Side of the square hit area of each resize corner in ResizeHandle.contains. drawResizeGrip
     * also hides the dots when the preview is under PREVIEW_GRIP_SIZE + 10 (24) pixels in either
     * dimension.
     */
    private static final int PREVIEW_GRIP_SIZE = 14;
    /**
     * Side in pixels of each drawn resize dot.
     */
    private static final int PREVIEW_DOT_SIZE = 4;
    /**
     * Gap kept from the screen edges before PREVIEW_ANCHOR_MARGIN is applied. It is also the inset
     * of the title bar from the preview's top and sides.
     */
    private static final int PREVIEW_SCREEN_PADDING = 4;
    /**
     * Extra inset that insetBounds applies to the container. In a small container it shrinks to a
     * quarter of the container's shorter side.
     */
    private static final int PREVIEW_ANCHOR_MARGIN = 8;
    /**
     * Title bar geometry: the bar height, the width of each arrow button at its ends, and the
     * horizontal padding around the label text.
     */
    private static final int PREVIEW_LABEL_H = 16;
    private static final int PREVIEW_ARROW_W = 14;
    private static final int PREVIEW_LABEL_PAD = 4;
    /**
     * These colours are computed on each call by applying an alpha byte to an EditorColors or
     * fixed value, rather than being stored constants.
     */
    private static final int PREVIEW_GRIP_COLOR() { return EditorColors.withAlpha(EditorColors.TEXT_PRIMARY, 0xAA); }
    private static final int PREVIEW_LABEL_BG_COLOR() { return EditorColors.withAlpha(0xFF101318, 0x8A); }
    private static final int PREVIEW_LABEL_DISABLED_COLOR() { return EditorColors.withAlpha(0xFF9AA3AD, 0x90); }
    /**
     * Easing rates for the preview rect and the resize dots. Each frame moves the value by the
     * fraction t = 1 − e^(−speed·dt): at 60 fps (dt ≈ 0.0167 s) that is about 0.26 for the rect
     * and 0.31 for the dots. Once every edge is within the snap epsilon, in pixels, the value
     * jumps to the target.
     */
    private static final double PREVIEW_ANIMATION_SPEED = 18.0D;
    private static final double PREVIEW_ANIMATION_SNAP_EPSILON = 0.35D;
    private static final double PREVIEW_DOT_ANIMATION_SPEED = 22.0D;
    private static final double PREVIEW_DOT_ANIMATION_SNAP_EPSILON = 0.20D;

    /**
     * Binding created by registerKeybinds and null until then. tick polls it only once
     * keybindsRegistered is true.
     */
    private static class_304 enterCameraKey;
    private static boolean keybindsRegistered;
    /**
     * Held state from the previous tick for each shortcut. A handler acts only on the tick a key
     * goes from up to down, so holding a key fires once.
     */
    private static boolean deleteKeyWasDown = false;
    private static boolean resetRollKeyWasDown = false;
    private static boolean guideToggleKeyWasDown = false;
    /**
     * One previous-held flag per number shortcut, covering the first nine cameras in order.
     */
    private static final boolean[] numberKeyWasDown = new boolean[9];
    /**
     * Two-press delete: the first press stores the viewed camera's id and a deadline
     * DELETE_CONFIRM_WINDOW_MS ahead. A second press on the same camera before the deadline
     * deletes it.
     */
    private static long deleteConfirmExpiresAtMillis = 0L;
    private static UUID deleteConfirmCamId = null;
    private static final long DELETE_CONFIRM_WINDOW_MS = 2000L;

    /**
     * True only while renderLivePreview runs its world render. The public hook methods read it to
     * decide whether to substitute the preview camera, FOV, aspect and render target.
     */
    private static boolean renderingPreviewPass;
    /**
     * Nesting depth of Distant Horizons preview terrain passes. The flag above stays true while
     * the depth is above zero, and both are reset when the preview pass ends.
     */
    private static boolean renderingDistantHorizonsPreviewPass;
    private static int distantHorizonsPreviewPassDepth;
    /**
     * Camera pose of the preview pass in progress. It is saved and restored around the pass, so a
     * pose never outlives the pass that set it.
     */
    private static SavedPose previewPassPose;
    /**
     * Aspect ratio handed to projection code during the preview pass. −1 means no override and is
     * the value outside the pass.
     */
    private static float projectionAspectOverride = -1.0F;
    /**
     * Offscreen target that the preview world render draws into. It is created on first use,
     * resized to follow the window framebuffer, and released by resetOnDisconnect.
     */
    private static class_6367 previewFramebuffer;
    /**
     * Size last warned about as too large. It is reset to −1 after any supported size, so a later
     * return to the same large size warns again.
     */
    private static int lastUnsupportedPreviewFramebufferWidth = -1;
    private static int lastUnsupportedPreviewFramebufferHeight = -1;
    /**
     * System.nanoTime of the last diagnostic line, kept separately for the camera hooks and for
     * the terrain inputs.
     */
    private static long lastPreviewDiagnosticLogNanos;
    private static long lastPreviewTerrainDiagnosticLogNanos;

    /**
     * User toggle for the overlay. Hiding it also ends any drag or resize in progress.
     */
    private static boolean previewOverlayVisible = true;
    /**
     * Screen position the preview snaps to. It changes only when a drag ends, to whichever anchor
     * is closest.
     */
    private static PreviewAnchor previewAnchor = PreviewAnchor.BOTTOM_RIGHT;
    /**
     * Width the user last set by click, drag or resize; −1 means defaultPreviewWidth is used.
     */
    private static int previewDesiredWidth = -1;
    /**
     * Free-floating rect during a drag, clamped to the container each frame; null when no drag is
     * active.
     */
    private static Rect dragPreviewRect;
    /**
     * Rect drawn in the last overlay frame, which the mouse handlers hit-test. It is null whenever
     * the overlay is not shown, and the handlers then ignore clicks.
     */
    private static Rect lastPreviewRect;
    /**
     * Hit areas of the title bar arrow buttons, rebuilt by each drawCameraPreviewTitle call; null
     * when the title is hidden.
     */
    private static Rect previousCameraButtonRect;
    private static Rect nextCameraButtonRect;
    /**
     * Current eased rect and its last update time. A time of −1 makes the next animatePreviewRect
     * call start fresh by snapping to its target.
     */
    private static AnimatedRect animatedPreviewRect;
    /**
     * Eased positions of up to two resize dots, one per handle of the current anchor.
     */
    private static final AnimatedPoint[] animatedResizeDots = new AnimatedPoint[2];
    private static long previewAnimationLastNanos = -1L;
    private static long resizeDotAnimationLastNanos = -1L;
    /**
     * Interaction modes: a click sets exactly one of them, and release clears both.
     */
    private static boolean previewDragging;
    private static boolean previewResizing;
    /**
     * Cached answer from FabricLoader on whether Distant Horizons is loaded; null until first
     * asked.
     */
    private static Boolean distantHorizonsLoaded;
    /**
     * Reflection is attempted only once. Success is signalled afterwards by
     * distantHorizonsRenderStateField being non-null, and a failure is logged at most once.
     */
    private static boolean distantHorizonsReflectionInitialized;
    private static boolean distantHorizonsReflectionWarned;
    /**
     * Reflected handles into Distant Horizons internals. initDistantHorizonsReflection fills them,
     * and they are used to capture and restore DH state around the preview pass.
     */
    private static Field distantHorizonsRenderStateField;
    private static Field distantHorizonsModelViewField;
    private static Field distantHorizonsProjectionField;
    private static Field distantHorizonsPartialTickField;
    private static Field distantHorizonsClientLevelField;
    private static Field distantHorizonsVanillaFogField;
    private static Field distantHorizonsInstanceField;
    private static Field distantHorizonsLastRenderParamValidationMessageField;
    private static Field distantHorizonsCameraSpeedRollingAverageField;
    private static Field distantHorizonsLastCameraPosForSpeedCheckField;
    private static Field distantHorizonsMsSinceLastSpeedCheckField;
    private static Field distantHorizonsFirstRenderTimeMsField;
    private static Field distantHorizonsIrisShadersEnabledLastFrameField;
    private static Field distantHorizonsRollingValuesField;
    private static Field distantHorizonsRollingCurrentSizeField;
    private static Field distantHorizonsRollingIndexField;
    private static Field distantHorizonsRollingSumField;
    private static Field distantHorizonsRollingLifetimeCountField;
    private static Method distantHorizonsTryGetDhClientWorldMethod;
    private static Method distantHorizonsGetAllLoadedLevelsMethod;
    private static Method distantHorizonsGetRenderBufferHandlerMethod;
    private static Method distantHorizonsRenderLodsMethod;
    private static Field distantHorizonsLoadedNearToFarBuffersField;
    private static Field distantHorizonsTempProcessNodeListField;
    private static Field distantHorizonsVisibleBufferCountField;
    private static Field distantHorizonsCulledBufferCountField;
    private static Field distantHorizonsShadowVisibleBufferCountField;
    private static Field distantHorizonsShadowCulledBufferCountField;
    private static Field distantHorizonsSortedArraySetListField;
    private static Field distantHorizonsSortedArraySetSetField;
    /**
     * Makes logLivePreviewSuppressedOnce log a single line per JVM run.
     */
    private static boolean livePreviewSuppressionLogged;
    /**
     * Mouse offset from the rect's top-left at drag start, so the same point of the rect stays
     * under the cursor.
     */
    private static double previewDragOffsetX;
    private static double previewDragOffsetY;
    /**
     * Mouse position, size, aspect and handle captured at resize start. resizedWidthFromMouse
     * measures all movement from these values.
     */
    private static double previewResizeStartMouseX;
    private static double previewResizeStartMouseY;
    private static int previewResizeStartW;
    private static int previewResizeStartH;
    private static ResizeHandle previewResizeHandle = ResizeHandle.BOTTOM_RIGHT;
    private static float previewResizeAspect = 16.0F / 9.0F;

    private RalriLioCameraToolState() {
    }

    /**
     * Clears preview and interaction state on disconnect. This covers the pass flags and pose, the
     * aspect override, the diagnostic timers, and the user's anchor and width. The framebuffer is
     * released through method_1238 and nulled, so ensurePreviewFramebuffer builds a new one. The
     * overlay visibility toggle and the keybind state are left unchanged.
     */
    public static void resetOnDisconnect() {
        renderingPreviewPass = false;
        renderingDistantHorizonsPreviewPass = false;
        distantHorizonsPreviewPassDepth = 0;
        previewPassPose = null;
        projectionAspectOverride = -1.0F;
        if (previewFramebuffer != null) {
            previewFramebuffer.method_1238();
        }
        previewFramebuffer = null;
        lastPreviewDiagnosticLogNanos = 0L;
        lastPreviewTerrainDiagnosticLogNanos = 0L;
        previewAnchor = PreviewAnchor.BOTTOM_RIGHT;
        previewDesiredWidth = -1;
        clearPreviewInteraction();
        // Zeroes the roll value kept in OrbitController, as tick also does.
        OrbitController.setCameraRollDeg(0.0F);
    }

    /**
     * Registers the enter-camera binding once; later calls return immediately, so a second call
     * cannot register a duplicate.
     */
    public static void registerKeybinds() {
        if (keybindsRegistered) {
            return;
        }
        enterCameraKey = KeyBindingHelper.registerKeyBinding(
                new class_304(
                        ENTER_CAMERA_KEY_ID,
                        class_3675.class_307.field_1668,
                        GLFW.GLFW_KEY_H,
                        CAMERA_KEYBIND_CATEGORY
                )
        );
        keybindsRegistered = true;
    }

    /**
     * True when keyCode is a press of the enter-camera binding, as judged by
     * RalriLioKeybinds.matchesPress.
     */
    public static boolean matchesEnterCameraKey(int keyCode) {
        return RalriLioKeybinds.matchesPress(enterCameraKey, keyCode);
    }

    public static String enterCameraKeyLabel() {
        return RalriLioKeybinds.localizedBoundName(enterCameraKey);
    }

    /**
     * Per-tick input handling; a null client only zeroes roll. Otherwise it applies startup key
     * defaults and holds back other bindings while a camera is viewed. It then toggles camera view
     * for each pending enter-camera press, runs the viewing shortcuts, and finally zeroes
     * OrbitController's roll.
     */
    public static void tick(class_310 client) {
        if (client == null) {
            OrbitController.setCameraRollDeg(0.0F);
            return;
        }
        RalriLioKeybinds.applyStartupKeybindDefaults(client);
        // While a camera is viewed and field_1755 is null, method_1436 is called until it returns
        // false on each binding in field_1839 that is neither the enter-camera key nor a RalriLio
        // binding. Their pending presses are used up here.
        if (CameraManager.isViewingCamera() && client.field_1755 == null) {
            for (class_304 key : client.field_1690.field_1839) {
                if (key != enterCameraKey && !RalriLioKeybinds.isRalriLioBinding(key)) {
                    while (key.method_1436()) {
                    }
                }
            }
        }
        if (keybindsRegistered && client.field_1755 == null) {
            // Each true result toggles once, so two queued presses enter and then leave camera
            // view within one tick. A press that the wand check claims for wand use is skipped,
            // not deferred.
            while (enterCameraKey.method_1436()) {
                if (shouldSuppressCameraViewToggleForWandUse(client)) {
                    continue;
                }
                toggleCameraView(client);
            }
        }
        // Shortcuts run only while a camera is viewed and field_1755 is null. Outside that, their
        // previous-held flags keep their last value.
        if (client.field_1755 == null && CameraManager.isViewingCamera()) {
            handleCameraNumberKeys(client);
            handleCameraDeleteKey(client);
            handleResetRollKey(client);
            handleGuideToggleKey(client);
        }
        // Roll is zeroed at the end of every tick with a non-null client, after the shortcut
        // handlers have run.
        OrbitController.setCameraRollDeg(0.0F);
    }

    /**
     * Decides whether an enter-camera press should be ignored because the wand is in use. Without
     * the wand in either hand it never suppresses. With the wand, it suppresses when the right
     * mouse button is held at this moment, or when the enter-camera key is itself bound to the
     * right mouse button.
     */
    private static boolean shouldSuppressCameraViewToggleForWandUse(class_310 client) {
        if (client == null || client.field_1724 == null || !isHoldingWand(client)) {
            return false;
        }
        // A held right mouse button means the wand is in use; do not toggle the camera view.
        if (client.method_22683() != null && GLFW.glfwGetMouseButton(client.method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS) {
            return true;
        }
        return RalriLioKeybinds.boundMouseButton(enterCameraKey) == GLFW.GLFW_MOUSE_BUTTON_RIGHT;
    }

    /**
     * True when method_6047() or method_6079() of field_1724 returns a stack whose method_7909 is
     * NPC_WAND.
     */
    private static boolean isHoldingWand(class_310 client) {
        return client != null
                && client.field_1724 != null
                && (client.field_1724.method_6047().method_7909() == RalriLioMod.NPC_WAND
                || client.field_1724.method_6079().method_7909() == RalriLioMod.NPC_WAND);
    }

    /**
     * Draws the live preview each HUD frame. It first rules out every case where the preview must
     * not show, clearing interaction state so stale rects cannot be clicked. It then sizes the
     * rect, renders the world into the offscreen buffer, and draws that texture. The guide
     * overlay, border, title bar and resize dots are layered on top, in that order.
     */
    public static void renderHudOverlay(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client == null || context == null || client.field_1690 == null) {
            clearPreviewInteraction();
            return;
        }

        // Returns here when field_1842 is true or a preview pass is already running. During the
        // pass the interaction state is kept, because the outer frame still owns lastPreviewRect;
        // renderLivePreview also refuses to nest.
        if (client.field_1690.field_1842 || renderingPreviewPass) {
            if (!renderingPreviewPass) {
                clearPreviewInteraction();
            }
            return;
        }
        if (BatchScreenshotRunner.get().isRunning()) {
            clearPreviewInteraction();
            return;
        }
        if (!previewOverlayVisible) {
            clearPreviewInteraction();
            return;
        }

        boolean viewingCamera = CameraManager.isViewingCamera();
        boolean editorOpen = client.field_1755 instanceof RalriLioEditorScreen;
        boolean holdingCameraTool = isHoldingCameraTool(client);
        // Show the live preview while the camera tool is equipped outside the editor too.
        // Entering camera view hides it because this branch requires !viewingCamera.
        boolean heldToolHudVisible = !editorOpen && client.field_1755 == null && holdingCameraTool;
        // The overlay is visible in two cases: the editor screen is open, or no screen is open and
        // the camera tool is held. Viewing a camera hides it in both cases.
        if (viewingCamera || (!editorOpen && !heldToolHudVisible)) {
            clearPreviewInteraction();
            return;
        }

        // With no selected camera there is nothing to render, so the overlay disappears.
        CameraState selected = CameraManager.getSelectedCamera();
        if (selected == null) {
            clearPreviewInteraction();
            return;
        }
        if (shouldSuppressLivePreviewWorldRender()) {
            clearPreviewInteraction();
            logLivePreviewSuppressedOnce();
            return;
        }

        // The pose first takes the window framebuffer's aspect, used only to size the rect. The
        // render then uses the rect's own aspect, so the image matches its on-screen box. For
        // example, a 1920×1080 window gives 1.78 for sizing, and a 160×90 rect then renders at
        // 160/90.
        SavedPose poseToRender = poseFromCamera(selected, computeCurrentAspect(client));
        Rect previewRect = resolvePreviewRect(context, client, poseToRender.aspectRatio());
        // A null rect means the container has no usable area. It returns here without clearing
        // interaction state.
        if (previewRect == null) {
            return;
        }
        // Stored before drawing, so the mouse handlers hit-test the rect that is on screen this
        // frame.
        lastPreviewRect = previewRect;
        renderLivePreview(client, previewRect, withAspectRatio(poseToRender, aspectFromRect(previewRect)));
        drawPreviewTexture(context, previewRect);
        if (selected != null) {
            CameraGuideOverlay.renderForCamera(
                    context,
                    client,
                    selected.uuid(),
                    previewRect.x(),
                    previewRect.y(),
                    previewRect.width(),
                    previewRect.height()
            );
        }
        drawBorder(context, previewRect.x(), previewRect.y(), previewRect.width(), previewRect.height(), PANEL_BORDER);
        // The title bar sets the arrow button rects, which handlePreviewMouseClicked checks before
        // starting a drag or resize.
        drawCameraPreviewTitle(context, client, previewRect, selected);
        drawResizeGrip(context, previewRect);
    }

    /**
     * Same check as isHoldingWand, but for the NPC_CAMERA item.
     */
    private static boolean isHoldingCameraTool(class_310 client) {
        return client != null
                && client.field_1724 != null
                && (client.field_1724.method_6047().method_7909() == RalriLioMod.NPC_CAMERA
                || client.field_1724.method_6079().method_7909() == RalriLioMod.NPC_CAMERA);
    }

    private static boolean shouldSuppressLivePreviewWorldRender() {
        if (PREVIEW_FORCE_LIVE_WORLD_RENDER) {
            return false;
        }
        return PREVIEW_DISABLE_LIVE_WORLD_RENDER;
    }

    /**
     * Asks FabricLoader once and caches the Boolean.
     */
    private static boolean isDistantHorizonsLoaded() {
        if (distantHorizonsLoaded == null) {
            distantHorizonsLoaded = FabricLoader.getInstance().isModLoaded("distanthorizons");
        }
        return distantHorizonsLoaded;
    }

    private static void logLivePreviewSuppressedOnce() {
        if (livePreviewSuppressionLogged) {
            return;
        }
        livePreviewSuppressionLogged = true;
        if (PREVIEW_DISABLE_LIVE_WORLD_RENDER) {
            RalriLioMod.LOGGER.info("NPC Studio camera live preview disabled by ralrilio.preview.disableLiveWorldRender.");
        }
    }

    /**
     * Starts an interaction on a left click inside the preview. Arrow buttons take priority. A
     * click on one of the anchor's grip corners starts a resize, and a click anywhere else starts
     * a drag. It returns true whenever the click landed in the preview, so callers can treat the
     * click as consumed.
     */
    public static boolean handlePreviewMouseClicked(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || !isInteractivePreviewVisible()) {
            return false;
        }
        Rect rect = lastPreviewRect;
        if (rect == null || !contains(rect, mouseX, mouseY)) {
            return false;
        }

        if (handleCameraPreviewControlClick(mouseX, mouseY)) {
            return true;
        }

        // The current width becomes the desired width, and easing is reset to the current rect, so
        // the interaction starts without an animation jump.
        previewDesiredWidth = rect.width();
        setAnimatedPreviewRect(rect);
        // Which corners act as grips depends on the anchor; see resizeHandlesForAnchor.
        ResizeHandle resizeHandle = resizeHandleAt(previewAnchor, rect, mouseX, mouseY);
        if (resizeHandle != null) {
            previewResizing = true;
            previewDragging = false;
            dragPreviewRect = null;
            previewResizeStartMouseX = mouseX;
            previewResizeStartMouseY = mouseY;
            previewResizeStartW = rect.width();
            previewResizeStartH = rect.height();
            previewResizeAspect = aspectFromRect(rect);
            previewResizeHandle = resizeHandle;
        } else {
            previewDragging = true;
            previewResizing = false;
            dragPreviewRect = rect;
            // The offset from the top-left is kept so that moving the mouse by (dx, dy) moves the
            // rect by exactly (dx, dy).
            previewDragOffsetX = mouseX - rect.x();
            previewDragOffsetY = mouseY - rect.y();
        }
        return true;
    }

    /**
     * Updates the rect while the left button drags. Container bounds are recomputed on each event,
     * so a window or editor resize mid-drag still clamps correctly. An empty container cancels the
     * interaction.
     */
    public static boolean handlePreviewMouseDragged(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || !(previewDragging || previewResizing)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        Rect bounds = currentPreviewContainerBounds(client);
        if (bounds == null || bounds.width() <= 0 || bounds.height() <= 0) {
            clearPreviewInteraction();
            return false;
        }

        if (previewDragging) {
            Rect base = dragPreviewRect != null ? dragPreviewRect : lastPreviewRect;
            if (base == null) {
                clearPreviewInteraction();
                return false;
            }
            // A drag keeps the base size and moves the top-left with the mouse; clampPreviewRect
            // then keeps the rect fully inside the bounds. For example, with bounds starting at x
            // 12 and 600 wide and a 200-wide rect, any x above 412 clamps to 412.
            Rect moved = new Rect(
                    (int) Math.round(mouseX - previewDragOffsetX),
                    (int) Math.round(mouseY - previewDragOffsetY),
                    base.width(),
                    base.height()
            );
            dragPreviewRect = clampPreviewRect(moved, bounds, aspectFromRect(base));
            lastPreviewRect = dragPreviewRect;
            setAnimatedPreviewRect(dragPreviewRect);
            return true;
        }

        // A resize never moves the anchored corner. The new size is placed at the current anchor,
        // so only the grip corner follows the mouse, and previewDesiredWidth keeps the clamped
        // width for later frames.
        if (previewResizing) {
            float aspect = safeAspect(previewResizeAspect);
            int desiredW = resizedWidthFromMouse(mouseX, mouseY, aspect);
            PreviewSize size = resolvePreviewSize(desiredW, aspect, bounds);
            previewDesiredWidth = size.width();
            lastPreviewRect = rectForAnchor(previewAnchor, bounds, size.width(), size.height());
            setAnimatedPreviewRect(lastPreviewRect);
            return true;
        }
        return false;
    }

    /**
     * Ends a drag or resize. A drag snaps to the anchor closest to where it was dropped, and its
     * size is re-resolved there. Easing starts from the dropped rect, so the preview glides to the
     * anchor. Returns true only if an interaction was active.
     */
    public static boolean handlePreviewMouseReleased(int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || !(previewDragging || previewResizing)) {
            return false;
        }
        if (previewDragging) {
            class_310 client = class_310.method_1551();
            Rect bounds = currentPreviewContainerBounds(client);
            Rect releasedRect = dragPreviewRect != null ? dragPreviewRect : lastPreviewRect;
            if (bounds != null && releasedRect != null && bounds.width() > 0 && bounds.height() > 0) {
                previewAnchor = closestAnchor(releasedRect, bounds);
                previewDesiredWidth = releasedRect.width();
                PreviewSize size = resolvePreviewSize(previewDesiredWidth, aspectFromRect(releasedRect), bounds);
                previewDesiredWidth = size.width();
                lastPreviewRect = rectForAnchor(previewAnchor, bounds, size.width(), size.height());
                setAnimatedPreviewRect(releasedRect);
            }
        }
        previewDragging = false;
        previewResizing = false;
        dragPreviewRect = null;
        return true;
    }

    public static float getProjectionAspectOverride() {
        return projectionAspectOverride;
    }

    public static boolean isRenderingPreviewPass() {
        return renderingPreviewPass;
    }

    public static boolean beginDistantHorizonsPreviewTerrainRender() {
        // The normal in-game DH pass must remain untouched. Only the editor
        // preview's separate DH camera requests this isolated terrain pass.
        if (!renderingPreviewPass) {
            return true;
        }
        // Inside the preview pass, false tells the caller to skip the DH terrain pass. This
        // happens when the properties turn the DH preview off or reflection setup failed.
        if (PREVIEW_DISABLE_DISTANT_HORIZONS_RENDER || !PREVIEW_ENABLE_DISTANT_HORIZONS_RENDER) {
            return false;
        }
        if (!initDistantHorizonsReflection()) {
            return false;
        }
        // Each successful begin inside the pass must be paired with
        // endDistantHorizonsPreviewTerrainRender. The depth count lets nested pairs keep the flag
        // set until the outermost pair ends.
        distantHorizonsPreviewPassDepth++;
        renderingDistantHorizonsPreviewPass = true;
        return true;
    }

    /**
     * Undoes one begin. An unmatched call finds the depth at or below zero and only clears the
     * flag; this includes a call after a begin that returned true outside the preview pass. For
     * example, begin, begin, end leaves depth 1 with the flag true, and a second end clears it.
     */
    public static void endDistantHorizonsPreviewTerrainRender() {
        if (distantHorizonsPreviewPassDepth <= 0) {
            renderingDistantHorizonsPreviewPass = false;
            distantHorizonsPreviewPassDepth = 0;
            return;
        }
        distantHorizonsPreviewPassDepth--;
        renderingDistantHorizonsPreviewPass = distantHorizonsPreviewPassDepth > 0;
    }

    /**
     * True throughout the preview pass, whether or not DH ran in it.
     */
    public static boolean shouldSkipDistantHorizonsPreviewPostRender() {
        return renderingPreviewPass;
    }

    // Only the preview-driven DH pass changes near clipping; all other
    // frames get -1 and keep their existing clip plane.
    public static float getDistantHorizonsPreviewNearClipPlaneInBlocks() {
        if (!renderingPreviewPass || !renderingDistantHorizonsPreviewPass) {
            return -1.0F;
        }
        if (PREVIEW_DISABLE_DISTANT_HORIZONS_RENDER || !PREVIEW_ENABLE_DISTANT_HORIZONS_RENDER) {
            return -1.0F;
        }
        // Worked values: the default of 4 chunks gives 4 × 16 − 16 = 48 blocks. One chunk gives 0,
        // which is raised to the 0.1 floor.
        return Math.max(0.1F, (float) (PREVIEW_DISTANT_HORIZONS_NEAR_CHUNKS * 16) - 16.0F);
    }

    public static boolean isPreviewMagentaClearEnabled() {
        return PREVIEW_DEBUG_MAGENTA_CLEAR;
    }

    // Whether the live camera preview overlay is shown.
    public static boolean isPreviewOverlayVisible() {
        return previewOverlayVisible;
    }

    // Toggle preview visibility and return the new state.
    public static boolean togglePreviewOverlayVisible() {
        setPreviewOverlayVisible(!previewOverlayVisible);
        return previewOverlayVisible;
    }

    /**
     * Hiding also ends any drag or resize, because the overlay that owned it will not be drawn.
     */
    public static void setPreviewOverlayVisible(boolean visible) {
        previewOverlayVisible = visible;
        if (!visible) {
            clearPreviewInteraction();
        }
    }

    public static int getPreviewLocalPlayerAlpha(double squaredDistanceToCamera) {
        // Non-finite distances, and any call outside the preview pass, keep full opacity (255).
        if (!renderingPreviewPass || !Double.isFinite(squaredDistanceToCamera)) {
            return 255;
        }
        // The local player is hidden in the preview pass.
        return 0;
    }

    public static class_276 getPreviewRenderTarget() {
        // Null outside the pass, where callers keep their normal target.
        if (!renderingPreviewPass || previewFramebuffer == null) {
            return null;
        }
        return previewFramebuffer;
    }

    /**
     * Picks the FOV in priority order: a batch render pose with a positive FOV, then the locally
     * controlled camera while one is viewed, then the preview pose's FOV during the preview pass.
     * Each result is at least 1 degree; −1 means no override.
     */
    public static float getFovOverride() {
        BatchRenderCameraOverride.Pose batchPose = BatchRenderCameraOverride.get();
        if (batchPose != null && batchPose.fovDeg() != null && batchPose.fovDeg() > 0.0F) {
            return Math.max(1.0F, batchPose.fovDeg());
        }
        if (CameraManager.isViewingCamera() && CameraControlHandler.hasLocalState()) {
            return Math.max(1.0F, CameraControlHandler.getLocalFov());
        }
        if (!renderingPreviewPass || previewPassPose == null || previewPassPose.fovDeg() == null) {
            return -1.0F;
        }
        return Math.max(1.0F, previewPassPose.fovDeg());
    }

    /**
     * Moves the game camera to a pose, in the same priority order as getFovOverride: batch pose,
     * then viewed camera, then preview pose. A camera that is not a CameraAccessor is left alone.
     * Roll is applied after position and rotation, because applyCameraRoll rotates the camera's
     * current quaternion.
     */
    public static void applyPreviewCameraOverride(class_4184 camera) {
        if (!(camera instanceof CameraAccessor accessor)) {
            return;
        }
        BatchRenderCameraOverride.Pose batchPose = BatchRenderCameraOverride.get();
        if (batchPose != null) {
            accessor.ralrilio$setPos(batchPose.position().field_1352, batchPose.position().field_1351, batchPose.position().field_1350);
            accessor.ralrilio$setRotation(batchPose.yaw(), batchPose.pitch());
            applyCameraRoll(accessor, batchPose.roll());
            return;
        }
        if (CameraManager.isViewingCamera() && CameraControlHandler.hasLocalState()) {
            accessor.ralrilio$setPos(
                    CameraControlHandler.getLocalX(),
                    CameraControlHandler.getLocalY(),
                    CameraControlHandler.getLocalZ()
            );
            accessor.ralrilio$setRotation(CameraControlHandler.getLocalYaw(), CameraControlHandler.getLocalPitch());
            applyCameraRoll(accessor, CameraControlHandler.getLocalRoll());
            return;
        }
        if (!renderingPreviewPass || previewPassPose == null) {
            return;
        }
        accessor.ralrilio$setPos(previewPassPose.position().field_1352, previewPassPose.position().field_1351, previewPassPose.position().field_1350);
        accessor.ralrilio$setRotation(previewPassPose.yawDeg(), previewPassPose.pitchDeg());
        applyCameraRoll(accessor, previewPassPose.rollDeg());
    }

    /**
     * Copies the overridden camera into the camera render state held by the game renderer and by
     * the world renderer, so code reading render state sees the camera's position. It does nothing
     * when renderStateCameraPos has no override position.
     */
    public static void syncPreviewRenderState(class_310 client, class_757 renderer, class_4184 camera) {
        if (client == null || renderer == null || camera == null) {
            return;
        }

        class_243 cameraPos = renderStateCameraPos(camera);
        if (cameraPos == null) {
            return;
        }
        class_2338 blockPos = class_2338.method_49638(cameraPos);
        class_243 entityPos = resolvePreviewEntityPos(client.method_1560(), cameraPos);
        // Identity orientation, unless the camera exposes a rotation quaternion. In that case its
        // values are copied in, so later camera changes do not alter this copy.
        Quaternionf orientation = new Quaternionf();
        if (camera instanceof CameraAccessor accessor) {
            Quaternionf rotation = accessor.ralrilio$getRotationQuaternion();
            if (rotation != null) {
                orientation.set(rotation);
            }
        }

        if (renderer instanceof GameRendererAccessor gameRendererAccessor) {
            syncCameraRenderState(gameRendererAccessor.ralrilio$getWorldRenderState(), cameraPos, blockPos, entityPos, orientation);
        }
        if (client.field_1769 instanceof WorldRendererAccessor worldRendererAccessor) {
            syncCameraRenderState(worldRendererAccessor.ralrilio$getWorldRenderState(), cameraPos, blockPos, entityPos, orientation);
        }
    }

    /**
     * Position to write into render state. The batch pose comes first, then the preview pose
     * during the pass, then the camera's own position while a camera is viewed (already set by
     * applyPreviewCameraOverride). Null means no override applies, and syncPreviewRenderState then
     * skips.
     */
    private static class_243 renderStateCameraPos(class_4184 camera) {
        BatchRenderCameraOverride.Pose batchPose = BatchRenderCameraOverride.get();
        if (batchPose != null) {
            return batchPose.position();
        }
        if (renderingPreviewPass && previewPassPose != null) {
            return previewPassPose.position();
        }
        if (CameraManager.isViewingCamera() && CameraControlHandler.hasLocalState()) {
            return camera != null ? camera.method_71156() : null;
        }
        return null;
    }

    /**
     * Rewrites the renderer's global settings during the preview pass using the preview
     * framebuffer's size. It falls back to the window framebuffer size, then to 1×1.
     */
    public static void syncPreviewGlobalSettings(
            class_310 client,
            class_757 renderer,
            class_4184 camera,
            class_9779 tickCounter
    ) {
        if (!renderingPreviewPass || previewPassPose == null || client == null || renderer == null || camera == null || tickCounter == null) {
            return;
        }
        if (renderer instanceof GameRendererAccessor gameRendererAccessor) {
            if (gameRendererAccessor.ralrilio$getGlobalSettings() == null) {
                return;
            }
            int framebufferWidth = 1;
            int framebufferHeight = 1;
            if (previewFramebuffer != null) {
                framebufferWidth = Math.max(1, previewFramebuffer.field_1482);
                framebufferHeight = Math.max(1, previewFramebuffer.field_1481);
            } else if (client.method_22683() != null) {
                framebufferWidth = Math.max(1, client.method_22683().method_4489());
                framebufferHeight = Math.max(1, client.method_22683().method_4506());
            }
            writeGlobalSettings(client, gameRendererAccessor, camera, tickCounter, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * After the pass, rewrites global settings from current values for the main framebuffer
     * (method_1522), falling back to the window and then to 1×1. Nothing captured before the pass
     * is replayed here.
     */
    private static void restorePreviewGlobalSettings(
            class_310 client,
            class_757 renderer,
            class_4184 camera,
            class_9779 tickCounter
    ) {
        if (client == null || renderer == null || camera == null || tickCounter == null) {
            return;
        }
        if (renderer instanceof GameRendererAccessor gameRendererAccessor) {
            if (gameRendererAccessor.ralrilio$getGlobalSettings() == null) {
                return;
            }
            int framebufferWidth = 1;
            int framebufferHeight = 1;
            class_276 framebuffer = client.method_1522();
            if (framebuffer != null) {
                framebufferWidth = Math.max(1, framebuffer.field_1482);
                framebufferHeight = Math.max(1, framebuffer.field_1481);
            } else if (client.method_22683() != null) {
                framebufferWidth = Math.max(1, client.method_22683().method_4489());
                framebufferHeight = Math.max(1, client.method_22683().method_4506());
            }
            writeGlobalSettings(client, gameRendererAccessor, camera, tickCounter, framebufferWidth, framebufferHeight);
        }
    }

    /**
     * Pushes option-derived values into the global settings via method_71116. Without options it
     * uses glint 1.0, blur 0 and no RGSS filtering. The glint strength passes through
     * WorldTabSettingsStore, and world time is 0 when there is no world.
     */
    private static void writeGlobalSettings(
            class_310 client,
            GameRendererAccessor gameRendererAccessor,
            class_4184 camera,
            class_9779 tickCounter,
            int framebufferWidth,
            int framebufferHeight
    ) {
        double baseGlintStrength = 1.0D;
        int menuBackgroundBlurriness = 0;
        boolean rgssFiltering = false;
        if (client.field_1690 != null) {
            baseGlintStrength = client.field_1690.method_48581().method_41753();
            menuBackgroundBlurriness = client.field_1690.method_57703();
            rgssFiltering = client.field_1690.method_76747().method_41753() == class_12393.field_64664;
        }
        double glintStrength = WorldTabSettingsStore.composeEnchantmentGlintStrength(baseGlintStrength);
        long worldTime = client.field_1687 != null ? client.field_1687.method_75260() : 0L;
        gameRendererAccessor.ralrilio$getGlobalSettings().method_71116(
                framebufferWidth,
                framebufferHeight,
                glintStrength,
                worldTime,
                tickCounter,
                menuBackgroundBlurriness,
                camera,
                rgssFiltering
        );
    }

    /**
     * Logs, for the given stage, the camera positions seen by the pose, the camera and both render
     * states. Both stages of one preview share one timestamp, so the after-render line appears
     * only if at least 250 ms have passed since the before-render line.
     */
    public static void debugPreviewHook(String stage, class_4184 camera) {
        if (!PREVIEW_DIAGNOSTICS || !renderingPreviewPass) {
            return;
        }
        long now = System.nanoTime();
        if ((now - lastPreviewDiagnosticLogNanos) < PREVIEW_DIAGNOSTIC_INTERVAL_NANOS) {
            return;
        }
        lastPreviewDiagnosticLogNanos = now;

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        class_243 posePos = previewPassPose != null ? previewPassPose.position() : null;
        class_243 cameraPos = camera != null ? camera.method_71156() : null;
        class_243 gameRenderStatePos = null;
        class_243 worldRenderStatePos = null;
        String worldRendererLastCamera = "n/a";
        String worldRendererChunk = "n/a";
        if (client.field_1773 instanceof GameRendererAccessor gameRendererAccessor) {
            gameRenderStatePos = readCameraRenderStatePos(gameRendererAccessor.ralrilio$getWorldRenderState());
        }
        if (client.field_1769 instanceof WorldRendererAccessor worldRendererAccessor) {
            worldRenderStatePos = readCameraRenderStatePos(worldRendererAccessor.ralrilio$getWorldRenderState());
            worldRendererLastCamera = String.format(
                    "(%.3f, %.3f, %.3f)",
                    worldRendererAccessor.ralrilio$getLastCameraX(),
                    worldRendererAccessor.ralrilio$getLastCameraY(),
                    worldRendererAccessor.ralrilio$getLastCameraZ()
            );
            worldRendererChunk = String.format(
                    "(%d, %d, %d)",
                    worldRendererAccessor.ralrilio$getCameraChunkX(),
                    worldRendererAccessor.ralrilio$getCameraChunkY(),
                    worldRendererAccessor.ralrilio$getCameraChunkZ()
            );
        }

        RalriLioMod.LOGGER.info(
                "PREVIEW_DIAG stage={} pose={} camera={} grState={} wrState={} wrLast={} wrChunk={}",
                stage,
                formatVec(posePos),
                formatVec(cameraPos),
                formatVec(gameRenderStatePos),
                formatVec(worldRenderStatePos),
                worldRendererLastCamera,
                worldRendererChunk
        );
    }

    /**
     * Terrain inputs have their own timestamp, so they log independently of debugPreviewHook.
     */
    public static void debugPreviewTerrainInputs(String stage, double terrainX, double terrainY, double terrainZ) {
        if (!PREVIEW_DIAGNOSTICS || !renderingPreviewPass) {
            return;
        }
        long now = System.nanoTime();
        if ((now - lastPreviewTerrainDiagnosticLogNanos) < PREVIEW_DIAGNOSTIC_INTERVAL_NANOS) {
            return;
        }
        lastPreviewTerrainDiagnosticLogNanos = now;
        class_243 posePos = previewPassPose != null ? previewPassPose.position() : null;
        RalriLioMod.LOGGER.info(
                "PREVIEW_TERRAIN stage={} pose={} terrainXYZ=({},{},{})",
                stage,
                formatVec(posePos),
                String.format("%.3f", terrainX),
                String.format("%.3f", terrainY),
                String.format("%.3f", terrainZ)
        );
    }

    /**
     * Enter-camera toggle. Leaving commits pending history and clears the viewed id; if an editor
     * return is pending, it reopens the editor on the camera tab instead of showing a message.
     * Entering needs a selected id that still resolves to a camera. The control handler is seeded
     * from that camera before the status message is shown.
     */
    private static void toggleCameraView(class_310 client) {
        if (CameraManager.isViewingCamera()) {
            CameraControlHandler.commitPendingHistory();
            CameraManager.setViewedCameraId(null);
            if (CameraManager.isPendingEditorReturn()) {
                UUID npcId = CameraManager.getEditorReturnNpcId();
                CameraManager.clearPendingEditorReturn();
                reopenEditorOnCameraTab(client, npcId);
                return;
            }
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("NPC Studio Exited camera view"), true);
            }
            return;
        }

        UUID selectedId = CameraManager.getSelectedCameraId();
        if (selectedId == null) {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("NPC Studio No camera selected"), true);
            }
            return;
        }
        CameraState cam = CameraManager.findCameraByUuid(selectedId);
        if (cam == null) {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("NPC Studio Selected camera not found"), true);
            }
            return;
        }

        CameraManager.setViewedCameraId(selectedId);
        CameraControlHandler.initFromCamera(cam);
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("NPC Studio Viewing " + CameraManager.getCameraDisplayLabel(cam.uuid())), true);
        }
    }

    private static void reopenEditorOnCameraTab(class_310 client, UUID npcId) {
        // Set before the screen is created, so the new screen can pick it up.
        RalriLioEditorScreen.setNextInitialCategoryByIndex(RalriLioEditorScreen.CAMERA_CATEGORY_INDEX);
        client.method_1507(new RalriLioEditorScreen(npcId));
    }

    /**
     * Edge-triggered delete shortcut with confirmation. The first press arms the viewed camera for
     * 2000 ms, and a second press on the same camera within that window deletes it. For example, a
     * press at t=1000 ms sets the deadline to 3000; a press at 2500 deletes, while one at 3100
     * only re-arms. A press while a different camera is viewed re-arms for that camera.
     */
    private static void handleCameraDeleteKey(class_310 client) {
        long window = client.method_22683().method_4490();
        boolean down = RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraDelete);
        if (down && !deleteKeyWasDown) {
            CameraState cam = CameraManager.getViewedCamera();
            if (cam != null) {
                UUID camId = cam.uuid();
                long now = System.currentTimeMillis();
                boolean confirmed = camId.equals(deleteConfirmCamId) && now <= deleteConfirmExpiresAtMillis;
                if (confirmed) {
                    // Pending history is committed and the label is read while the camera still
                    // exists. Then the ids are cleared, the local copy and its guide config are
                    // removed, and DeleteCameraPayload is sent.
                    CameraControlHandler.commitPendingHistory();
                    String cameraLabel = CameraManager.getCameraDisplayLabel(camId);
                    deleteConfirmCamId = null;
                    deleteConfirmExpiresAtMillis = 0L;
                    CameraManager.setViewedCameraId(null);
                    CameraManager.setSelectedCameraId(null);
                    CameraManager.deleteCameraLocally(camId);
                    CameraGuideConfig.remove(camId);
                    ClientPlayNetworking.send(new DeleteCameraPayload(camId));
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470("NPC Studio Deleting " + cameraLabel), true);
                    }
                } else {
                    deleteConfirmCamId = camId;
                    deleteConfirmExpiresAtMillis = now + DELETE_CONFIRM_WINDOW_MS;
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470("NPC Studio Delete " + CameraManager.getCameraDisplayLabel(camId) + "? " + deleteConfirmHint()), true);
                    }
                }
            }
        }
        deleteKeyWasDown = down;
    }

    /**
     * Names the bound delete key when it has a label, otherwise uses a generic phrase. The "2s"
     * matches DELETE_CONFIRM_WINDOW_MS.
     */
    private static String deleteConfirmHint() {
        String deleteKey = RalriLioKeybinds.localizedBoundName(RalriLioKeybinds.cameraDelete);
        if (deleteKey != null && !deleteKey.isBlank()) {
            return "Press " + deleteKey + " again within 2s";
        }
        return "Press the delete shortcut again within 2s";
    }

    /**
     * Edge-triggered: resets roll once per press of the reset-roll binding.
     */
    private static void handleResetRollKey(class_310 client) {
        long window = client.method_22683().method_4490();
        boolean down = RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraResetRoll);
        if (down && !resetRollKeyWasDown) {
            CameraControlHandler.resetRollFromShortcut();
        }
        resetRollKeyWasDown = down;
    }

    /**
     * Edge-triggered toggle of the viewed camera's guide; it reports the label of the new
     * settings.
     */
    private static void handleGuideToggleKey(class_310 client) {
        long window = client.method_22683().method_4490();
        boolean down = RalriLioKeybinds.isHeld(window, RalriLioKeybinds.cameraGuideToggle);
        if (down && !guideToggleKeyWasDown) {
            UUID viewedId = CameraManager.getViewedCameraId();
            if (viewedId != null) {
                CameraGuideSettings settings = CameraGuideConfig.toggleEnabled(viewedId);
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470("NPC Studio Camera guide: " + settings.label()), true);
                }
            }
        }
        guideToggleKeyWasDown = down;
    }

    /**
     * Number shortcuts 1–9 view cameras by order: binding i selects the camera at position i after
     * sorting by CameraState.order. Only the first min(9, count) bindings are polled, so with
     * three cameras keys 4–9 are ignored. Pressing the key of the camera already viewed does
     * nothing.
     */
    private static void handleCameraNumberKeys(class_310 client) {
        long window = client.method_22683().method_4490();
        List<CameraState> cameras = CameraManager.getAllCameras();
        if (cameras.isEmpty()) {
            return;
        }
        cameras.sort(Comparator.comparingInt(CameraState::order));

        for (int i = 0; i < Math.min(9, cameras.size()); i++) {
            class_304 binding = RalriLioKeybinds.cameraSelect(i);
            boolean down = RalriLioKeybinds.isHeld(window, binding);
            if (down && !numberKeyWasDown[i]) {
                CameraState cam = cameras.get(i);
                UUID camId = cam.uuid();
                if (!camId.equals(CameraManager.getViewedCameraId())) {
                    CameraControlHandler.commitPendingHistory();
                    CameraManager.setSelectedCameraId(camId);
                    CameraManager.setViewedCameraId(camId);
                    CameraControlHandler.initFromCamera(cam);
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470("NPC Studio Viewing Camera " + (i + 1)), true);
                    }
                }
            }
            numberKeyWasDown[i] = down;
        }
    }

    /**
     * Builds the render pose from the camera's normalized values and the given aspect.
     */
    private static SavedPose poseFromCamera(CameraState camera, float aspectRatio) {
        CameraState safe = camera.normalized();
        return new SavedPose(
                new class_243(safe.x(), safe.y(), safe.z()),
                safe.yaw(),
                safe.pitch(),
                safe.roll(),
                safe.fov(),
                aspectRatio
        );
    }

    /**
     * Window framebuffer aspect, at least 0.01, or 16:9 without a window. For example, 2560×1440
     * gives 1.78.
     */
    private static float computeCurrentAspect(class_310 client) {
        if (client == null || client.method_22683() == null) {
            return 16.0F / 9.0F;
        }
        int fbW = Math.max(1, client.method_22683().method_4489());
        int fbH = Math.max(1, client.method_22683().method_4506());
        return Math.max(0.01F, (float) fbW / fbH);
    }

    /**
     * Works out where the preview goes this frame. The size comes from the desired width, or the
     * default, fitted into the container bounds. A drag returns its clamped free rect and a resize
     * returns the anchored rect directly; otherwise the rect eases toward its anchored target.
     */
    private static Rect resolvePreviewRect(class_332 context, class_310 client, float aspectRatio) {
        Rect bounds = currentPreviewContainerBounds(client, context.method_51421(), context.method_51443());
        if (bounds == null || bounds.width() <= 0 || bounds.height() <= 0) {
            return null;
        }
        float aspect = safeAspect(aspectRatio);
        PreviewSize size = resolvePreviewSize(
                previewDesiredWidth > 0 ? previewDesiredWidth : defaultPreviewWidth(bounds, aspect),
                aspect,
                bounds
        );

        if (previewDragging && dragPreviewRect != null) {
            dragPreviewRect = clampPreviewRect(dragPreviewRect, bounds, aspectFromRect(dragPreviewRect));
            setAnimatedPreviewRect(dragPreviewRect);
            return dragPreviewRect;
        }

        Rect targetRect = rectForAnchor(previewAnchor, bounds, size.width(), size.height());
        if (previewResizing) {
            setAnimatedPreviewRect(targetRect);
            return targetRect;
        }
        return animatePreviewRect(targetRect);
    }

    /**
     * Same pose with a replaced, sanitised aspect ratio; null in gives null out.
     */
    private static SavedPose withAspectRatio(SavedPose pose, float aspectRatio) {
        if (pose == null) {
            return null;
        }
        return new SavedPose(
                pose.position(),
                pose.yawDeg(),
                pose.pitchDeg(),
                pose.rollDeg(),
                pose.fovDeg(),
                safeAspect(aspectRatio)
        );
    }

    /**
     * Renders the world from pose into previewFramebuffer. Everything the world render may change
     * is captured first and restored in finally blocks. Inner state (camera context, GL,
     * RenderSystem) is restored right after the render. Outer state (flags, pose, crosshair
     * fields, camera object, global and render state, DH, Axiom) is restored at the end.
     * Exceptions are logged and swallowed so the HUD frame carries on.
     */
    private static void renderLivePreview(class_310 client, Rect rect, SavedPose pose) {
        // Refuses to nest: a call during a preview pass returns at once.
        if (renderingPreviewPass
                || client == null
                || pose == null
                || rect == null) {
            return;
        }

        class_1297 cameraEntity = client.method_1560();
        if (client.field_1687 == null || client.field_1773 == null || cameraEntity == null) {
            return;
        }

        // The offscreen buffer matches the full window framebuffer, not the preview rect, so the
        // image is drawn downscaled into the rect.
        int framebufferWidth = Math.max(1, client.method_22683().method_4489());
        int framebufferHeight = Math.max(1, client.method_22683().method_4506());
        if (framebufferWidth <= 0 || framebufferHeight <= 0) {
            return;
        }
        if (!ensurePreviewFramebuffer(framebufferWidth, framebufferHeight)) {
            return;
        }

        // These captures run before the pass flags are set, so they hold the main frame's state.
        class_4184 cameraRef = client.field_1773.method_19418();
        CameraObjectSnapshot previousCameraObjectState = captureCameraObjectState(cameraRef);
        class_243 preCameraPos = cameraRef != null ? cameraRef.method_71156() : null;
        float preCameraYaw = cameraRef != null ? cameraRef.method_19330() : 0.0F;
        float preCameraPitch = cameraRef != null ? cameraRef.method_19329() : 0.0F;
        class_239 previousCrosshairTarget = client.field_1765;
        class_1297 previousTargetedEntity = client.field_1692;
        SavedPose previousPreviewPose = previewPassPose;
        float prevProjectionAspect = projectionAspectOverride;
        class_757 renderer = client.field_1773;
        class_9779 tickCounter = client.method_61966();
        PreviewRenderStateSnapshot previousRenderState = capturePreviewRenderState(client, renderer, cameraRef);
        DistantHorizonsRenderStateSnapshot previousDistantHorizonsState = captureDistantHorizonsRenderState();
        AxiomCompat.EditorRenderState previousAxiomRenderState = AxiomCompat.captureEditorRenderState();
        try {
            // These three values are what the hook methods read during the pass; the outer finally
            // block restores them.
            renderingPreviewPass = true;
            previewPassPose = pose;
            projectionAspectOverride = pose.aspectRatio();

            renderer.method_76295(tickCounter);

            // The camera is fetched again after method_76295 and given the preview pose. Render
            // state and global settings are then synced to it before the buffer is cleared and the
            // world rendered.
            class_4184 previewCamera = renderer.method_19418();
            applyPreviewCameraOverride(previewCamera);
            syncPreviewRenderState(client, renderer, previewCamera);
            syncPreviewGlobalSettings(client, renderer, previewCamera, tickCounter);
            debugPreviewHook("preview_before_renderWorld", previewCamera);
            // Cleared each frame, so no earlier preview image shows through.
            clearFramebuffer(previewFramebuffer);
            PreviewRenderSystemState previousRenderSystemState = capturePreviewRenderSystemState();
            PreviewGlState previousGlState = capturePreviewGlState();
            PreviewCameraContext previousCameraContext = capturePreviewCameraContext(previewCamera);
            try {
                if (PREVIEW_DEBUG_DISABLE_SCISSOR) {
                    GL11.glDisable(GL11.GL_SCISSOR_TEST);
                }
                renderer.method_3188(tickCounter);
                client.field_1769.method_3254();
            } finally {
                // Restored in reverse order of capture, right after the render and before the
                // debug hook and the outer restore.
                restorePreviewCameraContext(previewCamera, previousCameraContext);
                restorePreviewGlState(previousGlState);
                restorePreviewRenderSystemState(previousRenderSystemState);
            }
            debugPreviewHook("preview_after_renderWorld", previewCamera);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Camera preview render failed", ex);
        } finally {
            // Outer restore order: the pass flags come first, so the hooks stop answering for the
            // preview. Then the DH depth is zeroed, so an unmatched begin cannot leak into the
            // next frame, and then the crosshair fields and the camera are restored.
            projectionAspectOverride = prevProjectionAspect;
            previewPassPose = previousPreviewPose;
            renderingPreviewPass = false;
            renderingDistantHorizonsPreviewPass = false;
            distantHorizonsPreviewPassDepth = 0;
            client.field_1765 = previousCrosshairTarget;
            client.field_1692 = previousTargetedEntity;

            // Position and yaw/pitch are written back through the accessor before
            // restoreCameraObjectState writes the full snapshot.
            if (cameraRef instanceof CameraAccessor restoreAcc && preCameraPos != null) {
                restoreAcc.ralrilio$setPos(preCameraPos.field_1352, preCameraPos.field_1351, preCameraPos.field_1350);
                restoreAcc.ralrilio$setRotation(preCameraYaw, preCameraPitch);
            }
            restoreCameraObjectState(cameraRef, previousCameraObjectState);
            restorePreviewGlobalSettings(client, renderer, cameraRef, tickCounter);
            restorePreviewRenderState(client, renderer, previousRenderState);
            restoreDistantHorizonsRenderState(previousDistantHorizonsState);
            AxiomCompat.restoreEditorRenderState(previousAxiomRenderState);
            // Runs after every preview, whether or not it succeeded.
            scheduleCloudCacheRebuild(client);
        }
    }

    /**
     * Draws the whole preview texture into rect with linear sampling, which smooths the downscale
     * from window resolution. It skips when the framebuffer or its colour texture view is missing.
     */
    private static void drawPreviewTexture(class_332 context, Rect rect) {
        if (context == null || rect == null || previewFramebuffer == null) {
            return;
        }
        if (!(context instanceof DrawContextAccessor accessor)) {
            return;
        }
        if (previewFramebuffer.method_71639() == null) {
            return;
        }
        accessor.ralrilio$drawTexturedQuad(
                class_10799.field_56887,
                previewFramebuffer.method_71639(),
                RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR),
                rect.x(),
                rect.y(),
                rect.x() + rect.width(),
                rect.y() + rect.height(),
                0.0F,
                1.0F,
                1.0F,
                0.0F,
                -1
        );
    }

    /**
     * Makes sure previewFramebuffer exists at width×height. It rejects non-positive sizes and
     * sizes over MAX_FRAMEBUFFER_DIMENSION. Otherwise it creates the buffer on first use, or
     * resizes it only when the size differs, so a steady window never reallocates.
     */
    private static boolean ensurePreviewFramebuffer(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        if (width > MAX_FRAMEBUFFER_DIMENSION || height > MAX_FRAMEBUFFER_DIMENSION) {
            logUnsupportedPreviewFramebufferSize(width, height);
            return false;
        }
        lastUnsupportedPreviewFramebufferWidth = -1;
        lastUnsupportedPreviewFramebufferHeight = -1;
        if (previewFramebuffer == null) {
            previewFramebuffer = new class_6367("ralrilio_camera_preview", width, height, true);
            return true;
        }
        if (previewFramebuffer.field_1482 != width || previewFramebuffer.field_1481 != height) {
            previewFramebuffer.method_1234(width, height);
        }
        return true;
    }

    /**
     * Warns once per distinct oversize size: repeating 20000×1080 logs once, and switching to
     * 20000×1200 logs again.
     */
    private static void logUnsupportedPreviewFramebufferSize(int width, int height) {
        if (width == lastUnsupportedPreviewFramebufferWidth && height == lastUnsupportedPreviewFramebufferHeight) {
            return;
        }
        lastUnsupportedPreviewFramebufferWidth = width;
        lastUnsupportedPreviewFramebufferHeight = height;
        RalriLioMod.LOGGER.warn(
                "Skipping NPC Studio camera preview for {}x{} framebuffer; Minecraft supports at most {}x{}",
                width,
                height,
                MAX_FRAMEBUFFER_DIMENSION,
                MAX_FRAMEBUFFER_DIMENSION
        );
    }

    /**
     * Clears colour to opaque black (magenta in debug) and depth to 1.0, the far value for a
     * standard less-than depth test. Without a depth texture, only colour is cleared.
     */
    private static void clearFramebuffer(class_276 framebuffer) {
        if (framebuffer == null) {
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        GpuTexture color = framebuffer.method_30277();
        GpuTexture depth = framebuffer.method_30278();
        if (color == null) {
            return;
        }
        int clearColor = PREVIEW_DEBUG_MAGENTA_CLEAR ? 0xFFFF00FF : 0xFF000000;
        if (depth != null) {
            encoder.clearColorAndDepthTextures(color, clearColor, depth, 1.0D);
        } else {
            encoder.clearColorTexture(color, clearColor);
        }
    }

    /**
     * Captures RenderSystem's projection, fog, lights, output overrides and model-view matrix. The
     * model-view matrix is copied because its stack is changed in place. If reading it throws, the
     * restore leaves the stack alone.
     */
    private static PreviewRenderSystemState capturePreviewRenderSystemState() {
        Matrix4f modelViewMatrix = null;
        try {
            modelViewMatrix = new Matrix4f(RenderSystem.getModelViewMatrix());
        } catch (Throwable ignored) {
            // Leave modelViewMatrix null; restore then skips the model-view stack.
        }
        return new PreviewRenderSystemState(
                RenderSystem.getProjectionMatrixBuffer(),
                RenderSystem.getProjectionType(),
                RenderSystem.getShaderFog(),
                RenderSystem.getShaderLights(),
                RenderSystem.outputColorTextureOverride,
                RenderSystem.outputDepthTextureOverride,
                modelViewMatrix
        );
    }

    /**
     * Writes each captured value back. The model-view stack is cleared and then set to the saved
     * matrix.
     */
    private static void restorePreviewRenderSystemState(PreviewRenderSystemState state) {
        if (state == null) {
            return;
        }
        RenderSystem.setProjectionMatrix(state.projectionMatrixBuffer(), state.projectionType());
        RenderSystem.setShaderFog(state.shaderFog());
        RenderSystem.setShaderLights(state.shaderLights());
        RenderSystem.outputColorTextureOverride = state.outputColorTextureOverride();
        RenderSystem.outputDepthTextureOverride = state.outputDepthTextureOverride();
        if (state.modelViewMatrix() != null) {
            Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
            modelViewStack.clear();
            modelViewStack.set(state.modelViewMatrix());
        }
    }

    /**
     * Reads raw GL state: the viewport, framebuffer bindings, active texture and its 2D binding,
     * program, scissor, blend, depth, culling, polygon offset and polygon mode. One IntBuffer is
     * cleared and reused between the vector queries.
     */
    private static PreviewGlState capturePreviewGlState() {
        IntBuffer values = BufferUtils.createIntBuffer(4);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, values);
        int viewportX = values.get(0);
        int viewportY = values.get(1);
        int viewportW = values.get(2);
        int viewportH = values.get(3);

        int drawFramebufferBinding = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebufferBinding = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int texture2dBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int currentProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);

        values.clear();
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, values);
        int scissorX = values.get(0);
        int scissorY = values.get(1);
        int scissorW = values.get(2);
        int scissorH = values.get(3);
        boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

        boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        int blendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int blendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);

        boolean depthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        boolean depthMask = GL11.glGetInteger(GL11.GL_DEPTH_WRITEMASK) != 0;
        boolean cullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean polygonOffsetEnabled = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
        float polygonOffsetFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
        float polygonOffsetUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);

        values.clear();
        GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, values);
        int polygonModeFront = values.get(0);
        int polygonModeBack = values.get(1);

        return new PreviewGlState(
                viewportX,
                viewportY,
                viewportW,
                viewportH,
                drawFramebufferBinding,
                readFramebufferBinding,
                activeTexture,
                texture2dBinding,
                currentProgram,
                scissorEnabled,
                scissorX,
                scissorY,
                scissorW,
                scissorH,
                blendEnabled,
                blendSrcRgb,
                blendDstRgb,
                blendSrcAlpha,
                blendDstAlpha,
                depthEnabled,
                depthFunc,
                depthMask,
                cullEnabled,
                polygonOffsetEnabled,
                polygonOffsetFactor,
                polygonOffsetUnits,
                polygonModeFront,
                polygonModeBack
        );
    }

    /**
     * Writes the captured GL state back. Framebuffer, program and texture bindings are set last,
     * after the capability and function settings.
     */
    private static void restorePreviewGlState(PreviewGlState state) {
        if (state == null) {
            return;
        }

        GL11.glViewport(state.viewportX(), state.viewportY(), state.viewportWidth(), state.viewportHeight());
        if (state.scissorEnabled()) {
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(state.scissorX(), state.scissorY(), state.scissorWidth(), state.scissorHeight());
        } else {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

        if (state.blendEnabled()) {
            GL11.glEnable(GL11.GL_BLEND);
        } else {
            GL11.glDisable(GL11.GL_BLEND);
        }
        GL14.glBlendFuncSeparate(
                state.blendSrcRgb(),
                state.blendDstRgb(),
                state.blendSrcAlpha(),
                state.blendDstAlpha()
        );

        if (state.depthEnabled()) {
            GL11.glEnable(GL11.GL_DEPTH_TEST);
        } else {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
        }
        GL11.glDepthFunc(state.depthFunc());
        GL11.glDepthMask(state.depthMask());
        if (state.cullEnabled()) {
            GL11.glEnable(GL11.GL_CULL_FACE);
        } else {
            GL11.glDisable(GL11.GL_CULL_FACE);
        }
        if (state.polygonOffsetEnabled()) {
            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        } else {
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
        }
        GL11.glPolygonOffset(state.polygonOffsetFactor(), state.polygonOffsetUnits());
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, normalizePolygonMode(state.polygonModeFront()));

        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, state.drawFramebufferBinding());
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, state.readFramebufferBinding());
        GL20.glUseProgram(state.currentProgram());
        GL13.glActiveTexture(state.activeTexture());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, state.texture2dBinding());
    }

    /**
     * Any polygon mode other than point, line or fill, such as 0 from a failed query, restores as
     * fill.
     */
    private static int normalizePolygonMode(int mode) {
        if (mode == GL11.GL_POINT || mode == GL11.GL_LINE || mode == GL11.GL_FILL) {
            return mode;
        }
        return GL11.GL_FILL;
    }

    private static void scheduleCloudCacheRebuild(class_310 client) {
        if (client == null || client.field_1769 == null) {
            return;
        }
        // Have the cloud renderer rebuild its cache after the preview pass.
        client.field_1769.method_62196().method_62166();
    }

    /**
     * Saves the camera's third-person flag and focused entity. Returns null when the camera has no
     * accessor, which makes the restore skip.
     */
    private static PreviewCameraContext capturePreviewCameraContext(class_4184 camera) {
        if (camera instanceof CameraAccessor accessor) {
            return new PreviewCameraContext(
                    accessor.ralrilio$isThirdPerson(),
                    accessor.ralrilio$getFocusedEntity()
            );
        }
        return null;
    }

    private static void forcePreviewThirdPersonPlayerContext(class_310 client, class_4184 camera) {
        if (client == null || !(camera instanceof CameraAccessor accessor)) {
            return;
        }
        // Render in third person, focused on the player if present, else on the camera entity.
        accessor.ralrilio$setThirdPerson(true);
        class_1297 focusedEntity = client.field_1724 != null ? client.field_1724 : client.method_1560();
        if (focusedEntity != null) {
            accessor.ralrilio$setFocusedEntity(focusedEntity);
        }
    }

    private static void restorePreviewCameraContext(class_4184 camera, PreviewCameraContext context) {
        if (context == null || !(camera instanceof CameraAccessor accessor)) {
            return;
        }
        accessor.ralrilio$setThirdPerson(context.thirdPerson());
        accessor.ralrilio$setFocusedEntity(context.focusedEntity());
    }

    /**
     * Full copy of the camera object's fields. The quaternion and plane vectors are copied into
     * new objects because the camera keeps changing the same instances; applyCameraRoll, for
     * example, rotates them in place.
     */
    private static CameraObjectSnapshot captureCameraObjectState(class_4184 camera) {
        if (camera == null || !(camera instanceof CameraAccessor accessor)) {
            return null;
        }
        return new CameraObjectSnapshot(
                accessor.ralrilio$isReady(),
                accessor.ralrilio$getArea(),
                accessor.ralrilio$getFocusedEntity(),
                camera.method_71156(),
                camera.method_19330(),
                camera.method_19329(),
                new Quaternionf(accessor.ralrilio$getRotationQuaternion()),
                new Vector3f(accessor.ralrilio$getHorizontalPlane()),
                new Vector3f(accessor.ralrilio$getVerticalPlane()),
                new Vector3f(accessor.ralrilio$getDiagonalPlane()),
                accessor.ralrilio$isThirdPerson(),
                accessor.ralrilio$getCameraY(),
                accessor.ralrilio$getLastCameraY(),
                accessor.ralrilio$getLastTickProgress()
        );
    }

    /**
     * Writes the snapshot back. The quaternion and plane vectors are set into the camera's
     * existing objects rather than replaced, so other holders of those references see the restored
     * values.
     */
    private static void restoreCameraObjectState(class_4184 camera, CameraObjectSnapshot snapshot) {
        if (camera == null || snapshot == null || !(camera instanceof CameraAccessor accessor)) {
            return;
        }
        class_243 pos = snapshot.pos();
        if (pos != null) {
            accessor.ralrilio$setPos(pos.field_1352, pos.field_1351, pos.field_1350);
        }
        accessor.ralrilio$setYaw(snapshot.yaw());
        accessor.ralrilio$setPitch(snapshot.pitch());
        if (accessor.ralrilio$getRotationQuaternion() != null && snapshot.rotation() != null) {
            accessor.ralrilio$getRotationQuaternion().set(snapshot.rotation());
        }
        if (accessor.ralrilio$getHorizontalPlane() != null && snapshot.horizontalPlane() != null) {
            accessor.ralrilio$getHorizontalPlane().set(snapshot.horizontalPlane());
        }
        if (accessor.ralrilio$getVerticalPlane() != null && snapshot.verticalPlane() != null) {
            accessor.ralrilio$getVerticalPlane().set(snapshot.verticalPlane());
        }
        if (accessor.ralrilio$getDiagonalPlane() != null && snapshot.diagonalPlane() != null) {
            accessor.ralrilio$getDiagonalPlane().set(snapshot.diagonalPlane());
        }
        accessor.ralrilio$setReady(snapshot.ready());
        accessor.ralrilio$setArea(snapshot.area());
        accessor.ralrilio$setFocusedEntity(snapshot.focusedEntity());
        accessor.ralrilio$setThirdPerson(snapshot.thirdPerson());
        accessor.ralrilio$setCameraY(snapshot.cameraY());
        accessor.ralrilio$setLastCameraY(snapshot.lastCameraY());
        accessor.ralrilio$setLastTickProgress(snapshot.lastTickProgress());
    }

    /**
     * Captures Distant Horizons render state and client API fields by reflection. Returns null
     * when DH is absent, reflection failed, RENDER_STATE is null or any read throws. When INSTANCE
     * is null, the client API fields fall back to null, 0 or false.
     */
    private static DistantHorizonsRenderStateSnapshot captureDistantHorizonsRenderState() {
        if (!initDistantHorizonsReflection()) {
            return null;
        }
        try {
            Object renderState = distantHorizonsRenderStateField.get(null);
            Object clientApi = distantHorizonsInstanceField.get(null);
            if (renderState == null) {
                return null;
            }
            Object rollingAverage = clientApi != null
                    ? distantHorizonsCameraSpeedRollingAverageField.get(clientApi)
                    : null;
            return new DistantHorizonsRenderStateSnapshot(
                    renderState,
                    distantHorizonsModelViewField.get(renderState),
                    distantHorizonsProjectionField.get(renderState),
                    distantHorizonsPartialTickField.getFloat(renderState),
                    distantHorizonsClientLevelField.get(renderState),
                    distantHorizonsVanillaFogField.getBoolean(renderState),
                    clientApi,
                    clientApi != null ? distantHorizonsLastRenderParamValidationMessageField.get(clientApi) : null,
                    rollingAverage,
                    captureDistantHorizonsRollingAverage(rollingAverage),
                    clientApi != null ? distantHorizonsLastCameraPosForSpeedCheckField.get(clientApi) : null,
                    clientApi != null ? distantHorizonsMsSinceLastSpeedCheckField.getLong(clientApi) : 0L,
                    distantHorizonsFirstRenderTimeMsField.getLong(null),
                    clientApi != null && distantHorizonsIrisShadersEnabledLastFrameField.getBoolean(clientApi),
                    captureDistantHorizonsRenderBufferState()
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Writes the DH snapshot back into the same render state and client API objects it came from;
     * errors are swallowed.
     */
    private static void restoreDistantHorizonsRenderState(DistantHorizonsRenderStateSnapshot snapshot) {
        if (snapshot == null || !initDistantHorizonsReflection()) {
            return;
        }
        try {
            Object renderState = snapshot.renderState();
            distantHorizonsModelViewField.set(renderState, snapshot.modelViewMatrix());
            distantHorizonsProjectionField.set(renderState, snapshot.projectionMatrix());
            distantHorizonsPartialTickField.setFloat(renderState, snapshot.partialTickTime());
            distantHorizonsClientLevelField.set(renderState, snapshot.clientLevelWrapper());
            distantHorizonsVanillaFogField.setBoolean(renderState, snapshot.vanillaFogEnabled());

            Object clientApi = snapshot.clientApi();
            if (clientApi != null) {
                distantHorizonsLastRenderParamValidationMessageField.set(
                        clientApi,
                        snapshot.lastRenderParamValidationMessage()
                );
                distantHorizonsCameraSpeedRollingAverageField.set(
                        clientApi,
                        snapshot.cameraSpeedRollingAverage()
                );
                // The rolling average object is put back, and its internal array and counters are
                // restored in place.
                restoreDistantHorizonsRollingAverage(
                        snapshot.cameraSpeedRollingAverage(),
                        snapshot.cameraSpeedRollingAverageState()
                );
                distantHorizonsLastCameraPosForSpeedCheckField.set(
                        clientApi,
                        snapshot.lastCameraPosForSpeedCheck()
                );
                distantHorizonsMsSinceLastSpeedCheckField.setLong(
                        clientApi,
                        snapshot.msSinceLastSpeedCheck()
                );
                distantHorizonsIrisShadersEnabledLastFrameField.setBoolean(
                        clientApi,
                        snapshot.irisShadersEnabledLastFrame()
                );
            }

            distantHorizonsFirstRenderTimeMsField.setLong(null, snapshot.firstRenderTimeMs());
            restoreDistantHorizonsRenderBufferState(snapshot.renderBufferState());
        } catch (Throwable ignored) {
            // Best-effort only: DH render-state isolation must not affect normal rendering.
        }
    }

    /**
     * Draws DH LODs into the preview by calling renderLods on the client API. It runs only in the
     * preview pass, with DH enabled and reflection ready. It marks a DH preview pass around the
     * call and restores GL and RenderSystem state afterwards, even when renderLods throws.
     * Failures are logged at debug level, and only when diagnostics are on.
     */
    public static void renderDistantHorizonsPreviewLayer() {
        if (!renderingPreviewPass) {
            return;
        }
        if (PREVIEW_DISABLE_DISTANT_HORIZONS_RENDER || !PREVIEW_ENABLE_DISTANT_HORIZONS_RENDER) {
            return;
        }
        if (!initDistantHorizonsReflection() || distantHorizonsRenderLodsMethod == null) {
            return;
        }
        try {
            Object clientApi = distantHorizonsInstanceField.get(null);
            if (clientApi == null) {
                return;
            }
            PreviewRenderSystemState previousRenderSystemState = capturePreviewRenderSystemState();
            PreviewGlState previousGlState = capturePreviewGlState();
            // Incremented directly rather than through beginDistantHorizonsPreviewTerrainRender,
            // whose checks already passed above; the finally block makes the matching end call.
            distantHorizonsPreviewPassDepth++;
            renderingDistantHorizonsPreviewPass = true;
            try {
                distantHorizonsRenderLodsMethod.invoke(clientApi);
            } finally {
                endDistantHorizonsPreviewTerrainRender();
                restorePreviewGlState(previousGlState);
                restorePreviewRenderSystemState(previousRenderSystemState);
            }
        } catch (Throwable ex) {
            if (PREVIEW_DIAGNOSTICS) {
                RalriLioMod.LOGGER.debug("Distant Horizons preview render failed.", ex);
            }
        }
    }

    /**
     * Looks up all DH classes, fields and methods once. The initialized flag is set before trying,
     * so a failure is never retried. On failure distantHorizonsRenderStateField is nulled, and its
     * non-null value is the success signal for later calls. Public members use getField/getMethod;
     * private ones use privateField.
     */
    private static boolean initDistantHorizonsReflection() {
        if (!isDistantHorizonsLoaded()) {
            return false;
        }
        if (distantHorizonsReflectionInitialized) {
            return distantHorizonsRenderStateField != null;
        }
        distantHorizonsReflectionInitialized = true;
        try {
            // Classes are loaded through the thread context class loader with initialize=false, so
            // looking them up does not run their static initializers.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> clientApiClass = Class.forName("com.seibel.distanthorizons.core.api.internal.ClientApi", false, loader);
            Class<?> renderStateClass = Class.forName("com.seibel.distanthorizons.core.api.internal.rendering.DhRenderState", false, loader);
            Class<?> rollingAverageClass = Class.forName("com.seibel.distanthorizons.core.util.objects.RollingAverage", false, loader);
            Class<?> sharedApiClass = Class.forName("com.seibel.distanthorizons.core.api.internal.SharedApi", false, loader);
            Class<?> dhWorldClass = Class.forName("com.seibel.distanthorizons.core.world.IDhWorld", false, loader);
            Class<?> dhLevelClass = Class.forName("com.seibel.distanthorizons.core.level.IDhLevel", false, loader);
            Class<?> renderBufferHandlerClass = Class.forName("com.seibel.distanthorizons.core.render.RenderBufferHandler", false, loader);
            Class<?> sortedArraySetClass = Class.forName("com.seibel.distanthorizons.core.util.objects.SortedArraySet", false, loader);
            distantHorizonsRenderStateField = clientApiClass.getField("RENDER_STATE");
            distantHorizonsModelViewField = renderStateClass.getField("mcModelViewMatrix");
            distantHorizonsProjectionField = renderStateClass.getField("mcProjectionMatrix");
            distantHorizonsPartialTickField = renderStateClass.getField("partialTickTime");
            distantHorizonsClientLevelField = renderStateClass.getField("clientLevelWrapper");
            distantHorizonsVanillaFogField = renderStateClass.getField("vanillaFogEnabled");
            distantHorizonsInstanceField = clientApiClass.getField("INSTANCE");
            distantHorizonsLastRenderParamValidationMessageField =
                    clientApiClass.getField("lastRenderParamValidationMessage");
            distantHorizonsCameraSpeedRollingAverageField =
                    clientApiClass.getField("cameraSpeedRollingAverage");
            distantHorizonsLastCameraPosForSpeedCheckField =
                    privateField(clientApiClass, "lastCameraPosForSpeedCheck");
            distantHorizonsMsSinceLastSpeedCheckField =
                    privateField(clientApiClass, "msSinceLastSpeedCheck");
            distantHorizonsFirstRenderTimeMsField = clientApiClass.getField("firstRenderTimeMs");
            distantHorizonsIrisShadersEnabledLastFrameField =
                    privateField(clientApiClass, "irisShadersEnabledLastFrame");
            distantHorizonsRollingValuesField = privateField(rollingAverageClass, "values");
            distantHorizonsRollingCurrentSizeField = privateField(rollingAverageClass, "currentSize");
            distantHorizonsRollingIndexField = privateField(rollingAverageClass, "index");
            distantHorizonsRollingSumField = privateField(rollingAverageClass, "sum");
            distantHorizonsRollingLifetimeCountField =
                    privateField(rollingAverageClass, "lifetimeCount");
            distantHorizonsTryGetDhClientWorldMethod = sharedApiClass.getMethod("tryGetDhClientWorld");
            distantHorizonsGetAllLoadedLevelsMethod = dhWorldClass.getMethod("getAllLoadedLevels");
            distantHorizonsGetRenderBufferHandlerMethod = dhLevelClass.getMethod("getRenderBufferHandler");
            distantHorizonsLoadedNearToFarBuffersField =
                    privateField(renderBufferHandlerClass, "loadedNearToFarBuffers");
            distantHorizonsTempProcessNodeListField =
                    privateField(renderBufferHandlerClass, "tempProcessNodeList");
            distantHorizonsVisibleBufferCountField =
                    privateField(renderBufferHandlerClass, "visibleBufferCount");
            distantHorizonsCulledBufferCountField =
                    privateField(renderBufferHandlerClass, "culledBufferCount");
            distantHorizonsShadowVisibleBufferCountField =
                    privateField(renderBufferHandlerClass, "shadowVisibleBufferCount");
            distantHorizonsShadowCulledBufferCountField =
                    privateField(renderBufferHandlerClass, "shadowCulledBufferCount");
            distantHorizonsSortedArraySetListField = privateField(sortedArraySetClass, "list");
            distantHorizonsSortedArraySetSetField = privateField(sortedArraySetClass, "set");
            distantHorizonsRenderLodsMethod = clientApiClass.getMethod("renderLods");
            return true;
        } catch (Throwable ex) {
            if (!distantHorizonsReflectionWarned) {
                distantHorizonsReflectionWarned = true;
                RalriLioMod.LOGGER.debug("Distant Horizons render-state isolation unavailable.", ex);
            }
            distantHorizonsRenderStateField = null;
            return false;
        }
    }

    /**
     * Declared-field lookup with access opened. getDeclaredField sees only fields declared on
     * owner itself, not inherited ones.
     */
    private static Field privateField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Copies the rolling average's array and counters. The array is cloned because the restore
     * copies back into the live array, which the pass may change.
     */
    private static DistantHorizonsRollingAverageSnapshot captureDistantHorizonsRollingAverage(Object rollingAverage) {
        if (rollingAverage == null) {
            return null;
        }
        try {
            double[] values = (double[]) distantHorizonsRollingValuesField.get(rollingAverage);
            return new DistantHorizonsRollingAverageSnapshot(
                    values != null ? values.clone() : null,
                    distantHorizonsRollingCurrentSizeField.getInt(rollingAverage),
                    distantHorizonsRollingIndexField.getInt(rollingAverage),
                    distantHorizonsRollingSumField.getDouble(rollingAverage),
                    distantHorizonsRollingLifetimeCountField.getLong(rollingAverage)
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Restores in place: copies min(live length, saved length) values into the existing array,
     * then sets the counters.
     */
    private static void restoreDistantHorizonsRollingAverage(
            Object rollingAverage,
            DistantHorizonsRollingAverageSnapshot snapshot
    ) {
        if (rollingAverage == null || snapshot == null) {
            return;
        }
        try {
            double[] values = (double[]) distantHorizonsRollingValuesField.get(rollingAverage);
            if (values != null && snapshot.values() != null) {
                System.arraycopy(
                        snapshot.values(),
                        0,
                        values,
                        0,
                        Math.min(values.length, snapshot.values().length)
                );
            }
            distantHorizonsRollingCurrentSizeField.setInt(rollingAverage, snapshot.currentSize());
            distantHorizonsRollingIndexField.setInt(rollingAverage, snapshot.index());
            distantHorizonsRollingSumField.setDouble(rollingAverage, snapshot.sum());
            distantHorizonsRollingLifetimeCountField.setLong(rollingAverage, snapshot.lifetimeCount());
        } catch (Throwable ignored) {
            // Best-effort restore of the DH camera speed rolling average.
        }
    }

    /**
     * Captures the render buffer handler of every loaded DH level. A handler shared by several
     * levels is captured once, because seenHandlers uses HashSet equality. Missing methods, no
     * world, or any failure yield an empty list, which the restore treats as nothing to do.
     */
    private static List<DistantHorizonsRenderBufferSnapshot> captureDistantHorizonsRenderBufferState() {
        if (distantHorizonsTryGetDhClientWorldMethod == null
                || distantHorizonsGetAllLoadedLevelsMethod == null
                || distantHorizonsGetRenderBufferHandlerMethod == null) {
            return List.of();
        }
        try {
            Object dhWorld = distantHorizonsTryGetDhClientWorldMethod.invoke(null);
            if (dhWorld == null) {
                return List.of();
            }
            Object loadedLevels = distantHorizonsGetAllLoadedLevelsMethod.invoke(dhWorld);
            if (!(loadedLevels instanceof Iterable<?> iterable)) {
                return List.of();
            }
            ArrayList<DistantHorizonsRenderBufferSnapshot> snapshots = new ArrayList<>();
            HashSet<Object> seenHandlers = new HashSet<>();
            for (Object level : iterable) {
                if (level == null) {
                    continue;
                }
                Object renderBufferHandler = distantHorizonsGetRenderBufferHandlerMethod.invoke(level);
                if (renderBufferHandler == null || !seenHandlers.add(renderBufferHandler)) {
                    continue;
                }
                DistantHorizonsRenderBufferSnapshot snapshot =
                        captureDistantHorizonsRenderBufferHandler(renderBufferHandler);
                if (snapshot != null) {
                    snapshots.add(snapshot);
                }
            }
            return snapshots;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Keeps references to the live sorted set and temp list, shallow copies of their contents, and
     * the four buffer counters. Returns null if any read fails.
     */
    private static DistantHorizonsRenderBufferSnapshot captureDistantHorizonsRenderBufferHandler(Object renderBufferHandler) {
        try {
            Object loadedNearToFarBuffers = distantHorizonsLoadedNearToFarBuffersField.get(renderBufferHandler);
            ArrayList<Object> loadedListSnapshot = null;
            HashSet<Object> loadedSetSnapshot = null;
            if (loadedNearToFarBuffers != null) {
                Object loadedList = distantHorizonsSortedArraySetListField.get(loadedNearToFarBuffers);
                Object loadedSet = distantHorizonsSortedArraySetSetField.get(loadedNearToFarBuffers);
                if (loadedList instanceof List<?> list) {
                    loadedListSnapshot = new ArrayList<>(list);
                }
                if (loadedSet instanceof Set<?> set) {
                    loadedSetSnapshot = new HashSet<>(set);
                }
            }

            ArrayList<Object> tempProcessNodeListSnapshot = null;
            Object tempProcessNodeList = distantHorizonsTempProcessNodeListField.get(renderBufferHandler);
            if (tempProcessNodeList instanceof List<?> list) {
                tempProcessNodeListSnapshot = new ArrayList<>(list);
            }

            return new DistantHorizonsRenderBufferSnapshot(
                    renderBufferHandler,
                    loadedNearToFarBuffers,
                    loadedListSnapshot,
                    loadedSetSnapshot,
                    tempProcessNodeList,
                    tempProcessNodeListSnapshot,
                    distantHorizonsVisibleBufferCountField.getInt(renderBufferHandler),
                    distantHorizonsCulledBufferCountField.getInt(renderBufferHandler),
                    distantHorizonsShadowVisibleBufferCountField.getInt(renderBufferHandler),
                    distantHorizonsShadowCulledBufferCountField.getInt(renderBufferHandler)
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Each handler is restored on its own, so one failure does not stop the rest.
     */
    private static void restoreDistantHorizonsRenderBufferState(List<DistantHorizonsRenderBufferSnapshot> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) {
            return;
        }
        for (DistantHorizonsRenderBufferSnapshot snapshot : snapshots) {
            restoreDistantHorizonsRenderBufferHandler(snapshot);
        }
    }

    /**
     * Refills the live list and set with the saved elements, then writes the four counters back to
     * the same handler.
     */
    private static void restoreDistantHorizonsRenderBufferHandler(DistantHorizonsRenderBufferSnapshot snapshot) {
        if (snapshot == null || snapshot.renderBufferHandler() == null) {
            return;
        }
        try {
            Object loadedNearToFarBuffers = snapshot.loadedNearToFarBuffers();
            if (loadedNearToFarBuffers != null) {
                restoreMutableList(
                        distantHorizonsSortedArraySetListField.get(loadedNearToFarBuffers),
                        snapshot.loadedNearToFarList()
                );
                restoreMutableSet(
                        distantHorizonsSortedArraySetSetField.get(loadedNearToFarBuffers),
                        snapshot.loadedNearToFarSet()
                );
            }
            restoreMutableList(snapshot.tempProcessNodeList(), snapshot.tempProcessNodeListSnapshot());
            distantHorizonsVisibleBufferCountField.setInt(
                    snapshot.renderBufferHandler(),
                    snapshot.visibleBufferCount()
            );
            distantHorizonsCulledBufferCountField.setInt(
                    snapshot.renderBufferHandler(),
                    snapshot.culledBufferCount()
            );
            distantHorizonsShadowVisibleBufferCountField.setInt(
                    snapshot.renderBufferHandler(),
                    snapshot.shadowVisibleBufferCount()
            );
            distantHorizonsShadowCulledBufferCountField.setInt(
                    snapshot.renderBufferHandler(),
                    snapshot.shadowCulledBufferCount()
            );
        } catch (Throwable ignored) {
            // Best-effort restore keeps DH preview state isolated without touching normal rendering.
        }
    }

    /**
     * Replaces a live list's contents in place: it is cleared, then refilled from the snapshot. A
     * null snapshot leaves it empty, and a target that is not a List is left alone.
     */
    private static void restoreMutableList(Object target, List<Object> snapshot) {
        if (!(target instanceof List<?> targetList)) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<Object> mutableTargetList = (List<Object>) targetList;
        mutableTargetList.clear();
        if (snapshot != null) {
            mutableTargetList.addAll(snapshot);
        }
    }

    /**
     * Set counterpart of restoreMutableList, with the same rules.
     */
    private static void restoreMutableSet(Object target, Set<Object> snapshot) {
        if (!(target instanceof Set<?> targetSet)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Set<Object> mutableTargetSet = (Set<Object>) targetSet;
        mutableTargetSet.clear();
        if (snapshot != null) {
            mutableTargetSet.addAll(snapshot);
        }
    }

    /**
     * Captures the camera render state of both world render states and the world renderer's own
     * camera tracking fields. Parts whose accessors are missing stay null and are skipped on
     * restore.
     */
    private static PreviewRenderStateSnapshot capturePreviewRenderState(
            class_310 client,
            class_757 renderer,
            class_4184 camera
    ) {
        CameraRenderStateSnapshot gameRendererState = null;
        CameraRenderStateSnapshot worldRendererState = null;
        WorldRendererCameraStateSnapshot worldRendererCameraState = null;

        if (renderer instanceof GameRendererAccessor gameRendererAccessor) {
            gameRendererState = captureCameraRenderState(gameRendererAccessor.ralrilio$getWorldRenderState());
        }
        if (client != null && client.field_1769 instanceof WorldRendererAccessor accessor) {
            worldRendererState = captureCameraRenderState(accessor.ralrilio$getWorldRenderState());
            worldRendererCameraState = captureWorldRendererCameraState(accessor, camera);
        }

        return new PreviewRenderStateSnapshot(gameRendererState, worldRendererState, worldRendererCameraState);
    }

    /**
     * Copies position, block position, entity position, a fresh copy of the orientation (identity
     * if absent) and the initialized flag.
     */
    private static CameraRenderStateSnapshot captureCameraRenderState(class_11658 worldRenderState) {
        if (!(worldRenderState instanceof WorldRenderStateAccessor stateAccessor)) {
            return null;
        }
        class_12075 cameraRenderState = stateAccessor.ralrilio$getCameraRenderState();
        if (!(cameraRenderState instanceof CameraRenderStateAccessor cameraStateAccessor)) {
            return null;
        }
        Quaternionf orientation = cameraStateAccessor.ralrilio$getOrientation();
        return new CameraRenderStateSnapshot(
                cameraStateAccessor.ralrilio$getPos(),
                cameraStateAccessor.ralrilio$getBlockPos(),
                cameraStateAccessor.ralrilio$getEntityPos(),
                orientation != null ? new Quaternionf(orientation) : new Quaternionf(),
                cameraStateAccessor.ralrilio$isInitialized()
        );
    }

    private static void restorePreviewRenderState(
            class_310 client,
            class_757 renderer,
            PreviewRenderStateSnapshot snapshot
    ) {
        if (snapshot == null) {
            return;
        }
        if (renderer instanceof GameRendererAccessor gameRendererAccessor) {
            restoreCameraRenderState(gameRendererAccessor.ralrilio$getWorldRenderState(), snapshot.gameRendererState());
        }
        if (client != null && client.field_1769 instanceof WorldRendererAccessor accessor) {
            restoreCameraRenderState(accessor.ralrilio$getWorldRenderState(), snapshot.worldRendererState());
            restoreWorldRendererCameraState(accessor, snapshot.worldRendererCameraState());
        }
    }

    /**
     * Writes a copy of the saved orientation, so the snapshot's quaternion is never shared with
     * the render state.
     */
    private static void restoreCameraRenderState(class_11658 worldRenderState, CameraRenderStateSnapshot snapshot) {
        if (snapshot == null || !(worldRenderState instanceof WorldRenderStateAccessor stateAccessor)) {
            return;
        }
        class_12075 cameraRenderState = stateAccessor.ralrilio$getCameraRenderState();
        if (!(cameraRenderState instanceof CameraRenderStateAccessor cameraStateAccessor)) {
            return;
        }
        cameraStateAccessor.ralrilio$setPos(snapshot.pos());
        cameraStateAccessor.ralrilio$setBlockPos(snapshot.blockPos());
        cameraStateAccessor.ralrilio$setEntityPos(snapshot.entityPos());
        cameraStateAccessor.ralrilio$setOrientation(new Quaternionf(snapshot.orientation()));
        cameraStateAccessor.ralrilio$setInitialized(snapshot.initialized());
    }

    /**
     * cameraPos is the game camera's position at capture time, before the preview moved it; the
     * restore passes it to the chunk structures.
     */
    private static WorldRendererCameraStateSnapshot captureWorldRendererCameraState(
            WorldRendererAccessor accessor,
            class_4184 camera
    ) {
        if (accessor == null) {
            return null;
        }
        return new WorldRendererCameraStateSnapshot(
                camera != null ? camera.method_71156() : null,
                accessor.ralrilio$getLastCameraX(),
                accessor.ralrilio$getLastCameraY(),
                accessor.ralrilio$getLastCameraZ(),
                accessor.ralrilio$getLastCameraPitch(),
                accessor.ralrilio$getLastCameraYaw(),
                accessor.ralrilio$getCameraChunkX(),
                accessor.ralrilio$getCameraChunkY(),
                accessor.ralrilio$getCameraChunkZ(),
                accessor.ralrilio$getLastTranslucencySortCameraPos()
        );
    }

    /**
     * After the tracking fields, it passes the captured camera position to getChunks().method_3330
     * (as the class_4076 from method_18680) and to the chunk builder's method_19419, where each
     * exists. With no captured position it stops after the fields.
     */
    private static void restoreWorldRendererCameraState(
            WorldRendererAccessor accessor,
            WorldRendererCameraStateSnapshot snapshot
    ) {
        if (accessor == null || snapshot == null) {
            return;
        }
        accessor.ralrilio$setLastCameraX(snapshot.lastCameraX());
        accessor.ralrilio$setLastCameraY(snapshot.lastCameraY());
        accessor.ralrilio$setLastCameraZ(snapshot.lastCameraZ());
        accessor.ralrilio$setLastCameraPitch(snapshot.lastCameraPitch());
        accessor.ralrilio$setLastCameraYaw(snapshot.lastCameraYaw());
        accessor.ralrilio$setCameraChunkX(snapshot.cameraChunkX());
        accessor.ralrilio$setCameraChunkY(snapshot.cameraChunkY());
        accessor.ralrilio$setCameraChunkZ(snapshot.cameraChunkZ());
        accessor.ralrilio$setLastTranslucencySortCameraPos(snapshot.lastTranslucencySortCameraPos());

        class_243 cameraPos = snapshot.cameraPos();
        if (cameraPos == null) {
            return;
        }
        if (accessor.ralrilio$getChunks() != null) {
            accessor.ralrilio$getChunks().method_3330(class_4076.method_18680(cameraPos));
        }
        if (accessor.ralrilio$getChunkBuilder() != null) {
            accessor.ralrilio$getChunkBuilder().method_19419(cameraPos);
        }
    }

    private static FramebufferRect toFramebufferRect(class_310 client, Rect rect) {
        int scaledW = Math.max(1, client.method_22683().method_4486());
        int scaledH = Math.max(1, client.method_22683().method_4502());
        int fbW = Math.max(1, client.method_22683().method_4489());
        int fbH = Math.max(1, client.method_22683().method_4506());
        double sx = (double) fbW / (double) scaledW;
        double sy = (double) fbH / (double) scaledH;

        int x = Math.max(0, (int) Math.round(rect.x() * sx));
        int w = Math.max(1, (int) Math.round(rect.width() * sx));
        int h = Math.max(1, (int) Math.round(rect.height() * sy));
        int yTop = Math.max(0, (int) Math.round(rect.y() * sy));
        int y = fbH - (yTop + h);

        if (x + w > fbW) {
            w = Math.max(1, fbW - x);
        }
        if (y + h > fbH) {
            h = Math.max(1, fbH - y);
        }
        if (y < 0) {
            h = Math.max(1, h + y);
            y = 0;
        }
        return new FramebufferRect(x, y, w, h);
    }

    /**
     * Writes the given camera values into one world render state's camera render state, copying
     * the orientation and marking the state initialized. Render states without the accessors are
     * skipped.
     */
    private static void syncCameraRenderState(
            class_11658 worldRenderState,
            class_243 cameraPos,
            class_2338 blockPos,
            class_243 entityPos,
            Quaternionf orientation
    ) {
        if (!(worldRenderState instanceof WorldRenderStateAccessor stateAccessor)) {
            return;
        }
        class_12075 cameraRenderState = stateAccessor.ralrilio$getCameraRenderState();
        if (!(cameraRenderState instanceof CameraRenderStateAccessor cameraAccessor)) {
            return;
        }

        cameraAccessor.ralrilio$setPos(cameraPos);
        cameraAccessor.ralrilio$setBlockPos(blockPos);
        cameraAccessor.ralrilio$setEntityPos(entityPos);
        cameraAccessor.ralrilio$setOrientation(new Quaternionf(orientation));
        cameraAccessor.ralrilio$setInitialized(true);
    }

    private static class_243 readCameraRenderStatePos(class_11658 worldRenderState) {
        if (!(worldRenderState instanceof WorldRenderStateAccessor stateAccessor)) {
            return null;
        }
        class_12075 cameraRenderState = stateAccessor.ralrilio$getCameraRenderState();
        if (!(cameraRenderState instanceof CameraRenderStateAccessor cameraAccessor)) {
            return null;
        }
        return cameraAccessor.ralrilio$getPos();
    }

    /**
     * Subtracts method_18381 only for class_1309 entities; any other entity, or null, gives the
     * camera position unchanged.
     */
    private static class_243 resolvePreviewEntityPos(class_1297 cameraEntity, class_243 cameraPos) {
        double eyeOffset = 0.0D;
        if (cameraEntity instanceof class_1309 living) {
            eyeOffset = living.method_18381(living.method_18376());
        }
        return new class_243(cameraPos.field_1352, cameraPos.field_1351 - eyeOffset, cameraPos.field_1350);
    }

    /**
     * Largest rect of the given aspect that fits in maxW×maxH, centred. For example, 224×100 at
     * 16:9 first gives height round(224/1.778) = 126, which exceeds 100. The height then becomes
     * 100 and the width 178, offset 23 pixels from the left.
     */
    private static Rect fitRect(int x, int y, int maxW, int maxH, float aspect) {
        float safeAspect = aspect > 0.01F ? aspect : 16.0F / 9.0F;
        int width = maxW;
        int height = Math.max(1, Math.round(width / safeAspect));
        if (height > maxH) {
            height = maxH;
            width = Math.max(1, Math.round(height * safeAspect));
        }
        int offsetX = Math.max(0, (maxW - width) / 2);
        int offsetY = Math.max(0, (maxH - height) / 2);
        return new Rect(x + offsetX, y + offsetY, width, height);
    }

    /**
     * Default preview width: the camera aspect fitted into at most 224×100 of the container, which
     * is 178 for 16:9. Returns 224 if the bounds are unusable.
     */
    private static int defaultPreviewWidth(Rect bounds, float aspectRatio) {
        if (bounds == null || bounds.width() <= 0 || bounds.height() <= 0) {
            return 224;
        }
        Rect fitted = fitRect(
                0,
                0,
                Math.min(224, bounds.width()),
                Math.min(PREVIEW_MAX_H, bounds.height()),
                aspectRatio
        );
        return fitted.width();
    }

    /**
     * Fits desiredW at the given aspect between the minimum size and the container. It clamps to
     * the maximum, raises to the minimum, then clamps to the maximum again, so the container wins
     * over the minimum. For example, 400 wide at 16:9 in a 300×150 container goes to 300×169; the
     * height is too big, so the result is 150 tall and 267 wide. A desired width of 50 grows to
     * 120×68.
     */
    private static PreviewSize resolvePreviewSize(int desiredW, float aspectRatio, Rect bounds) {
        float aspect = safeAspect(aspectRatio);
        int maxW = Math.max(1, bounds == null ? desiredW : bounds.width());
        int maxH = Math.max(1, bounds == null ? Math.round(desiredW / aspect) : bounds.height());
        int width = Math.max(1, desiredW);
        int height = Math.max(1, Math.round(width / aspect));

        if (width > maxW) {
            width = maxW;
            height = Math.max(1, Math.round(width / aspect));
        }
        if (height > maxH) {
            height = maxH;
            width = Math.max(1, Math.round(height * aspect));
        }

        int minW = Math.min(PREVIEW_MIN_W, maxW);
        int minH = Math.min(PREVIEW_MIN_H, maxH);
        if (width < minW) {
            width = minW;
            height = Math.max(1, Math.round(width / aspect));
        }
        if (height < minH) {
            height = minH;
            width = Math.max(1, Math.round(height * aspect));
        }
        if (width > maxW) {
            width = maxW;
            height = Math.max(1, Math.round(width / aspect));
        }
        if (height > maxH) {
            height = maxH;
            width = Math.max(1, Math.round(height * aspect));
        }
        return new PreviewSize(Math.max(1, width), Math.max(1, height));
    }

    private static Rect rectForAnchor(PreviewAnchor anchor, Rect bounds, int width, int height) {
        PreviewAnchor safeAnchor = anchor == null ? PreviewAnchor.BOTTOM_RIGHT : anchor;
        return safeAnchor.place(bounds, width, height);
    }

    /**
     * Eases the drawn rect toward target. Frame time is capped at 0.05 s, so after a stall one
     * frame moves at most 59% of the way (1 − e^(−0.9)). The first call after a reset snaps
     * straight to the target.
     */
    private static Rect animatePreviewRect(Rect target) {
        if (target == null) {
            animatedPreviewRect = null;
            previewAnimationLastNanos = -1L;
            return null;
        }

        long now = System.nanoTime();
        if (animatedPreviewRect == null || previewAnimationLastNanos < 0L) {
            setAnimatedPreviewRect(target, now);
            return target;
        }

        double deltaSec = Math.min((now - previewAnimationLastNanos) / 1_000_000_000.0D, 0.05D);
        previewAnimationLastNanos = now;
        double t = 1.0D - Math.exp(-PREVIEW_ANIMATION_SPEED * deltaSec);
        AnimatedRect next = animatedPreviewRect.lerpTo(target, t);
        if (next.isCloseTo(target, PREVIEW_ANIMATION_SNAP_EPSILON)) {
            setAnimatedPreviewRect(target, now);
            return target;
        }
        animatedPreviewRect = next;
        return next.toRect();
    }

    private static void setAnimatedPreviewRect(Rect rect) {
        setAnimatedPreviewRect(rect, System.nanoTime());
    }

    /**
     * A null rect also resets the timestamp to −1, so the next animatePreviewRect call snaps.
     */
    private static void setAnimatedPreviewRect(Rect rect, long nowNanos) {
        animatedPreviewRect = rect == null ? null : AnimatedRect.from(rect);
        previewAnimationLastNanos = rect == null ? -1L : nowNanos;
    }

    /**
     * Resolves the rect's size for the bounds and clamps its top-left so the rect stays inside.
     * When the size fills the bounds, the maximum position equals the minimum and the rect sits at
     * the bounds origin.
     */
    private static Rect clampPreviewRect(Rect rect, Rect bounds, float aspectRatio) {
        if (rect == null) {
            return null;
        }
        PreviewSize size = resolvePreviewSize(rect.width(), aspectRatio, bounds);
        int minX = bounds.x();
        int minY = bounds.y();
        int maxX = Math.max(minX, bounds.x() + bounds.width() - size.width());
        int maxY = Math.max(minY, bounds.y() + bounds.height() - size.height());
        return new Rect(
                clampInt(rect.x(), minX, maxX),
                clampInt(rect.y(), minY, maxY),
                size.width(),
                size.height()
        );
    }

    private static Rect currentPreviewContainerBounds(class_310 client) {
        return currentPreviewContainerBounds(client, currentScaledWidth(client), currentScaledHeight(client));
    }

    // Preview bounds in scaled screen space; inside the editor they follow its camera preview container.
    private static Rect currentPreviewContainerBounds(class_310 client, int screenW, int screenH) {
        // The default bounds are the screen minus PREVIEW_SCREEN_PADDING on each side; for
        // example, 480×270 scaled becomes (4,4) 472×262 before the margin inset.
        int safeScreenW = Math.max(1, screenW);
        int safeScreenH = Math.max(1, screenH);
        Rect bounds = new Rect(
                PREVIEW_SCREEN_PADDING,
                PREVIEW_SCREEN_PADDING,
                Math.max(1, safeScreenW - PREVIEW_SCREEN_PADDING * 2),
                Math.max(1, safeScreenH - PREVIEW_SCREEN_PADDING * 2)
        );
        if (client != null && client.field_1755 instanceof RalriLioEditorScreen editorScreen) {
            EditorPanelHost.Rect editorBounds = editorScreen.getCameraPreviewContainerBounds();
            double scale = RalriLioEditorScreen.getEditorUiRenderScale(client);
            if (editorBounds != null && scale > 0.0D && Double.isFinite(scale)) {
                // Convert editor UI coordinates to screen space, rounding inward.
                int x = (int) Math.ceil(editorBounds.x() * scale);
                int y = (int) Math.ceil(editorBounds.y() * scale);
                int right = (int) Math.floor(editorBounds.right() * scale);
                int bottom = (int) Math.floor(editorBounds.bottom() * scale);
                int clampedX = clampInt(x, 0, safeScreenW);
                int clampedY = clampInt(y, 0, safeScreenH);
                int clampedRight = clampInt(right, 0, safeScreenW);
                int clampedBottom = clampInt(bottom, 0, safeScreenH);
                // A container that rounds to nothing after clamping yields null, which callers
                // treat as no preview. For example, editor bounds x 10.3 to 210.7 at scale 2
                // become 21 to 421.
                if (clampedRight <= clampedX || clampedBottom <= clampedY) {
                    return null;
                }
                bounds = new Rect(clampedX, clampedY, clampedRight - clampedX, clampedBottom - clampedY);
            }
        }
        // Every path applies the PREVIEW_ANCHOR_MARGIN inset last; for example, 472×262 at (4,4)
        // becomes 456×246 at (12,12).
        return insetBounds(bounds, PREVIEW_ANCHOR_MARGIN);
    }

    /**
     * Insets by padding, capped at a quarter of the shorter side: a 20×20 box loses 5 per side,
     * leaving 10×10.
     */
    private static Rect insetBounds(Rect bounds, int padding) {
        if (bounds == null) {
            return null;
        }
        int safePadding = Math.max(0, Math.min(padding, Math.min(bounds.width(), bounds.height()) / 4));
        int width = Math.max(1, bounds.width() - safePadding * 2);
        int height = Math.max(1, bounds.height() - safePadding * 2);
        return new Rect(bounds.x() + safePadding, bounds.y() + safePadding, width, height);
    }

    /**
     * Picks the anchor whose placement of a same-size rect has its centre nearest the rect's
     * centre. On equal distances the earlier enum value wins, because the comparison is strict.
     */
    private static PreviewAnchor closestAnchor(Rect rect, Rect bounds) {
        PreviewAnchor closest = previewAnchor == null ? PreviewAnchor.BOTTOM_RIGHT : previewAnchor;
        double rectCenterX = rect.x() + rect.width() * 0.5D;
        double rectCenterY = rect.y() + rect.height() * 0.5D;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (PreviewAnchor anchor : PreviewAnchor.values()) {
            Rect candidate = anchor.place(bounds, rect.width(), rect.height());
            double dx = (candidate.x() + candidate.width() * 0.5D) - rectCenterX;
            double dy = (candidate.y() + candidate.height() * 0.5D) - rectCenterY;
            double distSq = dx * dx + dy * dy;
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                closest = anchor;
            }
        }
        return closest;
    }

    /**
     * Turns mouse movement into a new width. Horizontal movement changes the width directly;
     * vertical movement changes the height, converted to width by the aspect. The signs make
     * moving away from the anchor grow the rect, and the axis with the larger relative change
     * wins. For example, TOP_LEFT grip, start 200×113, mouse moved by (−30, −10): x gives 230
     * (15%) and y gives 123×1.77 = 218 (9%), so the width is 230.
     */
    private static int resizedWidthFromMouse(double mouseX, double mouseY, float aspect) {
        int horizontalSign = previewResizeHandle.right() ? 1 : -1;
        int verticalSign = previewResizeHandle.bottom() ? 1 : -1;
        double widthFromX = previewResizeStartW + horizontalSign * (mouseX - previewResizeStartMouseX);
        double heightFromY = previewResizeStartH + verticalSign * (mouseY - previewResizeStartMouseY);
        double widthFromY = heightFromY * safeAspect(aspect);
        double xChange = Math.abs(widthFromX - previewResizeStartW) / Math.max(1.0D, previewResizeStartW);
        double yChange = Math.abs(widthFromY - previewResizeStartW) / Math.max(1.0D, previewResizeStartW);
        return (int) Math.round(yChange > xChange ? widthFromY : widthFromX);
    }

    /**
     * Interactive only inside the editor, with its viewport camera input not blocked, no camera
     * being viewed, and a rect drawn last frame. The held-tool HUD outside the editor never takes
     * clicks.
     */
    private static boolean isInteractivePreviewVisible() {
        class_310 client = class_310.method_1551();
        return client != null
                && previewOverlayVisible
                && client.field_1755 instanceof RalriLioEditorScreen editorScreen
                && !editorScreen.isViewportCameraInputBlocked()
                && !CameraManager.isViewingCamera()
                && lastPreviewRect != null;
    }

    private static boolean handleCameraPreviewControlClick(double mouseX, double mouseY) {
        if (previousCameraButtonRect != null && contains(previousCameraButtonRect, mouseX, mouseY)) {
            selectAdjacentPreviewCamera(-1);
            return true;
        }
        if (nextCameraButtonRect != null && contains(nextCameraButtonRect, mouseX, mouseY)) {
            selectAdjacentPreviewCamera(1);
            return true;
        }
        return false;
    }

    /**
     * Moves the selection one camera forward or back in order, wrapping at the ends; with three
     * cameras, back from index 0 gives index 2. If the selected camera is not in the list, back
     * picks the last camera and forward the first.
     */
    private static void selectAdjacentPreviewCamera(int direction) {
        List<CameraState> cameras = CameraManager.getAllCameras();
        if (cameras.isEmpty()) {
            return;
        }
        cameras.sort(Comparator.comparingInt(CameraState::order));
        UUID selectedId = CameraManager.getSelectedCameraId();
        int currentIndex = -1;
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).uuid().equals(selectedId)) {
                currentIndex = i;
                break;
            }
        }
        int dir = direction < 0 ? -1 : 1;
        int nextIndex = currentIndex < 0
                ? (dir < 0 ? cameras.size() - 1 : 0)
                : Math.floorMod(currentIndex + dir, cameras.size());
        CameraManager.setSelectedCameraId(cameras.get(nextIndex).uuid());
    }

    /**
     * Drops every rect, button area, animation and interaction mode. The next overlay frame starts
     * fresh, and the mouse handlers ignore clicks until then.
     */
    private static void clearPreviewInteraction() {
        lastPreviewRect = null;
        dragPreviewRect = null;
        previousCameraButtonRect = null;
        nextCameraButtonRect = null;
        setAnimatedPreviewRect(null);
        clearResizeDotAnimation();
        previewDragging = false;
        previewResizing = false;
    }

    /**
     * Scaled window size, at least 1, or 1 without a window.
     */
    private static int currentScaledWidth(class_310 client) {
        return client != null && client.method_22683() != null ? Math.max(1, client.method_22683().method_4486()) : 1;
    }

    private static int currentScaledHeight(class_310 client) {
        return client != null && client.method_22683() != null ? Math.max(1, client.method_22683().method_4502()) : 1;
    }

    /**
     * Width over height of rect, or 16:9 if rect is missing or has no height.
     */
    private static float aspectFromRect(Rect rect) {
        if (rect == null || rect.height() <= 0) {
            return 16.0F / 9.0F;
        }
        return safeAspect((float) rect.width() / (float) rect.height());
    }

    /**
     * Any aspect that is not finite or not above 0.01, including NaN, falls back to 16:9.
     */
    private static float safeAspect(float aspect) {
        return aspect > 0.01F && Float.isFinite(aspect) ? aspect : 16.0F / 9.0F;
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Half-open test: the right and bottom edges count as outside, so two adjoining rects never
     * both contain a point.
     */
    private static boolean contains(Rect rect, double mouseX, double mouseY) {
        return rect != null
                && mouseX >= rect.x()
                && mouseX < rect.x() + rect.width()
                && mouseY >= rect.y()
                && mouseY < rect.y() + rect.height();
    }

    /**
     * First of the anchor's grips that contains the point, or null.
     */
    private static ResizeHandle resizeHandleAt(PreviewAnchor anchor, Rect rect, double mouseX, double mouseY) {
        for (ResizeHandle handle : resizeHandlesForAnchor(anchor)) {
            if (handle.contains(rect, mouseX, mouseY)) {
                return handle;
            }
        }
        return null;
    }

    /**
     * Grips sit on the corners away from the anchored edges. A corner anchor has the one opposite
     * corner; a centre anchor has both corners on its free side.
     */
    private static ResizeHandle[] resizeHandlesForAnchor(PreviewAnchor anchor) {
        PreviewAnchor safeAnchor = anchor == null ? PreviewAnchor.BOTTOM_RIGHT : anchor;
        return switch (safeAnchor) {
            case TOP_LEFT -> new ResizeHandle[]{ResizeHandle.BOTTOM_RIGHT};
            case TOP_RIGHT -> new ResizeHandle[]{ResizeHandle.BOTTOM_LEFT};
            case CENTER_LEFT -> new ResizeHandle[]{ResizeHandle.TOP_RIGHT, ResizeHandle.BOTTOM_RIGHT};
            case CENTER_RIGHT -> new ResizeHandle[]{ResizeHandle.TOP_LEFT, ResizeHandle.BOTTOM_LEFT};
            case BOTTOM_LEFT -> new ResizeHandle[]{ResizeHandle.TOP_RIGHT};
            case BOTTOM_RIGHT -> new ResizeHandle[]{ResizeHandle.TOP_LEFT};
        };
    }

    /**
     * Draws the resize dots, eased toward their corner positions. Dots are hidden under 24 pixels
     * in either dimension, jump to their target during a drag or resize, and snap when within 0.2
     * px. The first frame uses dt 0 and starts each dot at its target. Unused slots are cleared,
     * so switching from a centre anchor to a corner anchor drops the second dot.
     */
    private static void drawResizeGrip(class_332 context, Rect rect) {
        if (context == null || rect == null || rect.width() < PREVIEW_GRIP_SIZE + 10 || rect.height() < PREVIEW_GRIP_SIZE + 10) {
            return;
        }
        ResizeHandle[] handles = resizeHandlesForAnchor(previewAnchor);
        long nowNanos = System.nanoTime();
        double deltaSec = resizeDotAnimationLastNanos < 0L
                ? 0.0D
                : Math.min((nowNanos - resizeDotAnimationLastNanos) / 1_000_000_000.0D, 0.05D);
        resizeDotAnimationLastNanos = nowNanos;
        double t = 1.0D - Math.exp(-PREVIEW_DOT_ANIMATION_SPEED * deltaSec);
        for (int i = 0; i < handles.length && i < animatedResizeDots.length; i++) {
            DotPoint target = resizeDotTarget(rect, handles[i]);
            DotPoint drawPoint = target;
            if (!previewDragging && !previewResizing && animatedResizeDots[i] != null) {
                AnimatedPoint next = animatedResizeDots[i].lerpTo(target, t);
                if (next.isCloseTo(target, PREVIEW_DOT_ANIMATION_SNAP_EPSILON)) {
                    next = AnimatedPoint.from(target);
                    drawPoint = target;
                } else {
                    drawPoint = next.toPoint();
                }
                animatedResizeDots[i] = next;
            } else {
                animatedResizeDots[i] = AnimatedPoint.from(target);
            }
            drawResizeGrip(context, drawPoint);
        }
        for (int i = handles.length; i < animatedResizeDots.length; i++) {
            animatedResizeDots[i] = null;
        }
    }

    /**
     * Places the dot 3 pixels inside the corner. For example, with x=100 and width 200, the left
     * dot starts at 103 and the right dot at 293, each 4 wide.
     */
    private static DotPoint resizeDotTarget(Rect rect, ResizeHandle handle) {
        int x = handle.right()
                ? rect.x() + rect.width() - PREVIEW_DOT_SIZE - 3
                : rect.x() + PREVIEW_DOT_SIZE - 1;
        int y = handle.bottom()
                ? rect.y() + rect.height() - PREVIEW_DOT_SIZE - 3
                : rect.y() + PREVIEW_DOT_SIZE - 1;
        return new DotPoint(x, y);
    }

    private static void drawResizeGrip(class_332 context, DotPoint point) {
        int x = point.x();
        int y = point.y();
        context.method_25294(
                x,
                y,
                x + PREVIEW_DOT_SIZE,
                y + PREVIEW_DOT_SIZE,
                PREVIEW_GRIP_COLOR()
        );
    }

    private static void clearResizeDotAnimation() {
        for (int i = 0; i < animatedResizeDots.length; i++) {
            animatedResizeDots[i] = null;
        }
        resizeDotAnimationLastNanos = -1L;
    }

    /**
     * Draws the title bar, showing the camera's position in order, with arrow buttons. Button
     * rects are cleared first, so a preview too small for the title (under 72 wide or 28 tall) has
     * no clickable arrows. The bar is at most 160 wide and at most the rect width less 8, but at
     * least 44; the label is trimmed to fit between the arrows. For example, a 200-wide rect gets
     * a 160 bar with 124 for text.
     */
    private static void drawCameraPreviewTitle(class_332 context, class_310 client, Rect rect, CameraState selected) {
        previousCameraButtonRect = null;
        nextCameraButtonRect = null;
        if (context == null || client == null || rect == null || rect.width() < 72 || rect.height() < PREVIEW_LABEL_H + 12) {
            return;
        }

        class_327 textRenderer = client.field_1772;
        if (textRenderer == null) {
            return;
        }

        List<CameraState> cameras = CameraManager.getAllCameras();
        cameras.sort(Comparator.comparingInt(CameraState::order));
        int selectedIndex = cameraIndex(cameras, selected);
        // The arrows are live only when at least one camera exists. Otherwise they are drawn in
        // the disabled colour and get no hit rect.
        boolean hasCameraControls = !cameras.isEmpty();
        String label = selectedIndex >= 0 ? "Camera " + (selectedIndex + 1) : "Camera preview";
        int maxChromeW = Math.max(44, Math.min(rect.width() - PREVIEW_SCREEN_PADDING * 2, 160));
        int textMaxW = Math.max(20, maxChromeW - PREVIEW_ARROW_W * 2 - PREVIEW_LABEL_PAD * 2);
        String trimmed = textRenderer.method_27523(label, textMaxW);
        int chromeW = Math.min(maxChromeW, PREVIEW_ARROW_W * 2 + PREVIEW_LABEL_PAD * 2 + textRenderer.method_1727(trimmed));
        // Centred in the rect, but never closer than 4 pixels to its left edge.
        int chromeX = rect.x() + Math.max(PREVIEW_SCREEN_PADDING, (rect.width() - chromeW) / 2);
        int chromeY = rect.y() + PREVIEW_SCREEN_PADDING;
        int chromeRight = chromeX + chromeW;
        int chromeBottom = chromeY + PREVIEW_LABEL_H;
        context.method_25294(chromeX, chromeY, chromeRight, chromeBottom, PREVIEW_LABEL_BG_COLOR());

        Rect previousRect = new Rect(chromeX, chromeY, PREVIEW_ARROW_W, PREVIEW_LABEL_H);
        Rect nextRect = new Rect(chromeRight - PREVIEW_ARROW_W, chromeY, PREVIEW_ARROW_W, PREVIEW_LABEL_H);
        if (hasCameraControls) {
            previousCameraButtonRect = previousRect;
            nextCameraButtonRect = nextRect;
        }
        drawCenteredText(context, textRenderer, "<", previousRect, hasCameraControls ? EditorColors.TEXT_PRIMARY : PREVIEW_LABEL_DISABLED_COLOR());
        drawCenteredText(context, textRenderer, ">", nextRect, hasCameraControls ? EditorColors.TEXT_PRIMARY : PREVIEW_LABEL_DISABLED_COLOR());

        int textX = chromeX + PREVIEW_ARROW_W + PREVIEW_LABEL_PAD;
        int textY = chromeY + Math.max(0, (PREVIEW_LABEL_H - textRenderer.field_2000) / 2);
        context.method_27535(textRenderer, class_2561.method_43470(trimmed), textX, textY, EditorColors.TEXT_PRIMARY);
    }

    /**
     * Position of selected in the sorted list, matched by UUID, or −1; −1 makes the label read
     * "Camera preview".
     */
    private static int cameraIndex(List<CameraState> cameras, CameraState selected) {
        if (cameras == null || selected == null || selected.uuid() == null) {
            return -1;
        }
        for (int i = 0; i < cameras.size(); i++) {
            if (selected.uuid().equals(cameras.get(i).uuid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Centres text in rect using the renderer's string width and line height, never starting left
     * of or above the rect.
     */
    private static void drawCenteredText(class_332 context, class_327 textRenderer, String text, Rect rect, int color) {
        int textW = textRenderer.method_1727(text);
        int textX = rect.x() + Math.max(0, (rect.width() - textW) / 2);
        int textY = rect.y() + Math.max(0, (rect.height() - textRenderer.field_2000) / 2);
        context.method_27535(textRenderer, class_2561.method_43470(text), textX, textY, color);
    }

    /**
     * Four one-pixel fills along the inside of the rect's edges.
     */
    private static void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    private static String formatVec(class_243 vec) {
        if (vec == null) {
            return "null";
        }
        return String.format("(%.3f, %.3f, %.3f)", vec.field_1352, vec.field_1351, vec.field_1350);
    }

    /**
     * Rolls the camera about its own viewing axis. The local −Z axis is turned by the current
     * rotation, and a rotation of rollDeg about that axis is premultiplied onto the camera
     * quaternion. The three plane vectors are rotated by the same amount so they stay consistent.
     * Rolls under 0.0001° and degenerate axes are skipped.
     */
    private static void applyCameraRoll(CameraAccessor accessor, float rollDeg) {
        if (accessor == null || Math.abs(rollDeg) < 0.0001F) {
            return;
        }

        Quaternionf cameraRotation = accessor.ralrilio$getRotationQuaternion();
        Vector3f horizontalPlane = accessor.ralrilio$getHorizontalPlane();
        Vector3f verticalPlane = accessor.ralrilio$getVerticalPlane();
        Vector3f diagonalPlane = accessor.ralrilio$getDiagonalPlane();
        if (cameraRotation == null || horizontalPlane == null || verticalPlane == null || diagonalPlane == null) {
            return;
        }

        Vector3f forwardAxis = new Vector3f(0.0F, 0.0F, -1.0F);
        cameraRotation.transform(forwardAxis);
        if (forwardAxis.lengthSquared() < 1.0e-8F) {
            return;
        }
        forwardAxis.normalize();

        float rollRad = (float) Math.toRadians(rollDeg);
        Quaternionf roll = new Quaternionf().fromAxisAngleRad(forwardAxis.x(), forwardAxis.y(), forwardAxis.z(), rollRad);
        cameraRotation.premul(roll);
        roll.transform(horizontalPlane);
        roll.transform(verticalPlane);
        roll.transform(diagonalPlane);
    }

    /**
     * Six anchor points, given as fractions of the free space in the container: 0 puts the rect at
     * the near edge, 1 at the far edge, and 0.5 centres it.
     */
    private enum PreviewAnchor {
        TOP_LEFT(0.0F, 0.0F),
        TOP_RIGHT(1.0F, 0.0F),
        CENTER_LEFT(0.0F, 0.5F),
        CENTER_RIGHT(1.0F, 0.5F),
        BOTTOM_LEFT(0.0F, 1.0F),
        BOTTOM_RIGHT(1.0F, 1.0F);

        private final float xFactor;
        private final float yFactor;

        PreviewAnchor(float xFactor, float yFactor) {
            this.xFactor = xFactor;
            this.yFactor = yFactor;
        }

        /**
         * Places a width×height rect, shrunk to fit the bounds, at this anchor. For example, with
         * bounds starting at x 12 and 600 wide and a 200-wide rect, CENTER_RIGHT gives x = 12 +
         * round(400×1) = 412. Results are clamped inside the bounds; null bounds give a rect at
         * the origin.
         */
        Rect place(Rect bounds, int width, int height) {
            if (bounds == null) {
                return new Rect(0, 0, Math.max(1, width), Math.max(1, height));
            }
            int safeW = Math.max(1, Math.min(width, bounds.width()));
            int safeH = Math.max(1, Math.min(height, bounds.height()));
            int x = bounds.x() + Math.round((bounds.width() - safeW) * this.xFactor);
            int y = bounds.y() + Math.round((bounds.height() - safeH) * this.yFactor);
            return new Rect(
                    clampInt(x, bounds.x(), Math.max(bounds.x(), bounds.x() + bounds.width() - safeW)),
                    clampInt(y, bounds.y(), Math.max(bounds.y(), bounds.y() + bounds.height() - safeH)),
                    safeW,
                    safeH
            );
        }
    }

    /**
     * Corner grips. right and bottom say which edges the corner touches, and they set the resize
     * signs in resizedWidthFromMouse.
     */
    private enum ResizeHandle {
        TOP_LEFT(false, false),
        TOP_RIGHT(true, false),
        BOTTOM_LEFT(false, true),
        BOTTOM_RIGHT(true, true);

        private final boolean right;
        private final boolean bottom;

        ResizeHandle(boolean right, boolean bottom) {
            this.right = right;
            this.bottom = bottom;
        }

        boolean right() {
            return this.right;
        }

        boolean bottom() {
            return this.bottom;
        }

        /**
         * The hit area is a PREVIEW_GRIP_SIZE square in this corner, cut to the rect when the rect
         * is smaller.
         */
        boolean contains(Rect rect, double mouseX, double mouseY) {
            if (rect == null) {
                return false;
            }
            int minX = this.right ? rect.x() + Math.max(0, rect.width() - PREVIEW_GRIP_SIZE) : rect.x();
            int maxX = this.right ? rect.x() + rect.width() : rect.x() + Math.min(PREVIEW_GRIP_SIZE, rect.width());
            int minY = this.bottom ? rect.y() + Math.max(0, rect.height() - PREVIEW_GRIP_SIZE) : rect.y();
            int maxY = this.bottom ? rect.y() + rect.height() : rect.y() + Math.min(PREVIEW_GRIP_SIZE, rect.height());
            return mouseX >= minX && mouseX < maxX && mouseY >= minY && mouseY < maxY;
        }
    }

    /**
     * Pose for one preview render; fovDeg is boxed, so null means no FOV override.
     */
    private record SavedPose(
            class_243 position,
            float yawDeg,
            float pitchDeg,
            float rollDeg,
            Float fovDeg,
            float aspectRatio
    ) {
    }

    /**
     * Integer rect in scaled screen space, with a top-left origin.
     */
    private record Rect(int x, int y, int width, int height) {
    }

    private record DotPoint(int x, int y) {
    }

    /**
     * Fractional dot position used for easing; lerpTo clamps t to 0..1.
     */
    private record AnimatedPoint(double x, double y) {
        static AnimatedPoint from(DotPoint point) {
            return new AnimatedPoint(point.x(), point.y());
        }

        AnimatedPoint lerpTo(DotPoint target, double t) {
            double clamped = Math.max(0.0D, Math.min(1.0D, t));
            return new AnimatedPoint(
                    this.x + (target.x() - this.x) * clamped,
                    this.y + (target.y() - this.y) * clamped
            );
        }

        boolean isCloseTo(DotPoint target, double epsilon) {
            return Math.abs(this.x - target.x()) <= epsilon
                    && Math.abs(this.y - target.y()) <= epsilon;
        }

        DotPoint toPoint() {
            return new DotPoint((int) Math.round(this.x), (int) Math.round(this.y));
        }
    }

    /**
     * Fractional rect used for easing; toRect rounds each value and keeps width and height at
     * least 1.
     */
    private record AnimatedRect(double x, double y, double width, double height) {
        static AnimatedRect from(Rect rect) {
            return new AnimatedRect(rect.x(), rect.y(), rect.width(), rect.height());
        }

        AnimatedRect lerpTo(Rect target, double t) {
            double clamped = Math.max(0.0D, Math.min(1.0D, t));
            return new AnimatedRect(
                    this.x + (target.x() - this.x) * clamped,
                    this.y + (target.y() - this.y) * clamped,
                    this.width + (target.width() - this.width) * clamped,
                    this.height + (target.height() - this.height) * clamped
            );
        }

        boolean isCloseTo(Rect target, double epsilon) {
            return Math.abs(this.x - target.x()) <= epsilon
                    && Math.abs(this.y - target.y()) <= epsilon
                    && Math.abs(this.width - target.width()) <= epsilon
                    && Math.abs(this.height - target.height()) <= epsilon;
        }

        Rect toRect() {
            return new Rect(
                    (int) Math.round(this.x),
                    (int) Math.round(this.y),
                    Math.max(1, (int) Math.round(this.width)),
                    Math.max(1, (int) Math.round(this.height))
            );
        }
    }

    private record PreviewSize(int width, int height) {
    }

    private record FramebufferRect(int x, int y, int width, int height) {
    }

    /**
     * RenderSystem values captured around the world render; modelViewMatrix is null when it could
     * not be read.
     */
    private record PreviewRenderSystemState(
            GpuBufferSlice projectionMatrixBuffer,
            class_10366 projectionType,
            GpuBufferSlice shaderFog,
            GpuBufferSlice shaderLights,
            GpuTextureView outputColorTextureOverride,
            GpuTextureView outputDepthTextureOverride,
            Matrix4f modelViewMatrix
    ) {
    }

    /**
     * Raw GL state captured around each world render or DH render.
     */
    private record PreviewGlState(
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight,
            int drawFramebufferBinding,
            int readFramebufferBinding,
            int activeTexture,
            int texture2dBinding,
            int currentProgram,
            boolean scissorEnabled,
            int scissorX,
            int scissorY,
            int scissorWidth,
            int scissorHeight,
            boolean blendEnabled,
            int blendSrcRgb,
            int blendDstRgb,
            int blendSrcAlpha,
            int blendDstAlpha,
            boolean depthEnabled,
            int depthFunc,
            boolean depthMask,
            boolean cullEnabled,
            boolean polygonOffsetEnabled,
            float polygonOffsetFactor,
            float polygonOffsetUnits,
            int polygonModeFront,
            int polygonModeBack
    ) {
    }

    /**
     * Camera third-person flag and focused entity, restored right after the world render.
     */
    private record PreviewCameraContext(
            boolean thirdPerson,
            class_1297 focusedEntity
    ) {
    }

    /**
     * Full field copy of the game camera object, restored at the end of the preview.
     */
    private record CameraObjectSnapshot(
            boolean ready,
            class_1937 area,
            class_1297 focusedEntity,
            class_243 pos,
            float yaw,
            float pitch,
            Quaternionf rotation,
            Vector3f horizontalPlane,
            Vector3f verticalPlane,
            Vector3f diagonalPlane,
            boolean thirdPerson,
            float cameraY,
            float lastCameraY,
            float lastTickProgress
    ) {
    }

    /**
     * Distant Horizons state: live object references to write back into, plus the values captured
     * from them.
     */
    private record DistantHorizonsRenderStateSnapshot(
            Object renderState,
            Object modelViewMatrix,
            Object projectionMatrix,
            float partialTickTime,
            Object clientLevelWrapper,
            boolean vanillaFogEnabled,
            Object clientApi,
            Object lastRenderParamValidationMessage,
            Object cameraSpeedRollingAverage,
            DistantHorizonsRollingAverageSnapshot cameraSpeedRollingAverageState,
            Object lastCameraPosForSpeedCheck,
            long msSinceLastSpeedCheck,
            long firstRenderTimeMs,
            boolean irisShadersEnabledLastFrame,
            List<DistantHorizonsRenderBufferSnapshot> renderBufferState
    ) {
    }

    /**
     * Copied internals of a DH rolling average; values is a clone of its array.
     */
    private record DistantHorizonsRollingAverageSnapshot(
            double[] values,
            int currentSize,
            int index,
            double sum,
            long lifetimeCount
    ) {
    }

    /**
     * One DH render buffer handler: its live containers, shallow copies of their contents, and its
     * buffer counters.
     */
    private record DistantHorizonsRenderBufferSnapshot(
            Object renderBufferHandler,
            Object loadedNearToFarBuffers,
            List<Object> loadedNearToFarList,
            Set<Object> loadedNearToFarSet,
            Object tempProcessNodeList,
            List<Object> tempProcessNodeListSnapshot,
            int visibleBufferCount,
            int culledBufferCount,
            int shadowVisibleBufferCount,
            int shadowCulledBufferCount
    ) {
    }

    /**
     * Camera render states of both renderers, plus the world renderer's tracking fields.
     */
    private record PreviewRenderStateSnapshot(
            CameraRenderStateSnapshot gameRendererState,
            CameraRenderStateSnapshot worldRendererState,
            WorldRendererCameraStateSnapshot worldRendererCameraState
    ) {
    }

    /**
     * Camera render state values; orientation is a private copy.
     */
    private record CameraRenderStateSnapshot(
            class_243 pos,
            class_2338 blockPos,
            class_243 entityPos,
            Quaternionf orientation,
            boolean initialized
    ) {
    }

    /**
     * World renderer camera tracking fields, plus the game camera position at capture time.
     */
    private record WorldRendererCameraStateSnapshot(
            class_243 cameraPos,
            double lastCameraX,
            double lastCameraY,
            double lastCameraZ,
            double lastCameraPitch,
            double lastCameraYaw,
            int cameraChunkX,
            int cameraChunkY,
            int cameraChunkZ,
            class_2338 lastTranslucencySortCameraPos
    ) {
    }

}
