package com.ralrilio.api.tint;

import com.ralrilio.data.RalriLioData;

import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

import org.jspecify.annotations.Nullable;

/** Immutable read-only context passed to NPC tint providers during rendering. */
public record NpcTintContext(UUID npcId, class_2960 modelEntityId, @Nullable class_1799 stackForSlot, RalriLioData dataSnapshot) {

    public NpcTintContext {
        // A null stack, or one for which method_7960 is true, is stored as null. Any other stack
        // is stored as the result of method_7972.
        stackForSlot = stackForSlot == null || stackForSlot.method_7960() ? null : stackForSlot.method_7972();
        // A null snapshot becomes RalriLioData.DEFAULT, so dataSnapshot is never null.
        dataSnapshot = dataSnapshot == null ? RalriLioData.DEFAULT : dataSnapshot;
    }
}
