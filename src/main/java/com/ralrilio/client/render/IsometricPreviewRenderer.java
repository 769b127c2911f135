/*
 * Draws entities into an offscreen color and depth texture and then queues a GUI blit of that
 * texture. It handles either one entity seen from a fixed isometric angle or a whole scene of
 * entities fitted into a perspective view. The single path runs render, createGuiRenderState,
 * computePreviewScale and computePreviewTranslation, then renderPreparedEntity. The scene path
 * runs renderScene and positionSceneEntities (with optional riding through proxy entities), then
 * computeSceneEntityBox, resolveSceneView and renderSceneBatch. Both draw paths choose a target
 * through frameSceneTexture or the shared static textures, redirect RenderSystem's output
 * overrides and projection for the draw, and restore them afterwards. The static fields hold the
 * shared target, the per-frame texture list, the last lighting buffer written, the proxy cache and
 * the log-once sets, and every call of the class shares them.
 */
package com.ralrilio.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custommodel.CustomModelRegistry;
import com.ralrilio.client.custommodel.LoadedCustomModel;
import com.ralrilio.client.model.MobVariantSupport;
import com.ralrilio.data.Double3;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.DiffuseLightingAccessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10366;
import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11241;
import net.minecraft.class_11278;
import net.minecraft.class_11279;
import net.minecraft.class_11684;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_4587;
import net.minecraft.class_7923;
import net.minecraft.class_8030;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class IsometricPreviewRenderer {
    /**
     * Converts a model transform's pos into world offsets in resolvePreviewBoundsOverride: a pos.x
     * of 16 moves the bounds origin by 16 * 0.0625 = 1.0.
     */
    private static final double MODEL_UNIT = 0.0625;
    /**
     * createGuiRenderState writes this value into field_61820 of every preview state it builds.
     */
    private static final int PREVIEW_LIGHT = 0xF000F0;
    /**
     * computePreviewScale hard-codes this same angle in radians (0.6154729), so the scale fit only
     * matches the drawn pitch while the two agree.
     */
    private static final float ISOMETRIC_PITCH_DEG = 35.264f;
    /**
     * previewYawDeg negates this, so the single preview turns by -45 degrees before any caller
     * offset.
     */
    private static final float ISOMETRIC_YAW_DEG = 45.0f;
    /**
     * Scene views use the single-preview pitch; scenePreviewPitchDeg negates it and buildSceneView
     * negates it again when it builds the rotations.
     */
    private static final float SCENE_PREVIEW_PITCH_DEG = ISOMETRIC_PITCH_DEG;
    private static final float SCENE_PREVIEW_YAW_DEG = 45.0f;
    /**
     * Vertical field of view of the scene projection; computeSceneCameraFit takes half of it (20
     * degrees) and derives the horizontal half angle from the viewport's aspect ratio.
     */
    private static final float SCENE_PREVIEW_FOV_DEG = 40.0f;
    /**
     * Also sets the scene camera's minimum distance: computeSceneCameraFit never returns less than
     * near plus SCENE_CAMERA_DEPTH_MARGIN, which is 0.6.
     */
    private static final float SCENE_CAMERA_NEAR_Z = 0.1f;
    private static final float SCENE_CAMERA_FAR_Z = 256.0f;
    /**
     * Extra distance kept between the nearest box corner and the near plane, so corners that touch
     * the camera-facing side are not clipped.
     */
    private static final float SCENE_CAMERA_DEPTH_MARGIN = 0.5f;
    /**
     * Scene yaws tried after the default yaw, in this order. When two candidates tie on camera
     * distance and on how far they are from the default, the earlier one wins; for example -22.5
     * beats -67.5, since both lie 22.5 degrees from -45.
     */
    private static final float[] SCENE_FIT_YAW_CANDIDATES_DEG = new float[] {
        -45.0f, -22.5f, -67.5f, 0.0f, -90.0f, -135.0f, -157.5f
    };
    /**
     * A candidate yaw replaces the default only if it needs less than 94 percent of the default
     * camera distance; with a default of 10, a candidate at 9.5 is rejected and one at 9.3 is
     * taken.
     */
    private static final float SCENE_FIT_SWITCH_RATIO = 0.94f;
    /**
     * Divides the summed X and Z box widths in computePreviewScale: 0.6 + 0.6 gives 1.2 / 1.414 =
     * 0.849.
     */
    private static final float ISO_WIDTH_SCALE = (float) Math.sqrt(2.0);
    private static final int DEBUG_TEXT_COLOR = 0xFFE8E05A;
    private static final int DEBUG_ARROW_COLOR = 0xFF57E0FF;
    private static final int DEBUG_BG_COLOR = 0xA0000000;
    /**
     * logDebugState keys this map by identityHashCode and stores the last logged signature per
     * key; entries are never removed.
     */
    private static final Map<Integer, String> DEBUG_LOG_CACHE = new HashMap<>();
    /**
     * Both directions are normalized once here, and applyPreviewLighting uploads them as the two
     * preview light vectors.
     */
    private static final Vector3f FACE_LIGHT_0 = new Vector3f(0.0f, -0.1f, 1.0f).normalize();
    private static final Vector3f FACE_LIGHT_1 = new Vector3f(0.2f, -0.5f, 0.8f).normalize();
    /**
     * Shrinks the part of the viewport that a scene must fit into: a heightFraction of 1 leaves
     * 0.92 of the view for the scene's corners.
     */
    private static final float SCENE_FIT_PADDING = 0.92f;
    /**
     * Perspective projection for scenes; renderSceneBatch builds its matrix from the target's
     * pixel size and SCENE_PREVIEW_FOV_DEG.
     */
    private static final class_11279 SCENE_PROJECTION_MATRIX = new class_11279("ralrilio_scene_preview", SCENE_CAMERA_NEAR_Z, SCENE_CAMERA_FAR_Z);
    /**
     * Projection for single-entity previews; renderPreparedEntity builds its matrix from the
     * target's pixel size.
     */
    private static final class_11278 ENTITY_PROJECTION_MATRIX = new class_11278("ralrilio_entity_preview", -1000.0f, 1000.0f, true);
    /**
     * The lighting buffer that applyPreviewLighting last wrote; renderSceneBatch clears it so that
     * the next preview writes the light vectors again.
     */
    private static GpuBuffer previewLightBuffer;
    /**
     * Stride paired with previewLightBuffer; a changed stride forces a rewrite even when the
     * buffer is the same.
     */
    private static long previewLightStride;
    /**
     * Shared fallback target, owned by ensureSceneRenderTarget and releaseSceneRenderTarget; the
     * width and height fields below record the size it was built at.
     */
    private static GpuTexture sceneColorTexture;
    private static GpuTextureView sceneColorTextureView;
    private static GpuTexture sceneDepthTexture;
    private static GpuTextureView sceneDepthTextureView;
    private static int sceneTextureWidth;
    private static int sceneTextureHeight;
    /**
     * The blits are only queued and run once the frame's GUI is drawn, so a second preview of the
     * same frame (the same DrawContext, made anew each frame) takes one of these instead of the
     * shared target. They are reused from the next frame on.
     */
    private static final List<SceneTexture> FRAME_SCENE_TEXTURES = new ArrayList<>();
    /**
     * The GUI context of the latest call to frameSceneTexture, compared by identity to detect a
     * new frame.
     */
    private static class_332 sceneTextureFrame;
    /**
     * Count of FRAME_SCENE_TEXTURES entries handed out since sceneTextureFrame last changed.
     */
    private static int frameSceneTexturesUsed;

    /**
     * Offscreen color and depth target that a caller can own and pass to render,
     * renderPresetEntity or renderPresetScene, or that frameSceneTexture hands out. The caller has
     * to close it.
     */
    public static final class SceneTexture {
        GpuTexture colorTexture;
        GpuTextureView colorView;
        GpuTexture depthTexture;
        GpuTextureView depthView;
        int textureWidth;
        int textureHeight;

        /**
         * Keeps the textures while the color texture is open and the size matches. Otherwise it
         * closes everything and builds a new RGBA8 color and DEPTH32 depth pair at w by h, each
         * with its own view.
         */
        public void ensureSize(int w, int h) {
            if (colorTexture != null && !colorTexture.isClosed() && textureWidth == w && textureHeight == h) return;
            close();
            colorTexture = RenderSystem.getDevice().createTexture(() -> "ralrilio_scene_entry_color", 12, TextureFormat.RGBA8, w, h, 1, 1);
            colorView = RenderSystem.getDevice().createTextureView(colorTexture);
            depthTexture = RenderSystem.getDevice().createTexture(() -> "ralrilio_scene_entry_depth", 8, TextureFormat.DEPTH32, w, h, 1, 1);
            depthView = RenderSystem.getDevice().createTextureView(depthTexture);
            textureWidth = w;
            textureHeight = h;
        }

        /**
         * Checks only the two textures, not the views; the render paths return early when this is
         * false after ensureSize.
         */
        public boolean isReady() {
            return colorTexture != null && !colorTexture.isClosed() && depthTexture != null && !depthTexture.isClosed();
        }

        /**
         * Views are closed before the textures they were made from, and the size is reset to 0 so
         * that the next ensureSize always rebuilds.
         */
        public void close() {
            if (colorView != null) { colorView.close(); colorView = null; }
            if (depthView != null) { depthView.close(); depthView = null; }
            if (colorTexture != null) { colorTexture.close(); colorTexture = null; }
            if (depthTexture != null) { depthTexture.close(); depthTexture = null; }
            textureWidth = 0;
            textureHeight = 0;
        }
    }
    /**
     * A concurrent set, so logPreviewProbeOnce logs each reason once even if two threads reach it
     * together.
     */
    private static final Set<String> PREVIEW_PROBE_LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * Weak keys on the render entity: a proxy stays cached while the render entity is strongly
     * held elsewhere, and the entry can go once it is not.
     */
    private static final Map<class_1297, ProxyBinding> SCENE_PROXY_CACHE = new WeakHashMap<>();
    /**
     * Model ids whose resolved custom bounds have been logged; logPreviewBoundsOnce logs each id
     * once per run.
     */
    private static final Set<String> PREVIEW_BOUNDS_LOGGED = new HashSet<>();

    private IsometricPreviewRenderer() {
    }

    /**
     * One scene member. scenePosition is where positionSceneEntities places the entity (the origin
     * when it is null), stableOrder breaks ties in sorting, and sceneId is the key that
     * attachments refer to.
     */
    public record SceneEntity(class_1297 entity, class_243 scenePosition, int stableOrder, String sceneId) {
    }

    /**
     * Asks that passengerId ride vehicleId. A negative seatIndex sorts after every non-negative
     * seat, and order breaks ties among equal seats.
     */
    public record SceneAttachment(String passengerId, String vehicleId, int seatIndex, int order) {
    }

    /**
     * Each overload in this chain forwards with one more default: a yaw offset of 0, then no flip,
     * an xOffset of 0, no bounds override, no preserved invisibility, and finally no SceneTexture.
     */
    public static void render(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction
    ) {
        render(context, entity, x, y, width, height, heightFraction, yOffset, pivotFraction, 0.0f);
    }

    public static void render(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction,
        float yawOffsetDegrees
    ) {
        render(context, entity, x, y, width, height, heightFraction, yOffset, pivotFraction, yawOffsetDegrees, false);
    }

    public static void render(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction,
        float yawOffsetDegrees,
        boolean flipHorizontally
    ) {
        render(context, entity, x, y, width, height, heightFraction, yOffset, pivotFraction, yawOffsetDegrees, flipHorizontally, 0.0f);
    }

    public static void render(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction,
        float yawOffsetDegrees,
        boolean flipHorizontally,
        float xOffset
    ) {
        render(context, entity, x, y, width, height, heightFraction, yOffset, pivotFraction, yawOffsetDegrees, flipHorizontally, xOffset, null);
    }

    public static void render(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction,
        float yawOffsetDegrees,
        boolean flipHorizontally,
        float xOffset,
        boolean preserveBodyInvisibility
    ) {
        render(context, entity, x, y, width, height, heightFraction, yOffset, pivotFraction, yawOffsetDegrees, flipHorizontally, xOffset, null, preserveBodyInvisibility);
    }

    public static void render(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction,
        float yawOffsetDegrees,
        boolean flipHorizontally,
        float xOffset,
        class_238 boundsOverride
    ) {
        render(context, entity, x, y, width, height, heightFraction, yOffset, pivotFraction, yawOffsetDegrees, flipHorizontally, xOffset, boundsOverride, false);
    }

    public static void render(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction,
        float yawOffsetDegrees,
        boolean flipHorizontally,
        float xOffset,
        class_238 boundsOverride,
        boolean preserveBodyInvisibility
    ) {
        render(context, entity, x, y, width, height, heightFraction, yOffset, pivotFraction, yawOffsetDegrees, flipHorizontally, xOffset, boundsOverride, preserveBodyInvisibility, null);
    }

    /**
     * Builds a render state for one entity, turns it to the isometric view, and derives the scale
     * and offset from its box before handing everything to renderPreparedEntity. A null context,
     * entity, client or state draws nothing.
     */
    public static void render(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction,
        float yawOffsetDegrees,
        boolean flipHorizontally,
        float xOffset,
        class_238 boundsOverride,
        boolean preserveBodyInvisibility,
        SceneTexture sceneTexture
    ) {
        if (context == null || entity == null) {
            return;
        }

        class_310 minecraft = class_310.method_1551();
        if (minecraft == null) {
            return;
        }

        class_10017 state = createGuiRenderState(minecraft, entity, preserveBodyInvisibility);
        if (state == null) {
            return;
        }

        // Writes the preview light vectors before the draw; if the current lighting buffer was
        // already written, nothing happens.
        applyPreviewLighting(minecraft);
        // The flip negates the yaw after the offset is added: an offset of 10 gives -45 + 10 =
        // -35, and flipping makes it 35.
        float previewYaw = previewYawDeg() + yawOffsetDegrees;
        if (flipHorizontally) {
            previewYaw = -previewYaw;
        }
        float previewPitch = previewPitchDeg();
        // The normalized state is read by computePreviewScale and computePreviewTranslation next,
        // so this must come before them.
        normalizeLivingState(state, previewYaw);
        float scale = computePreviewScale(state, entity, width, height, heightFraction, boundsOverride);

        // The model rotation starts with a half turn about Z, then applies the pitch and the yaw.
        // cameraRotation below carries only the pitch and goes to the render camera in
        // renderPreparedEntity.
        Quaternionf rotation = new Quaternionf()
            .rotateZ((float) Math.PI)
            .rotateX(previewPitch * ((float) Math.PI / 180f))
            .rotateY(previewYaw * ((float) Math.PI / 180f));
        Quaternionf cameraRotation = new Quaternionf()
            .rotateX(previewPitch * ((float) Math.PI / 180f));
        Vector3f translation = computePreviewTranslation(entity, state, xOffset, yOffset, pivotFraction, boundsOverride);

        renderPreparedEntity(context, state, scale, translation, rotation, cameraRotation, x, y, width, height, sceneTexture);
    }

    /**
     * Draws an already prepared state into a target texture, then queues a blit of that texture to
     * the GUI rectangle x, y, width, height. The texture is cleared and drawn here, but the blit
     * only enters the context's queue. A null context or state, or a width or height of zero or
     * less, logs once and returns.
     */
    public static void renderPreparedEntity(
        class_332 context,
        class_10017 state,
        float scale,
        Vector3f translation,
        Quaternionf rotation,
        Quaternionf cameraRotation,
        int x,
        int y,
        int width,
        int height,
        SceneTexture sceneTexture
    ) {
        if (context == null || state == null || width <= 0 || height <= 0) {
            logPreviewProbeOnce(
                "renderPreparedEntity:earlyReturn",
                "ctx=" + (context != null) + " state=" + (state != null) + " w=" + width + " h=" + height
            );
            return;
        }
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null) {
            logPreviewProbeOnce("renderPreparedEntity:nullClient", "");
            return;
        }

        // The target is sized in real pixels rather than GUI units: a 100 by 80 preview at a
        // guiScale of 3 renders into a 300 by 240 texture.
        int guiScale = Math.max(1, minecraft.method_22683().method_4495());
        int textureWidth = Math.max(1, width * guiScale);
        int textureHeight = Math.max(1, height * guiScale);
        GpuTexture activeColorTexture;
        GpuTextureView activeColorView;
        GpuTexture activeDepthTexture;
        GpuTextureView activeDepthView;
        // When the caller passes no texture, the first preview of a frame gets null here and uses
        // the shared target; later previews of that frame each get one of FRAME_SCENE_TEXTURES.
        if (sceneTexture == null) sceneTexture = frameSceneTexture(context);
        if (sceneTexture != null) {
            sceneTexture.ensureSize(textureWidth, textureHeight);
            if (!sceneTexture.isReady()) {
                logPreviewProbeOnce("renderPreparedEntity:sceneTextureNotReadyAfterEnsureSize",
                        "w=" + textureWidth + " h=" + textureHeight);
                return;
            }
            activeColorTexture = sceneTexture.colorTexture;
            activeColorView = sceneTexture.colorView;
            activeDepthTexture = sceneTexture.depthTexture;
            activeDepthView = sceneTexture.depthView;
        } else {
            ensureSceneRenderTarget(textureWidth, textureHeight);
            if (sceneColorTexture == null || sceneDepthTexture == null || sceneColorTextureView == null || sceneDepthTextureView == null) {
                logPreviewProbeOnce("renderPreparedEntity:fallbackTargetUnavailable",
                        "color=" + (sceneColorTexture != null) + " depth=" + (sceneDepthTexture != null));
                return;
            }
            activeColorTexture = sceneColorTexture;
            activeColorView = sceneColorTextureView;
            activeDepthTexture = sceneDepthTexture;
            activeDepthView = sceneDepthTextureView;
        }
        // Clears color to 0 and depth to 1.0, so the previous preview's pixels never show through
        // the transparent parts.
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(activeColorTexture, 0, activeDepthTexture, 1.0D);
        // The projection and both output overrides are saved before they change, so the finally
        // block below can put them back even if drawing throws.
        RenderSystem.backupProjectionMatrix();
        GpuTextureView previousColorOverride = RenderSystem.outputColorTextureOverride;
        GpuTextureView previousDepthOverride = RenderSystem.outputDepthTextureOverride;
        RenderSystem.outputColorTextureOverride = activeColorView;
        RenderSystem.outputDepthTextureOverride = activeDepthView;

        try {
            // Uses a projection sized to the texture, so one texture pixel maps to one unit of the
            // pose stack translated below.
            RenderSystem.setProjectionMatrix(ENTITY_PROJECTION_MATRIX.method_71092(textureWidth, textureHeight), class_10366.field_54954);
            // Selects the lighting slot field_60028, which is the slot whose buffer region
            // applyPreviewLighting wrote; the finally block selects it again once drawing is done.
            class_308 lighting = minecraft.field_1773.method_71114();
            if (lighting != null) {
                lighting.method_71034(class_308.class_11274.field_60028);
            }
            class_4587 matrices = new class_4587();
            // The origin moves to the texture's center and the scale is guiScale times the preview
            // scale. Z is negated, so depth runs opposite to X and Y in the pose stack.
            matrices.method_46416(textureWidth / 2.0F, textureHeight / 2.0F, 0.0F);
            float renderScale = guiScale * scale;
            matrices.method_22905(renderScale, renderScale, -renderScale);
            // The translation and rotation are applied after the scale, so the offset is in entity
            // units and is scaled along with the model.
            if (translation != null) {
                matrices.method_46416(translation.x, translation.y, translation.z);
            }
            if (rotation != null) {
                matrices.method_22907(rotation);
            }

            class_12075 camera = new class_12075();
            if (cameraRotation != null) {
                // The camera receives the inverse of the pitch rotation, turned half a turn about
                // Y.
                camera.field_63081 = new Quaternionf(cameraRotation).conjugate().rotateY((float) Math.PI);
            }

            class_11684 dispatcher = minecraft.field_1773.method_72911();
            class_898 entityRenderManager = minecraft.method_1561();
            // Submission and method_73002 both happen inside the preview scope, and
            // try-with-resources closes that scope even if method_72976 throws.
            try (RalriLioRenderer.PreviewRenderScope ignored = RalriLioRenderer.enterGuiPreviewRenderContext()) {
                entityRenderManager.method_72976(state, camera, 0.0D, 0.0D, 0.0D, matrices, dispatcher.method_73003());
                dispatcher.method_73002();
            }
        } finally {
            // Restores what was saved before the try. Without this, later GUI drawing would still
            // go into the preview texture under the preview projection.
            RenderSystem.outputColorTextureOverride = previousColorOverride;
            RenderSystem.outputDepthTextureOverride = previousDepthOverride;
            RenderSystem.restoreProjectionMatrix();
            class_308 lighting = minecraft.field_1773.method_71114();
            if (lighting != null) {
                lighting.method_71034(class_308.class_11274.field_60028);
            }
        }

        // The blit samples the drawn color view with NEAREST filtering into the rectangle x, y to
        // x + width, y + height. It uses the context's current pose and scissor area, so the
        // preview is clipped like other GUI elements.
        class_11231 setup = class_11231.method_70900(activeColorView, RenderSystem.getSamplerCache().method_75297(FilterMode.NEAREST));
        class_8030 scissorArea = context.field_44659.method_70863();
        class_11241 blitState = new class_11241(
            class_10799.field_59968,
            setup,
            new Matrix3x2f(context.method_51448()),
            x,
            y,
            x + width,
            y + height,
            0.0F,
            1.0F,
            1.0F,
            0.0F,
            -1,
            scissorArea
        );
        context.field_59826.method_70919(blitState);
    }

    public static void renderPresetEntity(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction
    ) {
        // resolvePreviewBoundsOverride returns null for entities that are not RalriLioEntity, so
        // those fall back to their hitbox.
        render(context, entity, x, y, width, height, heightFraction, yOffset, pivotFraction, 0.0f, false, 0.0f, resolvePreviewBoundsOverride(entity));
    }

    /**
     * Same as the other renderPresetEntity, but draws into the caller's SceneTexture instead of
     * the per-frame choice.
     */
    public static void renderPresetEntity(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction,
        SceneTexture sceneTexture
    ) {
        render(context, entity, x, y, width, height, heightFraction, yOffset, pivotFraction, 0.0f, false, 0.0f, resolvePreviewBoundsOverride(entity), false, sceneTexture);
    }

    /**
     * Passes the same arguments as the first renderPresetEntity, so a custom model gets its bounds
     * override the same way.
     */
    public static void renderCustomModel(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction
    ) {
        render(context, entity, x, y, width, height, heightFraction, yOffset, pivotFraction, 0.0f, false, 0.0f, resolvePreviewBoundsOverride(entity));
    }

    /**
     * With no attachments, nothing rides; every entity stays at its scenePosition.
     */
    public static void renderScene(
        class_332 context,
        List<SceneEntity> sceneEntities,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction
    ) {
        renderScene(context, sceneEntities, List.of(), x, y, width, height, heightFraction, yOffset, pivotFraction);
    }

    public static void renderScene(
        class_332 context,
        List<SceneEntity> sceneEntities,
        List<SceneAttachment> attachments,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction
    ) {
        renderScene(context, sceneEntities, attachments, x, y, width, height, heightFraction, yOffset, pivotFraction, null);
    }

    /**
     * Places every scene entity, recenters the group on the middle of its combined bounds, chooses
     * a yaw and camera distance that fit the corners, and draws the entities one after another
     * into a single target. Null or empty lists, a null client, or a size of zero or less draw
     * nothing.
     */
    private static void renderScene(
        class_332 context,
        List<SceneEntity> sceneEntities,
        List<SceneAttachment> attachments,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction,
        SceneTexture sceneTexture
    ) {
        if (context == null || sceneEntities == null || sceneEntities.isEmpty() || width <= 0 || height <= 0) {
            return;
        }

        class_310 minecraft = class_310.method_1551();
        if (minecraft == null) {
            return;
        }

        // This moves the entities themselves, including any riding adjustments, so the positions
        // read in the loop below already include attachments.
        positionSceneEntities(sceneEntities, attachments);

        List<PreparedSceneEntity> prepared = new ArrayList<>(sceneEntities.size());
        for (SceneEntity sceneEntity : sceneEntities) {
            if (sceneEntity == null || sceneEntity.entity() == null) {
                continue;
            }

            // Reads the position back from the entity rather than from scenePosition, so riding
            // offsets applied by applyAttachmentPlacement are kept. computeSceneEntityBox then
            // shifts the box by zero.
            class_243 scenePos = new class_243(sceneEntity.entity().method_23317(), sceneEntity.entity().method_23318(), sceneEntity.entity().method_23321());
            SceneBoxResult sceneBox = computeSceneEntityBox(sceneEntity.entity(), scenePos);
            prepared.add(new PreparedSceneEntity(sceneEntity, scenePos, sceneBox.box(), sceneBox.source()));
        }

        if (prepared.isEmpty()) {
            return;
        }

        // The scene pivot sits at pivotFraction of the combined height: bounds from y 0 to 2 with
        // a pivotFraction of 0.5 give a pivot of 1.0, while X and Z use the center of the bounds.
        SceneBounds bounds = SceneBounds.from(prepared);
        double sceneCenterX = (bounds.minX + bounds.maxX) * 0.5D;
        double sceneCenterZ = (bounds.minZ + bounds.maxZ) * 0.5D;
        double scenePivotY = bounds.minY + (bounds.maxY - bounds.minY) * pivotFraction;
        // Called once more before drawing, at the second applyPreviewLighting; that call only
        // writes if the lighting buffer or stride changed in between.
        applyPreviewLighting(minecraft);
        float previewPitch = scenePreviewPitchDeg();
        SceneView sceneView = resolveSceneView(
            prepared,
            previewPitch,
            width,
            height,
            heightFraction,
            sceneCenterX,
            scenePivotY,
            sceneCenterZ
        );
        Quaternionf sceneRotation = sceneView.sceneRotation();
        // Copied, so renderSceneBatch's rotation is a separate object from the one inside the
        // chosen SceneView.
        Quaternionf entityRotation = new Quaternionf(sceneRotation);
        Quaternionf cameraRotation = sceneView.cameraRotation();
        SceneCameraFit cameraFit = sceneView.cameraFit();
        List<PreparedSceneRender> renderItems = new ArrayList<>(prepared.size());
        for (PreparedSceneEntity entry : prepared) {
            class_1297 entity = entry.sceneEntity().entity();
            class_243 scenePos = entry.scenePos();
            // Moves each entity so the scene center and pivot become the origin;
            // computeSceneRenderTranslation then reads its box in these recentred coordinates.
            setPreviewPosition(
                entity,
                scenePos.field_1352 - sceneCenterX,
                scenePos.field_1351 - scenePivotY,
                scenePos.field_1350 - sceneCenterZ
            );
            // The hitbox is rebuilt after the move so method_5829 reports the new place.
            if (entity instanceof RalriLioEntity npc) {
                npc.updateHitboxFromTransform();
            }

            // Scene entities never keep body invisibility, unlike the single path, where the
            // caller chooses.
            class_10017 state = createGuiRenderState(minecraft, entity, false);
            if (state == null) {
                continue;
            }

            // Unlike normalizeLivingState, field_53446 is left as the entity produced it, so each
            // member keeps its own turn within the scene.
            normalizeSceneLivingState(state);
            Vector3f translation = computeSceneRenderTranslation(entity, state, yOffset, pivotFraction, sceneRotation);
            renderItems.add(new PreparedSceneRender(entity, state, translation, translation.z, entry.sceneEntity().stableOrder(), scenePos));
        }
        if (renderItems.isEmpty()) {
            return;
        }
        // The sort key is the negated rotated Z, so items with larger Z draw first, and ties keep
        // stableOrder ascending.
        renderItems.sort(Comparator
            .comparingDouble((PreparedSceneRender item) -> -item.cameraDepth())
            .thenComparingInt(PreparedSceneRender::stableOrder));
        applyPreviewLighting(minecraft);
        logSceneRenderItems(renderItems);
        renderSceneBatch(context, minecraft, renderItems, entityRotation, cameraRotation, cameraFit.cameraDistance(), x, y, width, height, sceneTexture);
    }

    /**
     * Builds the default view at scenePreviewYawDeg, then one view per candidate yaw, and keeps
     * whichever needs the shortest camera distance. Within 0.0001 the yaw closer to the default
     * wins. The best candidate is used only if it beats the default by the SCENE_FIT_SWITCH_RATIO
     * margin; otherwise the default view is returned.
     */
    private static SceneView resolveSceneView(
        List<PreparedSceneEntity> prepared,
        float previewPitch,
        int width,
        int height,
        float heightFraction,
        double sceneCenterX,
        double scenePivotY,
        double sceneCenterZ
    ) {
        float defaultYaw = scenePreviewYawDeg();
        SceneView defaultView = buildSceneView(
            prepared,
            previewPitch,
            defaultYaw,
            width,
            height,
            heightFraction,
            sceneCenterX,
            scenePivotY,
            sceneCenterZ
        );

        SceneView bestView = defaultView;
        // The camera distance is the score: a smaller distance means the scene fills more of the
        // viewport at that yaw.
        float bestScore = defaultView.cameraFit().cameraDistance();
        for (float candidateYaw : SCENE_FIT_YAW_CANDIDATES_DEG) {
            SceneView candidate = buildSceneView(
                prepared,
                previewPitch,
                candidateYaw,
                width,
                height,
                heightFraction,
                sceneCenterX,
                scenePivotY,
                sceneCenterZ
            );
            float score = candidate.cameraFit().cameraDistance();
            // A candidate must beat the best by more than 0.0001; the first candidate, -45, equals
            // the default yaw and only ties, so the default remains best.
            if (score < bestScore - 0.0001f) {
                bestScore = score;
                bestView = candidate;
                continue;
            }
            if (Math.abs(score - bestScore) <= 0.0001f && Math.abs(candidate.previewYawDeg() - defaultYaw) < Math.abs(bestView.previewYawDeg() - defaultYaw)) {
                bestView = candidate;
            }
        }

        // Example: with a default distance of 5.0, a best candidate of 4.8 is above 4.7 and is
        // dropped, while 4.6 is accepted.
        if (bestView != defaultView && bestView.cameraFit().cameraDistance() < defaultView.cameraFit().cameraDistance() * SCENE_FIT_SWITCH_RATIO) {
            return bestView;
        }
        return defaultView;
    }

    /**
     * The scene rotation applies the negated pitch and then the yaw, while the camera rotation
     * carries only the pitch. The fit is measured with the scene rotation, so the returned
     * distance matches how renderSceneBatch places the entities.
     */
    private static SceneView buildSceneView(
        List<PreparedSceneEntity> prepared,
        float previewPitch,
        float previewYaw,
        int width,
        int height,
        float heightFraction,
        double sceneCenterX,
        double scenePivotY,
        double sceneCenterZ
    ) {
        Quaternionf sceneRotation = new Quaternionf()
            .rotateX(-previewPitch * ((float) Math.PI / 180f))
            .rotateY(previewYaw * ((float) Math.PI / 180f));
        Quaternionf cameraRotation = new Quaternionf()
            .rotateX(-previewPitch * ((float) Math.PI / 180f));
        SceneCameraFit cameraFit = computeSceneCameraFit(
            prepared,
            sceneRotation,
            width,
            height,
            heightFraction,
            sceneCenterX,
            scenePivotY,
            sceneCenterZ
        );
        return new SceneView(previewYaw, sceneRotation, cameraRotation, cameraFit);
    }

    /**
     * Identical to the public renderScene with attachments; the frame texture rule decides the
     * target.
     */
    public static void renderPresetScene(
        class_332 context,
        List<SceneEntity> sceneEntities,
        List<SceneAttachment> attachments,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction
    ) {
        renderScene(context, sceneEntities, attachments, x, y, width, height, heightFraction, yOffset, pivotFraction, null);
    }

    public static void renderPresetScene(
        class_332 context,
        List<SceneEntity> sceneEntities,
        List<SceneAttachment> attachments,
        int x,
        int y,
        int width,
        int height,
        float heightFraction,
        float yOffset,
        float pivotFraction,
        SceneTexture sceneTexture
    ) {
        renderScene(context, sceneEntities, attachments, x, y, width, height, heightFraction, yOffset, pivotFraction, sceneTexture);
    }

    /**
     * Puts each entity at its scenePosition (the origin when it is null) with its orientation
     * taken from its data, then applies riding when any attachments are given. Null entries are
     * skipped.
     */
    private static void positionSceneEntities(List<SceneEntity> sceneEntities, List<SceneAttachment> attachments) {
        if (sceneEntities == null || sceneEntities.isEmpty()) {
            return;
        }
        for (SceneEntity sceneEntity : sceneEntities) {
            if (sceneEntity == null || sceneEntity.entity() == null) {
                continue;
            }
            class_1297 entity = sceneEntity.entity();
            syncPreviewOrientation(entity);
            // A null scenePosition means the origin, the same default that computeSceneEntityBox
            // uses.
            class_243 scenePos = sceneEntity.scenePosition() != null ? sceneEntity.scenePosition() : class_243.field_1353;
            setPreviewPosition(entity, scenePos.field_1352, scenePos.field_1351, scenePos.field_1350);
            if (entity instanceof RalriLioEntity npc) {
                npc.updateHitboxFromTransform();
            }
        }
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        applyAttachmentPlacement(sceneEntities, attachments);
    }

    /**
     * Builds a node per entity with a proxy, clears and resyncs each proxy, and mounts passengers
     * in seat order. It then walks every riding chain from its unmounted roots and copies the
     * proxy positions back to the rendered entities.
     */
    private static void applyAttachmentPlacement(List<SceneEntity> sceneEntities, List<SceneAttachment> attachments) {
        Map<String, SceneNode> byId = new HashMap<>();
        List<SceneNode> nodes = new ArrayList<>();
        for (int i = 0; i < sceneEntities.size(); i++) {
            SceneEntity sceneEntity = sceneEntities.get(i);
            if (sceneEntity == null || sceneEntity.entity() == null) {
                continue;
            }
            // A missing or blank sceneId becomes "e" plus the list index. Attachment ids are
            // looked up exactly as given, without trimming.
            String sceneId = sanitizeSceneId(sceneEntity.sceneId(), i);
            class_1297 proxy = resolveAttachmentProxy(sceneEntity.entity());
            if (proxy == null) {
                proxy = sceneEntity.entity();
            }
            SceneNode node = new SceneNode(sceneId, sceneEntity.entity(), proxy, sceneEntity.stableOrder());
            // A duplicate sceneId replaces the earlier entry in byId, so attachments reach only
            // the last node with that id, though both nodes stay in nodes.
            byId.put(sceneId, node);
            nodes.add(node);
        }
        if (nodes.isEmpty()) {
            return;
        }

        for (SceneNode node : nodes) {
            class_1297 proxy = node.proxyEntity();
            if (proxy == null) {
                continue;
            }
            // Every proxy is reset with method_5848 and resynced before any mounting, so riding
            // left over from an earlier call to this cached proxy does not carry over.
            proxy.method_5848();
            syncProxyFromRender(proxy, node.renderEntity());
        }

        List<SceneAttachment> validAttachments = new ArrayList<>();
        for (SceneAttachment attachment : attachments) {
            if (attachment == null) {
                continue;
            }
            String passengerId = attachment.passengerId();
            String vehicleId = attachment.vehicleId();
            // An attachment is dropped if either id is missing or blank, if both ids are the same,
            // or if either id has no node.
            if (passengerId == null || passengerId.isBlank() || vehicleId == null || vehicleId.isBlank() || passengerId.equals(vehicleId)) {
                continue;
            }
            if (!byId.containsKey(passengerId) || !byId.containsKey(vehicleId)) {
                continue;
            }
            validAttachments.add(attachment);
        }
        if (validAttachments.isEmpty()) {
            return;
        }

        // Example: seats 1, -1 and 0 are tried in the order 0, 1, -1; equal seats fall back to
        // order and then to passengerId.
        validAttachments.sort(Comparator
            .comparingInt((SceneAttachment entry) -> entry.seatIndex() >= 0 ? entry.seatIndex() : Integer.MAX_VALUE)
            .thenComparingInt(SceneAttachment::order)
            .thenComparing(SceneAttachment::passengerId));

        Set<String> passengerIds = new HashSet<>();
        for (SceneAttachment attachment : validAttachments) {
            SceneNode passenger = byId.get(attachment.passengerId());
            SceneNode vehicle = byId.get(attachment.vehicleId());
            if (passenger == null || vehicle == null || passenger.proxyEntity() == null || vehicle.proxyEntity() == null) {
                continue;
            }
            // Only a mount that method_5873 reports as done makes a node a passenger; a refused
            // mount leaves that node as a root.
            boolean mounted = passenger.proxyEntity().method_5873(vehicle.proxyEntity(), true, false);
            if (mounted) {
                passengerIds.add(passenger.sceneId());
            }
        }

        // Roots are every node that did not mount. They are walked in stableOrder, so the
        // positioning order is fixed.
        List<SceneNode> roots = new ArrayList<>();
        for (SceneNode node : nodes) {
            if (!passengerIds.contains(node.sceneId())) {
                roots.add(node);
            }
        }
        roots.sort(Comparator.comparingInt(SceneNode::stableOrder));

        // Shared across roots, so an entity reached from two roots is positioned only by the
        // first.
        Set<class_1297> visited = new HashSet<>();
        for (SceneNode root : roots) {
            if (root == null || root.proxyEntity() == null) {
                continue;
            }
            updateRidingChain(root.proxyEntity(), visited);
        }

        // The rendered entity takes the proxy's final position and yaw, which is how riding
        // offsets reach what is drawn.
        for (SceneNode node : nodes) {
            if (node.proxyEntity() == null) {
                continue;
            }
            copyProxyTransformToRender(node.proxyEntity(), node.renderEntity());
        }
    }

    /**
     * Example: a null or blank id at index 3 becomes "e3", and " cart " becomes "cart".
     */
    private static String sanitizeSceneId(String sceneId, int index) {
        if (sceneId == null || sceneId.isBlank()) {
            return "e" + index;
        }
        return sceneId.trim();
    }

    /**
     * Calls method_24201 for each passenger and then recurses into it, so a stack of riders is
     * positioned top-down from the root. The visited set stops a cycle or a revisit.
     */
    private static void updateRidingChain(class_1297 vehicle, Set<class_1297> visited) {
        if (vehicle == null || visited == null || !visited.add(vehicle)) {
            return;
        }
        // Iterates over a copy, so changes to the passenger list made during method_24201 or the
        // recursion do not disturb this loop.
        List<class_1297> passengers = List.copyOf(vehicle.method_5685());
        for (class_1297 passenger : passengers) {
            if (passenger == null) {
                continue;
            }
            vehicle.method_24201(passenger);
            updateRidingChain(passenger, visited);
        }
    }

    /**
     * Returns a cached proxy when one was built for the same render entity, its method_73183 is
     * the same object, and its descriptor still matches; its data and hitbox are then refreshed.
     * Otherwise a new proxy is built and cached. Any entity that is not a RalriLioEntity is its
     * own proxy.
     */
    private static class_1297 resolveAttachmentProxy(class_1297 renderEntity) {
        if (renderEntity instanceof RalriLioEntity npc) {
            String descriptor = buildProxyDescriptor(npc);
            ProxyBinding binding = SCENE_PROXY_CACHE.get(renderEntity);
            if (binding != null && binding.proxyEntity() != null
                && binding.proxyEntity().method_73183() == renderEntity.method_73183()
                && binding.descriptor().equals(descriptor)) {
                if (binding.proxyEntity() instanceof RalriLioEntity proxyNpc) {
                    proxyNpc.setData(npc.getData());
                    proxyNpc.updateHitboxFromTransform();
                }
                return binding.proxyEntity();
            }

            class_1297 created = createProxyEntity(npc, descriptor);
            if (created == null) {
                // If no proxy can be built, the render entity rides directly and nothing is
                // cached.
                return renderEntity;
            }
            SCENE_PROXY_CACHE.put(renderEntity, new ProxyBinding(descriptor, created));
            return created;
        }
        return renderEntity;
    }

    /**
     * Descriptor format is "<entity id>|<variant>". Without a usable entity id it is the plain
     * string "ralrilio", which has no '|'.
     */
    private static String buildProxyDescriptor(RalriLioEntity npc) {
        class_2960 modelEntityId = resolveModelEntityId(npc);
        if (modelEntityId == null) {
            return "ralrilio";
        }
        String variant = "";
        if (npc.getData() != null && npc.getData().model() != null && npc.getData().model().entityVariant() != null) {
            variant = MobVariantSupport.normalizeVariantToken(npc.getData().model().entityVariant());
        }
        return modelEntityId + "|" + variant;
    }

    /**
     * Returns a registry id only for a non-custom, non-player model whose entityId parses, is
     * registered, and resolves to a type other than field_6097 and other than the mod's own NPC
     * types; every other case gives null and the "ralrilio" descriptor.
     */
    private static class_2960 resolveModelEntityId(RalriLioEntity npc) {
        if (npc == null || npc.getData() == null || npc.getData().model() == null) {
            return null;
        }
        ModelData model = npc.getData().model();
        String type = model.type();
        if ("custom".equalsIgnoreCase(type)) {
            return null;
        }
        if (type == null || type.isBlank() || "player".equalsIgnoreCase(type) || "minecraft:player".equalsIgnoreCase(model.entityId())) {
            return null;
        }
        class_2960 id = class_2960.method_12829(model.entityId());
        if (id != null && class_7923.field_41177.method_10250(id)) {
            class_1299<?> entityType = class_7923.field_41177.method_63535(id);
            if (entityType == null || entityType == class_1299.field_6097 || RalriLioMod.isOwnNpcType(entityType)) {
                return null;
            }
            return id;
        }
        return null;
    }

    private static class_1297 createProxyEntity(RalriLioEntity npc, String descriptor) {
        if (npc == null || npc.method_73183() == null || descriptor == null) {
            return null;
        }
        // Parse the descriptor. "a:b|v" yields id a:b and variant v, and "a:b|" yields an empty
        // variant. "ralrilio" has no '|', so the id is null and the RalriLioEntity copy below is
        // used.
        int split = descriptor.indexOf('|');
        class_2960 entityId = split > 0 ? class_2960.method_12829(descriptor.substring(0, split)) : null;
        String variant = split >= 0 && split + 1 < descriptor.length() ? descriptor.substring(split + 1) : "";
        if (entityId != null && class_7923.field_41177.method_10250(entityId)) {
            class_1299<?> type = class_7923.field_41177.method_63535(entityId);
            if (type != null && type != class_1299.field_6097 && !RalriLioMod.isOwnNpcType(type)) {
                // The variant is applied only to an entity built from the registry type; the
                // fallback below copies the NPC's data instead.
                class_1297 created = type.method_5883(npc.method_73183(), class_3730.field_16462);
                if (created != null) {
                    MobVariantSupport.applyVariant(created, variant);
                    return created;
                }
            }
        }
        // The fallback proxy is an RalriLioEntity with the same data and a recomputed hitbox.
        RalriLioEntity proxy = new RalriLioEntity(RalriLioMod.entityTypeFor(npc.getData()), npc.method_73183());
        proxy.setData(npc.getData());
        proxy.updateHitboxFromTransform();
        return proxy;
    }

    /**
     * Copies the render entity's data (when both are RalriLioEntity), position, yaw and pitch onto
     * the proxy. A living proxy also gets the render entity's method_73188 value, or its plain yaw
     * otherwise, through method_5636 and method_5847.
     */
    private static void syncProxyFromRender(class_1297 proxy, class_1297 render) {
        if (proxy == null || render == null) {
            return;
        }
        if (proxy instanceof RalriLioEntity proxyNpc && render instanceof RalriLioEntity renderNpc) {
            proxyNpc.setData(renderNpc.getData());
            proxyNpc.updateHitboxFromTransform();
        }
        proxy.method_5808(render.method_23317(), render.method_23318(), render.method_23321(), render.method_36454(), render.method_36455());
        proxy.method_36456(render.method_36454());
        proxy.method_36457(render.method_36455());
        if (proxy instanceof class_1309 livingProxy) {
            float yaw = render instanceof class_1309 livingRender ? livingRender.method_73188() : render.method_36454();
            livingProxy.method_5636(yaw);
            livingProxy.method_5847(yaw);
        }
    }

    /**
     * The reverse of syncProxyFromRender for transforms only: position, yaw, pitch and, for living
     * render entities, the same two method_5636 and method_5847 calls. The hitbox is then rebuilt.
     */
    private static void copyProxyTransformToRender(class_1297 proxy, class_1297 render) {
        if (proxy == null || render == null) {
            return;
        }
        render.method_5808(proxy.method_23317(), proxy.method_23318(), proxy.method_23321(), proxy.method_36454(), proxy.method_36455());
        render.method_36456(proxy.method_36454());
        render.method_36457(proxy.method_36455());
        if (render instanceof class_1309 livingRender) {
            float yaw = proxy instanceof class_1309 livingProxy ? livingProxy.method_73188() : proxy.method_36454();
            livingRender.method_5636(yaw);
            livingRender.method_5847(yaw);
        }
        if (render instanceof RalriLioEntity npc) {
            npc.updateHitboxFromTransform();
        }
    }

    /**
     * Turns the data rotation into entity angles. The yaw is 180 - rot.y passed through
     * class_3532.method_15393 (rot.y = 30 gives 150 before that call), and the pitch is rot.x as
     * given. Entities without transform data are left alone.
     */
    private static void syncPreviewOrientation(class_1297 entity) {
        if (!(entity instanceof RalriLioEntity npc) || npc.getData() == null || npc.getData().transform() == null) {
            return;
        }

        Float3 rot = npc.getData().transform().rot();
        float yaw = class_3532.method_15393(180.0f - rot.y());
        float pitch = rot.x();

        entity.method_36456(yaw);
        entity.method_36457(pitch);

        if (entity instanceof class_1309 living) {
            living.method_5636(yaw);
            living.method_5847(yaw);
        }
    }

    /**
     * Returns world bounds for previewing a RalriLioEntity: bounds from RalriLioRenderer when they
     * are finite, otherwise, for "custom" models, the model's local bounds scaled by the
     * transform's combinedScale and moved to the entity's position plus pos * MODEL_UNIT. Any
     * other case returns null, and callers then use the hitbox.
     */
    private static class_238 resolvePreviewBoundsOverride(class_1297 entity) {
        if (!(entity instanceof RalriLioEntity npc)) {
            return null;
        }
        if (npc.getData() == null || npc.getData().model() == null) {
            return null;
        }

        // RalriLioRenderer bounds take precedence. Custom-model bounds are only computed when
        // those are absent or non-finite.
        class_238 mobPreviewBounds = RalriLioRenderer.resolvePreviewBounds(entity);
        if (isFiniteBox(mobPreviewBounds)) {
            return mobPreviewBounds;
        }

        if (!"custom".equalsIgnoreCase(npc.getData().model().type())) {
            return null;
        }

        class_238 localBounds = resolveCustomPreviewLocalBounds(npc.getData().model().entityId());
        if (!isFiniteBox(localBounds)) {
            return null;
        }

        TransformD transform = npc.getData().transform();
        // Without a transform, the offset is zero and the scale is one on every axis.
        Double3 pos = transform != null ? transform.pos() : Double3.ZERO;
        Float3 combinedScale = transform != null ? transform.combinedScale() : Float3.ONE;

        // A negative scale flips an axis, so min and max are swapped back: local X from -0.5 to
        // 0.5 at scale -2 gives 1 and -1, stored as -1 and 1.
        double minX = localBounds.field_1323 * combinedScale.x();
        double maxX = localBounds.field_1320 * combinedScale.x();
        if (minX > maxX) {
            double swap = minX;
            minX = maxX;
            maxX = swap;
        }

        double minY = localBounds.field_1322 * combinedScale.y();
        double maxY = localBounds.field_1325 * combinedScale.y();
        if (minY > maxY) {
            double swap = minY;
            minY = maxY;
            maxY = swap;
        }

        double minZ = localBounds.field_1321 * combinedScale.z();
        double maxZ = localBounds.field_1324 * combinedScale.z();
        if (minZ > maxZ) {
            double swap = minZ;
            minZ = maxZ;
            maxZ = swap;
        }

        // Example: an entity at x 10 with pos.x 8 gets an origin of 10 + 8 * 0.0625 = 10.5.
        double originX = npc.method_23317() + pos.x() * MODEL_UNIT;
        double originY = npc.method_23318() + pos.y() * MODEL_UNIT;
        double originZ = npc.method_23321() + pos.z() * MODEL_UNIT;

        class_238 resolvedBounds = new class_238(
            originX + minX,
            originY + minY,
            originZ + minZ,
            originX + maxX,
            originY + maxY,
            originZ + maxZ
        );
        logPreviewBoundsOnce(npc.getData().model().entityId(), localBounds, resolvedBounds);
        return resolvedBounds;
    }

    /**
     * The definition's local bounds times its unit scale come first. If those are missing or not
     * finite, the loaded registry model's bounds are used, and null comes back when neither is
     * usable.
     */
    private static class_238 resolveCustomPreviewLocalBounds(String modelId) {
        if (modelId == null || modelId.isBlank()) {
            return null;
        }
        CustomModelDefinition definition = CustomModelManager.getModel(modelId).orElse(null);
        if (definition != null && isFiniteBox(definition.getLocalBounds())) {
            class_238 scaled = scaleBox(definition.getLocalBounds(), definition.getUnitScale());
            if (isFiniteBox(scaled)) {
                return scaled;
            }
        }

        LoadedCustomModel model = resolveCustomModel(modelId);
        if (model != null && isFiniteBox(model.bounds())) {
            return model.bounds();
        }
        return null;
    }

    /**
     * Logs the local and resolved boxes once per model id; a null id shares the key "<null>", and
     * a null box prints zeros.
     */
    private static void logPreviewBoundsOnce(String modelId, class_238 localBounds, class_238 resolvedBounds) {
        String key = modelId != null ? modelId : "<null>";
        if (!PREVIEW_BOUNDS_LOGGED.add(key)) {
            return;
        }
        RalriLioMod.LOGGER.info(
            "PreviewBounds modelId={} local=[{},{},{} -> {},{},{}] resolved=[{},{},{} -> {},{},{}]",
            key,
            fmt(localBounds != null ? localBounds.field_1323 : 0.0D),
            fmt(localBounds != null ? localBounds.field_1322 : 0.0D),
            fmt(localBounds != null ? localBounds.field_1321 : 0.0D),
            fmt(localBounds != null ? localBounds.field_1320 : 0.0D),
            fmt(localBounds != null ? localBounds.field_1325 : 0.0D),
            fmt(localBounds != null ? localBounds.field_1324 : 0.0D),
            fmt(resolvedBounds != null ? resolvedBounds.field_1323 : 0.0D),
            fmt(resolvedBounds != null ? resolvedBounds.field_1322 : 0.0D),
            fmt(resolvedBounds != null ? resolvedBounds.field_1321 : 0.0D),
            fmt(resolvedBounds != null ? resolvedBounds.field_1320 : 0.0D),
            fmt(resolvedBounds != null ? resolvedBounds.field_1325 : 0.0D),
            fmt(resolvedBounds != null ? resolvedBounds.field_1324 : 0.0D)
        );
    }

    /**
     * Tries the exact id, then "geometry." plus the id, then scans listIds for the first
     * case-insensitive match. A match is equality with either form, or a loaded id that ends with
     * the id or with "." plus it; "wolf" matches "geometry.big_wolf". The scan returns the first
     * hit in listIds order.
     */
    private static LoadedCustomModel resolveCustomModel(String modelId) {
        if (modelId == null || modelId.isBlank()) {
            return null;
        }
        LoadedCustomModel direct = CustomModelRegistry.get(modelId);
        if (direct != null) {
            return direct;
        }
        LoadedCustomModel prefixed = CustomModelRegistry.get("geometry." + modelId);
        if (prefixed != null) {
            return prefixed;
        }
        for (String loadedId : CustomModelRegistry.listIds()) {
            if (loadedId == null) {
                continue;
            }
            if (loadedId.equalsIgnoreCase(modelId)
                || loadedId.equalsIgnoreCase("geometry." + modelId)
                || loadedId.regionMatches(true, Math.max(0, loadedId.length() - modelId.length()), modelId, 0, modelId.length())
                || loadedId.regionMatches(true, Math.max(0, loadedId.length() - (modelId.length() + 1)), "." + modelId, 0, modelId.length() + 1)) {
                return CustomModelRegistry.get(loadedId);
            }
        }
        return null;
    }

    /**
     * Multiplies every corner by factor, then swaps min and max on each axis, so a negative factor
     * still gives an ordered box. A box or factor that is not finite gives null.
     */
    private static class_238 scaleBox(class_238 box, double factor) {
        if (!isFiniteBox(box) || !Double.isFinite(factor)) {
            return null;
        }
        double minX = box.field_1323 * factor;
        double minY = box.field_1322 * factor;
        double minZ = box.field_1321 * factor;
        double maxX = box.field_1320 * factor;
        double maxY = box.field_1325 * factor;
        double maxZ = box.field_1324 * factor;
        if (minX > maxX) {
            double swap = minX;
            minX = maxX;
            maxX = swap;
        }
        if (minY > maxY) {
            double swap = minY;
            minY = maxY;
            maxY = swap;
        }
        if (minZ > maxZ) {
            double swap = minZ;
            minZ = maxZ;
            maxZ = swap;
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Locale.ROOT keeps the dot as the decimal separator in every locale, for example 1.500.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Only logs state through logDebugState, under label (or "preview" when it is blank). Areas
     * smaller than 80 by 60, or calls with showText false, return right after logging.
     */
    public static void renderDebugOverlay(
        class_332 context,
        class_1297 entity,
        int x,
        int y,
        int width,
        int height,
        boolean showText,
        String label
    ) {
        if (context == null || width <= 0 || height <= 0) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null) {
            return;
        }
        if (label == null || label.isBlank()) {
            label = "preview";
        }

        if (!showText || width < 80 || height < 60) {
            logDebugState(entity, label);
            return;
        }

        Float3 dataRot = null;
        if (entity instanceof RalriLioEntity npc) {
            if (npc.getData() != null && npc.getData().transform() != null) {
                dataRot = npc.getData().transform().rot();
            }
        }

        float previewYaw = previewYawDeg();
        float previewPitch = previewPitchDeg();
        float bodyYaw = 180.0f + previewYaw;
        String line1 = String.format(Locale.ROOT, "camYaw=%.1f camPitch=%.1f", previewYaw, previewPitch);
        String line2 = dataRot != null
            ? String.format(Locale.ROOT, "bodyYaw=%.1f dataRot=%.1f/%.1f/%.1f", bodyYaw, dataRot.x(), dataRot.y(), dataRot.z())
            : String.format(Locale.ROOT, "bodyYaw=%.1f dataRot=n/a", bodyYaw);
        int textX = x + 4;
        int textY = y + 4;
        int bgWidth = Math.max(minecraft.field_1772.method_1727(line1), minecraft.field_1772.method_1727(line2)) + 6;
        int bgHeight = minecraft.field_1772.field_2000 * 2 + 6;

        logDebugState(entity, label);
    }


    /**
     * Builds a render state through the entity's own renderer at a partial tick of 1.0, applies
     * the preview's opacity rule, sets field_61820 to PREVIEW_LIGHT, clears field_61823 and zeroes
     * field_61821. The unchecked cast lets any entity's renderer be used with the shared state
     * type.
     */
    private static class_10017 createGuiRenderState(class_310 minecraft, class_1297 entity, boolean preserveBodyInvisibility) {
        @SuppressWarnings("unchecked")
        class_897<class_1297, class_10017> renderer = (class_897<class_1297, class_10017>) minecraft.method_1561().method_3953(entity);
        class_10017 state = renderer.method_62425(entity, 1.0f);
        RalriLioRenderer.forceOpaqueBodyForPreview(state, preserveBodyInvisibility);
        state.field_61820 = PREVIEW_LIGHT;
        state.field_61823.clear();
        state.field_61821 = 0;
        return state;
    }

    /**
     * Sets field_53446 to 180 plus the preview yaw and zeroes field_53447 and field_53448. When
     * field_53453 is not zero, the two size fields are divided by it and it is set to 1. Example:
     * field_53453 = 2 and field_53329 = 1.2 give 0.6.
     */
    private static void normalizeLivingState(class_10017 state, float yawDegrees) {
        stabilizeArmorStandState(state);
        if (state instanceof class_10042 livingState) {
            livingState.field_53446 = 180.0f + yawDegrees;
            livingState.field_53447 = 0.0f;
            livingState.field_53448 = 0.0f;
            if (livingState.field_53453 != 0.0f) {
                livingState.field_53329 /= livingState.field_53453;
                livingState.field_53330 /= livingState.field_53453;
                livingState.field_53453 = 1.0f;
            }
        }
    }

    private static void normalizeSceneLivingState(class_10017 state) {
        stabilizeArmorStandState(state);
        if (state instanceof class_10042 livingState) {
            livingState.field_53447 = 0.0f;
            livingState.field_53448 = 0.0f;
            if (livingState.field_53453 != 0.0f) {
                livingState.field_53329 /= livingState.field_53453;
                livingState.field_53330 /= livingState.field_53453;
                livingState.field_53453 = 1.0f;
            }
        }
    }

    /**
     * Armor stand states go through ArmorStandPropSupport before either normalizer changes the
     * living fields.
     */
    private static void stabilizeArmorStandState(class_10017 state) {
        ArmorStandPropSupport.stabilizeRenderState(state);
    }

    /**
     * Fits the entity's isometric silhouette into heightFraction of the area and returns the
     * smaller of the height-limited and width-limited scales. Example: a 0.6 by 1.8 hitbox gives
     * isoHoriz 0.849, isoWidth 0.566 and screenHeight 1.8 * 0.816 + 0.849 * 0.577 = 1.960. In a
     * 100 by 100 area at 0.8, the result is min(80 / 1.960, 80 / 0.566) = 40.8.
     */
    private static float computePreviewScale(class_10017 state, class_1297 entity, int width, int height, float heightFraction, class_238 boundsOverride) {
        float entityHeight = state.field_53330;
        float entityWidthX = state.field_53329;
        float entityWidthZ = state.field_53329;
        boolean haveAccurateBounds = isFiniteBox(boundsOverride);
        // Box sizes replace the state's sizes only where they are positive, and the defaults 1.8,
        // 0.6 and 0.6 cover anything still not positive or NaN.
        class_238 box = haveAccurateBounds ? boundsOverride : entity.method_5829();
        if (box != null && Double.isFinite(box.field_1322) && Double.isFinite(box.field_1325)) {
            float boxHeight = (float) (box.field_1325 - box.field_1322);
            float boxWidthX = (float) (box.field_1320 - box.field_1323);
            float boxWidthZ = (float) (box.field_1324 - box.field_1321);

            if (boxHeight > 0.0f) {
                entityHeight = boxHeight;
            }
            if (boxWidthX > 0.0f) {
                entityWidthX = boxWidthX;
            }
            if (boxWidthZ > 0.0f) {
                entityWidthZ = boxWidthZ;
            }
        }

        if (!(entityHeight > 0.0f)) {
            entityHeight = 1.8f;
        }
        if (!(entityWidthX > 0.0f)) {
            entityWidthX = 0.6f;
        }
        if (!(entityWidthZ > 0.0f)) {
            entityWidthZ = 0.6f;
        }

        // A hitbox width is divided by 1.5 before fitting, which lets the entity fill more of the
        // width than an accurate override would.
        float widthDivisor = haveAccurateBounds ? 1.0f : 1.5f;
        float isoHoriz = (entityWidthX + entityWidthZ) / ISO_WIDTH_SCALE;
        float isoWidth = isoHoriz / widthDivisor;
        // isometric pitch in radians
        float pitchRad = 0.6154729f;
        // cos is about 0.816 and sin about 0.577 at this angle; the height seen on screen is the
        // vertical extent foreshortened by cos plus the horizontal diagonal raised by sin.
        float pitchCos = (float) Math.cos(pitchRad);
        float pitchSin = (float) Math.sin(pitchRad);
        float screenHeight = entityHeight * pitchCos + isoHoriz * pitchSin;

        // Defensive: with the defaults above both values stay positive, so this returns 1 only if
        // a computation still gives zero or less.
        if (screenHeight <= 0.0f || isoWidth <= 0.0f) {
            return 1.0f;
        }

        float targetHeight = height * heightFraction;
        float targetWidth = width * heightFraction;
        float scaleByHeight = targetHeight / screenHeight;
        float scaleByWidth = targetWidth / isoWidth;
        return Math.min(scaleByHeight, scaleByWidth);
    }

    /**
     * Returns the offset from the entity's position to its box center in X and Z and to
     * pivotFraction of its height in Y, plus the caller's offsets. Example: a box from y 64 to
     * 65.8 with a pivotFraction of 0.5 and an entity at y 64 gives 0.9. Without a finite box, it
     * uses the state's height, or 1.8.
     */
    private static Vector3f computePreviewTranslation(
        class_1297 entity,
        class_10017 state,
        float xOffset,
        float yOffset,
        float pivotFraction,
        class_238 boundsOverride
    ) {
        class_238 box = isFiniteBox(boundsOverride) ? boundsOverride : entity.method_5829();
        if (box != null && Double.isFinite(box.field_1322) && Double.isFinite(box.field_1325)) {
            double centerX = (box.field_1323 + box.field_1320) * 0.5D;
            double centerZ = (box.field_1321 + box.field_1324) * 0.5D;
            double pivotY = box.field_1322 + (box.field_1325 - box.field_1322) * pivotFraction;
            return new Vector3f(
                (float) (centerX - entity.method_23317()) + xOffset,
                (float) (pivotY - entity.method_23318()) + yOffset,
                (float) (centerZ - entity.method_23321())
            );
        }

        float fallbackHeight = state.field_53330 > 0.0f ? state.field_53330 : 1.8f;
        return new Vector3f(xOffset, fallbackHeight * pivotFraction + yOffset, 0.0f);
    }

    /**
     * Returns a box and its source name, trying the preview override, then the hitbox, then a
     * scaled 0.6 by 1.8 by 0.6 column. The first two are shifted from the entity's position to
     * scenePosition and must have positive size on every axis.
     */
    private static SceneBoxResult computeSceneEntityBox(class_1297 entity, class_243 scenePosition) {
        class_243 safeScenePos = scenePosition != null ? scenePosition : class_243.field_1353;
        class_238 previewBounds = resolvePreviewBoundsOverride(entity);
        if (isFiniteBox(previewBounds) && previewBounds.field_1320 > previewBounds.field_1323 && previewBounds.field_1325 > previewBounds.field_1322 && previewBounds.field_1324 > previewBounds.field_1321) {
            return new SceneBoxResult(previewBounds.method_989(
                safeScenePos.field_1352 - entity.method_23317(),
                safeScenePos.field_1351 - entity.method_23318(),
                safeScenePos.field_1350 - entity.method_23321()
            ), "custom_preview_bounds");
        }
        class_238 box = entity.method_5829();
        if (isFiniteBox(box) && box.field_1320 > box.field_1323 && box.field_1325 > box.field_1322 && box.field_1324 > box.field_1321) {
            return new SceneBoxResult(box.method_989(
                safeScenePos.field_1352 - entity.method_23317(),
                safeScenePos.field_1351 - entity.method_23318(),
                safeScenePos.field_1350 - entity.method_23321()
            ), "entity_hitbox");
        }

        // Example: a combinedScale of (2, 1, 0.5) gives 1.2 wide, 1.8 high and 0.3 deep; each
        // factor is taken as absolute and at least 0.01, and the column stands on scenePosition.
        float width = 0.6f;
        float depth = 0.6f;
        float height = 1.8f;
        if (entity instanceof RalriLioEntity npc && npc.getData() != null && npc.getData().transform() != null) {
            Float3 combinedScale = npc.getData().transform().combinedScale();
            width *= Math.max(0.01f, Math.abs(combinedScale.x()));
            depth *= Math.max(0.01f, Math.abs(combinedScale.z()));
            height *= Math.max(0.01f, Math.abs(combinedScale.y()));
        }

        double halfWidth = width * 0.5D;
        double halfDepth = depth * 0.5D;
        return new SceneBoxResult(new class_238(
            safeScenePos.field_1352 - halfWidth,
            safeScenePos.field_1351,
            safeScenePos.field_1350 - halfDepth,
            safeScenePos.field_1352 + halfWidth,
            safeScenePos.field_1351 + height,
            safeScenePos.field_1350 + halfDepth
        ), "scaled_fallback");
    }

    /**
     * False for null or for any corner that is NaN or infinite; the box's order is not checked
     * here.
     */
    private static boolean isFiniteBox(class_238 box) {
        if (box == null) {
            return false;
        }
        return Double.isFinite(box.field_1323)
            && Double.isFinite(box.field_1322)
            && Double.isFinite(box.field_1321)
            && Double.isFinite(box.field_1320)
            && Double.isFinite(box.field_1325)
            && Double.isFinite(box.field_1324);
    }

    /**
     * Moves the entity but passes its current yaw and pitch back, so only the position changes.
     */
    private static void setPreviewPosition(class_1297 entity, double x, double y, double z) {
        if (entity == null) {
            return;
        }
        entity.method_5808(x, y, z, entity.method_36454(), entity.method_36455());
    }

    /**
     * Rotates each of the eight corners of every box into view space about the scene center and
     * pivot, and finds the camera distance at which each corner lies inside the padded field of
     * view and in front of the near plane. The projected width and height are returned only for
     * logging.
     */
    private static SceneCameraFit computeSceneCameraFit(
        List<PreparedSceneEntity> prepared,
        Quaternionf rotation,
        int width,
        int height,
        float heightFraction,
        double sceneCenterX,
        double scenePivotY,
        double sceneCenterZ
    ) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float requiredDistance = 0.6f;
        // Clamped to between 0.05 and 1: a heightFraction of 2 gives 1, and 0.01 gives 0.05.
        float viewportFraction = Math.max(0.05f, Math.min(1.0f, heightFraction * SCENE_FIT_PADDING));
        float halfFovY = (SCENE_PREVIEW_FOV_DEG * ((float) Math.PI / 180f)) * 0.5f;
        // The horizontal half angle follows the aspect ratio: a 200 by 100 view gives atan(tan 20
        // * 2), about 36 degrees.
        float halfFovX = (float) Math.atan(Math.tan(halfFovY) * Math.max(1.0f, width) / Math.max(1.0f, height));
        float tanHalfFovX = Math.max(0.01f, (float) Math.tan(halfFovX) * viewportFraction);
        float tanHalfFovY = Math.max(0.01f, (float) Math.tan(halfFovY) * viewportFraction);

        for (PreparedSceneEntity entry : prepared) {
            class_238 box = entry.sceneBox();
            double[] xs = new double[] {box.field_1323, box.field_1320};
            double[] ys = new double[] {box.field_1322, box.field_1325};
            double[] zs = new double[] {box.field_1321, box.field_1324};

            for (double px : xs) {
                for (double py : ys) {
                    for (double pz : zs) {
                        Vector3f projected = new Vector3f(
                            (float) (px - sceneCenterX),
                            (float) (py - scenePivotY),
                            (float) (pz - sceneCenterZ)
                        ).rotate(rotation);
                        minX = Math.min(minX, projected.x);
                        maxX = Math.max(maxX, projected.x);
                        minY = Math.min(minY, projected.y);
                        maxY = Math.max(maxY, projected.y);
                        // With the camera at -distance on Z, a corner at view-space z sits
                        // (distance - z) in front of it. The near check needs distance of at least
                        // z + 0.6. Fitting the corner needs |x| / (distance - z) to be at most
                        // tanHalfFovX, so distance must be at least z + |x| / tanHalfFovX.
                        requiredDistance = Math.max(requiredDistance, projected.z + SCENE_CAMERA_NEAR_Z + SCENE_CAMERA_DEPTH_MARGIN);
                        requiredDistance = Math.max(requiredDistance, projected.z + (Math.abs(projected.x) / tanHalfFovX));
                        // Example: a square view at heightFraction 1 has tanHalfFovY = tan 20 *
                        // 0.92 = 0.335, so a corner at y 1 and z 0 needs a distance of 2.99.
                        requiredDistance = Math.max(requiredDistance, projected.z + (Math.abs(projected.y) / tanHalfFovY));
                    }
                }
            }
        }

        // A flat or empty extent is replaced by 1 to keep the logged sizes positive.
        float projectedWidth = maxX - minX;
        float projectedHeight = maxY - minY;
        if (!(projectedWidth > 0.0f)) {
            projectedWidth = 1.0f;
        }
        if (!(projectedHeight > 0.0f)) {
            projectedHeight = 1.0f;
        }
        float targetWidth = width * viewportFraction;
        float targetHeight = height * viewportFraction;
        float cameraDistance = Math.max(requiredDistance, SCENE_CAMERA_NEAR_Z + SCENE_CAMERA_DEPTH_MARGIN);
        logSceneFitMetrics(prepared, projectedWidth, projectedHeight, targetWidth, targetHeight, cameraDistance);
        return new SceneCameraFit(cameraDistance, projectedWidth, projectedHeight);
    }

    /**
     * Finds the box center and the pivot height (plus yOffset) in the recentred scene coordinates,
     * or the entity's position plus the pivot height when no finite box exists. It then rotates
     * that point by the scene rotation so renderSceneBatch can add it after the camera offset.
     */
    private static Vector3f computeSceneRenderTranslation(
        class_1297 entity,
        class_10017 state,
        float yOffset,
        float pivotFraction,
        Quaternionf sceneRotation
    ) {
        class_238 boundsOverride = resolvePreviewBoundsOverride(entity);
        class_238 box = isFiniteBox(boundsOverride) ? boundsOverride : entity.method_5829();
        Vector3f translation;
        if (box != null
            && Double.isFinite(box.field_1323)
            && Double.isFinite(box.field_1320)
            && Double.isFinite(box.field_1322)
            && Double.isFinite(box.field_1325)
            && Double.isFinite(box.field_1321)
            && Double.isFinite(box.field_1324)) {
            double centerX = (box.field_1323 + box.field_1320) * 0.5D;
            double centerZ = (box.field_1321 + box.field_1324) * 0.5D;
            double pivotY = box.field_1322 + (box.field_1325 - box.field_1322) * pivotFraction;
            translation = new Vector3f(
                (float) centerX,
                (float) (pivotY + yOffset),
                (float) centerZ
            );
        } else {
            float fallbackHeight = state.field_53330 > 0.0f ? state.field_53330 : 1.8f;
            translation = new Vector3f(
                (float) entity.method_23317(),
                (float) entity.method_23318() + fallbackHeight * pivotFraction + yOffset,
                (float) entity.method_23321()
            );
        }
        // Rotates a copy of the rotation, so the caller's quaternion is not changed; the resulting
        // z is the depth key used when sorting.
        return translation.rotate(new Quaternionf(sceneRotation));
    }

    /**
     * Debug only: logs the fit together with a count of entities per bounds source, sorted by
     * name, for example "custom_preview_bounds:1,entity_hitbox:2".
     */
    private static void logSceneFitMetrics(
        List<PreparedSceneEntity> prepared,
        float projectedWidth,
        float projectedHeight,
        float targetWidth,
        float targetHeight,
        float cameraDistance
    ) {
        if (!RalriLioMod.LOGGER.isDebugEnabled() || prepared == null || prepared.isEmpty()) {
            return;
        }
        Map<String, Integer> boundsSources = new HashMap<>();
        for (PreparedSceneEntity entry : prepared) {
            String source = entry.boundsSource() != null ? entry.boundsSource() : "unknown";
            boundsSources.merge(source, 1, Integer::sum);
        }
        List<String> labels = new ArrayList<>(boundsSources.size());
        boundsSources.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> labels.add(entry.getKey() + ":" + entry.getValue()));
        RalriLioMod.LOGGER.debug(
            "ScenePreviewFit entities={} projected={}x{} target={}x{} cameraDistance={} fov={} boundsSources={}",
            prepared.size(),
            fmt(projectedWidth),
            fmt(projectedHeight),
            fmt(targetWidth),
            fmt(targetHeight),
            fmt(cameraDistance),
            fmt(SCENE_PREVIEW_FOV_DEG),
            String.join(",", labels)
        );
    }

    /**
     * Debug only: logs each item's scene origin and rotated translation in draw order, separated
     * by " | ".
     */
    private static void logSceneRenderItems(List<PreparedSceneRender> renderItems) {
        if (!RalriLioMod.LOGGER.isDebugEnabled() || renderItems == null || renderItems.isEmpty()) {
            return;
        }
        List<String> labels = new ArrayList<>(renderItems.size());
        for (PreparedSceneRender item : renderItems) {
            class_243 sceneOrigin = item.sceneOrigin() != null ? item.sceneOrigin() : class_243.field_1353;
            Vector3f cameraOrigin = item.translation();
            labels.add(item.stableOrder()
                + ":scene=(" + fmt(sceneOrigin.field_1352) + "," + fmt(sceneOrigin.field_1351) + "," + fmt(sceneOrigin.field_1350) + ")"
                + "->camera=(" + fmt(cameraOrigin.x) + "," + fmt(cameraOrigin.y) + "," + fmt(cameraOrigin.z) + ")"
            );
        }
        RalriLioMod.LOGGER.debug("ScenePreviewTransforms {}", String.join(" | ", labels));
    }

    /**
     * Draws every prepared state into one target under a perspective projection, places the camera
     * by moving everything back by cameraDistance, and queues one blit for the whole scene. The
     * target rules and the save and restore steps match renderPreparedEntity.
     */
    private static void renderSceneBatch(
        class_332 context,
        class_310 minecraft,
        List<PreparedSceneRender> renderItems,
        Quaternionf rotation,
        Quaternionf cameraRotation,
        float cameraDistance,
        int x,
        int y,
        int width,
        int height,
        SceneTexture sceneTexture
    ) {
        if (context == null || minecraft == null || renderItems == null || renderItems.isEmpty()) {
            return;
        }

        int guiScale = Math.max(1, minecraft.method_22683().method_4495());
        int sceneWidth = Math.max(1, width * guiScale);
        int sceneHeight = Math.max(1, height * guiScale);

        GpuTexture activeColorTexture;
        GpuTextureView activeColorView;
        GpuTexture activeDepthTexture;
        GpuTextureView activeDepthView;
        if (sceneTexture == null) sceneTexture = frameSceneTexture(context);
        if (sceneTexture != null) {
            sceneTexture.ensureSize(sceneWidth, sceneHeight);
            if (!sceneTexture.isReady()) return;
            activeColorTexture = sceneTexture.colorTexture;
            activeColorView = sceneTexture.colorView;
            activeDepthTexture = sceneTexture.depthTexture;
            activeDepthView = sceneTexture.depthView;
        } else {
            ensureSceneRenderTarget(sceneWidth, sceneHeight);
            if (sceneColorTexture == null || sceneDepthTexture == null || sceneColorTextureView == null || sceneDepthTextureView == null) return;
            activeColorTexture = sceneColorTexture;
            activeColorView = sceneColorTextureView;
            activeDepthTexture = sceneDepthTexture;
            activeDepthView = sceneDepthTextureView;
        }
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(activeColorTexture, 0, activeDepthTexture, 1.0D);
        RenderSystem.backupProjectionMatrix();
        GpuTextureView previousColorOverride = RenderSystem.outputColorTextureOverride;
        GpuTextureView previousDepthOverride = RenderSystem.outputDepthTextureOverride;
        RenderSystem.outputColorTextureOverride = activeColorView;
        RenderSystem.outputDepthTextureOverride = activeDepthView;

        try {
            RenderSystem.setProjectionMatrix(
                SCENE_PROJECTION_MATRIX.method_71095(sceneWidth, sceneHeight, SCENE_PREVIEW_FOV_DEG),
                class_10366.field_54953
            );

            class_4587 matrices = new class_4587();
            // Everything is pushed back by cameraDistance, the distance computeSceneCameraFit
            // found, so the fitted corners fall inside the field of view.
            matrices.method_46416(0.0F, 0.0F, -cameraDistance);

            class_12075 camera = new class_12075();
            camera.field_63081 = new Quaternionf(cameraRotation).conjugate().rotateY((float) Math.PI);

            class_11684 dispatcher = minecraft.field_1773.method_72911();
            class_898 entityRenderManager = minecraft.method_1561();
            try (RalriLioRenderer.PreviewRenderScope ignored = RalriLioRenderer.enterGuiPreviewRenderContext()) {
                for (PreparedSceneRender item : renderItems) {
                    // Each item is pushed and popped around its own translation and rotation, and
                    // the pop in finally keeps the stack balanced if a draw throws.
                    matrices.method_22903();
                    try {
                        matrices.method_46416(item.translation().x, item.translation().y, item.translation().z);
                        matrices.method_22907(rotation);
                        entityRenderManager.method_72976(item.state(), camera, 0.0D, 0.0D, 0.0D, matrices, dispatcher.method_73003());
                    } finally {
                        matrices.method_22909();
                    }
                }
                // Called once after all items have been submitted, inside the preview scope.
                dispatcher.method_73002();
            }
        } finally {
            RenderSystem.outputColorTextureOverride = previousColorOverride;
            RenderSystem.outputDepthTextureOverride = previousDepthOverride;
            RenderSystem.restoreProjectionMatrix();
            class_308 lighting = minecraft.field_1773.method_71114();
            if (lighting != null) {
                lighting.method_71034(class_308.class_11274.field_60028);
            }
            // Forgets the buffer that was last written, so the next applyPreviewLighting writes
            // the preview light vectors again.
            previewLightBuffer = null;
        }

        class_11231 setup = class_11231.method_70900(activeColorView, RenderSystem.getSamplerCache().method_75297(FilterMode.NEAREST));
        class_8030 scissorArea = context.field_44659.method_70863();
        class_11241 blitState = new class_11241(
            class_10799.field_59968,
            setup,
            new Matrix3x2f(context.method_51448()),
            x,
            y,
            x + width,
            y + height,
            0.0F,
            1.0F,
            1.0F,
            0.0F,
            -1,
            scissorArea
        );
        context.field_59826.method_70919(blitState);
    }

    /**
     * Null for the first preview of a frame that passes no SceneTexture, which draws into the
     * shared target; each later one of that frame gets its own target from FRAME_SCENE_TEXTURES.
     */
    private static SceneTexture frameSceneTexture(class_332 context) {
        // A context that differs by identity starts a new frame: the counter resets and this first
        // caller gets the shared target. A caller that passes its own SceneTexture never reaches
        // this method, so it does not use up an entry. Example: three previews in one frame use
        // the shared target, then entry 0, then entry 1.
        if (context != sceneTextureFrame) {
            sceneTextureFrame = context;
            frameSceneTexturesUsed = 0;
            return null;
        }
        if (frameSceneTexturesUsed == FRAME_SCENE_TEXTURES.size()) {
            FRAME_SCENE_TEXTURES.add(new SceneTexture());
        }
        return FRAME_SCENE_TEXTURES.get(frameSceneTexturesUsed++);
    }

    /**
     * This is the shared target for the first call of a frame that passes no SceneTexture. A size
     * change releases and reallocates it, so previews of different sizes sharing it across frames
     * reallocate each time.
     */
    private static void ensureSceneRenderTarget(int width, int height) {
        // Rebuilds when either texture is missing or closed, or when the size differs; the views
        // are rebuilt together with the textures.
        boolean recreate = sceneColorTexture == null
            || sceneDepthTexture == null
            || sceneColorTexture.isClosed()
            || sceneDepthTexture.isClosed()
            || sceneTextureWidth != width
            || sceneTextureHeight != height;
        if (!recreate) {
            return;
        }
        releaseSceneRenderTarget();
        sceneColorTexture = RenderSystem.getDevice().createTexture(
            () -> "ralrilio_scene_preview_color",
            12,
            TextureFormat.RGBA8,
            width,
            height,
            1,
            1
        );
        sceneColorTextureView = RenderSystem.getDevice().createTextureView(sceneColorTexture);
        sceneDepthTexture = RenderSystem.getDevice().createTexture(
            () -> "ralrilio_scene_preview_depth",
            8,
            TextureFormat.DEPTH32,
            width,
            height,
            1,
            1
        );
        sceneDepthTextureView = RenderSystem.getDevice().createTextureView(sceneDepthTexture);
        sceneTextureWidth = width;
        sceneTextureHeight = height;
    }

    /**
     * Logs each reason once per run; the detail logged is the one from the first call with that
     * reason.
     */
    private static void logPreviewProbeOnce(String reason, String detail) {
        if (!PREVIEW_PROBE_LOGGED.add(reason)) {
            return;
        }
        RalriLioMod.LOGGER.info("[PreviewRender] probe reason={} {}", reason, detail);
    }

    /**
     * Closes the views before the textures and zeroes the recorded size, so the next
     * ensureSceneRenderTarget always rebuilds.
     */
    private static void releaseSceneRenderTarget() {
        if (sceneColorTextureView != null) {
            sceneColorTextureView.close();
            sceneColorTextureView = null;
        }
        if (sceneDepthTextureView != null) {
            sceneDepthTextureView.close();
            sceneDepthTextureView = null;
        }
        if (sceneColorTexture != null) {
            sceneColorTexture.close();
            sceneColorTexture = null;
        }
        if (sceneDepthTexture != null) {
            sceneDepthTexture.close();
            sceneDepthTexture = null;
        }
        sceneTextureWidth = 0;
        sceneTextureHeight = 0;
    }

    /**
     * A scene member with its position after placement and riding, its box in scene coordinates,
     * and the name of the rule that produced the box.
     */
    private record PreparedSceneEntity(SceneEntity sceneEntity, class_243 scenePos, class_238 sceneBox, String boundsSource) { }

    private record SceneBoxResult(class_238 box, String source) { }

    /**
     * cameraDepth is translation.z, the sort key; sceneOrigin is kept only for logging.
     */
    private record PreparedSceneRender(
        class_1297 entity,
        class_10017 state,
        Vector3f translation,
        float cameraDepth,
        int stableOrder,
        class_243 sceneOrigin
    ) {
    }

    /**
     * cameraDistance drives both the choice of yaw and the camera offset; the projected sizes are
     * logged only.
     */
    private record SceneCameraFit(float cameraDistance, float projectedWidth, float projectedHeight) { }

    private record SceneView(float previewYawDeg, Quaternionf sceneRotation, Quaternionf cameraRotation, SceneCameraFit cameraFit) { }

    /**
     * renderEntity is what gets drawn, and proxyEntity is what rides; for entities that are not
     * RalriLioEntity, both are the same object.
     */
    private record SceneNode(String sceneId, class_1297 renderEntity, class_1297 proxyEntity, int stableOrder) { }

    /**
     * Cached per render entity; the proxy is reused only while descriptor still matches
     * buildProxyDescriptor.
     */
    private record ProxyBinding(String descriptor, class_1297 proxyEntity) { }

    private record SceneBounds(
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ
    ) {
        /**
         * Takes the min and max of every box. An empty list would leave infinities, which
         * renderScene avoids by returning before this when nothing was prepared.
         */
        private static SceneBounds from(List<PreparedSceneEntity> prepared) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;

            for (PreparedSceneEntity entry : prepared) {
                class_238 box = entry.sceneBox();
                minX = Math.min(minX, box.field_1323);
                minY = Math.min(minY, box.field_1322);
                minZ = Math.min(minZ, box.field_1321);
                maxX = Math.max(maxX, box.field_1320);
                maxY = Math.max(maxY, box.field_1325);
                maxZ = Math.max(maxZ, box.field_1324);
            }

            return new SceneBounds(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /**
     * Plots single pixels from (cx, cy) for length steps along yaw minus 90 degrees, skipping a
     * pixel equal to the last one plotted, then marks the center with a 3 by 3 square. A yaw of 90
     * gives the direction (1, 0), and 0 gives (0, -1).
     */
    private static void drawDebugArrow(class_332 context, int cx, int cy, float yawDegrees, int length, int color) {
        double angleRad = Math.toRadians(yawDegrees - 90.0f);
        double dx = Math.cos(angleRad);
        double dy = Math.sin(angleRad);
        int lastX = cx;
        int lastY = cy;
        for (int i = 0; i <= length; i++) {
            int px = (int) Math.round(cx + dx * i);
            int py = (int) Math.round(cy + dy * i);
            if (px == lastX && py == lastY) {
                continue;
            }
            context.method_25294(px, py, px + 1, py + 1, color);
            lastX = px;
            lastY = py;
        }
        context.method_25294(cx - 1, cy - 1, cx + 2, cy + 2, color);
    }

    /**
     * Logs the label, camera angles, body yaw and data rotation for an entity only when that text
     * differs from what was last logged for its identityHashCode, so a preview drawn every frame
     * logs once until something changes.
     */
    private static void logDebugState(class_1297 entity, String label) {
        if (entity == null) {
            return;
        }

        int key = System.identityHashCode(entity);
        Float3 dataRot = null;
        if (entity instanceof RalriLioEntity npc) {
            if (npc.getData() != null && npc.getData().transform() != null) {
                dataRot = npc.getData().transform().rot();
            }
        }

        float previewYaw = previewYawDeg();
        float previewPitch = previewPitchDeg();
        float bodyYaw = 180.0f + previewYaw;
        String rotString = dataRot != null
            ? String.format(Locale.ROOT, "%.1f/%.1f/%.1f", dataRot.x(), dataRot.y(), dataRot.z())
            : "n/a";
        String signature = String.format(
            Locale.ROOT,
            "%s camYaw=%.1f camPitch=%.1f bodyYaw=%.1f dataRot=%s",
            label,
            previewYaw,
            previewPitch,
            bodyYaw,
            rotString
        );

        String previous = DEBUG_LOG_CACHE.get(key);
        if (signature.equals(previous)) {
            return;
        }
        DEBUG_LOG_CACHE.put(key, signature);

        class_2960 typeId = class_7923.field_41177.method_10221(entity.method_5864());
        RalriLioMod.LOGGER.info("PreviewDebug {} entity={} {}", label, typeId, signature);
    }

    // Writes the fixed face light directions into the item lighting slot once per buffer.
    private static void applyPreviewLighting(class_310 minecraft) {
        class_308 lighting = minecraft.field_1773.method_71114();
        if (!(lighting instanceof DiffuseLightingAccessor accessor)) {
            return;
        }

        GpuBuffer buffer = accessor.ralrilio$getBuffer();
        long stride = accessor.ralrilio$getRoundedUboSize();
        if (buffer == null || buffer.isClosed()) {
            return;
        }
        // The same buffer and stride mean that the light vectors are still in place, so nothing is
        // uploaded.
        if (buffer == previewLightBuffer && stride == previewLightStride) {
            return;
        }

        // Two directions of four floats each fill the first 32 bytes; flip limits the upload to
        // those bytes, and the slice below covers field_60022 bytes.
        ByteBuffer data = ByteBuffer.allocateDirect(class_308.field_60022).order(ByteOrder.nativeOrder());
        writeLightVector(data, FACE_LIGHT_0);
        writeLightVector(data, FACE_LIGHT_1);
        data.flip();
        // Each lighting slot lives at its ordinal times the rounded stride, so only the
        // field_60028 slot is overwritten.
        long offset = class_308.class_11274.field_60028.ordinal() * stride;
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(offset, class_308.field_60022), data);
        previewLightBuffer = buffer;
        previewLightStride = stride;
    }

    /**
     * Writes x, y, z and a 0 as the fourth float, so each direction takes 16 bytes.
     */
    private static void writeLightVector(ByteBuffer buffer, Vector3f direction) {
        buffer.putFloat(direction.x);
        buffer.putFloat(direction.y);
        buffer.putFloat(direction.z);
        buffer.putFloat(0.0f);
    }

    /**
     * -45; render adds the caller's offset and may negate the sum.
     */
    private static float previewYawDeg() {
        return -ISOMETRIC_YAW_DEG;
    }

    /**
     * -35.264; the rotation built in render uses this value without negating it again.
     */
    private static float previewPitchDeg() {
        return -ISOMETRIC_PITCH_DEG;
    }

    /**
     * -45, the default scene yaw, which the candidates in SCENE_FIT_YAW_CANDIDATES_DEG are
     * compared against.
     */
    private static float scenePreviewYawDeg() {
        return -SCENE_PREVIEW_YAW_DEG;
    }

    /**
     * buildSceneView negates this again, so the scene rotation turns about X by +35.264 degrees.
     */
    private static float scenePreviewPitchDeg() {
        return -SCENE_PREVIEW_PITCH_DEG;
    }
}
