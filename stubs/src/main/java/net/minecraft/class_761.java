// Stand-in for Minecraft's WorldRenderer (class_761): draws the world. It keeps the camera-tracking
// fields and parts the mod reads and restores; drawing is a no-op here.
package net.minecraft;

public class class_761 implements AutoCloseable {
    private final class_11658 field_61737 = new class_11658();
    private final class_769 field_4112 = new class_769();
    private final class_846 field_45614 = new class_846();
    private double field_4069 = Double.MIN_VALUE;
    private double field_4081 = Double.MIN_VALUE;
    private double field_4096 = Double.MIN_VALUE;
    private double field_4115 = Double.MIN_VALUE;
    private double field_4064 = Double.MIN_VALUE;
    private int field_4084 = Integer.MIN_VALUE;
    private int field_4105 = Integer.MIN_VALUE;
    private int field_4121 = Integer.MIN_VALUE;
    private class_2338 field_54160;
    private final class_9955 cloudRenderer = new class_9955();

    // The stand-in world has no light engine, so every position is fully lit (block and sky 15).
    public static int method_23794(class_1922 world, class_2338 pos) {
        return class_765.method_23687(15, 15);
    }

    public void method_3254() {
    }

    // Marks every chunk section for rebuilding; none are built here.
    public void method_3292() {
    }

    public class_9955 method_62196() {
        return cloudRenderer;
    }

    @Override
    public void close() {
        cloudRenderer.close();
    }

    /** Schedules a chunk section to be rebuilt; the stand-in builds no chunk meshes. */
    private void method_16037(class_2338 pos, boolean important) {
    }
}
