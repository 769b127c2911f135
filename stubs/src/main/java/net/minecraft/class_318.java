// Stand-in for Minecraft's ScreenshotRecorder (class_318): captures a framebuffer's pixels into an
// image and hands it to the callback. The stand-in host draws nothing, so the image is blank, at the
// framebuffer's size.
package net.minecraft;

import java.util.function.Consumer;

public class class_318 {
    /** takeScreenshot */
    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) {
        callback.accept(new class_1011(framebuffer.field_1482, framebuffer.field_1481, false));
    }
}
