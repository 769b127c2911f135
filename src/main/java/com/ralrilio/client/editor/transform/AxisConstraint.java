/*
 * Pairs one of three axes with a GLOBAL or LOCAL space as an immutable value. toGlobalDir maps the
 * axis to a world unit vector whatever the space, and toggleSpace flips only the space.
 */
package com.ralrilio.client.editor.transform;

import net.minecraft.class_243;

/** 轴向约束定义。 */
public record AxisConstraint(Axis axis, CoordSpace space) {

    /** 坐标轴 */
    public enum Axis { X, Y, Z }

    /** 坐标空间 */
    public enum CoordSpace { GLOBAL, LOCAL }

    /** 获取 Global 空间下的世界方向向量。 */
    public class_243 toGlobalDir() {
        // The returned vector ignores space, so a LOCAL constraint gets the same world axis here.
        return switch (axis) {
            case X -> new class_243(1, 0, 0);
            case Y -> new class_243(0, 1, 0);
            case Z -> new class_243(0, 0, 1);
        };
    }

    /** 切换坐标空间并返回新约束。 */
    public AxisConstraint toggleSpace() {
        // The axis is kept and only the space flips, so calling this twice gives back an equal
        // constraint.
        return new AxisConstraint(axis,
                space == CoordSpace.GLOBAL ? CoordSpace.LOCAL : CoordSpace.GLOBAL);
    }

    /** 创建 Global 空间约束。 */
    public static AxisConstraint global(Axis axis) {
        return new AxisConstraint(axis, CoordSpace.GLOBAL);
    }

    /** 创建 Local 空间约束。 */
    public static AxisConstraint local(Axis axis) {
        return new AxisConstraint(axis, CoordSpace.LOCAL);
    }
}
