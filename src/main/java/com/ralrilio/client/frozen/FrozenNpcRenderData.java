/*
 * Holds an immutable snapshot of what is needed to draw a frozen NPC: preview block settings, skin
 * and armor texture ids, root pose and scale, animation phases, tints, glint flags, hidden parts,
 * held stacks and per-part transforms. The compact constructor normalizes most inputs, so readers
 * of the record do not need to check them for null or non-finite values. Texture ids and booleans
 * are left as given. EMPTY and preview() build instances from neutral defaults, and hasAnyArmor
 * inspects only the four armor texture ids.
 */
package com.ralrilio.client.frozen;

import com.ralrilio.data.TransformF;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

public record FrozenNpcRenderData(
        boolean chunkMeshable,
        boolean deactivated,
        boolean previewEnabled,
        class_2680 previewBlockState,
        int previewHeight,
        boolean slim,
        UUID npcId,
        class_2960 skinId,
        class_2960 helmetTextureId,
        class_2960 chestplateTextureId,
        class_2960 leggingsTextureId,
        class_2960 bootsTextureId,
        float yawDegrees,
        float offsetX,
        float offsetY,
        float offsetZ,
        float rootPitchDegrees,
        float rootRollDegrees,
        float rootScaleX,
        float rootScaleY,
        float rootScaleZ,
        boolean sneaking,
        boolean breathing,
        float animationPhaseTicks,
        float locomotionPhase,
        float locomotionAmplitude,
        float bodyAlpha,
        int bodyTint,
        int helmetTint,
        int chestplateTint,
        int leggingsTint,
        int bootsTint,
        int mainhandTint,
        int offhandTint,
        boolean helmetGlint,
        boolean chestplateGlint,
        boolean leggingsGlint,
        boolean bootsGlint,
        Set<String> hiddenParts,
        boolean rightHandHasItem,
        boolean leftHandHasItem,
        class_1799 rightHandStack,
        class_1799 leftHandStack,
        int rightHandStateIndex,
        int leftHandStateIndex,
        TransformF rightHandTransform,
        TransformF leftHandTransform,
        TransformF headTransform,
        TransformF bodyTransform,
        TransformF armLTransform,
        TransformF armRTransform,
        TransformF legLTransform,
        TransformF legRTransform
) {
    public FrozenNpcRenderData {
        // A null state, or one for which method_26215 reports true, falls back to the default
        // state of class_2246.field_10340, so a preview always has a block state to draw.
        previewBlockState = previewBlockState != null && !previewBlockState.method_26215() ? previewBlockState : class_2246.field_10340.method_9564();
        // Clamps the height to the range 1..16. For example, 0 becomes 1 and 40 becomes 16.
        previewHeight = Math.max(1, Math.min(16, previewHeight));
        // A NaN or infinite scale falls back to 1, the identity scale, rather than 0, which would
        // collapse the model to nothing.
        rootScaleX = finiteOr(rootScaleX, 1.0f);
        rootScaleY = finiteOr(rootScaleY, 1.0f);
        rootScaleZ = finiteOr(rootScaleZ, 1.0f);
        // Non-finite angles, offsets and phases fall back to 0, which means no rotation, no shift
        // and the phase start.
        yawDegrees = finiteOr(yawDegrees, 0.0f);
        offsetX = finiteOr(offsetX, 0.0f);
        offsetY = finiteOr(offsetY, 0.0f);
        offsetZ = finiteOr(offsetZ, 0.0f);
        rootPitchDegrees = finiteOr(rootPitchDegrees, 0.0f);
        rootRollDegrees = finiteOr(rootRollDegrees, 0.0f);
        animationPhaseTicks = finiteOr(animationPhaseTicks, 0.0f);
        locomotionPhase = finiteOr(locomotionPhase, 0.0f);
        // Negative amplitudes are clamped to 0. For example, -0.5 becomes 0, and NaN first becomes
        // 0 through finiteOr.
        locomotionAmplitude = Math.max(0.0f, finiteOr(locomotionAmplitude, 0.0f));
        // NaN falls back to fully opaque 1 before clamping to 0..1. For example, 1.7 becomes 1 and
        // -0.2 becomes 0.
        bodyAlpha = Math.max(0.0f, Math.min(1.0f, finiteOr(bodyAlpha, 1.0f)));
        // A null id is replaced by a name-based UUID built from a fixed string. This is the same
        // id EMPTY uses, so every instance created without an id shares one id.
        npcId = npcId != null ? npcId : UUID.nameUUIDFromBytes("ralrilio:empty".getBytes(StandardCharsets.UTF_8));
        bodyTint = sanitizeTint(bodyTint);
        helmetTint = sanitizeTint(helmetTint);
        chestplateTint = sanitizeTint(chestplateTint);
        leggingsTint = sanitizeTint(leggingsTint);
        bootsTint = sanitizeTint(bootsTint);
        mainhandTint = sanitizeTint(mainhandTint);
        offhandTint = sanitizeTint(offhandTint);
        // Set.copyOf yields an unmodifiable copy, so later edits to the caller's set do not reach
        // the record. It throws NullPointerException if the set holds a null element.
        hiddenParts = hiddenParts == null || hiddenParts.isEmpty() ? Set.of() : Set.copyOf(hiddenParts);
        // Null or empty stacks collapse to class_1799.field_8037. Any other stack is stored as the
        // result of its method_7972.
        rightHandStack = snapshotStack(rightHandStack);
        leftHandStack = snapshotStack(leftHandStack);
        // Negative state indices are clamped to 0. For example, -3 becomes 0.
        rightHandStateIndex = Math.max(0, rightHandStateIndex);
        leftHandStateIndex = Math.max(0, leftHandStateIndex);
        // Null transforms become TransformF.DEFAULT, so each of the eight transform accessors
        // returns a non-null value.
        rightHandTransform = rightHandTransform != null ? rightHandTransform : TransformF.DEFAULT;
        leftHandTransform = leftHandTransform != null ? leftHandTransform : TransformF.DEFAULT;
        headTransform = headTransform != null ? headTransform : TransformF.DEFAULT;
        bodyTransform = bodyTransform != null ? bodyTransform : TransformF.DEFAULT;
        armLTransform = armLTransform != null ? armLTransform : TransformF.DEFAULT;
        armRTransform = armRTransform != null ? armRTransform : TransformF.DEFAULT;
        legLTransform = legLTransform != null ? legLTransform : TransformF.DEFAULT;
        legRTransform = legRTransform != null ? legRTransform : TransformF.DEFAULT;
    }

    // Neutral instance: not meshable, preview off, height 2, no skin or armor, identity root
    // scale, opaque body, -1 for all seven tints, no hidden parts and empty hands.
    public static final FrozenNpcRenderData EMPTY = new FrozenNpcRenderData(
            false,
            false,
            false,
            class_2246.field_10340.method_9564(),
            2,
            false,
            UUID.nameUUIDFromBytes("ralrilio:empty".getBytes(StandardCharsets.UTF_8)),
            null,
            null,
            null,
            null,
            null,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            1.0f,
            1.0f,
            1.0f,
            false,
            false,
            0.0f,
            0.0f,
            0.0f,
            1.0f,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            false,
            false,
            false,
            false,
            Set.of(),
            false,
            false,
            class_1799.field_8037,
            class_1799.field_8037,
            0,
            0,
            TransformF.DEFAULT,
            TransformF.DEFAULT,
            TransformF.DEFAULT,
            TransformF.DEFAULT,
            TransformF.DEFAULT,
            TransformF.DEFAULT,
            TransformF.DEFAULT,
            TransformF.DEFAULT
    );

    // Builds a preview-only instance with the same defaults as EMPTY, except that previewEnabled
    // is true and the caller's id, deactivated flag, block state and height are used. Those values
    // still pass through the compact constructor, so a height of 20 is stored as 16.
    public static FrozenNpcRenderData preview(
            UUID npcId,
            boolean deactivated,
            class_2680 blockState,
            int height
    ) {
        return new FrozenNpcRenderData(
                false,
                deactivated,
                true,
                blockState,
                height,
                false,
                npcId,
                null,
                null,
                null,
                null,
                null,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                1.0f,
                1.0f,
                1.0f,
                false,
                false,
                0.0f,
                0.0f,
                0.0f,
                1.0f,
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                false,
                false,
                false,
                false,
                Set.of(),
                false,
                false,
                class_1799.field_8037,
                class_1799.field_8037,
                0,
                0,
                TransformF.DEFAULT,
                TransformF.DEFAULT,
                TransformF.DEFAULT,
                TransformF.DEFAULT,
                TransformF.DEFAULT,
                TransformF.DEFAULT,
                TransformF.DEFAULT,
                TransformF.DEFAULT
        );
    }

    // Only the four armor texture ids decide the result. Tints and glint flags are ignored, so an
    // instance with glints but no armor texture returns false.
    public boolean hasAnyArmor() {
        return helmetTextureId != null
                || chestplateTextureId != null
                || leggingsTextureId != null
                || bootsTextureId != null;
    }

    private static float finiteOr(float value, float fallback) {
        // Float.isFinite rejects NaN and both infinities.
        return Float.isFinite(value) ? value : fallback;
    }

    private static class_1799 snapshotStack(class_1799 stack) {
        return stack != null && !stack.method_7960() ? stack.method_7972() : class_1799.field_8037;
    }

    private static int sanitizeTint(int tint) {
        return tint;
    }
}
