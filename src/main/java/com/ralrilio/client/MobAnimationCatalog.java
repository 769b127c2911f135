/*
 * Builds an unmodifiable lookup from entity path to an animation profile: an ordered list of named
 * states, each with a tick duration, a mode and, for walking and running states, gait tuning.
 * createProfiles fills the lookup once when the class initializes. It uses factory helpers that
 * fix the state order (idle, walking, optional running, then specials) and uses ticks() to turn
 * animation definitions into whole tick counts. Public lookups normalize the path the same way the
 * records normalize their keys, so letter case and surrounding whitespace don't matter. labels and
 * durations expose per-state data whose positions line up, and resolve passes the duration array
 * with a phase value to MobAnimationTimeline to pick a state and its timing.
 */
package com.ralrilio.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_10328;
import net.minecraft.class_11601;
import net.minecraft.class_3532;
import net.minecraft.class_7184;
import net.minecraft.class_7188;
import net.minecraft.class_7278;
import net.minecraft.class_7730;
import net.minecraft.class_8182;
import net.minecraft.class_8928;
import net.minecraft.class_8972;
import net.minecraft.class_9079;

/**
 * Mob-specific animation state layouts, keyed by entity path.
 */
public final class MobAnimationCatalog {
    /**
     * Default idle loop length, which is 2 s at 20 ticks per second. idle() always receives this
     * value, and many special states without a shown definition reuse it.
     */
    private static final float IDLE_TICKS = 40.0f;
    private static final float WALK_TICKS = 60.0f;   // 3 s
    private static final float RUN_TICKS = 50.0f;    // 2.5 s
    /**
     * Used only by the primed state of the tnt_minecart profile.
     */
    private static final float TNT_FUSE_TICKS = 80.0f; // 4 s
    /**
     * Factor used by ticks(): a definition length read as seconds is multiplied by this, so 1.5 s
     * becomes 30 ticks.
     */
    private static final float TICKS_PER_SECOND = 20.0f;

    /**
     * The state-spec constructor guarantees a tuning only for WALK and RUN. IDLE and SPECIAL
     * states built by this file's factories keep a null tuning.
     */
    public enum Mode {
        IDLE,
        WALK,
        RUN,
        SPECIAL
    }

    /**
     * Gait parameters attached to walking and running states. The compact constructor keeps phase
     * speed and age scale positive and raises negative swing amplitudes to zero.
     */
    public record LocomotionTuning(
            float phaseSpeed,
            float swingAmplitude,
            float ageScale
    ) {
        /**
         * Used by the walk/run float factories. ageScale defaults to 1, the same value the compact
         * constructor substitutes for a non-positive or non-finite scale.
         */
        public LocomotionTuning(float phaseSpeed, float swingAmplitude) {
            this(phaseSpeed, swingAmplitude, 1.0f);
        }

        /**
         * A phaseSpeed of 0, a negative value or NaN becomes 1.0. A swingAmplitude of -0.3 becomes
         * 0 instead, so zero swing is allowed but zero speed is not.
         */
        public LocomotionTuning {
            phaseSpeed = sanitizePositive(phaseSpeed, 1.0f);
            swingAmplitude = Math.max(0.0f, swingAmplitude);
            ageScale = sanitizePositive(ageScale, 1.0f);
        }
    }

    /**
     * One state of a profile. Its position in the profile's list is the index resolve reports, and
     * durations() places its durationTicks at that same position.
     */
    public record MobAnimationStateSpec(
            String id,
            String label,
            float durationTicks,
            Mode mode,
            LocomotionTuning locomotion
    ) {
        /**
         * The id is trimmed and lower-cased, with null becoming "". A null or blank label falls
         * back to that normalized id, a zero, negative or non-finite duration becomes 1 tick, and
         * a null mode becomes SPECIAL.
         */
        public MobAnimationStateSpec {
            id = normalizeKey(id);
            label = (label == null || label.isBlank()) ? id : label;
            durationTicks = sanitizePositive(durationTicks, 1.0f);
            mode = mode == null ? Mode.SPECIAL : mode;

            // Walking and running states always end up with tuning, defaulting to speed 1, swing 1
            // and age scale 1. Other modes keep what was passed, which may be null, so readers
            // must null-check locomotion for IDLE and SPECIAL states.
            if ((mode == Mode.WALK || mode == Mode.RUN) && locomotion == null) {
                locomotion = new LocomotionTuning(1.0f, 1.0f);
            }
        }
    }

    /**
     * Argument order here is path, states, family, while the private profile() factory takes path,
     * family, states.
     */
    public record MobAnimationProfile(
            String entityPath,
            List<MobAnimationStateSpec> states,
            String locomotionFamily
    ) {
        public MobAnimationProfile {
            entityPath = normalizeKey(entityPath);
            // List.copyOf gives an unmodifiable list detached from the caller's list. It throws
            // NullPointerException on null elements, so a spec list containing null fails here.
            states = states == null ? List.of() : List.copyOf(states);
            // A null family becomes "", which is also what the profiles without a gait family pass
            // explicitly.
            locomotionFamily = locomotionFamily == null ? "" : locomotionFamily;
        }
    }

    /**
     * The index, duration and start all refer to the same state position. startTick is a whole
     * tick count that is never below 0.
     */
    public record ResolvedState(
            MobAnimationProfile profile,
            MobAnimationStateSpec state,
            int index,
            float durationTicks,
            int startTick,
            float frameTicks
    ) {
    }

    /**
     * Built once during class initialization and never changed afterwards. Map.copyOf makes it
     * unmodifiable but does not keep the LinkedHashMap's registration order, so iterating it has
     * unspecified order.
     */
    private static final Map<String, MobAnimationProfile> PROFILES = createProfiles();

    /**
     * Blocks instantiation; every member is static.
     */
    private MobAnimationCatalog() {
    }

    /**
     * " Zombie " and "zombie" find the same profile. An unknown path returns null, and so does
     * null, because it normalizes to "" and register never stores a blank path.
     */
    public static MobAnimationProfile getProfile(String entityPath) {
        return PROFILES.get(normalizeKey(entityPath));
    }

    /**
     * Returns a new mutable list per call whose positions match the profile's states, for example
     * Idle, Walking, Running, Rolling, Unrolling, Scared for "armadillo". An unknown entity or
     * empty profile gives an immutable empty list instead.
     */
    public static List<String> labels(String entityPath) {
        MobAnimationProfile profile = getProfile(entityPath);
        if (profile == null || profile.states().isEmpty()) {
            return List.of();
        }

        List<String> labels = new ArrayList<>(profile.states().size());
        for (MobAnimationStateSpec state : profile.states()) {
            labels.add(state.label());
        }
        return labels;
    }

    /**
     * Fresh array on every call, so callers may modify it. For "armadillo" it starts 40, 60, 50,
     * followed by the three tick counts computed from its definitions.
     */
    public static float[] durations(String entityPath) {
        MobAnimationProfile profile = getProfile(entityPath);
        if (profile == null || profile.states().isEmpty()) {
            return new float[0];
        }

        float[] durations = new float[profile.states().size()];
        for (int i = 0; i < profile.states().size(); i++) {
            durations[i] = profile.states().get(i).durationTicks();
        }
        return durations;
    }

    /**
     * Returns null for unknown entities or empty profiles. Otherwise the same durations array
     * feeds every MobAnimationTimeline call, so the chosen index, start offset and frame time are
     * all derived from one consistent layout.
     */
    public static ResolvedState resolve(String entityPath, float phaseTicks) {
        MobAnimationProfile profile = getProfile(entityPath);
        if (profile == null || profile.states().isEmpty()) {
            return null;
        }

        // durations() performs its own lookup, but because PROFILES never changes it sees the same
        // profile, so this array lines up with profile.states().
        float[] durations = durations(entityPath);
        if (durations.length == 0) {
            return null;
        }

        int index = MobAnimationTimeline.decodeStateIndex(phaseTicks, durations);
        // The decoded index is passed to method_15340 with bounds 0 and size - 1. That result, not
        // the raw index, drives the state, duration and start lookups below.
        int clamped = class_3532.method_15340(index, 0, profile.states().size() - 1);
        float durationTicks = MobAnimationTimeline.stateDurationTicks(durations, clamped);
        // The start offset from stateStartTicks goes through method_15375 to become an int and is
        // then raised to at least 0.
        int startTick = Math.max(0, class_3532.method_15375(MobAnimationTimeline.stateStartTicks(durations, clamped)));
        // The frame time is decoded from phaseTicks and the durations directly, not from the
        // bounded index.
        float frameTicks = MobAnimationTimeline.decodeStateFrameTicks(phaseTicks, durations);

        return new ResolvedState(profile, profile.states().get(clamped), clamped, durationTicks, startTick, frameTicks);
    }

    /**
     * Each locomotion profile puts idle at index 0 and walking at 1, then running at 2 when
     * present, with specials after. A later register call with the same path replaces the earlier
     * profile.
     */
    private static Map<String, MobAnimationProfile> createProfiles() {
        LinkedHashMap<String, MobAnimationProfile> profiles = new LinkedHashMap<>();

        // Only the three base states, so player indices stop at 2.
        register(profiles, locomotionProfile(
                "player",
                "player",
                walk(0.88f, 0.60f),
                run(1.50f, 1.05f)
        ));

        // Built with profile() directly, so there is no walking or running state, no state carries
        // tuning, and the family is "".
        register(profiles, profile(
                "allay",
                "",
                idle(IDLE_TICKS),
                special("dancing", "Dancing", IDLE_TICKS),
                special("spinning", "Spinning", IDLE_TICKS)
        ));

        // No idle state here: index 0 is flying and index 1 roosting, both sized by ticks() from
        // their definitions.
        register(profiles, profile(
                "bat",
                "",
                special("flying", "Flying", ticks(class_8928.field_47104)),
                special("roosting", "Roosting", ticks(class_8928.field_47103))
        ));

        // Specials start at index 3, after idle, walking and running.
        register(profiles, locomotionProfile(
                "armadillo",
                "quadruped",
                walk(1.02f, 0.52f),
                run(1.74f, 0.90f),
                special("rolling", "Rolling", ticks(class_9079.field_49108)),
                special("unrolling", "Unrolling", ticks(class_9079.field_49110)),
                special("scared", "Scared", ticks(class_9079.field_49109))
        ));

        // Idle at 0, followed by five specials whose lengths come from ticks() and so are at least
        // 1 tick each.
        register(profiles, profile(
                "breeze",
                "",
                idle(IDLE_TICKS),
                special("sliding", "Sliding", ticks(class_8972.field_47430)),
                special("sliding_back", "Sliding Back", ticks(class_8972.field_47846)),
                special("inhaling", "Inhaling", ticks(class_8972.field_52766)),
                special("shooting", "Shooting", ticks(class_8972.field_47428)),
                special("long_jump", "Long Jump", ticks(class_8972.field_47429))
        ));

        // stand_transition is index 3 and dashing index 6 in this profile.
        register(profiles, locomotionProfile(
                "camel",
                "camel",
                walk(0.74f, 0.48f),
                run(1.18f, 0.76f),
                special("stand_transition", "Stand Transition", ticks(class_7730.field_40386)),
                special("sitting", "Sitting", ticks(class_7730.field_40749)),
                special("sit_transition", "Sit Transition", ticks(class_7730.field_40385)),
                special("dashing", "Dashing", ticks(class_7730.field_40387))
        ));

        register(profiles, locomotionProfile(
                "copper_golem",
                "biped",
                walk(0.82f, 0.56f),
                run(1.28f, 0.88f),
                special("getting_item", "Getting Item", ticks(class_11601.field_61519)),
                special("getting_no_item", "Getting No Item", ticks(class_11601.field_61520)),
                special("dropping_item", "Dropping Item", ticks(class_11601.field_61517)),
                special("dropping_no_item", "Dropping No Item", ticks(class_11601.field_61518)),
                special("spin_head", "Spin Head", ticks(class_11601.field_61515))
        ));

        register(profiles, locomotionProfile(
                "creaking",
                "biped",
                walk(0.82f, 0.54f),
                run(1.26f, 0.90f),
                special("attacking", "Attacking", ticks(class_10328.field_54815)),
                special("invulnerable", "Invulnerable", ticks(class_10328.field_54816)),
                special("crumbling", "Crumbling", ticks(class_10328.field_55089))
        ));

        register(profiles, locomotionProfile(
                "villager",
                "biped",
                walk(0.82f, 0.54f),
                run(1.32f, 0.90f),
                special("head_rolling", "Head Rolling", IDLE_TICKS)
        ));

        register(profiles, locomotionProfile(
                "wandering_trader",
                "biped",
                walk(0.80f, 0.54f),
                run(1.28f, 0.88f)
        ));

        register(profiles, locomotionProfile(
                "pillager",
                "biped",
                walk(0.90f, 0.64f),
                run(1.50f, 1.08f)
        ));

        register(profiles, locomotionProfile(
                "vindicator",
            "biped",
            walk(0.92f, 0.70f),
                run(1.56f, 1.14f)
        ));

        register(profiles, locomotionProfile(
                "evoker",
            "biped",
            walk(0.82f, 0.52f),
                run(1.28f, 0.84f),
                special("spellcasting", "Spellcasting", IDLE_TICKS)
        ));

        register(profiles, locomotionProfile(
                "illusioner",
            "biped",
            walk(0.86f, 0.58f),
                run(1.42f, 0.96f)
        ));

        register(profiles, locomotionProfile(
                "witch",
            "biped",
            walk(0.80f, 0.50f),
                run(1.24f, 0.80f)
        ));

        register(profiles, locomotionProfile(
                "zombie",
            "biped",
            walk(0.92f, 0.78f),
                run(1.60f, 1.18f)
        ));

        register(profiles, locomotionProfile(
                "husk",
            "biped",
            walk(0.94f, 0.80f),
                run(1.62f, 1.20f)
        ));

        register(profiles, locomotionProfile(
                "drowned",
            "biped",
            walk(0.86f, 0.66f),
                run(1.36f, 0.96f)
        ));

        register(profiles, locomotionProfile(
                "zombie_villager",
            "biped",
            walk(0.88f, 0.74f),
                run(1.50f, 1.08f)
        ));

        register(profiles, locomotionProfile(
                "skeleton",
            "biped",
            walk(1.00f, 0.72f),
                run(1.70f, 1.08f)
        ));

        register(profiles, locomotionProfile(
                "stray",
            "biped",
            walk(0.98f, 0.70f),
                run(1.68f, 1.06f)
        ));

        register(profiles, locomotionProfile(
                "wither_skeleton",
            "biped",
            walk(0.94f, 0.82f),
                run(1.60f, 1.18f)
        ));

        register(profiles, locomotionProfile(
                "bogged",
            "biped",
            walk(0.90f, 0.68f),
                run(1.48f, 1.00f)
        ));

        register(profiles, locomotionProfile(
                "giant",
            "biped",
            walk(0.92f, 0.78f),
                run(1.56f, 1.14f)
        ));

        // Three 40-tick states with no gait tuning, because the profile has no walking or running
        // state.
        register(profiles, profile(
                "ghast",
                "",
                idle(IDLE_TICKS),
                special("shooting", "Shooting", IDLE_TICKS),
                special("angry", "Angry", IDLE_TICKS)
        ));

        register(profiles, locomotionProfile(
                "piglin",
            "biped",
            walk(0.96f, 0.72f),
                run(1.62f, 1.10f)
        ));

        register(profiles, locomotionProfile(
                "piglin_brute",
            "biped",
            walk(0.98f, 0.82f),
                run(1.66f, 1.22f)
        ));

        register(profiles, locomotionProfile(
                "zombified_piglin",
            "biped",
            walk(0.94f, 0.76f),
                run(1.58f, 1.14f)
        ));

        register(profiles, locomotionProfile(
                "enderman",
            "biped",
            walk(0.70f, 0.46f),
                run(1.18f, 0.76f),
                special("angry", "Angry", IDLE_TICKS)
        ));

        register(profiles, locomotionProfile(
                "creeper",
            "biped",
            walk(0.84f, 0.52f),
                run(1.38f, 0.82f)
        ));

        register(profiles, locomotionProfile(
                "snow_golem",
            "biped",
            walk(0.82f, 0.52f),
                run(1.28f, 0.84f)
        ));

        // Six definition-sized specials, so sonic_boom lands at index 8.
        register(profiles, locomotionProfile(
                "warden",
            "biped",
            walk(0.70f, 0.46f),
                run(1.12f, 0.70f),
                special("emerging", "Emerging", ticks(class_7278.field_38302)),
                special("digging", "Digging", ticks(class_7278.field_38303)),
                special("sniffing", "Sniffing", ticks(class_7278.field_38305)),
                special("roaring", "Roaring", ticks(class_7278.field_38304)),
                special("attacking", "Attacking", ticks(class_7278.field_38306)),
                special("sonic_boom", "Sonic Boom", ticks(class_7278.field_38879))
        ));

        // The attack state is a fixed 20 ticks, which is 1 s.
        register(profiles, locomotionProfile(
                "iron_golem",
            "biped",
            walk(0.74f, 0.56f),
                run(1.12f, 0.94f),
                special("attacking", "Attacking", 20.0f)
        ));

        register(profiles, locomotionProfile(
                "cow",
            "quadruped",
            walk(0.90f, 0.60f),
                run(1.46f, 0.98f)
        ));

        register(profiles, locomotionProfile(
                "mooshroom",
            "quadruped",
            walk(0.88f, 0.58f),
                run(1.42f, 0.96f)
        ));

        register(profiles, locomotionProfile(
                "sheep",
            "quadruped",
            walk(0.92f, 0.56f),
                run(1.50f, 0.92f)
        ));

        register(profiles, locomotionProfile(
                "pig",
            "quadruped",
            walk(0.98f, 0.62f),
                run(1.58f, 0.96f)
        ));

        register(profiles, locomotionProfile(
                "chicken",
            "quadruped",
            walk(1.10f, 0.56f),
                run(1.74f, 0.86f)
        ));

        register(profiles, locomotionProfile(
                "wolf",
            "quadruped",
            walk(1.06f, 0.72f),
                run(1.78f, 1.06f),
                special("begging", "Begging", IDLE_TICKS),
                special("shaking", "Shaking", IDLE_TICKS)
        ));

        register(profiles, locomotionProfile(
                "fox",
            "quadruped",
            walk(1.10f, 0.68f),
                run(1.90f, 1.00f),
                special("sleeping", "Sleeping", IDLE_TICKS),
                special("sitting", "Sitting", IDLE_TICKS),
                special("chasing", "Chasing", IDLE_TICKS),
                special("sneaking", "Sneaking", IDLE_TICKS)
        ));

        register(profiles, locomotionProfile(
                "cat",
            "quadruped",
            walk(1.04f, 0.60f),
                run(1.76f, 0.92f)
        ));

        register(profiles, locomotionProfile(
                "ocelot",
            "quadruped",
            walk(1.08f, 0.62f),
                run(1.84f, 0.98f)
        ));

        register(profiles, locomotionProfile(
                "goat",
            "quadruped",
            walk(0.96f, 0.70f),
                run(1.60f, 1.08f)
        ));

        register(profiles, locomotionProfile(
                "panda",
            "quadruped",
            walk(0.72f, 0.54f),
                run(1.18f, 0.84f)
        ));

        // 30 ticks, which is 1.5 s at 20 ticks per second.
        register(profiles, locomotionProfile(
                "polar_bear",
            "quadruped",
            walk(0.78f, 0.60f),
                run(1.28f, 0.92f),
                special("warning", "Warning", 30.0f)
        ));

        // Fixed lengths of 10, 20 and 40 ticks, which are 0.5 s, 1 s and 2 s.
        register(profiles, locomotionProfile(
                "ravager",
            "quadruped",
            walk(0.86f, 0.72f),
                run(1.38f, 1.16f),
                special("attacking", "Attacking", 10.0f),
                special("roaring", "Roaring", 20.0f),
                special("stunned", "Stunned", IDLE_TICKS)
        ));

        register(profiles, locomotionProfile(
                "hoglin",
            "quadruped",
            walk(0.94f, 0.72f),
                run(1.52f, 1.14f)
        ));

        register(profiles, locomotionProfile(
                "zoglin",
            "quadruped",
            walk(0.96f, 0.74f),
                run(1.56f, 1.16f)
        ));

        register(profiles, locomotionProfile(
                "spider",
            "crawler",
            walk(1.10f, 0.66f),
                run(1.84f, 1.02f)
        ));

        register(profiles, locomotionProfile(
                "cave_spider",
            "crawler",
            walk(1.12f, 0.70f),
                run(1.88f, 1.06f)
        ));

        register(profiles, locomotionProfile(
                "silverfish",
            "crawler",
            walk(1.18f, 0.52f),
                run(1.94f, 0.82f)
        ));

        register(profiles, locomotionProfile(
                "endermite",
            "crawler",
            walk(1.20f, 0.54f),
                run(1.98f, 0.84f)
        ));

        // No running state, so sniffing is index 2 and feeling_happy index 6.
        register(profiles, locomotionProfileNoRun(
                "sniffer",
                "quadruped",
                walk(0.72f, 0.46f),
                special("sniffing", "Sniffing", ticks(class_8182.field_42867)),
                special("digging", "Digging", ticks(class_8182.field_42870)),
                special("rising", "Rising", ticks(class_8182.field_42871)),
                special("scenting", "Scenting", ticks(class_8182.field_42866)),
                special("feeling_happy", "Feeling Happy", ticks(class_8182.field_42873))
        ));

        register(profiles, locomotionProfileNoRun(
                "frog",
                "quadruped",
            walk(0.92f, 0.42f),
                special("croaking", "Croaking", ticks(class_7188.field_37892)),
                special("using_tongue", "Using Tongue", ticks(class_7188.field_37895)),
                special("long_jump", "Long Jump", ticks(class_7188.field_37894))
        ));

        // Built with profile(), so it has only idle at 0 and jumping at 1, with no walking state
        // even though a family is given.
        register(profiles, profile(
                "rabbit",
            "quadruped",
                idle(IDLE_TICKS),
                special("jumping", "Jumping", 20.0f)
        ));

        // Only idle and walking, at indices 0 and 1.
        register(profiles, locomotionProfileNoRun(
                "turtle",
                "quadruped",
                walk(0.54f, 0.28f)
        ));

        // Each horse-family call yields idle 0, walking 1, running 2, eating 3, grazing 4, angry 5
        // and tail_wag 6.
        register(profiles, createHorseProfile("horse", walk(0.90f, 0.76f), run(1.46f, 1.20f)));
        register(profiles, createHorseProfile("donkey", walk(0.88f, 0.74f), run(1.42f, 1.16f)));
        register(profiles, createHorseProfile("mule", walk(0.89f, 0.75f), run(1.44f, 1.18f)));
        register(profiles, createHorseProfile("skeleton_horse", walk(0.92f, 0.78f), run(1.48f, 1.24f)));
        register(profiles, createHorseProfile("zombie_horse", walk(0.90f, 0.76f), run(1.46f, 1.20f)));

        register(profiles, locomotionProfile(
                "llama",
            "horse",
            walk(0.84f, 0.58f),
                run(1.34f, 0.90f)
        ));

        register(profiles, locomotionProfile(
                "trader_llama",
            "horse",
            walk(0.82f, 0.56f),
                run(1.30f, 0.88f)
        ));

        // The only profile with the "strider" family.
        register(profiles, locomotionProfile(
                "strider",
            "strider",
            walk(0.72f, 0.40f),
                run(1.12f, 0.62f)
        ));

        // TNT minecart: state 0 = static, state 1 = primed (fuse).
        register(profiles, profile(
                "tnt_minecart",
                "",
                special("static", "No Animation", 1.0f),
                special("primed", "Primed", TNT_FUSE_TICKS)
        ));

        // Replaces the working map with an unmodifiable copy.
        return Map.copyOf(profiles);
    }

    /**
     * A null specials array is tolerated. A null run drops the running state, which shifts every
     * special down by one index.
     */
    private static MobAnimationProfile locomotionProfile(
            String entityPath,
            String family,
            LocomotionTuning walk,
            LocomotionTuning run,
            MobAnimationStateSpec... specials
    ) {
        // The order of these adds fixes the state indices that resolve and durations expose.
        List<MobAnimationStateSpec> states = new ArrayList<>();
        states.add(idle(IDLE_TICKS));
        states.add(walk(walk));
        if (run != null) {
            states.add(run(run));
        }
        if (specials != null) {
            states.addAll(List.of(specials));
        }

        // profile() then wraps the array with List.of, which throws on any null special.
        return profile(entityPath, family, states.toArray(MobAnimationStateSpec[]::new));
    }

    /**
     * Same layout without a running state; for frog that is idle 0, walking 1, croaking 2,
     * using_tongue 3, long_jump 4.
     */
    private static MobAnimationProfile locomotionProfileNoRun(
            String entityPath,
            String family,
            LocomotionTuning walk,
            MobAnimationStateSpec... specials
    ) {
        List<MobAnimationStateSpec> states = new ArrayList<>();
        states.add(idle(IDLE_TICKS));
        states.add(walk(walk));
        if (specials != null) {
            states.addAll(List.of(specials));
        }

        return profile(entityPath, family, states.toArray(MobAnimationStateSpec[]::new));
    }

    /**
     * Horse-family profile with the shared eating, grazing, angry and tail-wag states.
     */
    private static MobAnimationProfile createHorseProfile(String entityPath, LocomotionTuning walk, LocomotionTuning run) {
        // Each shared special lasts 20 ticks, which is 1 s.
        return locomotionProfile(
                entityPath,
                "horse",
                walk,
                run,
                special("eating", "Eating", 20.0f),
                special("grazing", "Grazing", 20.0f),
                special("angry", "Angry", 20.0f),
                special("tail_wag", "Tail Wag", 20.0f)
        );
    }

    /**
     * List.of rejects null entries with NullPointerException, so a null spec passed here fails
     * while the profiles are being built.
     */
    private static MobAnimationProfile profile(String entityPath, String family, MobAnimationStateSpec... states) {
        return new MobAnimationProfile(entityPath, List.of(states), family);
    }

    /**
     * Every caller passes IDLE_TICKS, giving id "idle", mode IDLE and a null tuning.
     */
    private static MobAnimationStateSpec idle(float durationTicks) {
        return new MobAnimationStateSpec("idle", "Idle", durationTicks, Mode.IDLE, null);
    }

    /**
     * Overload chosen by the LocomotionTuning parameter. A null tuning is replaced by speed 1,
     * swing 1 in the spec constructor.
     */
    private static MobAnimationStateSpec walk(LocomotionTuning tuning) {
        return new MobAnimationStateSpec("walking", "Walking", WALK_TICKS, Mode.WALK, tuning);
    }

    /**
     * Same as the walking factory but with RUN_TICKS and Mode.RUN, which also guarantees non-null
     * tuning.
     */
    private static MobAnimationStateSpec run(LocomotionTuning tuning) {
        return new MobAnimationStateSpec("running", "Running", RUN_TICKS, Mode.RUN, tuning);
    }

    /**
     * The record normalizes the result, so special("X", "", 0) yields id "x", label "x" and 1
     * tick.
     */
    private static MobAnimationStateSpec special(String id, String label, float durationTicks) {
        return new MobAnimationStateSpec(id, label, durationTicks, Mode.SPECIAL, null);
    }

    /**
     * Overload chosen by the float parameters, with ageScale left at 1.
     */
    private static LocomotionTuning walk(float phaseSpeed, float swingAmplitude) {
        return new LocomotionTuning(phaseSpeed, swingAmplitude);
    }

    /**
     * Builds the same tuning as walk(float, float). Which state it ends up on depends only on the
     * argument slot it is passed in.
     */
    private static LocomotionTuning run(float phaseSpeed, float swingAmplitude) {
        return new LocomotionTuning(phaseSpeed, swingAmplitude);
    }

    /**
     * Null profiles, blank paths and empty state lists are dropped without error, so such entries
     * never become reachable through getProfile.
     */
    private static void register(Map<String, MobAnimationProfile> profiles, MobAnimationProfile profile) {
        if (profile == null || profile.entityPath().isBlank() || profile.states().isEmpty()) {
            return;
        }
        // put replaces any earlier profile registered under the same normalized path.
        profiles.put(profile.entityPath(), profile);
    }

    /**
     * Converts a definition length to whole ticks, rounding up with a floor of 1: 0.52 s gives
     * 10.4 and then 11 ticks, while 0 s gives 0 and then 1.
     */
    private static float ticks(class_7184 definition) {
        if (definition == null) {
            return 1.0f;
        }

        // comp_597 is treated as a length in seconds.
        float seconds = definition.comp_597();
        // NaN or infinite lengths fall back to 1 tick instead of reaching the duration arrays.
        if (!Float.isFinite(seconds)) {
            return 1.0f;
        }

        return Math.max(1.0f, (float) Math.ceil(seconds * TICKS_PER_SECOND));
    }

    /**
     * Shared normalization for map keys and state ids. Locale.ROOT keeps lower-casing independent
     * of the default locale, so "I" never turns into a dotless i.
     */
    private static String normalizeKey(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the value only when it is finite and strictly positive: (-2, 1) gives 1, while (0.5,
     * 1) gives 0.5.
     */
    private static float sanitizePositive(float value, float fallback) {
        if (!Float.isFinite(value) || value <= 0.0f) {
            return fallback;
        }
        return value;
    }
}
