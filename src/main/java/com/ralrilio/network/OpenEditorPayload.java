/*
 * Carries a single NPC UUID; the codec maps the record to its one npcId component through the UUID
 * codec and rebuilds it with the canonical constructor.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record OpenEditorPayload(UUID npcId) implements class_8710 {

    public static final class_8710.class_9154<OpenEditorPayload> ID = new class_8710.class_9154<>(RalriLioMod.OPEN_EDITOR_PACKET);

    public static final class_9139<class_9129, OpenEditorPayload> CODEC = class_9139.method_56434(class_4844.field_48453, OpenEditorPayload::npcId, OpenEditorPayload::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
