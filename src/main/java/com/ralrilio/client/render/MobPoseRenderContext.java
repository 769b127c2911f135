/*
 * Carries one render pass's pose settings on the current thread: a part registry, per-id
 * TransformF values, hidden and allowed id sets, and flags, published by push and read by current.
 * A second thread-local stack holds MobModelPartSnapshot entries, which restoreDeferredSnapshots
 * rewinds in last-in, first-out order. Within a pass, preparePartTransformCapture records the root
 * position and normal matrices of a class_4587. After that, capturePartTransform stores each
 * part's matrices relative to that root, keyed by id, for getCapturedPartTransform to return.
 */
package com.ralrilio.client.render;

import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.data.TransformF;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_4587;
import net.minecraft.class_630;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class MobPoseRenderContext {
    /**
     * Holds at most one context per thread. Push overwrites the slot and pop clears it, so there
     * is no nesting, and after any pop current returns null.
     */
    private static final ThreadLocal<MobPoseRenderContext> CURRENT = new ThreadLocal<MobPoseRenderContext>();
    /**
     * Shared by every context on the thread rather than owned by one instance.
     */
    private static final ThreadLocal<Deque<MobModelPartSnapshot>> SNAPSHOT_STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    private final MobModelPartRegistry registry;
    private final Map<String, TransformF> boneTransforms;
    private final Set<String> hiddenParts;
    private final Set<String> allowedParts;
    private final boolean applyToFields;
    private final boolean allowDebugForce;
    private final boolean deferRestore;
    private final long stamp;
    /**
     * Cleared by each preparePartTransformCapture call, so captures last only for one pass.
     */
    private final Map<String, CapturedPartTransform> capturedPartTransforms = new HashMap<String, CapturedPartTransform>();
    private Matrix4f captureRootPositionMatrix = new Matrix4f().identity();
    private Matrix3f captureRootNormalMatrix = new Matrix3f().identity();
    /**
     * False until a root from a non-null entry is recorded, and without a root, captured matrices
     * stay absolute.
     */
    private boolean captureRootReady;

    public MobPoseRenderContext(
            MobModelPartRegistry registry,
            Map<String, TransformF> boneTransforms,
            Set<String> hiddenParts,
            Set<String> allowedParts,
            boolean applyToFields,
            boolean allowDebugForce,
            long stamp
    ) {
        this(registry, boneTransforms, hiddenParts, allowedParts, applyToFields, allowDebugForce, false, stamp);
    }

    public MobPoseRenderContext(
            MobModelPartRegistry registry,
            Map<String, TransformF> boneTransforms,
            Set<String> hiddenParts,
            Set<String> allowedParts,
            boolean applyToFields,
            boolean allowDebugForce,
            boolean deferRestore,
            long stamp
    ) {
        this.registry = registry;
        this.boneTransforms = boneTransforms;
        this.hiddenParts = hiddenParts;
        this.allowedParts = allowedParts;
        this.applyToFields = applyToFields;
        this.allowDebugForce = allowDebugForce;
        this.deferRestore = deferRestore;
        this.stamp = stamp;
    }

    public static void push(MobPoseRenderContext context) {
        // A null context clears the slot instead of storing null.
        if (context == null) {
            CURRENT.remove();
            return;
        }
        CURRENT.set(context);
    }

    public static void pop() {
        CURRENT.remove();
    }

    public static Deque<MobModelPartSnapshot> getSnapshotStack() {
        return SNAPSHOT_STACK.get();
    }

    public static void restoreDeferredSnapshots() {
        Deque<MobModelPartSnapshot> stack = SNAPSHOT_STACK.get();
        // Pops the most recently pushed snapshot first, so if one part was snapshotted twice, the
        // oldest values are the ones left in place.
        while (!stack.isEmpty()) {
            stack.pop().restore();
        }
    }

    public static MobPoseRenderContext current() {
        return CURRENT.get();
    }

    /**
     * Returns null when no registry is set or the part is null, and otherwise the registry decides
     * the id.
     */
    public String getPartId(class_630 part) {
        if (this.registry == null || part == null) {
            return null;
        }
        return this.registry.getIdForPart(part);
    }

    public MobModelPartRegistry getRegistry() {
        return this.registry;
    }

    public TransformF getTransform(String id) {
        // A missing map, a null id and an unknown id all yield TransformF.DEFAULT.
        if (this.boneTransforms == null || id == null) {
            return TransformF.DEFAULT;
        }
        return this.boneTransforms.getOrDefault(id, TransformF.DEFAULT);
    }

    public boolean isHidden(String id) {
        return this.hiddenParts != null && id != null && this.hiddenParts.contains(id);
    }

    public boolean isAllowed(String id) {
        // A null allowedParts means no filter, so every id, even null, passes. When a set is
        // present, null ids fail.
        if (this.allowedParts == null) {
            return true;
        }
        return id != null && this.allowedParts.contains(id);
    }

    public boolean isFiltering() {
        return this.allowedParts != null;
    }

    public boolean shouldApplyToFields() {
        return this.applyToFields;
    }

    public boolean allowDebugForce() {
        return this.allowDebugForce;
    }

    public boolean shouldDeferRestore() {
        return this.deferRestore;
    }

    public long getStamp() {
        return this.stamp;
    }

    public Map<String, TransformF> getBoneTransforms() {
        return this.boneTransforms;
    }

    public void preparePartTransformCapture(class_4587 matrices) {
        // The reset happens before the null checks, so a null stack or entry still leaves an empty
        // map and no root.
        this.capturedPartTransforms.clear();
        this.captureRootReady = false;
        if (matrices == null) {
            return;
        }
        class_4587.class_4665 entry = matrices.method_23760();
        if (entry == null) {
            return;
        }
        this.captureRootPositionMatrix = new Matrix4f(entry.method_23761());
        this.captureRootNormalMatrix = new Matrix3f(entry.method_23762());
        this.captureRootReady = true;
    }

    public void capturePartTransform(String id, class_4587.class_4665 entry) {
        if (id == null || id.isBlank() || entry == null) {
            return;
        }
        Matrix4f relativePosition = new Matrix4f(entry.method_23761());
        // The relative matrix is inverse(root) times the part matrix. For example, a root
        // translated by 2 on X and a part at X 5 give a relative translation of 3.
        if (this.captureRootReady) {
            Matrix4f inverseRoot = new Matrix4f(this.captureRootPositionMatrix);
            float det = inverseRoot.determinant();
            // A root whose determinant is non-finite or below 1e-6 in magnitude is treated as not
            // invertible, and the absolute matrix is stored instead.
            if (Float.isFinite(det) && Math.abs(det) >= 1.0e-6f) {
                // JOML's invert and mul change inverseRoot in place, which is why it is a fresh
                // copy of the root.
                relativePosition = inverseRoot.invert().mul(relativePosition);
            }
        }
        Matrix3f relativeNormal = new Matrix3f(entry.method_23762());
        if (this.captureRootReady) {
            Matrix3f inverseRootNormal = new Matrix3f(this.captureRootNormalMatrix);
            float det = inverseRootNormal.determinant();
            if (Float.isFinite(det) && Math.abs(det) >= 1.0e-6f) {
                relativeNormal = inverseRootNormal.invert().mul(relativeNormal);
            }
        }
        // A later capture for the same id replaces the earlier one.
        this.capturedPartTransforms.put(id, new CapturedPartTransform(relativePosition, relativeNormal));
    }

    public CapturedPartTransform getCapturedPartTransform(String id) {
        // Blank ids are never stored, so they return null without a map lookup.
        if (id == null || id.isBlank()) {
            return null;
        }
        return this.capturedPartTransforms.get(id);
    }

    /**
     * Both matrices are new instances made during capture rather than the stack entry's own
     * matrices.
     */
    public record CapturedPartTransform(Matrix4f positionMatrix, Matrix3f normalMatrix) {
    }
}
