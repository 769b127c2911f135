/*
 * Draws a loaded custom model as a tree of bones and cubes through a matrix stack, along with a
 * wireframe debug view, a solid box over the model's bounds and rate-limited diagnostic logs. Each
 * public entry point pushes the caller's stack, applies the model's global transform and pops in a
 * finally block. renderModel and renderDebug then submit a callback to the queue that copies the
 * current pose into a fresh stack and walks the root bones recursively. Every bone is placed
 * relative to its parent's pivot and every cube relative to its bone's pivot, so the walk hands
 * each bone's pivot down to its cubes and children. Static maps keyed by model id, shared by all
 * instances, limit how often the logs are written.
 */
package com.ralrilio.client.custommodel;

import com.ralrilio.RalriLioMod;
import com.ralrilio.data.Double3;
import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11785;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders pivot-based Bedrock geometry with 3D rotations. */
public final class CustomGeoModelRenderer {
    /**
     * Texture used when the model has no texture id of its own, so the model still draws instead
     * of being skipped.
     */
    private static final class_2960 DEBUG_TEXTURE = class_2960.method_60655("minecraft", "textures/block/stone.png");
    /**
     * Factor that turns pixel-space offsets (global position and bone pose position) into the
     * stack's block units. For example, 8 pixels times 1/16 gives 0.5.
     */
    private static final float MODEL_UNIT = 1f / 16f;
    /**
     * Length of each debug axis line from a bone's pivot, in the stack's units after the bone
     * transform.
     */
    private static final float DEBUG_AXIS_LENGTH = 0.25f;
    /**
     * Full width of the white pivot cross. Each arm reaches half of it (0.025) to either side of
     * the pivot.
     */
    private static final float DEBUG_PIVOT_SIZE = 0.05f;
    /**
     * Minimum gap between two log lines of the same kind for the same model id.
     */
    private static final long DEBUG_LOG_INTERVAL_MS = 1000L;
    /**
     * Last time, per model id, that logRenderIssues wrote a warning. It is kept apart from the
     * frame-log map so that one log never holds back the other.
     */
    private static final Map<String, Long> DEBUG_LOG_TIMES = new HashMap<>();
    private static final Map<String, Long> DEBUG_FRAME_LOG_TIMES = new HashMap<>();
    /**
     * Model ids whose bone list has already been logged. Nothing shown removes entries, so each id
     * is logged once.
     */
    private static final Set<String> DEBUG_LOGGED_MODELS = new HashSet<>();

    public void renderModel(LoadedCustomModel model, TransformD transform, class_4587 matrices, class_11785 queue,
                            int light, int overlay, float alpha, Map<String, TransformF> poseBones) {
        // A null model, queue or stack draws nothing and skips all logging as well.
        if (model == null || queue == null || matrices == null) {
            return;
        }
        class_2960 texture = model.textureId() != null ? model.textureId() : DEBUG_TEXTURE;
        // Any alpha below 0.999 picks the first layer and anything else the second, so a value
        // such as 0.9995 still counts as fully opaque.
        class_1921 layer = alpha < 0.999f ? class_12249.method_76000(texture) : class_12249.method_75969(texture, false);
        // Turns alpha into a byte. For example, 0.5 gives round(127.5) = 128, while 1.2 gives 306,
        // which is clamped to 255.
        int alphaByte = class_3532.method_15340(Math.round(alpha * 255f), 0, 255);

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, transform);
            // The callback receives a pose entry. It copies the entry's position and normal
            // matrices into a new stack, so the bone walk can push and pop freely and starts from
            // the globally transformed pose.
            queue.method_73483(matrices, layer, (entry, consumer) -> {
                class_4587 local = new class_4587();
                class_4587.class_4665 localEntry = local.method_23760();
                localEntry.method_23761().set(entry.method_23761());
                localEntry.method_23762().set(entry.method_23762());
                // Root bones have no parent, so a zero pivot stands in as their parent pivot.
                LoadedCustomModel.Vec3 origin = new LoadedCustomModel.Vec3(0f, 0f, 0f);
                renderBones(model.rootBones(), origin, local, consumer, light, overlay, alphaByte, poseBones);
            });
        } finally {
            // Popping in finally keeps the caller's stack balanced even if the transform or the
            // submit throws.
            matrices.method_22909();
        }

        // Runs on every render, whether or not debug is on. Thanks to DEBUG_LOGGED_MODELS it logs
        // only on the first call for each model id.
        logModelBones(model);
        if (CustomModelRegistry.isDebugEnabled()) {
            CustomModelDebugHud.updateLastRendered(model);
            logDebugFrame(model, transform, poseBones);
            logRenderIssues(model);
        }
    }

    public void renderDebug(LoadedCustomModel model, TransformD transform, class_4587 matrices, class_11785 queue,
                            Map<String, TransformF> poseBones) {
        if (model == null || queue == null || matrices == null) {
            return;
        }
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, transform);
            // Uses the same setup as renderModel but with a line layer. Everything emitted below
            // goes out as vertex pairs that carry only position and color.
            queue.method_73483(matrices, class_12249.method_76668(), (entry, consumer) -> {
                class_4587 local = new class_4587();
                class_4587.class_4665 localEntry = local.method_23760();
                localEntry.method_23761().set(entry.method_23761());
                localEntry.method_23762().set(entry.method_23762());
                LoadedCustomModel.Vec3 origin = new LoadedCustomModel.Vec3(0f, 0f, 0f);
                renderDebugBones(model.rootBones(), origin, local, consumer, poseBones);
                // Bounds are drawn in the stack as it stands after the global transform and before
                // any bone, so they share the model's root space.
                renderDebugBounds(model, local, consumer);
            });
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Writes straight into the given consumer instead of through a queue. It emits the six faces
     * of the model's bounds box in full white with zero UVs, and does nothing when the bounds are
     * null.
     */
    public void renderBoundsMask(LoadedCustomModel model, TransformD transform, class_4587 matrices, class_4588 consumer, int light) {
        if (model == null || matrices == null || consumer == null) {
            return;
        }
        class_238 bounds = model.bounds();
        if (bounds == null) {
            return;
        }
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, transform);
            class_4587.class_4665 entry = matrices.method_23760();
            Matrix4f positionMatrix = entry.method_23761();
            float x1 = (float) bounds.field_1323;
            float y1 = (float) bounds.field_1322;
            float z1 = (float) bounds.field_1321;
            float x2 = (float) bounds.field_1320;
            float y2 = (float) bounds.field_1325;
            float z2 = (float) bounds.field_1324;
            // Each call passes four corners going round one face, followed by that face's outward
            // normal. The faces come in the order +Z, -Z, +X, -X, +Y and -Y, using the first
            // corner's coordinates (x1, y1, z1) and the second's (x2, y2, z2).
            addQuad(consumer, entry, positionMatrix, light, x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, 0f, 0f, 1f);
            addQuad(consumer, entry, positionMatrix, light, x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1, 0f, 0f, -1f);
            addQuad(consumer, entry, positionMatrix, light, x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2, 1f, 0f, 0f);
            addQuad(consumer, entry, positionMatrix, light, x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, -1f, 0f, 0f);
            addQuad(consumer, entry, positionMatrix, light, x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1, 0f, 1f, 0f);
            addQuad(consumer, entry, positionMatrix, light, x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, 0f, -1f, 0f);
        } finally {
            matrices.method_22909();
        }
    }

    // --- Bone/cube traversal ---

    private void renderBones(List<LoadedCustomModel.Bone> bones, LoadedCustomModel.Vec3 parentPivot,
                             class_4587 matrices, class_4588 consumer, int light, int overlay,
                             int alpha, Map<String, TransformF> poseBones) {
        if (bones == null) return;
        for (LoadedCustomModel.Bone bone : bones) {
            // The same parentPivot goes to every sibling, because each sibling's translation is
            // measured from the shared parent's pivot.
            renderBone(bone, parentPivot, matrices, consumer, light, overlay, alpha, poseBones);
        }
    }

    private void renderBone(LoadedCustomModel.Bone bone, LoadedCustomModel.Vec3 parentPivot,
                            class_4587 matrices, class_4588 consumer, int light, int overlay,
                            int alpha, Map<String, TransformF> poseBones) {
        if (bone == null) return;
        // The push here and the pop in finally keep each bone's transform from leaking into its
        // siblings.
        matrices.method_22903();
        try {
            applyBoneTransform(matrices, bone, parentPivot, poseBones);

            if (bone.cubes() != null) {
                for (LoadedCustomModel.Cube cube : bone.cubes()) {
                    // Cubes get this bone's raw pivot, so their origins and pivots are measured
                    // from the point the stack now sits at.
                    renderCube(cube, bone.pivot(), matrices, consumer, light, overlay, alpha);
                }
            }

            if (bone.children() != null) {
                for (LoadedCustomModel.Bone child : bone.children()) {
                    // Children get this bone's own pivot as their parent pivot. If that pivot is
                    // null, applyBoneTransform treats it as zero, the same value used to place
                    // this bone.
                    renderBone(child, bone.pivot(), matrices, consumer, light, overlay, alpha, poseBones);
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    private void renderCube(LoadedCustomModel.Cube cube, LoadedCustomModel.Vec3 bonePivot,
                            class_4587 matrices, class_4588 consumer, int light, int overlay, int alpha) {
        // A cube with no quads emits nothing and never touches the stack.
        if (cube == null || cube.quads() == null || cube.quads().isEmpty()) return;
        matrices.method_22903();
        try {
            applyCubeTransform(matrices, cube, bonePivot);
            class_4587.class_4665 entry = matrices.method_23760();
            for (LoadedCustomModel.BakedQuad quad : cube.quads()) {
                // Null quads, or quads without a vertex list, are skipped. Their vertices are
                // emitted one by one in list order, so the quads must already hold vertices in the
                // order the layer expects.
                if (quad == null || quad.vertices() == null) continue;
                for (LoadedCustomModel.BakedVertex vertex : quad.vertices()) {
                    emitVertex(consumer, entry, vertex, light, overlay, alpha);
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    // --- Debug rendering ---

    private void renderDebugBones(List<LoadedCustomModel.Bone> bones, LoadedCustomModel.Vec3 parentPivot,
                                  class_4587 matrices, class_4588 consumer, Map<String, TransformF> poseBones) {
        if (bones == null) return;
        for (LoadedCustomModel.Bone bone : bones) {
            renderDebugBone(bone, parentPivot, matrices, consumer, poseBones);
        }
    }

    private void renderDebugBone(LoadedCustomModel.Bone bone, LoadedCustomModel.Vec3 parentPivot,
                                 class_4587 matrices, class_4588 consumer, Map<String, TransformF> poseBones) {
        if (bone == null) return;
        matrices.method_22903();
        try {
            applyBoneTransform(matrices, bone, parentPivot, poseBones);
            // The axes and the cross are drawn after the bone transform, so they show the rotated
            // and scaled frame at this bone's pivot.
            drawAxisLines(matrices, consumer, DEBUG_AXIS_LENGTH);
            drawPivotCross(matrices, consumer, DEBUG_PIVOT_SIZE);

            if (bone.cubes() != null) {
                for (LoadedCustomModel.Cube cube : bone.cubes()) {
                    renderDebugCube(cube, bone.pivot(), matrices, consumer);
                }
            }

            if (bone.children() != null) {
                for (LoadedCustomModel.Bone child : bone.children()) {
                    renderDebugBone(child, bone.pivot(), matrices, consumer, poseBones);
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    private void drawAxisLines(class_4587 matrices, class_4588 consumer, float length) {
        class_4587.class_4665 entry = matrices.method_23760();
        // The X, Y and Z axes are drawn in reddish, greenish and bluish tints, each of length
        // `length` going in the positive direction.
        line(consumer, entry, 0f, 0f, 0f, length, 0f, 0f, 255, 64, 64, 220);
        line(consumer, entry, 0f, 0f, 0f, 0f, length, 0f, 64, 255, 64, 220);
        line(consumer, entry, 0f, 0f, 0f, 0f, 0f, length, 64, 160, 255, 220);
    }

    private void drawPivotCross(class_4587 matrices, class_4588 consumer, float size) {
        class_4587.class_4665 entry = matrices.method_23760();
        float half = size * 0.5f;
        line(consumer, entry, -half, 0f, 0f, half, 0f, 0f, 255, 255, 255, 220);
        line(consumer, entry, 0f, -half, 0f, 0f, half, 0f, 255, 255, 255, 220);
        line(consumer, entry, 0f, 0f, -half, 0f, 0f, half, 255, 255, 255, 220);
    }

    private void line(class_4588 consumer, class_4587.class_4665 entry,
                      float x1, float y1, float z1, float x2, float y2, float z2,
                      int r, int g, int b, int a) {
        Matrix4f positionMatrix = entry.method_23761();
        // Each segment is two vertices with a position and a color and nothing else. The position
        // goes through the entry's position matrix.
        consumer.method_22918(positionMatrix, x1, y1, z1).method_1336(r, g, b, a);
        consumer.method_22918(positionMatrix, x2, y2, z2).method_1336(r, g, b, a);
    }

    private void drawBoxLines(class_4587 matrices, class_4588 consumer,
                              float x1, float y1, float z1, float x2, float y2, float z2,
                              int r, int g, int b, int a) {
        class_4587.class_4665 entry = matrices.method_23760();
        // These twelve edges are the four bottom edges at y1, the four top edges at y2 and the
        // four uprights joining them.
        line(consumer, entry, x1, y1, z1, x2, y1, z1, r, g, b, a);
        line(consumer, entry, x2, y1, z1, x2, y1, z2, r, g, b, a);
        line(consumer, entry, x2, y1, z2, x1, y1, z2, r, g, b, a);
        line(consumer, entry, x1, y1, z2, x1, y1, z1, r, g, b, a);

        line(consumer, entry, x1, y2, z1, x2, y2, z1, r, g, b, a);
        line(consumer, entry, x2, y2, z1, x2, y2, z2, r, g, b, a);
        line(consumer, entry, x2, y2, z2, x1, y2, z2, r, g, b, a);
        line(consumer, entry, x1, y2, z2, x1, y2, z1, r, g, b, a);

        line(consumer, entry, x1, y1, z1, x1, y2, z1, r, g, b, a);
        line(consumer, entry, x2, y1, z1, x2, y2, z1, r, g, b, a);
        line(consumer, entry, x2, y1, z2, x2, y2, z2, r, g, b, a);
        line(consumer, entry, x1, y1, z2, x1, y2, z2, r, g, b, a);
    }

    // --- Transforms (pivot-based, 3D rotations) ---

    private void applyBoneTransform(class_4587 matrices, LoadedCustomModel.Bone bone,
                                    LoadedCustomModel.Vec3 parentPivot, Map<String, TransformF> poseBones) {
        // A missing bone pivot or parent pivot counts as the origin. Pivots are used as they are,
        // without the 1/16 factor.
        LoadedCustomModel.Vec3 pivot = bone.pivot() != null ? bone.pivot() : new LoadedCustomModel.Vec3(0f, 0f, 0f);
        LoadedCustomModel.Vec3 parent = parentPivot != null ? parentPivot : new LoadedCustomModel.Vec3(0f, 0f, 0f);

        // Pose entries are looked up by bone name. A bone with no entry gets zero offset, zero
        // extra rotation and unit scale, so only its rest pose is applied.
        TransformF pose = poseBones != null ? poseBones.get(bone.name()) : null;
        Float3 deltaPos = pose != null ? pose.pos() : Float3.ZERO;
        Float3 deltaRot = pose != null ? pose.rot() : Float3.ZERO;
        Float3 deltaScale = pose != null ? pose.scale() : Float3.ONE;

        // Translate to pivot position relative to parent
        matrices.method_46416(
                pivot.x() - parent.x() + deltaPos.x() * MODEL_UNIT,
                pivot.y() - parent.y() + deltaPos.y() * MODEL_UNIT,
                pivot.z() - parent.z() + deltaPos.z() * MODEL_UNIT
        );

        // Apply rotations in Z, Y, X order; X and Z are negated
        float rx = -((bone.rotation() != null ? bone.rotation().x() : 0f) + deltaRot.x());
        float ry = (bone.rotation() != null ? bone.rotation().y() : 0f) + deltaRot.y();
        float rz = -((bone.rotation() != null ? bone.rotation().z() : 0f) + deltaRot.z());

        // An axis whose angle is exactly zero gets no rotation, which saves a matrix multiply and
        // leaves the result unchanged.
        if (rz != 0f) {
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
        }
        if (ry != 0f) {
            matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
        }
        if (rx != 0f) {
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
        }

        // Apply scale
        if (deltaScale.x() != 1f || deltaScale.y() != 1f || deltaScale.z() != 1f) {
            matrices.method_22905(deltaScale.x(), deltaScale.y(), deltaScale.z());
        }
    }

    private void applyCubeTransform(class_4587 matrices, LoadedCustomModel.Cube cube,
                                    LoadedCustomModel.Vec3 bonePivot) {
        // Cube pivots and origins are stored in the same space as bone pivots, so everything here
        // is taken relative to the bone pivot the stack now sits at.
        LoadedCustomModel.Vec3 bp = bonePivot != null ? bonePivot : new LoadedCustomModel.Vec3(0f, 0f, 0f);

        // Apply per-cube rotation around the cube pivot
        LoadedCustomModel.Vec3 cubePivot = cube.pivot();
        LoadedCustomModel.Vec3 rotation = cube.rotation();
        // The cube rotates only when it has both a pivot and a rotation. Unlike bones, once any
        // angle is non-zero all three rotations are applied, some of them possibly by zero
        // degrees.
        if (cubePivot != null && rotation != null) {
            // X and Z are negated, as for bones
            float rx = -rotation.x();
            float ry = rotation.y();
            float rz = -rotation.z();
            if (rx != 0f || ry != 0f || rz != 0f) {
                // This moves to the cube pivot, rotates and moves back, so the rotation turns
                // around that pivot. For example, bone pivot (0, 1, 0), cube pivot (0, 1.5, 0) and
                // rotation (0, 0, 90) give a shift of (0, 0.5, 0), a -90 degree turn about Z, then
                // a shift of (0, -0.5, 0).
                float cpx = cubePivot.x() - bp.x(), cpy = cubePivot.y() - bp.y(), cpz = cubePivot.z() - bp.z();
                matrices.method_46416(cpx, cpy, cpz);
                matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
                matrices.method_46416(-cpx, -cpy, -cpz);
            }
        }

        // Translate to cube origin position
        LoadedCustomModel.Vec3 origin = cube.origin();
        if (origin != null) {
            // After this step the baked vertex positions and the debug box are given relative to
            // the cube origin.
            matrices.method_46416(
                    origin.x() - bp.x(),
                    origin.y() - bp.y(),
                    origin.z() - bp.z()
            );
        }
    }

    private void renderDebugCube(LoadedCustomModel.Cube cube, LoadedCustomModel.Vec3 bonePivot,
                                 class_4587 matrices, class_4588 consumer) {
        // The debug box needs only the cube's size and, unlike renderCube, ignores whether the
        // cube has any quads.
        if (cube == null || cube.size() == null) return;
        matrices.method_22903();
        try {
            applyCubeTransform(matrices, cube, bonePivot);

            LoadedCustomModel.Vec3 size = cube.size();
            // The box spans from the cube origin to origin plus size in the cube's possibly
            // rotated frame, so it traces the cube's outline.
            drawBoxLines(matrices, consumer,
                    0f, 0f, 0f,
                    size.x(), size.y(), size.z(),
                    255, 200, 64, 220
            );
        } finally {
            matrices.method_22909();
        }
    }

    private void renderDebugBounds(LoadedCustomModel model, class_4587 matrices, class_4588 consumer) {
        if (model == null || model.bounds() == null) {
            return;
        }
        class_238 bounds = model.bounds();
        drawBoxLines(matrices, consumer,
                (float) bounds.field_1323, (float) bounds.field_1322, (float) bounds.field_1321,
                (float) bounds.field_1320, (float) bounds.field_1325, (float) bounds.field_1324,
                64, 220, 255, 220
        );
    }

    // --- Vertex emission ---

    private void emitVertex(class_4588 consumer, class_4587.class_4665 entry,
                            LoadedCustomModel.BakedVertex vertex, int light, int overlay, int alpha) {
        if (vertex == null) return;
        // The vertex color is white with the requested alpha, so the texture supplies the visible
        // color. The normal is transformed through the entry, which keeps lighting correct under
        // bone rotation and scale.
        consumer.method_22918(entry.method_23761(), vertex.x(), vertex.y(), vertex.z())
                .method_1336(255, 255, 255, alpha)
                .method_22913(vertex.u(), vertex.v())
                .method_22922(overlay)
                .method_60803(light)
                .method_60831(entry, vertex.nx(), vertex.ny(), vertex.nz());
    }

    private void addQuad(class_4588 consumer, class_4587.class_4665 entry, Matrix4f positionMatrix,
                         int light, float x1, float y1, float z1,
                         float x2, float y2, float z2,
                         float x3, float y3, float z3,
                         float x4, float y4, float z4,
                         float normalX, float normalY, float normalZ) {
        vertex(consumer, entry, positionMatrix, light, x1, y1, z1, normalX, normalY, normalZ);
        vertex(consumer, entry, positionMatrix, light, x2, y2, z2, normalX, normalY, normalZ);
        vertex(consumer, entry, positionMatrix, light, x3, y3, z3, normalX, normalY, normalZ);
        vertex(consumer, entry, positionMatrix, light, x4, y4, z4, normalX, normalY, normalZ);
    }

    private void vertex(class_4588 consumer, class_4587.class_4665 entry, Matrix4f positionMatrix,
                        int light, float x, float y, float z, float normalX, float normalY, float normalZ) {
        // Mask vertices are fully opaque white with UV (0, 0) and the default overlay. Only
        // position, light and normal change from one vertex to the next.
        consumer.method_22918(positionMatrix, x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(0f, 0f)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, normalX, normalY, normalZ);
    }

    // --- Global transform ---

    private void applyGlobalTransform(class_4587 matrices, TransformD transform) {
        // With a null transform the model is drawn at the caller's current pose with no offset,
        // rotation or scale.
        if (transform == null) return;
        // Translation is in pixel space; render pipeline is in blocks (1/16 conversion)
        matrices.method_46416(
                (float) (transform.pos().x() * MODEL_UNIT),
                (float) (transform.pos().y() * MODEL_UNIT),
                (float) (transform.pos().z() * MODEL_UNIT)
        );
        // A quaternion, when present, replaces the Euler angles completely. Otherwise the angles
        // are applied Y then X then Z, with no negation, which differs from the bone order.
        if (transform.hasRotationQuaternion()) {
            matrices.method_22907(transform.rotQuat());
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        }
        // Scale is applied last, so it scales the model about its translated origin along the
        // rotated axes.
        Float3 scale = transform.combinedScale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    // --- Debug logging ---

    private void logDebugFrame(LoadedCustomModel model, TransformD transform, Map<String, TransformF> poseBones) {
        if (model == null || transform == null) return;
        long now = System.currentTimeMillis();
        Long last = DEBUG_FRAME_LOG_TIMES.get(model.id());
        // Writes at most one frame log per model id per second. The timestamp is recorded before
        // the root check below, so a model with no root bones still uses up its time slot.
        if (last != null && now - last < DEBUG_LOG_INTERVAL_MS) return;
        DEBUG_FRAME_LOG_TIMES.put(model.id(), now);

        LoadedCustomModel.Bone root = model.rootBones().isEmpty() ? null : model.rootBones().get(0);
        if (root == null) return;
        LoadedCustomModel.Vec3 pivot = root.pivot() != null ? root.pivot() : new LoadedCustomModel.Vec3(0f, 0f, 0f);
        LoadedCustomModel.Vec3 rot = root.rotation() != null ? root.rotation() : new LoadedCustomModel.Vec3(0f, 0f, 0f);

        // Replays the global transform and the first root bone's transform on a new stack that
        // starts at identity. Transforming the origin then gives that bone's pivot relative to the
        // caller's pose. For example, a position of (16, 0, 0) pixels with no rotation, unit scale
        // and a root pivot of (0, 1, 0) gives (1, 1, 0).
        class_4587 stack = new class_4587();
        applyGlobalTransform(stack, transform);
        // Passing null as the parent pivot makes the bone's full pivot act as the offset, as it
        // does for root bones in renderBones.
        applyBoneTransform(stack, root, null, poseBones);
        Vector3f worldPivot = new Vector3f(0f, 0f, 0f);
        stack.method_23760().method_23761().transformPosition(worldPivot);

        Double3 pos = transform.pos();
        Float3 scale = transform.combinedScale();
        String label = String.format(Locale.ROOT,
                "CustomModel debug id=%s npcPosPx=[%.3f,%.3f,%.3f] npcPosBlocks=[%.3f,%.3f,%.3f] scale=[%.3f,%.3f,%.3f] bone=%s pivot=[%.3f,%.3f,%.3f] rot=[%.1f,%.1f,%.1f] worldPivot=[%.3f,%.3f,%.3f] cubes=%d quads=%d unit=1/16",
                model.id(),
                pos.x(), pos.y(), pos.z(),
                pos.x() * MODEL_UNIT, pos.y() * MODEL_UNIT, pos.z() * MODEL_UNIT,
                scale.x(), scale.y(), scale.z(),
                root.name(),
                pivot.x(), pivot.y(), pivot.z(),
                rot.x(), rot.y(), rot.z(),
                worldPivot.x(), worldPivot.y(), worldPivot.z(),
                model.cubeCount(), model.quadCount()
        );
        RalriLioMod.LOGGER.info(label);
    }

    private void logRenderIssues(LoadedCustomModel model) {
        if (model == null) return;
        boolean missingTexture = model.textureId() == null;
        boolean emptyMesh = model.quadCount() <= 0;
        class_238 bounds = model.bounds();
        // Bounds count as tiny when they are null or when all three extents are at most 0.0001. A
        // box that is flat on only one axis does not trigger the warning.
        boolean tinyBounds = bounds == null || (bounds.method_17939() <= 0.0001
                && bounds.method_17940() <= 0.0001 && bounds.method_17941() <= 0.0001);
        // A healthy model returns here before the throttle is checked, so it never writes a
        // timestamp into DEBUG_LOG_TIMES.
        if (!missingTexture && !emptyMesh && !tinyBounds) return;
        long now = System.currentTimeMillis();
        Long last = DEBUG_LOG_TIMES.get(model.id());
        if (last != null && now - last < DEBUG_LOG_INTERVAL_MS) return;
        DEBUG_LOG_TIMES.put(model.id(), now);

        LoadedCustomModel.Bone root = model.rootBones().isEmpty() ? null : model.rootBones().get(0);
        // The pivot and rotation of the first root bone are included to help spot a model that is
        // placed or turned wrongly. A missing value is shown as the text "null".
        String pivotLabel = root != null && root.pivot() != null
                ? String.format(Locale.ROOT, "[%.3f, %.3f, %.3f]",
                root.pivot().x(), root.pivot().y(), root.pivot().z()) : "null";
        String rotLabel = root != null && root.rotation() != null
                ? String.format(Locale.ROOT, "[%.1f, %.1f, %.1f]",
                root.rotation().x(), root.rotation().y(), root.rotation().z()) : "null";
        RalriLioMod.LOGGER.warn("CustomModel render issue id={} textureLoaded={} quads={} bounds={} rootPivot={} rootRot={}",
                model.id(), model.textureId() != null, model.quadCount(), bounds, pivotLabel, rotLabel);
    }

    private void logModelBones(LoadedCustomModel model) {
        if (model == null) return;
        // Set.add returns false for an id that was already added, which limits this log to the
        // first call for each model.
        if (!DEBUG_LOGGED_MODELS.add(model.id())) return;
        int max = 10;
        StringBuilder names = new StringBuilder();
        int count = 0;
        // Lists at most the first ten bone names, in the iteration order of boneMap's key set. The
        // full count comes from boneCount, so the log shows when names were cut off.
        for (String name : model.boneMap().keySet()) {
            if (count > 0) names.append(", ");
            names.append(name);
            count++;
            if (count >= max) break;
        }
        RalriLioMod.LOGGER.info("CustomModel applied id={} bones={} firstBones=[{}]",
                model.id(), model.boneCount(), names);
    }
}
