/*
 * Sends a rotation for one part id to a list of target NPC UUIDs, with flags for resetting the
 * part and for treating the rotation as a delta; the codec is built entirely from stock stream
 * codecs, with no normalization of nulls.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record ApplyPosePayload(
        List<UUID> targetNpcIds,
        String partId,
        float rotX,
        float rotY,
        float rotZ,
        boolean resetPart,
        boolean isDelta
) implements class_8710 {
    public static final class_8710.class_9154<ApplyPosePayload> ID =
            new class_8710.class_9154<>(RalriLioMod.APPLY_POSE_PACKET);

    /**
     * Wire order follows the codec and getter pairs: target list, part id, rotX, rotY, rotZ,
     * resetPart, isDelta; ApplyPosePayload::new receives the values in that order, so reordering
     * components or pairs must be done in both places.
     */
    public static final class_9139<class_9129, ApplyPosePayload> CODEC =
            class_9139.method_64265(
                    class_9135.method_56376(ArrayList::new, class_4844.field_48453),
                    ApplyPosePayload::targetNpcIds,
                    class_9135.field_48554,
                    ApplyPosePayload::partId,
                    class_9135.field_48552,
                    ApplyPosePayload::rotX,
                    class_9135.field_48552,
                    ApplyPosePayload::rotY,
                    class_9135.field_48552,
                    ApplyPosePayload::rotZ,
                    class_9135.field_48547,
                    ApplyPosePayload::resetPart,
                    class_9135.field_48547,
                    ApplyPosePayload::isDelta,
                    ApplyPosePayload::new
            );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
