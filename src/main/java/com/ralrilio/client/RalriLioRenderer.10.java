package com.ralrilio.client;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelMesh;
import com.ralrilio.client.custom.CustomModelRenderSpace;
import com.ralrilio.client.custom.CustomModelRenderer;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_11677;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1547;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_897;
import net.minecraft.class_9282;
import net.minecraft.client.render.NpcStudioOutlineMaskRenderLayer;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {

	/**
	 * Tells which back layers to draw and which texture to use for them.
	 */
	private record BackLayerDecision(boolean shouldRenderCloak, boolean shouldRenderElytra,
			class_2960 backTexture,
			String debugLabel) {

		class_2960 getBackTexture() {
			return backTexture;
		}
	}

	/**
	 * Carries the NPC pose and mask settings through the standard armor state into the studio
	 * armor model.
	 */
	private static final class RalriLioArmorRenderState extends class_10055 {
		private ArmorPose pose;
		private boolean maskPass;
		private boolean maskDrawFull;
		private String maskTargetId;
		private class_1304 maskSlot;
		private class_1304 equipmentTransformSlot;
		private TransformF equipmentLocalTransform;
		private EquipmentSlotData equipmentTransformData;
		private RalriLioEntity entity;
		private UUID maskNpcId;
		private Set<String> hiddenParts = Set.of();
		private float livingAnimationPhaseTicks;
		private float livingAnimationAmplitude;
	}

	private static final class RalriLioArmorModel extends class_591 {
		private RalriLioArmorModel(class_630 root, boolean slim) {
			super(root, slim);
		}

		@Override
		public void method_62110(class_10055 state) {
			// Falls back to the standard angles when the state is not a studio armor state or the
			// helper returns false; the lambda lets the helper call the standard angle code
			// itself.
			if (state instanceof RalriLioArmorRenderState armorState
					&& applyRalriLioArmorAngles(this, state, armorState,
							baseState -> super.method_62110(baseState), true)) {
				return;
			}

			super.method_62110(state);
		}
	}

	public static final class State extends class_10017 {
		RalriLioData data;
		String modelId;
		RalriLioEntity entity;
		float tickDelta;
		/**
		 * NaN until assigned.
		 */
		float mobBaseShadowRadius = Float.NaN;
		double freezeCompensateX;
		double freezeCompensateY;
		double freezeCompensateZ;
	}

	/**
	 * Get the render layer for rendering the mask pass.
	 */
	public class_1921 getMaskRenderLayer(RalriLioData data) {
		net.minecraft.class_2960 texture = resolveSkinTexture(data);
		return NpcStudioOutlineMaskRenderLayer.entityMask(texture);
	}

	public void renderGhost(RalriLioData data, com.ralrilio.data.TransformD renderTransform, float tickDelta,
			class_12075 cameraRenderState,
			class_4587 matrices, class_4597 consumers, int light,
			float ghostAlpha, int overlayR, int overlayG, int overlayB,
			float blendFactor,
			com.ralrilio.entity.RalriLioEntity entity) {
		// A null data falls back to the default; a null transform uses the data's own.
		if (data == null)
			data = com.ralrilio.data.RalriLioData.DEFAULT;
		com.ralrilio.data.TransformD effectiveTransform = renderTransform != null ? renderTransform : data.transform();
		// Push and pop are paired in finally so a failure inside leaves the matrix stack balanced.
		matrices.method_22903();
		try {
			applyViewportTranslation(matrices, effectiveTransform);
			// endEntity runs only if beginEntity returned true, and runs even if the inner render
			// throws.
			boolean irisEntityActive = IrisCompat.beginEntity(entity);
			try {
				renderGhostInner(data, effectiveTransform, tickDelta, cameraRenderState, matrices, consumers, light,
						ghostAlpha, overlayR, overlayG, overlayB, blendFactor, entity);
			} finally {
				if (irisEntityActive) {
					IrisCompat.endEntity();
				}
			}
		} finally {
			matrices.method_22909();
		}
	}

	private void renderGhostInner(RalriLioData data, com.ralrilio.data.TransformD effectiveTransform, float tickDelta,
			class_12075 cameraRenderState,
			class_4587 matrices, class_4597 consumers, int light,
			float ghostAlpha, int overlayR, int overlayG, int overlayB,
			float blendFactor,
			com.ralrilio.entity.RalriLioEntity entity) {

		// First match wins: image, particle, block, item, custom, then any other non-player model;
		// only player models fall through to the body path below.
		if (isImageModel(data)) {
			renderGhostImage(data, effectiveTransform, matrices, consumers, light, ghostAlpha, overlayR, overlayG,
					overlayB, blendFactor, entity);
			return;
		}

		// Particle models draw no ghost at all.
		if (isParticleModel(data)) {
			return;
		}

		if (isBlockModel(data)) {
			renderGhostBlock(data, effectiveTransform, matrices, consumers, light, ghostAlpha, overlayR, overlayG,
					overlayB, blendFactor, entity);
			return;
		}

		if (isItemModel(data)) {
			renderGhostItem(data, effectiveTransform, matrices, consumers, light, ghostAlpha, overlayR, overlayG,
					overlayB, blendFactor, entity);
			return;
		}

		if (isCustomModel(data)) {
			renderGhostCustomModel(data, effectiveTransform, matrices, consumers, light, ghostAlpha, overlayR,
					overlayG, overlayB, blendFactor);
			return;
		}

		if (!isPlayerModel(data)) {
			renderGhostMob(data, effectiveTransform, tickDelta, cameraRenderState, matrices, consumers, light,
					ghostAlpha, overlayR, overlayG, overlayB, blendFactor, entity);
			return;
		}

		float bodyAlpha = resolveBodyAlpha(data);
		boolean hideBody = shouldHideBody(data, bodyAlpha, entity);
		// A hidden or fully transparent body also skips armor, back layers and held items, not
		// just the body mesh.
		if (hideBody || bodyAlpha <= 0f)
			return;

		EquipmentData equipment = resolveVisibleEquipment(data, entity);
		EquipmentSlotData mainhandSlot = resolveHandSlot(equipment.mainhand(), entity, class_1268.field_5808);
		EquipmentSlotData offhandSlot = resolveHandSlot(equipment.offhand(), entity, class_1268.field_5810);
		boolean useVanillaHeldItems = shouldUseVanillaHeldItems(data);
		// Null unless vanilla held items are on and an entity exists; the same condition is passed
		// to posePlayerModel so both agree.
		class_10055 heldItemPoseState = (useVanillaHeldItems && entity != null)
				? buildHeldItemPoseState(entity, mainhandSlot, offhandSlot)
				: null;

		class_591 model = resolvePlayerModel(data);
		class_2960 texture = resolveSkinTexture(data);
		class_1921 renderLayer = class_12249.method_76000(texture);
		// Wraps every layer the queue asks for, so features drawn through the queue get the same
		// ghost alpha and overlay as the body.
		class_4597 ghostWrappedConsumers = layer -> new GhostVertexConsumer(consumers.method_73477(layer), ghostAlpha,
				overlayR, overlayG, overlayB, blendFactor);
		class_11659 ghostQueue = wrapImmediateItemQueue(null, ghostWrappedConsumers, true, true);

		// With no registry every has*Bone flag is false.
		BoneRegistry registry = BoneRegistryManager.getRegistry(data.model().entityId()).orElse(null);
		TransformF headPose = data.pose().parts().head();
		TransformF bodyPose = data.pose().parts().body();
		TransformF armLPose = data.pose().parts().armL();
		TransformF armRPose = data.pose().parts().armR();
		TransformF legLPose = data.pose().parts().legL();
		TransformF legRPose = data.pose().parts().legR();
		TransformF headResolved = resolve(registry, data, "head");
		TransformF bodyResolved = resolve(registry, data, "body");
		TransformF armLResolved = resolve(registry, data, "arm_l");
		TransformF armRResolved = resolve(registry, data, "arm_r");
		TransformF legLResolved = resolve(registry, data, "leg_l");
		TransformF legRResolved = resolve(registry, data, "leg_r");

		boolean hasHeadBone = registry != null && registry.hasBone("head");
		boolean hasBodyBone = registry != null && registry.hasBone("body");
		boolean hasArmLBone = registry != null && registry.hasBone("arm_l");
		boolean hasArmRBone = registry != null && registry.hasBone("arm_r");
		boolean hasLegLBone = registry != null && registry.hasBone("leg_l");
		boolean hasLegRBone = registry != null && registry.hasBone("leg_r");

		posePlayerModel(
				model,
				headPose, bodyPose, armLPose, armRPose, legLPose, legRPose,
				headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved,
				hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
				hideBody, entity,
				isSneaking(data),
				resolvePlayerLivingAnimationPhaseTicks(entity, data),
				resolvePlayerLivingAnimationAmplitude(entity, data),
				useVanillaHeldItems && entity != null,
				heldItemPoseState);
		// The body gets its own push/pop so armor and back layers start again from the
		// viewport-translated matrix.
		matrices.method_22903();
		try {
			applyGlobalTransform(matrices, effectiveTransform);
			applyPlayerBaseTransform(matrices);
			// Body alpha is applied first, then the ghost wrapper blends over it.
			class_4588 consumer = new GhostVertexConsumer(
					applyVisualModifiers(consumers.method_73477(renderLayer), bodyAlpha), ghostAlpha, overlayR,
					overlayG, overlayB,
					blendFactor);
			model.method_60879(matrices, consumer, light, net.minecraft.class_4608.field_21444);
		} finally {
			matrices.method_22909();
		}
		// Without an entity only the body is drawn; armor, back layers and held items are skipped.
		if (entity == null)
			return;

		renderGhostArmor(
				matrices,
				consumers,
				light,
				data,
				effectiveTransform,
				headPose,
				bodyPose,
				armLPose,
				armRPose,
				legLPose,
				legRPose,
				headResolved,
				bodyResolved,
				armLResolved,
				armRResolved,
				legLResolved,
				legRResolved,
				hasHeadBone,
				hasBodyBone,
				hasArmLBone,
				hasArmRBone,
				hasLegLBone,
				hasLegRBone,
				entity,
				bodyAlpha,
				ghostAlpha,
				overlayR,
				overlayG,
				overlayB,
				blendFactor);
		// Elytra and cloak are checked separately, so both can render in the same frame.
		BackLayerDecision backLayer = resolveBackLayerDecision(data, entity);
		if (backLayer.shouldRenderElytra()) {
			renderElytra(
					ghostQueue,
					matrices,
					light,
					data,
					backLayer.getBackTexture(),
					effectiveTransform,
					headPose,
					bodyPose,
					armLPose,
					armRPose,
					legLPose,
					legRPose,
					headResolved,
					bodyResolved,
					armLResolved,
					armRResolved,
					legLResolved,
					legRResolved,
					hasHeadBone,
					hasBodyBone,
					hasArmLBone,
					hasArmRBone,
					hasLegLBone,
					hasLegRBone,
					hideBody,
					bodyAlpha,
					entity);
		}
		if (backLayer.shouldRenderCloak()) {
			renderCloak(ghostQueue, matrices, light, data, registry, effectiveTransform, bodyPose, bodyResolved,
					hasBodyBone,
					bodyAlpha, entity, tickDelta);
		}
		if (useVanillaHeldItems) {
			renderHeldItemsVanilla(ghostQueue, matrices, light, data, effectiveTransform,
					headPose, bodyPose, armLPose, armRPose, legLPose, legRPose,
					headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved,
					hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
					hideBody, bodyAlpha, entity, mainhandSlot, offhandSlot, heldItemPoseState, true);
		}
	}

	private void renderGhostArmor(
			class_4587 matrices,
			class_4597 consumers,
			int light,
			RalriLioData data,
			com.ralrilio.data.TransformD renderTransform,
			TransformF headPose,
			TransformF bodyPose,
			TransformF armLPose,
			TransformF armRPose,
			TransformF legLPose,
			TransformF legRPose,
			TransformF headResolved,
			TransformF bodyResolved,
			TransformF armLResolved,
			TransformF armRResolved,
			TransformF legLResolved,
			TransformF legRResolved,
			boolean hasHeadBone,
			boolean hasBodyBone,
			boolean hasArmLBone,
			boolean hasArmRBone,
			boolean hasLegLBone,
			boolean hasLegRBone,
			RalriLioEntity entity,
			float bodyAlpha,
			float ghostAlpha,
			int overlayR,
			int overlayG,
			int overlayB,
			float blendFactor) {
		if (entity == null || consumers == null || data == null)
			return;

		EquipmentData equipment = resolveVisibleEquipment(data, entity);
		class_1799 headStack = equipment.head().item();
		class_1799 chestStack = equipment.chest().item();
		class_1799 legsStack = equipment.legs().item();
		class_1799 feetStack = equipment.feet().item();
		// With all four slots empty, the head slot feature is skipped as well.
		if (headStack.method_7960() && chestStack.method_7960()
				&& legsStack.method_7960() && feetStack.method_7960()) {
			return;
		}

		ArmorPose armorPose = buildArmorPose(
				data,
				headPose,
				bodyPose,
				armLPose,
				armRPose,
				legLPose,
				legRPose,
				headResolved,
				bodyResolved,
				armLResolved,
				armRResolved,
				legLResolved,
				legRResolved,
				hasHeadBone,
				hasBodyBone,
				hasArmLBone,
				hasArmRBone,
				hasLegLBone,
				hasLegRBone,
				false,
				null);
		RalriLioArmorRenderState armorState = buildArmorRenderState(
				data,
				headStack,
				chestStack,
				legsStack,
				feetStack,
				armorPose,
				entity);
		class_11677 armorModelData = resolveArmorModelData(data);
		// No armor model data also means no head slot feature.
		if (armorModelData == null)
			return;
		matrices.method_22903();
		try {
			// The riding offset is applied ahead of the global and base transforms for armor.
			applyPlayerRidingVisualOffset(matrices, entity);
			applyGlobalTransform(matrices, renderTransform);
			applyPlayerBaseTransform(matrices);
			// Head, chest, legs, feet in that order; each call returns early for an empty stack.
			renderGhostArmorSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6169,
					headStack, bodyAlpha, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);
			renderGhostArmorSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6174,
					chestStack, bodyAlpha, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);
			renderGhostArmorSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6172,
					legsStack, bodyAlpha, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);
			renderGhostArmorSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6166,
					feetStack, bodyAlpha, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);
		} finally {
			matrices.method_22909();
		}
		// The head slot feature is drawn outside the armor push/pop, through a ghost-wrapped
		// queue.
		class_4597 ghostWrappedConsumers = layer -> new GhostVertexConsumer(consumers.method_73477(layer), ghostAlpha,
				overlayR, overlayG, overlayB, blendFactor);
		class_11659 headQueue = wrapImmediateItemQueue(null, ghostWrappedConsumers, true, true);
		renderHeadSlotFeature(
				headQueue,
				matrices,
				light,
				data,
				renderTransform,
				armorPose,
				equipment.head(),
				entity);
		return;

	}

	private void renderGhostArmorSlot(class_11677 armorModelData, RalriLioArmorRenderState armorState,
			class_4587 matrices, class_4597 consumers, int light, class_1304 slot, class_1799 stack, float bodyAlpha,
			float ghostAlpha, int overlayR, int overlayG, int overlayB, float blendFactor) {
		if (stack == null || stack.method_7960() || armorModelData == null) {
			return;
		}
		Object modelData = armorModelData.method_72959(slot);
		// Only the studio armor model is drawn, because its angle override is what applies the
		// stored NPC pose; any other model type is skipped.
		if (!(modelData instanceof RalriLioRenderer.RalriLioArmorModel armorModel)) {
			return;
		}
		// The false flag selects the base texture; true below selects the tinted overlay, and a
		// null overlay ends the slot after the base draw.
		class_2960 texture = resolveArmorTexture(stack, slot, false);
		if (texture == null)
			return;

		class_4588 consumer = new GhostVertexConsumer(
				applyVisualModifiers(consumers.method_73477(class_12249.method_76000(texture)), bodyAlpha), ghostAlpha,
				overlayR, overlayG, overlayB, blendFactor);

		// Angles are applied before visibility for every slot, so each slot sets its own parts
		// regardless of what the previous slot left.
		armorModel.method_62110(armorState);
		applyArmorSlotVisibility(armorModel, slot);
		armorModel.method_60879(matrices, consumer, light, net.minecraft.class_4608.field_21444);

		net.minecraft.class_2960 overlayTexture = resolveArmorTexture(stack, slot, true);
		if (overlayTexture == null)
			return;

		// The stack's dye colour, or 0xFFA06540 when it has none; only the RGB bytes are kept, so
		// that default gives r=160, g=101, b=64 and drops the alpha byte.
		int tintColor = class_9282.method_57470(stack, 0xFFA06540);
		int r = (tintColor >> 16) & 0xFF;
		int g = (tintColor >> 8) & 0xFF;
		int b = tintColor & 0xFF;
		// The tint wraps the ghost wrapper, which wraps the body-alpha modifiers, so the overlay
		// colour is applied last on top of ghost blending.
		class_4588 overlayConsumer = new TintedVertexConsumer(
				new GhostVertexConsumer(
						applyVisualModifiers(consumers.method_73477(class_12249.method_76000(overlayTexture)),
								bodyAlpha),
						ghostAlpha,
						overlayR,
						overlayG,
						overlayB,
						blendFactor),
				r,
				g,
				b);
		// Angles and slot visibility are set again before the overlay draw so it uses the same
		// part state as the base draw for this slot.
		armorModel.method_62110(armorState);
		applyArmorSlotVisibility(armorModel, slot);
		armorModel.method_60879(matrices, overlayConsumer, light, net.minecraft.class_4608.field_21444);
	}

	private void renderGhostMob(RalriLioData data, com.ralrilio.data.TransformD renderTransform, float tickDelta,
			class_12075 cameraRenderState, class_4587 matrices,
			class_4597 consumers, int light, float ghostAlpha,
			int overlayR, int overlayG, int overlayB, float blendFactor,
			RalriLioEntity npcEntity) {
		// The model entity is looked up per NPC entity, so a ghost mob needs one.
		if (npcEntity == null || data == null || data.model() == null) {
			return;
		}

		class_2960 entityTypeId = resolveModelEntityId(data);
		if (entityTypeId == null)
			return;
		class_1297 modelEntity = getOrCreateModelEntity(npcEntity, entityTypeId, data.model().entityVariant());
		if (modelEntity == null)
			return;

		float mobAnimationAge = resolveMobAnimationAge(npcEntity, data, tickDelta);
		EquipmentData renderEquipment = resolveVisibleEquipment(data, npcEntity);
		// Equipment and item-use state must be synced before the skeleton flag, which is computed
		// from the same equipment, and all of it before the render state is extracted.
		syncModelEntity(modelEntity, npcEntity, mobAnimationAge);
		syncModelEntityEquipment(modelEntity, renderEquipment);
		syncHeldItemUseState(modelEntity, renderEquipment);
		if (modelEntity instanceof class_1547 skeletonEntity) {
			skeletonEntity.method_19540(shouldForceSkeletonBowAttack(renderEquipment));
		}
		@SuppressWarnings("unchecked")
		class_897<class_1297, class_10017> renderer = (class_897<class_1297, class_10017>) class_310.method_1551()
				.method_1561().method_3953(modelEntity);
		// The render state is extracted only after the model entity is synced, then the
		// deterministic and persistent-pose overrides replace what was extracted, so their order
		// decides which values win.
		class_10017 renderState = renderer.method_62425(modelEntity, tickDelta);
		applyDeterministicNpcAnimationState(renderState, mobAnimationAge);
		applyLocomotionDeterministicRenderState(modelEntity, renderState, mobAnimationAge);
		applySpecialDeterministicRenderState(modelEntity, renderState, mobAnimationAge, renderEquipment);
		applyPersistentMobPoseState(renderState, data);
		// Light is set after the overrides so none of them can replace the caller's light value.
		renderState.field_61820 = light;
		if (renderState instanceof class_10042 livingState) {
			livingState.field_53333 = true;
			livingState.field_53461 = false;
		}

		class_4597 wrappedConsumers = layer -> {
			net.minecraft.class_4588 base = consumers.method_73477(layer);
			return new GhostVertexConsumer(base, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);
		};
		class_11659 queue = wrapImmediateItemQueue(null, wrappedConsumers);

		matrices.method_22903();
		applyGlobalEntityTransform(matrices, renderTransform);
		applyModelRendererOrigin(matrices, modelEntity);
		try {
			renderEntityWithEndermanCarriedBlockTransform(renderer, renderState, matrices, queue, cameraRenderState,
					renderEquipment);
		} finally {
			matrices.method_22909();
		}
	}

	private static void renderGhostCustomModel(RalriLioData data, com.ralrilio.data.TransformD renderTransform,
			class_4587 matrices, class_4597 consumers, int light, float ghostAlpha,
			int overlayR, int overlayG, int overlayB, float blendFactor) {
		if (data == null || data.model() == null) {
			return;
		}

		String modelId = data.model().entityId();
		CustomModelDefinition model = CustomModelManager.getModel(modelId).orElse(null);
		// An unknown custom model id draws nothing.
		if (model == null) {
			return;
		}

		CustomModelMesh mesh = CustomModelManager.getOrBuildMesh(model);
		// The texture is loaded on demand for the current animation frame.
		net.minecraft.class_2960 texture = model.ensureTextureLoaded(
				class_310.method_1551(),
				resolveCustomTextureAnimationFrame(data));

		class_1921 renderLayer = class_12249.method_76000(texture);
		class_4588 base = consumers.method_73477(renderLayer);
		class_4588 ghostConsumer = new GhostVertexConsumer(base, ghostAlpha, overlayR, overlayG, overlayB, blendFactor);

		matrices.method_22903();
		try {
			applyGlobalTransform(matrices, renderTransform);
			CustomModelRenderSpace.applyJavaEntityBaseTransform(matrices, model);
			CustomModelRenderer.render(model, mesh, data.pose(), matrices, ghostConsumer, light,
					net.minecraft.class_4608.field_21444, null, true, null);
		} finally {
			matrices.method_22909();
		}
	}

	/**
	 * Render the NPC's worn armor into the mask pass.
	 */
	private void renderArmorMask(class_4587 matrices, net.minecraft.class_4597 consumers, int light,
			RalriLioData data,
			com.ralrilio.data.TransformD renderTransform,
			ArmorPose armorPose,
			boolean drawFull, String targetId,
			RalriLioEntity entity, UUID npcId) {
		if (entity == null)
			return;
		com.ralrilio.data.EquipmentData equipment = resolveVisibleEquipment(data, entity);
		class_1799 headStack = equipment.head().item();
		class_1799 chestStack = equipment.chest().item();
		class_1799 legsStack = equipment.legs().item();
		class_1799 feetStack = equipment.feet().item();
		// With no armor in any slot, the head slot feature mask is skipped too.
		if (headStack.method_7960() && chestStack.method_7960()
				&& legsStack.method_7960() && feetStack.method_7960())
			return;

		// The equipment pipeline is tried first; the legacy path runs only when it reports nothing
		// rendered.
		boolean renderedViaEquipmentPipeline = renderArmorMaskViaEquipmentPipeline(
				matrices,
				consumers,
				light,
				data,
				renderTransform,
				armorPose,
				drawFull,
				targetId,
				entity,
				npcId,
				headStack,
				chestStack,
				legsStack,
				feetStack);
		if (!renderedViaEquipmentPipeline) {
			// Fall back to the legacy path when the equipment pipeline did not render.
			renderArmorMaskLegacy(
					matrices,
					consumers,
					light,
					data,
					renderTransform,
					armorPose,
					drawFull,
					targetId,
					entity,
					npcId,
					headStack,
					chestStack,
					legsStack,
					feetStack);
		}
		// Runs after either armor path, so the head slot feature mask is drawn once per call.
		renderHeadSlotFeatureMask(matrices, consumers, light, data, renderTransform, armorPose, equipment.head(),
				drawFull, targetId, entity);
	}

}
