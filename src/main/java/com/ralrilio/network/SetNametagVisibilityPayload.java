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
 * Show or hide the nametag on the targeted NPCs.
 */
public record SetNametagVisibilityPayload(List<UUID> targetNpcIds, boolean visible) implements class_8710 {

    /**
     * Payload identifier for channel registration.
     */
    public static final class_8710.class_9154<SetNametagVisibilityPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_NAMETAG_VISIBILITY_PACKET);

    /**
     * Binary codec for payload serialization.
     */
    public static final class_9139<class_9129, SetNametagVisibilityPayload> CODEC = class_9139.method_56435(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453), SetNametagVisibilityPayload::targetNpcIds,
            class_9135.field_48547, SetNametagVisibilityPayload::visible,
            SetNametagVisibilityPayload::new
    );

    /**
     * Returns the payload ID.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
