package com.ralrilio.client;
import com.ralrilio.client.render.DragonRenderPoseUtil;
import com.ralrilio.client.render.EndermanCarriedBlockTransformContext;
import com.ralrilio.compat.FlashbackCompat;
import com.ralrilio.data.AppearanceData;
import com.ralrilio.data.CapeData;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.SkinData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.EntityAccessor;
import com.ralrilio.mixin.GuardianEntityAccessor;
import com.ralrilio.mixin.LivingEntityAccessor;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_10192;
import net.minecraft.class_10394;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1420;
import net.minecraft.class_1496;
import net.minecraft.class_1510;
import net.minecraft.class_1531;
import net.minecraft.class_1534;
import net.minecraft.class_1535;
import net.minecraft.class_1560;
import net.minecraft.class_1577;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5321;
import net.minecraft.class_897;
import net.minecraft.class_9334;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    private static final class_2960 STEVE_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    private static final class_2960 ALEX_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/slim/alex.png");
    private static final class_2960 CLOAK_TEST_TEXTURE = class_2960.method_60655("ralrilio", "textures/entity/cloak_test.png");
    private static final class_2960 DIAMOND_ARMOR_TEXTURE = class_2960.method_60656("textures/entity/equipment/humanoid/diamond.png");
    private static final class_2960 DIAMOND_ARMOR_LEGS_TEXTURE = class_2960.method_60656("textures/entity/equipment/humanoid_leggings/diamond.png");

    public static final class State extends class_10017 { RalriLioData data; String modelId; RalriLioEntity entity; float tickDelta; float mobBaseShadowRadius = Float.NaN; double freezeCompensateX; double freezeCompensateY; double freezeCompensateZ; }

    /**
     * Pins the model entity to the NPC's position with fixed yaw and pitch and no hand swing, so
     * its pose depends only on the phase ticks. The NPC is held in syncStack while its vehicle
     * chain is synced, so a riding cycle ends instead of recursing forever.
     */
    private void syncModelEntity(class_1297 modelEntity, RalriLioEntity npc, float phaseTicks, Set<UUID> syncStack) {
        if (modelEntity == null || npc == null) { return; }

        // Guards against riding cycles: an NPC already being synced is skipped.
        UUID npcId = npc.method_5667();
        if (npcId != null && syncStack != null && !syncStack.add(npcId)) { return; }

        try {
            // Non-finite or negative phases become 0. For example, NaN gives 0, -3 gives 0, and
            // 7.6 stays 7.6 here and floors to an age of 7.
            float safePhase = Float.isFinite(phaseTicks) ? Math.max(0.0f, phaseTicks) : 0.0f;
            int wholePhaseTicks = Math.max(0, class_3532.method_15375(safePhase));
            double x = npc.method_23317();
            // Paintings are sampled for light half a variant unit higher (comp_2671 * 0.5),
            // matching the shift in applyModelRendererOrigin.
            double y = npc.method_23318() + resolveModelEntityLightSampleYOffset(modelEntity);
            double z = npc.method_23321();
            // Armor stands face yaw 180 and other entities 0, while the living body and head yaw
            // are always 180.
            float yaw = modelEntity instanceof class_1531 ? 180.0f : 0.0f;
            float pitch = 0.0f;
            float bodyYaw = 180.0f;

            modelEntity.method_5808(x, y, z, yaw, pitch);
            modelEntity.method_36456(yaw);
            modelEntity.method_36457(pitch);

            // Previous position, render position and rotation are set equal to the current ones,
            // so interpolation between frames shows no motion. Age is the whole phase ticks, so
            // age-driven animation follows the phase.
            if (modelEntity instanceof EntityAccessor accessor) {
                accessor.ralrilio$setLastX(x);
                accessor.ralrilio$setLastY(y);
                accessor.ralrilio$setLastZ(z);
                accessor.ralrilio$setLastRenderX(x);
                accessor.ralrilio$setLastRenderY(y);
                accessor.ralrilio$setLastRenderZ(z);
                accessor.ralrilio$setLastYaw(yaw);
                accessor.ralrilio$setLastPitch(pitch);
                accessor.ralrilio$setAge(wholePhaseTicks);
            }

            if (modelEntity instanceof class_1309 living) {
                living.method_5636(bodyYaw);
                living.method_5847(bodyYaw);

                if (living instanceof LivingEntityAccessor livingAccessor) {
                    livingAccessor.ralrilio$setLastBodyYaw(bodyYaw);
                    livingAccessor.ralrilio$setLastHeadYaw(bodyYaw);
                    livingAccessor.ralrilio$setHandSwinging(false);
                    livingAccessor.ralrilio$setHandSwingProgress(0.0f);
                    livingAccessor.ralrilio$setLastHandSwingProgress(0.0f);
                    livingAccessor.ralrilio$setHandSwingTicks(0);
                }
            }

            // Riding runs before the special fields, so the position set by the vehicle is in
            // place when they are applied.
            syncModelEntityRiding(modelEntity, npc, safePhase, syncStack);
            applySpecialDeterministicEntityFields(modelEntity, safePhase);
        } finally {
            // Only an entry this call added is removed, because a failed add returned before the
            // try. Removing it lets the same NPC be synced again on a later call.
            if (npcId != null && syncStack != null) { syncStack.remove(npcId); }
        }
    }

    private void syncModelEntityRiding(class_1297 modelEntity, RalriLioEntity npc, float phaseTicks, Set<UUID> syncStack) {
        if (modelEntity == null || npc == null) { return; }

        if (npc.method_5854() instanceof RalriLioEntity vehicleNpc) {
            RalriLioData vehicleData = vehicleNpc.getData();
            class_2960 vehicleTypeId = resolveModelEntityId(vehicleData);
            if (vehicleTypeId == null) {
                // With no model for the vehicle, the rider is dismounted so it does not stay
                // attached to a stale vehicle model.
                if (modelEntity.method_5765()) { modelEntity.method_5848(); }
                return;
            }

            String vehicleVariant = vehicleData != null && vehicleData.model() != null ? vehicleData.model().entityVariant() : "";
            class_1297 vehicleModelEntity = getOrCreateModelEntity(vehicleNpc, vehicleTypeId, vehicleVariant);
            if (vehicleModelEntity == null) {
                if (modelEntity.method_5765()) { modelEntity.method_5848(); }
                return;
            }

            // The vehicle is synced first so its position is current before method_24201 places
            // the rider on it. That call recurses through the vehicle's own vehicle, and syncStack
            // guards it.
            syncModelEntity(vehicleModelEntity, vehicleNpc, phaseTicks, syncStack);

            // The rider is dismounted and remounted only when the vehicle model changed, so an
            // existing mount is kept across frames.
            if (modelEntity.method_5854() != vehicleModelEntity) {
                modelEntity.method_5848();
                modelEntity.method_5873(vehicleModelEntity, true, false);
            }

            vehicleModelEntity.method_24201(modelEntity);
            class_243 rearingDisplacement = class_243.field_1353;
            if (vehicleModelEntity instanceof class_1496 horse) {
                float yaw = horse.method_36454();
                modelEntity.method_36456(yaw);

                rearingDisplacement = resolveHorseRiderRearingDisplacement(vehicleNpc, yaw);
                // A zero displacement leaves the rider where method_24201 put it. The rearing
                // shift is added on top of that placement.
                if (rearingDisplacement.method_1027() > 0.0D) {
                    modelEntity.method_5814(
                            modelEntity.method_23317() + rearingDisplacement.field_1352,
                            modelEntity.method_23318() + rearingDisplacement.field_1351,
                            modelEntity.method_23321() + rearingDisplacement.field_1350
                    );
                }
            }

            // Only player-model NPCs record the offset. It stays the zero vector when the vehicle
            // is not a horse.
            if (isPlayerModel(npc.getData())) { npc.setRidingVisualOffset(rearingDisplacement); }
            return;
        }

        // An NPC that rides nothing, or rides something other than an NPC, always leaves its model
        // entity unmounted.
        if (modelEntity.method_5765()) { modelEntity.method_5848(); }
    }

    private static void syncModelEntityEquipment(class_1297 modelEntity, EquipmentData equipmentData) {
        if (!(modelEntity instanceof class_1309 living)) { return; }

        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        syncModelEntityEquipmentSlot(living, class_1304.field_6173, equipment.mainhand().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_6171, equipment.offhand().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_6169, equipment.head().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_6174, equipment.chest().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_6172, equipment.legs().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_6166, equipment.feet().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_48824, equipment.body().item());
        syncModelEntityEquipmentSlot(living, class_1304.field_55946, equipment.saddle().item());

        if (living instanceof class_1560 enderman) {
            enderman.method_7032(resolveEndermanCarriedBlock(equipment));
        }
    }

    private static class_2680 resolveEndermanCarriedBlock(EquipmentData equipmentData) {
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData slot = equipment.getSlot("enderman_carried_block");
        // An empty stack, an item that is not a block, a missing block, or an air default state
        // all give null, so the enderman carries nothing.
        class_1799 stack = slot != null && slot.item() != null ? slot.item() : class_1799.field_8037;
        if (!(stack.method_7909() instanceof class_1747 blockItem)) { return null; }
        if (blockItem.method_7711() == null) { return null; }

        class_2680 state = blockItem.method_7711().method_9564();
        return state != null && !state.method_26215() ? state : null;
    }

    /**
     * A transform is returned only when a non-air block would actually be carried. Otherwise the
     * result is DEFAULT, so no context is pushed.
     */
    private static TransformF resolveEndermanCarriedBlockTransform(EquipmentData equipmentData) {
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData slot = equipment.getSlot("enderman_carried_block");
        class_1799 stack = slot != null && slot.item() != null ? slot.item() : class_1799.field_8037;
        if (!(stack.method_7909() instanceof class_1747 blockItem)) { return TransformF.DEFAULT; }
        if (blockItem.method_7711() == null) { return TransformF.DEFAULT; }

        class_2680 state = blockItem.method_7711().method_9564();
        if (state == null || state.method_26215()) { return TransformF.DEFAULT; }

        TransformF transform = slot != null && slot.transform() != null ? slot.transform() : TransformF.DEFAULT;
        return transform != null ? transform : TransformF.DEFAULT;
    }

    private static void renderEntityWithEndermanCarriedBlockTransform(
            class_897<class_1297, class_10017> renderer,
            class_10017 renderState,
            class_4587 matrices,
            class_11659 queue,
            class_12075 cameraRenderState,
            EquipmentData equipment
    ) {
        TransformF transform = resolveEndermanCarriedBlockTransform(equipment);
        // The DEFAULT transform skips the push and pop entirely.
        if (TransformF.DEFAULT.equals(transform)) {
            renderer.method_3936(renderState, matrices, queue, cameraRenderState);
            return;
        }

        // The pop sits in finally so a throwing render cannot leave this transform on the context
        // for the next entity.
        EndermanCarriedBlockTransformContext.push(transform);
        try {
            renderer.method_3936(renderState, matrices, queue, cameraRenderState);
        } finally {
            EndermanCarriedBlockTransformContext.pop();
        }
    }

    private static void syncModelEntityEquipmentSlot(class_1309 entity, class_1304 slot, class_1799 stack) {
        if (entity == null || slot == null) { return; }

        class_1799 next = stack != null ? stack : class_1799.field_8037;
        // The stack is normalized to a count of 1, so a stack of 16 is copied as 1. The slot is
        // then written only when the item actually changes.
        if (!next.method_7960() && next.method_7947() != 1) { next = next.method_46651(1); }

        class_1799 current = entity.method_6118(slot);
        boolean same = class_1799.method_31577(current, next);
        if (same) { return; }

        entity.method_5673(slot, next);
    }

    private static boolean shouldForceSkeletonBowAttack(EquipmentData equipmentData) {
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData mainhand = equipment.mainhand();
        // The result is true only for a bow in the main hand with a stateIndex above 0.
        if (mainhand == null || mainhand.stateIndex() <= 0) { return false; }

        class_1799 stack = mainhand.item();
        return stack != null && stack.method_31574(class_1802.field_8102);
    }

    private static void syncHeldItemUseState(class_1297 modelEntity, EquipmentData equipmentData) {
        if (!(modelEntity instanceof class_1309 living)) { return; }
        if (!(living instanceof LivingEntityAccessor accessor)) { return; }

        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData mainhand = equipment.mainhand();
        EquipmentSlotData offhand = equipment.offhand();

        EquipmentSlotData activeSlot = null;
        class_1268 activeHand = class_1268.field_5808;

        // The main hand wins when both hands have a stateIndex above 0.
        if (mainhand != null && mainhand.stateIndex() > 0) {
            activeSlot = mainhand;
            activeHand = class_1268.field_5808;
        } else if (offhand != null && offhand.stateIndex() > 0) {
            activeSlot = offhand;
            activeHand = class_1268.field_5810;
        }

        // Living flag 1 marks an item in use, flag 2 marks the off hand as the using hand.
        if (activeSlot == null) {
            accessor.ralrilio$setLivingFlag(1, false);
            accessor.ralrilio$setActiveItemStack(class_1799.field_8037);
            return;
        }

        class_1799 stack = activeSlot.item();
        if (stack == null || stack.method_7960()) {
            accessor.ralrilio$setLivingFlag(1, false);
            accessor.ralrilio$setActiveItemStack(class_1799.field_8037);
            return;
        }

        class_1839 useAction = stack.method_7976();
        // Only these five use actions mark the item as in use. Any other action clears the in-use
        // state.
        if (
                useAction == class_1839.field_8953
                        || useAction == class_1839.field_8947
                        || useAction == class_1839.field_8951
                        || useAction == class_1839.field_8949
                        || useAction == class_1839.field_27079
        ) {
            accessor.ralrilio$setLivingFlag(1, true);
            accessor.ralrilio$setLivingFlag(2, activeHand == class_1268.field_5810);
            accessor.ralrilio$setActiveItemStack(stack);

            // The time left is the maximum use time minus the resolved use ticks, with the
            // fraction dropped, and it never goes below 0. For example, 72000 - 20 = 71980, and 30
            // ticks with a maximum of 20 gives 0.
            int maxUseTime = stack.method_7935(living);
            int useTicks = (int) resolveItemUseTime(stack, activeSlot.stateIndex());
            accessor.ralrilio$setItemUseTimeLeft(Math.max(0, maxUseTime - useTicks));
            return;
        }

        accessor.ralrilio$setLivingFlag(1, false);
        accessor.ralrilio$setActiveItemStack(class_1799.field_8037);
    }

    private static void applySpecialDeterministicEntityFields(class_1297 modelEntity, float phaseTicks) {
        if (modelEntity instanceof class_1531 armorStand) {
            armorStand.method_6913(true);
            armorStand.field_7112 = armorStand.method_73183().method_75260() - 5L;
        }
        if (modelEntity instanceof class_1420 bat) { bat.method_6449(false); }

        if (modelEntity instanceof class_1577 guardian && guardian instanceof GuardianEntityAccessor guardianAccessor) {
            // The tail angle grows by 0.1 per tick. The spikes swing between 0.1 and 1.0 around
            // 0.55; phase 0 gives a tail of 0 and spikes of 0.55. Last and current values match,
            // and the rate is 0, so nothing drifts between frames.
            float tail = phaseTicks * 0.1f;
            float spikes = 0.55f + 0.45f * class_3532.method_15374(phaseTicks * 0.15f);
            guardianAccessor.ralrilio$setLastTailAngle(tail);
            guardianAccessor.ralrilio$setTailAngle(tail);
            guardianAccessor.ralrilio$setLastSpikesExtension(spikes);
            guardianAccessor.ralrilio$setSpikesExtension(spikes);
            guardianAccessor.ralrilio$setSpikesExtensionRate(0.0f);
            guardianAccessor.ralrilio$setBeamTicks(0);
            guardianAccessor.ralrilio$setCachedBeamTarget(null);
        }

        if (modelEntity instanceof class_1510 dragon) {
            float safePhase = DragonRenderPoseUtil.sanitizePhaseTicks(phaseTicks);
            float wing = DragonRenderPoseUtil.wingPosition(safePhase);
            // The last and current wing values match, so the wings do not interpolate toward
            // another pose.
            dragon.field_7019 = wing;
            dragon.field_7030 = wing;
            dragon.field_7031 = 0;
            dragon.field_7024 = null;
            dragon.field_52493.method_61486(DragonRenderPoseUtil.buildFrameTracker(safePhase));
        }
    }

    /**
     * Returns null for player, custom, block, structure, item, particle and image models and for
     * anything that fails to resolve. Otherwise the local box is shifted to the NPC's world
     * position.
     */
    public static class_238 resolvePreviewBounds(class_1297 entity) {
        if (!(entity instanceof RalriLioEntity npc)) { return null; }

        RalriLioData data = npc.getData();
        if (data == null || data.model() == null || isPlayerModel(data) || isCustomModel(data) || isBlockModel(data) || isStructureModel(data) || isItemModel(data) || isParticleModel(data) || isImageModel(data)) { return null; }

        class_2960 entityTypeId = resolveModelEntityId(data);
        if (entityTypeId == null) { return null; }

        class_310 client = class_310.method_1551();
        if (client == null) { return null; }

        class_897<?, ?> renderer = client.method_1561().method_3953(npc);
        if (!(renderer instanceof RalriLioRenderer npcRenderer)) { return null; }

        class_1297 modelEntity = npcRenderer.getOrCreateModelEntity(npc, entityTypeId, data.model().entityVariant());
        if (modelEntity == null) { return null; }

        // The age is taken at tick delta 1.0.
        float mobAnimationAge = resolveMobAnimationAge(npc, data, 1.0f);
        npcRenderer.syncModelEntity(modelEntity, npc, mobAnimationAge);

        class_238 localBox = localBoxFromEntity(modelEntity);
        if (localBox == null) { return null; }

        return localBox.method_989(npc.method_23317(), npc.method_23318(), npc.method_23321());
    }

    private static void applyGlobalEntityTransform(class_4587 matrices, TransformD transform) {
        applyGlobalTransform(matrices, transform);
    }

    private static void applyModelRendererOrigin(class_4587 matrices, class_1297 modelEntity) {
        // Only paintings are shifted up, by half the variant's comp_2671 value. For example, a
        // value of 2 gives 1.0.
        if (!(modelEntity instanceof class_1534 painting) || matrices == null) { return; }
        if (painting.method_43404() == null || painting.method_43404().comp_349() == null) { return; }

        class_1535 variant = painting.method_43404().comp_349();
        matrices.method_46416(0.0f, variant.comp_2671() * 0.5f, 0.0f);
    }

    private static double resolveModelEntityLightSampleYOffset(class_1297 modelEntity) {
        if (!(modelEntity instanceof class_1534 painting)) { return 0.0D; }
        if (painting.method_43404() == null || painting.method_43404().comp_349() == null) { return 0.0D; }

        return painting.method_43404().comp_349().comp_2671() * 0.5D;
    }

    /**
     * Resolution order is a Flashback skin file first, then a stored file looked up by username
     * when no file is set, then resource pack textures, then storage loading. Anything that fails
     * falls back to the slim or wide default skin.
     */
    private static class_2960 resolveSkinTexture(RalriLioData data) {
        ModelData.PlayerModel playerModel = resolvePlayerModelType(data);
        class_2960 fallbackTexture = playerModel.isSlim() ? ALEX_TEXTURE : STEVE_TEXTURE;
        if (data == null) { return fallbackTexture; }

        AppearanceData appearance = data.appearance();
        SkinData skin = appearance != null ? appearance.skin() : null;
        String file = skin != null ? skin.file() : null;

        if (FlashbackCompat.isFlashbackSkin(skin)) {
            class_2960 resolved = parseSkinIdentifier(file);
            return resolved != null ? resolved : fallbackTexture;
        }

        class_310 client = class_310.method_1551();
        if ((file == null || file.isBlank()) && skin != null && skin.username() != null && !skin.username().isBlank() && client != null) {
            file = MojangSkinResolver.findStoredSkinFileForUsername(client, skin.username());
        }

        if (file == null || file.isBlank()) { return fallbackTexture; }

        class_2960 resolved = parseSkinIdentifier(file);
        if (resolved == null) { return fallbackTexture; }
        if (client == null) { return fallbackTexture; }

        // Skin-storage identifiers are only loaded through storage and are never looked up in the
        // resource manager.
        if (NpcSkinStorage.isSkinIdentifier(resolved)) { return NpcSkinStorage.ensureTextureLoaded(client, resolved) ? resolved : fallbackTexture; }
        if (client.method_1478().method_14486(resolved).isPresent()) { return resolved; }

        return NpcSkinStorage.ensureTextureLoaded(client, resolved) ? resolved : fallbackTexture;
    }

    private static class_2960 resolveArmorMaskTexture(class_1799 stack, class_1304 slot) {
        if (stack == null || stack.method_7960()) { return null; }
        if (!isArmorMaskStackForSlot(stack, slot)) { return null; }

        // The legs slot uses the leggings layer, and every other armor slot uses the humanoid
        // layer.
        return slot == class_1304.field_6172 ? DIAMOND_ARMOR_LEGS_TEXTURE : DIAMOND_ARMOR_TEXTURE;
    }

    private static class_2960 resolveArmorTexture(class_1799 stack, class_1304 slot, boolean overlay) {
        if (stack == null || stack.method_7960()) { return null; }
        if (!isArmorMaskStackForSlot(stack, slot)) { return null; }

        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        Optional<class_5321<class_10394>> assetId = equippable != null ? equippable.comp_3176() : Optional.empty();
        // A stack without an asset id falls back to the diamond mask texture.
        if (assetId.isEmpty()) { return resolveArmorMaskTexture(stack, slot); }

        String layerFolder = slot == class_1304.field_6172 ? "humanoid_leggings" : "humanoid";
        class_2960 assetIdentifier = assetId.get().method_29177();
        String assetPath = assetIdentifier.method_12832();
        // An overlay exists only for leather. Every other asset returns null.
        if (overlay) {
            if (!"leather".equals(assetPath)) { return null; }
            assetPath = assetPath + "_overlay";
        }

        // For example, asset minecraft:iron in the legs slot gives
        // minecraft:textures/entity/equipment/humanoid_leggings/iron.png. Leather with overlay in
        // the chest slot gives humanoid/leather_overlay.png.
        return class_2960.method_60655(
            assetIdentifier.method_12836(),
            "textures/entity/equipment/" + layerFolder + "/" + assetPath + ".png"
        );
    }

    private static boolean isArmorMaskStackForSlot(class_1799 stack, class_1304 slot) {
        if (stack == null || stack.method_7960() || slot == null) { return false; }

        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        // The equippable slot must match the requested slot, and the stack must carry that slot's
        // tag. The main hand, off hand and other slots always give false.
        if (equippable == null || equippable.comp_3174() != slot) { return false; }

        return switch (slot) {
            case field_6169 -> stack.method_31573(class_3489.field_48297);
            case field_6174 -> stack.method_31573(class_3489.field_48296);
            case field_6172 -> stack.method_31573(class_3489.field_48295);
            case field_6166 -> stack.method_31573(class_3489.field_48294);
            default -> false;
        };
    }

    private static class_2960 resolveCloakTexture(CapeData cape) {
        class_2960 fallback = CLOAK_TEST_TEXTURE;
        if (cape == null) { return fallback; }

        String texture = cape.texture();
        if (texture == null || texture.isBlank()) { return fallback; }

        class_2960 resolved = parseSkinIdentifier(texture);
        if (resolved == null) { return fallback; }

        class_310 client = class_310.method_1551();
        if (client == null) { return fallback; }

        // Resource pack textures are preferred. Otherwise the cloak storage loads the texture, and
        // the test cloak is the fallback.
        if (client.method_1478().method_14486(resolved).isPresent()) { return resolved; }
        return NpcCloakStorage.ensureTextureLoaded(client, resolved) ? resolved : fallback;
    }

}
