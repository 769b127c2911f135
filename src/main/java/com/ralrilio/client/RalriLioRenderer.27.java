package com.ralrilio.client;
import com.ralrilio.RalriLioMod;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.client.custom.CustomItemRenderer;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.frozen.FrozenHeldItemState;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import java.lang.reflect.Method;
import net.minecraft.class_10017;
import net.minecraft.class_10444;
import net.minecraft.class_11566;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_11902;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_811;
import net.minecraft.class_897;
import org.joml.Matrix4f;

/**
 * Renders an RalriLioEntity from the per-frame State below. The dummy entity and the reflected
 * item-renderer method are cached per renderer instance.
 */
public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    private static long lastRenderCheckMs = 0L;
    private static long lastBackLayerDebugMs = 0L;
    private Method itemRendererRenderMethod;
    private RenderDummyLivingEntity dummyEntity;

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN marks the shadow radius as not yet set, since 0 is itself a valid radius.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    private void renderEquipmentPlaceholder(class_11785 queue, class_4587 matrices, class_1921 renderLayer, int light,
            RalriLioData data, TransformD renderTransform, BoneRegistry registry, EquipmentSlotData slot,
            String anchorBoneId, float width, float height, float depth) {
        if (slot == null || slot.item().method_7960()) {
            return;
        }
        if (anchorBoneId == null || !registry.hasBone(anchorBoneId)) {
            return;
        }
        TransformF anchorResolved = resolve(registry, data, anchorBoneId);
        matrices.method_22903();
        // The pop in finally keeps the matrix stack balanced even if a transform step throws.
        try {
            applyGlobalTransform(matrices, renderTransform);
            applyPoseTransform(matrices, anchorResolved);
            applyAnchorBaseOffset(matrices, anchorBoneId);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, slot.transform());
            }
            renderCube(queue, matrices, renderLayer, light, width, height, depth, 0.0f, 0.0f, 0.0f);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Entries are compared by identity, not equality. If more than 64 entries sit above savedTop,
     * the stack is left partly unwound.
     */
    private static void popToSavedEntry(class_4587 matrices, class_4587.class_4665 savedTop) {
        // Pops until the saved entry is on top again, bounded so a missing entry cannot loop forever.
        int safety = 0;
        while (matrices.method_23760() != savedTop && safety < 64) {
            matrices.method_22909();
            safety++;
        }
    }

    /**
     * The cube is centred on X and Z and rests on offsetY. With width 0.5 and offsetX 0, x runs
     * from -0.25 to 0.25. With height 2 and offsetY 1, y runs from 1 to 3.
     */
    private static void renderCube(class_11785 queue, class_4587 matrices, class_1921 renderLayer, int light,
            float width, float height, float depth, float offsetX, float offsetY, float offsetZ) {
        float halfWidth = width * 0.5f;
        float halfDepth = depth * 0.5f;
        float x1 = offsetX - halfWidth;
        float x2 = offsetX + halfWidth;
        float y1 = offsetY;
        float y2 = offsetY + height;
        float z1 = offsetZ - halfDepth;
        float z2 = offsetZ + halfDepth;

        // Vertices are written later inside the queue callback, using the pose entry the queue
        // hands over rather than the live stack top.
        queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
            Matrix4f positionMatrix = entry.method_23761();

            // The faces are +Z, -Z, +X, -X, +Y, -Y. Each lists its corners counter-clockwise when
            // seen from outside, matching its normal. Reordering the corners turns a face inward,
            // and a layer that culls back faces would then hide it.
            addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2,
                0.0f, 0.0f, 1.0f);
            addQuad(consumer, entry, positionMatrix, light,
                x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1,
                0.0f, 0.0f, -1.0f);
            addQuad(consumer, entry, positionMatrix, light,
                x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2,
                1.0f, 0.0f, 0.0f);
            addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1,
                -1.0f, 0.0f, 0.0f);
            addQuad(consumer, entry, positionMatrix, light,
                x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1,
                0.0f, 1.0f, 0.0f);
            addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2,
                0.0f, -1.0f, 0.0f);
        });
    }

    /**
     * The four corners get UVs (0,1), (1,1), (1,0), (0,0), so each face spans the whole texture
     * once.
     */
    private static void addQuad(class_4588 consumer, class_4587.class_4665 entry, Matrix4f positionMatrix, int light,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float normalX, float normalY, float normalZ) {
        vertex(consumer, entry, positionMatrix, light, x1, y1, z1, 0.0f, 1.0f, normalX, normalY, normalZ);
        vertex(consumer, entry, positionMatrix, light, x2, y2, z2, 1.0f, 1.0f, normalX, normalY, normalZ);
        vertex(consumer, entry, positionMatrix, light, x3, y3, z3, 1.0f, 0.0f, normalX, normalY, normalZ);
        vertex(consumer, entry, positionMatrix, light, x4, y4, z4, 0.0f, 0.0f, normalX, normalY, normalZ);
    }

    /**
     * Every vertex is opaque white with the default overlay, so only the texture and light show.
     */
    private static void vertex(class_4588 consumer, class_4587.class_4665 entry, Matrix4f positionMatrix, int light,
            float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
        consumer.method_22918(positionMatrix, x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, normalX, normalY, normalZ);
    }

    /**
     * Unlike renderCube, this cube always sits centred at the origin with its base at y = 0.
     * Channels are 0-255 and alpha is fixed at 255.
     */
    private static void renderColoredCube(class_11785 queue, class_4587 matrices, class_1921 renderLayer, int light,
            float width, float height, float depth, int red, int green, int blue) {
        float halfWidth = width * 0.5f;
        float halfDepth = depth * 0.5f;
        float x1 = -halfWidth;
        float x2 = halfWidth;
        float y1 = 0.0f;
        float y2 = height;
        float z1 = -halfDepth;
        float z2 = halfDepth;

        queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
            Matrix4f positionMatrix = entry.method_23761();

            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2,
                0.0f, 0.0f, 1.0f);
            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1,
                0.0f, 0.0f, -1.0f);
            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2,
                1.0f, 0.0f, 0.0f);
            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1,
                -1.0f, 0.0f, 0.0f);
            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1,
                0.0f, 1.0f, 0.0f);
            addColoredQuad(consumer, entry, positionMatrix, light, red, green, blue,
                x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2,
                0.0f, -1.0f, 0.0f);
        });
    }

    private static void addColoredQuad(class_4588 consumer, class_4587.class_4665 entry, Matrix4f positionMatrix, int light,
            int red, int green, int blue,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float normalX, float normalY, float normalZ) {
        coloredVertex(consumer, entry, positionMatrix, light, red, green, blue, x1, y1, z1, 0.0f, 1.0f, normalX, normalY, normalZ);
        coloredVertex(consumer, entry, positionMatrix, light, red, green, blue, x2, y2, z2, 1.0f, 1.0f, normalX, normalY, normalZ);
        coloredVertex(consumer, entry, positionMatrix, light, red, green, blue, x3, y3, z3, 1.0f, 0.0f, normalX, normalY, normalZ);
        coloredVertex(consumer, entry, positionMatrix, light, red, green, blue, x4, y4, z4, 0.0f, 0.0f, normalX, normalY, normalZ);
    }

    private static void coloredVertex(class_4588 consumer, class_4587.class_4665 entry, Matrix4f positionMatrix, int light,
            int red, int green, int blue,
            float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
        consumer.method_22918(positionMatrix, x, y, z)
                .method_1336(red, green, blue, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, normalX, normalY, normalZ);
    }

    private static void logRenderCheck(TransformF transform) {
        long now = System.currentTimeMillis();
        if (now - lastRenderCheckMs < 1000L) {
            return;
        }
        lastRenderCheckMs = now;
    }

    /**
     * The timestamp is static, so this logs at most once per second across all entities, not per
     * entity. A null label means the decision is not logged.
     */
    private static void logBackLayerDecision(RalriLioEntity entity, BackLayerDecision decision) {
        if (entity == null || decision == null || !RalriLioEditorState.isGizmoDebugEnabled()) {
            return;
        }
        String label = decision.debugLabel();
        if (label == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastBackLayerDebugMs < 1000L) {
            return;
        }
        lastBackLayerDebugMs = now;
        RalriLioMod.LOGGER.info("NPC_BACK_LAYER id={} mode={}", entity.method_5628(), label);
    }

    /**
     * A strength of zero or below gives the default, untinted overlay. Anything above 1 is
     * clamped, so 2.5 tints the same as 1.0.
     */
    private static int resolveHitOverlay(float hitTintStrength) {
        if (hitTintStrength <= 0.0f) {
            return class_4608.field_21444;
        }
        // Drive a vanilla damage overlay so it matches the standard red flash.
        float clamped = class_3532.method_15363(hitTintStrength, 0.0f, 1.0f);
        return class_4608.method_23624(clamped, true);
    }

    /**
     * This is not throttled: with gizmo debug on, it logs on every call. The hurtTime field is
     * always reported as -1.
     */
    private static void logHitTintDebug(RalriLioEntity entity, float hitTintStrength, float bodyAlpha, int overlay,
            String pass, int passCount) {
        if (entity == null || !RalriLioEditorState.isGizmoDebugEnabled()) {
            return;
        }
        RalriLioMod.LOGGER.info(
                "NPC_HIT_TINT id={} pass={} passCount={} hurtTime={} hurtFactor={} bodyAlpha={} overlayUv={}",
                entity.method_5628(),
                pass,
                passCount,
                -1,
                hitTintStrength,
                bodyAlpha,
                overlay);
    }

    private static String formatTransform(TransformF transform) {
        Float3 pos = transform.pos();
        Float3 rot = transform.rot();
        Float3 scale = transform.scale();
        return "pos=[" + pos.x() + ", " + pos.y() + ", " + pos.z() + "]"
                + " rot=[" + rot.x() + ", " + rot.y() + ", " + rot.z() + "]"
                + " scale=[" + scale.x() + ", " + scale.y() + ", " + scale.z() + "]";
    }

    /**
     * Nothing is drawn when no client world is loaded. The seed is the entity id plus the
     * display-context ordinal, so id 42 in a context of ordinal 3 gets seed 45. Different pairs
     * can share a seed, such as id 41 with ordinal 4.
     */
    private void renderWithItemModelManager(class_11659 renderCommands, class_1799 stack,
            class_811 displayContext, class_11566 heldItemContext, RalriLioEntity entity, int light, class_4587 matrices) {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            return;
        }
        class_10444 renderState = new class_10444();
        int seed = entity.method_5628() + displayContext.ordinal();
        client.method_65386().method_65596(renderState, stack, displayContext, world, heldItemContext, seed);
        renderState.method_65604(matrices, renderCommands, light, class_4608.field_21444, 0);
    }

    /**
     * Defaults to the main hand with a right main arm.
     */
    private ForcedItemState getForcedItemState(RalriLioEntity entity, class_1799 stack, int stateIndex) {
        return getForcedItemState(entity, stack, stateIndex, class_1268.field_5808, class_1306.field_6183);
    }

    /**
     * An unsupported stack comes back unchanged as unhandled. A supported but unhandled result
     * still swaps in the resolved stack. Only a handled result carries a context.
     */
    private ForcedItemState getForcedItemState(RalriLioEntity entity, class_1799 stack, int stateIndex,
            class_1268 activeHand, class_1306 mainArm) {
        FrozenHeldItemState.Resolved resolved = FrozenHeldItemState.resolve(stack, stateIndex, activeHand, mainArm);
        if (!resolved.supported()) {
            return ForcedItemState.unhandled(stack);
        }
        return resolved.handled()
                ? ForcedItemState.handled(resolved.stack(), resolved.context())
                : ForcedItemState.unhandled(resolved.stack());
    }

    /**
     * Returns null when there is no world. Remaining use time never drops below zero: with a max
     * use of 72000 and 20 ticks used it is 71980, and ticks past the max give 0.
     */
    private class_11566 createUsingContext(RalriLioEntity owner, class_1799 stack, int ticksUsed, class_1268 activeHand, class_1306 mainArm) {
        RenderDummyLivingEntity dummy = getOrCreateDummy(owner);
        if (dummy == null) {
            return null;
        }
        int maxUse = stack.method_7935(dummy);
        int useTimeLeft = Math.max(0, maxUse - ticksUsed);
        dummy.configure(stack, useTimeLeft, true, activeHand, mainArm);
        return new DummyHeldItemContext(dummy);
    }

    /**
     * One dummy is reused until the client world changes. It is moved to the owner's position and
     * rotation on every call, so callers always see current coordinates.
     */
    private RenderDummyLivingEntity getOrCreateDummy(RalriLioEntity owner) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return null;
        }
        if (dummyEntity == null || dummyEntity.method_73183() != world) {
            dummyEntity = new RenderDummyLivingEntity(world);
        }
        dummyEntity.method_5808(owner.method_23317(), owner.method_23318(), owner.method_23321(),
                owner.method_36454(), owner.method_36455());
        return dummyEntity;
    }

    /**
     * State 1 maps to 5 ticks and state 2 to 14. Every other index, including 0 and negatives,
     * maps to 20.
     */
    private static int bowTicksForState(int stateIndex) {
        return switch (stateIndex) {
            case 1 -> 5;
            case 2 -> 14;
            default -> 20;
        };
    }

    /**
     * Uses the client's immediate buffers and flushes them right after drawing.
     */
    private boolean renderWithItemRenderer(class_1799 stack, class_811 displayContext, class_4587 matrices, int light, int overlay) {
        class_310 client = class_310.method_1551();
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        return renderWithItemRenderer(stack, displayContext, matrices, consumers, light, overlay, true);
    }

    private boolean renderCustomItemModel(class_11659 queue, class_4587 matrices, int light, class_1799 stack,
                                           class_811 displayContext) {
        return CustomItemRenderer.render(stack, displayContext, matrices, queue, light, class_4608.field_21444);
    }

    /**
     * Returns false when no matching render method exists or the invocation fails. A null display
     * context renders right-handed. Buffers are flushed only when drawNow is set and the provider
     * is an immediate one.
     */
    private boolean renderWithItemRenderer(class_1799 stack, class_811 displayContext, class_4587 matrices,
                                            class_4597 consumers, int light, int overlay, boolean drawNow) {
        Method method = resolveItemRendererMethod();
        if (method == null) {
            return false;
        }
        class_310 client = class_310.method_1551();
        try {
            boolean leftHanded = displayContext != null && displayContext.method_67675();
            method.invoke(client.method_1480(), stack, displayContext, leftHanded, matrices, consumers, light, overlay);
            if (drawNow && consumers instanceof class_4597.class_4598 immediate) {
                immediate.method_22993();
            }
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Only a successful lookup is cached, so a miss rescans all public methods on every call. The
     * fifth parameter may be any subtype of the consumer provider. If several methods match, the
     * first in reflection order wins, and that order is unspecified.
     */
    private Method resolveItemRendererMethod() {
        if (itemRendererRenderMethod != null) {
            return itemRendererRenderMethod;
        }
        // Finds the item renderer's render method by its parameter list.
        for (Method method : class_310.method_1551().method_1480().getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 7) {
                continue;
            }
            if (params[0] != class_1799.class) {
                continue;
            }
            if (params[1] != class_811.class) {
                continue;
            }
            if (params[2] != boolean.class) {
                continue;
            }
            if (params[3] != class_4587.class) {
                continue;
            }
            if (!class_4597.class.isAssignableFrom(params[4])) {
                continue;
            }
            if (params[5] != int.class || params[6] != int.class) {
                continue;
            }
            itemRendererRenderMethod = method;
            return method;
        }
        itemRendererRenderMethod = null;
        return null;
    }

    /**
     * An unhandled state always has a null context.
     */
    private record ForcedItemState(class_1799 stack, class_11566 context, boolean handled) {
        private static ForcedItemState handled(class_1799 stack, class_11566 context) {
            return new ForcedItemState(stack, context, true);
        }

        private static ForcedItemState unhandled(class_1799 stack) {
            return new ForcedItemState(stack, null, false);
        }
    }

    private record BackLayerDecision(
            boolean shouldRenderCloak,
            boolean shouldRenderElytra,
            class_2960 backTexture,
            String debugLabel) {
        class_2960 getBackTexture() {
            return backTexture;
        }
    }

    private static final class CapeMotionState {
        private final class_11902 motion = new class_11902();
        private long lastTick = Long.MIN_VALUE;
        private class_243 lastRawPos = class_243.field_1353;
        private class_243 currentRawPos = class_243.field_1353;
        private float lastBodyYaw;
        private float bodyYaw;
    }

    /**
     * The position is built fresh from the entity's current coordinates on each call.
     */
    private static final class DummyHeldItemContext implements class_11566 {
        private final class_1309 entity;

        private DummyHeldItemContext(class_1309 entity) {
            this.entity = entity;
        }

        @Override
        public class_1937 method_73183() {
            return entity.method_73183();
        }

        @Override
        public class_243 method_73189() {
            return new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321());
        }

        @Override
        public float method_73188() {
            return entity.method_36454();
        }

        @Override
        public class_1309 method_72393() {
            return entity;
        }
    }

    /**
     * Scales only vertex alpha and forwards every other attribute unchanged. Each method returns
     * this, so chained calls stay routed through the wrapper.
     */
    private static final class ModulatedVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final float alphaMultiplier;

        private ModulatedVertexConsumer(class_4588 delegate, float alphaMultiplier) {
            this.delegate = delegate;
            // Clamped once here, so later alpha values can only shrink, never grow.
            this.alphaMultiplier = class_3532.method_15363(alphaMultiplier, 0.0f, 1.0f);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // For example, alpha 200 with a multiplier of 0.5 becomes 100. The result is clamped
            // to 0-255.
            int nextAlpha = class_3532.method_15340(Math.round(alpha * this.alphaMultiplier), 0, 255);
            delegate.method_1336(red, green, blue, nextAlpha);
            return this;
        }

        /**
         * The packed colour is unpacked and sent through the scaling path. For example, 0x80FF0000
         * becomes alpha 128, red 255, green 0, blue 0.
         */
        @Override
        public class_4588 method_39415(int argb) {
            int alpha = (argb >> 24) & 0xFF;
            int red = (argb >> 16) & 0xFF;
            int green = (argb >> 8) & 0xFF;
            int blue = argb & 0xFF;
            return method_1336(red, green, blue, alpha);
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            delegate.method_75298(width);
            return this;
        }
    }

    /**
     * Scales alpha and forces a specific overlay UV on every vertex.
     */
    private static final class SchematicVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final float alphaMultiplier;
        private final int forcedOverlayU;
        private final int forcedOverlayV;

        /**
         * The low 16 bits of overlayUv are U and the high 16 are V, so 0x000A0003 forces U 3 and V
         * 10. The unsigned shift keeps V correct when the top bit is set.
         */
        private SchematicVertexConsumer(class_4588 delegate, float alpha, int overlayUv) {
            this.delegate = delegate;
            this.alphaMultiplier = class_3532.method_15363(alpha, 0.0f, 1.0f);
            this.forcedOverlayU = overlayUv & 0xFFFF;
            this.forcedOverlayV = (overlayUv >>> 16) & 0xFFFF;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            int nextAlpha = class_3532.method_15340(Math.round(alpha * this.alphaMultiplier), 0, 255);
            delegate.method_1336(red, green, blue, nextAlpha);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            int alpha = (argb >> 24) & 0xFF;
            int red = (argb >> 16) & 0xFF;
            int green = (argb >> 8) & 0xFF;
            int blue = argb & 0xFF;
            return method_1336(red, green, blue, alpha);
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            // Whatever overlay the caller passes is ignored in favour of the forced one.
            delegate.method_60796(this.forcedOverlayU, this.forcedOverlayV);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            delegate.method_75298(width);
            return this;
        }
    }
}
