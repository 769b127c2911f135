/*
 * Records a target's position, rotation and scale at the start of a drag as ten plain doubles, so
 * strategies can compute absolute results from fixed start values. capture branches on the target
 * type to read the whole-entity transform, a named pose part, a bone or an equipment slot from the
 * entity's data. fromTransformD and fromTransformF turn the two transform kinds into the flat
 * form. capture returns null when the entity, target or data is null, or when the whole-entity
 * transform it reads is null.
 */
package com.ralrilio.client.editor.transform;

import com.ralrilio.data.Double3;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseParts;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.equipment.EquipmentSlotIds;

/**
 * 拖拽会话开始时的控制点变换快照。
 * 坐标单位：pos = 编辑器模型单位，rot = 度，scale = 乘数。
 */
public record DragSnapshot(
        double posX, double posY, double posZ,
        double rotX, double rotY, double rotZ,
        double scaleX, double scaleY, double scaleZ,
        double linkedScale
) {
    /** 从会话锁定目标捕获快照。 */
    public static DragSnapshot capture(RalriLioEntity npc, TransformTarget target) {
        if (npc == null || target == null) return null;
        RalriLioData data = npc.getData();
        if (data == null) return null;

        return switch (target.type()) {
            // When the check on the entity's world passes, the interpolated render transform at
            // tick delta 1.0 is used; otherwise the stored data transform is read.
            case GLOBAL -> fromTransformD(npc.method_73183().method_8608()
                    ? npc.getRenderTransform(1.0f) : data.transform());
            case POSE_PART -> fromTransformF(getPosePart(data.pose().parts(), target.id()));
            case BONE -> fromTransformF(data.pose().bones()
                    .getOrDefault(target.id(), TransformF.DEFAULT));
            case EQUIPMENT -> {
                EquipmentSlotData slot = getEquipmentSlot(data, target.id());
                String partId = EquipmentSlotIds.transformTargetPartId(target.id());
                // A non-blank part id selects that part's transform within the slot, a slot with
                // no part id gives the slot's own transform, and a missing slot falls back to
                // DEFAULT.
                yield fromTransformF(slot != null && !partId.isBlank() ? slot.partTransform(partId)
                        : slot != null ? slot.transform() : TransformF.DEFAULT);
            }
        };
    }

    private static DragSnapshot fromTransformD(TransformD t) {
        // Unlike fromTransformF, a null transform here gives a null snapshot instead of a default
        // one.
        if (t == null) return null;
        Double3 pos = t.pos();
        Float3 rot = t.rot();
        Float3 scale = t.scale();
        return new DragSnapshot(
                pos.x(), pos.y(), pos.z(),
                rot.x(), rot.y(), rot.z(),
                scale.x(), scale.y(), scale.z(),
                t.linkedScale()
        );
    }

    private static DragSnapshot fromTransformF(TransformF t) {
        // Null is replaced by DEFAULT, so part, bone and equipment snapshots are never null.
        if (t == null) t = TransformF.DEFAULT;
        // TransformF carries no linked scale, so non-global snapshots always start with linked
        // scale 1.0.
        return new DragSnapshot(
                t.pos().x(), t.pos().y(), t.pos().z(),
                t.rot().x(), t.rot().y(), t.rot().z(),
                t.scale().x(), t.scale().y(), t.scale().z(),
                1.0
        );
    }

    private static TransformF getPosePart(PoseParts parts, String id) {
        if (parts == null || id == null) return TransformF.DEFAULT;
        return switch (id) {
            case "head" -> parts.head();
            case "body" -> parts.body();
            case "arm_l" -> parts.armL();
            case "arm_r" -> parts.armR();
            case "leg_l" -> parts.legL();
            case "leg_r" -> parts.legR();
            // An unrecognised id reads as DEFAULT instead of failing.
            default -> TransformF.DEFAULT;
        };
    }

    private static EquipmentSlotData getEquipmentSlot(RalriLioData data, String id) {
        if (data == null || data.equipment() == null || id == null) return null;
        String slotId = EquipmentSlotIds.transformTargetSlotId(id);
        // A blank slot id gives a null slot, which capture then turns into DEFAULT.
        if (slotId.isBlank()) return null;
        return data.equipment().getSlot(slotId);
    }
}
