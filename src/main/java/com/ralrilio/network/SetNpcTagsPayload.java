/*
 * Sends a list of NPC UUIDs and a list of tag strings in one payload. The codec encodes the UUID
 * list and then the string list, each decoded into a new ArrayList, and rebuilds the record
 * through its canonical constructor. Wire order therefore follows the record's component order.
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

/**
 * Set/replace the tags on the targeted NPC(s).
 */
public record SetNpcTagsPayload(List<UUID> targetNpcIds, List<String> tags) implements class_8710 {

    /**
     * Payload identifier for channel registration.
     */
    public static final class_8710.class_9154<SetNpcTagsPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_NPC_TAGS_PACKET);

    /**
     * Binary codec for payload serialization.
     */
    public static final class_9139<class_9129, SetNpcTagsPayload> CODEC = class_9139.method_56435(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453), SetNpcTagsPayload::targetNpcIds,
            class_9135.method_56376(ArrayList::new, class_9135.field_48554), SetNpcTagsPayload::tags,
            SetNpcTagsPayload::new
    );

    /**
     * Returns the payload ID.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // All instances share this static ID, so the receiver picks the handler by type alone.
        return ID;
    }
}
