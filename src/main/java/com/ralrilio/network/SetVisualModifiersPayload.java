/*
 * Defines a network payload that applies visual changes to a list of target entities, each named
 * by UUID. Most effect values travel beside a boolean update flag, for example updateHitTint
 * beside hitTintEnabled and hitTintStrength, and dragEnd comes last as a plain flag. The private
 * write and read methods are wired into CODEC. Nothing on the wire labels the fields, so both
 * methods must handle them in the same order.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Binary payload for changing visual per-entity effects with stable target ids.
 */
public record SetVisualModifiersPayload(
    List<UUID> targetNpcIds,
    boolean updateHitTint,
    boolean hitTintEnabled,
    float hitTintStrength,
    boolean updateVisibility,
    boolean bodyInvisibleKeepGear,
    float bodyAlpha,
    boolean updateShadow,
    boolean renderShadow,
        boolean updateGravity,
        boolean gravityEnabled,
        boolean updateBurning,
        boolean burning,
        boolean updateBurnFrame,
        int burnFrame,
    boolean dragEnd) implements class_8710 {

    /**
     * Identifies this payload type using the identifier constant held in RalriLioMod.
     */
    public static final class_8710.class_9154<SetVisualModifiersPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SET_VISUAL_MODIFIERS_PACKET);

    /**
     * Builds the codec from the hand-written write and read methods below rather than from
     * per-field codecs.
     */
    public static final class_9139<class_9129, SetVisualModifiersPayload> CODEC =
            class_9139.method_56438(SetVisualModifiersPayload::write, SetVisualModifiersPayload::read);

    private static void write(SetVisualModifiersPayload payload, class_9129 buf) {
        List<UUID> ids = payload.targetNpcIds();
        // A null id list is sent as a count of zero, so it arrives on the other side as an empty
        // list rather than null.
        buf.method_10804(ids != null ? ids.size() : 0);
        if (ids != null) {
            for (UUID id : ids) {
                // A null entry is replaced with a fixed placeholder UUID, so the number of UUIDs
                // written always equals the count written above.
                buf.method_10797(id != null ? id : new UUID(0L, 0L));
            }
        }
        // The remaining fields follow in record order, and read consumes them in exactly this
        // order. Adding or moving a field means changing both methods together.
        buf.method_52964(payload.updateHitTint());
        buf.method_52964(payload.hitTintEnabled());
        buf.method_52941(payload.hitTintStrength());
        buf.method_52964(payload.updateVisibility());
        buf.method_52964(payload.bodyInvisibleKeepGear());
        buf.method_52941(payload.bodyAlpha());
        buf.method_52964(payload.updateShadow());
        buf.method_52964(payload.renderShadow());
        buf.method_52964(payload.updateGravity());
        buf.method_52964(payload.gravityEnabled());
        buf.method_52964(payload.updateBurning());
        buf.method_52964(payload.burning());
        buf.method_52964(payload.updateBurnFrame());
        buf.method_10804(payload.burnFrame());
        buf.method_52964(payload.dragEnd());
    }

    private static SetVisualModifiersPayload read(class_9129 buf) {
        int count = buf.method_10816();
        // The initial capacity is only a presizing hint, capped by the remaining bytes at 16 per
        // UUID and floored at zero for a negative count. For example, a claimed count of 1000 with
        // 160 bytes left starts at capacity 10. The loop still reads count entries.
        List<UUID> ids = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes() / 16)));
        for (int i = 0; i < count; i++) {
            ids.add(buf.method_10790());
        }
        boolean updateHitTint = buf.readBoolean();
        boolean hitTintEnabled = buf.readBoolean();
        float hitTintStrength = buf.readFloat();
        boolean updateVisibility = buf.readBoolean();
        boolean bodyInvisibleKeepGear = buf.readBoolean();
        float bodyAlpha = buf.readFloat();
        boolean updateShadow = buf.readBoolean();
        boolean renderShadow = buf.readBoolean();
        boolean updateGravity = buf.readBoolean();
        boolean gravityEnabled = buf.readBoolean();
        boolean updateBurning = buf.readBoolean();
        boolean burning = buf.readBoolean();
        boolean updateBurnFrame = buf.readBoolean();
        int burnFrame = buf.method_10816();
        boolean dragEnd = buf.readBoolean();
        return new SetVisualModifiersPayload(
            ids,
            updateHitTint, hitTintEnabled, hitTintStrength,
            updateVisibility, bodyInvisibleKeepGear, bodyAlpha,
            updateShadow, renderShadow,
            updateGravity, gravityEnabled,
            updateBurning, burning,
            updateBurnFrame, burnFrame,
            dragEnd);
    }

    /**
     * Returns the shared ID, tying this record to its packet identifier.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
