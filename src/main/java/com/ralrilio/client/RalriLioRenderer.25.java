package com.ralrilio.client;
import com.ralrilio.client.frozen.FrozenHeldItemState;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_10035;
import net.minecraft.class_10055;
import net.minecraft.class_10066;
import net.minecraft.class_10444;
import net.minecraft.class_11566;
import net.minecraft.class_12122;
import net.minecraft.class_12126;
import net.minecraft.class_12152;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_638;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_9334;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    /**
     * The forced stack to render plus its held-item context. The unhandled form always carries a
     * null context.
     */
    private record ForcedItemState(class_1799 stack, class_11566 context, boolean handled) {
        private static ForcedItemState handled(class_1799 stack, class_11566 context) {
            return new ForcedItemState(stack, context, true);
        }

        private static ForcedItemState unhandled(class_1799 stack) {
            return new ForcedItemState(stack, null, false);
        }
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * Starts as NaN. NaN never equals any value, itself included, so any check for "unset"
         * needs Float.isNaN.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }


    private static long heldItemUpdateNs = 0L;
    private static int heldItemUpdateCount = 0;

    /**
     * Builds a standalone pose state from the slots, with the main arm fixed and no swing value
     * carried in.
     */
    private class_10055 buildHeldItemPoseState(RalriLioEntity entity,
                                               EquipmentSlotData mainhandSlot,
                                               EquipmentSlotData offhandSlot) {
        class_10055 heldItemPoseState = new class_10055();
        class_1306 mainArm = class_1306.field_6183;
        class_1799 mainStack = resolvePoseStackForState(
                entity,
                mainhandSlot,
                class_1268.field_5808,
                mainArm
        );
        class_1799 offStack = resolvePoseStackForState(
                entity,
                offhandSlot,
                class_1268.field_5810,
                mainArm
        );
        // mainArm is fixed to field_6183 here, so right is always main and left is always off. The
        // ternaries keep the mapping correct if mainArm ever varies.
        class_1799 rightStack = mainArm == class_1306.field_6183 ? mainStack : offStack;
        class_1799 leftStack = mainArm == class_1306.field_6183 ? offStack : mainStack;
        EquipmentSlotData rightSlot = mainArm == class_1306.field_6183 ? mainhandSlot : offhandSlot;
        EquipmentSlotData leftSlot = mainArm == class_1306.field_6183 ? offhandSlot : mainhandSlot;
        int rightState = rightSlot != null ? rightSlot.stateIndex() : 0;
        int leftState = leftSlot != null ? leftSlot.stateIndex() : 0;
        class_1268 activeHand = class_1268.field_5808;
        float itemUseTime = 0.0f;
        boolean isUsingItem = false;
        // The right-side stack is checked first, so when both hands have a positive state index
        // only the right one drives use. A positive index on an empty stack is ignored.
        if (rightState > 0 && !rightStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810;
            itemUseTime = resolveItemUseTime(rightStack, rightState);
            // A positive state index alone does not mark the hand as in use; resolveItemUseTime
            // must also return more than 0.
            isUsingItem = itemUseTime > 0.0f;
        } else if (leftState > 0 && !leftStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808;
            itemUseTime = resolveItemUseTime(leftStack, leftState);
            isUsingItem = itemUseTime > 0.0f;
        }
        heldItemPoseState.field_55303 = mainArm;
        heldItemPoseState.field_53408 = mainArm;
        heldItemPoseState.field_53409 = activeHand;
        heldItemPoseState.field_53414 = isUsingItem;
        heldItemPoseState.field_53407 = itemUseTime;
        // This is held at 0, so the extra transform in applyHeldItemArmPose, which needs
        // field_63604 above 0, never runs for this state.
        heldItemPoseState.field_63604 = 0.0f;
        heldItemPoseState.field_63603 = resolveSwingAnimationType(mainStack);
        heldItemPoseState.field_55304 = resolveArmPose(
                rightStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        heldItemPoseState.field_55306 = resolveArmPose(
                leftStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        heldItemPoseState.field_63601 = rightStack.method_7972();
        heldItemPoseState.field_63602 = leftStack.method_7972();
        // A null entity counts as not riding.
        heldItemPoseState.field_53413 = entity != null && entity.method_5765();
        heldItemPoseState.field_61821 = 0;
        return heldItemPoseState;
    }

    /**
     * Builds a pose state for the mob path, taking the main arm, swing value and any set arm poses
     * from the biped state.
     */
    private class_10055 buildMobHeldItemPoseState(class_10034 bipedState,
                                                  RalriLioEntity entity,
                                                  EquipmentSlotData mainhandSlot,
                                                  EquipmentSlotData offhandSlot) {
        class_10055 poseState = new class_10055();
        class_1306 mainArm = bipedState.field_55303 != null ? bipedState.field_55303 : class_1306.field_6183;
        EquipmentSlotData safeMain = mainhandSlot != null ? mainhandSlot : EquipmentSlotData.DEFAULT;
        EquipmentSlotData safeOff = offhandSlot != null ? offhandSlot : EquipmentSlotData.DEFAULT;
        class_1799 mainStack = safeMain.item() != null ? safeMain.item() : class_1799.field_8037;
        class_1799 offStack = safeOff.item() != null ? safeOff.item() : class_1799.field_8037;
        class_1799 rightStack = mainArm == class_1306.field_6183 ? mainStack : offStack;
        class_1799 leftStack = mainArm == class_1306.field_6183 ? offStack : mainStack;
        EquipmentSlotData rightSlot = mainArm == class_1306.field_6183 ? safeMain : safeOff;
        EquipmentSlotData leftSlot = mainArm == class_1306.field_6183 ? safeOff : safeMain;
        int rightState = rightSlot.stateIndex();
        int leftState = leftSlot.stateIndex();
        class_1268 activeHand = class_1268.field_5808;
        float itemUseTime = 0.0f;
        boolean isUsingItem = false;
        if (rightState > 0 && !rightStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810;
            itemUseTime = resolveItemUseTime(rightStack, rightState);
            isUsingItem = itemUseTime > 0.0f;
        } else if (leftState > 0 && !leftStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808;
            itemUseTime = resolveItemUseTime(leftStack, leftState);
            isUsingItem = itemUseTime > 0.0f;
        }
        poseState.field_55303 = mainArm;
        poseState.field_53408 = mainArm;
        poseState.field_53409 = activeHand;
        poseState.field_53414 = isUsingItem;
        poseState.field_53407 = itemUseTime;
        // This copies field_63604 from the biped state, which lets the field_63603 transform in
        // applyHeldItemArmPose run for mobs.
        poseState.field_63604 = bipedState.field_63604;
        poseState.field_63603 = resolveSwingAnimationType(mainStack);
        // An arm pose already set on the biped state takes precedence. resolveArmPose only fills a
        // null pose.
        poseState.field_55304 = bipedState.field_55304 != null ? bipedState.field_55304 : resolveArmPose(
                rightStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        poseState.field_55306 = bipedState.field_55306 != null ? bipedState.field_55306 : resolveArmPose(
                leftStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        poseState.field_63601 = rightStack.method_7972();
        poseState.field_63602 = leftStack.method_7972();
        poseState.field_53413 = entity != null && entity.method_5765();
        poseState.field_61821 = 0;
        return poseState;
    }

    /**
     * Builds a pose state for the illager path, letting the illager state's arm, use time and
     * flags override slot-derived values.
     */
    private class_10055 buildIllagerHeldItemPoseState(class_10035 illagerState,
                                                      RalriLioEntity entity,
                                                      EquipmentSlotData mainhandSlot,
                                                      EquipmentSlotData offhandSlot) {
        class_10055 poseState = new class_10055();
        class_1306 mainArm = illagerState != null && illagerState.field_53423 != null
                ? illagerState.field_53423
                : class_1306.field_6183;
        EquipmentSlotData safeMain = mainhandSlot != null ? mainhandSlot : EquipmentSlotData.DEFAULT;
        EquipmentSlotData safeOff = offhandSlot != null ? offhandSlot : EquipmentSlotData.DEFAULT;
        class_1799 mainStack = safeMain.item() != null ? safeMain.item() : class_1799.field_8037;
        class_1799 offStack = safeOff.item() != null ? safeOff.item() : class_1799.field_8037;
        class_1799 rightStack = mainArm == class_1306.field_6183 ? mainStack : offStack;
        class_1799 leftStack = mainArm == class_1306.field_6183 ? offStack : mainStack;
        EquipmentSlotData rightSlot = mainArm == class_1306.field_6183 ? safeMain : safeOff;
        EquipmentSlotData leftSlot = mainArm == class_1306.field_6183 ? safeOff : safeMain;
        int rightState = rightSlot.stateIndex();
        int leftState = leftSlot.stateIndex();
        class_1268 activeHand = class_1268.field_5808;
        // The illager state's use time wins when it is positive; Math.max turns a negative value
        // into 0. resolveItemUseTime is only consulted when this is 0. The active hand is still
        // taken from the slot state indices, so with no positive index it stays field_5808 even
        // while an illager use time is running.
        float itemUseTime = illagerState != null ? Math.max(0.0f, illagerState.field_53426) : 0.0f;
        boolean isUsingItem = itemUseTime > 0.0f;
        if (rightState > 0 && !rightStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810;
            if (!isUsingItem) {
                itemUseTime = resolveItemUseTime(rightStack, rightState);
                isUsingItem = itemUseTime > 0.0f;
            }
        } else if (leftState > 0 && !leftStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808;
            if (!isUsingItem) {
                itemUseTime = resolveItemUseTime(leftStack, leftState);
                isUsingItem = itemUseTime > 0.0f;
            }
        }
        poseState.field_55303 = mainArm;
        poseState.field_53408 = mainArm;
        poseState.field_53409 = activeHand;
        poseState.field_53414 = isUsingItem;
        poseState.field_53407 = itemUseTime;
        poseState.field_63604 = illagerState != null ? illagerState.field_53427 : 0.0f;
        poseState.field_63603 = resolveSwingAnimationType(mainStack);
        poseState.field_55304 = resolveArmPose(
                rightStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        poseState.field_55306 = resolveArmPose(
                leftStack,
                mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808,
                isUsingItem,
                activeHand,
                itemUseTime
        );
        poseState.field_63601 = rightStack.method_7972();
        poseState.field_63602 = leftStack.method_7972();
        // The riding flag comes from the illager state, not from the entity as in the other
        // builders.
        poseState.field_53413 = illagerState != null && illagerState.field_53421;
        poseState.field_61821 = 0;
        return poseState;
    }

    private class_1799 resolvePoseStackForState(RalriLioEntity entity,
                                                EquipmentSlotData slot,
                                                class_1268 hand,
                                                class_1306 mainArm) {
        // A missing slot, a missing item or an empty item all resolve to class_1799.field_8037.
        if (slot == null || slot.item() == null || slot.item().method_7960()) {
            return class_1799.field_8037;
        }
        class_1799 stack = slot.item();
        // Without an entity, hand or arm the slot's stack is used as is, with no forced state.
        if (entity == null || hand == null || mainArm == null) {
            return stack;
        }
        // Only field_8399 stacks with a positive state index go through getForcedItemState. Every
        // other stack is returned unchanged.
        if (!stack.method_31574(class_1802.field_8399) || slot.stateIndex() <= 0) {
            return stack;
        }
        return getForcedItemState(entity, stack, slot.stateIndex(), hand, mainArm).stack();
    }

    private void applyDeterministicBipedHeldItemState(class_10017 renderState,
                                                      RalriLioEntity entity,
                                                      EquipmentData equipmentData) {
        // Render states that are not class_10034 are left unchanged.
        if (!(renderState instanceof class_10034 bipedState)) {
            return;
        }
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData mainhandSlot = equipment.mainhand();
        EquipmentSlotData offhandSlot = equipment.offhand();

        class_1306 mainArm = class_1306.field_6183;
        class_1799 mainStack = resolvePoseStackForState(
            entity,
            mainhandSlot,
            class_1268.field_5808,
            mainArm
        );
        class_1799 offStack = resolvePoseStackForState(
            entity,
            offhandSlot,
            class_1268.field_5810,
            mainArm
        );
        class_1799 rightStack = mainArm == class_1306.field_6183 ? mainStack : offStack;
        class_1799 leftStack = mainArm == class_1306.field_6183 ? offStack : mainStack;
        int rightState = (mainArm == class_1306.field_6183 ? mainhandSlot : offhandSlot).stateIndex();
        int leftState = (mainArm == class_1306.field_6183 ? offhandSlot : mainhandSlot).stateIndex();

        class_1268 activeHand = class_1268.field_5808;
        float itemUseTime = 0.0f;
        boolean isUsingItem = false;
        if (rightState > 0 && !rightStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810;
            itemUseTime = resolveItemUseTime(rightStack, rightState);
            isUsingItem = itemUseTime > 0.0f;
        } else if (leftState > 0 && !leftStack.method_7960()) {
            activeHand = mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808;
            itemUseTime = resolveItemUseTime(leftStack, leftState);
            isUsingItem = itemUseTime > 0.0f;
        }

        bipedState.field_53408 = mainArm;
        bipedState.field_55303 = mainArm;
        bipedState.field_53409 = activeHand;
        bipedState.field_53414 = isUsingItem;
        bipedState.field_53407 = itemUseTime;
        // Both of these are zeroed so the computed pose does not carry over values from an earlier
        // state.
        bipedState.field_53406 = 0.0f;
        bipedState.field_63604 = 0.0f;
        bipedState.field_63601 = rightStack.method_7972();
        bipedState.field_63602 = leftStack.method_7972();
        bipedState.field_55304 = resolveArmPose(
            rightStack,
            mainArm == class_1306.field_6183 ? class_1268.field_5808 : class_1268.field_5810,
            isUsingItem,
            activeHand,
            itemUseTime
        );
        bipedState.field_55306 = resolveArmPose(
            leftStack,
            mainArm == class_1306.field_6183 ? class_1268.field_5810 : class_1268.field_5808,
            isUsingItem,
            activeHand,
            itemUseTime
        );

        // The first flag is true if either hand holds field_8102. The second is true only for a
        // field_8102 main-hand stack whose slot has a positive state index.
        if (bipedState instanceof class_10066 skeletonState) {
            boolean holdingBow = rightStack.method_31574(class_1802.field_8102)
                || leftStack.method_31574(class_1802.field_8102);
            skeletonState.field_55318 = holdingBow;
            boolean mainhandBowCharging = mainStack.method_31574(class_1802.field_8102)
                && mainhandSlot.stateIndex() > 0;
            skeletonState.field_53572 = mainhandBowCharging;
        }
    }

    private void rebuildMobHeldItemRenderStates(class_10017 renderState,
                                                RalriLioEntity entity,
                                                EquipmentData equipmentData) {
        // A null entity or a non-class_10034 state leaves the held item states untouched.
        if (!(renderState instanceof class_10034 bipedState) || entity == null) {
            return;
        }
        EquipmentData equipment = equipmentData != null ? equipmentData : EquipmentData.DEFAULT;
        EquipmentSlotData mainhandSlot = equipment.mainhand();
        EquipmentSlotData offhandSlot = equipment.offhand();

        class_1306 mainArm = class_1306.field_6183;
        EquipmentSlotData rightSlot = mainArm == class_1306.field_6183 ? mainhandSlot : offhandSlot;
        EquipmentSlotData leftSlot = mainArm == class_1306.field_6183 ? offhandSlot : mainhandSlot;

        // The right item state always gets arm field_6183 with hand field_5808, and the left gets
        // field_6182 with field_5810, whatever the slot mapping is.
        rebuildMobHandItemState(bipedState.field_55305, rightSlot, class_1306.field_6183, class_1268.field_5808, mainArm, entity);
        rebuildMobHandItemState(bipedState.field_55307, leftSlot, class_1306.field_6182, class_1268.field_5810, mainArm, entity);
    }

    private void rebuildMobHandItemState(class_10444 itemState,
                                         EquipmentSlotData slot,
                                         class_1306 arm,
                                         class_1268 hand,
                                         class_1306 mainArm,
                                         RalriLioEntity entity) {
        if (itemState == null) {
            return;
        }
        EquipmentSlotData safeSlot = slot != null ? slot : EquipmentSlotData.DEFAULT;
        class_1799 stack = safeSlot.item();
        // An empty or null stack calls method_65605 and never reaches getForcedItemState or the
        // item update.
        if (stack == null || stack.method_7960()) {
            itemState.method_65605();
            return;
        }
        int stateIndex = safeSlot.stateIndex();
        ForcedItemState forcedState = getForcedItemState(entity, stack, stateIndex, hand, mainArm);
        // An unhandled forced state passes a null context on to the item update.
        updateHeldItemRenderState(itemState, forcedState.stack(), arm, forcedState.context(), entity);
    }

    /**
     * A null or empty stack, or a stack without an animation, falls back to field_63399.
     */
    private static class_12122 resolveSwingAnimationType(class_1799 mainStack) {
        if (mainStack == null || mainStack.method_7960()) {
            return class_12122.field_63399;
        }
        class_12126 animation = mainStack.method_75218();
        return animation != null ? animation.comp_4975() : class_12122.field_63399;
    }

    private static float resolveItemUseTime(class_1799 stack, int stateIndex) {
        return FrozenHeldItemState.resolveItemUseTime(stack, stateIndex);
    }

    /**
     * The order of the checks decides the pose. An empty stack gets field_3409 first. While
     * nothing is in use, a field_8399 stack for which method_7781 is true gets field_3408 in
     * either hand. Use actions are mapped only for the active hand with a positive use time.
     * Anything left falls through to the animation and tag checks, then to field_3410.
     */
    private static class_572.class_573 resolveArmPose(class_1799 stack,
                                                      class_1268 hand,
                                                      boolean isUsingItem,
                                                      class_1268 activeHand,
                                                      float itemUseTime) {
        if (stack == null || stack.method_7960()) {
            return class_572.class_573.field_3409;
        }
        if (!isUsingItem && stack.method_31574(class_1802.field_8399) && class_1764.method_7781(stack)) {
            return class_572.class_573.field_3408;
        }
        if (isUsingItem && activeHand == hand && itemUseTime > 0.0f) {
            class_1839 useAction = stack.method_7976();
            if (useAction == class_1839.field_8949) {
                return class_572.class_573.field_3406;
            }
            if (useAction == class_1839.field_8953) {
                return class_572.class_573.field_3403;
            }
            if (useAction == class_1839.field_63380) {
                return class_572.class_573.field_63542;
            }
            if (useAction == class_1839.field_8947) {
                return class_572.class_573.field_3405;
            }
            if (useAction == class_1839.field_27079) {
                return class_572.class_573.field_27434;
            }
            if (useAction == class_1839.field_39058) {
                return class_572.class_573.field_39071;
            }
            if (useAction == class_1839.field_42717) {
                return class_572.class_573.field_42877;
            }
            if (useAction == class_1839.field_8951) {
                return class_572.class_573.field_63543;
            }
        }
        // Use actions not listed above also reach this point. An animation of type field_63400 or
        // the field_63257 tag gives the same pose as the field_8951 use action.
        class_12126 animation = stack.method_58694(class_9334.field_63633);
        if (animation != null && animation.comp_4975() == class_12122.field_63400) {
            return class_572.class_573.field_63543;
        }
        if (stack.method_31573(class_3489.field_63257)) {
            return class_572.class_573.field_63543;
        }
        return class_572.class_573.field_3410;
    }

    private static void applyHeldItemArmPose(class_10055 renderState,
                                            class_1306 arm,
                                            class_1799 stack,
                                            class_4587 matrices) {
        if (renderState == null || arm == null || stack == null || matrices == null) {
            return;
        }
        // The field_12152 transform runs only for the main arm, only with field_63604 above 0, and
        // only for the field_63400 swing type. It is applied even when the use-time check below
        // returns early.
        if (renderState.field_63604 > 0.0f && renderState.field_55303 == arm
                && renderState.field_63603 == class_12122.field_63400) {
            class_12152.method_75395(renderState, matrices);
        }
        // A use time of exactly 0 leaves the arm pose transform unapplied.
        float itemUseTime = renderState.method_75468(arm);
        if (itemUseTime == 0.0f) {
            return;
        }
        class_572.class_573 armPose = arm == class_1306.field_6183
                ? renderState.field_55304
                : renderState.field_55306;
        armPose.method_75382(renderState, matrices, itemUseTime, arm, stack);
    }

    private void updateHeldItemRenderState(class_10444 itemState,
                                           class_1799 stack,
                                           class_1306 arm,
                                           class_11566 heldItemContext,
                                           RalriLioEntity entity) {
        if (itemState == null || entity == null || arm == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        // Without a world the item state keeps whatever it held before.
        if (world == null) {
            return;
        }
        // field_6182 selects field_4323, and any other arm selects field_4320.
        class_811 displayContext = arm == class_1306.field_6182
                ? class_811.field_4323
                : class_811.field_4320;
        // Adding the ordinal gives each display context its own seed for the same entity. For
        // example, 100 plus an ordinal of 3 gives a seed of 103. The int sum wraps near
        // Integer.MAX_VALUE.
        int seed = entity.method_5628() + displayContext.ordinal();
        client.method_65386().method_65598(itemState, stack, displayContext, world, heldItemContext, seed);
    }

    private void updateHeldItemRenderStateCached(class_10444 itemState,
                                                 class_1799 stack,
                                                 class_1306 arm,
                                                 class_11566 heldItemContext,
                                                 RalriLioEntity entity,
                                                 int stateIndex,
                                                 HeldItemRenderCache cache,
                                                 boolean isMainHand) {
        // Without a cache every call updates and is counted.
        if (cache == null) {
            long updateStart = System.nanoTime();
            updateHeldItemRenderState(itemState, stack, arm, heldItemContext, entity);
            // These counters are static, so every renderer instance adds to the same totals, and
            // nothing here resets them.
            heldItemUpdateNs += System.nanoTime() - updateStart;
            heldItemUpdateCount++;
            return;
        }

        // Skip the update when stack and state are unchanged and the item is not animated
        class_1799 previous = cache.getStack(isMainHand);
        boolean sameStack = class_1799.method_31577(previous, stack);
        int previousState = cache.getStateIndex(isMainHand);
        boolean sameState = previousState == stateIndex;
        boolean animated = cache.isAnimated(isMainHand);
        // All three conditions must hold to skip the update, so an item the cache marks as
        // animated is refreshed on every call.
        if (sameStack && sameState && !animated) {
            return;
        }

        long updateStart = System.nanoTime();
        updateHeldItemRenderState(itemState, stack, arm, heldItemContext, entity);
        heldItemUpdateNs += System.nanoTime() - updateStart;
        heldItemUpdateCount++;
        // The cache is written only after a real update. The method_70948 result becomes the
        // animated flag for the next call.
        cache.update(isMainHand, stack, stateIndex, itemState.method_70948());
    }
}
