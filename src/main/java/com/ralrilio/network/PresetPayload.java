/*
 * Sends an integer entity id with a payload string; the codec writes entityId then payload and
 * rebuilds the record through the canonical constructor in that order.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record PresetPayload(int entityId, String payload) implements class_8710 {

    public static final class_8710.class_9154<PresetPayload> ID = new class_8710.class_9154<>(RalriLioMod.PRESET_PAYLOAD_PACKET);

    public static final class_9139<class_9129, PresetPayload> CODEC = class_9139.method_56435(class_9135.field_48550, PresetPayload::entityId, class_9135.field_48554, PresetPayload::payload, PresetPayload::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
