/*
 * Carries a list of positions and one gravity flag that applies to all of them. write sends the
 * count, each position, then the flag, and read takes them back in that order.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record UpdateFrozenBlockGravityPayload(
        List<class_2338> positions,
        boolean gravityEnabled
) implements class_8710 {

    public static final class_8710.class_9154<UpdateFrozenBlockGravityPayload> ID = new class_8710.class_9154<>(RalriLioMod.UPDATE_FROZEN_GRAVITY_PACKET);
    public static final class_9139<class_9129, UpdateFrozenBlockGravityPayload> CODEC = class_9139.method_56438(UpdateFrozenBlockGravityPayload::write, UpdateFrozenBlockGravityPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(UpdateFrozenBlockGravityPayload payload, class_9129 buf) {
        buf.method_10804(payload.positions().size());
        for (class_2338 pos : payload.positions()) {
            buf.method_10807(pos);
        }
        // The flag follows the positions, so read reaches it only after consuming exactly count
        // positions.
        buf.method_52964(payload.gravityEnabled());
    }

    private static UpdateFrozenBlockGravityPayload read(class_9129 buf) {
        int count = buf.method_10816();
        // The capacity is capped at 10000 for preallocation only, and the loop still reads count
        // positions. There is no Math.max here, so a negative count makes the ArrayList
        // constructor throw IllegalArgumentException.
        List<class_2338> positions = new ArrayList<>(Math.min(count, 10000));
        for (int i = 0; i < count; i++) {
            positions.add(buf.method_10811());
        }
        boolean gravityEnabled = buf.readBoolean();
        return new UpdateFrozenBlockGravityPayload(positions, gravityEnabled);
    }
}
