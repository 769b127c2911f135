/*
 * Carries one boolean flag as a network payload; write puts the flag into the buffer and read
 * takes it back out to build a new record, with ID naming the packet type this record is sent as.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record EditorNoclipPayload(boolean enabled) implements class_8710 {

    public static final class_8710.class_9154<EditorNoclipPayload> ID =
        new class_8710.class_9154<>(RalriLioMod.EDITOR_NOCLIP_PACKET);

    public static final class_9139<class_9129, EditorNoclipPayload> CODEC =
        class_9139.method_56438(EditorNoclipPayload::write, EditorNoclipPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(EditorNoclipPayload payload, class_9129 buf) {
        buf.method_52964(payload.enabled());
    }

    private static EditorNoclipPayload read(class_9129 buf) {
        return new EditorNoclipPayload(buf.readBoolean());
    }
}
