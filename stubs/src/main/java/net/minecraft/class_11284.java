// Stand-in for Minecraft's GlobalSettings (class_11284): the per-frame global shader values
// (screen size, glint strength, game time, camera...). They are uploaded to the GPU, so with no GPU
// here setting them does nothing.
package net.minecraft;

public class class_11284 {
    public void method_71116(int width, int height, double glintStrength, long time, class_9779 tickCounter,
                             int menuBlurRadius, class_4184 camera, boolean useRgss) {
    }
}
