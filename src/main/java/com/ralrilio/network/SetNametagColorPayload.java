/*
 * Sends a nametag colour change for a list of NPC UUIDs. A hasColor flag travels beside the int
 * colour. The codec writes the UUID list (decoded into a new ArrayList), then the boolean, then
 * the int, and decodes through the canonical constructor in that same order.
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
 * Set nametag colour on the targeted NPCs.
 */
public record SetNametagColorPayload(List<UUID> targetNpcIds, boolean hasColor, int color) implements class_8710 {

    /**
     * Payload identifier for channel registration.
     */
    public static final class_8710.class_9154<SetNametagColorPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_NAMETAG_COLOR_PACKET);

    /**
     * Binary codec for payload serialization.
     */
    public static final class_9139<class_9129, SetNametagColorPayload> CODEC = class_9139.method_56436(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453), SetNametagColorPayload::targetNpcIds,
            class_9135.field_48547, SetNametagColorPayload::hasColor,
            class_9135.field_49675, SetNametagColorPayload::color,
            SetNametagColorPayload::new
    );

    /**
     * Returns the payload ID.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Every instance returns the one static ID, so routing depends only on the payload type,
        // never on its field values.
        return ID;
    }
}
