// Stand-in for Minecraft's EnderDragonFrameTracker (class_9871): the ender dragon's last 64 frames
// of height and yaw, which its body segments trail behind.
package net.minecraft;

public class class_9871 {
    private static final int SIZE = 64;

    private final double[] heights = new double[SIZE];
    private final float[] yaws = new float[SIZE];
    private int index = -1;

    /** tick: records a new frame; the first fills the whole history. */
    public void method_61483(double y, float yaw) {
        if (index < 0) {
            java.util.Arrays.fill(heights, y);
            java.util.Arrays.fill(yaws, yaw);
        }
        index = (index + 1) % SIZE;
        heights[index] = y;
        yaws[index] = yaw;
    }

    /** copyFrom: takes over the other tracker's whole history. */
    public void method_61486(class_9871 other) {
        System.arraycopy(other.heights, 0, heights, 0, SIZE);
        System.arraycopy(other.yaws, 0, yaws, 0, SIZE);
        index = other.index;
    }
}
