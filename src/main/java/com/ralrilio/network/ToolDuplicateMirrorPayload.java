/*
 * Carries one request for a duplicate, mirror or freeze-to-block operation and serialises it field
 * by field through CODEC, which pairs the private write and read methods. write emits the fields
 * in a fixed order and read consumes them in exactly that order, so any field added, removed or
 * moved must change in both methods at once, or every later value is misread. Lists go out as a
 * count followed by their entries. read always builds fresh ArrayLists, so a decoded payload never
 * holds a null list.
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
 * operation, axis and dupMode travel as raw integers: nothing in the codec checks them against the
 * OP_, AXIS_ or MODE_ constants below, so an out-of-range value reaches the receiver unchanged.
 */
public record ToolDuplicateMirrorPayload(
        int operation,
        List<UUID> sourceIds,
        int countX,
        int countZ,
        double dx,
        double dy,
        double dz,
        double noiseMinX,
        double noiseMaxX,
        double noiseMinY,
        double noiseMaxY,
        double noiseMinZ,
        double noiseMaxZ,
        boolean useFormation,
        boolean keepSelection,
        UUID primaryId,
        UUID faceTargetId,
        int axis,
        boolean mirrorYaw,
        int dupMode,
        double spacing,
        double radius,
        int circleLayerCount,
        double circleLayerOffset,
        boolean groundSnap,
        boolean rejectInsideBlocks,
        boolean clearPlants,
        List<String> blockedBlockIds,
        List<String> allowedBlockIds
) implements class_8710 {
    /** 操作类型：复制 */
    public static final int OP_DUPLICATE = 0;
    /** 操作类型：镜像翻转 */
    public static final int OP_MIRROR = 1;
    /** 操作类型：冻结为方块 */
    public static final int OP_FREEZE_AS_BLOCK = 2;

    /** 镜像轴：X轴 */
    public static final int AXIS_X = 0;
    /** 镜像轴：Z轴 */
    public static final int AXIS_Z = 1;

    /** 每个轴的最大数量 */
    public static final int MAX_COUNT_PER_AXIS = 10000;

    /** 布局：线性排列 */
    public static final int MODE_LINE = 0;
    /** 布局：正方形网格 */
    public static final int MODE_SQUARE = 1;
    /** 布局：圆形排列 */
    public static final int MODE_CIRCLE = 2;

    /**
     * The payload type that method_56479 returns, built from the packet identifier held in
     * RalriLioMod.
     */
    public static final class_8710.class_9154<ToolDuplicateMirrorPayload> ID = new class_8710.class_9154<>(RalriLioMod.TOOL_DUPLICATE_MIRROR_PACKET);
    /**
     * write and read are private, so this field is the only way the shown code exposes them.
     */
    public static final class_9139<class_9129, ToolDuplicateMirrorPayload> CODEC = class_9139.method_56438(ToolDuplicateMirrorPayload::write, ToolDuplicateMirrorPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(ToolDuplicateMirrorPayload payload, class_9129 buf) {
        buf.method_10804(payload.operation());
        List<UUID> sourceIds = payload.sourceIds();
        // A null list is written as count 0, so it arrives as an empty list rather than null.
        if (sourceIds == null) {
            buf.method_10804(0);
        } else {
            buf.method_10804(sourceIds.size());
            for (UUID id : sourceIds) {
                buf.method_10797(id);
            }
        }
        buf.method_10804(payload.countX());
        buf.method_10804(payload.countZ());
        buf.method_52940(payload.dx());
        buf.method_52940(payload.dy());
        buf.method_52940(payload.dz());
        buf.method_52940(payload.noiseMinX());
        buf.method_52940(payload.noiseMaxX());
        buf.method_52940(payload.noiseMinY());
        buf.method_52940(payload.noiseMaxY());
        buf.method_52940(payload.noiseMinZ());
        buf.method_52940(payload.noiseMaxZ());
        buf.method_52964(payload.useFormation());
        buf.method_52964(payload.keepSelection());
        // 空值以全零 UUID 写出
        UUID primaryId = payload.primaryId();
        buf.method_10797(primaryId != null ? primaryId : new UUID(0L, 0L));
        UUID faceTargetId = payload.faceTargetId();
        buf.method_10797(faceTargetId != null ? faceTargetId : new UUID(0L, 0L));
        buf.method_10804(payload.axis());
        buf.method_52964(payload.mirrorYaw());
        buf.method_10804(payload.dupMode());
        buf.method_52940(payload.spacing());
        buf.method_52940(payload.radius());
        buf.method_10804(payload.circleLayerCount());
        buf.method_52940(payload.circleLayerOffset());
        buf.method_52964(payload.groundSnap());
        buf.method_52964(payload.rejectInsideBlocks());
        buf.method_52964(payload.clearPlants());
        List<String> blockedBlockIds = payload.blockedBlockIds();
        // The count and the entries are written separately. A null entry is sent as an empty
        // string, so the receiver cannot tell it from a real empty id.
        buf.method_10804(blockedBlockIds == null ? 0 : blockedBlockIds.size());
        if (blockedBlockIds != null) {
            for (String id : blockedBlockIds) {
                buf.method_10814(id != null ? id : "");
            }
        }
        List<String> allowedBlockIds = payload.allowedBlockIds();
        buf.method_10804(allowedBlockIds == null ? 0 : allowedBlockIds.size());
        if (allowedBlockIds != null) {
            for (String id : allowedBlockIds) {
                buf.method_10814(id != null ? id : "");
            }
        }
    }

    private static ToolDuplicateMirrorPayload read(class_9129 buf) {
        int operation = buf.method_10816();
        int sourceCount = buf.method_10816();
        // The clamp only limits preallocation. A count of 50000 presizes 10000 slots and the list
        // grows while the loop still reads all 50000 UUIDs. A negative count gives capacity 0, and
        // the loop reads nothing.
        List<UUID> sourceIds = new ArrayList<>(Math.max(0, Math.min(sourceCount, 10000)));
        for (int i = 0; i < sourceCount; i++) {
            sourceIds.add(buf.method_10790());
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
        boolean useFormation = buf.readBoolean();
        boolean keepSelection = buf.readBoolean();
        UUID primaryId = buf.method_10790();
        UUID faceTargetId = buf.method_10790();
        // Only faceTargetId is turned back into null when it equals the value written for null.
        // primaryId keeps that value, so the receiver sees a non-null UUID where the sender had
        // null.
        if (faceTargetId.equals(new UUID(0L, 0L))) {
            faceTargetId = null;
        }
        int axis = buf.method_10816();
        boolean mirrorYaw = buf.readBoolean();
        int dupMode = buf.method_10816();
        double spacing = buf.readDouble();
        double radius = buf.readDouble();
        int circleLayerCount = buf.method_10816();
        double circleLayerOffset = buf.readDouble();
        boolean groundSnap = buf.readBoolean();
        boolean rejectInsideBlocks = buf.readBoolean();
        boolean clearPlants = buf.readBoolean();
        int blockedCount = buf.method_10816();
        // Same clamp as for sourceIds: the capacity is bounded at 10000, but all blockedCount
        // strings are still read.
        List<String> blockedBlockIds = new ArrayList<>(Math.max(0, Math.min(blockedCount, 10000)));
        for (int i = 0; i < blockedCount; i++) {
            blockedBlockIds.add(buf.method_19772());
        }
        int allowedCount = buf.method_10816();
        // Read last because write sends them last. As with the blocked ids, an empty string here
        // may stand for an entry that was null on the sending side.
        List<String> allowedBlockIds = new ArrayList<>(Math.max(0, Math.min(allowedCount, 10000)));
        for (int i = 0; i < allowedCount; i++) {
            allowedBlockIds.add(buf.method_19772());
        }
        // The arguments follow the record's component order, which is also the order write puts
        // them on the wire.
        return new ToolDuplicateMirrorPayload(operation, sourceIds, countX, countZ, dx, dy, dz,
                noiseMinX, noiseMaxX, noiseMinY, noiseMaxY, noiseMinZ, noiseMaxZ,
                useFormation, keepSelection, primaryId, faceTargetId, axis, mirrorYaw, dupMode, spacing, radius,
                circleLayerCount, circleLayerOffset, groundSnap, rejectInsideBlocks, clearPlants, blockedBlockIds, allowedBlockIds);
    }
}
