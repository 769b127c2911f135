package com.ralrilio.client;
import com.ralrilio.client.particle.ParticleBillboardTransform;
import com.ralrilio.client.particle.ParticleFormGenerator;
import com.ralrilio.client.particle.ParticleLightingProfiles;
import com.ralrilio.client.particle.ParticleSpriteCatalog;
import com.ralrilio.client.particle.ParticleVariantCatalog;
import com.ralrilio.client.render.TintingVertexConsumer;
import com.ralrilio.data.Double3;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.ParticleNpcData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.RalriLioEntity;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_10017;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_9799;
import net.minecraft.client.render.NpcStudioOutlineMaskRenderLayer;
import net.minecraft.client.render.NpcStudioParticleRenderLayer;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders NPCs as an image quad, a particle cloud or an item, chosen by the model's type string.
 * It also provides outline-mask and ghost variants that reuse the same geometry.
 */
public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN marks the shadow radius as not yet resolved, so a real radius of 0 can still be told
         * apart from an unset one.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * Type matching ignores case, so "Item" and "ITEM" both count. Null data or a null model never
     * matches any type.
     */
    private static boolean isItemModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return false;
        }
        String type = data.model().type();
        return "item".equalsIgnoreCase(type);
    }

    private static boolean isParticleModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return false;
        }
        return "particle".equalsIgnoreCase(data.model().type());
    }

    private static boolean isImageModel(RalriLioData data) {
        return data != null && data.model() != null && "image".equalsIgnoreCase(data.model().type());
    }

    /**
     * The measured texture size wins. Before it is known, the ratio comes from the model's
     * entityVariant, and with no model at all the quad is square.
     */
    private static float resolveImageAspectRatio(RalriLioData data, class_310 client, class_2960 imageId) {
        NpcImageStorage.Dimensions dimensions = NpcImageStorage.getDimensions(client, imageId);
        if (dimensions != null) {
            return dimensions.aspectRatio();
        }
        return data != null && data.model() != null ? ModelData.imageAspectRatio(data.model().entityVariant()) : 1f;
    }

    /**
     * Draws the image as one upright quad 1.8 units tall, with its width following the aspect
     * ratio. For example, aspect 2.0 gives halfWidth 1.8, so the quad is 3.6 wide.
     */
    private void renderImageModel(State state, class_4587 matrices, class_11659 renderCommands, RalriLioData data) {
        if (state == null || matrices == null || renderCommands == null || data == null || data.model() == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_2960 imageId = class_2960.method_12829(data.model().entityId());
        // Nothing is drawn until the texture is registered, so an unparsable id or a failed load
        // simply skips the frame.
        if (imageId == null || !NpcImageStorage.ensureTextureLoaded(client, imageId)) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, state.entity)) {
            return;
        }

        float aspect = resolveImageAspectRatio(data, client, imageId);
        float height = 1.8f;
        float halfWidth = (height * aspect) * 0.5f;
        // An entity's interpolated transform takes precedence over the stored data transform.
        TransformD transform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        class_1921 layer = class_12249.method_76000(imageId);
        int bodyTint = resolveBodyTint(data, state.entity);

        // Push and pop sit in try/finally so the pose stack stays balanced even if drawing throws.
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, transform);
            renderCommands.method_73483(matrices, layer, (entry, consumer) -> {
                // Alpha is applied first and the tint wraps it, so both affect every vertex.
                class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
                finalConsumer = TintingVertexConsumer.wrap(finalConsumer, bodyTint);
                // The bottom edge uses v=1 and the top edge v=0, which keeps the image upright.
                particleVertex(entry, finalConsumer, -halfWidth, 0.0f, 0.0f, 1.0f, 1.0f, state.field_61820);
                particleVertex(entry, finalConsumer, halfWidth, 0.0f, 1.0f, 1.0f, 1.0f, state.field_61820);
                particleVertex(entry, finalConsumer, halfWidth, height, 1.0f, 0.0f, 1.0f, state.field_61820);
                particleVertex(entry, finalConsumer, -halfWidth, height, 0.0f, 0.0f, 1.0f, state.field_61820);
            });
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Outline mask for image models. It repeats the exact quad size and transform of
     * renderImageModel so the outline lines up with the body, and it draws only when drawFull is
     * set.
     */
    private void renderImageModelMask(RalriLioData data, TransformD effectiveTransform,
                                      class_4587 matrices, class_4597 consumers, int light, boolean drawFull,
                                      RalriLioEntity entity) {
        if (!drawFull || data == null || data.model() == null || matrices == null || consumers == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_2960 imageId = class_2960.method_12829(data.model().entityId());
        if (imageId == null || !NpcImageStorage.ensureTextureLoaded(client, imageId)) {
            return;
        }
        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }
        float height = 1.8f;
        float halfWidth = (height * resolveImageAspectRatio(data, client, imageId)) * 0.5f;
        class_1921 layer = NpcStudioOutlineMaskRenderLayer.entityMask(imageId);
        class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(layer));

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, effectiveTransform);
            particleVertex(matrices.method_23760(), consumer, -halfWidth, 0.0f, 0.0f, 1.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, halfWidth, 0.0f, 1.0f, 1.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, halfWidth, height, 1.0f, 0.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, -halfWidth, height, 0.0f, 0.0f, 1.0f, light);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Translucent copy of the image quad with an overlay colour blended in.
     */
    private void renderGhostImage(RalriLioData data, TransformD effectiveTransform,
                                  class_4587 matrices, class_4597 consumers, int light,
                                  float ghostAlpha, int overlayR, int overlayG, int overlayB, float blendFactor,
                                  RalriLioEntity entity) {
        if (data == null || data.model() == null || matrices == null || consumers == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_2960 imageId = class_2960.method_12829(data.model().entityId());
        if (imageId == null || !NpcImageStorage.ensureTextureLoaded(client, imageId)) {
            return;
        }
        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }
        float height = 1.8f;
        float halfWidth = (height * resolveImageAspectRatio(data, client, imageId)) * 0.5f;
        // Ghost and body alpha multiply and are clamped to 0..1. For example, 0.5 × 0.6 gives 0.3.
        float finalAlpha = class_3532.method_15363(ghostAlpha * bodyAlpha, 0.0F, 1.0F);
        class_4588 consumer = new GhostVertexConsumer(
            consumers.method_73477(class_12249.method_76000(imageId)),
            finalAlpha, overlayR, overlayG, overlayB, blendFactor);

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, effectiveTransform);
            particleVertex(matrices.method_23760(), consumer, -halfWidth, 0.0f, 0.0f, 1.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, halfWidth, 0.0f, 1.0f, 1.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, halfWidth, height, 1.0f, 0.0f, 1.0f, light);
            particleVertex(matrices.method_23760(), consumer, -halfWidth, height, 0.0f, 0.0f, 1.0f, light);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Outline mask for particle models. It places the same points as renderParticleModel but
     * always uses the base frame, a fixed light value and full alpha.
     */
    private void renderParticleModelMask(RalriLioData data, TransformD effectiveTransform,
                                         float tickDelta, class_12075 cameraRenderState,
                                         class_4587 matrices, class_4597 consumers) {
        if (data == null || data.model() == null || matrices == null || consumers == null) {
            return;
        }

        class_2960 particleId = class_2960.method_12829(data.model().entityId());
        ParticleSpriteCatalog.Definition definition = ParticleSpriteCatalog.get(particleId);
        if (definition == null || definition.frameCount() <= 0) {
            return;
        }

        ParticleNpcData settings = data.model().particleData() != null
            ? data.model().particleData()
            : ParticleNpcData.DEFAULT;
        class_310 client = class_310.method_1551();
        // Time in seconds at 20 ticks per second, including the partial tick. For example, tick 40
        // with delta 0.5 gives 2.025 s. Without a world the form stays frozen at t=0.
        float timeSeconds = client.field_1687 != null
            ? (client.field_1687.method_75260() + tickDelta) / 20.0f
            : 0.0f;
        List<Vector3f> points = ParticleFormGenerator.generate(settings, timeSeconds);
        if (points.isEmpty()) {
            return;
        }

        TransformD transform = effectiveTransform != null ? effectiveTransform : TransformD.DEFAULT;
        Float3 scale = transform.combinedScale() != null ? transform.combinedScale() : Float3.ONE;
        Quaternionf modelRotation = ParticleBillboardTransform.resolveModelRotation(transform);
        Quaternionf cameraRotation = cameraRenderState != null && cameraRenderState.field_63081 != null
            ? new Quaternionf(cameraRenderState.field_63081)
            : new Quaternionf();
        Quaternionf billboardRoll = new Quaternionf().rotationZ(ParticleBillboardTransform.resolveBillboardRollRadians(transform));
        // Particle size follows the mean absolute scale, so negative (mirrored) axes cannot shrink
        // or flip the sprites. The 1e-3 floor keeps quads from collapsing to zero.
        float sizeScale = (Math.abs(scale.x()) + Math.abs(scale.y()) + Math.abs(scale.z())) / 3.0f;
        float halfSize = Math.max(1.0E-3F, settings.particleSize() * sizeScale * 0.5f);
        int baseFrame = settings.frame();

        matrices.method_22903();
        try {
            Double3 position = transform.pos() != null ? transform.pos() : Double3.ZERO;
            // Positions are stored in sixteenths of a block. For example, pos.x = 8 shifts the
            // model by 0.5.
            matrices.method_22904(position.x() * 0.0625d, position.y() * 0.0625d, position.z() * 0.0625d);
            class_4587.class_4665 baseEntry = matrices.method_23760();

            for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                int pointFrame = baseFrame;
                ParticleSpriteCatalog.Frame frame = definition.frame(pointFrame);
                if (frame == null || frame.texture() == null) {
                    continue;
                }

                class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(frame.texture());
                // A mask layer and consumer are created for each point because the layer depends
                // on the frame texture.
                class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
                // The point is copied so the generator's list is never mutated. It is then scaled
                // before the model rotation, so scale acts along the model's own axes.
                Vector3f point = new Vector3f(points.get(pointIndex));
                point.mul(scale.x(), scale.y(), scale.z());
                modelRotation.transform(point);

                // Each point works on a copy of the base entry, so translations and rotations
                // never build up from one point to the next.
                class_4587.class_4665 particleEntry = baseEntry.method_56822();
                particleEntry.method_67796(point.x, point.y, point.z);
                // The camera rotation makes the quad face the viewer, and the roll is applied
                // afterwards inside that billboard plane.
                particleEntry.method_67798(cameraRotation);
                particleEntry.method_67798(billboardRoll);
                particleVertex(particleEntry, consumer, -halfSize, -halfSize, frame.u0(), frame.v1(), 1.0f, 15728880);
                particleVertex(particleEntry, consumer, halfSize, -halfSize, frame.u1(), frame.v1(), 1.0f, 15728880);
                particleVertex(particleEntry, consumer, halfSize, halfSize, frame.u1(), frame.v0(), 1.0f, 15728880);
                particleVertex(particleEntry, consumer, -halfSize, halfSize, frame.u0(), frame.v0(), 1.0f, 15728880);
            }
        } finally {
            matrices.method_22909();
        }
    }

    private void renderParticleModel(State state, class_4587 matrices, class_11659 renderCommands,
                                     class_12075 cameraRenderState, RalriLioData data) {
        if (state == null || matrices == null || renderCommands == null || data == null || data.model() == null) {
            return;
        }

        class_2960 particleId = class_2960.method_12829(data.model().entityId());
        ParticleSpriteCatalog.Definition definition = ParticleSpriteCatalog.get(particleId);
        if (definition == null || definition.frameCount() <= 0) {
            return;
        }

        ParticleNpcData settings = data.model().particleData() != null
            ? data.model().particleData()
            : ParticleNpcData.DEFAULT;
        VisualModifiers modifiers = data.visualModifiers() != null
            ? data.visualModifiers()
            : VisualModifiers.DEFAULT;
        // bodyInvisibleKeepGear forces alpha to 0. A near-zero alpha skips all work, including
        // form generation and light lookups.
        float alpha = modifiers.bodyInvisibleKeepGear() ? 0.0F :
            class_3532.method_15363(modifiers.bodyAlpha(), 0.0F, 1.0F);
        if (alpha <= 1.0e-3F) {
            return;
        }

        class_310 client = class_310.method_1551();
        float timeSeconds = client.field_1687 != null
            ? (client.field_1687.method_75260() + state.tickDelta) / 20.0f
            : 0.0f;
        List<Vector3f> points = ParticleFormGenerator.generate(settings, timeSeconds);
        if (points.isEmpty()) {
            return;
        }

        TransformD transform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        if (transform == null) {
            transform = TransformD.DEFAULT;
        }
        Float3 scale = transform.combinedScale() != null ? transform.combinedScale() : Float3.ONE;
        Quaternionf modelRotation = ParticleBillboardTransform.resolveModelRotation(transform);
        Quaternionf cameraRotation = cameraRenderState != null && cameraRenderState.field_63081 != null
            ? new Quaternionf(cameraRenderState.field_63081)
            : new Quaternionf();
        Quaternionf billboardRoll = new Quaternionf().rotationZ(ParticleBillboardTransform.resolveBillboardRollRadians(transform));
        float sizeScale = (Math.abs(scale.x()) + Math.abs(scale.y()) + Math.abs(scale.z())) / 3.0f;
        float halfSize = Math.max(1.0E-3F, settings.particleSize() * sizeScale * 0.5f);
        int baseFrame = settings.frame();
        int resolvedBaseFrame = baseFrame;
        float resolvedAlpha = alpha;
        int resolvedTint = ParticleVariantCatalog.resolveColor(particleId, settings.variant());
        Double3 transformPosition = transform.pos() != null ? transform.pos() : Double3.ZERO;
        // World-space origin used for light sampling: the entity position plus the model offset in
        // blocks. Without an entity, sampling starts at the world origin.
        double lightBaseX = state.entity != null
            ? state.entity.method_23317() + transformPosition.x() * 0.0625d
            : 0.0d;
        double lightBaseY = state.entity != null
            ? state.entity.method_23318() + transformPosition.y() * 0.0625d
            : 0.0d;
        double lightBaseZ = state.entity != null
            ? state.entity.method_23321() + transformPosition.z() * 0.0625d
            : 0.0d;
        // Light is cached per block for this call only, so points sharing a block sample the world
        // once.
        Map<class_2338, Integer> particleLightCache = new HashMap<>();

        matrices.method_22903();
        try {
            matrices.method_22904(transformPosition.x() * 0.0625d, transformPosition.y() * 0.0625d, transformPosition.z() * 0.0625d);
            // One render command is issued per frame texture, and each command draws only the
            // points whose frame maps to it. This groups quads by texture.
            for (int frameIndex = 0; frameIndex < definition.frameCount(); frameIndex++) {
                ParticleSpriteCatalog.Frame frame = definition.frame(frameIndex);
                if (frame == null || frame.texture() == null) {
                    continue;
                }

                int groupedFrame = frameIndex;
                class_1921 layer = NpcStudioParticleRenderLayer.translucent(frame.texture());
                renderCommands.method_73483(matrices, layer, (entry, consumer) -> {
                    for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                        int pointFrame = resolvedBaseFrame;
                        // floorMod wraps out-of-range and negative frames. For example, frame -1
                        // with 4 frames maps to 3.
                        if (Math.floorMod(pointFrame, definition.frameCount()) != groupedFrame) {
                            continue;
                        }

                        Vector3f point = new Vector3f(points.get(pointIndex));
                        point.mul(scale.x(), scale.y(), scale.z());
                        modelRotation.transform(point);

                        class_4587.class_4665 particleEntry = entry.method_56822();
                        particleEntry.method_67796(point.x, point.y, point.z);
                        particleEntry.method_67798(cameraRotation);
                        particleEntry.method_67798(billboardRoll);
                        int particleLight = resolveParticleLight(
                            client,
                            particleLightCache,
                            particleId,
                            lightBaseX + point.x,
                            lightBaseY + point.y,
                            lightBaseZ + point.z,
                            state.field_61820,
                            settings.glowStrength()
                        );
                        // Corner order and UVs match the mask path, so outlines and particles
                        // overlap exactly.
                        particleFlatVertex(particleEntry, consumer, -halfSize, -halfSize, frame.u0(), frame.v1(), resolvedAlpha, particleLight, resolvedTint);
                        particleFlatVertex(particleEntry, consumer, halfSize, -halfSize, frame.u1(), frame.v1(), resolvedAlpha, particleLight, resolvedTint);
                        particleFlatVertex(particleEntry, consumer, halfSize, halfSize, frame.u1(), frame.v0(), resolvedAlpha, particleLight, resolvedTint);
                        particleFlatVertex(particleEntry, consumer, -halfSize, halfSize, frame.u0(), frame.v0(), resolvedAlpha, particleLight, resolvedTint);
                    }
                });
            }
        } finally {
            matrices.method_22909();
        }
    }

    private static void particleVertex(class_4587.class_4665 entry, class_4588 consumer,
                                       float x, float y, float u, float v, float alpha, int light) {
        // Alpha becomes a byte by rounding and clamping. For example, 0.5 gives 128 and 1.2 gives
        // 255. The normal points along +Z of the quad's plane.
        consumer.method_56824(entry, x, y, 0.0F)
            .method_1336(255, 255, 255, class_3532.method_15340(Math.round(alpha * 255.0F), 0, 255))
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_60803(light)
            .method_60831(entry, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Writes only position, UV, colour and light, unlike particleVertex, which also adds overlay
     * and normal.
     */
    private static void particleFlatVertex(class_4587.class_4665 entry, class_4588 consumer,
                                           float x, float y, float u, float v, float alpha, int light, int tint) {
        // The tint is read as 0xRRGGBB and its top byte is ignored. For example, 0xFF8040 gives
        // 255, 128, 64.
        int red = (tint >>> 16) & 0xFF;
        int green = (tint >>> 8) & 0xFF;
        int blue = tint & 0xFF;
        consumer.method_56824(entry, x, y, 0.0F)
            .method_22913(u, v)
            .method_1336(red, green, blue, class_3532.method_15340(Math.round(alpha * 255.0F), 0, 255))
            .method_60803(light);
    }

    private static int resolveParticleLight(class_310 client, Map<class_2338, Integer> cache,
                                            class_2960 particleId, double x, double y, double z,
                                            int fallbackLight, float glowStrength) {
        // If there is no world, or the position check fails, the entity's packed light is used
        // instead of sampling.
        int worldLight = fallbackLight;
        if (client != null && client.field_1687 != null) {
            class_2338 pos = class_2338.method_49637(x, y, z);
            if (client.field_1687.method_22340(pos)) {
                worldLight = cache.computeIfAbsent(
                    pos.method_10062(),
                    key -> class_761.method_23794(client.field_1687, key)
                );
            }
        }

        // Whichever light is chosen still passes through the per-particle lighting profile
        // together with glowStrength.
        return ParticleLightingProfiles.apply(particleId, worldLight, glowStrength);
    }

    private void renderItemModel(State state, class_4587 matrices, class_11659 renderCommands, RalriLioData data) {
        if (state == null || data == null || data.model() == null || matrices == null) {
            return;
        }

        // An empty stack means there is no valid item, and nothing is drawn.
        class_1799 stack = resolveItemModelStack(data);
        if (stack.method_7960()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, state.entity)) {
            return;
        }

        TransformD renderTransform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        renderItemStackModel(stack, renderTransform, matrices, renderCommands, state.entity, state.field_61820, class_4608.field_21444);
    }

    /**
     * Returns the empty stack when the id is unparsable, is not in the item registry, or resolves
     * to the field_8162 item.
     */
    private class_1799 resolveItemModelStack(RalriLioData data) {
        if (data == null || data.model() == null) {
            return class_1799.field_8037;
        }

        class_2960 itemId = class_2960.method_12829(data.model().entityId());
        if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
            return class_1799.field_8037;
        }

        class_1792 item = class_7923.field_41178.method_63535(itemId);
        return item == null || item == class_1802.field_8162
            ? class_1799.field_8037
            : new class_1799(item);
    }

    private void renderItemStackModel(class_1799 stack, TransformD renderTransform, class_4587 matrices,
                                      class_11659 renderCommands, RalriLioEntity entity, int light, int overlay) {
        if (stack == null || stack.method_7960() || matrices == null) {
            return;
        }

        // The buffers are closed by try-with-resources only after method_22993 has drawn
        // everything they hold.
        ImmediateConsumerBuffers buffers = createOrderedItemImmediateConsumers();
        class_4597.class_4598 consumers = buffers.consumers();
        class_11659 itemQueue = wrapImmediateItemQueue(renderCommands, consumers, true, false);
        try (buffers) {
            matrices.method_22903();
            try {
                applyGlobalTransform(matrices, renderTransform);
                // Raise the item half a block above the transformed origin.
                matrices.method_46416(0.0f, 0.5f, 0.0f);
                renderItemStackWithModelManager(stack, class_811.field_4317, matrices, itemQueue, entity, light, overlay);
            } finally {
                matrices.method_22909();
            }

            consumers.method_22993();
        }
    }

    /**
     * With an entity, the item state is updated from that entity. Otherwise a loaded world is
     * required, and without one nothing is drawn.
     */
    private void renderItemStackWithModelManager(class_1799 stack, class_811 displayContext,
                                                 class_4587 matrices, class_11659 queue,
                                                 RalriLioEntity entity, int light, int overlay) {
        if (stack == null || stack.method_7960() || matrices == null || queue == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        class_10444 renderState = new class_10444();
        if (entity != null) {
            client.method_65386().method_65595(renderState, stack, displayContext, entity);
        } else {
            class_638 world = client.field_1687;
            if (world == null) {
                return;
            }
            client.method_65386().method_65596(renderState, stack, displayContext, world, null, 0);
        }
        renderState.method_65604(matrices, queue, light, overlay, 0);
    }

    /**
     * Holds the allocators behind an immediate consumer set. Closing releases the fallback first
     * and then every per-layer allocator, so it must not happen before the consumers are drawn.
     */
    private record ImmediateConsumerBuffers(class_9799 fallbackAllocator,
                                            List<class_9799> layerAllocators,
                                            class_4597.class_4598 consumers) implements AutoCloseable {
        @Override
        public void close() {
            this.fallbackAllocator.close();
            for (class_9799 allocator : this.layerAllocators) {
                allocator.close();
            }
        }
    }
}
