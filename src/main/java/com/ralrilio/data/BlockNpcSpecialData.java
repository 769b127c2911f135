/*
 * Holds display values for several kinds of block, such as a chest lid angle, a TNT fuse and a
 * texture frame, and reads and writes them as an NBT compound. The compact constructor runs the
 * sanitize helpers on the numeric fields, so every constructor call, every with* copy and fromNbt
 * yields values inside fixed ranges. toNbt writes only the fields that differ from DEFAULT, and
 * fromNbt fills any missing key from DEFAULT, so a round trip keeps values while default data
 * saves as an empty tag. Chest openness is stored as an angle, and the progress views convert it
 * through a 90-degree normal opening.
 */
package com.ralrilio.data;

import net.minecraft.class_2487;

public record BlockNpcSpecialData(float chestLidAngleDegrees, int tntFuseTicks, boolean tntIgnited,
                                  float shulkerOpenProgress, boolean beaconActive,
                                  float pistonExtensionProgress, int textureFrame) {
    /**
     * Older key that stores chest openness as a 0..1 progress. It is only read, never written, and
     * only when the angle key is absent.
     */
    public static final String CHEST_OPEN_PROGRESS_KEY = "chest_open_progress";
    public static final String CHEST_LID_ANGLE_DEGREES_KEY = "chest_lid_angle_degrees";
    public static final String TNT_FUSE_TICKS_KEY = "tnt_fuse_ticks";
    public static final String TNT_IGNITED_KEY = "tnt_ignited";
    public static final String SHULKER_OPEN_PROGRESS_KEY = "shulker_open_progress";
    public static final String BEACON_ACTIVE_KEY = "beacon_active";
    public static final String PISTON_EXTENSION_PROGRESS_KEY = "piston_extension_progress";
    public static final String TEXTURE_FRAME_KEY = "texture_frame";
    /**
     * Older name for the texture frame, read only when texture_frame is absent.
     */
    public static final String LEGACY_FIRE_FRAME_KEY = "fire_frame";

    /**
     * Angle that counts as fully open in the progress conversions, so progress 0.5 maps to 45
     * degrees and back.
     */
    public static final float NORMAL_CHEST_OPEN_DEGREES = 90.0f;
    /**
     * Lid angles are clamped to 0..360, so an angle can exceed the normal 90-degree opening while
     * the progress view stays at 1.
     */
    public static final float MAX_CHEST_LID_ANGLE_DEGREES = 360.0f;
    public static final int DEFAULT_TNT_FUSE_TICKS = 80;
    public static final int MAX_TNT_FUSE_TICKS = 80;
    public static final int MAX_TEXTURE_FRAME = 31;
    public static final BlockNpcSpecialData DEFAULT = new BlockNpcSpecialData(0.0f, DEFAULT_TNT_FUSE_TICKS, false, 0.0f, false, 0.0f, 0);

    /**
     * Sets only the lid angle; every other field takes the same value as DEFAULT.
     */
    public BlockNpcSpecialData(float chestLidAngleDegrees) {
        this(chestLidAngleDegrees, DEFAULT_TNT_FUSE_TICKS, false, 0.0f, false, 0.0f, 0);
    }

    public BlockNpcSpecialData {
        // Every numeric field passes through a sanitizer here, so no instance holds NaN, an
        // infinite value or an out-of-range number.
        chestLidAngleDegrees = sanitizeAngleDegrees(chestLidAngleDegrees);
        tntFuseTicks = sanitizeTntFuseTicks(tntFuseTicks);
        shulkerOpenProgress = sanitizeProgress(shulkerOpenProgress);
        pistonExtensionProgress = sanitizeProgress(pistonExtensionProgress);
        textureFrame = sanitizeTextureFrame(textureFrame);
    }

    public static BlockNpcSpecialData fromNbt(class_2487 tag) {
        if (tag == null || tag.method_33133()) {
            return DEFAULT;
        }
        float chestLidAngleDegrees = DEFAULT.chestLidAngleDegrees();
        // The angle key wins when both chest keys are present.
        if (tag.method_10545(CHEST_LID_ANGLE_DEGREES_KEY)) {
            chestLidAngleDegrees = RalriLioNbtHelper.getFloat(tag, CHEST_LID_ANGLE_DEGREES_KEY, DEFAULT.chestLidAngleDegrees());
        } else if (tag.method_10545(CHEST_OPEN_PROGRESS_KEY)) {
            float legacyProgress = RalriLioNbtHelper.getFloat(tag, CHEST_OPEN_PROGRESS_KEY, DEFAULT.chestOpenProgress());
            // Legacy progress is clamped before scaling: 0.5 becomes 45 degrees, while 1.7 clamps
            // to 1 and becomes 90 degrees.
            chestLidAngleDegrees = sanitizeProgress(legacyProgress) * NORMAL_CHEST_OPEN_DEGREES;
        }
        int tntFuseTicks = RalriLioNbtHelper.getInt(tag, TNT_FUSE_TICKS_KEY, DEFAULT.tntFuseTicks());
        boolean tntIgnited = RalriLioNbtHelper.getBoolean(tag, TNT_IGNITED_KEY, DEFAULT.tntIgnited());
        float shulkerOpenProgress = RalriLioNbtHelper.getFloat(tag, SHULKER_OPEN_PROGRESS_KEY, DEFAULT.shulkerOpenProgress());
        boolean beaconActive = RalriLioNbtHelper.getBoolean(tag, BEACON_ACTIVE_KEY, DEFAULT.beaconActive());
        float pistonExtensionProgress = RalriLioNbtHelper.getFloat(tag, PISTON_EXTENSION_PROGRESS_KEY, DEFAULT.pistonExtensionProgress());
        int textureFrame = tag.method_10545(TEXTURE_FRAME_KEY)
                ? RalriLioNbtHelper.getInt(tag, TEXTURE_FRAME_KEY, DEFAULT.textureFrame())
                : RalriLioNbtHelper.getInt(tag, LEGACY_FIRE_FRAME_KEY, DEFAULT.textureFrame());
        return new BlockNpcSpecialData(chestLidAngleDegrees, tntFuseTicks, tntIgnited, shulkerOpenProgress,
                beaconActive, pistonExtensionProgress, textureFrame);
    }

    public class_2487 toNbt() {
        class_2487 tag = new class_2487();
        // Each field is written only when it differs from DEFAULT, so DEFAULT itself produces an
        // empty tag, which BlockNpcData then leaves out.
        if (Float.compare(this.chestLidAngleDegrees, DEFAULT.chestLidAngleDegrees()) != 0) {
            tag.method_10548(CHEST_LID_ANGLE_DEGREES_KEY, this.chestLidAngleDegrees);
        }
        if (this.tntFuseTicks != DEFAULT.tntFuseTicks()) {
            tag.method_10569(TNT_FUSE_TICKS_KEY, this.tntFuseTicks);
        }
        if (this.tntIgnited != DEFAULT.tntIgnited()) {
            tag.method_10556(TNT_IGNITED_KEY, this.tntIgnited);
        }
        if (Float.compare(this.shulkerOpenProgress, DEFAULT.shulkerOpenProgress()) != 0) {
            tag.method_10548(SHULKER_OPEN_PROGRESS_KEY, this.shulkerOpenProgress);
        }
        if (this.beaconActive != DEFAULT.beaconActive()) {
            tag.method_10556(BEACON_ACTIVE_KEY, this.beaconActive);
        }
        if (Float.compare(this.pistonExtensionProgress, DEFAULT.pistonExtensionProgress()) != 0) {
            tag.method_10548(PISTON_EXTENSION_PROGRESS_KEY, this.pistonExtensionProgress);
        }
        if (this.textureFrame != DEFAULT.textureFrame()) {
            tag.method_10569(TEXTURE_FRAME_KEY, this.textureFrame);
        }
        return tag;
    }

    /**
     * Derived from the angle rather than stored: 45 degrees gives 0.5, and any angle from 90 to
     * 360 gives 1.
     */
    public float chestOpenProgress() {
        return sanitizeProgress(this.chestLidAngleDegrees / NORMAL_CHEST_OPEN_DEGREES);
    }

    /**
     * Progress is clamped to 0..1 before scaling, so this method cannot open the lid past 90
     * degrees; wider angles need withChestLidAngleDegrees.
     */
    public BlockNpcSpecialData withChestOpenProgress(float progress) {
        return withChestLidAngleDegrees(sanitizeProgress(progress) * NORMAL_CHEST_OPEN_DEGREES);
    }

    public BlockNpcSpecialData withChestLidAngleDegrees(float angleDegrees) {
        return new BlockNpcSpecialData(angleDegrees, this.tntFuseTicks, this.tntIgnited, this.shulkerOpenProgress,
                this.beaconActive, this.pistonExtensionProgress, this.textureFrame);
    }

    /**
     * Each with* method rebuilds the record through the canonical constructor, so the new value is
     * sanitized like any other; for example, withTntFuseTicks(200) stores 80.
     */
    public BlockNpcSpecialData withTntFuseTicks(int fuseTicks) {
        return new BlockNpcSpecialData(this.chestLidAngleDegrees, fuseTicks, this.tntIgnited, this.shulkerOpenProgress,
                this.beaconActive, this.pistonExtensionProgress, this.textureFrame);
    }

    public BlockNpcSpecialData withTntIgnited(boolean ignited) {
        return new BlockNpcSpecialData(this.chestLidAngleDegrees, this.tntFuseTicks, ignited, this.shulkerOpenProgress,
                this.beaconActive, this.pistonExtensionProgress, this.textureFrame);
    }

    public BlockNpcSpecialData withShulkerOpenProgress(float progress) {
        return new BlockNpcSpecialData(this.chestLidAngleDegrees, this.tntFuseTicks, this.tntIgnited,
                progress, this.beaconActive, this.pistonExtensionProgress, this.textureFrame);
    }

    public BlockNpcSpecialData withBeaconActive(boolean active) {
        return new BlockNpcSpecialData(this.chestLidAngleDegrees, this.tntFuseTicks, this.tntIgnited,
                this.shulkerOpenProgress, active, this.pistonExtensionProgress, this.textureFrame);
    }

    public BlockNpcSpecialData withPistonExtensionProgress(float progress) {
        return new BlockNpcSpecialData(this.chestLidAngleDegrees, this.tntFuseTicks, this.tntIgnited,
                this.shulkerOpenProgress, this.beaconActive, progress, this.textureFrame);
    }

    public BlockNpcSpecialData withTextureFrame(int frame) {
        return new BlockNpcSpecialData(this.chestLidAngleDegrees, this.tntFuseTicks, this.tntIgnited,
                this.shulkerOpenProgress, this.beaconActive, this.pistonExtensionProgress, frame);
    }

    /**
     * A non-finite input returns DEFAULT's chest progress. Finite input is clamped to 0..1.
     */
    public static float sanitizeProgress(float progress) {
        if (!Float.isFinite(progress)) {
            return DEFAULT.chestOpenProgress();
        }
        return Math.max(0.0f, Math.min(1.0f, progress));
    }

    /**
     * A non-finite angle falls back to DEFAULT's angle. Finite angles are clamped to 0..360, so
     * -15 gives 0 and 400 gives 360.
     */
    public static float sanitizeAngleDegrees(float angleDegrees) {
        if (!Float.isFinite(angleDegrees)) {
            return DEFAULT.chestLidAngleDegrees();
        }
        return Math.max(0.0f, Math.min(MAX_CHEST_LID_ANGLE_DEGREES, angleDegrees));
    }

    /**
     * Clamps to 0..80, so a fuse can never be longer than its default length.
     */
    public static int sanitizeTntFuseTicks(int fuseTicks) {
        return Math.max(0, Math.min(MAX_TNT_FUSE_TICKS, fuseTicks));
    }

    /**
     * Clamps frames to 0..31; for example, 40 becomes 31 and -2 becomes 0.
     */
    public static int sanitizeTextureFrame(int frame) {
        return Math.max(0, Math.min(MAX_TEXTURE_FRAME, frame));
    }

    /**
     * Inverts a cubic ease-out: with r = angle / 90, it returns the p for which 1 - (1 - p)^3 = r.
     * 45 degrees gives r = 0.5 and p of about 0.206, and 90 gives 1. Above 90, 1 - r is negative,
     * so the cube root is negative and p exceeds 1; 180 gives 2.
     */
    public static float angleDegreesToVanillaProgress(float angleDegrees) {
        float angleRatio = sanitizeAngleDegrees(angleDegrees) / NORMAL_CHEST_OPEN_DEGREES;
        return 1.0f - (float) Math.cbrt(1.0f - angleRatio);
    }
}
