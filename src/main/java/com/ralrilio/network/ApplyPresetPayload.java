/*
 * Pairs an int entity id with a string payload, encoded by a two-field codec with the entity id
 * first.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record ApplyPresetPayload(int entityId, String payload) implements class_8710 {
    public static final class_8710.class_9154<ApplyPresetPayload> ID = new class_8710.class_9154<>(RalriLioMod.APPLY_PRESET_PACKET);

    /**
     * No normalization is applied, so the payload string is passed through exactly as decoded.
     */
    public static final class_9139<class_9129, ApplyPresetPayload> CODEC = class_9139.method_56435(
            class_9135.field_48550,
            ApplyPresetPayload::entityId,
            class_9135.field_48554,
            ApplyPresetPayload::payload,
            ApplyPresetPayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
