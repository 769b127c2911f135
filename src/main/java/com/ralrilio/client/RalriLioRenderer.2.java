package com.ralrilio.client;

import com.ralrilio.data.Double3;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.util.LightningNpcPatterns;
import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_897;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renderer whose name label and shadow follow the model's transform (rotation, scale and
 * 1/16-block position) instead of only the entity's own position.
 */
public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /** Base shadow radius for mob models; NaN when not set. */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    @Override
    protected void method_3926(State state,
            class_4587 matrices,
            class_11659 queue,
            class_12075 cameraState) {
        if (state == null) {
            return;
        }

        class_243 originalNameLabelPos = state.field_53338;
        class_243 visualNameLabelPos = resolveVisualNameLabelPos(state);
        if (visualNameLabelPos == null) {
            super.method_3926(state, matrices, queue, cameraState);
            return;
        }

        // Temporarily move the name label to the top of the visual model bounds.
        state.field_53338 = visualNameLabelPos;
        // Restored in finally so a throwing super call never leaves the moved label position on a
        // state that is reused.
        try {
            super.method_3926(state, matrices, queue, cameraState);
        } finally {
            state.field_53338 = originalNameLabelPos;
        }
    }

    /**
     * Null for mob models, for missing state parts, and for any non-finite result. The caller then
     * renders with the untouched label position.
     */
    private static class_243 resolveVisualNameLabelPos(State state) {
        if (state == null || state.entity == null || state.data == null || state.field_53337 == null) {
            return null;
        }
        if (!isPlayerModel(state.data) && !isCustomModel(state.data) && !isBlockModel(state.data)
                && !isStructureModel(state.data) && !isItemModel(state.data)
                && !isParticleModel(state.data) && !isImageModel(state.data)) {
            return null;
        }
        // The interpolated transform is preferred, with the stored data transform as fallback.
        TransformD transform = state.entity.getRenderTransform(state.tickDelta);
        if (transform == null) {
            transform = state.data.transform();
        }
        class_238 localBounds = state.entity.getLocalModelBounds();
        class_238 transformedBounds = transformLocalBoundsForNametag(localBounds, transform);
        if (transformedBounds == null) {
            return null;
        }
        // Only player models get the riding offset; every other kind adds the zero vector.
        class_243 ridingOffset = isPlayerModel(state.data)
            ? resolvePlayerRidingVisualOffset(state.entity)
            : class_243.field_1353;
        // The label sits at the X/Z centre and the top of the bounds. Bounds from -0.5 to 0.5 with
        // top 2.0 give (0, 2.0, 0) before the offset.
        double centerX = (transformedBounds.field_1323 + transformedBounds.field_1320) * 0.5 + ridingOffset.field_1352;
        double centerZ = (transformedBounds.field_1321 + transformedBounds.field_1324) * 0.5 + ridingOffset.field_1350;
        double headY = transformedBounds.field_1325 + ridingOffset.field_1351;
        if (!Double.isFinite(centerX) || !Double.isFinite(headY) || !Double.isFinite(centerZ)) {
            return null;
        }
        return new class_243(centerX, headY, centerZ);
    }

    /**
     * Bounds come back rotated and scaled about the local origin but not moved by the transform's
     * position. Null means "use the default label position", so any non-finite input gives up
     * rather than placing the label badly.
     */
    private static class_238 transformLocalBoundsForNametag(class_238 localBounds, TransformD transform) {
        if (!isFiniteBox(localBounds) || transform == null) {
            return null;
        }
        Float3 scale = transform.combinedScale();
        if (scale == null || !Float.isFinite(scale.x()) || !Float.isFinite(scale.y()) || !Float.isFinite(scale.z())) {
            return null;
        }
        Matrix4f matrix = new Matrix4f();
        if (transform.hasRotationQuaternion()) {
            Quaternionf quat = transform.rotQuat();
            if (quat == null
                    || !Float.isFinite(quat.x)
                    || !Float.isFinite(quat.y)
                    || !Float.isFinite(quat.z)
                    || !Float.isFinite(quat.w)) {
                return null;
            }
            matrix.rotate(quat);
        } else {
            Float3 rot = transform.rot();
            if (rot == null || !Float.isFinite(rot.x()) || !Float.isFinite(rot.y()) || !Float.isFinite(rot.z())) {
                return null;
            }
            // The order Y, then X, then Z sets the result when more than one angle is non-zero.
            // Reordering moves the label for combined rotations.
            matrix.rotateY((float) Math.toRadians(rot.y()));
            matrix.rotateX((float) Math.toRadians(rot.x()));
            matrix.rotateZ((float) Math.toRadians(rot.z()));
        }
        // Scaling comes after rotation in the matrix, so corners are scaled first and then
        // rotated.
        matrix.scale(scale.x(), scale.y(), scale.z());

        // Transform all eight corners and take their axis-aligned bounds.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        Vector3f corner = new Vector3f();
        // All eight corners are needed because a rotated box's extents are not its rotated min and
        // max corners. A 1×1 footprint turned 45° about Y spans about 1.414 on X and Z.
        for (int xIndex = 0; xIndex < 2; xIndex++) {
            float x = (float) (xIndex == 0 ? localBounds.field_1323 : localBounds.field_1320);
            for (int yIndex = 0; yIndex < 2; yIndex++) {
                float y = (float) (yIndex == 0 ? localBounds.field_1322 : localBounds.field_1325);
                for (int zIndex = 0; zIndex < 2; zIndex++) {
                    float z = (float) (zIndex == 0 ? localBounds.field_1321 : localBounds.field_1324);
                    corner.set(x, y, z);
                    matrix.transformPosition(corner);
                    if (!Float.isFinite(corner.x) || !Float.isFinite(corner.y) || !Float.isFinite(corner.z)) {
                        return null;
                    }
                    minX = Math.min(minX, corner.x);
                    minY = Math.min(minY, corner.y);
                    minZ = Math.min(minZ, corner.z);
                    maxX = Math.max(maxX, corner.x);
                    maxY = Math.max(maxY, corner.y);
                    maxZ = Math.max(maxZ, corner.z);
                }
            }
        }
        if (!Double.isFinite(minX)
                || !Double.isFinite(minY)
                || !Double.isFinite(minZ)
                || !Double.isFinite(maxX)
                || !Double.isFinite(maxY)
                || !Double.isFinite(maxZ)) {
            return null;
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static boolean isFiniteBox(class_238 box) {
        return box != null
            && Double.isFinite(box.field_1323)
            && Double.isFinite(box.field_1322)
            && Double.isFinite(box.field_1321)
            && Double.isFinite(box.field_1320)
            && Double.isFinite(box.field_1325)
            && Double.isFinite(box.field_1324);
    }

    /**
     * Hides the name label for lightning models and for entities that are riding.
     */
    @Override
    protected boolean method_62406(RalriLioEntity entity) {
        // Lightning models and riding entities never show the label, whatever super decides.
        if (entity != null && LightningNpcPatterns.isLightningModel(entity.getData())) {
            return false;
        }
        if (entity != null && entity.method_5765()) {
            return false;
        }
        return super.method_62406(entity);
    }

    @Override
    protected class_238 method_62358(RalriLioEntity entity) {
        class_238 base = super.method_62358(entity);
        if (entity == null) {
            return base;
        }

        boolean lightningModel = LightningNpcPatterns.isLightningModel(entity.getData());
        // Tick delta 0 is used, so this box follows the non-interpolated transform.
        TransformD transform = entity.getRenderTransform(0.0F);
        if (transform == null) {
            RalriLioData data = entity.getData();
            if (data != null) {
                transform = data.transform();
            }
        }
        if (transform == null) {
            return base;
        }

        Float3 scale = transform.combinedScale();
        if (scale == null) {
            return base;
        }

        // Absolute scales make mirrored axes count by size. Unless it is a lightning model, scales
        // of 1 or less on every axis keep the base box.
        float sx = Math.abs(scale.x());
        float sy = Math.abs(scale.y());
        float sz = Math.abs(scale.z());
        if (!lightningModel && sx <= 1.0F && sy <= 1.0F && sz <= 1.0F) {
            return base;
        }

        class_238 local = entity.getLocalModelBounds();
        // Only scale is applied here, not rotation, so rotated models are not covered exactly.
        double minX = local.field_1323 * sx;
        double maxX = local.field_1320 * sx;
        double minY = local.field_1322 * sy;
        double maxY = local.field_1325 * sy;
        double minZ = local.field_1321 * sz;
        double maxZ = local.field_1324 * sz;

        // With non-negative scales these swaps only fire when the local bounds themselves come
        // inverted; they keep min ≤ max.
        if (minX > maxX) {
            double t = minX;
            minX = maxX;
            maxX = t;
        }
        if (minY > maxY) {
            double t = minY;
            minY = maxY;
            maxY = t;
        }
        if (minZ > maxZ) {
            double t = minZ;
            minZ = maxZ;
            maxZ = t;
        }

        // Transform positions are in 1/16 block units.
        Double3 pos = transform.pos();
        // A position of 8 on an axis gives 0.5 block.
        double ox = pos != null ? pos.x() * 0.0625 : 0.0;
        double oy = pos != null ? pos.y() * 0.0625 : 0.0;
        double oz = pos != null ? pos.z() * 0.0625 : 0.0;

        double worldX = entity.method_23317() + ox;
        double worldY = entity.method_23318() + oy;
        double worldZ = entity.method_23321() + oz;

        class_238 visualBox = new class_238(
                worldX + minX,
                worldY + minY,
                worldZ + minZ,
                worldX + maxX,
                worldY + maxY,
                worldZ + maxZ);
        return base.method_991(visualBox);
    }

    /**
     * Returns the transform position converted to blocks, or {@code null} when there is no offset.
     */
    private static class_243 resolveViewportTranslation(State state) {
        if (state == null) {
            return null;
        }

        TransformD transform = null;
        float tickDelta = state.tickDelta;
        // The entity's interpolated transform wins; the data transform is used only without an
        // entity.
        if (state.entity != null) {
            transform = state.entity.getRenderTransform(tickDelta);
        } else if (state.data != null) {
            transform = state.data.transform();
        }
        if (transform == null) {
            return null;
        }

        Double3 pos = transform.pos();
        if (pos == null) {
            return null;
        }

        double x = pos.x() * 0.0625;
        double y = pos.y() * 0.0625;
        double z = pos.z() * 0.0625;
        if (x == 0.0 && y == 0.0 && z == 0.0) {
            return null;
        }
        return new class_243(x, y, z);
    }

    @Override
    protected void method_73154(RalriLioEntity entity, State state) {
        // Deactivated entities, particle and image models, and data with shadows turned off get
        // field_61822 set to 0 and field_61823 cleared. super is skipped.
        if (entity != null && RalriLioDeactivatorState.isDeactivated(entity)) {
            state.field_61822 = 0.0F;
            state.field_61823.clear();
            return;
        }

        // Null data is treated as DEFAULT.
        RalriLioData data = state.data != null ? state.data : RalriLioData.DEFAULT;
        if (isParticleModel(data) || isImageModel(data)) {
            state.field_61822 = 0.0F;
            state.field_61823.clear();
            return;
        }
        if (data.visualModifiers() != null && !data.visualModifiers().renderShadow()) {
            state.field_61822 = 0.0F;
            state.field_61823.clear();
            return;
        }

        class_243 offset = resolveViewportTranslation(state);
        if (offset == null) {
            super.method_73154(entity, state);
            return;
        }

        // Shift the position while the shadow is computed, then restore it.
        double baseX = state.field_53325;
        double baseY = state.field_53326;
        double baseZ = state.field_53327;
        state.field_53325 = baseX + offset.field_1352;
        state.field_53326 = baseY + offset.field_1351;
        state.field_53327 = baseZ + offset.field_1350;
        try {
            super.method_73154(entity, state);
        } finally {
            state.field_53325 = baseX;
            state.field_53326 = baseY;
            state.field_53327 = baseZ;
        }
    }

    /**
     * A mob model is any data matching none of the other model kinds; null state or data counts as
     * not a mob.
     */
    private static boolean isMobEntityModelState(State state) {
        if (state == null || state.data == null) {
            return false;
        }
        return !(isPlayerModel(state.data)
                || isCustomModel(state.data)
                || isBlockModel(state.data)
                || isStructureModel(state.data)
                || isItemModel(state.data)
                || isParticleModel(state.data)
                || isImageModel(state.data));
    }

    /**
     * The state's own radius wins when finite and positive, then super's value, and otherwise 0.
     */
    private float resolveMobShadowBaseRadius(State state) {
        if (state != null && Float.isFinite(state.mobBaseShadowRadius) && state.mobBaseShadowRadius > 0.0F) {
            return state.mobBaseShadowRadius;
        }
        float fallback = super.method_55831(state);
        if (Float.isFinite(fallback) && fallback > 0.0F) {
            return fallback;
        }
        return 0.0F;
    }

    /**
     * Uses the larger of |x| and |z| scale; (2, 5, 0.5) gives 2. With an entity, a null render
     * transform falls back to DEFAULT, not to the data transform. Missing or non-positive scale
     * yields 1.
     */
    private static float resolveShadowHorizontalScale(State state) {
        TransformD transform = TransformD.DEFAULT;
        if (state != null) {
            if (state.entity != null) {
                transform = state.entity.getRenderTransform(state.tickDelta);
            } else if (state.data != null && state.data.transform() != null) {
                transform = state.data.transform();
            }
        }
        if (transform == null) {
            transform = TransformD.DEFAULT;
        }

        Float3 combinedScale = transform.combinedScale();
        if (combinedScale == null) {
            return 1.0F;
        }

        float sx = Math.abs(combinedScale.x());
        float sz = Math.abs(combinedScale.z());
        float horizontalScale = Math.max(sx, sz);
        if (!Float.isFinite(horizontalScale) || horizontalScale <= 0.0F) {
            return 1.0F;
        }
        return horizontalScale;
    }

    /**
     * An invalid base gives 0 and an invalid scale counts as 1. A base of 0.5 with scale 3 gives
     * 1.5; a product that overflows to infinity gives 0.
     */
    private static float computeScaledShadowRadius(float baseRadius, float horizontalScale) {
        float safeBaseRadius = Float.isFinite(baseRadius) && baseRadius > 0.0F ? baseRadius : 0.0F;
        float safeHorizontalScale = Float.isFinite(horizontalScale) && horizontalScale > 0.0F
                ? horizontalScale
                : 1.0F;
        float finalRadius = safeBaseRadius * safeHorizontalScale;
        if (!Float.isFinite(finalRadius) || finalRadius < 0.0F) {
            return 0.0F;
        }
        return finalRadius;
    }
}
