package com.ralrilio.client.editor.transform;

import com.ralrilio.client.editor.RalriLioGizmoController;
import com.ralrilio.entity.RalriLioEntity;

import net.minecraft.class_243;

/**
 * 统一 Pivot 解析器：将 {@link TransformTarget} 转换为世界空间 gizmo 帧。
 *
 * <p>委托给 {@link RalriLioGizmoController#computeGizmoFrame}，
 * 内部通过 {@link TransformTarget}→{@code TargetType} 的映射兼容旧控制器 API。
 */
public final class PivotResolver {
    private PivotResolver() {
    }

    /**
     * 解析 {@link TransformTarget} 的世界空间 pivot 坐标。
     *
     * @param npc        目标 NPC（null 返回 null）
     * @param target     变换目标
     * @param tickDelta  插值因子
     * @return 世界空间 pivot 坐标，解析失败返回 null
     */
    public static class_243 resolve(RalriLioEntity npc, TransformTarget target, float tickDelta) {
        if (npc == null || target == null) {
            return null;
        }
        RalriLioGizmoController.TargetType legacyType = toLegacyTargetType(target.type());
        // A null target id is sent as an empty string, so the controller never receives null from
        // here.
        String targetId = target.id() != null ? target.id() : "";
        RalriLioGizmoController.GizmoFrame frame =
                RalriLioGizmoController.computeGizmoFrame(npc, legacyType, targetId, tickDelta);
        // Only the pivot is kept. Use resolveFrame when the basis vectors are needed as well.
        return frame == null ? null : frame.pivot();
    }

    /**
     * 解析完整的 gizmo 帧（pivot + 基向量）。
     * 与 {@link RalriLioGizmoController#computeGizmoFrame} 的转接包装。
     */
    public static RalriLioGizmoController.GizmoFrame resolveFrame(
            RalriLioEntity npc, TransformTarget target, float tickDelta) {
        if (npc == null || target == null) {
            return null;
        }
        RalriLioGizmoController.TargetType legacyType = toLegacyTargetType(target.type());
        String targetId = target.id() != null ? target.id() : "";
        // This returns the controller's frame as is, including null.
        return RalriLioGizmoController.computeGizmoFrame(npc, legacyType, targetId, tickDelta);
    }

    /**
     * 将 {@link TransformTarget.TargetType} 转为控制器的 {@link RalriLioGizmoController.TargetType}。
     */
    public static RalriLioGizmoController.TargetType toLegacyTargetType(TransformTarget.TargetType type) {
        // The switch has no default, so a new TransformTarget.TargetType will not compile until it
        // is mapped here. A null type throws NullPointerException.
        return switch (type) {
            case GLOBAL -> RalriLioGizmoController.TargetType.GLOBAL;
            case POSE_PART -> RalriLioGizmoController.TargetType.POSE_PART;
            case BONE -> RalriLioGizmoController.TargetType.BONE;
            case EQUIPMENT -> RalriLioGizmoController.TargetType.EQUIPMENT;
        };
    }
}
