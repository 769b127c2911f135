package com.ralrilio.network;

import com.ralrilio.RalriLioMod;
import com.ralrilio.data.ParticleNpcData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Sends a single shared ParticleNPC data snapshot to the selected NPC targets.
 */
public record SetParticleNpcDataPayload(List<UUID> targetNpcIds, ParticleNpcData particleData, long fieldMask,
                                        boolean dragEnd) implements class_8710 {

    /**
     * Maximum accepted target count for a single ParticleNPC snapshot packet.
     */
    private static final int MAX_TARGETS = 4096;

    /**
     * Field flag for ParticleNPC mode application.
     */
    public static final long FIELD_MODE = 1L;

    /**
     * Field flag for ParticleNPC form application.
     */
    public static final long FIELD_FORM = 2L;

    /**
     * Field flag for selected frame application.
     */
    public static final long FIELD_FRAME = 4L;

    /**
     * Field flag for shared animation enablement application.
     */
    public static final long FIELD_ANIMATED = 8L;

    /**
     * Field flag for shared animation speed application.
     */
    public static final long FIELD_ANIMATION_SPEED = 16L;

    /**
     * Field flag for staggered-frame animation application.
     */
    public static final long FIELD_STAGGERED = 32L;

    /**
     * Field flag for generated particle count application.
     */
    public static final long FIELD_COUNT = 64L;

    /**
     * Field flag for ParticleNPC width application.
     */
    public static final long FIELD_WIDTH = 128L;

    /**
     * Field flag for ParticleNPC height application.
     */
    public static final long FIELD_HEIGHT = 256L;

    /**
     * Field flag for ParticleNPC depth application.
     */
    public static final long FIELD_DEPTH = 512L;

    /**
     * Field flag for variation application.
     */
    public static final long FIELD_VARIATION = 1024L;

    /**
     * Field flag for flow speed application.
     */
    public static final long FIELD_FLOW = 2048L;

    /**
     * Field flag for individual particle size application.
     */
    public static final long FIELD_SIZE = 4096L;

    /**
     * Field flag for seed application.
     */
    public static final long FIELD_SEED = 8192L;

    /**
     * Field flag for glow strength application.
     */
    public static final long FIELD_GLOW = 16384L;

    /**
     * Field flag for variant application.
     */
    public static final long FIELD_VARIANT = 32768L;

    /**
     * Mask that applies every ParticleNPC field from the packet snapshot.
     */
    public static final long ALL_FIELDS = 0xFFFFL;

    /**
     * Shared packet identity used for payload registration and channel routing.
     */
    public static final class_8710.class_9154<SetParticleNpcDataPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_PARTICLE_NPC_DATA_PACKET);

    /**
     * Codec used to serialize and deserialize this payload over the wire.
     */
    public static final class_9139<class_9129, SetParticleNpcDataPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> write(payload, buf),
            buf -> read(buf)
    );

    /**
     * Creates the payload and keeps the target list immutable.
     *
     * @param targetNpcIds selected NPC UUIDs.
     * @param particleData shared ParticleNPC snapshot.
     * @param fieldMask bitmask describing which fields should be applied.
     * @param dragEnd true when this packet finishes a drag preview stream.
     */
    public SetParticleNpcDataPayload {
        targetNpcIds = targetNpcIds != null ? List.copyOf(targetNpcIds) : List.of();
        particleData = particleData != null ? particleData : ParticleNpcData.DEFAULT;
        fieldMask &= ALL_FIELDS;
    }

    /**
     * Creates a full ParticleNPC snapshot payload.
     *
     * @param targetNpcIds selected NPC UUIDs.
     * @param particleData shared ParticleNPC snapshot.
     * @param dragEnd true when this packet finishes a drag preview stream.
     */
    public SetParticleNpcDataPayload(List<UUID> targetNpcIds, ParticleNpcData particleData, boolean dragEnd) {
        this(targetNpcIds, particleData, ALL_FIELDS, dragEnd);
    }

    /**
     * Returns the Minecraft packet ID for this payload type.
     *
     * @return channel ID for this payload.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(SetParticleNpcDataPayload payload, class_9129 buf) {
        buf.method_10804(payload.targetNpcIds().size());
        for (UUID id : payload.targetNpcIds()) {
            class_4844.field_48453.encode(buf, id);
        }
        ParticleNpcData data = payload.particleData();
        buf.method_10814(data.mode().id());
        buf.method_10814(data.form().id());
        buf.method_10804(data.frame());
        buf.method_52964(data.animated());
        buf.method_52941(data.animationSpeed());
        buf.method_52964(data.staggeredFrames());
        buf.method_10804(data.count());
        buf.method_52941(data.width());
        buf.method_52941(data.height());
        buf.method_52941(data.depth());
        buf.method_52941(data.variation());
        buf.method_52941(data.flowSpeed());
        buf.method_52941(data.particleSize());
        buf.method_53002(data.seed());
        buf.method_52941(data.glowStrength());
        buf.method_10788(data.variant(), 128);
        buf.method_52974(payload.fieldMask());
        buf.method_52964(payload.dragEnd());
    }

    private static SetParticleNpcDataPayload read(class_9129 buf) {
        int count = buf.method_10816();
        if (count < 0 || count > MAX_TARGETS) {
            throw new IllegalArgumentException("Invalid ParticleNPC target count: " + count);
        }

        List<UUID> targets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            targets.add(class_4844.field_48453.decode(buf));
        }

        ParticleNpcData data = new ParticleNpcData(
                ParticleNpcData.Mode.fromId(buf.method_10800(32)),
                ParticleNpcData.Form.fromId(buf.method_10800(32)),
                buf.method_10816(),
                buf.readBoolean(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.method_10816(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readInt(),
                buf.readFloat(),
                buf.method_10800(128)
        );
        long fieldMask = buf.readLong();
        return new SetParticleNpcDataPayload(targets, data, fieldMask, buf.readBoolean());
    }

    /**
     * Applies this payload's field mask to a current ParticleNPC data snapshot.
     *
     * @param current current stored data, or null to start from the default snapshot.
     * @return merged ParticleNPC data.
     */
    public ParticleNpcData applyTo(ParticleNpcData current) {
        ParticleNpcData base = current != null ? current : ParticleNpcData.DEFAULT;
        ParticleNpcData update = this.particleData != null ? this.particleData : ParticleNpcData.DEFAULT;
        return new ParticleNpcData(
                has(FIELD_MODE) ? update.mode() : base.mode(),
                has(FIELD_FORM) ? update.form() : base.form(),
                has(FIELD_FRAME) ? update.frame() : base.frame(),
                has(FIELD_ANIMATED) ? update.animated() : base.animated(),
                has(FIELD_ANIMATION_SPEED) ? update.animationSpeed() : base.animationSpeed(),
                has(FIELD_STAGGERED) ? update.staggeredFrames() : base.staggeredFrames(),
                has(FIELD_COUNT) ? update.count() : base.count(),
                has(FIELD_WIDTH) ? update.width() : base.width(),
                has(FIELD_HEIGHT) ? update.height() : base.height(),
                has(FIELD_DEPTH) ? update.depth() : base.depth(),
                has(FIELD_VARIATION) ? update.variation() : base.variation(),
                has(FIELD_FLOW) ? update.flowSpeed() : base.flowSpeed(),
                has(FIELD_SIZE) ? update.particleSize() : base.particleSize(),
                has(FIELD_SEED) ? update.seed() : base.seed(),
                has(FIELD_GLOW) ? update.glowStrength() : base.glowStrength(),
                has(FIELD_VARIANT) ? update.variant() : base.variant()
        );
    }

    private boolean has(long field) {
        return (this.fieldMask & field) != 0L;
    }
}
