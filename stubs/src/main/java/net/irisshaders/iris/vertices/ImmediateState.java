// Stand-in for Iris's ImmediateState (optional mod): flags for the immediate-mode draw in progress.
package net.irisshaders.iris.vertices;

public class ImmediateState {
    public static boolean isRenderingBEs = false;

    private ImmediateState() {
    }
}
