package com.ralrilio.client;

import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.Double3;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.StructureNpcPart;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.util.BlockNpcSpecials;
import com.ralrilio.util.LightningNpcPatterns;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_12075;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_9282;
import net.minecraft.class_9334;
import net.minecraft.client.render.NpcStudioOutlineMaskRenderLayer;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    private static final class_2960 DEBUG_TEXTURE = class_2960.method_60655("minecraft", "textures/block/stone.png");
    private record BackLayerDecision(boolean shouldRenderCloak, boolean shouldRenderElytra, class_2960 backTexture, String debugLabel) {
        class_2960 getBackTexture() {
            return backTexture;
        }
    }

    public static final class State
    extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN until assigned. Every comparison with NaN is false, so readers must test Float.isNaN
         * rather than compare.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * Null or empty stacks come back unchanged. The component is set only when the stack has no
     * value for it and its item is one of the five listed. It is set on the stack returned by
     * method_7972, and that stack is what the method returns.
     */
    private static class_1799 applyDefaultLeatherDye(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return stack;
        }
        if (stack.method_58694(class_9334.field_49644) == null) {
            class_1792 item = stack.method_7909();
            if (item == class_1802.field_8267 || item == class_1802.field_8577 || item == class_1802.field_8570 || item == class_1802.field_8370 || item == class_1802.field_18138) {
                stack = stack.method_7972();
                stack.method_57379(class_9334.field_49644, new class_9282(-6265536));
            }
        }
        return stack;
    }

    /**
     * Elbow and knee poses come straight from the pose's bone map by id. The registry is not
     * consulted for them.
     */
    private static ArmorPose buildArmorPose(RalriLioData data, TransformF headPose, TransformF bodyPose, TransformF armLPose, TransformF armRPose, TransformF legLPose, TransformF legRPose, TransformF headResolved, TransformF bodyResolved, TransformF armLResolved, TransformF armRResolved, TransformF legLResolved, TransformF legRResolved, boolean hasHeadBone, boolean hasBodyBone, boolean hasArmLBone, boolean hasArmRBone, boolean hasLegLBone, boolean hasLegRBone, boolean applyHeldItemPose, class_10055 heldItemPoseState) {
        return new ArmorPose(headPose, bodyPose, armLPose, armRPose, legLPose, legRPose, headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved, hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone, RalriLioRenderer.resolveRiggedBonePose(data, "elbow_l"), RalriLioRenderer.resolveRiggedBonePose(data, "elbow_r"), RalriLioRenderer.resolveRiggedBonePose(data, "knee_l"), RalriLioRenderer.resolveRiggedBonePose(data, "knee_r"), applyHeldItemPose, heldItemPoseState);
    }

    /**
     * Any null along data, pose, bones or boneId, and any bone id absent from the map, yields
     * TransformF.DEFAULT. A null is never returned.
     */
    private static TransformF resolveRiggedBonePose(RalriLioData data, String boneId) {
        if (data == null || data.pose() == null || data.pose().bones() == null || boneId == null) {
            return TransformF.DEFAULT;
        }
        TransformF transform = data.pose().bones().get(boneId);
        return transform != null ? transform : TransformF.DEFAULT;
    }

    /**
     * Null data falls back to RalriLioData.DEFAULT, and a null renderTransform to that data's own
     * transform. The viewport translation sits outside every transform the inner renderers push.
     */
    public void renderMask(RalriLioData data, TransformD renderTransform, String modelId, float tickDelta, class_12075 cameraRenderState, class_4587 matrices, class_4597 consumers, int light, boolean drawFull, String targetId, RalriLioEntity entity) {
        RalriLioData safeData = data != null ? data : RalriLioData.DEFAULT;
        TransformD effectiveTransform = renderTransform != null ? renderTransform : safeData.transform();

        matrices.method_22903();
        try {
            applyViewportTranslation(matrices, effectiveTransform);
            renderMaskInner(safeData, effectiveTransform, modelId, tickDelta, cameraRenderState, matrices, consumers, light, drawFull, targetId, entity);
        } finally {
            // Runs in finally so it always balances the method_22903 above, even when inner
            // rendering throws.
            matrices.method_22909();
        }
    }

    private static void applyViewportTranslation(class_4587 matrices, TransformD transform) {
        if (transform == null) {
            return;
        }
        Double3 pos = transform.pos();
        if (pos == null) {
            return;
        }
        // Positions are scaled by 0.0625, so a pos of (16, 8, -4) becomes a translation of (1,
        // 0.5, -0.25).
        double x = pos.x() * 0.0625;
        double y = pos.y() * 0.0625;
        double z = pos.z() * 0.0625;
        // An all-zero translation is skipped; -0.0 also compares equal to 0.0 here.
        if (x == 0.0D && y == 0.0D && z == 0.0D) {
            return;
        }
        matrices.method_22904(x, y, z);
    }

    private void renderBlockModelMask(RalriLioData data, TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light, boolean drawFull, String targetId, RalriLioEntity entity) {
        // Block masks are drawn only in full mode; a targeted draw of a single part leaves block
        // NPCs out.
        if (!drawFull) {
            return;
        }
        if (matrices == null || consumers == null) {
            return;
        }
        class_2680 blockState = this.resolveBlockState(data);
        // Air and a null state are skipped, as is a body that is hidden or fully transparent.
        if (blockState == null || blockState.method_26215()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }

        // Order matters: the first matching kind wins, so a state that is both chest-like and
        // piston-like gets the chest box.
        if (BlockNpcSpecials.isChestLike(blockState)) {
            renderChestBlockNpcMask(effectiveTransform, matrices, consumers, light);
            return;
        }
        if (BlockNpcSpecials.isShulkerBoxLike(blockState)) {
            renderShulkerBoxBlockNpcMask(effectiveTransform, matrices, consumers, light);
            return;
        }
        if (BlockNpcSpecials.isPistonLike(blockState)) {
            class_4597 maskConsumers = layer -> new MaskVertexConsumer(consumers.method_73477(layer));
            BlockNpcData blockData = data != null && data.model() != null ? data.model().blockData() : null;
            this.renderPistonBlockState(blockState, blockData != null ? blockData.specialData() : null, effectiveTransform, matrices, maskConsumers, light, class_4608.field_21444);
            return;
        }
        if (BlockNpcSpecials.supportsTextureFrameControl(blockState)) {
            this.renderBlockStateSolidMask(blockState, effectiveTransform, matrices, consumers, light);
            return;
        }

        // Each requested layer is wrapped so its vertices go through MaskVertexConsumer.
        class_4597 maskConsumers = layer -> new MaskVertexConsumer(consumers.method_73477(layer));
        this.renderBlockStateDirect(blockState, effectiveTransform, matrices, maskConsumers, light, class_4608.field_21444);
    }

    private void renderStructureModelMask(RalriLioData data, TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light, boolean drawFull, RalriLioEntity entity) {
        if (!drawFull) {
            return;
        }
        if (data == null || data.model() == null || matrices == null || consumers == null) {
            return;
        }
        StructureNpcData structureData = data.model().structureData();
        // Null or empty structure data draws nothing.
        if (structureData == null || structureData.isEmpty()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        class_4597 maskConsumers = layer -> new MaskVertexConsumer(consumers.method_73477(layer));
        matrices.method_22903();
        try {
            this.applyGlobalTransform(matrices, effectiveTransform);
            // Above 20000 parts only one box from the structure's local bounds is drawn instead of
            // each block, so 20000 parts still render one by one and 20001 get the box. The early
            // return still runs the finally below.
            if (structureData.partCount() > 20000) {
                renderMaskBox(matrices, consumers, light, structureData.localBounds());
                return;
            }
            for (StructureNpcPart part : structureData.parts()) {
                if (part == null || part.blockData() == null) {
                    continue;
                }
                class_2680 blockState = part.blockData().blockState();
                if (blockState == null || blockState.method_26215()) {
                    continue;
                }
                matrices.method_22903();
                try {
                    // The part offset is applied before the -0.5 centering, so each block is
                    // centered on its own offset, not on the structure origin.
                    matrices.method_22904(part.offsetX(), part.offsetY(), part.offsetZ());
                    matrices.method_46416(-0.5f, 0.0f, -0.5f);
                    client.method_1541().method_3353(blockState, matrices, maskConsumers, light, class_4608.field_21444);
                } finally {
                    matrices.method_22909();
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    private void renderBlockStateSolidMask(class_2680 blockState, TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light) {
        if (blockState == null || blockState.method_26215() || matrices == null || consumers == null) {
            return;
        }

        class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(DEBUG_TEXTURE);
        class_4588 maskConsumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
        // Every layer the block renderer asks for is ignored and routed into the one consumer on
        // the entity mask layer.
        this.renderBlockStateDirect(blockState, effectiveTransform, matrices, ignored -> maskConsumer, light, class_4608.field_21444);
    }

    private void renderChestBlockNpcMask(TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light) {
        if (matrices == null || consumers == null) {
            return;
        }

        matrices.method_22903();
        try {
            this.applyGlobalTransform(matrices, effectiveTransform);
            matrices.method_46416(-0.5f, 0.0f, -0.5f);
            // Box inset 0.0625 on each horizontal side and 0.875 high, i.e. 14/16 wide and deep
            // and 14/16 tall within the unit block.
            renderMaskBox(matrices, consumers, light, new class_238(0.0625, 0.0, 0.0625, 0.9375, 0.875, 0.9375));
        } finally {
            matrices.method_22909();
        }
    }

    private void renderShulkerBoxBlockNpcMask(TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light) {
        if (matrices == null || consumers == null) {
            return;
        }

        matrices.method_22903();
        try {
            this.applyGlobalTransform(matrices, effectiveTransform);
            matrices.method_46416(-0.5f, 0.0f, -0.5f);
            renderMaskBox(matrices, consumers, light, new class_238(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));
        } finally {
            matrices.method_22909();
        }
    }

    private void renderGhostBlock(RalriLioData data, TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light, float ghostAlpha, int overlayR, int overlayG, int overlayB, float blendFactor, RalriLioEntity entity) {
        if (matrices == null || consumers == null) {
            return;
        }
        class_2680 blockState = this.resolveBlockState(data);
        if (blockState == null || blockState.method_26215()) {
            return;
        }

        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity)) {
            return;
        }

        // The value is ghostAlpha times bodyAlpha, for example 0.8 * 0.5 = 0.4, passed to
        // method_15363 with bounds 0 and 1.
        float finalAlpha = class_3532.method_15363(ghostAlpha * bodyAlpha, 0.0f, 1.0f);
        class_4597 ghostConsumers = layer -> new GhostVertexConsumer(consumers.method_73477(layer), finalAlpha, overlayR, overlayG, overlayB, blendFactor);
        this.renderBlockStateDirect(blockState, effectiveTransform, matrices, ghostConsumers, light, class_4608.field_21444);
    }

    private void renderBlockStateDirect(class_2680 blockState, TransformD effectiveTransform, class_4587 matrices, class_4597 consumers, int light, int overlay) {
        if (blockState == null || blockState.method_26215() || matrices == null || consumers == null) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        matrices.method_22903();
        try {
            this.applyGlobalTransform(matrices, effectiveTransform);
            // Center the unit block horizontally on the NPC origin.
            matrices.method_46416(-0.5f, 0.0f, -0.5f);
            client.method_1541().method_3353(blockState, matrices, consumers, light, overlay);
        } finally {
            matrices.method_22909();
        }
    }

    private void renderMaskInner(RalriLioData safeData, TransformD effectiveTransform, String modelId, float tickDelta, class_12075 cameraRenderState, class_4587 matrices, class_4597 consumers, int light, boolean drawFull, String targetId, RalriLioEntity entity) {
        // Dispatch order decides the kind. The player path below is reached only when no earlier
        // kind matches and isPlayerModel holds; every other model goes to the vanilla entity mask.
        if (isParticleModel(safeData)) {
            this.renderParticleModelMask(safeData, effectiveTransform, tickDelta, cameraRenderState, matrices, consumers);
            return;
        }
        if (isImageModel(safeData)) {
            this.renderImageModelMask(safeData, effectiveTransform, matrices, consumers, light, drawFull, entity);
            return;
        }
        if (isBlockModel(safeData)) {
            this.renderBlockModelMask(safeData, effectiveTransform, matrices, consumers, light, drawFull, targetId, entity);
            return;
        }
        if (isStructureModel(safeData)) {
            this.renderStructureModelMask(safeData, effectiveTransform, matrices, consumers, light, drawFull, entity);
            return;
        }
        if (isItemModel(safeData)) {
            this.renderItemModelMask(safeData, effectiveTransform, matrices, consumers, light, drawFull, entity);
            return;
        }
        if (isCustomModel(safeData)) {
            this.renderCustomModelMask(safeData, effectiveTransform, modelId, matrices, consumers, light, drawFull, targetId, entity);
            return;
        }
        if (LightningNpcPatterns.isLightningModel(safeData)) {
            this.renderLightningModelMask(safeData, effectiveTransform, matrices, consumers, light, entity);
            return;
        }
        if (!isPlayerModel(safeData)) {
            this.renderVanillaEntityMask(safeData, effectiveTransform, tickDelta, cameraRenderState, matrices, consumers, light, entity, drawFull, targetId);
            return;
        }
        BoneRegistry registry = BoneRegistryManager.getRegistry(modelId).orElse(null);
        float bodyAlpha = this.resolveBodyAlpha(safeData);
        boolean hideBody = this.shouldHideBody(safeData, bodyAlpha, entity);
        boolean useVanillaHeldItems = shouldUseVanillaHeldItems(safeData);
        UUID npcId = entity != null ? entity.method_5667() : null;
        EquipmentSlotData mainhandSlot = null;
        EquipmentSlotData offhandSlot = null;
        class_10055 heldItemPoseState = null;
        // Without an entity the hand slots and heldItemPoseState stay null and no held items are
        // drawn.
        if (entity != null) {
            EquipmentData equipment = this.resolveVisibleEquipment(safeData, entity);
            mainhandSlot = this.resolveHandSlot(equipment.mainhand(), entity, class_1268.field_5808);
            offhandSlot = this.resolveHandSlot(equipment.offhand(), entity, class_1268.field_5810);
            if (useVanillaHeldItems) {
                heldItemPoseState = buildHeldItemPoseState(entity, mainhandSlot, offhandSlot);
            }
        }
        class_591 model = this.resolvePlayerModel(safeData);
        TransformF headPose = safeData.pose().parts().head();
        TransformF bodyPose = safeData.pose().parts().body();
        TransformF armLPose = safeData.pose().parts().armL();
        TransformF armRPose = safeData.pose().parts().armR();
        TransformF legLPose = safeData.pose().parts().legL();
        TransformF legRPose = safeData.pose().parts().legR();
        TransformF headResolved = RalriLioRenderer.resolve(registry, safeData, "head");
        TransformF bodyResolved = RalriLioRenderer.resolve(registry, safeData, "body");
        TransformF armLResolved = RalriLioRenderer.resolve(registry, safeData, "arm_l");
        TransformF armRResolved = RalriLioRenderer.resolve(registry, safeData, "arm_r");
        TransformF legLResolved = RalriLioRenderer.resolve(registry, safeData, "leg_l");
        TransformF legRResolved = RalriLioRenderer.resolve(registry, safeData, "leg_r");
        boolean hasHeadBone = registry != null && registry.hasBone("head");
        boolean hasBodyBone = registry != null && registry.hasBone("body");
        boolean hasArmLBone = registry != null && registry.hasBone("arm_l");
        boolean hasArmRBone = registry != null && registry.hasBone("arm_r");
        boolean hasLegLBone = registry != null && registry.hasBone("leg_l");
        boolean hasLegRBone = registry != null && registry.hasBone("leg_r");
        // Armor is posed before the model so armor, cloak and elytra use the same pose even when
        // the body itself is hidden.
        ArmorPose armorPose = RalriLioRenderer.buildArmorPose(safeData, headPose, bodyPose, armLPose, armRPose, legLPose, legRPose, headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved, hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone, useVanillaHeldItems && entity != null, heldItemPoseState);
        posePlayerModel(model, headPose, bodyPose, armLPose, armRPose, legLPose, legRPose, headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved, hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone, hideBody, entity, isSneaking(safeData), resolvePlayerLivingAnimationPhaseTicks(entity, safeData), resolvePlayerLivingAnimationAmplitude(entity, safeData), useVanillaHeldItems && entity != null, heldItemPoseState);
        applyMaskVisibility(model, drawFull, targetId);

        // Only the body mask depends on hideBody and bodyAlpha. Armor, back layers and held items
        // below are still drawn, and each handles hiding itself.
        if (!hideBody && bodyAlpha > 0.0F) {
            class_1921 maskLayer = this.getMaskRenderLayer(safeData);
            class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
            matrices.method_22903();
            try {
                // The riding offset, global transform and base transform go in this order inside
                // the pushed frame, so the riding offset is applied first.
                applyPlayerRidingVisualOffset(matrices, entity);
                this.applyGlobalTransform(matrices, effectiveTransform);
                this.applyPlayerBaseTransform(matrices);
                model.method_60879(matrices, consumer, light, class_4608.field_21444);
            } finally {
                matrices.method_22909();
            }
        }

        this.renderArmorMask(matrices, consumers, light, safeData, effectiveTransform, armorPose, drawFull, targetId, entity, npcId);
        BackLayerDecision backLayer = this.resolveBackLayerDecision(safeData, entity);
        // Back layers show on a full draw, or when the target id is one of the listed back-layer
        // ids.
        boolean backLayerVisible = drawFull || isId(targetId, "cloak", "cape", "elytra", "wings", "chest");
        if (backLayer.shouldRenderCloak() && backLayerVisible) {
            this.renderCloakMask(matrices, consumers, light, safeData, registry, effectiveTransform, bodyPose, bodyResolved, hasBodyBone, hideBody, bodyAlpha, entity, tickDelta);
        }
        if (backLayer.shouldRenderElytra() && backLayerVisible) {
            this.renderElytraMask(matrices, consumers, light, safeData, backLayer.getBackTexture(), effectiveTransform, armorPose, hideBody, bodyAlpha, entity);
        }
        if (entity != null) {
            if (useVanillaHeldItems) {
                this.renderHeldItemsMaskVanilla(matrices, consumers, light, safeData, effectiveTransform, model, entity, mainhandSlot, offhandSlot, drawFull, targetId, heldItemPoseState);
            } else if (registry != null) {
                this.renderEquipmentItemMask(matrices, consumers, light, safeData, effectiveTransform, registry, entity, mainhandSlot, registry.getEquipmentAnchors().mainhandAnchorBoneId(), class_811.field_4320, drawFull, targetId);
                this.renderEquipmentItemMask(matrices, consumers, light, safeData, effectiveTransform, registry, entity, offhandSlot, registry.getEquipmentAnchors().offhandAnchorBoneId(), class_811.field_4323, drawFull, targetId);
            }
        }

        this.logOutlineDebug(entity, safeData, effectiveTransform, "player", null, entity != null ? RalriLioRenderer.localBoxFromEntity(entity) : null);
    }

}
