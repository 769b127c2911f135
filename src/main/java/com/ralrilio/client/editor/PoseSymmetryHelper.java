/*
 * Maps a bone id to its left/right counterpart by swapping side tokens, and builds mirrored
 * transforms by negating position and rotation components. resolveMirroredId tries a fixed token
 * table in order and falls back to a case-aware left/right suffix. collectMirrorPairs uses it to
 * keep only the ids whose counterpart is also present. All methods are static and hold no state.
 */
package com.ralrilio.client.editor;

import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformF;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Resolves mirrored bone names and reflects transforms. */
public final class PoseSymmetryHelper {
    /**
     * Order matters: the first pair with either token present in the id wins, so earlier pairs
     * take precedence over shorter tokens further down that would also match. For example,
     * "arm_left" hits "_left" and becomes "arm_right".
     */
    private static final String[][] TOKEN_PAIRS = {
        {"mainhand", "offhand"},
        {"_left", "_right"},
        {"left_", "right_"},
        {"_l_", "_r_"},
        {"left", "right"},
        {"Left", "Right"},
        {"LEFT", "RIGHT"},
        {"arm_l", "arm_r"},
        {"leg_l", "leg_r"},
        {"elbow_l", "elbow_r"},
        {"knee_l", "knee_r"},
        {"ankle_l", "ankle_r"},
        {"hand_l", "hand_r"},
        {"foot_l", "foot_r"},
        {"shoulder_l", "shoulder_r"},
        {"hip_l", "hip_r"},
        {"wing_l", "wing_r"},
        {"_l", "_r"},
        {"_L", "_R"},
        {".l", ".r"},
        {".L", ".R"},
        {"-l", "-r"},
        {"-L", "-R"}
    };

    private PoseSymmetryHelper() {
    }

    public static String resolveMirroredId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // swapToken replaces every occurrence, so an id holding the token twice changes in both
        // places.
        for (String[] pair : TOKEN_PAIRS) {
            String swapped = swapToken(id, pair[0], pair[1]);
            if (swapped != null) {
                return swapped;
            }
        }

        // Reached only when no table token appears in the id. For example, "armleFt" ends in
        // "left" case-insensitively and becomes "armright".
        String lower = id.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith("left")) {
            return id.substring(0, id.length() - 4) + suffixForCase(id.substring(id.length() - 4), "right");
        }
        if (lower.endsWith("right")) {
            return id.substring(0, id.length() - 5) + suffixForCase(id.substring(id.length() - 5), "left");
        }
        return null;
    }

    /**
     * Returns both members of each pair whose counterpart exists in ids, in the input's iteration
     * order. Ids without a partner are dropped, and each pair is stored once because the result is
     * a set.
     */
    public static Set<String> collectMirrorPairs(Set<String> ids) {
        Set<String> pairs = new LinkedHashSet<>();
        if (ids == null || ids.isEmpty()) {
            return pairs;
        }
        for (String id : ids) {
            String mirrored = resolveMirroredId(id);
            if (mirrored != null && ids.contains(mirrored)) {
                pairs.add(id);
                pairs.add(mirrored);
            }
        }
        return pairs;
    }

    /**
     * A null transform gives TransformF.DEFAULT. With invert, position and rotation are negated on
     * all three axes; scale is always kept.
     */
    public static TransformF mirrorTransform(TransformF transform, boolean invert) {
        if (transform == null) {
            return TransformF.DEFAULT;
        }
        return new TransformF(
            mirrorSigned(transform.pos(), invert),
            mirrorSigned(transform.rot(), invert),
            transform.scale());
    }

    public static Float3 mirrorSigned(Float3 value, boolean invert) {
        if (value == null) {
            return Float3.ZERO;
        }
        if (!invert) {
            return value;
        }
        return new Float3(-value.x(), -value.y(), -value.z());
    }

    /**
     * Negates position x and rotation y and z, and keeps rotation x and scale. A null transform
     * gives TransformF.DEFAULT.
     */
    public static TransformF flipInPlace(TransformF transform) {
        if (transform == null) {
            return TransformF.DEFAULT;
        }
        Float3 pos = transform.pos();
        Float3 rot = transform.rot();
        return new TransformF(
            new Float3(-pos.x(), pos.y(), pos.z()),
            new Float3(rot.x(), -rot.y(), -rot.z()),
            transform.scale());
    }

    /**
     * The left token is checked first, so an id holding both tokens has only its left ones
     * replaced.
     */
    private static String swapToken(String value, String left, String right) {
        if (value.contains(left)) {
            return value.replace(left, right);
        }
        if (value.contains(right)) {
            return value.replace(right, left);
        }
        return null;
    }

    /**
     * All-upper input gives "RIGHT" or "LEFT", a capitalised input gives "Right" or "Left", and
     * anything else gets the lower-case replacement.
     */
    private static String suffixForCase(String existing, String replacement) {
        if (existing.equals(existing.toUpperCase(java.util.Locale.ROOT))) {
            return replacement.toUpperCase(java.util.Locale.ROOT);
        }
        if (Character.isUpperCase(existing.charAt(0))) {
            return Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
        }
        return replacement;
    }
}
