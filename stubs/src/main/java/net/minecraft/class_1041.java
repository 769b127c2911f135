// Stand-in for Minecraft's Window (class_1041): the game window. When a display is set (DISPLAY), it
// opens a GLFW window, shown and focused as Minecraft's is, and makes its OpenGL context current on
// the thread that creates it (the client's frame polls its events); with no display no window opens,
// the handle is 0 and there is no OpenGL context. The sizes are those it was created with (GUI scale 1).
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class class_1041 {
    private final long handle;
    private final int framebufferWidth;
    private final int framebufferHeight;
    private final int scaleFactor = 1;

    public class_1041(int width, int height) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        String display = System.getenv("DISPLAY");
        this.handle = display == null || display.isEmpty() ? 0L : open(width, height);
    }

    /** Opens the window with an OpenGL 3.2 core context, as Minecraft asks for, shows and focuses it, and makes it current. */
    private static long open(int width, int height) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("Failed to initialize GLFW");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("Failed to create the GLFW window");
        }
        GLFW.glfwShowWindow(window);
        GLFW.glfwFocusWindow(window);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        return window;
    }

    /** getHandle */
    public long method_4490() {
        return handle;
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
