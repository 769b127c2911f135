/*
 * Turns horizontal mouse travel during a drag into scale values. onStart stores the mouse X and
 * the start scale, linked scale and rotation from the session's snapshot. onMouseMove then
 * computes one factor from the total travel since that start, snaps it if snapping is active, and
 * branches to free, local-axis or global-axis scaling. Results are always absolute values built
 * from the stored start, so moves never compound. onStart must run before onMouseMove, because the
 * start fields begin at zero.
 */
package com.ralrilio.client.editor.transform;

import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.editor.RalriLioGizmoController;
import com.ralrilio.entity.RalriLioEntity;

import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * 缩放策略。
 *
 * <p>缩放因子计算：
 * <ul>
 *   <li>factor = e^(totalDx × SENSITIVITY)，确保对称性：向左与向右等距移动互为逆运算。</li>
 *   <li>缩放值限制在 0.01 ~ 100 之间，防止反向翻转（负缩放）。</li>
 * </ul>
 */
public final class ScaleStrategy implements TransformStrategy {
    /** 缩放灵敏度：值越小越迟钝，越大越夸张。 */
    private static final double SENSITIVITY = 0.01;
    /** 联动缩放变化量低于此阈值时视为未变化。 */
    private static final double EPSILON = 0.0001;

    /** 起始鼠标 X 坐标。 */
    private double startMouseX;
    /** 起始缩放 X 分量。 */
    private double startScaleX;
    /** 起始缩放 Y 分量。 */
    private double startScaleY;
    /** 起始缩放 Z 分量。 */
    private double startScaleZ;
    /** 起始联动缩放值（全局目标使用）。 */
    private double startLinkedScale;
    /** 起始旋转 X（度）。 */
    private float startRotX;
    /** 起始旋转 Y（度）。 */
    private float startRotY;
    /** 起始旋转 Z（度）。 */
    private float startRotZ;

    @Override
    public void onStart(TransformSession session, double mouseX, double mouseY, class_310 client) {
        // Travel is measured from this X, not from the last move, so the factor depends only on
        // the current pointer position.
        this.startMouseX = mouseX;
        DragSnapshot snap = session.getStartSnapshot();
        // Without a snapshot the drag starts from identity: scale 1, linked scale 1 and zero
        // rotation.
        if (snap != null) {
            this.startScaleX = snap.scaleX();
            this.startScaleY = snap.scaleY();
            this.startScaleZ = snap.scaleZ();
            this.startLinkedScale = snap.linkedScale();
            this.startRotX = (float) snap.rotX();
            this.startRotY = (float) snap.rotY();
            this.startRotZ = (float) snap.rotZ();
        } else {
            this.startScaleX = 1.0;
            this.startScaleY = 1.0;
            this.startScaleZ = 1.0;
            this.startLinkedScale = 1.0;
            this.startRotX = 0;
            this.startRotY = 0;
            this.startRotZ = 0;
        }
    }

    @Override
    public TransformResult onMouseMove(TransformSession session, double mouseX, double mouseY,
            double lastMouseX, double lastMouseY, class_310 client) {
        // 指数曲线：factor = e^(totalDx × SENSITIVITY)
        double totalDx = mouseX - startMouseX;
        // For example, 100 px right gives e^1 ≈ 2.718 and 100 px left gives e^-1 ≈ 0.368. Their
        // product is 1, so returning to the start X restores the start scale.
        double factor = Math.exp(totalDx * SENSITIVITY);

        if (TransformSnap.isSnapActive(client)) {
            // Snapping is applied to the factor, not to the final scale value.
            factor = TransformSnap.snapMultiplier(factor, RalriLioEditorState.getGizmoScaleSnapStep());
        }

        AxisConstraint constraint = session.getAxisConstraint();
        // A null constraint means free scaling on all axes.
        if (constraint == null) {
            // 无轴向 Free 缩放
            if (session.getTarget().isGlobal()) {
                // A global target scales only through the linked scale, so the per-axis start
                // scales are returned unchanged.
                double newLinked = clampScale(startLinkedScale * factor);
                // A change below 0.0001 returns the exact start value, so a near-zero drag leaves
                // the linked scale as it was.
                if (Math.abs(newLinked - startLinkedScale) < EPSILON) {
                    return TransformResult.scaleAbsolute(startScaleX, startScaleY, startScaleZ, startLinkedScale);
                }
                return TransformResult.scaleAbsolute(startScaleX, startScaleY, startScaleZ, newLinked);
            } else {
                // Each component is clamped on its own, so ratios can change at the bounds. For
                // example, start (0.02, 1, 1) with factor 0.1 gives (0.01, 0.1, 0.1).
                double nx = clampScale(startScaleX * factor);
                double ny = clampScale(startScaleY * factor);
                double nz = clampScale(startScaleZ * factor);
                return TransformResult.scaleAbsolute(nx, ny, nz, startLinkedScale);
            }
        }

        // 单轴 S 或 S+X/Y/Z
        if (constraint.space() == AxisConstraint.CoordSpace.LOCAL) {
            // In LOCAL space the chosen axis maps straight to the matching scale component.
            return computeLocalAxisScale(factor, constraint.axis());
        } else {
            return computeGlobalAxisScale(factor, constraint.axis(), session);
        }
    }

    /**
     * Local 空间轴向缩放：直接对对应分量乘以 factor。
     */
    private TransformResult computeLocalAxisScale(double factor, AxisConstraint.Axis axis) {
        // Components off the chosen axis keep their start values.
        double newX = startScaleX;
        double newY = startScaleY;
        double newZ = startScaleZ;
        switch (axis) {
            case X -> newX = clampScale(startScaleX * factor);
            case Y -> newY = clampScale(startScaleY * factor);
            case Z -> newZ = clampScale(startScaleZ * factor);
        }
        return TransformResult.scaleAbsolute(newX, newY, newZ, startLinkedScale);
    }

    /**
     * Global 空间轴向缩放：将全局轴映射到本地缩放分量。
     * 装备目标基于锚点帧选出与全局轴最接近的本地轴，其余情况直接按本地轴处理。
     */
    private TransformResult computeGlobalAxisScale(double factor, AxisConstraint.Axis axis,
            TransformSession session) {
        // Only equipment targets remap the world axis. Every other target type, and any failure to
        // find the entity or anchor frame, falls through to plain local scaling.
        if (session != null && !session.getTarget().isGlobal()
                && session.getTarget().type() == TransformTarget.TargetType.EQUIPMENT) {
            RalriLioEntity npc = session.getPrimaryNpc();
            if (npc != null) {
                RalriLioGizmoController.GizmoFrame anchor =
                        RalriLioGizmoController.computeEquipmentAnchorFrame(npc, session.getTarget().id(), 1.0f);
                if (anchor != null) {
                    class_243 worldAxis = switch (axis) {
                        case X -> new class_243(1, 0, 0);
                        case Y -> new class_243(0, 1, 0);
                        case Z -> new class_243(0, 0, 1);
                    };
                    // Each value is the absolute cosine between the world axis and one normalised
                    // anchor axis, so the sign of direction does not matter. For example, if the
                    // anchor's X axis points along world Z, world Z gives dx = 1 and scales local
                    // X.
                    double dx = Math.abs(worldAxis.method_1026(anchor.axisX().method_1029()));
                    double dy = Math.abs(worldAxis.method_1026(anchor.axisY().method_1029()));
                    double dz = Math.abs(worldAxis.method_1026(anchor.axisZ().method_1029()));
                    AxisConstraint.Axis best = AxisConstraint.Axis.X;
                    double bestDot = dx;
                    // Strict comparisons mean ties keep the earlier axis, in the order X, then Y,
                    // then Z.
                    if (dy > bestDot) { best = AxisConstraint.Axis.Y; bestDot = dy; }
                    if (dz > bestDot) { best = AxisConstraint.Axis.Z; }
                    return computeLocalAxisScale(factor, best);
                }
            }
        }
        return computeLocalAxisScale(factor, axis);
    }

    private static double clampScale(double value) {
        // Keeps scale within 0.01 to 100, so it never reaches zero or goes negative. For example,
        // 150 becomes 100 and 0.001 becomes 0.01.
        return Math.max(0.01, Math.min(value, 100.0));
    }
}
