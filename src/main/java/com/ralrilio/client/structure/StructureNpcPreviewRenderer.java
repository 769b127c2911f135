/*
 * Builds a throwaway RalriLioEntity for a structure model in the client world and draws it into a
 * rectangle of the screen. createEntity wraps the StructureNpcData in a "structure" ModelData with
 * default appearance, pose, equipment and animation data, a fixed preview yaw and reduced visual
 * modifiers. render asks the entity's renderer for its state, overrides some state fields, fits
 * the entity's bounds to the rectangle to get a scale and a centering translation, and passes
 * everything to IsometricPreviewRenderer. Bounds that are null, non-finite or empty on any axis
 * are replaced by a one-block box.
 */
package com.ralrilio.client.structure;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.client.render.IsometricPreviewRenderer;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.Double3;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.RalriLioEntity;

import java.util.List;

import net.minecraft.class_10017;
import net.minecraft.class_1299;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_897;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class StructureNpcPreviewRenderer {
    /**
     * Yaw goes into the entity's transform; the pitch drives both the view rotation and the
     * projected height used for fitting.
     */
    private static final float PREVIEW_YAW_DEGREES = 35.0f;
    private static final float PREVIEW_PITCH_DEGREES = -32.0f;
    /**
     * Share of the rectangle's width and height the fitted preview may take up.
     */
    private static final float PREVIEW_WIDTH_FRACTION = 0.82f;
    private static final float PREVIEW_HEIGHT_FRACTION = 0.78f;
    private static final float PREVIEW_MIN_SCALE = 0.05f;
    private static final int PREVIEW_LIGHT = 0x00F000F0;

    private StructureNpcPreviewRenderer() {
    }

    public static RalriLioEntity createEntity(class_310 client,
                                               StructureNpcData structureData,
                                               String structureId) {
        // Returns null without a client, world or structure content, so callers must handle a
        // missing preview.
        if (client == null || client.field_1687 == null || structureData == null || structureData.isEmpty()) {
            return null;
        }
        // A null or blank id is replaced so the model always carries a non-blank id.
        String safeStructureId = structureId == null || structureId.isBlank()
            ? "ralrilio:prop_preview"
            : structureId;
        ModelData model = new ModelData(
            "structure",
            safeStructureId,
            ModelData.DEFAULT_PLAYER_MODEL,
            "",
            BlockNpcData.DEFAULT,
            structureData
        );
        RalriLioData data = new RalriLioData(
            1,
            new TransformD(Double3.ZERO, new Float3(0.0f, PREVIEW_YAW_DEGREES, 0.0f), Float3.ONE, 1.0f),
            model,
            AppearanceData.DEFAULT,
            PoseData.DEFAULT,
            EquipmentData.DEFAULT,
            AnimationStates.DEFAULT,
            previewVisualModifiers()
        );
        class_1299<RalriLioEntity> type = RalriLioMod.entityTypeFor(data);
        RalriLioEntity entity = new RalriLioEntity(type, client.field_1687);
        // Entity stays at the origin with zero rotations, leaving the transform's yaw as its only
        // turn.
        entity.method_5814(0.0, 0.0, 0.0);
        entity.method_36456(0.0f);
        entity.method_36457(0.0f);
        entity.method_5636(0.0f);
        entity.setData(data);
        // Runs after setData so it reads the transform just stored.
        entity.updateHitboxFromTransform();
        return entity;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void render(class_332 context,
                              RalriLioEntity entity,
                              IsometricPreviewRenderer.SceneTexture sceneTexture,
                              int x,
                              int y,
                              int width,
                              int height) {
        // Nothing is drawn for a missing context or entity or a rectangle with no area.
        if (context == null || entity == null || width <= 0 || height <= 0) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1561() == null) {
            return;
        }
        class_897 rendererRaw = client.method_1561().method_3953(entity);
        if (rendererRaw == null) {
            return;
        }
        // Unchecked assignment from the raw renderer type so its state can be built for this
        // entity.
        class_897<RalriLioEntity, class_10017> renderer = rendererRaw;
        class_10017 state = renderer.method_62425(entity, 1.0f);
        if (state == null) {
            return;
        }
        // Copies PREVIEW_LIGHT into field_61820, zeroes field_61821 and empties field_61823 before
        // drawing.
        state.field_61820 = PREVIEW_LIGHT;
        state.field_61821 = 0;
        state.field_61823.clear();
        RalriLioRenderer.forceOpaqueBodyForPreview(state, false);
        class_238 bounds = resolveBounds(entity);
        float scale = computeScale(width, height, bounds);
        Vector3f translation = computeTranslation(bounds);
        Quaternionf cameraPitch = new Quaternionf().rotateX((float) Math.toRadians(PREVIEW_PITCH_DEGREES));
        // View rotation is a half turn about Z followed by the pitch; the pitch alone is passed
        // again as cameraPitch.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).mul(cameraPitch);
        // method_44380 sits in the finally block so it is always paired with method_44379, even if
        // rendering throws.
        context.method_44379(x, y, x + width, y + height);
        try {
            IsometricPreviewRenderer.renderPreparedEntity(
                context,
                state,
                scale,
                translation,
                rotation,
                cameraPitch,
                x,
                y,
                width,
                height,
                sceneTexture
            );
        } finally {
            context.method_44380();
        }
    }

    private static class_238 resolveBounds(RalriLioEntity entity) {
        if (entity == null || entity.getData() == null || entity.getData().model() == null) {
            return fallbackBounds();
        }
        // Structure content supplies its own local bounds; otherwise the entity's method_5829 box
        // is used.
        StructureNpcData structureData = entity.getData().model().structureData();
        class_238 bounds = structureData != null && !structureData.isEmpty()
            ? structureData.localBounds()
            : entity.method_5829();
        bounds = isUsableBounds(bounds) ? bounds : fallbackBounds();
        TransformD transform = entity.getData().transform();
        // Scaled by the transform so the fit matches the size actually drawn.
        return scaleBounds(bounds, transform);
    }

    /**
     * Multiplies each axis by its clamped scale magnitude and reorders min and max; x bounds -0.5
     * to 0.5 with an x scale of 2 become -1 to 1. A result that fails the usability check falls
     * back to the unscaled box.
     */
    private static class_238 scaleBounds(class_238 bounds, TransformD transform) {
        if (!isUsableBounds(bounds) || transform == null) {
            return bounds;
        }
        Float3 scale = transform.combinedScale();
        double sx = safeScale(scale != null ? scale.x() : 1.0f);
        double sy = safeScale(scale != null ? scale.y() : 1.0f);
        double sz = safeScale(scale != null ? scale.z() : 1.0f);
        double minX = Math.min(bounds.field_1323 * sx, bounds.field_1320 * sx);
        double maxX = Math.max(bounds.field_1323 * sx, bounds.field_1320 * sx);
        double minY = Math.min(bounds.field_1322 * sy, bounds.field_1325 * sy);
        double maxY = Math.max(bounds.field_1322 * sy, bounds.field_1325 * sy);
        double minZ = Math.min(bounds.field_1321 * sz, bounds.field_1324 * sz);
        double maxZ = Math.max(bounds.field_1321 * sz, bounds.field_1324 * sz);
        class_238 scaled = new class_238(minX, minY, minZ, maxX, maxY, maxZ);
        return isUsableBounds(scaled) ? scaled : bounds;
    }

    /**
     * Fits the box's horizontal diagonal to the width share and its pitched projection to the
     * height share, then takes the smaller. For the one-block box in a 100x100 rectangle: span
     * 1.414, projected height 0.848 + 1.414 * 0.530 = 1.597, byWidth 82 / 1.414 = 58.0, byHeight
     * 78 / 1.597 = 48.8, so scale is 48.8.
     */
    private static float computeScale(int width, int height, class_238 bounds) {
        class_238 safeBounds = isUsableBounds(bounds) ? bounds : fallbackBounds();
        double boundsWidth = Math.max(0.1, safeBounds.field_1320 - safeBounds.field_1323);
        double boundsHeight = Math.max(0.1, safeBounds.field_1325 - safeBounds.field_1322);
        double boundsDepth = Math.max(0.1, safeBounds.field_1324 - safeBounds.field_1321);
        // Floors of 0.1 per dimension and 0.35 for the span keep very thin boxes from producing
        // huge scales.
        double horizontalSpan = Math.max(0.35, Math.sqrt((boundsWidth * boundsWidth) + (boundsDepth * boundsDepth)));
        double pitch = Math.abs(Math.toRadians(PREVIEW_PITCH_DEGREES));
        double projectedHeight = Math.max(0.1, (boundsHeight * Math.cos(pitch)) + (horizontalSpan * Math.sin(pitch)));
        float byWidth = (float) ((width * PREVIEW_WIDTH_FRACTION) / horizontalSpan);
        float byHeight = (float) ((height * PREVIEW_HEIGHT_FRACTION) / projectedHeight);
        float scale = Math.min(byWidth, byHeight);
        // maxScale, passed with PREVIEW_MIN_SCALE to method_15363, is 0.82 of the rectangle's
        // smaller side but at least 12.
        float maxScale = Math.max(12.0f, Math.min(width, height) * 0.82f);
        return class_3532.method_15363(scale, PREVIEW_MIN_SCALE, maxScale);
    }

    /**
     * Centre of the box, so the model is drawn around its own middle instead of its origin.
     */
    private static Vector3f computeTranslation(class_238 bounds) {
        class_238 safeBounds = isUsableBounds(bounds) ? bounds : fallbackBounds();
        return new Vector3f(
            (float) ((safeBounds.field_1323 + safeBounds.field_1320) * 0.5),
            (float) ((safeBounds.field_1322 + safeBounds.field_1325) * 0.5),
            (float) ((safeBounds.field_1321 + safeBounds.field_1324) * 0.5)
        );
    }

    /**
     * Usable means all six coordinates finite and a strictly positive extent on every axis.
     */
    private static boolean isUsableBounds(class_238 bounds) {
        return bounds != null
            && Double.isFinite(bounds.field_1323)
            && Double.isFinite(bounds.field_1322)
            && Double.isFinite(bounds.field_1321)
            && Double.isFinite(bounds.field_1320)
            && Double.isFinite(bounds.field_1325)
            && Double.isFinite(bounds.field_1324)
            && bounds.field_1320 > bounds.field_1323
            && bounds.field_1325 > bounds.field_1322
            && bounds.field_1324 > bounds.field_1321;
    }

    private static class_238 fallbackBounds() {
        return new class_238(-0.5, 0.0, -0.5, 0.5, 1.0, 0.5);
    }

    /**
     * Drops the sign and keeps the magnitude between 0.05 and 24, using 1 for NaN or infinity: -3
     * gives 3, 0.01 gives 0.05, 100 gives 24.
     */
    private static double safeScale(float value) {
        if (!Float.isFinite(value)) {
            return 1.0;
        }
        double magnitude = Math.abs(value);
        if (magnitude < 0.05) {
            return 0.05;
        }
        return Math.min(24.0, magnitude);
    }

    /**
     * Keeps the hit tint, body, burning, glowing and crowd metadata values of
     * VisualModifiers.DEFAULT and sets every other argument to false, an empty string, null or an
     * empty list.
     */
    private static VisualModifiers previewVisualModifiers() {
        VisualModifiers defaults = VisualModifiers.DEFAULT;
        return new VisualModifiers(
            defaults.hitTintEnabled(),
            defaults.hitTintStrength(),
            defaults.bodyInvisibleKeepGear(),
            defaults.bodyAlpha(),
            false,
            "",
            null,
            false,
            false,
            "",
            false,
            defaults.burning(),
            defaults.burnFrame(),
            defaults.glowing(),
            defaults.glowColor(),
            List.of(),
            List.of(),
            defaults.crowdMetadata()
        );
    }
}
