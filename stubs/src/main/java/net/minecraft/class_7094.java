// Stand-in for Minecraft's AnimationState (class_7094): whether an entity animation runs, and the
// tick it started.
package net.minecraft;

public class class_7094 {
    private static final int STOPPED = Integer.MIN_VALUE;

    private int startTick = STOPPED;

    /** setRunning: starts at the given tick unless already running, or stops. */
    public void method_45317(boolean running, int age) {
        if (!running) {
            method_41325();
        } else if (startTick == STOPPED) {
            startTick = age;
        }
    }

    /** stop. */
    public void method_41325() {
        startTick = STOPPED;
    }
}
