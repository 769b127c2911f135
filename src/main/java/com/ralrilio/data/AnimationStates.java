/*
 * Immutable animation state: pose flags, mob phase ticks, an imported clip reference, a texture
 * frame and one command-driven playback. The compact constructor normalizes every value. The other
 * constructors, fromNbt and each with method all route through it, so every instance keeps the
 * same invariants. Non-finite or negative numbers become zero and fractions stay within 0 to 1.
 * The imported clip is either fully set or fully cleared, and so is the playback. toNbt writes
 * only the active groups, and fromNbt supplies defaults equal to the values that toNbt leaves out.
 */
package com.ralrilio.data;

import java.util.Locale;

import net.minecraft.class_2487;

public record AnimationStates(
    boolean sneaking,
    boolean sitting,
    boolean breathing,
    float mobPhaseTicks,
    String importedAnimationModelId,
    String importedAnimationClipName,
    float importedAnimationFrameSeconds,
    int textureAnimationFrame,
    String commandPlaybackKind,
    String commandPlaybackEndMode,
    long commandPlaybackToken,
    int commandPlaybackDurationMillis,
    float commandPlaybackFromFraction,
    float commandPlaybackToFraction,
    float commandPlaybackMobStateStartTicks,
    float commandPlaybackMobStateFrameMaxTicks,
    float commandPlaybackImportedLengthSeconds
) {
    /**
     * Caps the trimmed model id and clip name. A longer value is cut to its first 1024 characters
     * rather than rejected.
     */
    private static final int MAX_IMPORTED_ANIMATION_ID_LENGTH = 1024;
    /**
     * An empty kind means no playback. Whenever the kind ends up empty, the constructor also
     * clears the other playback fields.
     */
    public static final String PLAYBACK_KIND_NONE = "";
    public static final String PLAYBACK_KIND_MOB_PHASE = "mob_phase";
    public static final String PLAYBACK_KIND_IMPORTED = "imported";
    /**
     * Used whenever playback is cleared, and for any blank or unrecognized end mode.
     */
    public static final String PLAYBACK_END_STAY = "stay";
    public static final String PLAYBACK_END_RESET = "reset";
    public static final String PLAYBACK_END_LOOP = "loop";

    /**
     * Breathing is on; every other flag is off, ticks are zero, and there is no imported clip and
     * no playback.
     */
    public static final AnimationStates DEFAULT = new AnimationStates(false, false, true, 0.0F, "", "", 0.0F);

    public AnimationStates {
        // NaN or infinite ticks become 0, and negative ticks are raised to 0, so -3.5 becomes 0.
        if (!Float.isFinite(mobPhaseTicks)) {
            mobPhaseTicks = 0.0F;
        }
        mobPhaseTicks = Math.max(0.0F, mobPhaseTicks);
        importedAnimationModelId = sanitizeImportedAnimationId(importedAnimationModelId);
        importedAnimationClipName = sanitizeImportedAnimationId(importedAnimationClipName);
        // Model id and clip name only count together. If either is empty after cleaning, both are
        // cleared along with the frame time, so ("model", "", 2.5) stores nothing.
        if (importedAnimationModelId.isEmpty() || importedAnimationClipName.isEmpty()) {
            importedAnimationModelId = "";
            importedAnimationClipName = "";
            importedAnimationFrameSeconds = 0.0F;
        } else if (!Float.isFinite(importedAnimationFrameSeconds)) {
            importedAnimationFrameSeconds = 0.0F;
        } else {
            importedAnimationFrameSeconds = Math.max(0.0F, importedAnimationFrameSeconds);
        }
        // Negative texture frames clamp to 0; there is no upper bound here.
        textureAnimationFrame = Math.max(0, textureAnimationFrame);
        commandPlaybackKind = sanitizePlaybackKind(commandPlaybackKind);
        commandPlaybackEndMode = sanitizePlaybackEndMode(commandPlaybackEndMode);
        commandPlaybackDurationMillis = Math.max(0, commandPlaybackDurationMillis);
        // Each end is clamped to 0..1 on its own, so 1.7 becomes 1 and -0.2 becomes 0. Nothing
        // requires from to be less than to.
        commandPlaybackFromFraction = sanitizeFraction(commandPlaybackFromFraction);
        commandPlaybackToFraction = sanitizeFraction(commandPlaybackToFraction);
        commandPlaybackMobStateStartTicks = sanitizeNonNegative(commandPlaybackMobStateStartTicks);
        commandPlaybackMobStateFrameMaxTicks = sanitizeNonNegative(commandPlaybackMobStateFrameMaxTicks);
        commandPlaybackImportedLengthSeconds = sanitizeNonNegative(commandPlaybackImportedLengthSeconds);
        // Playback needs a recognized kind and a non-zero token. Kind "walk" cleans to empty, and
        // kind "imported" with token 0 is dropped. In either case every playback field resets, so
        // any two cleared playbacks compare equal as record components.
        if (commandPlaybackKind.isEmpty() || commandPlaybackToken == 0L) {
            commandPlaybackKind = PLAYBACK_KIND_NONE;
            commandPlaybackEndMode = PLAYBACK_END_STAY;
            commandPlaybackToken = 0L;
            commandPlaybackDurationMillis = 0;
            commandPlaybackFromFraction = 0.0F;
            commandPlaybackToFraction = 0.0F;
            commandPlaybackMobStateStartTicks = 0.0F;
            commandPlaybackMobStateFrameMaxTicks = 0.0F;
            commandPlaybackImportedLengthSeconds = 0.0F;
        }
    }

    /**
     * Three-argument form: sitting is false, and there is no imported clip and no playback.
     */
    public AnimationStates(boolean sneaking, boolean breathing, float mobPhaseTicks) {
        this(sneaking, false, breathing, mobPhaseTicks, "", "", 0.0F);
    }

    public AnimationStates(boolean sneaking, boolean sitting, boolean breathing, float mobPhaseTicks) {
        this(sneaking, sitting, breathing, mobPhaseTicks, "", "", 0.0F);
    }

    /**
     * Seven-argument form, also used by DEFAULT: texture frame 0 and no playback.
     */
    public AnimationStates(
        boolean sneaking,
        boolean sitting,
        boolean breathing,
        float mobPhaseTicks,
        String importedAnimationModelId,
        String importedAnimationClipName,
        float importedAnimationFrameSeconds
    ) {
        this(
            sneaking,
            sitting,
            breathing,
            mobPhaseTicks,
            importedAnimationModelId,
            importedAnimationClipName,
            importedAnimationFrameSeconds,
            0,
            PLAYBACK_KIND_NONE,
            PLAYBACK_END_STAY,
            0L,
            0,
            0.0F,
            0.0F,
            0.0F,
            0.0F,
            0.0F
        );
    }

    /**
     * A null compound gives DEFAULT. Otherwise each key falls back to the default passed to
     * RalriLioNbtHelper. The result still passes through the compact constructor, so stored values
     * such as a negative duration or an unknown kind are normalized on load.
     */
    public static AnimationStates fromNbt(class_2487 compound) {
        if (compound == null) {
            return DEFAULT;
        }

        boolean sneaking = RalriLioNbtHelper.getBoolean(compound, "sneaking", DEFAULT.sneaking());
        boolean sitting = RalriLioNbtHelper.getBoolean(compound, "sitting", DEFAULT.sitting());
        boolean breathing = RalriLioNbtHelper.getBoolean(compound, "breathing", DEFAULT.breathing());
        float mobPhaseTicks = RalriLioNbtHelper.getFloat(compound, "mob_phase_ticks", DEFAULT.mobPhaseTicks());
        String importedAnimationModelId = RalriLioNbtHelper.getString(compound, "imported_animation_model_id", "");
        String importedAnimationClipName = RalriLioNbtHelper.getString(compound, "imported_animation_clip_name", "");
        float importedAnimationFrameSeconds = RalriLioNbtHelper.getFloat(compound, "imported_animation_frame_seconds", 0.0F);
        int textureAnimationFrame = RalriLioNbtHelper.getInt(compound, "texture_animation_frame", 0);
        String commandPlaybackKind = RalriLioNbtHelper.getString(compound, "command_playback_kind", PLAYBACK_KIND_NONE);
        String commandPlaybackEndMode = RalriLioNbtHelper.getString(compound, "command_playback_end_mode", PLAYBACK_END_STAY);
        long commandPlaybackToken = RalriLioNbtHelper.getLong(compound, "command_playback_token", 0L);
        int commandPlaybackDurationMillis = RalriLioNbtHelper.getInt(compound, "command_playback_duration_ms", 0);
        float commandPlaybackFromFraction = RalriLioNbtHelper.getFloat(compound, "command_playback_from", 0.0F);
        float commandPlaybackToFraction = RalriLioNbtHelper.getFloat(compound, "command_playback_to", 0.0F);
        float commandPlaybackMobStateStartTicks = RalriLioNbtHelper.getFloat(compound, "command_playback_mob_state_start_ticks", 0.0F);
        float commandPlaybackMobStateFrameMaxTicks = RalriLioNbtHelper.getFloat(compound, "command_playback_mob_state_frame_max_ticks", 0.0F);
        float commandPlaybackImportedLengthSeconds = RalriLioNbtHelper.getFloat(compound, "command_playback_imported_length_seconds", 0.0F);
        return new AnimationStates(
            sneaking,
            sitting,
            breathing,
            mobPhaseTicks,
            importedAnimationModelId,
            importedAnimationClipName,
            importedAnimationFrameSeconds,
            textureAnimationFrame,
            commandPlaybackKind,
            commandPlaybackEndMode,
            commandPlaybackToken,
            commandPlaybackDurationMillis,
            commandPlaybackFromFraction,
            commandPlaybackToFraction,
            commandPlaybackMobStateStartTicks,
            commandPlaybackMobStateFrameMaxTicks,
            commandPlaybackImportedLengthSeconds
        );
    }

    public class_2487 toNbt() {
        class_2487 compound = new class_2487();
        compound.method_10556("sneaking", sneaking);
        compound.method_10556("sitting", sitting);
        compound.method_10556("breathing", breathing);
        compound.method_10548("mob_phase_ticks", mobPhaseTicks);
        // A group is written only when it is active, which matches the constructor's invariants.
        // The keys left out are exactly those whose fromNbt defaults equal the cleared values.
        if (!importedAnimationModelId.isEmpty() && !importedAnimationClipName.isEmpty()) {
            compound.method_10582("imported_animation_model_id", importedAnimationModelId);
            compound.method_10582("imported_animation_clip_name", importedAnimationClipName);
            compound.method_10548("imported_animation_frame_seconds", importedAnimationFrameSeconds);
        }
        // Frame 0 is left out, and fromNbt's default for this key is also 0.
        if (textureAnimationFrame > 0) {
            compound.method_10569("texture_animation_frame", textureAnimationFrame);
        }
        // Same test as hasCommandPlayback. After construction, a non-empty kind already implies a
        // non-zero token.
        if (!commandPlaybackKind.isEmpty() && commandPlaybackToken != 0L) {
            compound.method_10582("command_playback_kind", commandPlaybackKind);
            compound.method_10582("command_playback_end_mode", commandPlaybackEndMode);
            compound.method_10544("command_playback_token", commandPlaybackToken);
            compound.method_10569("command_playback_duration_ms", commandPlaybackDurationMillis);
            compound.method_10548("command_playback_from", commandPlaybackFromFraction);
            compound.method_10548("command_playback_to", commandPlaybackToFraction);
            compound.method_10548("command_playback_mob_state_start_ticks", commandPlaybackMobStateStartTicks);
            compound.method_10548("command_playback_mob_state_frame_max_ticks", commandPlaybackMobStateFrameMaxTicks);
            compound.method_10548("command_playback_imported_length_seconds", commandPlaybackImportedLengthSeconds);
        }
        return compound;
    }

    /**
     * Each with method rebuilds through the compact constructor, so the new value is normalized
     * like any other. The remaining values are already normalized and pass through unchanged.
     */
    public AnimationStates withSneaking(boolean sneaking) {
        return new AnimationStates(
            sneaking,
            sitting,
            breathing,
            mobPhaseTicks,
            importedAnimationModelId,
            importedAnimationClipName,
            importedAnimationFrameSeconds,
            textureAnimationFrame,
            commandPlaybackKind,
            commandPlaybackEndMode,
            commandPlaybackToken,
            commandPlaybackDurationMillis,
            commandPlaybackFromFraction,
            commandPlaybackToFraction,
            commandPlaybackMobStateStartTicks,
            commandPlaybackMobStateFrameMaxTicks,
            commandPlaybackImportedLengthSeconds
        );
    }

    public AnimationStates withSitting(boolean sitting) {
        return new AnimationStates(
            sneaking,
            sitting,
            breathing,
            mobPhaseTicks,
            importedAnimationModelId,
            importedAnimationClipName,
            importedAnimationFrameSeconds,
            textureAnimationFrame,
            commandPlaybackKind,
            commandPlaybackEndMode,
            commandPlaybackToken,
            commandPlaybackDurationMillis,
            commandPlaybackFromFraction,
            commandPlaybackToFraction,
            commandPlaybackMobStateStartTicks,
            commandPlaybackMobStateFrameMaxTicks,
            commandPlaybackImportedLengthSeconds
        );
    }

    public AnimationStates withBreathing(boolean breathing) {
        return new AnimationStates(
            sneaking,
            sitting,
            breathing,
            mobPhaseTicks,
            importedAnimationModelId,
            importedAnimationClipName,
            importedAnimationFrameSeconds,
            textureAnimationFrame,
            commandPlaybackKind,
            commandPlaybackEndMode,
            commandPlaybackToken,
            commandPlaybackDurationMillis,
            commandPlaybackFromFraction,
            commandPlaybackToFraction,
            commandPlaybackMobStateStartTicks,
            commandPlaybackMobStateFrameMaxTicks,
            commandPlaybackImportedLengthSeconds
        );
    }

    /**
     * Negative or non-finite ticks become 0; for example, withMobPhaseTicks(-2) stores 0.
     */
    public AnimationStates withMobPhaseTicks(float mobPhaseTicks) {
        return new AnimationStates(
            sneaking,
            sitting,
            breathing,
            mobPhaseTicks,
            importedAnimationModelId,
            importedAnimationClipName,
            importedAnimationFrameSeconds,
            textureAnimationFrame,
            commandPlaybackKind,
            commandPlaybackEndMode,
            commandPlaybackToken,
            commandPlaybackDurationMillis,
            commandPlaybackFromFraction,
            commandPlaybackToFraction,
            commandPlaybackMobStateStartTicks,
            commandPlaybackMobStateFrameMaxTicks,
            commandPlaybackImportedLengthSeconds
        );
    }

    /**
     * A blank model id or clip name clears all three imported fields, which is what
     * clearImportedAnimation relies on.
     */
    public AnimationStates withImportedAnimation(String modelId, String clipName, float frameSeconds) {
        return new AnimationStates(
            sneaking,
            sitting,
            breathing,
            mobPhaseTicks,
            modelId,
            clipName,
            frameSeconds,
            textureAnimationFrame,
            commandPlaybackKind,
            commandPlaybackEndMode,
            commandPlaybackToken,
            commandPlaybackDurationMillis,
            commandPlaybackFromFraction,
            commandPlaybackToFraction,
            commandPlaybackMobStateStartTicks,
            commandPlaybackMobStateFrameMaxTicks,
            commandPlaybackImportedLengthSeconds
        );
    }

    public AnimationStates clearImportedAnimation() {
        return withImportedAnimation("", "", 0.0F);
    }

    public AnimationStates withTextureAnimationFrame(int frame) {
        return new AnimationStates(
            sneaking,
            sitting,
            breathing,
            mobPhaseTicks,
            importedAnimationModelId,
            importedAnimationClipName,
            importedAnimationFrameSeconds,
            frame,
            commandPlaybackKind,
            commandPlaybackEndMode,
            commandPlaybackToken,
            commandPlaybackDurationMillis,
            commandPlaybackFromFraction,
            commandPlaybackToFraction,
            commandPlaybackMobStateStartTicks,
            commandPlaybackMobStateFrameMaxTicks,
            commandPlaybackImportedLengthSeconds
        );
    }

    /**
     * Replaces the whole playback at once. A token of 0 or an unrecognized kind discards every
     * argument, which is how clearCommandPlayback works.
     */
    public AnimationStates withCommandPlayback(
        String kind,
        String endMode,
        long token,
        int durationMillis,
        float fromFraction,
        float toFraction,
        float mobStateStartTicks,
        float mobStateFrameMaxTicks,
        float importedLengthSeconds
    ) {
        return new AnimationStates(
            sneaking,
            sitting,
            breathing,
            mobPhaseTicks,
            importedAnimationModelId,
            importedAnimationClipName,
            importedAnimationFrameSeconds,
            textureAnimationFrame,
            kind,
            endMode,
            token,
            durationMillis,
            fromFraction,
            toFraction,
            mobStateStartTicks,
            mobStateFrameMaxTicks,
            importedLengthSeconds
        );
    }

    public AnimationStates clearCommandPlayback() {
        return withCommandPlayback(PLAYBACK_KIND_NONE, PLAYBACK_END_STAY, 0L, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    public boolean hasCommandPlayback() {
        return !commandPlaybackKind.isEmpty() && commandPlaybackToken != 0L;
    }

    /**
     * Null and whitespace-only values become empty. A 1500-character id keeps its first 1024
     * characters after trimming.
     */
    private static String sanitizeImportedAnimationId(String value) {
        if (value == null) {
            return "";
        }

        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (trimmed.length() > MAX_IMPORTED_ANIMATION_ID_LENGTH) {
            return trimmed.substring(0, MAX_IMPORTED_ANIMATION_ID_LENGTH);
        }
        return trimmed;
    }

    private static String sanitizePlaybackKind(String value) {
        if (value == null || value.isBlank()) {
            return PLAYBACK_KIND_NONE;
        }
        // Matching ignores case after trimming, so " Mob_Phase " becomes "mob_phase". Any other
        // kind becomes empty, which makes the constructor turn playback off.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case PLAYBACK_KIND_MOB_PHASE, PLAYBACK_KIND_IMPORTED -> normalized;
            default -> PLAYBACK_KIND_NONE;
        };
    }

    private static String sanitizePlaybackEndMode(String value) {
        if (value == null || value.isBlank()) {
            return PLAYBACK_END_STAY;
        }
        // Normalized the same way as kinds, but an unknown mode falls back to stay instead of
        // disabling playback.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case PLAYBACK_END_STAY, PLAYBACK_END_RESET, PLAYBACK_END_LOOP -> normalized;
            default -> PLAYBACK_END_STAY;
        };
    }

    /**
     * NaN and infinities become 0 instead of clamping to an end, so positive infinity gives 0, not
     * 1.
     */
    private static float sanitizeFraction(float value) {
        if (!Float.isFinite(value)) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Handles non-finite values the same way as sanitizeFraction, but applies only a lower bound.
     */
    private static float sanitizeNonNegative(float value) {
        if (!Float.isFinite(value)) {
            return 0.0F;
        }
        return Math.max(0.0F, value);
    }
}
