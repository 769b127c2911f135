// Stand-in for Minecraft's SimpleFramebuffer (class_6367): a framebuffer created at a given size.
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(String name, int width, int height, boolean useDepthAttachment) {
        super(name, useDepthAttachment);
        method_1234(width, height);
    }
}
