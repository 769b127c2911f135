// Stand-in for Minecraft's Direction (class_2350): the six block faces, in Minecraft's order
// (down, up, north, south, west, east), with their axes and unit offsets.
package net.minecraft;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public enum class_2350 implements class_3542 {
    field_11033("down", -1, class_2351.field_11052, 0, -1, 0),
    field_11036("up", -1, class_2351.field_11052, 0, 1, 0),
    field_11043("north", 2, class_2351.field_11051, 0, 0, -1),
    field_11035("south", 0, class_2351.field_11051, 0, 0, 1),
    field_11039("west", 1, class_2351.field_11048, -1, 0, 0),
    field_11034("east", 3, class_2351.field_11048, 1, 0, 0);

    private final String name;
    private final int horizontalQuarterTurns;
    private final class_2351 axis;
    private final class_2382 vector;
    private final Vector3fc floatVector;

    class_2350(String name, int horizontalQuarterTurns, class_2351 axis, int x, int y, int z) {
        this.name = name;
        this.horizontalQuarterTurns = horizontalQuarterTurns;
        this.axis = axis;
        this.vector = new class_2382(x, y, z);
        this.floatVector = new Vector3f(x, y, z);
    }

    /** getFacing: the direction the vector points along most. */
    public static class_2350 method_10142(double x, double y, double z) {
        class_2350 facing = field_11043;
        // Because the search starts from negative infinity, a zero vector gives down here, the
        // first constant. Minecraft starts from Float.MIN_VALUE, so a zero vector keeps north
        // there, and it narrows the inputs to float first.
        double most = Double.NEGATIVE_INFINITY;
        for (class_2350 direction : values()) {
            double along = x * direction.method_10148() + y * direction.method_10164() + z * direction.method_10165();
            if (along > most) {
                most = along;
                facing = direction;
            }
        }
        return facing;
    }

    /** The yaw that faces this way: south 0, west 90, north 180, east 270. */
    public float method_10144() {
        return (float) ((horizontalQuarterTurns & 3) * 90);
    }

    public class_2351 method_10166() {
        return axis;
    }

    public int method_10148() {
        return vector.method_10263();
    }

    public int method_10164() {
        return vector.method_10264();
    }

    public int method_10165() {
        return vector.method_10260();
    }

    public Vector3fc method_68072() {
        return floatVector;
    }

    @Override
    public String method_15434() {
        return name;
    }

    // Stand-in for Direction.Axis (class_2350$class_2351).
    public enum class_2351 implements class_3542 {
        field_11048("x"),
        field_11052("y"),
        field_11051("z");

        private final String name;

        class_2351(String name) {
            this.name = name;
        }

        public boolean method_10179() {
            return this != field_11052;
        }

        public boolean method_10178() {
            return this == field_11052;
        }

        @Override
        public String method_15434() {
            return name;
        }
    }
}
