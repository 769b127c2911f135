/*
 * Defines a payload that holds a position, a yaw and a string for spawning a preset NPC. CODEC
 * writes and reads the five components in declaration order, and method_56479 returns the ID built
 * from the constant in RalriLioMod.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Packet to spawn a preconfigured NPC at the given position.
 */
public record SpawnPresetPayload(
    double x,
    double y,
    double z,
    float yaw,
    String payload
) implements class_8710 {

    public static final class_8710.class_9154<SpawnPresetPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SPAWN_PRESET_PACKET);

    /**
     * The string component, named payload, is carried as it is; this codec neither parses nor
     * checks its contents.
     */
    public static final class_9139<class_9129, SpawnPresetPayload> CODEC =
            class_9139.method_56906(
                    class_9135.field_48553, SpawnPresetPayload::x,
                    class_9135.field_48553, SpawnPresetPayload::y,
                    class_9135.field_48553, SpawnPresetPayload::z,
                    class_9135.field_48552, SpawnPresetPayload::yaw,
                    class_9135.field_48554, SpawnPresetPayload::payload,
                    SpawnPresetPayload::new
            );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
