/*
 * Extends class_630 with per-part pose editing: a stored quaternion can replace its normal matrix
 * transform, extra bendable cuboids draw after its own geometry, and the thread's
 * MobPoseRenderContext decides which parts are hidden and how edited transforms apply. In field
 * mode, the render entry points add the transform into the part's fields at head after pushing a
 * snapshot, then pop and restore it at tail. In matrix mode, the tail of method_22703 multiplies
 * the transform into the matrix stack instead. While the context defers restore, field edits are
 * skipped and method_22703's tail records the matrix entry per part id. Debug logging for the
 * selected bone shares one 250 ms rate limit.
 */
package com.ralrilio.mixin;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.RalriLioSelectionManager;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.RalriLioBendableCuboid;
import com.ralrilio.client.model.RalriLioBendablePart;
import com.ralrilio.client.render.MobModelPartSnapshot;
import com.ralrilio.client.render.MobPoseRenderContext;
import com.ralrilio.client.render.ModelPartQuatOverrideAccessor;
import com.ralrilio.client.render.PoseTransformUtil;
import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformF;

import java.util.Deque;
import java.util.IdentityHashMap;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_630.class)
public abstract class ModelPartMixin implements ModelPartQuatOverrideAccessor, RalriLioBendablePart {
    /**
     * Rotation used in place of the part's own rotation when non-null; it is set through the
     * accessor and read at the head of method_22703.
     */
    @Unique
    private Quaternionf ralrilio$quatOverride;

    /**
     * Part whose field_3654 supplies the bend amount for the bendable cuboids; null means a bend
     * of 0.
     */
    @Unique
    private class_630 ralrilio$bendSource;

    /**
     * Extra cuboids drawn after the part's own geometry; null or empty draws nothing.
     */
    @Unique
    private RalriLioBendableCuboid[] ralrilio$bendableCuboids;

    @Override
    public Quaternionf ralrilio$getQuatOverride() {
        return ralrilio$quatOverride;
    }

    @Override
    public void ralrilio$setQuatOverride(Quaternionf quat) {
        this.ralrilio$quatOverride = quat;
    }

    /**
     * Stores the source and the varargs array as given, replacing any earlier pair; calling it
     * with no cuboids leaves an empty array, which turns the extra rendering off.
     */
    @Override
    public void ralrilio$setBendableCuboids(class_630 bendSource,
            RalriLioBendableCuboid... cuboids) {
        this.ralrilio$bendSource = bendSource;
        this.ralrilio$bendableCuboids = cuboids;
    }

    /**
     * When an override is set, replaces the whole of method_22703. It translates by the three
     * fields divided by 16 (8 becomes 0.5), rotates by the quaternion, and scales only if a scale
     * field differs from 1. Cancelling at head also skips the tail injections on this method
     * below, so overridden parts get no pose transform or capture.
     */
    @Inject(method = "method_22703", at = @At("HEAD"), cancellable = true)
    private void ralrilio$applyQuatOverrideTransform(class_4587 matrices, CallbackInfo ci) {
        Quaternionf override = this.ralrilio$quatOverride;
        if (override == null) {
            return;
        }

        class_630 part = (class_630) (Object) this;
        matrices.method_46416(part.field_3657 / 16.0f, part.field_3656 / 16.0f, part.field_3655 / 16.0f);
        // Passes a copy so the stored override is not handed to the matrix stack call itself.
        matrices.method_22907(new Quaternionf(override));
        if (part.field_37938 != 1.0f || part.field_37939 != 1.0f || part.field_37940 != 1.0f) {
            matrices.method_22905(part.field_37938, part.field_37939, part.field_37940);
        }
        ci.cancel();
    }

    /**
     * Per-thread identity set of parts that applyMobPoseOverride changed under the current context
     * stamp; identity keys keep distinct parts with equal state apart.
     */
    private static final ThreadLocal<IdentityHashMap<class_630, Boolean>> RALRILIO_APPLIED_PARTS = ThreadLocal
            .withInitial(IdentityHashMap::new);

    /**
     * Stamp the set above belongs to; a different context stamp clears the set before new entries
     * go in.
     */
    private static final ThreadLocal<Long> RALRILIO_APPLIED_STAMP = ThreadLocal.withInitial(() -> 0L);

    /**
     * Minimum gap between debug log lines, shared by all three logging paths through
     * ralrilioLastDebugLogMs.
     */
    @Unique
    private static final long RALRILIO_DEBUG_LOG_INTERVAL_MS = 250L;

    /**
     * Added to field_3657 when a forced debug apply runs, on top of any transform.
     */
    @Unique
    private static final float RALRILIO_DEBUG_FORCE_OFFSET = 32.0f;

    /**
     * A plain static rather than a per-thread value, so every thread shares one rate limit.
     */
    @Unique
    private static long ralrilioLastDebugLogMs;

    /**
     * Head of the render overload without a color. Hidden or filtered parts are cancelled before
     * any field change, so no snapshot is pushed and the tail restore does not run. Otherwise the
     * field-mode transform is applied for this draw.
     */
    @Inject(method = "method_22698(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;II)V", at = @At("HEAD"), cancellable = true)
    private void ralrilio$filterRender(class_4587 matrices, class_4588 vertices, int light, int overlay,
            CallbackInfo ci) {
        if (shouldSkipRender()) {
            ci.cancel();
            return;
        }
        applyMobPoseOverride();
    }

    /**
     * Same filtering and field edit for the overload that also takes a color.
     */
    @Inject(method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V", at = @At("HEAD"), cancellable = true)
    private void ralrilio$filterRenderColor(class_4587 matrices, class_4588 vertices, int light, int overlay,
            int color, CallbackInfo ci) {
        if (shouldSkipRender()) {
            ci.cancel();
            return;
        }
        applyMobPoseOverride();
    }

    /**
     * Runs after method_22702 has drawn the part. It draws each non-null bendable cuboid with the
     * same entry, light, overlay and color, plus the bend value.
     */
    @Inject(method = "method_22702", at = @At("TAIL"))
    private void ralrilio$renderBendableCuboids(class_4587.class_4665 entry, class_4588 vertices, int light,
            int overlay, int color, CallbackInfo ci) {
        RalriLioBendableCuboid[] cuboids = ralrilio$bendableCuboids;
        if (cuboids == null || cuboids.length == 0) {
            return;
        }
        float bend = ralrilio$bendSource != null ? ralrilio$bendSource.field_3654 : 0.0F;
        for (RalriLioBendableCuboid cuboid : cuboids) {
            if (cuboid != null) {
                cuboid.render(entry, vertices, light, overlay, color, bend);
            }
        }
    }

    /**
     * Undoes the field edit made at head once the part has rendered; restoreMobPoseOverride acts
     * only if this part's snapshot is on top of the stack.
     */
    @Inject(method = "method_22698(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;II)V", at = @At("TAIL"))
    private void ralrilio$restorePoseOverride(class_4587 matrices, class_4588 vertices, int light, int overlay,
            CallbackInfo ci) {
        restoreMobPoseOverride();
    }

    @Inject(method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V", at = @At("TAIL"))
    private void ralrilio$restorePoseOverrideColor(class_4587 matrices, class_4588 vertices, int light,
            int overlay, int color, CallbackInfo ci) {
        restoreMobPoseOverride();
    }

    /**
     * Matrix mode: when the context does not apply to fields, multiplies the part's non-default
     * transform into the matrix stack after the normal transform, so the fields stay untouched.
     * Dragon models are left alone here, as in field mode.
     */
    @Inject(method = "method_22703", at = @At("TAIL"))
    private void ralrilio$applyPoseTransform(class_4587 matrices, CallbackInfo ci) {
        MobPoseRenderContext context = MobPoseRenderContext.current();
        if (context == null || context.shouldApplyToFields()) {
            return;
        }
        if (isDragonContext(context)) {
            return;
        }
        String id = context.getPartId((class_630) (Object) this);
        if (id == null) {
            return;
        }
        TransformF transform = context.getTransform(id);
        if (transform == null || transform.equals(TransformF.DEFAULT)) {
            return;
        }
        PoseTransformUtil.applyPoseTransform(matrices, transform);
    }

    /**
     * While restore is deferred, records the matrix entry after this part's transform under its
     * id; null or blank ids are skipped.
     */
    @Inject(method = "method_22703", at = @At("TAIL"))
    private void ralrilio$capturePartTransform(class_4587 matrices, CallbackInfo ci) {
        MobPoseRenderContext context = MobPoseRenderContext.current();
        if (context == null || !context.shouldDeferRestore() || matrices == null) {
            return;
        }
        String id = context.getPartId((class_630) (Object) this);
        if (id == null || id.isBlank()) {
            return;
        }
        context.capturePartTransform(id, matrices.method_23760());
    }

    /**
     * Field-mode entry, run only when the context applies to fields and does not defer restore. A
     * snapshot is pushed, then position is added, rotation in degrees is added as radians, and
     * scale is multiplied in. Example: pos (1,0,0), rot (90,0,0), scale (2,1,1) adds 1 to
     * field_3657, about 1.5708 to field_3654, and doubles field_37938.
     */
    @Unique
    private void applyMobPoseOverride() {
        MobPoseRenderContext context = MobPoseRenderContext.current();
        if (context == null || !context.shouldApplyToFields()) {
            return;
        }
        if (context.shouldDeferRestore()) {
            return;
        }
        if (isDragonContext(context)) {
            return;
        }
        class_630 part = (class_630) (Object) this;
        String id = context.getPartId(part);
        // Parts not registered in the context get no transform; with bone debug on, a rate-limited
        // line records that the selected bone was not matched.
        if (id == null) {
            if (RalriLioEditorState.isMobBoneDebugEnabled()) {
                maybeLogMissingPart(context, part);
            }
            return;
        }
        TransformF transform = context.getTransform(id);
        boolean hasTransform = transform != null && !transform.equals(TransformF.DEFAULT);
        boolean debugEnabled = RalriLioEditorState.isMobBoneDebugEnabled();
        String selectedBone = resolveSelectedBoneId();
        boolean debugForThis = debugEnabled && selectedBone != null && selectedBone.equals(id);
        // Short-circuit order means the one-shot force flag is consumed only for the selected
        // bone, and only in a context that allows forcing.
        boolean forceDebug = debugForThis && context.allowDebugForce()
                && RalriLioEditorState.consumeMobBoneDebugForceNext();
        // A selected bone without a transform still reaches the log below, but no field changes
        // and applied stays false.
        if (!hasTransform && !debugForThis) {
            return;
        }

        boolean applied = false;
        if (hasTransform || forceDebug) {
            // The snapshot is pushed before any field changes; the tail restore pops it only if it
            // belongs to this part.
            Deque<MobModelPartSnapshot> stack = MobPoseRenderContext.getSnapshotStack();
            stack.push(new MobModelPartSnapshot(part));
            // A forced debug apply with no transform uses zero position and rotation and unit
            // scale, so only the 32 offset takes effect.
            Float3 pos = hasTransform ? transform.pos() : Float3.ZERO;
            Float3 rot = hasTransform ? transform.rot() : Float3.ZERO;
            Float3 scale = hasTransform ? transform.scale() : Float3.ONE;

            part.field_3657 += pos.x();
            part.field_3656 += pos.y();
            part.field_3655 += pos.z();

            // Equal to pi/180, turning the degree values into radians.
            float radians = 0.017453292f;
            part.field_3654 += rot.x() * radians;
            part.field_3675 += rot.y() * radians;
            part.field_3674 += rot.z() * radians;

            part.field_37938 *= scale.x();
            part.field_37939 *= scale.y();
            part.field_37940 *= scale.z();

            if (forceDebug) {
                part.field_3657 += RALRILIO_DEBUG_FORCE_OFFSET;
            }

            applied = true;
            trackAppliedPart(context, part);
        }

        if (debugForThis) {
            maybeLogDebug(context, part, id, transform, applied, forceDebug);
        }
    }

    /**
     * Pops and restores only when the top snapshot belongs to this part, so a tail call from a
     * part that pushed nothing leaves other parts' snapshots in place. While restore is deferred
     * nothing is popped, matching the skipped apply.
     */
    @Unique
    private void restoreMobPoseOverride() {
        MobPoseRenderContext context = MobPoseRenderContext.current();
        if (context != null && context.shouldDeferRestore()) {
            return;
        }
        Deque<MobModelPartSnapshot> stack = MobPoseRenderContext.getSnapshotStack();
        if (stack.isEmpty()) {
            return;
        }
        MobModelPartSnapshot snapshot = stack.peek();
        if (snapshot.part() != (class_630) (Object) this) {
            return;
        }
        stack.pop();
        snapshot.restore();
    }

    /**
     * Returns the primary id only for a BONE selection; null and blank ids both become null.
     */
    @Unique
    private static String resolveSelectedBoneId() {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selection == null || selection.getSelectedType() != RalriLioSelectionManager.SelectionType.BONE) {
            return null;
        }
        String id = selection.getPrimaryId();
        return (id == null || id.isBlank()) ? null : id;
    }

    /**
     * Logs at most once per interval and compares the renderer's part with the registry's part for
     * the id by identity hash. A hash of 0 stands for a missing registry part and prints as null,
     * and a null transform is logged as the default.
     */
    @Unique
    private static void maybeLogDebug(MobPoseRenderContext context, class_630 part, String id, TransformF transform,
            boolean applied, boolean forceApplied) {
        long now = System.currentTimeMillis();
        if (now - ralrilioLastDebugLogMs < RALRILIO_DEBUG_LOG_INTERVAL_MS) {
            return;
        }
        ralrilioLastDebugLogMs = now;

        MobModelPartRegistry registry = context.getRegistry();
        class_630 registryPart = registry != null ? registry.getPart(id) : null;
        int rendererHash = System.identityHashCode(part);
        int registryHash = registryPart != null ? System.identityHashCode(registryPart) : 0;
        boolean same = registryPart == part;
        TransformF local = transform != null ? transform : TransformF.DEFAULT;
        Float3 pos = local.pos();
        Float3 rot = local.rot();
        Float3 scale = local.scale();

        RalriLioMod.LOGGER.info(
                "MOB_BONE_DEBUG id={} registryPart={} rendererPart={} same={} "
                        + "localTransform=pos[{},{},{}] rotDeg[{},{},{}] scale[{},{},{}] applied={} forced={} "
                        + "partState=origin[{},{},{}] rotRad[{},{},{}] scale[{},{},{}]",
                id,
                registryHash == 0 ? "null" : registryHash,
                rendererHash,
                same,
                pos.x(), pos.y(), pos.z(),
                rot.x(), rot.y(), rot.z(),
                scale.x(), scale.y(), scale.z(),
                applied,
                forceApplied,
                part.field_3657, part.field_3656, part.field_3655,
                part.field_3654, part.field_3675, part.field_3674,
                part.field_37938, part.field_37939, part.field_37940);
    }

    /**
     * With no bone selected, nothing is logged and the rate-limit timestamp stays unchanged.
     */
    @Unique
    private static void maybeLogMissingPart(MobPoseRenderContext context, class_630 part) {
        String selected = resolveSelectedBoneId();
        if (selected == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - ralrilioLastDebugLogMs < RALRILIO_DEBUG_LOG_INTERVAL_MS) {
            return;
        }
        ralrilioLastDebugLogMs = now;
        MobModelPartRegistry registry = context.getRegistry();
        class_630 selectedPart = registry != null ? registry.getPart(selected) : null;
        int rendererHash = System.identityHashCode(part);
        int selectedHash = selectedPart != null ? System.identityHashCode(selectedPart) : 0;
        boolean same = selectedPart == part;
        RalriLioMod.LOGGER.info(
                "MOB_BONE_DEBUG missingPart selected={} registryPart={} rendererPart={} same={}",
                selected,
                selectedHash == 0 ? "null" : selectedHash,
                rendererHash,
                same);
    }

    /**
     * Clears the set when the context stamp changes, so entries from earlier stamps never mix with
     * the current one.
     */
    @Unique
    private static void trackAppliedPart(MobPoseRenderContext context, class_630 part) {
        if (context == null || part == null) {
            return;
        }
        long stamp = context.getStamp();
        Long lastStamp = RALRILIO_APPLIED_STAMP.get();
        if (lastStamp == null || lastStamp != stamp) {
            RALRILIO_APPLIED_PARTS.get().clear();
            RALRILIO_APPLIED_STAMP.set(stamp);
        }
        RALRILIO_APPLIED_PARTS.get().put(part, Boolean.TRUE);
    }

    /**
     * Debug only: at the head of method_41923, logs a part only if this thread changed its fields
     * under the current stamp. With no bone selected, any such part is logged; otherwise only the
     * selected one. The shared rate limit applies.
     */
    @Inject(method = "method_41923", at = @At("HEAD"))
    private void ralrilio$logResetTransform(CallbackInfo ci) {
        MobPoseRenderContext context = MobPoseRenderContext.current();
        if (context == null) {
            return;
        }
        if (!RalriLioEditorState.isMobBoneDebugEnabled()) {
            return;
        }
        Long lastStamp = RALRILIO_APPLIED_STAMP.get();
        if (lastStamp == null || lastStamp != context.getStamp()) {
            return;
        }
        class_630 part = (class_630) (Object) this;
        if (!RALRILIO_APPLIED_PARTS.get().containsKey(part)) {
            return;
        }
        String id = context.getPartId(part);
        String selected = resolveSelectedBoneId();
        if (selected != null && (id == null || !selected.equals(id))) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - ralrilioLastDebugLogMs < RALRILIO_DEBUG_LOG_INTERVAL_MS) {
            return;
        }
        ralrilioLastDebugLogMs = now;
        RalriLioMod.LOGGER.info(
                "MOB_BONE_DEBUG resetTransform id={} rendererPart={}",
                id == null ? "<unknown>" : id,
                System.identityHashCode(part));
    }

    /**
     * Parts with no id are skipped only while the context filters; parts with an id are skipped
     * when marked hidden or not allowed. With no context, everything renders.
     */
    private boolean shouldSkipRender() {
        MobPoseRenderContext context = MobPoseRenderContext.current();
        if (context == null) {
            return false;
        }
        String id = context.getPartId((class_630) (Object) this);
        if (id == null) {
            if (context.isFiltering()) {
                return true;
            }
            return false;
        }
        if (context.isHidden(id)) {
            return true;
        }
        if (!context.isAllowed(id)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the registry's model id is minecraft:ender_dragon, ignoring case; such models
     * get neither field nor matrix edits here.
     */
    @Unique
    private static boolean isDragonContext(MobPoseRenderContext context) {
        if (context == null || context.getRegistry() == null) {
            return false;
        }
        String modelId = context.getRegistry().getModelId();
        return modelId != null && "minecraft:ender_dragon".equalsIgnoreCase(modelId);
    }
}
