/*
 * Defines the payload for a duplication tool. It carries an operation code, source entity ids,
 * grid counts and offsets, per-axis noise ranges, primary and face-target ids, mode, spacing and
 * circle settings, placement flags, blocked and allowed block id lists, and a list of variant
 * compounds. The write and read methods, bound together in CODEC, walk the fields in one fixed
 * order, with a count written before each list. Nulls are normalized on the way out: a missing
 * list becomes empty, a null string becomes an empty string, and a null UUID becomes a placeholder
 * UUID. read turns that placeholder back into null for faceTargetId only.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Complex duplication payload carrying source ids, counts, offsets, noise ranges, shape settings,
 * block filters and template variants (compound tags wrapped under "variants").
 */
public record ToolComplexDuplicatePayload(
        int operation, List<UUID> sourceIds,
        int countX, int countZ,
        double dx, double dy, double dz,
        double noiseMinX, double noiseMaxX,
        double noiseMinY, double noiseMaxY,
        double noiseMinZ, double noiseMaxZ,
        UUID primaryId, UUID faceTargetId,
        int dupMode, double spacing, double radius,
        int circleLayerCount, double circleLayerOffset,
        boolean groundSnap,
        boolean rejectInsideBlocks, boolean clearPlants,
        List<String> blockedBlockIds, List<String> allowedBlockIds,
        class_2499 variants) implements class_8710 {

    public static final class_8710.class_9154<ToolComplexDuplicatePayload> ID =
            new class_8710.class_9154<>(RalriLioMod.TOOL_COMPLEX_DUPLICATE_PACKET);

    /**
     * Builds the codec from the hand-written write and read methods below.
     */
    public static final class_9139<class_9129, ToolComplexDuplicatePayload> CODEC =
            class_9139.method_56438(ToolComplexDuplicatePayload::write, ToolComplexDuplicatePayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(ToolComplexDuplicatePayload p, class_9129 buf) {
        buf.method_10804(p.operation());
        List<UUID> ids = p.sourceIds();
        // A null sourceIds list is written as a count of zero, so it decodes as an empty list.
        buf.method_10804(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (UUID id : ids) {
                buf.method_10797(id);
            }
        }
        // The scalars follow in record order. read must consume them in exactly this sequence, so
        // any change here needs the same change there.
        buf.method_10804(p.countX());
        buf.method_10804(p.countZ());
        buf.method_52940(p.dx());
        buf.method_52940(p.dy());
        buf.method_52940(p.dz());
        buf.method_52940(p.noiseMinX());
        buf.method_52940(p.noiseMaxX());
        buf.method_52940(p.noiseMinY());
        buf.method_52940(p.noiseMaxY());
        buf.method_52940(p.noiseMinZ());
        buf.method_52940(p.noiseMaxZ());
        // A UUID slot is always written, so a null id is sent as a placeholder UUID.
        buf.method_10797(p.primaryId() != null ? p.primaryId() : new UUID(0L, 0L));
        buf.method_10797(p.faceTargetId() != null ? p.faceTargetId() : new UUID(0L, 0L));
        buf.method_10804(p.dupMode());
        buf.method_52940(p.spacing());
        buf.method_52940(p.radius());
        buf.method_10804(p.circleLayerCount());
        buf.method_52940(p.circleLayerOffset());
        buf.method_52964(p.groundSnap());
        buf.method_52964(p.rejectInsideBlocks());
        buf.method_52964(p.clearPlants());

        List<String> blockedBlockIds = p.blockedBlockIds();
        // A null list is sent as a count of zero, and the other side reads it back as an empty
        // list.
        buf.method_10804(blockedBlockIds == null ? 0 : blockedBlockIds.size());
        if (blockedBlockIds != null) {
            for (String id : blockedBlockIds) {
                // A null entry becomes an empty string, so the number of strings written matches
                // the count.
                buf.method_10814(id != null ? id : "");
            }
        }

        List<String> allowedBlockIds = p.allowedBlockIds();
        buf.method_10804(allowedBlockIds == null ? 0 : allowedBlockIds.size());
        if (allowedBlockIds != null) {
            for (String id : allowedBlockIds) {
                buf.method_10814(id != null ? id : "");
            }
        }

        // The variants list is put inside a compound under the key "variants" because the buffer
        // call used here writes a compound. A null list is sent as an empty one.
        class_2487 wrapper = new class_2487();
        wrapper.method_10566("variants", p.variants() != null ? p.variants() : new class_2499());
        buf.method_10794(wrapper);
    }

    private static ToolComplexDuplicatePayload read(class_9129 buf) {
        int operation = buf.method_10816();
        int n = buf.method_10816();
        // The initial capacity is capped at the remaining bytes divided by 16 and floored at zero.
        // For example, n = 50 with 320 bytes left gives capacity 20. The loop still reads n UUIDs.
        List<UUID> ids = new ArrayList<>(Math.max(0, Math.min(n, buf.readableBytes() / 16)));
        for (int i = 0; i < n; i++) {
            ids.add(buf.method_10790());
        }
        int countX = buf.method_10816();
        int countZ = buf.method_10816();
        double dx = buf.readDouble();
        double dy = buf.readDouble();
        double dz = buf.readDouble();
        double noiseMinX = buf.readDouble();
        double noiseMaxX = buf.readDouble();
        double noiseMinY = buf.readDouble();
        double noiseMaxY = buf.readDouble();
        double noiseMinZ = buf.readDouble();
        double noiseMaxZ = buf.readDouble();
        UUID primaryId = buf.method_10790();
        UUID faceTargetId = buf.method_10790();
        // The placeholder UUID written for a null faceTargetId is mapped back to null here, so a
        // null target survives the round trip.
        if (faceTargetId.equals(new UUID(0L, 0L))) {
            faceTargetId = null;
        }
        int dupMode = buf.method_10816();
        double spacing = buf.readDouble();
        double radius = buf.readDouble();
        int circleLayerCount = buf.method_10816();
        double circleLayerOffset = buf.readDouble();
        boolean groundSnap = buf.readBoolean();
        boolean rejectInsideBlocks = buf.readBoolean();
        boolean clearPlants = buf.readBoolean();

        int blockedCount = buf.method_10816();
        // The capacity is bounded by the remaining byte count. For example, a claimed count of 500
        // with 40 bytes left starts at capacity 40. The loop still reads blockedCount strings.
        List<String> blockedBlockIds = new ArrayList<>(Math.max(0, Math.min(blockedCount, buf.readableBytes())));
        for (int i = 0; i < blockedCount; i++) {
            blockedBlockIds.add(buf.method_19772());
        }

        int allowedCount = buf.method_10816();
        // Uses the same presizing as the blocked ids: at most the remaining byte count, and never
        // negative.
        List<String> allowedBlockIds = new ArrayList<>(Math.max(0, Math.min(allowedCount, buf.readableBytes())));
        for (int i = 0; i < allowedCount; i++) {
            allowedBlockIds.add(buf.method_19772());
        }

        // The wrapper may be null or may lack the key; both cases fall through to an empty
        // variants list.
        class_2487 wrapper = buf.method_10798();
        class_2499 variants;
        if (wrapper != null && wrapper.method_10545("variants")) {
            class_2499 list = wrapper.method_68569("variants");
            variants = new class_2499();
            // Copies only elements that are compounds into a new list and drops any other element
            // type, so every element of the decoded variants is a compound.
            for (int i = 0; i < list.size(); i++) {
                class_2520 el = list.get(i);
                if (el instanceof class_2487 comp) {
                    variants.add(comp);
                }
            }
        } else {
            // Yields an empty list rather than null, so a receiver can always iterate over
            // variants.
            variants = new class_2499();
        }
        // Arguments follow the record's component order. Many neighbouring parameters share a
        // type, so a misplaced argument still compiles and silently swaps values.
        return new ToolComplexDuplicatePayload(
            operation,
            ids,
            countX, countZ,
                dx, dy, dz,
            noiseMinX, noiseMaxX, noiseMinY, noiseMaxY, noiseMinZ, noiseMaxZ,
            primaryId, faceTargetId,
            dupMode, spacing, radius,
            circleLayerCount, circleLayerOffset,
            groundSnap, rejectInsideBlocks, clearPlants,
            blockedBlockIds, allowedBlockIds,
            variants);
    }
}
