package com.ralrilio.client;
import com.ralrilio.client.render.ArmorStandPropSupport;
import com.ralrilio.client.render.DragonRenderPoseUtil;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_10001;
import net.minecraft.class_10006;
import net.minecraft.class_10007;
import net.minecraft.class_10015;
import net.minecraft.class_10016;
import net.minecraft.class_10017;
import net.minecraft.class_10019;
import net.minecraft.class_10021;
import net.minecraft.class_10024;
import net.minecraft.class_10027;
import net.minecraft.class_10028;
import net.minecraft.class_10029;
import net.minecraft.class_10031;
import net.minecraft.class_10035;
import net.minecraft.class_10037;
import net.minecraft.class_10042;
import net.minecraft.class_10046;
import net.minecraft.class_10050;
import net.minecraft.class_10051;
import net.minecraft.class_10057;
import net.minecraft.class_10059;
import net.minecraft.class_10060;
import net.minecraft.class_10068;
import net.minecraft.class_10080;
import net.minecraft.class_10081;
import net.minecraft.class_10083;
import net.minecraft.class_10085;
import net.minecraft.class_10338;
import net.minecraft.class_11262;
import net.minecraft.class_11679;
import net.minecraft.class_1297;
import net.minecraft.class_1543;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3489;
import net.minecraft.class_3532;
import net.minecraft.class_584;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_9996;
import net.minecraft.class_9997;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    /**
     * Client-side start time per NPC for command playback, keyed by entity UUID. An entry is
     * replaced only when that NPC's playback token changes, so the start time stays fixed across
     * frames of one playback.
     */
    private static final Map<UUID, ClientAnimationPlaybackClock> COMMAND_PLAYBACK_CLOCKS = new HashMap<>();

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * token identifies one playback; startMillis is the wall-clock time this client first saw that
     * token.
     */
    private static final record ClientAnimationPlaybackClock(long token, long startMillis) {
    }

    /**
     * Mob phase in ticks for the current frame. In a "mob_phase" playback, progress moves the
     * fraction from the from-fraction to the to-fraction, and the fraction then maps onto the
     * state's tick span. Example: from 0.25, to 0.75 and progress 0.5 give 0.5; with start 20 and
     * frame max 40 the phase is 20 + 40 * 0.5 = 40 before clampPhaseTicks. Null states give 0.
     */
    private static float resolveCommandPlaybackMobPhaseTicks(RalriLioEntity npc, AnimationStates states) {
        if (states == null) {
            return 0.0F;
        }
        if (states.hasCommandPlayback() && "mob_phase".equals(states.commandPlaybackKind())) {
            float progress = resolveCommandPlaybackProgress(npc, states);
            // A to-fraction below the from-fraction plays the span backwards.
            float fraction = states.commandPlaybackFromFraction()
                    + (states.commandPlaybackToFraction() - states.commandPlaybackFromFraction()) * progress;
            fraction = class_3532.method_15363(fraction, 0.0F, 1.0F);
            float phase = states.commandPlaybackMobStateStartTicks()
                    + states.commandPlaybackMobStateFrameMaxTicks() * fraction;
            return MobAnimationTimeline.clampPhaseTicks(phase);
        }
        // Outside a command playback, hold the stored phase.
        return states.mobPhaseTicks();
    }

    /**
     * Same mapping for "imported" playbacks, in seconds into the imported clip. Example: length
     * 2.0 and fraction 0.3 give 0.6. The result is never negative.
     */
    private static float resolveCommandPlaybackImportedFrameSeconds(RalriLioEntity npc, AnimationStates states) {
        if (states == null) {
            return 0.0F;
        }
        if (states.hasCommandPlayback() && "imported".equals(states.commandPlaybackKind())) {
            float progress = resolveCommandPlaybackProgress(npc, states);
            float fraction = states.commandPlaybackFromFraction()
                    + (states.commandPlaybackToFraction() - states.commandPlaybackFromFraction()) * progress;
            fraction = class_3532.method_15363(fraction, 0.0F, 1.0F);
            return Math.max(0.0F, states.commandPlaybackImportedLengthSeconds() * fraction);
        }
        return states.importedAnimationFrameSeconds();
    }

    /**
     * Null states, no playback or a duration of zero or less all count as finished (1.0), so
     * callers land on the to-fraction. In "loop" mode progress wraps and never reaches 1. Example:
     * 2500 ms elapsed over 1000 ms gives 0.5.
     */
    private static float resolveCommandPlaybackProgress(RalriLioEntity npc, AnimationStates states) {
        if (states == null || !states.hasCommandPlayback() || states.commandPlaybackDurationMillis() <= 0) {
            return 1.0F;
        }
        // Wall-clock milliseconds, not game ticks, so playback speed follows real time.
        long now = System.currentTimeMillis();
        long start = resolveCommandPlaybackClientStartMillis(npc, states, now);
        // A start later than now counts as zero elapsed, never as negative progress.
        long elapsed = Math.max(0L, now - start);
        int duration = Math.max(1, states.commandPlaybackDurationMillis());
        if ("loop".equals(states.commandPlaybackEndMode())) {
            return (float) (elapsed % duration) / (float) duration;
        }
        return class_3532.method_15363((float) elapsed / (float) duration, 0.0F, 1.0F);
    }

    /**
     * First sighting of a token records now; later frames with the same token reuse it. A new
     * token on the same NPC restarts the clock. A null npc, null states or no playback return now,
     * which gives zero elapsed.
     */
    private static long resolveCommandPlaybackClientStartMillis(RalriLioEntity npc, AnimationStates states, long now) {
        if (npc == null || states == null || !states.hasCommandPlayback()) {
            return now;
        }
        UUID id = npc.method_5667();
        ClientAnimationPlaybackClock current = COMMAND_PLAYBACK_CLOCKS.get(id);
        // Matching on the token, not on presence alone, restarts the clock when a new playback
        // replaces the old one.
        if (current != null && current.token() == states.commandPlaybackToken()) {
            return current.startMillis();
        }
        COMMAND_PLAYBACK_CLOCKS.put(id, new ClientAnimationPlaybackClock(states.commandPlaybackToken(), now));
        return now;
    }

    /**
     * Overwrites field_53328 with age and zeroes seven float fields on class_10042 states. The
     * pose then depends only on the age passed in. Other states get only the age.
     */
    private static void applyDeterministicNpcAnimationState(class_10017 renderState, float age) {
        if (renderState == null) {
            return;
        }
        renderState.field_53328 = age;
        if (renderState instanceof class_10042 livingState) {
            livingState.field_53450 = 0.0F;
            livingState.field_53451 = 0.0F;
            livingState.field_53447 = 0.0F;
            livingState.field_53448 = 0.0F;
            livingState.field_53449 = 0.0F;
            livingState.field_53452 = 0.0F;
            livingState.field_64688 = 0.0F;
        }
    }

    /**
     * Only WALK and RUN states with locomotion tuning change anything. Age and the two class_10042
     * fields come from the state's frame ticks. Example: frameTicks 10, ageScale 2 and phaseSpeed
     * 0.6 give age 20 and field_53450 6.0. A null entity, a non-class_10042 state, other modes or
     * missing tuning leave the state as it is.
     */
    private static void applyLocomotionDeterministicRenderState(class_1297 modelEntity, class_10017 renderState, float phaseTicks) {
        if (modelEntity == null || !(renderState instanceof class_10042 livingState)) {
            return;
        }
        MobAnimationCatalog.ResolvedState selection = resolveMobAnimationSelection(modelEntity, phaseTicks);
        if (selection == null || selection.state() == null || selection.state().locomotion() == null) {
            return;
        }
        MobAnimationCatalog.Mode mode = selection.state().mode();
        if (mode != MobAnimationCatalog.Mode.WALK && mode != MobAnimationCatalog.Mode.RUN) {
            return;
        }
        MobAnimationCatalog.LocomotionTuning tuning = selection.state().locomotion();
        float localAge = selection.frameTicks() * tuning.ageScale();
        renderState.field_53328 = localAge;
        livingState.field_53450 = selection.frameTicks() * tuning.phaseSpeed();
        livingState.field_53451 = tuning.swingAmplitude();
        // Only field_53376 ends up true. The other flags and field_53371 are reset.
        if (renderState instanceof class_10027 foxState) {
            foxState.field_53376 = true;
            foxState.field_53374 = false;
            foxState.field_53375 = false;
            foxState.field_53377 = false;
            foxState.field_53373 = false;
            foxState.field_53371 = 0.0F;
        }
    }

    /**
     * Maps the resolved mob state id onto per-type fields. One state can match several branches,
     * and each branch runs on its own. With no selection, stateId is "", startTick is 0 and both
     * tick values are 0. Every id check is then false, and no animation is passed true.
     */
    private static void applySpecialDeterministicRenderState(class_1297 modelEntity,
                                                             class_10017 renderState,
                                                             float phaseTicks,
                                                             EquipmentData equipment) {
        if (renderState == null) {
            return;
        }
        // Runs for every non-null state, before any type branch.
        ArmorStandPropSupport.stabilizeRenderState(renderState);
        if (renderState instanceof class_11262 happyGhastState && equipment != null) {
            EquipmentSlotData bodySlot = equipment.body();
            // Only a body item with tag class_3489.field_59663 touches the flag. stateIndex 1 or
            // more sets it and 0 clears it. Otherwise the flag is left unchanged.
            if (bodySlot != null && bodySlot.item() != null && bodySlot.item().method_31573(class_3489.field_59663)) {
                happyGhastState.field_59979 = bodySlot.stateIndex() >= 1;
            }
        }
        // Sanitized once and reused for the selection, the class_10031 fields and the class_10015
        // fields, so all of them see the same phase.
        float safePhase = DragonRenderPoseUtil.sanitizePhaseTicks(phaseTicks);
        MobAnimationCatalog.ResolvedState selection = resolveMobAnimationSelection(modelEntity, safePhase);
        String entityPath = resolveMobAnimationEntityPath(modelEntity);
        String stateId = selection != null && selection.state() != null ? selection.state().id() : "";
        int startTick = selection != null ? selection.startTick() : 0;
        float durationTicks = selection != null ? selection.durationTicks() : 0.0F;
        float frameTicks = selection != null ? selection.frameTicks() : 0.0F;
        // True for both "shooting" and "angry".
        boolean ghastAngryFace = isGhastAngryFaceState(stateId);

        // "primed" writes the ticks left in the state. Example: duration 80 and frame 30 give 50.
        // Any other state writes -1.
        if (renderState instanceof class_10046 tntMinecartState) {
            tntMinecartState.field_53492 = "primed".equals(stateId)
                    ? class_3532.method_15363(durationTicks - frameTicks, 0.0F, durationTicks)
                    : -1.0F;
        }
        if (renderState instanceof class_9997 armadilloState) {
            // Each animation is passed true only for its own id, so at most one per type runs. All
            // of them share startTick.
            setAnimationStateRunning(armadilloState.field_53243, "rolling".equals(stateId), startTick);
            setAnimationStateRunning(armadilloState.field_53242, "unrolling".equals(stateId), startTick);
            setAnimationStateRunning(armadilloState.field_53244, "scared".equals(stateId), startTick);
        }
        if (renderState instanceof class_9996 allayState) {
            allayState.field_53237 = "dancing".equals(stateId) || "spinning".equals(stateId);
            allayState.field_53238 = "spinning".equals(stateId);
            allayState.field_53239 = "spinning".equals(stateId) ? frameTicks : 0.0F;
            allayState.field_53240 = 0.0F;
        }
        if (renderState instanceof class_10006 breezeState) {
            setAnimationStateRunning(breezeState.field_54963, "idle".equals(stateId), startTick);
            setAnimationStateRunning(breezeState.field_53285, "sliding".equals(stateId), startTick);
            setAnimationStateRunning(breezeState.field_53286, "sliding_back".equals(stateId), startTick);
            setAnimationStateRunning(breezeState.field_53287, "inhaling".equals(stateId), startTick);
            setAnimationStateRunning(breezeState.field_53284, "shooting".equals(stateId), startTick);
            setAnimationStateRunning(breezeState.field_53288, "long_jump".equals(stateId), startTick);
        }
        if (renderState instanceof class_10007 camelState) {
            setAnimationStateRunning(camelState.field_53295, "idle".equals(stateId), startTick);
            setAnimationStateRunning(camelState.field_53294, "stand_transition".equals(stateId), startTick);
            setAnimationStateRunning(camelState.field_53293, "sitting".equals(stateId), startTick);
            setAnimationStateRunning(camelState.field_53292, "sit_transition".equals(stateId), startTick);
            setAnimationStateRunning(camelState.field_53296, "dashing".equals(stateId), startTick);
        }
        if (renderState instanceof class_11679 copperGolemState) {
            setAnimationStateRunning(copperGolemState.field_61816, "getting_item".equals(stateId), startTick);
            setAnimationStateRunning(copperGolemState.field_61817, "getting_no_item".equals(stateId), startTick);
            setAnimationStateRunning(copperGolemState.field_61818, "dropping_item".equals(stateId), startTick);
            setAnimationStateRunning(copperGolemState.field_61819, "dropping_no_item".equals(stateId), startTick);
            setAnimationStateRunning(copperGolemState.field_61815, "spin_head".equals(stateId), startTick);
        }
        if (renderState instanceof class_10001 batState) {
            batState.field_53265 = "roosting".equals(stateId);
            setAnimationStateRunning(batState.field_53266, "flying".equals(stateId), startTick);
            setAnimationStateRunning(batState.field_53267, "roosting".equals(stateId), startTick);
        }
        if (renderState instanceof class_10338 creakingState) {
            setAnimationStateRunning(creakingState.field_54863, "attacking".equals(stateId), startTick);
            setAnimationStateRunning(creakingState.field_54862, "invulnerable".equals(stateId), startTick);
            setAnimationStateRunning(creakingState.field_55163, "crumbling".equals(stateId), startTick);
        }
        if (renderState instanceof class_10016 endermanState) {
            endermanState.field_53322 = "angry".equals(stateId);
            endermanState.field_53323 = resolveEndermanCarriedBlock(equipment);
        }
        if (renderState instanceof class_10021 evokerState) {
            boolean spellcasting = "spellcasting".equals(stateId);
            evokerState.field_53354 = spellcasting;
            if (renderState instanceof class_10035 illagerState) {
                // Spellcasting picks field_7212, otherwise field_7207. The remaining class_10035
                // fields are reset to fixed values.
                illagerState.field_53424 = spellcasting ? class_1543.class_1544.field_7212 : class_1543.class_1544.field_7207;
                illagerState.field_53422 = false;
                illagerState.field_53427 = 0.0F;
                illagerState.field_53426 = 0.0F;
                illagerState.field_53425 = 0;
            }
        }
        // Always clears field_53376, which the locomotion pass sets true. Whichever of the two
        // runs later decides that flag.
        if (renderState instanceof class_10027 foxState) {
            foxState.field_53376 = false;
            foxState.field_53374 = "sleeping".equals(stateId);
            foxState.field_53375 = "sitting".equals(stateId);
            foxState.field_53377 = "chasing".equals(stateId);
            foxState.field_53373 = "sneaking".equals(stateId);
            foxState.field_53371 = 0.0F;
        }
        if (renderState instanceof class_10028 frogState) {
            setAnimationStateRunning(frogState.field_53383, "idle".equals(stateId), startTick);
            setAnimationStateRunning(frogState.field_53381, "croaking".equals(stateId), startTick);
            setAnimationStateRunning(frogState.field_53382, "using_tongue".equals(stateId), startTick);
            setAnimationStateRunning(frogState.field_53380, "long_jump".equals(stateId), startTick);
        }
        if (renderState instanceof class_10029 ghastState) {
            ghastState.field_53386 = ghastAngryFace;
        }
        // The entity path limits these fields to the five listed ids.
        if (renderState instanceof class_10019 horseState
                && ("horse".equals(entityPath)
                || "donkey".equals(entityPath)
                || "mule".equals(entityPath)
                || "skeleton_horse".equals(entityPath)
                || "zombie_horse".equals(entityPath))) {
            // Values are only 0 or 1, with no blend between states.
            horseState.field_53351 = "eating".equals(stateId) ? 1.0F : 0.0F;
            horseState.field_53349 = "grazing".equals(stateId) ? 1.0F : 0.0F;
            horseState.field_53350 = "angry".equals(stateId) ? 1.0F : 0.0F;
            horseState.field_53348 = "tail_wag".equals(stateId);
        }
        if (renderState instanceof class_10031 guardianState) {
            guardianState.field_53393 = null;
            guardianState.field_53394 = null;
            guardianState.field_53395 = null;
            // Takes the whole sanitized phase, not frameTicks.
            guardianState.field_53396 = safePhase;
            guardianState.field_53397 = 0.0F;
        }
        if (renderState instanceof class_10037 ironGolemState) {
            // Ticks left in the attack, floored at 0. Example: duration 10 and frame 4 give 6.
            ironGolemState.field_53430 = "attacking".equals(stateId) ? Math.max(0.0F, durationTicks - frameTicks) : 0.0F;
            ironGolemState.field_53431 = 0;
        }
        if (renderState instanceof class_10057 polarBearState) {
            // Frame over duration, with the duration floored at 1 so that a zero duration cannot
            // divide by zero. Example: frame 5 and duration 20 give 0.25.
            polarBearState.field_53550 = "warning".equals(stateId)
                    ? class_3532.method_15363(frameTicks / Math.max(1.0F, durationTicks), 0.0F, 1.0F)
                    : 0.0F;
        }
        if (renderState instanceof class_10059 rabbitState) {
            rabbitState.field_53552 = "jumping".equals(stateId)
                    ? class_3532.method_15363(frameTicks / Math.max(1.0F, durationTicks), 0.0F, 1.0F)
                    : 0.0F;
        }
        if (renderState instanceof class_10060 ravagerState) {
            // Shared by the three fields; only the field matching the state gets it.
            float remainingTicks = Math.max(0.0F, durationTicks - frameTicks);
            ravagerState.field_53556 = "attacking".equals(stateId) ? remainingTicks : 0.0F;
            ravagerState.field_53557 = "roaring".equals(stateId) ? remainingTicks : 0.0F;
            ravagerState.field_53555 = "stunned".equals(stateId) ? remainingTicks : 0.0F;
        }
        if (renderState instanceof class_10068 snifferState) {
            setAnimationStateRunning(snifferState.field_53578, "sniffing".equals(stateId), startTick);
            setAnimationStateRunning(snifferState.field_53577, "digging".equals(stateId), startTick);
            setAnimationStateRunning(snifferState.field_53579, "rising".equals(stateId), startTick);
            setAnimationStateRunning(snifferState.field_53581, "scenting".equals(stateId), startTick);
            setAnimationStateRunning(snifferState.field_53580, "feeling_happy".equals(stateId), startTick);
        }
        if (renderState instanceof class_10080 villagerState) {
            villagerState.field_53605 = "head_rolling".equals(stateId);
        }
        if (renderState instanceof class_10083 witherState) {
            // Every entry of field_53618 copies field_53446, and every field_53617 entry becomes
            // 0.
            for (int i = 0; i < witherState.field_53618.length; i++) {
                witherState.field_53618[i] = witherState.field_53446;
            }
            for (int i = 0; i < witherState.field_53617.length; i++) {
                witherState.field_53617[i] = 0.0F;
            }
        }
        if (renderState instanceof class_10081 wardenState) {
            setAnimationStateRunning(wardenState.field_53611, "emerging".equals(stateId), startTick);
            setAnimationStateRunning(wardenState.field_53612, "digging".equals(stateId), startTick);
            setAnimationStateRunning(wardenState.field_53610, "sniffing".equals(stateId), startTick);
            setAnimationStateRunning(wardenState.field_53609, "roaring".equals(stateId), startTick);
            setAnimationStateRunning(wardenState.field_53613, "attacking".equals(stateId), startTick);
            setAnimationStateRunning(wardenState.field_53614, "sonic_boom".equals(stateId), startTick);
        }
        if (renderState instanceof class_10085 wolfState) {
            // Shared by both fields; only the field matching the state is non-zero.
            float progress = class_3532.method_15363(frameTicks / Math.max(1.0F, durationTicks), 0.0F, 1.0F);
            wolfState.field_53627 = "begging".equals(stateId) ? progress : 0.0F;
            wolfState.field_53628 = "shaking".equals(stateId) ? progress : 0.0F;
        }
        if (renderState instanceof class_10015 dragonState) {
            // The remaining fields are reset, so the pose comes only from safePhase through
            // DragonRenderPoseUtil.
            dragonState.field_53315 = false;
            dragonState.field_53314 = 0.0F;
            dragonState.field_53316 = null;
            dragonState.field_53317 = false;
            dragonState.field_53318 = false;
            dragonState.field_53319 = 0.0D;
            dragonState.field_53320 = DragonRenderPoseUtil.tickProgress(safePhase);
            dragonState.field_53313 = DragonRenderPoseUtil.wingPosition(safePhase);
            dragonState.field_53321.method_61486(DragonRenderPoseUtil.buildFrameTracker(safePhase));
        }
    }

    private static boolean isGhastAngryFaceState(String stateId) {
        return "shooting".equals(stateId) || "angry".equals(stateId);
    }

    /**
     * Applies the stored sitting flag on top of the animation pose. When not sitting, the
     * class_10024, class_10085 and class_10050 flags are cleared. class_10051 only reverts from
     * field_3466 to field_3465, so its other values stay. class_10027 and class_10007 states are
     * left untouched.
     */
    private static void applyPersistentMobPoseState(class_10017 renderState, RalriLioData data) {
        if (renderState == null) {
            return;
        }
        AnimationStates states = data != null ? data.animationStates() : null;
        boolean sitting = states != null && states.sitting();

        if (renderState instanceof class_10024 felineState) {
            felineState.field_53363 = sitting;
            if (sitting) {
                felineState.field_53362 = false;
                felineState.field_53361 = false;
                felineState.field_53366 = 0.0F;
            }
        }
        if (renderState instanceof class_10085 wolfState) {
            wolfState.field_53625 = sitting;
        }
        if (renderState instanceof class_10051 parrotState) {
            if (sitting) {
                parrotState.field_53512 = class_584.class_585.field_3466;
            } else if (parrotState.field_53512 == class_584.class_585.field_3466) {
                parrotState.field_53512 = class_584.class_585.field_3465;
            }
        }
        if (renderState instanceof class_10050 pandaState) {
            pandaState.field_53505 = sitting;
            pandaState.field_53506 = sitting ? 1.0F : 0.0F;
            if (sitting) {
                pandaState.field_53507 = 0.0F;
                pandaState.field_53508 = 0.0F;
                pandaState.field_53509 = 0.0F;
            }
        }
        if (renderState instanceof class_10027 foxState && sitting) {
            foxState.field_53376 = false;
            foxState.field_53374 = false;
            foxState.field_53377 = false;
            foxState.field_53373 = false;
            foxState.field_53375 = true;
            foxState.field_53371 = 0.0F;
        }
        if (renderState instanceof class_10007 camelState && sitting) {
            // All use startTick 0, and only field_53293 is passed true.
            setAnimationStateRunning(camelState.field_53295, false, 0);
            setAnimationStateRunning(camelState.field_53294, false, 0);
            setAnimationStateRunning(camelState.field_53292, false, 0);
            setAnimationStateRunning(camelState.field_53296, false, 0);
            setAnimationStateRunning(camelState.field_53293, true, 0);
        }
    }

    /**
     * Lower-case registry path of the model entity's type. A null entity or id gives "", which
     * matches none of the named ids.
     */
    private static String resolveMobAnimationEntityPath(class_1297 modelEntity) {
        if (modelEntity == null) {
            return "";
        }
        class_2960 entityId = class_7923.field_41177.method_10221(modelEntity.method_5864());
        return entityId != null ? entityId.method_12832().toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Callers treat a null result as no state.
     */
    private static MobAnimationCatalog.ResolvedState resolveMobAnimationSelection(class_1297 modelEntity, float phaseTicks) {
        return MobAnimationCatalog.resolve(resolveMobAnimationEntityPath(modelEntity), phaseTicks);
    }

    /**
     * Returns whether the NPC model entity is a horse-like ridable mob (horse,
     * donkey, mule, skeleton horse, or zombie horse).
     */
    private static boolean isHorseLikeVehicleModel(RalriLioData data) {
        class_2960 id = resolveModelEntityId(data);
        if (id == null) {
            return false;
        }
        // Compared as returned, without the lower-casing that resolveMobAnimationEntityPath
        // applies.
        return switch (id.method_12832()) {
            case "horse", "donkey", "mule", "skeleton_horse", "zombie_horse" -> true;
            default -> false;
        };
    }

    /**
     * Extra displacement to apply to a rider sitting on a horse-like NPC vehicle
     * while the vehicle's animation is in the {@code angry} state.
     *
     * @param vehicleNpc        the vehicle NPC entity
     * @param vehicleYawDegrees the effective vehicle yaw in degrees
     * @return the rider displacement, or {@link class_243#field_1353} when no
     *         adjustment is needed
     */
    private static class_243 resolveHorseRiderRearingDisplacement(RalriLioEntity vehicleNpc,
                                                                  float vehicleYawDegrees) {
        // Returns field_1353 in these cases: a null vehicle, missing data or states, a model that
        // is not horse-like, a non-finite or negative phase, or any state other than "angry".
        if (vehicleNpc == null) {
            return class_243.field_1353;
        }
        RalriLioData vehicleData = vehicleNpc.getData();
        if (vehicleData == null || vehicleData.animationStates() == null
                || !isHorseLikeVehicleModel(vehicleData)) {
            return class_243.field_1353;
        }
        // Reads the stored phase, not the command-playback phase from
        // resolveCommandPlaybackMobPhaseTicks.
        float vehiclePhase = vehicleData.animationStates().mobPhaseTicks();
        if (!Float.isFinite(vehiclePhase) || vehiclePhase < 0.0F) {
            return class_243.field_1353;
        }
        class_2960 vehicleModelId = resolveModelEntityId(vehicleData);
        String vehiclePath = vehicleModelId != null ? vehicleModelId.method_12832().toLowerCase(Locale.ROOT) : "";
        MobAnimationCatalog.ResolvedState selection =
                MobAnimationCatalog.resolve(vehiclePath, vehiclePhase);
        // Only the angry state shifts the rider.
        if (selection == null || selection.state() == null
                || !"angry".equals(selection.state().id())) {
            return class_243.field_1353;
        }
        // Forward is -Z rotated by the vehicle yaw, plus a small lift.
        float yawRad = vehicleYawDegrees * ((float) Math.PI / 180.0F);
        // Example: yaw 0 gives (0, 0.15, -0.7), and yaw 90 gives about (0.7, 0.15, 0). The
        // horizontal length is always 0.7.
        return new class_243(
                Math.sin(yawRad) * 0.7D,
                0.15D,
                -Math.cos(yawRad) * 0.7D
        );
    }
}
