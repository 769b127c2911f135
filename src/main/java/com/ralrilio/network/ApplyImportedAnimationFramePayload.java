/*
 * Carries one imported animation frame for a set of target NPC UUIDs: per-bone transforms, model
 * id, clip name, frame time, optional class_2338 positions and a drag-end flag. The compact
 * constructor normalizes every input, write encodes the fields in a fixed order, and read decodes
 * them in that same order. read bounds counts and string lengths, then passes the result back
 * through the constructor, so received payloads are normalized too.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;
import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformF;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApplyImportedAnimationFramePayload(
        List<UUID> targetNpcIds,
        Map<String, TransformF> boneTransforms,
        String animationModelId,
        String animationClipName,
        float animationFrameSeconds,
        List<class_2338> targetFrozenBlocks,
        boolean dragEnd
)
        implements class_8710 {
    /**
     * read rejects any payload claiming more bone transforms than this before reading any of them.
     */
    private static final int MAX_BONE_TRANSFORMS = 4096;
    /**
     * Cap on model id and clip name length, used for truncation in sanitizeAnimationId and as the
     * string read limit.
     */
    private static final int MAX_ANIMATION_ID_LENGTH = 1024;

    public static final class_8710.class_9154<ApplyImportedAnimationFramePayload> ID =
            new class_8710.class_9154(RalriLioMod.APPLY_IMPORTED_ANIMATION_FRAME_PACKET);

    public static final class_9139<class_9129, ApplyImportedAnimationFramePayload> CODEC =
            class_9139.method_56438(ApplyImportedAnimationFramePayload::write, ApplyImportedAnimationFramePayload::read);

    /**
     * Convenience constructor for frames without frozen blocks; targetFrozenBlocks becomes an
     * empty list.
     */
    public ApplyImportedAnimationFramePayload(
            List<UUID> targetNpcIds,
            Map<String, TransformF> boneTransforms,
            String animationModelId,
            String animationClipName,
            float animationFrameSeconds,
            boolean dragEnd
    ) {
        this(targetNpcIds, boneTransforms, animationModelId, animationClipName, animationFrameSeconds, List.of(), dragEnd);
    }

    /**
     * Runs for every construction, including the one in read, so each payload holds non-null
     * collections, ids of at most 1024 trimmed characters and a finite frame time of zero or more.
     */
    public ApplyImportedAnimationFramePayload {
        // A null list or map becomes empty; otherwise List.copyOf and Map.copyOf make unmodifiable
        // copies, which throw NullPointerException on null elements, keys or values, so callers
        // must not pass those.
        targetNpcIds = targetNpcIds != null ? List.copyOf(targetNpcIds) : List.of();
        boneTransforms = boneTransforms != null ? Map.copyOf(boneTransforms) : Map.of();
        animationModelId = sanitizeAnimationId(animationModelId);
        animationClipName = sanitizeAnimationId(animationClipName);
        animationFrameSeconds = sanitizeFrameSeconds(animationFrameSeconds);
        // Unlike the other collections, null positions are dropped rather than rejected, and each
        // remaining one is mapped through class_2338::method_10062.
        targetFrozenBlocks = targetFrozenBlocks != null
                ? targetFrozenBlocks.stream()
                .filter(Objects::nonNull)
                .map(class_2338::method_10062)
                .toList()
                : List.of();
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Field order here must match read exactly: target count and UUIDs, bone count and entries,
     * model id, clip name, frame time, block count and positions, then the drag-end flag.
     */
    private static void write(ApplyImportedAnimationFramePayload payload, class_9129 buf) {
        List<UUID> ids = payload.targetNpcIds();
        buf.method_10804(ids != null ? ids.size() : 0);
        if (ids != null) {
            for (UUID id : ids) {
                class_4844.field_48453.encode(buf, id);
            }
        }

        Map<String, TransformF> transforms = payload.boneTransforms();
        buf.method_10804(transforms != null ? transforms.size() : 0);
        if (transforms != null) {
            for (Map.Entry<String, TransformF> entry : transforms.entrySet()) {
                // Each bone entry is its id followed by nine floats: position, rotation and scale,
                // three each.
                buf.method_10814(entry.getKey() != null ? entry.getKey() : "");
                writeTransform(buf, entry.getValue() != null ? entry.getValue() : TransformF.DEFAULT);
            }
        }

        buf.method_10814(sanitizeAnimationId(payload.animationModelId()));
        buf.method_10814(sanitizeAnimationId(payload.animationClipName()));
        buf.method_52941(sanitizeFrameSeconds(payload.animationFrameSeconds()));

        List<class_2338> frozenBlocks = payload.targetFrozenBlocks();
        buf.method_10804(frozenBlocks != null ? frozenBlocks.size() : 0);
        if (frozenBlocks != null) {
            for (class_2338 pos : frozenBlocks) {
                buf.method_10807(pos);
            }
        }

        buf.method_52964(payload.dragEnd());
    }

    /**
     * Reads fields in write's order and rebuilds the payload through the canonical constructor,
     * which sanitizes them again.
     */
    private static ApplyImportedAnimationFramePayload read(class_9129 buf) {
        int targetCount = buf.method_10816();
        // Initial capacity is capped by the remaining bytes at 16 per UUID, so a claimed count of
        // 1,000,000 with 64 readable bytes reserves room for 4; the loop still attempts the full
        // count.
        List<UUID> ids = new ArrayList<>(Math.max(0, Math.min(targetCount, buf.readableBytes() / (2 * Long.BYTES))));
        for (int i = 0; i < targetCount; i++) {
            ids.add(class_4844.field_48453.decode(buf));
        }

        int transformCount = buf.method_10816();
        // The count is checked before any entry is read, so 4096 entries are accepted and 4097
        // throw IllegalArgumentException.
        if (transformCount > MAX_BONE_TRANSFORMS) {
            throw new IllegalArgumentException("Too many imported animation bone transforms: " + transformCount);
        }
        // Entries keep read order here; a repeated bone id overwrites the earlier entry, so the
        // last one wins.
        Map<String, TransformF> transforms = new LinkedHashMap<>();
        for (int i = 0; i < transformCount; i++) {
            String boneId = buf.method_19772();
            transforms.put(boneId, readTransform(buf));
        }

        // Each id is read with a length limit of MAX_ANIMATION_ID_LENGTH and then trimmed; a
        // non-finite or negative frame time becomes 0.
        String animationModelId = sanitizeAnimationId(buf.method_10800(MAX_ANIMATION_ID_LENGTH));
        String animationClipName = sanitizeAnimationId(buf.method_10800(MAX_ANIMATION_ID_LENGTH));
        float animationFrameSeconds = sanitizeFrameSeconds(buf.readFloat());

        // Older senders omit the frozen block list; only the trailing boolean remains then.
        List<class_2338> frozenBlocks = List.of();
        // write always emits the block list, even when empty, so more than one remaining byte
        // means a block count precedes the flag.
        if (buf.readableBytes() > 1) {
            int frozenBlockCount = buf.method_10816();
            // Capacity uses 8 bytes per position as the bound, e.g. a count of 50 with 24 readable
            // bytes reserves 3 slots.
            frozenBlocks = new ArrayList<>(Math.max(0, Math.min(frozenBlockCount, buf.readableBytes() / Long.BYTES)));
            for (int i = 0; i < frozenBlockCount; i++) {
                frozenBlocks.add(buf.method_10811());
            }
        }

        // Read last in both layouts, so the flag stays aligned whether or not the block list was
        // present.
        boolean dragEnd = buf.readBoolean();

        return new ApplyImportedAnimationFramePayload(
                ids,
                transforms,
                animationModelId,
                animationClipName,
                animationFrameSeconds,
                frozenBlocks,
                dragEnd
        );
    }

    private static void writeTransform(class_9129 buf, TransformF transform) {
        writeFloat3(buf, transform.pos());
        writeFloat3(buf, transform.rot());
        writeFloat3(buf, transform.scale());
    }

    /**
     * Java evaluates arguments left to right, so the three Float3 values are read as position,
     * rotation, scale, matching writeTransform.
     */
    private static TransformF readTransform(class_9129 buf) {
        return new TransformF(readFloat3(buf), readFloat3(buf), readFloat3(buf));
    }

    /**
     * A null vector is written as Float3.ZERO so each vector always takes exactly three floats.
     */
    private static void writeFloat3(class_9129 buf, Float3 value) {
        Float3 safe = value != null ? value : Float3.ZERO;
        buf.method_52941(safe.x());
        buf.method_52941(safe.y());
        buf.method_52941(safe.z());
    }

    private static Float3 readFloat3(class_9129 buf) {
        return new Float3(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    /**
     * Null, empty or whitespace-only input yields an empty string; otherwise the trimmed value is
     * cut to its first 1024 characters, e.g. "  walk " becomes "walk".
     */
    private static String sanitizeAnimationId(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (trimmed.length() > MAX_ANIMATION_ID_LENGTH) {
            return trimmed.substring(0, MAX_ANIMATION_ID_LENGTH);
        }
        return trimmed;
    }

    /**
     * NaN and infinities map to 0 and negatives clamp to 0: -0.5 gives 0.0 and 2.25 stays 2.25.
     */
    private static float sanitizeFrameSeconds(float value) {
        return Float.isFinite(value) ? Math.max(0.0f, value) : 0.0f;
    }
}
