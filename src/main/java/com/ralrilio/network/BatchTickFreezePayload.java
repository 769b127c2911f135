/*
 * Carries a single frozen flag as a network payload under the BATCH_TICK_FREEZE_PACKET identifier.
 * The CODEC pairs write and read: write encodes the flag with method_52964 and read decodes it
 * with readBoolean, so the wire form is that one boolean.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record BatchTickFreezePayload(boolean frozen) implements class_8710 {
    public static final class_8710.class_9154<BatchTickFreezePayload> ID = new class_8710.class_9154<>(RalriLioMod.BATCH_TICK_FREEZE_PACKET);
    public static final class_9139<class_9129, BatchTickFreezePayload> CODEC = class_9139.method_56438(
            BatchTickFreezePayload::write,
            BatchTickFreezePayload::read
    );

    /**
     * method_56479 returns the shared ID, which ties every instance to the same packet identifier.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(BatchTickFreezePayload payload, class_9129 buf) {
        buf.method_52964(payload.frozen());
    }

    private static BatchTickFreezePayload read(class_9129 buf) {
        return new BatchTickFreezePayload(buf.readBoolean());
    }
}
