package com.ralrilio.client.editor.transform;

import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.editor.EditorPositionConstraints;
import com.ralrilio.data.Double3;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.RalriLioEntity;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * 约束计算层。
 *
 * <p>职责：
 * <ul>
 *   <li>地面吸附（grounded NPC / 载具）的 anchor 解析与 delta 求解</li>
 * </ul>
 *
 * <p>所有方法均为无状态静态工具，不依赖 {@code TransformSession}。
 */
public final class MountedTransformConstraints {
    /**
     * Render positions are in model units, and dividing by this converts them to block offsets.
     * For example, pos.y 8.0 adds 0.5.
     */
    private static final double MODEL_UNITS_PER_BLOCK = 16.0;
    private static final double EPSILON_SQ = 1e-10;

    private MountedTransformConstraints() {
    }

    // ══════════════════════════════════════════════════════════════
    //  地面吸附约束
    // ══════════════════════════════════════════════════════════════

    /**
     * 解析给定 NPC 的地面吸附 anchor。
     * <ul>
     *   <li>沿已选集合中的载具链向上，取最顶层的已选载具作为 anchor</li>
     *   <li>没有已选载具时：未骑乘则返回自身，骑乘在未选中的载具上则返回 null</li>
     * </ul>
     *
     * @return anchor NPC，或 null（不需要地面吸附）
     */
    public static /* nullable */ RalriLioEntity resolveGroundSnapAnchor(
            RalriLioEntity npc,
            Collection<UUID> selectedIds) {
        if (npc == null) {
            return null;
        }

        // The selection is copied into a set for lookups during the chain walk. A null collection
        // means nothing is selected.
        Set<UUID> selected = new HashSet<>();
        if (selectedIds != null) {
            selected.addAll(selectedIds);
        }

        RalriLioEntity anchor = npc;
        boolean foundSelectedVehicle = false;
        class_1297 vehicle = npc.method_5854();
        // The climb continues only while each vehicle is a selected RalriLioEntity. The first
        // unselected or other vehicle stops it, so the anchor is the topmost selected vehicle of
        // an unbroken chain.
        while (vehicle instanceof RalriLioEntity vehicleNpc
                && selected.contains(vehicleNpc.method_5667())) {
            anchor = vehicleNpc;
            foundSelectedVehicle = true;
            vehicle = vehicleNpc.method_5854();
        }

        // If method_5765 holds and no selected vehicle was found, snapping is skipped. Otherwise
        // the NPC anchors to itself.
        if (!foundSelectedVehicle && npc.method_5765()) {
            return null;
        }
        return anchor;
    }

    /**
     * 计算单个 NPC 的 anchor 在地面吸附约束下的修正 delta。
     *
     * @param npc                  要解析 anchor 的 NPC（若为 null 返回 null）
     * @param selectedIds          正在编辑的 NPC UUID 集合
     * @param desiredAnchorWorldPos anchor 的目标世界坐标
     * @return 从 anchor 当前渲染坐标到约束后坐标的 delta，或 null（无 anchor 或目标坐标为 null）
     */
    public static /* nullable */ class_243 computeConstrainedDelta(
            RalriLioEntity npc,
            Collection<UUID> selectedIds,
            class_243 desiredAnchorWorldPos) {
        RalriLioEntity anchor = resolveGroundSnapAnchor(npc, selectedIds);
        if (anchor == null || desiredAnchorWorldPos == null) {
            return null;
        }
        // The delta is measured from the rendered position, which includes the model-unit offset,
        // so applying it lands the anchor on the constrained point.
        class_243 current = currentRenderedWorldPos(anchor);
        class_243 constrained = EditorPositionConstraints.constrain(
                anchor,
                desiredAnchorWorldPos.field_1352,
                desiredAnchorWorldPos.field_1351,
                desiredAnchorWorldPos.field_1350);
        return constrained.method_1020(current);
    }

    /**
     * 计算最终约束后的 delta 映射（target NPC UUID → delta 修正量）。
     *
     * @param client        Minecraft 客户端实例
     * @param targetNpcIds  目标 NPC UUID 列表
     * @return 非 zero delta 的映射，如果 targetNpcIds 为空则返回空 map
     */
    public static Map<UUID, class_243> computeFinalConstraintDeltas(
            class_310 client,
            List<UUID> targetNpcIds) {
        Map<UUID, RalriLioEntity> targets = resolveTargets(client, targetNpcIds);
        if (targets.isEmpty()) {
            return Map.of();
        }
        Set<UUID> selectedIds = targets.keySet();

        // ── 第一阶段：逐 NPC 从自身渲染位置计算独立 delta ──
        Map<UUID, class_243> anchorDeltas = new LinkedHashMap<>();
        for (RalriLioEntity npc : targets.values()) {
            RalriLioEntity anchor = resolveGroundSnapAnchor(npc, selectedIds);
            // Phase one handles only NPCs that are their own anchor. Riders pick up their anchor's
            // delta in phase two.
            if (anchor == null || !anchor.method_5667().equals(npc.method_5667())) {
                continue;
            }
            if (anchorDeltas.containsKey(anchor.method_5667())) {
                continue;
            }
            class_243 current = currentRenderedWorldPos(anchor);
            // The current position itself is constrained, so the delta is the correction needed
            // without any drag input.
            class_243 constrained = EditorPositionConstraints.constrain(
                    anchor,
                    current.field_1352,
                    current.field_1351,
                    current.field_1350);
            class_243 delta = constrained.method_1020(current);
            // Deltas at or below 1.0e-10 are dropped, so NPCs already in place get no entry.
            if (delta.method_1027() > 1.0e-10) {
                anchorDeltas.put(anchor.method_5667(), delta);
            }
        }
        if (anchorDeltas.isEmpty()) {
            return Map.of();
        }

        // ── 第二阶段：将各 anchor 的 delta 映射回目标 NPC ──
        Map<UUID, class_243> result = new LinkedHashMap<>();
        for (RalriLioEntity npc : targets.values()) {
            // Every selected rider of a moved anchor receives the same delta, so a stack moves as
            // one.
            RalriLioEntity anchor = resolveGroundSnapAnchor(npc, selectedIds);
            if (anchor == null) {
                continue;
            }
            class_243 d = anchorDeltas.get(anchor.method_5667());
            if (d != null) {
                result.put(npc.method_5667(), d);
            }
        }
        // The returned map is unmodifiable, and Map.copyOf does not keep insertion order.
        return Map.copyOf(result);
    }

    /**
     * 获取 NPC 当前的渲染世界坐标（考虑 global pos 偏移），
     * 用于在约束计算中作为起始点。
     */
    public static class_243 currentRenderedWorldPos(RalriLioEntity npc) {
        // A null NPC yields field_1353 rather than null.
        if (npc == null) {
            return class_243.field_1353;
        }
        TransformD render = npc.getRenderTransform(1.0f);
        Double3 pos = render != null ? render.pos() : null;
        double offX = pos != null ? pos.x() / MODEL_UNITS_PER_BLOCK : 0.0;
        double offY = pos != null ? pos.y() / MODEL_UNITS_PER_BLOCK : 0.0;
        double offZ = pos != null ? pos.z() / MODEL_UNITS_PER_BLOCK : 0.0;
        return new class_243(
                npc.method_23317() + offX,
                npc.method_23318() + offY,
                npc.method_23321() + offZ);
    }

    // ── 内部辅助 ──

    /**
     * 从 targetNpcIds 中解析实际的 NPC 实体映射。
     * 跳过 null 与重复的 UUID。
     */
    private static Map<UUID, RalriLioEntity> resolveTargets(
            class_310 client,
            List<UUID> targetNpcIds) {
        if (client == null || client.field_1687 == null || targetNpcIds == null || targetNpcIds.isEmpty()) {
            return Map.of();
        }
        // cameraPos and 256.0 are passed to the lookup. Ids it cannot resolve are left out of the
        // result.
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        Map<UUID, RalriLioEntity> targets = new LinkedHashMap<>();
        for (UUID id : targetNpcIds) {
            // Null and repeated ids are skipped, and first-seen order is kept.
            if (id == null || targets.containsKey(id)) {
                continue;
            }
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
            if (npc != null) {
                targets.put(id, npc);
            }
        }
        return targets;
    }
}
