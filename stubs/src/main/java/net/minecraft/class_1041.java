// Stand-in for Minecraft's Window (class_1041): the game window's sizes. The stand-in host opens no
// window, so the handle is 0 and the sizes are those it was created with (GUI scale 1).
package net.minecraft;

public final class class_1041 {
    private final int framebufferWidth;
    private final int framebufferHeight;
    private final int scaleFactor = 1;

    public class_1041(int width, int height) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
    }

    /** getHandle */
    public long method_4490() {
        return 0L;
    }

    /** getFramebufferWidth */
    public int method_4489() {
        return framebufferWidth;
    }

    /** getFramebufferHeight */
    public int method_4506() {
        return framebufferHeight;
    }

    /** getScaleFactor: the GUI scale (an integer from 1.21.9). */
    public int method_4495() {
        return scaleFactor;
    }

    /** getScaledWidth */
    public int method_4486() {
        return (framebufferWidth + scaleFactor - 1) / scaleFactor;
    }

    /** getScaledHeight */
    public int method_4502() {
        return (framebufferHeight + scaleFactor - 1) / scaleFactor;
    }
}
