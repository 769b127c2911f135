/*
 * Sends x, y, z and yaw, a payload string and a frozen flag as one packet.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record PasteNpcPayload(double x, double y, double z, float yaw, String payload, boolean frozen) implements class_8710 {

    /**
     * Callers that omit the flag get frozen set to false.
     */
    public PasteNpcPayload(double x, double y, double z, float yaw, String payload) {
        this(x, y, z, yaw, payload, false);
    }

    public static final class_8710.class_9154<PasteNpcPayload> ID = new class_8710.class_9154<>(RalriLioMod.PASTE_NPC_PACKET);

    /**
     * The six codecs follow the component order, and PasteNpcPayload::new here resolves to the
     * six-argument canonical constructor; yaw uses a different codec than x, y and z, matching its
     * float type.
     */
    public static final class_9139<class_9129, PasteNpcPayload> CODEC = class_9139.method_58025(
        class_9135.field_48553, PasteNpcPayload::x,
        class_9135.field_48553, PasteNpcPayload::y,
        class_9135.field_48553, PasteNpcPayload::z,
        class_9135.field_48552, PasteNpcPayload::yaw,
        class_9135.field_48554, PasteNpcPayload::payload,
        class_9135.field_48547, PasteNpcPayload::frozen,
        PasteNpcPayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
