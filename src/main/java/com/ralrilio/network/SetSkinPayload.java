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
 * Set the skin on the targeted NPCs, from either a player username or a skin file.
 */
public record SetSkinPayload(List<UUID> targetNpcIds, String source, String username, String file, String hash, String playerModel) implements class_8710 {

    /**
     * Payload identifier for channel registration.
     */
    public static final class_8710.class_9154<SetSkinPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_SKIN_PACKET);

    /**
     * Binary codec for payload serialization.
     */
    public static final class_9139<class_9129, SetSkinPayload> CODEC = class_9139.method_58025(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453), SetSkinPayload::targetNpcIds,
            class_9135.field_48554, SetSkinPayload::source,
            class_9135.field_48554, SetSkinPayload::username,
            class_9135.field_48554, SetSkinPayload::file,
            class_9135.field_48554, SetSkinPayload::hash,
            class_9135.field_48554, SetSkinPayload::playerModel,
            SetSkinPayload::new
    );

    /**
     * Returns the payload ID.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
