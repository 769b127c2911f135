// Stand-in for Minecraft's MinecraftClient (class_310): the game client. The stand-in host creates
// one instance and ticks it; nothing is rendered.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }
}
