/*
 * Draws custom items, either as a flat icon quad or as a custom model, by queuing render commands
 * on a class_11659. The stack overload reads the item id and glint flag and hands them to the full
 * overload. For field_4317 that overload uses an icon texture when CustomItemManager has one.
 * Otherwise it loads the model and mesh, applies the per-context display transform and the model's
 * base transform, then queues one command per renderable texture slot, or a single one. An
 * optional second pass queues the same geometry with a glint layer. A false result means nothing
 * was queued.
 */
package com.ralrilio.client.custom;

import com.ralrilio.custom.CustomItemStacks;
import com.ralrilio.data.Float3;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformF;

import java.util.List;
import java.util.Set;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4583;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_7837;
import net.minecraft.class_811;

public final class CustomItemRenderer {
    /**
     * Texture scale handed to class_4583 for every glint consumer built in projectedGlintConsumer.
     */
    private static final float GLINT_TEXTURE_SCALE = 0.0078125F;

    private CustomItemRenderer() {
    }

    /**
     * True for field_4317 and for the four contexts accepted by
     * supportsVanillaHandOverrideContext, five contexts in all.
     */
    public static boolean supportsVanillaOverrideContext(class_811 displayContext) {
        return displayContext == class_811.field_4317
                || supportsVanillaHandOverrideContext(displayContext);
    }

    public static boolean supportsVanillaHandOverrideContext(class_811 displayContext) {
        return displayContext == class_811.field_4322
                || displayContext == class_811.field_4321
                || displayContext == class_811.field_4320
                || displayContext == class_811.field_4323;
    }

    public static boolean render(class_1799 stack, class_811 displayContext, class_4587 matrices, class_11659 queue, int light, int overlay) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        // Both the item id and stack.method_7958 come from the stack; the id may be null or blank,
        // which the full overload rejects.
        return render(CustomItemStacks.getCustomItemId(stack), displayContext, matrices, queue, light, overlay, stack.method_7958());
    }

    public static boolean render(String itemId, class_811 displayContext, class_4587 matrices, class_11659 queue, int light, int overlay) {
        return render(itemId, displayContext, matrices, queue, light, overlay, false);
    }

    public static boolean render(String itemId, class_811 displayContext, class_4587 matrices, class_11659 queue, int light, int overlay, boolean glint) {
        if (queue == null || matrices == null) {
            return false;
        }
        // Checked before ensureLoaded, so a missing id costs no loading work.
        if (itemId == null || itemId.isBlank()) {
            return false;
        }

        class_310 client = class_310.method_1551();
        // Runs before any lookup, so the icon, model and display transform queries below see
        // loaded data.
        CustomItemManager.ensureLoaded(client);
        // In field_4317 the icon texture wins over the model; without one, that context falls
        // through to the model path.
        if (displayContext == class_811.field_4317) {
            class_2960 iconTexture = CustomItemManager.getIconTexture(itemId, client).orElse(null);
            if (iconTexture != null) {
                return renderIcon(iconTexture, matrices, queue, light, overlay, glint);
            }
        }

        CustomModelDefinition model = CustomItemManager.getModel(itemId).orElse(null);
        if (model == null) {
            return false;
        }

        // A model without a mesh renders nothing and returns false.
        CustomModelMesh mesh = CustomItemManager.getOrBuildMesh(model);
        if (mesh == null) {
            return false;
        }

        // An overlay of 0 is replaced by class_4608.field_21444, so callers can pass 0 for the
        // default.
        int renderOverlay = overlay != 0 ? overlay : class_4608.field_21444;

        // method_22909 in the finally block runs however the try block ends, even when a step
        // throws, so the matrices are balanced for the caller.
        matrices.method_22903();
        try {
            applyDisplayTransform(
                matrices,
                CustomItemManager.getDisplayTransform(itemId, displayContext),
                displayContext
            );

            // When the model uses the Java entity base transform, that transform replaces both the
            // 180-degree turn and the half-unit offset below.
            boolean javaEntityBlockbench = CustomModelRenderSpace.usesJavaEntityBaseTransform(model);
            if (javaEntityBlockbench) {
                CustomModelRenderSpace.applyJavaEntityBaseTransform(matrices, model);
            } else if (model.isBlockbench()) {
                // Other Blockbench models are turned 180 degrees about the axis that
                // applyDisplayTransform uses for rotation y.
                matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            }

            if (!javaEntityBlockbench) {
                // Moves the origin by -0.5 on each axis, so a model point at (0.5, 0.5, 0.5) ends
                // up at the origin of the transformed space.
                matrices.method_46416(-0.5F, -0.5F, -0.5F);
            }

            // The per-slot path is taken only for Blockbench models with at least one slot; every
            // other model draws once with its single default texture.
            List<CustomModelDefinition.TextureSlot> textureSlots = model.getRenderableTextureSlots();
            if (model.isBlockbench() && !textureSlots.isEmpty()) {
                for (CustomModelDefinition.TextureSlot slot : textureSlots) {
                    // Slots with no path are skipped, so they queue nothing.
                    if (slot == null || slot.path() == null) {
                        continue;
                    }

                    class_2960 texture = model.ensureTextureLoaded(client, slot);
                    // An emissive slot uses the method_76000 layer and the fixed light value below
                    // instead of the light passed in.
                    class_1921 layer = slot.emissive()
                        ? class_12249.method_76000(texture)
                        : class_12249.method_75969(texture, false);
                    int renderLight = slot.emissive() ? 15728880 : light;

                        // Each slot queues its own command, and renderPart receives slot.key(), so
                        // each pass draws the geometry belonging to that texture.
                        queue.method_73483(matrices,
                            layer,
                            (entry, consumer) -> renderPart(
                                model,
                                mesh,
                                entry,
                                consumer,
                                renderLight,
                                renderOverlay,
                                slot.key()
                            ));
                }
            } else {
                // The non-slot path passes a null texture key, so renderPart draws without
                // selecting a slot.
                class_2960 texture = model.ensureTextureLoaded(client);
                class_1921 layer = class_12249.method_75969(texture, false);
                queue.method_73483(matrices,
                    layer,
                    (entry, consumer) -> renderPart(
                        model,
                        mesh,
                        entry,
                        consumer,
                        light,
                        renderOverlay,
                        null
                    ));
            }

            // The glint pass redraws the same geometry with the method_75995 layer, through a
            // consumer built by projectedGlintConsumer for this context.
            if (glint) {
                queue.method_73483(
                    matrices,
                    class_12249.method_75995(),
                    (entry, consumer) -> renderPart(
                        model,
                        mesh,
                        entry,
                        projectedGlintConsumer(consumer, entry, displayContext),
                        light,
                        renderOverlay,
                        null
                    )
                );
            }
        } finally {
            matrices.method_22909();
        }
        return true;
    }

    /**
     * Draws a single textured quad and, when glint is set, a second glint pass over it; it returns
     * true unless the texture, matrices or queue is null.
     */
    private static boolean renderIcon(class_2960 texture, class_4587 matrices, class_11659 queue, int light, int overlay, boolean glint) {
        if (texture == null || matrices == null || queue == null) {
            return false;
        }
        int renderOverlay = overlay != 0 ? overlay : class_4608.field_21444;
        class_1921 layer = class_12249.method_75969(texture, false);
        class_11659.class_11660 renderCommand = (entry, consumer) -> renderIconGeometry(entry, consumer, light, renderOverlay);
        queue.method_73483(matrices, layer, renderCommand);
        if (glint) {
            queue.method_73483(
                matrices,
                class_12249.method_75995(),
                (entry, consumer) -> renderIconGeometry(
                    entry,
                    projectedGlintConsumer(consumer, entry, class_811.field_4317),
                    light,
                    renderOverlay
                )
            );
        }
        return true;
    }

    /**
     * The quad spans -0.5 to 0.5 in x and y at z = 0, four vertices in all. The top-left corner
     * (-0.5, 0.5) gets UV (0, 0) and the bottom-left corner gets (0, 1), so the top of the texture
     * is drawn at positive y.
     */
    private static void renderIconGeometry(class_4587.class_4665 entry, class_4588 consumer, int light, int overlay) {
        iconVertex(entry, consumer, -0.5F, 0.5F, 0.0F, 0.0F, 0.0F, light, overlay);
        iconVertex(entry, consumer, -0.5F, -0.5F, 0.0F, 0.0F, 1.0F, light, overlay);
        iconVertex(entry, consumer, 0.5F, -0.5F, 0.0F, 1.0F, 1.0F, light, overlay);
        iconVertex(entry, consumer, 0.5F, 0.5F, 0.0F, 1.0F, 0.0F, light, overlay);
    }

    /**
     * Works on the entry returned by entry.method_56822 rather than on entry itself. It passes
     * 0.5F for field_4317, or 0.75F when the context's method_29998 is true, to
     * class_7837.method_46414 on that entry's method_23761 matrix. Any other context, including
     * null, gets no call.
     */
    private static class_4588 projectedGlintConsumer(class_4588 consumer, class_4587.class_4665 entry, class_811 displayContext) {
        class_4587.class_4665 textureEntry = entry.method_56822();
        if (displayContext == class_811.field_4317) {
            class_7837.method_46414(textureEntry.method_23761(), 0.5F);
        } else if (displayContext != null && displayContext.method_29998()) {
            class_7837.method_46414(textureEntry.method_23761(), 0.75F);
        }

        // The wrapper carries the modified entry and GLINT_TEXTURE_SCALE, and the original
        // consumer is still the one that receives the vertices.
        return new class_4583(consumer, textureEntry, GLINT_TEXTURE_SCALE);
    }

    /**
     * Each vertex is opaque white with the given UV, overlay and light, and a normal of (0, 0, 1).
     */
    private static void iconVertex(class_4587.class_4665 entry, class_4588 consumer, float x, float y, float z, float u, float v, int light, int overlay) {
        consumer.method_56824(entry, x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(overlay)
                .method_60803(light)
                .method_60831(entry, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Applies a per-context transform in the order translation, rotation about x then y then z,
     * then scale. Null pos, rot or scale fall back to Float3.ZERO, Float3.ZERO and Float3.ONE.
     */
    private static void applyDisplayTransform(class_4587 matrices, TransformF transform, class_811 displayContext) {
        // An exact TransformF.DEFAULT leaves the matrices unchanged.
        if (matrices == null || transform == null || TransformF.DEFAULT.equals(transform)) {
            return;
        }

        // When method_67675 is true for the context, the transform is mirrored: translation x and
        // rotations y and z change sign, while x rotation, y and z translation and scale stay as
        // they are.
        boolean leftHanded = displayContext != null && displayContext.method_67675();

        Float3 translation = transform.pos() != null ? transform.pos() : Float3.ZERO;
        float translationX = leftHanded ? -translation.x() : translation.x();
        // Translation is given in sixteenths of a unit; for example, pos (8, 0, -4) moves by (0.5,
        // 0, -0.25), and a left-handed context moves by (-0.5, 0, -0.25).
        matrices.method_46416(translationX / 16.0F, translation.y() / 16.0F, translation.z() / 16.0F);

        Float3 rotation = transform.rot() != null ? transform.rot() : Float3.ZERO;
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rotation.x()));
        float rotationY = leftHanded ? -rotation.y() : rotation.y();
        float rotationZ = leftHanded ? -rotation.z() : rotation.z();
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rotationY));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rotationZ));

        Float3 scale = transform.scale() != null ? transform.scale() : Float3.ONE;
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    /**
     * The queue callback supplies only an entry, so a fresh class_4587 is built with both of its
     * matrices copied from that entry, and the model renderers draw through it.
     */
    private static void renderPart(CustomModelDefinition model, CustomModelMesh mesh, class_4587.class_4665 entry, class_4588 consumer, int light, int overlay, String textureKey) {
        class_4587 localMatrices = new class_4587();
        class_4587.class_4665 localEntry = localMatrices.method_23760();
        localEntry.method_23761().set(entry.method_23761());
        localEntry.method_23762().set(entry.method_23762());
        // Blockbench models go through renderBlockbenchItemModel and never use the mesh.
        if (model.isBlockbench()) {
            CustomModelRenderer.renderBlockbenchItemModel(model, localMatrices, consumer, light, overlay, textureKey);
            return;
        }

        // Mesh models are drawn in PoseData.DEFAULT with an empty set, the flag true and a null
        // argument, together with the texture key passed in.
        CustomModelRenderer.render(
            model,
            mesh,
            PoseData.DEFAULT,
            localMatrices,
            consumer,
            light,
            overlay,
                Set.of(),
                true,
                null,
                textureKey
        );
    }
}
