// Stand-in for Minecraft's SkyRendering (class_9975): extracts the sky state and draws the sun, moon and
// stars. Drawing is inert.
package net.minecraft;

public class class_9975 implements AutoCloseable {
    /** Extracts the sky values of the frame into the state. */
    public void method_74926(class_638 world, float tickDelta, class_4184 camera, class_12076 state) {
    }

    /** renderCelestialBodies */
    public void method_62307(class_4587 matrices, float sunAngle, float moonAngle, float starAngle,
                             class_12131 moonPhase, float alpha, float starBrightness) {
    }

    /** renderSun */
    private void method_62303(float alpha, class_4587 matrices) {
    }

    /** renderMoon */
    private void method_62304(class_12131 moonPhase, float alpha, class_4587 matrices) {
    }

    @Override
    public void close() {
    }
}
